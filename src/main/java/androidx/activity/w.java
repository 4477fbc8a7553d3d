/*
 * Shared w instance that adds no members to h3.b_2.
 */
package androidx.activity;

public final class w extends h3.b_2 {
    public static final w INSTANCE = new w();
}
