/*
 * Lets an object expose the kotlin.Function it delegates to.
 */
package kotlin.jvm.internal;

public interface FunctionAdapter {
    kotlin.Function getFunctionDelegate();
}
