/*
 * Connects the YLBasePos terminal interface to PinpadController over Bluetooth. init sets up the
 * controller once, builds a PosBridge and a LongTaskRunner around it, and registers a broadcast
 * receiver. Device search runs on the adapter's discovery broadcasts: DeviceFoundReceiver turns
 * each found device into a YLDeviceBaseInfo and posts it to the search listener on the main
 * looper. Most terminal operations are handed to the LongTaskRunner with a ResultCallback, which
 * maps the returned Boolean, byte array, entity or null to the listener's success or error call.
 * PosBridge holds the synchronous controller calls and returns null or false whenever the
 * controller reports an error other than NOERROR.
 */
package com.mf.mpos.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.elink.sdk.YLBasePos;
import com.elink.sdk.callback.AddAidListener;
import com.elink.sdk.callback.AddPubKeyListener;
import com.elink.sdk.callback.CalcMacListener;
import com.elink.sdk.callback.CancelCMDListener;
import com.elink.sdk.callback.ClearAidsListener;
import com.elink.sdk.callback.ClearPubKeysListener;
import com.elink.sdk.callback.DeviceSearchListener;
import com.elink.sdk.callback.DownloadCallback;
import com.elink.sdk.callback.EnterFirmwareUpdateModeListener;
import com.elink.sdk.callback.GetBatchSerialSnListener;
import com.elink.sdk.callback.GetDateTimeListener;
import com.elink.sdk.callback.GetDeviceElectricityListener;
import com.elink.sdk.callback.GetDeviceInfoListener;
import com.elink.sdk.callback.InputPinListener;
import com.elink.sdk.callback.LoadMainKeyListener;
import com.elink.sdk.callback.LoadWorkKeyListener;
import com.elink.sdk.callback.OpenDeviceListener;
import com.elink.sdk.callback.QueryMKeyListener;
import com.elink.sdk.callback.SetBatchSerialSnListener;
import com.elink.sdk.callback.StopPBOCListener;
import com.elink.sdk.callback.WaitingCardListener;
import com.elink.sdk.entity.YLBackCardData;
import com.elink.sdk.entity.YLBatchSerialSn;
import com.elink.sdk.entity.YLDeviceBaseInfo;
import com.elink.sdk.entity.YLDeviceInfo;
import com.elink.sdk.entity.YLEMVProgress;
import com.elink.sdk.entity.YLInputPin;
import com.elink.sdk.entity.YLKeyData;
import com.elink.sdk.entity.YLMasterKey;
import com.elink.sdk.entity.YLSwipCardInfo;
import com.elink.sdk.entity.YLTrackDataInfo;
import com.elink.sdk.enums.YLCardType;
import com.elink.sdk.enums.YLChannel;
import com.elink.sdk.enums.YLLogState;
import com.mf.mpos.pub.PinpadController;
import com.mf.mpos.pub.PosConstants;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.KeyLoadResult;
import com.mf.mpos.pub.result.MacKeyResult;
import com.mf.mpos.pub.result.MacResult;
import com.mf.mpos.pub.result.DateTimeResult;
import com.mf.mpos.pub.result.PinResult;
import com.mf.mpos.pub.result.SwipeResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.util.HexUtil;
import com.mf.mpos.yeepay.DeviceParamStore;
import com.mf.mpos.async.LongTaskRunner;
import com.mf.mpos.async.ResultCallback;

import java.util.ArrayList;
import java.util.Map;

public class BluetoothPos implements YLBasePos {

    /**
     * Set by the first init call. While it is non-null, init on any object returns it unchanged.
     * Several result callbacks below set it back to null, and after that the next init call runs
     * the whole setup again.
     */
    static BluetoothPos instance;
    /**
     * Static so that a receiver registered through an earlier instance can still be unregistered
     * before a new one is registered, which keeps at most one receiver registered through this
     * path.
     */
    private static DeviceFoundReceiver registeredReceiver;
    private String tag="BtTerminal";
    /**
     * Receives the work for most operations together with the ResultCallback that turns the
     * outcome into listener calls.
     */
    private LongTaskRunner executor;
    private PosBridge bridge;
    private Context appContext;
    /**
     * Bound to the main looper of the context given to init. It posts found devices to the search
     * listener and schedules the search timeout.
     */
    private Handler mainHandler;


    @Override
    public YLBasePos init(Context context) {
        // Setup runs only while no instance exists. A second object calling init gets the first
        // object back, and its own fields stay unset.
        if( instance==null ) {
            PinpadController.init( context, PosConstants.CommType.BLUETOOTH);
            bridge = new PosBridge();
            executor= new LongTaskRunner(bridge, context);
            // The application context is stored so that registering and unregistering the receiver
            // use the same long-lived context, not the caller's.
            appContext = context.getApplicationContext();
            instance=this;
            mainHandler = new Handler(context.getMainLooper());
            // This comes last because the receiver posts through mainHandler and registration goes
            // through appContext, and both are set above.
            registerBluetoothReceiver();
        }
        return instance;
    }

    void registerBluetoothReceiver() {
        try {

            // The static slot is cleared before unregistering, so if registration below fails, no
            // stale receiver is left referenced.
            DeviceFoundReceiver previous = registeredReceiver;
            registeredReceiver = null;
            if (previous != null) {
                try {
                    this.appContext.getApplicationContext().unregisterReceiver(previous);
                } catch (IllegalArgumentException e) {
                    // it was registered with another context that is gone
                }
            }
            DeviceFoundReceiver deviceFoundReceiver = new DeviceFoundReceiver();

            // ACTION_FOUND feeds the search listener. ACTION_STATE_CHANGED lets a search that
            // began while the adapter was off start discovery once the adapter is on. The
            // disconnect action is matched but not acted on.
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // 注册广播
            this.appContext.getApplicationContext().registerReceiver(deviceFoundReceiver, filter);
            registeredReceiver = deviceFoundReceiver;
        } catch (Exception err) {
            // Any failure is only printed. registeredReceiver then stays null, and found devices
            // are not reported.
            err.printStackTrace();
        }
    }
    @Override
    public void setLogState(YLLogState state) {
        // Debug output is on only for OPEN_COM_TRADE_LOG. Every other state turns it off.
        PinpadController.setDebug(state == YLLogState.OPEN_COM_TRADE_LOG);
    }

    @Override
    public void startSearchDevice(final DeviceSearchListener searchListener, final long timeOut) {
        Log.w(tag, "startSearchDevice: "+Long.toString(timeOut));
        // The listener is stored before discovery starts, so the receiver can forward devices as
        // soon as they appear.
        this.searchListener=searchListener;

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable() only requests the adapter to turn on and returns before it is on. Discovery is
        // then started again by the receiver once the adapter reports STATE_ON.
        if( !bluetoothAdapter.isEnabled() ) {
            bluetoothAdapter.enable();
        }

        // Any open terminal connection is dropped before searching.
        PinpadController.disconnectPos();

        // Cancelling first lets a repeated call restart a discovery that is already running.
        bluetoothAdapter.cancelDiscovery();
        bluetoothAdapter.startDiscovery();

        // Only one timeout may be pending. The earlier search's timer is removed so it cannot end
        // this search early.
        if (searchTimeout != null) {
            mainHandler.removeCallbacks(searchTimeout);
        }
        searchTimeout = new Runnable() {
            @Override
            public void run() {
                // stopSearchDevice clears the listener, so keep it for the completion call
                DeviceSearchListener listener = BluetoothPos.this.searchListener;
                stopSearchDevice();
                if (listener != null) {
                    listener.discoverComplete();
                }
            }
        };
        // The delay is in milliseconds. For example, a timeOut of 15000 ends the search and calls
        // discoverComplete about fifteen seconds later, unless stopSearchDevice runs first.
        mainHandler.postDelayed(searchTimeout, timeOut);
    }
    @Override
    public void stopSearchDevice() {
        Log.w(tag, "stopSearchDevice: ");
        // With the listener cleared, the receiver and any runnables already posted drop further
        // devices.
        this.searchListener=null;
        if (searchTimeout != null) {
            mainHandler.removeCallbacks(searchTimeout);
            searchTimeout = null;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.cancelDiscovery();
    }

    /**
     * Non-null only between startSearchDevice and stopSearchDevice or the timeout. The receiver
     * reports devices and restarts discovery only while it is set.
     */
    DeviceSearchListener searchListener;
    private Runnable searchTimeout;

    /**
     * Handles the three actions registered above and swallows any exception, so a bad broadcast
     * never escapes onReceive.
     */
    class DeviceFoundReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action=intent.getAction();
                if(BluetoothDevice.ACTION_FOUND.equals(action)){
                    BluetoothDevice device=intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE);
                    if( device!=null ) {
                        Log.v(tag, "Name : "+ device.getName() +" Address: " + device.getAddress() );
                        if( searchListener!=null ) {
                            YLDeviceBaseInfo deviceInfo = new YLDeviceBaseInfo();
                            deviceInfo.setDeviceChannel(YLChannel.BLUETOOTH);
                            deviceInfo.setDeviceName( device.getName() );
                            deviceInfo.setDeviceIndentifier( device.getAddress() );
                                // Posting defers the callback to the main looper. The listener is
                                // checked again inside run because the search may be stopped
                                // between posting and running.
                                mainHandler.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        if( searchListener!=null ) {
                                            searchListener.discoverOneDevice(deviceInfo);
                                        }
                                    }
                                } );
                        }
                    }
                } else if ( BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)  ){

                } else if ( BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) ) {
                    // Discovery is restarted only when the adapter reports STATE_ON and a search
                    // is still active. A missing extra yields ERROR, which never matches.
                    if( intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)==BluetoothAdapter.STATE_ON
                            && searchListener!=null ) {
                        BluetoothAdapter.getDefaultAdapter().startDiscovery();
                    }
                }
            } catch (Exception e) {
                /* Fail silently... */
            }
        }
    }


    @Override
    public void openDevice(YLDeviceBaseInfo deviceInfo, final OpenDeviceListener listener) {
        Log.w(tag, "openDevice: "+deviceInfo.getDeviceIndentifier() );

        // The result handed to this callback must be a Boolean: a null would fail when unboxed.
        // False is reported as error code -1.
        executor.submit(deviceInfo, new ResultCallback(){
            @Override
            public void onResult(Object result) {
                // invoke listener
                if( (Boolean)result ) {
                    listener.openDeviceSucc();
                } else {
                    listener.onError(-1, "Connection failed");
                }
            }
        });
    }

    @Override
    public void closeDevice() {
        Log.w(tag, "closeDevice ");
        // The result is ignored, and resetDevice returns false after disconnecting in any case.
        executor.submit(bridge::resetDevice, new ResultCallback(){
            @Override
            public void onResult(Object isOk) {
            }
        } );
    }

    @Override
    public boolean isOpen() {
        // Answered by the controller directly on the calling thread rather than through the
        // executor.
        return PinpadController.checkConnection();
    }

    @Override
    public void getDateTime(final GetDateTimeListener getDateTimeListener) {
        Log.w(tag, "getDateTime ");
        // getSerialNo returns the date-time string from readDateTime, or null on a communication
        // error, which this callback reports as error code 1.
        executor.submit(bridge::getSerialNo, new ResultCallback(){
            @Override
            public void onResult(Object dateTime) {
                // invoke listener
                if( dateTime!=null ) {
                    getDateTimeListener.onGetDateTimeSucc((String)dateTime);
                } else {
                    getDateTimeListener.onError(1, "Reading date time failed");
                }
            }
        } );
    }

    @Override
    public void getDeviceElectricity(final GetDeviceElectricityListener listener) {
        executor.submit(bridge::readDeviceInfo, new ResultCallback(){
            @Override
            public void onResult(Object isOk) {
                instance=null;
            }
        } );
    }

    @Override
    public void getDeviceInfo(final GetDeviceInfoListener listener) {
        Log.w(tag, "getDateTime ");
        // readDeviceInfo yields a filled YLDeviceInfo, or null when readPosInfo reports an error.
        executor.submit(bridge::readDeviceInfo, new ResultCallback(){
            @Override
            public void onResult(Object deviceInfo) {
                // invoke listener
                if( deviceInfo!=null ) {
                    listener.onGetDeviceInfoSucc((YLDeviceInfo)deviceInfo);
                } else {
                    listener.onError(1, "Reading information failed");
                }
            }
        } );
    }

    @Override
    public void getBatchSerialSn(final GetBatchSerialSnListener listener) {
        executor.submit(bridge::readBatchSerialSn, new ResultCallback(){
            @Override
            public void onResult(Object isOk) {
                instance=null;
            }
        } );
    }

    @Override
    public void setBatchSerialSn(YLBatchSerialSn batchSerialSn, final SetBatchSerialSnListener listener) {
        executor.submit( batchSerialSn, new ResultCallback(){
            @Override
            public void onResult(Object isOk) {
                instance=null;
            }
        } );
    }

    @Override
    public void cancelCommand(final CancelCMDListener listener) {
        // Runs on the calling thread: the current exchange is cancelled, then device readiness is
        // checked. The listener is not called.
        PinpadController.cancelComm();
        PinpadController.checkDeviceReady();
    }

    @Override
    public String getVersion() {
        return PinpadController.getVersion();
    }





    @Override
    public void queryMasterKey(final QueryMKeyListener listener) {
        executor.submit(bridge::getMasterKey, new ResultCallback(){
            @Override
            public void onResult(Object isOk) {
                instance=null;
            }
        } );
    }



    @Override
    public void loadMainKey(String s, final LoadMainKeyListener loadMainKeyListener) {
        // loadKek returns true only when both communication and the terminal report success. Every
        // other outcome becomes error code -1.
        executor.submit(() -> bridge.loadKek(s), new ResultCallback() {
            @Override
            public void onResult(Object isOk) {
                if( (Boolean)isOk ) {
                    loadMainKeyListener.onLoadMasterKeySucc();
                } else {
                    loadMainKeyListener.onError(-1, "loadMainKey error");
                }
            }
        });
    }


    @Override
    public void loadWorkKey(YLKeyData ylKeyData, final LoadWorkKeyListener loadWorkKeyListener) {
        executor.submit(ylKeyData, new ResultCallback() {
            @Override
            public void onResult(Object isOk) {
                if( (Boolean)isOk ) {
                    loadWorkKeyListener.onLoadWorkKeySucc();
                } else {
                    loadWorkKeyListener.onError(-1, "loadWorkKeyMacKey error");
                }
            }
        });
    }



    @Override
    public void waitingCard(YLSwipCardInfo ylSwipCardInfo, final WaitingCardListener waitingCardListener) {
        // A non-null result must be a YLBackCardData. Null is reported as error code 1.
        executor.submit(ylSwipCardInfo, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                if( result!=null ) {
                    waitingCardListener.onWaitingCardSucc((YLBackCardData)result);
                } else {
                    waitingCardListener.onError(1, "Card reading failed");
                }
            }
        });
    }

    @Override
    public void inputPin(YLInputPin ylInputPin, final InputPinListener listener) {
        // A non-null result must be the PIN block bytes. Null means the entry failed or was not
        // confirmed.
        executor.submit(ylInputPin, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                if( result!=null ) {
                    listener.onInputPinSucc((byte[])result);
                } else {
                    listener.onError(1, "PIN entry failed");
                }
            }
        });
    }

    @Override
    public void addAid(String s, final AddAidListener listener) {
        executor.submit(() -> {
            bridge.addAid(s, listener);
            return null;
        }, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                instance=null;
            }
        });
    }

    @Override
    public void addPubKey(String s, final AddPubKeyListener listener) {
        executor.submit(() -> {
            bridge.addPubKey(s, listener);
            return null;
        }, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                instance=null;
            }
        });
    }

    @Override
    public void clearAids(final ClearAidsListener listener) {
        executor.submit(() -> {
            bridge.clearAids(listener);
            return null;
        }, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                instance=null;
            }
        });
    }

    @Override
    public void clearPubKeys(final ClearPubKeysListener listener) {
        executor.submit(() -> {
            bridge.clearPubKeys(listener);
            return null;
        }, new ResultCallback(){
            @Override
            public void onResult(Object isOk) {
                instance=null;
            }
        });
    }


    @Override
    public void stopPboc(final StopPBOCListener listener) {
        executor.submit(() -> {
            bridge.stopPboc(listener);
            return null;
        }, new ResultCallback(){
            @Override
            public void onResult(Object isOk) {
                instance=null;
            }
        });
    }

    @Override
    public void calcMac(String s, final CalcMacListener calcMacListener) {
        // calcMacData returns the MAC bytes, or null on a communication error, which becomes error
        // code 1.
        executor.submit(() -> bridge.calcMacData(s), new ResultCallback() {
            @Override
            public void onResult(Object result) {
                if( result!=null ) {
                    calcMacListener.onCalcMacSucc((byte[])result);
                } else {
                    calcMacListener.onError(1, "Failed to calculate MAC");
                }
            }
        });
    }

    @Override
    public void enterFirmwareUpdateMode(EnterFirmwareUpdateModeListener enterFirmwareUpdateModeListener) {
    }

    @Override
    public void downloadFirmware(String s, DownloadCallback callback) {
    }

    /**
     * Synchronous PinpadController calls. Each converts the controller's result object into the
     * Boolean, bytes or entity that the callbacks above expect.
     */
    class PosBridge {

        /**
         * Read only by readBatchSerialSn.
         */
        DeviceParamStore yeepay=new DeviceParamStore();

        public Boolean connectDevice(YLDeviceBaseInfo deviceInfo)  {
            // Only the connected flag of the connect result is returned.
            return PinpadController.connectPos( deviceInfo.getDeviceIndentifier() ).connected;
        }

        public Boolean resetDevice()  {
            PinpadController.disconnectPos();
            return false;
        }
        /**
         * Returns the data from readDateTime, or null when the read does not report NOERROR.
         */
        public String getSerialNo() {
            DateTimeResult dateTimeResult=PinpadController.readDateTime();
            if( dateTimeResult.error==PosConstants.CommError.NOERROR ) {
                return dateTimeResult.dateTime;
            } else {
                return null;
            }
        }


        public YLDeviceInfo readDeviceInfo() {
            TerminalInfoResult terminalInfoResult=PinpadController.readPosInfo();
            if( terminalInfoResult.error==PosConstants.CommError.NOERROR ) {
                YLDeviceInfo ylDeviceInfo=new YLDeviceInfo();
                // Model and type are fixed strings. The terminal's serial number fills both the
                // hardware and the customer serial fields.
                ylDeviceInfo.setDeviceModel("MF60");
                ylDeviceInfo.setUserSoftVer(terminalInfoResult.firmwareVersion);
                ylDeviceInfo.setHardwareSN(terminalInfoResult.serialNo);
                ylDeviceInfo.setCustormerSN(terminalInfoResult.serialNo);
                ylDeviceInfo.setDeviceType("MF60");
                return ylDeviceInfo;
            } else {
                return null;
            }
        }

        public YLBatchSerialSn readBatchSerialSn()  {
            YLBatchSerialSn ylBatchSerialSn=new YLBatchSerialSn();
            // An empty list is passed to parseInfo. The batch and flow numbers are read from the
            // map it returns and cast to String.
            ArrayList configList=new ArrayList<>();
            Map mapConfig=yeepay.parseInfo(configList);
            ylBatchSerialSn.setBatchNo( (String) mapConfig.get(DeviceParamStore.DeviceParamBatchNo) );
            // The flow-number entry goes into the serial-number field.
            ylBatchSerialSn.setSerialNo( (String) mapConfig.get(DeviceParamStore.DeviceParamFlowNo) );
            // The values read from the store are discarded and null is returned when the terminal
            // info read fails.
            TerminalInfoResult terminalInfoResult=PinpadController.readPosInfo();
            if( terminalInfoResult.error==PosConstants.CommError.NOERROR ) {
                ylBatchSerialSn.setCustormerSN(terminalInfoResult.serialNo);
                return ylBatchSerialSn;
            } else {
                return null;
            }
        }

        public Boolean writeBatchSerialSn(YLBatchSerialSn ylBatchSerialSn) {
            return false;
        }


        public YLMasterKey getMasterKey() {
            return null;
        }


        public Boolean loadKek(String s){
            // Three slices of s are read at offsets 0, 16 and 32, with lengths 16, 16 and 8, in
            // the units that parseHexSlice uses. They are the two halves of the double-length key
            // and its check value.
            byte[] firstHalf=HexUtil.parseHexSlice(s, 0,16,0);
            byte[] secondHalf=HexUtil.parseHexSlice(s,16,16,0);
            byte[] checkValue=HexUtil.parseHexSlice(s,32,8,0);

            // The key is loaded at KEK level into index 0 in double format.
            KeyLoadResult posResult=PinpadController.loadMainKey(PosConstants.MainKeyLevel.KEK, PosConstants.KeyIndex.INDEX0, PosConstants.MainKeyFormat.DOUBLE,
                    firstHalf,secondHalf,checkValue);
            // Both checks are needed: communication must report NOERROR and the terminal must
            // report success. Failing either gives false.
            if( posResult.error.equals(PosConstants.CommError.NOERROR) ) {
                return posResult.success?true:false;
            } else {
                return false;
            }
        }

        public Boolean loadWorkKeys(YLKeyData ylKeyData) {
            // The three hex keys are decoded separately, then concatenated in the order PIN, MAC,
            // track. For example, three 16-byte keys give a 48-byte buffer with the MAC key at
            // offset 16 and the track key at offset 32.
            byte[] pinKey= HexUtil.hexToBytes(ylKeyData.getPinKeyData());
            byte[] macKey= HexUtil.hexToBytes(ylKeyData.getMacKeyData());
            byte[] trackKey= HexUtil.hexToBytes(ylKeyData.getTrack2KeyData());
            byte[] workKeys= new byte[pinKey.length+macKey.length+trackKey.length];
            System.arraycopy(pinKey, 0, workKeys, 0, pinKey.length);
            System.arraycopy(macKey, 0, workKeys, pinKey.length, macKey.length);
            System.arraycopy(trackKey, 0, workKeys, pinKey.length+macKey.length, trackKey.length);

            // The whole concatenated buffer and its total length go to key index 0 in a single
            // call.
            MacKeyResult posResult=PinpadController.loadWorkKey(PosConstants.KeyIndex.INDEX0, PosConstants.MacMode.DOUBLEMAG, workKeys, workKeys.length);
            if( posResult.error.equals(PosConstants.CommError.NOERROR) ) {
                return posResult.success?true:false;
            } else {
                return false;
            }
        }

        public YLBackCardData swipCard(YLSwipCardInfo swipCardInfo) {
            ReadCardParam readCardParam=new ReadCardParam();
            // A timeout of 0 leaves the ReadCardParam default in place. Any other value is
            // narrowed to a byte.
            if( swipCardInfo.getTimeout()!=0 ) {
                readCardParam.setCardTimeout((byte)swipCardInfo.getTimeout());
            }
            readCardParam.setFunction(PosConstants.FunctionType.FUNC_SALE);
            // The amount string must be a plain integer. For example, "1000" becomes 1000L, while
            // a null or non-numeric string throws NumberFormatException on the executor's side.
            long amount= Long.parseLong(swipCardInfo.getMoneyNum());
            readCardParam.setAmount(amount);
            readCardParam.setOption1((byte)0);

            SwipeResult swipeResult=PinpadController.processTransaction(readCardParam);
            // Card data is built only when communication reports NOERROR and the swipe result
            // itself reports success. Otherwise the result is null.
            if( swipeResult.error==PosConstants.CommError.NOERROR && swipeResult.isSuccess() ) {
                YLBackCardData ylBackCardData = new YLBackCardData();
                // Codes 1, 2 and 3 map to magnetic, ICC and RF. Any other code leaves the card
                // type unset while the rest of the data is still filled.
                switch ((int) swipeResult.cardType) {
                    case 3:
                        ylBackCardData.setYlCardType(YLCardType.RF);
                        break;
                    case 2:
                        ylBackCardData.setYlCardType(YLCardType.ICC);
                        break;
                    case 1:
                        ylBackCardData.setYlCardType(YLCardType.MAGNETIC);
                        break;
                    default:
                        break;
                }

                // The EMV data and the track data come from the same swipe result, so track 2
                // appears in both objects.
                YLEMVProgress ylemvProgress = new YLEMVProgress();
                ylemvProgress.setPanSerialNO(swipeResult.panSerialNo);
                ylemvProgress.setCardExpired(swipeResult.expDate);
                ylemvProgress.setTlv(swipeResult.icData);
                ylemvProgress.setTrack2data(swipeResult.track2);
                ylemvProgress.setYlPan(swipeResult.pan);
                ylBackCardData.setEmvProgressData(ylemvProgress);

                YLTrackDataInfo ylTrackDataInfo = new YLTrackDataInfo();
                ylTrackDataInfo.setSecondTrack(swipeResult.track2);
                ylTrackDataInfo.setThirdTrack(swipeResult.track3);
                ylBackCardData.setTrackDataInfo(ylTrackDataInfo);

                return ylBackCardData;
            } else {
                return null;
            }
        }

        public byte[] readPin(YLInputPin ylInputPin)  {
            // The timeout is narrowed to a byte before it is passed to the controller.
            byte timeout=(byte)ylInputPin.getTimeout();
            String pan=ylInputPin.getPan();
            PinResult pinResult=PinpadController.inputPin((byte)6, timeout, pan);
            // A PIN block is returned only when communication reports NOERROR and the result code
            // is OK. A cancelled or failed entry gives null, the same as a communication error.
            if( pinResult.error==PosConstants.CommError.NOERROR ) {
                if( pinResult.resultCode== PosConstants.ResultCode.OK ) {
                    return pinResult.pinBlock;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        public void addAid(String s, AddAidListener listener)  {

        }


        public void addPubKey(String s, AddPubKeyListener listener)  {

        }


        public void clearAids(ClearAidsListener listener)  {

        }

        public void clearPubKeys(ClearPubKeysListener listener)  {

        }


        public void stopPboc(StopPBOCListener listener)  {

        }


        public byte[] calcMacData(String s)  {
            // getBytes uses the platform default charset, so the MAC covers those bytes. The full
            // buffer length is passed with them.
            byte[] buf=s.getBytes();
            MacResult macResult=PinpadController.calcMac(PosConstants.MacAlgorithm.ENCRYPTION_MAC_UPAY, buf, buf.length);
            if( macResult.error==PosConstants.CommError.NOERROR ) {
                return macResult.mac;
            } else {
                return null;
            }
        }


        public void  enterFirmwareUpdateMode(EnterFirmwareUpdateModeListener listener)  {

        }


        public void downloadFirmware(String s, DownloadCallback callback)  {

        }


    }


}
