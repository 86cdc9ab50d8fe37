/*
 * Stand-in for the cnepay partner interface library (com.cnepay.cnepayinterfacelib.SwipeCardBean),
 * which is not available: Mf60DeviceImpl and DeviceCardOps implement, fill or call it for a
 * partner app.
 */
package com.cnepay.cnepayinterfacelib;

public class SwipeCardBean {
    public String amount;
    public long timeout;
    public int supportPayType;
}
