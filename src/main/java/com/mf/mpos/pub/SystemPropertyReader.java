/*
 * Reads and writes Android system properties by loading android.os.SystemProperties through
 * reflection and invoking its static get, getInt, getLong, getBoolean or set method. Each getter
 * starts from its default (an empty string for the plain get) and replaces it with the reflected
 * call's result. If any exception other than IllegalArgumentException occurs, the getter falls
 * back to that default; an IllegalArgumentException is rethrown. Calls share no state, and the
 * class and method are looked up again on every call.
 */
package com.mf.mpos.pub;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.lang.reflect.Method;

public class SystemPropertyReader
{
    public static String getSystemProperty(Context context, String key) throws IllegalArgumentException
    {
        // A null key makes new String(key) throw NullPointerException, which the generic catch
        // turns into "".
        String callResult = "";
        try
        {
            Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // invoke ignores its first argument for a static method, so passing the Class object
            // works. An exception thrown inside SystemProperties arrives wrapped in
            // InvocationTargetException and is swallowed by the second catch, even if it is an
            // IllegalArgumentException; only one raised by invoke itself reaches the first catch.
            callResult = (String) get.invoke(c, new Object[]
            {
                new String(key)
            });
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            callResult = "";
        }
        return callResult;
    }

    public static String getSystemPropertyOrDefault(Context context, String key, String defaultValue) throws IllegalArgumentException
    {
        String callResult = defaultValue;
        try
        {
            Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = c.getMethod("get", new Class[]
            {
                String.class, String.class
            });
            // A null defaultValue throws inside new String(defaultValue), so the method returns
            // that null default.
            callResult = (String) get.invoke(c, new Object[]
            {
                new String(key), new String(defaultValue)
            });
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            callResult = defaultValue;
        }
        return callResult;
    }

    public static Integer getSystemPropertyInt(Context context, String key, int defaultValue) throws IllegalArgumentException
    {
        Integer callResult = defaultValue;
        try
        {
            Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = c.getMethod("getInt", new Class[]
            {
                String.class, Integer.TYPE
            });
            // The int default is boxed for invoke and unboxed again for getInt's int parameter.
            // The result comes back as an Object, hence the cast to Integer.
            callResult = (Integer) get.invoke(c, new Object[]
            {
                new String(key), new Integer(defaultValue)
            });
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            callResult = defaultValue;
        }
        return callResult;
    }

    public static Long getSystemPropertyLong(Context context, String key, long defaultValue) throws IllegalArgumentException
    {
        Long callResult = defaultValue;
        try
        {
            Class<?> c = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get = c.getMethod("getLong", new Class[]
            {
                String.class, Long.TYPE
            });
            callResult = (Long) get.invoke(c, new Object[]
            {
                new String(key), new Long(defaultValue)
            });
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            callResult = defaultValue;
        }
        return callResult;
    }

    public static Boolean getSystemPropertyBoolean(Context context, String key, boolean defaultValue) throws IllegalArgumentException
    {
        Boolean callResult = defaultValue;
        try
        {
            Class<?> c_sp = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method get_sp = c_sp.getMethod("getBoolean", new Class[]
            {
                String.class, Boolean.TYPE
            });
            callResult = (Boolean) get_sp.invoke(c_sp, new Object[]
            {
                new String(key), new Boolean(defaultValue)
            });
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            callResult = defaultValue;
        }
        return callResult;
    }

    public static void setSystemProperty(Context context, String key, String value) throws IllegalArgumentException
    {
        try
        {
            // A failure to open this file does not skip the set below.
            try
            {
                new DexFile(new File("/system/app/Settings.apk")).close();
            }
            catch (Exception ex)
            {
            }
            context.getClassLoader();
            // Unlike the getters, this finds the class with Class.forName, that is, through the
            // loader of this class rather than the context's.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method set = c.getMethod("set", new Class[]
            {
                String.class, String.class
            });
            // Any failure other than IllegalArgumentException is dropped, so a normal return does
            // not show that the property was set.
            set.invoke(c, new Object[]
            {
                new String(key), new String(value)
            });
        }
        catch (IllegalArgumentException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
        }
    }
}
