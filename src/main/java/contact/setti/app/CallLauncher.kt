/*
 * Recognises call links on the portal hosts and turns them into a conference launch with fixed
 * feature flags plus overrides carried in the URL fragment. launch force-unwraps the room match,
 * so it must only get URIs that isRoom accepted. fragmentParams decodes the fragment pairs and
 * setOverride types each value. launch sets inCall, which consumeEnded reads and clears once, so
 * the caller can react after returning from a call.
 */
package contact.setti.app

import android.app.Activity
import android.net.Uri
import java.net.URL
import java.net.URLDecoder
import kotlin.reflect.KClass
import org.jitsi.meet.sdk.JitsiMeet
import org.jitsi.meet.sdk.JitsiMeetActivity
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions

/**
 * Starts Jitsi calls for room links: one of our hosts, a /s- room path and a jwt query parameter.
 */
object CallLauncher {
    // room path: /s- prefix + [0-9a-z]{4,40} slug
    private val ROOM = Regex("^/(s-[0-9a-z]{4,40})$")
    /**
     * Matches a percent not followed by two hex digits, as in '50%' or '%zz', which URLDecoder
     * rejects; rewriting it to %25 makes it decode to a literal percent.
     */
    private val LONE_PERCENT = Regex("%(?![0-9a-fA-F]{2})")

    /**
     * Volatile, so a write made in launch is seen by consumeEnded on any thread.
     */
    @Volatile private var inCall = false

    fun isRoom(uri: Uri): Boolean =
        Hosts.isOurs(uri) && ROOM.matches(uri.path ?: "") && uri.getQueryParameter("jwt") != null

    fun launch(activity: Activity, uri: Uri) {
        val room = ROOM.find(uri.path ?: "")!!.groupValues[1]
        val b = JitsiMeetConferenceOptions.Builder()
            .setServerURL(URL("https://${uri.host}"))
            .setRoom(room)
            .setToken(uri.getQueryParameter("jwt"))
            .setFeatureFlag("welcomepage.enabled", false)
            .setFeatureFlag("invite.enabled", false)
            .setFeatureFlag("add-people.enabled", false)
            .setFeatureFlag("prejoinpage.enabled", false)
            .setFeatureFlag("pip.enabled", true)
            .setFeatureFlag("call-integration.enabled", true)
            .setFeatureFlag("calendar.enabled", false)

        // config overrides and the display name ride along in the fragment as
        // config.<key>=<value> and userInfo.displayName=<name>
        for ((k, raw) in fragmentParams(uri.encodedFragment)) {
            when {
                k.startsWith("config.") -> setOverride(b, k.removePrefix("config."), raw)
                k == "userInfo.displayName" -> setOverride(b, "defaultLocalDisplayName", raw)
            }
        }

        inCall = true
        JitsiMeetActivity.launch(activity, b.build())
    }

    /** Returns Unit once after a call was launched (clearing the flag), null otherwise. */
    fun consumeEnded(): Unit? =
        if (inCall) Unit.also { inCall = false } else null

    private fun fragmentParams(fragment: String?): List<Pair<String, String>> =
        (fragment ?: "").split("&").mapNotNull { pair ->
            if (!pair.contains("=")) return@mapNotNull null
            // Splits on the first '=' only, so 'config.subject=a=b' gives key config.subject and
            // value a=b.
            val (k, v) = pair.replace(LONE_PERCENT, "%25").split("=", limit = 2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun setOverride(b: JitsiMeetConferenceOptions.Builder, key: String, raw: String) {
        when {
            // Typed by shape: 'true' becomes a Boolean, '42' an Int, and '"7"' the String 7 with
            // \" unescaped; anything else stays a String.
            raw == "true" || raw == "false" -> b.setConfigOverride(key, raw.toBoolean())
            raw.toIntOrNull() != null -> b.setConfigOverride(key, raw.toInt())
            raw.length >= 2 && raw.startsWith("\"") && raw.endsWith("\"") ->
                b.setConfigOverride(key, raw.substring(1, raw.length - 1).replace("\\\"", "\""))
            else -> b.setConfigOverride(key, raw)
        }
    }

    private fun sdk(): KClass<JitsiMeet> = JitsiMeet::class
}
