/*
 * Lets one class stand in for many framework callbacks: each constructor stores a numeric kind and
 * a target, and every method casts the target to the one type it needs. The caller must therefore
 * call only the methods that match the target it built with, or the cast throws
 * ClassCastException. Content info values and builders, keyboard and focus helpers, menu and
 * toolbar callbacks, coordinator insets, profile install results, WebView asset serving, web
 * messages, a Tor progress event and a cold Flow are all handled this way. Content loads run their
 * tasks on the IO dispatcher. The companion helpers read cursor columns, measure file sizes and
 * remap errors for such loads. The suppression lets collect reach
 * SafeCollector.releaseIntercepted, which kotlinx marks internal.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.bridge

import android.content.ClipData
import android.content.ClipDescription
import android.content.ContentResolver
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.JsPromptResult
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.ActionMenuView
import androidx.biometric.c0_2
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.r_2
import androidx.lifecycle.a0_2
import androidx.lifecycle.t_2
import androidx.profileinstaller.ProfileInstallReceiver
import app.tor.TorClientHolder
import appbar.ToolbarActions
import boundary.ProxyCasts
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import com.evvoro.messenger.tor.TorRuntimePlugin
import com.evvoro.messenger.tor.TorWebSocketPlugin
import contentcompat.ContentInfoCalls
import coordinator.ChildParams
import emoji.TextHelper
import inputcontent.PlatformInputContent
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.InvocationHandler
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Objects
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlinx.coroutines.withContext
import legacy.LegacyInputContent
import menu.CascadingPopup
import menu.DelayedSelection
import menu.MenuCallback
import menu.MenuEntry
import menu.MenuModel
import menu.NestedMenu
import menu.PopupInfo
import menu.SelectionCallback
import org.apache.cordova.g0_2
import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import port.MessagePortHandle
import profile.ResultCallback
import resolver.ResolverTask
import storage.ContentRequest
import storage.MissingFileException
import storage.UnsupportedAccessException
import tasks.ContentTask
import viewcompat.ContentInfoBuilder
import viewcompat.ContentInfoSource
import viewcompat.ContentInfoWrapper
import viewcompat.Insets
import viewcompat.InsetsListener
import viewcompat.KeyboardControl
import webkit.MessagePayload
import webkit.RouteMatcher
import widget.HoverListener
import widget.IndexListener
import widget.OverflowPresenter
import widget.ToolbarMenuBridge

// One adapter for many roles: [kind] tells which kind of object [target] holds.
class DelegateAdapter(open val kind: Int, open val target: Any?) : WebMessageListenerBoundaryInterface, a0_2, g0_2, ContentInfoSource, ContentInfoBuilder, HoverListener, MenuCallback, SelectionCallback, IndexListener, ResultCallback, InsetsListener, Flow<Any?> {

    /**
     * Kind 25 holds an empty LinkedHashMap built with accessOrder true, so iteration runs from
     * least to most recently accessed entry.
     */
    constructor(): this(25, LinkedHashMap<Any?, Any?>(0, 0.75f, true))

    /**
     * On API 30 and above the target is a KeyboardControl; below that it is a nested kind 10
     * adapter whose target is the view itself, which is the shape hideKeyboard and focusView
     * expect.
     */
    constructor(v: View): this(11, if (Build.VERSION.SDK_INT >= 30) {
        KeyboardControl(10, v).also { it.view = v }
    } else {
        DelegateAdapter(10, v)
    })

    /**
     * Kind 23 wraps the edit text in c0_2; no method of this class reads that target.
     */
    constructor(editText: EditText): this(23, c0_2(editText))

    constructor(view: TextView): this(24, TextHelper(view))

    /**
     * API 25 and above get PlatformInputContent, older releases get LegacyInputContent; both
     * receive the same uri, description and optional link uri.
     */
    constructor(uri: Uri, description: ClipDescription, linkUri: Uri?): this(14, if (Build.VERSION.SDK_INT >= 25) {
        PlatformInputContent(uri, description, linkUri)
    } else {
        LegacyInputContent(uri, description, linkUri)
    })

    /**
     * Kind 29 stores the block that collect runs for each collector, so the flow is cold and
     * restarts on every collection.
     */
    constructor(block: suspend FlowCollector<Any?>.() -> Unit): this(29, block)

    /**
     * Kind 9 backs the read-only accessors and the ContentInfoCompat form of toString.
     */
    constructor(contentInfo: ContentInfo): this(9, contentInfo)

    /**
     * Kind 8 holds a ContentInfo.Builder, which setExtras, setLinkUri, setFlags and build all cast
     * the target to.
     */
    constructor(data: ClipData, i: Int): this(8, ContentInfoCalls.newBuilder(data, i))

    override fun setExtras(extras: Bundle) {
        ContentInfoCalls.setExtras(target as ContentInfo.Builder, extras)
    }

    /**
     * Does nothing when the target is null; otherwise asks the input method service to hide the
     * keyboard for the view's window, with flags 0.
     */
    open fun hideKeyboard() {
        val target = this.target as View?
        if (target != null) {
            (target.getContext().getSystemService("input_method") as InputMethodManager).hideSoftInputFromWindow(target.getWindowToken(), 0)
        }
    }

    /**
     * Sends the plugin's listeners a tor_bootstrap_progress event whose payload carries the
     * progress number and the summary text.
     */
    open fun notifyBootstrapProgress(i: Int, summary: String) {
        val `object`: JSObject = JSObject()
        `object`.put("progress", i)
        `object`.put("summary", summary)
        (target as TorRuntimePlugin).notifyListeners("tor_bootstrap_progress", `object`)
    }

    /**
     * Suspends the caller while ContentTask runs on Dispatchers.IO, and returns the Result it
     * produces.
     */
    open suspend fun loadResource(uri: Uri, request: ContentRequest): Result<Any?> {
        return withContext(Dispatchers.IO, ContentTask(this, uri, request, null, 2) as suspend CoroutineScope.() -> Result<Any?>)
    }

    // Serves bundled "www/" assets for requests that match one of the registered routes.
    open fun interceptRequest(uri: Uri): WebResourceResponse? {
        // The target must be the list of RouteMatcher objects; they are tried in order and the
        // first one that yields a response wins.
        val matchers = this.target as ArrayList<*>
        val size = matchers.size
        var index = 0
        var webResourceResponse: WebResourceResponse?
        while (true) {
            // Reset on each pass so that a failure for one matcher is not mistaken for a response.
            webResourceResponse = null
            if (index >= size) {
                return webResourceResponse
            }
            val matcher = matchers[index] as RouteMatcher
            index++
            val pathPrefix = matcher.pathPrefix
            // A matcher is skipped for plain http unless it allows http, for any scheme other than
            // http or https, for a different authority, or when the path lacks its prefix.
            val handler = if (uri.scheme!! == "http" && !matcher.allowHttp
                || uri.scheme!! != "http" && uri.scheme!! != "https"
                || uri.authority!! != matcher.authority || !uri.path!!.startsWith(pathPrefix)) {
                null
            } else {
                matcher.handler
            }
            if (handler == null) continue
            // The prefix is used as a regular expression and its first match is removed; for
            // prefix "/app/" the path "/app/js/main.js" becomes "js/main.js".
            var path = uri.path!!.replaceFirst(Regex(pathPrefix), "")
            val client = handler.client
            val engine = handler.engine
            try {
                val pluginManager = client.parent.pluginManager
                if (pluginManager != null) {
                    for (entry in pluginManager.a.values as Collection<org.apache.cordova.n_2?>) {
                        entry?.getPathHandler()
                    }
                }
                // A path equal to the prefix maps to index.html, so the root of a route serves the
                // start page.
                if (path.isEmpty()) {
                    path = "index.html"
                }
                // Reads assets under www/ in AccessManager streaming mode (2); a missing asset
                // throws, is logged below, and the loop moves on to the next matcher.
                val stream: InputStream = engine.a.getContext().getAssets().open("www/$path", 2)
                // Stays text/html when the path has no extension MimeTypeMap can read; otherwise
                // .js and .mjs become application/javascript, .wasm becomes application/wasm, and
                // any other extension is looked up.
                var mimeType: String? = "text/html"
                val urlExtension = MimeTypeMap.getFileExtensionFromUrl(path)
                if (!urlExtension.isNullOrEmpty()) {
                    mimeType = if (!path.endsWith(".js") && !path.endsWith(".mjs")) {
                        if (path.endsWith(".wasm")) "application/wasm" else MimeTypeMap.getSingleton().getMimeTypeFromExtension(urlExtension)
                    } else {
                        "application/javascript"
                    }
                }
                // The encoding is left null and the stream is handed to the WebView, which reads
                // it later.
                webResourceResponse = WebResourceResponse(mimeType, null, stream)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("SystemWebViewClient", e.message)
            }
            if (webResourceResponse != null) {
                break
            }
        }
        return webResourceResponse
    }

    open fun focusView() {
        val target = this.target as View?
        if (target != null) {
            var focus: View?
            if (!target.isInEditMode && !target.onCheckIsTextEditor()) {
                focus = target.getRootView().findFocus()
            } else {
                target.requestFocus()
                focus = target
            }
            // When nothing holds focus, the root's android.R.id.content view is used instead.
            if (focus == null) {
                focus = target.getRootView().findViewById<View>(android.R.id.content)
            }
            // The deferred job is posted only if that view's window has focus; otherwise the call
            // has no effect.
            if (focus != null && focus.hasWindowFocus()) {
                focus.post(androidx.activity.DeferredJob(5, focus))
            }
        }
    }

    override fun build(): ContentInfoWrapper {
        // Builds the platform ContentInfo and wraps it in a fresh kind 9 adapter, so the builder
        // adapter can be reused.
        return ContentInfoWrapper(DelegateAdapter((this.target as ContentInfo.Builder).build()))
    }

    override fun getWrapped(): ContentInfo {
        return this.target as ContentInfo
    }

    override fun getFlags(): Int {
        return (this.target as ContentInfo).getFlags()
    }

    override fun getClip(): ClipData {
        return (this.target as ContentInfo).getClip()
    }

    override fun setLinkUri(uri: Uri) {
        ContentInfoCalls.setLinkUri(this.target as ContentInfo.Builder, uri)
    }

    override fun setFlags(i: Int) {
        ContentInfoCalls.setFlags(this.target as ContentInfo.Builder, i)
    }

    override fun onModeChange(menu: MenuModel) {
        // Passes the change on only when the menu view has a callback set; otherwise the change is
        // dropped.
        val callback = (target as ActionMenuView).x
        if (callback != null) {
            callback.onModeChange(menu)
        }
    }

    override fun onResult(i: Int, `object`: Any?) {
        // Codes 9, 0 and any unknown value map to an empty name.
        val name: String = when (i) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only codes 6, 7 and 8 are logged, as errors with the object as their throwable, so for
        // these the object must be a Throwable or null. For example, code 7 logs
        // RESULT_IO_EXCEPTION and then sets result code 7.
        if (i == 6 || i == 7 || i == 8) {
            Log.e("ProfileInstaller", name, `object` as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(i)
    }

    override fun q(`object`: Any?) {
        val owner = `object` as t_2?
        val fragment = target as r_2
        // Throws only when a non-null owner arrives while the fragment's e0 flag is set; in every
        // other case the call does nothing.
        if (owner != null && fragment.e0) {
            throw IllegalStateException("Fragment " + fragment + " did not return a View from onCreateView() or this was called before onCreateView().")
        }
    }

    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
        // A nested menu first closes the whole tree from its root menu, without the all-closing
        // flag, before the presenter's callback hears of it.
        if (menu is NestedMenu) {
            menu.parentMenu.getRootMenu().close(false)
        }
        val callback = (target as OverflowPresenter).callback
        if (callback != null) {
            callback.onCloseMenu(menu, allMenusAreClosing)
        }
    }

    override fun onItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        val listener = (target as ActionMenuView).C
        if (listener != null) {
            val toolbar = (listener as ToolbarMenuBridge).toolbar
            val handled: Boolean
            // The item counts as handled if toolbar.I.a() returns true, or else if the window
            // callback handles it with feature id 0; a missing listener or item listener yields
            // false.
            if (toolbar.I.a()) {
                handled = true
            } else {
                val itemListener = toolbar.K
                handled = if (itemListener != null) (itemListener as ToolbarActions).toolbarWrapper.windowCallback.onMenuItemSelected(0, item) else false
            }
            if (handled) {
                return true
            }
        }
        return false
    }

    /**
     * Removes only callbacks posted with this menu as the token, which cancels the delayed
     * selection queued by onItemHoverEnter for the same menu.
     */
    override fun onItemHoverExit(menu: MenuModel, item: MenuItem) {
        (target as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    override fun onOpenSubMenu(menu: MenuModel): Boolean {
        val presenter = this.target as OverflowPresenter
        // The presenter's own root menu never opens as a submenu.
        if (menu === presenter.menu) {
            return false
        }
        val callback = presenter.callback
        if (callback != null) {
            return callback.onOpenSubMenu(menu)
        }
        return false
    }

    // Opens the submenu of the hovered item after a short delay.
    override fun onItemHoverEnter(menu: MenuModel, item: MenuEntry) {
        val popup = target as CascadingPopup
        val handler: Handler = popup.handler
        // A null token clears every pending callback, so only the most recent hover can fire.
        handler.removeCallbacksAndMessages(null)
        val list = popup.showingMenus
        val size = list.size
        var i = 0
        while (true) {
            if (i >= size) {
                i = -1
                break
            }
            if (menu === (list[i] as PopupInfo).menu) {
                break
            }
            i++
        }
        // A menu that is not in showingMenus gets no delayed selection, although pending callbacks
        // were already cleared above.
        if (i == -1) {
            return
        }
        i++
        val next: PopupInfo? = if (i < list.size) list[i] as PopupInfo else null
        // The menu is the token so that hover exit can cancel this exact callback; it fires 200 ms
        // from now on the uptime clock.
        handler.postAtTime(DelayedSelection(this, next, item, menu), menu, SystemClock.uptimeMillis() + 200L)
    }

    override fun onIndexScrolled(i: Int, f: Float) {
    }

    override fun onApplyInsets(view: View, insets: Insets): Insets {
        val layout = this.target as CoordinatorLayout
        // Equal insets leave the layout untouched and avoid a relayout on repeated dispatches.
        if (!Objects.equals(layout.n, insets)) {
            layout.n = insets
            val hasTopInset: Boolean = insets.topInset() > 0
            layout.o = hasTopInset
            // Drawing stays enabled while there is a top inset or a background, so that area can
            // still be painted.
            layout.setWillNotDraw(!hasTopInset && layout.getBackground() == null)
            if (!insets.impl.isConsumed()) {
                val childCount = layout.getChildCount()
                for (i in 0 until childCount) {
                    val childAt = layout.getChildAt(i)
                    if (childAt.getFitsSystemWindows()) {
                        childAt.getLayoutParams() as ChildParams
                    }
                }
            }
            layout.requestLayout()
        }
        // The insets are returned unchanged, so they are not consumed here.
        return insets
    }

    open suspend fun fetchContent(uri: Uri): Result<Any?> {
        // Runs ResolverTask on Dispatchers.IO with mode 0; fetchContentBytes runs the same task
        // with mode 1.
        return withContext(Dispatchers.IO, ResolverTask(this, uri, null, 0) as suspend CoroutineScope.() -> Result<Any?>)
    }

    open suspend fun fetchWithMimeType(uri: Uri, mimeType: String): Result<Any?> {
        // Runs ContentTask on Dispatchers.IO with the requested MIME type and mode 1.
        return withContext(Dispatchers.IO, ContentTask(this, uri, mimeType, null, 1) as suspend CoroutineScope.() -> Result<Any?>)
    }

    open suspend fun fetchContentBytes(uri: Uri): Result<Any?> {
        return withContext(Dispatchers.IO, ResolverTask(this, uri, null, 1) as suspend CoroutineScope.() -> Result<Any?>)
    }

    override suspend fun collect(collector: FlowCollector<Any?>) {
        // SafeCollector ties emissions to the collecting coroutine's context.
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            (target as suspend FlowCollector<Any?>.() -> Unit).invoke(safeCollector)
        } finally {
            // Runs in finally, so the intercepted continuation is released even when the block
            // throws or is cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    override fun onIndexChanged(i: Int) {
    }

    override fun onIndexSelected(i: Int) {
    }

    open fun resolvePrompt(value: String, confirmed: Boolean) {
        val promptResult = target as JsPromptResult
        // When not confirmed, the prompt is cancelled and the value is ignored.
        if (confirmed) {
            promptResult.confirm(value)
        } else {
            promptResult.cancel()
        }
    }

    override fun getSource(): Int {
        return (this.target as ContentInfo).getSource()
    }

    override fun getSupportedFeatures(): Array<String> {
        // These are the two features this listener reports it can handle: message listening and
        // array buffer payloads.
        return arrayOf("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER")
    }

    override fun toString(): String {
        // Only kind 9 prints its ContentInfo; every other kind uses Object.toString.
        return when (kind) {
            9 -> "ContentInfoCompat{" + (target as ContentInfo) + "}"
            else -> super.toString()
        }
    }

    override fun onPostMessage(
        p0: WebView,
        p1: InvocationHandler,
        p2: Uri,
        z: Boolean,
        p4: InvocationHandler
    ) {
        // The arguments follow the WebView boundary contract: the message, the source origin, the
        // main-frame flag and the reply proxy, each handed over as an invocation handler.
        val message = ProxyCasts.castTo(WebMessageBoundaryInterface::class.java, p1) as WebMessageBoundaryInterface
        val portHandlers = message.getPorts()
        val ports = arrayOfNulls<MessagePortHandle>(portHandlers.size)
        for (i in portHandlers.indices) {
            val port = MessagePortHandle()
            port.boundary = ProxyCasts.castTo(WebMessagePortBoundaryInterface::class.java, portHandlers[i]) as WebMessagePortBoundaryInterface
            ports[i] = port
        }
        val payload: MessagePayload?
        if (FeatureFlags.arrayBufferMessages.isSupported()) {
            val boundaryPayload = ProxyCasts.castTo(WebMessagePayloadBoundaryInterface::class.java, message.getMessagePayload()) as WebMessagePayloadBoundaryInterface
            val type = boundaryPayload.getType()
            payload = if (type != 0) {
                if (type != 1) {
                    null
                } else {
                    MessagePayload(boundaryPayload.getAsArrayBuffer())
                }
            } else {
                MessagePayload(boundaryPayload.getAsString())
            }
        } else {
            payload = MessagePayload(message.getData())
        }
        if (payload != null) {
            val replyProxy = ProxyCasts.castTo(JsReplyProxyBoundaryInterface::class.java, p4) as JsReplyProxyBoundaryInterface
            // getOrCreatePeer keeps one ReplyProxy per boundary proxy, so later messages reuse the
            // same wrapper.
            val peer = replyProxy.getOrCreatePeer { ReplyProxy(replyProxy) } as ReplyProxy
            // The target must hold the MessageHandler in its field a; the view, payload, origin,
            // frame flag and reply proxy are passed to it.
            MessageHandler.a((target as com.getcapacitor.l_2).a as MessageHandler, p0, payload, p2, z, peer)
        }
    }

    companion object {
        @JvmStatic
        fun wrapException(th: Throwable, uri: Uri): Throwable {
            // A FileNotFoundException becomes MissingFileException, carrying the uri text and the
            // cause. An UnsupportedOperationException becomes UnsupportedAccessException, and any
            // other error passes through unchanged.
            return if (th is FileNotFoundException) {
                MissingFileException(uri.toString(), th)
            } else if (th is UnsupportedOperationException) {
                UnsupportedAccessException(th)
            } else {
                th
            }
        }

        @JvmStatic
        fun resetTorState() {
            // Clears the holder, then the shared client, then the port, so later users of these
            // shared values start from an empty state.
            TorClientHolder.reset()
            TorWebSocketPlugin.sharedClient.set(null)
            TorWebSocketPlugin.sharedPort = null
        }

        // Returns the index of the first column name present in the cursor.
        @JvmStatic
        fun findColumnIndex(cursor: Cursor, colNames: List<String>): Int? {
            for (name in colNames) {
                val columnIndex = cursor.getColumnIndex(name)
                if (columnIndex >= 0) {
                    return columnIndex
                }
            }
            return null
        }

        @JvmStatic
        fun getDateTaken(cursor: Cursor): Long {
            // The datetaken column is preferred and date_added is used only when it is absent; a
            // missing, null or non-numeric value returns 0.
            val index: Int? = findColumnIndex(cursor, listOf("datetaken", "date_added"))
            if (index != null) {
                val string: String? = cursor.getString(index)
                val value = string?.toLongOrNull()
                if (value != null) {
                    return value
                }
            }
            return 0L
        }

        // Reads the size column, falling back to the descriptor's length.
        @JvmStatic
        @Throws(IOException::class)
        fun queryFileSize(adapter: DelegateAdapter, cursor: Cursor, uri: Uri): Long {
            val columnIndex = cursor.getColumnIndex("_size")
            var descriptorLength: Long? = null
            // A null or non-numeric size value is treated like a missing column and falls through
            // to the descriptor.
            val size: Long? = if (columnIndex >= 0) {
                val string: String? = cursor.getString(columnIndex)
                string?.toLongOrNull()
            } else {
                null
            }
            if (size != null) {
                return size
            }
            (adapter.target as ContentResolver).openAssetFileDescriptor(uri, "r")?.use {
                descriptorLength = it.getLength()
            }
            // The descriptor's length is returned as reported, which can be unknown; only a null
            // descriptor gives 0.
            return descriptorLength ?: 0L
        }

        @JvmStatic
        fun wrapResultError(adapter: DelegateAdapter, result: Result<Any?>, uri: Uri): Result<Any?> {
            val error = result.exceptionOrNull()
            if (error != null) {
                // Only failures are remapped, through wrapException with the same uri; a success
                // is returned as the same Result instance.
                return Result.failure(wrapException(error, uri))
            }
            return result
        }
    }
}
