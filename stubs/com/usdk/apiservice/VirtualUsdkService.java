/*
 * Stand-in for the DX8000 device service (com.usdk.apiservice), which is not available: a plain
 * simulated device behind the service's handles. Its card slot, contactless field and stripe
 * reader take what a run or test presents through VirtualInput (run properties dx8000.card=icc or
 * rf, dx8000.swipe, dx8000.pan, dx8000.expiry); its printer keeps and logs the texts it prints;
 * its serial ports lead to the device file dx8000.com.path names, or else are one loopback link;
 * its beeper and LEDs log. A run binds it as the service (StartRunner); device info comes from
 * Build.MODEL and the property dx8000.sn.
 */
package com.usdk.apiservice;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.usdk.apiservice.aidl.UDeviceService;
import com.usdk.apiservice.aidl.data.ApduResponse;
import com.usdk.apiservice.aidl.data.BytesValue;
import com.usdk.apiservice.aidl.data.IntValue;
import com.usdk.apiservice.aidl.device.DeviceInfo;
import com.usdk.apiservice.aidl.device.UDeviceManager;
import com.usdk.apiservice.aidl.icreader.OnInsertListener;
import com.usdk.apiservice.aidl.icreader.UICCpuReader;
import com.usdk.apiservice.aidl.magreader.OnSwipeListener;
import com.usdk.apiservice.aidl.magreader.UMagReader;
import com.usdk.apiservice.aidl.pinpad.KAPId;
import com.usdk.apiservice.aidl.pinpad.UPinpad;
import com.usdk.apiservice.aidl.rfreader.OnPassListener;
import com.usdk.apiservice.aidl.rfreader.URFReader;
import com.usdk.apiservice.aidl.serialport.USerialPort;
import com.usdk.apiservice.aidl.vectorprinter.OnPrintListener;
import com.usdk.apiservice.aidl.vectorprinter.UVectorPrinter;
import com.xinguodu.ddiinterface.VirtualCard;
import com.xinguodu.ddiinterface.SerialLine;
import com.xinguodu.ddiinterface.VirtualInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each getter returns a new anonymous handle over shared static state. Cards and swipes come from
 * the VirtualInput fields, and startPrint appends each job to the printed list under the class
 * lock. Card searches run on new threads that poll every 50 ms.
 */
public class VirtualUsdkService extends UDeviceService.Stub {
    private static final long POLL_MS = 50;

    public static final VirtualInput input = new VirtualInput("dx8000");
    private static final List<String> printed = new ArrayList<>();

    /** The texts printed so far. */
    public static synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }

    @Override
    public void register(boolean useEpp) {
    }

    @Override
    public UDeviceManager getDeviceManager() {
        return new UDeviceManager() {
            @Override
            public DeviceInfo getDeviceInfo() {
                return new DeviceInfo(Build.MODEL, System.getProperty("dx8000.sn", "DXSIM0000001"), "1.0",
                        System.getProperty("os.version"), Build.VERSION.RELEASE);
            }

            @Override
            public void updateSystemDatetime(String dateTime) {
                System.out.println("[dx8000] date and time set: " + dateTime);
            }
        };
    }

    @Override
    public com.usdk.apiservice.aidl.beeper.UBeeper getBeeper() {
        return milliseconds -> System.out.println("[dx8000] beep " + milliseconds + " ms");
    }

    @Override
    public com.usdk.apiservice.aidl.led.ULed getLed(String rfDeviceName) {
        return new com.usdk.apiservice.aidl.led.ULed() {
            @Override
            public void turnOn(int light) {
                System.out.println("[dx8000] LED " + light + " on");
            }

            @Override
            public void turnOff(int light) {
                System.out.println("[dx8000] LED " + light + " off");
            }
        };
    }

    @Override
    public UVectorPrinter getVectorPrinter() {
        return new UVectorPrinter() {
            private final List<String> job = new ArrayList<>();
            private final Binder binder = new Binder();

            @Override
            public IBinder asBinder() {
                return binder;
            }

            @Override
            public void init(Bundle config) {
            }

            @Override
            public void addText(Bundle format, String text) {
                job.add(text);
            }

            @Override
            public void addImage(Bundle format, Bitmap image) {
                job.add("[image " + image.getWidth() + "x" + image.getHeight() + "]");
            }

            @Override
            public void startPrint(OnPrintListener listener) throws RemoteException {
                listener.onStart();
                synchronized (VirtualUsdkService.class) {
                    for (String text : job) {
                        printed.add(text);
                        System.out.println("[dx8000] print: " + text);
                    }
                }
                job.clear();
                listener.onFinish();
            }

            @Override
            public int getStatus() {
                // Always 0 in this stub, whatever has been printed, unlike a real printer, whose
                // status reports faults such as missing paper.
                return 0;
            }
        };
    }

    @Override
    public UPinpad getPinpad(KAPId kapId, int keySystem, String deviceName) {
        return new UPinpad() {
        };
    }

    @Override
    public UMagReader getMagReader() {
        return new UMagReader() {
            private volatile boolean searching;

            @Override
            public void enableTrack(int track) {
            }

            @Override
            public void disableTrack(int track) {
            }

            @Override
            public void setTrackType(int type) {
            }

            @Override
            public void retainControlChar(boolean retain) {
            }

            @Override
            public void setTrackStatesChecked(boolean checked) {
            }

            @Override
            public void searchCard(int timeout, OnSwipeListener listener) {
                searching = true;
                new Thread(() -> {
                    long deadline = System.currentTimeMillis() + timeout * 1000L;
                    while (searching) {
                        String[] tracks = input.takeSwipe();
                        try {
                            if (tracks != null) {
                                Bundle bundle = new Bundle();
                                bundle.putString("TRACK1", tracks[0] == null ? "" : tracks[0]);
                                bundle.putString("TRACK2", tracks[1] == null ? "" : tracks[1]);
                                bundle.putString("TRACK3", tracks[2] == null ? "" : tracks[2]);
                                listener.onSuccess(bundle);
                                return;
                            }
                            if (System.currentTimeMillis() > deadline) {
                                listener.onTimeout();
                                return;
                            }
                        } catch (RemoteException e) {
                            return;
                        }
                        sleep();
                    }
                }).start();
            }

            @Override
            public void stopSearch() {
                searching = false;
            }
        };
    }

    @Override
    public URFReader getRFReader(String deviceName) {
        return new URFReader() {
            @Override
            public void searchCard(OnPassListener listener) {
                new Thread(() -> {
                    while (input.rfCard == null) {
                        sleep();
                    }
                    try {
                        listener.onCardPass(4);
                    } catch (RemoteException ignored) {
                    }
                }).start();
            }

            @Override
            public boolean isExist() {
                return input.rfCard != null;
            }

            @Override
            public int activate(int cardType, BytesValue ats) {
                if (input.rfCard == null) {
                    return -1;
                }
                ats.setData(input.rfCard.getAtr());
                return 0;
            }

            @Override
            public void deactivate() {
            }

            // Does nothing in this stub, unlike the real reader, where it ends the search: the
            // thread searchCard started keeps polling and still calls onCardPass once a card is
            // presented.
            @Override
            public void stopSearch() {
            }

            @Override
            public ApduResponse exchangeApdu(byte[] apdu) {
                return exchange(input.rfCard, apdu);
            }
        };
    }

    @Override
    public UICCpuReader getICCpuReader() {
        return new UICCpuReader() {
            @Override
            public void searchCard(OnInsertListener listener) {
                new Thread(() -> {
                    while (input.iccCard == null) {
                        sleep();
                    }
                    try {
                        listener.onCardInsert();
                    } catch (RemoteException ignored) {
                    }
                }).start();
            }

            @Override
            public boolean isCardIn() {
                return input.iccCard != null;
            }

            @Override
            public int powerUp(BytesValue atr, IntValue protocol) {
                if (input.iccCard == null) {
                    return -1;
                }
                atr.setData(input.iccCard.getAtr());
                return 0;
            }

            @Override
            public int powerDown() {
                return 0;
            }

            // Does nothing in this stub, so the polling thread searchCard started still calls
            // onCardInsert once a card is inserted, unlike the real reader, where this ends the
            // search.
            @Override
            public void stopSearch() {
            }

            @Override
            public ApduResponse exchangeApdu(byte[] apdu) {
                return exchange(input.iccCard, apdu);
            }
        };
    }

    /** A serial port: a SerialLine to dx8000.com.path, or a loopback. */
    @Override
    public USerialPort getSerialPort(String deviceName) {
        SerialLine line = new SerialLine("dx8000.com.path");
        return new USerialPort() {
            @Override
            public int open() {
                return line.open() ? 0 : -1;
            }

            @Override
            public int init(int baudRate, int parity, int dataBits) {
                // The baud rate, parity and data bits are ignored and 0 is returned, whereas a
                // real port is configured by them.
                return 0;
            }

            @Override
            public int write(byte[] data, int timeout) throws RemoteException {
                try {
                    line.write(data, data.length);
                    return 0;
                } catch (java.io.IOException e) {
                    throw new RemoteException(e.getMessage());
                }
            }

            @Override
            public int readData(int length, BytesValue data, int timeout) throws RemoteException {
                byte[] buffer = new byte[length];
                try {
                    int n = line.read(buffer, length, timeout);
                    data.setData(n > 0 ? Arrays.copyOf(buffer, n) : null);
                    return 0;
                } catch (java.io.IOException e) {
                    throw new RemoteException(e.getMessage());
                }
            }

            @Override
            public int close() {
                line.close();
                return 0;
            }
        };
    }

    private static ApduResponse exchange(VirtualCard card, byte[] apdu) {
        if (card == null) {
            return new ApduResponse(227, null, (byte) 0, (byte) 0);
        }
        byte[] response = card.transmit(apdu);
        return new ApduResponse(0, Arrays.copyOf(response, response.length - 2),
                response[response.length - 2], response[response.length - 1]);
    }

    private static void sleep() {
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
