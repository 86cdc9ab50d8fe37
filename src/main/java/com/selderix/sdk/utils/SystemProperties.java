/*
 * Reads and writes Android system properties by looking up the hidden android.os.SystemProperties
 * class through reflection. Each call falls back quietly when that class or method can't be
 * reached. Two private helpers probe for a scanner service package and for the ScanManager class.
 */
package com.selderix.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.device.ScanManager;

import java.lang.reflect.Method;

public class SystemProperties {
    /**
     * Returns def whenever the lookup or the invocation throws; the cast unboxes the Boolean
     * result.
     */
    public static boolean getSystemProperty(String key, boolean def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method getBoolean = clazz.getDeclaredMethod("getBoolean", String.class, boolean.class);
            return (boolean) getBoolean.invoke(null, key, def);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return def;
    }


    /**
     * The overload is chosen by the type of def; the String version likewise returns def on any
     * reflection failure.
     */
    public static String getSystemProperty(String key, String def) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getDeclaredMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return def;
    }	
	

    /**
     * Failures are only printed, so the caller cannot tell whether the property was set.
     */
    public static void setSystemProperty(String key, String val) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method saveProp = clazz.getDeclaredMethod("set", String.class, String.class);
            saveProp.invoke(null, key, val);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result is discarded; a missing package only shows up as a printed stack trace.
     */
    private void checkServerPkgExist(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo("com.android.uscanner",
                    PackageManager.GET_SERVICES);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only if ScanManager can be instantiated through its no-argument constructor.
     */
    private boolean checkClassExist() {
        try {
            ScanManager.class.newInstance();
            return true;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
}
