/*
 * Hosts a full-screen WebView that keeps the screen awake and loads either a bundled setup page or
 * the saved server's start path. The setup page calls back through PosBridge with a server URL.
 * The activity validates it and stores it in private shared preferences together with a ready
 * flag. savedServerUrl returns the URL only when both are present, and that result decides the
 * startup page, which origins may use page permissions and the bootstrap JSON. An injected script
 * tells page JavaScript the form factor and gives it a hook back to setup.
 */
package mv.miwi.pos

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject

/**
 * Miwi POS Android shell — WebView terminal for the backend.
 *
 * This shell adds:
 *  - one-time server URL setup per property
 *  - keep screen awake
 *  - JS bridge for bootstrap (variant, phone/tablet, setup entry point)
 */
class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * Holds one page permission request while the Android camera prompt is open; a second request
     * arriving before the result overwrites it.
     */
    private var pendingPermission: PermissionRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        webView = WebView(this)
        setContentView(webView)
        configureWebView()

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // On the setup page Back is swallowed, and elsewhere with no history it also does
                // nothing, because this callback is always enabled and never finishes the
                // activity.
                if (isSetupPage()) return
                if (webView.canGoBack()) webView.goBack()
            }
        })

        // After recreation the WebView history is restored rather than reloaded; on a fresh start,
        // setup or register is chosen by whether a complete setup is saved.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else if (savedServerUrl() == null) {
            showSetup()
        } else {
            openRegister()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    private fun configureWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_DEFAULT
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Appends the app version, form factor and variant to the default agent; the form
            // factor is evaluated once, here.
            userAgentString = "$userAgentString MiwiPosAndroid/${BuildConfig.VERSION_NAME} (${formFactor()}; ${BuildConfig.VARIANT_ID})"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // Exposed to every loaded page as window.MiwiPosAndroid, which the injected openSetup
        // function calls.
        webView.addJavascriptInterface(PosBridge(this), "MiwiPosAndroid")

        // Where supported, the script runs before page scripts on all origins. onPageFinished
        // reruns it for WebViews without this feature, and because it merges with Object.assign,
        // running it twice gives the same result.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(webView, documentStartScript(), setOf("*"))
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Returning true cancels the load, so URLs without a scheme and any scheme other
                // than http, https or file are not opened.
                val scheme = request.url.scheme ?: return true
                return when (scheme) {
                    "http", "https", "file" -> false
                    else -> true
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                view.evaluateJavascript(documentStartScript(), null)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Scheme, case-insensitive host and port must all equal the saved server's.
                // Uri.getPort gives -1 when no port is written, and with no complete setup every
                // request is denied.
                val server = savedServerUrl()?.let { Uri.parse(it) }
                val origin = request.origin
                if (server == null || origin.scheme != server.scheme ||
                    !origin.host.equals(server.host, true) || origin.port != server.port
                ) {
                    request.deny()
                    return
                }
                val needsCamera = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                val hasCamera = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                // Only a camera request without the app permission waits for the system prompt;
                // otherwise every requested resource is granted at once.
                if (needsCamera && !hasCamera) {
                    pendingPermission = request
                    ActivityCompat.requestPermissions(
                        this@MainActivity,
                        arrayOf(Manifest.permission.CAMERA),
                        CAMERA_REQUEST,
                    )
                } else {
                    request.grant(request.resources)
                }
            }
        }
    }

    fun showSetup() {
        webView.loadUrl(SETUP_URL)
    }

    private fun openRegister() {
        val server = savedServerUrl() ?: run {
            showSetup()
            return
        }
        // The stored URL has no trailing slash, so START_PATH is concatenated directly.
        webView.loadUrl(server + BuildConfig.START_PATH)
    }

    fun persistAndOpen(serverUrl: String, tenantSlug: String) {
        // Ignored unless the setup page is current, so other pages calling the bridge cannot
        // change the server. apply updates the in-memory preferences at once, so openRegister sees
        // the new values.
        if (!isSetupPage()) return
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit()
            .putString(KEY_SERVER, serverUrl)
            .putString(KEY_TENANT, tenantSlug)
            .putBoolean(KEY_READY, true)
            .apply()
        openRegister()
    }

    fun normalizeServerUrl(raw: String): String {
        var url = raw.trim()
        if (url.isEmpty()) {
            throw IllegalArgumentException("Enter the server URL for this property.")
        }
        if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
            url = "https://$url"
        }
        val parsed = Uri.parse(url).normalizeScheme()
        if (parsed.scheme != "http" && parsed.scheme != "https" || parsed.host.isNullOrBlank()) {
            throw IllegalArgumentException("Use a URL like https://your-hotel.example")
        }
        return parsed.toString().trimEnd('/')
    }

    fun bootstrapJson(): String =
        JSONObject()
            .put("variantId", BuildConfig.VARIANT_ID)
            .put("variantLabel", BuildConfig.VARIANT_LABEL)
            .put("startPath", BuildConfig.START_PATH)
            .put("serverUrl", savedServerUrl() ?: "")
            .put("tenantSlug", savedTenantSlug())
            .put("formFactor", formFactor())
            .put("version", BuildConfig.VERSION_NAME)
            .put("productName", getString(R.string.app_name))
            .toString()

    private fun savedServerUrl(): String? {
        // Needs both the ready flag and a non-blank URL; otherwise the app counts as not set up.
        val ready = getSharedPreferences(PREFS, MODE_PRIVATE).getBoolean(KEY_READY, false)
        val url = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_SERVER, null)
        return if (ready && !url.isNullOrBlank()) url else null
    }

    private fun savedTenantSlug(): String =
        getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_TENANT, "") ?: ""

    fun formFactor(): String {
        val smallest = resources.configuration.smallestScreenWidthDp
        // Uses a 600dp smallest width, read at call time: 411 gives phone and 800 gives tablet.
        return if (smallest >= 600) "tablet" else "phone"
    }

    /**
     * A prefix match, so the setup page with a query or fragment still counts; before any load the
     * url is null and this is false.
     */
    private fun isSetupPage(): Boolean = webView.url?.startsWith(SETUP_URL) == true

    private fun documentStartScript(): String =
        """
        (function () {
          var factor = '${formFactor()}';
          window.posNative = Object.assign({}, window.posNative, {
            isAndroid: true,
            formFactor: factor
          });
          window.posSetup = Object.assign({}, window.posSetup, {
            openSetup: function () { window.MiwiPosAndroid.openSetup(); }
          });
          var root = document.documentElement;
          root.classList.add('pos-android');
          root.classList.toggle('pos-form-phone', factor === 'phone');
          root.classList.toggle('pos-form-tablet', factor === 'tablet');
          root.dataset.posForm = factor;
        })();
        """.trimIndent()

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A result with nothing pending is ignored, and the pending request is cleared before the
        // code is compared.
        val pending = pendingPermission ?: return
        pendingPermission = null
        if (requestCode == CAMERA_REQUEST) {
            // Only one permission was requested, so only the first result is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pending.grant(pending.resources)
            } else {
                pending.deny()
            }
        }
    }

    companion object {
        private const val PREFS = "miwi_pos"
        private const val KEY_SERVER = "server_url"
        private const val KEY_TENANT = "tenant_slug"
        private const val KEY_READY = "setup_completed"
        private const val CAMERA_REQUEST = 41
        /**
         * The prefix that isSetupPage matches against.
         */
        private const val SETUP_URL = "file:///android_asset/setup.html"
    }
}
