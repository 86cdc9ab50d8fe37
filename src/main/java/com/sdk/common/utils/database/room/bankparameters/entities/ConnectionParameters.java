/*
 * A Room entity row for one host connection. It holds the address, address type, port, protocol
 * and connect type, plus a generated id, a display name, a creation time and the main flag. Rows
 * are built in three ways: the no-argument constructor that Room uses when reading, a constructor
 * from the SDK host's Aria address that is always main, and a constructor from the remote config
 * that starts as a backup. isSame compares only the fields that decide where and how to connect,
 * so two rows made at different times from the same address match.
 */
package com.sdk.common.utils.database.room.bankparameters.entities;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.sdk.common.logics.sdk.SDKConfig;
import com.sdk.common.services.aria.remoteconfig.RemoteConfig;
import com.sdk.common.services.entities.AddressType;
import com.sdk.common.services.entities.ConnectType;
import com.sdk.common.services.entities.Protocol;

import java.util.Objects;
import java.util.UUID;

/**
 * One stored Aria host connection. Exactly one row is meant to be the main connection, the others
 * are backups (see ConnectionParametersDao).
 */
@Entity(tableName = "connection_parameters")
public class ConnectionParameters {

    /**
     * Defaults to a random UUID so each new object gets its own key; a row loaded from the table
     * gets its stored id instead.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "id")
    private String id = UUID.randomUUID().toString();

    @ColumnInfo(name = "name")
    private String name;

    /**
     * Set to epoch milliseconds when the object is created; a loaded row carries its stored value
     * instead.
     */
    @ColumnInfo(name = "timestamp")
    private long timestamp = System.currentTimeMillis();

    @ColumnInfo(name = "main_connection")
    private boolean mainConnection;

    @ColumnInfo(name = "address")
    private String address;

    @ColumnInfo(name = "address_type")
    private AddressType addressType;

    @ColumnInfo(name = "port")
    private String port;

    @ColumnInfo(name = "protocol")
    private Protocol protocol;

    @ColumnInfo(name = "connect_type")
    private ConnectType connectType;

    /**
     * Room builds rows read from the table through this constructor, then fills the fields.
     */
    public ConnectionParameters() {
    }

    /**
     * The Aria address the SDK host configured; it becomes the main connection.
     */
    @Ignore
    public ConnectionParameters(SDKConfig sdkConfig) {
        SDKConfig.Address ariaAddress = sdkConfig.getAriaAddress();
        this.address = ariaAddress.getHost();
        this.addressType = ariaAddress.getType();
        this.port = ariaAddress.getPort();
        this.protocol = ariaAddress.getProtocol();
        this.connectType = ConnectType.ANY;
        this.mainConnection = true;
        this.name = address + ":" + port;
    }

    /**
     * The address the remote config points at (stored settings or its defaults); it becomes main
     * only when no main connection is stored.
     */
    @Ignore
    public ConnectionParameters(RemoteConfig remoteConfig, Context context) {
        this.address = remoteConfig.getAddress(context);
        this.addressType = remoteConfig.getAddressType(context);
        this.port = remoteConfig.getPort(context);
        this.protocol = remoteConfig.getProtocol(context);
        this.connectType = remoteConfig.getConnectType(context);
        this.mainConnection = false;
        this.name = address + ":" + port;
    }

    /**
     * Same host address, port, protocol and connect type; id, name, time and main flag are not
     * compared.
     */
    public boolean isSame(ConnectionParameters other) {
        // A null other gives false. Objects.equals counts two null addresses or ports as equal,
        // and the enum fields are compared by identity.
        return other != null
                && Objects.equals(address, other.address)
                && addressType == other.addressType
                && Objects.equals(port, other.port)
                && protocol == other.protocol
                && connectType == other.connectType;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isMainConnection() {
        return mainConnection;
    }

    /**
     * Setting the flag does not clear it on other rows; keeping a single main row is up to the
     * caller.
     */
    public void setMainConnection(boolean mainConnection) {
        this.mainConnection = mainConnection;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public AddressType getAddressType() {
        return addressType;
    }

    public void setAddressType(AddressType addressType) {
        this.addressType = addressType;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol;
    }

    public ConnectType getConnectType() {
        return connectType;
    }

    public void setConnectType(ConnectType connectType) {
        this.connectType = connectType;
    }
}
