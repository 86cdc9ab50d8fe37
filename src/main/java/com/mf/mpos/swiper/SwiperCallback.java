/*
 * Lists the events that CardSwiperController raises: plug state, prompts, the serial number, card
 * data, verification results, cancel, timeout, and errors with numeric codes 1 to 5. Implementers
 * receive most outcomes only here, because most controller methods return nothing.
 */
package com.mf.mpos.swiper;

public interface SwiperCallback {
	
	void onStart();
	void onStop();
	void onReset();
	void onFinish();
	void onCancel();
	void onProgress(int process);
	void onSwipeCardTimeout();
	void onClose();
	void onDevicePlugin();
	void onDevicePlugout();
	void onWait();
	void onOpen();
	void onDetect();
	void onUpdate();
	void onSerialNo(String serialNo);
	void onInsertPrompt();
	void onSwipePrompt();
	void onPrompt();
	void onEmvStart();
	void onRetry();
	void onTimeout();
	void onUserCancel();
	void onCardData(String opCode,
	String randomNum,
	String track2Blk,
	int swipeMode,
	int track1Blk_len,
	int track2Blk_len,
	String encPan,
	String panExpDate,
	String panLabel,
	String cardSvcCode,
	String midStat,
	String emvPrivateInfo,
	String icc55Blk,
	boolean isIcCard,
	String deviceInfo,
	String icc55DataEncOedOid);
	void onError(int errorCode, String message);
	void onVerifyResult(int status, byte[] data1, byte[] data2);
	void onPinRequest();
	void onComplete();
	void onDisconnect();
}
