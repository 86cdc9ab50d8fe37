/*
 * Stand-in for a part of the barcode decoder library (com.quatevia.barcode) that is not in the
 * project: the members KeySlot calls.
 */
package com.quatevia.barcode;

/** Which preview frames the decoder saves as images: every one or the last, of the preview or of successful decodes. */
public enum SaveMode {
    SAVEPREVIEWALLBMP,
    SAVEPREVIEWLASTBMP,
    SAVEDECODESUCCESSALLBMP,
    SAVEDECODESUCCESSLASTBMP
}
