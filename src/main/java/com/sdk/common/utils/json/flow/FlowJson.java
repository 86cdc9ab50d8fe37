/*
 * Holds one shared Gson for flows, which writes only fields marked @Expose. FlowData operands are
 * converted to and from their names by FlowTypeAdapter, and AriaCommand goes through the custom
 * command serializer and deserializer. Every static method delegates to that single instance, and
 * Gson instances may be shared across threads.
 */
package com.sdk.common.utils.json.flow;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;

import java.lang.reflect.Type;

/**
 * JSON of flows, their steps and the objects the flow engine rewrites. Same rules as the host
 * exchange: only @Expose fields, commands by their CMD.
 */
public class FlowJson {

    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(AriaEntities.Condition.Operand.FlowData.class, new FlowTypeAdapter())
            .registerTypeAdapter(AriaCommand.class, new CustomCommandSerializer())
            .registerTypeAdapter(AriaCommand.class, new CustomCommandDeserializer())
            .excludeFieldsWithoutExposeAnnotation()
            .create();

    /**
     * Only the static methods are meant to be used.
     */
    private FlowJson() {
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static String toJson(Object object, Type type) {
        return gson.toJson(object, type);
    }

    /**
     * Generic targets such as a list of steps need this Type overload, because a Class object
     * loses its type arguments.
     */
    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
