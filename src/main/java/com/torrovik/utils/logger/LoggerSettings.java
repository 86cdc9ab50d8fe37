/*
 * Holds the logger configuration (enabled flag, file and logcat switches, minimum level) and
 * persists it as JSON in private SharedPreferences. Only @Expose fields are serialized, so the
 * context and the name constants stay out of the stored JSON. Each setter writes the whole object
 * back at once, and init copies a saved copy over the current fields. The context must be set
 * before init or any setter can reach the preferences.
 */
package com.torrovik.utils.logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.lang.ref.WeakReference;

public class LoggerSettings {
    private final String TAG = LoggerSettings.class.getCanonicalName();
    @Expose
    private boolean isEnable;
    @Expose
    private boolean toFile;
    @Expose
    private boolean toLogcat;
    @Expose
    private Level level;
    /**
     * Held weakly so the settings do not keep a Context alive; a cleared reference turns saving
     * and loading into no-ops.
     */
    private WeakReference<Context> context = null;
    private final String LOGGER_SETTINGS_FILE_NAME = "LOGGER_SETTINGS";
    private final String LOGGER_SETTINGS_KEY = "LOGGER_SETTINGS";


    /**
     * Both outputs start on. Enabled settings log from VERBOSE up; disabled ones keep only ERROR.
     * Logger passes BuildConfig.DEBUG, which is false, so it starts disabled at ERROR.
     */
    public LoggerSettings(boolean isEnable) {
        this.isEnable = isEnable;
        toFile = true;
        toLogcat = true;
        this.level = isEnable ? Level.VERBOSE : Level.ERROR;
    }

    private void saveSettingsToPreferences(){
        if(context == null || context.get() == null){
            Log.wtf(TAG, "Save settings to preference is failed, context == null");
            return;
        }
        SharedPreferences preferences = context.get()
                .getSharedPreferences(LOGGER_SETTINGS_FILE_NAME,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LOGGER_SETTINGS_KEY, toJSON(this));
        // apply stores the value asynchronously and does not report failure.
        editor.apply();
    }

    private String getSettingsFromPreferences(Context context){
        if(context == null){
            Log.wtf(TAG, "Get settings from preference is failed, context == null");
            // Without a context this returns an empty result, and with no saved key it returns
            // null; init keeps the current values in both cases.
            return "";
        }
        SharedPreferences preferences = context
                .getSharedPreferences(LOGGER_SETTINGS_FILE_NAME,
                        Context.MODE_PRIVATE);
        return preferences.getString(LOGGER_SETTINGS_KEY, null);
    }

    /**
     * Uses the same Gson setup as toJSON, so the read and write formats match. Any failure is
     * logged through Logger and yields null.
     */
    private <T> T fromJSON(String json, Class<T> cls){
        try {
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(Level.class, new LevelTypeAdapter())
                    .create();
            return gson.fromJson(json, cls);
        }catch (Exception e){
            Logger.instance().e(TAG, android.util.Log.getStackTraceString(e));
            return null;
        }
    }

    private <T> String toJSON(T object){
        try {
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(Level.class, new LevelTypeAdapter())
                    .create();
            return gson.toJson(object);
        }catch (Exception e){
            Logger.instance().e(TAG, android.util.Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Copies the four persisted fields from the parsed object. A field absent from the JSON is
     * copied as whatever Gson left there, not kept from the current value.
     */
    public void init() {
        // With no context, the defaults from the constructor stay in force.
        if(context == null || context.get() == null) return;
        String json = getSettingsFromPreferences(context.get());
        if(json == null || json.isEmpty()) return;
        LoggerSettings settings = fromJSON(json, LoggerSettings.class);
        if(settings == null) return;
        isEnable = settings.isEnable;
        toFile = settings.toFile;
        toLogcat = settings.toLogcat;
        level = settings.level;
    }

    public void setLevel(Level level) {
        this.level = level;
        saveSettingsToPreferences();
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
        saveSettingsToPreferences();
    }

    /**
     * Logger rebuilds its handler list only in updateSettings, so changing toFile or toLogcat
     * affects output after that runs again.
     */
    public void setToFile(boolean toFile) {
        this.toFile = toFile;
        saveSettingsToPreferences();
    }

    public void setToLogcat(boolean toLogcat) {
        this.toLogcat = toLogcat;
        saveSettingsToPreferences();
    }

    public String getTAG() {
        return TAG;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public boolean isToFile() {
        return toFile;
    }

    public boolean isToLogcat() {
        return toLogcat;
    }

    public Level getLevel() {
        return level;
    }

    public WeakReference<Context> getContext() {
        return context;
    }

    public String getLOGGER_SETTINGS_FILE_NAME() {
        return LOGGER_SETTINGS_FILE_NAME;
    }

    public String getLOGGER_SETTINGS_KEY() {
        return LOGGER_SETTINGS_KEY;
    }

    @Override
    public String toString() {
        return "LoggerSettings(TAG=" + this.getTAG() + ", isEnable=" + this.isEnable() + ", toFile=" + this.isToFile() + ", toLogcat=" + this.isToLogcat() + ", level=" + this.getLevel() + ", context=" + this.getContext() + ", LOGGER_SETTINGS_FILE_NAME=" + this.getLOGGER_SETTINGS_FILE_NAME() + ", LOGGER_SETTINGS_KEY=" + this.getLOGGER_SETTINGS_KEY() + ")";
    }

    /**
     * Logger.instance(Context) replaces this on every call; the new context is used by the next
     * save or init.
     */
    public void setContext(WeakReference<Context> context) {
        this.context = context;
    }
}
