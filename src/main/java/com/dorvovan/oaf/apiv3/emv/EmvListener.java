package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.device.reader.CardInfo;
import java.util.List;

/**
 * EMV交易监听接口
 * 用于处理EMV交易的各种事件回调
 */
public interface EmvListener {

    /**
     * EMV交易开始时调用
     */
    void onStart();

    /**
     * 卡应用选择时调用
     * @param aidList 可用应用列表
     * @param labelList 应用记录列表
     * @param confirmRequired 是否需要用户确认
     */
    void onCardAppSelect(List<String> aidList, List<CardRecord> labelList, boolean confirmRequired);

    /**
     * 检测到卡时调用
     * @param cardInfo 卡片信息
     */
    void onCardDetected(CardInfo cardInfo);

    /**
     * 请求特定类型的卡交互时调用
     * @param requestType 请求类型
     */
    void onRequest(EmvPromptType requestType);

    /**
     * EMV交易完成时调用
     */
    void onFinish();

    /**
     * EMV交易事件发生时调用
     * @param eventType 事件类型
     * @param eventData 事件数据
     */
    void onEvent(int eventType, EmvOutcomeData eventData);

    /**
     * EMV交易结果可用时调用
     * @param success 交易是否成功
     * @param errorCode 交易结果代码
     */
    void onResult(boolean success, int errorCode);

    /**
     * 交易需要确认时调用
     */
    void onConfirm();

    /**
     * 需要移除卡时调用
     */
    void onRemoveCard();
}
