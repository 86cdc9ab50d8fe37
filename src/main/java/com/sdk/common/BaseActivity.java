package com.sdk.common;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.sdk.R;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.logics.common.activitymanager.ActivityManager;
import com.sdk.common.logics.common.router.Router;

/**
 * Base of the terminal's activities: swaps the screen fragments into the container with the
 * activity's animations, tints the background on low battery and shows toasts. It keeps the
 * ActivityManager told which activity is on screen.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "BaseActivity";

    /**
     * A toast: its text, duration (Toast.LENGTH_*) and gravity (0 keeps the default place).
     */
    public static class ToastSettings {
        private final String text;
        private final int duration;
        private final int gravity;

        public ToastSettings(String text, int duration, int gravity) {
            this.text = text;
            this.duration = duration;
            this.gravity = gravity;
        }

        public String getText() {
            return text;
        }

        public int getDuration() {
            return duration;
        }

        public int getGravity() {
            return gravity;
        }
    }

    /*
     * The SDK's look, which an activity may change: black background, red on low battery, a fade
     * in and out, and pushed screens sliding in from the right.
     */
    protected int getDefaultColor() {
        return R.color.sdk_common_color_black;
    }

    protected int getLowBatteryColor() {
        return R.color.sdk_common_color_red;
    }

    protected int getEnterAnimation() {
        return R.anim.alpha_in;
    }

    protected int getExitAnimation() {
        return R.anim.alpha_out;
    }

    protected int getContainerId() {
        return R.id.container_layout;
    }

    protected int getPushEnterAnimation() {
        return R.anim.enter_from_right;
    }

    protected int getPushExitAnimation() {
        return R.anim.exit_to_right;
    }

    protected abstract Router getRouter();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityManager.getInstance().setCurrentActivity(this);
        setLowBattery(ActivityManager.getInstance().isLowBattery());
    }

    @Override
    protected void onDestroy() {
        ActivityManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    /**
     * Shows the fragment in the container. A pushed fragment slides in with the push animations
     * and goes on the back stack; otherwise it replaces the screen with the plain animations. May
     * be called from any thread.
     */
    public void replaceFragment(final Fragment fragment, final boolean push) {
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) {
                Logger.instance().w(TAG, "replaceFragment: activity is finishing");
                return;
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (push) {
                transaction.setCustomAnimations(getPushEnterAnimation(), getExitAnimation(),
                        getEnterAnimation(), getPushExitAnimation());
                transaction.addToBackStack(null);
            } else {
                transaction.setCustomAnimations(getEnterAnimation(), getExitAnimation());
            }
            transaction.replace(getContainerId(), fragment);
            transaction.commitAllowingStateLoss();
        });
    }

    public void setLowBattery(boolean isLow) {
        View container = findViewById(getContainerId());
        if (container != null) {
            container.setBackgroundColor(ContextCompat.getColor(this,
                    isLow ? getLowBatteryColor() : getDefaultColor()));
        }
    }

    public void showToast(ToastSettings settings) {
        Toast toast = Toast.makeText(this, settings.getText(), settings.getDuration());
        if (settings.getGravity() != 0) {
            toast.setGravity(settings.getGravity(), 0, 0);
        }
        toast.show();
    }
}
