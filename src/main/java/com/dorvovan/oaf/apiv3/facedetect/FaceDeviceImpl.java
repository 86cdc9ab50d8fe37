/*
 * Adapts a remote face service, reached through an explicit Intent, to FaceDevice. init either
 * binds the service, after which FaceServiceConnection links a death recipient and calls
 * initModel, or calls initModel on the existing binder. detect starts recognition with a per-call
 * callback. Every status is passed through convertErrorCode before callers see it. release frees
 * the model and unbinds; remoteService, callback, params and bound are shared by these methods and
 * by the connection callbacks.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.common.Logger2;
import com.dorvovan.face.FaceInitCallback;
import com.dorvovan.face.FaceRecognizeCallback;
import com.dorvovan.face.RemoteFaceService;
import com.dorvovan.face.entity.FaceResult;

public class FaceDeviceImpl implements FaceDevice {

	private static final int CODE_SUCCESS = 0;
	private static final int CODE_FAILURE = -1;
	private static final int CODE_CANCELLED = -2;
	private static final int CODE_TIMEOUT = -3;

	private static final int CODE_BUSY = -4; //图像模组繁忙
	private static final int CODE_NO_DEVICE = -5; //无图像模组驱动
	private static final int CODE_NO_PERMISSION = -6; //无权限
	private static final int CODE_NOT_INITIALIZED = -7; //未初始化
	private static final int CODE_INVALID_PARAM = -8; //无效参数

	Context context;

	Bundle params;

	public FaceDeviceImpl(Context context) {
		Logger2.info("FaceDeviceImpl");
		this.context = context.getApplicationContext();
	}

	/**
	 * Codes 0, -1 and -2 pass through unchanged, -3 (timeout) becomes -3999, -5 (no device)
	 * becomes -3, and any unlisted code becomes -1.
	 */
	private int convertErrorCode(int code) {
		switch (code) {
			case CODE_FAILURE:
				return -1;
			case CODE_SUCCESS:
				return 0;
			case CODE_CANCELLED:
				return -2;
			case CODE_TIMEOUT:
				return -3999;
			case CODE_NO_DEVICE:
				return -3;
			case CODE_BUSY:
				return -3001;
			case CODE_NO_PERMISSION:
				return -3002;
			case CODE_NOT_INITIALIZED:
				return -3003;
			case CODE_INVALID_PARAM:
				return -3004;
			default:
				return -1;//未知其他错误
		}
	}

	RemoteFaceService remoteService;
	FaceDetectCallback callback;
	ServiceConnection connection = new FaceServiceConnection(this);

	boolean bound;

	static class FaceServiceConnection implements ServiceConnection {
		final FaceDeviceImpl outer;

		FaceServiceConnection(FaceDeviceImpl outer) {
			this.outer = outer;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			FaceDeathRecipient faceDeathRecipient = new FaceDeathRecipient(this);
			try {
				// A linkToDeath failure is only logged, and the binder is still used below.
				service.linkToDeath(faceDeathRecipient, 0);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			outer.remoteService = RemoteFaceService.RemoteFaceServiceStub.asInterface(service);
			Logger2.verbose("------------ 人脸服务绑定成功 ------------");
			outer.bound = true;

			try{
				Logger2.verbose("开始初始化模型");
				// The model is initialized right after binding, with the params stored by init.
				// The outcome arrives later through initCallback; the returned int is only logged.
				int result = outer.remoteService.initModel(outer.params, outer.initCallback);
				Logger2.info("初始化模型：{}", result);
			} catch (RemoteException e) {
				e.printStackTrace();
				FaceDetectCallback cb = outer.callback;
				if (cb != null) {
					cb.onInitResult(CODE_FAILURE);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger2.verbose("------------ 人脸服务已断开 ------------");
			// The callback is cleared along with the binder, so a later init binds again and needs
			// a fresh callback.
			outer.context.unbindService(outer.connection);
			outer.bound = false;
			outer.remoteService = null;
			outer.callback = null;
		}

		static class FaceDeathRecipient implements IBinder.DeathRecipient {
			final FaceServiceConnection owner;

			FaceDeathRecipient(FaceServiceConnection owner) {
				this.owner = owner;
			}

			@Override
			public void binderDied() {

				Logger2.info("set mCameraDecode = null");
				// Only the service reference is cleared; bound stays true, so release still
				// unbinds.
				owner.outer.remoteService = null;

			}
		}
	}

	FaceInitCallback initCallback = new FaceInitCallback.Stub() {

		@Override
		public void onInitResult(int status) throws RemoteException {
			Logger2.info("人脸服务初始化结果回调：{}", status);
			FaceDetectCallback cb = callback;
			if (cb != null) {
				// The caller sees converted codes, e.g. -3003 rather than -7 when the service is
				// uninitialized.
				cb.onInitResult(convertErrorCode(status));
			}
		}
	};

	// 初始化
	@Override
	public void init(Bundle bundle, FaceDetectCallback callback) {
		// A null bundle or callback returns without any callback.
		if (bundle == null || callback == null) {
			Logger2.info("参数错误");
			return;
		}
		params = bundle;

		this.callback = callback;

		Logger2.debug("绑定并初始化人脸服务");
		RemoteFaceService service = remoteService;
		// With no live binder, the service is bound and initialization continues in
		// onServiceConnected.
		if (service == null) {//未绑定
			if (context == null) {
				callback.onInitResult(CODE_FAILURE);
				return;
			}
			//通过action启动服务
			Intent intent = new Intent();
			intent.setClassName("com.dorvovan.face","com.dorvovan.face.core.service.FaceDetectService");
			intent.setAction("com.dorvovan.face.core.service.face.recognition.service");

			//绑定,BIND_AUTO_CREATE表示如果服务不存在,则新建
			bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
			Logger2.info("绑定人脸服务：{}", bound);
			// A failed bind reports -1 at once, because onServiceConnected will never run.
			if (!bound) {
				callback.onInitResult(CODE_FAILURE);
			}
		} else {
			try {
				Logger2.verbose("开始初始化模型");
				int result = service.initModel(params, initCallback);
				Logger2.verbose("初始化模型：{}", result);
			} catch (RemoteException e) {
				e.printStackTrace();
				callback.onInitResult(CODE_FAILURE);
			}
		}
	}

	// 开始人脸识别  return 调用结果
	@Override
	public int detect(final FaceDetectCallback callback) {
		// The value stays -1 when the service is unbound or the callback is null, so detect
		// returns -1 without a remote call.
		int remoteResult = CODE_FAILURE;
		try {
			if (remoteService != null && callback != null) {
				Logger2.verbose("--------------- 开始调用人脸识别 ----------------");
				remoteResult = remoteService.startRecognize(new FaceRecognizeCallback.Stub() {

					@Override
					public void onRecognizeResult(int status, FaceResult faceResult) throws RemoteException {
						Logger2.info("人脸识别返回结果码：{}", status);
						if (callback != null) {
							callback.onResult(convertErrorCode(status), faceResult);
						}
					}
				});
				Logger2.info("开始启动人脸识别：{}", remoteResult);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
			remoteResult = CODE_FAILURE;
		}
		// The start result is mapped like the asynchronous statuses, e.g. -4 from a busy module
		// becomes -3001.
		return convertErrorCode(remoteResult);
	}

	// 释放图像识别及unbind
	@Override
	public void release() {
		try {
			RemoteFaceService tmpService = remoteService;
			if (tmpService != null) {
				tmpService.release();
			}
			// These assignments sit inside the try, so a RemoteException from release skips them,
			// while the unbinding below still runs.
			remoteService = null;
			callback = null;
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		if (bound) {
			context.unbindService(connection);
			bound = false;
		}
	}

	// 获取服务版本号
	@Override
	public String getVersion() {
		// Returns null when the service is unbound or the remote call throws.
		String version = null;

		if (remoteService != null) {
			try {
				version = remoteService.getVersion();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return version;
	}

}
