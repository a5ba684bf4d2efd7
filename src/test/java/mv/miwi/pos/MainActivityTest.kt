/*
 * Robolectric tests that drive MainActivity through its WebView and the JavaScript interface
 * registered as "MiwiPosAndroid", cast to PosBridge. Each test launches fresh activities, and
 * settings stored by saveAndOpen carry over to later launches in the same test, so those launches
 * open the register page instead of setup. The helpers read the bootstrap JSON from the bridge and
 * add history entries by hand. Permission and link tests call the shadow's WebChromeClient and
 * WebViewClient directly with stub requests.
 */
package mv.miwi.pos

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val setupUrl = "file:///android_asset/setup.html"
    /**
     * The register URL that setUp's padded input is expected to normalize to: https scheme added,
     * trailing slash dropped, then the retail terminal path appended.
     */
    private val register = "https://pos.example.com/pos/terminal/retail"
    private val orders = "https://pos.example.com/pos/orders"

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Assumes the WebView is the first child of the content view; the cast fails if the activity
     * places any other view there first.
     */
    private fun webView(activity: MainActivity) =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    private fun bridge(activity: MainActivity) =
        shadowOf(webView(activity)).getJavascriptInterface("MiwiPosAndroid") as PosBridge

    private fun boot(activity: MainActivity) = JSONObject(bridge(activity).getBootstrap())

    /**
     * The surrounding spaces and trailing slash exercise trimming and normalization, and the
     * bootstrap assertions further down read these same saved values back.
     */
    private fun setUp() = launch().get().also { bridge(it).saveAndOpen("  pos.example.com/ ", " acme ") }

    /** Robolectric's WebView keeps no history: the pages that the engine would have shown. */
    private fun visit(view: WebView, vararg urls: String) = urls.forEach { shadowOf(view).pushEntryToHistory(it) }

    @Test
    fun startShowsSetupThenRegisterAndRestoresState() {
        val first = launch().get()
        assertEquals(setupUrl, webView(first).url)
        // Keep-screen-on is checked as a bit in the window flags, since other flags may be set
        // too.
        assertTrue(first.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(webView(first).settings.userAgentString.endsWith("MiwiPosAndroid/1.2.0 (phone; retail)"))

        setUp()
        val again = launch()
        assertEquals(register, webView(again.get()).url)
        // History is pushed so that url reports orders; after recreate the test expects that last
        // page to be restored rather than the register page being reopened.
        visit(webView(again.get()), register, orders)
        again.recreate()
        assertEquals(orders, webView(again.get()).url)
    }

    @Test
    fun saveAndOpenNormalizesSavesAndOpensRegister() {
        val activity = setUp()
        assertEquals(register, webView(activity).url)
        val saved = boot(launch().get())
        assertEquals("https://pos.example.com", saved.getString("serverUrl"))
        assertEquals("acme", saved.getString("tenantSlug"))
        assertEquals("Miwi POS", saved.getString("productName"))
        assertEquals("phone", saved.getString("formFactor"))

        // Saving again while already configured is expected to leave the stored slug as "acme".
        bridge(activity).saveAndOpen("other.example", "other")
        assertEquals("acme", boot(launch().get()).getString("tenantSlug"))

        bridge(activity).openSetup()
        // After returning to setup, an uppercase scheme still normalizes to the same register URL.
        bridge(activity).saveAndOpen("HTTPS://pos.example.com", "acme")
        assertEquals(register, webView(activity).url)
    }

    @Test
    fun saveAndOpenRejectsBadUrlsAndSavesNothing() {
        val activity = launch().get()
        // saveAndOpen answers with a JSON string holding ok and message; a blank URL and a URL
        // with no host each get their own message.
        val empty = JSONObject(bridge(activity).saveAndOpen("  ", "acme"))
        assertFalse(empty.getBoolean("ok"))
        assertEquals("Enter the server URL for this property.", empty.getString("message"))
        val noHost = JSONObject(bridge(activity).saveAndOpen("https://", "acme"))
        assertEquals("Use a URL like https://your-hotel.example", noHost.getString("message"))
        // A fresh launch still lands on setup, which shows that neither rejected call saved
        // anything.
        assertEquals(setupUrl, webView(launch().get()).url)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun bootstrapSaysTabletFrom600dp() {
        // The sw600dp qualifier gives a 600dp smallest width, the point at which the form factor
        // switches to tablet.
        assertEquals("tablet", boot(launch().get()).getString("formFactor"))
    }

    @Test
    fun openSetupReturnsToSetupWithSavedValues() {
        val activity = setUp()
        bridge(activity).openSetup()
        assertEquals(setupUrl, webView(activity).url)
        assertEquals("acme", boot(activity).getString("tenantSlug"))
    }

    @Test
    fun pageFinishedRunsIntegrationScript() {
        val view = webView(launch().get())
        // onPageFinished is called by hand, and the script is then checked only for these two
        // substrings.
        shadowOf(view).webViewClient.onPageFinished(view, setupUrl)
        val script = shadowOf(view).lastEvaluatedJavascript
        assertTrue(script.contains("window.posNative") && script.contains("'pos-android'"))
    }

    @Test
    fun backGoesBackExceptOnSetupPage() {
        val activity = setUp()
        val view = webView(activity)
        visit(view, register, orders)
        // Back pops from orders to register, but on the setup page it leaves the URL as it is.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(register, view.url)

        bridge(activity).openSetup()
        visit(view, setupUrl)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(setupUrl, view.url)
    }

    /**
     * Stub request that records the WebView's answer; an empty answer means the request is still
     * pending.
     */
    private class Request(private val what: String, private val from: String) : PermissionRequest() {
        var answer = ""
        override fun getOrigin(): Uri = Uri.parse(from)
        override fun getResources() = arrayOf(what)
        override fun grant(resources: Array<out String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    private fun ask(activity: MainActivity, what: String = PermissionRequest.RESOURCE_VIDEO_CAPTURE, from: String = "https://pos.example.com/") =
        Request(what, from).also { shadowOf(webView(activity)).webChromeClient!!.onPermissionRequest(it) }

    @Test
    fun cameraRequestFollowsThePermission() {
        val camera = arrayOf(Manifest.permission.CAMERA)
        setUp()
        // Camera is not yet granted on each fresh launch, so the request is held, system request
        // code 41 is issued, and the answer comes only through onRequestPermissionsResult.
        for ((result, answer) in mapOf(PackageManager.PERMISSION_DENIED to "denied", PackageManager.PERMISSION_GRANTED to "granted")) {
            val activity = launch().get()
            val request = ask(activity)
            assertEquals(41, shadowOf(activity).lastRequestedPermission.requestCode)
            assertEquals(camera.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
            assertEquals("", request.answer)
            activity.onRequestPermissionsResult(41, camera, intArrayOf(result))
            assertEquals(answer, request.answer)
        }
        val activity = launch().get()
        // Audio capture is granted without any system prompt.
        assertEquals("granted", ask(activity, PermissionRequest.RESOURCE_AUDIO_CAPTURE).answer)
        // Once camera permission is held, the server's origin is granted at once, while any other
        // origin is denied.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        assertEquals("granted", ask(activity).answer)
        assertEquals("denied", ask(activity, from = "https://other.example/").answer)
    }

    @Test
    fun onlyWebSchemesLoadInWebView() {
        val view = webView(launch().get())
        // A false result from shouldOverrideUrlLoading means the WebView loads the URL itself;
        // true means the client handles it instead.
        fun overrides(url: String) = shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        listOf("http://a.test", "https://a.test", setupUrl).forEach { assertFalse(it, overrides(it)) }
        // tel, mailto and intent schemes are all expected to be taken out of the WebView.
        listOf("tel:1", "mailto:a@a.test", "intent://a#Intent;end").forEach { assertTrue(it, overrides(it)) }
    }
}
