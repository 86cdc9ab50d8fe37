package com.dorvovan.cameradecode.aidl;

import android.os.Bundle;
import android.os.RemoteException;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the camera-decode service: its camera sees the picture file that the system
 * property cameradecode.image names (PNG or JPEG); startScan decodes that frame with the ZBar
 * stand-in and answers the code's text (0), or -1 when the frame holds none. Without a picture
 * there is no camera frame (-4, not ready).
 */
public class VirtualCameraDecodeService extends ICameraDecode.Stub {

    private Bundle settings = new Bundle();

    @Override
    public void configure(Bundle settings) {
        this.settings = new Bundle(settings);
    }

    @Override
    public int startScan(int mode, ICameraDecodeCallback callback) throws RemoteException {
        String path = System.getProperty("cameradecode.image");
        BufferedImage picture;
        try {
            picture = path == null ? null : ImageIO.read(new File(path));
        } catch (IOException e) {
            picture = null;
        }
        if (picture == null) {
            return -4;
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        byte[] grey = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = picture.getRGB(x, y);
                grey[y * width + x] = (byte) ((((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000);
            }
        }
        Image frame = new Image(width, height, "Y800");
        frame.setData(grey);
        ImageScanner scanner = new ImageScanner();
        if (scanner.scanImage(frame) == 0) {
            callback.onResult(-1, null);
        } else {
            for (Symbol symbol : scanner.getResults()) {
                callback.onResult(0, symbol.getData());
            }
        }
        return 0;
    }

    @Override
    public void stopScan() {
    }
}
