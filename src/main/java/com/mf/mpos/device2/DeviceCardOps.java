/*
 * Wraps blocking PinpadController calls in the steps a card-payment flow needs. These cover
 * connecting and reading terminal info, loading a work key sent in three parts, replacing the AID
 * and RID lists, waiting for a card, reading IC or magnetic card data, PIN entry, MAC calculation
 * and the online authorization reply. Each method waits for the device and turns its result into a
 * plain return value, using null, false or a negative code for failure. startCardWait stores the
 * SwipeCardBean it receives and readSaleCardInfo takes the amount from it, so a card wait must
 * come before an IC sale read.
 */
package com.mf.mpos.device2;

import android.content.Context;

import com.cnepay.cnepayinterfacelib.CallbackPBOCData;
import com.cnepay.cnepayinterfacelib.CardInfo;
import com.cnepay.cnepayinterfacelib.DisplayLineBean;
import com.cnepay.cnepayinterfacelib.DisplayLinesListener;
import com.cnepay.cnepayinterfacelib.InputPinBean;
import com.cnepay.cnepayinterfacelib.NotifyPBOCData;
import com.cnepay.cnepayinterfacelib.SwipeCardBean;
import com.cnepay.cnepayinterfacelib.WorkKeyData;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.result.CardDataType;
import com.mf.mpos.pub.result.CardTlvResult;
import com.mf.mpos.pub.result.CardTypeResult;
import com.mf.mpos.pub.result.MacResult;
import com.mf.mpos.pub.result.MacKeyResult;
import com.mf.mpos.pub.result.PinResult;
import com.mf.mpos.pub.result.ReadResult;
import com.mf.mpos.pub.result.SaleResult;
import com.mf.mpos.pub.result.StatusInfo;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.util.HexUtil;

public class DeviceCardOps{
	private static final String logTag = "MF60DeviceImpl";
	
	/**
	 * Key parts are kept between loadWorkKey calls, and each is replaced by a copy sized to the
	 * part received. If part 3 arrives before part 1 or 2, the initial 20-byte arrays are joined
	 * in their place.
	 */
	private byte[] key1 = new byte[20];
	private byte[] key2 = new byte[20];
	private byte[] key3 = new byte[20];
	/**
	 * Set by startCardWait and read by readSaleCardInfo; it is null until a card wait has started.
	 */
	SwipeCardBean swipeCard = null;
	

	/**
	 * The Context is not kept, because all device access goes through the static PinpadController.
	 */
	public DeviceCardOps(Context context){
		
	}

	/**
	 * Only the MAC address reaches the device and the name is ignored; the caller checks the
	 * returned StatusInfo's connected flag.
	 */
	public StatusInfo queryDevice(String name, String mac) {
		return PinpadController.connectPos(mac);
	}
	
	public TerminalInfoResult getDeviceInfo(){
		return PinpadController.readPosInfo();
	}
	
	/**
	 * Types 1 and 2 only store their part and return null, and so does any other type. Type 3
	 * stores its part, joins all three in order and loads the result into key index 0 in DOUBLEMAG
	 * mode. For example, parts of 16, 16 and 8 bytes give a 40-byte key, with part 2 at offset 16
	 * and part 3 at offset 32.
	 */
	public	MacKeyResult loadWorkKey(WorkKeyData workKeyData){
		// the key arrives in three parts; the third part triggers loading of all three
		if (workKeyData.type == 1) {
			key1 = new byte[workKeyData.data.length];
			HexUtil.copyBytes(key1, workKeyData.data, workKeyData.data.length);
        } else if (workKeyData.type == 2) {
        	key2 = new byte[workKeyData.data.length];
        	HexUtil.copyBytes(key2, workKeyData.data, workKeyData.data.length);
        } else if (workKeyData.type == 3) {
        	key3 = new byte[workKeyData.data.length];
        	HexUtil.copyBytes(key3, workKeyData.data, workKeyData.data.length);
        	
        	byte[] mainKey = new byte[key1.length + key2.length + key3.length];

            System.arraycopy(key1, 0, mainKey, 0, key1.length);
            System.arraycopy(key2, 0, mainKey, 0 + key1.length, key2.length);
            System.arraycopy(key3, 0, mainKey, 0 + key1.length + key2.length, key3.length);
            
			return PinpadController.loadWorkKey(PosConstants.KeyIndex.INDEX0,
					PosConstants.MacMode.DOUBLEMAG, mainKey, key1.length
							+ key2.length + key3.length);
        }
		return null;
	}
	
	/**
	 * Clears the terminal's AID list, then adds each hex string as bytes in array order. The first
	 * command that does not report NOERROR returns false, leaving only the AIDs added before it.
	 * An empty array leaves the list cleared and returns true.
	 */
	public boolean loadAids(String[] aids) {
		if (!PinpadController.updateAid(PosConstants.AidOperation.CLEAR, null).error
				.equals(PosConstants.CommError.NOERROR)) {
			return false;
		}
		
		int i = 0;
		for (i = 0; i < aids.length; i++) {
			String aid = aids[i];
			if (!PinpadController.updateAid(PosConstants.AidOperation.ADD, HexUtil.stringToBytes(aid, aid.length(), 0)).error
					.equals(PosConstants.CommError.NOERROR)) {
				return false;
			}
		}
			
		if (i == aids.length) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Follows the same clear-then-add sequence as loadAids, applied to the RID list.
	 */
	public boolean loadRids(String[] rids) {
		if (!PinpadController.updateRid(PosConstants.RidOperation.CLEAR, null).error
				.equals(PosConstants.CommError.NOERROR)) {
			return false;
		}
		
		int i = 0;
		for (i = 0; i < rids.length; i++) {
			String rid = rids[i];
			if (!PinpadController.updateRid(PosConstants.RidOperation.ADD, HexUtil.stringToBytes(rid, rid.length(), 0)).error
					.equals(PosConstants.CommError.NOERROR)) {
				return false;
			}
		}
		
		if (i == rids.length) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * supportPayType 2 searches contactless only, 3 searches magnetic, IC and contactless, and any
	 * other value uses COMBINED mode. The amount string is parsed as a long, so "1200" becomes
	 * 1200 and a non-numeric string throws NumberFormatException. Returns 1 for a magnetic card, 0
	 * for IC, -2 for contactless, -998 for any other detected type and -999 when the search itself
	 * fails.
	 */
	public int startCardWait(SwipeCardBean swipBean) {
		this.swipeCard = swipBean;
		PosConstants.CardSearchMode payType = PosConstants.CardSearchMode.COMBINED;
		if( swipBean.supportPayType == 2 )
			payType = PosConstants.CardSearchMode.RFID;
		else if( swipBean.supportPayType == 3 )
			payType = PosConstants.CardSearchMode.MAG_IC_RFID;
		
		String discAmount = " ";
		long llAmount = Long.parseLong(swipBean.amount);
		int fixedTimeout = (int) swipBean.timeout;
		String zoneCode = "";
		CardTypeResult cardTypeResult = PinpadController.searchCard(
				discAmount, llAmount, fixedTimeout, payType, zoneCode);
		
		PosConstants.CommError res = cardTypeResult.error;

		if (PosConstants.CommError.NOERROR == res) {
			PosConstants.CardType cardType = cardTypeResult.cardType;
			if (cardType == PosConstants.CardType.MAGCARD || cardType == PosConstants.CardType.ICCARD || cardType == PosConstants.CardType.RFID) {

				if (cardType == PosConstants.CardType.MAGCARD)
					return 1;
				else if (cardType == PosConstants.CardType.ICCARD)
					return 0;
				else
					return -2;

			} else {
				return -998;
			}
		} else {
			return -999;
		}
	}
	
	/**
	 * Runs a sale for the amount saved by startCardWait, with 0 as the second amount. Card data is
	 * read only on a SUCC, ONLINE or ACCEPT outcome; any other outcome or a communication error
	 * yields null.
	 */
	public	CardInfo readSaleCardInfo(){
		long amount = Long.parseLong(swipeCard.amount);
		PosConstants.FunctionType functionType = PosConstants.FunctionType.FUNC_SALE;
		SaleResult saleResult = PinpadController.startTransaction(amount, 0L,
				functionType, PosConstants.ForbidType.FORBIT,
				PosConstants.FullMode.FULL, PosConstants.YesNo.YES);
		PosConstants.CommError res = saleResult.error;

		if (PosConstants.CommError.NOERROR == res) {
			PosConstants.EmvOutcome outcome = saleResult.status;
			if (outcome.equals(PosConstants.EmvOutcome.SUCC)
					|| outcome.equals(PosConstants.EmvOutcome.ONLINE)
					|| outcome.equals(PosConstants.EmvOutcome.ACCEPT)) {
	
				// IC data comes from the tag set. Card number, serial and track 2 come from
				// readIcCardData. All are hex-encoded.
				CardTlvResult tlvResult = PinpadController.queryTagSet(functionType, false);
				
				CardDataType cardDataType = PinpadController.readIcCardData();
				
				CardInfo cardInfo = new CardInfo();
	
				cardInfo.setCardNo(HexUtil.bytesToHex(cardDataType.firstBlock));
				cardInfo.setCardSerial(HexUtil.bytesToHex(cardDataType.secondBlock));
				cardInfo.setTrack2(HexUtil.bytesToHex(cardDataType.thirdBlock));
				cardInfo.setIcData(HexUtil.bytesToHex(tlvResult.data));
	
				return cardInfo;
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Reads tracks without masking, filling the card number field from track1 and setting track1
	 * itself to an empty string. Returns null on any communication error.
	 */
	public CardInfo readCombinedCardInfo(){
		ReadResult readResult = PinpadController.readCardData(PosConstants.CombinedNType.COMBINED_N, PosConstants.MaskMode.NOMASK);
		PosConstants.CommError res = readResult.error;

		if (PosConstants.CommError.NOERROR == res) {
			CardInfo cardInfo = new CardInfo();
			cardInfo.setCardNo(readResult.track1);
			cardInfo.setTrack2(readResult.track2);
			cardInfo.setTrack3(readResult.track3);
			
			cardInfo.setTrack1("");
			return cardInfo;
		} else {
			return null;
		}
	}

	/**
	 * The timeout is cast through int to byte, so only its low eight bits reach the device.
	 * Returns a CardInfo with only the PIN field set, or null when communication fails or the
	 * result code is not OK.
	 */
	public CardInfo readPin(final InputPinBean inputPinBean ){
		int fixedTimeout = (int) inputPinBean.timeout;
		PinResult pinResult = PinpadController.inputPin((byte) 6,
				(byte) fixedTimeout, inputPinBean.cardNum);

		PosConstants.CommError res = pinResult.error;

		if (PosConstants.CommError.NOERROR == res) {
			CardInfo cardInfo = new CardInfo();
			if (pinResult.resultCode == PosConstants.ResultCode.OK) {
				// an empty PIN entry is reported as all F
				if (pinResult.pinMode == 0) {
					cardInfo.setPass("FFFFFFFFFFFFFFFF");
				} else {
					cardInfo.setPass(HexUtil.bytesToHex(pinResult.pinBlock));
				}
			} else {
				return null;
			}
			return cardInfo;
		}else {
			return null;
		}
	}

	/**
	 * The hex string is converted over its full length, so 16 hex characters give 8 bytes. The MAC
	 * is computed with ENCRYPTION_MAC_UPAY and returned raw, or null on error.
	 */
	public byte[] calculateMacData(final String macData) {
		byte[] macs = HexUtil.stringToBytes(macData, macData.length(), 0);	
		MacResult macResult = PinpadController.calcMac(
				PosConstants.MacAlgorithm.ENCRYPTION_MAC_UPAY, macs,
				macs.length);
		PosConstants.CommError res = macResult.error;

		if (PosConstants.CommError.NOERROR == res) {
			return macResult.mac;
		} else {
			return null;
		}
	}
	
	/**
	 * Approval is sent only when the auth code is exactly "00"; any other code, including null,
	 * sends a decline together with the PBOC data. Success returns an empty NotifyPBOCData and
	 * failure returns null.
	 */
	public NotifyPBOCData onlineProcess(final CallbackPBOCData callbackPBOCData ) {
		boolean flag;
		if("00".equals(callbackPBOCData.getAuthCode()))
			flag = true;
		else
			flag = false;
		PosConstants.CommError res = PinpadController.sendCardAuthorization(flag, callbackPBOCData.getPbocData(), callbackPBOCData.getPbocData().length).error;

		if (PosConstants.CommError.NOERROR == res) {
			NotifyPBOCData notifyPBOCData = new NotifyPBOCData();
			return notifyPBOCData;
		} else {
			return null;
		}
	}
	
	/**
	 * Drives no display and reports success at once.
	 */
	public void displayLines(final DisplayLineBean displayLineBean, final DisplayLinesListener t){

		t.success();		
	}

	/**
	 * Cancels the pending exchange, then queries device status and discards the result.
	 */
	public void cancelOperation(){
		PinpadController.cancelComm();
		PinpadController.readPosStatus();
	}
	
	/**
	 * Cancels communication, then checks readiness and discards the result.
	 */
	public void releaseDevice(){
		PinpadController.cancelComm();
		PinpadController.checkDeviceReady();
	}
	
}
