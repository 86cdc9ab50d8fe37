package com.torrovik.cardterminal.hal.i9100.cryptodevice;

/**
 * The i9100 PIN screen: the host's number of the form that holds the PIN buttons. LayoutFragment
 * takes forms 147 and 149 as PIN screens; 149 is the N5's.
 */
final class R {

    static final class id {
        static final int pin_entered_layout_v9 = 147;
    }
}
