/*
 * Shows an incoming call as a full-screen notification that opens LockScreenCallActivity, and
 * dismisses it again. actionAuth holds the id of the call the screen may act on; the screen's
 * action reaches the WebView as a callAction event only while it still holds that id.
 */
package com.evvoro.messenger.calls

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.callui.CallNotificationDismisser
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Registered with Capacitor as IncomingCall. load publishes this instance so that the static
 * sendAction can reach its listeners.
 */
@CapacitorPlugin(name = "IncomingCall")
class IncomingCallPlugin : Plugin() {

    /** The call the screen and the notification belong to; 0 for none. */
    class ActionAuthorization {
        @Volatile
        var callId: Long = 0L

        /**
         * 0 is the value sendAction never accepts, so after a reset any action from an open screen
         * is dropped.
         */
        fun reset() {
            callId = 0L
        }
    }

    companion object {
        /**
         * The id is fixed, so each show replaces the earlier call's notification instead of adding
         * a second one.
         */
        const val NOTIFICATION_ID = 639231
        const val EXTRA_CALL_ID = "callId"

        /**
         * This is the outer lock. show's update and sendAction's check-then-send both run under
         * it, so a new show cannot change the id between sendAction's check and its
         * notifyListeners.
         */
        @JvmField
        val ringLock = Any()

        @JvmField
        val actionAuth = ActionAuthorization()

        /**
         * This stays null until a plugin has loaded. Until then, sendAction checks the id but
         * sends nothing.
         */
        @Volatile
        private var instance: IncomingCallPlugin? = null

        /** Sends the screen's action to the WebView while the authorization still holds [callId]. */
        @JvmStatic
        fun sendAction(callId: Long, action: String) {
            synchronized(ringLock) {
                synchronized(actionAuth) {
                    // Only the most recently shown call passes this check. For example, after show
                    // 7 and then show 8, a screen opened for call 7 sends nothing.
                    if (callId == 0L || callId != actionAuth.callId) return
                }
                instance?.notifyListeners(
                    "callAction",
                    JSObject().apply {
                        put("callId", callId)
                        put("action", action)
                    },
                )
            }
        }
    }

    override fun load() {
        super.load()
        instance = this
    }

    @PluginMethod
    fun show(call: PluginCall) {
        val callId = call.getLong("callId")
        // An input without a callId is rejected before the authorization or any notification
        // changes.
        if (callId == null) {
            call.reject("missing callId", "bad_request")
            return
        }
        synchronized(ringLock) {
            synchronized(actionAuth) { actionAuth.callId = callId }
        }
        val ctx = context.applicationContext
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating the channel on every show is allowed. Android keeps an existing channel with
        // the same id.
        manager.createNotificationChannel(
            NotificationChannel("calls", "Calls", NotificationManager.IMPORTANCE_HIGH),
        )
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras, so the screen opens with the newest callId.
        val screen = PendingIntent.getActivity(
            ctx,
            0,
            Intent(ctx, LockScreenCallActivity::class.java)
                .putExtra(EXTRA_CALL_ID, callId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The same intent is both the full-screen intent and the content intent, so tapping the
        // ongoing notification also opens the screen.
        val notification = Notification.Builder(ctx, "calls")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle(call.getString("caller", "Incoming call"))
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(screen)
            .setFullScreenIntent(screen, true)
            .build()
        manager.notify(NOTIFICATION_ID, notification)
        call.resolve(JSObject().apply { put("ok", true) })
    }

    @PluginMethod
    fun dismiss(call: PluginCall) {
        val callId = call.getLong("callId")
        if (callId == null) {
            call.reject("missing callId", "bad_request")
            return
        }
        // The dismissal runs later on the main thread, after this call has already resolved.
        Handler(Looper.getMainLooper()).post(CallNotificationDismisser(callId, context.applicationContext))
        call.resolve(JSObject().apply { put("ok", true) })
    }
}
