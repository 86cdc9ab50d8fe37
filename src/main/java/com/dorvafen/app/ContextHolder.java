package com.dorvafen.app;

import android.content.Context;

/**
 * The context reader UI messages are shown with; null until set.
 */
public class ContextHolder {
    public static Context context;
}
