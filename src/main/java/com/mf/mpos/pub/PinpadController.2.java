package com.mf.mpos.pub;

import android.util.Log;
import com.mf.mpos.pub.PosConstants.AidOperation;
import com.mf.mpos.pub.PosConstants.CommError;
import com.mf.mpos.pub.PosConstants.ForbidType;
import com.mf.mpos.pub.PosConstants.FullMode;
import com.mf.mpos.pub.PosConstants.FunctionType;
import com.mf.mpos.pub.PosConstants.KeyClass;
import com.mf.mpos.pub.PosConstants.KeyIndex;
import com.mf.mpos.pub.PosConstants.KeyScheme;
import com.mf.mpos.pub.PosConstants.RidOperation;
import com.mf.mpos.pub.PosConstants.YesNo;
import com.mf.mpos.pub.result.CalMacResult;
import com.mf.mpos.pub.result.RawDataResult;
import com.mf.mpos.pub.result.StatusResult;
import com.mf.mpos.pub.result.KeyLoadResult;
import com.mf.mpos.pub.result.SaleResult;
import com.mf.mpos.pub.result.MacKeyResult;
import com.mf.mpos.pub.result.CardMode;
import com.mf.mpos.pub.result.CardDataType;
import com.mf.mpos.pub.result.TerminalInfoResult;
import com.mf.mpos.util.HexUtil2;
import com.dorvafen.message.CommandBuilder;
import com.dorvafen.message.CommandResponse;
import com.dorvafen.message.MessageComm;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * Static helpers that each build one device command from a command code, send it through
 * MessageComm and fill a result object. The field order in every request and response is fixed by
 * the device, so appends and reads must not be reordered.
 */
public class PinpadController {
    private static String logTag = "Controler";
    public static Locale locale = Locale.CHINA;
    /**
     * Selects which branch parseDeviceInfo uses to fill card fields, for every caller in the
     * process.
     */
    public static byte manufacturerId = 0x00;
    static TerminalInfoResult terminalInfoResult = null;
	
	/**
	 * Functional Description: Key download
	 * @param keyIndex :	Key index
	 * @param macMode :		Verification mode
	 * @param data :		Key data
	 * @param ilen :		Data length
	 */
    public static MacKeyResult loadWorkKey(PosConstants.KeyIndex keyIndex,PosConstants.MacMode macMode,byte[] data,int ilen){
    	CommandBuilder cb = new CommandBuilder(0x3A23);
		MacKeyResult result = new MacKeyResult();
		
		int offset = 0;
		
		// Every packet carries all nine key slots at fixed sizes (8,8,4,8,8,4,8,8,4), so with the
		// index and count bytes the payload is always 62 bytes; slots a mode does not supply stay
		// zero-filled.
		int keyNum = 1;
		byte[] pinKey = new byte[8];
		byte[] mag1DesKey = new byte[8];
		byte[] mag1MacKey = new byte[4];
		byte[] mag2DesKey = new byte[8];
		byte[] mag2MacKey = new byte[8];
		byte[] mag2DownMacKey = new byte[4];
		byte[] mag3DesKey = new byte[8];
		byte[] mag3MacKey = new byte[8];
		byte[] mag3DownMacKey = new byte[4];
		
		/** 磁道密钥顺序 
		 * PIN密钥；
		 * 第一磁道工作密钥；
		 * 磁道1的MAC 密钥；
		 * 第二磁道工作密钥；
		 * 磁道2的MAC 密钥；
		 * 磁道2下载密钥的MAC；
		 * 第三磁道工作密钥；
		 * 磁道3的MAC 密钥；
		 * 磁道3下载密钥的MAC；*/
		
		switch(macMode){		
		// Input is 24 bytes: PIN key 8, track 1 MAC 4, track 2 work key 8, track 2 download MAC 4.
		case SIGNALE :			//单条磁道
			if(ilen != 8*3){
				result.commResult = CommError.PARAMSERR;
				return result;
			}
			keyNum = 1;
			offset = 0;
			HexUtil2.copyBytes(pinKey, 0, data, offset, 8);			//PIN密钥
			offset+=8;
			
			//不需要的置为全 00 
			mag1DesKey = new byte[8];								//第一磁道工作密钥
			HexUtil2.copyBytes(mag1MacKey, 0, data, offset, 4);		//磁道1的MAC 密钥（4 字节）
			offset+=4;
			HexUtil2.copyBytes(mag2DesKey, 0, data, offset, 8);		//第二磁道工作密钥
			offset+=8;
			mag2MacKey = new byte[8];							//磁道2的MAC 密钥（8字节）
			HexUtil2.copyBytes(mag2DownMacKey, 0, data, offset, 4);	//磁道2下载密钥的MAC（4 字节）
			mag3DesKey = new byte[8];							//第三磁道工作密钥
			mag3MacKey = new byte[8];							//磁道3的MAC 密钥（8字节）
			mag3DownMacKey = new byte[4];						//磁道3下载密钥的MAC（4 字节）
			break;
		
		// Input is 36 bytes: the SIGNALE layout followed by track 3 work key 8 and track 3
		// download MAC 4.
		case SIGNALEMAG:		 //单条磁道
			if(ilen != 4*9){
				result.commResult = CommError.PARAMSERR;
				return result;
			}
			keyNum = 1;
			offset = 0;
			HexUtil2.copyBytes(pinKey, 0, data, offset, 8);			//PIN密钥
			offset+=8;
			//不需要的置为全 00 
			mag1DesKey = new byte[8];							//第一磁道工作密钥
			HexUtil2.copyBytes(mag1MacKey, 0, data, offset, 4);		//磁道1的MAC 密钥（4 字节）
			offset+=4;
			HexUtil2.copyBytes(mag2DesKey, 0, data, offset, 8);		//第二磁道工作密钥
			offset+=8;
			mag2MacKey = new byte[8];							//磁道2的MAC 密钥（8字节）
			HexUtil2.copyBytes(mag2DownMacKey, 0, data, offset, 4);	//磁道2下载密钥的MAC（4 字节）
			offset+=4;
			HexUtil2.copyBytes(mag3DesKey, 0, data, offset, 8);		//第三磁道工作密钥
			offset+=8;
			mag3MacKey = new byte[8];							//磁道3的MAC 密钥（8字节）
			HexUtil2.copyBytes(mag3DownMacKey, 0, data, offset, 4);	//磁道3下载密钥的MAC（4 字节）
			break;
		
		// Input is 60 bytes: all nine slots in order, 8+8+4+8+8+4+8+8+4.
		case DOUBLEMAG : //双条磁道
			if(ilen != 8*6+4*3){
				result.commResult = CommError.PARAMSERR;
				return result;
			}
			keyNum = 2;
			offset = 0;
			HexUtil2.copyBytes(pinKey, 0, data, offset, 8);			//PIN密钥
			offset+=8;
			HexUtil2.copyBytes(mag1DesKey, 0, data, offset, 8);		//第一磁道工作密钥
			offset+=8;
			HexUtil2.copyBytes(mag1MacKey, 0, data, offset, 4);		//磁道1的MAC 密钥（4 字节）
			offset+=4;
			HexUtil2.copyBytes(mag2DesKey, 0, data, offset, 8);		//第二磁道工作密钥
			offset+=8;
			HexUtil2.copyBytes(mag2MacKey, 0, data, offset, 8);		//磁道2的MAC 密钥（8字节）
			offset+=8;
			HexUtil2.copyBytes(mag2DownMacKey, 0, data, offset, 4);	//磁道2下载密钥的MAC（4 字节）
			offset+=4;
			HexUtil2.copyBytes(mag3DesKey, 0, data, offset, 8);	 	//第三磁道工作密钥
			offset+=8;
			HexUtil2.copyBytes(mag3MacKey, 0, data, offset, 8);	 	//磁道3的MAC 密钥（8字节）
			offset+=8;
			HexUtil2.copyBytes(mag3DownMacKey, 0, data, offset, 4);	//磁道3下载密钥的MAC（4 字节）
			break;
		// Input is 40 bytes: the first six slots, 8+8+4+8+8+4; track 3 slots stay zero.
		case DOUBLE:   //双条磁道
			if(ilen != 4*10){
				result.commResult = CommError.PARAMSERR;
				return result;
			}
			keyNum = 2;
			offset = 0;
			HexUtil2.copyBytes(pinKey, 0, data, offset, 8);			//PIN密钥
			offset+=8;
			HexUtil2.copyBytes(mag1DesKey, 0, data, offset, 8);		//第一磁道工作密钥
			offset+=8;
			HexUtil2.copyBytes(mag1MacKey, 0, data, offset, 4);		//磁道1的MAC 密钥（4 字节）
			offset+=4;
			HexUtil2.copyBytes(mag2DesKey, 0, data, offset, 8);		//第二磁道工作密钥
			offset+=8;
			HexUtil2.copyBytes(mag2MacKey, 0, data, offset, 8);		//磁道2的MAC 密钥（8字节）
			offset+=8;
			HexUtil2.copyBytes(mag2DownMacKey, 0, data, offset, 4);	//磁道2下载密钥的MAC（4 字节）
			//不需要的置为全 00 
			mag3DesKey = new byte[8];							//第三磁道工作密钥
			mag3MacKey = new byte[8];							//磁道3的MAC 密钥（8字节）
			mag3DownMacKey = new byte[4];						//磁道3下载密钥的MAC（4 字节）
			break;
		}
		
		cb.appendByte((byte)keyIndex.toByte());										//密钥索引
		cb.appendByte((byte)keyNum);												//密钥数量（默认为 1）
		cb.appendBytes(pinKey);														//PIN 密钥（8 字节）
		cb.appendBytes(mag1DesKey);													//第一磁道工作密钥
		cb.appendBytes(mag1MacKey);													//磁道1的MAC 密钥（4 字节）
		cb.appendBytes(mag2DesKey);													//第二磁道工作密钥
		cb.appendBytes(mag2MacKey);													//磁道2的MAC 密钥（8字节）
		cb.appendBytes(mag2DownMacKey);												//磁道2下载密钥的MAC（4 字节）
		cb.appendBytes(mag3DesKey);													//第三磁道工作密钥
		cb.appendBytes(mag3MacKey);													//磁道3的MAC 密钥（8字节）
		cb.appendBytes(mag3DownMacKey);												//磁道3下载密钥的MAC（4 字节）			
		
		//与设备通信
		CommandResponse cm = MessageComm.send(cb);
		result.commResult = cm.getError();
		if (result.commResult == CommError.NOERROR) {								//设置返回码
			// success is true only when the first response byte is 0 and the exchange had no
			// communication error.
			result.success = cm.readByte()==0?true:false;								//解析返回值success	
		}
		
		Log.d(logTag, "LoadWorkKey Result:"+result.success);
		return result;
	}
    
    
    public static KeyLoadResult sendCryptoCommand(KeyClass keyClass, KeyIndex keyIndex,
			KeyScheme keyScheme, byte[] sourceKeyFlag, byte[] cipherKey, byte[] data) {
		CommandBuilder command = new CommandBuilder(0x3A25);
		
		command.appendByte((byte) keyClass.toByte());								//密钥属性
		
		command.appendByte((byte)keyIndex.toByte());									//密钥索引
		
		command.appendByte((byte)keyScheme.toByte());								//密钥方案
		
		command.appendBytes(sourceKeyFlag);

		command.appendBytes(cipherKey);
		
		CommandResponse response = MessageComm.send(command);
		KeyLoadResult keyLoadResult = new KeyLoadResult();
		// The status byte is read before the 4-byte check value; the response is consumed in that
		// order.
		if ((keyLoadResult.commResult = response .getError()) == CommError.NOERROR) {
			keyLoadResult.success = response.readByte() == 0 ? true : false;
			keyLoadResult.checkValue = response.readBytes(4);
		} 	
		return keyLoadResult;
	}
	
	/**
	 * Function Description: key download with module and exponent data (10 s timeout)
	 * 
	 * @param keyIndex
	 *            : Key index
	 * @param mode
	 *            : Modulus type
	 * @param key
	 *            : Key distinction
	 * @param pucModuleLen
	 *            : Module length data
	 * @param pucExponentLen
	 *            : Exponent length data
	 * @param pucData
	 *            : Key data
	 */
    public static MacKeyResult loadKey(PosConstants.KeyIndex keyIndex,PosConstants.MacMode mode, byte key, byte[] pucModuleLen,byte[] pucExponentLen,byte[] pucData){
    	CommandBuilder cb = new CommandBuilder(0x3A26);
		MacKeyResult result = new MacKeyResult();
		
		//索引和类型赋值
		cb.appendByte((byte)keyIndex.toByte());									//密钥索引
		cb.appendByte((byte)mode.toByte());										//模量类型 
		cb.appendByte((byte)key);												//密钥区分
		
		//相关参数数据赋值
		cb.appendBytes(pucModuleLen);
		cb.appendBytes(pucExponentLen);
		cb.appendBytes(pucData);
		
		//与设备进行通信获取结果
		CommandResponse cr = MessageComm.sendWithTimeout(cb, 10000);
		result.commResult = cr.getError();
		if(result.commResult == CommError.NOERROR){
			result.success = cr.readByte()==0?true:false;
		}
		return result;
	}
    
    /* 0x3A24 */
    public static StatusResult queryStatus(KeyIndex keySlot) {
    	
    	CommandResponse response = null;
    	CommandBuilder command = new CommandBuilder(0x3A24);

    	command.appendByte((byte) keySlot.toByte());

    	response = MessageComm.send(command);
    	StatusResult queryStatus = new StatusResult();
		if ((queryStatus.commResult = response.getError()) == CommError.NOERROR) {
			queryStatus.success = response.readByte() == 0 ? true : false;
		}
		return queryStatus;
	}
    
    
    
    /** 0x1C01: 下传数据，返回设备应答数据 */
	public static RawDataResult transmitData(RidOperation ridOperation, byte[] data) {
		
		CommandBuilder command = new CommandBuilder(0x1C01);
		command.appendByte(ridOperation.toByte());
		
		command.appendData(data);
		
		CommandResponse commandResponse = MessageComm.send(command);
		RawDataResult transmitResult = new RawDataResult();
		if ((transmitResult.commResult = commandResponse.getError()) == CommError.NOERROR) {
			byte[] getData = commandResponse.readData();
			transmitResult.data = getData;
			// A null data block is reported as length 0, so callers can use length without a null
			// check.
			if(getData!=null){
				transmitResult.length = getData.length;	
			}else{
				transmitResult.length = 0;
			}
		} 
		return transmitResult;
	}
	
	/** 0x1C02: 下传数据，返回设备应答数据 */
	public static CalMacResult transmitDataAlt(AidOperation aidOperation, byte[] data) {
		
		CommandBuilder command = new CommandBuilder(0x1C02);
		
		command.appendByte((byte)aidOperation.toByte());
		command.appendData(data);
		
		CommandResponse commandResponse = MessageComm.send(command);
		CalMacResult calMacResult = new CalMacResult();
		if ((calMacResult.commResult = commandResponse.getError()) == CommError.NOERROR) {  //设置返回码

			byte[] getData = commandResponse.readData();
			calMacResult.data = getData;
			// A null data block is reported as length 0.
			if(getData!=null){
				calMacResult.length = getData.length;	
			}else{
				calMacResult.length = 0;
			}

		} 
		return calMacResult;
	}
    
    /* command 0x1C05 */
    public static SaleResult startTransaction(long amountLong, long cashBackLong,
    		FunctionType transType, ForbidType forbidType, FullMode fullMode, YesNo enableCheckCard) {
    	
    	CommandBuilder cb = new CommandBuilder(0x1C05);
    	String amount = String.valueOf(amountLong);
    	String cashBack = String.valueOf(cashBackLong);
    	
    	if (fullMode.equals(FullMode.FULL)) {
    		
    		byte[] sendBytes = new byte[256];
    		int index = 0;
    		
        	// The amount is left-padded to 12 digits and packed two digits per byte into 6 bytes.
        	// Example: 1050 becomes "000000001050", sent as 00 00 00 00 10 50.
        	byte[] amountByteByte = HexUtil2.toBcd(HexUtil2.padLeft(amount, "0", 12, 0),0,12,0);
        	index += HexUtil2.appendTlv(sendBytes, index, ByteConstants.constantBytes86,  ByteConstants.constantBytes86.length, amountByteByte, amountByteByte.length);
        	
        	// Cashback uses the same 12-digit, 6-byte BCD encoding as the amount.
        	byte[] cashBackByte = HexUtil2.toBcd(HexUtil2.padLeft(cashBack, "0", 12, 0),0,12,0);
        	
        	index += HexUtil2.appendTlv(sendBytes, index, ByteConstants.constantBytes88,  ByteConstants.constantBytes88.length, cashBackByte, cashBackByte.length);

        	byte transTypeByte =  StatusMapper.toCode(transType);
        	byte[] transTypeBytes = new byte[1];
        	transTypeBytes[0] = transTypeByte;
        	index += HexUtil2.appendTlv(sendBytes, index, ByteConstants.constantBytes120,  ByteConstants.constantBytes120.length, transTypeBytes, 1);
        	
        	// Only the first index bytes of the 256-byte buffer are sent, so the three TLVs must
        	// fit within 256 bytes.
        	cb.appendDataOfLength(sendBytes, index);
			
		}else {
			// Outside FULL mode an empty string takes the place of the TLV block, ahead of the
			// same three trailing bytes.
			cb.appendString("");
		}
    	
    	cb.appendByte((byte)forbidType.toByte());
    	cb.appendByte((byte)fullMode.toByte());
    	cb.appendByte((byte)enableCheckCard.toByte());
    	// Every call is delayed 300 ms before the command goes out.
    	HexUtil2.sleep(300);

    	// Waits up to 100 s for the device's reply.
    	CommandResponse response = MessageComm.transceive(cb, 100*1000,1);
		SaleResult saleResult = new SaleResult();
		if ((saleResult.commResult = response.getError()) == CommError.NOERROR) {
			saleResult.status = StatusMapper.toStatus(response.readByte());
			// iccFlag is true only when the second response byte is exactly 1.
			saleResult.iccFlag = response.readByte() == 1 ? true : false;
		} 
		return saleResult;
	}
    
    /*-------------解析 TAG----------*/
	public static CardMode parseInfo(List<byte[]> inFieldDataIo) {
		return parseDeviceInfo(inFieldDataIo, false);
	}
	
	/** 字段为空时，从磁道数据中分隔符（D 或 =）之后取 4 位 */
	public static String extractValue(String fieldValue, String f5Value) {
	    // A non-empty fieldValue is returned unchanged; a null or empty f5Value leaves fieldValue
	    // as passed.
	    if ((fieldValue == null || fieldValue.length() == 0) && f5Value != null && f5Value.length() > 0) {

	        // 'D' is searched first; '=' is used only when no 'D' occurs anywhere in the string.
	        int tempA = f5Value.indexOf("D");
	        if (tempA == -1){
	            tempA = f5Value.indexOf("=");
	        }

	        if (tempA != -1){
	        	// Throws StringIndexOutOfBoundsException when fewer than four characters follow
	        	// the separator. Example: "123D4567xyz" gives "4567".
	        	fieldValue = f5Value.substring(tempA + 1, tempA + 5);
	        }
	    }
	    return fieldValue;
	}
    
    public static CardMode parseDeviceInfo(List<byte[]> inFieldDataIo, boolean shouldDecrypt) {
		
		// Fragments are joined in list order into one buffer sent as a single 0x1C04 payload; a
		// null element throws NullPointerException.
		int totalSize = 0;
		for (byte[] data: inFieldDataIo) {
			totalSize += data.length;
		}
		
		byte[] primitiveData = new byte[totalSize];
		totalSize = 0;
		for (byte[] data: inFieldDataIo) {
			System.arraycopy(data, 0, primitiveData, totalSize, data.length);
			totalSize += data.length;
		}
		
		CommandBuilder cb = new CommandBuilder(0x1C04);
		byte[] bytes = primitiveData;
    	cb.appendData(bytes);
		// Waits up to 5 s for the device's reply.
		CommandResponse commandResponse = MessageComm.transceive(cb,5000,3);
		CardMode cardMode = new CardMode();
		if ((cardMode.commResult = commandResponse.getError()) ==  CommError.NOERROR) {
			byte[] encryptData = commandResponse.readData();
			cardMode.data = encryptData;
			cardMode.dataLength = commandResponse.getDataLength();
			// The eight bytes after the data block must be read after readData, since the response
			// is consumed in order.
			cardMode.extraData = commandResponse.readBytes(0x08);
			
			if(shouldDecrypt){
				// For these manufacturer ids the card fields are fetched as tags through a second
				// 0x1C04 exchange; parseInfo passes false, so that nested call never recurses
				// further.
				if (manufacturerId == 00 || manufacturerId == 0x03 || manufacturerId == 0x13) {
					List<byte[]> icData = new ArrayList<byte[]>();
					icData.add(ByteConstants.constantBytes13);
					icData.add(ByteConstants.constantBytes12);
					icData.add(ByteConstants.constantBytes72);
					icData.add(ByteConstants.constantBytes6);
					
					CardMode icinfo = parseInfo(icData);
					// The nested call's error replaces the outer result's commResult, so a failed
					// tag request reports failure even though the first exchange succeeded.
					if ((cardMode.commResult = icinfo.commResult) == CommError.NOERROR) {
						
						try {
							Vector<HexBuffer> parseTlvList = new Vector<HexBuffer>();
							
							HexUtil2.parseTlv(parseTlvList, icinfo.data, icinfo.dataLength);

							HexBuffer tlv;
							for (HexBuffer element: parseTlvList) {
								tlv = element;
								
								if (tlv.hasTag(ByteConstants.constantBytes13)) {
									cardMode.cardNumber = tlv.getValue();
								}
								else if (tlv.hasTag(ByteConstants.constantBytes12)) {
									cardMode.cardSequence = tlv.getValue();
								}
								else if (tlv.hasTag(ByteConstants.constantBytes6)) {
									cardMode.expiryDate = tlv.getValue();
								}
								else if (tlv.hasTag(ByteConstants.constantBytes72)) {
									cardMode.track2 = tlv.getValue();
								}
							}
						}
						catch (Exception ex) {
							Log.v(logTag,"parse  icinfo.tlvData error   s_nManufacturerID = " + manufacturerId);
						}
						// Runs even after a parse failure, deriving the expiry date from track 2
						// when no expiry tag was found.
						cardMode.expiryDate = extractValue(cardMode.expiryDate, cardMode.track2);
						
					}
				} else {
					CardDataType icinfo = readDeviceInfo();
					if ((cardMode.commResult = icinfo.commResult) == CommError.NOERROR) {
						
						// Each BCD byte holds two digits, hence length*2 characters per field.
						cardMode.cardNumber = HexUtil2.bcdToString(icinfo.cardNumber, icinfo.cardNumber.length*2, 0, true);
						cardMode.cardSequence = HexUtil2.bcdToString(icinfo.cardSequence, icinfo.cardSequence.length*2, 0, true);
						cardMode.track2 = HexUtil2.trackToString(icinfo.track2, icinfo.track2.length*2, 0);
						cardMode.expiryDate = HexUtil2.bcdToString(icinfo.expiryDate, icinfo.expiryDate.length*2, 0, true);
						
					}
					
				}
			}
			
			
			
		}
		return cardMode;
	}
    public static CardMode queryDeviceInfo(FunctionType inFunctionType) {
		return queryTagSet(inFunctionType, false);
	}
}
