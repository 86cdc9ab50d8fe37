/*
 * Holds the cash-register link configuration as one mutable bean of six sections, each null until
 * set. ECRSettings chooses the mode, protocol and connection type, and ComUsbSettings or
 * EthernetSettings carry the matching link's parameters. Equality and hashing run section by
 * section, so two configurations match only when every section matches or is null in both. The
 * nested enums are plain constant sets, and only ParityOption carries a numeric value.
 */
package com.sdk.common;

import java.util.Objects;

/**
 * How the terminal talks to the cash register (ECR mode, protocol and link) and the settings of
 * each link; stored by CashboxSettingsStorage. A section that was never set is null.
 */
public class CashboxSettings {
    /**
     * The top-level choice of mode, protocol and link. Its connectionType tells which of the
     * comUsbSettings or ethernetSettings sections applies, though nothing here forces the other
     * one to be null.
     */
    private ECRSettings ecrSettings;
    private MerchantSettings merchantSettings;
    private TerminalSettings terminalSettings;
    private AriaSettings ariaSettings;
    /**
     * Used for both COM and USB connection types, since the same serial parameters describe either
     * link.
     */
    private ComUsbSettings comUsbSettings;
    private EthernetSettings ethernetSettings;

    public ECRSettings getEcrSettings() {
        return ecrSettings;
    }

    public void setEcrSettings(ECRSettings ecrSettings) {
        this.ecrSettings = ecrSettings;
    }

    public MerchantSettings getMerchantSettings() {
        return merchantSettings;
    }

    public TerminalSettings getTerminalSettings() {
        return terminalSettings;
    }

    public AriaSettings getAriaSettings() {
        return ariaSettings;
    }

    public ComUsbSettings getComUsbSettings() {
        return comUsbSettings;
    }

    public void setComUsbSettings(ComUsbSettings comUsbSettings) {
        this.comUsbSettings = comUsbSettings;
    }

    public EthernetSettings getEthernetSettings() {
        return ethernetSettings;
    }

    public void setEthernetSettings(EthernetSettings ethernetSettings) {
        this.ethernetSettings = ethernetSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CashboxSettings)) {
            return false;
        }
        CashboxSettings that = (CashboxSettings) o;
        // Objects.equals treats two nulls as equal, so a section that is unset on both sides does
        // not make the objects differ.
        return Objects.equals(ecrSettings, that.ecrSettings)
                && Objects.equals(comUsbSettings, that.comUsbSettings)
                && Objects.equals(ethernetSettings, that.ethernetSettings)
                && Objects.equals(merchantSettings, that.merchantSettings)
                && Objects.equals(terminalSettings, that.terminalSettings)
                && Objects.equals(ariaSettings, that.ariaSettings);
    }

    @Override
    public int hashCode() {
        // Hashes the same six sections that equals compares, which keeps equal objects at equal
        // hashes.
        return Objects.hash(ecrSettings, comUsbSettings, ethernetSettings, merchantSettings, terminalSettings, ariaSettings);
    }

    /**
     * Its fields are enums compared by identity, so equality is plain constant matching, and a
     * null field equals only null.
     */
    public static class ECRSettings {
        public enum EcrMode {
            INTENT
        }

        /**
         * The protocol the terminal speaks with the register, chosen independently of the physical
         * connection type.
         */
        public enum EcrProtocol {
            ASAP,
            PRIVAT,
            ARIAPILOT
        }

        public enum EcrType {
            PRIVAT
        }

        public enum ConnectionType {
            COM,
            USB,
            ETHERNET
        }

        private EcrMode mode;
        private EcrProtocol protocol;
        private ConnectionType connectionType;

        public EcrMode getMode() {
            return mode;
        }

        public void setMode(EcrMode mode) {
            this.mode = mode;
        }

        public EcrProtocol getProtocol() {
            return protocol;
        }

        public void setProtocol(EcrProtocol protocol) {
            this.protocol = protocol;
        }

        public ConnectionType getConnectionType() {
            return connectionType;
        }

        public void setConnectionType(ConnectionType connectionType) {
            this.connectionType = connectionType;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ECRSettings)) {
                return false;
            }
            ECRSettings that = (ECRSettings) o;
            // A null mode, protocol or connection type matches only a null in the other object, by
            // == on enum constants.
            return mode == that.mode && protocol == that.protocol && connectionType == that.connectionType;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mode, protocol, connectionType);
        }
    }

    /**
     * A serial (COM or USB) link: baud rate as hex text, data bits, parity, stop bits, port number.
     */
    public static class ComUsbSettings {
        /**
         * Enum constants cannot start with a digit, so the stop-bit counts carry a leading
         * underscore.
         */
        public enum StopBitsOption {
            _1,
            _2
        }

        /**
         * Each option keeps a fixed number (NO is 0, ODD is 1, EVEN is 2), which getValue returns
         * as a plain int.
         */
        public enum ParityOption {
            NO(0),
            ODD(1),
            EVEN(2);

            private final int value;

            ParityOption(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }

        private String baudRate;
        /**
         * Stays 0 until it is set, because nothing here validates or defaults the data-bit count.
         */
        private int dataBits;
        /**
         * A new instance starts with no parity and one stop bit, while baudRate starts null and
         * dataBits and portNumber start at 0.
         */
        private ParityOption parity = ParityOption.NO;
        private StopBitsOption stopBits = StopBitsOption._1;
        private int portNumber;

        public String getBaudRate() {
            return baudRate;
        }

        public void setBaudRate(String baudRate) {
            this.baudRate = baudRate;
        }

        public int getDataBits() {
            return dataBits;
        }

        public void setDataBits(int dataBits) {
            this.dataBits = dataBits;
        }

        public ParityOption getParity() {
            return parity;
        }

        public void setParity(ParityOption parity) {
            this.parity = parity;
        }

        public StopBitsOption getStopBits() {
            return stopBits;
        }

        public void setStopBits(StopBitsOption stopBits) {
            this.stopBits = stopBits;
        }

        public int getPortNumber() {
            return portNumber;
        }

        public void setPortNumber(int portNumber) {
            this.portNumber = portNumber;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ComUsbSettings)) {
                return false;
            }
            ComUsbSettings that = (ComUsbSettings) o;
            // Compares the primitives and enums directly and compares the baud-rate text with
            // Objects.equals, so two null rates are equal.
            return dataBits == that.dataBits && portNumber == that.portNumber && parity == that.parity
                    && stopBits == that.stopBits && Objects.equals(baudRate, that.baudRate);
        }

        @Override
        public int hashCode() {
            return Objects.hash(baudRate, dataBits, parity, stopBits, portNumber);
        }
    }

    /**
     * A TCP link: the port to listen on, as hex text.
     */
    public static class EthernetSettings {
        private String port;

        public String getPort() {
            return port;
        }

        public void setPort(String port) {
            this.port = port;
        }

        @Override
        public boolean equals(Object o) {
            // The instanceof test also rejects null, and two settings with null ports are equal.
            return o instanceof EthernetSettings && Objects.equals(port, ((EthernetSettings) o).port);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(port);
        }
    }

    /** The merchant section, set by the cash register's configuration. */
    public static class MerchantSettings {
    }

    /** The terminal section, set by the cash register's configuration. */
    public static class TerminalSettings {
    }

    /** The Aria section, set by the cash register's configuration. */
    public static class AriaSettings {
    }
}
