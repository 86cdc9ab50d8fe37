/*
 * Adapts a Bluetooth card-reader SDK to the PosManager interface. Each public method calls a
 * helper in the inner PosOperations class, which works through PinpadController or sends raw
 * commands with MessageComm. The outer method then forwards a success to the shared static
 * delegate, while helpers report failures as numbered error codes. A broadcast receiver registered
 * at construction relays discovered devices to the delegate and restarts discovery when the
 * adapter reaches STATE_ON during a search. Device-found callbacks and the discovery timeout run
 * through a main-looper handler; the other calls run on the caller's thread.
 */
package com.mf.mpos.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.async.LongTaskRunner;
import com.mf.mpos.pub.ByteInput;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PinpadController.DeviceListener;
import com.mf.mpos.pub.PosConstants.AidOperation;
import com.mf.mpos.pub.PosConstants.CardAuthResult;
import com.mf.mpos.pub.PosConstants.CommError;
import com.mf.mpos.pub.PosConstants.CommType;
import com.mf.mpos.pub.PosConstants.FunctionType;
import com.mf.mpos.pub.PosConstants.KeyIndex;
import com.mf.mpos.pub.PosConstants.MainKeyFormat;
import com.mf.mpos.pub.PosConstants.MainKeyLevel;
import com.mf.mpos.pub.PosConstants.MacAlgorithm;
import com.mf.mpos.pub.PosConstants.MacMode;
import com.mf.mpos.pub.PosConstants.ResultCode;
import com.mf.mpos.pub.PosConstants.RidOperation;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.BaseResult;
import com.mf.mpos.pub.result.CardAuthResponse;
import com.mf.mpos.pub.result.KeyLoadResult;
import com.mf.mpos.pub.result.MacKeyResult;
import com.mf.mpos.pub.result.MacResult;
import com.mf.mpos.pub.result.DeviceDataResult;
import com.mf.mpos.pub.result.PinResult;
import com.mf.mpos.pub.result.SnDataResult;
import com.mf.mpos.pub.result.SwipeResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.pub.result.UpdateResult;
import com.mf.mpos.util.HexUtil;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;
import com.zfzf.depend.PosManager;
import com.zfzf.depend.PosManagerDelegate;
import com.zfzf.depend.entity.CardInfoEntity;
import com.zfzf.depend.entity.CardReadEntity;
import com.zfzf.depend.entity.DeviceInfoEntity;
import com.zfzf.depend.entity.EMVOnlineData;
import com.zfzf.depend.entity.InputInfoEntity;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * 通过蓝牙连接 POS 设备的 PosManager 实现
 */
public class BluetoothPosManager implements PosManager {
	public static final String TAG = "MFPosManager";

	/**
	 * Lazily created singleton; only getInstance assigns it, the public constructor does not.
	 */
	public static BluetoothPosManager instance = null;
	/**
	 * Static so the plug-out listener and the inner classes reach the delegate most recently
	 * passed in; both the constructor and getInstance overwrite it.
	 */
	private static PosManagerDelegate delegate = null;

	private final Context context;
	private final LongTaskRunner transport;
	private final PosOperations operations;
	private DeviceReceiver receiver;
	/**
	 * Written by searchDevices and stopDiscovery and read by the receiver; volatile so the
	 * receiver sees the latest value whichever thread wrote it.
	 */
	private volatile boolean searching;

	/**
	 * Creates the instance on the first call only; later calls keep the first context but replace
	 * the delegate, so callbacks go to the latest caller.
	 */
	public static BluetoothPosManager getInstance(Context context,
			PosManagerDelegate delegate) {
		if (instance == null) {
			instance = new BluetoothPosManager(context, delegate);
		}
		BluetoothPosManager.delegate = delegate;
		return instance;
	}

	/**
	 * Bound to the main looper; carries the discovery timeout and the scan-result callbacks.
	 */
	private Handler handler = null;

	/**
	 * PinpadController.init runs first so the SDK is set up before the listener and any later call
	 * use it. Two separate PosOperations objects are created: one goes to the LongTaskRunner, and
	 * the other is kept in operations for the direct calls below.
	 */
	public BluetoothPosManager(Context context, final PosManagerDelegate delegate) {
		super();
		// 设置 SDK 运行环境
		PinpadController.init(context, CommType.BLUETOOTH, 16);
		this.context = context;
		this.delegate = delegate;
		registerBluetoothReceiver();
		handler = new Handler(context.getMainLooper());
		transport = new LongTaskRunner(new PosOperations(), context);
		transport.handler = handler;
		operations = new PosOperations();
		
		// 设置设备插拔监听
		PinpadController.deviceListener = new DeviceListener() {
			@Override
			public void onPlugin(String device) {
				Log.i(TAG, "listener device_Plugin " + device);
			}

			@Override
			public void onPlugout(String device) {
				Log.i(TAG, "listener device_Plugout " + device);
				// Plug-out is forwarded as a disconnect; plug-in is only logged.
				BluetoothPosManager.delegate.onDeviceDisConnected();
			}
		};
	}

	private void logVerbose(String message) {
		Log.v(TAG, message);
	}

	/*
	 * 模块初始化的时候就注册蓝牙设备的广播接收器
	 */
	private void registerBluetoothReceiver() {
		try {
			receiver = new DeviceReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothDevice.ACTION_FOUND);// 发现设备
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			Context appContext = context.getApplicationContext();
			appContext.registerReceiver(receiver, intentFilter);// 注册蓝牙设备的广播接收器
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Counterpart of registerBluetoothReceiver; an exception, for example from unregistering a
	 * receiver that is not registered, is caught and printed.
	 */
	void unregisterBluetoothReceiver() {
		try {
			Context appContext = context.getApplicationContext();
			appContext.unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void searchDevices(int timeout) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		if (!mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		}
		/*
		 * 重新搜索蓝牙设备前，先断开当前连接
		 */
		PinpadController.disconnectPos();
		logVerbose("Searching for devices.");

		// 搜索到的设备由广播接收器的 onReceive() 通过 delegate 回调
		mBluetoothAdapter.cancelDiscovery();
		mBluetoothAdapter.startDiscovery();
		searching = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopDiscovery();
			}
		}, timeout * 1000);
	}

	@Override
	public void stopDiscovery() {
		searching = false;
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
		mBluetoothAdapter.cancelDiscovery();
	}

	@Override
	public void connectDevice(String deviceAddress) {
		operations.connectDevice(deviceAddress);
		if (PinpadController.checkConnection()) {
			delegate.onDeviceConnected();
		} else {
			delegate.onReceiveErrorCode(2, "Connected device error");
		}

	}

	@Override
	public boolean isDeviceConnected() {
		return PinpadController.checkConnection();
	}

	@Override
	public void disconnectDevice() {
		operations.closeConnection();
		delegate.onDeviceDisConnected();
	}

	@Override
	public void getDeviceInfo() {
		DeviceInfoEntity deviceInfo = operations.readDeviceInfo();
		if (deviceInfo != null) {
			delegate.onGetDeviceInfo(deviceInfo);
		}

	}

	@Override
	public void getTransportSessionKey(String exponent) {
		String randomNumber = operations.negotiateSessionKey(exponent);
		if (randomNumber.length() > 0) {
			delegate.onGetTransportSessionKey(randomNumber);
		}
	}

	@Override
	public void updateMasterKey(String masterKey) {
		if (operations.updateMasterKey(masterKey)) {
			delegate.onUpdateMasterKeySuccess();
		}

	}

	@Override
	public void updateWorkingKey(String workingKey) {
		if (operations.updateWorkingKey(workingKey)) {
			delegate.onUpdateWorkingKeySuccess();
		}

	}

	@Override
	public void addAid(String aid) {
		if (operations.addAid(aid)) {
			delegate.onAddAidSuccess();
		}

	}

	@Override
	public void addRid(String rid) {
		if (operations.addRid(rid)) {
			delegate.onAddRidSuccess();
		}

	}

	/**
	 * PAN of the most recent successful readCard; empty until then and left unchanged by a failed
	 * read.
	 */
	private String cardNumber = "";

	@Override
	public void getCardNumber(int timeout) {
		// 返回最近一次读卡得到的卡号
		delegate.onGetCardNumber(cardNumber);
	}

	@Override
	public void getDeviceBattery() {
		boolean battery = operations.checkBattery();
		delegate.onGetDeviceBattery(battery);
	}

	@Override
	public void notifyQRCodeResult(int result, String condition) {
	}

	@Override
	public void readCard(CardReadEntity cardRead) {
		CardInfoEntity cardInfo = operations.readCardInfo(cardRead);
		if (cardInfo != null) {
			delegate.onGetReadCardInfo(cardInfo);
		}

	}

	@Override
	public void readInput(InputInfoEntity input) {
		String inputInfo = operations.readInputInfo(input);
		if (inputInfo != null && inputInfo.length() > 0) {
			delegate.onGetReadInputInfo(inputInfo);
		}

	}

	@Override
	public void writeBackICCard(EMVOnlineData emvOnlineData) {
		boolean back = operations.writeBackCard(emvOnlineData);
		if (back) {
			delegate.onGetICCardWriteback(back);
		}
	}

	@Override
	public void cancelReadCard() {
		PinpadController.cancelComm();
		delegate.onCancelReadCard();

	}

	@Override
	public void calcMac(String macData) {
		String result = operations.calcMac(macData);
		if (result != null) {
			delegate.onGetCalcMacResult(result);
		}

	}

	@Override
	public void updateFirmware(String filePath) {
		boolean updateSuccess = operations.updateFirmware(filePath);
		if (updateSuccess) {
			delegate.onUpdateFirmwareSuccess();
		}

	}

	@Override
	public void generateQRCode(int dplyPosition, String text) {
		boolean generateSuccess = operations.generateQRCode(dplyPosition, text);
		if (generateSuccess) {
			delegate.onGenerateQRCodeSuccess();
		}
	}

	/**
	 * Handles only the three actions in registerBluetoothReceiver's filter.
	 */
	class DeviceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					final BluetoothDevice device = intent
							.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);// 获取蓝牙设备
					if (device != null) {
						logVerbose("Find Bluetooth device " + device.getName()
								+ " " + device.getAddress());
						// Posted to the main-looper handler so the delegate receives scan results
						// on that thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								delegate.onScannerResult(device);
							}
						});

					}
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
						.equals(action)) {
				} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
					// discovery asked for while the adapter was still turning on
					if (searching && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
							BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) {
						BluetoothAdapter.getDefaultAdapter().startDiscovery();
					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void setTransactionInfo(String terminal) {
		operations.setTransactionInfo(terminal);
	}

	@Override
	public void getTransactionInfo() {
		operations.getTransactionInfo();
	}

	/**
	 * Each helper returns a value, or null, false or an empty string on failure after calling
	 * reportError with a code; the outer class decides on success callbacks. setTransactionInfo
	 * and getTransactionInfo call the delegate themselves.
	 */
	private class PosOperations {

		public void reportError(int code, String message) {
			delegate.onReceiveErrorCode(code, message);
		}

		public void connectDevice(String deviceAddress) {
			// Android's Bluetooth guidance is to cancel discovery before connecting, because an
			// active discovery slows connections.
			stopDiscovery();
			PinpadController.connectPos(deviceAddress);
		}

		public void closeConnection() {
			PinpadController.disconnectPos();
		}

		public DeviceInfoEntity readDeviceInfo() {
			// The serial number is mapped to the KSN field, and the device type is always 0.
			TerminalInfoResult terminalInfo = PinpadController.readPosInfo();
			if (terminalInfo.error == CommError.NOERROR) {
				DeviceInfoEntity entity = new DeviceInfoEntity();
				entity.setDeviceType(0);
				entity.setKsn(terminalInfo.serialNo);
				entity.setCurrentElePer(terminalInfo.battery);
				entity.setFirmwareVer(terminalInfo.firmwareVersion);
				return entity;
			}
			reportError(5, "Error getting device information");
			return null;
		}

		/**
		 * Sends the hex-decoded key bytes as command 0x9014. The reply holds 4 random bytes
		 * followed by 128 key bytes. The result puts the key first: 256 hex characters of key,
		 * then 8 of random data, 264 in all.
		 */
		public String negotiateSessionKey(String rsaKey) {
			try {

				byte[] rsaValue = HexUtil.hexToBytes(rsaKey);
				HexUtil.printHex(TAG, "pubkey", rsaValue, rsaValue.length);

				CommandBuilder cb = new CommandBuilder(0x9014);
				cb.appendBytes(rsaValue);
				CommandResponse res = MessageComm.sendAndRecv(cb);
				CommError err = res.getError();
				if (err == CommError.NOERROR) {
					// 先取 4 字节随机数，再取 128 字节密钥数据
					byte[] randomData = res.readBytes(4);
					byte[] keyData = res.readBytes(128);
					return HexUtil.bytesToHex(keyData) + HexUtil.bytesToHex(randomData);
				}
				reportError(14, err.toDisplayName());
				return "";

			} catch (Exception e) {
				reportError(6, e.getMessage());
				return "";
			}
		}

		/**
		 * Uses the provider's default "RSA" transformation; any exception is printed and null is
		 * returned.
		 */
		public byte[] rsaEncrypt(byte[] pubkey, PublicKey publicKey) {
			try {
				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.ENCRYPT_MODE, publicKey);
				return cipher.doFinal(pubkey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * rsaKey is the modulus in hex and the public exponent is fixed at 0x010001 (65537);
		 * non-hex input throws NumberFormatException.
		 */
		public PublicKey buildPublicKey(String rsaKey)
				throws NoSuchAlgorithmException, InvalidKeySpecException {
			String publicExponent = "010001";
			BigInteger e = new BigInteger(publicExponent, 16);
			BigInteger m = new BigInteger(rsaKey, 16);
			RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = (RSAPublicKey) keyFactory
					.generatePublic(keySpec);
			return publicKey;
		}

		public CardInfoEntity readCardInfo(CardReadEntity cardRead) {
			ReadCardParam cardParam = new ReadCardParam();

			cardParam.setMode((byte) 0);

			// Trade type 1 shows a card-number prompt and 0 shows consumption; other values set no
			// display name.
			if (cardRead.getTradeType() == 1) {
				cardParam.setDisplayName("Get card number");
			} else if (cardRead.getTradeType() == 0) {
				cardParam.setDisplayName("consumption");
			}

			// The cast keeps only the low byte, so a timeout of 200 becomes -56.
			cardParam.setCardTimeout((byte) cardRead.getTimeout());
			// A non-numeric amount throws NumberFormatException, which is not caught here.
			cardParam.setAmount(Long.parseLong(cardRead.getAmount()));
			cardParam.setFallbackFlag((byte) (cardRead.isSupportFallback() ? 1 : 0));

			FunctionType funcType;
			// Only trade type 0 is a sale; every other value is sent as a balance query.
			if (cardRead.getTradeType() == 0) {
				funcType = FunctionType.FUNC_SALE;
			} else {
				funcType = FunctionType.FUNC_BALANCE;
			}
			cardParam.setFunction(funcType);

			SwipeResult result = PinpadController.processTransaction(cardParam);
			if (result.isSuccess()) {
				cardNumber = result.pan;
				CardInfoEntity cardInfo = new CardInfoEntity();
				cardInfo.setCardNumber(result.pan);
				// 转换为 CardInfoEntity 使用的卡类型
				if (result.cardType == 1) {
					cardInfo.setCardType(0);
				} else if (result.cardType == 2) {
					cardInfo.setCardType(1);
				} else if (result.cardType == 3) {
					cardInfo.setCardType(2);
				} else {
					cardInfo.setCardType(result.cardType);
				}
				cardInfo.setTrack1("");
				// 1、判段长度是否是奇数
				// 奇数+F补齐位
				if (result.track2 != null) {
					// An odd length is padded with F to whole bytes, e.g. 37 characters become 38.
					if (result.track2.length() % 2 == 1) {
						result.track2 += "F";
					} 
				}
				if (result.track3 != null) {
					if (result.track3.length() % 2 == 1) {
						result.track3 += "F";
					} 
				}
				cardInfo.setTrack2(result.track2);

				// A missing track 3 becomes an empty string, while track 2 is stored even when
				// null.
				if (result.track3 == null) {
					cardInfo.setTrack3("");
				} else {
					cardInfo.setTrack3(result.track3);
				}
				cardInfo.setExpDate(result.expDate);
				cardInfo.setEncryptPin(result.pinBlock);
				cardInfo.setCsn(result.panSerialNo);
				cardInfo.setIc55Data(result.icData);

				// A second SDK call, keyed by the PAN, fills the TUSN, encrypted SN and KSN
				// fields.
				SnDataResult sn = PinpadController.querySnData(result.pan);

				cardInfo.setTusn(sn.snTusn);
				cardInfo.setEncryptedSN(sn.snData);
				cardInfo.setKsn(sn.snRandom);
				cardInfo.setDeviceType("03");

				return cardInfo;
			}

			// A comm error reports 11. Otherwise cardType carries the status: 0 is cancel (13), 5
			// is timeout and 6 is read failure (both 11). Any other value returns null with no
			// error reported.
			if (!result.error.equals(CommError.NOERROR)) {
				reportError(11, "Swipe error");
			} else {
				switch (result.cardType) {
				case 0:
					reportError(13, "Cancel card reading");
					break;
				case 5:
					reportError(11, "Card timeout");
					break;
				case 6:
					reportError(11, "Card reading failed");
					break;
				default:
					break;
				}
			}
			return null;
		}

		public Boolean addAid(String aid) {
			// The whole string is converted with its own length; failures report code 9.
			byte[] data = HexUtil.stringToBytes(aid, aid.length(), 0);
			BaseResult result = PinpadController.updateAid(
					AidOperation.ADD, data);
			if (result.error.equals(CommError.NOERROR)) {
				return true;
			}
			reportError(9, result.error.toDisplayName());
			return false;
		}

		public Boolean addRid(String rid) {
			// Same conversion as addAid; failures report code 10.
			byte[] data = HexUtil.stringToBytes(rid, rid.length(), 0);
			BaseResult result = PinpadController.updateRid(RidOperation.ADD,
					data);
			if (result.error.equals(CommError.NOERROR)) {
				return true;
			}
			reportError(10, result.error.toDisplayName());
			return false;
		}

		public Boolean updateMasterKey(String masterKey) {
			// Segments start at 0, 16 and 32 with lengths 16, 16 and 8 as given to
			// HexUtil.toBytes, so at least 40 characters are expected.
			byte[] mKey = HexUtil.toBytes(masterKey, 0, 16, 0);
			byte[] otherKey = HexUtil.toBytes(masterKey, 16, 16, 0);
			byte[] checkValue = HexUtil.toBytes(masterKey, 32, 8, 0);
			KeyLoadResult result = PinpadController.loadMainKey(MainKeyLevel.KEK,
					KeyIndex.INDEX0, MainKeyFormat.DOUBLE, mKey, otherKey,
					checkValue);
			// Success needs both a clean exchange and the device's success flag; either failure
			// reports code 7.
			if (result.error.equals(CommError.NOERROR)) {
				if (result.success) {
					return true;
				} else {
					reportError(7, "Update master key error");
				}
			} else {
				reportError(7, result.error.toDisplayName());
			}
			return false;
		}

		public Boolean updateWorkingKey(String workingKey) {
			int klen = workingKey.length();
			Log.w(TAG, "updateWorkingKey: klen=" + klen);
			// 按密钥串长度拆分各段
			byte[] wkey = HexUtil.toBytes(workingKey, 0, 40, 0);
			byte[] ikey = null;
			byte[] akey = null;
			// 磁道工作密钥
			byte[] tkey = null;

			int pos = 40;
			if (klen == 64 || klen == 104) {
				ikey = HexUtil.toBytes(workingKey, pos, 16, 0);
				akey = HexUtil.toBytes(workingKey, 56, 8, 0);
				pos = 64;

			}

			if (klen == 80 || klen == 120) {
				ikey = HexUtil.toBytes(workingKey, pos, 16, 0);
				akey = HexUtil.toBytes(workingKey, pos + 32, 8, 0);
				pos += 40;
			}
			if (klen == 120 || klen == 104) {
				tkey = HexUtil.toBytes(workingKey, pos, 40, 0);
			}

			// Without tkey the buffer holds 40 bytes: 20 from wkey at 0, the first 8 of ikey at 20
			// and again at 28, and 4 from akey at 36. With tkey the buffer is 60 bytes, tkey's
			// first 20 go at 40, and the mode becomes DOUBLEMAG.
			MacMode mode = MacMode.DOUBLE;
			byte[] buffer = new byte[40];
			if (tkey != null) {
				mode = MacMode.DOUBLEMAG;
				buffer = new byte[60];
			}
			HexUtil.copyBytes(buffer, 0, wkey, 0, 20);
			HexUtil.copyBytes(buffer, 20, ikey, 0, 8);
			HexUtil.copyBytes(buffer, 28, ikey, 0, 8);
			HexUtil.copyBytes(buffer, 36, akey, 0, 4);
			if (tkey != null) {
				HexUtil.copyBytes(buffer, 40, tkey, 0, 20);
			}

			MacKeyResult macResult = PinpadController.loadWorkKey(
					KeyIndex.INDEX0, mode, buffer, buffer.length);
			// Same two-level check as the master key, with code 8.
			if (macResult.error.equals(CommError.NOERROR)) {
				if (macResult.success) {
					return true;
				} else {
					reportError(8, "Update work key error");
				}
			} else {
				reportError(8, macResult.error.toDisplayName());
			}
			return false;
		}

		public Boolean writeBackCard(EMVOnlineData emv) {
			String ic = emv.getOnlineData();
			byte[] icData = HexUtil.stringToBytes(ic, ic.length(), 0);
			// A response code of "00" is passed as the approval flag with the decoded online data;
			// any failure reports code 16.
			CardAuthResponse auth = PinpadController.sendCardAuthorization(emv
					.getResponseCode().equals("00"), icData, icData.length);
			if (auth.error.equals(CommError.NOERROR)) {
				if (auth.authResult.equals(CardAuthResult.SUCC)) {
					return true;
				} else {
					reportError(16, "Write back IC card information error");
				}
			} else {
				reportError(16, auth.error.toDisplayName());
			}
			return false;
		}

		public Boolean setTransactionInfo(String terminal) {
			// Calls the delegate itself on success; failures report code 21.
			MacKeyResult result = PinpadController.setTerminalNo(terminal);
			if (result.error.equals(CommError.NOERROR)) {
				if (result.success) {
					delegate.onSetTransactionInfoSuccess();
					return true;
				} else {
					reportError(21, "Error storing transaction data");
				}
			} else {
				reportError(21, result.error.toDisplayName());
			}
			return false;
		}

		public String getTransactionInfo() {
			// The data is decoded twice, once for the callback and once for the return; failures
			// report code 22.
			DeviceDataResult result = PinpadController.getTransactionInfo();
			if (result.error.equals(CommError.NOERROR)) {
				if (result.success) {
					delegate.onGetTransactionInfoSuccess(HexUtil.bytesToString(result.data));
					return HexUtil.bytesToString(result.data);
				} else {
					reportError(22, "Error storing transaction data");
				}
			} else {
				reportError(22, result.error.toDisplayName());
			}
			return null;
		}

		/**
		 * Adapts an InputStream to the SDK's ByteInput. Progress is reported as a fraction, e.g.
		 * step 512 of total 2048 gives 0.25; a total of 0 yields NaN or Infinity rather than an
		 * exception, because float division is used.
		 */
		public class FirmwareStreamSource implements ByteInput {
			InputStream stream;

			public FirmwareStreamSource(InputStream stream) {
				this.stream = stream;
			}

			@Override
			public void onProgress(int total, int step) {
				float rate = (float) step / total;
				delegate.onUpdateFirmwareProcess(rate);
			}

			@Override
			public int getTotalSize() throws IOException {
				// For a freshly opened file stream, available() gives the bytes remaining, used
				// here as the total size.
				return this.stream.available();
			}

			@Override
			public int read(byte[] buffer, int offset, int length)
					throws IOException {
				return this.stream.read(buffer, offset, length);
			}
		}

		public Boolean checkBattery() {
			TerminalInfoResult terminalInfo = PinpadController.readPosInfo();
			if (terminalInfo.battery > 2)
				return true;
			return false;
		}

		public Boolean updateFirmware(String filePath) {
			InputStream inputStream = null;
			try {
				// An open failure leaves inputStream null and reports code 19.
				inputStream = new FileInputStream(filePath);
				inputStream.available();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (inputStream == null) {
				reportError(19, "File failed to open:" + filePath);
				return false;
			}

			ByteInput byteStream = new FirmwareStreamSource(inputStream);
			UpdateResult update;
			try {
				update = PinpadController.updateFirmwareSmall(byteStream);
			} finally {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// A failed update returns false without an error code.
			if (update.isSuccess()) {
				return true;
			}

			return false;
		}

		public String readInputInfo(InputInfoEntity input) {
			// Type 1 is a PIN and type 0 is an amount; any other type returns an empty string.
			if (input.getInputType() == 1) {// 密码
				PinResult result = PinpadController.inputPin(
						(byte) 12,
						(byte) input.getTimeout(),
						input.getPan());
				if (result.resultCode == ResultCode.OK) {
					// When pinMode is 0, a fixed string of sixteen F characters is returned
					// instead of a PIN block.
					if (result.pinMode == 0) {
						return "FFFFFFFFFFFFFFFF";
					} else {
						return HexUtil.bytesToHex(result.pinBlock);
					}
				} else if (result.resultCode == ResultCode.TIMEOUT) {
					reportError(14, "Enter password timeout");
				} else if (result.resultCode == ResultCode.CANCEL) {
					reportError(14, "Cancel password entry");
				}
			} else if (input.getInputType() == 0) {// 金额
				CommandBuilder cb = new CommandBuilder(0x800D);
				cb.appendByte((byte) input.getTimeout());
				cb.appendString("Please enter the amount");
				// Waits ten seconds past the device timeout, e.g. 30 gives 40000 ms. Result byte 0
				// is followed by 12 amount bytes, 1 means cancel and 2 means timeout.
				CommandResponse res = MessageComm.transceive(cb,
						(input.getTimeout() + 10) * 1000);
				CommError err = res.getError();
				if (err == CommError.NOERROR) {
					byte btResult = res.readByte();
					if (btResult == 0) {
						byte[] amount = res.readBytes(12);
						return new String(amount);
					} else if (btResult == 1) {
						reportError(14, "Cancel entry amount");
					} else if (btResult == 2) {
						reportError(14, "Entering amount timed out");
					}
				} else {
					reportError(14, err.toDisplayName());
				}
			}
			return "";
		}

		public Boolean generateQRCode(int dplyPosition, String text) {
			// The same value 56 is passed to both the encoding and the transmit call; failures
			// report code 20.
			byte[] data = PinpadController.encodeQrCode(56, text);
			BaseResult result = PinpadController.transmitData(56,
					dplyPosition, data);
			if (result.error.equals(CommError.NOERROR)) {
				return true;
			} else {
				reportError(20, "Generate QR code failed");
				return false;
			}
		}

		public String calcMac(String macRandom) {
			byte[] randomData = HexUtil.stringToBytes(macRandom,
					macRandom.length(), 0);
			// The MAC comes back as hex, or null after reporting code 18.
			MacResult result = PinpadController.calcMac(
					MacAlgorithm.ENCRYPTION_MAC_UPAY, randomData,
					randomData.length);
			if (result.error.equals(CommError.NOERROR)) {
				return HexUtil.bytesToHex(result.mac);
			} else {
				reportError(18, result.error.toDisplayName());
				return null;
			}
		}
	}
}
