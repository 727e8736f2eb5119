package com.alipay.mobile.quinox.utils;

import java.lang.reflect.Field;

public class ReflectUtil {

    /**
     * Reads a field that clazz itself declares (inherited fields are not searched), private ones
     * included. target is null for a static field.
     */
    public static Object getFieldValue(Class<?> clazz, Object target, String fieldName)
            throws NoSuchFieldException, IllegalAccessException {
        Field field = clazz.getDeclaredField(fieldName);
        // Without this, field.get throws IllegalAccessException for private fields.
        field.setAccessible(true);
        return field.get(target);
    }
}
