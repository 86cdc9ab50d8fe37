package com.dorvovan.oaf.apiv3;

import android.content.Context;

import com.dorvovan.oaf.apiv3.card.cpu.CpuCard;
import com.dorvovan.oaf.apiv3.card.cpu.CpuCardImpl;
import com.dorvovan.oaf.apiv3.device.beeper.Beeper;
import com.dorvovan.oaf.apiv3.device.beeper.BeeperImpl;
import com.dorvovan.oaf.apiv3.device.led.LedDevice;
import com.dorvovan.oaf.apiv3.device.led.LedDeviceImpl;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPadImpl;
import com.dorvovan.oaf.apiv3.device.printer.PrinterDevice;
import com.dorvovan.oaf.apiv3.device.printer.PrinterDeviceImpl;
import com.dorvovan.oaf.apiv3.device.reader.CardReaderDevice;
import com.dorvovan.oaf.apiv3.device.reader.CardReaderDeviceImpl;
import com.dorvovan.oaf.apiv3.device.reader.CardType;
import com.xinguodu.ddiinterface.Ddi;

import java.util.EnumMap;
import java.util.Map;

/** Makes the device engine of the terminal; each device is made once, on first use. */
public class DeviceEngineFactory {

    public static DeviceEngine create(Context context) {
        return new Engine(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    private static class Engine implements DeviceEngine {

        private final Context context;
        private final SystemInfo systemInfo = new SystemInfo();
        private final Map<CardType, CpuCard> cards = new EnumMap<>(CardType.class);
        private PinPad pinPad;
        private PrinterDevice printer;
        private CardReaderDevice cardReader;
        private Beeper beeper;
        private LedDevice led;

        Engine(Context context) {
            this.context = context;
        }

        @Override
        public synchronized PinPad getPinPad() {
            if (pinPad == null) {
                pinPad = new PinPadImpl(context);
            }
            return pinPad;
        }

        @Override
        public synchronized PrinterDevice getPrinter() {
            if (printer == null) {
                printer = new PrinterDeviceImpl();
            }
            return printer;
        }

        @Override
        public synchronized CardReaderDevice getCardReader() {
            if (cardReader == null) {
                cardReader = new CardReaderDeviceImpl();
            }
            return cardReader;
        }

        @Override
        public synchronized Beeper getBeeper() {
            if (beeper == null) {
                beeper = new BeeperImpl();
            }
            return beeper;
        }

        @Override
        public synchronized LedDevice getLed() {
            if (led == null) {
                led = new LedDeviceImpl();
            }
            return led;
        }

        @Override
        public synchronized CpuCard getCpuCard(CardType cardType) {
            CpuCard card = cards.get(cardType);
            if (card == null) {
                card = new CpuCardImpl(context, cardType);
                cards.put(cardType, card);
            }
            return card;
        }

        @Override
        public SystemInfo getSystemInfo() {
            return systemInfo;
        }

        @Override
        public boolean setDateTime(String dateTime) {
            return Ddi.ddi_sys_set_time(dateTime) == 0;
        }
    }
}
