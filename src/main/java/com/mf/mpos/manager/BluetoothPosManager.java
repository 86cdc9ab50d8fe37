/*
 * Adapts a Bluetooth PIN pad, reached through the static PinpadController, to the PosManager
 * interface, turning blocking device calls into callbacks on a PosManagerListener. Most operations
 * check the connection and often the battery, then call the controller. They do this on a new
 * worker thread, or on the caller's own thread for startCardRead, getPinBlock, cancelCardRead and
 * disconnectDevice. Results are written into instance fields, and a prebuilt Runnable is posted to
 * mHandler; that Runnable reads the fields and calls the listener on the Handler's thread. mPan
 * links the steps: startCardRead stores it, and getPinBlock and getEncryptionData require it.
 */
package com.mf.mpos.manager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.mf.mpos.pub.PosConstants.CommError;
import com.mf.mpos.pub.PosConstants.CommType;
import com.mf.mpos.pub.PosConstants.FunctionType;
import com.mf.mpos.pub.PosConstants.KeyIndex;
import com.mf.mpos.pub.PosConstants.MainKeyFormat;
import com.mf.mpos.pub.PosConstants.MainKeyLevel;
import com.mf.mpos.pub.PosConstants.KeyLoadType;
import com.mf.mpos.pub.PosConstants.MacAlgorithm;
import com.mf.mpos.pub.PosConstants.MacMode;
import com.mf.mpos.pub.PosConstants.ResultCode;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.QrCodeEncoder;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.param.ReadCardParam.ReadCardCallback;
import com.mf.mpos.pub.result.KeyLoadResult;
import com.mf.mpos.pub.result.MacKeyResult;
import com.mf.mpos.pub.result.MacResult;
import com.mf.mpos.pub.result.PinResult;
import com.mf.mpos.pub.result.SnDataResult;
import com.mf.mpos.pub.result.SwipeResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.util.HexUtil;
import com.yeepay.mpos.money.manager.PosManager;
import com.yeepay.mpos.money.manager.PosManagerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙穿戴设备管理
 */
public class BluetoothPosManager implements PosManager {
    private static final String TAG = "YeepayPosManager";

    /**
     * Created on the first getInstance call and kept afterwards; later calls return it and ignore
     * their Context argument.
     */
    private static BluetoothPosManager instance;
    
    private Context mContext;
    /**
     * Placed before the device serial number to form both the KSN and TERMINALSN values in
     * getDeviceInfo; a serial of 12345678 gives 0000310312345678 for both.
     */
    private final String KSN_HEAD = "00003103";
    /**
     * Handed to onDeviceListRefresh when the startScan period ends.
     */
    private List<BluetoothDevice> deviceList = new ArrayList<BluetoothDevice>();

    /**
     * Created in the constructor with new Handler(), so it is bound to the Looper of the thread
     * that first calls getInstance. Every notify Runnable is posted here, so the listener is
     * called on that thread and never on a worker.
     */
    private Handler mHandler;
    private PosManagerListener mListener;
    /**
     * Card data from the last successful read, rebuilt by makeCardInfo and read by notifyCardInfo
     * when that Runnable runs.
     */
    private Map<String, String> mCardInfo;
    private Map<String, String> mDeviceInfo;
    /**
     * Card number from the last read. startCardRead clears it to an empty string before reading.
     * getPinBlock and getEncryptionData stop with errors 106 and 108 while it is null or empty.
     */
    private String mPan;
    /**
     * This field is shared by all workers. notifyError reads it only when it runs, so if two failures
     * arrive close together, both onError calls can report the later code.
     */
    private int mErrorCode;
    /**
     * Each of these result fields is read by its matching notify Runnable at run time. A worker
     * writes the field just before posting, so another operation that writes the same field before
     * the post runs changes what the listener receives.
     */
    private String mPinBlock;
    private String mMac;
    private String mMacRandom;
    private String mTerminalType;
    private String mSnNumber;
    private String mRandomFactor;
    private String mEncryptionResult;
    private String mAppVersion;
    private String mBatteryState;
    /**
     * Card kind seen during a read: 2 for magnetic stripe, 0 for IC chip, 1 for contactless. These
     * are the same codes used in the CARDTYPE entry of mCardInfo.
     */
    private int mCardType;
    private String mPbocSecondResult;
    /**
     * These three flags hold the outcome of the last main key load, the last work key load, and
     * whether the last QR data encoded into modules.
     */
    private boolean mIsMainKey;
    private boolean mIsWorkKey;
    private boolean mIsShowQRCode;

    /**
     * There is no lock here, so two threads making the first call at once could each build an
     * instance and initialize the controller twice.
     */
    public static BluetoothPosManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothPosManager(context);
        }

        return instance;
    }

    /**
     * The order matters: the Handler binds to the calling thread's Looper, and initDevice must run
     * before any other controller call.
     */
    private BluetoothPosManager(Context context) {
        mContext = context;
        mHandler = new Handler();
        initDevice();
    }

    /* 初始化设备
     * 蓝牙穿戴设备初始化
     */
    private void initDevice() {
    	// Sets up the controller for Bluetooth communication. It runs once, from the constructor,
    	// so every later PinpadController call in this class comes after it.
    	PinpadController.init(mContext, CommType.BLUETOOTH, 41);
    }

    private void makeCardInfo(String cardType, String pan, String expData, String pansn,
                              String track2, String track3, String icData) {
        // A new map is built on each call, so a listener that kept the previous map does not see
        // it change. Every key is always present, even when its value is null.
        mCardInfo = new HashMap<String, String>();
        mCardInfo.put("CARDTYPE", cardType);
        mCardInfo.put("CARDNUMBER", pan);
        mCardInfo.put("EXPIRED", expData);
        mCardInfo.put("CRDSQN", pansn);
        mCardInfo.put("TRACK2", track2);
        mCardInfo.put("TRACK3", track3);
        mCardInfo.put("ICDATA", icData);
    }

    private void setPan(String pan) {
        mPan = pan;
    }

    /**
     * 电量过低时回调错误并返回true
     */
    private synchronized boolean checkBatteryLow() {
        TerminalInfoResult result;
        // When the device is not connected or the info read fails, this returns false and the
        // caller goes on. Only a successful read with battery at or below 1 stops it: a reading of
        // 1 posts error 100 and returns true, while 2 returns false. Each guarded operation pays
        // one extra readPosInfo round trip for this check.
        if (isConnected() && (result = PinpadController.readPosInfo()).error == CommError.NOERROR) {
            Log.d(TAG, "getBatteryState:" + ValueFormatter.formatValue(result.battery));
            if (result.battery <= 1) {
                mErrorCode = 100;
                mHandler.post(notifyError);
                return true;
            }
        }
        return false;
    }

    /**
     * Each notify Runnable reads its fields and mListener when the Handler runs it, not when it is
     * posted. It drops the event silently if no listener is set, and the same object can be queued
     * more than once.
     */
    private Runnable notifyDeviceConnected = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onDeviceConnected>>>");
                mListener.onDeviceConnected();
            }
        }
    };

    private Runnable notifyDeviceConnectedFailed = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onDeviceConnectedFailed>>>");
                mListener.onDeviceConnectedFailed();
            }
        }
    };

    private Runnable notifyDeviceDisconnected = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onDeviceDisconnected>>>");
                mListener.onDeviceDisconnected();
            }
        }
    };

    private Runnable notifyCardInfo = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onReturnCardInfo>>>");
                mListener.onReturnCardInfo(mCardInfo);
            }
        }
    };

    private Runnable notifyDetectedCard = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onDetectedCard>>>");
                mListener.onDetectedCard(mCardType);
            }
        }
    };

    private Runnable notifyDeviceInfo = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onReturnDeviceInfo>>>");
                mListener.onReturnDeviceInfo(mDeviceInfo);
            }
        }
    };

    private Runnable notifyWaitingForCardSwipe = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onWaitingForCardSwipe>>>");
                mListener.onWaitingForCardSwipe();
            }
        }
    };

    private Runnable notifyTimeout = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onTimeout>>>");
                mListener.onTimeout();
            }
        }
    };

    /**
     * Codes posted by this class are 111 for not connected, 100 for low battery and 107 for
     * rejected key input. It also uses 106 and 108 for a missing card number, 102 for a failed
     * card read and 999 for other device errors.
     */
    private Runnable notifyError = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onError>>>" + mErrorCode);
                mListener.onError(mErrorCode);
            }
        }
    };

    private Runnable notifyNeedInsertICCard = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onNeedInsertICCard>>>");
                mListener.onNeedInsertICCard();
            }
        }
    };

    private Runnable notifyEncryptPin = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onEncryptPin>>>");
                mListener.onEncryptPin(mPinBlock);
            }
        }
    };

    private Runnable notifyPinMac = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onPinMac>>>");
                mListener.onPinMac(mMac, mMacRandom);
            }
        }
    };

    private Runnable notifyPressCancelKey = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onPressCancelKey>>>");
                mListener.onPressCancelKey();
            }
        }
    };

    private Runnable notifyEncryptionData = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onEncryptionData>>>");
                mListener.onEncryptionData(mTerminalType, mSnNumber, mRandomFactor, mEncryptionResult, mAppVersion);
            }
        }
    };

    private Runnable notifyBatteryElectricity = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onBatteryElectricity>>>");
                mListener.onBatteryElectricity(mBatteryState);
            }
        }
    };

    private Runnable notifyDevQrcode = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onDevQrcode>>>");
                mListener.onDevQrcode(mIsShowQRCode);
            }
        }
    };

    private Runnable notifyBackMposHome = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onBackMposHome>>>");
                // Always reports true; backToHome posts this only after its connection and battery
                // checks have passed.
                mListener.onBackMposHome(true);
            }
        }
    };

    private Runnable notifyPbocSecondResult = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onPBOCSecondResult>>>");
                mListener.onPBOCSecondResult(mPbocSecondResult);
            }
        }
    };

    private Runnable notifyUpdateMasterKey = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onUpdateMasterKey>>>");
                mListener.onUpdateMasterKey(mIsMainKey);
            }
        }
    };

    private Runnable notifyUpdateWorkingKey = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                Log.d(TAG, ">>>onUpdateWorkingKey>>>");
                mListener.onUpdateWorkingKey(mIsWorkKey);
            }
        }
    };

    /**
     * A new listener also receives notifications that were queued but had not yet run, because
     * each Runnable reads mListener at run time. Passing null mutes all callbacks.
     */
    public void setListener(PosManagerListener listener) {
        mListener = listener;
    }

    /**************************************************************************
     * API method
     **************************************************************************/
    /**
     * 蓝牙穿戴设备接口实现及回调
     *
     * @param characteristic 特征点
     * @param timeout 扫描时间
     */
    public void startScan(String[] characteristic, long timeout) {
        Log.d(TAG, "startScan");
        // This local Handler shadows mHandler. new Handler() binds to the calling thread's Looper,
        // so startScan needs a thread that has one, and the refresh callback runs on it.
        Handler mHandler = new Handler();
        // This schedules only the end of the scan: after timeout milliseconds, discovery is
        // stopped and deviceList is reported.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Stops scanning after a pre-defined scan period.
                PinpadController.stopDeviceDiscovery();
                if (mListener != null) {
                    mListener.onDeviceListRefresh(deviceList);
                }
                Log.d(TAG, "onDeviceListRefresh");
            }
        }, timeout);
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 停止设备扫描
     */
    public void stopScan() {
        Log.d(TAG, "stopScan");
        PinpadController.stopDeviceDiscovery();
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 设置要连接的设备及连接超时时间 特别注意，连接建立是一个非常耗时的操作，请避免主线程操作
     *
     * @param devAddress
     * @param timeout    连接超时时间
     */
    public void connectDevice(final String devAddress, long timeout) {
        Log.d(TAG, "connectDevice devAddress:" + devAddress + "timeout:" + timeout);
        // connectPos blocks, so the connection work runs on a new thread. The outcome is posted to
        // mHandler, so the listener hears onDeviceConnected or onDeviceConnectedFailed on the
        // Handler thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Any existing connection is dropped first, so connectPos always starts from a
                // disconnected state, even when the same address is requested again.
                if (PinpadController.checkConnection()) {
                    PinpadController.disconnectPos();
                }

                if (PinpadController.connectPos(devAddress).connected) { // 连接成功
                	Log.d(TAG,"onDeviceConnected 1");
                    mHandler.post(notifyDeviceConnected);
                } else {
                    mHandler.post(notifyDeviceConnectedFailed);
                }
            }
        });

        t.start();
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 断开连接
     */
    public void disconnectDevice() {
        Log.d(TAG, "disconnectDevice");
        // Runs on the caller's thread and posts onDeviceDisconnected whether or not a device was
        // connected.
        PinpadController.disconnectPos();
        mHandler.post(notifyDeviceDisconnected);
    }

    /**
     * 判断设备是否连接
     */
    public boolean isConnected() {
        Log.d(TAG, "isConnected");
        // Asks the controller each time; the connection state is not cached in this class.
        return PinpadController.checkConnection();
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 获取设备参数
     */
    public synchronized void getDeviceInfo() {
    	// The synchronized lock covers only starting the worker; the device read itself runs later
    	// on the new thread.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				if (!isConnected()) {
					mErrorCode = 111;
					mHandler.post(notifyError);
					return;
				}

				// The map is replaced before the read, so notifyDeviceInfo only ever sees a map from the current
				// call.
				mDeviceInfo = new HashMap<String, String>();
				TerminalInfoResult result = PinpadController.readPosInfo();

				if (result.error == CommError.NOERROR) {
					//*****************************************************************************
					//  Check if the power of the device is low.
					//****************************************************************************
					Log.d(TAG, "getBatteryState:" + ValueFormatter.formatValue(result.battery));
					// The battery is checked on the result already read rather than through
					// checkBatteryLow, which would read the device info a second time.
					if (result.battery <= 1) {
						mErrorCode = 100;
						mHandler.post(notifyError);
						return;
					}

					//*****************************************************************************
					// KSN and terminal SN are "00003103" followed by the serial number
					// of the device
					//****************************************************************************
					mDeviceInfo.put("KSN", KSN_HEAD + result.serialNo);
					// APPVERSION, FWVERSION and HARDWAREVERSION all carry the same firmware
					// version string.
					mDeviceInfo.put("APPVERSION", result.firmwareVersion);
					mDeviceInfo.put("FWVERSION", result.firmwareVersion);
					mDeviceInfo.put("TERMINALSN", KSN_HEAD + result.serialNo);
					mDeviceInfo.put("HARDWAREVERSION", result.firmwareVersion);
					// A work key load sets both flags to 01, and a main key load sets ISTMK 01 and
					// ISTWK 00. DEFAULT and any other value give 00 for both.
					if (result.keyLoadType == KeyLoadType.WORKKEYLOAD){
						mDeviceInfo.put("ISTMK", "01");
						mDeviceInfo.put("ISTWK", "01");
					}else if (result.keyLoadType == KeyLoadType.MAINKEYLOAD){
						mDeviceInfo.put("ISTMK", "01");
						mDeviceInfo.put("ISTWK", "00");
					}else if (result.keyLoadType == KeyLoadType.DEFAULT){
						mDeviceInfo.put("ISTMK", "00");
						mDeviceInfo.put("ISTWK", "00");
					}else {
						mDeviceInfo.put("ISTMK", "00");
						mDeviceInfo.put("ISTWK", "00");
					}

					Log.d(TAG, "getDeviceInfo:" + mDeviceInfo);
					mHandler.post(notifyDeviceInfo);
				} else {
					// A failed info read gives the generic error 999, and the listener gets no
					// device info.
					mErrorCode = 999;
					mHandler.post(notifyError);
				}
			}
		}).start();
    }


    /**
     * 获取电量信息
     */
    public synchronized void getBatteryLevel() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = 111;
                    mHandler.post(notifyError);
                    return;
                }
                
                // Unlike most operations here, this one does not stop on low battery; it reports
                // the formatted level whatever it is. A failed read gives error 999.
                TerminalInfoResult result = PinpadController.readPosInfo();
                if (result.error != CommError.NOERROR) {
                    mErrorCode = 999;
                    mHandler.post(notifyError);
                    return;
                }
                Log.d(TAG, "getBatteryState:" + ValueFormatter.formatValue(result.battery));
                mBatteryState = ValueFormatter.formatValue(result.battery);
                mHandler.post(notifyBatteryElectricity);
            }
        }).start();
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 读取刷卡数据
     *
     * @param maxWaitTime    最长取卡等待时间（单位：秒）
     * @param tranLogNo
     */
    public synchronized void startCardRead(int transType, String amt, int maxWaitTime, String tranLogNo) {
        // Runs on the caller's thread and blocks in processTransaction until the read ends;
        // because the method is synchronized, a second call waits for it. If it is called on the
        // Handler's thread, everything posted during the read is delivered only after it returns.
        if (!isConnected()) {
            mErrorCode = 111;
            mHandler.post(notifyError);
            return;
        }

        if (checkBatteryLow()) {
        	return;
        }

        //****************************************************************************
        //Please send "go to idle" command firstly to stop last transaction,
        //then
        //can start a new transaction
        //****************************************************************************
        PinpadController.checkDeviceReady();

        Log.d(TAG, "startSwiper transType:" + transType);
        Log.d(TAG, "startSwiper amt:" + amt);
        Log.d(TAG, "startSwiper time:" + maxWaitTime);
        Log.d(TAG, "startSwiper tranLogNo:" + tranLogNo);
        // Clears the card number from any earlier read, so a failed or cancelled read leaves
        // getPinBlock and getEncryptionData without one.
        setPan("");

        mHandler.post(notifyWaitingForCardSwipe);

        ReadCardParam readCardParam = new ReadCardParam();
        readCardParam.setManualEntry(true);
        // amt must be a whole decimal number. parseLong runs before the try block, so a null or
        // non-numeric amount throws NumberFormatException to the caller with no listener callback.
        readCardParam.setAmount(Long.parseLong(amt));
        readCardParam.setOption1((byte) 0);
        readCardParam.setOption2((byte) 6);
        // The byte cast keeps only the low 8 bits: 60 stays 60, but 300 becomes 44.
        readCardParam.setCardTimeout((byte) maxWaitTime);

        // Codes 0, 1 and 2 select sale, balance and void sale. Code 3 and any other code set an
        // empty display name and no function.
        switch (transType){
            case 0:
                //消费
                readCardParam.setFunction(FunctionType.FUNC_SALE);
                break;
            case 1:
                //余额
                readCardParam.setFunction(FunctionType.FUNC_BALANCE);
                break;
            case 2:
                //消费撤销
                readCardParam.setFunction(FunctionType.FUNC_VOID_SALE);
                break;
            case 3:
                readCardParam.setDisplayName("");
                break;
            default:
                readCardParam.setDisplayName("");
        }

        // This callback reports the card kind as soon as the device detects the card, before the
        // transaction result arrives.
        readCardParam.setListener(new ReadCardCallback() {
            @Override
            public void onIntValue(int value) {
            }

            @Override
            public void onByteValue(byte value) {
                // Bytes 5, 6 and 7 map to card types 2, 0 and 1; any other byte is ignored and
                // nothing is posted.
                switch (value) {
                    case 5:
                        //MAGKEY_TYPE
                        mCardType = Integer.parseInt("2");
                        mHandler.post(notifyDetectedCard);
                        break;
                    case 6:
                        //ICCCARDKEY_TYPE
                        mCardType = Integer.parseInt("0");
                        mHandler.post(notifyDetectedCard);
                        break;
                    case 7:
                        //"RFCARDKEY_TYPE"
                        mCardType = Integer.parseInt("1");
                        mHandler.post(notifyDetectedCard);
                        break;
                    default:
                        break;
                }
            }
        });
        readCardParam.setOperatorId(tranLogNo);

        try {
            // Blocks here while the customer presents a card, up to the card timeout set above.
            SwipeResult result = PinpadController.processTransaction(readCardParam);
            Log.d(TAG, "ReadCard result:" + result.error);
            if (result.error.equals(CommError.NOERROR)) {
                Log.d(TAG, "StartEmv cardType:" + result.cardType);

                // Codes 1, 2 and 3 mean a card was read; they become CARDTYPE 2, 0 and 1, matching
                // the onByteValue codes. Code 4 asks for the IC card to be inserted, 0 is cancel,
                // 5 is timeout, 6 is a read failure (102) and any other code gives 999.
                switch (result.cardType) {
                    case 4: {
                        mHandler.post(notifyNeedInsertICCard);
                        break;
                    }
                    case 2:
                    case 1:
                    case 3: {
                        final String cardTypeString;
                        if (result.cardType == 1) {
                            cardTypeString = "2";
                        } else if (result.cardType == 2) {
                            cardTypeString = "0";
                        } else {
                            cardTypeString = "1";
                        }

                        // The card number is stored before notifying, so getPinBlock and
                        // getEncryptionData can use it once onReturnCardInfo arrives.
                        setPan(result.pan);
                        makeCardInfo(cardTypeString, result.pan, result.expDate, result.panSerialNo,
                                result.track2, result.track3, result.icData);
                        mHandler.post(notifyCardInfo);

                        break;
                    }

                    case 0: {
                        // Cancel
                        Log.d(TAG, "startSwiper onPressCancelKey");
                        mHandler.post(notifyPressCancelKey);
                        break;
                    }
                    case 5: {
                        // TimeOUT
                        Log.d(TAG, "startSwiper timeOUt");
                        mHandler.post(notifyTimeout);
                        break;
                    }
                    case 6: {
                        // ReadCard fail
                        mErrorCode = 102;
                        mHandler.post(notifyError);
                        break;
                    }
                    default:
                        mErrorCode = 999;
                        mHandler.post(notifyError);
                        break;
                }
            } else if (result.error == CommError.TIMEOUT) {
            	// At the transport level, timeout and cancel get their own callbacks, a lost
            	// connection gives 111 and any other error gives 102.
            	Log.d(TAG, "ReadCard timeOUt 2");
                // TimeOUT
                mHandler.post(notifyTimeout);
            } else if (result.error == CommError.CONNDISCONNECT) {
                mErrorCode = 111;
                mHandler.post(notifyError);
            } else if(result.error == CommError.CANCEL) {
                //  Cancel
                mHandler.post(notifyPressCancelKey);
            } else {
            	Log.d(TAG, "Constants.ERROR_READ_ERROR");
                mErrorCode = 102;
                mHandler.post(notifyError);
            }
        }catch (ArrayIndexOutOfBoundsException e){
        	// Any exception thrown inside the try block ends as error 102, the same outcome as a
        	// failed read.
        	e.printStackTrace();
            mErrorCode = 102;
            mHandler.post(notifyError);
        }
        catch (Exception e){
            e.printStackTrace();
            mErrorCode = 102;
            mHandler.post(notifyError);
        }
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 取消当前的读卡操作
     */
    public void cancelCardRead() {
        // Not synchronized, so it can run while startCardRead holds the lock and is blocked in
        // processTransaction; a synchronized version would wait until the read had finished.
        if (!isConnected()) {
            mErrorCode = 111;
            mHandler.post(notifyError);
            return;
        }

        Log.d(TAG, "cancelSwiper");
        PinpadController.cancelComm();
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 注入或更新主密钥
     */
    public synchronized void updateMainKey(final int type, final String mainKey) {
        // Checks run in order: connection (111), battery (100), type in the range 0 to 2 and a
        // non-empty key (107), then the exact length for the type (107). The first check that
        // fails posts its error and stops.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = 111;
                    mHandler.post(notifyError);
                    return;
                }
                
                if (checkBatteryLow()){
                	return;
                }

                if (type < 0 || type > 2) {
                    mErrorCode = 107;
                    mHandler.post(notifyError);
                    return;
                }

                if (mainKey == null || mainKey.isEmpty()) {
                    mErrorCode = 107;
                    mHandler.post(notifyError);
                    return;
                }

                byte[] mainKeyDataArrays;
                byte[] mainKeyCheckValueArrays;
                byte[] mainKeyDataArrays2;
                // Type 0 needs exactly 24 characters. The same 0/16 slice is passed as both key
                // halves and the 16/8 slice as the check value, so a single-length key goes in as
                // a double-format key with two equal halves.
                if (type == 0 /* 单倍长 */) {
                    if(mainKey.length() != 24){
                        mErrorCode = 107;
                        mHandler.post(notifyError);
                        return;
                    }
                    mainKeyDataArrays = HexUtil.toBytes(mainKey, 0, 16,0);
                    mainKeyDataArrays2 = HexUtil.toBytes(mainKey, 0, 16,0);
                    mainKeyCheckValueArrays = HexUtil.toBytes(mainKey, 16, 8,0);
                } else if (type == 1 /* 双倍长 */){
                    // Type 1 needs exactly 40 characters: two 16-character halves at offsets 0 and
                    // 16, and an 8-character check value at 32.
                    if(mainKey.length() != 40){
                        mErrorCode = 107;
                        mHandler.post(notifyError);
                        return;
                    }
                    mainKeyDataArrays = HexUtil.toBytes(mainKey, 0, 16,0);
                    mainKeyDataArrays2 = HexUtil.toBytes(mainKey, 16, 16,0);
                    mainKeyCheckValueArrays = HexUtil.toBytes(mainKey, 32, 8,0);
                }else {
                    // Type 2 accepts 40 characters or more and is sliced like type 1; characters
                    // after the fortieth are not passed on.
                    if(mainKey.length() < 40){
                        mErrorCode = 107;
                        mHandler.post(notifyError);
                        return;
                    }
                    mainKeyDataArrays = HexUtil.toBytes(mainKey, 0, 16,0);
                    mainKeyDataArrays2 = HexUtil.toBytes(mainKey, 16, 16,0);
                    mainKeyCheckValueArrays = HexUtil.toBytes(mainKey, 32, 8,0);
                }
                Log.d(TAG, "updateMainKey type:" + type);

                // Every type goes to the same key level, slot INDEX0 and double format; only the
                // key data differs.
                KeyLoadResult result = PinpadController.loadMainKey(MainKeyLevel.KEK,KeyIndex.INDEX0, MainKeyFormat.DOUBLE,
                        mainKeyDataArrays, mainKeyDataArrays2, mainKeyCheckValueArrays);

                // The listener gets only the success flag, so a failed load arrives as
                // onUpdateMasterKey(false) rather than through onError.
                mIsMainKey = result.success;
                mHandler.post(notifyUpdateMasterKey);
            }
        }).start();
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 注入或更新工作密钥
     *
     * @param trackKey 磁道密钥
     * @param pinKey   PIN密钥
     * @param macKey   校验密钥
     */
    public synchronized void updateWorkingKey(final String macKey, final String trackKey,
                                 final String pinKey) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = 111;
                    mHandler.post(notifyError);
                    return;
                }

                if (checkBatteryLow()){
                	return;
                }

                KeyIndex keyID = KeyIndex.INDEX0;
                byte[] keyArray;
                // Both keys must be non-null and of equal length, otherwise error 107 is posted
                // before any conversion.
                if (macKey == null || pinKey == null || macKey.length() != pinKey.length()) {
                    mErrorCode = 107;
                    mHandler.post(notifyError);
                    return;
                }

                String stringKey;
                // Each 24-character key is widened to 40 characters by putting its first 16
                // characters in front of the whole key. PIN, MAC, MAC then gives 120 characters.
                // Other lengths are joined as they are, and 40-character keys also give 120.
                if (pinKey.length() == 24) {
                    stringKey = pinKey.substring(0, pinKey.length() - 8) + pinKey
                            + macKey.substring(0, macKey.length() - 8) + macKey
                            + macKey.substring(0, macKey.length() - 8) + macKey;
                } else {
                    stringKey = pinKey + macKey + macKey;
                }

                // The combined string is converted in one call and loaded with its byte count into
                // slot INDEX0 in DOUBLEMAG mode.
                keyArray = HexUtil.hexToBytes(stringKey);

                MacKeyResult result = PinpadController.loadWorkKey(keyID,MacMode.DOUBLEMAG, keyArray,
                        keyArray.length);

                // As with the main key, success or failure reaches the listener only as the
                // onUpdateWorkingKey flag.
                mIsWorkKey = result.success;
                mHandler.post(notifyUpdateWorkingKey);
            }
        }).start();
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 获取PIN块
     *
     * @param encryType
     */
    public synchronized void getPinBlock(int encryType, int maxNum) {
       
        // Runs on the caller's thread and blocks in inputPin while the PIN is typed. Like
        // startCardRead, its notifications wait for it to return if it is called on the Handler's
        // thread.
        if (!isConnected()) {
            mErrorCode = 111;
            mHandler.post(notifyError);
            return;
        }
        
        if (checkBatteryLow()){
        	return;
        }

        Log.d(TAG, "getPinBlock type:" + encryType);
        // Type 0 reports an empty PIN block without asking the device, though the connection and
        // battery checks above still apply.
        if (encryType == 0){
           
            mPinBlock = "";
            mHandler.post(notifyEncryptPin);
        } else {

            String cardNumTemp = mPan;
            // The card number from an earlier startCardRead is passed to inputPin, so without it
            // error 106 is posted and no PIN entry starts.
            if (cardNumTemp == null || cardNumTemp.isEmpty()){
                mErrorCode = 106;
                mHandler.post(notifyError);
                return;
            }
            
            // maxNum is cast to a byte, which keeps only its low 8 bits.
            PinResult result = PinpadController.inputPin((byte) 6, (byte)maxNum, mPan);
            Log.d(TAG, "InputPin result:" + result.error);

            // When there is no transport error, the device result code picks the callback. A code
            // other than OK, CANCEL or TIMEOUT posts nothing.
            if (result.error == CommError.NOERROR) {
				if (result.resultCode.equals(ResultCode.OK)) {
					Log.d(TAG, "getPinBlock ok");
					if (result.pinMode == 0) { // The length of pin block is ZERO
						mPinBlock = "";
					} else {
						mPinBlock = HexUtil.bytesToString(result.pinBlock);
					}

					mHandler.post(notifyEncryptPin);
				}

				else if (result.resultCode.equals(ResultCode.CANCEL)) {
					// BUTTON_CANCEL
					mHandler.post(notifyPressCancelKey);
				}

				else if (result.resultCode.equals(ResultCode.TIMEOUT)) {
					// BUTTON_TIMEOUT
					Log.d(TAG, "Inputpin timeOUt 1");
					mHandler.post(notifyTimeout);
				}
			} else if (result.error == CommError.TIMEOUT) {
				// At the transport level, timeout and cancel get their own callbacks, a lost
				// connection gives 111 and any other error gives 999.
				Log.d(TAG, "Inputpin timeOUt 2");
                mHandler.post(notifyTimeout);
            } else if (result.error == CommError.CONNDISCONNECT){
                mErrorCode = 111;
                mHandler.post(notifyError);
            } else if (result.error == CommError.CANCEL){
                //CommError CANCEL
                mHandler.post(notifyPressCancelKey);
            }
            else {
                mErrorCode = 999;
                mHandler.post(notifyError);
            }
        }
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 计算校验码
     *
     * @param data 需要计算MAC的数据
     */
    public synchronized void calcMac(final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = 111;
                    mHandler.post(notifyError);
                    return;
                }

                if (checkBatteryLow()){
                	return;
                }

                Log.d(TAG, "calcMac data:" + data);
                Log.d(TAG, "calcMac data len:" + data.length());

                // The whole string is converted, with its character count passed as the conversion
                // length.
                byte[] dataStr = HexUtil.stringToBytes(data, data.length(), 0);

                // The device computes the MAC over the converted bytes. The result holds both the
                // MAC and a random value, and onPinMac hands the two over together.
                MacResult result = PinpadController.calcMac(MacAlgorithm.ENCRYPTION_MAC_UPAY, dataStr, dataStr.length);
                if (result.error.equals(CommError.NOERROR)) {
                    // The MAC bytes become a String through the platform default charset, while
                    // the random value goes through HexUtil.bytesToString. The hex forms are only
                    // logged.
                    mMac = new String(result.mac);
                    mMacRandom = HexUtil.bytesToString(result.macData);
                    Log.d(TAG, "calcMac mac:" + HexUtil.bytesToHex(result.mac));
                    Log.d(TAG, "calcMac mMacRandom:" + HexUtil.bytesToHex(result.macData));

                    Log.d(TAG, "calcMac mac1:" + HexUtil.bytesToString(result.mac));
                    Log.d(TAG, "calcMac mMacRandom1:" + HexUtil.bytesToString(result.macData));
                    mHandler.post(notifyPinMac);
                } else{
                    // Any error from the MAC call becomes 999, and mMac and mMacRandom keep their
                    // earlier values.
                    mErrorCode = 999;
                    mHandler.post(notifyError);
                }
            }
        }).start();
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 获取加密数据
     */
    public synchronized void getEncryptionData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = 111;
                    mHandler.post(notifyError);
                    return;
                }
                
                if (checkBatteryLow()) {
                	return;
                }

                // Needs the card number from the last card read; otherwise error 108 is posted and
                // the device is not queried.
                if (mPan == null || mPan.isEmpty()) {
                    mErrorCode = 108;
                    mHandler.post(notifyError);
                } else {

                	// Both device reads run before either result is checked. A failure in either
                	// posts 999 and leaves the stored fields as they were.
                	TerminalInfoResult result = PinpadController.readPosInfo();

                	SnDataResult sndatares = PinpadController.querySnData(mPan);
                    if (result.error != CommError.NOERROR || sndatares.error != CommError.NOERROR) {
                        mErrorCode = 999;
                        mHandler.post(notifyError);
                        return;
                    }

                    // The terminal type is fixed at 03. The app version sent to the listener is
                    // the firmware version, as in getDeviceInfo.
                    mTerminalType = "03";
                    mSnNumber = sndatares.snTusn;
                    mRandomFactor = sndatares.snRandom;
                    mEncryptionResult = sndatares.snData;
                    mAppVersion = result.firmwareVersion;

                    Log.d(TAG, "getEncryptionData terminalType:" + mTerminalType);
                    Log.d(TAG, "getEncryptionData SnNumber:" + mSnNumber);
                    Log.d(TAG, "getEncryptionData randomFactor:" + mRandomFactor);
                    Log.d(TAG, "getEncryptionData result:" + mEncryptionResult);
                    Log.d(TAG, "getEncryptionData appVersion:" + mAppVersion);

                    mHandler.post(notifyEncryptionData);
                }
            }
        }).start();
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 显示自定义二维码
     *
     * @param data 需要转换为二维码的信息
     */
    public synchronized void getQrCode(final String data, final int num) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = 111;
                    mHandler.post(notifyError);
                    return;
                }

                if (checkBatteryLow()) {
                	return;
                }

                Log.d(TAG, "getShowQRCode:" +  data);

                QrCodeEncoder.QrCodeResult result = QrCodeEncoder.encodeQrMatrix(data);

              	// A module count above zero means encoding succeeded, and then the count, num and
              	// module bits are sent to the device. The flag reflects only that encoding step,
              	// and onDevQrcode is posted in both cases.
              	if (result.moduleCount > 0) {
                    PinpadController.transmitData(result.moduleCount, num, result.moduleBits);
                    mIsShowQRCode = true;
                } else {
                    mIsShowQRCode = false;
                }
              	
                mHandler.post(notifyDevQrcode);
            }
        }).start();
    }

    /**
     * 蓝牙穿戴设备接口实现及回调
     * <p/>
     * 控制设备回到主界面
     */
    public void backToHome() {
        // Unlike most operations, this method is not synchronized. The idle command and the
        // notification run on a new thread after the connection and battery checks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isConnected()) {
                    mErrorCode = 111;
                    mHandler.post(notifyError);
                    return;
                }

                if (checkBatteryLow()) {
                	return;
                }
                
                // return Main Page
                PinpadController.checkDeviceReady(); 
                mHandler.post(notifyBackMposHome);
            }
        }).start();
    }
}
