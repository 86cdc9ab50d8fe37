/*
 * Keeps the connection settings for the CA service type in one shared instance. It reads them from
 * preferences under the caPref* keys and falls back to the T2PCARemoteConfig defaults. getAddress
 * builds the endpoint from the stored address type, which selects either the IP or the DNS entry,
 * plus the stored port and protocol. saveSettings writes those same keys back. The init and cert
 * calls go straight to Tap2PhoneConfigBase.
 */
package com.sdk.common.onboarding.tap2phone;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.AppConstants;
import com.sdk.common.services.AddressFormatter;
import com.sdk.common.services.T2PCARemoteConfig;
import com.sdk.common.services.aria.BaseTerminalService;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.Protocol;
import com.sdk.common.utils.database.preferences.PreferenceReader;

public class Tap2PhoneCaSettings extends Tap2PhoneConfigBase {
    private static final Object LOCK = new Object();
    private static volatile Tap2PhoneCaSettings instance;

    /**
     * Double-checked locking: the volatile field plus the second null check inside the lock mean
     * that concurrent first callers create only one object.
     */
    public static Tap2PhoneCaSettings getInstance() {
        Tap2PhoneCaSettings localInstance = instance;
        if (localInstance == null) {
            synchronized (LOCK) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new Tap2PhoneCaSettings();
                }
            }
        }
        return instance;
    }

    /**
     * The private constructor forces callers through getInstance. Both timeouts match the 60 that
     * T2PCARemoteConfig reports.
     */
    private Tap2PhoneCaSettings() {
        super(Tap2PhoneService.class);
        connectTimeout = 60;
        readTimeout = 60;
    }

    /**
     * This and the next three overrides only delegate to Tap2PhoneConfigBase and add no
     * CA-specific handling.
     */
    @Override
    public CAT2PResponseMessage sendInit(Tap2PhoneInitRequest initRequestMessage) throws errors.OperationException, communication.CommunicationException {
        return super.sendInit(initRequestMessage);
    }

    @Override
    public CAT2PResponseMessage processInit(Tap2PhoneInitRequest initRequestMessage) throws errors.OperationException, communication.CommunicationException {
        return super.processInit(initRequestMessage);
    }

    @Override
    public CAT2PResponseMessage sendCert(Tap2PhoneCertRequest certRequestMessage) throws errors.OperationException, communication.CommunicationException {
        return super.sendCert(certRequestMessage);
    }

    @Override
    public CAT2PResponseMessage processCert(Tap2PhoneCertRequest certRequestMessage) throws errors.OperationException, communication.CommunicationException {
        return super.processCert(certRequestMessage);
    }

    @Override
    public String getDefaultIp(Context context) {
        return readPref(context, AppConstants.caPrefIpKey, T2PCARemoteConfig.DEFAULT_IP);
    }

    @Override
    public String getDns(Context context) {
        // Unlike the other readers, DNS has no fallback, so an unset DNS entry comes back as "".
        return readPref(context, AppConstants.caPrefDnsKey);
    }

    @Override
    public AddressType getAddressType(Context context) {
        final String addressType = readPref(context, AppConstants.caPrefAddressTypeKey, T2PCARemoteConfig.DEFAULT_ADDRESS_TYPE.name());
        // When nothing is stored, readPref supplies DEFAULT_ADDRESS_TYPE.name(), so lookup gets
        // either the stored name or the default's name.
        if (addressType != null) {
            return AddressType.lookup(addressType);
        } else {
            return null;
        }
    }

    @Override
    public String getPort(Context context) {
        return readPref(context, AppConstants.caPrefPortKey, T2PCARemoteConfig.DEFAULT_PORT);
    }

    @Override
    public Protocol getProtocol(Context context) {
        // Protocol is stored and defaulted by value(), not name(), to match what saveSettings
        // writes.
        final String protocol = readPref(context, AppConstants.caPrefProtocolKey, T2PCARemoteConfig.DEFAULT_PROTOCOL.value());
        if (protocol != null) {
            return Protocol.lookup(protocol);
        } else {
            return null;
        }
    }

    @Override
    public String getAddress(Context context) {
        // Port and protocol are read raw, without readPref defaults. Defaults replace all three
        // parts together only when the resolved host is empty. For example, with type IP and an
        // empty IP entry, the result is DEFAULT_IP, port 7777 and HTTPS, whatever port is stored.
        final String ip = resolveAddress(context);
        final String port = PreferenceReader.read(context, AppConstants.caPrefPortKey);
        final Protocol protocol = Protocol.lookup(PreferenceReader.read(context, AppConstants.caPrefProtocolKey));
        if (ip.isEmpty()) {
            return AddressFormatter.format(T2PCARemoteConfig.DEFAULT_IP, T2PCARemoteConfig.DEFAULT_PORT, T2PCARemoteConfig.DEFAULT_PROTOCOL);
        }

        return AddressFormatter.format(ip, port, protocol);
    }

    @Override
    protected void saveSettings(Context context, String address, AddressType addressType, String port, Protocol protocol) {
        // Type, port and protocol are always written. The address goes only to the key for its
        // type, so the entry of the other type keeps its old value. A type that is neither IP nor
        // DNS stores no address.
        PreferenceReader.write(context, AppConstants.caPrefAddressTypeKey, addressType.name());
        PreferenceReader.write(context, AppConstants.caPrefPortKey, port);
        PreferenceReader.write(context, AppConstants.caPrefProtocolKey, protocol.value());

        if (addressType == AddressType.IP) {
            PreferenceReader.write(context, AppConstants.caPrefIpKey, address);
        } else if (addressType == AddressType.DNS) {
            PreferenceReader.write(context, AppConstants.caPrefDnsKey, address);
        }
    }

    @Override
    protected Gson createGson() {
        // Only fields marked with @Expose take part in (de)serialisation.
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    @Override
    protected String readPref(Context context, String key, String def) {
        String res = PreferenceReader.read(context, key);
        // An empty stored value counts as unset and yields def.
        return res.isEmpty()? def : res;
    }

    @Override
    protected String readPref(Context context, String key) {
        String res = PreferenceReader.read(context, key);
        return res.isEmpty()? "" : res;
    }

    @Override
    protected BaseTerminalService.ServiceType getServiceType() {
        return BaseTerminalService.ServiceType.CA;
    }

    /**
     * An unknown or unset address type falls back to DEFAULT_ADDRESS_TYPE (DNS), which selects the
     * DNS entry. Any other type gives "", and getAddress then switches to the defaults.
     */
    private String resolveAddress(Context context) {
        final String ip = PreferenceReader.read(context, AppConstants.caPrefIpKey);
        final String dns = PreferenceReader.read(context, AppConstants.caPrefDnsKey);
        AddressType addressType = AddressType.lookup(
                PreferenceReader.read(context, AppConstants.caPrefAddressTypeKey));
        if (addressType == null) {
            addressType = T2PCARemoteConfig.DEFAULT_ADDRESS_TYPE;
        }
        return addressType == AddressType.DNS? dns : addressType == AddressType.IP ? ip : "";
    }
}
