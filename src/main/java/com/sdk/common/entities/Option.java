/*
 * Holds one form control as the host sends it, readable by Gson through the serialized names and
 * passable between Android components as a Parcelable. The copy constructor and copy give a deep
 * copy of the parameter list, so edits to a copy's Params do not reach the source. Parcel writing
 * and reading follow the same field order: the four strings, then the typed params list.
 */
package com.sdk.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * What the host sends for one control of a form: its type, input mask, secure flag and the
 * parameters (texts, images, list entries) it shows.
 */
public class Option implements Parcelable {

    @Expose
    @SerializedName("CONTROL_ID")
    private String controlId;
    @Expose
    @SerializedName("CONTROL_TYPE")
    private String controlType;
    @Expose
    @SerializedName("EDIT_MASK")
    private String editMask;
    /**
     * Kept as the raw string the host sent; nothing here turns it into a boolean.
     */
    @Expose
    @SerializedName("SECURE")
    private String secure;
    @Expose
    @SerializedName("PARAMS")
    private List<Params> params;

    public Option() {
    }

    /**
     * The strings are shared, since they are immutable, and each Params is copied anew. A null
     * params list stays null instead of becoming empty. other must not be null.
     */
    public Option(Option other) {
        this.controlId = other.controlId;
        this.controlType = other.controlType;
        this.editMask = other.editMask;
        this.secure = other.secure;
        if (other.params != null) {
            this.params = new ArrayList<>();
            for (Params param : other.params) {
                this.params.add(new Params(param));
            }
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes, so reordering either side shifts every
     * field. A null list written by writeTypedList reads back as null.
     */
    protected Option(Parcel in) {
        controlId = in.readString();
        controlType = in.readString();
        editMask = in.readString();
        secure = in.readString();
        params = in.createTypedArrayList(Params.CREATOR);
    }

    public Option copy() {
        return new Option(this);
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getControlType() {
        return controlType;
    }

    public void setControlType(String controlType) {
        this.controlType = controlType;
    }

    public String getEditMask() {
        return editMask;
    }

    public String getSecure() {
        return secure;
    }

    /**
     * Returns the live list, so changes made through it alter this Option.
     */
    public List<Params> getParams() {
        return params;
    }

    public void setParams(List<Params> params) {
        this.params = params;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(controlId);
        dest.writeString(controlType);
        dest.writeString(editMask);
        dest.writeString(secure);
        dest.writeTypedList(params);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel readers use this to rebuild Options; newArray only allocates an array of nulls.
     */
    public static final Creator<Option> CREATOR = new Creator<Option>() {
        @Override
        public Option createFromParcel(Parcel in) {
            return new Option(in);
        }

        @Override
        public Option[] newArray(int size) {
            return new Option[size];
        }
    };

    @Override
    public String toString() {
        return "Option(controlId=" + controlId + ", controlType=" + controlType + ", editMask=" + editMask
                + ", params=" + params + ")";
    }

    /**
     * One parameter of a control: its id, text value and image name.
     */
    public static class Params implements Parcelable {
        @Expose
        @SerializedName("PARAM_ID")
        private String paramId;
        @Expose
        @SerializedName("VALUE")
        private String value;
        @Expose
        @SerializedName("IMAGE")
        private String image;

        public Params() {
        }

        /**
         * A field-by-field copy of the three strings, used by the Option copy constructor; other
         * must not be null.
         */
        public Params(Params other) {
            this.paramId = other.paramId;
            this.value = other.value;
            this.image = other.image;
        }

        /**
         * Reads paramId, value and image in the same order writeToParcel writes them.
         */
        protected Params(Parcel in) {
            paramId = in.readString();
            value = in.readString();
            image = in.readString();
        }

        public String getParamId() {
            return paramId;
        }

        public void setParamId(String paramId) {
            this.paramId = paramId;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getImage() {
            return image;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(paramId);
            dest.writeString(value);
            dest.writeString(image);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Lets createTypedArrayList in Option's parcel constructor rebuild each parameter.
         */
        public static final Creator<Params> CREATOR = new Creator<Params>() {
            @Override
            public Params createFromParcel(Parcel in) {
                return new Params(in);
            }

            @Override
            public Params[] newArray(int size) {
                return new Params[size];
            }
        };

        @Override
        public String toString() {
            return "Params(paramId=" + paramId + ", value=" + value + ")";
        }
    }
}
