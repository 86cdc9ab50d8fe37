/*
 * Gson adapter that writes a Level as its constant name and reads it back with valueOf; a null
 * Level becomes JSON null.
 */
package com.torrovik.utils.logger;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class LevelTypeAdapter extends TypeAdapter<Level> {
    @Override
    public void write(JsonWriter jsonWriter, Level level) throws IOException {
        if (level == null){
            jsonWriter.nullValue();
            return;
        }
        jsonWriter.value(level.name());
    }

    @Override
    public Level read(JsonReader jsonReader) throws IOException {
        // An unknown name makes valueOf throw, and a JSON null makes nextString throw.
        return Level.valueOf(jsonReader.nextString());
    }
}
