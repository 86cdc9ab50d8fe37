package com.dorvovan.oaf.apiv3;

import com.dorvovan.oaf.apiv3.card.cpu.CpuCard;
import com.dorvovan.oaf.apiv3.device.beeper.Beeper;
import com.dorvovan.oaf.apiv3.device.led.LedDevice;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.printer.PrinterDevice;
import com.dorvovan.oaf.apiv3.device.reader.CardReaderDevice;
import com.dorvovan.oaf.apiv3.device.reader.CardType;

/** The devices of the terminal, made by DeviceEngineFactory. */
public interface DeviceEngine {

    PinPad getPinPad();

    PrinterDevice getPrinter();

    CardReaderDevice getCardReader();

    Beeper getBeeper();

    LedDevice getLed();

    /** The card in the slot: contact (ICC1) or contactless (RF). */
    CpuCard getCpuCard(CardType cardType);

    SystemInfo getSystemInfo();

    /** Sets the terminal clock; dateTime: "yyyyMMddHHmmss". True when it was set. */
    boolean setDateTime(String dateTime);
}
