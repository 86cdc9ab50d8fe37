/*
 * A checked exception that carries only a message string, with no error code.
 */
package com.torrovik.cardterminal.hal.exception.camera;

public class CameraNotFoundException extends Exception {

    public CameraNotFoundException(String message) {
        super(message);
    }
}
