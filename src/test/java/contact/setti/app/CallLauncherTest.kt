/*
 * Checks which URIs the app treats as its portal hosts, and which it treats as call rooms.
 */
package contact.setti.app

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallLauncherTest {
    @Test
    fun hostsAreOursOnlyOverHttps() {
        // The https links built from Hosts.PORTAL are expected to pass. The same host over http,
        // or with no scheme, must not.
        val links = Hosts.PORTAL.map { "https://$it/app/" } + "http://meet.app-portal.example/app/" + "meet.app-portal.example/app/"
        assertEquals(links.take(3), links.filter { Hosts.isOurs(Uri.parse(it)) })
    }

    @Test
    fun roomsNeedASlugOf4To40AndAJwt() {
        val slug40 = "a1".repeat(20)
        // "a1" repeated 20 times is a 40-character slug. Only the 4- and 40-character lowercase
        // slugs with a jwt pass. These fail: 3 or 41 characters, uppercase, an extra path segment,
        // no jwt, or another host.
        val links = listOf("s-ab12?jwt=t", "s-$slug40?jwt=t", "s-ab1?jwt=t", "s-${slug40}x?jwt=t", "s-AB12?jwt=t", "s-ab12/x?jwt=t",
            "s-ab12").map { "https://meet.app-portal.example/$it" } + "https://elsewhere.example/s-ab12?jwt=t"
        assertEquals(links.take(2), links.filter { CallLauncher.isRoom(Uri.parse(it)) })
    }
}
