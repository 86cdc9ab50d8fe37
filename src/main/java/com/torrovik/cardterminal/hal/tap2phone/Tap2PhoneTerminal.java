/*
 * Terminal for accepting contactless cards on the phone itself, created as a lazily built
 * singleton. init loads the native libraries, stores both preference sets, forces the logging flag
 * off, builds each device component and then reports the result through the callback. The getters
 * return those components, and getSNInternal reads the serial number from an encrypted config
 * file. getPermissions builds the runtime permission list from the running API level.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.torrovik.cardterminal.hal.BaseCardReader;
import com.torrovik.cardterminal.hal.BaseCheckPrinter;
import com.torrovik.cardterminal.hal.BaseCustomerScreen;
import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.cardterminal.hal.BasePinPad;
import com.torrovik.cardterminal.hal.BaseSerial;
import com.torrovik.cardterminal.hal.CustomerScreenEmpty;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.PinPadEmpty;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.tap2phone.cryptodevice.AbstractAndroidCryptoDevice;
import com.torrovik.cardterminal.hal.tap2phone.cryptodevice.CryptoDevice3DES;
import com.torrovik.common.ConfigFiles;
import com.torrovik.common.DecryptingInputStream;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.common.NativeLibraryLoader;
import com.torrovik.common.TerminalPreferences;
import com.sdk.common.AppConstants;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.rkl.CryptoKeyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tap2PhoneTerminal extends AbstractTerminal {
	/**
	 * A shared monitor that serialises creation of the single instance in getInstance.
	 */
	private static final Object lock = new Object();
	private AbstractAndroidCryptoDevice cryptoDevice;
	private Buzzer buzzer;
	private LED led;
	private CardReader cardReader;
	private CheckPrinter checkPrinter;
	private Serial serial;
	private PinPadEmpty pinPad;
	private CustomerScreenEmpty customerScreen;

	public Tap2PhoneTerminal() {
		// The isolated service is set in the constructor, so it exists even before init.
		isolatedService = new IsolatedService();
	}

	public static AbstractTerminal getInstance() {
		// Double-checked: only the first caller that finds no instance takes the lock and creates
		// it, and every later call returns that same object.
		if (ourInstance == null) {
			synchronized (lock) {
				if (ourInstance == null)
					ourInstance = new Tap2PhoneTerminal();
			}
		}
		return ourInstance;
	}

	/**
	 * These component getters return null until init succeeds, because the fields are only
	 * assigned there.
	 */
	@Override
	protected BaseCryptoDevice getCryptoDeviceInternal() {
		return cryptoDevice;
	}

	@Override
	protected BaseBuzzer getBuzzerInternal() {
		return buzzer;
	}

	@Override
	protected BaseCheckPrinter getPrinterInternal() {
		return checkPrinter;
	}

	@Override
	protected BaseCardReader getCardReaderInternal() {
		return cardReader;
	}

	@Override
	protected BaseSerial getSerialInternal() {
		return serial;
	}

	@Override
	protected BaseLED getLEDInternal() {
		return led;
	}

	@Override
	protected String getModelInternal() {
		return "SOFTPOS";
	}

	// The serial number is kept in an encrypted config file; null when the file is missing, "" on read errors.
	@Override
	protected String getSNInternal() {
		InputStream is = null;
		try {
			Context context = StateRouter.getInstance().getGlobalManager().getContextHolder().getContext();
			File directory = new File(context.getFilesDir(), "conffiles");
			File sn = new File(directory, ConfigFiles.ConfigFile.CONF_FILE_VSN.fileName());
			if (!sn.exists())
				return null;
			is = new DecryptingInputStream(new FileInputStream(sn), CryptoKeyManager.getEncrypter().decryptCipher());
			int read = 0;
			int total = 0;
			byte[] bytes = new byte[4096];
			// Decrypted content beyond 4096 bytes overflows this buffer; the exception is caught
			// and the method returns "".
			ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length);
			// The loop stops when read returns 0 or -1 at end of stream.
			while ((read = is.read(bytes)) > 0) {
				total += read;
				byteBuffer.put(bytes, 0, read);
			}
			// Copies exactly total bytes into a new buffer and decodes them with the platform
			// charset; 10 bytes read give a 10-character serial for ASCII data.
			return new String(ByteBuffer.allocate(total).put(byteBuffer.array(), 0, total).array());
		} catch (Exception exc) {
			// Any failure, including decryption, falls through to the final return of "".
			exc.printStackTrace();
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return "";
	}

	@Override
	protected BasePinPad getPinPadInternal() {
		return pinPad;
	}

	@Override
	protected BaseCustomerScreen getCustomerScreenInternal() {
		return customerScreen;
	}

	/**
	 * Setting the date and time and updating software both do nothing on this terminal.
	 */
	@Override
	protected void setDateTimeInternal(Context context, String date, String time) {

	}

	@Override
	protected void updateSoftwareInternal(Context context, File pkg) {

	}


	@Override
	public void init(Context context, TerminalPreferences terminalPreferences, EncryptPreferences encryptPreferences, InitCallback initCallback) {
		try {
			NativeLibraryLoader nativeLibraryLoader = new NativeLibraryLoader();
			// The native libraries load first; an UnsatisfiedLinkError goes to onError without
			// building any component or setting initialized, and other exceptions reach the
			// caller.
			nativeLibraryLoader.load();
			setPreferences(terminalPreferences);
			setEncryptPreferences(encryptPreferences);
			// Logging is switched off on every init, whatever was saved before.
			getPreferences().saveData(context, AppConstants.logEnableKey, "false");

			this.cryptoDevice = new CryptoDevice3DES(context);
			this.cardReader = new CardReader();
			this.checkPrinter = new CheckPrinter();
			this.buzzer = new Buzzer();
			this.led = new LED();
			this.serial = new Serial();
			this.pinPad = new PinPadEmpty();
			this.customerScreen = new CustomerScreenEmpty();
			// initialized is set only after every component is built, just before onSuccess.
			initialized = true;
			initCallback.onSuccess();
		} catch (UnsatisfiedLinkError e) {
			initCallback.onError(e);
		}
	}

	/**
	 * Info is empty, and firmware and vendor are null.
	 */
	@Override
	public String getInfo() {
		return "";
	}

	@Override
	public String getFirmware() {
		return null;
	}

	@Override
	public String getVendor() {
		return null;
	}

	@Override
	public String[] getPermissions() {
		List<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.CAMERA));
		// On API 30 the list has 6 entries (five base plus FOREGROUND_SERVICE), on API 28 it has
		// 8, and on API 27 it has 7.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			permissions.add(Manifest.permission.FOREGROUND_SERVICE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		return permissions.toArray(new String[0]);
	}
}
