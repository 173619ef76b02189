/*
 * Lets the user type a statement, submit it to the server and see the outcome in an alert.
 * onCreateView inflates the layout, sizes each view from AppSettings scaled values, and wires a
 * text watcher that keeps the OK button enabled only while the input is non-empty. Tapping OK
 * shows loading through mainInterface, hides the keyboard and calls WSManager.doCreateStatement
 * with this fragment as listener. The reply comes back in ServerEvent, which reads err.code,
 * clears the input on success or shows an error, then hides loading. mainInterface is assigned
 * only in newInstance and nulled in onDetach, so every use of it checks for null.
 */
package com.selribex.common.views;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.SupportHelpers;

public class CreateStatementFragment extends Fragment implements WSManager.WSServerListener, FragmentInterface {
    private MainInterface mainInterface;
    private View contentView;
    private EditText statementInput;
    private Button okButton;
    private Handler handler = new Handler();

    /**
     * Receives every server reply for this listener. The isAdded guard drops replies that arrive
     * after the fragment left its activity, because getActivity and getResources are unusable
     * then. A 200 reply for any method other than WS_CREATE_STATEMENT shows nothing but still
     * reaches hideLoading.
     */
    public void ServerEvent(WSTask.QueueEntry wsTask) {
        if(!isAdded())
            return;

        if(wsTask.getResponseCode() == 200) {
            if(wsTask.getMethod() == WSManager.WS_CREATE_STATEMENT) {
                JsonParser parser = new JsonParser();
                // The body must be a JSON object holding an "err" object with an integer "code"; 0
                // means the statement was accepted, and any other value goes to
                // SupportHelpers.showErrorMessage.
                JsonObject jsonObject = parser.parse(wsTask.getResponse()).getAsJsonObject();
                int code = jsonObject.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

                if(code == 0) {
                    // Posting runs the success UI on the looper of the thread that built the
                    // fragment, since the Handler was created in a field initializer.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because the fragment can be removed between the post
                            // and the run.
                            if(!isAdded())
                                return;

                            statementInput.setText("");
                            MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_STATEMENT_SUBMIT_OK", getActivity())), AppUtils.getIDColor("RED", getActivity()));
                        }
                    });

                } else {
                    SupportHelpers.showErrorMessage(code, getActivity(), getFragmentManager());
                }
            }

        } else {
            // 408 = request timeout
            if(wsTask.getResponseCode() == 408) {
                // 408 is the request timeout and is reported as no connection; every other non-200
                // code gets the generic network error.
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));

            } else {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
        }

        // Runs for every reply that passes the first isAdded check, success or failure. It is
        // skipped after onDetach because mainInterface is null by then.
        if(mainInterface != null)
            mainInterface.hideLoading();
    }

    /**
     * Empty FragmentInterface callbacks; this screen ignores image, follow, smile and refresh
     * events, and doScrollTop always returns false.
     */
    public void onUpdateUserImage(String id, boolean reload, boolean tryDownload, String path) { }
    public boolean doScrollTop() { return false; }
    public void onFollowUpdate(String userId, int followValue, int counter) { }
    public void onSmileUpdate(String userId, int smileValue, int counter) { }
    public void onRequestRefresh() { }
    public void onRequestReload() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layouts and views are looked up by resource name through AppUtils, so these strings must
        // match names in the resources.
        View view = inflater.inflate(AppUtils.getIDLayout("create_statement", getActivity()), container, false);
        // The top bar gets the shared bar height and is pushed below the status bar by its height.
        LinearLayout.LayoutParams topBarParams = (LinearLayout.LayoutParams)((FrameLayout)view.findViewById(AppUtils.getID("topBar", getActivity()))).getLayoutParams();
        topBarParams.height = AppSettings.topBarHeight;
        topBarParams.topMargin = AppSettings.statusBarHeight;
        TextView txtTitle = view.findViewById(AppUtils.getID("txtTitle", getActivity()));
        txtTitle.setTypeface(AppSettings.fontLight);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
        statementInput = view.findViewById(AppUtils.getID("editText", getActivity()));
        statementInput.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });
        contentView = view.findViewById(AppUtils.getID("content", getActivity()));
        // Content height is the screen minus the navigation bar, two top bars and the status bar.
        // For example, 1920 − 120 − 2×150 − 60 gives 1440. onKeyboardHide restores this same
        // value.
        AppUtils.setLayoutParams(contentView.getLayoutParams(), -1, AppSettings.screenHeight - AppSettings.navigationHeight - 2 * AppSettings.topBarHeight - AppSettings.statusBarHeight, -1, -1, -1, -1);

        // On API 21 and up a transparent tint hides the EditText underline.
        if(Build.VERSION.SDK_INT >= 21) //tint editText underline
            statementInput.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        else {
            statementInput.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
            statementInput.getBackground().clearColorFilter();
        }

        View imgIcon = view.findViewById(AppUtils.getID("icon", getActivity()));
        AppUtils.setLayoutParams(imgIcon.getLayoutParams(), 154*AppSettings.appScale, 100*AppSettings.appScale, -1, -1, 40*AppSettings.appScale, 20*AppSettings.appScale);
        statementInput.setTypeface(AppSettings.fontRegular);
        statementInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 50 * AppSettings.appScale);
        // Input width is 90% of the screen minus 120, the 154 icon width and the 72 clear-icon
        // width, all scaled. With width 1080 and scale 1 that is 972 − 346 = 626.
        AppUtils.setLayoutParams(statementInput.getLayoutParams(), AppSettings.screenWidth*0.9f - 120*AppSettings.appScale - 154*AppSettings.appScale - 72*AppSettings.appScale, -1, -1, -1, -1, -1);
        TextView txtTitle2 = view.findViewById(AppUtils.getID("txt", getActivity()));
        AppUtils.setTextProperties(txtTitle2, AppSettings.fontLight, 90 * AppSettings.appScale);
        AppUtils.setLayoutParams(txtTitle2.getLayoutParams(), -1, -1, -1, 80*AppSettings.appScale, 80*AppSettings.appScale, 80*AppSettings.appScale);
        View placeholder = view.findViewById(AppUtils.getID("toolStatement", getActivity()));
        placeholder.setMinimumHeight((int)(152 * AppSettings.appScale));
        AppUtils.setLayoutParams(placeholder.getLayoutParams(), AppSettings.screenWidth*0.9f, -1, -1, 80*AppSettings.appScale, -1, -1);
        ImageView successLogo = (ImageView) view.findViewById(AppUtils.getID("successLogo", getActivity()));

        ViewGroup.LayoutParams logoParams = successLogo.getLayoutParams();
        AppUtils.setLayoutParams(logoParams, 170*AppSettings.appScale, 170*AppSettings.appScale, 130*AppSettings.appScale, 80*AppSettings.appScale, 80*AppSettings.appScale, 80*AppSettings.appScale);
        okButton = view.findViewById(AppUtils.getID("btOkSuccess", getActivity()));
        AppUtils.setLayoutParams(okButton.getLayoutParams(), AppSettings.screenWidth*0.8f, 136 * AppSettings.appScale, -1, -1, -1, -1);
        AppUtils.setTextProperties(okButton, AppSettings.fontRegular, 45 * AppSettings.appScale);
        View imageClear = view.findViewById(AppUtils.getID("iconClear", getActivity()));
        AppUtils.setLayoutParams(imageClear.getLayoutParams(), 72*AppSettings.appScale, 72*AppSettings.appScale, -1, -1, 20*AppSettings.appScale, 40*AppSettings.appScale);

        imageClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                statementInput.setText("");
            }
        });

        // The input starts empty and the watcher only fires on later edits, so the button starts
        // in updateSubmitState's empty state.
        okButton.setAlpha(0.95f);
        okButton.setEnabled(false);
        okButton.setOnClickListener(this.submitClickListener);
        view.setOnClickListener(AppSettings.emptyClick);

        return view;
    }

    /**
     * Dropping the host reference means later replies and clicks skip showLoading and hideLoading
     * instead of calling into a detached host.
     */
    public void onDetach() {
        super.onDetach();
        mainInterface = null;
    }

    public void onKeyboardHide() {
        // After the keyboard closes, this restores the height set in onCreateView; requestLayout
        // is needed because the params are changed in place.
        AppUtils.setLayoutParams(contentView.getLayoutParams(), -1, AppSettings.screenHeight - AppSettings.navigationHeight - 2 * AppSettings.topBarHeight - AppSettings.statusBarHeight, -1, -1, -1, -1);
        contentView.requestLayout();
    }

    /**
     * The keyboard height is taken off, but only one top bar is subtracted here. For example, 1920
     * − 800 − 120 − 60 − 150 gives 790.
     */
    public void onKeyboardShow(int keyboardHeight) {
        AppUtils.setLayoutParams(contentView.getLayoutParams(), -1, AppSettings.screenHeight - keyboardHeight - AppSettings.navigationHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight, -1, -1, -1, -1);
        contentView.requestLayout();
    }

    /**
     * Sends the input text as typed, with no trimming, so whitespace-only text counts as non-empty
     * and can be sent. The button is cleared only when a reply reports success.
     */
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if(mainInterface != null) {
                mainInterface.showLoading();
            }

            AppUtils.hideKeyboard(getActivity(), statementInput.getWindowToken());
            WSManager.doCreateStatement(CreateStatementFragment.this, statementInput.getText().toString());
        }
    };

    /**
     * The only place mainInterface is set. An instance created any other way, such as by the
     * system through the default constructor, has no host and shows no loading indicator.
     */
    public static CreateStatementFragment newInstance(MainInterface mInterface) {
        CreateStatementFragment theFragment = new CreateStatementFragment();
        theFragment.mainInterface = mInterface;

        return theFragment;
    }

    /**
     * Called after every edit, including the clear icon and the reset after a successful submit,
     * so a cleared input always disables the button. Disabled uses alpha 0.95 and enabled uses
     * full opacity.
     */
    private void updateSubmitState() {
        if(statementInput.getText().toString().equals("")) {
            okButton.setAlpha(0.95f);
            okButton.setEnabled(false);

        } else {
            okButton.setAlpha(1);
            okButton.setEnabled(true);
        }
    }
}
