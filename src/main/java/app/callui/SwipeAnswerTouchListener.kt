/*
 * Drags a thumb view along a track to answer a call. Down records the pointer and the starting
 * offset in shared refs. Moves clamp the offset to the track and fade the hint. A release past 80%
 * of the track answers, and anything else springs back. Once a result is chosen, the answered flag
 * and the activity's handled state swallow every later touch.
 */
package app.callui

import android.animation.ValueAnimator
import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView
import com.evvoro.messenger.calls.LockScreenCallActivity
import kotlin.jvm.internal.Ref

class SwipeAnswerTouchListener(
    private val activity: LockScreenCallActivity,
    private val answeredFlag: Ref.BooleanRef,
    private val track: FrameLayout,
    private val thumbWidth: Int,
    private val padding: Int,
    private val startX: Ref.FloatRef,
    private val startTranslation: Ref.FloatRef,
    private val hintView: TextView,
) : View.OnTouchListener {

    /** The running spring-back, cancelled when a new drag begins. */
    private var springBack: ValueAnimator? = null

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (activity.handled || answeredFlag.element) return true
        // Travel is the track width minus the thumb and both paddings, clamped at zero; for
        // example width 600, thumb 120 and padding 20 give 440.
        val maxTranslation = (
            (track.width - thumbWidth - padding * 2).coerceAtLeast(0)
            ).toFloat()
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                v.animate().cancel()
                springBack?.cancel()
                startX.element = event.rawX
                startTranslation.element = v.translationX
            }

            MotionEvent.ACTION_MOVE -> {
                // The offset follows the finger relative to where the drag began, so grabbing the
                // thumb mid-track continues from there instead of jumping.
                val newX = (startTranslation.element + event.rawX - startX.element)
                    .coerceIn(0f, maxTranslation)
                v.translationX = newX
                val progress = if (maxTranslation > 0f) newX / maxTranslation else 0f
                // The hint fades 1.6 times faster than the drag: at progress 0.5 alpha is 0.2, and
                // it reaches 0 at progress 0.625.
                hintView.alpha = (1f - progress * 1.6f).coerceAtLeast(0f)
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                val threshold = maxTranslation * 0.80f
                // A cancel never answers; with 440 of travel the thumb must be at 352 or more on
                // release.
                if (event.actionMasked == MotionEvent.ACTION_UP &&
                    maxTranslation > 0f &&
                    v.translationX >= threshold
                ) {
                    // The flag is set before the slide so touches during the animation are
                    // ignored.
                    answeredFlag.element = true
                    v.performHapticFeedback(
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            HapticFeedbackConstants.CONFIRM
                        else HapticFeedbackConstants.VIRTUAL_KEY
                    )
                    hintView.animate().alpha(0f).setDuration(120).start()
                    v.animate().translationX(maxTranslation).setDuration(140)
                        .setInterpolator(DecelerateInterpolator())
                        .withEndAction { activity.finishWithAction("answer") }
                        .start()
                } else {
                    val startTrans = v.translationX
                    val startAlpha = hintView.alpha
                    // Animates a factor from 1 to 0 that carries the thumb back to zero and the
                    // hint back to full opacity.
                    springBack = ValueAnimator.ofFloat(1f, 0f).apply {
                        duration = 220
                        interpolator = DecelerateInterpolator()
                        addUpdateListener(
                            SwipeResetAnimationListener(v, startTrans, hintView, startAlpha),
                        )
                        start()
                    }
                }
            }
        }
        return true
    }
}
