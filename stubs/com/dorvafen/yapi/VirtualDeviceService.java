/*
 * Stand-in for the Dorvafen device service (com.dorvafen.ysdk), which is not available: a plain
 * simulated device behind the service's handles. Its card slot, contactless field and stripe
 * reader take what a run or test presents through VirtualInput (run properties dorvafen.card=icc
 * or rf, dorvafen.swipe, dorvafen.pan, dorvafen.expiry); its printer keeps and logs the lines it
 * prints; its USB serial ports lead to the device file dorvafen.com.path names, or else are one
 * loopback link; its beeper logs; its pin pad computes MACs (3DES CBC-MAC). A run binds it as the
 * service (StartRunner); device info comes from Build.MODEL and the property dorvafen.sn.
 */
package com.dorvafen.yapi;

import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;

import com.dorvafen.yapi.card.cpu.a_2;
import com.dorvafen.yapi.device.printer.c_2;
import com.dorvafen.yapi.device.reader.icc.e_2;
import com.dorvafen.yapi.device.reader.mag.d_2;
import com.dorvafen.yapi.engine.b_2;
import com.xinguodu.ddiinterface.VirtualCard;
import com.xinguodu.ddiinterface.SerialLine;
import com.xinguodu.ddiinterface.VirtualInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class VirtualDeviceService extends b_2.b_3 {
    private static final int ICC_SLOT = 1;
    private static final long POLL_MS = 50;

    public static final VirtualInput input = new VirtualInput("dorvafen");
    private static final List<String> printed = new ArrayList<>();

    /** The lines printed so far. */
    public static synchronized List<String> getPrinted() {
        return new ArrayList<>(printed);
    }

    @Override
    public Bundle w0() {
        Bundle info = new Bundle();
        info.putString("COMMOM_MODEL_EX", Build.MODEL);
        info.putString("sn", System.getProperty("dorvafen.sn", "DFSIM0000001"));
        info.putString("vendor", "dorvafen");
        info.putString("os_ver", Build.VERSION.RELEASE);
        info.putString("service_ver", "1.0");
        info.putString("hardware", "-");
        info.putString("HardwareVer", "1.0");
        return info;
    }

    @Override
    public void b(String dateTime) {
        System.out.println("[dorvafen] date and time set: " + dateTime);
    }

    @Override
    public void a(Bundle params, String login) {
    }

    @Override
    public com.dorvafen.yapi.device.pinpad.m_2 S() {
        return (mode, keyType, algorithm, data, key, out) -> {
            try {
                byte[] key24 = Arrays.copyOf(key, 24);
                if (key.length == 16) {
                    System.arraycopy(key, 0, key24, 16, 8);
                }
                Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
                des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key24, "DESede"), new IvParameterSpec(new byte[8]));
                byte[] mac = des.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
                System.arraycopy(mac, mac.length - 8, out, 0, 8);
                return 0;
            } catch (java.security.GeneralSecurityException e) {
                return -1;
            }
        };
    }

    /** The slot's reader: it searches until a card is there or the search stops. */
    @Override
    public com.dorvafen.yapi.device.reader.icc.b_2 r(int slot) {
        return new Reader(slot);
    }

    private static final class Reader implements com.dorvafen.yapi.device.reader.icc.b_2 {
        final int slot;
        private volatile boolean searching;

        Reader(int slot) {
            this.slot = slot;
        }

        @Override
        public void a(e_2 listener, int timeout, String[] cardTypes) {
            searching = true;
            new Thread(() -> {
                while (searching) {
                    if (card(slot) != null) {
                        searching = false;
                        Bundle info = new Bundle();
                        info.putString("CardType", "CPUCARD");
                        try {
                            listener.onSearchResult(0, info);
                        } catch (RemoteException ignored) {
                        }
                        return;
                    }
                    sleep();
                }
            }).start();
        }

        @Override
        public void c() {
            searching = false;
        }

        @Override
        public boolean c1() {
            return card(slot) != null;
        }
    }

    /** The CPU card in the reader's slot (1 the contact slot, else the contactless field). */
    @Override
    public com.dorvafen.yapi.card.cpu.b_2 b(com.dorvafen.yapi.device.reader.icc.b_2 reader) {
        int slot = ((Reader) reader).slot;
        return new com.dorvafen.yapi.card.cpu.b_2() {
            @Override
            public int b(byte[] atr) {
                VirtualCard card = card(slot);
                if (card == null) {
                    return 0;
                }
                byte[] answer = card.getAtr();
                System.arraycopy(answer, 0, atr, 0, Math.min(answer.length, atr.length));
                return answer.length;
            }

            @Override
            public int a(a_2 apdu) {
                VirtualCard card = card(slot);
                if (card == null) {
                    return -1;
                }
                apdu.response(card.transmit(apdu.command()));
                return 0;
            }

            @Override
            public void v() {
            }
        };
    }

    @Override
    public com.dorvafen.yapi.device.reader.mag.b_2 S0() {
        return new com.dorvafen.yapi.device.reader.mag.b_2() {
            private volatile boolean searching;

            @Override
            public void r(boolean on) {
            }

            @Override
            public void a(d_2 listener, int timeout, Bundle params) {
                searching = true;
                new Thread(() -> {
                    while (searching) {
                        String[] tracks = input.takeSwipe();
                        if (tracks != null) {
                            searching = false;
                            try {
                                listener.onSearchResult(0, new com.dorvafen.yapi.device.reader.mag.a_2(tracks[0], tracks[1], tracks[2]));
                            } catch (RemoteException ignored) {
                            }
                            return;
                        }
                        sleep();
                    }
                }).start();
            }

            @Override
            public void c() {
                searching = false;
            }
        };
    }

    @Override
    public com.dorvafen.yapi.device.printer.f_2 m() {
        return () -> 0;
    }

    @Override
    public com.dorvafen.yapi.device.led.a_2 F() {
        return new com.dorvafen.yapi.device.led.a_2() {
        };
    }

    @Override
    public com.dorvafen.yapi.device.printer.d_2 Q2() {
        return (lines, listener, config) -> {
            synchronized (VirtualDeviceService.class) {
                for (c_2 line : lines) {
                    printed.add(line.toString());
                    System.out.println("[dorvafen] print: " + line);
                }
            }
            listener.onPrintResult(0);
        };
    }

    @Override
    public com.dorvafen.yapi.device.serialport.e_2 n(int id) {
        return new com.dorvafen.yapi.device.serialport.e_2() {
        };
    }

    /** A USB serial port: a SerialLine to dorvafen.com.path, or a loopback. */
    @Override
    public com.dorvafen.yapi.device.serialport.d_2 e(String name) {
        SerialLine line = new SerialLine("dorvafen.com.path");
        return new com.dorvafen.yapi.device.serialport.d_2() {
            @Override
            public int P0() {
                return 0;
            }

            @Override
            public int d(int baudRate, int dataBits, int stopBits, int parity) {
                return line.open() ? 0 : -1;
            }

            @Override
            public int b(byte[] data, int length, long timeout) throws RemoteException {
                try {
                    line.write(data, length);
                    return 0;
                } catch (java.io.IOException e) {
                    throw new RemoteException(e.getMessage());
                }
            }

            @Override
            public int c(byte[] buffer, int length, long timeout) throws RemoteException {
                try {
                    return line.read(buffer, length, timeout);
                } catch (java.io.IOException e) {
                    throw new RemoteException(e.getMessage());
                }
            }

            @Override
            public void close() {
                line.close();
            }
        };
    }

    @Override
    public com.dorvafen.yapi.device.beeper.b_2 G() {
        return tone -> System.out.println("[dorvafen] beep " + tone);
    }

    @Override
    public com.dorvafen.yapi.emv.l_2 a0() {
        return new com.dorvafen.yapi.emv.l_2() {
        };
    }

    @Override
    public com.dorvafen.yapi.emv.r_2 T1() {
        return new com.dorvafen.yapi.emv.r_2() {
        };
    }

    @Override
    public com.dorvafen.yapi.device.scanner.a_2 R0() {
        return new com.dorvafen.yapi.device.scanner.a_2() {
        };
    }

    @Override
    public com.dorvafen.yapi.device.logrecorder.a_2 g3() {
        return new com.dorvafen.yapi.device.logrecorder.a_2() {
        };
    }

    @Override
    public com.dorvafen.yapi.card.cpu.c_2 e3() {
        return new com.dorvafen.yapi.card.cpu.c_2() {
        };
    }

    @Override
    public com.dorvafen.yapi.card.emulate.a_2 P1() {
        return new com.dorvafen.yapi.card.emulate.a_2() {
        };
    }

    private static VirtualCard card(int slot) {
        return slot == ICC_SLOT ? input.iccCard : input.rfCard;
    }

    private static void sleep() {
        try {
            Thread.sleep(POLL_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
