/*
 * Unwraps the key loading key sent by the host and stores it in the crypto device. execute reads
 * the terminal's RSA private key from the RKL store, which needs the Android context, and rebuilds
 * it as a JCA key. It then decrypts the Base64 payload with RSA PKCS#1 padding, saves the result
 * as KeyType.KLK and returns its check value. Any failure becomes a crypto device error code in
 * the reply.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.KeySignatureCommandDetails;
import com.sdk.common.messages.terminal.LoadKLKMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;

import javax.crypto.Cipher;

/**
 * LOAD_KLK: the key loading key arrives Base64-encoded under the terminal's RSA key (PKCS#1),
 * after SEND_CERT has handed out the salt. The key is unwrapped with the terminal's private key,
 * stored, and its check value answered.
 */
public class LoadKlkCommand extends AriaCommand<KeySignatureCommandDetails> {

    public LoadKlkCommand(LoadKlkCommand other) {
        super(other);
    }

    @Override
    public TerminalMessage execute(StateRouter stateRouter, CommandExecutorTransactionContext context) {
        Context ctx = stateRouter.getGlobalManager().getContextProvider().getContext();
        LoadKLKMessage message = new LoadKLKMessage();
        message.setCommandId(details.getCommandId());
        message.setTerminalSN(AbstractTerminal.getInstance().getSN());
        // Copies the salt held by the transaction context into the details before any key work
        // starts.
        details.setSalt(context.getSalt());

        BaseCryptoDevice cryptoDevice = AbstractTerminal.getInstance().getCryptoDevice();
        try {
            byte[] klk;
            try {
                RSAPrivateKey rsa = cryptoDevice.getRKL().getPrivateKey(ctx);
                // The PKCS#1 structure becomes an RSAPrivateCrtKeySpec built from its modulus,
                // exponents, primes and coefficient, so KeyFactory can produce a PrivateKey that
                // the Cipher accepts.
                PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(
                        rsa.getModulus(), rsa.getPublicExponent(), rsa.getPrivateExponent(), rsa.getPrime1(),
                        rsa.getPrime2(), rsa.getExponent1(), rsa.getExponent2(), rsa.getCoefficient()));
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                klk = cipher.doFinal(Base64.decode(details.getKlk(), Base64.NO_WRAP));
            } catch (Exception e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                throw new CryptoDeviceException(CryptoDeviceErrors.NOT_LOADED_KCV_KLK_KEY);
            }
            cryptoDevice.getKeyManager().saveKey(new KeyParams(KeyType.KLK, klk));
            // The check value is requested by key type alone, with null key bytes, so it reflects
            // what the store now holds.
            message.setKlkKcv(cryptoDevice.getKeyManager().getKeyKcvStr(new KeyParams(KeyType.KLK, null)));
            message.setErrorCode("0");
        } catch (CryptoDeviceException e) {
            message.setErrorCode(e.getErrorCode().code());
        }
        return message;
    }

    @Override
    public AriaCommand copy() {
        return new LoadKlkCommand(this);
    }

    @Override
    public long getTimeout() {
        return 0;
    }
}
