/*
 * Finishes the asynchronous bind that ScannerImpl.init starts. On connection it registers a
 * DeathWatcher on the binder, stores the AIDL proxy in the scanner, sends the scan options as a
 * Bundle and reports onInit(0). On disconnection it clears the proxy, reports onInit(-1) and drops
 * the callback. It depends on init having set the scanner's params before the bind.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.common.Logger2;

class ServiceBinder implements ServiceConnection {

    final ScannerImpl mScanner;

    ServiceBinder(ScannerImpl scanner) {
        this.mScanner = scanner;
    }

    //与service连接成功的时候触发
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger2.info("onServiceConnected");
        // linkToDeath throws RemoteException if the binder is already dead; the proxy is then
        // never stored and no onInit is sent.
        try {
            //添加binder死亡监听器
            service.linkToDeath(new DeathWatcher(this), 0);

            //绑定成功后，就直接在binder成功的回调方法中直接掉用外部接口的初始化并设置监听回调接口
            mScanner.cameraDecodeService = com.dorvovan.cameradecode.aidl.ICameraDecode.Stub.asInterface(service);
            Bundle b = mScanner.params.getExtras()==null?new Bundle():mScanner.params.getExtras();
            if (mScanner.params.getExtras()==null)
            {
                Logger2.info("Scanner not custom");
            }else {
                Logger2.info("Scanner custom");
            }
                // These literals match ScannerImpl's KEY_ constants, and the inversion of
                // getAutoRestart matches too, so both configure paths send the same Bundle.
                b.putBoolean("is_use_front_ccd",mScanner.params.getPreferFront());
                b.putBoolean("is_bluk_mode",mScanner.params.getMultiScan());
                b.putInt("interval",mScanner.params.getRepeatDelay());
                b.putBoolean("is_auto_focus",mScanner.params.getAutoFocus());
                b.putBoolean("isNoDsp",!mScanner.params.getAutoRestart());
            mScanner.cameraDecodeService.configure(b);
            // onInit(0) fires only if configure succeeded. A RemoteException skips onInit, and so
            // does a rebind after the service died, whose callback was dropped.
            if (mScanner.callback != null) {
                mScanner.callback.onInit(0);
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    //与service断开的时候触发
    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger2.info("onServiceDisconnected");
        mScanner.cameraDecodeService = null;
        // After onInit(-1) the callback is dropped, so this init gets no further reports.
        mScanner.callback.onInit(-1);
        mScanner.callback = null;
    }


}
