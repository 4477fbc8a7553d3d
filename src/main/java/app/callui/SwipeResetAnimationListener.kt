/*
 * Update listener for the spring-back: the factor runs 1 to 0, so the view's offset shrinks to
 * zero while the hint alpha climbs from its starting value to 1.
 */
package app.callui

import android.animation.ValueAnimator
import android.view.View
import android.widget.TextView

class SwipeResetAnimationListener(
    private val target: View,
    private val startTranslationX: Float,
    private val hintView: TextView,
    private val startAlpha: Float,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val f = animation.animatedValue as Float
        target.translationX = startTranslationX * f
        hintView.alpha = 1f - (1f - startAlpha) * f
    }
}
