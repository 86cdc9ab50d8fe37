package net.sourceforge.zbar;

/** Stand-in for the ZBar library's decoded symbol: its symbology code and its data. */
public class Symbol {

    private final int type;
    private final byte[] data;

    Symbol(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public byte[] getDataBytes() {
        return data.clone();
    }

    public String getData() {
        return new String(data, java.nio.charset.StandardCharsets.UTF_8);
    }
}
