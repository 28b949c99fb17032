/*
 * Runs MainActivity under Robolectric and checks what its WebView loads, which activities it
 * starts and how it answers WebView callbacks. Every test builds a fresh activity and reads the
 * WebView through its Robolectric shadow. Started intents are popped one at a time from the
 * activity's shadow. CallLauncher is used as an object whose state outlives a single activity, so
 * it is cleared before each test.
 */
package contact.setti.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.lang.reflect.Proxy
import org.jitsi.meet.sdk.JitsiMeetActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val start = "https://meet.app-portal.example/app/"
    private val room = "https://meet.app-portal.example/s-room?jwt=t"
    private val MainActivity.page get() = shadowOf(web)
    /**
     * Each read pops the next started intent, and gives null once none is left, so two reads never
     * see the same launch.
     */
    private val MainActivity.started get() = shadowOf(this).nextStartedActivity

    /**
     * setup() takes the activity through create, start and resume, so the first page load has
     * already happened on return.
     */
    private fun build(intent: Intent = launcher()) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun loaded(intent: Intent) = build(intent).get().page.lastLoadedUrl

    @Before
    fun noCallPending() {
        // Keeps a launch from an earlier test from counting as an ended call, which would make
        // this test's resume reload the page.
        CallLauncher.consumeEnded()
    }

    @Test
    fun launcherOpensThePortal() {
        val web = build().get().web
        assertEquals(start, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled && CookieManager.getInstance().acceptCookie())
        // Only the suffix is checked: the app's marker is appended to the WebView's default agent.
        assertTrue(web.settings.userAgentString.endsWith(" PortalApp/0.1.0-test (mirror)"))
    }

    @Test
    fun ourLinksLoadAsGivenOthersLandOnTheStart() {
        val link = "https://meet-ir.app-portal.example/app/x"
        // Resolving with CATEGORY_BROWSABLE shows that the manifest routes links on this host to
        // MainActivity.
        val resolved = build().get().packageManager.resolveActivity(view(link).addCategory(Intent.CATEGORY_BROWSABLE), 0)
        assertEquals(MainActivity::class.java.name, resolved?.activityInfo?.name)
        assertEquals(link, loaded(view(link)))
        assertEquals(start, loaded(view("https://elsewhere.example/app/x")))
    }

    @Test
    fun roomLinkLoadsThePortalAndStartsTheCall() {
        val controller = build(view("https://meet.mirror-portal.example/s-abcd1234?jwt=tok#config.startWithAudioMuted=true" +
            "&config.resolution=360&config.subject=%22Team%22&userInfo.displayName=Ana%20B"))
        // For a room link the WebView still loads the start page rather than the room, and nothing
        // is reloaded.
        assertEquals(start to 0, controller.get().page.let { it.lastLoadedUrl to it.reloadInvocations })
        val call = controller.get().started
        assertEquals(JitsiMeetActivity::class.java.name, call.component?.className)
        // Traced from the link above. serverURL keeps only the scheme and host, room is the path,
        // and token is the jwt query value. startWithAudioMuted=true becomes a Boolean and
        // resolution=360 an Int. %22Team%22 is decoded as the quoted string Team.
        // userInfo.displayName becomes defaultLocalDisplayName "Ana B". The feature flags are
        // always the same fixed set.
        assertEquals(mapOf("serverURL" to "https://meet.mirror-portal.example", "room" to "s-abcd1234", "token" to "tok",
            "flags" to mapOf("welcomepage.enabled" to false, "invite.enabled" to false, "add-people.enabled" to false,
                "prejoinpage.enabled" to false, "pip.enabled" to true, "call-integration.enabled" to true, "calendar.enabled" to false),
            "config" to mapOf("startWithAudioMuted" to true, "resolution" to 360, "subject" to "Team", "defaultLocalDisplayName" to "Ana B")),
            call.extras?.toMap())
        // while running; pairs without '=' and other keys are skipped
        controller.newIntent(view("$room#flag&other=1&config.a=false" +
            "&config.q=%22say+%5C%22hi%5C%22%22&config.w=5%+off"))
        // Runs work queued on the main looper before the started intent is read.
        shadowOf(controller.get().mainLooper).idle()
        // Worked values. "false" becomes a Boolean. The escaped, quoted text decodes to say "hi",
        // with + read as a space. "5%+off" has a % not followed by hex digits; it is kept as it is
        // and the value stays the string "5% off".
        assertEquals(mapOf("a" to false, "q" to "say \"hi\"", "w" to "5% off"),
            controller.get().started.getBundleExtra("config")?.toMap())
    }

    @Test
    fun tappedLinks() {
        val activity = build().get()
        // The proxy answers every method with the Uri, so this works only while the client reads
        // nothing but the request URL.
        fun tap(link: String) = activity.page.webViewClient.shouldOverrideUrlLoading(activity.web,
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse(link) }
                as WebResourceRequest)
        assertTrue(tap(room))
        assertEquals(JitsiMeetActivity::class.java.name, activity.started.component?.className)
        // A link off the portal is handled by the app and passed on as a plain VIEW intent for the
        // same URI.
        assertTrue(tap("https://elsewhere.example/page"))
        assertTrue(view("https://elsewhere.example/page").filterEquals(activity.started))
        // A portal link returns false, so the WebView loads it itself and nothing is started.
        assertFalse(tap("https://meet.app-portal.example/app/other"))
        assertEquals(null, activity.started)
    }

    @Test
    fun backFromACallReloadsOnce() {
        val controller = build()
        CallLauncher.launch(controller.get(), Uri.parse(room))
        // The first resume after a launch reloads the page once; the second finds the mark already
        // consumed and leaves the page alone.
        controller.pause().resume()
        assertEquals(1, controller.get().page.reloadInvocations)
        controller.pause().resume()
        assertEquals(1, controller.get().page.reloadInvocations)
    }

    @Test
    fun fileChooserOpensThePickerAndHandsOnTheAnswer() {
        val activity = build().get()
        val answers = mutableListOf<List<Uri>?>()
        // Opens a chooser with the given accept types and returns the picker intent the activity
        // started for a result.
        fun choose(vararg types: String): Intent {
            activity.page.webChromeClient.onShowFileChooser(activity.web, ValueCallback { answers += it?.toList() },
                object : FileChooserParams() {
                    override fun getMode() = MODE_OPEN
                    override fun getAcceptTypes() = arrayOf(*types)
                    override fun isCaptureEnabled() = false
                    override fun getTitle() = null
                    override fun getFilenameHint() = null
                    override fun createIntent() = null
                })
            return shadowOf(activity).nextStartedActivityForResult.intent
        }
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", choose(" ", "image/*").let { it.action to it.type })
        val second = choose()
        assertEquals("*/*", second.type)
        shadowOf(activity).receiveResult(second, Activity.RESULT_OK, Intent().setData(Uri.parse("content://f/1")))
        shadowOf(activity).receiveResult(choose(""), Activity.RESULT_CANCELED, null)
        // Traced answers, in order. Opening the second chooser answers the first with null. The
        // RESULT_OK with data answers the second with its one Uri. The cancelled third chooser
        // gets null.
        assertEquals(listOf(null, listOf(Uri.parse("content://f/1")), null), answers)
    }

    @Test
    fun pullToRefreshReloadsAndTheFinishedPageStopsTheSpinner() {
        val activity = build().get()
        val refresh = activity.field<SwipeRefreshLayout>("refresh")
        refresh.isRefreshing = true
        // mListener is declared in SwipeRefreshLayout itself, so its class is passed to find the
        // private field.
        refresh.field<SwipeRefreshLayout.OnRefreshListener>("mListener", SwipeRefreshLayout::class.java).onRefresh()
        assertEquals(1, activity.page.reloadInvocations)
        activity.page.webViewClient.onPageFinished(activity.web, start)
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun backGoesBackInThePageElseCloses() {
        val activity = build().get()
        activity.page.pushEntryToHistory(start)
        activity.page.pushEntryToHistory("${start}x")
        activity.onBackPressedDispatcher.onBackPressed()
        // With two history entries, back moves the page to the earlier one and does not finish;
        // with nothing left, back finishes.
        assertEquals(start to false, activity.web.url to activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatingRestoresThePageInsteadOfLoadingAgain() {
        val controller = build()
        controller.get().page.pushEntryToHistory("${start}x")
        controller.recreate()
        // The recreated WebView shows the saved page, not the start page, so the state was
        // restored rather than loaded again.
        assertEquals("${start}x", controller.get().page.lastLoadedUrl)
    }
}
