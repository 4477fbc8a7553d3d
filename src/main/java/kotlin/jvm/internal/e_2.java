package kotlin.jvm.internal;

import collections.MapBuilders;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public final class e_2 implements reflect.KotlinClass, d_2 {
    public static final Map d;
    public final Class c;

    // Maps each function-arity class to its position in the list.
    static {
        Iterable iterable = collections.ListBuilders.listOf(new Class[]{functions.Arity0.class, functions.Arity1.class,
                functions.Arity2.class, functions.Arity3.class, functions.Arity4.class, functions.Arity5.class,
                functions.Arity6.class, functions.Arity7.class, functions.Arity8.class, functions.Arity9.class,
                functions.Arity10.class, functions.Arity11.class, functions.Arity12.class, functions.Arity13.class,
                functions.Arity14.class, functions.Arity15.class, functions.Arity16.class, functions.Arity17.class,
                functions.Arity18.class, functions.Arity19.class, functions.Arity20.class, functions.Arity21.class,
                functions.Arity22.class});
        ArrayList list = new ArrayList<>(collections.CollectionSizes.sizeOrDefault(iterable));
        int index = 0;
        for (Object o : iterable) {
            int next = index + 1;
            if (index < 0) {
                collections.IndexErrors.throwIndexOverflow();
                throw null;
            }
            Class type = (Class) o;
            Integer position = index;
            list.add(new base.Pair(type, position));
            index = next;
        }
        d = MapBuilders.toMap(list);
    }

    public e_2(Class jClass) {
        k_2.e(jClass, "jClass");
        c = jClass;
    }

    @Override
    public final Class a() {
        return c;
    }

    public final String b() {
        Class jClass = this.c;
        k_2.e(jClass, "jClass");
        boolean anonymousClass = jClass.isAnonymousClass();
        String name = null;
        if (anonymousClass || jClass.isLocalClass()) {
            return null;
        }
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
        String mapped = u_2.c(jClass.getName());
        return mapped == null ? jClass.getCanonicalName() : mapped;
    }

    public final String c() {
        Class jClass = this.c;
        k_2.e(jClass, "jClass");
        boolean anonymousClass = jClass.isAnonymousClass();
        String name = null;
        if (anonymousClass) {
            return null;
        }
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

    @Override
    public final boolean equals(Object o) {
        return o instanceof e_2
                && call.CallActivityController.javaObjectType(this)
                        .equals(call.CallActivityController.javaObjectType((reflect.KotlinClass) o));
    }

    @Override
    public final int hashCode() {
        return call.CallActivityController.javaObjectType(this).hashCode();
    }

    @Override
    public final String toString() {
        return c.toString() + " (Kotlin reflection is not available)";
    }
}
