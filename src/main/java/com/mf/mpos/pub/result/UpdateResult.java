package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

public class UpdateResult extends BaseResult {
    public PosConstants.UpdateStatus status;
    public PosConstants.UpdateType type;
    public byte[] data;
    public boolean valid;

    /**
     * True only with no communication error, status SUCC, type END and valid set. A null error
     * counts as failure.
     */
    public boolean isSuccess()
    {
        boolean result = false;
        if ((this.error ==  PosConstants.CommError.NOERROR)) {
            if ((this.status == PosConstants.UpdateStatus.SUCC) &&
                    (this.type == PosConstants.UpdateType.END) &&
                    this.valid)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks error, then status, then type, then valid. Returns the success text exactly when
     * isSuccess is true.
     */
    public String getMessage() {
        if (this.error != PosConstants.CommError.NOERROR) {
            return "Communication failed:" + this.error.toDisplayName();
        }
        if (this.status != PosConstants.UpdateStatus.SUCC) {
            return this.status.toDisplayName() + " " + this.type.toDisplayName();
        }
        if (this.type != PosConstants.UpdateType.END) {
            return this.status.toDisplayName()  + " " + this.type.toDisplayName();
        }
        if (this.valid) {
            return "Update successed";
        }
        return "Check error";
    }
}
