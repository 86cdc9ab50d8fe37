/*
 * Static entry points that choose the Aria transport with AppConfig.isTap2Phone(): the terminal
 * service when it is true, the HTTP service otherwise. init applies only to the terminal service,
 * and start and stop apply only to the HTTP service's connection manager. On the side that does
 * not support a step, it only logs an error. connect reloads whichever service is chosen; only the
 * HTTP one receives the connect type.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.common.BaseException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.Protocol;

import java.util.List;

public class CommandServiceFactory {

	private static final String TAG = CommandServiceFactory.class.getSimpleName();

	public static ResponseMessage sendMessages(Context context, List<TerminalMessage> messagesList) throws BaseException {
		if (com.sdk.common.AppConfig.isTap2Phone()) {
			// The terminal path ignores context and makes one attempt, while the HTTP path retries
			// until it succeeds or until handleError throws.
			return AriaTerminalService.INSTANCE.sendMessages(messagesList);
		} else {
			return AriaHttpService.INSTANCE.postMessages(context, messagesList);
		}
	}

	public static void init(Context context) throws Exception {
		if (com.sdk.common.AppConfig.isTap2Phone()) {
			AriaTerminalService.INSTANCE.initialize(context);
		} else {
			Logger.instance().e(TAG, "Method init is not implemented");
		}
	}

	public static void connect(Context context, String address, AddressType addressType, String port, Protocol protocol,
							   com.sdk.common.services.entities.ConnectType connectType) throws Exception {
		if (com.sdk.common.AppConfig.isTap2Phone()) {
			// connectType is not passed on this path, because the terminal service's reloadService
			// takes no such argument.
			AriaTerminalService.INSTANCE.reloadService(context, address, addressType, port, protocol);
		} else {
			AriaHttpService.INSTANCE.reloadService(context, address, addressType, port, protocol, connectType);
		}
	}

	public static void start() {
		if (com.sdk.common.AppConfig.isTap2Phone()) {
			Logger.instance().e(TAG, "Method start is not implemented");
		} else {
			AriaHttpService.INSTANCE.getConnectionManager().start();
		}
	}

	public static void stop() {
		if (com.sdk.common.AppConfig.isTap2Phone()) {
			Logger.instance().e(TAG, "Method stop is not implemented");
		} else {
			AriaHttpService.INSTANCE.getConnectionManager().stop();
		}
	}
}
