package callcontrol

import com.evvoro.messenger.calls.LockScreenCallActivity

/** Knows the incoming-call screen that is on screen, so a dismissed call can close it. */
object CallActivityController {
    @Volatile
    var activity: LockScreenCallActivity? = null

    /** Finishes the LockScreenCallActivity on screen, if one is. */
    fun finishCall() {
        activity?.finish()
    }
}
