/*
 * A kotlin.Function that also reports its parameter count.
 */
package kotlin.jvm.internal;

public interface FunctionBase extends kotlin.Function {
    int getArity();
}
