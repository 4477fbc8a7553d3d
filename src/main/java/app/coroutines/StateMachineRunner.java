/*
 * Runs a block under one fixed context. The key from b3.b_2.m and the EmitBlock wrapper are built
 * once in the constructor and reused on every call to a.
 */
package app.coroutines;

import kotlinx.coroutines.flow.internal.ChannelFlowKt;

public final class StateMachineRunner implements z2.c_2 {
    public final e2.h_2 context;
    public final Object stateKey;
    public final EmitBlock machine;

    public StateMachineRunner(z2.c_2 block, e2.h_2 context) {
        this.context = context;
        this.stateKey = b3.b_2.m(context);
        this.machine = new EmitBlock(block, null, 0);
    }

    @Override
    public final Object a(Object value, e2.c_2 completion) {
        // The value goes to withContextUndispatched with the cached key and wrapper; a suspension
        // is returned as is, and any other result becomes z1.l_2.a.
        Object result = ChannelFlowKt.withContextUndispatched(context, value, stateKey, machine, completion);
        if (result == f2.a_2.COROUTINE_SUSPENDED) return result;
        return z1.l_2.a;
    }
}
