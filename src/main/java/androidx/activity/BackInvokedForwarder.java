/*
 * Forwards each platform back event according to kind: 0 calls invoke on an OwnerActionInvoker, 1
 * calls E on an f0_2, and any other kind runs target as a Runnable. kind and target are paired at
 * construction, so a mismatched target throws ClassCastException on the first back event.
 */
package androidx.activity;

import android.window.OnBackInvokedCallback;

import h.f0_2;

/**
 * Back callback that forwards to a target chosen by kind.
 */
public final class BackInvokedForwarder implements OnBackInvokedCallback {
    public final int kind;
    public final Object target;

    public BackInvokedForwarder(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onBackInvoked() {
        switch (kind) {
            case 0:
                ((OwnerActionInvoker) target).invoke();
                break;
            case 1:
                ((f0_2) target).E();
                break;
            default:
                ((Runnable) target).run();
                break;
        }
    }
}
