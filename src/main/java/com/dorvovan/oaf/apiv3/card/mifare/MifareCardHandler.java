/*
 * Block-level Mifare operations; every call except readSerialNo takes a request and returns an int
 * status.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public interface MifareCardHandler {

    String readSerialNo();

    int authenticate(MifareAuthRequest request);

    int readBlock(MifareBlockRequest request);

    int readValue(MifareBlockRequest request);

    int writeBlock(MifareBlockRequest request);

    int writeValue(MifareBlockRequest request);

    int updateValue(MifareBlockRequest request);
}
