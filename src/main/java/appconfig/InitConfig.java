package appconfig;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.sdk.common.logics.common.entities.LogicConfig;
import com.sdk.common.logics.common.router.Router;

/**
 * The standard (launcher) mode's config: the activity, the router of its screens and the intent
 * that started it.
 */
public class InitConfig extends LogicConfig {
    private final Router router;
    private final Intent intent;

    public InitConfig(AppCompatActivity activity, Router router, Intent intent) {
        super(activity);
        this.router = router;
        this.intent = intent;
    }

    public Router getRouter() {
        return router;
    }

    public Intent getIntent() {
        return intent;
    }

    @Override
    public String toString() {
        return "InitConfig(activity=" + getActivity() + ", router=" + router + ", intent=" + intent + ")";
    }
}
