/*
 * Sends a certificate signing request to the reader and collects the reply in a DownloadResult.
 * download tells the listener it has started and pauses. Unless the canceller reports
 * cancellation, it then passes the CSR to CadProtocol and copies up to three returned strings into
 * the result's attestation slots. Errors are not rethrown. Reader and protocol errors go to
 * onReaderError and hardware and port errors go to onHardwareError, each with its error code, and
 * the result is returned either way.
 */
package app.csr;

import android.content.Context;

import com.torrovik.cardterminal.hal.exception.serial.SerialDataReadException;
import com.torrovik.cardterminal.hal.exception.serial.SerialDataWriteException;
import com.torrovik.cardterminal.hal.exception.serial.SerialHardwareException;
import com.torrovik.cardterminal.hal.exception.serial.SerialInvalidParamsException;
import com.torrovik.cardterminal.hal.exception.serial.SerialNotOpenedException;
import com.torrovik.cardterminal.hal.exception.serial.SerialOpenException;
import com.torrovik.cardterminal.hal.exception.serial.SerialTimeoutException;
import com.sdk.common.rkl.CadProtocol;
import com.sdk.common.rkl.onboarding.OnboardingCanceller;
import com.sdk.common.rkl.onboarding.downloader.CsrDownloader;
import com.sdk.common.rkl.onboarding.downloader.DownloadResult;

import java.util.List;

import exceptions.DeviceException;
import exceptions.ProtocolException;
import exceptions.ReaderException;

public class CsrDownloadTask extends CsrDownloader {

    public CsrDownloadTask(String csr, OnboardingCanceller canceller) {
        super(csr, canceller);
    }

    @Override
    public DownloadResult download(Context context) {
        // Created first so that every exit path, including cancellation and both error branches,
        // returns this same object, with unset attestation fields when nothing arrived.
        DownloadResult downloadResult = new DownloadResult();
        getListener().onStarted();
        pause(1000);
        CadProtocol cadProtocol = new CadProtocol(null);

        try {
            // Cancellation is checked only once, before sending; when cancelled, the result comes
            // back with no attestation values set.
            if (!getCanceller().cancelled()) {

                List<String> attestationInformation = cadProtocol.sendCsr(csr);

                // The index picks the slot: entries 0, 1 and 2 fill first, second and third. A
                // list of four drops the fourth, and a list of one leaves second and third unset.
                for (int i = 0; i < attestationInformation.size(); i++) {
                    switch (i) {
                        case 0: {
                            downloadResult.setFirstAttestationValue(attestationInformation.get(i));
                            break;
                        }
                        case 1: {
                            downloadResult.setSecondAttestationValue(attestationInformation.get(i));
                            break;
                        }
                        case 2: {
                            downloadResult.setThirdAttestationValue(attestationInformation.get(i));
                            break;
                        }
                    }
                }
            }
            return downloadResult;
        } catch (SerialTimeoutException | SerialDataWriteException | SerialDataReadException | DeviceException
                | ProtocolException | ReaderException e) {
            getListener().onReaderError(e.getErrorCode());
            pause(3000);
            return downloadResult;
        } catch (SerialHardwareException | SerialOpenException
                | SerialInvalidParamsException | SerialNotOpenedException e) {
            getListener().onHardwareError(e.getErrorCode());
            pause(3000);
            return downloadResult;
        }
    }
}
