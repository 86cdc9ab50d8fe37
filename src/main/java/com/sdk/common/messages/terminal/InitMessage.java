/*
 * Builds the terminal's initialization message. create first installs any successfully downloaded
 * pin-pad firmware and application package. It then gathers the configuration digest, date and
 * time, model and serial, flows, any pending endpoint, network and SIM identifiers, location, stop
 * lists, battery state, OS level, key check values, paper state and external pin-pad details into
 * one InitMessage. Terminal data comes from the AbstractTerminal singleton, stop lists from
 * DatabaseService, the endpoint from EndpointPreferences and location from StateRouter's global
 * manager. Nested value classes hold the sub-objects, whose JSON keys come from the Gson
 * annotations. create ends with a native call once these fields are filled.
 */
package com.sdk.common.messages.terminal;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

import codec.HexConverter;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.BasePinPad;
import com.torrovik.cardterminal.hal.cryptodevice.BaseTap2PhoneCryptoDevice;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.BaseKeyManager;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyParams;
import com.torrovik.cardterminal.hal.cryptodevice.keymanager.KeyType;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceErrors;
import com.torrovik.cardterminal.hal.exception.cryptodevice.CryptoDeviceException;
import com.torrovik.common.utils.FilesUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.AppConfig;
import com.sdk.common.FirmwareDownloader;
import com.sdk.common.LocationInfo;
import com.sdk.common.dexprotector.loader.ProtectionLoader;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.messages.aria.commands.UpdateSwCommand;
import com.sdk.common.messages.aria.details.SupplierListCommandDetails;
import com.sdk.common.messages.aria.entities.AriaEntities.SetVar;
import com.sdk.common.messages.aria.entities.InitExecFlow;
import com.sdk.common.messages.aria.entities.AriaListEntry;
import com.sdk.common.rkl.HashUtils;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.DateFormatter;
import com.sdk.common.utils.ErrorFormBuilder;
import com.sdk.common.utils.FileDigester;
import com.sdk.common.utils.database.preferences.endpoint.EndpointPreferences;
import com.sdk.common.utils.database.room.stoplist.StopListEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InitMessage extends TerminalMessage {

    /**
     * Battery snapshot built by collectBatteryInfo. level is a whole percentage as text, and
     * onCharge is "1" while charging (or full, on the pre-M path) and "0" otherwise.
     */
    static class BatteryInfo {
        @Expose
        @SerializedName("LEVEL")
        String level;

        @Expose
        @SerializedName("ON_CHARGE")
        String onCharge;

        public BatteryInfo(String level, String onCharge) {
            this.level = level;
            this.onCharge = onCharge;
        }

        public String getLevel() {
            return level;
        }

        public String getOnCharge() {
            return onCharge;
        }
    }

    /**
     * Filled by collectTerminalInfo: the Wi-Fi collector runs first, then the telephony collector,
     * then location. Any group whose collector reports unavailable, or whose source gives nothing,
     * keeps null fields. imei2 is only touched when the device reports more than one subscription
     * slot.
     */
    private static class TerminalInfo {
        @Expose
        @SerializedName("IMEI1")
        String imei1;

        @Expose
        @SerializedName("IMEI2")
        String imei2;

        @Expose
        @SerializedName("IMSI")
        String imsi;

        @Expose
        @SerializedName("ICCID")
        String iccid;

        @Expose
        @SerializedName("GPRS_APN")
        String gprsApn;

        @Expose
        @SerializedName("WIFI_SSID")
        String wifiSsid;

        @Expose
        @SerializedName("WIFI_DHCP")
        String wifiDhcp;

        @Expose
        @SerializedName("WIFI_IP")
        String wifiIp;

        @Expose
        @SerializedName("WIFI_MASK")
        String wifiMask;

        @Expose
        @SerializedName("WIFI_GW")
        String wifiGw;

        @Expose
        @SerializedName("GPS_LAT")
        String gpsLat;

        @Expose
        @SerializedName("GPS_LON")
        String gpsLon;

        public void setImei1(String imei1) {
            this.imei1 = imei1;
        }

        public void setImei2(String imei2) {
            this.imei2 = imei2;
        }

        public void setImsi(String imsi) {
            this.imsi = imsi;
        }

        public void setIccid(String ICCID) {
            this.iccid = ICCID;
        }

        public void setGprsApn(String gprsApn) {
            this.gprsApn = gprsApn;
        }

        public void setWifiSsid(String wifiSsid) {
            this.wifiSsid = wifiSsid;
        }

        public void setWifiDhcp(String wifiDhcp) {
            this.wifiDhcp = wifiDhcp;
        }

        public void setWifiIp(String wifiIp) {
            this.wifiIp = wifiIp;
        }

        public void setWifiMask(String wifiMask) {
            this.wifiMask = wifiMask;
        }

        public void setWifiGw(String wifiGw) {
            this.wifiGw = wifiGw;
        }

        public void setGpsLat(String gpsLat) {
            this.gpsLat = gpsLat;
        }

        public void setGpsLon(String gpsLon) {
            this.gpsLon = gpsLon;
        }

        public String getImei1() {
            return imei1;
        }

        public String getImei2() {
            return imei2;
        }

        public String getImsi() {
            return imsi;
        }

        public String getIccid() {
            return iccid;
        }

        public String getGprsApn() {
            return gprsApn;
        }

        public String getWifiSsid() {
            return wifiSsid;
        }

        public String getWifiDhcp() {
            return wifiDhcp;
        }

        public String getWifiIp() {
            return wifiIp;
        }

        public String getWifiMask() {
            return wifiMask;
        }

        public String getWifiGw() {
            return wifiGw;
        }

        public String getGpsLat() {
            return gpsLat;
        }

        public String getGpsLon() {
            return gpsLon;
        }
    }

    /**
     * Version record sent as the only element of the VERSIONS list. collectVersions sets only
     * osVersion, so every other field except osType stays null unless a caller fills it.
     */
    private static class VersionInfo {
        @Expose
        @SerializedName("vn")
        private String versionName;

        @Expose
        @SerializedName("vh")
        private String versionHash;

        @Expose
        @SerializedName("vs")
        private String versionSize;

        /**
         * Final with an initializer, so every instance, copies included, carries "Android" here,
         * and no setter exists for it.
         */
        @Expose
        @SerializedName("ot")
        private final String osType = "Android";

        @Expose
        @SerializedName("ov")
        private String osVersion;

        @Expose
        @SerializedName("or")
        private String osRelease;

        @Expose
        @SerializedName("fw")
        private String firmware;

        @Expose
        @SerializedName("fb")
        private String firmwareBuild;

        @Expose
        @SerializedName("fk")
        private String firmwareKey;

        @Expose
        @SerializedName("ff")
        private String firmwareFlags;

        @Expose
        @SerializedName("fr")
        private String firmwareRelease;

        @Expose
        @SerializedName("fl")
        private String firmwareLevel;

        @Expose
        @SerializedName("fd")
        private String firmwareDate;

        @Expose
        @SerializedName("fm")
        private String firmwareMode;

        @Expose
        @SerializedName("fs")
        private String firmwareSize;

        @Expose
        @SerializedName("fh")
        private String firmwareHash;

        @Expose
        @SerializedName("ai")
        private String appId;

        @Expose
        @SerializedName("ap")
        private String appPackage;

        @Expose
        @SerializedName("av")
        private String appVersion;

        @Expose
        @SerializedName("mf")
        private String manufacturer;

        @Expose
        @SerializedName("mp")
        private String modelProduct;

        @Expose
        @SerializedName("mr")
        private String modelRevision;

        @Expose
        @SerializedName("mv")
        private String modelVariant;

        @Expose
        @SerializedName("crt")
        private String certificate;

        @Expose
        @SerializedName("cct")
        private String certChain;

        @Expose
        @SerializedName("cce")
        private String certExpiry;

        @Expose
        @SerializedName("cte")
        private String certTerminal;

        public VersionInfo() {

        }

        /**
         * Copies every mutable field from other. osType is left out because each instance already
         * holds the same constant. Strings are immutable, so sharing them keeps the copy
         * independent.
         */
        public VersionInfo(VersionInfo other) {
            this.versionName = other.versionName;
            this.versionHash = other.versionHash;
            this.versionSize = other.versionSize;
            this.osVersion = other.osVersion;
            this.osRelease = other.osRelease;
            this.firmware = other.firmware;
            this.firmwareBuild = other.firmwareBuild;
            this.firmwareKey = other.firmwareKey;
            this.firmwareFlags = other.firmwareFlags;
            this.firmwareRelease = other.firmwareRelease;
            this.firmwareLevel = other.firmwareLevel;
            this.firmwareDate = other.firmwareDate;
            this.firmwareMode = other.firmwareMode;
            this.firmwareSize = other.firmwareSize;
            this.firmwareHash = other.firmwareHash;
            this.appId = other.appId;
            this.appPackage = other.appPackage;
            this.appVersion = other.appVersion;
            this.manufacturer = other.manufacturer;
            this.modelProduct = other.modelProduct;
            this.modelRevision = other.modelRevision;
            this.modelVariant = other.modelVariant;
            this.certificate = other.certificate;
            this.certChain = other.certChain;
            this.certExpiry = other.certExpiry;
            this.certTerminal = other.certTerminal;
        }

        public String getVersionName() {
            return versionName;
        }

        public String getVersionHash() {
            return versionHash;
        }

        public String getVersionSize() {
            return versionSize;
        }

        public String getOsType() {
            return osType;
        }

        public String getOsVersion() {
            return osVersion;
        }

        public String getOsRelease() {
            return osRelease;
        }

        public String getFirmware() {
            return firmware;
        }

        public String getFirmwareBuild() {
            return firmwareBuild;
        }

        public String getFirmwareKey() {
            return firmwareKey;
        }

        public String getFirmwareFlags() {
            return firmwareFlags;
        }

        public String getFirmwareRelease() {
            return firmwareRelease;
        }

        public String getFirmwareLevel() {
            return firmwareLevel;
        }

        public String getFirmwareDate() {
            return firmwareDate;
        }

        public String getFirmwareMode() {
            return firmwareMode;
        }

        public String getFirmwareSize() {
            return firmwareSize;
        }

        public String getFirmwareHash() {
            return firmwareHash;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppPackage() {
            return appPackage;
        }

        public String getAppVersion() {
            return appVersion;
        }

        public String getManufacturer() {
            return manufacturer;
        }

        public String getModelProduct() {
            return modelProduct;
        }

        public String getModelRevision() {
            return modelRevision;
        }

        public String getModelVariant() {
            return modelVariant;
        }

        public String getCertificate() {
            return certificate;
        }

        public String getCertChain() {
            return certChain;
        }

        public String getCertExpiry() {
            return certExpiry;
        }

        public String getCertTerminal() {
            return certTerminal;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }

        public void setVersionHash(String versionHash) {
            this.versionHash = versionHash;
        }

        public void setVersionSize(String versionSize) {
            this.versionSize = versionSize;
        }

        public void setOsVersion(String osVersion) {
            this.osVersion = osVersion;
        }

        public void setOsRelease(String osRelease) {
            this.osRelease = osRelease;
        }

        public void setFirmware(String firmware) {
            this.firmware = firmware;
        }

        public void setFirmwareBuild(String firmwareBuild) {
            this.firmwareBuild = firmwareBuild;
        }

        public void setFirmwareKey(String firmwareKey) {
            this.firmwareKey = firmwareKey;
        }

        public void setFirmwareFlags(String firmwareFlags) {
            this.firmwareFlags = firmwareFlags;
        }

        public void setFirmwareRelease(String firmwareRelease) {
            this.firmwareRelease = firmwareRelease;
        }

        public void setFirmwareLevel(String firmwareLevel) {
            this.firmwareLevel = firmwareLevel;
        }

        public void setFirmwareDate(String firmwareDate) {
            this.firmwareDate = firmwareDate;
        }

        public void setFirmwareMode(String firmwareMode) {
            this.firmwareMode = firmwareMode;
        }

        public void setFirmwareSize(String firmwareSize) {
            this.firmwareSize = firmwareSize;
        }

        public void setFirmwareHash(String firmwareHash) {
            this.firmwareHash = firmwareHash;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public void setAppPackage(String appPackage) {
            this.appPackage = appPackage;
        }

        public void setAppVersion(String appVersion) {
            this.appVersion = appVersion;
        }

        public void setManufacturer(String manufacturer) {
            this.manufacturer = manufacturer;
        }

        public void setModelProduct(String modelProduct) {
            this.modelProduct = modelProduct;
        }

        public void setModelRevision(String modelRevision) {
            this.modelRevision = modelRevision;
        }

        public void setModelVariant(String modelVariant) {
            this.modelVariant = modelVariant;
        }

        public void setCertificate(String certificate) {
            this.certificate = certificate;
        }

        public void setCertChain(String certChain) {
            this.certChain = certChain;
        }

        public void setCertExpiry(String certExpiry) {
            this.certExpiry = certExpiry;
        }

        public void setCertTerminal(String certTerminal) {
            this.certTerminal = certTerminal;
        }
    }

    /**
     * create never assigns this, so it stays null unless a caller uses setTid.
     */
    @Expose
    @SerializedName("TID")
    private String tid;

    /**
     * Hex text of the digest from encodeConfig, or an empty string when the digester returns null.
     */
    @Expose
    @SerializedName("CONF_HASH")
    private String confHash;

    /**
     * Each KCV is filled inside create's key-manager try block. A key stays null when its own read
     * failed or when an earlier key in the order KLK, MMAC, MPIN, SMAC threw first.
     */
    @Expose
    @SerializedName("KCV_KLK")
    private String kcvKlk;

    @Expose
    @SerializedName("KCV_MMAC")
    private String kcvMmac;

    @Expose
    @SerializedName("KCV_MPIN")
    private String kcvMpin;

    @Expose
    @SerializedName("KCV_SMAC")
    private String kcvSmac;

    @Expose
    @SerializedName("MODEL_T")
    private String terminalModel;

    /**
     * "0" when the printer reports missing paper, "1" otherwise.
     */
    @Expose
    @SerializedName("PAPER_STATE")
    private String paperState;

    @Expose
    @SerializedName("VERSION_T")
    private String softwareVersion;

    @Expose
    @SerializedName("TIME")
    private String time;

    @Expose
    @SerializedName("DATE")
    private String date;

    /**
     * "1.0" on the Tap2Phone path of create and "1.2" on every other path.
     */
    @Expose
    @SerializedName("PROTOCOL")
    private String protocol;

    @Expose
    @SerializedName("FLOWS")
    private List<InitExecFlow> flows;

    @Expose
    @SerializedName("T_INFO")
    private TerminalInfo tInfo;

    /**
     * Null unless EndpointPreferences had its need-send flag set when create ran.
     */
    @Expose
    @SerializedName("ENDPOINT")
    private Endpoint endpoint;

    /**
     * Null when the stop-list table has no rows.
     */
    @Expose
    @SerializedName("STOPLISTS")
    private SupplierListCommandDetails stopListsDetails;

    @Expose
    @SerializedName("BATTERY")
    private BatteryInfo batteryInfo;

    @Expose
    @SerializedName("VERSIONS")
    private List<VersionInfo> versions;

    /**
     * Only set on the Tap2Phone path, from the crypto device's algorithm type.
     */
    @Expose
    @SerializedName("KEYS_ALG")
    private String keysAlg;

    /**
     * modelP, snP and versionP are filled only when the pin pad reports itself connected, and
     * otherwise stay null.
     */
    @Expose
    @SerializedName("MODEL_P")
    private String modelP;

    @Expose
    @SerializedName("SN_P")
    private String snP;

    @Expose
    @SerializedName("VERSION_P")
    private String versionP;

    /**
     * Copies references, so the copy and the source share the same flows, versions, tInfo,
     * endpoint, stop-list and battery objects. A change made through one is visible through the
     * other. With a null other, every field declared here stays null.
     */
    public InitMessage(InitMessage other) {
        super(other);

        if (other == null)
            return;

        confHash = other.confHash;
        kcvKlk = other.kcvKlk;
        kcvMmac = other.kcvMmac;
        kcvMpin = other.kcvMpin;
        kcvSmac = other.kcvSmac;
        terminalModel = other.terminalModel;
        paperState = other.paperState;
        softwareVersion = other.softwareVersion;
        time = other.time;
        date = other.date;
        tid = other.tid;
        flows = other.flows;
        protocol = other.protocol;
        tInfo = other.tInfo;
        endpoint = other.endpoint;
        stopListsDetails = other.stopListsDetails;
        batteryInfo = other.batteryInfo;
        versions = other.versions;
        keysAlg = other.keysAlg;
        modelP = other.modelP;
        snP = other.snP;
        versionP = other.versionP;
    }

    @Override
    public TerminalMessage copy() {
        // Returns the subclass through the copy constructor, so a caller holding a TerminalMessage
        // still gets every field declared in this class.
        return new InitMessage(this);
    }

    public InitMessage() {
    }

    /**
     * context must be non-null. Only the install calls check it, while encodeConfig, the
     * collectors and the battery lookup use it directly. The install step runs before any field is
     * gathered. Pin-pad firmware is applied before the application package, and each only when
     * FilesUtils returned a file for it. flows is stored by reference, not copied.
     */
    public static InitMessage create(Context context, List<InitExecFlow> flows) {
        // install the downloaded updates if the download succeeded
        if (FirmwareDownloader.getInstance().getStatus() ==
                UpdateSwCommand.UpdateSwResultCode.SUCCESS) {
            // get apk file
            File apk = FilesUtils.getFile(context,"conffiles", "aria.apk");

            // get firmware bin
            File firmwarePinPad = FilesUtils.getFile(context,"conffiles", "pinpad.bin");
            // The firmware version is read from the downloader's static field at this moment and
            // passed along with the binary.
            String firmwarePinPadVersion = FirmwareDownloader.firmwareVersion;

            if (firmwarePinPad != null && context != null) {
                AbstractTerminal.getInstance().updateFirmwarePinPad(
                        context, firmwarePinPad, firmwarePinPadVersion);
            }

            if (apk != null && context != null) {
                AbstractTerminal.getInstance().updateSoftware(context, apk);
            }
        }

        InitMessage initMessage = new InitMessage();
        // A single timestamp feeds both DATE and TIME, so the two always describe the same
        // instant. Two separate reads just before midnight could pair one day's date with the next
        // day's time.
        long currentTime = System.currentTimeMillis();

        // The cast assumes the crypto device is a BaseTap2PhoneCryptoDevice whenever this flag is
        // on. Any other type would throw ClassCastException here and abort create.
        if (AppConfig.isTap2Phone()) {
            initMessage.setProtocol("1.0");
            initMessage.setKeysAlg(
                    ((BaseTap2PhoneCryptoDevice) AbstractTerminal.getInstance().getCryptoDevice()).getAlgType());

            // Runs after the protocol and algorithm are set, but before any other field is
            // gathered.
            verifySerial(context);
        } else {
            initMessage.setProtocol("1.2");
        }

        initMessage.setConfHash(encodeConfig(context));
        initMessage.setDate(DateFormatter.formatDate(currentTime));
        initMessage.setTime(DateFormatter.formatTime(currentTime));
        initMessage.setTerminalModel(AbstractTerminal.getInstance().getModel());
        initMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());
        initMessage.setSoftwareVersion(AppConfig.getVersionName());
        initMessage.setFlows(flows);
        // loadEndpoint clears its pending flag as a side effect, so two calls to create carry the
        // endpoint only in the first message.
        initMessage.setEndpoint(loadEndpoint(context));
        // Network, SIM and location identifiers gathered by the two collectors and the location
        // lookup below.
        initMessage.setTInfo(collectTerminalInfo(context));
        initMessage.setStopListsDetails(collectStopLists(context));
        initMessage.setBatteryInfo(collectBatteryInfo(context));
        // Always a one-element list that carries only the SDK level.
        initMessage.setVersions(collectVersions());

        // The four KCVs are read in one try block, so the first failure leaves that key and every
        // later one unset. For example, a failing MMAC also leaves MPIN and SMAC null. A KLK whose
        // KCV cannot be calculated only leaves the KLK's unset.
        boolean klkCalculated = true;
        try {
            BaseKeyManager keyManager = AbstractTerminal.getInstance().getCryptoDevice().getKeyManager();
            try {
                // The KLK read has its own catch, so a KLK without a calculable KCV does not stop
                // MMAC, MPIN and SMAC from being read.
                initMessage.setKcvKlk(keyManager.getKeyKcvStr(new KeyParams(KeyType.KLK, null)));
            } catch (CryptoDeviceException e) {
                // Error codes are compared by getValue. Example: KLK throws NOT_CALC_KCV_KLK, so
                // klkCalculated becomes false and MMAC is read next. If KLK throws any other code,
                // it is rethrown, and the outer catch sees klkCalculated still true and a
                // different code, so it shows the error form.
                if (e.getErrorCode().getValue() != CryptoDeviceErrors.NOT_CALC_KCV_KLK.getValue())
                    throw e;
                klkCalculated = false;
            }
            initMessage.setKcvMmac(keyManager.getKeyKcvStr(new KeyParams(KeyType.MMAC, null)));
            initMessage.setKcvMpin(keyManager.getKeyKcvStr(new KeyParams(KeyType.MPIN, null)));
            initMessage.setKcvSmac(keyManager.getKeyKcvStr(new KeyParams(KeyType.SMAC, null)));
        } catch (CryptoDeviceException e) {
            // a KCV of KLK that cannot be calculated is not shown as an error, nor a later key's then
            if (klkCalculated && e.getErrorCode().getValue() != CryptoDeviceErrors.NOT_CALC_KCV_KLK.getValue())
                new ErrorFormBuilder(e, 5000).show();
        }

        // Paper state is sampled after the keys, so a key-read failure does not skip it.
        initMessage.setPaperState((AbstractTerminal.getInstance().getPrinter().isPaperMissing())
                ? ("0") : ("1"));

        // Pin-pad details are added last, after every terminal-side value is in place.
        fillPinPadInfo(initMessage);

        // Takes no arguments and is called after the fields are filled, just before the message is
        // returned.
        CreateInitMessage();

        return initMessage;
    }

    /**
     * Reads every stop-list row and maps each to an AriaListEntry of update time and list id,
     * keeping table order. The supplier is taken from the first row only. For example, three rows
     * from one supplier give three entries plus that supplier, and an empty table gives null, so
     * the STOPLISTS object is absent.
     */
    private static SupplierListCommandDetails collectStopLists(Context context) {
        List<StopListEntity> stopListEntities = DatabaseService.getInstance().getService().getStopListDao().getAll();

        if (stopListEntities.isEmpty())
            return null;

        List<AriaListEntry> ariaList = new ArrayList<>();
        SupplierListCommandDetails listCommandDetails = new SupplierListCommandDetails();

        for (int i = 0; i < stopListEntities.size(); ++i) {
            ariaList.add(new AriaListEntry(stopListEntities.get(i).getUpdateTime(), stopListEntities.get(i).getStopListId()));
        }

        listCommandDetails.setSupplier(stopListEntities.get(0).getSupplier());
        listCommandDetails.setLists(ariaList);

        return listCommandDetails;
    }

    /**
     * Shared base for the terminal-info collectors. The constructor resolves the connectivity
     * manager once, through the application context. Each subclass's collect checks isAvailable
     * itself and returns without touching TerminalInfo when it is false.
     */
    private abstract static class InfoCollector {
        private Context context;
        private ConnectivityManager connectivityManager;

        /**
         * context must be assigned before getSystemService is called, because that method reads
         * it.
         */
        InfoCollector(Context context) {
            this.context = context;
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        protected Context getContext() {
            return context;
        }

        public abstract boolean isAvailable();

        public abstract void collect(TerminalInfo terminalInfo);

        /**
         * Final, so every subclass looks up services on the application context rather than on
         * whatever context was passed in.
         */
        protected final Object getSystemService(String name) {
            return context.getApplicationContext().getSystemService(name);
        }

        protected ConnectivityManager getConnectivityManager() {
            return connectivityManager;
        }
    }

    /**
     * Adds SSID, DHCP flag, IP, mask and gateway only while Wi-Fi is both enabled and the
     * connected transport.
     */
    private static class WifiInfoCollector extends InfoCollector {

        private WifiManager wifiManager;

        WifiInfoCollector(Context context) {
            super(context);
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        }

        @Override
        public boolean isAvailable() {
            // From M onward, the active network's capabilities decide whether Wi-Fi carries
            // traffic. From LOLLIPOP up to M, the per-type network info is used instead. Below
            // LOLLIPOP the flag stays false, so isAvailable always returns false there.
            boolean wifiIsOnline = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = getConnectivityManager().getActiveNetwork();
                if(network != null)
                    wifiIsOnline = getConnectivityManager().getNetworkCapabilities(
                            getConnectivityManager().getActiveNetwork()).hasTransport(
                                NetworkCapabilities.TRANSPORT_WIFI);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                wifiIsOnline = getConnectivityManager().getNetworkInfo(
                        ConnectivityManager.TYPE_WIFI).isConnected();
            }

            // Both conditions are needed. For example, Wi-Fi enabled while the active network is
            // cellular gives false.
            boolean isEnabled = wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;

            if (isEnabled && wifiIsOnline)
                return true;

            return false;
        }

        @Override
        public void collect(TerminalInfo terminalInfo) {
            if (!isAvailable())
                return;

            terminalInfo.setWifiSsid(wifiManager.getConnectionInfo().getSSID());

            // The flag is "1" when either DNS entry in the DHCP info is non-zero. When dns1 and
            // dns2 are both 0 it stays "0".
            terminalInfo.setWifiDhcp("0");
            if (wifiManager.getDhcpInfo().dns1 != 0 || wifiManager.getDhcpInfo().dns2 != 0)
                terminalInfo.setWifiDhcp("1");

            terminalInfo.setWifiIp(Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress()));
            terminalInfo.setWifiMask(Formatter.formatIpAddress(wifiManager.getDhcpInfo().netmask));
            terminalInfo.setWifiGw(Formatter.formatIpAddress(wifiManager.getDhcpInfo().gateway));
        }
    }

    /**
     * Fills IMEI, IMSI and ICCID, choosing the telephony API by SDK level. It then falls back to
     * the subscription list when no ICCID was obtained.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static class TelephonyInfoCollector extends InfoCollector {

        TelephonyManager telephonyManager;
        SubscriptionManager subscriptionManager;

        /**
         * Needs API 22 because the subscription service it looks up was introduced at that level.
         */
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
        TelephonyInfoCollector(Context context) {
            super(context);
            this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            this.subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        }

        @Override
        public boolean isAvailable() {
            // The only gate is the READ_PHONE_STATE permission. Without it, collect leaves every
            // telephony field null.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }

            return false;
        }

        @SuppressLint({"NewApi", "LocalSuppress", "MissingPermission", "HardwareIds"})
        @Override
        public void collect(TerminalInfo terminalInfo) {
            if (!isAvailable())
                return;

            boolean needImei2 = false;

            // For example, a dual-SIM device reporting a maximum of 2 also gets IMEI2 filled, and
            // a single-slot device reporting 1 leaves it null.
            if (subscriptionManager.getActiveSubscriptionInfoCountMax() > 1)
                needImei2 = true;

            String ICCID = null;

            // From Q onward the identifiers are set to empty strings instead of being read. ICCID
            // stays null here, so the subscription-list fallback below always runs on these
            // devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                terminalInfo.setIccid(""); // reset to empty
                terminalInfo.setImsi(""); // reset to empty
                terminalInfo.setImei1(""); // reset to empty
                if (needImei2)
                    terminalInfo.setImei2(""); // reset to empty
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ICCID = telephonyManager.getSimSerialNumber();
                terminalInfo.setIccid(ICCID);

                terminalInfo.setImsi(telephonyManager.getSubscriberId());

                // O and later read IMEI by slot index 0 and 1. LOLLIPOP up to O uses getDeviceId
                // with the same slots.
                terminalInfo.setImei1(telephonyManager.getImei(0));
                if (needImei2)
                    terminalInfo.setImei2(telephonyManager.getImei(1));
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ICCID = telephonyManager.getSimSerialNumber();
                terminalInfo.setIccid(ICCID);

                terminalInfo.setImsi(telephonyManager.getSubscriberId());

                terminalInfo.setImei1(telephonyManager.getDeviceId(0));
                if (needImei2)
                    terminalInfo.setImei2(telephonyManager.getDeviceId(1));
            }

            // if the previous method was unable to receive ICCID before, try to receive ICCID using subscription manager
            if ((ICCID == null || ICCID.isEmpty())) {
                // The fallback uses only the first active subscription. If the list is null or
                // empty, the ICCID keeps its earlier value, which is "" on Q and later.
                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfoList != null && subscriptionInfoList.size() > 0) {
                    SubscriptionInfo subscriptionInfo = subscriptionInfoList.get(0);
                    if (subscriptionInfo != null) {
                        ICCID = subscriptionInfo.getIccId();
                        terminalInfo.setIccid(ICCID);
                    }
                }
            }
        }
    }

    /**
     * Hex-encodes the digest FileDigester computes for this context. A null digest yields "".
     */
    private static String encodeConfig(Context context) {
        FileDigester fileDigester = new FileDigester();

        byte[] digest = fileDigester.computeDigest(context, false);
        return (digest != null) ? HexConverter.toHex(digest) : "";
    }

    /**
     * Sends the saved endpoint once, and returns null when the need-send flag is off. The flag is
     * cleared when the message is built, not when it is delivered. A following create therefore
     * gets null here even if this message never leaves the terminal.
     */
    private static Endpoint loadEndpoint(Context context) {
        EndpointPreferences endpointPreferences = EndpointPreferences.getInstance();

        if (!endpointPreferences.isNeedSendEndpoint(context))
            return null;

        Endpoint endpoint = new Endpoint();

        endpoint.setFlowId(endpointPreferences.getFlowId(context));
        endpoint.setStepId(endpointPreferences.getStepId(context));
        endpoint.setVariables(endpointPreferences.getVariables(context));

        // The flag is cleared only after all three values have been read. If a getter above
        // throws, the flag stays set and the next create tries again.
        endpointPreferences.saveNeedSendEndpoint(context, false);

        return endpoint;
    }

    /**
     * From M onward, level and charging state come straight from BatteryManager. Earlier versions
     * read the sticky battery broadcast, which registerReceiver with a null receiver returns
     * without registering anything. Null is returned only when that sticky intent is absent.
     */
    private static BatteryInfo collectBatteryInfo(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            String level = String.valueOf(batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
            String onCharge = (batteryManager.isCharging()) ? ("1") : ("0");
            return new BatteryInfo(level, onCharge);
        } else {
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent != null) {
                int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as on charge, so the flag reads "1" for both charging and
                // full.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL;

                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // Converts the raw level to a fraction of scale. For example, level 45 with scale
                // 100 gives 0.45 and "45". Level 1 with scale 3 gives 0.333, and the int cast
                // truncates it to "33".
                double batteryPercent = level / (double) scale;

                String levelStr = String.valueOf((int) (batteryPercent * 100));
                String onCharge = (isCharging) ? ("1") : ("0");
                return new BatteryInfo(levelStr, onCharge);
            }
        }

        return null;
    }

    /**
     * Stores the numeric SDK level as text. For example, API 29 gives "29".
     */
    private static List<VersionInfo> collectVersions() {
        VersionInfo versionInfo = new VersionInfo();

        versionInfo.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));

        List<VersionInfo> versions = new ArrayList<>();

        versions.add(versionInfo);

        return versions;
    }

    /**
     * Asks the pin pad for version, serial and model only while it reports connected. Otherwise
     * the three message fields stay as they were.
     */
    private static void fillPinPadInfo(InitMessage initMessage) {
        BasePinPad pinPad = AbstractTerminal.getInstance().getPinPad();
        if (pinPad.isConnected()) {
            initMessage.setVersionP(pinPad.getExternalPinpadVersion());
            initMessage.setSnP(pinPad.getExternalPinpadSerialNumber());
            initMessage.setModelP(pinPad.getExternalPinpadModel());
        }
    }

    /**
     * Runs only on the Tap2Phone path of create. A null serial skips the check entirely. A
     * non-null serial that does not match the hash stored under HashKey.VSN makes the loader's
     * guard run.
     */
    private static void verifySerial(Context context) {
        // The serial is read from AbstractTerminal again, the same source create later uses for
        // setTerminalSN.
        String serial = AbstractTerminal.getInstance().getSN();
        if (serial != null && !HashUtils.matchesStoredHash(context,
                HashUtils.HashKey.VSN,
                serial)) {
            ProtectionLoader loader = new ProtectionLoader();
            int x = 8;
            loader.configure(x, (byte) -128);
        }
    }

    /**
     * Declared native, so its body comes from a loaded native library. If no library provides it,
     * the call in create throws UnsatisfiedLinkError.
     */
    private static native void CreateInitMessage();

    @Override
    public String toString() {
        // Lists each field declared here, but not the terminal serial held by the superclass. The
        // nested value classes shown here define no toString, so tInfo, batteryInfo, endpoint, the
        // stop-list details and the version entries print with the default object form.
        return "InitMessage(" +
                "TID=" + getTid() + ", confHash=" + getConfHash() + ", kcvKLK=" + getKcvKlk() + ", kcvMMAC="
                + getKcvMmac() + ", kcvMPIN=" + getKcvMpin() + ", kcvSMAC=" + getKcvSmac()
                + ", terminalModel=" + getTerminalModel()
                + ", paperState=" + getPaperState() + ", softwareVersion=" + getSoftwareVersion() + ", time=" + getTime()
                + ", date=" + getDate() + ", protocol=" + getProtocol()
                + ", flows=" + getFlows()
                + ", tInfo=" + getTInfo()
                + ", endpoint=" + getEndpoint()
                + ", stopListsDetails=" + getStopListsDetails()
                + ", batteryInfo=" + getBatteryInfo()
                + ", versions=" + getVersions()
                + ", keysAlg=" + getKeysAlg()
                + ", modelP=" + getModelP()
                + ", snP=" + getSnP()
                + ", versionP=" + getVersionP()
                + ")";
    }

    /**
     * Collect terminal info.
     *
     * @param context NonNull application context
     *
     * @return TerminalInfo.
     */
    @SuppressLint({"HardwareIds", "NewApi"})
    private static TerminalInfo collectTerminalInfo(Context context) {
        // Wi-Fi fields are filled first and telephony fields second. Each collector writes only
        // its own fields, so the order does not change the result.
        TerminalInfo terminalInfo = new TerminalInfo();

        new WifiInfoCollector(context).collect(terminalInfo);
        new TelephonyInfoCollector(context).collect(terminalInfo);

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Location is attached when either the GPS or the network provider is enabled. Both off
        // leaves GPS_LAT and GPS_LON null.
        boolean isGpsOn = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkOn = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (isGpsOn || isNetworkOn) {
            // Uses whatever LocationInfo the global manager holds right now. Nothing new is
            // requested, and a null value leaves both coordinates unset.
            LocationInfo locationInfo = StateRouter.getInstance().getGlobalManager().getLocationInfo();

            if (locationInfo != null) {
                // The double is turned into text with String.valueOf. For example, 55.75 becomes
                // "55.75".
                terminalInfo.setGpsLat(String.valueOf(locationInfo.getLatitude()));
                terminalInfo.setGpsLon(String.valueOf(locationInfo.getLongitude()));
            }
        }

        return terminalInfo;
    }

    public String getTid() {
        return tid;
    }

    public String getConfHash() {
        return confHash;
    }

    public String getKcvKlk() {
        return kcvKlk;
    }

    public String getKcvMmac() {
        return kcvMmac;
    }

    public String getKcvMpin() {
        return kcvMpin;
    }

    public String getKcvSmac() {
        return kcvSmac;
    }

    public String getTerminalModel() {
        return terminalModel;
    }

    public String getPaperState() {
        return paperState;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public String getProtocol() {
        return protocol;
    }

    public List<InitExecFlow> getFlows() {
        return flows;
    }

    public TerminalInfo getTInfo() {
        return tInfo;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public SupplierListCommandDetails getStopListsDetails() {
        return stopListsDetails;
    }

    public BatteryInfo getBatteryInfo() {
        return batteryInfo;
    }

    public List<VersionInfo> getVersions() {
        return versions;
    }

    public String getKeysAlg() {
        return keysAlg;
    }

    public String getModelP() {
        return modelP;
    }

    public String getSnP() {
        return snP;
    }

    public String getVersionP() {
        return versionP;
    }

    public void setTid(final String tid) {
        this.tid = tid;
    }

    public void setConfHash(final String confHash) {
        this.confHash = confHash;
    }

    public void setKcvKlk(final String kcvKlk) {
        this.kcvKlk = kcvKlk;
    }

    public void setKcvMmac(final String kcvMmac) {
        this.kcvMmac = kcvMmac;
    }

    public void setKcvMpin(final String kcvMpin) {
        this.kcvMpin = kcvMpin;
    }

    public void setKcvSmac(final String kcvSmac) {
        this.kcvSmac = kcvSmac;
    }

    public void setTerminalModel(final String model) {
        this.terminalModel = model;
    }

    public void setPaperState(final String paperState) {
        this.paperState = paperState;
    }

    public void setSoftwareVersion(final String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setTime(final String time) {
        this.time = time;
    }

    public void setDate(final String date) {
        this.date = date;
    }

    public void setProtocol(final String protocol) {
        this.protocol = protocol;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up in this message.
     */
    public void setFlows(List<InitExecFlow> ariaFlow) {
        this.flows = ariaFlow;
    }

    public void setTInfo(final TerminalInfo tInfo) {
        this.tInfo = tInfo;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setStopListsDetails(final SupplierListCommandDetails stopListsDetails) {
        this.stopListsDetails = stopListsDetails;
    }

    public void setBatteryInfo(BatteryInfo batteryInfo) {
        this.batteryInfo = batteryInfo;
    }

    public void setVersions(List<VersionInfo> versions) {
        this.versions = versions;
    }

    public void setKeysAlg(final String algName) {
        this.keysAlg = algName;
    }

    public void setModelP(final String modelP) {
        this.modelP = modelP;
    }

    public void setSnP(final String snp) {
        this.snP = snp;
    }

    public void setVersionP(final String versionP) {
        this.versionP = versionP;
    }

    /**
     * Saved flow position sent once through loadEndpoint: the flow id, the step id, and the
     * variables stored with them.
     */
    public static class Endpoint {

        @Expose
        @SerializedName("FLOW_ID")
        private String flowId;

        @Expose
        @SerializedName("STEP_ID")
        private String stepId;

        @Expose
        @SerializedName("VARIABLES")
        private List<SetVar> variables;

        public Endpoint() {
        }

        public Endpoint(String flowId, String stepId, List<SetVar> variables) {
            this.flowId = flowId;
            this.stepId = stepId;
            this.variables = variables;
        }

        /**
         * Copies references, so the copy shares the variables list with other. A null other throws
         * NullPointerException when its fields are read.
         */
        public Endpoint(Endpoint other) {
            this.flowId = other.flowId;
            this.stepId = other.stepId;
            this.variables = other.variables;
        }

        public void setFlowId(String flowId) {
            this.flowId = flowId;
        }

        public void setStepId(String stepId) {
            this.stepId = stepId;
        }

        public void setVariables(List<SetVar> variables) {
            this.variables = variables;
        }

        public String getFlowId() {
            return flowId;
        }

        public String getStepId() {
            return stepId;
        }

        public List<SetVar> getVariables() {
            return variables;
        }
    }
}
