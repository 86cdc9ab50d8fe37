/*
 * Turns a form's list definition into a ListView. parse reads the cell layout and eight background
 * attributes from the form namespace, wraps them with the option's params in a DynamicListAdapter,
 * and installs a click listener. A click on an ordinary row calls onAction, which also serves as
 * the adapter's action callback, and onAction wraps the choice in a FormResult for the
 * ControlAction given to setAction. setId and setAction need to run before rows are tapped;
 * otherwise the result carries a null id or is dropped.
 */
package com.torrovik.cardterminal.ui.controls;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.widget.ListView;

import com.torrovik.utils.logger.Logger;
import com.sdk.common.AppConfig;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.AttributeStyler;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.controls.ActionControl;
import com.sdk.common.ui.controls.FormControl;
import com.sdk.common.ui.controls.ControlAction;

import app.list.DynamicListAdapter;

/**
 * A list of a form (a menu): one row per option param, each row inflated from the cell layout the
 * list_cell_layout attribute names, with backgrounds by position in its group. A tap on a row
 * (not a separator) reports the row's paramId under this control's id.
 */
public class DynamicListView extends ListView implements FormControl, ActionControl, DynamicListAdapter.OnActionListener {

    /**
     * Background attribute names come in pairs, normal and selected, for a row that is alone,
     * first, in the middle or last in its group.
     */
    private static final String CELL_LAYOUT_ATTR = "list_cell_layout";
    private static final String BG_SINGLE_ATTR = "list_background_single";
    private static final String BG_SELECTED_SINGLE_ATTR = "list_background_selected_single";
    private static final String BG_TOP_ATTR = "list_background_top";
    private static final String BG_SELECTED_TOP_ATTR = "list_background_selected_top";
    private static final String BG_MIDDLE_ATTR = "list_background_middle";
    private static final String BG_SELECTED_MIDDLE_ATTR = "list_background_selected_middle";
    private static final String BG_BOTTOM_ATTR = "list_background_bottom";
    private static final String BG_SELECTED_BOTTOM_ATTR = "list_background_selected_bottom";

    private final String tag = DynamicListView.class.getCanonicalName();

    protected String viewId;
    protected ControlAction action;

    public DynamicListView(Context context) {
        super(context);
    }

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setId(String id) {
        this.viewId = id;
    }

    @Override
    public void setAction(ControlAction action) {
        this.action = action;
    }

    @Override
    public void parse(XmlResourceParser parser, Option option) {
        // An attribute missing from the layout yields null for that background.
        DynamicListAdapter.ItemInfo.Backgrounds backgrounds = new DynamicListAdapter.ItemInfo.Backgrounds(
                attribute(parser, BG_SINGLE_ATTR), attribute(parser, BG_SELECTED_SINGLE_ATTR),
                attribute(parser, BG_TOP_ATTR), attribute(parser, BG_SELECTED_TOP_ATTR),
                attribute(parser, BG_MIDDLE_ATTR), attribute(parser, BG_SELECTED_MIDDLE_ATTR),
                attribute(parser, BG_BOTTOM_ATTR), attribute(parser, BG_SELECTED_BOTTOM_ATTR));
        // With no option, the adapter gets null params.
        DynamicListAdapter.ItemInfo itemInfo = new DynamicListAdapter.ItemInfo(option == null ? null : option.getParams(),
                attribute(parser, CELL_LAYOUT_ATTR), backgrounds);
        final DynamicListAdapter adapter = new DynamicListAdapter(getContext(), this, itemInfo);
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            // Only rows of ITEM type report a choice; separators and other row types are ignored.
            if (adapter.getItemViewType(position) == DynamicListAdapter.ItemInfo.ItemType.ITEM.getValue()) {
                // The action type is ERROR_OK's code, and the data is the tapped row's paramId.
                onAction(com.torrovik.common.ErrorCode.Code.ERROR_OK.code(), adapter.getParams(position).getParamId());
            }
        });
        // On Tap2Phone builds, the layout's generic view attributes are not applied.
        if (!AppConfig.isTap2Phone()) {
            AttributeStyler.applyViewAttributes(this, parser, getContext());
        }
    }

    /**
     * Reports the chosen row: actionType is the result code, data the row's paramId.
     */
    @Override
    public void onAction(String actionType, String data) {
        Logger.instance().d(tag, "Row chosen: " + data);
        // Without an action set, the choice is only logged.
        if (action != null) {
            action.onResult(new FormResult(viewId, data, actionType));
        }
    }

    /**
     * Reads from the shared form attribute namespace and returns null when the attribute is
     * absent.
     */
    private static String attribute(XmlResourceParser parser, String name) {
        return parser.getAttributeValue(AttributeNamespace.NAMESPACE, name);
    }
}
