/*
 * Hosts one payment operation on screen. The static init methods return launchers that start this
 * activity with an operation bundle, and onCreate passes the launching Intent to AsapExecutor,
 * which runs the request on a worker thread. The result comes back through asapCallback: an error
 * message is shown and held for the given time, then onFinish sets the activity result and closes
 * the activity. Lifecycle calls are forwarded to StateRouter, and the SdkStateRouter flag for
 * stopping the cashbox on destroy is cleared on resume and set on destroy.
 */
package com.sdk.common.logics.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torrovik.utils.logger.Logger;
import com.sdk.R;
import com.sdk.common.BaseActivity;
import com.sdk.common.logics.common.entities.LogicConfig;
import com.sdk.common.logics.common.router.Router;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.ui.fragment.LayoutFragment;

public class AriaPaymentActivity extends BaseActivity {

    private static final String TAG = AriaPaymentActivity.class.getName();

    /**
     * Each static init method only forwards to the matching AsapExecutor factory and never touches
     * an activity instance.
     */
    public static AsapExecutor.Initable initSale(long amount, int currency, String trxNumber) {
        return AsapExecutor.initSale(amount, currency, trxNumber);
    }

    public static AsapExecutor.Initable initPayment(long amount, int currency, String trxNumber) {
        return AsapExecutor.initPayment(amount, currency, trxNumber);
    }

    public static AsapExecutor.Initable initVoid(long amount, int currency, String receipt, String trxNumber){
        return AsapExecutor.initVoid(amount, currency, receipt, trxNumber);
    }

    public static AsapExecutor.Initable initRefund(long amount, int currency, String rrn, String trxNumber) {
        return AsapExecutor.initRefund(amount, currency, rrn, trxNumber);
    }

    public static AsapExecutor.Initable initBalance(int currency, String trxNumber) {
        return AsapExecutor.initBalance(currency, trxNumber);
    }

    public static AsapExecutor.Initable initReconciliation(String trxNumber) {
        return AsapExecutor.initReconciliation(trxNumber);
    }

    public static AsapExecutor.Initable initLog(String trxNumber) {
        return AsapExecutor.initLog(trxNumber);
    }

    public static AsapExecutor.Initable initReport(String trxNumber, int commandMode) {
        return AsapExecutor.initReport(trxNumber, commandMode);
    }

    /**
     * Returns true for a recreated activity, which makes onCreate stop before it sets the layout
     * or starts a new execution.
     */
    private boolean hasSavedState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Logger.instance().d(TAG, "ON_CREATE!!!!!! savedInstanceState != null");
            return true;
        } else {
            Logger.instance().d(TAG, "ON_CREATE!!!!!! savedInstanceState == null");
            return false;
        }
    }

    /**
     * Both callbacks are invoked on AsapExecutor's worker thread, not the main thread. On an error
     * onMessage runs before onFinish, so the activity closes only after the message wait has
     * ended.
     */
    private AsapExecutor.ResultCallback asapCallback = new AsapExecutor.ResultCallback() {

        @Override
        public void onMessage(String message, long time) {
            showMessageAndWait(message, time);
        }

        @Override
        public void onFinish(int resultCode, Intent intent) {
            AriaPaymentActivity.this.setResult(resultCode, intent);
            finish();
        }
    };

    private void showMessageAndWait(String message, long time) {
        // Shows the message through the cert_expire layout, then blocks the calling worker thread
        // for time milliseconds. With the 5000 passed by AsapExecutor, the result is delivered
        // about five seconds later.
        replaceFragment(LayoutFragment.newInstance("cert_expire", new CertExpireOptions(this, message)), false);
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            // stop waiting when interrupted
        }
    }

    @Override
    protected int getDefaultColor() {
        return R.color.sdk_common_color_black;
    }

    @Override
    protected int getLowBatteryColor() {
        return R.color.sdk_common_color_red;
    }

    @Override
    protected int getEnterAnimation() {
        return R.anim.alpha_in;
    }

    @Override
    protected int getExitAnimation() {
        return R.anim.alpha_out;
    }

    @Override
    protected int getContainerId() {
        return R.id.container_layout;
    }

    @Override
    protected int getPushEnterAnimation() {
        return R.anim.enter_from_right;
    }

    @Override
    protected int getPushExitAnimation() {
        return R.anim.exit_to_right;
    }

    @Override
    protected Router getRouter() {
        return null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.instance().d(TAG, "onCreate");
        if (hasSavedState(savedInstanceState)) {
            return;
        }
        setContentView(R.layout.sdk_activity_main);
        // Layout 104 stays on screen while the request runs; the message layout replaces it only
        // when an error is reported.
        replaceFragment(LayoutFragment.newInstance(String.valueOf(104), null), false);
        // Posting defers execution until after onCreate returns. The Intent's bundle extra, set by
        // BundleInitable.start, selects the operation.
        new Handler().post(() -> AsapExecutor.getInstance().execute(getIntent(), asapCallback));
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        Logger.instance().d(TAG, "onSaveInstanceState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.instance().d(TAG, "onResume");
        // StateRouter.onResume is posted to run after onResume returns, while the stop-on-destroy
        // flag is cleared right away.
        new Handler().post(()-> StateRouter.getInstance().onResume(new LogicConfig(this), null));
        StateRouter stateRouter = StateRouter.getInstance();
        if (stateRouter instanceof SdkStateRouter) {
            ((SdkStateRouter) stateRouter).setStopCashboxOnDestroy(false);
        }
    }

    @Override
    protected void onDestroy() {
        Logger.instance().d(TAG, "onDestroy");
        // The router's onDestroy runs before the flag is set back to true and before
        // super.onDestroy.
        StateRouter.getInstance().onDestroy(this);
        StateRouter stateRouter = StateRouter.getInstance();
        if (stateRouter instanceof SdkStateRouter) {
            ((SdkStateRouter) stateRouter).setStopCashboxOnDestroy(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so a back press never closes the activity by default; the router's
        // activity listener decides what happens.
        StateRouter.getInstance().getActivityListener().onActivityBackPressed();
    }
}
