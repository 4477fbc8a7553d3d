/*
 * Continuation that reports the SuspendCallFrame as its caller frame and a context fixed at
 * construction, which need not be the frame's own. Every resume is forwarded straight to the
 * frame.
 */
package app.coroutines;

public final class FrameContinuation implements e2.c_2, g2.d_2 {
    public final SuspendCallFrame frame;
    public final e2.h_2 context;

    public FrameContinuation(SuspendCallFrame frame, e2.h_2 context) {
        this.frame = frame;
        this.context = context;
    }

    @Override
    public final g2.d_2 getCallerFrame() {
        return frame;
    }

    @Override
    public final e2.h_2 getContext() {
        return context;
    }

    @Override
    public final void resumeWith(Object result) {
        frame.resumeWith(result);
    }
}
