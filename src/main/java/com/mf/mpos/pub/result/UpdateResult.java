package com.mf.mpos.pub.result;

import com.mf.mpos.pub.PosConstants;

public class UpdateResult extends BaseResult {
    public PosConstants.UpdateStatus status;
    public PosConstants.UpdateType updateType;
    public byte[] data;
    public boolean success;

    /**
     * True only with no communication error, status SUCC, type END and success set. A null error
     * counts as failure.
     */
    public boolean isSuccess()
    {
        boolean result = false;
        if ((this.error ==  PosConstants.CommError.NOERROR)) {
            if ((this.status == PosConstants.UpdateStatus.SUCC) &&
                    (this.updateType == PosConstants.UpdateType.END) &&
                    this.success)
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks error, then status, then type, then success. Returns the success text exactly when
     * isSuccess is true.
     */
    public String getMessage() {
        if (this.error != PosConstants.CommError.NOERROR) {
            return "Communication failed:" + this.error.toDisplayName();
        }
        if (this.status != PosConstants.UpdateStatus.SUCC) {
            return this.status.toDisplayName() + " " + this.updateType.toDisplayName();
        }
        if (this.updateType != PosConstants.UpdateType.END) {
            return this.status.toDisplayName()  + " " + this.updateType.toDisplayName();
        }
        if (this.success) {
            return "Update successed";
        }
        return "Check error";
    }
}
