/*
 * Checks how InitLogic.checkCertificates picks the launcher's first form from the stored
 * certificates and the serial kept by the soft-POS. setUp starts MainActivity and saves one
 * self-signed certificate with subject CN=T2P0001 into all three slots of CertStore. Each test
 * then writes a serial into the encrypted file, runs the check and reads the layout id of the
 * fragment shown in the container. certificate is public and static, so other tests can build the
 * same certificate.
 */
package com.sdk.common.logics.standard;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.sdk.R;
import com.sdk.common.logics.common.init.BaseInitLogic;
import com.sdk.common.logics.common.payment.BasePaymentLogic;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.rkl.CertStore;
import com.sdk.common.rkl.CertificateUtils;
import com.sdk.common.rkl.CryptoKeyManager;
import com.sdk.common.ui.fragment.LayoutFragment;
import com.torrovik.cardterminal.MainActivity;
import com.torrovik.cardterminal.RunSupport;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.io.CipherOutputStream;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;

import static org.junit.Assert.assertEquals;

/**
 * The certificate check that decides the launcher's first screen (a fresh device: see
 * MainActivityTest).
 */
@RunWith(RobolectricTestRunner.class)
public class InitLogicTest {
    /**
     * Rebuilt in each setUp and taken down in tearDown, so each test starts MainActivity afresh.
     */
    private ActivityController<MainActivity> controller;
    private Context context;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        context = controller.get().getApplicationContext();
        String pem = certificate("CN=T2P0001");
        // The same PEM fills all three slots, so the subject the check compares is CN=T2P0001
        // whichever slot it reads.
        CertStore.saveCertificates(context, pem, pem, pem);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        StateRouter.clearInstance();
        BaseInitLogic.clearInstance();
        BasePaymentLogic.clearInstance();
    }

    /** A self-signed certificate of the subject, valid today. */
    public static String certificate(String subject) throws Exception {
        // The key size is whatever the provider's RSA generator uses by default.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        long now = System.currentTimeMillis();
        X500Name name = new X500Name(subject);
        // Issuer and subject are the same name, signed by its own key, with serial number 1.
        // Validity runs from now minus 86400000 ms to now plus 86400000 ms, one day either side,
        // so it holds whenever the test runs.
        return CertificateUtils.toPem(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 86400000L), new Date(now + 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).toASN1Structure());
    }

    /** Stores the terminal's serial number as the soft-POS keeps it, then runs the check. */
    private String formAfterCheckWithSerial(String serial) throws Exception {
        // The serial goes under files/conffiles/vsn.dat, encrypted with CryptoKeyManager's cipher,
        // and the check reads it from there.
        File dir = new File(context.getFilesDir(), "conffiles");
        dir.mkdirs();
        // The stream is closed by try-with-resources, which flushes the final cipher block before
        // the check reads the file.
        try (OutputStream out = new CipherOutputStream(new FileOutputStream(new File(dir, "vsn.dat")),
                CryptoKeyManager.getEncrypter().encryptCipher())) {
            out.write(serial.getBytes());
        }
        ((InitLogic) StateRouter.getInstance().getInitLogic()).checkCertificates(context);
        // The condition is always false, so this only runs the main loop for the full 200 ms and
        // lets the check's posted work show its form.
        RunSupport.idleUntil(() -> false, 200);
        Fragment f = controller.get().getSupportFragmentManager().findFragmentById(R.id.container_layout);
        // Reads the layout id argument the shown LayoutFragment was given.
        return f.requireArguments().getString(LayoutFragment.LAYOUT_ID_KEY);
    }

    @Test
    public void validCertificatesOfThisTerminalLeadToStandby() throws Exception {
        // A serial equal to the certificate's CN leads to layout "188".
        assertEquals("188", formAfterCheckWithSerial("T2P0001"));
    }

    @Test
    public void certificatesOfAnotherTerminalAskForNewOnes() throws Exception {
        // A serial that differs from the CN leads to the "load_certs" form.
        assertEquals("load_certs", formAfterCheckWithSerial("T2P0002"));
    }
}
