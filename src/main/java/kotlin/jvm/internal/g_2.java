package kotlin.jvm.internal;

public interface g_2 {
    base.Function getFunctionDelegate();
}
