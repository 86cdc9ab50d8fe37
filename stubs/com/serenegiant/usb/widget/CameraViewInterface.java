/*
 * Stand-in for the UVC camera library (com.serenegiant.usb), which no registry serves: the members
 * the USB camera code calls. No USB camera is attached here.
 */
package com.serenegiant.usb.widget;

import android.view.Surface;

/** A view that shows a camera preview and tells of its surface. */
public interface CameraViewInterface {

    interface Callback {
        void onSurfaceCreated(CameraViewInterface view, Surface surface);

        void onSurfaceChanged(CameraViewInterface view, Surface surface, int width, int height);

        void onSurfaceDestroy(CameraViewInterface view, Surface surface);
    }

    void setCallback(Callback callback);
}
