package android.device;

import android.os.Bundle;
import android.os.IInputActionListener;
import android.os.RemoteException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the i9100 platform's secure element service (android.device.SEManager, a vendor
 * platform class that is not available here): the beeper, key deletion and the PIN entry over the
 * simulated PIN pad, on the key slots of PedKeyStore that the SDK's Ped shares.
 *
 * getPinBlockEx takes its keys from VirtualDevice's queue (or the run's auto PIN) on its own
 * thread and reports as the platform does from Android 8: type 2 for each key with the PIN length
 * as result, then type 1 with result 0 and the encrypted ISO 9564 format 0 block under "pinBlock"
 * (an empty block for a bypass), type 16 on cancel and type 17 on time-out. The block is
 * encrypted with the key of type "KeyUsage" at "PINKeyNo"; pinAlgMode 0 and 1 are supported,
 * others end with type 1 and result -1. DUKPT keys and the RSA key pair are not kept here: those
 * calls answer -1 (false).
 */
public class SEManager {

    private static final int POLL_MS = 50;

    private static PinEntry current;

    public SEManager() {
    }

    public int setBeeper(int count, int frequency, int durationMs) {
        if (count > 0) {
            VirtualDevice.beeps += count;
            VirtualDevice.log("beep x" + count + ", " + durationMs + " ms");
        }
        return 0;
    }

    public int deleteKey(int keyType, int keyIndex, byte[] revData, byte[] remainSpace) {
        return PedKeyStore.delete(keyType, keyIndex);
    }

    public void getPinBlockEx(Bundle param, IInputActionListener listener) {
        PinEntry entry = new PinEntry(param, listener);
        synchronized (SEManager.class) {
            if (current != null) {
                current.end(false);
            }
            current = entry;
        }
        entry.start();
    }

    /** Ends a running PIN entry, which reports a cancel. */
    public void endPinInputEvent(int status) {
        synchronized (SEManager.class) {
            if (current != null) {
                current.end(true);
                current = null;
            }
        }
    }

    public int downloadKeyDukpt(int keyIndex, byte[] bdk, int bdkLen, byte[] ksn, int ksnLen, byte[] checkValue,
                                int checkValueLen) {
        return -1;
    }

    public int DukptAesInitial(int keyIndex, byte[] ipek, int ipekLen, byte[] ipekInfo, int infoLen, int encMode,
                               byte[] ksn, int ksnLen) {
        return -1;
    }

    public int calculateMACOfDUKPTExtend(int keyIndex, byte[] in, int inLen, byte[] out, int[] outLen, byte[] ksn,
                                         int[] ksnLen) {
        return -1;
    }

    public int DukptGetKsn(int keyIndex, byte[] ksn) {
        return -1;
    }

    public int DukptAesGetKsn(int keyIndex, byte[] ksn) {
        return -1;
    }

    public int DukptAesUpdateKsn(int keyIndex, byte[] ksn) {
        return -1;
    }

    public int encryptWithPEK(int mode, int keyIndex, byte[] in, int inLen, byte[] out, int[] outLen, byte[] ksn,
                              int[] ksnLen) {
        return -1;
    }

    public int DukptEncryptDataIV(int mode, int keyIndex, int alg, byte[] in, int inLen, byte[] iv, int ivLen,
                                  byte[] out, int[] outLen, byte[] ksn, int[] ksnLen) {
        return -1;
    }

    public int DukptAesEncryptDataIV(int mode, int keyIndex, int alg, int keyType, byte[] in, int inLen, byte[] iv,
                                     int ivLen, byte[] out, int[] outLen, byte[] ksn, int[] ksnLen) {
        return -1;
    }

    public int loadDukptBlob(int keySlot, byte[] blob, int len) {
        return -1;
    }

    public boolean getRSAPublicKeyModel(byte[] publicKey, int[] publicKeyLen, int[] exponent) {
        return false;
    }

    /** One PIN entry, run on its own thread. */
    private static final class PinEntry extends Thread {
        private final Bundle param;
        private final IInputActionListener listener;
        private volatile boolean ended;
        private volatile boolean reportCancel;

        PinEntry(Bundle param, IInputActionListener listener) {
            super("i9100-pin-entry");
            this.param = param;
            this.listener = listener;
            setDaemon(true);
        }

        void end(boolean cancel) {
            reportCancel = cancel;
            ended = true;
            interrupt();
        }

        @Override
        public void run() {
            Set<Integer> lengths = allowedLengths(param.getString("supportPinLen", "4,5,6,7,8,9,10,11,12"));
            long timeout = param.get("timeOutMS") instanceof Number ? ((Number) param.get("timeOutMS")).longValue() : 60000;
            String autoPin = VirtualDevice.input.autoPin;
            if (VirtualDevice.input.keys.isEmpty() && autoPin != null) {
                VirtualDevice.pressKeys(autoPin + "\n");
            }
            StringBuilder pin = new StringBuilder();
            long waited = 0;
            try {
                while (!ended) {
                    Character key = VirtualDevice.input.keys.poll(POLL_MS, TimeUnit.MILLISECONDS);
                    if (key == null) {
                        waited += POLL_MS;
                        if (waited >= timeout) {
                            report(17, 0, new Bundle());
                            return;
                        }
                        continue;
                    }
                    waited = 0;
                    if (key == VirtualDevice.CANCEL) {
                        report(16, 0, new Bundle());
                        return;
                    }
                    if (key == VirtualDevice.CLEAR) {
                        pin.setLength(0);
                        report(2, 0, new Bundle());
                    } else if (key == VirtualDevice.ENTER) {
                        if (pin.length() == 0 && param.getBoolean("bypass", false)) {
                            report(1, 0, block(new byte[0]));
                            return;
                        }
                        if (lengths.contains(pin.length())) {
                            finish(pin.toString());
                            return;
                        }
                    } else if (key >= '0' && key <= '9' && pin.length() < 12) {
                        pin.append(key.charValue());
                        report(2, pin.length(), new Bundle());
                    }
                }
            } catch (InterruptedException e) {
                // ended
            }
            if (reportCancel) {
                report(16, 0, new Bundle());
            }
        }

        private void finish(String pin) {
            int mode = param.getInt("pinAlgMode", 0);
            byte[] encrypted = mode == 0 || mode == 1
                    ? PedKeyStore.pinBlock(param.getInt("KeyUsage", 2), param.getInt("PINKeyNo", 1), pin,
                    param.getString("cardNo")) : null;
            if (encrypted == null) {
                report(1, -1, new Bundle());
            } else {
                report(1, 0, block(encrypted));
            }
        }

        private Bundle block(byte[] pinBlock) {
            Bundle data = new Bundle();
            data.putByteArray("pinBlock", pinBlock);
            return data;
        }

        private void report(int type, int result, Bundle data) {
            synchronized (SEManager.class) {
                if (current == this && type != 2) {
                    current = null;
                }
            }
            try {
                listener.onInputChanged(type, result, data);
            } catch (RemoteException e) {
                VirtualDevice.log("PIN listener failed: " + e);
            }
        }

        private static Set<Integer> allowedLengths(String list) {
            Set<Integer> lengths = new HashSet<>();
            for (String item : Arrays.asList(list.split(","))) {
                try {
                    lengths.add(Integer.parseInt(item.trim()));
                } catch (NumberFormatException e) {
                    // skipped
                }
            }
            return lengths;
        }
    }
}
