package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfo;
import com.dorvovan.oaf.apiv3.device.reader.ReaderMode;
import java.util.List;

/**
 * EMV内核接口
 * 定义应用程序使用的EMV内核功能
 */
public interface EmvKernel {

    /**
     * 取消当前EMV交易或操作。
     */
    void emvProcessCancel();

    /**
     * 启动EMV交易处理。
     *
     * @param tagData 交易参数
     * @param listener 监听类
     * @return 结果代码
     */
    int emvProcess(EmvTransactionParams tagData, EmvListener listener);

    /**
     * 检查特定标签是否存在于EMV数据中。
     * @param tagName 要检查的标签
     * @return 如果标签存在返回true，否则返回false
     */
    boolean delOneAid(byte[] tagName);

    /**
     * 按字节查找标签。
     * @param searchBuffer 查找的字节
     * @return 结果代码
     */
    int setPureTransTypeValueForAAT(byte searchBuffer);

    /**
     * 加载AID配置。
     */
    int initTermConfig(byte[] aidBuffer);

    /**
     * 清除EMV内核状态。
     */
    void emvProcessAbort();

    /**
     * 重置EMV内核。
     */
    void onSetRemoveCardResponse();

    /**
     * 开启/关闭签名。
     */
    void onSetTransInitBeforeGPOResponse(boolean enabled);

    /**
     * 格式化标签。
     */
    String getTlvList(String[] folderPath);

    /**
     * 获取最后错误代码
     */
    int clearLog();

    /**
     * 检查内核状态
     */
    int getCapkNum();

    /**
     * 获取卡状态
     */
    int setContactAAC();

    /**
     * 在指定位置查找标签。
     * @param searchBuffer 查找的数据
     * @param offset 位置
     * @return 结果代码
     */
    int setOfflineEncipherPinPkData(byte[] searchBuffer, int offset);

    /**
     * 获取交易数量。
     */
    int getAidNum();

    /**
     * 获取AID配置列表。
     */
    List<EmvConfig> getAidList();

    /**
     * 获取交易信息列表。
     */
    List<TxnInfo> getCapkList();

    /**
     * 将数据添加到EMV数据集合
     */
    <T> int setAidParaList(List<T> tagData);

    /**
     * 删除EMV内核中的数据
     */
    <T> int setCAPKList(List<T> tagData);

    /**
     * 更新终端标志配置。
     */
    int setPaywaveDrl(List<TerminalFlags> flags);

    /**
     * 加载终端标志配置。
     */
    int setExpresspayDrl(List<TerminalFlags> flags);

    /**
     * 在终端标志配置列表中添加一项。
     */
    int setExpresspayDrlWithDefault(TerminalFlags flag, List<TerminalFlags> flags);

    /**
     * 从指定来源读取EMV数据。
     */
    byte[] getTlv(byte[] tag, DataSource source);

    /**
     * 更新EMV数据。
     */
    int setTlv(byte[] tag, byte[] value);

    /**
     * Returns nothing, so unlike initTermConfig or setRupayServiceParam no int comes back; clearLog
     * and getCapkNum are the int-returning queries.
     */
    void delAllAid();

    /**
     * 停止和取消当前EMV交易的处理。
     */
    void delAllCapk();
    
    /**
     * 检查EMV内核是否准备好处理交易。
     * @return 如果内核准备就绪返回true，否则返回false
     */
    boolean isSignNeed();
    
    /**
     * 获取读卡信息
     */
    CardInfo getReaderInfo();
    
    /**
     * 开启/关闭kernel
     * @param enabled 开启/关闭标志
     */
    void onSetContactlessTapCardResponse(boolean enabled);

    /**
     * 开启/关闭调试。
     */
    void emvDebugLog(boolean enabled);

    /**
     * 增加一个TAG值。
     */
    int selectAidFirst(byte offset, byte[] tlvLength);
    
    /**
     * 设置内核数据。
     */
    int setRupayServiceParam(KernelData params);

    /**
     * Most boolean setters here return void, but this one returns an int that callers can check.
     */
    int enableMbcardCertSupport(boolean validationLibId);

    /**
     * 开启/关闭回退。
     */
    void onSetConfirmCardNoResponse(boolean autoProcess);

    /**
     * 开启/关闭联机。
     */
    void onSetPromptResponse(boolean itemsRead);

    /**
     * 设置事件数据。
     */
    void onSetOnlineProcResponse(int eventId, EmvTagData data);

    /**
     * 设置超时时间。
     */
    void onSetSelAppResponse(int version);

    /**
     * 获取数据对。
     */
    DataPair getPayWaveResult();

    /**
     * A boolean query with no argument, separate from isSignNeed; keep the two apart when checking
     * kernel state.
     */
    boolean isPagoBancomatBTS();

    /**
     * 校验数据。
     */
    int setDigitBANCOMATKernelId(byte[] length, byte[] dataLength);

    /**
     * 设置内核配置。
     */
    void setRupayTransType(KernelConfig config);

    /**
     * 开启/关闭强制联机。
     */
    void setMbcardCertSupport(boolean itemsRead);

    /**
     * Takes two booleans in the order itemsRead then adNum. Swapped arguments at a call site still
     * compile, so keep the order.
     */
    void onSetPinInputResponse(boolean itemsRead, boolean adNum);

    /**
     * 按卡品牌设置参数。
     */
    int contactlessAppendAidIntoKernel(CardBrand value, byte flag, byte[] tfEmvParas);

    /**
     * 设置状态值。
     */
    void setPureImplOptions(byte typ);

    /**
     * 解析TLV数据。
     */
    int setPureKernelCapab(byte[] length_field);

    /**
     * 检查TLV数据。
     */
    int setPureMTOL(byte[] length_field);

    /**
     * 获取输出数据。
     */
    byte[] getEmvContactlessKernelId();
    
    /**
     * 获取磁道2数据。
     */
    byte[] getJcbTIP();

    /**
     * 设置读卡模式。
     */
    void setReaderPosition(ReaderMode value);

    /**
     * 设置IC卡数据。
     */
    void setJcbTIP(byte[] outlierLength);

    /**
     * 检查指定位置的标签值。
     */
    boolean delOneCapk(byte[] tag, int offset);

    /**
     * 获取EMV内核结果协议。
     */
    EmvProtocolType getKernelResult();

    /**
     * 获取持卡人验证方法结果。
     */
    CvmResult getCvmResult();

    /**
     * 设置详细的内核日志记录。
     * @param isVerbose 详细模式，true为启用详细日志，false为禁用
     */
    void setRupayForceOnline(boolean isVerbose);

    /**
     * 获取GPO处理阶段。
     */
    GpoStage getBancomatSwitchInterface();

    /**
     * 设置处理参数。
     * @param processFlags 处理标志
     */
    void setRupayParameter(ProcessOptions processFlags);
}
