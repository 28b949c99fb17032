/*
 * Shared helpers for the tests in this package, plus a runnable entry that boots MainActivity and
 * prints the result. field reads private fields by reflection. toMap turns a Bundle into nested
 * maps so that extras can be compared with assertEquals. launcher and view build the two kinds of
 * start intent.
 */
package contact.setti.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String, owner: Class<*> = javaClass) = owner.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

@Suppress("DEPRECATION")
fun Bundle.toMap(): Map<String, Any?> = keySet().associateWith { get(it).let { v -> if (v is Bundle) v.toMap() else v } }

val MainActivity.web get() = field<WebView>("web")

fun launcher() = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

/** Starts the app with the launcher intent, or a VIEW intent for -Dlink, and prints what came of it (README). */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        // Null when no -Dlink was given, which picks the launcher intent.
        val link = System.getProperty("link")
        val activity = Robolectric.buildActivity(MainActivity::class.java, if (link == null) launcher() else view(link))
            .setup().get()
        println("loaded: ${shadowOf(activity.web).lastLoadedUrl}\nuser agent: ${activity.web.settings.userAgentString}")
        // Prints nothing when no activity was started.
        shadowOf(activity).nextStartedActivity?.let { println("started: ${it.component?.className} ${it.extras}") }
    }
}
