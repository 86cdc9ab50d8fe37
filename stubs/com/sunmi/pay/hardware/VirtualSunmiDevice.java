/*
 * Stand-in for the Sunmi pay hardware and printer services, which are not available: a plain
 * simulated device behind their interfaces. Its card search finds what a run or test presents
 * through VirtualInput (run properties p2.card=icc or rf, p2.swipe, p2.pan, p2.expiry) and passes
 * the card's APDUs on; its printer prints the buffered texts to the log; its buzzer and LEDs log.
 */
package com.sunmi.pay.hardware;

import android.os.Bundle;
import android.os.RemoteException;

import com.sunmi.pay.hardware.aidl.AidlConstants.CardType;
import com.sunmi.pay.hardware.aidlv2.readcard.CheckCardCallbackV2;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;
import com.xinguodu.ddiinterface.VirtualCard;
import com.xinguodu.ddiinterface.VirtualInput;

public class VirtualSunmiDevice {
    private static final long POLL_MS = 50;

    public static final VirtualInput input = new VirtualInput("p2");

    /**
     * The card reader that the P2 terminal code uses.
     */
    public final ReadCardOptV2 readCard = new ReadCardOptV2.Stub() {
        private volatile Thread search;

        @Override
        public void a(int cardType, CheckCardCallbackV2 callback, int timeout) {
            l();
            Thread thread = new Thread(() -> searchCard(cardType, callback, timeout), "p2-card-search");
            search = thread;
            thread.start();
        }

        @Override
        public void l(int cardType) {
            l();
        }

        @Override
        public void l() {
            Thread thread = search;
            search = null;
            if (thread != null) {
                thread.interrupt();
            }
        }

        @Override
        public int v(int cardType, byte[] send, byte[] recv) {
            VirtualCard card = cardType == CardType.NFC.getValue() ? input.rfCard : input.iccCard;
            if (card == null) {
                return -1;
            }
            byte[] answer = card.transmit(send);
            System.arraycopy(answer, 0, recv, 0, answer.length);
            return answer.length;
        }

        private void searchCard(int cardType, CheckCardCallbackV2 callback, int timeout) {
            long deadline = System.currentTimeMillis() + timeout * 1000L;
            try {
                while (search == Thread.currentThread()) {
                    if ((cardType & CardType.IC.getValue()) != 0 && input.iccCard != null) {
                        callback.findICCardEx(found(CardType.IC));
                        return;
                    }
                    if ((cardType & CardType.NFC.getValue()) != 0 && input.rfCard != null) {
                        callback.findRFCardEx(found(CardType.NFC));
                        return;
                    }
                    if ((cardType & CardType.MAGNETIC.getValue()) != 0 && input.swipePending()) {
                        String[] tracks = input.takeSwipe();
                        Bundle info = found(CardType.MAGNETIC);
                        for (int i = 0; i < 3; i++) {
                            info.putString("TRACK" + (i + 1), tracks[i]);
                            info.putInt("track" + (i + 1) + "ErrorCode", tracks[i] == null ? -1 : 0);
                        }
                        callback.findMagCard(info);
                        return;
                    }
                    if (System.currentTimeMillis() > deadline) {
                        Bundle info = new Bundle();
                        info.putInt("code", -1);
                        info.putString("message", "card search timed out");
                        callback.onErrorEx(info);
                        return;
                    }
                    Thread.sleep(POLL_MS);
                }
            } catch (InterruptedException | RemoteException e) {
                // the search ended
            }
        }

        private Bundle found(CardType type) {
            Bundle info = new Bundle();
            info.putInt("cardType", type.getValue());
            return info;
        }
    };

    public final BasicOptV2 basic = new BasicOptV2.Stub() {
        @Override
        public int a(int index, int status, int count, int interval) {
            System.out.println("[p2] LED " + index + " blinks " + status + " x" + count);
            return 0;
        }

        @Override
        public int d(int index, int status) {
            System.out.println("[p2] LED " + index + (status == 0 ? " on" : " off"));
            return 0;
        }

        @Override
        public int e(int count, int frequency, int duration, int interval) {
            System.out.println("[p2] beep " + count + " x " + duration + " ms");
            return 0;
        }
    };

    public final SunmiPrinterService printer = new SunmiPrinterService.Stub() {
        private final StringBuilder buffer = new StringBuilder();

        @Override
        public synchronized void i(boolean clean) {
            if (clean) {
                buffer.setLength(0);
            }
        }

        // The typeface and font size are ignored here. Only the text goes into the buffer, whereas
        // the real printer renders the text in the typeface and size it is given.
        @Override
        public synchronized void a(String text, String typeface, int fontSize, InnerResultCallback callback) {
            buffer.append(text);
            callback.onRunResult(true);
        }

        // With commit, the buffered text is written to the log line by line instead of being
        // printed. Either way, the callback always gets code 0 and "printed", whereas the real
        // service reports how the print went.
        @Override
        public synchronized void a(boolean commit, InnerResultCallback callback) {
            if (commit) {
                for (String line : buffer.toString().split("\n", -1)) {
                    System.out.println("[p2 printer] " + line);
                }
            }
            buffer.setLength(0);
            callback.onPrintResult(0, "printed");
        }

        // Always 1 (ready) here, whereas the real service reports the printer's actual state, such
        // as out of paper.
        @Override
        public int O2() {
            return 1;
        }
    };
}
