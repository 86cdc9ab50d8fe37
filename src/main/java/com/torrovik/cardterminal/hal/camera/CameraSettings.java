package com.torrovik.cardterminal.hal.camera;

/** Which of the device's cameras to open. */
public class CameraSettings {

    public enum Type {
        BACK,
        FRONT
    }

    private final Type type;

    public CameraSettings(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
