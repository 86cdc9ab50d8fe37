/*
 * Stand-in for a part of the barcode decoder library (com.quatevia.barcode) that is not in the
 * project: the members the i9100's scanner calls.
 */
package com.quatevia.barcode;

/** A symbology the engine knows, by name. */
public class SymbologySettingItem {
    private final String name;

    public SymbologySettingItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
