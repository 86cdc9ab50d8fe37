package app.controls;

/**
 * Element tags of the controls that a list cell layout fills per row (app.list.ListCellTags).
 */
public final class ListCellTags {

    /* Text of the row (the row's param value) */
    public static final String TEXT_VIEW_TAG = "com.torrovik.cardterminal.widgets.DynamicTextViewWidget";

    /* Image of the row (the row's param image) */
    public static final String IMAGE_VIEW_TAG = "com.torrovik.cardterminal.widgets.DynamicImageViewWidget";

    private ListCellTags() {
    }
}
