/*
 * Calls an action on its e0_2 owner and always returns z1.l_2.a. Kind 1 calls b, while kind 0 and
 * every other kind call c.
 */
package androidx.activity;

/**
 * Calls one of the owner's actions, chosen by kind.
 */
public final class OwnerActionInvoker implements n2.a_2 {
    public final int kind;
    public final e0_2 owner;

    public OwnerActionInvoker(e0_2 owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                owner.c();
                break;
            case 1:
                owner.b();
                break;
            default:
                owner.c();
                break;
        }
        return z1.l_2.a;
    }
}
