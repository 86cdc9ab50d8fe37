/*
 * Exercises PbocManager's hex-string bridge to an EmvL2 kernel. The test uses an anonymous kernel
 * whose d method passes APDUs to an EMV test card and whose a method returns whatever cardData the
 * test set last. tearDown clears the kernel because the manager is a shared instance, so a kernel
 * left set would leak into the next test.
 */
package app.pboc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorvovan.libpboc.EmvL2;
import com.xinguodu.ddiinterface.EmvTestCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PbocManagerTest {

    private final EmvTestCard card = new EmvTestCard("6212345678901234", "3012");
    private byte[] cardData;

    private final EmvL2.a_2 kernel = new EmvL2.a_2() {
        @Override
        public byte[] d(byte[] command) {
            return card.transmit(command);
        }

        @Override
        public byte[] a() {
            return cardData;
        }
    };

    @After
    public void tearDown() {
        PbocManager.getInstance().setEmvL2(null);
    }

    @Test
    public void transceiveReturnsKernelAnswer() {
        // With no kernel set, transceive answers "-1". Further down it also answers "-1" for an
        // empty command while a kernel is set.
        assertEquals("-1", PbocManager.getInstance().transceive("00A404000E315041592E5359532E4444463031"));

        PbocManager.getInstance().setEmvL2(kernel);
        String answer = PbocManager.getInstance().transceive("00A404000E315041592E5359532E444446303100");
        // A SELECT of the payment system environment is answered with an FCI template, starting
        // with tag 6F and ending in status word 9000.
        assertTrue(answer, answer.startsWith("6F") && answer.endsWith("9000"));
        assertEquals("-1", PbocManager.getInstance().transceive(""));
    }

    @Test
    public void readCardDataNeedsTlvAndCardIndex() {
        PbocManager.getInstance().setEmvL2(kernel);
        cardData = new byte[]{0x00, 0x03, 0x5A, 0x01, 0x62, 0x00, 0x01, 0x01};
        assertEquals("00035A0162000101", PbocManager.getInstance().readCardData());

        // This array is one byte shorter than the one above and is rejected with "-1", while the
        // longer one is returned unchanged as hex.
        cardData = new byte[]{0x00, 0x03, 0x5A, 0x01, 0x62, 0x00, 0x00};
        assertEquals("-1", PbocManager.getInstance().readCardData());
    }
}
