/*
 * Stand-in for the P2000L's device service manager (com.basewin.services), which is not available:
 * a plain simulated device behind the binders the terminal code asks for. Its card slot,
 * contactless field and stripe reader take what a run or test presents through VirtualInput (run
 * properties p2000l.card=icc or rf, p2000l.swipe, p2000l.pan, p2000l.expiry); its pin pad keeps
 * key areas doing real DES/3DES; its printer renders the lines to a bitmap and the log; its
 * beeper and LED log. Device info comes from the property p2000l.sn and Build.MODEL.
 */
package com.basewin.services;

import android.content.Context;

import com.xinguodu.ddiinterface.VirtualInput;

public class ServiceManager {
    public static final VirtualInput input = new VirtualInput("p2000l");

    private static final ServiceManager INSTANCE = new ServiceManager();

    private final DeviceInfoBinder deviceInfo = new DeviceInfoBinder();
    private final PinpadBinder pinpad = new PinpadBinder();
    private final BeeperBinder beeper = new BeeperBinder();
    private final LEDBinder led = new LEDBinder();
    private final MagcardBinder magcard = new MagcardBinder(input);
    private final CardBinder iccard = new CardBinder(input, false);
    private final CardBinder rfcard = new CardBinder(input, true);
    private PrinterBinder printer;

    public static ServiceManager getInstence() {
        return INSTANCE;
    }

    public void init(Context context) {
        System.out.println("[p2000l] service manager up");
    }

    public DeviceInfoBinder getDeviceinfo() {
        return deviceInfo;
    }

    public PinpadBinder getPinpad() {
        return pinpad;
    }

    public BeeperBinder getBeeper() {
        return beeper;
    }

    public LEDBinder getLed() {
        return led;
    }

    public MagcardBinder getMagcard() {
        return magcard;
    }

    public CardBinder getIccard() {
        return iccard;
    }

    public CardBinder getRfcard() {
        return rfcard;
    }

    /** The printer, the same one until it is released. */
    public synchronized PrinterBinder getPrinter() {
        if (printer == null) {
            printer = new PrinterBinder();
        }
        return printer;
    }

    public synchronized void releasePrinter() {
        printer = null;
    }
}
