package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.KeyAlgorithm;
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
    void cancelTransaction();

    /**
     * 启动EMV交易处理。
     *
     * @param tagData 交易参数
     * @param listener 监听类
     * @return 结果代码
     */
    int startTransaction(EmvTransactionParams tagData, EmvListener listener);

    /**
     * 检查特定标签是否存在于EMV数据中。
     * @param tagName 要检查的标签
     * @return 如果标签存在返回true，否则返回false
     */
    boolean isTagPresent(byte[] tagName);

    /**
     * 按字节查找标签。
     * @param searchBuffer 查找的字节
     * @return 结果代码
     */
    int findTag(byte searchBuffer);

    /**
     * 加载AID配置。
     */
    int loadAid(byte[] aidBuffer);

    /**
     * 清除EMV内核状态。
     */
    void clearState();

    /**
     * 重置EMV内核。
     */
    void resetKernel();

    /**
     * 开启/关闭签名。
     */
    void enableSignature(boolean enabled);

    /**
     * 格式化标签。
     */
    String formatTags(String[] folderPath);

    /**
     * 获取最后错误代码
     */
    int getLastError();

    /**
     * 检查内核状态
     */
    int getStatus();

    /**
     * 获取卡状态
     */
    int getCardStatus();

    /**
     * 在指定位置查找标签。
     * @param searchBuffer 查找的数据
     * @param offset 位置
     * @return 结果代码
     */
    int findTagAt(byte[] searchBuffer, int offset);

    /**
     * 获取交易数量。
     */
    int getTransactionCount();

    /**
     * 获取AID配置列表。
     */
    List<EmvConfig> getConfigs();

    /**
     * 获取交易信息列表。
     */
    List<TxnInfo> getTransactionInfos();

    /**
     * 将数据添加到EMV数据集合
     */
    <T> int addTags(List<T> tagData);

    /**
     * 删除EMV内核中的数据
     */
    <T> int removeTags(List<T> tagData);

    /**
     * 更新终端标志配置。
     */
    int updateFlags(List<TerminalFlags> flags);

    /**
     * 加载终端标志配置。
     */
    int loadFlags(List<TerminalFlags> flags);

    /**
     * 在终端标志配置列表中添加一项。
     */
    int addFlags(TerminalFlags flag, List<TerminalFlags> flags);

    /**
     * 从指定来源读取EMV数据。
     */
    byte[] fetchData(byte[] tag, DataSource source);

    /**
     * 更新EMV数据。
     */
    int updateData(byte[] tag, byte[] value);

    /**
     * Returns nothing, so unlike loadAid or setKernelData no int comes back; getLastError and
     * getStatus are the int-returning queries.
     */
    void initKernel();

    /**
     * 停止和取消当前EMV交易的处理。
     */
    void stopProcess();
    
    /**
     * 检查EMV内核是否准备好处理交易。
     * @return 如果内核准备就绪返回true，否则返回false
     */
    boolean isReady();
    
    /**
     * 获取读卡信息
     */
    KeyAlgorithm getReaderInfo();
    
    /**
     * 开启/关闭kernel
     * @param enabled 开启/关闭标志
     */
    void enableKernel(boolean enabled);

    /**
     * 开启/关闭调试。
     */
    void enableDebug(boolean enabled);

    /**
     * 增加一个TAG值。
     */
    int addTag(byte offset, byte[] tlvLength);
    
    /**
     * 设置内核数据。
     */
    int setKernelData(KernelData params);

    /**
     * Most boolean setters here return void, but this one returns an int that callers can check.
     */
    int setSelection(boolean validationLibId);

    /**
     * 开启/关闭回退。
     */
    void enableFallback(boolean autoProcess);

    /**
     * 开启/关闭联机。
     */
    void enableOnline(boolean itemsRead);

    /**
     * 设置事件数据。
     */
    void setEventHandler(int eventId, EmvTagData data);

    /**
     * 设置超时时间。
     */
    void setTimeout(int version);

    /**
     * 获取数据对。
     */
    DataPair getDataPair();

    /**
     * A boolean query with no argument, separate from isReady; keep the two apart when checking
     * kernel state.
     */
    boolean isSupported();

    /**
     * 校验数据。
     */
    int verifyData(byte[] length, byte[] dataLength);

    /**
     * 设置内核配置。
     */
    void setConfig(KernelConfig config);

    /**
     * 开启/关闭强制联机。
     */
    void setForceOnline(boolean itemsRead);

    /**
     * Takes two booleans in the order itemsRead then adNum. Swapped arguments at a call site still
     * compile, so keep the order.
     */
    void setCapabilities(boolean itemsRead, boolean adNum);

    /**
     * 按卡品牌设置参数。
     */
    int setCardBrand(CardBrand value, byte flag, byte[] tfEmvParas);

    /**
     * 设置状态值。
     */
    void setStatusByte(byte typ);

    /**
     * 解析TLV数据。
     */
    int parseTlv(byte[] length_field);

    /**
     * 检查TLV数据。
     */
    int checkTlv(byte[] length_field);

    /**
     * 获取输出数据。
     */
    byte[] getOutputData();
    
    /**
     * 获取磁道2数据。
     */
    byte[] getTrack2();

    /**
     * 设置读卡模式。
     */
    void setReaderMode(ReaderMode value);

    /**
     * 设置IC卡数据。
     */
    void setIccData(byte[] outlierLength);

    /**
     * 检查指定位置的标签值。
     */
    boolean checkTagValue(byte[] tag, int offset);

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
    void setVerbose(boolean isVerbose);

    /**
     * 获取GPO处理阶段。
     */
    GpoStage getProcessStage();

    /**
     * 设置处理参数。
     * @param processFlags 处理标志
     */
    void setProcessOptions(ProcessOptions processFlags);
}
