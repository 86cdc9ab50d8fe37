/*
 * Wraps the static PinpadController in a callback-style API for a card terminal reached over
 * Bluetooth. Most public methods make one blocking PinpadController call, compare the result's
 * error with NOERROR, and then call either the callback's success method or onError with the
 * error's ordinal and display name. The constructor sets up the controller and registers a
 * broadcast receiver, which sends discovered devices to the listener that searchDevices stores in
 * searchCallback. lastTrackData is shared state: card reads and startPboc write it, and
 * getEncPinBlock reads it, so a read must come before a PIN calculation. Many setter and send
 * methods have empty bodies and never call their callback.
 */
package com.mf.mpos.lefu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.mf.mpos.pub.ByteConstants;
import com.mf.mpos.pub.HexBuffer;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants.AidOperation;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.PosConstants.CombinedNType;
import com.mf.mpos.pub.PosConstants.CommError;
import com.mf.mpos.pub.PosConstants.CommType;
import com.mf.mpos.pub.PosConstants.EmvOutcome;
import com.mf.mpos.pub.PosConstants.ForbidType;
import com.mf.mpos.pub.PosConstants.FullMode;
import com.mf.mpos.pub.PosConstants.KeyIndex;
import com.mf.mpos.pub.PosConstants.MacAlgorithm;
import com.mf.mpos.pub.PosConstants.MacMode;
import com.mf.mpos.pub.PosConstants.MainKeyFormat;
import com.mf.mpos.pub.PosConstants.MainKeyLevel;
import com.mf.mpos.pub.PosConstants.MaskMode;
import com.mf.mpos.pub.PosConstants.CardSearchMode;
import com.mf.mpos.pub.PosConstants.ResultCode;
import com.mf.mpos.pub.PosConstants.RidOperation;
import com.mf.mpos.pub.PosConstants.YesNo;
import com.mf.mpos.pub.result.BaseResult;
import com.mf.mpos.pub.result.CalPinResult;
import com.mf.mpos.pub.result.CardTlvResult;
import com.mf.mpos.pub.result.CardTypeResult;
import com.mf.mpos.pub.result.KeyLoadResult;
import com.mf.mpos.pub.result.MacKeyResult;
import com.mf.mpos.pub.result.MacResult;
import com.mf.mpos.pub.result.DateTimeResult;
import com.mf.mpos.pub.result.PinResult;
import com.mf.mpos.pub.result.ReadResult;
import com.mf.mpos.pub.result.SaleResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.util.HexUtil;
import com.mf.mpos.yeepay.DeviceParamStore;
import com.dorvafen.message.MessageComm;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import posapi.DeviceParamKey;

public class LefuBluetoothApi {

	private DeviceDiscoveryReceiver receiver;

	public Context context;

	private boolean stopped = false; 

	static String TAG = "LefuApi";		

	/**
	 * Listener that DeviceDiscoveryReceiver reports found devices to. searchDevices sets it and
	 * nothing clears it, so broadcasts that arrive after a search has finished still reach the
	 * last listener.
	 */
	private TerminalListener searchCallback = null;

	/**
	 * Initialises the controller for Bluetooth before registering the receiver. The receiver is
	 * registered on the application context, so it stays registered for the app's lifetime rather
	 * than the lifetime of the context passed in.
	 */
	public LefuBluetoothApi (Context context) {
		this.context = context;
		PinpadController.init(context, CommType.BLUETOOTH);
		registerBluetoothReceiver(context);
	}

	/**
	 * Joins the string form of each argument, each followed by a space, and logs the result at
	 * warn level. A null argument becomes "null", and a byte array is formatted by
	 * HexUtil.formatBytes using at most its first 100 bytes. For example, a 250-byte array logs
	 * only 100 bytes.
	 */
	static void logValues (Object ... args) {

		int i, stop = args.length;

		StringBuffer stringBuffer = new StringBuffer();

		for (i = 0; i < stop; i++) {

			if (args[i] == null)
				stringBuffer.append("null");
			else if (args[i].getClass().getCanonicalName().equals("byte[]")) {
				byte [] bytes = (byte[]) args[i];
				int length = bytes.length > 100 ? 100 : bytes.length; 
				stringBuffer.append(HexUtil.formatBytes(bytes, length, 0));
			}
			else
				stringBuffer.append(args[i].toString());

			stringBuffer.append(" ");
		}

		Log.w(TAG, stringBuffer.toString());
	}

	/**
	 * Used when the transport succeeded but the device answered negatively, so callers always get
	 * the OTHERERR ordinal together with a descriptive message.
	 */
	void reportOtherError (ErrorCallback callback, String message) {
		callback.onError(CommError.OTHERERR.ordinal(), message);
	}

	/**
	 * Listens for device-found and ACL-disconnect broadcasts. Any exception is printed and
	 * swallowed, so the constructor still completes if registration fails.
	 */
	void registerBluetoothReceiver (Context context) {
		try {
			DeviceDiscoveryReceiver receiver = new DeviceDiscoveryReceiver();
			IntentFilter i = new IntentFilter();
			i.addAction(BluetoothDevice.ACTION_FOUND);
			i.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			context.getApplicationContext().registerReceiver(receiver, i);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blocks the calling thread for up to timeoutMillis, polling every 500 ms, while found devices
	 * arrive through the receiver. For example, a 3000 ms timeout gives about six polls. onDone is
	 * called in every case, and at once when searchBluetooth is false.
	 */
	public void searchDevices (TerminalListener terminalListener, boolean clearLog, boolean searchBluetooth, long timeoutMillis) {

		stopped = false;
		searchCallback = terminalListener;
		// Clears any earlier cancel request so that a stale one does not end this search as soon
		// as it starts.
		MessageComm.setCancelRequested(false);

		if (searchBluetooth) {
			PinpadController.init(context, CommType.BLUETOOTH);		
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// Enabling the adapter is asynchronous, so the first startDiscovery can fail. The loop
			// below retries it until it starts.
			if (!adapter.isEnabled()) {
				adapter.enable();
			}
			logMessage("Searching for devices...");
			boolean started = adapter.startDiscovery();
			// poll until the timeout passes or a cancel is requested
			long startTime = System.currentTimeMillis();
			while (System.currentTimeMillis()-startTime < timeoutMillis && !MessageComm.cancelRequested) {		
				HexUtil.sleep(500);
				// the adapter may still have been turning on
				if (!started) {
					started = adapter.startDiscovery();
				}
			}
			// Stops discovery before returning so that the scan does not keep running after
			// onDone.
			adapter.cancelDiscovery();
		}

		terminalListener.onDone();

	}

	/**
	 * Turns each ACTION_FOUND broadcast into a ConnectionParams for the current search listener.
	 * Nothing is de-duplicated, so a device seen twice is reported twice.
	 */
	class DeviceDiscoveryReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			try {
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {

					BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					// The broadcast may carry no device extra. In that case nothing is reported.
					if (btDevice == null) return;

					Log.v(TAG, "Name : " +  btDevice.getName() + " Address: " + btDevice.getAddress());	

					com.mf.mpos.lefu.ConnectionParams p = new ConnectionParams();

					p.setConnectionType(CommType.BLUETOOTH);
					p.setDeviceName(btDevice.getAddress());
					p.setDeviceAddress(btDevice.getName());

					// A broadcast can arrive before any search has set a listener, so the null
					// check prevents a NullPointerException.
					if (searchCallback != null)
						searchCallback.onDeviceFound(p);
					logMessage("Found Bluetooth device" + btDevice.getName());

				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {

					// disconnects are ignored
				}
			} catch (Exception e) {
				// errors while handling a broadcast are ignored
			}
		}
	}

	/**
	 * Only cancels the communication in progress; the link stays open. close and stopAll do the
	 * same, and only shutdown calls disconnectPos.
	 */
	public void disconnect () {
		PinpadController.cancelComm();
	}

	public void connect(ConnectionParams params, KeyCallback keyCallback) {
		connectWithMode(ConnectMode.MODE_DUPLEX, params, keyCallback);
	}

	/**
	 * The mode argument is not used. The receiver stores each device's Bluetooth address in
	 * deviceName, and that is what connectPos receives. Success is judged by checkConnection after
	 * the call, which leads to onKey or to a CONNFAIL error.
	 */
	public void connectWithMode (ConnectMode mode, ConnectionParams params, KeyCallback keyCallback) {
		logMessage("Connecting device...");

		PinpadController.connectPos(params.getDeviceName());
		if(PinpadController.checkConnection())
			keyCallback.onKey();
		else
			keyCallback.onError(CommError.CONNFAIL.ordinal(), CommError.CONNFAIL.toDisplayName());
	}

	public void close() {
		PinpadController.cancelComm();		
	}

	/**
	 * Disconnects and then calls onStop without checking whether the disconnect worked.
	 */
	public void shutdown(final StopCallback stopCallback) {
		PinpadController.disconnectPos();
		stopCallback.onStop();
	}

	/**
	 * Reads the device's date and time and passes the dateTime value to onWarning.
	 */
	public void getDeviceInfo(final WarningCallback warningCallback) {
		DateTimeResult result = PinpadController.readDateTime();

		if (result.error.equals(CommError.NOERROR)) 
			warningCallback.onWarning(result.dateTime); 
		else
			warningCallback.onError(result.error.ordinal(),result.error.toDisplayName());
	}

	public boolean isConnected() {
		return PinpadController.checkConnection();
	}

	/**
	 * Maps the battery code as follows: 0 bad, 1 needs charge, 2 normal, 3 and 5 high, 4 full. Any
	 * other code leaves l null, and that null is passed to onSession.
	 */
	public void getBatteryStatus(final SessionCallback sessionCallback) {

		TerminalInfoResult result = PinpadController.readPosInfo();

		if (result.error.equals(CommError.NOERROR)) {
			com.mf.mpos.lefu.BatteryLevel l = null;
			switch (result.battery)
			{
			case 0: l = BatteryLevel.BAD_BATTERY; break;
			case 1: l = BatteryLevel.NEED_CHARGE; break;
			case 2: l = BatteryLevel.NORMAL_BATTERY; break;
			case 3: l = BatteryLevel.HIGH_BATTERY; break;
			case 4: l = BatteryLevel.FULL_BATTERY; break;
			case 5: l = BatteryLevel.HIGH_BATTERY; break;
			default: break;       
			}
			sessionCallback.onSession(l);
		} else
			sessionCallback.onError(result.error.ordinal(),result.error.toDisplayName());
	}	

	/**
	 * This method and the other empty-bodied methods that follow accept their arguments and do
	 * nothing, so their callbacks are never called.
	 */
	public void setDeviceListener(TripleStringCallback tripleStringCallback) { }

	public void setStatusListener(LoadCallback loadCallback) { }

	/**
	 * Computes a MAC over the whole data array with the UCB algorithm and returns it through
	 * onPayload. data must not be null, because its length is read.
	 */
	public void sendUcbCommand(byte [] data, PayloadCallback payloadCallback) {
		MacResult result = PinpadController.calcMac(MacAlgorithm.UCB, data, data.length);
		if (result.error.equals(CommError.NOERROR)) 
			payloadCallback.onPayload(result.mac); 
		else
			payloadCallback.onError(result.error.ordinal(),result.error.toDisplayName());
	}

	public void sendCommand(byte[] data, CommandCallback commandCallback) {}

	public void setByteCallback (byte cmd, NoticeCallback callback) {}

	public void setIntListener(int id, int n, DisconnectCallback callback) {}

	public void transmitList(int mode, ArrayList<TransactionContext> ctx, int n, OpenCallback callback) {}

	public void setEventListener(MessageCallback messageCallback) {}

	public void setProgressListener(int code, ResponseCallback responseCallback) {}

	public void sendCommandByte(String s, byte b, TimeoutCallback timeoutCallback) {}

	public void setTimeoutListener(int code, TokenCallback tokenCallback) {}

	public void setNotifier(ResetCallback resetCallback) {}

	public void sendData(int mode, byte[] data, CompleteCallback completeCallback) {}

	public void setPinListener(FailCallback failCallback) {}

	public void sendEncrypted(byte a, byte[] b, RawDataCallback rawDataCallback) {}

	public void setCodeListener(int code, CancelCallback cancelCallback) {}

	public void receiveData(int mode, byte[] data, HoldCallback holdCallback) {}

	public void writeData(int mode, byte[] data, WriteCallback writeCallback) {}

	public void setInputListener(String hint, ProgressListener handler) {}

	/**
	 * The data layout is bytes 0–7, then 8–15, then a 4-byte check value at bytes 16–19, so at
	 * least 20 bytes are expected. The key is always loaded as a double-length KEK at INDEX0, and
	 * type is ignored. There are three outcomes: a transport error goes to onError, a device
	 * rejection goes to reportOtherError, and success calls onWait.
	 */
	public void verifyMasterKey (Byte type, byte[] data, WaitCallback waitCallback) {

		byte[] sK = new byte[8];
		byte[] tK = new byte[8];
		byte[] chkv = new byte[4];
		HexUtil.copyBytes(sK, 0, data, 0, 8);
		HexUtil.copyBytes(tK, 0 , data, 8, 8);
		HexUtil.copyBytes(chkv, 0, data, 16, 4);

		KeyLoadResult result = PinpadController.loadMainKey(MainKeyLevel.KEK, KeyIndex.INDEX0, MainKeyFormat.DOUBLE, sK, tK, chkv);

		if (result.error.equals(CommError.NOERROR)) 
			if (result.success) 
				waitCallback.onWait();
			else
				reportOtherError(waitCallback, "Master key verification failed");
		else
			waitCallback.onError(result.error.ordinal(),result.error.toDisplayName());
	}

	/**
	 * type indexes KeyIndex.values(), so it must be non-null and within the enum's range.
	 * Otherwise unboxing or the array access throws. The key data uses the same 8+8+4 layout as
	 * verifyMasterKey. This method differs from verifyMacKey and verifyTrackKey only in the byte
	 * passed after MacMode (1, 2 or 3) and in the callback it completes.
	 */
	public void verifyPinKey(Byte type, byte[] keyData, QuitCallback quitCallback) {

		MacKeyResult result = PinpadController.loadKey(KeyIndex.values()[type], 
				MacMode.DOUBLE, (byte) 1, 
				HexUtil.subBytes(keyData, 0,  8), 
				HexUtil.subBytes(keyData, 8, 8), 
				HexUtil.subBytes(keyData, 16, 4)
				); 

		if (result.error.equals(CommError.NOERROR)) 
			if (result.success) 
				quitCallback.onQuit();
			else
				reportOtherError(quitCallback, "PIN key verification failed");
		else
			quitCallback.onError(result.error.ordinal(),result.error.toDisplayName());
	}

	/**
	 * Same flow as verifyPinKey, but passes byte 2 and completes through onStart.
	 */
	public void verifyMacKey (Byte type, byte[] keyData, StartCallback startCallback) {

		MacKeyResult result = PinpadController.loadKey(KeyIndex.values()[type], 
				MacMode.DOUBLE, (byte) 2, 
				HexUtil.subBytes(keyData, 0,  8), 
				HexUtil.subBytes(keyData, 8, 8), 
				HexUtil.subBytes(keyData, 16, 4)
				); 

		if (result.error.equals(CommError.NOERROR)) 
			if (result.success) 
				startCallback.onStart();
			else
				reportOtherError(startCallback, "MAC key check failed");
		else
			startCallback.onError(result.error.ordinal(),result.error.toDisplayName());		
	}

	/**
	 * Same flow as verifyPinKey, but passes byte 3 and completes through onUpdate.
	 */
	public void verifyTrackKey(Byte type, byte[] keyData, UpdateCallback updateCallback) {

		MacKeyResult result = PinpadController.loadKey(KeyIndex.values()[type], 
				MacMode.DOUBLE, (byte) 3, 
				HexUtil.subBytes(keyData, 0,  8), 
				HexUtil.subBytes(keyData, 8, 8), 
				HexUtil.subBytes(keyData, 16, 4)
				); 

		if (result.error.equals(CommError.NOERROR)) 
			if (result.success) 
				updateCallback.onUpdate();
			else
				reportOtherError(updateCallback, "Track key check failed");
		else
			updateCallback.onError(result.error.ordinal(),result.error.toDisplayName());
	}

	/**
	 * Runs PIN entry on the device with the record's referenceNo as the account argument. The PIN
	 * block is returned only for ResultCode.OK; any other result code is reported by its enum name
	 * through reportOtherError.
	 */
	public void readEncryptedData(TransactionRecord transactionRecord, final BytesCallback bytesCallback) {

		PinResult result = PinpadController.inputPin((byte)6,  (byte)60, transactionRecord.referenceNo);

		if (result.error.equals(CommError.NOERROR)) {
			if (result.resultCode.equals(ResultCode.OK))
				bytesCallback.onByteArray(result.pinBlock);
			else
				reportOtherError(bytesCallback, result.resultCode.name());
		} else
			bytesCallback.onError(result.error.ordinal(), result.error.toDisplayName());

	}

	public void setTransactionCallback(ResponseRecord responseRecord, ActionCallback actionCallback) {

	}

	public void setCancelListener (IntCallback cb) {}

	public void setKeyCallback(PrintSink printSink, InitCallback initCallback) {}

	public void setEmvListener(SuspendCallback callback) {
	}

	public void stopAll () {
		PinpadController.cancelComm();		
	}

	/**
	 * Reads the card in COMBINED mode with no masking and saves track 2 in lastTrackData for a
	 * later getEncPinBlock call. The first argument to onInfo is always an empty string.
	 */
	public void getTrackDataCipher(final InfoCallback infoCallback) {

		ReadResult result = PinpadController.readCardData(CombinedNType.COMBINED, MaskMode.NOMASK);

		if (result.error.equals(CommError.NOERROR)) 
		{
			lastTrackData = result.track2;
			Log.w(TAG,"MfgetTrackDataCipher [hidden]");
			Log.w(TAG,"MfgetTrackDataCipher r.sTrack2 = [hidden]");
			Log.w(TAG,"MfgetTrackDataCipher r.sTrack3 = [hidden]");			
			infoCallback.onInfo("", result.track2, result.track3);
		} else
			infoCallback.onError(result.error.ordinal(),result.error.toDisplayName());		
	}

	/**
	 * Same as getTrackDataCipher, but reads in COMBINED_N mode and completes through onDetail.
	 */
	public void getTrackDataPlain(final DetailCallback detailCallback) {

		ReadResult result = PinpadController.readCardData(CombinedNType.COMBINED_N, MaskMode.NOMASK);

		if (result.error.equals(CommError.NOERROR)) 
		{
			lastTrackData = result.track2;
			Log.w(TAG,"MfgetTrackDataPlain [hidden]");
			Log.w(TAG,"MfgetTrackDataPlain  r.sTrack2 = [hidden]");
			Log.w(TAG,"MfgetTrackDataPlain  r.sTrack3 = [hidden]");
			detailCallback.onDetail("", result.track2, result.track3);
		} else
			detailCallback.onError(result.error.ordinal(),result.error.toDisplayName());
	}

	/**
	 * Sends one AID parameter block to the device with the ADD operation. onVersion confirms only
	 * that no communication error occurred.
	 */
	public void addAidEntry(byte[] aidParam, final VersionCallback versionCallback) {
		BaseResult result = PinpadController.updateAid(AidOperation.ADD, aidParam);
		if (result.error.equals(CommError.NOERROR)) 
			versionCallback.onVersion();
		else
			versionCallback.onError(result.error.ordinal(),result.error.toDisplayName());
	}

	public void clearAidList(final FinishCallback finishCallback) {
		// CLEAR needs no parameter data, so null is passed.
		BaseResult result = PinpadController.updateAid(AidOperation.CLEAR, null);
		if (result.error.equals(CommError.NOERROR)) 
			finishCallback.onFinish();
		else
			finishCallback.onError(result.error.ordinal(),result.error.toDisplayName());		
	}

	/**
	 * Same pattern as addAidEntry, but for the RID (public key) table.
	 */
	public void addRidEntry(byte[] ridParam, final ReadyCallback readyCallback) {
		BaseResult result = PinpadController.updateRid(RidOperation.ADD, ridParam);
		if (result.error.equals(CommError.NOERROR)) 
			readyCallback.onReady();
		else
			readyCallback.onError(result.error.ordinal(),result.error.toDisplayName());		
	}
	
	public void clearRidList(final ExitCallback exitCallback) {
		BaseResult result = PinpadController.updateRid(RidOperation.CLEAR, null);
		if (result.error.equals(CommError.NOERROR)) 
			exitCallback.onExit();
		else
			exitCallback.onError(result.error.ordinal(),result.error.toDisplayName());
	}

	/**
	 * type 0 writes the batch number and type 1 writes the flow number. A new DeviceParamStore is
	 * created on each call, and onConnect is called without checking what the store did. len is
	 * not read.
	 */
	public void setParam(int type, String value, ConnectCallback connect, int len) {

		DeviceParamStore paramStore = new DeviceParamStore();

		DeviceParamKey p = null;

		if (type == 0)
			p = DeviceParamKey.DeviceParamBatchNo;
		else if (type == 1)
			p = DeviceParamKey.DeviceParamFlowNo;

		paramStore.setParam(p, value);

		connect.onConnect();
	}

	// type 0: batch number followed by flow number, type 1: value read from the terminal info
	public void getParam(int type, TextCallback callback, int len) {

		// Other type values skip both branches and end with onText(null).
		DeviceParamStore paramStore = new DeviceParamStore();

		String v = null;

		if (type == 0)
		{
			// A value that is null or shorter than six characters is replaced by six zeros, and
			// longer values are kept whole. For example, batch "000123" with no stored flow gives
			// "000123000000".
			String batch = paramStore.getParam(DeviceParamKey.DeviceParamBatchNo);
			if (batch == null || batch.length() < 6)
				batch = "000000";
			String flow = paramStore.getParam(DeviceParamKey.DeviceParamFlowNo);
			if (flow == null || flow.length() < 6)
				flow = "000000";
			v = batch + flow;
		} else if (type == 1)
		{
			TerminalInfoResult result = PinpadController.readPosInfo();
			if (result.error.equals(CommError.NOERROR))
			{
				if (PinpadController.manufacturerId == 19)
					v = result.firmwareVersion+"";
				else
					v = result.firmwareVersion;
			} else
			{
				// Returning here keeps onText from also being called after onError.
				callback.onError(result.error.ordinal(),result.error.toDisplayName());
				return;
			}
		}

		callback.onText(v);
	}

	/**
	 * PIN entry for an account number. When the device reports pinMode 0, onBytes gets null
	 * instead of a block. A non-OK result code goes to onError with code 99 and a fixed message.
	 */
	public void getEncPinBlockInput(String pan,final ByteArrayCallback byteArrayCallback) {

		Log.w(TAG,"MfgetEncPinblock_Input [hidden]");
		PinResult result = PinpadController.inputPin((byte)12, (byte)60, pan);

		if (result.error.equals(CommError.NOERROR))
		{
			if (result.resultCode ==ResultCode.OK)
			{
				if (result.pinMode == 0)
					byteArrayCallback.onBytes(null);
				else
					byteArrayCallback.onBytes(result.pinBlock);	
			}
			else byteArrayCallback.onError(99,"User canceled");
		} else
		{
			byteArrayCallback.onError(result.error.ordinal(),result.error.toDisplayName());
		}
	}

	/**
	 * Written by getTrackDataCipher, getTrackDataPlain and startPboc, and read by getEncPinBlock.
	 * It starts empty and is never cleared between transactions, so getEncPinBlock uses whichever
	 * read ran last.
	 */
	String lastTrackData = "";

	/**
	 * Asks the device to calculate a PIN block from the PAN and the stored track 2. pan must be
	 * non-null, and it is converted with the platform's default charset.
	 */
	public void getEncPinBlock(String pan, final ByteArrayCallback byteArrayCallback) {

		Log.w(TAG,"MfgetEncPinblock [hidden]");
		CalPinResult result = PinpadController.calcPin(pan.getBytes(), lastTrackData);
		if (result.error.equals(CommError.NOERROR))
			byteArrayCallback.onBytes(result.pinBlock);
		else {
			byteArrayCallback.onError(result.error.ordinal(),result.error.toDisplayName());
		}

	}

	/**
	 * Maps the requested card type to a search mode; any other type keeps COMBINED. amount must be
	 * a plain decimal integer, or Long.parseLong throws NumberFormatException to the caller. A
	 * detected IC, RFID or magnetic card is passed to onParams, and any other detected type is
	 * reported as OTHERERR with that type's display name.
	 */
	public void waitForCard(CardType cardType, String amount, String timeout, int app, ParamCallback paramCallback) {

		CardSearchMode params = CardSearchMode.COMBINED;

		if (cardType == CardType.MAGNETIC_IC_CARD) {
			params = CardSearchMode.MAG_IC_RFID;
		}
		else if (cardType == CardType.MAGNETIC_CARD) {
			params = CardSearchMode.MAGCARD;
		}
		else if (cardType == CardType.IC_CARD) {
			params = CardSearchMode.IC_RFID; 
		}

		long amountValue = Long.parseLong(amount);

		logMessage("Waiting for insert or swipe card ...");
		PinpadController.checkDeviceReady();	
		CardTypeResult result = PinpadController.searchCard(timeout, amountValue, app, params, "");

		if (result.error.equals(CommError.NOERROR))
		{
			if (result.cardType.equals(PosConstants.CardType.ICCARD))
			{
				paramCallback.onParams(DetectedCard.IC_CARD);
			} else		
				if (result.cardType.equals(PosConstants.CardType.RFID)) 
				{
					paramCallback.onParams(DetectedCard.RF_CARD);
				} else
					if (result.cardType.equals(PosConstants.CardType.MAGCARD)) 
					{
						paramCallback.onParams(DetectedCard.MAGNETIC_CARD);
					} else 
					{
						paramCallback.onError(CommError.OTHERERR.ordinal(), result.cardType.toDisplayName());	
					}

		} else
		{
			paramCallback.onError(result.error.ordinal(), result.error.toDisplayName());
		}

	}

	/**
	 * Has two paths. With no nameValue or no value, it reads the EMV tag list from the card
	 * straight away. Otherwise it converts value to bytes, sends it as the card authorization,
	 * with the flag set to true when key is "00", and then reads the same tag list. The two copies
	 * of the tag list must be kept identical.
	 */
	public void readCardData(NameValue nameValue, final SignatureCallback signatureCallback) {
		byte[] authData;
		if (nameValue == null || nameValue.value == null)
		{
			RawPayload signaturePayload = new RawPayload();
			List<byte[]> sParamList = new ArrayList<byte[]> ();		
			sParamList.add (new byte[]{(byte)0x9F, (byte)0x26});					//0x9F26(卡片應用密文)
			sParamList.add (new byte[]{(byte)0x95});								//0x95(終端認證結果)
			sParamList.add (new byte[]{(byte)0x4F});								//0x4F(IC 卡的FCI中存在AID)
			sParamList.add (new byte[]{});
			sParamList.add (new byte[]{(byte)0x9B});								//0x9B(交易狀態信息)
			sParamList.add (new byte[]{(byte)0x9F, (byte)0x36});					//0x9F36(應用交易計數器ATC)
			sParamList.add (new byte[]{(byte)0x82});								//0x82(應用交互特征——AIP)
			sParamList.add (new byte[]{(byte)0x9F, (byte)0x37});					//0x9F37(不可預知數UN)	    			
			sParamList.add (new byte[]{(byte)0x50});								//0x50(卡片應用標籤)

			CardTlvResult result2 = PinpadController.readCardTlv(sParamList, false);

			if (result2.error.equals(CommError.NOERROR)) {
				signaturePayload.setPayload(result2.data);
				signatureCallback.onSignature(signaturePayload);
			}
			else
			{
				signatureCallback.onError(result2.error.ordinal(),result2.error.toDisplayName());
			}

			// Returning here stops the authorization path, which would dereference the null value.
			return;
		}

		authData = HexUtil.stringToBytes(nameValue.value, nameValue.value.length(), 1); 		

		// An authorization failure is reported at once, and no tags are read.
		BaseResult result = PinpadController.sendCardAuthorization(
				nameValue.key.equals("00"), authData, authData.length);

		if (result.error.equals(CommError.NOERROR))
		{
			RawPayload signaturePayload = new RawPayload();

			List<byte[]> sParamList = new ArrayList<byte[]> ();		
			sParamList.add (new byte[]{(byte)0x9F, (byte)0x26});					//0x9F26(卡片應用密文)
			sParamList.add (new byte[]{(byte)0x95});								//0x95(終端認證結果)
			sParamList.add (new byte[]{(byte)0x4F});								//0x4F(IC 卡的FCI中存在AID)
			sParamList.add (new byte[]{});
			sParamList.add (new byte[]{(byte)0x9B});								//0x9B(交易狀態信息)
			sParamList.add (new byte[]{(byte)0x9F, (byte)0x36});					//0x9F36(應用交易計數器ATC)
			sParamList.add (new byte[]{(byte)0x82});								//0x82(應用交互特征——AIP)
			sParamList.add (new byte[]{(byte)0x9F, (byte)0x37});					//0x9F37(不可預知數UN)	    			
			sParamList.add (new byte[]{(byte)0x50});								//0x50(卡片應用標籤)

			CardTlvResult result2 = PinpadController.readCardTlv(sParamList, false);

			if (result2.error.equals(CommError.NOERROR)) {
				signaturePayload.setPayload(result2.data);
				signatureCallback.onSignature(signaturePayload);
			}
			else
			{
				signatureCallback.onError(result2.error.ordinal(),result2.error.toDisplayName());
			}

		} else
		{
			signatureCallback.onError(result.error.ordinal(),result.error.toDisplayName());
		}	
	}

	/**
	 * Fills CardData from the terminal's info, not from a card. expiry and mac come from the
	 * model, track2 from the firmware version, key from the hardware version, and serialNo from
	 * the serial number; bankId is empty.
	 */
	public void getCardData(RecordCallback recordCallback) {

		TerminalInfoResult result = PinpadController.readPosInfo();
		if (result.error.equals(CommError.NOERROR)) {
			CardData cardData = new CardData();
			cardData.bankId = "";
			cardData.expiry = result.model;
			cardData.track2 = result.firmwareVersion;
			cardData.serialNo = result.serialNo;
			cardData.mac = result.model.getBytes();
			cardData.key = result.hardwareVersion.getBytes();
			recordCallback.onRecord(cardData);
		} else
			recordCallback.onError(result.error.ordinal(),result.error.toDisplayName());		
	}

	/**
	 * Only queries the device status and calls onStep on success. No other command is sent.
	 */
	public void resetDevice (StepCallback cb) {

		BaseResult result = PinpadController.readPosStatus();
		if (result.error.equals(CommError.NOERROR))
			cb.onStep();
		else
			cb.onError(result.error.ordinal(), result.error.toDisplayName());

	}

	void logMessage (String message) {
		Log.v(TAG, message);
	}

	/**
	 * amount comes from terminalStatus.cardNumber and cash-back from terminalStatus.track2, and
	 * both must parse as longs. status 0x20 selects void, 0x30 selects balance, and 0 or any other
	 * value selects sale. The forbid and full modes are fixed, and the reversal flag selects
	 * whether the previous transaction is uploaded.
	 */
	public void startPboc(TerminalStatus terminalStatus, ContextCallback contextCallback, final DataCallback dataCallback) {

		long amount = Long.parseLong(terminalStatus.cardNumber); 
		long cashBackAmount = Long.parseLong(terminalStatus.track2);

		com.mf.mpos.pub.PosConstants.FunctionType functionType  = com.mf.mpos.pub.PosConstants.FunctionType.FUNC_SALE; // default to sale if we don't recognize transaction
		switch (terminalStatus.status) {
		case 0: functionType  = com.mf.mpos.pub.PosConstants.FunctionType.FUNC_SALE; break;
		case 0x20: functionType  = com.mf.mpos.pub.PosConstants.FunctionType.FUNC_VOID_SALE; break;
		case 0x30: functionType  = com.mf.mpos.pub.PosConstants.FunctionType.FUNC_BALANCE; break; 
		default:
		}

		ForbidType forceType   = ForbidType.FORBIT;
		FullMode fullMode   = FullMode.FULL;
		YesNo isUploadPrevious  = terminalStatus.reversal ? YesNo.YES : YesNo.NO; 

		logMessage("Process PBOC...");				
		SaleResult result = PinpadController.startTransaction (amount, cashBackAmount, functionType, forceType, fullMode, isUploadPrevious);    			

		if (result.error.equals(CommError.NOERROR))
		{
			// Only the SUCC, ONLINE and ACCEPT outcomes go on to read EMV data. Any other outcome
			// is reported by its enum name as OTHERERR.
			if (result.status.equals(EmvOutcome.SUCC) || 
					result.status.equals(EmvOutcome.ONLINE) ||
					result.status.equals(EmvOutcome.ACCEPT)
					)
			{   
				logMessage("Get emv data...");

				CardTlvResult emvresult = PinpadController.queryTagSet( functionType,true);
				if (emvresult.error.equals(CommError.NOERROR))
				{
					DataBlock dataBlock = new DataBlock ();
					// Saves track 2 so that a following getEncPinBlock uses this card.
					lastTrackData = emvresult.track2;
					Log.w(TAG,"MfstartPBOC [hidden]");
					Vector<HexBuffer> elements = new Vector<HexBuffer> ();
					// Splits the returned data into TLV elements and checks whether any element
					// matches ByteConstants.constantBytes94.
					HexUtil.parseTlv(elements, emvresult.data, emvresult.data.length);
					boolean found = false;

					for (HexBuffer buffer : elements)
					{
						if (buffer.matches(ByteConstants.constantBytes94))
						{
							found = true;
							break;
						}
					}

					byte [] emvDataFix;

					// When no element matches, the buffer is dataLength plus 6 bytes: the original
					// data is copied first and six bytes from x are appended after it. For
					// example, 200 bytes of data give a 206-byte buffer. Sizes use dataLength, not
					// data.length.
					if (found == false)
					{
						Log.w(TAG,"MfstartPBOC: not find 9F34 add 3F 00 00");
						emvDataFix = new byte[emvresult.dataLength + 6];
						HexUtil.copyBytes(emvDataFix, emvresult.data, emvresult.dataLength);
						byte [] x = HexUtil.hexToBytes("");
						HexUtil.copyBytes(emvDataFix, emvresult.dataLength, x, 0, 6);         				
					}
					else {
						emvDataFix = new byte[emvresult.dataLength];
						HexUtil.copyBytes(emvDataFix, emvresult.data, emvresult.dataLength);      					 
					}
					
					Log.w(TAG,"setICCardData [hidden]");
					dataBlock.setData(emvDataFix);

					// accountName holds the expiry date, accountNo holds track 2 and bankName
					// holds the card sequence number. contextCallback is called before
					// dataCallback.
					AccountInfo accountInfo = new AccountInfo();
					accountInfo.setAccountName(emvresult.expiryDate);
					accountInfo.setAccountNo(emvresult.track2);
					accountInfo.setBankName(emvresult.cardSequence);

					Log.w(TAG,"MfstartPBOC emvresult.getExpireData=[hidden]");
					Log.w(TAG,"MfstartPBOC emvresult.getTrack2=[hidden]");
					Log.w(TAG,"MfstartPBOC emvresult.getPanSerial=[hidden]");

					contextCallback.onContext(accountInfo);
					dataCallback.onData(dataBlock);

				} else
				{
					dataCallback.onError(emvresult.error.ordinal(),emvresult.error.toDisplayName());
				}
			} else {
				dataCallback.onError(CommError.OTHERERR.ordinal(),result.status.name());
			}			    				
		} else {
			dataCallback.onError(result.error.ordinal(),result.error.toDisplayName());
		}

	}


}
