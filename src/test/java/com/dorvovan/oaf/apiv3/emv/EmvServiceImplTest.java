/*
 * Drives EmvServiceImpl through a contact sale on a card inserted into VirtualDevice, answering
 * each listener callback as the terminal side would, then reads kernel tags back. The sale helper
 * resets the device, loads one AID, starts emvProcess and collects the listener's labels from a
 * queue until a label starts with "end" or a 10-second wait runs out. The labels follow the
 * callback's role in this flow rather than its name: onRemoveCard stands for the online request,
 * for example. A third test stores a full AID config and reads back its target percentages.
 */
package com.dorvovan.oaf.apiv3.emv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorvovan.oaf.apiv3.device.reader.CardInfo;
import com.xinguodu.ddiinterface.EmvTestCard;
import com.xinguodu.ddiinterface.VirtualDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EmvServiceImplTest {

    /**
     * The sale helper or the AID test sets this field, and the assertions that follow read tags
     * from the same instance.
     */
    private EmvServiceImpl emv;

    /** A contact sale on the chip card: selection, card number, online request, host approval, TC. */
    @Test
    public void contactSaleGoesOnlineAndIsApproved() throws Exception {
        // Passing 0 as the host result approves the sale, and the listener's labels must come in
        // exactly this order.
        assertEquals(Arrays.asList("final selection", "card 4111111111111111", "online", "end 0"), sale(0));
        // Tag 9F27 is the cryptogram information data, and 0x40 there marks a TC.
        assertArrayEquals(new byte[]{0x40}, emv.getTlv(new byte[]{(byte) 0x9F, 0x27}, DataSource.FROM_KERNEL));
        // Tag 9F02 holds the amount as 6 bytes of BCD, so the amount "1500" becomes 00 00 00 00 15
        // 00.
        assertArrayEquals(new byte[]{0x00, 0x00, 0x00, 0x00, 0x15, 0x00},
                emv.getTlv(new byte[]{(byte) 0x9F, 0x02}, DataSource.FROM_KERNEL));
    }

    /** The host declines: the card's second cryptogram is an AAC. */
    @Test
    public void contactSaleDeclinedByTheHostEndsWithAnAac() throws Exception {
        // Index 2 is the online step, so a declined sale still reaches the host request.
        assertEquals("online", sale(1).get(2));
        // A 9F27 value of 0x00 marks the AAC.
        assertArrayEquals(new byte[]{0x00}, emv.getTlv(new byte[]{(byte) 0x9F, 0x27}, DataSource.FROM_KERNEL));
    }

    /** An AID stored from its settings reads back with its random-selection percentages. */
    @Test
    public void storedAidKeepsItsTargetPercentages() {
        VirtualDevice.reset();
        emv = new EmvServiceImpl(RuntimeEnvironment.getApplication(), "bank");
        // Deleting all stored AIDs first makes the AID stored below the only entry, which is what
        // get(0) relies on.
        emv.delAllAid();
        EmvConfig aid = new EmvConfig();
        aid.setAppName("A0000000031010");
        aid.setAid("A0000000031010");
        aid.setAppVersion("0096");
        aid.setTacDefault("0000000000");
        aid.setTacDenial("0000000000");
        aid.setTacOnline("0000000000");
        // Both percentages, 20 and 50, must survive the store and read-back.
        aid.setTargetPercent(20);
        aid.setMaxTargetPercent(50);
        assertEquals(0, emv.setAidParaList(Collections.singletonList(aid)));
        EmvConfig stored = emv.getAidList().get(0);
        assertEquals(20, stored.getTargetPercent());
        assertEquals(50, stored.getMaxTargetPercent());
    }

    /** Runs the sale to its end with the host's result (0 approves); the steps the listener saw. */
    private List<String> sale(final int hostResult) throws Exception {
        // Resetting before inserting the card clears any card and state left by an earlier test.
        VirtualDevice.reset();
        VirtualDevice.insertCard(new EmvTestCard("4111111111111111", "3012"));
        emv = new EmvServiceImpl(RuntimeEnvironment.getApplication(), "bank");
        // The AID is given as TLV hex: tag 9F06, length 07, then the 7-byte AID.
        assertEquals(0, emv.setAidParaList(Collections.singletonList("9F0607A0000000031010")));
        // The blocking queue lets the test thread wait, with a timeout, for labels the listener
        // adds.
        final LinkedBlockingQueue<String> steps = new LinkedBlockingQueue<>();
        EmvListener listener = new EmvListener() {
            @Override
            public void onStart() {
                steps.add("final selection");
                // Answering true lets the kernel go on past final selection.
                emv.onSetTransInitBeforeGPOResponse(true);
            }

            @Override
            public void onCardDetected(CardInfo cardInfo) {
                steps.add("card " + cardInfo.getCardNumber());
                emv.onSetConfirmCardNoResponse(true);
            }

            @Override
            public void onRemoveCard() {
                steps.add("online");
                EmvTagData reply = new EmvTagData();
                reply.setTagName("00");
                reply.setTagValue("123456");
                // The reply sends hostResult as the host's decision, together with one tag and its
                // value.
                emv.onSetOnlineProcResponse(hostResult, reply);
            }

            @Override
            public void onEvent(int eventType, EmvOutcomeData eventData) {
                // The end event's type is recorded, and it is 0 for the approved sale.
                steps.add("end " + eventType);
            }

            @Override
            public void onCardAppSelect(List<String> aidList, List<CardRecord> labelList, boolean confirmRequired) {
                // None of the labels from here down appears in the approved sale's expected list,
                // so any of these callbacks firing would fail that test.
                steps.add("select app");
            }

            @Override
            public void onRequest(EmvPromptType requestType) {
                steps.add("prompt");
            }

            @Override
            public void onFinish() {
                steps.add("read again");
            }

            @Override
            public void onResult(boolean success, int errorCode) {
                steps.add("pin");
            }

            @Override
            public void onConfirm() {
                steps.add("remove card");
            }
        };
        EmvTransactionParams params = new EmvTransactionParams();
        // This selects a contact sale of 1500 with transaction type 0.
        params.setKernelConfig(EntryMode.EMV_ENTRY_MODE_CONTACT);
        params.setAmount("1500");
        params.setTransactionType((byte) 0);

        // emvProcess returns 0 once it has started, and the steps then come through the listener.
        assertEquals(0, emv.emvProcess(params, listener));
        List<String> seen = new ArrayList<>();
        String step;
        do {
            // poll returns null after 10 seconds. The null is added and ends the loop, so a
            // stalled kernel fails the assertion instead of hanging the test.
            step = steps.poll(10, TimeUnit.SECONDS);
            seen.add(step);
        } while (step != null && !step.startsWith("end"));
        return seen;
    }
}
