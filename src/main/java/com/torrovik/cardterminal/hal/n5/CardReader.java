/*
 * Drives magnetic, contact and contactless card reading for the terminal. enable opens the chosen
 * readers and remembers its flags, so that disable and the recovery in exchangeAPDU can repeat the
 * same setup. Detection methods record the card type and fetch a matching CPU card handler.
 * resetICC, exchangeAPDU and powerOffCard then act on that handler. Magnetic data moves through a
 * static holder: magneticCardSwiped fills it and readMagneticCard copies it out and clears it.
 */
package com.torrovik.cardterminal.hal.n5;

import android.content.Context;

import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.common.APDUCommand;
import com.torrovik.common.ApduLogEntry;
import com.torrovik.utils.logger.Logger;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.card.cpu.ApduCommand;
import com.dorvovan.oaf.apiv3.card.cpu.CpuCard;
import com.dorvovan.oaf.apiv3.device.reader.CardReaderDevice;
import com.dorvovan.oaf.apiv3.device.reader.CardType;
import com.xinguodu.ddiinterface.Ddi;

public class CardReader implements BaseCardReader
{
  private static final String TAG = CardReader.class.getName();

  private final CardReaderDevice cardReader;
  private final DeviceEngine deviceEngine;
  private CpuCard cpuCardHandler;
  private CardType cardType;
  /**
   * True once a contactless card has been activated for APDUs. disable clears it, so the next
   * exchange activates the card again.
   */
  private boolean activated;
  /**
   * Static, so every instance shares it. readMagneticCard expects a successful magneticCardSwiped
   * call to have set it first.
   */
  private static MagneticCardInfo magneticCardInfo;
  private boolean enableMagnetic;
  private boolean enableICC;
  private boolean enableCTLS;

  public CardReader (CardReaderDevice cardReader, DeviceEngine deviceEngine)
  {
    this.cardType = null;
    this.cardReader = cardReader;
    this.deviceEngine = deviceEngine;
  }

  @Override
  public void enable(boolean enableMagnetic, boolean enableICC, boolean enableCTLS)
  {
    this.enableMagnetic = enableMagnetic;
    this.enableICC = enableICC;
    this.enableCTLS = enableCTLS;
    // The magnetic reader is closed before it is opened, so a second enable call restarts it, and
    // any stale swipe is cleared.
    if(enableMagnetic)
    {
      Ddi.ddi_mag_close();
      Ddi.ddi_mag_open();
      Ddi.ddi_mag_clear();
    }
    if(enableICC)
      cardReader.enable(CardType.ICC1);
    if(enableCTLS)
      cardReader.enable(CardType.RF);
  }

  @Override
  public void disable()
  {
    activated = false;

    if(enableMagnetic)
    {
      Ddi.ddi_mag_clear();
      Ddi.ddi_mag_close();
    }
    if(enableICC)
      cardReader.disable(CardType.ICC1);
    if(enableCTLS)
      cardReader.disable(CardType.RF);

    // Runs after the readers are disabled, using whatever handler the last detection left.
    powerOffCard();
  }

  @Override
  public void readMagneticCard(MagneticCardInfo cardData)
  {
    cardData.setTrack1(magneticCardInfo.getTrack1());
    cardData.setTrack2(magneticCardInfo.getTrack2());
    cardData.setTrack3(magneticCardInfo.getTrack3());

    magneticCardInfo.clear();
  }

  @Override
  public boolean magneticCardSwiped()
  {
    boolean cardSwiped = false;
    byte[] track1 = new byte[512];
    byte[] track2 = new byte[512];
    byte[] track3 = new byte[512];

    // Any non-negative result counts as a swipe. The three 512-byte buffers are stored whole,
    // without trimming to the track length.
    int ret = Ddi.ddi_mag_read(track1, track2, track3);
    if (ret >= 0)
    {
      magneticCardInfo = new MagneticCardInfo();
      magneticCardInfo.setTrack1(track1);
      magneticCardInfo.setTrack2(track2);
      magneticCardInfo.setTrack3(track3);
      cardSwiped = true;
    }

    return cardSwiped;
  }

  @Override
  public int resetICC()
  {
    AtrData atrData = new AtrData();
    int retValue = -1;

    // Returns 0 only when a contact card was detected last and power-on succeeds. It returns -1
    // with no handler, after a contactless detection, or when power-on fails.
    if (cpuCardHandler != null && cardType == CardType.ICC1)
    {
      boolean success = cpuCardHandler.powerOn(atrData.getAtrData());
      if(success)
      {
        retValue = 0;
      }
    }

    return retValue;
  }

  @Override
  public boolean ctlsCardTapped()
  {
    // On a hit, later calls use the contactless type and a fresh handler until another detection
    // replaces them.
    boolean found = cardReader.detect(CardType.RF);

    if(found)
    {
      cardType = CardType.RF;
      cpuCardHandler = deviceEngine.getCpuCard(cardType);
    }

    return found;
  }

  @Override
  public boolean cardInserted()
  {
    boolean found = cardReader.detect(CardType.ICC1);
    if(found)
    {
      cardType = CardType.ICC1;
      cpuCardHandler = deviceEngine.getCpuCard(cardType);
    }

    return found;
  }

  @Override
  public boolean cardInside()
  {
    // Detects the card again, so each call also replaces the card type and handler when a card is
    // found.
    return cardInserted();
  }

  @Override
  public void powerOffCard()
  {
    if (cpuCardHandler != null)
    {
      // Contact cards are powered off, while any other detected type, here contactless, is removed
      // instead.
      if(cardType == CardType.ICC1)
        cpuCardHandler.powerOff();
      else
        cpuCardHandler.remove();
    }
  }

  @Override
  public boolean isEnableContactlessReader(Context context)
  {
    return false;
  }

  @Override
  public void logApdu(APDUCommand command, boolean isCmd)
  {
    Logger.instance().d(TAG, command, new ApduLogEntry(isCmd));
  }

  @Override
  public int exchangeAPDU(APDUCommand command)
  {
    int retValue = -1;

    // A contactless card is activated once, before its first exchange.
    if(cardType == CardType.RF && !activated)
    {
      cpuCardHandler.activate();
      activated = true;
    }

    ApduCommand cpuApdu = new ApduCommand();
    cpuApdu.setP1(command.getP1());
    cpuApdu.setP2(command.getP2());
    cpuApdu.setLc(command.getLc());
    // An Le of 255 is sent as 0, and any other value is passed unchanged.
    cpuApdu.setLe((command.getLe() == 255) ? 0 : command.getLe());
    cpuApdu.setIns(command.getIns());
    cpuApdu.setCla(command.getCla());
    Logger.instance().d(TAG, command, new ApduLogEntry(true));
    // Copies only as many bytes as the smaller of the two buffers holds, in both directions.
    System.arraycopy(command.getDataIn(), 0, cpuApdu.getDataIn(), 0, Math.min(command.getDataIn().length, cpuApdu.getDataIn().length));
    retValue = cpuCardHandler.exchangeApdu(cpuApdu);

    command.setLc(cpuApdu.getLc());
    command.setLe(cpuApdu.getLe());
    command.setSwa(cpuApdu.getSw1());
    command.setSwb(cpuApdu.getSw2());
    command.setDataOutLen(cpuApdu.getResponseLength());
    System.arraycopy(cpuApdu.getDataOut(), 0, command.getDataOut(), 0, Math.min(command.getDataOut().length, cpuApdu.getDataOut().length));

    Logger.instance().d(TAG, command, new ApduLogEntry(false));
    // A failed contactless exchange resets every reader with the saved flags. This also clears
    // activated and removes the card handler.
    if(retValue < 0 && cardType == CardType.RF)
    {
      disable();
      enable(enableMagnetic, enableICC, enableCTLS);
    }

    return retValue;
  }

}
