/*
 * The incoming-call screen, shown over the lock screen: a hint and a track whose round thumb is
 * swiped to answer (or clicked through accessibility). It acts once, for the call id in its intent.
 */
package com.evvoro.messenger.calls

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.callui.AnswerAccessibilityDelegate
import app.callui.CallNotificationDismisser
import app.callui.SwipeAnswerTouchListener
import callcontrol.CallActivityController
import kotlin.jvm.internal.Ref

class LockScreenCallActivity : Activity() {
    /** Set once an action is taken; later touches and actions are ignored. */
    var handled = false

    /**
     * This is 0 when the intent has no callId extra, and sendAction rejects 0.
     */
    private var callId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        callId = intent.getLongExtra(IncomingCallPlugin.EXTRA_CALL_ID, 0L)
        // Registering here lets CallActivityController.finishCall close this screen. If several
        // screens are created, the one created last is the one held.
        CallActivityController.activity = this

        val density = resources.displayMetrics.density
        // With a density of 2, padding is 16 px and the thumb is 144 px square.
        val padding = (8 * density).toInt()
        val thumbWidth = (72 * density).toInt()
        val hint = TextView(this).apply {
            text = "Swipe to answer"
            textSize = 20f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        }
        val track = FrameLayout(this).apply {
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                // The radius is half of the track's height (thumbWidth plus two paddings, set
                // below). At a density of 2 that is 72 + 16 = 88 for a 176 px track, so both ends
                // are fully round.
                cornerRadius = (thumbWidth / 2 + padding).toFloat()
                setColor(Color.rgb(0x45, 0x5A, 0x64))
            }
        }
        val thumb = TextView(this).apply {
            text = "Answer"
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                // An oval inside a square thumbWidth by thumbWidth box draws as a circle.
                shape = GradientDrawable.OVAL
                setColor(Color.rgb(0x2E, 0x7D, 0x32))
            }
        }
        track.addView(thumb, FrameLayout.LayoutParams(thumbWidth, thumbWidth))
        // The listener gets this activity, the track, both sizes and the hint, plus new Ref
        // holders created for this screen alone.
        thumb.setOnTouchListener(
            SwipeAnswerTouchListener(this, Ref.BooleanRef(), track, thumbWidth, padding, Ref.FloatRef(), Ref.FloatRef(), hint),
        )
        thumb.accessibilityDelegate = AnswerAccessibilityDelegate(this)

        setContentView(
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(padding * 3, 0, padding * 3, 0)
                setBackgroundColor(Color.rgb(0x12, 0x12, 0x12))
                addView(hint, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                // The height fits the thumb plus the track's padding above and below.
                addView(track, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbWidth + padding * 2))
            },
        )
    }

    override fun onDestroy() {
        // A newer screen may have registered itself before this one is destroyed, and the identity
        // check keeps that newer reference.
        if (CallActivityController.activity === this) CallActivityController.activity = null
        super.onDestroy()
    }

    /** Sends [action] for this call, then ends its notification and this screen. Acts once. */
    fun finishWithAction(action: String) {
        // handled is set before anything is sent, so a second swipe or accessibility click on the
        // same screen returns here.
        if (handled) return
        handled = true
        // The event goes out first. sendAction compares callId with actionAuth at that moment, and
        // the dismisser then runs at once on this thread.
        IncomingCallPlugin.sendAction(callId, action)
        CallNotificationDismisser(callId, this).run()
    }
}
