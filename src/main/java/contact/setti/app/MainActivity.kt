/*
 * Hosts the portal in a full-screen WebView under pull-to-refresh and routes each navigation three
 * ways: call links start a conference, foreign links go to other apps, and portal links load in
 * place. Incoming intents go through open, which for a call link loads the portal root first and
 * then posts the launch. Web file pickers are bridged to the system content picker through
 * fileCallback. After returning from a launched call, onResume reloads the page once.
 */
package contact.setti.app

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : AppCompatActivity() {
    private lateinit var web: WebView
    private lateinit var refresh: SwipeRefreshLayout
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a field initializer, before the activity starts, as the result API requires. A
     * cancelled pick passes null to the page, and the callback is cleared so it is answered only
     * once.
     */
    private val pickFile: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        fileCallback?.onReceiveValue(uri?.let { arrayOf(it) })
        fileCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        web = WebView(this)
        refresh = SwipeRefreshLayout(this).apply {
            addView(web, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ))
            setOnRefreshListener { web.reload() }
        }
        setContentView(refresh)

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = false
            // Keeps the default user agent and appends FLAVOR after a space.
            userAgentString = "$userAgentString $FLAVOR"
        }
        CookieManager.getInstance().setAcceptCookie(true)

        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                return when {
                    // Returning true cancels the WebView load; call links are checked before host
                    // ownership because they are also on the app's hosts.
                    CallLauncher.isRoom(uri) -> { CallLauncher.launch(this@MainActivity, uri); true }
                    !Hosts.isOurs(uri) -> {
                        // foreign links open outside the app
                        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: ActivityNotFoundException) {}
                        true
                    }
                    else -> false
                }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                refresh.isRefreshing = false
                // Writes cookies to persistent storage after each page, so the session outlives
                // the process.
                CookieManager.getInstance().flush()
            }
        }

        web.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // A still pending chooser is answered with null first, so it is not left waiting
                // when its callback is replaced.
                fileCallback?.onReceiveValue(null)
                fileCallback = callback
                pickFile.launch(params.acceptTypes.firstOrNull { it.isNotBlank() } ?: "*/*")
                return true
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack() else finish()
            }
        })

        // On recreation the saved back-forward history is restored instead of reopening the launch
        // intent.
        if (savedInstanceState != null) web.restoreState(savedInstanceState) else open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only intents that carry a URI navigate; others leave the current page in place.
        if (intent.data != null) open(intent)
    }

    /** Room links load the portal root and start the call on top of it; anything else loads its start URL. */
    private fun open(intent: Intent?) {
        val link = intent?.data
        if (link != null && CallLauncher.isRoom(link)) {
            web.loadUrl(START)
            // Posted, so the call starts on a later pass of the main thread, after the root page
            // load has begun underneath it.
            web.post { CallLauncher.launch(this, link) }
        } else {
            web.loadUrl(startUrl(intent))
        }
    }

    /** Our own links load as given; anything else lands on the portal root. */
    private fun startUrl(intent: Intent?): String {
        val data = intent?.data ?: return START
        return if (Hosts.isOurs(data)) data.toString() else START
    }

    override fun onResume() {
        super.onResume()
        // reload once when coming back from a launched call
        if (CallLauncher.consumeEnded() != null) web.reload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        web.saveState(outState)
    }

    companion object {
        private const val START = "https://meet.app-portal.example/app/"
        private const val FLAVOR = "PortalApp/0.1.0-test (mirror)"
    }
}
