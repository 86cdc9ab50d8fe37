/*
 * Holds the fields of one command as a plain value object; Lombok generates getters, toString and
 * a builder with set-prefixed methods that subclass builders can extend, and several fields are
 * also public.
 */
package com.sdk.common.messages.aria.commands;

import com.sdk.common.messages.aria.entities.AriaEntityType;

import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@Getter
@SuperBuilder(setterPrefix = "set")
@ToString
public class EcrCommand {
    public Long amount;
    public Integer currency;
    public int operation;
    public String receiptNum;
    public String rrn;

    public String merchantId;

    public String mid;
    private boolean localLogic;
    private List<String> commandsOfLocalLogic;

    private Integer ecrParam;
    private String trn;
    private String token;
    private String origTrn;
    private AriaEntityType transactionType;
}
