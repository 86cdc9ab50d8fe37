/* Stand-in for the P2000L's device service (com.basewin.models): a line of a receipt. */
package com.basewin.models;

public class PrintLine {
    private int type;
    private int position;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
