/*
 * Checks that lookup maps stored names to Protocol and AddressType constants regardless of case,
 * and returns null for unknown or empty names.
 */
package com.sdk.common.services.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LookupTest {

    @Test
    public void storedNamesMapBackIgnoringCaseAndUnknownGivesNull() {
        assertEquals(Protocol.HTTPS, Protocol.lookup("HTTPS"));
        assertEquals("http", Protocol.lookup("http").value());
        assertEquals(AddressType.DNS, AddressType.lookup("dns"));
        assertNull(Protocol.lookup("ftp"));
        assertNull(AddressType.lookup(""));
    }
}
