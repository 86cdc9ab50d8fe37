/*
 * Reads Android system properties by reflection on the hidden android.os.SystemProperties class,
 * as a string, a string with a default, a boolean or an int. Each method looks up the matching
 * two-argument getter. Below API 28 it calls the getter through an instance built from the private
 * constructor; from API 28 on it calls the getter statically. Only the listed reflection
 * exceptions are caught. They are printed, and the method then returns null, false or 0, not the
 * caller's default.
 */
package com.dorvovan.oaf.apiv3;

import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemPropertyReader {
    /**
     * Passes null as the getter's default, so an unset key returns null.
     */
    public static String getProp(String keyName) {
        String content = null;

        try {
            // The class and method are looked up again on every call; nothing is cached.
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Class<?>[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = String.class;
            Object[] valueArgs;
            // Below API 28 the call goes through an instance made with the declared constructor. If
            // that constructor is missing, getDeclaredConstructor throws and the fallback is returned.
            // From API 28 the static get is invoked directly.
            if (Build.VERSION.SDK_INT < 28) {
                Constructor<?> con = cls.getDeclaredConstructor();
                con.setAccessible(true);
                valueArgs = new Object[2];
                valueArgs[0] = keyName;
                valueArgs[1] = null;
                Object invoker = con.newInstance();
                Method get = cls.getMethod("get", typeArgs);
                return (String) get.invoke(invoker, valueArgs);
            } else {
                valueArgs = new Object[2];
                valueArgs[0] = keyName;
                valueArgs[1] = null;
                // Method.invoke ignores the receiver for a static method, so passing cls here has
                // no effect.
                Object ret = cls.getMethod("get", typeArgs).invoke(cls, valueArgs);
                content = (String) ret;
                return content;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Like getProp, but forwards def to the getter. def applies only when the reflective lookup
     * succeeds; a reflection failure returns null, not def.
     */
    public static String getPropOrDefault(String keyName, String def) {
        String content = null;

        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Class<?>[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = String.class;

            Object[] valueArgs;
            if (Build.VERSION.SDK_INT < 28) {
                Constructor<?> con = cls.getDeclaredConstructor();
                con.setAccessible(true);
                valueArgs = new Object[2];
                valueArgs[0] = keyName;
                valueArgs[1] = def;
                Object invoker = con.newInstance();
                Method get = cls.getMethod("get", typeArgs);
                return (String) get.invoke(invoker, valueArgs);
            } else {
                valueArgs = new Object[2];
                valueArgs[0] = keyName;
                valueArgs[1] = def;
                Object ret = cls.getMethod("get", typeArgs).invoke(cls, valueArgs);
                content = (String) ret;
                return content;
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException | ClassNotFoundException e) {
            e.printStackTrace();
            return content;
        }

    }

    /**
     * Calls getBoolean with a false default, so a missing key and a reflection failure both give
     * false. The Boolean result is unboxed on return.
     */
    public static boolean getBoolProp(String keyName) {
        boolean ret = false;

        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Class<?>[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = Boolean.TYPE;
            Object[] valueArgs;
            if (Build.VERSION.SDK_INT < 28) {
                Constructor<?> con = cls.getDeclaredConstructor();
                con.setAccessible(true);
                valueArgs = new Object[2];
                valueArgs[0] = keyName;
                // false is autoboxed here, and reflection unwraps it for the boolean parameter
                // declared in typeArgs.
                valueArgs[1] = false;
                Object invoker = con.newInstance();
                Method get = cls.getMethod("getBoolean", typeArgs);
                return (Boolean) get.invoke(invoker, valueArgs);
            } else {
                valueArgs = new Object[2];
                valueArgs[0] = keyName;
                valueArgs[1] = false;
                Object retValue = cls.getMethod("getBoolean", typeArgs).invoke(cls, valueArgs);
                ret = (Boolean) retValue;
                return ret;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Calls getInt with a default of 0, so a missing key and a reflection failure both give 0.
     */
    public static int getIntProp(String keyName) {
        int ret = 0;

        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Class<?>[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = Integer.TYPE;
            Object[] valueArgs;
            if (Build.VERSION.SDK_INT < 28) {
                Constructor<?> con = cls.getDeclaredConstructor();
                con.setAccessible(true);
                valueArgs = new Object[2];
                valueArgs[0] = keyName;
                // 0 is boxed to Integer, and reflection unwraps it for the int parameter.
                valueArgs[1] = 0;
                Object invoker = con.newInstance();
                Method get = cls.getMethod("getInt", typeArgs);
                return (Integer) get.invoke(invoker, valueArgs);
            } else {
                valueArgs = new Object[2];
                valueArgs[0] = keyName;
                valueArgs[1] = 0;
                Object retValue = cls.getMethod("getInt", typeArgs).invoke(cls, valueArgs);
                ret = (Integer) retValue;
                return ret;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
