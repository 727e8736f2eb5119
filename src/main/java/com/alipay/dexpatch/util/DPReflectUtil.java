package com.alipay.dexpatch.util;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public class DPReflectUtil {

    /**
     * Walks up from clazz until a declared method with this name and these parameter types is
     * found, and makes it accessible. Throws NoSuchMethodException when no class declares it.
     */
    public static Method findMethod(Class<?> clazz, String name, Class<?>[] parameterTypes)
            throws NoSuchMethodException {
        // getDeclaredMethod sees private methods but not inherited ones, hence the walk up the
        // superclasses.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, parameterTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        // Reported against the starting class, not the last one tried.
        throw new NoSuchMethodException(name + " not found in " + clazz);
    }
}
