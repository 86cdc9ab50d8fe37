/*
 * Sends Aria messages and file downloads through the BaseTerminalService transport, and reads the
 * connection settings it needs from preferences. Before a send, each message gets a MAC computed
 * over a key-sorted JSON form of a copy whose MAC field holds a placeholder. If the crypto step
 * fails, that message's error code is set instead. Requests and responses use a Gson with the
 * legacy command serializer and deserializer. The host URI is decrypted from a config file and
 * checked against a stored hash. ProtectionLoader.configure is called with fixed arguments on a
 * rejected HTTP code, on a hash mismatch, or on any error while reading the host URI.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.cardterminal.hal.BaseKeystoreEncrypter;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.utils.FilesUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.AppConstants;
import com.sdk.common.dexprotector.loader.ProtectionLoader;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.aria.entities.AriaEntities;
import com.sdk.common.messages.terminal.TerminalMessage;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.Protocol;
import com.sdk.common.utils.database.preferences.PreferenceReader;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;
import com.sdk.common.utils.json.CustomSortSerializer;
import com.sdk.common.utils.json.flow.FlowTypeAdapter;

import java.io.File;
import java.lang.reflect.Type;
import java.util.List;
import java.util.TreeMap;

public class AriaTerminalService extends BaseTerminalService {

    public static final AriaTerminalService INSTANCE = new AriaTerminalService();

    /**
     * Field initializers run before the private constructor body, so createGson must not rely on
     * anything set in that constructor.
     */
    private Gson gson = createGson();

    @Override
    protected Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(AriaEntities.Condition.Operand.FlowData.class, new FlowTypeAdapter())
                .registerTypeAdapter(AriaCommand.class, createSerializer())
                .registerTypeAdapter(AriaCommand.class, createDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();
    }

    /**
     * Returns Object because registerTypeAdapter accepts any object; Gson throws if the object is
     * not a serializer, deserializer, instance creator or TypeAdapter.
     */
    private Object createDeserializer() {
        return new com.torrovik.secured.serialization.LegacyCommandDeserializer();
    }

    private Object createSerializer() {
        return new com.torrovik.secured.serialization.LegacyCommandSerializer();
    }

    /**
     * Ignores its argument and, unlike the private constructor, leaves the connect and write
     * timeouts unchanged.
     */
    public AriaTerminalService(Object param) {
    }

    private AriaTerminalService() {
        // Both timeouts are in seconds and are read by the base transport.
        connectTimeoutSec = 60L;
        writeTimeoutSec = 60L;
    }

    /**
     * Sign messages
     * @param messageList List<TerminalMessage>
     */
    private void signMessages(List<TerminalMessage> messageList) {

        // Changes the caller's list in place. If one message fails, the loop still goes on to the
        // others, and the failed message is still sent, carrying its error code and no new MAC.
        for (int i = 0; i < messageList.size(); i++) {
            try {
                messageList.get(i).setMAC(computeMac(messageList.get(i)));

            } catch (CryptoDeviceException ex) {
                messageList.get(i).setErrorCode(ex.getErrorCode().code());
                // Each failure also sends an error report before the loop moves to the next
                // message.
                new com.sdk.common.utils.ErrorReport(ex, 5000).send();
            }

        }
    }


    private String computeMac(TerminalMessage message) throws CryptoDeviceException {
        //Set MAC 0
        TerminalMessage copy = message.copy();
        // The MAC is computed over a copy whose MAC field holds a placeholder, so an old MAC never
        // feeds into the new one and the original message is left unchanged.
        copy.setMAC("0000000000000000");

        //Serialize object
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LinkedTreeMap.class, new CustomSortSerializer())
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();
        // Serializes with the message's runtime class, so any @Expose fields of a subclass are
        // included.
        String json = gson.toJson(copy, message.getClass());
        // Re-read into a sorted map so the MAC input has a stable key order
        Type type = new TypeToken<TreeMap<String, Object>>() {
        }.getType();
        TreeMap<String, Object> map = gson.fromJson(json, type);
        // Gson reads nested objects held as Object into LinkedTreeMap, so they pass through
        // CustomSortSerializer. Numbers come back as Double, so a field 5 is written as 5.0. For
        // example, {"b":5,"a":"x"} becomes {"a":"x","b":5.0} before the MAC is calculated.
        String valueToMac = gson.toJson(map);
        return com.sdk.common.utils.MacCalculator.calculate(valueToMac);
    }


    /**
     * Send messages to the Aria
     *
     * @param messageList messages list to send
     * @throws initialization.NotInitException Service was not initialized
     * @throws exchange.ExchangeException Exchange exception between Aria
     */
    public ResponseMessage sendMessages(List<TerminalMessage> messageList)
            throws initialization.NotInitException, exchange.ExchangeException {
        // Signing must come before serialization, because the MAC and error codes are written into
        // the messages that are about to be sent.
        signMessages(messageList);
        String dataToSend = gson.toJson(messageList, new TypeToken<List<TerminalMessage>>() {}.getType());

        RemoteResult result = post("aria-web/message", dataToSend, ServiceType.ARIA);

        // A rejected HTTP code triggers configure, but the result is still passed on to
        // parseResult.
        if (isRejected(result.httpCode)) {
            new ProtectionLoader().configure(8, (byte) -128);
        }
        return parseResult(result, new ResponseParser<ResponseMessage>() {
            @Override
            public ResponseMessage parse() {
                return gson.fromJson(result.body, ResponseMessage.class);
            }
        });
    }

    public boolean downloadFile(String downloadFileName, String terminalSN, String dirPath, String saveFileName) {
        File file = new File(dirPath, saveFileName);
        // Builds a relative path with a query, for example
        // aria-web/getFile?name=log.txt&terminalSN=123; the values are inserted exactly as given.
        String url = String.format("%1$s?name=%2$s&terminalSN=%3$s",
                "aria-web/getFile",
                downloadFileName,
                terminalSN
        );
        return download(url, file.getAbsolutePath(), ServiceType.ARIA);
    }

    public boolean resumeDownload(String downloadFileName, String dirPath, String saveFileName, long downloadedBytes,
                                  com.sdk.common.services.FileDownload.Cancellable cancellable) {
        return false;
    }

    @Override
    public String getIpAddress(Context context) {
        return readSetting(context, AppConstants.prefIpKey);
    }

    @Override
    public String getDnsName(Context context) {
        return readSetting(context, AppConstants.prefDnsKey);
    }

    @Override
    public AddressType getAddressType(Context context) {
        // Uses the three-argument readSetting with a null default, so an unset type yields null;
        // the two-argument form would yield an empty string.
        String addressType = readSetting(context, AppConstants.prefAddressTypeKey, null);
        if (addressType != null) {
            return AddressType.lookup(addressType);
        }
        return null;
    }

    @Override
    public String getPort(Context context) {
        return readSetting(context, AppConstants.prefPortKey);
    }

    @Override
    public Protocol getProtocol(Context context) {
        String protocol = readSetting(context, AppConstants.prefProtocolKey);
        if (protocol != null) {
            return Protocol.lookup(protocol);
        }
        return null;
    }

    @Override
    public String getHostUri(Context context) {
        try {
            // A one-element array, because the anonymous callback cannot assign to a local
            // variable of this method.
            final String[] hostUri = {""};
            com.sdk.common.rkl.CryptoKeyManager.getInstance().lockDecrypt(new BaseKeystoreEncrypter.DataCallback() {
                @Override
                public byte[] dataForPrepare() {
                    // Reads the host-URI config file as hex text and converts it to bytes for the
                    // decryptor.
                    String data = new String(FilesUtils.readFile(FilesUtils.getFile(context, "conffiles",
                            com.torrovik.common.ConfigFiles.ConfigFile.CONF_FILE_HOST_URI)));
                    return codec.HexConverter.hexToBytes(data);
                }

                @Override
                public boolean cancelled() {
                    // Returns true once a non-empty host URI has been captured in the array.
                    if (hostUri[0] != null && !hostUri[0].isEmpty()) {
                        return true;
                    }
                    return false;
                }

                @Override
                public void preparedData(byte[] data) {
                    hostUri[0] = new String(data);
                    // On a hash mismatch, the decrypted value has already been stored in
                    // hostUri[0], so it is still returned.
                    if (!com.sdk.common.rkl.HashUtils.matchesStoredHash(context,
                            com.sdk.common.rkl.HashUtils.HashKey.HOST_URI, hostUri[0])) {
                        new ProtectionLoader().configure(8, (byte) -128);
                        return;
                    }
                }
            });

            return hostUri[0];
        } catch (Exception e) {
            // Any exception calls configure and yields an empty string.
            new ProtectionLoader().configure(8, (byte) -128);
            e.printStackTrace();
            return new String(new byte[0]);
        }
    }

    @Override
    protected void storeConnection(Context context, String address, AddressType addressType, String port, Protocol protocol) {
        // addressType and protocol must be non-null, because name() and value() are called on
        // them. Type, port and protocol are always written. The address goes to the IP or the DNS
        // key, so the value stored under the other key stays as it was.
        PreferenceReader.write(context, AppConstants.prefAddressTypeKey, addressType.name());
        PreferenceReader.write(context, AppConstants.prefPortKey, port);
        PreferenceReader.write(context, AppConstants.prefProtocolKey, protocol.value());
        if (addressType == AddressType.IP) {
            PreferenceReader.write(context, AppConstants.prefIpKey, address);
        } else if (addressType == AddressType.DNS) {
            PreferenceReader.write(context, AppConstants.prefDnsKey, address);
        }
    }

    @Override
    protected String readSetting(Context context, String key, String defaultValue) {
        String data = PreferenceReader.read(context, key);
        // Assumes PreferenceReader.read never returns null; an empty stored value is treated as
        // unset and mapped to defaultValue.
        if (data.isEmpty()) {
            return defaultValue;
        }
        return data;
    }

    @Override
    protected String readSetting(Context context, String key) {
        String data = PreferenceReader.read(context, key);
        if (data.isEmpty()) {
            return "";
        }
        return data;
    }

    @Override
    protected ServiceType getServiceType() {
        return ServiceType.ARIA;
    }
}
