package raltevio.wallet.platform

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64

import raltevio.wallet.BriefAbsence
import raltevio.wallet.net.Json
import raltevio.wallet.net.PlatformSession
import raltevio.wallet.net.SessionCookieScope
import raltevio.wallet.portfolio.Endpoints

/**
 * One live platform page: a [WebView] with the wallet provider injected into
 * it, its navigation policy delegated to [PlatformOrigin] and [router], and
 * the app's session handed over before the first load.
 */
class PlatformView(
    val surface: AppRoutes.Surface,
    private val homePath: String,
    private val origin: PlatformOrigin,
    val provider: PageProvider,
    private val signers: () -> PageProvider.Signers?,
    /** Receives solana: links the page navigates to. */
    private val onSolanaLink: (String) -> Unit,
    private val walletName: String,
    private val apiBase: String,
    private val router: (AppRoutes.Surface, String) -> Routing = { _, _ -> Routing.STAY },
    private val handoff: SessionHandoff? = null,
    /**
     * Looks up the app's own session for the platform; the boolean asks for a
     * renewed one. Called before the first load and when the page reports
     * itself signed out.
     */
    private val appSession: (Boolean, (PlatformSession.Session?) -> Unit) -> Unit =
        { _, done -> done(null) },
    /** Opens the picker for the page's file chooser; without it the chooser is declined. */
    private val files: FilePicker? = null,
    /** Told whenever a credential field or passkey prompt is open on the page. */
    private val absence: BriefAbsence? = null,
) {
    // STAY keeps the navigation in the view, TAKEN means the app handles the route elsewhere,
    // BROWSER opens it outside the app.
    enum class Routing { STAY, TAKEN, BROWSER }

    /** A condition shown to the user in words. */
    enum class Notice { CAMERA_REFUSED, NO_FILE_APP, NO_APP }

    init {
        provider.onSessionReport = ::pageReported
    }

    // False when the WebView lacks the features the injected provider needs.
    var providerAvailable by mutableStateOf(true)
        private set
    var canGoBack by mutableStateOf(false)
        private set
    var notice by mutableStateOf<Notice?>(null)
        private set

    /** The renderer died and the view was dropped; the next [attach] builds a new one. */
    var crashed by mutableStateOf(false)
        private set

    /**
     * The pending file request while the user picks a source for it; null
     * once it is answered or when the plan opened a source directly.
     */
    var fileChoice by mutableStateOf<FileChoice.Plan?>(null)
        private set

    // Set together in onShowFileChooser and cleared together by answerFiles.
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var filePlan: FileChoice.Plan? = null

    /** Bumped on every answer, so a picker result for an older request is ignored. */
    private var fileSerial = 0

    // Null before create, after close and after the renderer died.
    private var web: WebView? = null
    private var actingScript: ScriptHandler? = null

    /** Whether the app is a debuggable build — set in create(). */
    private var debuggable = false
    // Set by the first load and reset by close or when the renderer dies.
    private var loaded = false
    private var lastUrl: String? = null

    /** The path whose arrival clears the back history, set by [goHome]. */
    private var clearHistoryAt: String? = null

    /** Whether the app handed this view a session. */
    private var handedOver = false

    /** Session renewals spent on this view. */
    private var renewed = 0

    /** Focus source for credential fields on the page. */
    private val fieldSource = Any()

    /** The separate source for passkey prompts: both can be open at once. */
    private val passkeySource = Any()
    private var passkeysOpen = 0

    /** The path of the current document, or null before the platform origin was loaded. */
    val currentPath: String? get() = origin.pathOf(lastUrl)

    val created: Boolean get() = web != null

    // Read live from the view, unlike canGoBack, which updates on history changes.
    val canGoBackNow: Boolean get() = web?.canGoBack() ?: false

    /** Tells the injected script which identity the page acts as. */
    fun setActing(next: String?) {
        // An unchanged identity neither reinstalls the script nor notifies the page.
        if (next == acting) return
        acting = next
        val view = web ?: return
        installActing(view)
        // The reinstalled script covers later documents; the one already shown is told directly.
        if (loaded) view.evaluateJavascript(ActingScript.change(next, origin.origin), null)
    }

    /** Points the view at [path], loading it now if the first load already happened. */
    fun load(path: String) {
        lastUrl = origin.urlFor(path)
        // Before the first load only lastUrl changes; load(view) picks it up.
        if (loaded) web?.loadUrl(lastUrl!!)
    }

    /**
     * Hands the app's current session to the page. A view that was replaced
     * in the meantime is left alone.
     */
    fun sessionChanged(session: PlatformSession.Session) {
        val view = web ?: return
        val handoff = handoff ?: return
        handoff.give(session.cookie, session.wallet, scope()) { given ->
            if (web !== view) return@give
            handedOver = true
            // Before the first load no reload is needed: the first load carries the handed-over
            // cookie.
            if (given && loaded) view.reload()
        }
    }

    /** The view, detached from any previous parent, or a new one if there is none. */
    fun attach(context: Context): WebView {
        web?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            return it
        }
        return create(context)
    }

    /** Remembers [returnTo] and loads it if the first load already happened. */
    fun returnTo(returnTo: String?) {
        lastUrl = origin.urlFor(returnTo)
        if (loaded) web?.loadUrl(lastUrl!!)
    }

    fun goBack() {
        val view = web ?: return
        if (view.canGoBack()) view.goBack()
    }

    /**
     * Loads [path] and clears the back history once it arrives. [path]
     * defaults to the home the view was rooted at.
     */
    fun goHome(path: String = homePath) {
        // Compared without the query, like the check in doUpdateVisitedHistory: "/home?tab=2"
        // matches an arrival at "/home".
        clearHistoryAt = origin.pathOf(origin.urlFor(path))?.substringBefore('?')
        load(path)
    }

    /** Clears the crash state, so the caller can attach a new view. */
    fun reload() {
        // The dead view was already dropped when the renderer went, so only the flag is cleared
        // here.
        crashed = false
    }

    fun dismissNotice() {
        notice = null
    }

    /** Opens the source the user picked for the pending file request. */
    fun chooseFile(option: FileChoice.Option) {
        val plan = filePlan ?: return
        fileChoice = null
        openFiles(option, plan)
    }

    /** Answers the pending file request with no file. */
    fun cancelFileChoice() {
        fileChoice = null
        answerFiles(null)
    }

    private fun openFiles(option: FileChoice.Option, plan: FileChoice.Plan) {
        // With no picker the page's callback is answered at once rather than left pending.
        val picker = files ?: return answerFiles(null)
        // Captured now and compared on return; any answer in between, such as a new request or
        // close(), makes this result ignored.
        val serial = fileSerial
        picker.open(option, plan) { result ->
            if (serial != fileSerial) return@open
            when (result) {
                is FilePicker.Result.Chosen -> answerFiles(result.uris)
                FilePicker.Result.Cancelled -> answerFiles(null)
                FilePicker.Result.NoApp -> {
                    answerFiles(null)
                    notice = Notice.NO_FILE_APP
                }
                FilePicker.Result.CameraRefused -> {
                    answerFiles(null)
                    notice = Notice.CAMERA_REFUSED
                }
            }
        }
    }

    private fun answerFiles(uris: Array<Uri>?) {
        // Bumped before anything else so a picker result already in flight is stale. The callback
        // is cleared before it is invoked, so it is answered at most once.
        fileSerial++
        fileChoice = null
        filePlan = null
        val callback = fileCallback ?: return
        fileCallback = null
        callback.onReceiveValue(uris)
    }

    /** Reports both focus sources as closed. */
    private fun forgetCredentialFocus() {
        // Reset so a later PASSKEY_DONE does not count down from prompts of a previous document.
        passkeysOpen = 0
        absence?.credentialFocus(fieldSource, false)
        absence?.credentialFocus(passkeySource, false)
    }

    /** Drops the view, its pending callbacks and its state. */
    fun close() {
        // Pending callbacks are settled before the view is destroyed. lastUrl and acting are kept,
        // so a view created later starts from them.
        provider.close()
        answerFiles(null)
        forgetCredentialFocus()
        val view = web
        if (view != null) {
            (view.parent as? ViewGroup)?.removeView(view)
            view.stopLoading()
            view.destroy()
        }
        web = null
        actingScript = null
        loaded = false
        handedOver = false
        renewed = 0
        canGoBack = false
        clearHistoryAt = null
        notice = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun create(context: Context): WebView {
        val debug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        debuggable = debug
        // This setting is process-wide and affects every WebView in the app.
        WebView.setWebContentsDebuggingEnabled(debug)
        return WebView(context).apply webView@{
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
            )
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setSupportMultipleWindows(false)
                javaScriptCanOpenWindowsAutomatically = false
                setGeolocationEnabled(false)
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
            }
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                // Third-party cookies are refused for this view only; setAcceptCookie applies to
                // the whole app.
                setAcceptThirdPartyCookies(this@webView, false)
            }
            webViewClient = Client()
            webChromeClient = Chrome()
            // Runs before the first load so the document-start scripts are in place for the very
            // first document.
            providerAvailable = installProvider(this, context)
            // Set before appSession so its callback's web !== this check passes for this view.
            web = this

            // The first load waits for the app's session to be handed over;
            // a view replaced in the meantime is left alone.
            appSession(false) { session ->
                if (web !== this) return@appSession
                if (session != null && handoff != null) {
                    handoff.give(session.cookie, session.wallet, scope()) { _ ->
                        if (web !== this) return@give
                        handedOver = true
                        load(this)
                    }
                } else {
                    note(if (handoff == null) "loading without the app's session (no handoff)"
                            else "loading without the app's session (the app has none for this key)")
                    load(this)
                }
            }
        }
    }

    /** The cookie scope to hand the session to; host-only while the scope is unknown. */
    private fun scope(): String? {
        // Logged on every call while the scope is still unknown.
        if (!SessionCookieScope.known) {
            note("session cookie scope not seen yet; handing over host-only")
        }
        return SessionHandoff.scopeFor(SessionCookieScope.known, SessionCookieScope.domain)
    }

    /**
     * The page reported its session: when [SessionHandoff.shouldRenew] says
     * so, a renewed session is fetched from the app and handed over, and the
     * page reloaded.
     */
    internal fun pageReported(report: PageSession) {
        val view = web ?: return
        val handoff = handoff ?: return
        // renewed is counted before the asynchronous fetch, so a second report arriving meanwhile
        // is judged with the new count.
        if (!loaded || !SessionHandoff.shouldRenew(report, handedOver, renewed)) return
        renewed++
        note("the page is signed out although the app handed it a session; renewing")
        appSession(true) { session ->
            if (web !== view) return@appSession
            if (session == null) { note("renewal: the app has no session to hand over"); return@appSession }
            handoff.give(session.cookie, session.wallet, scope(), true) { _ ->
                if (web !== view) return@give
                // Reloads whatever handoff reports, unlike sessionChanged, which reloads only when
                // the session was given.
                view.reload()
            }
        }
    }

    private var acting: String? = null

    /** Logs [text] and records it in [PageLog]. */
    private fun note(text: String, warning: Boolean = true) {
        val name = surface.name.lowercase()
        if (warning) Log.w(PageLog.TAG, "$name: $text") else Log.i(PageLog.TAG, "$name: $text")
        PageLog.record(surface.name, text, warning)
    }

    private fun load(view: WebView) {
        // Guards against a second first load: both the handoff path and the sessionless path end
        // here.
        if (loaded) return
        loaded = true
        // A path set by load() or returnTo() before the first load takes precedence over home.
        val path = lastUrl ?: origin.urlFor(homePath)
        view.loadUrl(path)
    }

    private fun installProvider(view: WebView, context: Context): Boolean {
        // Both features are required; without either, no scripts are installed and
        // providerAvailable becomes false.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return false
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return false
        val allowed = setOf(origin.origin)
        // Only main-frame messages from the platform origin reach the provider.
        WebViewCompat.addWebMessageListener(view, BRIDGE, allowed) { webView, message, sourceOrigin, isMainFrame, reply ->
            val data = message.data ?: return@addWebMessageListener
            if (!isMainFrame) return@addWebMessageListener
            if (!origin.isPlatform(sourceOrigin.toString())) return@addWebMessageListener
            if (!origin.isPlatform(webView.url)) return@addWebMessageListener
            provider.handle(data, signers()) { reply.postMessage(it) }
        }
        // Credential focus signals from the injected focus script, gated like the bridge.
        WebViewCompat.addWebMessageListener(view, "raltevioCredentialFocus", allowed) { webView, message, sourceOrigin, isMainFrame, _ ->
            if (!isMainFrame || web !== view) return@addWebMessageListener
            if (!origin.isPlatform(sourceOrigin.toString())) return@addWebMessageListener
            if (!origin.isPlatform(webView.url)) return@addWebMessageListener
            val absence = absence ?: return@addWebMessageListener
            when (CredentialFocusScript.parse(message.data)) {
                CredentialFocusScript.Signal.FOCUS -> absence.credentialFocus(fieldSource, true)
                CredentialFocusScript.Signal.BLUR -> absence.credentialFocus(fieldSource, false)
                CredentialFocusScript.Signal.PASSKEY -> {
                    passkeysOpen++
                    absence.credentialFocus(passkeySource, true)
                }
                CredentialFocusScript.Signal.PASSKEY_DONE -> {
                    // Coerced so an unmatched PASSKEY_DONE never goes negative. The passkey source
                    // stays open while any prompt is open: two PASSKEY then one PASSKEY_DONE
                    // leaves 1, still open.
                    passkeysOpen = (passkeysOpen - 1).coerceAtLeast(0)
                    absence.credentialFocus(passkeySource, passkeysOpen > 0)
                }
                null -> Unit
            }
        }
        WebViewCompat.addDocumentStartJavaScript(view, CredentialFocusScript.SOURCE, allowed)
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(view, script(context), allowed)
            installActing(view)
        }
        return true
    }

    /** Replaces the document-start script that tells the page its acting identity. */
    private fun installActing(view: WebView) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) return
        // The previous script is removed so each document receives only the current acting
        // identity.
        actingScript?.remove()
        actingScript = WebViewCompat.addDocumentStartJavaScript(
            view,
            ActingScript.documentStart(acting, origin.origin),
            setOf(origin.origin),
        )
    }

    private fun script(context: Context): String {
        val source = context.assets.open(SCRIPT).use { it.readBytes().toString(Charsets.UTF_8) }
        val config = Json.encode(
            mapOf(
                "origin" to origin.origin,
                "bridge" to BRIDGE,
                "name" to walletName,
                "icon" to ICON,
                "chain" to "solana:${Endpoints.CLUSTER}",
                "api" to apiBase,
            ),
        )
        // Fails creation with IllegalStateException rather than injecting a provider with no
        // config; replace substitutes every occurrence.
        check(source.contains(PLACEHOLDER)) { "the provider script has no $PLACEHOLDER" }
        return source.replace(PLACEHOLDER, config)
    }

    /** Opens [url] outside the WebView: in a browser app if [browser] and one exists, else in any app. */
    private fun open(url: String, browser: Boolean) {
        val view = web ?: return
        val context = view.context ?: return
        val uri = Uri.parse(url)
        // CATEGORY_BROWSABLE limits the handler to activities that accept links from a browser.
        val intent = Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE)
        if (browser) {
            val scoped = Intent(intent).apply {
                // The selector restricts resolution to a browser app, so an app claiming the
                // link's URL does not take it.
                selector = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
            }
            try {
                context.startActivity(scoped)
                return
            } catch (e: ActivityNotFoundException) {
                // No browser app: fall through to any app that takes the link.
            }
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Nothing on the device takes the link; the user is told instead.
            notice = Notice.NO_APP
        }
    }

    private fun isApi(url: String): Boolean {
        // An unparseable or hostless URL never counts as the API; only the host is compared,
        // ignoring case, port and scheme.
        val host = runCatching { URI(url).host }.getOrNull() ?: return false
        val expected = runCatching { URI(apiBase).host }.getOrNull() ?: return false
        return host.equals(expected, ignoreCase = true)
    }

    /** The state of a view, with the page's own report where it could be asked. */
    data class Diagnosis(
        val surface: AppRoutes.Surface,
        val created: Boolean,
        val loaded: Boolean,
        val crashed: Boolean,
        val providerAvailable: Boolean,
        /** The current URL as [PageLog.where] reports it. */
        val url: String?,
        val handedOver: Boolean,
        val renewed: Int,
        val pageSession: PageSession?,
        /** null when the page was not asked: no view or not loaded yet. */
        val page: PageDiagnostics.PageState?,
    )

    /** Reports where the view stands, asking the page itself when it is loaded. */
    fun diagnose(done: (Diagnosis) -> Unit) {
        val view = web
        fun answer(page: PageDiagnostics.PageState?) = done(
            Diagnosis(
                surface = surface,
                created = view != null,
                loaded = loaded,
                crashed = crashed,
                providerAvailable = providerAvailable,
                url = view?.url?.let { PageLog.where(it) },
                handedOver = handedOver,
                renewed = renewed,
                pageSession = provider.session,
                page = page,
            ),
        )
        /**
         * Without a loaded view the answer comes at once with page null; done is called once
         * either way.
         */
        if (view == null || !loaded) return answer(null)
        view.evaluateJavascript(PageDiagnostics.SNAPSHOT) { raw ->
            answer(PageDiagnostics.parse(raw))
        }
    }

    /** Runs the backend reachability check inside the page. */
    fun probe() {
        val view = web ?: return
        // Skipped before the first load, when there is no page to run it in.
        if (!loaded) return
        view.evaluateJavascript(PageDiagnostics.probe(apiBase), null)
    }

    private inner class Client : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframe navigations are left to the WebView.
            if (!request.isForMainFrame) return false
            val url = request.url.toString()
            return when (origin.navigation(url)) {
                Navigation.STAY ->
                    when (router(surface, origin.pathOf(url) ?: "/")) {
                        Routing.TAKEN -> true
                        Routing.BROWSER -> {
                            open(url, browser = true)
                            true
                        }
                        Routing.STAY -> false
                    }
                Navigation.BROWSER -> {
                    open(url, browser = true)
                    true
                }
                Navigation.HAND_OFF -> {
                    // The solana: prefix is matched ignoring case; other hand-offs go to any app,
                    // not only a browser.
                    if (url.startsWith("solana:", ignoreCase = true)) onSolanaLink(url)
                    else open(url, browser = false)
                    true
                }
                // Blocked navigations are cancelled with no notice to the user.
                Navigation.BLOCK -> true
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            // Every new document starts with a fresh provider and no credential focus.
            provider.newDocument()
            forgetCredentialFocus()
            // Also stops a non-platform document that reached the view without passing
            // shouldOverrideUrlLoading.
            if (!origin.isPlatform(url)) view.stopLoading()
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            // Arriving at the path goHome asked for drops the history behind it.
            clearHistoryAt?.let { protected ->
                if (origin.pathOf(url)?.substringBefore('?') == protected) {
                    clearHistoryAt = null
                    view.clearHistory()
                }
            }
            // Read after clearHistory so the state reflects the cleared history.
            canGoBack = view.canGoBack()
            val landed = origin.pathOf(url)
            if (landed != null) {
                // The router is asked again on arrival, covering history changes that never went
                // through shouldOverrideUrlLoading.
                when (router(surface, landed)) {
                    Routing.TAKEN -> {
                        // The route is handled elsewhere: step back, or home if there is no back.
                        if (view.canGoBack()) view.goBack() else view.loadUrl(origin.urlFor(homePath))
                    }
                    Routing.BROWSER -> {
                        if (view.canGoBack()) view.goBack() else view.loadUrl(origin.urlFor(homePath))
                        url?.let { open(it, browser = true) }
                    }
                    // Only pages that stay are remembered, so a rebuilt view never resumes on a
                    // taken route.
                    Routing.STAY -> lastUrl = url
                }
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            note(PageLog.loadFailed(request.isForMainFrame, error.errorCode, error.description?.toString(), request.url.toString()))
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
            val url = request.url.toString()
            // Subresource errors from third-party hosts are not logged; main-frame, platform and
            // API errors are.
            if (!request.isForMainFrame && !origin.isPlatform(url) && !isApi(url)) return
            note(PageLog.httpError(request.isForMainFrame, response.statusCode, url))
        }

        override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
            Log.e(PageLog.TAG, "renderer gone (crashed: ${detail?.didCrash()})")
            PageLog.record(surface.name, "renderer gone (crashed: ${detail?.didCrash()})")
            // Drop the dead view and its callbacks; the next attach creates a new one.
            if (view != null && web === view) {
                provider.close()
                answerFiles(null)
                forgetCredentialFocus()
                (view.parent as? ViewGroup)?.removeView(view)
                view.destroy()
                web = null
                loaded = false
                crashed = true
            }
            return true
        }
    }

    private inner class Chrome : WebChromeClient() {
        // The page's console, forwarded to the app's log.
        override fun onConsoleMessage(message: ConsoleMessage): Boolean {
            val level = when (message.messageLevel()) {
                ConsoleMessage.MessageLevel.ERROR -> PageLog.Level.ERROR
                ConsoleMessage.MessageLevel.WARNING -> PageLog.Level.WARNING
                ConsoleMessage.MessageLevel.DEBUG -> PageLog.Level.DEBUG
                ConsoleMessage.MessageLevel.TIP -> PageLog.Level.TIP
                else -> PageLog.Level.LOG
            }
            if (PageLog.logs(level, debuggable)) {
                val line = PageLog.console(level, message.sourceId(), message.lineNumber(), message.message(), debuggable)
                when (level) {
                    PageLog.Level.ERROR -> Log.e(PageLog.TAG, line)
                    PageLog.Level.WARNING -> Log.w(PageLog.TAG, line)
                    else -> Log.i(PageLog.TAG, line)
                }
            }
            // Only errors and warnings are recorded in PageLog.
            if (level == PageLog.Level.ERROR || level == PageLog.Level.WARNING) {
                PageLog.record(surface.name, PageLog.consoleKept(level, message.sourceId(), message.lineNumber(), message.message()))
            }
            // Returning true keeps the WebView from logging the message a second time.
            return true
        }

        // Declined when there is no picker; otherwise planned from the page's
        // request and either opened directly or offered as a choice.
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            // Returning false leaves the callback with the WebView, which then treats the chooser
            // as not handled.
            val picker = files ?: return false
            // A new request settles any pending one.
            answerFiles(null)
            // A request from a view that is no longer current is answered empty; returning true
            // means the callback was taken.
            if (webView !== web) {
                filePathCallback.onReceiveValue(null)
                return true
            }
            val plan = FileChoice.plan(
                fileChooserParams.acceptTypes?.toList().orEmpty(),
                fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
                fileChooserParams.isCaptureEnabled,
                picker.hasCamera,
            )
            fileCallback = filePathCallback
            filePlan = plan
            // A plan with a direct source opens it at once and never sets fileChoice; otherwise
            // the choice is shown to the user.
            plan.direct?.let { openFiles(it, plan) } ?: run { fileChoice = plan }
            return true
        }

        // Device permissions are never granted to the page.
        override fun onPermissionRequest(request: PermissionRequest) {
            request.deny()
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback) {
            // Refused without retaining, so the page can ask again and is refused again.
            callback.invoke(origin, false, false)
        }
    }

    private companion object {
        const val BRIDGE = "raltevioWalletBridge"
        const val SCRIPT = "platform_provider.js"
        const val PLACEHOLDER = "__RALTEVIO_CONFIG__"

        /**
         * Built once with the class and passed to the page as the config's "icon" data URI.
         */
        val ICON =
            "data:image/svg+xml;base64," +
                Base64.getEncoder().encodeToString(
                    """<svg xmlns="http://www.w3.org/2000/svg" viewBox="0 0 96 96"><rect width="96" height="96" rx="20" fill="#1f3b2d"/><path d="M24 28h48v10H53v36H43V38H24z" fill="#f2efe6"/></svg>"""
                        .toByteArray(StandardCharsets.UTF_8),
                )
    }
}
