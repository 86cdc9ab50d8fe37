package com.dorvovan.external.device;

import com.dorvovan.external.comm.CommInterface;

/** An external device on a link: attach it to the link, close it, ask whether it is closed. */
public interface DeviceApi {

    int attach(CommInterface commInterface);

    void close();

    boolean isClosed();
}
