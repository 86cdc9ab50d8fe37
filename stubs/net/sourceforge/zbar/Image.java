package net.sourceforge.zbar;

/**
 * Stand-in for the ZBar library's image (its native code is not available here): a frame of grey
 * bytes ("Y800", one luminance byte per pixel) handed to ImageScanner.
 */
public class Image {

    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        if (!"Y800".equals(format) && !"GREY".equals(format)) {
            throw new UnsupportedOperationException("format " + format);
        }
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void destroy() {
        data = null;
    }
}
