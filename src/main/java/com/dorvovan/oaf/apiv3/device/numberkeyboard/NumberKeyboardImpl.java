/*
 * Drives an external number keyboard over a serial link. open builds or accepts a CommInterface
 * and wraps it in a KeyProtocol, and every later call goes through that protocol, so open must run
 * first and again after close. Display, beep, indicator and version requests each build a short
 * frame starting 01 20 00 plus a request byte and send it with transceive. Keys arrive either
 * blocking through getInputKey or through listenKeys, whose loop runs on a private HandlerThread
 * and reports to an OnNumberKeyListener. The volatile closed flag and listenGeneration counter are
 * shared between callers and that loop, and let stopListening and close end it.
 */
package com.dorvovan.oaf.apiv3.device.numberkeyboard;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import codec.HexConverter;
import com.dorvovan.common.Logger2;
import com.dorvovan.external.KeyProtocol;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.printer.Align;
import com.xinguodu.ddiinterface.Ddi;
import com.xinguodu.ddiinterface.struct.ComAttr;

import java.util.Arrays;
import java.util.Locale;

import keyboard.NumberKeyboard;
import keyboard.OnNumberKeyListener;

/**
 * NumberKeyboard接口实现
 */

class NumberKeyboardImpl implements NumberKeyboard
{

    /**
     * Serial port used only by the built-in channel that open creates when no channel is passed
     * in.
     */
    private static final int COM_PORT = 1;

    /**
     * Both are replaced by open and set to null by close.
     */
    private CommInterface commChannel = null;
    private KeyProtocol keyProtocol = null;

    private Context context;

    private Handler handler;
    HandlerThread handlerThread;
    /**
     * Volatile because stopListening, listenKeys and close write these on the caller thread while
     * the listen loop reads them on handlerThread.
     */
    private volatile boolean closed = false;
    private volatile int listenGeneration = 0;

    NumberKeyboardImpl(Context context)
    {
        Logger2.info("NumberKeyboradImpl enter");
        this.context = context;
    }

    /**
     * Replaces any earlier handler thread and channel. Returns the result of opening the chosen
     * channel: the caller's one if non-null, otherwise the built-in serial channel.
     */
    @Override
    public int open(final CommInterface channel)
    {
        if (handlerThread != null)
            handlerThread.quitSafely();
        handlerThread = new HandlerThread("numberThread",
                android.os.Process.THREAD_PRIORITY_VIDEO);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());


        // Built-in channel on COM_PORT at 115200 baud, 8 data bits, no parity code 0, 1 stop bit.
        CommInterface comm = new CommInterface()
        {
            @Override
            public int open()
            {
                ComAttr attr = new ComAttr();
                attr.setBaud(115200);
                attr.setParity(0);
                attr.setDataBits(8);
                attr.setStopBits(1);
                return Ddi.comOpen(COM_PORT, attr);
            }

            @Override
            public int write(byte[] data, int len)
            {
                return Ddi.ddi_com_write(COM_PORT, data, len);
            }

            @Override
            public int read(byte[] data, int timeoutMs)
            {
                // Maps the driver result so callers see 0 for a timeout, the byte count for data,
                // and -1 for anything else, including a driver result of 0.
                int ret = Ddi.ddi_com_read(COM_PORT, data, timeoutMs);
                // -1 means the read timed out
                if (ret == -1)
                    return 0;
                else if (ret > 0)
                    return ret;
                else
                    return -1;
            }

            @Override
            public void clear()
            {
                Ddi.ddi_com_clear(COM_PORT);
            }

            @Override
            public void close()
            {
                Ddi.ddi_com_close(COM_PORT);
            }
        };

        // The previous channel is cleared and closed before being replaced, so a second open does
        // not leave it open.
        if (commChannel != null)
        {
            commChannel.clear();
            commChannel.close();
        }

        commChannel = (channel == null) ? comm : channel;

        // Tasks already posted by listenKeys keep the KeyProtocol they captured, not this new one.
        keyProtocol = new KeyProtocol(commChannel);

        return commChannel.open();
    }

    /**
     * Waits up to timeoutSecond seconds (converted to milliseconds) and returns byte 3 of the
     * 4-byte frame as the key; a negative read result is logged and returned as 0.
     */
    @Override
    public byte getInputKey(int timeoutSecond)
    {
        byte[] data = new byte[4];
        int ret = keyProtocol.read(data, timeoutSecond * 1000);
        if (ret < 0)
        {
            Logger2.debug("getInputKey ret = {}", ret);
            return 0;
        }

        Logger2.debug(HexConverter.toHexString(data));

        return data[3];
    }

    /**
     * Returns at once: -2 for a null listener, otherwise 0 after queueing the loop. Results come
     * through onResult: 0 enter, -6 cancel, -1 read failure, -3 timeout; other keys through
     * onSendKey.
     */
    @Override
    public int listenKeys(final int timeoutSecond, final OnNumberKeyListener listener)
    {
        if (listener == null)
            return -2;

        // Resets closed so a listen started after close or stopListening can run.
        closed = false;

        handler.post(new Runnable()
        {
            byte[] data = new byte[4];
            // These initializers run when listenKeys creates the task, so generation, protocol and
            // startTime belong to this call rather than to when the task starts.
            int generation = listenGeneration;
            KeyProtocol protocol = keyProtocol;
            long startTime = System.currentTimeMillis();
            int ret;

            @Override
            public void run()
            {
                // Example: a loop captured generation 0; stopListening raises it to 1 and a new
                // listenKeys resets closed to false, yet the old loop still exits because 0 no
                // longer matches.
                while (!closed && generation == listenGeneration)
                {
                    // Each read waits at most 300 ms, which bounds how late stop, close and
                    // timeout checks are seen.
                    ret = protocol.read(data, 300);
                    if (ret > 0)
                    {
                        // Byte 3 values 0x01 and 0x02 end the listen before the key-down test, so
                        // they never reach onSendKey.
                        if (data[3] == 0x01)
                        {
                            //enter
                            listener.onResult(0);
                            return;
                        } else if (data[3] == 0x02)
                        {
                            //cancel
                            listener.onResult(-6);
                            return;
                        }

                        // Only frames with byte 1 equal to 0x21 are passed on; any other frame
                        // goes back to the loop condition without the timeout check below.
                        if (data[1] == 0x21)
                        {
                            //key down
                            Logger2.debug(String.format(Locale.US, "key value = 0x%02X", data[3]));
                            listener.onSendKey(data[3]);
                            // Zeroes the buffer after each delivered key so this frame's bytes do
                            // not remain in it.
                            Arrays.fill(data, (byte) 0x00);
                        } else
                        {
                            continue;
                        }
                    } else if (ret == -1)
                    {
                        listener.onResult(-1);
                        return;
                    }

                    // Zero or less means no time limit. Example: timeoutSecond 5 returns -3 at the
                    // first check after startTime + 5000 ms, which can be up to one 300 ms read
                    // later.
                    if (timeoutSecond > 0)
                    {
                        // check timeout
                        if (System.currentTimeMillis() > startTime + timeoutSecond * 1000)
                        {
                            listener.onResult(-3);
                            return;
                        }
                    }

                }
            }
        });

        return 0;
    }

    @Override
    public void stopListening()
    {
        // This only marks the loop to stop. The loop exits after its current read returns, and no
        // onResult is sent.
        closed = true;
        // Raising the generation also stops a loop whose closed flag a later listenKeys has
        // already reset.
        listenGeneration++;
    }

    @Override
    public void clearScreen(int zone)
    {
        byte[] data = new byte[128];

        // Zone 0 sends 0xFF; any other zone is sent 0-based, so zone 3 sends 0x02.
        byte val = (zone == 0) ? (byte) 0xFF : (byte) (zone - 1);

        Logger2.debug("enter clearScreen");
        int idx = 0;
        data[idx++] = 0x01;
        data[idx++] = 0x20;
        data[idx++] = 0x00;
        // The fourth byte selects the request: 0x01 here, 0x02 in setLineDisplay, 0x04 in
        // getVersion, 0x05 in setKeyBeep, 0x07 in setIndicator.
        data[idx++] = 0x01;
        data[idx++] = val;

        // No response buffer is passed and the transceive result is discarded.
        keyProtocol.transceive((byte) 0x15, (byte) 0xDC, Arrays.copyOf(data, idx), null, 100);
    }

    @Override
    public int setLineDisplay(int line, int zone, Align alignment, String str)
    {
        byte[] data = new byte[128];

        // The 16 limit counts chars, not encoded bytes; null or longer strings return -2 without
        // sending.
        if (str == null || str.length() > 16)
            return -2;

        Logger2.debug("enter setLineDisplay {}", str);
        int idx = 0;
        byte align;
        // LEFT and a null alignment both map to 0.
        if (alignment == Align.CENTER)
        {
            align = 2;
        } else if (alignment == Align.RIGHT)
        {
            align = 1;
        } else
        {
            align = 0;
        }
        data[idx++] = 0x01;
        data[idx++] = 0x20;
        data[idx++] = 0x00;
        data[idx++] = 0x02;
        data[idx++] = (byte) (line - 1);
        data[idx++] = (byte) zone;
        data[idx++] = align;
        byte[] strBytes = str.getBytes();
        System.arraycopy(strBytes, 0, data, idx, strBytes.length);
        idx += strBytes.length;

        int ret = keyProtocol.transceive((byte) 0x15, (byte) 0xDC, Arrays.copyOf(data, idx), null, 100);
        Logger2.debug("ret = {}", ret);
        return ret;
    }

    @Override
    public int setKeyBeep(byte volume, boolean haptic)
    {
        byte[] data = new byte[128];

        int idx = 0;
        data[idx++] = 0x01;
        data[idx++] = 0x20;
        data[idx++] = 0x00;
        data[idx++] = 0x05;

        data[idx++] = volume;
        data[idx++] = (byte) (haptic ? 0x01 : 0x00);

        int ret = keyProtocol.transceive((byte) 0x15, (byte) 0xDC, Arrays.copyOf(data, idx), null, 100);
        Logger2.debug("ret = {}", ret);
        return ret;
    }

    @Override
    public int setIndicator(boolean enable, boolean flashing, int brightness)
    {
        byte[] data = new byte[128];

        byte enableValue;
        if (enable)
        {
            // enable and flashing gives 0xFF, enable alone 0x01, flashing alone 0x02, neither
            // 0x00.
            enableValue = (byte) (flashing ? 0xFF : 0x01);
        } else
        {
            enableValue = (byte) (flashing ? 0x02 : 0x00);
        }

        int idx = 0;
        data[idx++] = 0x01;
        data[idx++] = 0x20;
        data[idx++] = 0x00;
        data[idx++] = 0x07;

        data[idx++] = enableValue;
        // The cast keeps the low 8 bits, so brightness 300 is sent as 44.
        data[idx++] = (byte) brightness;

        int ret = keyProtocol.transceive((byte) 0x15, (byte) 0xDC, Arrays.copyOf(data, idx), null, 100);
        Logger2.debug("ret = {}", ret);
        return ret;
    }

    @Override
    public byte[] getVersion()
    {
        byte[] data = new byte[128];
        byte[] response = new byte[8];

        int idx = 0;
        data[idx++] = 0x01;
        data[idx++] = 0x20;
        data[idx++] = 0x00;
        data[idx++] = 0x04;

        int ret = keyProtocol.transceive((byte) 0x15, (byte) 0xDC, Arrays.copyOf(data, idx), response, 100);
        Logger2.debug("getVersion ret = {}", ret);
        if (ret == 0)
        {
            // On result 0 bytes 4 to 7 of the 8-byte response are returned; any other result gives
            // null.
            return Arrays.copyOfRange(response, 4, 8);
        } else
        {
            return null;
        }
    }

    @Override
    public void close()
    {
        if (commChannel != null)
        {
            commChannel.clear();
            commChannel.close();
        }
        commChannel = null;
        keyProtocol = null;

        // Set before the thread is quit so a running listen leaves at its next check; after close,
        // keyProtocol is null and open must be called before any other method.
        closed = true;

        if (handlerThread != null)
        {
            handlerThread.quitSafely();
            handlerThread.interrupt();
        }
        handlerThread = null;

    }
}
