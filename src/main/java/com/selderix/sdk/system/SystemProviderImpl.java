/*
 * Forwards device settings to the platform's android.device.DeviceManager: preferred data
 * subscription, forced lock screen, language, default launcher and auto-run apps. Four setters
 * look up the target method by name through reflection on a fresh DeviceManager, while the
 * launcher and auto-run calls invoke it directly. In every method any exception, including a
 * missing method, is printed and swallowed, so failures are silent to the caller. getInstance
 * keeps only the first context.
 */
package com.selderix.sdk.system;

import android.content.ComponentName;
import android.content.Context;
import android.device.DeviceManager;

import java.lang.reflect.Method;
import java.util.Locale;

public class SystemProviderImpl {

    public static SystemProviderImpl mSytemProvider = null;
    public Context mContext;
    private static final String TAG = "SystemProviderImpl";


    public static SystemProviderImpl getInstance(Context context) {
        if (mSytemProvider == null) {
            mSytemProvider = new SystemProviderImpl(context);
        }
        return mSytemProvider;
    }


    public SystemProviderImpl(Context context) {
        mContext = context;
    }

    public void setDefaultDataSubId(int sub) {
        try {
            Class<?> clazz = DeviceManager.class;
            Object deviceManager = clazz.newInstance();
            Method method = clazz.getMethod("setPreferData", int.class);
            method.invoke(deviceManager, sub);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setForceLockScreen(boolean var) {
        try {
            Class<?> clazz = DeviceManager.class;
            Object deviceManager = clazz.newInstance();
            Method method = clazz.getMethod("setForceLockScreen", boolean.class);
            method.invoke(deviceManager, var);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setLockScreenNon() {
        try {
            Class<?> clazz = DeviceManager.class;
            Object deviceManager = clazz.newInstance();
            Method method = clazz.getMethod("setLockSreenNon");
            method.invoke(deviceManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a language-country tag: a Locale of en and US gives "en-US", and a Locale without a
     * country gives "en-".
     */
    public void setLanguage(Locale newLocale) {
        try {
            String country = newLocale.getCountry();
            String language = newLocale.getLanguage();
            Class<?> clazz = DeviceManager.class;
            Object deviceManager = clazz.newInstance();
            Method method = clazz.getMethod("setlanguage", String.class);
            method.invoke(deviceManager, language + "-" + country);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the DeviceManager result, or false when the call throws. The component is parsed
     * from "pkg/class", where a class name starting with "." is taken relative to the package.
     */
    public boolean setDefaultLauncher(String clsPkg, String clsName) {
        try {
            return new DeviceManager().setDefaultLauncher(ComponentName.unflattenFromString(clsPkg +"/" + clsName));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setAutoRunningApp(String clsPkg, String clsName, int appType) {
        try {
            new DeviceManager().setAutoRunningApp(ComponentName.unflattenFromString(clsPkg +"/" + clsName),appType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
