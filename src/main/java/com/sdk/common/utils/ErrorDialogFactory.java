package com.sdk.common.utils;

import android.app.Activity;
import android.app.AlertDialog;

import com.sdk.common.Translator;
import com.torrovik.common.BaseException;

/**
 * The dialog that tells an error over an activity: its code and message, and a button that
 * closes it.
 */
public class ErrorDialogFactory {

    private ErrorDialogFactory() {
    }

    public static AlertDialog create(Activity activity, BaseException e) {
        String message = e.getErrorCode().code() + (e.getMessage() == null ? "" : " " + e.getMessage());
        return new AlertDialog.Builder(activity)
                .setTitle(Translator.getInstance().get("ERROR"))
                .setMessage(message)
                .setPositiveButton(Translator.getInstance().get("OK"), (dialog, which) -> dialog.dismiss())
                .create();
    }
}
