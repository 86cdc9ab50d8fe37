/*
 * Holds a printer status code and message and moves them between processes as a Parcelable.
 * PrintJobBuilder receives one from getPrinterState and printBundle, and gets null instead when
 * the remote call throws a RemoteException. The parcel stores the code and then the message, and
 * the Parcel constructor must read them back in that same order.
 */
package com.pos.sdk.printer;

import android.os.Parcel;
import android.os.Parcelable;

public class PrinterState implements Parcelable {
    /**
     * Apart from STATE_IDLE, each constant is a distinct power of two, so each one sits in its own
     * bit of the int stateCode. The constants are declared short but widen to int when compared
     * with or assigned to stateCode.
     */
    public static final short STATE_IDLE = 0;//空闲
    public static final short STATE_PRINTING = 1;//打印中
    public static final short STATE_PAPER_OUT = 2;//缺纸
    public static final short STATE_OVERHEAT = 4;//过热
    public static final short STATE_LOW_VOLTAGE = 8;//低电压
    public static final short STATE_COVER_OPEN = 16;//盖
    public static final short STATE_ERROR = 32;//错误
    private int stateCode;
    private String stateMsg;

    public PrinterState() {
    }

    public PrinterState(int code, String msg) {
        this.stateCode = code;
        this.stateMsg = msg;
    }

    public static final Creator<PrinterState> CREATOR = new Creator<PrinterState>() {
        @Override
        public PrinterState createFromParcel(Parcel source) {
            return new PrinterState(source);
        }

        @Override
        public PrinterState[] newArray(int size) {
            return new PrinterState[size];
        }
    };

    protected PrinterState(Parcel in) {
        stateCode = in.readInt();
        stateMsg = in.readString();
    }

    public int getStateCode() {
        return stateCode;
    }

    public String getStateMsg() {
        return stateMsg;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public void setStateMsg(String stateMsg) {
        this.stateMsg = stateMsg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(stateCode);
        dest.writeString(stateMsg);
    }

    @Override
    public String toString() {
        return "PrinterState{" +
                "stateCode=" + stateCode +
                ", stateMsg='" + stateMsg + '\'' +
                '}';
    }
}
