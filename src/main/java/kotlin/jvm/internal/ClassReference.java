/*
 * Wraps a java.lang.Class as a KClass. The static block builds FUNCTION_CLASSES, which maps
 * Function0 through Function22 to their arity. b and c work out a qualified name and a simple
 * name, with special cases for anonymous, local and array classes. Equality and hashing go by the
 * boxed Java type, so a primitive class and its wrapper compare equal.
 */
package kotlin.jvm.internal;

import collections.MapBuilders;

import kotlin.Pair;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.*;
import kotlin.reflect.KClass;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public final class ClassReference implements KClass, d_2 {
    public static final Map FUNCTION_CLASSES;
    public final Class jClass;

    // Maps each function-arity class to its position in the list.
    static {
        // The position in this list is the arity, because Function0 sits at index 0. The map ends
        // up with 23 pairs, from (Function0, 0) to (Function22, 22).
        Iterable iterable = collections.ListBuilders.listOf(new Class[]{
                Function0.class, Function1.class, Function2.class, Function3.class, Function4.class, Function5.class,
                Function6.class, Function7.class, Function8.class, Function9.class, Function10.class, Function11.class,
                Function12.class, Function13.class, Function14.class, Function15.class, Function16.class, Function17.class,
                Function18.class, Function19.class, Function20.class, Function21.class, Function22.class});
        ArrayList list = new ArrayList<>(collections.CollectionSizes.sizeOrDefault(iterable));
        int index = 0;
        for (Object o : iterable) {
            int next = index + 1;
            // This branch is taken only if the counter has wrapped past Int.MAX_VALUE, which 23
            // elements cannot reach.
            if (index < 0) {
                collections.IndexErrors.throwIndexOverflow();
                throw null;
            }
            Class type = (Class) o;
            Integer position = index;
            list.add(new Pair(type, position));
            index = next;
        }
        FUNCTION_CLASSES = MapBuilders.toMap(list);
    }

    public ClassReference(Class jClass) {
        k_2.e(jClass, "jClass");
        this.jClass = jClass;
    }

    @Override
    public final Class a() {
        return jClass;
    }

    /**
     * Anonymous and local classes have no qualified name here, so both give null.
     */
    public final String b() {
        k_2.e(jClass, "jClass");
        boolean anonymousClass = jClass.isAnonymousClass();
        String name = null;
        if (anonymousClass || jClass.isLocalClass()) {
            return null;
        }
        // For an array of primitives whose component name u_2.c maps to X, the result is XArray.
        // Every other array, including object arrays, gives kotlin.Array.
        if (jClass.isArray()) {
            Class componentType = jClass.getComponentType();
            if (componentType.isPrimitive()) {
                String mapped = u_2.c(componentType.getName());
                if (mapped != null) {
                    name = mapped.concat("Array");
                }
            }
            if (name == null) {
                return "kotlin.Array";
            }
            return name;
        }
        // A non-array class takes the u_2.c result for its Java name if there is one, and
        // otherwise its canonical name.
        String mapped = u_2.c(jClass.getName());
        return mapped == null ? jClass.getCanonicalName() : mapped;
    }

    /**
     * Unlike b, only anonymous classes give null here. Local classes get a name.
     */
    public final String c() {
        k_2.e(jClass, "jClass");
        boolean anonymousClass = jClass.isAnonymousClass();
        String name = null;
        if (anonymousClass) {
            return null;
        }
        // For a local class, the result is the part of the simple name after the enclosing
        // method's or constructor's name plus "$", or else after the first "$". The whole simple
        // name is passed in as the fallback.
        if (jClass.isLocalClass()) {
            String simpleName = jClass.getSimpleName();
            Method enclosingMethod = jClass.getEnclosingMethod();
            if (enclosingMethod != null) {
                return text.StringSlicing.substringAfter(simpleName, enclosingMethod.getName() + "$", simpleName);
            }
            Constructor enclosingConstructor = jClass.getEnclosingConstructor();
            if (enclosingConstructor != null) {
                return text.StringSlicing.substringAfter(simpleName, enclosingConstructor.getName() + "$", simpleName);
            }
            return text.StringSlicing.substringAfterChar('$', simpleName, simpleName);
        }
        // This follows the same array rule as b, but uses u_2.e and falls back to plain Array
        // without a package.
        if (jClass.isArray()) {
            Class componentType = jClass.getComponentType();
            if (componentType.isPrimitive()) {
                String mapped = u_2.e(componentType.getName());
                if (mapped != null) {
                    name = mapped.concat("Array");
                }
            }
            if (name == null) {
                return "Array";
            }
            return name;
        }
        String mapped = u_2.e(jClass.getName());
        return mapped == null ? jClass.getSimpleName() : mapped;
    }

    /**
     * Both sides are compared by their boxed Java type. For example, ClassReference(int.class)
     * equals ClassReference(Integer.class), because both resolve to Integer.class. hashCode uses
     * the same type, so equal references hash alike.
     */
    @Override
    public final boolean equals(Object o) {
        return o instanceof ClassReference
                && JvmClassMappingKt.getJavaObjectType(this)
                        .equals(JvmClassMappingKt.getJavaObjectType((KClass) o));
    }

    @Override
    public final int hashCode() {
        return JvmClassMappingKt.getJavaObjectType(this).hashCode();
    }

    @Override
    public final String toString() {
        return jClass.toString() + " (Kotlin reflection is not available)";
    }
}
