/*
 * Hosts the SDK in a screen that holds one text view, whose text reports progress. onResume builds
 * an SDKConfig from the launching intent's extras and hands it to SdkStateRouter, and the init
 * callback replaces the initial text. onboard and startOperation both go through the StateRouter
 * singleton. startOperation opens the SDK's activity for a result under REQUEST_OPERATION, and
 * onActivityResult turns the returned intent into a Response through the same TransactionMediator.
 * getStatus exposes the view so a caller can read the current state.
 */
package com.sdk.example;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.torrovik.cardterminal.hal.InitCallback;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.logics.common.globalmanager.GlobalManager;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.common.transactionmediator.TransactionMediator;
import com.sdk.common.logics.sdk.AsapExecutor;
import com.sdk.common.logics.sdk.SDKConfig;
import com.sdk.common.logics.sdk.SDKException;
import com.sdk.common.logics.sdk.SdkOnboardingMediator;
import com.sdk.common.logics.sdk.SdkStateRouter;
import com.sdk.common.services.entities.AddressType;

/**
 * Example of an app that embeds the SDK: builds an SDKConfig (Aria and CA addresses from the
 * extras ARIA_ADDRESS / CA_ADDRESS as "host:port"; empty means none; TAP2PHONE false runs the
 * terminal model the device is), starts the SDK on resume and
 * shows the init result; onboard and startOperation then run those jobs through the SDK.
 */
public class HostActivity extends AppCompatActivity {
    public static final String EXTRA_ARIA = "ARIA_ADDRESS";
    public static final String EXTRA_CA = "CA_ADDRESS";
    public static final String EXTRA_TAP2PHONE = "TAP2PHONE";
    /**
     * Request code for the SDK's operation activity; onActivityResult parses only results that
     * carry it.
     */
    public static final int REQUEST_OPERATION = 1;
    private static final String CURRENCY = "980";
    /**
     * Passed unchanged as the transaction argument of every init call in startOperation.
     */
    private static final String TRX = "1";

    /**
     * The only view on the screen, and its text is the progress signal: SdkStartRunner waits for
     * it to leave "SDK init running", and after onboarding for a text starting with "Onboarding".
     */
    private TextView status;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        status = new TextView(this);
        status.setText("SDK init running");
        setContentView(status);
    }

    @Override
    protected void onResume() {
        // A new SDKConfig is built and passed on every resume, so init runs again each time the
        // activity comes back to the front.
        super.onResume();
        SDKConfig config = new SDKConfig(this);
        config.setPackageName(getPackageName());
        // An absent extra means true, and the flavor below follows the same flag: Emulator when
        // true, Terminal when false.
        boolean tap2Phone = getIntent().getBooleanExtra(EXTRA_TAP2PHONE, true);
        config.setTap2Phone(tap2Phone);
        config.setDebug(true);
        config.setApplication(new SDKConfig.Application()
                .setId(getPackageName())
                .setFlavor(tap2Phone ? "Emulator" : "Terminal")
                .setActivityClass(HostActivity.class)
                .setFinishActivityAction(getPackageName() + ".FINISH")
                .setVersion("1.0")
                .setBuildType("debug"));
        config.setAriaAddress(address(getIntent().getStringExtra(EXTRA_ARIA)));
        config.setCaAddress(address(getIntent().getStringExtra(EXTRA_CA)));
        // The callbacks touch the view only through runOnUiThread, which runs the update at once
        // on the main thread and otherwise posts it there.
        SdkStateRouter.getInstance(GlobalManager.getInstance()).onResume(config, new InitCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(() -> status.setText("SDK init succeeded"));
            }

            @Override
            public void onError(Throwable error) {
                // An SDKException yields its error code as text; any other throwable yields its
                // toString, or "null" when it is absent.
                String reason = error instanceof SDKException
                        ? String.valueOf(((SDKException) error).getErrorCode()) : String.valueOf(error);
                runOnUiThread(() -> status.setText("SDK init failed: " + reason));
            }
        });
    }

    /** Onboards the terminal at the CA; the status shows the outcome. */
    public void onboard() {
        // Onboarding is started on a new thread, and both callbacks post back to update status.
        new Thread(() -> StateRouter.getInstance().getOnboardingMediator().startOnboarding(
                new SdkOnboardingMediator.OnboardingCallback() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(() -> status.setText("Onboarding succeeded"));
                    }

                    @Override
                    public void onError(Throwable error) {
                        runOnUiThread(() -> status.setText("Onboarding failed: " + error));
                    }
                })).start();
    }

    /**
     * Runs an operation through the SDK; the status shows the parsed response. The operation is
     * written "sale AMOUNT", "payment AMOUNT", "void AMOUNT RRN", "refund AMOUNT INVOICE",
     * "balance", "reconciliation", "log" or "report MODE" (amounts in minor units, currency 980).
     */
    public void startOperation(String operation) {
        // Trims the input, then splits on runs of whitespace: " void 1500 42 " gives [void, 1500,
        // 42], which leads to initVoid("1500", CURRENCY, "42", TRX). A missing argument throws
        // ArrayIndexOutOfBoundsException, and a non-numeric report mode throws
        // NumberFormatException. An empty string reaches the default case.
        String[] a = operation.trim().split("\\s+");
        TransactionMediator mediator = StateRouter.getInstance().getTransactionMediator();
        AsapExecutor.Initable initable;
        switch (a[0]) {
            case "sale": initable = mediator.initSale(a[1], CURRENCY, TRX); break;
            case "payment": initable = mediator.initPayment(a[1], CURRENCY, TRX); break;
            case "void": initable = mediator.initVoid(a[1], CURRENCY, a[2], TRX); break;
            case "refund": initable = mediator.initRefund(a[1], CURRENCY, a[2], TRX); break;
            case "balance": initable = mediator.initBalance(CURRENCY, TRX); break;
            case "reconciliation": initable = mediator.initReconciliation(TRX); break;
            case "log": initable = mediator.initLog(TRX); break;
            case "report": initable = mediator.initReport(TRX, Integer.parseInt(a[1])); break;
            default: status.setText("Unknown operation " + a[0]); return;
        }
        // Opens the SDK's activity for a result under REQUEST_OPERATION, so the answer arrives in
        // onActivityResult.
        initable.start(this, REQUEST_OPERATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPERATION) {
            Response response = StateRouter.getInstance().getTransactionMediator().parseResponse(data);
            status.setText("Result: " + response);
        }
    }

    private static SDKConfig.Address address(String hostPort) {
        if (hostPort == null || hostPort.isEmpty()) {
            return null;
        }
        int colon = hostPort.lastIndexOf(':');
        return new SDKConfig.Address(hostPort.substring(0, colon), hostPort.substring(colon + 1), AddressType.IP);
    }

    public TextView getStatus() {
        return status;
    }
}
