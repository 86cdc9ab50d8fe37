/*
 * String names for the commands, one constant per name, each value equal to its constant's name
 * without the _CMD suffix; for example READ_CARD_CMD is "READ_CARD". All values are distinct, so a
 * name maps back to exactly one constant.
 */
package com.sdk.common.messages.aria.common;

/**
 * Идентификаторы команд.
 */
public class CommandIds {

    /**
     * Загрузка ключей
     */
    public static final String LOAD_KEYS_CMD = "LOAD_KEYS";

    /**
     * Вывести форму на экран
     */
    public static final String EXEC_FORM_CMD = "EXEC_FORM";

    /**
     * Считывание карты
     */
    public static final String READ_CARD_CMD = "READ_CARD";

    /**
     * Проверка файлов
     */
    public static final String CHECK_FILES_CMD = "CHECK_FILES";

    /**
     * Переинициализация
     */
    public static final String REINIT_CMD = "REINIT";

    /**
     * Начало EMV-транзакции
     */
    public static final String BEGIN_EMV_TRX_CMD = "BEGIN_EMV_TRX";

    /**
     * Завершение транзакции
     */
    public static final String END_TRX_CMD = "END_TRX";

    /**
     * Печать
     */
    public static final String PRINT_CMD = "PRINT";

    /**
     * The constants from here on that have no description keep the same rule: the value is the
     * constant name minus _CMD.
     */
    public static final String CONFIGURE_CMD = "CONFIGURE";

    /**
     * Завершение EMV-транзакции
     */
    public static final String COMPLETE_EMV_TRX_CMD = "COMPLETE_EMV_TRX";

    /**
     * Загрузка KLK ключа
     */
    public static final String LOAD_KLK_CMD = "LOAD_KLK";

    /**
     * Отправка сертификатов
     */
    public static final String SEND_CERT_CMD = "SEND_CERT";

    /**
     * Установка часов
     */
    public static final String SET_CLOCK_CMD = "SET_CLOCK";

    /**
     * Ввод пин-кода
     */
    public static final String ENTER_PIN_CMD = "ENTER_PIN";

    /**
     * Обновление прошивки
     */
    public static final String UPGRADE_SW_CMD = "UPGRADE_SW";
    /**
     * Three names with no description here; they follow the naming rule above.
     */
    public static final String IDLE_CMD = "IDLE";
    public static final String EXEC_FLOW_CMD = "EXEC_FLOW";
    public static final String LOAD_FLOW_CMD = "LOAD_FLOW";

    /**
     * Проверка на BIN диапазон
     */
    public static final String CHECK_BIN_RANGE_CMD = "CHECK_BIN_RANGE";
    /**
     * Offline-transaction and log names; each value matches its constant name minus _CMD.
     */
    public static final String BEGIN_OFFLINE_TRX_CMD = "BEGIN_OFFLINE_TRX";
    public static final String LOG_SAVE_TRX_CMD = "LOG_SAVE_TRX";
    public static final String LOG_SEARCH_CMD = "LOG_SEARCH";
    public static final String FINISH_CMD = "FINISH";

    /**
     * Выгрузка оффлайн-журнала
     */
    public static final String UPLOAD_OFFLINE_LOG_CMD = "UPLOAD_OFFLINE_LOG";

    /**
     * Выгрузка оффлайн-транзакции
     */
    public static final String UPLOAD_OFFLINE_TRX_CMD = "UPLOAD_OFFLINE_TRX";
    /**
     * The remaining names run to the end of the class and all follow the same rule.
     */
    public static final String RESET_OFFLINE_LOG_CMD = "RESET_OFFLINE_LOG";
    public static final String PRINT_OFFLINE_LOG_CMD = "PRINT_OFFLINE_LOG";
    public static final String SET_RCPT_COUNTER_CMD = "SET_RCPT_COUNTER";
    public static final String ECR_RESULT_CMD = "ECR_RESULT";
    public static final String NO_OP_CMD = "NO_OP";
    public static final String ENCRYPT_CMD = "ENCRYPT";
    public static final String DECRYPT_CMD = "DECRYPT";
    public static final String UPDATE_STOPLISTS_CMD = "UPDATE_STOPLISTS";
    public static final String CHECK_STOPLIST_CMD = "CHECK_STOPLIST";
    /**
     * Two prefixed pairs share one pattern: a prefix followed by LOCAL_READ_CARD or
     * LOCAL_FLOW_ECR_RESULT.
     */
    public static final String PRIVAT_LOCAL_READ_CARD_CMD = "PRIVAT_LOCAL_READ_CARD";
    public static final String PRIVAT_LOCAL_FLOW_ECR_RESULT_CMD = "PRIVAT_LOCAL_FLOW_ECR_RESULT";
    public static final String RZD_LOCAL_READ_CARD_CMD = "RZD_LOCAL_READ_CARD";
    public static final String RZD_LOCAL_FLOW_ECR_RESULT_CMD = "RZD_LOCAL_FLOW_ECR_RESULT";
    public static final String SCAN_CODE_CMD = "SCAN_CODE";
    public static final String GO_ONLINE_CMD = "GO_ONLINE";
    public static final String RESET_SECURE_CMD = "RESET_SECURE";
    public static final String SET_LOCALE_CMD = "SET_LOCALE";
}
