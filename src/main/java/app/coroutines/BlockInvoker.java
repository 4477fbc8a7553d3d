/*
 * Runs the wrapped block with the completion first and the value second. The suspension marker is
 * passed through unchanged; any other result becomes z1.l_2.a.
 */
package app.coroutines;

import y2.r_2;

public final class BlockInvoker implements z2.c_2 {
    public final r_2 block;

    public BlockInvoker(r_2 block) {
        this.block = block;
    }

    @Override
    public final Object a(Object value, e2.c_2 completion) {
        Object result = block.f(completion, value);
        if (result == f2.a_2.COROUTINE_SUSPENDED) return result;
        return z1.l_2.a;
    }
}
