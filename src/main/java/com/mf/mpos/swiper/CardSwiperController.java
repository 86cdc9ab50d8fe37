/*
 * Drives a card reader through PinpadController and MessageComm and reports outcomes through a
 * SwiperCallback, mostly instead of return values. A caller connects with initDevice, which also
 * caches the terminal info that startSwipe uses to choose a path. It then stores the amount, pin
 * string, card number and transaction type with configure, and calls startSwipe. M60M readers go
 * through processTransaction, with a MAC computed over selected fields. Other readers search for a
 * card and then send a raw command, whose reply is read field by field in a fixed order. Plug and
 * unplug events reach the callback through a listener installed by the constructor.
 */
package com.mf.mpos.swiper;

import android.content.Context;
import android.util.Log;

import com.mf.mpos.pub.ByteConstants;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.PosConstants.CardAuthResult;
import com.mf.mpos.pub.PosConstants.CardType;
import com.mf.mpos.pub.PosConstants.CommError;
import com.mf.mpos.pub.PosConstants.FunctionType;
import com.mf.mpos.pub.PosConstants.MacAlgorithm;
import com.mf.mpos.pub.PosConstants.CardSearchMode;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CardAuthResponse;
import com.mf.mpos.pub.result.CardTypeResult;
import com.mf.mpos.pub.result.MacResult;
import com.mf.mpos.pub.result.SaleResult;
import com.mf.mpos.pub.result.SwipeResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.util.HexUtil;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;

import java.util.ArrayList;
import java.util.List;

public class CardSwiperController {

	private SwiperCallback listener;
	private Context context;
	private String tag = "CMFSwiperController";
	private long amount;
	private String pin;
	private String cardNo;
	private FunctionType transType;

	/**
	 * Set only by initDevice, and only when the connection check passes; startSwipe reads its
	 * model, so it must be non-null before any swipe.
	 */
	TerminalInfoResult deviceInfo;

	public CardSwiperController(Context context, SwiperCallback listener) {
		this.listener = listener;
		this.context = context;

		// PinpadController.deviceListener is static, so each new controller replaces the listener
		// installed by any earlier one.
		PinpadController.deviceListener = new PinpadController.DeviceListener() {
			@Override
			public void onPlugin(String address) {
				Log.i(tag, "listener device_Plugin " + address);
				CardSwiperController.this.listener.onDevicePlugin();
			};

			@Override
			public void onPlugout(String address) {
				Log.i(tag, "listener device_Plugout " + address);
				CardSwiperController.this.listener.onDevicePlugout();
			}
		};

	}

	/**
	 * Builds a fresh list on each call, in this fixed order, for setCustomTlvs in swipeM60Reader.
	 */
	private List<byte[]> buildTagList() {
		List<byte[]> tagList = new ArrayList<byte[]>();
		tagList.add(ByteConstants.constantBytes90);
		tagList.add(ByteConstants.constantBytes1);
		tagList.add(ByteConstants.constantBytes28);
		tagList.add(ByteConstants.constantBytes48);
		tagList.add(ByteConstants.constantBytes121);
		tagList.add(ByteConstants.constantBytes18);
		tagList.add(ByteConstants.constantBytes109);
		tagList.add(ByteConstants.constantBytes113);
		tagList.add(ByteConstants.constantBytes120);
		tagList.add(ByteConstants.constantBytes86);
		tagList.add(ByteConstants.constantBytes111);
		tagList.add(ByteConstants.constantBytes9);
		tagList.add(ByteConstants.constantBytes104);
		tagList.add(ByteConstants.constantBytes88);
		tagList.add(ByteConstants.constantBytes103);
		tagList.add(ByteConstants.constantBytes167);
		tagList.add(ByteConstants.constantBytes94);
		tagList.add(ByteConstants.constantBytes108);
		tagList.add(ByteConstants.constantBytes96);
		tagList.add(ByteConstants.constantBytes30);
		tagList.add(ByteConstants.constantBytes91);
		tagList.add(ByteConstants.constantBytes117);
		tagList.add(ByteConstants.constantBytes146);
		tagList.add(ByteConstants.constantBytes13);
		tagList.add(ByteConstants.constantBytes12);
		tagList.add(ByteConstants.constantBytes72);
		tagList.add(ByteConstants.constantBytes6);
		tagList.add(ByteConstants.constantBytes119);
		tagList.add(ByteConstants.constantBytes84);
		tagList.add(ByteConstants.constantBytes118);
		tagList.add(ByteConstants.constantBytes11);
		tagList.add(ByteConstants.constantBytes10);
		tagList.add(ByteConstants.constantBytes102);
		return tagList;
	}

	public void stopDevice() {
		PinpadController.cancelComm();
	}

	public void startDevice() {
		PinpadController.checkDeviceReady();
	}

	/**
	 * Get the device serial number. The Callback method: onSerialNo. If
	 * exception, callback method: onError.
	 * 
	 */
	public String readSerialNo() {

		// On success the serial is the 20-character read followed by the 16-character read, joined
		// in that order; on a communication error the callback gets code 1 and the method returns
		// the empty string.
		CommandResponse response = MessageComm.sendAndRecv(new CommandBuilder(0x00008007));
		CommError err = response.getError();
		if (err == CommError.NOERROR) {
			String sn = response.readString(20);
			String ps = response.readString(16);

			String serial = sn + ps;

			listener.onSerialNo(serial);

			return serial;
		} else {
			listener.onError(1, err.toDisplayName());
		}

		return "";
	}

	public void configure(String amount, String pin, String cardNo, FunctionType transType) {
		// Long.parseLong throws before any field is assigned, so a non-numeric amount leaves all
		// four previous values unchanged.
		this.amount = Long.parseLong(amount);
		this.pin = pin;
		this.cardNo = cardNo;
		this.transType = transType;
	}

	/**
	 * Starts reading a card. M60M readers run the whole transaction on the
	 * device; other devices search for a card first.
	 */
	public void startSwipe(int timeOutSec, byte[] cardMode, byte[] ecnTypes, int format) {
		// cardMode serves as the operator id on both paths; it must be non-null because its length
		// is logged.
		byte[] operatorId = cardMode;

		HexUtil.printHex(tag, "startCSwiper", operatorId, operatorId.length);

		// Requires initDevice to have set deviceInfo; any model that does not start with this
		// prefix takes the search-then-command path in swipeCard.
		if (!deviceInfo.model.startsWith("M60M-READER")) {
			swipeCard(timeOutSec, operatorId, ecnTypes, format);
		} else {
			swipeM60Reader(timeOutSec, operatorId, ecnTypes, format);
		}
	}

	/**
	 * Blocks in processTransaction while the reader runs the whole read, using the amount, pin and
	 * transType stored by configure.
	 */
	public void swipeM60Reader(int timeOutSec, byte[] cardMode, byte[] ecnTypes, int format) {
		ReadCardParam cardParam = new ReadCardParam();
		cardParam.setAmount(amount);
		cardParam.setDisplayName(pin);
		cardParam.setFunction(transType);
		cardParam.setOption1((byte) 0x01);
		cardParam.setListener(new ReadCardParam.ReadCardCallback() {

			@Override
			public void onIntValue(int value) {

			}

			@Override
			public void onByteValue(byte mode) {
				// Mode 1 raises the swipe prompt and mode 2 the insert prompt; any other value is
				// ignored.
				switch (mode) {
					case 1:
						listener.onSwipePrompt();
						break;
					case 2:
						listener.onInsertPrompt();
						break;
				}
			}
		});

		cardParam.setCustomTlvs(buildTagList());
		cardParam.setOperatorId(new String(cardMode));
		SwipeResult swipeResult = PinpadController.processTransaction(cardParam);
		if (swipeResult.isSuccess()) {
			String opCode = "0";
			String randomNum = swipeResult.randomHex;
			String track2Blk = swipeResult.getHexString(SwipeResult.FieldTag.track2.toByte());

			// The track 1 length is fixed at 24 whenever track 1 data is present, whatever its
			// actual size.
			int track1Blk_len = 0;
			if (swipeResult.track1 != null) {
				track1Blk_len = 24;
			}
			int track2Blk_len = track2Blk == null ? 0 : track2Blk.length();
			if (track2Blk_len > 0) {
				// Derived from the hex string length: subtract 0x30 (48) characters, then halve.
				// For example, an 80-character hex string gives (80 - 48) / 2 = 16.
				track2Blk_len = (track2Blk.length() - 0x30) / 2;
			}

			String encPan = swipeResult.pan;
			String panExpDate = swipeResult.expDate;
			String panLabel = swipeResult.panSerialNo;
			String cardSvcCode = "";
			String midStat = "0";
			// cardType 1 maps to "0", 2 to "1" and 3 to "3"; any other type keeps "0", and
			// fallback overrides every case with "2".
			int swipeMode = swipeResult.cardType;
			if (swipeMode == 1) {
				midStat = "0";
			} else if (swipeMode == 2) {
				midStat = "1";
			} else if (swipeMode == 3) {
				midStat = "3";
			}
			if (swipeResult.fallback) {
				midStat = "2";
			}
			String merId = new String(ecnTypes);
			// The MAC input is track 2 hex, PAN, random value and ecnTypes in hex, concatenated
			// and converted back to bytes; the MAC and its data are then joined into
			// emvPrivateInfo.
			byte[] mdVal = HexUtil.stringToBytes(
					track2Blk + encPan + randomNum + HexUtil.bytesToHex(ecnTypes),
					(track2Blk + encPan + randomNum + HexUtil.bytesToHex(ecnTypes))
							.length(), 0);
			MacResult result = PinpadController.calcMac(MacAlgorithm.ENCRYPTION_MAC_X99,
					mdVal, mdVal.length);
			String emvPrivateInfo = new String(result.mac) + new String(result.macData);
			String icc55Blk = swipeResult.icData;
			// Only cardType 1 is reported as a non-IC card.
			boolean isIcCard = swipeResult.cardType == 1 ? false
					: true;

			// This local deviceInfo shadows the field of the same name, so the cached terminal
			// info is not touched. It is built from KSN, PAN, "FF" and the operator id, and
			// becomes 24 F characters when no KSN is present.
			String deviceInfo = swipeResult.ksn + encPan + "FF"
					+ cardParam.getOperatorId();
			if (swipeResult.ksn == null || swipeResult.ksn.length() == 0) {
				deviceInfo = "FFFFFFFFFFFFFFFFFFFFFFFF";
			}

			String icc55DataEncOedOid = swipeResult.getPayload();

			// swipeMode is always passed as 0 on this path; the card type is conveyed through
			// midStat and isIcCard instead.
			listener.onCardData(opCode, randomNum, track2Blk, 0,
					track1Blk_len, track2Blk_len, encPan, panExpDate, panLabel,
					cardSvcCode, midStat, emvPrivateInfo, icc55Blk,
					isIcCard, deviceInfo, icc55DataEncOedOid);
		} else {
			listener.onError(1, swipeResult.error.toDisplayName());
		}
	}

	/**
	 * Searches in combined mode and branches on the card type. Magnetic cards use command
	 * 0x00008005; IC cards run EMV and then command 0x00008006; user cancel and timeout get their
	 * own callbacks; anything else ends with error code 4.
	 */
	void swipeCard(int timeOutSec, byte[] cardMode, byte[] ecnTypes, int format) {
		listener.onSwipePrompt();
		CardTypeResult result = PinpadController.searchCard(" ", amount, format,
				CardSearchMode.COMBINED, "");
		if (!result.error.equals(CommError.NOERROR)) {
			listener.onError(1, result.error.toDisplayName());
			return;
		}

		if (result.cardType.equals(CardType.MAGCARD)) {
			CommandBuilder builder = new CommandBuilder(0x00008005);
			// The request carries cardMode as a field, followed by the raw ecnTypes bytes.
			builder.putField(cardMode);
			builder.appendBytes(ecnTypes);
			CommandResponse response = MessageComm.sendAndRecv(builder);
			CommError err = response.getError();
			if (err == CommError.NOERROR) {
				// Each read continues where the previous one stopped, so this order must match the
				// reply layout exactly: status, 36-character random value, length-prefixed track
				// 2, swipe mode, track 1 flag, track 2 length, 4-byte PAN, expiry, 2-byte label, 3
				// skipped characters and 8-byte MAC.
				int sts = response.readByte();
				if (sts == 0) {
					String opCode = "0";
					String randomNum = response.readString(36);
					String track2Blk = HexUtil.bytesToHex(response.readLengthBytes());
					int swipeMode = response.readByte();
					int track1Blk_len = 0;
					if (response.readByte() > 0) {
						track1Blk_len = 24;
					}
					int track2Blk_len = response.readByte();
					// The length the device reports only decides whether to compute one; the value
					// itself is recomputed from the hex length, as in swipeM60Reader.
					if (track2Blk_len > 0) {
						track2Blk_len = (track2Blk.length() - 0x30) / 2;
					}

					String encPan = HexUtil.bytesToHex(response.readBytes(4));
					String panExpDate = response.readField(true);
					String panLabel = HexUtil.bytesToHex(response.readBytes(2));
					String cardSvcCode = "";
					// The result is discarded; this read only moves past three characters so that
					// the MAC lines up.
					response.readString(3);
					String midStat = "0";
					String Mac = HexUtil.bytesToHex(response.readBytes(8));
					String emvPrivateInfo = Mac;
					String icc55Blk = null;
					boolean isIcCard = false;
					String deviceInfo = null;
					String icc55DataEncOedOid = null;

					listener.onCardData(opCode, randomNum, track2Blk, swipeMode, track1Blk_len, track2Blk_len,
							encPan, panExpDate, panLabel, cardSvcCode, midStat, emvPrivateInfo,
							icc55Blk, isIcCard, deviceInfo, icc55DataEncOedOid);
				} else {
					listener.onError(2, "Card reading failed");
				}
			} else {
				listener.onError(1, err.toDisplayName());
			}
		} else if (result.cardType.equals(CardType.ICCARD)) {
			listener.onInsertPrompt();
			listener.onEmvStart();
			// EMV errors give code 1; a REJECT or FAIL outcome gives code 3 with the status name;
			// any other outcome goes on to read the card data.
			SaleResult emvResult = PinpadController.startTransaction(amount, 0L, transType,
					PosConstants.ForbidType.FORBIT, PosConstants.FullMode.FULL, PosConstants.YesNo.YES);
			if (!emvResult.error.equals(CommError.NOERROR)) {
				listener.onError(1, emvResult.error.toDisplayName());
			} else {
				if (emvResult.status.equals(PosConstants.EmvOutcome.REJECT) || emvResult.status.equals(PosConstants.EmvOutcome.FAIL)) {
					listener.onError(3, emvResult.status.name());
				} else {
					List<byte[]> emvElements = new ArrayList<byte[]>();
					emvElements.add(ByteConstants.constantBytes1);
					emvElements.add(ByteConstants.constantBytes28);
					emvElements.add(ByteConstants.constantBytes48);
					emvElements.add(ByteConstants.constantBytes121);
					emvElements.add(ByteConstants.constantBytes18);
					emvElements.add(ByteConstants.constantBytes109);
					emvElements.add(ByteConstants.constantBytes113);
					emvElements.add(ByteConstants.constantBytes120);
					emvElements.add(ByteConstants.constantBytes86);
					emvElements.add(ByteConstants.constantBytes111);
					emvElements.add(ByteConstants.constantBytes9);
					emvElements.add(ByteConstants.constantBytes104);
					emvElements.add(ByteConstants.constantBytes88);
					emvElements.add(ByteConstants.constantBytes103);
					emvElements.add(ByteConstants.constantBytes94);
					emvElements.add(ByteConstants.constantBytes108);
					emvElements.add(ByteConstants.constantBytes30);
					emvElements.add(ByteConstants.constantBytes91);
					emvElements.add(ByteConstants.constantBytes96);
					emvElements.add(ByteConstants.constantBytes146);
					emvElements.add(ByteConstants.constantBytes117);
					emvElements.add(ByteConstants.constantBytes72);
					emvElements.add(ByteConstants.constantBytes8);
					emvElements.add(ByteConstants.constantBytes119);
					emvElements.add(ByteConstants.constantBytes102);
					emvElements.add(ByteConstants.constantBytes118);
					emvElements.add(ByteConstants.constantBytes11);
					emvElements.add(ByteConstants.constantBytes10);
					emvElements.add(ByteConstants.constantBytes12);
					emvElements.add(ByteConstants.constantBytes13);
					emvElements.add(ByteConstants.constantBytes6);
					emvElements.add(ByteConstants.constantBytes84);
					// Flattens the elements into one array: sum the lengths, then copy each
					// element in order. For example, lengths 2, 1 and 2 give a 5-byte array filled
					// at offsets 0, 2 and 3.
					int len = 0;
					for (byte[] item : emvElements) {
						len += item.length;
					}
					byte[] bytes = new byte[len];
					int destPos = 0;
					for (byte[] item : emvElements) {
						System.arraycopy(item, 0, bytes, destPos, item.length);
						destPos += item.length;
					}

					CommandBuilder builder = new CommandBuilder(0x00008006);
					builder.putField(cardMode);
					builder.appendBytes(ecnTypes);
					builder.appendBytes(bytes);

					CommandResponse response = MessageComm.sendAndRecv(builder);
					CommError error = response.getError();
					if (error == CommError.NOERROR) {
						String opCode = "0";
						String randomNum = response.readString(36);
						String track2Blk = HexUtil.bytesToHex(response.readLengthBytes());
						int swipeMode = response.readByte();
						int track1Blk_len = 0;
						if (response.readByte() > 0) {
							track1Blk_len = 24;
						}
						int track2Blk_len = response.readByte();
						if (track2Blk_len > 0) {
							track2Blk_len = (track2Blk.length() - 0x30) / 2;
						}

						String encPan = HexUtil.bytesToHex(response.readBytes(4));
						String panExpDate = response.readField(true);
						String panLabel = HexUtil.bytesToHex(response.readBytes(2));
						String cardSvcCode = "";
						response.readString(3);
						// Matches the midStat that swipeM60Reader gives to cardType 2.
						String midStat = "1";
						String Mac = HexUtil.bytesToHex(response.readBytes(8));
						String emvPrivateInfo = Mac;
						// Unlike the magnetic reply, this one has two more length-prefixed blocks
						// after the MAC, read in this order.
						String icc55DataEncOedOid = HexUtil.bytesToHex(response.readLengthBytes());
						String icc55Blk = HexUtil.bytesToHex(response.readLengthBytes());

						String deviceInfo = null;
						listener.onCardData(opCode, randomNum, track2Blk, swipeMode, track1Blk_len, track2Blk_len,
								encPan, panExpDate, panLabel, cardSvcCode, midStat, emvPrivateInfo,
								icc55Blk, true, deviceInfo, icc55DataEncOedOid);
					} else {
						listener.onError(1, error.toDisplayName());
					}

				}
			}
			// Runs after every attempt in the IC branch, including those that ended in an error
			// callback.
			PinpadController.readPosStatus();
		} else if (result.cardType.equals(CardType.USERCACEL)) {
			listener.onUserCancel();
		} else if (result.cardType.equals(CardType.TIMEOVER)) {
			listener.onTimeout();
		} else {
			listener.onError(4, result.cardType.toDisplayName());
		}
	}

	public boolean isDeviceReady() {
		return PinpadController.checkConnection();
	}

	/**
	 * data is a hex string sent as the authorization payload. Success gives verify status 0. A
	 * non-success result gives status 1, followed by error code 5. A communication error produces
	 * only error code 1, with no verify result.
	 */
	public void verifyData(String data) {
		byte[] rb = HexUtil.stringToBytes(data, data.length(), 0);
		CardAuthResponse caResult = PinpadController.sendCardAuthorization(true, rb,
				rb.length);
		if (caResult.error.equals(CommError.NOERROR)) {
			if (caResult.authResult.equals(CardAuthResult.SUCC)) {
				listener.onVerifyResult(0, null, null);
			} else {
				listener.onVerifyResult(1, null, null);
				listener.onError(5, caResult.authResult.name());
			}
		} else {
			listener.onError(1, caResult.error.toDisplayName());
		}

	}

	public boolean initDevice(int type, String deviceAddress) {
		// connect to device
		PinpadController.connectPos(deviceAddress);
		boolean isReady;
		// A false return leaves any earlier deviceInfo in place, so a later startSwipe may use
		// stale terminal info.
		if (isReady = PinpadController.checkConnection()) {
			// save device info
			deviceInfo = PinpadController.readPosInfo();
		}
		return isReady;
	}

	public void closeDevice() {
		PinpadController.disconnectPos();
	}

	public void saveSerial(String serial) {
		// not used
	}

	public boolean checkDevice() {
		// check if the pos is present
		PinpadController.connectPos("");
		return PinpadController.checkConnection();
	}

	/**
	 * Performs the same disconnect as closeDevice.
	 */
	public void closeDevice2() {
		// release device
		PinpadController.disconnectPos();
	}

}
