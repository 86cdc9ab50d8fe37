/*
 * Shows a terminal screen picked by a layout id, binds the custom controls found in it and turns
 * user input into form results for the payment logic. newInstance stores the id and copied options
 * as arguments. onCreate reads them back, or the saved state, indexes options by control id,
 * resolves the layout resource name and picks a key-handling mode. onCreateView inflates the
 * layout and onViewCreated walks its XML to bind each control, whose callbacks call setFormResult
 * on the terminal fragment logic reached through StateRouter. When the layout id equals the online
 * PIN entry handler's screen id, the fragment also registers its pinpad buttons, views and
 * PinPadCallback with that handler, and removes the callback in onDestroyView.
 */
package com.sdk.common.ui.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.cryptodevice.pinentryhandler.PinPadCallback;
import com.torrovik.cardterminal.ui.controls.ActionbarMenuButton;
import com.torrovik.cardterminal.ui.controls.DynamicEditableTextView;
import com.torrovik.cardterminal.ui.controls.DynamicEditableTextViewWithKeyboard;
import com.torrovik.cardterminal.ui.controls.DynamicEditableTextViewWithKeyboardForAmount;
import com.torrovik.cardterminal.ui.controls.DynamicEditableTextViewWithKeyboardForPan;
import com.torrovik.cardterminal.ui.controls.DynamicalEditText;
import com.torrovik.cardterminal.ui.controls.PinpadBackDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadBaseButton;
import com.torrovik.cardterminal.ui.controls.PinpadBaseImageButton;
import com.torrovik.cardterminal.ui.controls.PinpadCancelDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadNumericDynamicButton;
import com.torrovik.cardterminal.ui.controls.PinpadSuccessDynamicButton;
import com.torrovik.utils.logger.Logger;
import com.sdk.R;
import com.sdk.common.entities.Option;
import com.sdk.common.logics.common.staterouter.StateRouter;
import com.sdk.common.logics.common.terminalfragmentlogic.TerminalFragmentLogic;
import com.sdk.common.messages.aria.common.AriaCommand;
import com.sdk.common.ui.AttributeNamespace;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.Utils;
import com.sdk.common.ui.controls.ActionControl;
import com.sdk.common.ui.controls.FormControl;
import com.sdk.common.ui.controls.Editable;
import com.sdk.common.ui.controls.FlashControl;
import com.sdk.common.ui.resources.ResourceLoader;
import com.sdk.common.utils.FormatAmount;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LayoutFragment extends Fragment {
    private static final String TAG = "LayoutFragment";
    /**
     * Bundle key for the layout id, used both by the arguments written in newInstance and by the
     * state written in onSaveInstanceState.
     */
    public static final String LAYOUT_ID_KEY = "CURRENT_LAYOUT_ID";
    public static final String LAYOUT_OPTIONS_KEY = "CURRENT_LAYOUT_OPTIONS";

    /**
     * Key-handling mode chosen in onCreate from the numeric layout id; handleKeyDown switches on
     * it, and DEFAULT handles no key beyond Enter.
     */
    enum LayoutMode {
        STANDBY, TRANSACTION_SELECT, CONFIRM_CANCEL, DEFAULT
    }

    ;

    private String layoutId;
    /**
     * Built as "layout_" plus layoutId in onCreate; stays null when no layout id was given.
     */
    private String layoutResName;
    private List<Option> options;
    /**
     * Layout resources from ResourceLoader, used both to inflate the layout and to reread its raw
     * XML in bindControls.
     */
    private Resources resources;

    private LayoutMode layoutMode = LayoutMode.DEFAULT;
    /**
     * controlsById and idsByView are inverse maps filled in bindControls, keyed by the control id
     * with its resource prefix removed; idsByView lets callbacks find the id to put in a
     * FormResult.
     */
    private HashMap<String, View> controlsById = new HashMap<>();
    private HashMap<View, String> idsByView = new HashMap<>();
    /**
     * Every bound view, searched by findOkButton and clickActionMenuButton.
     */
    private HashSet<View> controlViews = new HashSet<>();
    /**
     * Each typed field below holds the last view of its type met while walking the XML, so a
     * layout with two such views keeps only the later one; each stays null when the layout has
     * none.
     */
    private DynamicEditableTextView editableView;
    private DynamicalEditText editText;
    private DynamicEditableTextViewWithKeyboardForAmount amountView;
    private DynamicEditableTextViewWithKeyboard keyboardView;
    private DynamicEditableTextViewWithKeyboardForPan panView;
    private FlashControl flashView;

    /**
     * Filled in onCreate: paramsByControl gets entries only for options whose params are non-null,
     * while optionsByControl gets every option and hands it to the matching FormControl's parse.
     */
    private HashMap<String, List<Option.Params>> paramsByControl;
    private HashMap<String, Option> optionsByControl;

    /**
     * Error code that marks a form result as a flash on or off request rather than a submission;
     * see handleFormResult.
     */
    public static final String FLASH_ERROR_CODE = "555";

    /**
     * Each option is copied with the Option copy constructor before going into the arguments, and
     * a null list is stored as an empty list.
     */
    public static LayoutFragment newInstance(String layoutId, List<Option> options) {
        LayoutFragment f = new LayoutFragment();
        ArrayList<Option> requestOptions = new ArrayList<>();
        if (options != null) {
            for (Option option : options) {
                requestOptions.add(new Option(option));
            }
        }
        Bundle args = new Bundle();
        args.putString(LAYOUT_ID_KEY, layoutId);
        args.putParcelableArrayList(LAYOUT_OPTIONS_KEY, requestOptions);
        f.setArguments(args);
        return f;
    }

    /**
     * Inflates the named layout through Utils.getCurrentView using the ResourceLoader resources;
     * onCreateView treats a null return as an unsupported layout.
     */
    private View loadLayout(String layoutName) {
        return Utils.getCurrentView(resources, layoutName, "com.torrovik.cardterminal", getActivity());
    }

    // Walks the layout XML and wires up every known control found in the inflated view tree.
    private void bindControls(View root, String layoutName) {
        // The layout is looked up by name again so its XML can be parsed tag by tag, letting each
        // FormControl read its own attributes from its tag.
        int currentLayoutId = resources.getIdentifier(layoutName, "layout", "com.torrovik.cardterminal");
        XmlResourceParser parser = resources.getXml(currentLayoutId);
        int eventType = XmlPullParser.START_DOCUMENT;

        // Only START_TAG events do any work; every other event just advances the parser.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();

                    // Tags not in AttributeNamespace.CONTROL_TAGS, and control tags with no id
                    // attribute in AttributeNamespace.NAMESPACE, are skipped.
                    if (name != null && AttributeNamespace.CONTROL_TAGS.contains(name)) {
                        String stringId = parser.getAttributeValue(AttributeNamespace.NAMESPACE, "id");
                        if (stringId != null) {
                            // The id attribute holds a resource reference such as "@42", which
                            // becomes the integer 42; a value that is not a number once "@" is
                            // removed throws NumberFormatException out of this method, and ids of
                            // zero or less are skipped.
                            int id = Integer.parseInt(stringId.replace("@", ""));
                            if (id > 0) {
                                final String controlId;

                                String fullControlResId = resources.getResourceName(id);
                                if (fullControlResId != null) {
                                    // For example, com.torrovik.cardterminal:id/control_amount
                                    // becomes amount. A name without this prefix is kept whole.
                                    fullControlResId = fullControlResId.replace("com.torrovik.cardterminal:id/control_", "");

                                }
                                controlId = fullControlResId;
                                // The view is found in the inflated tree by the same numeric id;
                                // the option is the one passed for this control id, or null when
                                // none was.
                                View view = root.findViewById(id);
                                Option option = optionsByControl.get(controlId);
                                // Each control is recorded in all three collections whatever its
                                // type, so getControlById and the key helpers see it even without
                                // any type-specific wiring below.
                                controlsById.put(controlId, view);
                                idsByView.put(view, controlId);
                                controlViews.add(view);

                                // The instanceof checks below are independent, so a view matching
                                // several types is wired by each matching block in turn.
                                if (view instanceof FormControl) {
                                    FormControl control = (FormControl) view;
                                    control.setId(controlId);
                                    control.parse(parser, option);
                                }
                                if (view instanceof PinpadBaseButton) {
                                    // When the editable view uses manual dot mode, the dot key is
                                    // made visible and labelled with the decimal separator
                                    // FormatAmount gives for this context.
                                    if(controlId != null && controlId.contains("pinpad_dot") &&
                                            editableView.getAmountMode()== DynamicEditableTextView.DotMode.MANUAL_DOT){

                                        view.setVisibility(View.VISIBLE);
                                        ((PinpadBaseButton)view).setText(
                                                String.valueOf(
                                                        FormatAmount.GetDecimalAmountSeparator(
                                                                this.getContext())));
                                    }

                                    setupButton((PinpadBaseButton) view);
                                }
                                if (view instanceof PinpadBaseImageButton) {
                                    setupImageButton((PinpadBaseImageButton) view);
                                }
                                // The three keyboard-backed views react only to OK: a non-empty,
                                // valid value is sent as an ERROR_OK form result with the secure
                                // flag false, and their value, back, clear and cancel events do
                                // nothing here.
                                if (view instanceof DynamicEditableTextViewWithKeyboardForAmount) {
                                    amountView = (DynamicEditableTextViewWithKeyboardForAmount) view;
                                    amountView.setCallback(new PinpadBaseImageButton.PinpadButtonClickListener() {
                                        @Override
                                        public void onValueEntered(String val) {

                                        }

                                        @Override
                                        public void onBackPressed() {

                                        }

                                        @Override
                                        public void onClearPressed() {

                                        }

                                        @Override
                                        public void onOkPressed() {

                                            String controlId = idsByView.get(amountView);
                                            String value = amountView.getData();
                                            if (value != null && value.length() > 0) {
                                                if (amountView.isValid()) {
                                                    StateRouter.getInstance().getPaymentLogic().getTerminalFragmentLogic().setFormResult(
                                                            new FormResult(
                                                                    controlId,
                                                                    value,
                                                                    com.torrovik.common.ErrorCode.Code.ERROR_OK.code(),
                                                                    false));

                                                }
                                            }

                                        }

                                        @Override
                                        public void onCancelPressed() {

                                        }
                                    });
                                }
                                // Same OK handling as the amount view, for the general keyboard
                                // view.
                                if (view instanceof DynamicEditableTextViewWithKeyboard) {
                                    keyboardView = (DynamicEditableTextViewWithKeyboard) view;
                                    keyboardView.setCallback(new PinpadBaseImageButton.PinpadButtonClickListener() {
                                        @Override
                                        public void onValueEntered(String val) {

                                        }

                                        @Override
                                        public void onBackPressed() {

                                        }

                                        @Override
                                        public void onClearPressed() {

                                        }

                                        @Override
                                        public void onOkPressed() {

                                            String controlId = idsByView.get(keyboardView);
                                            String value = keyboardView.getData();
                                            if (value != null && value.length() > 0) {
                                                if (keyboardView.isValid()) {
                                                    StateRouter.getInstance().getPaymentLogic().getTerminalFragmentLogic().setFormResult(
                                                            new FormResult(
                                                                    controlId,
                                                                    value,
                                                                    com.torrovik.common.ErrorCode.Code.ERROR_OK.code(),
                                                                    false));

                                                }
                                            }

                                        }

                                        @Override
                                        public void onCancelPressed() {

                                        }
                                    });
                                }
                                // Same OK handling again, for the PAN keyboard view.
                                if (view instanceof DynamicEditableTextViewWithKeyboardForPan) {
                                    panView = (DynamicEditableTextViewWithKeyboardForPan) view;
                                    panView.setCallback(new PinpadBaseImageButton.PinpadButtonClickListener() {
                                        @Override
                                        public void onValueEntered(String val) {

                                        }

                                        @Override
                                        public void onBackPressed() {

                                        }

                                        @Override
                                        public void onClearPressed() {

                                        }

                                        @Override
                                        public void onOkPressed() {

                                            String controlId = idsByView.get(panView);
                                            String value = panView.getData();
                                            if (value != null && value.length() > 0) {
                                                if (panView.isValid()) {
                                                    StateRouter.getInstance().getPaymentLogic().getTerminalFragmentLogic().setFormResult(
                                                            new FormResult(
                                                                    controlId,
                                                                    value,
                                                                    com.torrovik.common.ErrorCode.Code.ERROR_OK.code(),
                                                                    false));

                                                }
                                            }

                                        }

                                        @Override
                                        public void onCancelPressed() {

                                        }
                                    });
                                }
                                // The plain editable view becomes the target of the shared pinpad
                                // callbacks and, on the PIN screen, the handler's echo view.
                                if (view instanceof DynamicEditableTextView) {
                                    editableView = (DynamicEditableTextView) view;
                                    bindPinEchoView(view);
                                }
                                if (view instanceof DynamicalEditText) {
                                    editText = (DynamicalEditText) view;
                                }
                                // Action controls report through handleFormResult, which combines
                                // the action's result with the current editable data.
                                if (view instanceof ActionControl) {
                                    ActionControl action = (ActionControl) view;
                                    action.setAction(this::handleFormResult);
                                }
                                if (view instanceof FlashControl) {
                                    flashView = (FlashControl) view;
                                }

                            }

                        }
                    }
                    break;
            }
            // Parser errors are only printed; the loop keeps calling next until END_DOCUMENT.
            try {
                eventType = parser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        parser.close();
    }

    /**
     * Turns an action control's result into what is sent to the fragment logic. A null result
     * means user cancel, flash results only switch the flash control, and GO_TO_MENU is sent with
     * empty id and value. Otherwise the editable view, or failing that the edit text, supplies
     * value, id and secure flag while the action supplies the error code; if that value is null or
     * invalid, the action's own result is sent only when it may skip validation, and nothing is
     * sent otherwise.
     */
    private void handleFormResult(FormResult result) {
        if (result == null) {
            FormResult formResult = new FormResult("", "", com.torrovik.common.ErrorCode.Code.ERROR_USER_CANCELLED.code());
            getFragmentLogic().setFormResult(formResult);
            return;
        }
        if (Objects.equals(result.getErrorCode(), FLASH_ERROR_CODE) && flashView != null) {
            if (Objects.equals(result.getErrorCode(), FLASH_ERROR_CODE) && flashView != null) {
                if (Objects.equals(result.getValue(), "true")) {
                    flashView.onFlashOn();
                } else {
                    flashView.onFlashOff();
                }
            }
        } else if (result.getIdControl().equals("GO_TO_MENU")) {
            getFragmentLogic().setFormResult(new FormResult("", "", result.getErrorCode()));
        } else if (editableView != null) {
            String value = editableView.getData();
            if (value != null && editableView.isValid()) {
                getFragmentLogic().setFormResult(new FormResult(idsByView.get(editableView), value, result.getErrorCode(), editableView.isSecure()));
            } else if (result.isCanIgnoreValidation()) {
                getFragmentLogic().setFormResult(result.copy());
            }
        } else if (editText == null) {
            getFragmentLogic().setFormResult(result.copy());
        } else {
            String value = editText.getData();
            if (value != null && editText.isValid()) {
                getFragmentLogic().setFormResult(new FormResult(idsByView.get(editText), value, result.getErrorCode(), editText.isSecure()));
            } else if (result.isCanIgnoreValidation()) {
                getFragmentLogic().setFormResult(result.copy());
            }
        }
    }

    /**
     * Every image button gets the shared imageButtonCallback. Back, cancel and success buttons
     * also get a layout listener that, on the PIN screen, registers them with the online PIN entry
     * handler as "back", "cancel" and "enter"; other image buttons are never registered.
     */
    private void setupImageButton(PinpadBaseImageButton button) {
        button.setCallback(imageButtonCallback);
        String value = null;
        if (button instanceof PinpadBackDynamicButton) {
            value = "back";
        } else if (button instanceof PinpadCancelDynamicButton) {
            value = "cancel";
        } else if (button instanceof PinpadSuccessDynamicButton) {
            value = "enter";
        }
        if (value != null) {
            String fValue = value;
            button.setLayoutListener(() -> {
                if (layoutId.equals(String.valueOf(AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().getPinScreenId()))) {
                    AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().addPinPadButton(fValue, button);
                }
            });
        }
    }

    /**
     * Every button gets the shared buttonCallback; numeric buttons are also registered with the
     * PIN entry handler under their own label, so a button showing "7" is added as "7", but only
     * while this layout is the PIN screen.
     */
    private void setupButton(PinpadBaseButton button) {
        button.setCallback(buttonCallback);
        String value = null;
        if (button instanceof PinpadNumericDynamicButton) {
            value = ((PinpadNumericDynamicButton) button).getText().toString();
        }
        if (value != null) {
            String fValue = value;
            button.setLayoutListener(() -> {
                if (layoutId.equals(String.valueOf(AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().getPinScreenId()))) {
                    AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().addPinPadButton(fValue, button);
                }
            });
        }
    }

    /**
     * On the PIN screen, hands the view to the handler's view configurator as the PIN-entered
     * view; onViewCreated passes the layout's root view.
     */
    private void bindPinEnteredView(View view) {
        if (view != null && String.valueOf(AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().getPinScreenId()).equals(layoutId)) {
            AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().getPinPadViewConfigurator().setPinEnteredView(view);
        }
    }

    /**
     * Same PIN-screen test, for the echo view; bindControls calls it with each plain editable
     * view.
     */
    private void bindPinEchoView(View view) {
        if (view != null && String.valueOf(AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().getPinScreenId()).equals(layoutId)) {
            AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().getPinPadViewConfigurator().setPinEchoView(view);
        }
    }

    /**
     * Saved state takes precedence over the arguments, so a recreated fragment keeps the layout id
     * and options it saved.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            layoutId = savedInstanceState.getString(LAYOUT_ID_KEY);
            options = savedInstanceState.getParcelableArrayList(LAYOUT_OPTIONS_KEY);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                layoutId = args.getString(LAYOUT_ID_KEY);
                options = args.getParcelableArrayList(LAYOUT_OPTIONS_KEY);
            }
        }

        paramsByControl = new HashMap<>();
        optionsByControl = new HashMap<>();
        // Options are copied into the maps; when two options share a control id, the later one
        // replaces the earlier.
        if (options != null) {
            for (Option option : options) {
                List<Option.Params> params = new ArrayList<>();
                if (option.getParams() != null) {
                    for (Option.Params param : option.getParams()) {
                        params.add(new Option.Params(param));
                    }
                    paramsByControl.put(option.getControlId(), params);
                }
                optionsByControl.put(option.getControlId(), new Option(option));
            }
        }

        if (layoutId != null) {
            // For example, layout id "147" gives the resource name "layout_147".
            layoutResName = "layout_" + layoutId;
            resources = ResourceLoader.getInstance(getContext()).getResources(ResourceLoader.ResourceType.LAYOUT);
            Logger.instance().d(TAG, layoutResName);
            int id;
            // Only ids 188, 150 and 105 get a special key mode; any other number gives DEFAULT,
            // and a non-numeric id is logged and also gives DEFAULT.
            try {
                id = Integer.parseInt(layoutId);
                switch (id) {
                    case 188:
                        layoutMode = LayoutMode.STANDBY;
                        break;
                    case 150:
                        layoutMode = LayoutMode.TRANSACTION_SELECT;
                        break;
                    case 105:
                        layoutMode = LayoutMode.CONFIRM_CANCEL;
                        break;
                    default:
                        layoutMode = LayoutMode.DEFAULT;
                }
            } catch (NumberFormatException e) {
                Logger.instance().e(TAG, Log.getStackTraceString(e));
                layoutMode = LayoutMode.DEFAULT;
            }
            // The enter-PIN flag is passed true only for layout ids "147" and "149" and false for
            // every other layout, so each new fragment overwrites the previous value.
            AriaCommand.setEnterPin(layoutId.equals(String.valueOf(147)) || layoutId.equals(String.valueOf(149)));
        } else {
            // Without a layout id there is no layout to show, so an ERROR_NO_SUPPORT result is
            // sent at once.
            getFragmentLogic().setFormResult(new FormResult("", "", com.torrovik.common.ErrorCode.Code.ERROR_NO_SUPPORT.code()));
        }
    }

    /**
     * Runs after onCreateView returned the inflated view; the root is bound as the PIN-entered
     * view before the controls are bound.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        bindPinEnteredView(view);
        bindControls(view, layoutResName);
    }

    /**
     * Returns the inflated layout, or null after sending ERROR_NO_SUPPORT when loading returns
     * nothing or throws. The PinPadCallback is registered under the same PIN-screen test that
     * onDestroyView uses to remove it.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        try {
            View view = loadLayout(layoutResName);
            if (view != null) {
                if (layoutId.equals(String.valueOf(AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().getPinScreenId()))) {
                    AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().setPinPadCallback(pinPadCallback);
                }
            } else {
                getFragmentLogic().setFormResult(new FormResult("", "", com.torrovik.common.ErrorCode.Code.ERROR_NO_SUPPORT.code()));
            }

            return view;
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            getFragmentLogic().setFormResult(new FormResult("", "", com.torrovik.common.ErrorCode.Code.ERROR_NO_SUPPORT.code()));
        }
        return null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString(LAYOUT_ID_KEY, layoutId);
        // The cast holds because options is only ever assigned from getParcelableArrayList, which
        // returns an ArrayList.
        outState.putParcelableArrayList(LAYOUT_OPTIONS_KEY, (ArrayList<Option>) options);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Detaches the PinPadCallback under the same PIN-screen test that attached it, so the
        // handler stops calling into this fragment's views.
        if (layoutId.equals(AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().getPinScreenId() + "")) {
            AbstractTerminal.getInstance().getCryptoDevice().getOnlinePinEntryHandler().setPinPadCallback(null);
        }
        super.onDestroyView();
    }

    /**
     * Receives key events from the online PIN entry handler. Each reaction is posted to the main
     * looper because Android views may only be changed on the UI thread, and each acts only while
     * the editable view is in PIN mode.
     */
    private PinPadCallback pinPadCallback = new PinPadCallback() {
        @Override
        public void onNumPressed() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (editableView != null && editableView.getMode() == Editable.EditMode.PIN) {
                    // A space is appended for each digit press, so the echo view grows by one
                    // symbol per key without being given the digit.
                    editableView.appendSymbol(" ");
                }
            });
        }

        @Override
        public void onOkPressed() {
        }

        @Override
        public void onBackPressed() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (editableView != null && editableView.getMode() == Editable.EditMode.PIN) {
                    editableView.deleteLast();
                }
            });
        }

        @Override
        public void onCancelPressed() {
        }

        @Override
        public void onClearPressed() {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (editableView != null && editableView.getMode() == Editable.EditMode.PIN) {
                    editableView.clear();
                }
            });
        }
    };

    /**
     * Shared by all pinpad text buttons and applied to editableView: values are appended, OK
     * submits a non-empty valid value with ERROR_OK and the view's secure flag, and cancel always
     * sends ERROR_USER_CANCELLED.
     */
    private PinpadBaseButton.ButtonCallback buttonCallback = new PinpadBaseButton.ButtonCallback() {
        @Override
        public void onValueEntered(String value) {
            if (editableView != null) {
                editableView.appendSymbol(value);
            }
        }

        @Override
        public void onOkPressed() {
            if (editableView != null) {
                String controlId = idsByView.get(editableView);
                String value = editableView.getData();
                boolean secure = editableView.isSecure();
                if (value != null && value.length() > 0 && editableView.isValid()) {
                    getFragmentLogic().setFormResult(new FormResult(controlId, value, com.torrovik.common.ErrorCode.Code.ERROR_OK.code(), secure));
                }
            }
        }

        @Override
        public void onBackPressed() {
            if (editableView != null) {
                // A null or non-empty value deletes the last symbol, so "123" becomes "12"; only
                // an empty value in PIN mode turns back into a cancel result, and an empty value
                // in other modes does nothing.
                if (editableView.getData() == null || (editableView.getData() != null && !editableView.getData().isEmpty())) {
                    editableView.deleteLast();
                } else if (editableView.getData() == null || editableView.getData().isEmpty()) {
                    if (editableView.getMode() == Editable.EditMode.PIN) {
                        getFragmentLogic().setFormResult(new FormResult("", "", com.torrovik.common.ErrorCode.Code.ERROR_USER_CANCELLED.code()));
                    }
                }
            }
        }

        @Override
        public void onCancelPressed() {
            getFragmentLogic().setFormResult(new FormResult("", "", com.torrovik.common.ErrorCode.Code.ERROR_USER_CANCELLED.code()));
        }

        @Override
        public void onClearPressed() {
            if (editableView != null) {
                editableView.clear();
            }
        }
    };

    /**
     * Same rules as buttonCallback, for the image buttons such as back, cancel and enter.
     */
    private PinpadBaseImageButton.PinpadButtonClickListener imageButtonCallback = new PinpadBaseImageButton.PinpadButtonClickListener() {
        @Override
        public void onValueEntered(String value) {
            if (editableView != null) {
                editableView.appendSymbol(value);
            }
        }

        @Override
        public void onOkPressed() {
            if (editableView != null) {
                String controlId = idsByView.get(editableView);
                String value = editableView.getData();
                boolean secure = editableView.isSecure();
                if (value != null && value.length() > 0 && editableView.isValid()) {
                    getFragmentLogic().setFormResult(new FormResult(controlId, value, com.torrovik.common.ErrorCode.Code.ERROR_OK.code(), secure));
                }
            }
        }

        @Override
        public void onBackPressed() {
            if (editableView != null) {
                if (editableView.getData() == null || (editableView.getData() != null && !editableView.getData().isEmpty())) {
                    editableView.deleteLast();
                } else if (editableView.getData() == null || editableView.getData().isEmpty()) {
                    if (editableView.getMode() == Editable.EditMode.PIN) {
                        getFragmentLogic().setFormResult(new FormResult("", "", com.torrovik.common.ErrorCode.Code.ERROR_USER_CANCELLED.code()));
                    }
                }
            }
        }

        @Override
        public void onCancelPressed() {
            getFragmentLogic().setFormResult(new FormResult("", "", com.torrovik.common.ErrorCode.Code.ERROR_USER_CANCELLED.code()));
        }

        @Override
        public void onClearPressed() {
            if (editableView != null) {
                editableView.clear();
            }
        }
    };


    /**
     * Hides the soft keyboard only when the activity has a focused view, whose window token the
     * call needs.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (getActivity().getCurrentFocus() != null)
            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * The keyboard is hidden before the fragment stops so it is not left open over whatever is
     * shown next.
     */
    @Override
    public void onStop() {
        hideKeyboard();
        super.onStop();
    }

    /**
     * Every form result from this fragment goes through this chain to the current payment logic's
     * terminal fragment logic.
     */
    private TerminalFragmentLogic getFragmentLogic() {
        return StateRouter.getInstance().getPaymentLogic().getTerminalFragmentLogic();
    }

    /**
     * Keys are control ids without their resource prefix, as stored in bindControls; returns null
     * for an unknown id or before binding.
     */
    public View getControlById(String id) {
        return controlsById.get(id);
    }

    /**
     * Twenty up presses are sent to move the focus to the top of the list, so later down presses
     * count from the first entry.
     */
    private void pressUpKeys() {
        KeyEvent ev1 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        KeyEvent ev2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP);
        for (int i = 0; i < 20; i++) {
            requireActivity().dispatchKeyEvent(ev1);
            requireActivity().dispatchKeyEvent(ev2);
        }
    }

    /**
     * Always starts from the top, so count is the zero-based index of the entry to focus.
     */
    private void pressDownKeys(int count) {
        pressUpKeys();
        KeyEvent ev1 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        KeyEvent ev2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < count; i++) {
            requireActivity().dispatchKeyEvent(ev1);
            requireActivity().dispatchKeyEvent(ev2);
        }
    }

    /**
     * Sends one full Enter press, key down then key up, to the activity.
     */
    private void pressEnterKey() {
        KeyEvent ev1 = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
        KeyEvent ev2 = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER);
        requireActivity().dispatchKeyEvent(ev1);
        requireActivity().dispatchKeyEvent(ev2);
    }

    /**
     * Returns the bound view whose tag equals the ok_button string, or null when the fragment has
     * no view; if several views carry that tag, HashSet iteration order decides which one is
     * returned.
     */
    private View findOkButton() {
        if (getView() != null) {
            for (View view : controlViews) {
                if (view != null && view.getTag() != null && view.getTag().equals(requireContext().getString(R.string.ok_button))) {
                    return view;
                }
            }
        }
        return null;
    }

    /**
     * Clicks the first ActionbarMenuButton found among the bound views, and does nothing when the
     * fragment has no view.
     */
    private void clickActionMenuButton() {
        if (getView() != null) {
            for (View view : controlViews) {
                if (view instanceof ActionbarMenuButton) {
                    view.performClick();
                    return;
                }
            }
        }
    }

    /**
     * Returns true when the key was consumed. Enter is always consumed, even when no OK button
     * exists; in STANDBY every other key goes to the activity's back press; in TRANSACTION_SELECT
     * only digits 1 to 9 and Delete are handled; anything else returns false.
     */
    public boolean handleKeyDown(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            View okButton = findOkButton();
            if (okButton != null) {
                okButton.performClick();
            }
            return true;
        }

        switch (layoutMode) {
            case STANDBY:
                requireActivity().onBackPressed();
                return true;
            case TRANSACTION_SELECT: {
                // Digit keys 1..9 move the selection to the matching menu entry and confirm it.
                if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
                    // KEYCODE_3 minus KEYCODE_1 is 2, so two down presses from the top focus the
                    // third entry before Enter confirms it.
                    pressDownKeys(keyCode - KeyEvent.KEYCODE_1);
                    pressEnterKey();
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                    clickActionMenuButton();
                    pressEnterKey();
                    return true;
                }
            }
        }
        return false;
    }
}
