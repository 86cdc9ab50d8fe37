/*
 * Reads magnetic stripe cards on a dedicated looper thread and delivers the track data to a
 * MagCardListener. searchCard opens the reader, starts the MAG-CARD thread if needed, and posts a
 * read request plus an optional timeout. The handler then starts a polling thread that waits for a
 * swipe, parses the strip buffer into a Bundle, and posts success or failure back to the handler.
 * On success, failure, timeout or stop, the handler clears the polling flag, drops the polling
 * thread and, except for stop, calls the listener. stopSearch clears the listener, posts a stop,
 * quits the looper and closes the reader.
 */
package com.selderix.sdk.magcard;

import android.device.MagManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.selderix.file.logfile;
import com.selderix.sdk.magcard.listener.MagCardListener;

public class MagCardReaderImpl {
    private static final String TAG = "UROVO_printLog===>" + MagCardReaderImpl.class.getSimpleName();
    public static MagCardReaderImpl mMagCardReader = null;
    /**
     * Set by WorkHandlerThread.startThread and cleared by stopSearch; the polling thread copies it
     * into a local before each send, so the null check and the send use the same value.
     */
    private WorkHandler mWorkHandler;
    /**
     * Cleared by stopSearch before the stop message is posted, so no callback runs for a stopped
     * search.
     */
    private MagCardListener mOnSearchMagCardListener;
    private WorkHandlerThread mWorkHandlerThread;
    /**
     * Created on first use and kept; it is opened on each search and closed on stop.
     */
    private MagManager MAGReader;

    public static MagCardReaderImpl getInstance() {
        if (mMagCardReader == null) {
            mMagCardReader = new MagCardReaderImpl();
        }
        return mMagCardReader;
    }

    private void enableCardReader(boolean enable) {
        if (MAGReader == null) {
            MAGReader = new MagManager();
        }
        if (enable) {
            MAGReader.open();
        } else {
            MAGReader.close();
        }
    }


    /**
     * timeout is in seconds: 30 becomes a 30000 ms delayed MESSAGE_READ_TIMEOUT, and zero or less
     * arms no timeout. A repeated call while a read is running re-arms the timeout but does not
     * start a second polling thread.
     */
    public void searchCard(int timeout, MagCardListener lister) throws RemoteException {
        this.mOnSearchMagCardListener = lister;
        if (mWorkHandlerThread == null) {
            mWorkHandlerThread = new WorkHandlerThread("MAG-CARD");
            mWorkHandlerThread.startThread();
        }
        enableCardReader(true);
        //remove last
        mWorkHandler.removeMessages(WorkHandler.MESSAGE_READ_TIMEOUT);

        Message msg = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_CARD_READ);
        mWorkHandler.sendMessage(msg);

        logfile.printLog(TAG + "===searchCard timeout" + timeout);
        if (timeout > 0) {
            mWorkHandler.sendEmptyMessageDelayed(WorkHandler.MESSAGE_READ_TIMEOUT, timeout * 1000);
        }
    }

    public void stopSearch() throws RemoteException {
        logfile.printLog(TAG + "===stopSearch");
        mOnSearchMagCardListener = null;
        if (mWorkHandlerThread != null) {
            if (mWorkHandler != null) {
                Message msg = Message.obtain(mWorkHandler, WorkHandler.MESSAGE_STOP_WORK);
                mWorkHandler.sendMessage(msg);
            }

            // quitSafely still delivers messages that are already due, so the stop message posted
            // above is handled before the looper exits.
            mWorkHandlerThread.getLooper().quitSafely();
            // Once this is null, the polling thread skips its sends.
            mWorkHandler = null;
            mWorkHandlerThread.interrupt();
            mWorkHandlerThread = null;
        }
        enableCardReader(false);
    }


    /**
     * Starts itself in the constructor; getLooper blocks until the looper is ready, so startThread
     * can build the handler right away.
     */
    private class WorkHandlerThread extends HandlerThread {
        private Looper myLooper;

        public WorkHandlerThread(String name) {
            super(name);
            super.start();
            myLooper = this.getLooper();
        }

        public void startThread() {
            mWorkHandler = new WorkHandler(myLooper);
        }
    }

    private class WorkHandler extends Handler {

        public static final int MESSAGE_CARD_READ = 0x001;
        public static final int MESSAGE_STOP_WORK = 0x002;
        public static final int MESSAGE_MSRCARD_DATA_OK = 0x003;
        public static final int MESSAGE_MSRCARD_DATA_FAIL = 0x004;
        public static final int MESSAGE_SHOW_READ_CARD = 0x005;
        public static final int MESSAGE_READ_TIMEOUT = 0x006;

        /**
         * Lock for checking, starting and dropping CardNotify.
         */
        private final Object cardReadEvent = new Object();
        /**
         * True while the polling thread should keep reading. It is the only thing that ends the
         * polling loop, because the loop never checks for interruption.
         */
        private volatile boolean cardReadNotified = false;
        /**
         * A Thread can be started only once, so each terminal message nulls this field and the
         * next read creates a fresh thread.
         */
        private CardNotifyThread CardNotify = new CardNotifyThread();

        public WorkHandler(Looper looper) {
            super(looper);
        }

        /**
         * Returns without action while a read is flagged or the thread is still alive. Otherwise
         * it starts the existing unstarted thread, or creates a new one first if the field is
         * null.
         */
        private void cardFeedback() {
            Thread cardTemp = null;
            synchronized (cardReadEvent) {
                if (CardNotify != null) {
                    cardTemp = CardNotify;
                    if (cardReadNotified || cardTemp.isAlive()) {
                        logfile.printLog(TAG + "===CardNotify is working " + cardReadNotified);
                        return;
                    }
                } else {
                    CardNotify = new CardNotifyThread();
                }

                cardTemp = CardNotify;
                if (cardTemp != null) {
                    cardReadNotified = true;
                    cardTemp.start();
                }
            }
        }

        @Override
        public void handleMessage(Message msg) {
            logfile.printLog(TAG + "===handleMessage Sub Thread ID------------>" +
                    Thread.currentThread().getId() + "--msg----------->" + msg.what);
            Thread tempThread = null;
            Bundle bundle = null;
            switch (msg.what) {
                case MESSAGE_CARD_READ:
                    cardFeedback();
                    break;
                case MESSAGE_STOP_WORK:
                    // mWorkHandler may already be null here, since stopSearch clears it after
                    // posting this message; in that case the timeout removal is skipped.
                    if (mWorkHandler != null) mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            tempThread = CardNotify;
                            tempThread.interrupt();
                            CardNotify = null;
                        }
                    }
                    break;
                case MESSAGE_MSRCARD_DATA_OK:
                    if (mWorkHandler != null) mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            tempThread = CardNotify;
                            tempThread.interrupt();
                            CardNotify = null;
                        }
                    }
                    // msg.obj is the Bundle built by the polling thread.
                    bundle = (Bundle) msg.obj;
                    if (mOnSearchMagCardListener != null) {
                        try {
                            mOnSearchMagCardListener.onSuccess(bundle);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MESSAGE_MSRCARD_DATA_FAIL:
                    if (mWorkHandler != null) mWorkHandler.removeMessages(MESSAGE_READ_TIMEOUT);
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            tempThread = CardNotify;
                            tempThread.interrupt();
                            CardNotify = null;
                        }
                    }
                    if (mOnSearchMagCardListener != null) {
                        try {
                            // Read failures are reported with code 90 and an empty message.
                            mOnSearchMagCardListener.onError(90, "");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MESSAGE_READ_TIMEOUT:
                    // No removeMessages call is needed here, because this message is the timeout
                    // itself.
                    cardReadNotified = false;
                    synchronized (cardReadEvent) {
                        if (CardNotify != null) {
                            tempThread = CardNotify;
                            tempThread.interrupt();
                            CardNotify = null;
                        }
                    }
                    if (mOnSearchMagCardListener != null) {
                        try {
                            mOnSearchMagCardListener.onTimeout();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Filled by getAllStripInfo and read only by the polling thread.
         */
        byte[] stripInfo = new byte[1024];

        private class CardNotifyThread extends Thread {
            @Override
            public void run() {
                while (cardReadNotified) {
                    // Polls without sleeping until checkCard returns 0, which marks a swipe.
                    int iret = MAGReader.checkCard();
                    if (iret != 0) {
                        continue;
                    } else {
                        iret = MAGReader.getAllStripInfo(stripInfo);
                        if (iret > 0) {
                            logfile.printLog(TAG + "===stripInfo length: " + iret);
                        } else {
                            // A non-positive length stops the loop and reports a failure.
                            cardReadNotified = false;
                            WorkHandler failHandler = mWorkHandler;
                            if (failHandler != null) {
                                failHandler.sendEmptyMessage(WorkHandler.MESSAGE_MSRCARD_DATA_FAIL);
                            }
                            continue;
                        }
                    }

                    // len stays 0, so the offsets below depend only on the length bytes.
                    int len = 0;
                    String Track1 = "";
                    String Track2 = "";
                    String Track3 = "";

                    // Every key starts as an empty string; PAN gets Track1 while it is still
                    // empty.
                    Bundle bundle = new Bundle();
                    bundle.putString("TRACK1", Track1);
                    bundle.putString("TRACK2", Track2);
                    bundle.putString("TRACK3", Track3);
                    bundle.putString("PAN", Track1);
                    bundle.putString("EXPIRED_DATE", "");
                    bundle.putString("SERVICE_CODE", "");

                    // Layout as read here: byte 1 holds the track 1 length, with its data from
                    // byte 2. The track 2 length sits at 3 + t1 with its data right after, and the
                    // track 3 length sits at 5 + t1 + t2. With t1 = 10 and t2 = 20, track 2
                    // occupies bytes 14 to 33 and the track 3 length is at byte 35.
                    if (stripInfo[1] != 0) {
                        Track1 = new String(stripInfo, 2, stripInfo[1]);
                    }
                    if (!Track1.equalsIgnoreCase("")) {
                        bundle.putString("TRACK1", Track1);
                    }
                    if (stripInfo[3 + len + stripInfo[1]] != 0) {
                        Track2 = new String(stripInfo, 3 + len + stripInfo[1] + 1, stripInfo[3 + len + stripInfo[1]]);

                    }
                    bundle.putString("TRACK2", Track2.trim());
                    // Without track 2, PAN, expiry and service code keep their empty defaults and
                    // only track 3 is added.
                    if (TextUtils.isEmpty(Track2)) {
                        if (stripInfo[3 + len + stripInfo[1] + 2 + stripInfo[3 + len + stripInfo[1]]] != 0) {
                            Track3 = new String(stripInfo, 3 + len
                                    + stripInfo[1] + 2 + stripInfo[3 + len + stripInfo[1]] + 1, stripInfo[3 + len
                                    + stripInfo[1] + 2 + stripInfo[3 + len + stripInfo[1]]]);

                        }
                        bundle.putString("TRACK3", Track3.trim());

                    } else {
                        // Splits on the first '=': for example, "1234=25121010" has '=' at index
                        // 4, giving PAN "1234", EXPIRED_DATE "2512" and SERVICE_CODE "101".
                        int position = Track2.indexOf("=");
                        if (position != -1) {
                            bundle.putString("PAN", Track2.substring(0, position));
                            String date = Track2.substring(position + 1);
                            if (TextUtils.isEmpty(date)) {
                                bundle.putString("EXPIRED_DATE", "");
                                bundle.putString("SERVICE_CODE", "");
                            } else {
                                // Fewer than four characters after '=' leaves both expiry and
                                // service code empty; fewer than three after the expiry leaves
                                // only the service code empty. Positions count in the untrimmed
                                // Track2.
                                if (Track2.length() < position + 5) {
                                    bundle.putString("EXPIRED_DATE", "");
                                    bundle.putString("SERVICE_CODE", "");
                                } else {
                                    bundle.putString("EXPIRED_DATE", Track2.substring(position + 1, position + 5));

                                    if (Track2.length() < position + 8) {
                                        bundle.putString("SERVICE_CODE", "");
                                    } else {
                                        bundle.putString("SERVICE_CODE", Track2.substring(position + 5, position + 8));
                                    }
                                }

                            }
                        }

                        if (stripInfo[3 + len + stripInfo[1] + 2 + stripInfo[3 + len + stripInfo[1]]] != 0) {
                            Track3 = new String(stripInfo, 3 + len
                                    + stripInfo[1] + 2 + stripInfo[3 + len + stripInfo[1]] + 1, stripInfo[3 + len
                                    + stripInfo[1] + 2 + stripInfo[3 + len + stripInfo[1]]]);

                        }
                        bundle.putString("TRACK3", Track3.trim());
                    }

                    logfile.printLog(TAG + "===onCardSwiped");

                    // Clearing the flag ends the loop after this one card; the handler's success
                    // branch then drops this thread.
                    cardReadNotified = false;
                    WorkHandler handler = mWorkHandler;
                    if (handler != null) {
                        Message msgvalue = handler.obtainMessage(WorkHandler.MESSAGE_MSRCARD_DATA_OK);
                        msgvalue.obj = bundle;
                        handler.sendMessage(msgvalue);
                    }
                }
            }
        }
    }

}
