package android.device;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the i9100 platform's magnetic stripe reader (android.device.MagManager, a vendor
 * platform class that is not available here). A swipe comes from VirtualDevice.swipe; the stripe
 * data is laid out per track as [status, length, ASCII characters].
 */
public class MagManager {

    private static final int POLL_MS = 50;

    private boolean opened;

    public MagManager() {
    }

    public int open() {
        opened = true;
        return 0;
    }

    public int close() {
        opened = false;
        return 0;
    }

    /** 0 when a swipe waits to be read; otherwise waits one poll interval and gives -1. */
    public int checkCard() {
        if (opened && VirtualDevice.input.swipePending()) {
            return 0;
        }
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    /** Writes the three tracks of the swipe into info; the length written, or -1 with no swipe. */
    public int getAllStripInfo(byte[] info) {
        String[] tracks = opened ? VirtualDevice.input.takeSwipe() : null;
        if (tracks == null || info == null) {
            return -1;
        }
        int pos = 0;
        for (int i = 0; i < 3; i++) {
            byte[] data = tracks[i] == null ? new byte[0] : tracks[i].getBytes(StandardCharsets.US_ASCII);
            if (pos + 2 + data.length > info.length) {
                return -1;
            }
            info[pos++] = 0;
            info[pos++] = (byte) data.length;
            System.arraycopy(data, 0, info, pos, data.length);
            pos += data.length;
        }
        return pos;
    }
}
