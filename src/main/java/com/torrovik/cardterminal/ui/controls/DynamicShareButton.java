/*
 * Turns a form button into a share action. After DynamicButton.parse sets the button up, the click
 * listener is replaced, since a View keeps one click listener. A click reads the receipt from
 * StateRouter's global manager and offers it as plain text through a system chooser titled with
 * the button's own text.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.staterouter.StateRouter;

/**
 * A DynamicButton that shares the receipt of the transaction (the receipt the terminal keeps) as
 * plain text through the system's share sheet, instead of reporting a form result.
 */
public class DynamicShareButton extends DynamicButton {

    private final String tag = DynamicShareButton.class.getCanonicalName();

    public DynamicShareButton(Context context) {
        super(context);
    }

    public DynamicShareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicShareButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void parse(XmlResourceParser parser, Option option) {
        super.parse(parser, option);
        setOnClickListener(view -> share());
    }

    private void share() {
        String receipt = StateRouter.getInstance().getGlobalManager().getReceipt();
        // A null or empty receipt opens nothing and only writes a debug log line.
        if (receipt == null || receipt.isEmpty()) {
            Logger.instance().d(tag, "No receipt to share");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, receipt);
        Intent chooser = Intent.createChooser(send, getText());
        // The view's context need not be an Activity, and starting an activity from a non-Activity
        // context needs FLAG_ACTIVITY_NEW_TASK.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(chooser);
    }
}
