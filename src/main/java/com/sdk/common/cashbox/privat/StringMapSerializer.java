/*
 * Writes MapParams as a flat JSON object with one string property per map entry, so the map's keys
 * appear directly as field names.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.sdk.common.cashbox.privat.responses.ParamsPrivateResponse;

import java.lang.reflect.Type;
import java.util.Map;

public class StringMapSerializer implements JsonSerializer<ParamsPrivateResponse.MapParams> {
    @Override
    public JsonElement serialize(ParamsPrivateResponse.MapParams map,
                                 Type typeOfSrc,
                                 JsonSerializationContext context) {
        // A null MapParams, or one whose params map is null, yields null instead of an empty JSON
        // object.
        if (map == null || map.getParams() == null) {
            return null;
        }
        JsonObject jobj = new JsonObject();
        for (Map.Entry<String, String> entry : map.getParams().entrySet()) {
            // Properties are added in the map's own iteration order, and a null value is stored as
            // JSON null.
            jobj.addProperty(entry.getKey(), entry.getValue());
        }
        return jobj;
    }
}
