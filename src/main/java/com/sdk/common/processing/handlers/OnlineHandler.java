/*
 * Sends every queued message in one request through CommandServiceFactory and returns the response
 * body as the command deque. When the transaction context is not refreshable, a
 * ContextNotRefreshableEvent is posted on the default EventBus first, but the messages are still
 * sent. The queue is cleared only after a valid response. An invalid one throws ERROR_PROCESSING
 * and leaves the messages queued.
 */
package com.sdk.common.processing.handlers;

import android.content.Context;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.BaseException;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.processing.events.ContextNotRefreshableEvent;
import com.sdk.common.processing.exceptions.OnlineProcessingException;
import com.sdk.common.services.aria.CommandServiceFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.greenrobot.eventbus.EventBus;

/**
 * Online messages handler
 */
public class OnlineHandler extends MessagesHandler {
    private final String tag = OnlineHandler.class.getCanonicalName();

    /**
     * Function to prepare online response, after processing messages
     * If response is not OK, throws OnlineProcessingException with ERROR_PROCESSING
     * @param context Context
     * @return Deque<AriaCommand> commands
     * @throws BaseException, OnlineProcessingException
     */
    @Override
    public Deque<AriaCommand> handleCommands(Context context) throws BaseException {

        logger.v(tag, "Online handler start");

        // Posting the event does not stop processing. The request below is sent regardless.
        if (!transactionContext.isRefreshable()) {
            EventBus.getDefault().post(new ContextNotRefreshableEvent());
        }

        // A copy of the queue is sent, so the queue itself stays intact if the call or the
        // validation fails.
        ResponseMessage response = CommandServiceFactory.sendMessages(context, new ArrayList<>(messages));

        if (isResponseValid(response)) {

            messages.clear();

            return new ArrayDeque<>(response.getBody());
        } else {
            throw new OnlineProcessingException(ErrorCode.Code.ERROR_PROCESSING);
        }
    }

    /**
     * Valid means non-null, successful and with a non-empty body. For example, a successful
     * response with an empty body still counts as a failure.
     */
    protected boolean isResponseValid(ResponseMessage response) {
        return response != null && response.isSuccess() && response.getBody() != null && !response.getBody().isEmpty();
    }
}
