/*
 * Turns each KeyAlgorithm into an integer id and forwards the call, with the caller's key index
 * and data, to one IDukpt service method; the only state it keeps is the service reference.
 * Convenience methods fix some arguments and delegate: deriveDefaultKey goes to deriveKey, encrypt
 * to crypt, decrypt to the service's cryptData, and decryptDefault, cryptWithIv and
 * cryptWithIvAndReverse to the service's cryptWithIv with different IV and extras. processAsync
 * instead takes its key index and parameters from a DukptConfig and returns nothing, so results
 * come back through the PinCallback.
 */
package com.pos.sdk.dukpt;

import android.os.Bundle;
import android.os.RemoteException;

import com.pos.sdk.pinpad.PinCallback;

import java.util.Objects;

/**
 * Wraps an IDukpt. A RemoteException is logged and never rethrown. Failure comes back as null from
 * byte[] methods, as -9999 from verifyMac, or as an onError call in processAsync.
 */
public class DukptClient {
    private final IDukpt service;

    public DukptClient(IDukpt service) {
        // A null service fails here with NullPointerException, so every later call can use the
        // field without a check.
        this.service = Objects.requireNonNull(service);
    }

    /**
     * Maps each constant explicitly rather than by ordinal, so reordering KeyAlgorithm would not
     * change the ids sent; for example AES_128 becomes 2 and TDES_112 becomes 0. A null algo
     * throws NullPointerException from the switch.
     */
    private int toAlgorithmId(KeyAlgorithm algo) {
        switch (algo) {
            case TDES_112: return 0;
            case TDES_168: return 1;
            case AES_128:  return 2;
            case AES_192:  return 3;
            case AES_256:  return 4;
            default:       return 0;
        }
    }

    public byte[] deriveDefaultKey(KeyAlgorithm algo, int keyIdx) {
        // Key type 11 and usage 0x001FFFFF are fixed here; only the algorithm and key index come
        // from the caller.
        return deriveKey(algo, keyIdx, 11, 0x001FFFFF);
    }

    public byte[] deriveKey(KeyAlgorithm algo, int keyIdx, int keyType, int usage) {
        // Checked before the try so a null algorithm surfaces as NullPointerException, which the
        // RemoteException handler does not catch.
        Objects.requireNonNull(algo);
        try {
            return service.deriveKey(toAlgorithmId(algo), keyIdx, keyType, usage);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void processAsync(KeyAlgorithm algo, DukptConfig cfg, PinCallback cb) {
        Objects.requireNonNull(algo);
        try {
            // The key index comes from the config's KeyParams rather than a separate argument, and
            // that same KeyParams object is also sent whole; a null cfg or null KeyParams throws
            // before any service call.
            service.processAsync(toAlgorithmId(algo), cfg.getKeyParams().getKeyIndex(), cfg.getKeyParams(), cb);
        } catch (RemoteException e) {
            e.printStackTrace();
            // With a null callback a remote failure is only logged; otherwise the callback gets
            // onError, and a second RemoteException from that call is also just logged.
            if (cb != null) {
                try {
                    cb.onError(-9999, e.getMessage());
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public byte[] encrypt(KeyAlgorithm algo, int keyIdx, byte[] data) {
        // Flags value 5 is the same as KeyFlags.FLAG_C.
        return crypt(algo, keyIdx, data, 5);
    }

    public byte[] crypt(KeyAlgorithm algo, int keyIdx, byte[] data, int flags) {
        Objects.requireNonNull(algo);
        try {
            // Only the low eight bits of flags are sent: 5 stays 5, and 261 would also become 5.
            return service.cryptWithKeyIndex(toAlgorithmId(algo), keyIdx, (byte) flags, data);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int verifyMac(KeyAlgorithm algo, int keyIdx, byte[] content, byte[] mac) {
        Objects.requireNonNull(algo);
        try {
            return service.verifyMac(toAlgorithmId(algo), keyIdx, content, mac);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return -9999;
    }

    public byte[] decrypt(KeyAlgorithm algo, int keyIdx, byte[] data) {
        try {
            // Behaves as cryptData with encrypt set to false.
            return service.cryptData(toAlgorithmId(algo), keyIdx, data, false);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] cryptData(KeyAlgorithm algo, int keyIdx, byte[] data, boolean encrypt) {
        Objects.requireNonNull(algo);
        try {
            return service.cryptData(toAlgorithmId(algo), keyIdx, data, encrypt);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] decryptDefault(KeyAlgorithm algo, int keyIdx, byte[] data) {
        Objects.requireNonNull(algo);
        try {
            // Sends a null IV and null extras; the proxy writes a 0 marker in place of the missing
            // Bundle.
            return service.cryptWithIv(toAlgorithmId(algo), keyIdx, data, false, null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] cryptWithIv(KeyAlgorithm algo, int keyIdx, byte[] data, boolean encrypt, byte[] iv) {
        Objects.requireNonNull(algo);
        try {
            return service.cryptWithIv(toAlgorithmId(algo), keyIdx, data, encrypt, iv, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public byte[] cryptWithIvAndReverse(KeyAlgorithm algo, int keyIdx, byte[] data, boolean encrypt, byte[] iv, boolean reverse) {
        Objects.requireNonNull(algo);
        Bundle ext = new Bundle();
        // The reverse choice travels in the extras Bundle under the key ALGO_REVERSE, making this
        // the one method here that sends a non-null Bundle.
        ext.putBoolean("ALGO_REVERSE", reverse);
        try {
            return service.cryptWithIv(toAlgorithmId(algo), keyIdx, data, encrypt, iv, ext);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
}
