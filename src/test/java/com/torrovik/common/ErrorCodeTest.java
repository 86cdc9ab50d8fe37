/*
 * Plain JUnit check of the string codes: ErrorCode OK gives "0", user cancel gives "2", and the
 * RKL certificate read error gives "1001".
 */
package com.torrovik.common;

import static org.junit.Assert.assertEquals;

import com.sdk.common.rkl.RklErrorCode;

import org.junit.Test;

public class ErrorCodeTest {

    @Test
    public void codeIsModuleThousandsPlusValue() {
        assertEquals("0", ErrorCode.Code.ERROR_OK.code());
        assertEquals("2", ErrorCode.Code.ERROR_USER_CANCELLED.code());
        assertEquals("1001", RklErrorCode.ERROR_READ_CERT.code());
    }
}
