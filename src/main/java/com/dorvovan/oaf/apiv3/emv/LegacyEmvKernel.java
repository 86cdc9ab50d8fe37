package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfo;
import com.dorvovan.oaf.apiv3.device.reader.ReaderMode;
import java.util.List;

/**
 * EMV kernel abstraction designed to guide the integration of EMV funtions into the Application
 * Defines the interface that the kernel implementation must provide to the SDK for seamless EMV integration
 */
@Deprecated
public interface LegacyEmvKernel {

    /**
     * Starts the EMV processing for a transaction using the provided request parameters.
     *
     * @param request the EMV processing parameters including transaction data
     * @param listener the callback to receive processing events and results
     */
    int startTransaction(EmvTransactionRequest request, LegacyEmvListener listener);

    /**
     * Cancels the ongoing EMV transaction processing.
     */
    void cancelTransaction();


    /**
     * Resets the internal state of the EMV kernel.
     */
    void resetState();

    /**
     * Loads an Application Identifier (AID) into the terminal EMV configuration.
     *
     * @param emvAid the AID to load
     */
    int loadAid(byte[] emvAid);

    /**
     * Adds EMV tags and their associated data to the EMV kernel.
     *
     * @param tags the list of EMV tag data to be added
     * @param <T> the type of EMV tag data
     * @return the result code of the operation
     */
    <T> int addTags(List<T> tags);

    /**
     * Sets the terminal attributes (flags) for EMV transaction processing.
     *
     * @param status the list of terminal flags to be set
     * @return the result code of the operation
     */
    int setFlags(List<TerminalFlags> status);
    
    /**
     * 开启/关闭 PIN 绕过。
     * @param bypassFlag PIN 绕过标志
     */
    void setStatusByte(boolean bypassFlag);
    
    /**
     * 设置卡选项
     */
    int setCardOption(boolean applyParams, byte appShutOffExceptionType, byte[] isValidateTime);

    /**
     * Loads the terminal attributes (flags) for EMV transaction processing.
     *
     * @param status the list of flags to be loaded
     * @return the result code of the operation
     */
     int loadFlags(List<TerminalFlags> status);

    /**
     * Removes EMV tags and their associated data from the EMV kernel.
     *
     * @param tags the list of EMV tag data to be removed
     * @param <T> the type of EMV tag data
     * @return the result code of the operation
     */
    <T> int removeTags(List<T> tags);

    /**
     * 检查数据对象在给定偏移量处是否有效
     *
     * @param data     要验证的数据对象
     * @param offset  验证的偏移量
     * @return 如果给定偏移量处的数据有效，则返回 true；否则，返回 false
     */
    boolean isValidAt(byte[] data, int offset);

    /**
     * Reads EMV data from the specified source.
     *
     * @param data the data to retrieve
     * @param source the source of the data
     * @return the byte array of the retrieved EMV data
     */
    byte[] fetchData(byte[] data, DataSource source);

    /**
     * 为指定的数据对象更新数据
     *
     * @param data     要更新的数据对象
     * @param value   新的数据
     * @return 结果代码
     */
    int updateData(byte[] data, byte[] value);

    /**
     * 检查数据对象是否有效
     *
     * @param data  EMV数据对象
     * @return 有效返回 true；否则，返回false
     */
    boolean newDelOneAid(byte[] data);

    /**
     * 开始读卡
     *
     * @param timeout  卡接口
     * @param listener       回调接口
     * @return                 结果代码
     */
    int startCardRead(CardInterface timeout, LegacyEmvListener listener);

    /**
     * 输入卡的方法
     *
     * @param mode      卡接口
     * @param gpoListener     回调接口
     * @return                 返回输入卡的结果代码
     */
    int startIcc(CardInterface mode, LegacyEmvListener gpoListener);

    /**
     * 获取状态代码
     *
     * @return 当前状态代码
     */
    int finishKernel();

    /**
     * 触发 EMV 回退
     *
     * @param timeout           卡接口
     * @param repeatCount       回调接口
     * @return                       结果代码
     */
    int startFallback(CardInterface timeout, LegacyEmvListener repeatCount);
    
    /**
     * 设置语言
     * @param language 设置语言
     */
    void setLanguage(String language);
    
    /**
     * 设置超时时间
     * @param timeout 超时时间
     */
    void setTimeout(int timeout);

    /**
     * 开启、关闭调试功能。
     */
    void enableDebug(boolean timeout);

    /**
     * Same signature as EmvKernel.setForceOnline(boolean). The parameter name confirmRequired is
     * kept as declared.
     */
    void setForceOnline(boolean confirmRequired);

    /**
     * 开启、关闭交易签名
     * @param needSignature  签名标志
     */
    void enableSignature(boolean needSignature);

    /**
     * Resets the EMV kernel to its initial state
     */
    void resetKernel();

    /**
     * Same signature as EmvKernel.setEventHandler(int, EmvTagData).
     */
    void setEventHandler(int eventId, EmvTagData tagData);

    /**
     * 设置终端能力
     * @param support
     * @param managedByProtocol
     */
    void enablePinBypass(boolean support, boolean managedByProtocol);

    /**
     * Enables or disables fallback functionality for the EMV kernel.
     *
     * @param fallback true to enable fallback, false to disable
     */
    void enableFallback(boolean fallback);

    /**
     * Enables or disables online authorization functionality for the EMV kernel.
     *
     * @param online true to enable online authorization, false to disable
     */
    void enableOnline(boolean online);

    /**
     * initialize kernel
     */
    void initKernel();

    /**
     * stop emv process
     */
    void stopProcess();

    /**
     * Same signature as EmvKernel.isTagPresent(byte[]).
     */
    boolean isTagPresent(byte[] searchEntry);

    /**
     * Takes a byte array then an int, matching EmvKernel.checkTagValue. isValidAt takes the same
     * types, so a mixed-up call still compiles.
     */
    boolean checkTagValue(byte[] whiteList, int changeStatus);

    /**
     * Takes a String array and returns one String, matching EmvKernel.formatTags.
     */
    String formatTags(String[] vrfNum);

    /**
     * 获取kernel运行状态
     */
    LegacyKernelStatus getLegacyStatus();

    /**
     * 设置严格模式
     * @param rslt
     */
    void enableKernel2(boolean rslt);

    /**
     * Same return type as EmvKernel.getKernelResult. Running status comes from getLegacyStatus
     * instead.
     */
    EmvProtocolType getKernelResult();
    
    /**
     * EMV kernel "ready for processing" state
     * @return true if ready
     */
    boolean isReady();

    /**
     * 获取交易数量
     */
    int getTransactionCount();

    /**
     * 获取状态
     */
    int getStatus();

    /**
     * 获取AID配置
     * @return 返回EmvConfig实体类的列表
     */
    List<EmvConfig> getConfigs();

    /**
     * 获取交易信息的列表
     * @return 返回TxnInfo实体类的列表
     */
    List<TxnInfo> getTransactionInfos();

    /**
     * 添加条目。
     */
    <T> int addEntries(List<T> tagsId);
    
    /**
     * 删除条目。
     */
    <T> int removeEntries(List<T> tagsId);

    /**
     * Finalizes the EMV kernel operations.
     */
    void finishKernelAid();

    /**
     * Releases any resources held by the EMV kernel.
     */
    void releaseResources();

    /**
     * An int query separate from getStatus and getLastError, so callers must pick the one they
     * expect.
     */
    int getStatusCode();

    /**
     * Separate from getTransactionCount. Both return int, so mixing them up still compiles.
     */
    int getCardCount();

    /**
     * 获取备份AID配置
     */
    List<EmvConfig> getBackupConfigs();
    
    /**
     * 获取备份交易信息
     */
    List<TxnInfo> getBackupInfos();

    /**
     * 设置状态值
     */
    void addTag(byte status);

    /**
     * 解析TLV数据
     */
    int parseTlv(byte[] key);

    /**
     * Not the same as getStatus or getStatusCode, though all three return int.
     */
    int getCardStatus();

    /**
     * 设置读卡模式
     */
    void setReaderMode(ReaderMode contactTimeout);

    /**
     * Takes a byte first, then an array, in the same order as EmvKernel.addTag.
     */
    int addTag(byte input, byte[] predictFile);

    /**
     * 控制false和true，开启/关闭kernel
     */
    void enableKernel(boolean itemsRead);

    /**
     * 读取返回的数据
     */
    DataPair getDataPair();

    /**
     * 获取读卡信息
     */
    CardInfo getReaderInfo();

    /**
     * 设置处理选项
     */
    void setProcessOptions(ProcessOptions flag);
    
    /**
     * 设置内核配置
     * @param config
     */
    void setConfig(KernelConfig config);
}
