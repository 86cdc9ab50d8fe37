/*
 * Routes terminal configuration and transaction calls to one of two kernels: EmvApi for the
 * contact slot and PayPassApi for the contactless slot. Both live in shared static fields and are
 * built once by the private constructor, which getInstance calls; EmvApi is built first because
 * PayPassApi is given it. Configuration methods choose a kernel from a CardSlot argument or from
 * the data passed in. In-transaction methods ask mEmvApi.getCardSlot() and forward to the matching
 * kernel. startKernel gives the transaction parameters to both kernels, then starts the
 * contactless kernel.
 */
package com.selderix.i9000s.api.emv;

import android.content.Context;
import android.text.TextUtils;

import com.selderix.i9000s.api.emv.ContantPara.CardSlot;
import com.selderix.i9000s.api.emv.ContantPara.Operation;
import com.selderix.sdk.utils.Funs;

import java.util.Hashtable;
import java.util.List;

public class EmvNfcKernelApi {
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a reference to a
	 * partly built object.
	 */
	private static volatile EmvNfcKernelApi KernelApi;
	private static volatile EmvApi mEmvApi;
	private static volatile PayPassApi mNfcApi;

	/**
	 * The outer null check avoids taking the lock once the instance exists. The inner check stops
	 * two threads that both saw null from each creating an instance.
	 */
	public static EmvNfcKernelApi getInstance() {
		if (KernelApi == null) {
			synchronized (EmvNfcKernelApi.class) {
				if (KernelApi == null)
					KernelApi = new EmvNfcKernelApi();
			}
		}
		return KernelApi;
	}

	/**
	 * Each kernel field has its own class lock and null check. EmvApi must exist before
	 * PayPassApi, because the contactless kernel's constructor takes it.
	 */
	private EmvNfcKernelApi() {
		if (mEmvApi == null) {
			synchronized (EmvApi.class) {
				if (mEmvApi == null) {
					mEmvApi = new EmvApi();
					// SetModelName runs once, inside the lock, right after the contact kernel is
					// created.
					mEmvApi.SetModelName();
				}
			}
		}
		if (mNfcApi == null) {
			synchronized (PayPassApi.class) {
				if (mNfcApi == null)
					mNfcApi = new PayPassApi(mEmvApi);
			}
		}
	}

	/**
	 * Both kernels get the same listener, so callbacks from either slot reach one receiver.
	 */
	public void setListener(EmvListener rel) {
		mEmvApi.SetListener(rel);
		mNfcApi.SetListener(rel);
	}

	/**
	 * Only the contact kernel receives the Context.
	 */
	public void setContext(Context cont) {
		mEmvApi.emv_setContext(cont);
	}

	/**
	 * ADD with null data fails at once. Each of the three clear operations returns true without
	 * checking any result.
	 */
	public boolean updateAID(Operation flag, Hashtable<String, String> data) {
		if (flag == Operation.ADD && data == null) {
			return false;
		}

		if (flag == Operation.CLEAR) {
			mEmvApi.clearAID();
			// The contactless AID list is cleared through updateAID with code 3 and no data, the
			// same form updateCAPK uses for its clear.
			mNfcApi.updateAID(3, null);
			return true;
		} else if (flag == Operation.CLEAR_EMV_AID) {
			mEmvApi.clearAID();
			return true;
		} else if (flag == Operation.CLEAR_NFC_AID) {
			mNfcApi.updateAID(3, null);
			return true;
		}

		// The "CardType" entry picks the kernel. Exactly "IcCard" goes to the contact kernel, any
		// other non-null value goes to the contactless kernel, and a missing entry returns false.
		if (flag == Operation.ADD) {
			String cardType = data.get("CardType");
			if(cardType == null){
				return false;
			}
			if (cardType.equals("IcCard")) {
				return mEmvApi.updateAID(data);
			} else{
				return mNfcApi.updateAID(data);
			}
		}

		// Any flag not handled above ends here.
		return false;
	}

	public boolean updateExceptFile(int flag, String pan) {
		return mEmvApi.updateExceptFile(flag, pan);
	}

	public String GetField55ForSAMA() {
		return mEmvApi.GetField55ForSAMA();
	}

	/**
	 * Any slot other than ICC, including null, is served by the contactless kernel.
	 */
	public Hashtable<String, String> getField55ForJIO(int lengthcounttype) {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			return mEmvApi.getField55ForJIO(lengthcounttype);
		} else {
			return mNfcApi.getField55ForJIO(lengthcounttype);
		}
	}

	/**
	 * Only CLEAR may pass null data.
	 */
	public boolean updateCAPK(Operation flag, Hashtable<String, String> data) {
		if (flag != Operation.CLEAR && data == null) {
			return false;
		}

		Boolean bRet = false;

		if (flag == Operation.CLEAR) {
			mEmvApi.clearCAPK();
			mNfcApi.updateCAPK(3, null);
			return true;
		}

		if (flag == Operation.ADD) {
			String key = data.get("Rid");
			// A missing or empty "Rid" fails before any key object is built.
			if (TextUtils.isEmpty(key)) {
				return false;
			}

			CAPK capk = new CAPK();
			capk.rid = data.get("Rid");
			capk.index = data.get("Index");
			capk.exponent = data.get("Exponent");
			capk.modulus = data.get("Modulus");
			capk.checksum = data.get("Checksum");

			key = data.get("ArithInd");
			// When "ArithInd" equals "04", the key goes only to the contact kernel's
			// updateCAPK_SM, and that result is returned. The contactless kernel never receives
			// it.
			if (!TextUtils.isEmpty(key) && key.equals("04")) {
				bRet = mEmvApi.updateCAPK_SM(capk);
				LOG.d("emvlog", "updateCAPK_SM:" + bRet);
				return bRet;
			}
			// The contact kernel is updated first. If it fails, the contactless kernel is left
			// untouched.
			bRet = mEmvApi.updateCAPK(capk);
			if (!bRet) {
				return bRet;
			}

			// Keys with this Rid stay in the contact kernel only. Any other Rid is also passed, as
			// the raw table, to the contactless kernel, and true comes back only if both updates
			// succeed.
			if (!data.get("Rid").equals("A000000333")) {
				bRet = mNfcApi.updateCAPK(data);
				if (!bRet) {
					return bRet;
				}
			}

			return bRet;
		}

		// Flags other than CLEAR and ADD are rejected.
		return false;
	}

	/**
	 * ICC updates only the contact kernel. PICC updates only the contactless kernel. Any other
	 * slot value, including null, updates the contact kernel first and then, if that succeeded,
	 * the contactless kernel.
	 */
	public boolean updateTerminalParamters(CardSlot cardslot, String tlvlist) {
		if (cardslot == CardSlot.ICC) {
			return mEmvApi.updateTerminalSetting(tlvlist);
		} else if (cardslot == CardSlot.PICC) {
			TermParaData data = new TermParaData();
			// Each tag is looked up twice. A tag that is absent or has an empty value leaves that
			// TermParaData field unset.
			if(!TextUtils.isEmpty(Funs.TLV_Find("9F01",tlvlist))){
				data.setAcquirerIdentifier_9F01(Funs.TLV_Find("9F01",tlvlist));
			}
			if(!TextUtils.isEmpty(Funs.TLV_Find("9F1E",tlvlist))){
				data.setIFDsn_9F1E(Funs.TLV_Find("9F1E",tlvlist));
			}
			if(!TextUtils.isEmpty(Funs.TLV_Find("9F40",tlvlist))){
				data.setTermAddCap_9F40(Funs.TLV_Find("9F40",tlvlist));
			}
			if(!TextUtils.isEmpty(Funs.TLV_Find("9F33",tlvlist))){
				data.setTermCap_9F33(Funs.TLV_Find("9F33",tlvlist));
			}

			if(!TextUtils.isEmpty(Funs.TLV_Find("9F1A",tlvlist))){
				data.setTermCode_9F1A(Funs.TLV_Find("9F1A",tlvlist));
			}

			if(!TextUtils.isEmpty(Funs.TLV_Find("9F35",tlvlist))){
				data.setTermTpye_9F35(Funs.TLV_Find("9F35",tlvlist));
			}

			if(!TextUtils.isEmpty(Funs.TLV_Find("9F1C",tlvlist))){
				data.setTerminalId_9F1C(Funs.TLV_Find("9F1C",tlvlist));
			}

			if(!TextUtils.isEmpty(Funs.TLV_Find("9F15",tlvlist))){
				data.setMerchantCategoryCode_9F15(Funs.TLV_Find("9F15",tlvlist));
			}

			if(!TextUtils.isEmpty(Funs.TLV_Find("9F16",tlvlist))){
				data.setMerchantIdentifier_9F16(Funs.TLV_Find("9F16",tlvlist));
			}

			if(!TextUtils.isEmpty(Funs.TLV_Find("9F4E",tlvlist))){
				data.setMerchantName_9F4E(Funs.TLV_Find("9F4E",tlvlist));
			}
			// setTermPara reports success as 0; any other code becomes false.
			int ret = mNfcApi.setTermPara(data);
			if (ret == 0) {
				return true;
			}
			return false;
		}

		// Reached only when cardslot is neither ICC nor PICC.
		boolean bRet = mEmvApi.updateTerminalSetting(tlvlist);
		if(!bRet){
			return bRet;
		}

		TermParaData data = new TermParaData();
		if(!TextUtils.isEmpty(Funs.TLV_Find("9F01",tlvlist))){
			data.setAcquirerIdentifier_9F01(Funs.TLV_Find("9F01",tlvlist));
		}
		if(!TextUtils.isEmpty(Funs.TLV_Find("9F1E",tlvlist))){
			data.setIFDsn_9F1E(Funs.TLV_Find("9F1E",tlvlist));
		}
		if(!TextUtils.isEmpty(Funs.TLV_Find("9F40",tlvlist))){
			data.setTermAddCap_9F40(Funs.TLV_Find("9F40",tlvlist));
		}
		if(!TextUtils.isEmpty(Funs.TLV_Find("9F33",tlvlist))){
			data.setTermCap_9F33(Funs.TLV_Find("9F33",tlvlist));
		}

		if(!TextUtils.isEmpty(Funs.TLV_Find("9F1A",tlvlist))){
			data.setTermCode_9F1A(Funs.TLV_Find("9F1A",tlvlist));
		}

		if(!TextUtils.isEmpty(Funs.TLV_Find("9F35",tlvlist))){
			data.setTermTpye_9F35(Funs.TLV_Find("9F35",tlvlist));
		}

		if(!TextUtils.isEmpty(Funs.TLV_Find("9F1C",tlvlist))){
			data.setTerminalId_9F1C(Funs.TLV_Find("9F1C",tlvlist));
		}

		if(!TextUtils.isEmpty(Funs.TLV_Find("9F15",tlvlist))){
			data.setMerchantCategoryCode_9F15(Funs.TLV_Find("9F15",tlvlist));
		}

		if(!TextUtils.isEmpty(Funs.TLV_Find("9F16",tlvlist))){
			data.setMerchantIdentifier_9F16(Funs.TLV_Find("9F16",tlvlist));
		}

		if(!TextUtils.isEmpty(Funs.TLV_Find("9F4E",tlvlist))){
			data.setMerchantName_9F4E(Funs.TLV_Find("9F4E",tlvlist));
		}
		int ret = mNfcApi.setTermPara(data);
		if (ret == 0) {
			return true;
		}

		return false;
	}


	/**
	 * Synchronized so that two starts cannot interleave their parameter setup. Both kernels
	 * receive the same table before the contactless kernel is started with it.
	 */
	public synchronized void startKernel(Hashtable<String, Object> transdata) {
		mNfcApi.setTransParams(transdata);
		mEmvApi.setTransParams(transdata);
		mNfcApi.startNfcKernel(transdata);
		LOG.d("emvlog", "startKernel end------");
	}

	/**
	 * Only the contactless kernel is told to abort.
	 */
	public void abortKernel() {
		mNfcApi.abortPayPass();
	}

	public int calcMac(int len, int mode, int type, byte[] datain,
			byte[] macout, int status) {
		return mEmvApi.calcMac(len, mode, type, datain, macout, status);
	}

	/**
	 * If the slot is neither ICC nor PICC, nothing is called.
	 */
	public void ProcOnlinePinAgain() {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			mEmvApi.ProcOnlinePinAgain();
		} else if (mEmvApi.getCardSlot() == CardSlot.PICC) {
			mNfcApi.ProcOnlinePinAgain();
		}
	}

	/**
	 * For ICC, the card-removal check is closed before the bypass is sent. Every other slot falls
	 * to the contactless kernel.
	 */
	public void bypassPinEntry() {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			mEmvApi.CloseCheckCardIsOutDuringTrans();
			mEmvApi.bypassPinEntry();
		} else {
			mNfcApi.bypassPinEntry();
		}
	}

	public void cancelPinEntry() {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			mEmvApi.CloseCheckCardIsOutDuringTrans();
			mEmvApi.cancelPinEntry();
		} else {
			mNfcApi.cancelPinEntry();
		}
	}

	public void cancelSelectApplication() {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			mEmvApi.cancelSelectApplication();
		}
	}

	/**
	 * ICC sends an empty PIN result. PICC imports a fixed hex string. Any other slot does nothing.
	 */
	public void sendPinEntry() {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			mEmvApi.CloseCheckCardIsOutDuringTrans();
			mEmvApi.sendPinEntryResult("");
		} else if (mEmvApi.getCardSlot() == CardSlot.PICC) {
			mNfcApi.importPin("303030303030");
		}
	}

	/**
	 * Non-ICC slots get -1 without any kernel being called.
	 */
	public int sendOfflinePINVerifyResult(int verifyresult) {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			mEmvApi.CloseCheckCardIsOutDuringTrans();
			return mEmvApi.sendOfflinePINVerifyResult(verifyresult);
		}

		return -1;
	}

	public List<EmvAidData> getEmvAIDDetail() {
		return mEmvApi.getAIDDetail();
	}

	public List<ContactlessAidData> getNfcAIDDetail() {
		return mNfcApi.getAIDDetail();
	}

	/**
	 * A slot other than ICC or PICC, including null, yields null.
	 */
	public List<String> getAIDList(CardSlot cardslot) {
		if (cardslot == CardSlot.ICC) {
			return mEmvApi.getAIDList();
		} else if (cardslot == CardSlot.PICC) {
			return mNfcApi.getAIDList();
		}

		return null;
	}

	public List<CAPK> getCAPKDetail(CardSlot cardslot) {
		if (cardslot == CardSlot.ICC) {
			return mEmvApi.getCAPKDetail();
		} else if (cardslot == CardSlot.PICC) {
			return mNfcApi.getCAPKDetail();
		}

		return null;
	}

	public List<Hashtable<String, String>> getCAPKList(CardSlot cardslot) {
		if (cardslot == CardSlot.ICC) {
			return mEmvApi.getCAPKList();
		} else if (cardslot == CardSlot.PICC) {
			return mNfcApi.getCAPKList();
		}

		return null;
	}

	public String getEMVjarVers() {
		return mEmvApi.getEMVjarVers();
	}

	/**
	 * Any non-ICC slot reads the version from the contactless kernel's getEMVjarVers.
	 */
	public String getEMVLibVers(CardSlot cardslot) {
		if (cardslot == CardSlot.ICC) {
			return mEmvApi.getNewEMVLibVers();
		} else {
			return mNfcApi.getEMVjarVers();
		}
	}

	/**
	 * ICC reports 0 without asking a kernel.
	 */
	public int getCardType() {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			return 0;
		} else {
			return mNfcApi.getCardType();
		}
	}

	public String getNFCLibVers(byte nfctype) {
		return mNfcApi.getNFCLibVers(nfctype);
	}

	/**
	 * True only when the contact kernel returns 0. Contactless transactions always report false.
	 */
	public boolean getIssuerScriptResult() {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			return mEmvApi.getIssuerScriptResult() == 0 ? true : false;
		} else {
			return false;
		}
	}

	public int getOfflinePinTryTimes() {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			return mEmvApi.getOfflinePinTryTimes();
		} else {
			return 0;
		}
	}

	public boolean CheckCardIsOut(long timedelay) {
		return mEmvApi.CheckCardIsOut(timedelay);
	}


	/**
	 * Only ICC performs the check. Other slots return false at once.
	 */
	public synchronized boolean CheckCardIsOutDuringTrans(long timedelay) {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			return mEmvApi.CheckCardIsOutDuringTrans(timedelay);
		} else {
			return false;
		}
	}

	public boolean CloseCheckCardIsOutDuringTrans() {
		return mEmvApi.CloseCheckCardIsOutDuringTrans();
	}

	/**
	 * Non-empty results are uppercased. Null or empty strings are returned unchanged, since
	 * TextUtils.isEmpty accepts null.
	 */
	public String getTlvByTagLists(List<String> tags) {
		String tlv = mEmvApi.getTlvByTagLists(tags);
		if (!TextUtils.isEmpty(tlv)) {
			return tlv.toUpperCase();
		}
		return tlv;
	}

	public String getValByTag(int tag) {

		String val = mEmvApi.getValByTag(tag);
		if (!TextUtils.isEmpty(val)) {
			return val.toUpperCase();
		}
		return val;
	}

	/**
	 * ICC always reports 0. Other slots ask the contactless kernel.
	 */
	public int getMstripFlag() {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			return 0;
		}
		return mNfcApi.GetMstripFlag();
	}

	public void LogOutEnable(int enable) {
		mEmvApi.LogOutEnable(enable);
		mNfcApi.LogOutEnable(enable);
	}

	/**
	 * Selection runs on a new thread, so the caller returns at once. The index is copied to a
	 * final local for the anonymous Runnable. Non-ICC slots ignore the call.
	 */
	public void selectApplication(int nSelect) {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			final int index = nSelect;
			new Thread(new Runnable() {

				@Override
				public void run() {
					mEmvApi.selectApplication(index);
				}
			}).start();
		}
	}

	public void sendConfirmCardnoResult(boolean bConfirmResult) {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			mEmvApi.sendConfirmCardnoResult(bConfirmResult);
		}
	}

	public void sendFinalConfirmResult(boolean bConfirmResult) {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			mEmvApi.sendFinalConfirmResult(bConfirmResult);
		}
	}

	/**
	 * ICC is synchronous and returns true when the kernel returns 0. PICC starts a background
	 * thread and returns true before importOnlineResp runs, so its outcome is not reported here.
	 */
	public Boolean sendOnlineProcessResult(final Boolean bOnlineResult,
			final String tlv) {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			if (mEmvApi.sendOnlineProcessResult(bOnlineResult, tlv) == 0) {
				return true;
			}
			return false;
		} else if (mEmvApi.getCardSlot() == CardSlot.PICC) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					// The value of tag "8A" is hex-decoded and passed with the full TLV string.
					String tag71 = Funs.TLV_Find("8A", tlv);
					mNfcApi.importOnlineResp(bOnlineResult,
							Funs.convertHexToString(tag71), tlv);
				}
			}).start();

			return true;
		}
		return false;
	}

	/**
	 * Only the contact kernel accepts amounts here. Any other slot returns false.
	 */
	public boolean setAmountEx(String amount, String cashback_amount) {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			return mEmvApi.setAmountEx(amount, cashback_amount);
		} else {
			return false;
		}
	}

	public boolean setAmountEx(Long amount, Long cashback_amount) {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			return mEmvApi.setAmountEx(amount, cashback_amount);
		} else {
			return false;
		}
	}

	/**
	 * Tags can only be set during a contact transaction. Other slots get -1.
	 */
	public int SetTLV(int tag, byte[] tagDateIn, int inLen) {
		if (mEmvApi.getCardSlot() == CardSlot.ICC) {
			return mEmvApi.SetTLV(tag, tagDateIn, inLen);
		}
		return -1;
	}
}
