/*
 * A Gson deserializer that turns a JSON object into a TreeMap, so keys come back in sorted order.
 * String values become Java Strings, and other values (numbers, booleans, nulls, objects, arrays)
 * stay as JsonElement.
 */
package com.sdk.common.services;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class TreeMapTypeAdapter implements JsonDeserializer<TreeMap<String, Object>> {
        @Override
        public TreeMap<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            TreeMap<String, Object> treeMap = new TreeMap<>();
            // Input that is not a JSON object makes getAsJsonObject throw.
            JsonObject jsonObject = json.getAsJsonObject();

            Set<Map.Entry<String, JsonElement>> entrySet = jsonObject.entrySet();
            for (Map.Entry<String, JsonElement> entry : entrySet) {
                String key = entry.getKey();
                JsonElement value = entry.getValue();
                // For example, {"b":5,"a":"x"} gives a→"x" and b→JsonPrimitive 5. The number keeps
                // its JSON form, so it serialises back as 5.
                if (value instanceof JsonPrimitive && ((JsonPrimitive) value).isString())
                    treeMap.put(key, value.getAsString());
                else
                    treeMap.put(key, value);
            }
            return treeMap;
        }
}
