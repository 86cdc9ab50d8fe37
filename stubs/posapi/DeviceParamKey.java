/*
 * Stand-in for the posapi partner interface (posapi.DeviceParamKey), which is not available: the
 * yeepay adapter (MposDriver, MposDevice, CardReader, NullDisplay) implements or calls it for a
 * partner app.
 */
package posapi;

public enum DeviceParamKey {
    DeviceParamTrmnlNo, DeviceParamMerchNo, DeviceParamBatchNo, DeviceParamFlowNo, DeviceParamSignFlag, DeviceParamSettleFlag, DeviceParamParamterVersion, DeviceParamParamterTaskId, DeviceParamSoftVersion, DeviceParamSoftTaskId, DeviceParamMerchNm, DeviceParamDebitTotalAmount, DeviceParamDebitTotalCount, DeviceParamCreditTotalAmount, DeviceParamCreditTotalCount, DeviceParamSignedDate, DeviceParamLastOrderPrintStatus, DeviceParamMerchCode, DeviceParamUpadteUrl, DeviceParamUnconfirmRecord, DeviceParamTmsFlag, DeviceParamPosYear, DeviceParamPosDate, DeviceParamPosSN
}
