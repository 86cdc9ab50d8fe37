/*
 * Runs the certificate exchange step. execute stores the KDM certificate received in the details,
 * then loads the CAD and terminal certificates and generates a random salt, putting each into a
 * SendCertMessage. The steps run in that fixed order, and the first failure returns at once with
 * its own SendCertErrorCode, keeping whatever fields were already set. Only when every step
 * succeeds is the code set to success and the salt stored in the transaction context.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.ModuleCode;
import com.torrovik.common.NativeLibraryLoader;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.details.CertificateCommandDetails;
import com.sdk.common.messages.terminal.SendCertMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.processing.transactioncontext.CommandExecutorTransactionContext;
import com.sdk.common.rkl.CertStore;
import com.sdk.common.utils.RandomUtils;

import exceptions.KdmCertFormatException;
import exceptions.KdmCertVerifyException;
import exceptions.KdmSignatureException;
import exceptions.LoadCadCertException;
import exceptions.LoadTermCertException;
import exceptions.SaveKdmCertException;

import org.bouncycastle.util.encoders.Base64;

public class SendCertCommand extends AriaCommand<CertificateCommandDetails> {

    /**
     * Copy constructor used by copy(). Only another SendCertCommand is accepted, unlike commands
     * whose constructor takes any AriaCommand.
     */
    public SendCertCommand(SendCertCommand other) {
        super(other);
    }

    @Override
    public AriaCommand copy() {
        return new SendCertCommand(this);
    }

    @Override
    public TerminalMessage execute( StateRouter stateRouter, CommandExecutorTransactionContext ctx) {

        Context context = stateRouter.getGlobalManager().getContextProvider().getContext();

        SendCertMessage msg = new SendCertMessage();
        msg.setCommandId(details.getCommandId());
        msg.setTerminalSN(AbstractTerminal.getInstance().getSN());


        // A null or empty certificate is answered with VERIFY_CERT_ERROR without touching the
        // certificate store.
        if ( details.getCertificate() != null && ! details.getCertificate().isEmpty() ) {

            String kdmCert = details.getCertificate() ;

            /** - сохранение сертификата для KDM */

            try {
                // Saving comes first, so a certificate that fails signature, format or
                // verification checks stops the exchange before any local certificate is sent.
                CertStore.saveKdmCert(context, kdmCert);
            } catch (KdmSignatureException | KdmCertFormatException | KdmCertVerifyException e) {
                Logger.instance().e(TAG, "KDM Signature error " + Log.getStackTraceString(e));
                msg.setErrorCode(SendCertErrorCode.VERIFY_CERT_ERROR.code());
                return msg;
            } catch (SaveKdmCertException e) {
                Logger.instance().e(TAG, "Save KDM Cert error " + Log.getStackTraceString(e));
                msg.setErrorCode(SendCertErrorCode.SAVE_KDM_CERT_ERROR.code());
                return msg;
            }

            /** - отправка сертификата CAD*/

            try {
                byte[] cadCetr = CertStore.loadCadCert(context);
                // The certificate bytes become a String using the platform default charset.
                msg.setCadCert(new String(cadCetr));
            } catch (LoadCadCertException e) {
                Logger.instance().e(TAG, "Load CAD Cert error " + Log.getStackTraceString(e));
                msg.setErrorCode(SendCertErrorCode.LOAD_CAD_CERT_ERROR.code());
                return msg;
            }

            /** - отправка сертификата терминала*/

            try {
                byte[] termCert = CertStore.loadTermCert(context);
                msg.setDeviceCert(new String(termCert));
            } catch (LoadTermCertException e) {
                Logger.instance().e(TAG, "Load TERM Cert error " + Log.getStackTraceString(e));
                msg.setErrorCode(SendCertErrorCode.LOAD_TERM_CERT_ERROR.code());
                return msg;
            }

            /** - отправка соли*/

            byte[] rnd;
            // Tap2Phone builds take the salt from the native library, and other builds use 16
            // random bytes.
            if (AppConfig.isTap2Phone()) {
                NativeLibraryLoader loader = new NativeLibraryLoader();
                rnd = loader.generateRandom();
            } else {
                rnd = RandomUtils.randomBytes(16);
            }

            try {
                // In the 16-byte case the Base64 text is 24 characters ending in "==", because 16
                // leaves one byte beyond a multiple of three.
                rnd = Base64.encode(rnd);
                msg.setSalt(new String(rnd));
            } catch (Exception e) {
                Logger.instance().e(TAG, "Base64 encode error " + Log.getStackTraceString(e));
                msg.setErrorCode(SendCertErrorCode.GEN_RAND_ERROR.code());
                return msg;
            }

            msg.setErrorCode(ErrorCode.success());
            // The salt is handed to the context only here, after every step has succeeded, so this
            // method never passes a salt from a failed exchange.
            ctx.setSalt(msg.getSalt());

        } else {
            msg.setErrorCode(SendCertErrorCode.VERIFY_CERT_ERROR.code());
            return msg;
        }

        return msg;
    }

    @Override
    public long getTimeout() {
        return 0;
    }

    enum SendCertErrorCode implements ErrorCode {
        VERIFY_CERT_ERROR(1) ,
        LOAD_TERM_CERT_ERROR(2),
        LOAD_CAD_CERT_ERROR(3),
        GEN_RAND_ERROR(4),     //ошибка генерации соли
        SAVE_KDM_CERT_ERROR(5);  //ошибка сохранения сертификата

        private final int value;

        SendCertErrorCode(int value) {
            this.value = value;
        }

        @Override
        public ModuleCode getModuleCode() {
            return ModuleCode.MODULE_COMMAND_SEND_CERT;
        }

        @Override
        public int getValue() {
            return value;
        }

        @Override
        public String code() {
            // The code is the module value times 1000 plus the entry value, so a module valued 42
            // would give "42005" for SAVE_KDM_CERT_ERROR.
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }
}
