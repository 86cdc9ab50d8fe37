/*
 * Stand-in for the K10 device SDK's device manager (com.pos.sdk.a_2), which is not available: a
 * plain simulated K10. Its card slot, contactless field and stripe reader take what a run or test
 * presents through VirtualInput (run properties k10.card=icc or rf, k10.swipe, k10.pan,
 * k10.expiry, k10.pin); its pin pad keeps keys in slots and does the real DES/3DES work; its
 * printer renders the lines to a bitmap and logs them; its serial port leads to the device file
 * k10.com.path names, or else is a loopback; its beeper and LEDs log. The serial number comes from
 * the property k10.sn.
 */
package com.pos.sdk;

import com.pos.sdk.beeper.Beeper;
import com.pos.sdk.card.CardSlot;
import com.pos.sdk.card.MagReader;
import com.pos.sdk.led.c_2;
import com.pos.sdk.pinpad.o_2;
import com.pos.sdk.printer.PrinterService;
import com.pos.sdk.printer.VirtualPrinterService;
import com.pos.sdk.serialport.b_2;
import com.xinguodu.ddiinterface.VirtualInput;

public class a_2 {
    public static final VirtualInput input = new VirtualInput("k10");

    private final com.pos.sdk.sys.c_2 system = new com.pos.sdk.sys.c_2();
    private final o_2 pinPad = new o_2();
    private final PrinterService printer = new VirtualPrinterService();
    private final MagReader magReader = new MagReader(input);
    private final CardSlot iccSlot = new CardSlot(input, false);
    private final CardSlot rfSlot = new CardSlot(input, true);
    private final Beeper beeper = new Beeper();
    private final c_2 led = new c_2();

    a_2() {
    }

    /** The system: serial number, firmware version, clock. */
    public com.pos.sdk.sys.c_2 t() {
        return system;
    }

    public o_2 n() {
        return pinPad;
    }

    public PrinterService o() {
        return printer;
    }

    /** The magnetic stripe reader. */
    public MagReader i() {
        return magReader;
    }

    /** The chip card slot. */
    public CardSlot g() {
        return iccSlot;
    }

    /** The contactless reader. */
    public CardSlot p() {
        return rfSlot;
    }

    public Beeper a() {
        return beeper;
    }

    public c_2 h() {
        return led;
    }

    /** A serial port: each call opens another line to k10.com.path (or another loopback). */
    public b_2 s() {
        return new b_2();
    }
}
