/*
 * Lets the signed-in consumer or merchant type a new email address, checks it on the device, sends
 * it to the server and reports the outcome in an alert. The save listener validates the input,
 * shows the host's loading indicator and calls WSManager.doChangeEmail with this fragment as
 * listener; the reply arrives later in ServerEvent, which picks a message and hides the indicator.
 * onCreateView sizes every view from AppSettings screen metrics and wires top-bar buttons to
 * navigation on mainInterface. mainInterface is assigned only in newInstance and cleared in
 * onDetach, so each use checks it for null first.
 */
package com.selribex.common.views;

import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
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
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.SupportHelpers;

public class ChangeEmailFragment extends Fragment implements WSManager.WSServerListener, FragmentInterface {
    /**
     * Host callbacks for loading and navigation. A fragment the system recreates through its
     * no-argument constructor never goes through newInstance, so this stays null and those calls
     * are skipped.
     */
    private MainInterface mainInterface;
    private Handler handler= new Handler();
    private FrameLayout contentContainer;
    private EditText emailInput;
    private ImageView patternImage;
    private PorterShapeImageView profilePic;
    private ImageView notificationsButton;
    private ImageView localPromosButton;

    /**
     * Checks run in order: empty input, then email format. Each failure shows an alert and returns
     * before the keyboard is hidden or loading shown, so the indicator only appears when a request
     * is actually sent.
     */
    private View.OnClickListener saveClickListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String value= emailInput.getText().toString();

            // Only an exactly empty string counts as missing; input of spaces passes here and is
            // then rejected by the format check below.
            if (value.equals("")) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_MISSING_MANDATORY", getActivity())), AppUtils.getIDColor("RED", getActivity()));
                return;
            }

            if (!android.util.Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_INVALID_EMAIL", getActivity())), AppUtils.getIDColor("RED", getActivity()));
                return;
            }

            AppUtils.hideKeyboard(getActivity(), emailInput.getWindowToken());
            if (mainInterface != null)
                mainInterface.showLoading();

            // The result comes back asynchronously through ServerEvent, which is responsible for
            // hiding the loading indicator again.
            WSManager.doChangeEmail(ChangeEmailFragment.this, value);
        }
    };



    /**
     * Use this factory instead of the constructor so the host interface is attached before the
     * fragment is shown.
     */
    public static ChangeEmailFragment newInstance(MainInterface mainInterface) {
        ChangeEmailFragment ret= new ChangeEmailFragment();
        ret.mainInterface= mainInterface;
        return ret;
    }


    @Override
    public void ServerEvent(WSTask.QueueEntry item) {
        // getResources and getFragmentManager need an attached fragment, so replies arriving after
        // the screen is gone are dropped.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }

        if (item.getResponseCode() == 200) {
            // A 200 reply for any other request method is ignored here and leaves the loading
            // state as it is.
            if (item.getMethod() == WSManager.WS_CHANGE_EMAIL) {
                JsonParser parser= new JsonParser();
                // Expects a body shaped like {"err":{"code":n}}: code 0 means success, 107 is
                // passed to SupportHelpers for its own message, and every other code gets the
                // generic update-failure alert.
                JsonObject jsonObject = parser.parse(item.getResponse()).getAsJsonObject();
                jsonObject = jsonObject.getAsJsonObject("err");
                int errCode = jsonObject.getAsJsonPrimitive("code").getAsInt();

                if (errCode == 0) {
                    MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_EMAIL_CHANGE_SUCCESS", getActivity())), AppUtils.getIDColor("RED", getActivity()));
                } else if (errCode == 107){
                    SupportHelpers.showErrorMessage(errCode, getActivity(), getFragmentManager());
                } else {
                    MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_FAIL_UPDATE", getActivity())), AppUtils.getIDColor("RED", getActivity()));
                }

                if (mainInterface != null)
                    mainInterface.hideLoading();
            }
        } else if (item.getResponseCode() == 408) {
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0,  getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));

            if (mainInterface != null)
                mainInterface.hideLoading();
        } else {
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));

            if (mainInterface != null)
                mainInterface.hideLoading();
        }
    }

    /**
     * Smile counts are not shown on this screen, so the callback does nothing.
     */
    @Override
    public void onSmileUpdate(String objectId, int count, int smiled) {

    }

    @Override
    public void onUpdateUserImage(String userId, boolean isMerchant, boolean isCurrent, String newImage) {
        // Only image changes for the signed-in user matter, because the header shows only that
        // user's picture.
        if (!isCurrent)
            return;

        // The consumer takes precedence; when it is null the merchant is assumed to be set,
        // matching the choice made in onCreateView.
        if (AppSettings.currentConsumer != null) {
            if (userId.equals(AppSettings.currentConsumer.id)) {
                AppSettings.currentConsumer.pic = newImage;
                Glide.with(getActivity()).load(AppSettings.currentConsumer.pic).into(profilePic);
            }
        } else {
            if (userId.equals(AppSettings.currentMerchant.id)) {
                AppSettings.currentMerchant.pic = newImage;
                Glide.with(getActivity()).load(AppSettings.currentMerchant.pic).into(profilePic);
            }
        }
    }

    /**
     * Follow counts are not shown here, so the callback does nothing.
     */
    @Override
    public void onFollowUpdate(String objectId, int count, int follower) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view IDs are looked up by name through AppUtils instead of generated R
        // constants.
        View ret= inflater.inflate(AppUtils.getIDLayout("fragment_change_email", getActivity()), container, false);

        FrameLayout topBar= (FrameLayout)ret.findViewById(AppUtils.getID("topBar", getActivity()));
        // The cast requires topBar's parent to be a LinearLayout; the bar is pushed below the
        // status bar by its height.
        LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)topBar.getLayoutParams();
        params.height= AppSettings.topBarHeight;
        params.topMargin= AppSettings.statusBarHeight;

        TextView title= (TextView)ret.findViewById(AppUtils.getID("txtTitle", getActivity()));
        title.setTypeface(AppSettings.fontLight);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

        contentContainer= (FrameLayout)ret.findViewById(AppUtils.getID("content", getActivity()));

        patternImage= (ImageView)ret.findViewById(AppUtils.getID("pattern", getActivity()));
        profilePic= (PorterShapeImageView)ret.findViewById(AppUtils.getID("pic", getActivity()));
        FrameLayout.LayoutParams tmp= (FrameLayout.LayoutParams)patternImage.getLayoutParams();
        int imageHeight;
        tmp.width= AppSettings.screenWidth;
        // Keeps the pattern at a 1245:526 aspect ratio across the full screen width, multiplying
        // before dividing so integer division loses little; a 1080 px screen gives 526*1080/1245 =
        // 456 px.
        imageHeight= 526 * tmp.width / 1245;
        tmp.height= imageHeight;
        tmp= (FrameLayout.LayoutParams)profilePic.getLayoutParams();
        // The picture scales with the pattern: on that 1080 px screen its width is 455*1080/1245 =
        // 394 and its height 395*456/526 = 342.
        tmp.width= 455 * AppSettings.screenWidth / 1245;
        tmp.height= 395 * imageHeight / 526;
        tmp.topMargin= (int)(4f * AppSettings.appScale);

        LinearLayout.LayoutParams layParams= (LinearLayout.LayoutParams)ret.findViewById(AppUtils.getID("containerPattern", getActivity())).getLayoutParams();
        // Hard-coded sizes here and below are multiplied by AppSettings.appScale so they grow with
        // the screen.
        layParams.topMargin= (int)(40f * AppSettings.appScale);

        View tmpView= ret.findViewById(AppUtils.getID("boxCurrent", getActivity()));
        layParams= (LinearLayout.LayoutParams)tmpView.getLayoutParams();
        layParams.bottomMargin= (int)(50f * AppSettings.appScale);
        layParams.width= (int)(AppSettings.screenWidth * 0.8);
        tmpView.setMinimumHeight((int) (136f * AppSettings.appScale));

        emailInput= (EditText)ret.findViewById(AppUtils.getID("editEmail", getActivity()));
        emailInput.setTypeface(AppSettings.fontRegular);
        emailInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * AppSettings.appScale);

        // Picks the same user as onUpdateUserImage so both paths load the same picture.
        if (AppSettings.currentConsumer != null)
            Glide.with(getActivity()).load(AppSettings.currentConsumer.pic).into(profilePic);
        else
            Glide.with(getActivity()).load(AppSettings.currentMerchant.pic).into(profilePic);

        Button tmpButton= (Button)ret.findViewById(AppUtils.getID("btSave", getActivity()));
        layParams= (LinearLayout.LayoutParams)tmpButton.getLayoutParams();
        layParams.bottomMargin= (int)(200f * AppSettings.appScale);
        layParams.width= (int)(AppSettings.screenWidth * 0.8);
        layParams.height= (int)(136f * AppSettings.appScale);
        tmpButton.setTypeface(AppSettings.fontRegular);
        tmpButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * AppSettings.appScale);
        tmpButton.setOnClickListener(saveClickListener);

        ImageView tmpImageView= (ImageView)ret.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        layParams= (LinearLayout.LayoutParams)tmpImageView.getLayoutParams();
        layParams.height= (int)(AppSettings.topBarHeight * 0.5);
        // Icon height is half the top bar and width keeps a 369:360 ratio; with a 160 px bar that
        // is 80 by 80*369/360 = 82.
        layParams.width= layParams.height * 369 / 360;

        tmpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.goCreateBrand(null);
            }
        });

        tmpImageView= (ImageView)ret.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        layParams= (LinearLayout.LayoutParams)tmpImageView.getLayoutParams();
        layParams.height= (int)(AppSettings.topBarHeight * 0.5);
        // Same height rule with a 544:360 ratio, so an 80 px icon is 80*544/360 = 120 px wide.
        layParams.width= layParams.height * 544 / 360;

        tmpImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.goCreateTagLine();
            }
        });

        notificationsButton= (ImageView)ret.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null)
                    mainInterface.goNotifications();
            }
        });
        layParams= (LinearLayout.LayoutParams)notificationsButton.getLayoutParams();
        layParams.width= (int)(AppSettings.topBarHeight * 0.5);
        layParams.height= (int)(AppSettings.topBarHeight * 0.5);

        localPromosButton= (ImageView)ret.findViewById(AppUtils.getID("btLocalPromos", getActivity()));
        // Merchants never see the local promotions button; only consumers get its listener and
        // sizing.
        if (AppSettings.currentMerchant != null) {
            localPromosButton.setVisibility(View.GONE);
        } else {
            localPromosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mainInterface != null)
                        mainInterface.goLocalPromotions();
                }
            });
            layParams = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
            layParams.width = (int) (AppSettings.topBarHeight * 0.5);
            layParams.height = (int) (AppSettings.topBarHeight * 0.5);
        }

        // Setting a click listener makes the root clickable, so touches on empty areas are
        // consumed here and do not reach views behind this fragment.
        ret.setOnClickListener(AppSettings.emptyClick);

        return ret;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host here stops replies that arrive later from calling into an activity
        // this fragment has left.
        mainInterface= null;
    }

    @Override
    public void onKeyboardShow(int height) {
        // Shrinks the content area by the keyboard height so the input stays visible; with
        // contentHeight 1800 and a 700 px keyboard it becomes 1100.
        LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)contentContainer.getLayoutParams();
        params.height= AppSettings.contentHeight - height;

        contentContainer.requestLayout();
    }

    @Override
    public void onKeyboardHide() {
        LinearLayout.LayoutParams params= (LinearLayout.LayoutParams)contentContainer.getLayoutParams();
        // Restores the height by subtracting status bar and navigation bar heights from
        // contentHeight, a different base from onKeyboardShow, which subtracts only the keyboard.
        params.height= AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;

        contentContainer.requestLayout();
    }

    /**
     * Returning false reports that this screen has nothing to scroll back to the top.
     */
    @Override
    public boolean doScrollTop() {
        return false;
    }

    /**
     * This screen loads no list data, so reload and refresh requests have nothing to do.
     */
    @Override
    public void onRequestReload() {

    }

    @Override
    public void onRequestRefresh() {

    }
}
