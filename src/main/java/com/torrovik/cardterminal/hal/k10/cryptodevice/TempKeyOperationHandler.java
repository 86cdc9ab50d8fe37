/*
 * Stores a temporary key on the pinpad and reads back its check value through a lazily created
 * singleton. The first getInstance call fixes the pinpad, and later arguments are ignored. saveKey
 * writes with index 4, and the check value is the first three bytes the pinpad returns for index
 * 4, which getKeyKcvStr formats with the inherited bytesToString.
 */
package com.torrovik.cardterminal.hal.k10.cryptodevice;

import com.torrovik.cardterminal.hal.cryptodevice.keymanager.AbstractOperationHandler;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyStorageAccessor;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.pos.sdk.pinpad.h_2;
import com.pos.sdk.pinpad.o_2;

public class TempKeyOperationHandler extends AbstractOperationHandler implements KeyStorageAccessor
{
    private static volatile TempKeyOperationHandler ourInstance = null;
    private static final Object instanceLock = new Object();
    private final o_2 pinPad;

    public static TempKeyOperationHandler getInstance(o_2 pinPad)
    {
        if (ourInstance == null)
        {
            synchronized (instanceLock)
            {
                // Checked again under the lock so racing callers create one instance; the volatile
                // field makes it visible to callers that skip the lock.
                if (ourInstance == null)
                    ourInstance = new TempKeyOperationHandler(pinPad);
            }
        }
        return ourInstance;
    }

    private TempKeyOperationHandler(o_2 pinPad)
    {
        this.pinPad = pinPad;
    }

    @Override
    public void saveKey (byte[] data) throws CryptoDeviceException
    {
        // Null data is accepted as a no-op rather than reported as an error.
        if (data != null && !pinPad.b(4, data))
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
    }

    @Override
    public byte[] getKeyKcv () throws CryptoDeviceException
    {
        byte[] data;
        byte[] kcv = new byte[3];

        data = pinPad.a(h_2.TEK, 4);

        if (data != null)
        {
            // A result shorter than three bytes makes arraycopy throw IndexOutOfBoundsException
            // instead of CryptoDeviceException.
            System.arraycopy(data,0,kcv,0,3);
            return kcv;
        }
        else
            throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_TEMP_KEY);
    }

    @Override
    public String getKeyKcvStr () throws CryptoDeviceException
    {
        // Exceptions from getKeyKcv pass through unchanged.
        return bytesToString(getKeyKcv());
    }
}
