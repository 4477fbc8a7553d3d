/*
 * Runnable that, under the ring lock, ends a call only if the stored action authorization still
 * holds its call id, then resets that authorization, cancels the call notification and finishes
 * the call activity.
 */
package app.callui

import android.app.NotificationManager
import android.content.Context
import callcontrol.CallActivityController
import com.evvoro.messenger.calls.IncomingCallPlugin

class CallNotificationDismisser(
    private val callId: Long,
    private val context: Context,
) : Runnable {
    override fun run() {
        synchronized(IncomingCallPlugin.ringLock) {
            synchronized(IncomingCallPlugin.actionAuth) {
                // A stale id returns early, leaving the notification and activity untouched.
                if (callId != IncomingCallPlugin.actionAuth.callId) return
                IncomingCallPlugin.actionAuth.reset()
            }
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .cancel(IncomingCallPlugin.NOTIFICATION_ID)
            CallActivityController.finishCall()
        }
    }
}
