// The host's part for the platform pages under Robolectric. Robolectric's WebView is a shadow with no
// JavaScript engine and no WebView package, so androidx.webkit finds none of the package's features
// and no page runs. These shadows take the package's side of androidx.webkit: the two features the
// injected provider needs are there, and what PlatformView registers (its bridge listeners and its
// document-start scripts) is kept by view, so a test posts over the bridge what the page's provider
// script would post, through PlatformView's own listener, and reads the reply the page would get.
package raltevio.wallet.platform

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.ScriptHandler
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean =
            feature == WebViewFeature.WEB_MESSAGE_LISTENER || feature == WebViewFeature.DOCUMENT_START_SCRIPT
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        /** Bridge listeners by view and name, with the origins each was allowed for. */
        val listeners = mutableMapOf<Pair<WebView, String>, Pair<Set<String>, WebViewCompat.WebMessageListener>>()

        /** The document-start scripts in force, by view. */
        val scripts = mutableMapOf<WebView, MutableList<String>>()

        @JvmStatic
        @Implementation
        fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            listeners[view to name] = origins to listener
        }

        @JvmStatic
        @Implementation
        fun addDocumentStartJavaScript(view: WebView, script: String, origins: Set<String>): ScriptHandler {
            val list = scripts.getOrPut(view) { mutableListOf() }
            list += script
            return ScriptHandler { list.remove(script) }
        }
    }
}

/**
 * Posts [message] over [view]'s wallet bridge as a page on [from] would, and returns what the
 * provider replied so far (a reply may come later: read the list again).
 */
fun post(view: WebView, message: String, from: String = view.url!!, mainFrame: Boolean = true): List<String> {
    val replies = mutableListOf<String>()
    val (_, listener) = ShadowWebViewCompat.listeners.getValue(view to "raltevioWalletBridge")
    val origin = Uri.parse(from).let { Uri.parse("${it.scheme}://${it.host}") }
    listener.onPostMessage(view, WebMessageCompat(message), origin, mainFrame, object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) { replies += message }
        override fun postMessage(message: ByteArray) = error("the provider answers in text")
    })
    return replies
}

/** The page's main frame navigates to [url], as a tap on a link does; true when the app took it. */
fun navigate(view: WebView, url: String): Boolean {
    val request = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    return shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, request)
}
