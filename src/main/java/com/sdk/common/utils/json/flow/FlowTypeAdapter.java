package com.sdk.common.utils.json.flow;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.sdk.common.messages.aria.entities.AriaEntities.Condition.Operand.FlowData;

import java.io.IOException;

/**
 * Writes a FlowData as its value and reads it back through FlowData.fromValue, so an unknown
 * value fails the parse instead of turning into null.
 */
public class FlowTypeAdapter extends TypeAdapter<FlowData> {

    @Override
    public void write(JsonWriter out, FlowData value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(value.name());
    }

    @Override
    public FlowData read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return FlowData.fromValue(in.nextString());
    }
}
