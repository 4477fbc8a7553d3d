/*
 * Frame that lets withContextUndispatched resume after suspending: invokeSuspend stores the
 * incoming result, sets the sign bit of label while keeping its low 31 bits, and re-enters
 * withContextUndispatched with null for every argument except this frame.
 */
package app.coroutines;

import kotlinx.coroutines.flow.internal.ChannelFlowKt;

public final class SuspendCallFrame extends g2.c_2 {
    public Object value;
    public e2.h_2 context;
    public Object state;
    public Object result;
    public int label;

    public SuspendCallFrame(e2.c_2 completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return ChannelFlowKt.withContextUndispatched(null, null, null, null, this);
    }
}
