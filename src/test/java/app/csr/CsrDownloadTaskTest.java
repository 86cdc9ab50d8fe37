/*
 * Checks that CsrDownloadTask, talking to the CAD stub over the serial port, returns a complete
 * result holding three PEM certificates that form a chain. setUp points the serial port path at
 * the stub and installs an anonymous Tap2PhoneTerminal as the static terminal instance; that
 * terminal serves an i9100 Serial and reports serial number T0001. tearDown closes the stub and
 * clears the instance, so later tests don't inherit it. Each CSR is a freshly generated RSA
 * request for the subject under test.
 */
package app.csr;

import com.sdk.common.rkl.CertificateUtils;
import com.sdk.common.rkl.onboarding.downloader.DownloadResult;
import com.selderix.sdk.utils.Serial_Utils;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.i9100.Serial;
import com.torrovik.cardterminal.hal.tap2phone.Tap2PhoneTerminal;
import com.torrovik.stub.ca.CertificateAuthority;
import com.torrovik.stub.cad.CadDeviceStub;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CsrDownloadTaskTest {
    private CertificateAuthority authority;
    private CadDeviceStub cad;

    @Before
    public void setUp() throws Exception {
        authority = new CertificateAuthority();
        cad = new CadDeviceStub(authority, "CAD0000001");
        // a terminal whose RS232 port (the i9100's serial driver) is wired to the CAD
        Serial_Utils.PORT_PATH = cad.getPath();
        AbstractTerminal terminal = new Tap2PhoneTerminal() {
            private final Serial rs232 = new Serial();

            @Override
            protected BaseSerial getSerialInternal() {
                return rs232;
            }

            @Override
            protected String getSNInternal() {
                return "T0001";
            }
        };
        // The static field ourInstance is replaced directly so that the download code picks up
        // this terminal. It must be set before the download runs.
        ReflectionHelpers.setStaticField(AbstractTerminal.class, "ourInstance", terminal);
    }

    @After
    public void tearDown() {
        cad.close();
        ReflectionHelpers.setStaticField(AbstractTerminal.class, "ourInstance", null);
    }

    /**
     * Builds a PEM-encoded PKCS#10 request from a new 2048-bit RSA key pair, the given X.500
     * subject and a SHA256withRSA signature made with the private key. Try-with-resources closes
     * the PemWriter, which flushes it into the StringWriter before toString is called.
     */
    private static String csr(String subject) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        StringWriter out = new StringWriter();
        try (PemWriter writer = new PemWriter(out)) {
            writer.writeObject(new PemObject("CERTIFICATE REQUEST", new JcaPKCS10CertificationRequestBuilder(
                    new X500Name(subject), keys.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded()));
        }
        return out.toString();
    }

    @Test
    public void aCsrSentOverTheSerialPortBringsTheCadsThreeCertificates() throws Exception {
        // The Robolectric application serves as the Context for the download.
        DownloadResult result = new CsrDownloadTask(csr("CN=T0001"), () -> false).download(RuntimeEnvironment.getApplication());

        assertTrue(result.isComplete());
        Certificate root = CertificateUtils.readCertificate(new StringReader(result.getFirstAttestationValue()));
        Certificate cad = CertificateUtils.readCertificate(new StringReader(result.getSecondAttestationValue()));
        Certificate terminal = CertificateUtils.readCertificate(new StringReader(result.getThirdAttestationValue()));
        // Checks the chain: the CAD certificate is signed by the root, and the terminal
        // certificate by the CAD. The terminal's subject must also equal CN=T0001 from the CSR,
        // compared byte for byte in DER encoding.
        assertTrue(CertificateUtils.isSignedBy(cad, root));
        assertTrue(CertificateUtils.isSignedBy(terminal, cad));
        assertArrayEquals(new X500Name("CN=T0001").getEncoded(), terminal.getSubject().getEncoded());
    }
}
