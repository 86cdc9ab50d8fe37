/*
 * Builds a 70 template around two records and checks both its encoding and lookup by tag, in
 * either case. Lengths over 127 take the 81 form: 200 bytes give 81C8, and the 209-byte body (5
 * bytes for 9F02 plus 204 for DF01) gives 81D1.
 */
package com.dorvovan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

import codec.HexConverter;

public class TlvUtilTest {

    @Test
    public void buildsAndFindsRecordsInsideTemplates() {
        ByteArrayBuilder builder = new ByteArrayBuilder(4);
        TlvUtil.append(builder, "9F02", ByteUtil.toBcd("1000"));
        TlvUtil.append(builder, "DF01", new byte[200]);
        byte[] template = TlvUtil.buildTlv("70", builder.toByteArray());

        assertEquals("7081D19F02021000DF0181C8", HexConverter.toHex(Arrays.copyOf(template, 12)));
        assertEquals(Arrays.asList("1000"), TlvUtil.findTlvValues(HexConverter.toHex(template), "9f02"));
        assertTrue(TlvUtil.findTlvValues("9F0203", "9F02").isEmpty());
    }
}
