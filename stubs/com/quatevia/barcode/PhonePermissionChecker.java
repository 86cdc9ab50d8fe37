/*
 * Stand-in for a part of the barcode decoder library (com.quatevia.barcode) that is not in the
 * project: the members KeySlot calls.
 */
package com.quatevia.barcode;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/** Whether the app may read the phone's identity. */
class PhonePermissionChecker {
    private final Context context;

    PhonePermissionChecker(Context context) {
        this.context = context;
    }

    boolean hasPhonePermission() {
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }
}
