/*
 * Drives a Bluetooth card reader for a single app-wide listener. The constructor resets
 * PinpadController for Bluetooth, wraps a CardReader in a LongTaskRunner and registers a broadcast
 * receiver that passes discovered devices to the listener. Public methods queue work on that
 * runner and return at once; results come back through ResultCallback objects or listener calls
 * run on the main thread. CardReader.readCard searches for a card, then exchanges one command with
 * the reader (magnetic or chip path), parses the reply into a ReadResult and reports a hex
 * message. Devices are found with scanDevices or getBondedDevices2 and must be joined with connect
 * before card work; the connected terminal's info is cached in terminalInfo.
 */
package com.mf.mpos.async;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.mf.mpos.lefu.ErrorCallback;
import com.mf.mpos.pub.ByteConstants;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants.CardAuthResult;
import com.mf.mpos.pub.PosConstants.CardType;
import com.mf.mpos.pub.PosConstants.CommError;
import com.mf.mpos.pub.PosConstants.CommType;
import com.mf.mpos.pub.PosConstants.EmvOutcome;
import com.mf.mpos.pub.PosConstants.ForbidType;
import com.mf.mpos.pub.PosConstants.FullMode;
import com.mf.mpos.pub.PosConstants.FunctionType;
import com.mf.mpos.pub.PosConstants.CardSearchMode;
import com.mf.mpos.pub.PosConstants.YesNo;
import com.mf.mpos.pub.result.CardAuthResponse;
import com.mf.mpos.pub.result.CardTypeResult;
import com.mf.mpos.pub.result.StringPairResult;
import com.mf.mpos.pub.result.SaleResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.util.HexUtil;
import com.mf.mpos.yeepay.DeviceParamStore;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;
import posapi.DeviceParamKey;

import java.util.ArrayList;
import java.util.Set;

public class MposBluetooth {
	static final String TAG = "MposMain";
	static MposBluetooth instance;
	/**
	 * Lazily builds the single instance; once it exists, later ctx and listener arguments are
	 * ignored, so the first caller's listener receives every event.
	 */
	public static MposBluetooth getInstance(Context ctx,BluetoothEventListener listener) {
		if(instance == null) {
			instance = new MposBluetooth(ctx, listener);
		}
		return instance;
	}
	private LongTaskRunner	connection;
	private Context			context;
	private DiscoveryReceiver receiver;
	private	BluetoothEventListener	listener;
	TerminalInfo 		terminalInfo = null;
	/**
	 * disconnectPos runs before init so any earlier link is dropped before the controller is set
	 * up again; the receiver is registered last, after the runner exists.
	 */
	MposBluetooth(Context ctx,BluetoothEventListener listener) {
		context = ctx;
		this.listener = listener;
		PinpadController.disconnectPos();
		PinpadController.init(ctx, CommType.BLUETOOTH, 1);		
		this.connection = new LongTaskRunner(new CardReader(),ctx);	
		registerBluetoothReceiver();
	}
	/**
	 * Joins the arguments with spaces and writes them at warning level; null becomes "null", byte
	 * arrays (matched by canonical name "byte[]") are logged as hex, and anything else uses
	 * toString.
	 */
	static void log(Object ...objects) {
		int len = objects.length;
		StringBuffer sb = new StringBuffer();
		String s;
		int n;
		byte[] bytes;
		for(int i = 0 ;i < len; i++) {
			if(objects[i] == null) {
				sb.append("null");
				
			} else if(objects[i].getClass().getCanonicalName().equals("byte[]")) {
				bytes = (byte[]) objects[i];
				n = bytes.length;
				// Caps the logged bytes at 100, so a 150-byte array shows only its first 100
				// bytes.
				n = n > 100 ? 100 : bytes.length;
				s = HexUtil.bytesToHex(HexUtil.subBytes(bytes, 0, n));
				sb.append(s);	
				
			} else {
				s = objects[i].toString();
				sb.append(s);	
				
			}
			sb.append(" ");
		}
		Log.w(TAG, sb.toString());
	}
	void logInfo(String msg) {
		log(msg);
	}
	/**
	 * Every error reported this way carries the OTHERERR ordinal, whatever the message.
	 */
	void reportError(ErrorCallback callback,String msg) {
		callback.onError(CommError.OTHERERR.ordinal(), msg);
	}

	/**
	 * Exceptions are printed and swallowed, so the constructor still completes when registration
	 * fails.
	 */
	void registerBluetoothReceiver() {
		try {
            receiver = new DiscoveryReceiver();
            IntentFilter filter = new IntentFilter();
            // Discovery new devices
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            // Disconnected
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            // Registration goes through the application context, and unregisterBluetoothReceiver must use
            // the same one for the removal to match.
            context.getApplicationContext().registerReceiver(receiver, filter);
           	
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	void unregisterBluetoothReceiver() {
		try {
            // A failure here, such as a receiver that was never registered, is printed and
            // ignored.
            context.getApplicationContext().unregisterReceiver(receiver);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Turns the adapter on if it is off, drops the controller's link, cancels any running
	 * discovery and starts a new one. Returns 1 when startDiscovery accepts the request and 0
	 * otherwise; found devices arrive later through DiscoveryReceiver.
	 */
	public int scanDevices() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(!adapter.isEnabled()) {
			adapter.enable();
		}
		PinpadController.disconnectPos();
		logInfo("Searching for devices. .");
		adapter.cancelDiscovery();
		if(adapter.startDiscovery()) {
			return 1;
		} else {
			return 0;
		}
	}

	public Set<BluetoothDevice> getBondedDevices2() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter.getBondedDevices();		
	}
	
	/**
	 * Discovery is cancelled before connecting, since a running scan competes with the connection.
	 * The callback expects a CardReader.ConnectResult, the type loadTerminalInfo returns, and maps
	 * its connected flag to onConnected or onDisconnected.
	 */
	public void connect(BluetoothDevice device,boolean onlyOnce) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.cancelDiscovery();
		connection.submit(device.getAddress(),new ResultCallback() {
			@Override
			public void onResult(Object result) {
				final CardReader.ConnectResult	wrapper = (CardReader.ConnectResult) result;
				if(wrapper.connected) {
					listener.onConnected();
				} else {
					listener.onDisconnected();
				}
			}
		});	  	
	}
	public TerminalInfo getTerminalInfo() {
		return terminalInfo;
	}
	/**
	 * Returns 1 as soon as the work is queued, whatever the outcome.
	 */
	public int writeParam(String userID, String terminalID,String param) {
		connection.submit(userID,terminalID,param);
		return 1;
	}
	public int queryParam(String param) {
		return -1;
	}
	/**
	 * Arguments match CardReader.readCard; the return value of 1 only means the request was
	 * queued, and the outcome reaches the listener through CardReader's notifications.
	 */
	public int startTransaction(String userID,String terminalID,double amount,FunctionType transType,final int timeoutMs) {
		connection.submit(userID,terminalID,amount,transType,timeoutMs,new ResultCallback() {
			@Override
			public void onResult(Object result) {
			} 
		});
		return 1;
	}	
	public int resetReader() {
		PinpadController.cancelComm();
		return 1;
	}
	/**
	 * Arguments match CardReader.sendApdu; returns 0 once queued.
	 */
	public int sendData(boolean online,String userID,byte[] data) {
		connection.submit(online,userID,data,new ResultCallback() {
			@Override
			public void onResult(Object result) {
			} 
		});
		return 0;
	}
	
	public String getVersion() {
		return PinpadController.getVersion();
	}
	/**
	 * Runs reader work off the main thread and reports back through connection's postToMain and
	 * runOnMainAndWait. The result field keeps the last successful read for getEncryptedTrack.
	 */
	public class CardReader {
		ReadResult result;
    	MposBluetooth	parent;
		public CardReader() {		
		}		
		private void onCancel() {
			
		}

		class ConnectResult {
			boolean	connected;
			TerminalInfo	terminalInfo;
		}
		
		/**
		 * On a failed connectPos, returns at once with connected false and terminalInfo null.
		 * Battery is scaled as battery * 100 / 5 in integer math, so level 3 gives 60 and level 1
		 * gives 20. The terminal number comes from the local DeviceParamStore, the value
		 * saveTerminalNo writes. The outer terminalInfo is also set so getTerminalInfo can read
		 * it.
		 */
		public ConnectResult loadTerminalInfo(String deviceAddress) {
			ConnectResult result = new ConnectResult();
			result.connected = PinpadController.connectPos(deviceAddress).connected;
			if(!result.connected)
				return result;
			
			TerminalInfoResult readPosInfo = PinpadController.readPosInfo();
			StringPairResult posinfo = PinpadController.getPosInfo();			
			DeviceParamStore p = new DeviceParamStore();
			result.terminalInfo = new TerminalInfo();
			result.terminalInfo.battery = readPosInfo.battery * 100 / 5;
			result.terminalInfo.terminalNo = p.getValue(DeviceParamKey.DeviceParamTrmnlNo);
			result.terminalInfo.model = readPosInfo.model;
			result.terminalInfo.version 	= readPosInfo.firmwareVersion;
			result.terminalInfo.deviceId 	= posinfo.first;
			terminalInfo = result.terminalInfo;
			return result;
		}
		/**
		 * On every failure path the returned ReadResult carries only its default status "0";
		 * callers learn of errors from listener calls. The amount is truncated to a long (12.99
		 * becomes 12), and the timeout becomes whole seconds by integer division (1500 ms gives 1,
		 * 999 ms gives 0).
		 */
		public ReadResult readCard(String userID,String terminalID,double amount,FunctionType transType,int timeoutMs) {
			ReadResult result = new ReadResult();
			
			final	long amt = (long) amount;
			notifyStatus(0);
	    	CardTypeResult cardRet = PinpadController.searchCard(" ", amt, timeoutMs / 1000, CardSearchMode.COMBINED, "");  	
	    	// A CANCEL error is treated as a user cancellation rather than reported as an error.
	    	if(!cardRet.error.equals(CommError.NOERROR)) {
	    		if(cardRet.error.equals(CommError.CANCEL)) {
	    			cancelTransaction();	    			
	    		} else {	    		
	    			notifyError(1,cardRet.error.toDisplayName());
	    		}
	    		return result;
	    	}
	    	if(cardRet.cardType.equals(CardType.MAGCARD)) {
				CommandBuilder builder = new CommandBuilder(0x8005);			
				builder.appendString(terminalID);
				builder.appendString(userID);
				CommandResponse response = MessageComm.sendAndRecv(builder);		
				CommError respCode = response.getError();
				if(respCode != CommError.NOERROR) {
					notifyError(1, respCode.toDisplayName());
					return result;
				} else {
					// A non-zero status int in an otherwise successful reply is reported as error
					// code 2.
					int ret = response.readInt();				
					if(ret != 0) {
						notifyError(2,"Card reading failed");
						return result;
					} else {					
						result.status = "0";
						// Fields are read one after another, so this order must match the reply's
						// layout.
						result.sessionKey = response.readString(36);	//sessionKey
						byte[] track1 = response.readVarBytes();
						result.track1 = HexUtil.toHex(track1);
						result.cardType = response.readInt();
						result.flags = response.readInt();
						// Any positive flag value collapses to 0x18; zero or negative gives 0.
						result.flags = result.flags > 0 ? 0x18 : 0;
						result.dataOffset = response.readInt();
						// A positive offset is replaced by (track1 hex length - 48) / 2; a 40-byte
						// track1 is 80 hex chars, giving (80 - 48) / 2 = 16.
						result.dataOffset = result.dataOffset > 0 ? (result.track1.length() - 48) / 2 : result.dataOffset;
						byte[] randomData = response.readBytes(4);
						result.randomData = HexUtil.toHex(randomData);
						String track2 = HexUtil.toHexString(response.readBytes(true));
						result.track2 = track2;
						byte[] dwCheckValue = response.readBytes(2);
						result.checkValue = HexUtil.toHex(dwCheckValue);
						result.extra = "";
						result.mode = "0";
						result.serviceCode = response.readString(3);
						byte[] ksn = response.readBytes(8);
						result.ksn = HexUtil.toHex(ksn);
						result.encryptedPin = null;
						result.online = false;
						result.reserved = null;					
						result.track = null;
						notifyStatus(4);
						this.result = result;
						// Six fields are each written with %02X: card type, flags, offset, the
						// constant 4, the session key length in bytes, and track2's length in
						// characters. After them come the payloads; track2 and the check value are
						// hex strings that are hex-encoded again through getBytes.
						StringBuilder sb = new StringBuilder();
						sb.append(String.format("%02X", result.cardType));
						sb.append(String.format("%02X", result.flags));
						sb.append(String.format("%02X", result.dataOffset));
						sb.append(String.format("%02X", 4));
						sb.append(String.format("%02X", result.sessionKey.length() / 2));
						sb.append(String.format("%02X", result.track2.length()));
						sb.append(result.track1);
						sb.append(result.randomData);
						sb.append(result.sessionKey);
						sb.append(HexUtil.toHex(result.track2.getBytes()));
						sb.append(HexUtil.toHex(result.checkValue.getBytes()));					
						sb.append(result.ksn);
						// Header followed by the payload length in bytes
						sb.insert(0, String.format("FF00%04X", sb.toString().length() / 2));
						reportMessage(result.track2,sb.toString());			
						return result;		
					}
				}			
			} else if(cardRet.cardType.equals(CardType.ICCARD)) {		
				finishReader();
				prepareReader();
				
				byte[] sendConstants;
				// Starts the EMV flow with the truncated amount and a second amount of 0.
				SaleResult saleResult = PinpadController.
					startTransaction(amt, 0L, transType, ForbidType.FORBIT, FullMode.FULL, YesNo.YES);
				
				if(!saleResult.error.equals(CommError.NOERROR)) {
					notifyError(1,saleResult.error.toDisplayName());
					PinpadController.clearPinpadTrackData();
					return result;
				} else {		
					// REJECT and FAIL end the read with error code 3; any other outcome continues
					// to the reader exchange.
					if(saleResult.status.equals(EmvOutcome.REJECT)
							||saleResult.status.equals(EmvOutcome.FAIL)) {
						notifyError(3,saleResult.status.name());
						PinpadController.clearPinpadTrackData();
						return result;
					}
				}
				
				// Twenty constant arrays are appended in this fixed order and sent as one buffer
				// after the two IDs.
				ArrayList<byte []> sendcmds = new ArrayList<byte []>();
				sendcmds.add(ByteConstants.constantBytes1);
				sendcmds.add(ByteConstants.constantBytes28);
				sendcmds.add(ByteConstants.constantBytes48);
				sendcmds.add(ByteConstants.constantBytes121);
				sendcmds.add(ByteConstants.constantBytes18);
				sendcmds.add(ByteConstants.constantBytes109);
				sendcmds.add(ByteConstants.constantBytes113);
				sendcmds.add(ByteConstants.constantBytes120);
				sendcmds.add(ByteConstants.constantBytes86);
				sendcmds.add(ByteConstants.constantBytes111);
				sendcmds.add(ByteConstants.constantBytes9);
				sendcmds.add(ByteConstants.constantBytes104);
				sendcmds.add(ByteConstants.constantBytes88);
				sendcmds.add(ByteConstants.constantBytes103);
				sendcmds.add(ByteConstants.constantBytes94);
				sendcmds.add(ByteConstants.constantBytes108);
				sendcmds.add(ByteConstants.constantBytes96);
				sendcmds.add(ByteConstants.constantBytes30);
				sendcmds.add(ByteConstants.constantBytes91);
				sendcmds.add(ByteConstants.constantBytes117);
				
				// First pass sums lengths, second copies at a running offset; arrays of 3 and 5
				// bytes give an 8-byte buffer with the second starting at offset 3.
				int sendcLen = 0;
				for (byte[] c : sendcmds) {
					sendcLen += c.length;
				}
				
				sendConstants = new byte[sendcLen];
				int offset = 0;
				for (byte[] data : sendcmds) {
					System.arraycopy(data, 0, sendConstants, offset, data.length);
					offset += data.length;
				}
							
				CommandBuilder builder = new CommandBuilder(0x8006);
				
				builder.appendString(terminalID);
				builder.appendString(userID);
				builder.appendBytes(sendConstants);				
				CommandResponse response = MessageComm.sendAndRecv(builder);
				CommError respCode = response.getError();
				
				// On a reply error, result keeps its defaults and control still reaches
				// clearPinpadTrackData below.
				if(respCode != CommError.NOERROR) {
					notifyError(1, respCode.toDisplayName());
				} else {
					// Same field order as the magnetic reply up to the KSN, except track2 is read
					// as variable-length bytes; track, encrypted PIN and EMV data follow.
					result.status = "0";
					result.sessionKey = response.readString(36);	//sessionKey
					byte[] track1 = response.readVarBytes();
					result.track1 = HexUtil.toHex(track1);
					result.cardType = response.readInt();
					result.flags = response.readInt();
					result.flags = result.flags > 0 ? 0x18 : 0;
					result.dataOffset = response.readInt();
					result.dataOffset = result.dataOffset > 0 ? (result.track1.length() - 48) / 2 : result.dataOffset;
					byte[] randomData = response.readBytes(4);
					result.randomData = HexUtil.toHex(randomData);
					byte[] trackData = response.readVarBytes();
					String track2 = HexUtil.toHex(trackData);
					result.track2 = track2;
					byte[] dwCheckValue = response.readBytes(2);
					result.checkValue = HexUtil.toHex(dwCheckValue);
					result.extra = "";
					// Mode "1" marks a chip read, against "0" on the magnetic path.
					result.mode = "1";
					result.serviceCode = response.readString(3);
					byte[] ksn = response.readBytes(8);
					result.ksn = HexUtil.toHex(ksn);
					byte[] track = response.readVarBytes();
					result.track = HexUtil.toHex(track);
					byte[] encryptedPin = response.readVarBytes();
					result.encryptedPin = HexUtil.toHex(encryptedPin);
					result.online = true;
					result.reserved = null;				
					String emvData = HexUtil.toHexString(response.readBytes(true));
					notifyStatus(4);
					this.result = result;
					StringBuilder sb = new StringBuilder();
					// The encrypted PIN length field is 4 hex digits of bytes minus 4: 24 hex
					// chars is 12 bytes, written as "0008". The track2 field likewise subtracts 4
					// from its byte count.
					sb.append(String.format("%04X", result.encryptedPin.length() / 2 - 4));
					sb.append(String.format("%02X", 4));
					sb.append(String.format("%02X", 4));
					sb.append(String.format("%02X", result.sessionKey.length() / 2));
					sb.append(String.format("%02X", result.track2.length() / 2 - 4));
					sb.append(result.encryptedPin);
					sb.append(result.sessionKey);
					sb.append(result.track2);
					// The track string is hex-encoded again behind a fixed "30".
					sb.append("30"+HexUtil.toHex(result.track.getBytes()));
					sb.append(HexUtil.toHex(result.checkValue.getBytes()));					
					sb.append(result.ksn);
					// Header followed by the payload length in bytes
					sb.insert(0, String.format("FC00%04X", sb.toString().length() / 2));
					// Unlike the magnetic path, the first argument is the EMV data rather than
					// track2.
					reportMessage(emvData,sb.toString());								
				}			
				
				// Track data is cleared after both a successful parse and a reply error.
				PinpadController.clearPinpadTrackData();
				return result;
			} else if(cardRet.cardType.equals(CardType.USERCACEL)) {
				cancelTransaction();
				return result;
			} else if(cardRet.cardType.equals(CardType.TIMEOVER)) {
				cancelTransaction();
				return result;
			}
			notifyError(4,cardRet.cardType.toDisplayName());
			return result;
		}
		private void cancelTransaction() {
			// Blocks the worker until the main thread has run onCancelled and queued the follow-up
			// submit.
			connection.runOnMainAndWait(new Runnable() {
				public void run() {
					listener.onCancelled();
					connection.submit(1);
				}
			});
		}
		private void prepareReader() {
			
		}
		private void finishReader() {
			
		}
		/**
		 * Waits for the main thread so the listener sees the error before the worker goes on.
		 * Codes used: 1 for search or reply errors, 2 for a non-zero reply status, 3 for an EMV
		 * reject or fail, 4 for an unexpected card type, 5 for a failed authorization.
		 */
		private void notifyError(final int code,final String msg) {
			connection.runOnMainAndWait(new Runnable() {
				public void run() {
					listener.onStatusChanged(code, msg);
				}
			});
		}
		/**
		 * Posts without waiting; readCard sends 0 when the search starts and 4 after a reply is
		 * parsed.
		 */
		private void notifyStatus(final int code) {
			connection.postToMain(new Runnable() {
				public void run() {
					listener.onErrorCode(code);
				}
			});
		}
		private void notifyProgress(final int code,final Object data1,final Object data2) {
			connection.postToMain(new Runnable() {
				public void run() {
					
				}
			});
		}
		/**
		 * Persists the number where loadTerminalInfo reads it and updates the cached info when one
		 * is loaded; always returns 0.
		 */
		public int saveTerminalNo(String userID,String terminalID,
				String trmnlNo) {
			DeviceParamStore p = new DeviceParamStore();
			p.setValue(DeviceParamKey.DeviceParamTrmnlNo, trmnlNo);
			if(terminalInfo != null) {
				terminalInfo.terminalNo = trmnlNo;
			}
			return 0;
		}
		void reportMessage(final String trackInfo,final String emv) {
			// Only the message length is logged, never its content.
			Log.w(TAG, "Card data length: " + emv.length());
			connection.postToMain(new Runnable() {
				public void run() {
					listener.onMessage(trackInfo,emv);
				}
			});
		}
		@SuppressWarnings("unused")
		class ReadResult {
			public String sessionKey;
			public int cardType;
			public String track1;
			public String track2;
			public String mode;
			public String serviceCode;
			public String randomData;
			public String checkValue;
			public String status;
			public String encryptedPin;
			public String ksn;
			public boolean online;
			public String reserved;
			public String extra;
			public String track;
			public int flags;
			public int dataOffset;
			/**
			 * status starts at "0", so a failed read carries the same status as a successful one.
			 */
			ReadResult() {
				status = "0";
			}
		}

		public int sendApdu(boolean online,String userID,byte[] data) {
			// The whole array is sent as one authorization request. A non-success auth result
			// gives error code 5, a transport error gives code 1; the return value is 0 in every
			// case.
			CardAuthResponse response = PinpadController.sendCardAuthorization(true, data, data.length);
			if(response.error.equals(CommError.NOERROR)) {
				if(!response.authResult.equals(CardAuthResult.SUCC)) {
					notifyProgress(1, null, null);
					notifyError(5,response.authResult.name());
				} else {
	    			notifyProgress(0, null, null);
				}
			} else {
				notifyError(1,response.error.toDisplayName());
			}					
			return 0;
		}

		/**
		 * Needs an earlier successful readCard; before that, result is null.
		 */
		public String getEncryptedTrack() {
			return result.track2;
		}
	}
	
	class DiscoveryReceiver extends BroadcastReceiver {	
		DiscoveryReceiver() {
			super();
		}
	
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				// When discovery finds a device
				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Get the BluetoothDevice object from the Intent
					BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// Found intents without a device extra are skipped; any exception in the
					// handler is swallowed so a bad broadcast cannot crash the app.
					if (device != null) {
						Log.v(TAG, "Name : " + device.getName() + " Address: "+ device.getAddress());
						logInfo("Find Bluetooth device " + device.getName() + " " + device.getAddress());
						listener.onDeviceFound(device);
					}
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
	
				}
			} catch (Exception ex) {
	
			}
		}
	}
	public void onEvent(int type, int code, String data) {
		
	}
	public void onStatus(int status) {
		
	}
	/**
	 * Disconnects before destroying the controller.
	 */
	public void release() {
		PinpadController.disconnectPos();
		PinpadController.destroy();
	}
	
	public int getDeviceInfo() {
		// The callback receives a String and hands it to the listener's onError; returns 1 once
		// queued.
		connection.submit(new ResultCallback() {
			@Override
			public void onResult(Object result) {
				listener.onError((String) result);
			}
		});
		return 1;
	}
}
