/*
 * Presents the swipe control to accessibility services as a clickable element labelled Answer, so
 * the call can be answered without dragging. A click finishes the activity with the answer action,
 * and other actions fall through to the default handling.
 */
package app.callui

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import com.evvoro.messenger.calls.LockScreenCallActivity

class AnswerAccessibilityDelegate(
    private val activity: LockScreenCallActivity,
) : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, "Answer"))
        info.isClickable = true
    }

    override fun performAccessibilityAction(
        host: View,
        action: Int,
        args: Bundle?,
    ): Boolean =
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            activity.finishWithAction("answer")
            true
        } else {
            super.performAccessibilityAction(host, action, args)
        }
}
