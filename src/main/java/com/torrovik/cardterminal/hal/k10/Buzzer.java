package com.torrovik.cardterminal.hal.k10;

import com.pos.sdk.beeper.Beeper;
import com.torrovik.cardterminal.hal.BaseBuzzer;

/**
 * An error is a long low beep, a success a short high one.
 */
public class Buzzer implements BaseBuzzer {
    private final Beeper beeper;

    public Buzzer(Beeper beeper) {
        this.beeper = beeper;
    }

    @Override
    public void beepError() {
        beeper.beep(1000, 500);
    }

    @Override
    public void beepSuccess() {
        beeper.beep(3000, 100);
    }
}
