/*
 * Memory card contract: powerOn takes a reader, release takes nothing, and the other calls each
 * take one request object from this package.
 */
package com.dorvovan.oaf.apiv3.card.memory;

import com.dorvovan.oaf.apiv3.device.reader.CardReader;

public interface MemoryCardApi {

    int powerOn(CardReader cardReader);

    void release();

    byte[] read(MemoryRead request);

    int transfer(MemoryTransfer request);

    int access(MemoryAccess request);

    int readBlock(MemoryBlock request);

    int readRange(MemoryRange request);

    int readBuffer(MemoryBuffer request);

}
