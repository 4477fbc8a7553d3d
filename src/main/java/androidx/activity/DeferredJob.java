/*
 * Runs exactly one deferred job, chosen by kind and fixed together with its payload at
 * construction: clearing a pending runnable, loading emoji font metadata, moving process lifecycle
 * to pause and stop, showing the soft keyboard, waking a web page, accept loops for two local
 * socket servers, or recreating an activity. Each branch casts payload to the type it needs, so a
 * mismatched pair fails with ClassCastException. The two accept loops block their thread until
 * their server is stopped or closed.
 */
package androidx.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import app.tor.HedgeProxyServer;

import com.getcapacitor.plugin.SystemBars;
import com.evvoro.messenger.MainActivity;
import com.evvoro.messenger.calls.IncomingCallPlugin;

import common.CallActivityController;

import d0.j_2;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.MappedByteBuffer;

import l.v0_2;

import pagewake.PageWake;
import pagewake.WakeResultCallback;
import pagewake.WakeTimeout;

import util.ExceptionUtils;

/**
 * Runs one of several deferred tasks, chosen by kind, on its payload.
 */
public final class DeferredJob implements Runnable {
    public final int kind;
    public final Object payload;

    public DeferredJob(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Used only by kind 11. It stays 1 on SDK 26 and 27, which selects the reflected restart
        // call, and is set to 0 on any other version.
        int i = 1;
        switch (kind) {
            case 0:
                p_2 holder = (p_2) payload;
                Runnable runnable = holder.d;
                if (runnable != null) {
                    runnable.run();
                    // The runnable is cleared only after it returns, so running the task again
                    // does nothing. If the runnable throws, d stays set.
                    holder.d = null;
                    return;
                }
                return;
            case 1:
                u_2.a((u_2) payload);
                return;
            case 2:
                androidx.emoji2.text.u_2 loader = (androidx.emoji2.text.u_2) payload;
                synchronized (loader.d) {
                    // Checked under loader.d: when loader.h is already null, the whole font fetch
                    // is skipped.
                    if (loader.h == null) {
                        return;
                    }
                }
                try {
                    j_2 fontInfo = loader.c();
                    int status = fontInfo.f;
                    if (status == 2) {
                        synchronized (loader.d) {
                        }
                    }
                    // Any status other than 0, including 2, throws here and is reported to
                    // loader.h by the catch below. For example, status 1 produces "fetchFonts
                    // result is not OK. (1)".
                    if (status != 0) {
                        throw new RuntimeException("fetchFonts result is not OK. (" + status + ")");
                    }
                    androidx.biometric.t_2 repo;
                    try {
                        int traceState = c0.e_2.a;
                        // Each trace section opened here is closed in a finally block in reverse
                        // order, so the trace stays balanced even when building the typeface or
                        // the metadata throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                        androidx.biometric.a0_2 helper = loader.c;
                        Context context = loader.a_3;
                        helper.getClass();
                        j_2[] fontInfos = {fontInfo};
                        ExceptionUtils.beginTraceSection("TypefaceCompat.createFromFontInfo");
                        Typeface typeface;
                        try {
                            typeface = y.f_2.a.j(context, fontInfos, 0);
                        } finally {
                            Trace.endSection();
                        }
                        // The file is mapped from fontInfo.a separately from the typeface, and the
                        // buffer feeds readMetadata below.
                        MappedByteBuffer buffer = ExceptionUtils.mapFile(loader.a_3, fontInfo.a);
                        // Both the mapped buffer and the typeface are required; if either is null,
                        // the failure is reported through onFailed.
                        if (buffer == null || typeface == null) {
                            throw new RuntimeException("Unable to open file.");
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create");
                            repo = new androidx.biometric.t_2(typeface, CallActivityController.readMetadata(buffer));
                        } finally {
                            int repoTraceState = c0.e_2.a;
                            Trace.endSection();
                        }
                    } finally {
                        int endTraceState = c0.e_2.a;
                        Trace.endSection();
                    }
                    // loader.h is read again under the lock rather than reused from the first
                    // check, so a change during the fetch is seen. When it is null, the built repo
                    // is discarded.
                    synchronized (loader.d) {
                        CallActivityController callback = loader.h;
                        if (callback != null) {
                            callback.onLoaded(repo);
                        }
                    }
                    // loader.b() runs after the callback on the success path and on the failure
                    // path below.
                    loader.b();
                    return;
                } catch (Throwable th) {
                    synchronized (loader.d) {
                        CallActivityController failureCallback = loader.h;
                        if (failureCallback != null) {
                            failureCallback.onFailed(th);
                        }
                    }
                    loader.b();
                    return;
                }
            case 3:
                androidx.lifecycle.e0_2 processOwner = (androidx.lifecycle.e0_2) payload;
                androidx.lifecycle.v_2 registry = processOwner.h;
                // ON_PAUSE is dispatched only when d is zero, and e records that it was sent.
                if (processOwner.d == 0) {
                    processOwner.e = true;
                    registry.e(androidx.lifecycle.m_2.ON_PAUSE);
                }
                // ON_STOP follows only when c is also zero and a pause has been sent, now or on an
                // earlier run. For example, d = 0 and c = 1 dispatches only ON_PAUSE.
                if (processOwner.c == 0 && processOwner.e) {
                    registry.e(androidx.lifecycle.m_2.ON_STOP);
                    processOwner.f = true;
                    return;
                }
                return;
            case 4:
                SystemBars.h((SystemBars) payload);
                return;
            case 5:
                final View view = (View) payload;
                ((InputMethodManager) view.getContext().getSystemService("input_method")).showSoftInput(view, 0);
                return;
            case 6:
                String source = (String) payload;
                // Nothing happens if waking is disabled, no WebView reference is set, or the
                // reference has been cleared.
                if (!PageWake.disabled) {
                    Reference webViewRef = PageWake.webViewRef;
                    if (webViewRef != null) {
                        final WebView webView = (WebView) webViewRef.get();
                        if (webView != null) {
                            Handler handler = PageWake.handler;
                            WakeTimeout timeout = PageWake.timeout;
                            // The previous timeout is removed before a new one is posted, so the
                            // 20000 ms (20 s) timer restarts from this wake instead of stacking.
                            handler.removeCallbacks(timeout);
                            handler.postDelayed(timeout, 20000);
                            // wasIdle is true only when no wake was already pending. It is passed
                            // to the result callback along with the source string.
                            boolean wasIdle = !PageWake.wakePending;
                            PageWake.wakePending = true;
                            try {
                                // The script sets a window flag, dispatches the pp-page-wake
                                // event, and ends with true so the callback gets a result.
                                webView.evaluateJavascript("window.__ppBackgroundWake = true; window.dispatchEvent(new Event('pp-page-wake')); true", new WakeResultCallback(wasIdle, webView, source));
                                return;
                            } catch (Throwable th2) {
                                // If evaluateJavascript throws, the pending flag is reset so the
                                // next wake counts as idle. The posted timeout is left in place.
                                PageWake.wakePending = false;
                                Log.w("PP-PageWake", "could not wake the page: ".concat(th2.getClass().getSimpleName()));
                                return;
                            }
                        }
                    }
                }
                return;
            case 7:
                IncomingCallPlugin.handleWebView((WebView) payload);
                return;
            case 8:
                IncomingCallPlugin.handleActivity((MainActivity) payload);
                return;
            case 9:
                HedgeProxyServer hedgeProxyServer = (HedgeProxyServer) payload;
                int acceptFailures = 0;
                while (!hedgeProxyServer.stopped) {
                    try {
                        Socket socket = hedgeProxyServer.server.accept();
                        // Caps live connections at 128: the counter is raised first, and if it
                        // then exceeds the cap it is lowered and the socket closed. For example,
                        // with 128 active, the next accept sees 129, returns to 128 and refuses
                        // the socket.
                        if (hedgeProxyServer.counter.incrementAndGet() > 128) {
                            hedgeProxyServer.counter.decrementAndGet();
                            HedgeProxyServer.closeQuietly(socket);
                        } else {
                            // The socket is tracked before the handoff. If the executor rejects
                            // the task, the count is rolled back and the socket released.
                            hedgeProxyServer.sockets.add(socket);
                            try {
                                hedgeProxyServer.executor.execute(new a1.q_2(8, hedgeProxyServer, socket));
                            } catch (RuntimeException ignored) {
                                hedgeProxyServer.counter.decrementAndGet();
                                hedgeProxyServer.release(socket);
                            }
                        }
                        // Any successful accept, even a refused one, resets the failure streak.
                        acceptFailures = 0;
                    } catch (IOException e) {
                        if (!hedgeProxyServer.stopped) {
                            acceptFailures++;
                            // While the server socket is open, up to 24 consecutive failures are
                            // retried with 200 ms pauses. The 25th failure, a closed socket or an
                            // interrupt marks the server stopped and closes it; the interrupt flag
                            // is restored first.
                            if (!hedgeProxyServer.server.isClosed() && acceptFailures < 25) {
                                try {
                                    Thread.sleep(200);
                                    continue;
                                } catch (InterruptedException interrupted) {
                                    Thread.currentThread().interrupt();
                                }
                            }
                            hedgeProxyServer.stopped = true;
                            HedgeProxyServer.closeQuietly(hedgeProxyServer.server);
                            return;
                        }
                        return;
                    }
                }
                return;
            case 11:
                Activity activity = (Activity) payload;
                if (!activity.isFinishing()) {
                    Handler mainHandler = u.c_2.g;
                    int sdk = Build.VERSION.SDK_INT;
                    Method method = u.c_2.f;
                    // API 28 and later recreate directly.
                    if (sdk >= 28) {
                        activity.recreate();
                        return;
                    }
                    // Below API 28, the reflective path needs method f to be present on 26 and 27,
                    // at least one of e or d to be non-null, and non-null values from u.c_2.c and
                    // u.c_2.b for this activity.
                    if (sdk != 26 && sdk != 27 || method != null) {
                        if (u.c_2.e != null || u.c_2.d != null) {
                            try {
                                Object token = u.c_2.c.get(activity);
                                if (token != null) {
                                    Object receiver = u.c_2.b.get(activity);
                                    if (receiver != null) {
                                        Application application = activity.getApplication();
                                        u.b_2 callbacks = new u.b_2(activity);
                                        // The callbacks are registered before the restart. The
                                        // second post sits in finally, so it happens even if the
                                        // restart throws.
                                        application.registerActivityLifecycleCallbacks(callbacks);
                                        mainHandler.post(new androidx.biometric.f_2(callbacks, token, 9, false));
                                        // Example: SDK 27 keeps i at 1 and invokes the reflected
                                        // method with the token, and SDK 25 sets i to 0 and calls
                                        // recreate.
                                        if (sdk != 26) {
                                            if (sdk != 27) {
                                                i = 0;
                                            }
                                        }
                                        try {
                                            if (i != 0) {
                                                method.invoke(receiver, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            mainHandler.post(new androidx.biometric.f_2(application, callbacks, 10, false));
                                        }
                                        return;
                                    }
                                }
                            } catch (Throwable ignored) {
                                // Any failure falls back to the plain recreate below.
                            }
                        }
                    }
                    // Reached when any precondition above fails, as well as after a caught
                    // failure.
                    activity.recreate();
                    return;
                }
                return;
            default:
                // Any kind above 11 lands here. The payload is only cast, and getClass throws if
                // it is null.
                final v0_2 widget = (v0_2) payload;
                widget.getClass();
                return;
        }
    }
}
