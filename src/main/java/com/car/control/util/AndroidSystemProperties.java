package com.car.control.util;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (android.os.SystemProperties, hidden from apps, through
 * reflection). Where that class cannot be reached the JVM system property of the same name is
 * read.
 */
public class AndroidSystemProperties {

    public static String get(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method m = c.getMethod("get", String.class, String.class);
            String v = (String) m.invoke(null, key, def);
            return v == null || v.isEmpty() ? def : v;
        } catch (Throwable e) {
            return System.getProperty(key, def);
        }
    }
}
