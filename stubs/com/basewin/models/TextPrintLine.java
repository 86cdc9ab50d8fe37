/* Stand-in for the P2000L's device service (com.basewin.models): a line of text. */
package com.basewin.models;

public class TextPrintLine extends PrintLine {
    private String content = "";
    private int size = 20;
    private boolean bold;
    private boolean invert;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isInvert() {
        return invert;
    }

    public void setInvert(boolean invert) {
        this.invert = invert;
    }
}
