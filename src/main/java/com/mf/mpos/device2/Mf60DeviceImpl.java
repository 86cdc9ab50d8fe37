/*
 * Implements IMposDevice as a process-wide singleton that hands each request to DeviceCardOps
 * through a LongTaskRunner. A ResultCallback then maps the outcome onto the caller's listener, so
 * blocking device work runs in the runner and this class only picks onSuccess or onError. The name
 * and MAC given to connect are remembered for fetchDeviceInfo. Two PinpadController.DeviceListener
 * instances are swapped into the controller's static deviceListener field, so unplug events reach
 * a DeviceLoseListener except while close runs.
 */
package com.mf.mpos.device2;

import android.content.Context;
import android.util.Log;

import com.cnepay.cnepayinterfacelib.CalculateMacListener;
import com.cnepay.cnepayinterfacelib.CallbackPBOCData;
import com.cnepay.cnepayinterfacelib.CardInfo;
import com.cnepay.cnepayinterfacelib.CloseDeviceListener;
import com.cnepay.cnepayinterfacelib.ConnectDeviceListener;
import com.cnepay.cnepayinterfacelib.DeviceLoseListener;
import com.cnepay.cnepayinterfacelib.DisplayLineBean;
import com.cnepay.cnepayinterfacelib.DisplayLinesListener;
import com.cnepay.cnepayinterfacelib.FetchDevInfo;
import com.cnepay.cnepayinterfacelib.FetchDevInfoListener;
import com.cnepay.cnepayinterfacelib.IMposDevice;
import com.cnepay.cnepayinterfacelib.InputPinBean;
import com.cnepay.cnepayinterfacelib.InputPinListener;
import com.cnepay.cnepayinterfacelib.NotifyPBOCData;
import com.cnepay.cnepayinterfacelib.OnLineICProcessListener;
import com.cnepay.cnepayinterfacelib.PbocStopListener;
import com.cnepay.cnepayinterfacelib.ReadCipherListener;
import com.cnepay.cnepayinterfacelib.ReadICListener;
import com.cnepay.cnepayinterfacelib.SwipeCardBean;
import com.cnepay.cnepayinterfacelib.UpdateICPublicKeyListener;
import com.cnepay.cnepayinterfacelib.UpdateWorkingKeyListener;
import com.cnepay.cnepayinterfacelib.WaitCardListener;
import com.cnepay.cnepayinterfacelib.WorkKeyData;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.result.StatusInfo;
import com.mf.mpos.pub.result.MacKeyResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.async.LongTaskRunner;
import com.mf.mpos.async.ResultCallback;

public class Mf60DeviceImpl implements IMposDevice {
	private Context context;
	private static Mf60DeviceImpl instance = null;
	private final LongTaskRunner executor;
	private final DeviceCardOps ops;
	private static final String logTag = "MF60DeviceImpl";
	private String deviceName = "";
	private String macAddress = "";
	private SwipeCardBean swipeCard = null;

	private Mf60DeviceImpl(Context context) {
		this.context = context;

		ops = new DeviceCardOps(context);
		executor = new LongTaskRunner(ops, this.context);

	}

	/**
	 * Only the first call creates the instance, so a Context passed to any later call is ignored.
	 */
	public static Mf60DeviceImpl getInstance(Context context) {
		if (instance == null) {
			instance = new Mf60DeviceImpl(context);
		}
		return instance;
	}

	@Override
	public void openBluetooth(Context context) {
		// Initialises the controller with the Context stored at construction, not the one passed
		// in.
		PinpadController.init(this.context, PosConstants.CommType.BLUETOOTH,
				28);
	}

	/**
	 * Only logs plug events; close installs it so disconnect events are not reported as device
	 * loss.
	 */
	PinpadController.DeviceListener pluginListener = new PinpadController.DeviceListener() {
		public void onPlugin(String deviceName) {
			Log.i(logTag, "listener device_Plugin " + deviceName);
		}

		public void onPlugout(String deviceName) {
			Log.i(logTag, "listener device_Plugout " + deviceName);
		}
	};

	/**
	 * The name and MAC are stored before the request so fetchDeviceInfo can report them. The
	 * callback treats the result as a StatusInfo, the type DeviceCardOps.queryDevice returns, and
	 * reports openFail with code 0 when connected is false.
	 */
	@Override
	public void connect(String name, String macAddress,
			final ConnectDeviceListener listener) {
		this.deviceName = name;
		this.macAddress = macAddress;
		executor.submit(name, macAddress, new ResultCallback() {
			@Override
			public void onResult(Object data) {
				StatusInfo si = (StatusInfo) data;
				if (si.connected) {
					listener.openSucc();
				} else {
					listener.openFail(0, "connect error");
				}
			}
		});
	}

	@Override
	public void fetchDeviceInfo(final FetchDevInfoListener listener) {
		// The serial number becomes the KSN, while the MAC and name come from the last connect
		// call and are empty strings before any connect. On error, the CommError ordinal is the
		// error code.
		executor.submit(ops::getDeviceInfo, new ResultCallback() {
			@Override
			public void onResult(Object data) {
				TerminalInfoResult result = (TerminalInfoResult) data;
				PosConstants.CommError res = result.error;
				if (PosConstants.CommError.NOERROR == res) {
					FetchDevInfo info = new FetchDevInfo();

					info.ksn = result.serialNo;
					info.hardwareVer = result.hardwareVersion;
					info.mac = macAddress;
					info.name = deviceName;
					info.deviceType = "MF60";
					info.deviceModel = "MF60";
					listener.onSuccess(info);
				} else {
					listener.onFailed(res.ordinal(), "getDeviceInfo error");
				}
			}
		});
	}

	/**
	 * Each key part is a separate call with its own callback. Success requires both NOERROR and
	 * the device's success flag; either failure reports the CommError ordinal.
	 */
	@Override
	public void updateWorkingKey(WorkKeyData workKeyData,
			final UpdateWorkingKeyListener listener) {
		executor.submit(workKeyData, new ResultCallback() {
			@Override
			public void onResult(Object data) {
				MacKeyResult macKeyResult = (MacKeyResult) data;
				// key parts that only get stored come back as null
				if (null == macKeyResult) {
					listener.onSuccess();
					return;
				}
				macKeyResult.error.toDisplayName();

				if (macKeyResult.error
						.equals(PosConstants.CommError.NOERROR)) {
					if (macKeyResult.success) {
						listener.onSuccess();
					} else {
						listener.onError(macKeyResult.error.ordinal(),
								"updateWorkingKey error");
					}
				} else {
					listener.onError(macKeyResult.error.ordinal(),
							"updateWorkingKey error");
				}
			}
		});
	}

	/**
	 * Any false result from loadAids, whether from the clear or from an add, becomes error -1, so
	 * the listener cannot tell which step failed.
	 */
	@Override
	public void updateAid(String[] aids, final UpdateICPublicKeyListener listener) {
		executor.submit(() -> ops.loadAids(aids), new ResultCallback() {
			@Override
			public void onResult(Object data) {
				boolean ret = (Boolean) data;
				if (ret) {
					listener.onSuccess();
				} else {
					listener.onError(-1, "updateAid");
				}
			}
		});
	}

	/**
	 * Maps the RID load result to the listener the same way as updateAid.
	 */
	@Override
	public void updateRid(String[] rids, final UpdateICPublicKeyListener listener) {
		executor.submit(() -> ops.loadRids(rids), new ResultCallback() {
			@Override
			public void onResult(Object data) {
				boolean ret = (Boolean) data;
				if (ret) {
					listener.onSuccess();
				} else {
					listener.onError(-1, "updateRid");
				}
			}
		});
	}

	/**
	 * The integer result follows DeviceCardOps.startCardWait's codes. 1, 0 and -2 reach onSuccess
	 * as the card type, while -999 and -998 become errors -1 and -2.
	 */
	@Override
	public void waitForCard(SwipeCardBean swipBean,
			final WaitCardListener listener) {
		this.swipeCard = swipBean;
		executor.submit(swipBean, new ResultCallback() {
			@Override
			public void onResult(Object data) {
				final int cardType = ((Integer) data).intValue();
				// -999: search failed, -998: unsupported card type
				if (cardType == -999)
					listener.onError(-1, "startWaitingCard error");
				else if (cardType == -998)
					listener.onError(-2, "cardType error");
				else
					listener.onSuccess(cardType);
			}
		});
	}

	/**
	 * The sale read takes its amount from the SwipeCardBean stored in DeviceCardOps by an earlier
	 * card wait.
	 */
	@Override
	public void readIcCard(final ReadICListener listener) {
		executor.submit(ops::readSaleCardInfo, new ResultCallback() {
			@Override
			public void onResult(Object data) {
				CardInfo cardInfo = (CardInfo) data;
				if (null != cardInfo) {
					listener.onSuccess(cardInfo);
				} else {
					listener.onError(-1, "startPBOCReadICData error");
				}
			}
		});
	}

	/**
	 * A null CardInfo here means a communication error, and the listener gets the same error text
	 * as readIcCard.
	 */
	@Override
	public void readCipher(final ReadCipherListener listener) {
		executor.submit(ops::readCombinedCardInfo, new ResultCallback() {
			@Override
			public void onResult(Object data) {
				CardInfo cardInfo = (CardInfo) data;
				if (null != cardInfo) {
					listener.onSuccess(cardInfo);
				} else {
					listener.onError(-1, "startPBOCReadICData error");
				}
			}
		});
	}

	/**
	 * A null CardInfo covers both a communication failure and a PIN result other than OK.
	 */
	@Override
	public void inputPin(InputPinBean inputPinBean,
			final InputPinListener listener) {
		executor.submit(inputPinBean, new ResultCallback() {
			@Override
			public void onResult(Object data) {
				CardInfo cardInfo = (CardInfo) data;
				if (null != cardInfo) {
					listener.onSuccess(cardInfo);
				} else {
					listener.onError(-1, "inputPin error");
				}
			}
		});
	}

	/**
	 * The callback expects the raw MAC bytes or null, matching what calculateMacData returns.
	 */
	@Override
	public void calculateMac(String data, final CalculateMacListener listener) {
		executor.submit(data, new ResultCallback() {
			@Override
			public void onResult(Object data) {
				byte[] mac = (byte[]) data;
				if (null != mac) {
					listener.onSuccess(mac);
				} else {
					listener.onError(-1, "calculateMac error");
				}
			}
		});
	}

	/**
	 * Success delivers an empty NotifyPBOCData, and any failure is reported as -1.
	 */
	@Override
	public void onlineIcProcess(CallbackPBOCData callbackPBOCData,
			final OnLineICProcessListener listener) {
		executor.submit(callbackPBOCData, new ResultCallback() {
			@Override
			public void onResult(Object data) {
				NotifyPBOCData notifyPBOCData = (NotifyPBOCData) data;
				if (null != notifyPBOCData) {
					listener.onSuccess(notifyPBOCData);
				} else {
					listener.onEorror(-1, "onLineICProcess error");
				}
			}
		});
	}

	/**
	 * Reports success immediately without touching the device.
	 */
	@Override
	public void displayLines(DisplayLineBean displayLineBean,
			DisplayLinesListener t) {
		t.success();

	}

	/**
	 * While disconnectPos runs, plug-out events are only logged and do not call
	 * deviceLoseListener. statusListener is installed afterwards even if none was set before.
	 * Success is reported without checking the disconnect result.
	 */
	@Override
	public void close(CloseDeviceListener t) {
		PinpadController.deviceListener = pluginListener;
		PinpadController.disconnectPos();
		t.onSuccess();
		PinpadController.deviceListener = statusListener;
	}

	/**
	 * Cancellation runs through the runner, and the listener is told success whatever the device
	 * returns.
	 */
	@Override
	public void stopPboc(final PbocStopListener t) {

		executor.submit(() -> {
			ops.cancelOperation();
			return null;
		}, new ResultCallback() {
			@Override
			public void onResult(Object data) {
				t.success();
			}
		});

	}

	/**
	 * Cancels communication directly rather than through the runner, then shuts the runner down.
	 */
	@Override
	public void release() {
		PinpadController.cancelComm();
		executor.shutdown();
	}

	DeviceLoseListener	deviceLoseListener = null;
	
	/**
	 * Installing statusListener makes unplug events call t.deviceLose; passing null keeps the
	 * logging but stops the notification.
	 */
	@Override
	public void setDeviceLoseListener(DeviceLoseListener t) {
		deviceLoseListener = t;
		PinpadController.deviceListener = statusListener;
	}

	PinpadController.DeviceListener statusListener = new PinpadController.DeviceListener() {
		public void onPlugin(String deviceName) {
			Log.i(logTag, "deviceStatusObserverlistener device_Plugin " + deviceName);
		}

		public void onPlugout(String deviceName) {
			Log.i(logTag, "deviceStatusObserverlistener device_Plugout " + deviceName);
			if( deviceLoseListener != null ){
				deviceLoseListener.deviceLose();
				return;
			}
		}
	};

	/**
	 * Unlike release, does not cancel communication or stop the runner before destroying the
	 * controller.
	 */
	@Override
	public void stopDevice() {
		PinpadController.destroy();
	}

	@Override
	public void setLogEnabled(boolean enable) {
		PinpadController.setDebug(enable);
	}

}
