// Stand-in for the Jitsi Meet Android SDK, which no registry here serves: keeps each value, typed, as the call's extras.
package org.jitsi.meet.sdk

import android.os.Bundle
import java.net.URL

/**
 * Keeps everything in one public Bundle; the SDK keeps private fields and is Parcelable.
 */
class JitsiMeetConferenceOptions private constructor(val extras: Bundle) {
    class Builder {
        private val flags = Bundle()
        private val config = Bundle()
        private val extras = Bundle().apply { putBundle("flags", flags); putBundle("config", config) }

        fun setServerURL(url: URL) = apply { extras.putString("serverURL", url.toString()) }
        fun setRoom(room: String) = apply { extras.putString("room", room) }
        fun setToken(token: String?) = apply { extras.putString("token", token) }
        fun setFeatureFlag(flag: String, value: Boolean) = apply { flags.putBoolean(flag, value) }
        fun setConfigOverride(key: String, value: Boolean) = apply { config.putBoolean(key, value) }
        fun setConfigOverride(key: String, value: Int) = apply { config.putInt(key, value) }
        fun setConfigOverride(key: String, value: String) = apply { config.putString(key, value) }
        fun build() = JitsiMeetConferenceOptions(extras)
    }
}
