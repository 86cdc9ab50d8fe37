/*
 * Stand-in for the T1 device service (com.topwise.cloudpos.aidl), which is not available: a plain
 * simulated device behind the service's binders. Its card slot, contactless field and stripe
 * reader take what a run or test presents through VirtualInput (run properties t1.card=icc or rf,
 * t1.swipe, t1.pan, t1.expiry); its printer prints the bitmaps PrintTemplate renders (the lines
 * are logged); its serial ports lead to the device file t1.com.path names, or else are one
 * loopback link; its buzzer and LEDs log. A run binds it as the service (StartRunner); device info
 * comes from the property t1.sn.
 */
package com.topwise.cloudpos.aidl;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.topwise.cloudpos.aidl.magcard.MagCardListener;
import com.topwise.cloudpos.aidl.magcard.TrackData;
import com.topwise.cloudpos.aidl.printer.AidlPrinterListener;
import com.xinguodu.ddiinterface.VirtualCard;
import com.xinguodu.ddiinterface.SerialLine;
import com.xinguodu.ddiinterface.VirtualInput;


public class VirtualTopwiseService extends AidlDeviceService.Stub {
    private static final long POLL_MS = 50;

    public static final VirtualInput input = new VirtualInput("t1");

    @Override
    public IBinder getSystemService() {
        return new com.topwise.cloudpos.aidl.system.AidlSystem.Stub() {
            @Override
            public String getSerialNo() {
                return System.getProperty("t1.sn", "T1SIM0000001");
            }

            @Override
            public String getAndroidKernelVersion() {
                return System.getProperty("os.version");
            }

            @Override
            public String getCurSdkVersion() {
                return String.valueOf(Build.VERSION.SDK_INT);
            }

            // A fixed "1.0" here, whereas the real service reports the device's hardware version.
            @Override
            public String getHardWireVersion() {
                return "1.0";
            }

            // A fixed "1.0" here, whereas the real service reports the security driver's version.
            @Override
            public String getSecurityDriverVersion() {
                return "1.0";
            }
        };
    }

    @Override
    public IBinder getBuzzer() {
        return new com.topwise.cloudpos.aidl.buzzer.AidlBuzzer.Stub() {
            @Override
            public void beep(int mode, int milliseconds) {
                System.out.println("[t1] beep " + mode + " " + milliseconds + " ms");
            }
        };
    }

    @Override
    public IBinder getLed() {
        return new com.topwise.cloudpos.aidl.led.AidlLed.Stub() {
            @Override
            public void setLed(int light, boolean on) {
                System.out.println("[t1] LED " + light + (on ? " on" : " off"));
            }
        };
    }

    @Override
    public IBinder getPrinter() {
        return new com.topwise.cloudpos.aidl.printer.AidlPrinter.Stub() {
            private int images;

            // Only counts the queued images; the bitmap and the alignment are not used, so nothing
            // is drawn.
            @Override
            public void addRuiImage(Bitmap image, int align) {
                images++;
            }

            @Override
            public void printRuiQueue(AidlPrinterListener listener) throws RemoteException {
                System.out.println("[t1] print: " + images + " image(s)");
                images = 0;
                listener.onPrintFinish();
            }

            // Always 0 here, whatever the printer's condition, whereas the real service reports
            // the printer's actual state.
            @Override
            public int getPrinterState() {
                return 0;
            }
        };
    }

    @Override
    public IBinder getMagCardReader() {
        return new com.topwise.cloudpos.aidl.magcard.AidlMagCard.Stub() {
            private volatile boolean searching;

            @Override
            public boolean open() {
                return true;
            }

            @Override
            public void searchCard(int timeout, MagCardListener listener) {
                searching = true;
                new Thread(() -> {
                    long deadline = System.currentTimeMillis() + timeout * 1000L;
                    try {
                        while (searching) {
                            String[] tracks = input.takeSwipe();
                            if (tracks != null) {
                                listener.onSuccess(new TrackData(String.valueOf(tracks[0]), String.valueOf(tracks[1]),
                                        String.valueOf(tracks[2])));
                                return;
                            }
                            if (System.currentTimeMillis() > deadline) {
                                listener.onTimeout();
                                return;
                            }
                            sleep();
                        }
                        listener.onCanceled();
                    } catch (RemoteException ignored) {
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
    public IBinder getInsertCardReader() {
        return new com.topwise.cloudpos.aidl.iccard.AidlICCard.Stub() {
            @Override
            public boolean open() {
                return true;
            }

            @Override
            public void close() {
            }

            @Override
            public boolean isExist() {
                return input.iccCard != null;
            }

            // The reset mode is ignored here; whenever a card is present, its ATR comes back as it
            // is.
            @Override
            public byte[] reset(int mode) {
                return input.iccCard == null ? null : input.iccCard.getAtr();
            }

            @Override
            public byte[] apduComm(byte[] apdu) {
                return transmit(input.iccCard, apdu);
            }
        };
    }

    @Override
    public IBinder getRFIDReader() {
        return new com.topwise.cloudpos.aidl.rfcard.AidlRFCard.Stub() {
            @Override
            public boolean open() {
                return true;
            }

            @Override
            public void close() {
            }

            @Override
            public boolean isExist() {
                return input.rfCard != null;
            }

            // Every card that is present gives 0 here, whereas the real reader reports the kind of
            // card in the field.
            @Override
            public int getCardType() {
                return input.rfCard == null ? -1 : 0;
            }

            @Override
            public byte[] reset(int mode) {
                return input.rfCard == null ? null : input.rfCard.getAtr();
            }

            @Override
            public byte[] apduComm(byte[] apdu) {
                return transmit(input.rfCard, apdu);
            }
        };
    }

    /** A serial port: a SerialLine to t1.com.path, or a loopback. */
    @Override
    public IBinder getSerialPort(int port) {
        SerialLine line = new SerialLine("t1.com.path");
        return new com.topwise.cloudpos.aidl.serialport.AidlSerialport.Stub() {
            @Override
            public boolean open() {
                return line.open();
            }

            @Override
            public void close() {
                line.close();
            }

            // Baud rate, data bits, parity and stop bits are ignored and true is always returned,
            // so the link runs at whatever its device file or loopback gives.
            @Override
            public boolean init(int baudRate, byte dataBits, byte parity, byte stopBits) {
                return true;
            }

            // The timeout is ignored here; the whole array goes to the line in one write.
            @Override
            public void sendData(byte[] data, int timeout) throws RemoteException {
                try {
                    line.write(data, data.length);
                } catch (java.io.IOException e) {
                    throw new RemoteException(e.getMessage());
                }
            }

            /** The next byte that has come, waiting up to 100 ms (the line's poll interval) for it. */
            @Override
            public byte[] readData(int timeout) throws RemoteException {
                byte[] next = new byte[1];
                try {
                    return line.read(next, 1, 100) > 0 ? next : null;
                } catch (java.io.IOException e) {
                    throw new RemoteException(e.getMessage());
                }
            }
        };
    }

    @Override
    public IBinder getDecoder() {
        return new com.topwise.cloudpos.aidl.decoder.AidlDecoderManager.Stub() {
        };
    }

    @Override
    public IBinder getPinPad(int type) {
        return new com.topwise.cloudpos.aidl.pinpad.AidlPinpad.Stub() {
        };
    }

    @Override
    public IBinder getPSAMReader(int type) {
        return new com.topwise.cloudpos.aidl.psam.AidlPsam.Stub() {
        };
    }

    @Override
    public IBinder getCPUCard() {
        return new com.topwise.cloudpos.aidl.cpucard.AidlCPUCard.Stub() {
        };
    }

    @Override
    public IBinder getShellMonitor() {
        return new com.topwise.cloudpos.aidl.shellmonitor.AidlShellMonitor.Stub() {
        };
    }

    @Override
    public IBinder getPedestal() {
        return new com.topwise.cloudpos.aidl.pedestal.AidlPedestal.Stub() {
        };
    }

    @Override
    public IBinder getL2Emv() {
        return new com.topwise.cloudpos.aidl.emv.level2.AidlEmvL2.Stub() {
        };
    }

    @Override
    public IBinder getL2Pure() {
        return new com.topwise.cloudpos.aidl.emv.level2.AidlPure.Stub() {
        };
    }

    @Override
    public IBinder getL2Paypass() {
        return new com.topwise.cloudpos.aidl.emv.level2.AidlPaypass.Stub() {
        };
    }

    @Override
    public IBinder getL2Paywave() {
        return new com.topwise.cloudpos.aidl.emv.level2.AidlPaywave.Stub() {
        };
    }

    @Override
    public IBinder getL2Entry() {
        return new com.topwise.cloudpos.aidl.emv.level2.AidlEntry.Stub() {
        };
    }

    @Override
    public IBinder getL2Amex() {
        return new com.topwise.cloudpos.aidl.emv.level2.AidlAmex.Stub() {
        };
    }

    @Override
    public IBinder getL2Qpboc() {
        return new com.topwise.cloudpos.aidl.emv.level2.AidlQpboc.Stub() {
        };
    }

    @Override
    public IBinder getCameraManager() {
        return new com.topwise.cloudpos.aidl.camera.AidlCameraScanCode.Stub() {
        };
    }

    private static byte[] transmit(VirtualCard card, byte[] apdu) {
        return card == null ? null : card.transmit(apdu);
    }

    private static void sleep() {
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
