/*
 * A URI counts as the app's own only if it is https with a host in PORTAL.
 */
package contact.setti.app

import android.net.Uri

/**
 * Portal hosts the app treats as its own (https only).
 */
object Hosts {
    val PORTAL = setOf("meet.app-portal.example", "meet-ir.app-portal.example", "meet.mirror-portal.example")

    fun isOurs(uri: Uri) = uri.scheme == "https" && uri.host in PORTAL
}
