/*
 * Adapts the terminal buzzer interface to the device beeper, where an error beep lasts 560 ms and
 * a success beep 150 ms, each through a single beep call.
 */
package com.torrovik.cardterminal.hal.n5;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.dorvovan.oaf.apiv3.device.beeper.Beeper;

public class Buzzer implements BaseBuzzer
{
  private static final int BEEP_OK_DURATION_MS = 150;
  private static final int BEEP_ERROR_DURATION_MS = 560;

  private final Beeper beeper;

  public Buzzer(Beeper beeper)
  {
    this.beeper = beeper;
  }

  @Override
  public void beepError()
  {
    beeper.beep(BEEP_ERROR_DURATION_MS);
  }

  @Override
  public void beepSuccess()
  {
    beeper.beep(BEEP_OK_DURATION_MS);
  }
}
