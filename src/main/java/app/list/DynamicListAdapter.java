/*
 * Feeds a list view with rows built from a list of Option.Params, each row either a normal item or
 * a separator, chosen by its param id. getView inflates the configured cell layout, then bindView
 * does one of two things. It either shrinks the row into a 12 dp transparent gap, or it fills it:
 * it picks a background from the row's place in its run of items between separators, swaps in a
 * pressed variant while the row is touched, and re-parses the cell layout XML to find dynamic text
 * and image controls by id and load the row's value and image into them. Layout resources are
 * loaded once in the constructor and reused for every row, and background drawables are shared
 * through DrawableCache.getInstance(), keyed by drawable name.
 */
package app.list;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.torrovik.cardterminal.ui.controls.DynamicImageView;
import com.torrovik.cardterminal.ui.controls.DynamicTextView;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.DrawableCache;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.resources.ResourceLoader;

import java.io.IOException;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class DynamicListAdapter extends BaseAdapter {

    /**
     * Used for resource lookups, the separator's dp-to-pixel scale, and the fallback empty view.
     */
    private Context mContext;
    private final OnActionListener mCallback;
    private final ItemInfo mItemInfo;
    /**
     * Layout resources: used to resolve the cell name to an id, to open its XML, and to inflate
     * rows.
     */
    private Resources mResources;

    public DynamicListAdapter(final Context context, final OnActionListener callback, final ItemInfo itemInfo) {
        mContext = context;
        mCallback = callback;
        mItemInfo = itemInfo;

        // Fetched once here rather than per row, so every getView and every bind works against the
        // same Resources instance.
        mResources = ResourceLoader.getInstance(mContext).getResources(ResourceLoader.ResourceType.LAYOUT);
    }

    /**
     * A null cell name leaves the view exactly as inflated or recycled. The type check relies on
     * ItemType values 0 and 1, so rows with any other type would also stay unbound.
     */
    private void bindView(final View view, final String cellName, final Option.Params params, final int position) {
        if (cellName == null) {
            return;
        }
        // Separator rows come from the same cell layout as items and are turned into spacers by
        // overwriting their layout params. Because getViewTypeCount reports two types, the list
        // only recycles a view for a row of the same type.
        if (getItemViewType(position) == ItemInfo.ItemType.SEPARATOR.getValue()) {
            resetSeparator(view);
            return;
        }
        if (getItemViewType(position) == ItemInfo.ItemType.ITEM.getValue()) {
            fillItemLayout(view, cellName, params, position);
        }
    }

    private void fillItemLayout(final View view, final String cellName, final Option.Params params, final int position) {
        // Starts with the unpressed background. applyBackground does nothing unless all eight
        // background names are set.
        applyBackground(view, mItemInfo.getBackgroundFor(position, false));

        // A new listener is installed on every bind, capturing the current position, so a recycled
        // view uses its new row's background. ACTION_DOWN shows the pressed variant and ACTION_UP
        // or ACTION_CANCEL restores it; any other action, such as a move, keeps the current
        // background. performClick is called for every action received, and its result decides
        // whether the event counts as consumed.
        view.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    applyBackground(view, mItemInfo.getBackgroundFor(position, true));
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    applyBackground(view, mItemInfo.getBackgroundFor(position, false));
                    break;
            }

            return v.performClick();
        });

        // Resolves the cell layout by name under a fixed package string. If no such layout exists,
        // getIdentifier returns 0 and getXml then throws Resources.NotFoundException.
        int cellId = mResources.getIdentifier(cellName, "layout", "com.torrovik.cardterminal");
        XmlResourceParser parser = mResources.getXml(cellId);

        // -1 matches no parser event, so the first pass only advances the parser past its start.
        int eventType = -1;
        // walk the cell layout and fill the dynamic controls found by their ids
        while (eventType != XmlResourceParser.END_DOCUMENT) {
            if (eventType == XmlResourceParser.START_TAG) {
                String name = parser.getName();
                if (name != null && (name.equals(app.controls.ListCellTags.TEXT_VIEW_TAG) || name.equals(app.controls.ListCellTags.IMAGE_VIEW_TAG))) {
                    String itemIdStr = parser.getAttributeValue(AttributeNamespace.ANDROID, "id");
                    if (itemIdStr != null) {
                        // In compiled layout XML a reference attribute reads as "@" followed by
                        // the decimal resource id; for example "@2131230800" becomes 2131230800,
                        // which is then looked up in the inflated row.
                        int itemId = Integer.parseInt(itemIdStr.replace("@", ""));
                        if (itemId > 0) {
                            View v = view.findViewById(itemId);
                            if (v instanceof DynamicTextView) {
                                DynamicTextView labelView = (DynamicTextView) v;
                                // setFont receives the parser while it still sits on this tag, so
                                // it can read that tag's attributes; it must run before
                                // parser.next() moves on.
                                labelView.setText(params.getValue());
                                labelView.setFont(parser);
                            }
                            // set image data
                            if (v instanceof DynamicImageView) {
                                ((DynamicImageView) v).loadImage(params.getImage());
                            }
                        }
                    }
                }
            }

            // A parse or I/O error is printed and the loop goes on with eventType unchanged,
            // trying next() again.
            try {
                eventType = parser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The layout XML is opened and closed again for every bound item row; nothing from the
        // parse is kept between binds.
        parser.close();
    }

    private void resetSeparator(View v) {
        if (v == null) {
            v = new View(mContext);
        }

        // Spacer height is 12 dp, truncated to pixels; for example, at density 1.5 it is 18 px,
        // and at 2.0 it is 24 px.
        int height = dpToPx(12);
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
        // Color 0 has zero alpha, so the spacer is fully transparent and shows whatever is behind
        // the list.
        v.setBackgroundColor(0);
    }

    private int dpToPx(final int dp) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero: 12 dp at density 1.33 gives 15.96, which becomes 15 px.
        return (int) (dp * scale);
    }

    @Override
    public int getCount() {
        // With no params list the adapter reports zero rows, so getView and getItem are never
        // reached for it.
        if (mItemInfo.getParams() != null) {
            return mItemInfo.getParams().size();
        }
        return 0;
    }

    @Override
    public Object getItem(final int position) {
        if (mItemInfo.getParams() != null) {
            return mItemInfo.getParams().get(position);
        }
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    /**
     * Must equal the number of ItemType values, since the list requires every getItemViewType
     * result to lie between 0 and this count minus one.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        return mItemInfo.getItemType(position);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Rows of both types are inflated from the same cell layout; bindView alone makes them
        // differ.
        View view = convertView;
        if (convertView == null) {
            view = Utils.getCurrentView(mResources, mItemInfo.getCellLayout(), "com.torrovik.cardterminal", mContext);
        }
        if (view != null) {
            Option.Params params = getParams(position);
            bindView(view, mItemInfo.getCellLayout(), params, position);
            return view;
        }
        // If inflation returns null, an empty placeholder view is shown so the list still receives
        // a view.
        return new View(mContext);
    }

    public Option.Params getParams(final int position) {
        return (Option.Params) getItem(position);
    }

    /**
     * Drawables are looked up by name in the cache first. On a miss, the drawable is loaded from
     * the drawable resources under a second fixed package name and stored, so later rows with the
     * same name reuse the same Drawable object.
     */
    public void applyBackground(final View view, final String background) {
        if (!mItemInfo.hasAllBackgrounds()) {
            return;
        }

        if (DrawableCache.getInstance().containsDrawable(background)) {
            view.setBackground(DrawableCache.getInstance().getDrawable(background));
        } else {
            Drawable drawable = Utils.getCurrentDrawable(ResourceLoader.getInstance(mContext).getResources(ResourceLoader.ResourceType.DRAWABLE), background, "com.torrovik.svg_res");
            DrawableCache.getInstance().putDrawable(background, drawable);

            view.setBackground(drawable);
        }
    }

    /**
     * Callback for row actions, taking an action type and its data, both as strings; the adapter
     * only stores it in mCallback.
     */
    public interface OnActionListener {
        void onAction(String actionType, String data);
    }

    /**
     * Data model for the ListAdapter instances.
     */
    public static class ItemInfo {
        private List<Option.Params> params;
        private String cellLayout;
        private Backgrounds backgrounds;

        public ItemInfo(final List<Option.Params> params, final String cellLayout, final Backgrounds backgrounds) {
            this.params = params;
            this.cellLayout = cellLayout;
            this.backgrounds = backgrounds;
        }

        /**
         * Rows are grouped into runs between separators, and the background depends on the row's
         * place in its run. For params [A, B, SEPARATOR, C], A gets the top background, B the
         * bottom one, and C the single one. Positions out of range or on a separator are neither
         * first nor last, so they fall through to the middle background.
         */
        public String getBackgroundFor(final int position, final boolean pressed) {
            boolean isFirst = isFirstInGroup(position);
            boolean isLast = isLastInGroup(position);

            if (isFirst && isLast) {
                if (pressed) {
                    return backgrounds.getSelectedSingle();
                } else {
                    return backgrounds.getSingle();
                }
            } else if (isFirst) {
                if (pressed) {
                    return backgrounds.getSelectedTop();
                } else {
                    return backgrounds.getTop();
                }
            } else if (isLast) {
                if (pressed) {
                    return backgrounds.getSelectedBottom();
                } else {
                    return backgrounds.getBottom();
                }
            } else {
                if (pressed) {
                    return backgrounds.getSelectedMiddle();
                } else {
                    return backgrounds.getMiddle();
                }
            }
        }

        /**
         * First in its run: a non-separator at position 0 or directly after a separator.
         */
        private boolean isFirstInGroup(final int position) {
            if (position < 0 || position >= params.size()) {
                return false;
            }

            if (isSeparator(position)) {
                return false;
            }

            if (position == 0) {
                return true;
            }

            if (isSeparator(position - 1)) {
                return true;
            }

            return false;
        }

        /**
         * Last in its run: a non-separator at the final position or directly before a separator.
         */
        private boolean isLastInGroup(final int position) {
            if (position < 0 || position >= params.size()) {
                return false;
            }

            if (isSeparator(position)) {
                return false;
            }

            if (position == params.size() - 1) {
                return true;
            }

            if (isSeparator(position + 1)) {
                return true;
            }

            return false;
        }

        /**
         * The range check and the constant-first equals let callers probe neighbours such as
         * position - 1 or position + 1, and a null param id, without throwing.
         */
        private boolean isSeparator(final int position) {
            if (position < 0 || position >= params.size()) {
                return false;
            }

            return "SEPARATOR".equals(params.get(position).getParamId());
        }

        /**
         * Reads the nested class's private fields directly, and requires backgrounds itself to be
         * non-null.
         */
        public boolean hasAllBackgrounds() {
            return backgrounds.single != null && backgrounds.selectedSingle != null &&
                    backgrounds.top != null && backgrounds.selectedTop != null &&
                    backgrounds.middle != null && backgrounds.selectedMiddle != null &&
                    backgrounds.bottom != null && backgrounds.selectedBottom != null;
        }

        /**
         * Unlike isSeparator, this calls equals on the param id itself, so every row needs a
         * non-null id and an in-range position. With no params list, it reports type 0 (ITEM).
         */
        public int getItemType(final int position) {
            if (params != null) {
                if (params.get(position).getParamId().equals("SEPARATOR")) {
                    return ItemType.SEPARATOR.getValue();
                } else {
                    return ItemType.ITEM.getValue();
                }
            } else {
                return 0;
            }
        }

        public List<Option.Params> getParams() {
            return params;
        }

        public String getCellLayout() {
            return cellLayout;
        }

        public Backgrounds getBackgrounds() {
            return backgrounds;
        }

        @Override
        public String toString() {
            return "ListAdapter.ItemInfo(params=" + this.getParams() + ", cellLayout=" + this.getCellLayout() + ", backgrounds=" + this.getBackgrounds() + ")";
        }

        /**
         * The numeric values double as the adapter's view types, so they must stay 0 and 1 to
         * match getViewTypeCount.
         */
        public enum ItemType {
            ITEM(0),
            SEPARATOR(1);

            private final int value;

            ItemType(final int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            @Override
            public String toString() {
                return "ListAdapter.ItemInfo.ItemType." + name() + "(value=" + this.getValue() + ")";
            }
        }

        /**
         * Eight drawable names: a resting and a pressed ("selected") variant for each place a row
         * can take in its run, namely single, top, middle and bottom.
         */
        public static class Backgrounds {
            private String single;
            private String selectedSingle;
            private String top;
            private String selectedTop;
            private String middle;
            private String selectedMiddle;
            private String bottom;
            private String selectedBottom;

            public Backgrounds(final String backgroundSingle, final String backgroundSelectedSingle,
                               final String backgroundTop, final String backgroundSelectedTop,
                               final String backgroundMiddle, final String backgroundSelectedMiddle,
                               final String backgroundBottom, final String backgroundSelectedBottom) {
                this.single = backgroundSingle;
                this.selectedSingle = backgroundSelectedSingle;
                this.top = backgroundTop;
                this.selectedTop = backgroundSelectedTop;
                this.middle = backgroundMiddle;
                this.selectedMiddle = backgroundSelectedMiddle;
                this.bottom = backgroundBottom;
                this.selectedBottom = backgroundSelectedBottom;
            }

            public String getSingle() {
                return single;
            }

            public String getSelectedSingle() {
                return selectedSingle;
            }

            public String getTop() {
                return top;
            }

            public String getSelectedTop() {
                return selectedTop;
            }

            public String getMiddle() {
                return middle;
            }

            public String getSelectedMiddle() {
                return selectedMiddle;
            }

            public String getBottom() {
                return bottom;
            }

            public String getSelectedBottom() {
                return selectedBottom;
            }

            @Override
            public String toString() {
                return "ListAdapter.ItemInfo.Backgrounds(backgroundSingle=" + this.getSingle() + ", backgroundSelectedSingle=" + this.getSelectedSingle() + ", backgroundTop=" + this.getTop() + ", backgroundSelectedTop=" + this.getSelectedTop() + ", backgroundMiddle=" + this.getMiddle() + ", backgroundSelectedMiddle=" + this.getSelectedMiddle() + ", backgroundBottom=" + this.getBottom() + ", backgroundSelectedBottom=" + this.getSelectedBottom() + ")";
            }
        }
    }
}
