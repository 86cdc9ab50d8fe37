/*
 * Checks the BER-TLV strings that the AID settings classes emit by parsing them back with the
 * payneteasy parser and looking up tags. A wrong length byte therefore shows up as a missing or
 * misplaced tag rather than as a string mismatch.
 */
package com.selderix.i9000s.api.emv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import org.junit.Test;

public class AidDataTest {
    private static BerTlvs parse(String hex) {
        return new BerTlvParser().parse(HexUtil.parseHex(hex));
    }

    /**
     * Parses a JCB setting and returns the 7F00 template nested inside 7F30. It also asserts that
     * the top level carries DF36 with the one-byte value 00, so every JCB test checks that header
     * too.
     */
    private static BerTlv template(JcbAidData jcb) {
        BerTlvs top = parse(jcb.formTLVFormat());
        assertEquals("00", top.find(new BerTag(0xDF, 0x36)).getHexValue());
        return top.find(new BerTag(0x7F, 0x30)).find(new BerTag(0x7F, 0x00));
    }

    @Test
    public void jcbSettingsNestInTemplatesWithTheirLengths() {
        BerTlv body = template(new JcbAidData());

        assertEquals("A000000003", body.find(new BerTag(0x9F, 0x06)).getHexValue());
        // The four-byte tag 9F92810B needs the byte-array BerTag constructor; its default value is
        // 7B00.
        assertEquals("7B00", body.find(new BerTag(HexUtil.parseHex("9F92810B"))).getHexValue());
        assertEquals("05", body.find(new BerTag(0xDF, 0x02)).getHexValue());
        // 9F33 stays out of the output until a value is set.
        assertNull(body.find(new BerTag(0x9F, 0x33)));
    }

    @Test
    public void jcbOptionalTagsAppearOnceSetAndLongBodiesUseTwoLengthBytes() {
        JcbAidData jcb = new JcbAidData();
        jcb.setStrTerminalCapabilities_9F33("");
        StringBuilder name = new StringBuilder();
        // 120 repetitions of 41 give 120 bytes per field. Two such fields push the template bodies
        // past 255 bytes, so their BER lengths take the 0x82 form with two length bytes, and the
        // lookups below succeed only if those lengths are right.
        for (int i = 0; i < 120; i++) {
            name.append("41");
        }
        jcb.SetStrMerchantNameAndLocation9F4E(name.toString());
        jcb.SetStrMerchantCategoryCode9F15(name.toString());

        BerTlv body = template(jcb);

        // Once set, 9F33 is emitted even with no value bytes.
        assertEquals("", body.find(new BerTag(0x9F, 0x33)).getHexValue());
        assertEquals(name.toString(), body.find(new BerTag(0x9F, 0x4E)).getHexValue());
        assertEquals(name.toString(), body.find(new BerTag(0x9F, 0x15)).getHexValue());
    }

    @Test
    public void mirSettingsStartWithTransactionTypeAndAid() {
        String tlv = new MirAidData().formTLVFormat();

        // The raw string must begin with tag 9C, length 01 and value 00; this is checked as text
        // before parsing confirms that 9F06 comes second.
        assertEquals("9C0100", tlv.substring(0, 6));
        BerTlvs all = parse(tlv);
        assertEquals("9C", HexUtil.toHexString(all.getList().get(0).getTag().bytes));
        assertEquals("9F06", HexUtil.toHexString(all.getList().get(1).getTag().bytes));
        assertEquals("36004000", all.find(new BerTag(0x9F, 0x66)).getHexValue());
        assertNull(all.find(new BerTag(0x9F, 0x1A)));
    }
}
