/*
 * Holds SDK-specific settings on top of LogicConfig: two server addresses, the debug and
 * tap-to-phone flags, the package name, application metadata and a request timeout. When
 * SdkStateRouter.onResume receives an instance of this class, it uses it as given instead of the
 * provided config. The nested Application class has chained setters, and Address fixes host and
 * port at construction.
 */
package com.sdk.common.logics.sdk;

import androidx.appcompat.app.AppCompatActivity;

import com.torrovik.asap.Settings;
import com.sdk.common.logics.common.entities.LogicConfig;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.Protocol;

public class SDKConfig extends LogicConfig {

    private Address ariaAddress;
    private Address caAddress;
    private boolean isDebug;
    private boolean isTap2Phone;
    private String packageName;
    private Application application;
    /**
     * Set from Settings.getTimeout() when the config is constructed, so a later change in Settings
     * does not reach an existing config unless setRequestTimeout is called.
     */
    private long requestTimeout = Settings.getTimeout();

    public SDKConfig(AppCompatActivity activity) {
        super(activity);
    }

    public Address getAriaAddress() {
        return ariaAddress;
    }

    public Address getCaAddress() {
        return caAddress;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public boolean isTap2Phone() {
        return isTap2Phone;
    }

    public String getPackageName() {
        return packageName;
    }

    public SDKConfig.Application getApplication() {
        return application;
    }

    public long getRequestTimeout() {
        return requestTimeout;
    }

    public void setAriaAddress(Address ariaAddress) {
        this.ariaAddress = ariaAddress;
    }

    public void setCaAddress(Address caAddress) {
        this.caAddress = caAddress;
    }

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    public void setTap2Phone(boolean tap2Phone) {
        isTap2Phone = tap2Phone;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    public void setRequestTimeout(long requestTimeout) {
        this.requestTimeout = requestTimeout;
    }

    @Override
    public String toString() {
        // The addresses and the application are printed through their own toString methods, and
        // any unset one appears as null.
        return "SDKConfig(ariaAddress=" + this.getAriaAddress() + ", caAddress=" + this.getCaAddress() + ", isDebug=" + this.isDebug() + ", isTap2Phone=" + this.isTap2Phone() + ", packageName=" + this.getPackageName() + ", application=" + this.getApplication() + ", requestTimeout=" + this.getRequestTimeout() + ")";
    }

    /**
     * Describes the host application. Each setter returns this, so a value can be built in one
     * expression, for example new Application().setId(id).setVersion(version).
     */
    public static class Application {
        private String id;
        private String flavor;
        /**
         * Raw Class type, so any class can be stored without a compile-time check.
         */
        private Class activityClass;
        private String flagStartService;
        private String finishActivityAction;
        private String version;
        private String buildType;

        public String getId() {
            return this.id;
        }


        public Application setId(String id) {
            this.id = id;
            return this;
        }

        public String getFlavor() {
            return this.flavor;
        }


        public Application setFlavor(String flavor) {
            this.flavor = flavor;
            return this;
        }

        public Class getActivityClass() {
            return this.activityClass;
        }


        public Application setActivityClass(Class activityClass) {
            this.activityClass = activityClass;
            return this;
        }

        public String getFlagStartService() {
            return this.flagStartService;
        }


        public Application setFlagStartService(String flagStartService) {
            this.flagStartService = flagStartService;
            return this;
        }

        public String getFinishActivityAction() {
            return this.finishActivityAction;
        }

        public Application setFinishActivityAction(String finishActivityAction) {
            this.finishActivityAction = finishActivityAction;
            return this;
        }

        public String getVersion() {
            return this.version;
        }


        public Application setVersion(String version) {
            this.version = version;
            return this;
        }

        public String getBuildType() {
            return this.buildType;
        }


        public Application setBuildType(String buildType) {
            this.buildType = buildType;
            return this;
        }

        public String toString() {
            return "SDKConfig.Application(id=" + this.getId() + ", flavor=" + this.getFlavor() + ", activityClass=" + this.getActivityClass() + ", flagStartService=" + this.getFlagStartService() + ", finishActivityAction=" + this.getFinishActivityAction() + ", version=" + this.getVersion() + ", buildType=" + this.getBuildType() + ")";
        }

    }

    /**
     * Server endpoint with a fixed host and port. Protocol and address type can be chosen only
     * through a constructor and cannot change afterwards, because the class has no setters.
     */
    public static class Address {
        private final String host;
        /**
         * Kept as a String and not parsed or validated here.
         */
        private final String port;

        /**
         * These defaults apply to every constructor that does not pass its own value.
         */
        private Protocol protocol = Protocol.HTTP;
        private AddressType type = AddressType.DNS;

        public Address(String host, String port) {
            this.host = host;
            this.port = port;
        }

        /**
         * Delegates to the two-argument constructor and then overrides only the type, so the
         * protocol stays HTTP.
         */
        public Address(String host, String port, AddressType type) {
            this(host, port);
            this.type = type;
        }

        /**
         * Overrides only the protocol, so new Address(host, port, protocol) still has type DNS.
         */
        public Address(String host, String port, Protocol protocol) {
            this(host, port);
            this.protocol = protocol;
        }

        /**
         * Both defaults are replaced after delegation.
         */
        public Address(String host, String port, Protocol protocol, AddressType type) {
            this(host, port);
            this.protocol = protocol;
            this.type = type;
        }

        public String getHost() {
            return this.host;
        }

        public String getPort() {
            return this.port;
        }

        public Protocol getProtocol() {
            return this.protocol;
        }

        public AddressType getType() {
            return this.type;
        }

        public String toString() {
            return "SDKConfig.Address(host=" + this.getHost() + ", port=" + this.getPort() + ", protocol=" + this.getProtocol() + ", type=" + this.getType() + ")";
        }
    }
}
