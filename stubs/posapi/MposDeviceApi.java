/*
 * Stand-in for the posapi partner interface (posapi.MposDeviceApi), which is not available: the
 * yeepay adapter (MposDriver, MposDevice, CardReader, NullDisplay) implements or calls it for a
 * partner app.
 */
package posapi;

import java.util.List;
import java.util.Map;

public interface MposDeviceApi {
    void setParam(DeviceParamKey paramKey, String value);

    void setParams(Map<DeviceParamKey, String> params);

    String getParam(DeviceParamKey paramKey);

    Map<DeviceParamKey, String> getParams(List<DeviceParamKey> paramKeys);

    CardReaderApi newCardReader();

    Scanner getScanner();

    Display getDisplay();

    boolean isMpBluetooth();

    boolean isMpDevice();

    boolean isCustomKeyboard();

    boolean isReady();

    void setDeviceDate(java.util.Date newDate);

    java.util.Date getDeviceDate();

    String getSerialNumber();

    int nextFlowNo();

    byte[] runCommand(byte[] cmd, byte[] params);

    void release();

    void resetDevice();
}
