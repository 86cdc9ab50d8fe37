/*
 * Serves a scan API two ways: through a bound remote camera-decode service reached over AIDL, and
 * by decoding raw frames locally with a cached Decoder. init stores the options and callback. If
 * the service is already bound, init configures it directly; otherwise it starts a bind, and
 * ServiceBinder finishes the configuration and reports onInit. ServiceBinder and DeathWatcher
 * clear cameraDecodeService when the remote side goes away. configureListener starts a remote scan
 * only while that reference is set, and release stops the scan and unbinds. decodeWithFormats
 * reuses one Decoder while the frame size stays the same, and stop throws it away.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import codec.HexConverter;
import com.dorvovan.common.Logger2;

import java.util.HashSet;
import java.util.Set;

class ScannerImpl implements ScanEngine
{
    /**
     * Bundle keys for the service's configure call. ServiceBinder.onServiceConnected writes the
     * same strings as literals, so any rename here must be made there too.
     */
    private final static String KEY_USE_FRONT_CCD = "is_use_front_ccd";
    private final static String KEY_BULK_MODE = "is_bluk_mode";
    private final static String KEY_INTERVAL = "interval";
    private final static String KEY_AUTO_FOCUS = "is_auto_focus";
    private final static String KEY_NO_DSP = "isNoDsp";


    /**
     * Status codes returned by the remote service's startScan and result callbacks; mapErrorCode
     * turns them into the values handed to callers.
     */
    private final static int RESULT_OK = 0;
    private final static int RESULT_ERROR = -1;
    private final static int RESULT_INVALID_PARAM = -2;
    private final static int RESULT_BUSY = -3;
    private final static int RESULT_NOT_READY = -4;
    private final static int RESULT_UNSUPPORTED = -5;

    /**
     * Holds the decoder and the frame size and types it was built for, across decodeWithFormats
     * calls; stop resets it.
     */
    private final DecodeCache cache;

    /**
     * Set by init; ServiceBinder reports onInit through it after binding and clears it on
     * disconnect.
     */
    ScanCallback callback;


    /**
     * Read here and by ServiceBinder.onServiceConnected, so init sets it before calling
     * bindService.
     */
    ScanOptions params;
    /**
     * 解码服务的Binder代理
     */
    com.dorvovan.cameradecode.aidl.ICameraDecode cameraDecodeService;
    /**
     * The same connection object is passed to bindService and unbindService; Android unbinds only
     * a connection that was previously bound.
     */
    private ServiceConnection serviceConnection = new ServiceBinder(this);
    private Context context;





    ScannerImpl(Context context)
    {
        Logger2.info("ScannerImpl");
        // Stores the application context, so bind and unbind both run against the same context
        // whatever context the caller passed in.
        this.context = context.getApplicationContext();
        cache = new DecodeCache();
    }

    /**
     * Not-ready and any unlisted code both become -1, unsupported becomes -2001, and OK,
     * invalid-param and busy keep their values. For example, RESULT_ERROR (-1) falls to the
     * default and stays -1.
     */
    private int mapErrorCode(int code)
    {
        switch (code) {
            case RESULT_NOT_READY:
                return -1;

            case RESULT_INVALID_PARAM:
                return -2;

            case RESULT_BUSY:
                return -3;

            case RESULT_UNSUPPORTED:
                return -2001;

            case RESULT_OK:
                return 0;

            default:
                return -1;
        }
    }


    @Override
    public void init(ScanOptions params, ScanCallback callback)
    {
        // With a null argument, init returns without calling onInit, so the caller gets no report
        // at all.
        if (params == null || callback == null)
        {
            return;
        }

        try
        {
            Logger2.info("initScanner");
            this.params = params;
            this.callback = callback;

            // Reads the field once, so the null check and the calls below use one reference even
            // if binderDied clears the field on another thread meanwhile.
            com.dorvovan.cameradecode.aidl.ICameraDecode service = cameraDecodeService;
            if (service != null)
            {
                //直接调用aidl的方法，设置切换相机和扫描间隔
                    Bundle b = this.params.getExtras()==null?new Bundle():this.params.getExtras();
                    // Option values overwrite any same-named entries in the extras bundle;
                    // KEY_NO_DSP gets the inverse of getAutoRestart.
                    b.putBoolean(KEY_USE_FRONT_CCD,this.params.getPreferFront());
                    b.putBoolean(KEY_BULK_MODE,this.params.getMultiScan());
                    b.putInt(KEY_INTERVAL,this.params.getRepeatDelay());
                    b.putBoolean(KEY_AUTO_FOCUS,this.params.getAutoFocus());
                    b.putBoolean(KEY_NO_DSP,!this.params.getAutoRestart());
                    service.configure(b);

                // On this path success is reported before init returns. On the bind path, onInit
                // comes later from ServiceBinder.onServiceConnected.
                callback.onInit(0);
                return;
            }

            Logger2.debug("mCameraDecode == null");
            if (context == null)
            {
                Logger2.debug("mContext == null");
                this.callback = null;
                callback.onInit(-1);
                return;
            }

            Logger2.debug("bindService");
            // Names the service by both action and package. The connection is made asynchronously,
            // so init returns before any onInit for this path.
            Intent intent = new Intent();
            intent.setAction("com.dorvovan.cameradecode.service");
            intent.setPackage("com.dorvovan.cameradecode.service");
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (RemoteException e)
        {
            // A RemoteException here is reported as onInit(-1).
            e.printStackTrace();
            callback.onInit(-1);
        }

    }

    /**
     * Returns -2 for a negative mode or a null listener without calling the listener. With no
     * bound service it calls onResult(-1, null) and returns -1. Otherwise it returns the mapped
     * startScan code, and scan results arrive later through the stub below.
     */
    @Override
    public int configureListener(int decodeMode, final ScanCallback listener)
    {
        try
        {
            Logger2.debug("startScan");
            if (decodeMode < 0 || listener == null)
            {
            	return -2;
            }

            if (cameraDecodeService == null) {
                listener.onResult(-1, null);
                return -1;
            }

            
            // 解码回调
            com.dorvovan.cameradecode.aidl.ICameraDecodeCallback.Stub callback = new com.dorvovan.cameradecode.aidl.ICameraDecodeCallback.Stub()
            {
                @Override
                public void onResult(int retCode, String retData)
                {
                    Logger2.debug("startScan callback retCode:{}", retCode, retData);
                    // String results are forwarded with only the status code mapped.
                    listener.onResult(mapErrorCode(retCode), retData);
                }

                @Override
                public void onTypedResult(int retCode, String type, String value) throws RemoteException
                {
                    // Typed results are only logged and never reach the listener.
                    Logger2.debug("startScan callback02 retCode:{} type:{} value:{}", retCode, type, value);
                }

                @Override
                public void onBytesResult(int retCode, String type, byte[] valueCodes) throws RemoteException
                {
                    Logger2.debug("startScan callback03 retCode:{} type:{} value:{}", retCode, type, HexConverter.toHexString(valueCodes));
                    // Byte results are turned into text with HexConverter before forwarding, so
                    // the listener receives a String on both paths.
                    listener.onResult(mapErrorCode(retCode), HexConverter.toHexString(valueCodes));
                }
            };

            int retCode = cameraDecodeService.startScan(decodeMode, callback);
            return mapErrorCode(retCode);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }

        // Reached only after a RemoteException; the caller gets -1 and the listener is not called.
        return -1;
    }



    @Override
    public void release()
    {
        Logger2.info("stopScan");
        try
        {
            // stopScan runs only while the service reference is set. unbindService runs in
            // every case.
            if (cameraDecodeService != null)
            {
                Logger2.info("mCameraDecode");
                cameraDecodeService.stopScan();
            }
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
        // Clearing the reference before unbinding makes later configureListener calls return -1
        // until a new init binds again.
        cameraDecodeService = null;
        if (context != null)
        {
            Logger2.info("unbindService");
            try
            {
                context.unbindService(serviceConnection);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String decode(byte[] data, int width, int height)
    {
        // A new set of 14 types is built on each call. Because a set equal to the cached one
        // changes nothing, repeated decode calls keep the same configuration. INT25 is not in this
        // set, and ZbarDecoder's switch has no case for DATAMATRIX or COMPOSITE.
        final Set<BarcodeType> supportedTypes = new HashSet<>(64);
        supportedTypes.add(BarcodeType.CODABAR);
        supportedTypes.add(BarcodeType.CODE39);
        supportedTypes.add(BarcodeType.CODE93);
        supportedTypes.add(BarcodeType.CODE128);
        supportedTypes.add(BarcodeType.PDF417);
        supportedTypes.add(BarcodeType.QR);
        supportedTypes.add(BarcodeType.DATAMATRIX);
        supportedTypes.add(BarcodeType.RSS);
        supportedTypes.add(BarcodeType.EAN8);
        supportedTypes.add(BarcodeType.UPCE0);
        supportedTypes.add(BarcodeType.UPCE1);
        supportedTypes.add(BarcodeType.UPCA);
        supportedTypes.add(BarcodeType.EAN13);
        supportedTypes.add(BarcodeType.COMPOSITE);
        return decodeWithFormats(supportedTypes, data, width, height);
    }

    @Override
    public String decodeWithFormats(Set<BarcodeType> allowedTypes, byte[] data,int width, int height) {
        // Null data or a negative size returns null. A size of zero is allowed through.
        if(data == null || width < 0 || height < 0){
            return null;
        }
        // The decoder is rebuilt only when the frame size changes or no decoder exists. A new
        // allowedTypes at the same size is ignored: two 640x480 frames with different sets both
        // use the first set's configuration.
        if(width != cache.width || height != cache.height || cache.decoder == null){
            cache.width = width;
            cache.height = height;
            if(cache.decoder != null){
                cache.decoder.close();
            }
            cache.decoder = DecoderFactory.create(width,height);
            // A null argument keeps the previous set, which is null after stop. The two
            // containsAll checks test set equality, and an unequal set replaces the cached one.
            // Any non-null argument is kept by reference, so stop later clears that caller's set.
            if(allowedTypes != null){
                if(cache.allowedTypes == null)
                    cache.allowedTypes = allowedTypes;
                if(!cache.allowedTypes.containsAll(allowedTypes)
                        || !allowedTypes.containsAll(cache.allowedTypes))
                    cache.allowedTypes = allowedTypes;
            }
            cache.decoder.configure(cache.allowedTypes);
        }

        // The decoder returns text or null; an empty string is treated like null below.
        final String result = cache.decoder.decode(data, width, height);
        Logger2.debug("解码结果 {}", result);
        if(TextUtils.isEmpty(result))
        {
            return null;
        } else {
            // The "resultBytes" extra defaults to false, including when params or its extras are
            // null. False converts the decoder's hex text back to bytes and builds a String with
            // the platform default charset; true returns the hex text unchanged.
            boolean isResultBytes = false;
            if (null != params && null != params.getExtras()) {
                isResultBytes = params.getExtras().getBoolean("resultBytes", false);
            }
            Logger2.debug("isResultBytes:{}", isResultBytes);
            if (!isResultBytes) {
                byte[] resultBytes = HexConverter.hexToBytes(result);
                return new String(resultBytes);
            }
            else
            {
                return result;
            }
        }
    }

    @Override
    public void stop()
    {
        Logger2.debug("关闭解码器");
        // Zero sizes and a null decoder make the next decodeWithFormats build and configure a
        // fresh decoder.
        if(cache.allowedTypes != null){
            cache.allowedTypes.clear();
            cache.allowedTypes = null;
        }
        if(cache.decoder != null){
            cache.decoder.close();
            cache.decoder = null;
        }
        cache.height = cache.width = 0;
    }
    
    /**
     * Width and height start at 0 and decoder at null, so the first decodeWithFormats always
     * builds a decoder.
     */
    class DecodeCache{
        Decoder decoder;
        Set<BarcodeType> allowedTypes;
        int width;
        int height;
    }



}
