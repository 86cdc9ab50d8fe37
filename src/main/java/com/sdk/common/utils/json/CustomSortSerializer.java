/*
 * Writes a Gson LinkedTreeMap as a JSON object whose members appear in sorted key order. Each
 * value is serialized through the context, so registered adapters still apply.
 */
package com.sdk.common.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.TreeSet;

public class CustomSortSerializer implements JsonSerializer<LinkedTreeMap> {

    @Override
    public JsonElement serialize(LinkedTreeMap lhm, Type type, JsonSerializationContext jsc) {
        JsonObject jo = new JsonObject();
        // Keys are sorted by natural ordering and then cast to String, so a map whose keys are not
        // all Strings cannot be written.
        for (Object key : new TreeSet<>(lhm.keySet())) {
            jo.add((String) key, jsc.serialize(lhm.get(key)));
        }
        return jo;
    }
}
