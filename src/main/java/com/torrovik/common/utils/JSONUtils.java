/*
 * Converts objects to and from JSON with Gson, writing and reading only fields marked with Expose
 * and handling Level through LevelTypeAdapter; both directions use the same settings, so output
 * from one reads back through the other.
 */
package com.torrovik.common.utils;

import android.util.Log;

import com.torrovik.utils.logger.Level;
import com.torrovik.utils.logger.LevelTypeAdapter;
import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JSONUtils {

    private static final String TAG = JSONUtils.class.getName();

    public static <T> String toJSON (T obj){
        try{
            Gson gson =  new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(Level.class, new LevelTypeAdapter())
                    .create();
            return gson.toJson(obj);
        }
        catch (Exception ex){
            // Any failure is logged with its stack trace, and the method returns null instead of
            // throwing, so callers must check for null.
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
        }
        return null;
    }

    public static<T> T fromJSON(String json, Class<T> classTnstance){
        try{
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(Level.class, new LevelTypeAdapter())
                    .create();
            return gson.fromJson(json, classTnstance);
        }
        catch (Exception ex){
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
        }
        return null;
    }

}
