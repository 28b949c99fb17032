// Stand-in for the Jitsi Meet Android SDK, which no registry here serves: it shows the room and server it was given.
package org.jitsi.meet.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView

class JitsiMeet

class JitsiMeetActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            text = "${intent.getStringExtra("room")} @ ${intent.getStringExtra("serverURL")}"
        })
    }

    companion object {
        @JvmStatic
        fun launch(context: Context, options: JitsiMeetConferenceOptions) {
            // Options go in as plain extras; the SDK passes one options object.
            context.startActivity(Intent(context, JitsiMeetActivity::class.java).putExtras(options.extras))
        }
    }
}
