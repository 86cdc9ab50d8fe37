/*
 * An OkHttp interceptor that signs outgoing JSON messages with a MAC and checks the MACs on
 * responses. A request body that is a JSON array of objects is parsed into TreeMaps, so keys
 * serialise in sorted, repeatable order. Each message gets a MAC computed over its own JSON with
 * MAC set to ZERO_MAC. Response messages under "body" are checked the same way, except for
 * excluded commands. Retrospective commands are registered with CommandRegistry instead of being
 * checked. The static mapNeedCheckMac is filled from responses and consulted when signing later
 * requests. All failures reach the caller as IOException.
 */
package com.sdk.common.services;

import android.util.Log;

import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.Translator;
import com.sdk.common.utils.MacCalculator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public final class MacInterceptor implements Interceptor {

    private static final String TAG = "MacInterceptor";

    /**
     * Commands whose response MAC is accepted without calculation.
     */
    private static final List<String> excludedCommandsToVerifyMac = new ArrayList<>();
    /**
     * Commands whose response MAC is handed to CommandRegistry instead of being checked on the
     * spot.
     */
    private static final List<String> retrospectiveCommands = new ArrayList<>();
    /**
     * If a request's CMD_ID maps in mapNeedCheckMac to one of these commands, the request gets no
     * MAC.
     */
    private static final List<String> excludedMessagesToSetMac = new ArrayList<>();
    /**
     * A static map from CMD_ID to CMD, shared by every instance. It is cleared at the start of
     * each response check.
     */
    private static final Map<String, String> mapNeedCheckMac = new TreeMap<>();
    public static final String ZERO_MAC = "0000000000000000";

    /**
     * The TreeMap adapter keeps string values as Strings and everything else as JsonElement. HTML
     * escaping is off, so characters such as < and = are not rewritten, which keeps the signed
     * text unchanged.
     */
    private static final Gson gsonInstance = new GsonBuilder()
            .registerTypeAdapter(new TypeToken<TreeMap<String, Object>>() {}.getType(), new TreeMapTypeAdapter())
            .excludeFieldsWithoutExposeAnnotation()
            .disableHtmlEscaping()
            .create();
    static {
        excludedCommandsToVerifyMac.add("EXEC_FLOW");
        excludedCommandsToVerifyMac.add("END_TRX");
        excludedCommandsToVerifyMac.add("REINIT");

        retrospectiveCommands.add("LOAD_KEYS");
        retrospectiveCommands.add("SEND_CERT");
        retrospectiveCommands.add("LOAD_KLK");

        excludedMessagesToSetMac.add("SEND_CERT");
        excludedMessagesToSetMac.add("LOAD_KLK");
    }

    /**
     * Interceptor.intercept may only throw IOException, so ServiceException is wrapped.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            request = setRequestMac(request);
            Response response = chain.proceed(request);
            checkResponseMac(response);
            return response;
        } catch (errors.ServiceException ex) {
            throw new IOException("Mac intercept error", ex);
        }
    }

    /**
     * Bodies that are not a JSON array of objects, or that are empty, pass through unchanged.
     * Otherwise every message is signed, and the rebuilt request is sent as POST with the original
     * content type.
     */
    private Request setRequestMac(Request request) throws errors.ServiceException {
        RequestBody body = request.body();
        if (body != null) {
            Buffer requestBuffer = new Buffer();
            try {
                request.body().writeTo(requestBuffer);
            } catch (IOException e) {
                throw new errors.ServiceException(ErrorCode.Code.ERROR_PROCESSING, Translator.getInstance().get(
                        "MAC_CALCULATION_ERROR"), e);
            }
            // readUtf8 consumes the buffer, so the text is read exactly once.
            String requestString = requestBuffer.readUtf8();
            List<TreeMap<String, Object>> body_list;
            try {
                body_list = gsonInstance.fromJson(requestString, new TypeToken<List<TreeMap<String, Object>>>() {}.getType());
            } catch (JsonSyntaxException ex) {
                return request;
            }
            if (body_list == null || body_list.isEmpty()) return request;
            for (TreeMap<String, Object> map : body_list)
                setMac(map);

            String json;
            try {
                json = gsonInstance.toJson(body_list);
            } catch (JsonIOException e){
                Logger.instance().w(TAG, "Failed to call toJson function in setRequestMac");
                return request;
            }

            RequestBody newBody = RequestBody.create(request.body().contentType(), json);
            return request.newBuilder().post(newBody).build();
        }
        return request;
    }

    /**
     * MAC is set to ZERO_MAC before serialising, so the signed text contains the placeholder in
     * the MAC slot. For example, {"CMD":"A","ID":"7"} is signed as
     * {"CMD":"A","ID":"7","MAC":"0000000000000000"}, and the result then replaces the placeholder.
     * If the calculation fails, ZERO_MAC is left in place.
     */
    private void setMac(TreeMap<String, Object> map) {
        if (!needSetMac(map)) return;
        map.put("MAC", ZERO_MAC);
        String mac_string;
        try {
            mac_string = gsonInstance.toJson(map);
        }
        catch (JsonIOException e){
            Logger.instance().w(TAG, "Failed to call toJson function in setMac");
            return;
        }
        try {
            map.put("MAC", MacCalculator.calculate(mac_string));
        } catch (CryptoDeviceException e) {
            Logger.instance().w(TAG, "Failed to calculate MAC. Set zeromac" + Log.getStackTraceString(e));
            map.put("MAC", ZERO_MAC);
        }
    }

    /**
     * GET responses and bodyless responses leave the buffer empty, and an empty body passes the
     * check. The clone keeps the original body readable for the caller.
     */
    private void checkResponseMac(Response response) throws errors.ServiceException {
        Buffer bodyBuffer = new Buffer();
        if (!response.request().method().equals("GET")) {
            ResponseBody body = response.body();
            if (body != null) {
                BufferedSource source = null;
                try {
                    source = body.source();
                    source.request(Long.MAX_VALUE);
                    Buffer buffer = source.buffer();
                    bodyBuffer = buffer.clone();
                } catch (IOException e) {
                    throw new errors.ServiceException(ErrorCode.Code.ERROR_PROCESSING, Translator.getInstance().get(
                            "MAC_CALCULATION_ERROR"), e.getCause());
                }
            }
        }

        boolean check;
        try {
            String bodyJson = bodyBuffer.readUtf8();
            check = bodyJson.isEmpty() || checkMac(bodyJson);
            if (!check) {
                throw new errors.ServiceException(ErrorCode.Code.ERROR_PROCESSING, Translator.getInstance().get(
                        "INCORRECT_MAC")
                );
            }
        } catch (CryptoDeviceException e) {
            throw new errors.ServiceException(ErrorCode.Code.ERROR_PROCESSING, Translator.getInstance().get(
                    "INCORRECT_MAC")
            );
        }
    }

    /**
     * An unparsable response or a missing "body" counts as valid. The walk stops at the first
     * failed message, so later messages are neither checked nor recorded.
     */
    private boolean checkMac(String responseBody) throws JsonIOException, CryptoDeviceException {
        List<TreeMap<String, Object>> bodies = getBodies(responseBody);
        if (bodies == null) return true;
        clearNeedCheckMac();
        for (int i = 0; i < bodies.size(); i++) {
            TreeMap<String, Object> map = bodies.get(i);
            if (map != null) {
                if (!checkMac(map))
                    return false;
                saveNeedCheckMac(map);
            }
        }
        return true;
    }

    private void clearNeedCheckMac() {

        mapNeedCheckMac.clear();
    }

    /**
     * A message is recorded only if it has CMD, a MAC that is not empty and not ZERO_MAC, and
     * DETAILS.CMD_ID. DETAILS stays a JsonObject because the adapter keeps non-string values as
     * JsonElement.
     */
    private void saveNeedCheckMac(TreeMap<String, Object> map) {
        String commandType = (String)(map.get("CMD"));
        String mac = (String)(map.get("MAC"));
        JsonObject details = (JsonObject) map.get("DETAILS");
        String cmdId = details != null && details.get("CMD_ID")!= null? details.get("CMD_ID").getAsString() : null;
        if (cmdId == null || commandType == null || !hasMac(mac)) return;
        mapNeedCheckMac.put(cmdId, commandType);
    }

    private boolean hasMac(String mac) {
        return mac != null && !mac.isEmpty() && !mac.equals(ZERO_MAC);
    }

    /**
     * Returns true for a non-string CMD, an excluded command, or an empty or zero MAC. A missing
     * or non-string MAC fails. Otherwise MAC is replaced with ZERO_MAC and the MAC is recomputed
     * exactly as setMac does, then compared with the received one.
     */
    private boolean checkMac(TreeMap<String, Object> map) throws CryptoDeviceException {
        Object cmdType = map.get("CMD");
        if (!(cmdType instanceof String)) return true;
        if (!needCheckResponseMac((String) cmdType)) return true;

        Object macObj = map.get("MAC");
        if (!(macObj instanceof String)) return false;
        String mac = (String) macObj;
        if (!hasMac(mac)) return true;
        map.put("MAC", ZERO_MAC);
        try{
            if (isRetrospectiveCommand((String) cmdType)) {
                // The zeroed JSON and the received MAC are stored for later verification, and the
                // message is accepted for now.
                CommandRegistry.register((String) cmdType, new CommandMac(gsonInstance.toJson(map), mac));
                return true;
            }
            //MAC Calculation
            return mac.equals(MacCalculator.calculate(gsonInstance.toJson(map)));
        } catch (JsonIOException ignored) {
            Logger.instance().w(TAG, "Failed to call toJson function in checkMac");
            return false;
        }
    }

    private boolean isRetrospectiveCommand(String cmdType) {
        for (int i = 0; i < retrospectiveCommands.size(); i++) {
            if (retrospectiveCommands.get(i).equals(cmdType)) return true;
        }
        return false;
    }

    private boolean needCheckResponseMac(String cmdType) {
        for (int i = 0; i < excludedCommandsToVerifyMac.size(); i++) {
            if (excludedCommandsToVerifyMac.get(i).equals(cmdType))
                return false;
        }
        return true;
    }

    /**
     * With no CMD_ID the message is always signed. A CMD_ID missing from the map gives a null
     * type, which matches no entry, so that message is also signed.
     */
    private boolean needSetMac(TreeMap<String, Object> map) {
        Object cmdIdObj= map.get("CMD_ID");
        if (cmdIdObj == null) return true;
        String cmdType = mapNeedCheckMac.get((String)cmdIdObj);
        for (int i = 0; i < excludedMessagesToSetMac.size(); i++) {
            if (excludedMessagesToSetMac.get(i).equals(cmdType))
                return false;
        }
        return true;
    }

    /**
     * The response must be a JSON object whose "body" is either an array of messages or a single
     * message. A single message is wrapped in a one-element list. Because the adapter kept "body"
     * as a JsonElement, its toString() is parsed again.
     */
    private List<TreeMap<String, Object>> getBodies(String responseBody) {
        TreeMap<String, Object> map;
        try {
            map = gsonInstance.fromJson(responseBody, new TypeToken<TreeMap<String, Object>>() {}.getType());
        } catch (JsonSyntaxException ex) {
            Logger.instance().e(TAG, "Failed to parse json response from string while setting MAC");
            return null;
        }
        if (map == null || map.isEmpty()) return null;
        try {
            Object resObject = map.get("body");
            if (resObject instanceof JsonArray) {
                return gsonInstance.fromJson(resObject.toString(), new TypeToken<List<TreeMap<String, Object>>>() {
                }.getType());
            } else if (resObject != null) {
                List<TreeMap<String, Object>> body_list = new ArrayList<>();
                body_list.add(gsonInstance.fromJson(resObject.toString(), new TypeToken<TreeMap<String, Object>>() {
                }.getType()));
                return body_list;
            } else {
                Logger.instance().e(
                        TAG, "Failed to parse body"
                );
                return null;
            }
        }catch (ClassCastException e){
            Logger.instance().e(TAG, "Failed to cast response body to TreeMap or to List<TreeMap>, get class type=" + map.get("body").getClass());
            return null;
        }
    }
}
