/*
 * Holds the AppCompatActivity that logic code works with: the constructor sets it, the setter can
 * replace it later, and toString prints it as LogicConfig(activity=...).
 */
package com.sdk.common.logics.common.entities;

import androidx.appcompat.app.AppCompatActivity;

public class LogicConfig {
    private AppCompatActivity activity;

    public LogicConfig(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    public AppCompatActivity getActivity() {
        return activity;
    }

    @Override
    public String toString() {
        return "LogicConfig(" +
            "activity=" + getActivity() +
        ")";
    }
}
