/*
 * Provides the terminal singleton for this device family. init creates the device engine and wraps
 * its pin pad, printer, card reader, beeper and LED in this package's adapters. It also adds a
 * serial adapter and empty pin pad and customer screen objects. The protected getters hand these
 * to the abstract base. The remaining methods read system info from the engine, set the clock,
 * install software packages and describe serial ports. Every method that uses deviceEngine needs
 * init to have created it first.
 */
package com.torrovik.cardterminal.hal.n5;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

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
import com.torrovik.cardterminal.hal.PreferencesConstants;
import com.torrovik.cardterminal.hal.TamperStatus;
import com.torrovik.cardterminal.hal.cryptodevice.BaseCryptoDevice;
import com.torrovik.cardterminal.hal.n5.cryptodevice.CryptoDevice;
import com.torrovik.common.EncryptPreferences;
import com.torrovik.common.TerminalPreferences;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.dorvovan.oaf.apiv3.DeviceEngine;
import com.dorvovan.oaf.apiv3.DeviceEngineFactory;
import com.dorvovan.oaf.apiv3.device.beeper.Beeper;
import com.dorvovan.oaf.apiv3.device.led.LedDevice;
import com.dorvovan.oaf.apiv3.device.pinpad.KeySource;
import com.dorvovan.oaf.apiv3.device.pinpad.PinPad;
import com.dorvovan.oaf.apiv3.device.printer.PrinterDevice;
import com.dorvovan.oaf.apiv3.device.reader.CardReaderDevice;
import com.sdk.R;
import com.sdk.common.utils.ByteArrayUtils;
import com.sdk.common.utils.database.preferences.PreferenceReader;

import java.io.File;
import java.io.IOException;

public class N5Terminal extends AbstractTerminal implements TamperStatus
{
  /**
   * Lock for the lazy creation in getInstance.
   */
  private static final Object mutex = new Object();

  private CheckPrinter printer;
  private CryptoDevice cryptoDevice;
  private CardReader cardReader;
  private Serial serial;
  private Buzzer buzzer;
  private LED led;
  private PinPadEmpty pinPad;
  private CustomerScreenEmpty customerScreen;

  private DeviceEngine deviceEngine;
  private final BaseSerial.PortType portType = BaseSerial.PortType.RS232;

  /**
   * Double-checked creation: the field is read without the lock and checked again inside it, so
   * concurrent first calls create only one instance.
   */
  public static AbstractTerminal getInstance()
  {
    AbstractTerminal result = ourInstance;
    if (result == null)
    {
      synchronized (mutex)
      {
        result = ourInstance;
        if (result == null)
          ourInstance = result = new N5Terminal();
      }
    }

    return result;
  }

  /**
   * Preferences are stored before the device engine is created, so they are set even when init
   * fails. A null engine, any Exception or an UnsatisfiedLinkError goes to onError and leaves
   * initialized unchanged. The pin pad key source is set to internal before the crypto device
   * wraps the pin pad. The printer is initialized before it is wrapped.
   */
  @Override
  public void init(Context context, TerminalPreferences preferences, EncryptPreferences keyStore, InitCallback callback)
  {
    setPreferences(preferences);
    setEncryptPreferences(keyStore);
    try
    {
      deviceEngine = DeviceEngineFactory.create(context);
      if (deviceEngine == null)
      {
        Logger.instance().e(TAG, "DeviceEngine is null");
        callback.onError(new Exception("DeviceEngine is null"));
        return;
      }

      PinPad pinpadDevice = deviceEngine.getPinPad();
      pinpadDevice.setKeySource(KeySource.INTERNAL);
      cryptoDevice = new CryptoDevice(pinpadDevice, preferences, context);
      PrinterDevice printerDevice = deviceEngine.getPrinter();
      printerDevice.init();
      CardReaderDevice cardReaderDevice = deviceEngine.getCardReader();
      printer = new CheckPrinter(printerDevice);
      cardReader = new CardReader(cardReaderDevice, deviceEngine);
      Beeper beeper = deviceEngine.getBeeper();
      buzzer = new Buzzer(beeper);
      LedDevice ledDevice = deviceEngine.getLed();
      led = new LED(ledDevice);
      serial = new Serial(context);
      pinPad = new PinPadEmpty();
      customerScreen = new CustomerScreenEmpty();
      // Set only after every adapter exists, just before the success callback.
      initialized = true;
      callback.onSuccess();
    }
    catch (Exception | UnsatisfiedLinkError e)
    {
      Logger.instance().e(TAG, Log.getStackTraceString(e));
      callback.onError(e);
    }
  }

  @Override
  public String getFirmware()
  {
    // Like the other system info getters, this fails if init did not create the engine.
    return deviceEngine.getSystemInfo().getFirmwareVersion();
  }

  @Override
  public String getVendor()
  {
    return deviceEngine.getSystemInfo().getVendor();
  }

  @Override
  protected void setDateTimeInternal(Context context, String date, String time)
  {
    // Each string must have exactly 6 characters, and anything else is silently ignored.
    if(date == null || time == null || date.length()!= 6 || time.length() != 6)
    {
      return;
    }
    // Prefixes "20" to the date and appends the time, so two 6-character strings become one
    // 14-character string for the engine.
    date = "20" + date;
    time = date + time;
    deviceEngine.setDateTime(time);
  }

  @Override
  protected void updateSoftwareInternal(Context context, File softwarePath)
  {
    // A null or missing file is ignored.
    if(softwarePath == null || !softwarePath.exists())
      return;
    try
    {
      Intent intent = new Intent(Intent.ACTION_VIEW);

      // The package is moved to external storage first. The install stops quietly if the moved
      // file does not exist.
      File dest = FilesUtils.moveFile(softwarePath, FilesUtils.getExternalStorageDirectory());
      if(!dest.exists())
      {
        return;
      }

      // The file is exposed through a provider URI with the package archive MIME type. The
      // read-grant flag lets the receiving activity open that URI. FLAG_ACTIVITY_NEW_TASK is
      // needed when the context is not an activity.
      intent.setDataAndType(AbstractTerminal.getInstance().getUriFromFileProvider(context, dest), "application/vnd.android.package-archive");
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      context.startActivity(intent);
    }
    catch (IOException e)
    {
      // Move failures are only logged, and the caller gets no error.
      Log.i(TAG, "IOException = " + Log.getStackTraceString(e));
    }
  }

  @Override
  public String[] getPermissions()
  {
    // Requests no runtime permissions.
    return new String[0];
  }

  @Override
  public String getTamperMessage()
  {
    return "-";
  }

  /**
   * These getters return null until init succeeds.
   */
  @Override
  protected BaseBuzzer getBuzzerInternal()
  {
    return buzzer;
  }

  @Override
  protected BaseLED getLEDInternal()
  {
    return led;
  }

  @Override
  protected BaseCryptoDevice getCryptoDeviceInternal()
  {
    return cryptoDevice;
  }

  @Override
  protected BaseCheckPrinter getPrinterInternal()
  {
    return printer;
  }

  @Override
  protected BaseCardReader getCardReaderInternal()
  {
    return cardReader;
  }

  @Override
  protected BaseSerial getSerialInternal()
  {
    return serial;
  }

  @Override
  protected BasePinPad getPinPadInternal()
  {
    return pinPad;
  }

  @Override
  protected BaseCustomerScreen getCustomerScreenInternal()
  {
    return customerScreen;
  }

  @Override
  protected String getModelInternal()
  {
    // Matches "UN20" and "N86" without regard to case and reports any other model as "N5".
    return deviceEngine.getSystemInfo().getModel().equalsIgnoreCase("UN20") ? "UN20" :
        deviceEngine.getSystemInfo().getModel().equalsIgnoreCase("N86") ? "N86" : "N5";
  }

  @Override
  protected String getSNInternal()
  {
    return deviceEngine.getSystemInfo().getSerialNumber();
  }

  @Override
  public String[] getPortsNames(Context context)
  {
    // Port names and their hints come from two resource arrays.
    return context.getResources().getStringArray(R.array.n5_array_ports);
  }

  @Override
  public String[] getPortsDescriptions(Context context)
  {
    return context.getResources().getStringArray(R.array.n5_array_ports_hint);
  }

  @Override
  public BaseSerial.Port getDukptSerialPort(Context context)
  {
    // Falls back to "/dev/ttyUSB1" when the setting is absent. The name is split into the port
    // path and the port number.
    String portName = PreferenceReader.getString(context, PreferencesConstants.SETTING_DUKPT_PORT,"/dev/ttyUSB1");
    // Always uses the RS232 port type held in portType.
    return new BaseSerial.Port(portType, ByteArrayUtils.getPortPath(portName), ByteArrayUtils.getPortNumber(portName));
  }

  @Override
  public String getInfo()
  {

    // Builds six labelled lines from engine system info and the tamper message, which is always
    // "-".
    return "Firmware: " + deviceEngine.getSystemInfo().getFirmwareVersion() + "\n" +
        "Kernel  : " + deviceEngine.getSystemInfo().getKernelVersion() + "\n" +
        "OS      : " + deviceEngine.getSystemInfo().getOsVersion()+ "\n" +
        "SDK     : " + deviceEngine.getSystemInfo().getSdkVersion()+ "\n" +
        "Vendor  : " + deviceEngine.getSystemInfo().getVendor() + "\n" +
        "Tamper  : " + getTamperMessage();
  }

}
