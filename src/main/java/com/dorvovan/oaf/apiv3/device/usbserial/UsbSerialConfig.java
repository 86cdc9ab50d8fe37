/*
 * Mutable set of USB serial connection settings: the vendor and product IDs used to pick a device,
 * and the baud rate, data bits, parity and stop bits applied once it is open. It does no
 * validation.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

public class UsbSerialConfig {
    private int vendorId;
    private int productId;
    private int baudRate;
    private int dataBits;
    private int stopBits;
    private int parity;

    /**
     * Defaults are a fixed vendor and product ID pair with 115200 baud, 8 data bits, no parity and
     * 1 stop bit, matching the DATA_BITS_8, PARITY_NONE and STOP_BITS_1 codes.
     */
    public UsbSerialConfig(){
        this.vendorId = 1659;
        this.productId = 9123;
        this.baudRate = 115200;
        this.dataBits = 8;
        this.parity = 0;
        this.stopBits = 1;
    }

    /**
     * Parity comes before stopBits in this parameter list, so a call like (vid, pid, 9600, 8, 2,
     * 1) means even parity and one stop bit.
     */
    public UsbSerialConfig(int vendorId, int productId, int baudRate, int dataBits, int parity, int stopBits) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.baudRate = baudRate;
        this.dataBits = dataBits;
        this.stopBits = stopBits;
        this.parity = parity;
    }

    public int getVendorId() {
        return vendorId;
    }

    public void setVendorId(int vendorId) {
        this.vendorId = vendorId;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }

    public int getDataBits() {
        return dataBits;
    }

    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
    }

    public int getParity() {
        return parity;
    }

    public void setParity(int parity) {
        this.parity = parity;
    }

    public int getStopBits() {
        return stopBits;
    }

    public void setStopBits(int stopBits) {
        this.stopBits = stopBits;
    }
}
