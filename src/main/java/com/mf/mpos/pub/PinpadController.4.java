package com.mf.mpos.pub;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import com.mf.mpos.audio.AudioDevice;
import com.mf.mpos.audio.AudioDeviceHolder;
import com.mf.mpos.audio.AudioRecvState;
import com.mf.mpos.pub.PosConstants.CommError;
import com.mf.mpos.pub.PosConstants.CommType;
import com.mf.mpos.pub.PosConstants.FunctionType;
import com.mf.mpos.pub.PosConstants.UpdateType;
import com.mf.mpos.pub.param.ReadCardParam;
import com.mf.mpos.pub.result.CardInfoResult;
import com.mf.mpos.pub.result.CardType;
import com.mf.mpos.pub.result.BaseResult;
import com.mf.mpos.pub.result.UpdateResult;
import com.mf.mpos.pub.result.KeyType2;
import com.mf.mpos.pub.result.MainKeyType;
import com.mf.mpos.pub.result.CardMode;
import com.mf.mpos.pub.result.StatusInfo;
import com.mf.mpos.pub.result.SwipeResult;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.pub.result.SnDataResult;
import com.mf.mpos.pub.swiper.BaseSwiper;
import com.mf.mpos.pub.swiper.DisplayListener;
import com.mf.mpos.pub.swiper.Swiper;
import com.mf.mpos.util.HexUtil2;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * POS机交互的控制类
 */
public class PinpadController 
{

    private static String logTag = "Controler"; 

    /**
     * 多语言版本<br>
     * 
     */
	public static Locale locale = Locale.CHINA;

	/**
	 * 这个值可以标识SDK支持的硬件类型
	 */
	public static byte manufacturerId = 0;

	/**
	 * 调试开关
	 */
	public static boolean debugEnabled = false;

	private static String deviceAddress = "";
	private static byte[] buffer;

	static TerminalInfoResult cachedInfo = null;

	/**
	 * 定义了读卡设备订阅的监听接口 <br/>
	 */
	public static DeviceListener deviceListener = new DeviceListener() {

		@Override
		public void onPlugin(String address) 
		{
			Log.i(logTag, "listener device_Plugin " + address);
		}

		@Override
		public void onPlugout(String address) 
		{
			Log.i(logTag, "listener device_Plugout " + address);
		}
	};

	/**
	 * 当前交易的回调
	 */
	public static ReadCardParam.ReadCardCallback currentParam = null;

	public static BluetoothDeviceListener connectListener = null;

	public static OnPinpadEventListener progressListener = null;

	/**
	 * 蓝牙设备搜索监听接口 <br/>
	 */
	public interface BluetoothDeviceListener 
	{
		/**
		 * 发现设备 <br/>
		 * 
		 */
		public void onDeviceFound(BluetoothDevice pBluetoothDevice);
	}

	/**
	 * 执行固件升级的一个步骤
	 *
	 * @param type
	 *            升级步骤
	 * @param offset
	 *            固件包的传输偏移量
	 * @param data
	 *            固件内容， 如果是开始步骤， 这个值为空
	 * @param size
	 *            固件内容长度
	 * @return 该步骤的执行结果
	 */
	public static UpdateResult updateFirmwareStep(UpdateType type, int offset, byte[] data, int size) 
	{
	    // Step layout: a type byte, an int offset, then the first size bytes of data. The BEGIN
	    // step passes null data with size 0.
	    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(7433);
	    cmd.putByte(type.toByte());
	    cmd.putInt(offset);
	    cmd.putByteRange(data, size);
	    
	    // Every firmware step uses a fixed 15-second timeout, whatever the block size.
	    com.dorvafen.message.CommandResponse response = com.dorvafen.message.MessageComm.sendUpdateCommand(cmd, 15000);
	    UpdateResult res = new UpdateResult();
	    res.error = response.getError();
	    if (res.error == PosConstants.CommError.NOERROR) {
	        res.updateType = PosConstants.UpdateType.frombyte(response.readByte());
	        // The reply must be read in this order: a type byte, a two-character status, then 20
	        // bytes that carry the device's digest of the block.
	        res.status = PosConstants.UpdateStatus.fromString(response.readString(2));
	        res.data = response.readBytes(20);
	        
	        // 传输数据的步骤要用设备返回的SHA摘要校验数据
	        if (type == PosConstants.UpdateType.UPDATEING) {
	            // A zero-length UPDATEING step has nothing to hash, so it is accepted on the
	            // device's reply alone.
	            if (size > 0) {
	                MessageDigest digest;
	                try {
	                    digest = MessageDigest.getInstance("SHA");
	                    
	                    digest.update(data, 0, size);
	                    byte[] csum = digest.digest();
	                    
	                    // The block counts as accepted only when the first csum.length bytes of
	                    // the device's digest match a SHA digest taken locally over the same
	                    // data[0..size).
	                    if (HexUtil2.compareBytes(csum, res.data, csum.length) == 0) 
	                    {
	                        res.success = true;
	                    } else {
	                        // On a mismatch, success is not set to true, while error and status
	                        // still report the device's reply.
	                        return res;
	                    }
	                } catch (NoSuchAlgorithmException e) {
	                    e.printStackTrace();
	                    res.success = false;
	                    return res;
	                }
	            } else {
	                res.success = true;
	            }
	        } else {
	            res.success = true;
	        }
	    }
	    return res;
	}

	public static UpdateResult updateFirmwareSmall(ByteInput in) 
	{
	    // Same BEGIN, UPDATEING, END sequence as updateFirmwareLarge, but with 512-byte blocks and
	    // each step sent through verifyUpdateData.
	    int readsizetmp = 512;
	    
	    int readsize = readsizetmp;
	    
	    byte[] data = new byte[readsizetmp];
	    MessageDigest digest;
	    
	    UpdateResult res = new UpdateResult();
	    try {
	        digest = MessageDigest.getInstance("SHA");
	        
	        int totalSize = in.readByte();
	        Log.d(logTag, "UpdatePos totalSize:" + totalSize);
	        
	        // An unsupported image is rejected before any BEGIN step reaches the device.
	        boolean isSupportedModelNo = isVersionSupported(totalSize);
	        if (!isSupportedModelNo) {
	            res.success = false;
	            return res;
	        }
	        
	        res = verifyUpdateData(PosConstants.UpdateType.BEGIN, totalSize, null, 0);
	        
	        int idx = 0;
	        while (idx < totalSize) {
	            // The loop stops at the first step whose error or status is not success. That
	            // step's result is what gets returned.
	            if (res.error != PosConstants.CommError.NOERROR || res.status != PosConstants.UpdateStatus.SUCC) {
	                break;
	            }
	            
	            in.configure(totalSize, idx);
	            readsize = in.read(data, 0, readsizetmp);
	            
	            digest.update(data, 0, readsize);
	            
	            res = verifyUpdateData(PosConstants.UpdateType.UPDATEING, idx, data, readsize);
	            idx += readsize;
	        }
	        
	        if (res.error == PosConstants.CommError.NOERROR && res.status == PosConstants.UpdateStatus.SUCC) {
	            byte[] csum = digest.digest();
	            res = verifyUpdateData(PosConstants.UpdateType.END, 0, csum, csum.length);
	            if (res.error == PosConstants.CommError.NOERROR && res.status == PosConstants.UpdateStatus.SUCC) {
	                res.success = true;
	            }
	            return res;
	        }
	        
	        // Reached only when a step failed. Success is not set, so callers see the failing
	        // step's error and status.
	        Log.v(logTag, "UpdatePos " + res.getMessage());
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return res;
	}

	/**
	 * 更新pos 的firmware， 使用SHA校验数据的完整性。
	 *
	 * @param in
	 *            byte input, 提供可持续地分段取数据，避免一次性载入内存
	 * @return 返回的信息对象， 包括成功和失败的返回， 统一由该对象处理
	 */
	public static UpdateResult updateFirmwareLarge(ByteInput in) 
	{
	    // Blocks are up to 8900 bytes. idx advances by the count actually read, so each step's
	    // offset is where its block starts. If every read fills the buffer, a total of 20000 gives
	    // offsets 0, 8900 and 17800, and the last block is 2200 bytes.
	    int readsizetmp = 8900;
	    
	    int readsize = readsizetmp;
	    
	    byte[] data = new byte[readsizetmp];
	    MessageDigest digest;
	    
	    UpdateResult Begin = new UpdateResult();
	    try {
	        digest = MessageDigest.getInstance("SHA");
	        
	        int totalSize = in.readByte();
	        Log.d(logTag, "UpdatePos totalSize:" + totalSize);
	        
	        // An unsupported image is rejected before any BEGIN step reaches the device.
	        boolean isSupportedModelNo = isVersionSupported(totalSize);
	        if (!isSupportedModelNo) {
	            Begin.success = false;
	            return Begin;
	        }
	        
	        Begin = updateFirmwareStep(PosConstants.UpdateType.BEGIN, 0, null, 0);
	        
	        int idx = 0;
	        while (idx < totalSize) {
	            if (Begin.error != PosConstants.CommError.NOERROR || Begin.status != PosConstants.UpdateStatus.SUCC) {
	                break;
	            }
	            
	            in.configure(totalSize, idx);
	            readsize = in.read(data, 0, readsizetmp);
	            
	            // The running digest covers every block in sending order. It goes out in the END
	            // step so the device can check the whole image.
	            digest.update(data, 0, readsize);
	            Begin = updateFirmwareStep(PosConstants.UpdateType.UPDATEING, idx, data, readsize);
	            idx += readsize;
	        }
	        
	        // END is sent only if the last step succeeded. Success is set only when END also comes
	        // back with SUCC.
	        if (Begin.error == PosConstants.CommError.NOERROR && Begin.status == PosConstants.UpdateStatus.SUCC) {
	            byte[] csum = digest.digest();
	            Begin = updateFirmwareStep(PosConstants.UpdateType.END, 0, csum, csum.length);
	            if (Begin.error == PosConstants.CommError.NOERROR && Begin.status == PosConstants.UpdateStatus.SUCC) {
	                Begin.success = true;
	            }
	            return Begin;
	        }
	        
	        Log.v(logTag, "UpdatePos " + Begin.getMessage());
	    } catch (IOException e) {
	        // On an IO or digest failure, the last step result is returned with success not set to
	        // true.
	        e.printStackTrace();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return Begin;
	}

/**
 * 按配置字符串发送配置命令
 *
 * @param config
 *            使用的配置字符串
 * @param ms
 *            超时值，单位毫秒
 * @return 对象，报告设置执行的状态
 */
public static CommandResponse sendConfiguredCommand(String config, int ms) {
    // The command layout is fixed: a short, a short, a byte, a byte. Missing keys fall back to
    // defaults so the layout never shrinks. parseInt throws on non-numeric values, and the casts
    // truncate: 70000 as a short becomes 70000 - 65536 = 4464.
    Map<String, String> parameters = PosConfig.parseConfig(config);
    
    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(7594);
    if (parameters.containsKey("leadingnumber")) {
        cmd.putShort((short) Integer.parseInt(parameters.get("leadingnumber")));
    } else {
        cmd.putShort((short) PosConfig.defaultValues[3]);
    }
    
    if (parameters.containsKey("npacklen")) {
        cmd.putShort((short) Integer.parseInt(parameters.get("npacklen")));
    } else {
        cmd.putShort((short) 0);
    }
    
    if (parameters.containsKey("nfudu")) {
        cmd.putByte((byte) Integer.parseInt(parameters.get("nfudu")));
    } else {
        cmd.putByte((byte) 0);
    }
    
    if (parameters.containsKey("termtype")) {
        cmd.putByte((byte) Integer.parseInt(parameters.get("termtype")));
    } else {
        cmd.putByte((byte) 0);
    }
    
    return com.dorvafen.message.MessageComm.sendCommandTimeout(cmd, ms);
}

	/**
	 * 连接设备 <br>
	 *
	 * @param pos_cfg
	 *            配置字符串
	 * @return pos 连接状态，是否成功连接上pos
	 */
	public static StatusInfo connectPos(String pos_cfg) 
	{
	    Log.d(logTag, ">>>>>>connectPos");
	    
	    long ticks = System.currentTimeMillis();
	    Log.i(logTag, "connectPos  start ticks=" + ticks);
	    
	    // 配置字段完善转换
	    pos_cfg = PosConfig.completeConfig(pos_cfg);
	    
	    StatusInfo pos_res = new StatusInfo();
	    pos_res.message = "Connection failed";
	    
	    // 打开连接
	    pos_res.connected = MessageComm.open(pos_cfg);
	    Log.d(logTag, "connectPos:" + pos_res.connected);
	    
	    // A one-second pause follows open before the first command is sent.
	    HexUtil2.sleep(1000L);
	    
	    if (pos_res.connected) 
	    {
	        // 音频方式先发送配置，被取消时不再设置时间
	        boolean bAudioConfigFailure = false;
	        // On audio the configuration goes out first. If that exchange is cancelled, the clock
	        // is not set and the connection counts as failed.
	        if (PinpadController.getConnectInfo() == CommType.AUDIO) 
	        {
	            CommandResponse response = PinpadController.sendConfiguredCommand(pos_cfg, 1000);
	            if (response.getError() == CommError.CANCEL) bAudioConfigFailure = true;
	        }
	        
	        // Serial port links skip the clock step, so connected stays as open returned it.
	        if (PinpadController.getConnectInfo() != CommType.SERIAL_PORT) 
	        {
	            // 设置时间
	            if (!bAudioConfigFailure) 
	            {
	                // The device clock is set in local time as 14 digits, from year down to
	                // seconds.
	                SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss");
	                String datetime = s.format(new Date());
	                
	                CardInfoResult response = setDateTime(datetime, 5000);
	                Log.d(logTag, "connectPos SetDatetime:" + response.error);
	                
	                if (response.error == CommError.NOERROR) {
	                    // Only a status of 0 counts as connected. cachedInfo is dropped after a
	                    // successful clock set.
	                    pos_res.connected = response.status == 0 ? true : false;
	                    cachedInfo = null;
	                } else {
	                    pos_res.connected = false;
	                }
	            } else {
	                pos_res.connected = false;
	            }
	        }
	        
	        // 获得终端机SN序列号的加密数据
	        if (PinpadController.getConnectInfo() == CommType.SERIAL_PORT) {
	            // The SN and its encrypted buffer are fetched once per connection and kept until
	            // disconnectPos clears them. If getSnHex gives an empty string, buffer stays null
	            // and the next call tries again.
	            if (TextUtils.isEmpty(deviceAddress) || buffer == null) {
	                deviceAddress = getSnHex();
	                if (!TextUtils.isEmpty(deviceAddress)) {
	                    buffer = encryptWithSn(deviceAddress);
	                }
	            }
	        }
	        
	        // Any failure above closes the link before returning.
	        if (!pos_res.connected) {
	            disconnectPos();
	        }
	    }
	    
	    if (PinpadController.getConnectInfo() == CommType.AUDIO) {
	        pos_res.audioReady = AudioRecvState.isReady();
	        if (!pos_res.connected) 
	        {
	            // Message precedence: a missing audio device overrides everything, then an
	            // unplugged device, then this volume hint.
	            pos_res.message = "Make sure the sound is turned off, the volume is the highest, and recording is allowed";
	            AudioDevice audioDevice = AudioDeviceHolder.device;
	            if (audioDevice == null) {
	                pos_res.message = "Controler.Init() Not called";
	            } else {
	                if (!audioDevice.pluggedIn) {
	                    pos_res.message = "Audio device is not plugged in";
	                }
	            }
	        }
	    }
	    
	    Log.i(logTag, "connectPos  " + pos_res.connected + " ticks=" + (System.currentTimeMillis() - ticks));
	    
	    return pos_res;  
	}

	/**
	 * 终端机号
	 * @param terminalNo 终端机号
	 * @return
	 */
	public static BaseResult setTerminalNo(String terminalNo) 
	{
	    // Same command as setParameter, with a zero short in the mid position. A zero reply byte
	    // means success.
	    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(32770);
	    cmd.putByte((byte) 0x01);
	    cmd.putShort((short) 0);
	    cmd.putString(terminalNo);
	    
	    CommandResponse resp = com.dorvafen.message.MessageComm.sendCommand(cmd);
	    
	    BaseResult asyncResponse = new BaseResult();
	    asyncResponse.error = resp.getError();
	    if (asyncResponse.error == PosConstants.CommError.NOERROR) {
	        asyncResponse.success = resp.readByte() == 0;
	    }
	    return asyncResponse;
	}


	public static MainKeyType getDeviceInfo() 
	{
	    // Same request as getDeviceInfoBytes.
	    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(32771);
	    cmd.putShort((short) 0);
	    cmd.putShort((short) 0x400);
	    CommandResponse resp = com.dorvafen.message.MessageComm.sendCommand(cmd);
	    
	    MainKeyType asyncResponse = new MainKeyType();
	    asyncResponse.error = resp.getError();
	    if (asyncResponse.error == PosConstants.CommError.NOERROR) {
	        asyncResponse.success = resp.readByte() == 0;
	        // The remaining bytes are kept even when the status byte is nonzero.
	        asyncResponse.data = resp.readRemaining(false);
	    }
	    return asyncResponse;
	}

	public static boolean setParameter(short mid, byte[] data) 
	{
	    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(32770);
	    cmd.putByte((byte) 0x01);
	    cmd.putShort(mid);
	    cmd.putBytes(data);
	    CommandResponse resp = com.dorvafen.message.MessageComm.sendCommand(cmd);
	    
	    BaseResult asyncResponse = new BaseResult();
	    asyncResponse.error = resp.getError();
	    if (asyncResponse.error == PosConstants.CommError.NOERROR) {
	        return resp.readByte() == 0;
	    }
	    return false;
	}

	public static byte[] getDeviceInfoBytes() 
	{
	    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(32771);
	    cmd.putShort((short) 0);
	    cmd.putShort((short) 0x400);
	    CommandResponse resp = com.dorvafen.message.MessageComm.sendCommand(cmd);
	    
	    MainKeyType asyncResponse = new MainKeyType();
	    asyncResponse.error = resp.getError();
	    if (asyncResponse.error == PosConstants.CommError.NOERROR) {
	        asyncResponse.success = resp.readByte() == 0;
	        if (asyncResponse.success) {
	            // Bytes come back only when the status byte is 0. Null means either a
	            // communication error or a refusal.
	            return resp.getRemaining();
	        }
	    }
	    return null;
	}

	/**
	 * 断开连接
	 *
	 */
	public static void disconnectPos() {
		// Clearing these makes connectPos and checkConnection fetch the SN again on the next
		// serial connection.
		PinpadController.deviceAddress = "";
		PinpadController.buffer = null;

		Log.d(logTag, ">>>>>>disconnectPos");
		MessageComm.close();
	}

	/**
	 * 检查mpos连接状态
	 *
	 * @return 当前连接状态
	 */
	public static boolean checkConnection() {
		boolean ret = MessageComm.isConnected();

		if (ret) {
			// On serial links this check can also send commands, to fill in the SN data when it is
			// missing.
			if (PinpadController.getConnectInfo() == CommType.SERIAL_PORT) {
				if (TextUtils.isEmpty(PinpadController.deviceAddress) || PinpadController.buffer == null) {
					PinpadController.deviceAddress = getSnHex();
					if (!TextUtils.isEmpty(PinpadController.deviceAddress)) {
						PinpadController.buffer = encryptWithSn(PinpadController.deviceAddress);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * 取消当前pos的处理
	 *
	 */
	public static void cancelComm() {
		Log.d(logTag, ">>>>>>CancelComm");
		MessageComm.cancel(true);
	}

	/**
	 * 获取pos信息<br/>
	 *
	 * @return 由该类管理的response对象
	 */
	public static KeyType2 getPosInfo() {
		CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(32775);
		CommandResponse resp = MessageComm.sendCommand(cmd);

		KeyType2 asyncResponse = new KeyType2();
		asyncResponse.error = resp.getError();
		if (asyncResponse.error == PosConstants.CommError.NOERROR) {
			// The reply holds a 20-character string and then a 16-character one, read in that
			// order.
			asyncResponse.data = resp.readString(20);
			asyncResponse.extra = resp.readString(16);
		}
		return asyncResponse;
	}

	/**
	 * 初始化机器参数<br>
	 * 
	 */
	public static void initPos(Context context, String groupId) {
		CommTestHelper.dumpTlvData(context, groupId);
	}

	/**
	 * 创建swiper 对象<br/>
	 * 
	 * @return 能够读取pos刷卡数据的接口， 不使用定制的显示
	 */
	public static Swiper createDefaultSwiper() {
		return createSwiper(null);
	}

	/**
	 * 创建swiper 对象<br/>
	 * 
	 * @param displayListener
	 *            定制的整个交易过程的用户界面显示， 可以传空值
	 * @return 能够读取pos 刷卡数据的接口
	 */
	public static Swiper createSwiper(DisplayListener displayListener) 
	{
		Swiper aSw = new BaseSwiper(displayListener);
		return aSw;
	}

	/**
	 * 开始交易<br/>
	 * 
	 * @param param
	 *            交易参数
	 * @return 交易结果
	 */
	public static SwipeResult processTransaction(ReadCardParam param) 
	{
		SwipeResult finalResponse = new SwipeResult();

		// The callback stays reachable through currentParam while the command runs, and is cleared
		// once the device answers.
		currentParam = param.getListener();

		// 0金额先进行卡信息获取
		if (param.getAmount() == 0 && param.getFunction() == FunctionType.FUNC_SALE) {
			if (currentParam != null) {
				currentParam.onByteValue((byte) 0x04);
			}
			
			CardType response = queryCardInfoWithTimeout(param.getPinTimeout(), param.getDisplayName());

			finalResponse.error = response.error;

			if (response.error != CommError.NOERROR)
				return finalResponse;
			else {
				if (response.value != 0) {
					finalResponse.status = 0;
					return finalResponse;
				} else {
					param.setAmount(Long.parseLong(response.amount));
				}
			}
		}

		CommandBuilder cmd = new CommandBuilder(32777);
		param.fillCommand(cmd);

		// The timeout covers the read time plus the online time plus a 10-second margin, in ms.
		// With 60 and 30, that is (60 + 30 + 10) * 1000 = 100000 ms.
		int timeout = (HexUtil2.toInt(param.getReadTimeout()) + HexUtil2.toInt(param.getOnlineTimeout()) + 10) * 1000;

		CommandResponse resp = MessageComm.sendCommandTimeout(cmd, timeout);

		finalResponse.error = resp.getError();
		if (finalResponse.error == CommError.NOERROR) {
			finalResponse.parseResponse(resp);
			// The amount is taken from param, so a zero-amount sale reports the amount that came
			// from the device.
			finalResponse.setAmount(param.getAmount());
		}

		currentParam = null;
		return finalResponse;
	}

	/**
	 * 获取上一次交易信息<br/>
	 * 
	 * @return 交易结果
	 */
	public static SwipeResult getLastTransaction() 
	{

		SwipeResult finalResponse = new SwipeResult();

		CommandBuilder cmd = new CommandBuilder(32787);
		CommandResponse resp = MessageComm.sendCommand(cmd);

		finalResponse.error = resp.getError();
		if (finalResponse.error == CommError.NOERROR) {
			finalResponse.parseResponse(resp);
		}

		return finalResponse;

	}

	/**
	 * 搜索蓝牙设备<br/>
	 * 发现了设备之后通过监听接口方法返回
	 *
	 * @param listener
	 *            回调对象
	 */
	@SuppressLint("MissingPermission")
	public static void startDeviceDiscovery(BluetoothDeviceListener listener) {
		// The current link is closed before scanning. Found devices are reported through
		// connectListener.
		disconnectPos();

		connectListener = listener;

		BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
		if (!mAdapter.isEnabled()) {
			mAdapter.enable();
		}

		// Any running discovery is cancelled first, so each call starts a fresh scan.
		mAdapter.cancelDiscovery();

		// Request discover from BluetoothAdapter
		mAdapter.startDiscovery();
	}

	/**
	 * 停止搜索设备<br/>
	 *
	 */
	@SuppressLint("MissingPermission")
	public static void stopDeviceDiscovery() {
		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		connectListener = null;
	}

	public static SnDataResult queryCardInfo(String terminalNo) 
	{
	    com.dorvafen.message.CommandBuilder cmd = new com.dorvafen.message.CommandBuilder(32779);
	    cmd.putString(terminalNo);
	    CommandResponse resp = com.dorvafen.message.MessageComm.sendCommandTimeout(cmd, 3000);
	    
	    SnDataResult asyncResponse = new SnDataResult();
	    asyncResponse.error = resp.getError();
	    if (asyncResponse.error == PosConstants.CommError.NOERROR) {
	        asyncResponse.parseSnData(resp);
	    }
	    return asyncResponse;
	}

	/**
	 * 根据读取的卡片标签数据拼装卡片状态字符串, 读取失败时返回空串
	 */
	public static String buildStatusString() 
	{
	    List tags = new ArrayList<>();
	    tags.add(EmvTag.TAG_CARD_LABEL);
	    tags.add(EmvTag.TAG_AID);
	    tags.add(EmvTag.TAG_CARD_FLAGS);
	    tags.add(EmvTag.TAG_CARD_TYPE);
	    tags.add(EmvTag.TAG_CARD_DATA);
	    tags.add(EmvTag.TAG_CARD_EXTRA);
	    CardMode res = parseInfo(tags);
	    
	    if (res.error == PosConstants.CommError.NOERROR) {
	        byte[] value = res.data;
	        HashMap result = HexUtil2.parseTlv(value, value.length);
	        byte[] arr = HexUtil2.getTagValue(result, EmvTag.TAG_AID);
	        
	        String cardtype = "";
	        byte[] aids = { (byte) 0xa0, 0x00, 0x00, 0x03, 0x33 };
	        // The first five AID bytes decide cardtype: a match gives "00", anything else "01".
	        if (HexUtil2.compareBytes(arr, aids, aids.length) == 0) {
	            cardtype = "00";
	        } else {
	            cardtype = "01";
	        }
	        byte[] cardValue = HexUtil2.getTagValue(result, EmvTag.TAG_CARD_TYPE);
	        String type = HexUtil2.bytesToHex(cardValue);
	        
	        String cardmode = "";
	        // A card type of "00" gives mode 1. Type "40" with bit 0x40 set in the fifth flag byte
	        // gives mode 2. Anything else gives mode 0.
	        if (type.equals("00")) {
	            cardmode = "1";
	        }
	        else {
	            byte[] value1 = HexUtil2.getTagValue(result, EmvTag.TAG_CARD_FLAGS);
	            if (type.equals("40") && (value1[4] & 0x40) != 0) {
	                cardmode = "2";
	            } else {
	                cardmode = "0";
	            }
	        }
	        
	        // Modes 1 and 2 build: "71", cardtype, a two-digit label code, the card data hex, the
	        // extra hex without its first digit, the mode, then "2" for mode 2 or "0" otherwise.
	        if (cardmode.equals("1") || cardmode.equals("2")) {
	            String status = "71";
	            status += cardtype;
	            byte[] card = HexUtil2.getTagValue(result, EmvTag.TAG_CARD_LABEL);
	            String str = new String(card);
	            
	            if (cardmode.equals("1")) {
	                if (str.equals("Z1")) {
	                    status += "11";
	                } else if (str.equals("Z3")) {
	                    status += "13";
	                } else {
	                    status += "00";
	                }
	            } else if (cardmode.equals("2")) {
	                status += "05";
	            } else {
	                status += "00";
	            }
	            byte[] value1 = HexUtil2.getTagValue(result, EmvTag.TAG_CARD_DATA);
	            String card1 = HexUtil2.bytesToHex(value1);
	            status += card1;
	            
	            byte[] value2 = HexUtil2.getTagValue(result, EmvTag.TAG_CARD_EXTRA);
	            // substring(1) drops the first hex digit of the extra value.
	            String card2 = HexUtil2.bytesToHex(value2).substring(1);
	            status += card2;
	            status += cardmode;
	            status += cardmode.equals("2") ? "2" : "0";
	            return status;
	        } else {
	            // Mode 0 builds: "61", cardtype, "00", the card data hex, then the extra hex
	            // without its first digit.
	            String status = "61";
	            status += cardtype;
	            status += "00";
	            byte[] cardvalue1 = HexUtil2.getTagValue(result, EmvTag.TAG_CARD_DATA);
	            String cardvalue11 = HexUtil2.bytesToHex(cardvalue1);
	            status += cardvalue11;
	            byte[] cardvalue2 = HexUtil2.getTagValue(result, EmvTag.TAG_CARD_EXTRA);
	            String cardvalue22 = HexUtil2.bytesToHex(cardvalue2).substring(1);
	            status += cardvalue22;
	            return status;
	        }
	    } else {
	        return "";
	    }
	}

	private static String appendField(String tag, String value) 
	{
	    if (value != null && value.length() > 0) {
	        // The field is the tag, then the value length padded to three characters with "0",
	        // then the value. Length counts chars, not bytes. A null or empty value yields the
	        // bare tag with no length.
	        String des = tag + HexUtil2.padNumber(value.length(), "0", 3, 0);
	        return des + value;
	    }
	    return tag;
	}

	public static String buildTerminalTag(String terminalNo) {
	    SnDataResult response = queryCardInfo(terminalNo);
	    
	    String result = "";
	    result += appendField("01", "03");
	    result += appendField("02", response.snTusn);
	    result += appendField("03", response.snRandom);
	    result += appendField("04", response.snData);
	    
	    // Three spaces pad the version to eight characters.
	    String version = "V1.53" + "   ";
	    result += appendField("05", version);
	    // The whole body is wrapped in an outer A2 field, so its length counts every inner field,
	    // tags included.
	    result = appendField("A2", result);
	    return HexUtil2.bytesToHex(HexUtil2.encodeBytes(result.getBytes()));
	}

}
