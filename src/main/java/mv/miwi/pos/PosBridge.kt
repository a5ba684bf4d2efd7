/*
 * Gives page JavaScript three calls into MainActivity: read the bootstrap JSON, submit a server
 * and tenant, and reopen setup. Bridge calls arrive off the UI thread, so the calls that change
 * the WebView are posted with runOnUiThread.
 */
package mv.miwi.pos

import android.webkit.JavascriptInterface
import org.json.JSONObject

class PosBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun getBootstrap(): String = activity.bootstrapJson()

    @JavascriptInterface
    fun saveAndOpen(serverUrl: String, tenantSlug: String): String {
        // Validation runs on the calling thread, so errors return synchronously as ok false with a
        // message. ok true means only that the save was posted, because persistAndOpen can still
        // ignore it.
        return try {
            val url = activity.normalizeServerUrl(serverUrl)
            activity.runOnUiThread {
                activity.persistAndOpen(url, tenantSlug.trim())
            }
            JSONObject().put("ok", true).toString()
        } catch (err: IllegalArgumentException) {
            JSONObject()
                .put("ok", false)
                .put("message", err.message ?: "Enter a valid server URL.")
                .toString()
        }
    }

    @JavascriptInterface
    fun openSetup() {
        activity.runOnUiThread { activity.showSetup() }
    }
}
