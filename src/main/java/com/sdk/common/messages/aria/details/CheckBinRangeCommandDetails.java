/*
 * Holds a PAN string and a RANGES list whose entries each carry LENGTH, RANGE_LOW and RANGE_HIGH
 * strings. copy() gives a new details object that shares the same ranges list, so a change to a
 * Range through one object is seen through the other.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CheckBinRangeCommandDetails extends CommandDetails {
    @Expose
    @SerializedName(value = "PAN")
    private String pan;

    @Expose
    @SerializedName(value = "RANGES")
    private List<Range> ranges;

    /**
     * ranges is copied by reference, not element by element; to keep the source unchanged, replace
     * the list through setRanges instead of editing it.
     */
    public CheckBinRangeCommandDetails(final CheckBinRangeCommandDetails details) {
        super(details);
        pan = details.pan;
        ranges = details.ranges;
    }

    @Override
    public CommandDetails copy() {
        return new CheckBinRangeCommandDetails(this);
    }

    public String getPan() {
        return pan;
    }

    public void setPan(final String pan) {
        this.pan = pan;
    }

    public List<Range> getRanges() {
        return ranges;
    }

    public void setRanges(final List<Range> ranges) {
        this.ranges = ranges;
    }

    /**
     * An inner, non-static class, so every Range needs an enclosing CheckBinRangeCommandDetails
     * instance; its only constructor copies another Range's three strings.
     */
    public class Range {
        @Expose
        @SerializedName("LENGTH")
        private String length;

        @Expose
        @SerializedName("RANGE_LOW")
        private String rangeLow;

        @Expose
        @SerializedName("RANGE_HIGH")
        private String rangeHigh;

        public Range(final Range ranges) {
            length = ranges.length;
            rangeLow = ranges.rangeLow;
            rangeHigh = ranges.rangeHigh;
        }

        public String getLength() {
            return this.length;
        }

        public void setLength(final String length) {
            this.length = length;
        }

        public String getRangeLow() {
            return this.rangeLow;
        }

        public void setRangeLow(final String rangeLow) {
            this.rangeLow = rangeLow;
        }

        public String getRangeHigh() {
            return this.rangeHigh;
        }

        public void setRangeHigh(final String rangeHigh) {
            this.rangeHigh = rangeHigh;
        }

        @Override
        public String toString() {
            return "CheckBinRangeCommandDetails.Ranges(length=" + getLength() + ", rangeLow=" + getRangeLow() + ", rangeHigh=" + getRangeHigh() + ")";
        }
    }
}
