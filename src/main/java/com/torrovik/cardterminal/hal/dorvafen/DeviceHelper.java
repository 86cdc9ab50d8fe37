/*
 * Holds one process-wide terminal object and the device handles obtained from its bound device
 * service, all in static fields. initDevices must run first: it stores the terminal and, if the
 * service is already bound, fetches twelve handles through the matching getters; if not, it starts
 * binding and clears the cache. Each getter returns its cached handle when set; otherwise it runs
 * checkState and asks the service directly. checkState and reset work together so that a missing
 * service starts a new bind, drops every cached handle and fails the current call with a
 * RemoteException that callers can retry.
 */
package com.torrovik.cardterminal.hal.dorvafen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.dorvafen.yapi.card.cpu.c_2;
import com.dorvafen.yapi.device.led.a_2;
import com.dorvafen.yapi.device.pinpad.m_2;
import com.dorvafen.yapi.device.printer.d_2;
import com.dorvafen.yapi.device.printer.f_2;
import com.dorvafen.yapi.device.reader.icc.b_2;
import com.dorvafen.yapi.device.serialport.e_2;
import com.dorvafen.yapi.emv.l_2;
import com.dorvafen.yapi.emv.r_2;

public class DeviceHelper {
	/**
	 * The full class name serves as the log tag, e.g.
	 * "com.torrovik.cardterminal.hal.dorvafen.DeviceHelper".
	 */
	private static final String TAG = DeviceHelper.class.getPackage().getName() + "." + DeviceHelper.class.getSimpleName();

	/**
	 * Set only by initDevices, possibly to null. Every other method reads it to reach the device
	 * service, and reset does not touch it.
	 */
	private static DorvafenTerminal dorvafenTerminal = null;
	/**
	 * Cached handles. Only the twelve filled in initDevices are ever assigned; iccCardReader,
	 * serialPortDriver, usbSerialPort and cpuCardHandler stay null, so their getters always go to
	 * the service.
	 */
	private static b_2 iccCardReader = null;
	private static e_2 serialPortDriver = null;
	private static com.dorvafen.yapi.device.serialport.d_2 usbSerialPort = null;
	private static m_2 pinpad = null;
	private static f_2 printer = null;
	private static a_2 ledDriver = null;
	private static d_2 multipleAppPrinter = null;
	private static l_2 emvHandler = null;
	private static com.dorvafen.yapi.card.cpu.b_2 cpuCardHandler = null;
	private static com.dorvafen.yapi.device.reader.mag.b_2 magCardReader = null;
	private static com.dorvafen.yapi.device.beeper.b_2 beeper = null;
	private static com.dorvafen.yapi.device.scanner.a_2 innerScanner = null;
	private static com.dorvafen.yapi.device.logrecorder.a_2 logRecorder = null;
	private static c_2 cpuTypeAHandler = null;
	private static com.dorvafen.yapi.card.emulate.a_2 emulateCardHandler = null;
	private static r_2 emvRupayService = null;

	public DeviceHelper() {}

	@SuppressLint("NewApi")
	public static void initDevices(DorvafenTerminal dorvafenTerminal, Context context) throws RemoteException {
		// Stored before the null check, so passing null clears the terminal and makes checkState
		// and getDeviceService throw. Getters whose handle is still cached from an earlier call
		// keep returning it.
		DeviceHelper.dorvafenTerminal = dorvafenTerminal;

		if (dorvafenTerminal == null) {
			return;
		}

		// The service is not bound yet, so this starts binding, drops any stale handles and
		// returns without fetching anything. Later getter calls fetch the handles once
		// getDeviceService returns non-null.
		if (dorvafenTerminal.getDeviceService() == null) {
			android.util.Log.e(TAG, "bindDeviceService from initDevices");
			dorvafenTerminal.bindDeviceService(context);

			reset();
		} else {
			// Each getter returns its field if it is already set, so calling initDevices again
			// without reset keeps the old handles. A failure part way through leaves the earlier
			// fields filled and the later ones untouched, then rethrows.
			try {
				pinpad = getPinpad(context);
				magCardReader = getMagCardReader(context);
				ledDriver = getLedDriver(context);
				multipleAppPrinter = getMultipleAppPrinter(context);
				beeper = getBeeper(context);
				emvHandler = getEmvHandler(context);
				innerScanner = getInnerScanner(context);
				printer = getPrinter(context);
				logRecorder = getLogRecorder(context);
				emvRupayService = getEmvRupayService(context);
				cpuTypeAHandler = getCpuTypeAHandler(context);
				emulateCardHandler = getEmulateCardHandler(context);
			} catch (RemoteException e) {
				e.printStackTrace();

				throw e;
			}
		}
	}

	/**
	 * Returns the terminal's bound service. If it is not bound, checkState starts a bind and
	 * throws, so a value is returned only when the service was already non-null. A null terminal
	 * also throws.
	 */
	public static com.dorvafen.yapi.engine.b_2 getDeviceService(Context context) throws RemoteException {
		Log.d(TAG, "application:" + dorvafenTerminal);
		
		if(dorvafenTerminal != null) {
			if (dorvafenTerminal.getDeviceService() == null) {
				checkState(context);
			}
			
			return dorvafenTerminal.getDeviceService();
		} else {
			throw new RemoteException("application is null, please try again later.");
		}
	}

	/**
	 * Precondition check used by every getter before it touches the service. A missing service is
	 * not waited for: binding is started, the cached handles are cleared so none survive into the
	 * new binding, and the call still fails, so callers must retry later.
	 */
	public static void checkState(Context context) throws RemoteException {
		if (dorvafenTerminal != null) {
			if (dorvafenTerminal.getDeviceService() == null) {
				android.util.Log.e(TAG, "bindDeviceService from checkState");
				dorvafenTerminal.bindDeviceService(context);

				reset();

				throw new RemoteException("Device service connection failed, please try again later.");
			}
		} else {
			android.util.Log.d(TAG, "============checkState application == null");
			throw new RemoteException("Please restart the application.");
		}
	}
	
	@SuppressLint("NewApi")
	public static m_2 getPinpad(Context context) throws RemoteException {
		// A cache hit skips checkState entirely. On a miss the handle comes straight from the
		// service and is returned without being stored in pinpad; only initDevices fills that
		// field. A RemoteException is replaced by one with a fixed message, so the original cause
		// is not attached. The getters below follow the same pattern.
		if(pinpad == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().S();
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return pinpad;
	}

	@SuppressLint("NewApi")
	public static b_2 getIccCardReader(int slot, Context context) throws RemoteException {
		// Never assigned, so every call runs checkState and asks the service for the reader in the
		// given slot.
		if(iccCardReader == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().r(slot);
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return iccCardReader;
	}

	@SuppressLint("NewApi")
	public static com.dorvafen.yapi.card.cpu.b_2 getCpuCardHandler(b_2 cardReader, Context context) throws RemoteException {
		// Also never cached: every call gets a handler from the service for the given cardReader.
		if(cpuCardHandler == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().b(cardReader);
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return cpuCardHandler;
	}

	@SuppressLint("NewApi")
	public static com.dorvafen.yapi.device.reader.mag.b_2 getMagCardReader(Context context) throws RemoteException {
		if(magCardReader == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().S0();
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return magCardReader;
	}

	@SuppressLint("NewApi")
	public static f_2 getPrinter(Context context) throws RemoteException {
		if(printer == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().m();
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return printer;
	}

	@SuppressLint("NewApi")
	public static a_2 getLedDriver(Context context) throws RemoteException {
		if(ledDriver == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().F();
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return ledDriver;
	}

	@SuppressLint("NewApi")
	public static d_2 getMultipleAppPrinter(Context context) throws RemoteException {
		if(multipleAppPrinter == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().Q2();
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return multipleAppPrinter;
	}

	@SuppressLint("NewApi")
	public static e_2 getSerialPortDriver(int id, Context context) throws RemoteException {
		// Never cached, so each call asks the service for the port with this id.
		if(serialPortDriver == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().n(id);
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return serialPortDriver;
	}

	@SuppressLint("NewApi")
	public static com.dorvafen.yapi.device.serialport.d_2 getUsbSerialPort(String name, Context context) throws RemoteException {
		// Never cached, so each name gets its own lookup. Serial calls this with "/dev/ttyUSB"
		// plus an index from 0 to 19.
		if(usbSerialPort == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().e(name);
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return usbSerialPort;
	}

	@SuppressLint("NewApi")
	public static com.dorvafen.yapi.device.beeper.b_2 getBeeper(Context context) throws RemoteException {
		if(beeper == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().G();
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return beeper;
	}

	@SuppressLint("NewApi")
	public static l_2 getEmvHandler(Context context) throws RemoteException {
		if(emvHandler == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().a0();
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return emvHandler;
	}

	@SuppressLint("NewApi")
	public static r_2 getEmvRupayService(Context context) throws RemoteException {
		if(emvRupayService == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().T1();
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return emvRupayService;
	}

	@SuppressLint("NewApi")
	public static com.dorvafen.yapi.device.scanner.a_2 getInnerScanner(Context context) throws RemoteException {
		if(innerScanner == null) {
			checkState(context);
			
			try {
				return  dorvafenTerminal.getDeviceService().R0();
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return innerScanner;
	}

	@SuppressLint("NewApi")
	public static com.dorvafen.yapi.device.logrecorder.a_2 getLogRecorder(Context context) throws RemoteException {
		if(logRecorder == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().g3();
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return logRecorder;
	}

	@SuppressLint("NewApi")
	public static c_2 getCpuTypeAHandler(Context context) throws RemoteException {
		if(cpuTypeAHandler == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().e3();
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return cpuTypeAHandler;
	}

	@SuppressLint("NewApi")
	public static com.dorvafen.yapi.card.emulate.a_2 getEmulateCardHandler(Context context) throws RemoteException {
		if(emulateCardHandler == null) {
			checkState(context);
			
			try {
				return dorvafenTerminal.getDeviceService().P1();
			} catch (RemoteException e) {
				throw new RemoteException("PinPad service acquisition failed, please try again later.");
			}
		}

		return emulateCardHandler;
	}

	/**
	 * Clears all sixteen cached handles but keeps dorvafenTerminal, so afterwards every getter
	 * goes back through checkState and the service. Both initDevices and checkState call it when
	 * they start a bind.
	 */
	public static void reset() {
		pinpad = null;
		iccCardReader = null;
		cpuCardHandler = null;
		magCardReader = null;
		ledDriver = null;
		multipleAppPrinter = null;
		serialPortDriver = null;
		beeper = null;
		emvHandler = null;
		innerScanner = null;
		logRecorder = null;
		emulateCardHandler = null;
		usbSerialPort = null;
		printer = null;
		cpuTypeAHandler = null;
		emvRupayService = null;
	}
}
