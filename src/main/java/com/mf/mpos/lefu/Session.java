package com.mf.mpos.lefu;

/**
 * Part of a TransactionContext handed to LefuBluetoothApi.transmitList, which does not read it.
 */
public class Session {

}
