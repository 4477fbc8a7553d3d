package kotlin.jvm.internal;

public interface h_2 extends base.Function {
    int getArity();
}
