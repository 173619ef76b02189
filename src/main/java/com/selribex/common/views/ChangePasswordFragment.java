/*
 * Lets the signed-in consumer or merchant change their password. onCreateView inflates the layout
 * and sizes it from the screen values in AppSettings. The save listener checks the three fields
 * and sends the request through WSManager, and ServerEvent turns the asynchronous reply into an
 * alert. The MainInterface given to newInstance drives the loading indicator and the top-bar
 * navigation; onDetach clears it, so every use checks for null. The profile picture comes from
 * AppSettings.currentConsumer, or from currentMerchant when no consumer is set, and
 * onUpdateUserImage keeps it current.
 */
package com.selribex.common.views;

import android.os.Bundle;
import android.os.Handler;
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

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Consumer;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.SupportHelpers;

/**
 * Acts both as the WSManager listener for its own change-password request and as a
 * FragmentInterface that the host notifies about keyboard, image and social events.
 */
public class ChangePasswordFragment extends Fragment implements WSManager.WSServerListener, FragmentInterface {
    /**
     * Set only by newInstance and never saved to the Bundle. A fragment rebuilt through the empty
     * constructor therefore starts with this null, and onDetach nulls it too, which is why each
     * call site checks it.
     */
    private MainInterface  mainInterface;
    private ImageView patternView;
    private PorterShapeImageView profilePicView;
    private EditText              currentPasswordField;
    private EditText              newPasswordField;
    private EditText              retypePasswordField;
    private FrameLayout contentLayout;
    private ImageView notificationsButton;
    private ImageView localPromosButton;

    private Handler  handler = new Handler();
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads all three fields at click time, so the values match whatever is on screen when
            // Save is pressed.
            String currentPassword = currentPasswordField.getText().toString();
            String newPassword = newPasswordField.getText().toString();
            String retypePassword = retypePasswordField.getText().toString();

            // Emptiness is checked before the match test. With every field blank, the user sees
            // the missing-field alert rather than a mismatch. Whitespace counts as content, so a
            // single space passes this check.
            if (currentPassword.equals("") || newPassword.equals("") || retypePassword.equals("")) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_MISSING_MANDATORY", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));
            } else if (!newPassword.equals(retypePassword)) {
                // The comparison is an exact, case-sensitive string match. "abc" and "abc " count
                // as different and block the request.
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_PASSWORD_NO_MATCH", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));
            } else {
                // Hides the keyboard before showing the loading indicator, so the keyboard does
                // not stay over the content while the request runs.
                AppUtils.hideKeyboard(getActivity(), currentPasswordField.getWindowToken());

                if (mainInterface != null)
                    mainInterface.showLoading();

                // Sends only the current and new passwords; the retyped copy is used only for the
                // local check. The result comes back later in ServerEvent, because this fragment
                // is passed as the listener.
                WSManager.doChangePassword(ChangePasswordFragment.this, currentPassword, newPassword);
            }
        }
    };

    /**
     * Use this rather than the constructor. It is the only path that sets mainInterface.
     */
    public static ChangePasswordFragment newInstance(MainInterface mainInterface) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        fragment.mainInterface = mainInterface;
        return fragment;
    }

    /**
     * The framework calls this no-argument constructor when it recreates the fragment. In that
     * case mainInterface stays null until something else sets it.
     */
    public ChangePasswordFragment() {

    }

    @Override
    public void ServerEvent(WSTask.QueueEntry response) {
        // Ignore responses once the fragment is no longer attached
        if (getActivity() == null || getActivity().isFinishing() || !isAdded())
            return;

        // On any non-200 status the loading indicator is hidden here, whatever request it was. A
        // 408 status gives the no-internet message, and every other failing status gives the
        // generic network error.
        if (response.getResponseCode() != 200) {
            if (response.getResponseCode() == 408)
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));
            else
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));
            if (mainInterface != null)
                mainInterface.hideLoading();
        } else {
            // On a 200 status, only change-password replies are handled. Replies for any other
            // method leave the loading indicator as it is.
            if (response.getMethod() == WSManager.WS_CHANGE_PASSWORD) {
                JsonParser parser = new JsonParser();
                // The body must be a JSON object containing an "err" object with a numeric "code".
                JsonObject jsonResponse = parser.parse(response.getResponse()).getAsJsonObject();
                int errorCode = jsonResponse.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

                // A code of 0 means success. Code 106 is passed to SupportHelpers for its own
                // message, and every other code shows the generic update-failed alert.
                if (errorCode == 0) {
                    MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_SUCCESS_UPDATE", getActivity())),
                            AppUtils.getIDColor("RED", getActivity()));
                } else if (errorCode == 106) {
                    SupportHelpers.showErrorMessage(errorCode, getActivity(), getFragmentManager());
                } else {
                    MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_FAIL_UPDATE", getActivity())),
                            AppUtils.getIDColor("RED", getActivity()));
                }

                if (mainInterface != null)
                    mainInterface.hideLoading();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppUtils.getIDLayout("fragment_change_pwd", getActivity()), container, false);

        // Top bar layout
        // --------------------------------------------
        FrameLayout topBar = (FrameLayout)view.findViewById(AppUtils.getID("topBar", getActivity()));
        // The top bar takes the app-wide bar height and is pushed below the status bar by its
        // height.
        LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams)topBar.getLayoutParams();
        topParams.height = AppSettings.topBarHeight;
        topParams.topMargin = AppSettings.statusBarHeight;

        // Title
        TextView txtTitle = (TextView)view.findViewById(AppUtils.getID("txtTitle", getActivity()));
        txtTitle.setTypeface(AppSettings.fontLight);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        // Content layout
        // --------------------------------------------
        contentLayout = (FrameLayout)view.findViewById(AppUtils.getID("content", getActivity()));

        // Pattern and Pic
        patternView = (ImageView)view.findViewById(AppUtils.getID("pattern", getActivity()));
        profilePicView = (PorterShapeImageView)view.findViewById(AppUtils.getID("pic", getActivity()));

        FrameLayout.LayoutParams patternParams = (FrameLayout.LayoutParams)patternView.getLayoutParams();
        // Keeps the pattern at a 1245:526 width-to-height ratio across the full screen width,
        // multiplying before dividing so integer division loses little. At a width of 1080, the
        // pattern is 526*1080/1245 = 456 px high. The picture is then 455*1080/1245 = 394 px wide
        // and 456*395/526 = 342 px high.
        int hPattern = (526 * AppSettings.screenWidth) / 1245;
        patternParams.width = AppSettings.screenWidth;
        patternParams.height = hPattern;
        int wPic = (455 * AppSettings.screenWidth) / 1245;
        int hPic = (hPattern * 395) / 526;
        FrameLayout.LayoutParams picParams = (FrameLayout.LayoutParams)profilePicView.getLayoutParams();
        picParams.width = wPic;
        picParams.height = hPic;
        picParams.topMargin = (int)(4 * AppSettings.appScale);

        // Container Pattern Pic
        View containerPattern = view.findViewById(AppUtils.getID("containerPattern", getActivity()));
        LinearLayout.LayoutParams pParams = (LinearLayout.LayoutParams)containerPattern.getLayoutParams();
        pParams.topMargin = (int)(40 * AppSettings.appScale);

        // Boxes
        View boxCurrent = view.findViewById(AppUtils.getID("boxCurrent", getActivity()));
        // This one LayoutParams object is also given to boxNew and boxRetype below. All three
        // boxes share it, so a later change to it affects all of them. Each box takes 80% of the
        // screen width.
        LinearLayout.LayoutParams boxParams = (LinearLayout.LayoutParams)boxCurrent.getLayoutParams();
        boxParams.bottomMargin = (int)(50 * AppSettings.appScale);
        boxParams.width = (int)(0.80 * AppSettings.screenWidth);

        View boxNew = (View)view.findViewById(AppUtils.getID("boxNew", getActivity()));
        boxNew.setLayoutParams(boxParams);
        // Only the new and retype boxes get a minimum height; the current-password box does not.
        boxNew.setMinimumHeight((int)(136 * AppSettings.appScale));
        View boxRetype = (View)view.findViewById(AppUtils.getID("boxRetype", getActivity()));
        boxRetype.setLayoutParams(boxParams);
        boxRetype.setMinimumHeight((int)(136 * AppSettings.appScale));

        // EditText
        currentPasswordField = (EditText)view.findViewById(AppUtils.getID("editCurrent", getActivity()));
        currentPasswordField.setTypeface(AppSettings.fontRegular);
        currentPasswordField.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        newPasswordField = (EditText)view.findViewById(AppUtils.getID("editNew", getActivity()));
        newPasswordField.setTypeface(AppSettings.fontRegular);
        newPasswordField.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        retypePasswordField = (EditText)view.findViewById(AppUtils.getID("editRetype", getActivity()));
        retypePasswordField.setTypeface(AppSettings.fontRegular);
        retypePasswordField.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        // Pic
        if (AppSettings.currentConsumer != null)
            Glide.with(getActivity()).load(AppSettings.currentConsumer.pic).into(profilePicView);
        else
            Glide.with(getActivity()).load(AppSettings.currentMerchant.pic).into(profilePicView);

        // Save button
        Button saveButton = (Button)view.findViewById(AppUtils.getID("btSave", getActivity()));
        // Reuses pParams, which now points to the save button's own params rather than the pattern
        // container's.
        pParams = (LinearLayout.LayoutParams)saveButton.getLayoutParams();
        pParams.bottomMargin = (int)(200 * AppSettings.appScale);
        pParams.width = (int)(0.8 * AppSettings.screenWidth);
        pParams.height = (int)(136 * AppSettings.appScale);
        saveButton.setTypeface(AppSettings.fontRegular);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        saveButton.setOnClickListener(saveClickListener);

        // Add brand button
        ImageView btAddBrand = (ImageView)view.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        topParams = (LinearLayout.LayoutParams)btAddBrand.getLayoutParams();
        topParams.height = (int)(AppSettings.topBarHeight * 0.50);
        // Keeps the icon's 369:360 aspect. With a top bar of 160 px, the height is 80 and the
        // width is 80*369/360 = 82.
        topParams.width = (topParams.height * 369) / 360;
        btAddBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.goCreateBrand(null);
            }
        });

        // Add Tagline button
        ImageView btAddTagLine = (ImageView)view.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        topParams = (LinearLayout.LayoutParams)btAddTagLine.getLayoutParams();
        topParams.height = (int)(AppSettings.topBarHeight * 0.5);
        // Same scheme with a 544:360 aspect. An 80 px height gives a width of 43520/360 = 120
        // after truncation.
        topParams.width = (topParams.height * 544) / 360;
        btAddTagLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.goCreateTagLine();
            }
        });

        // Notifications button
        // -------------------------------------------------
        notificationsButton = (ImageView)view.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.goNotifications();
            }
        });
        // The notifications icon is a square half the top-bar height on each side.
        topParams = (LinearLayout.LayoutParams)notificationsButton.getLayoutParams();
        topParams.width = (int)(AppSettings.topBarHeight * 0.5);
        topParams.height = (int)(AppSettings.topBarHeight * 0.5);

        // Local promotions button
        // -------------------------------------------------
        localPromosButton = (ImageView)view.findViewById(AppUtils.getID("btLocalPromos", getActivity()));
        // Any signed-in merchant has the local-promotions button removed from the layout. Only
        // when currentMerchant is null does the button get its listener and size.
        if (AppSettings.currentMerchant != null)
            localPromosButton.setVisibility(View.GONE);
        else {
            localPromosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mainInterface != null)
                        mainInterface.goLocalPromotions();
                }
            });
            topParams = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
            topParams.width = (int) (AppSettings.topBarHeight * 0.5);
            topParams.height = (int) (AppSettings.topBarHeight * 0.5);
        }

        // setOnClickListener with a non-null listener also makes the root clickable. Taps on blank
        // areas then land on this view instead of passing through to views beneath it.
        view.setOnClickListener(AppSettings.emptyClick);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference stops any late ServerEvent or button callback from reaching
        // the host after detach.
        mainInterface = null;
    }

    @Override
    public void onKeyboardHide() {
        LinearLayout.LayoutParams pParams = (LinearLayout.LayoutParams)contentLayout.getLayoutParams();
        // With the keyboard gone, the content fills the content height less the status and
        // navigation bars. For example, 1920 - 60 - 120 = 1740 px.
        pParams.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        contentLayout.requestLayout();
    }

    @Override
    public void onKeyboardShow(int remainingHeight) {
        LinearLayout.LayoutParams pParams = (LinearLayout.LayoutParams)contentLayout.getLayoutParams();
        // With the keyboard up, the content shrinks by the space the keyboard takes. With a
        // content height of 1920 and a remainingHeight of 800, the content becomes 1120 px. The
        // status and navigation bars are not subtracted in this case.
        pParams.height = AppSettings.contentHeight - remainingHeight;
        contentLayout.requestLayout();
    }

    /**
     * This screen shows no follow, smile or refresh state, so these FragmentInterface callbacks do
     * nothing.
     */
    @Override
    public void onFollowUpdate(String userId, int followState, int followersCount) {
    }

    @Override
    public void onSmileUpdate(String userId, int liked, int likesCount) {
    }

    @Override
    public void onRequestRefresh() {
    }

    @Override
    public void onRequestReload() {
    }

    @Override
    public void onUpdateUserImage(String userId, boolean isCompany, boolean OK, String imageURL) {
        // Failed uploads are ignored, so the old picture stays.
        if (!OK)
            return;
        // A signed-in consumer takes precedence. The merchant branch is used only when
        // currentConsumer is null and relies on currentMerchant being set then.
        Consumer currentConsumer = AppSettings.currentConsumer;
        if (currentConsumer != null) {
            // Updates only when the event is for the signed-in user. The new URL is written into
            // the shared AppSettings object, so other screens that read it also see the new
            // picture.
            if (userId.equals(currentConsumer.id)) {
                AppSettings.currentConsumer.pic = imageURL;
                Glide.with(getActivity()).load(AppSettings.currentConsumer.pic).into(profilePicView);
            }
        } else {
            if (userId.equals(AppSettings.currentMerchant.id)) {
                AppSettings.currentMerchant.pic = imageURL;
                Glide.with(getActivity()).load(AppSettings.currentMerchant.pic).into(profilePicView);
            }
        }
    }

    @Override
    public boolean doScrollTop() {
        // Always returns false; this screen does no scroll-to-top.
        return false;
    }
}
