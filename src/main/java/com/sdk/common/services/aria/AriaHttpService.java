/*
 * Retrofit client for the Aria endpoints over HTTP, built on BaseRemoteServiceClient with a
 * ConnectionManagerImpl that controls setup, release and error handling. Each public call runs
 * between connectionManager.init and release. It loops until the request succeeds, passing each
 * BaseException to handleError, so the loop ends only on success or when an exception escapes
 * handleError. The Gson instance reads and writes only @Expose fields and uses custom adapters for
 * flow data and AriaCommand.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.common.BaseException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.BaseRemoteServiceClient;
import com.sdk.common.services.ConnectionManagerImpl;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;
import com.sdk.common.utils.json.flow.FlowTypeAdapter;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class AriaHttpService extends BaseRemoteServiceClient<AriaApi> {

    public static final AriaHttpService INSTANCE = new AriaHttpService();

    private AriaHttpService() {
        super(AriaApi.class, new ConnectionManagerImpl());
    }

    @Override
    public void initService() {
        // Every call made by this client passes through the interceptors added here: one logs
        // bodies and one handles the MAC.
        addBodyLoggingInterceptor();
        addMacInterceptor();
    }

    @Override
    protected Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(AriaEntities.Condition.Operand.FlowData.class, new FlowTypeAdapter())
                .registerTypeAdapter(AriaCommand.class, new CustomCommandSerializer())
                .registerTypeAdapter(AriaCommand.class, new CustomCommandDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }

    public ResponseMessage postMessages(Context context, List<TerminalMessage> terminalMessageList) throws BaseException {
        // Must run before the loop; the connection manager is set up once per call, not once per
        // retry.
        connectionManager.init(context);
        boolean res = false;
        ResponseMessage response = null;
        // Repeats the call until it succeeds; each failure goes to the controller's error handling
        while (!res) {
            try {
                // A new CallFactory is passed on each attempt, so a retry builds a fresh Retrofit
                // Call; a Call that has already run cannot run again.
                response = this.execute(new CallFactory<ResponseMessage>() {
                    @Override
                    public Call<ResponseMessage> create() {
                        return remoteService.postMessages(terminalMessageList);
                    }
                });
                // Release runs only after a successful exchange; after a failure, handleError
                // decides whether the loop tries again.
                connectionManager.release(context);
                res = true;
            } catch (BaseException e) {
                connectionManager.handleError(context, e);
            }
        }
        return response;
    }

    public boolean downloadFile(Context context, String supplier, String list, Long lastUpdate, String dirPath, String saveFileName)
            throws BaseException {

        // Follows the same init, retry and release pattern as postMessages, but saves the response
        // body under dirPath/saveFileName.
        connectionManager.init(context);
        boolean res = false;
        boolean done = false;

        while (!done) {
            try {

                res = this.downloadFile(new CallFactory<ResponseBody>() {
                    @Override
                    public Call<ResponseBody> create() {
                        return remoteService.getStopList(supplier, list, lastUpdate);
                    }
                }, dirPath, saveFileName, () -> false, false);
                connectionManager.release(context);
                done = true;
            } catch (BaseException ire) {
                connectionManager.handleError(context, ire);
            }
        }
        // Reports the result of the attempt that completed without a BaseException.
        return res;
    }
}
