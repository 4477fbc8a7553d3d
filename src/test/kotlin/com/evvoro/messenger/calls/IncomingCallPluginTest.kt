/*
 * Drives IncomingCallPlugin through PluginHost under Robolectric and checks the incoming-call path
 * end to end. show posts the notification, and its full-screen intent opens LockScreenCallActivity
 * for the same call id. A long enough swipe or an accessibility click sends one answer event and
 * closes both the notification and the screen, and dismiss acts only on the call it names. Helpers
 * open the screen from the posted intent, find its views by position and replay a drag as raw
 * touch events.
 */
package com.evvoro.messenger.calls

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.evvoro.messenger.tor.PluginHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallPluginTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val host = PluginHost(IncomingCallPlugin())

    /**
     * 639231 is IncomingCallPlugin.NOTIFICATION_ID. A null result means no call notification is
     * posted.
     */
    private fun notification(): Notification? = shadowOf(manager).getNotification(639231)

    /** Shows call 7 and opens the screen its notification's full-screen intent names. */
    private fun showAndOpen(): LockScreenCallActivity {
        host.resolve("show", """{"callId":7,"caller":"Alice"}""")
        val intent = shadowOf(notification()!!.fullScreenIntent).savedIntent
        // Building the screen from the intent the PendingIntent saved gives it the callId extra
        // the notification carries. setup brings it to a visible state, so its views get real
        // sizes.
        return Robolectric.buildActivity(LockScreenCallActivity::class.java, intent).setup().get()
    }

    private fun LockScreenCallActivity.views(): Triple<TextView, FrameLayout, View> {
        // The views are found by position, following the order onCreate adds them: hint at 0,
        // track at 1, and the thumb as the track's only child. Changing that order breaks these
        // casts.
        val root = findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val track = root.getChildAt(1) as FrameLayout
        return Triple(root.getChildAt(0) as TextView, track, track.getChildAt(0))
    }

    private fun drag(thumb: View, toX: Float) {
        val t = SystemClock.uptimeMillis()
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to toX, MotionEvent.ACTION_UP to toX)) {
            // The events are down at x 0, move to toX and up at toX, all with one timestamp and
            // sent straight to the thumb, so its listener sees a drag of toX pixels.
            thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 0f, 0))
        }
        // Advances the main looper by a second, so whatever the release posts or animates, such as
        // the thumb returning, has finished before the asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun assertAnswered(activity: LockScreenCallActivity) {
        // single fails unless exactly one callAction event was fired.
        val action = host.named("callAction").single()
        assertEquals(7L, action.getLong("callId"))
        assertEquals("answer", action.getString("action"))
        assertNull(notification())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun showPostsTheNotificationThatOpensTheScreen() {
        host.resolve("show", """{"callId":7,"caller":"Alice"}""")
        val posted = notification()!!
        assertEquals("Alice", posted.extras.getString(Notification.EXTRA_TITLE))
        val intent = shadowOf(posted.fullScreenIntent).savedIntent
        assertEquals(LockScreenCallActivity::class.java.name, intent.component!!.className)
        assertEquals(7L, intent.getLongExtra("callId", 0))
    }

    @Test
    fun swipePastTheThresholdAnswersAndAShortOneSpringsBack() {
        val activity = showAndOpen()
        val (hint, track, thumb) = activity.views()
        // This width check confirms layout ran, so fractions of the track width are real
        // distances.
        assertTrue(track.width > thumb.width)
        // A fifth of the track width is a short swipe. The thumb must be back at 0 with the hint
        // fully shown, no event sent and the screen still open.
        drag(thumb, track.width * 0.2f)
        assertEquals(0f, thumb.translationX)
        assertEquals(1f, hint.alpha)
        assertTrue(host.named("callAction").isEmpty())
        assertFalse(activity.isFinishing)

        // Dragging the full track width on the same screen passes the threshold and answers call
        // 7.
        drag(thumb, track.width.toFloat())
        assertAnswered(activity)
    }

    @Test
    fun accessibilityClickAnswers() {
        val activity = showAndOpen()
        assertTrue(activity.views().third.performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLICK, null))
        assertAnswered(activity)
    }

    @Test
    fun dismissEndsOnlyItsOwnCall() {
        val activity = showAndOpen()
        host.resolve("dismiss", """{"callId":8}""")
        // dismiss settles before its posted dismissal runs, and waitFor stops as soon as the call
        // settles, so the test idles the looper itself.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(notification())
        assertFalse(activity.isFinishing)

        host.resolve("dismiss", """{"callId":7}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notification())
        assertTrue(activity.isFinishing)
        // Dismissing sends no callAction event. Only the screen's own actions do.
        assertTrue(host.named("callAction").isEmpty())

        // show without a callId is rejected with bad_request.
        val missing = host.call("show", """{"caller":"Bob"}""")
        assertEquals("missing callId", missing.errorMessage)
        assertEquals("bad_request", missing.errorCode)
    }
}
