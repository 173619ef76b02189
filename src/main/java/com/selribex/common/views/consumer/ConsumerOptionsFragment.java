/*
 * Builds an account-settings screen from option rows and top-bar icons. Each is sized from
 * AppSettings scale values, and each tap is forwarded to the MainInterface handed in through
 * newInstance. Most rows only call a navigation method on that interface. The help row opens a web
 * page in another app, and the delete-account row runs a confirm-then-request flow: the yes/no
 * alert calls back into MyAlertOnButtonClick, which shows loading and starts the delete request,
 * then WSManager reports to ServerEvent, which moves on to account deletion or shows an error
 * before hiding loading. The mainInterface field is the state all these callbacks share; onDetach
 * clears it, so each use tests it for null.
 */
package com.selribex.common.views.consumer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.services.MyAlertsService;

/**
 * Implements both listener types so the same instance can be passed as the callback for the
 * confirmation alert and for the web-service request.
 */
public class ConsumerOptionsFragment extends Fragment implements MyAlert.MyAlertListener, WSManager.WSServerListener {

    /**
     * Set only by newInstance, never from the arguments bundle. onDetach sets it back to null,
     * which is why every click handler and server callback checks it first.
     */
    private MainInterface mainInterface;
    private ImageView notificationsButton;
    private ImageView localPromosButton;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the fragment. ServerEvent uses it to hide the loading indicator.
     */
    private Handler handler = new Handler();

    /**
     * Use this instead of the bare constructor, because the interface is injected straight into
     * the field and the fragment has no other way to obtain it.
     */
    public static ConsumerOptionsFragment newInstance(MainInterface mainInterface) {
        ConsumerOptionsFragment fragment = new ConsumerOptionsFragment();
        fragment.mainInterface = mainInterface;
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means callbacks arriving after detach, such as a late server
        // reply, skip their MainInterface calls instead of reaching a host that has gone.
        mainInterface = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout and view ids are looked up by name through AppUtils, so each name string in this
        // method must match a resource in the app, and getActivity must not be null here.
        View rootView = inflater.inflate(AppUtils.getIDLayout("fragment_consumer_options", getActivity()), container, false);

        FrameLayout topBar;
        // Finds the top bar and takes its params in one expression; the cast needs the bar to sit
        // in a LinearLayout. Height follows the shared top-bar size, and the top margin leaves
        // room for the status bar.
        LinearLayout.LayoutParams topBarParams = (LinearLayout.LayoutParams) (topBar = rootView.findViewById(AppUtils.getID("topBar", getActivity()))).getLayoutParams();
        topBarParams.height = AppSettings.topBarHeight;
        topBarParams.topMargin = AppSettings.statusBarHeight;

        TextView txtTitle = rootView.findViewById(AppUtils.getID("txtTitle", getActivity()));
        txtTitle.setTypeface(AppSettings.fontLight);
        // Text sizes are set in raw pixels scaled by appScale, so an appScale of 2 gives a 90 px
        // title.
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

        View slotEdit = rootView.findViewById(AppUtils.getID("slotEdit", getActivity()));
        LinearLayout.LayoutParams slotEditParams = (LinearLayout.LayoutParams) slotEdit.getLayoutParams();
        // Every option row gets the same height of 218 scaled pixels, truncated to int, e.g. 109
        // px at appScale 0.5. The cast again requires a LinearLayout parent, and the blocks below
        // repeat this for the other eight rows.
        slotEditParams.height = (int) (218f * AppSettings.appScale);

        View slotTutorial = rootView.findViewById(AppUtils.getID("slotTutorial", getActivity()));
        LinearLayout.LayoutParams slotTutorialParams = (LinearLayout.LayoutParams) slotTutorial.getLayoutParams();
        slotTutorialParams.height = (int) (218f * AppSettings.appScale);

        View slotInvite = rootView.findViewById(AppUtils.getID("slotInvite", getActivity()));
        LinearLayout.LayoutParams slotInviteParams = (LinearLayout.LayoutParams) slotInvite.getLayoutParams();
        slotInviteParams.height = (int) (218f * AppSettings.appScale);

        View slotEmail = rootView.findViewById(AppUtils.getID("slotEmail", getActivity()));
        LinearLayout.LayoutParams slotEmailParams = (LinearLayout.LayoutParams) slotEmail.getLayoutParams();
        slotEmailParams.height = (int) (218f * AppSettings.appScale);

        View slotPassword = rootView.findViewById(AppUtils.getID("slotPassword", getActivity()));
        LinearLayout.LayoutParams slotPasswordParams = (LinearLayout.LayoutParams) slotPassword.getLayoutParams();
        slotPasswordParams.height = (int) (218f * AppSettings.appScale);

        View slotFaq = rootView.findViewById(AppUtils.getID("slotFaq", getActivity()));
        LinearLayout.LayoutParams slotFaqParams = (LinearLayout.LayoutParams) slotFaq.getLayoutParams();
        slotFaqParams.height = (int) (218f * AppSettings.appScale);

        View slotLogout = rootView.findViewById(AppUtils.getID("slotLogout", getActivity()));
        LinearLayout.LayoutParams slotLogoutParams = (LinearLayout.LayoutParams) slotLogout.getLayoutParams();
        slotLogoutParams.height = (int) (218f * AppSettings.appScale);

        View slotNotifications = rootView.findViewById(AppUtils.getID("slotNotifications", getActivity()));
        LinearLayout.LayoutParams slotNotificationsParams = (LinearLayout.LayoutParams) slotNotifications.getLayoutParams();
        slotNotificationsParams.height = (int) (218f * AppSettings.appScale);

        View slotDeleteAccount = rootView.findViewById(AppUtils.getID("slotDeleteAccount", getActivity()));
        LinearLayout.LayoutParams slotDeleteAccountParams = (LinearLayout.LayoutParams) slotDeleteAccount.getLayoutParams();
        slotDeleteAccountParams.height = (int) (218f * AppSettings.appScale);

        // Row taps only forward to MainInterface. If the fragment is detached, the tap does
        // nothing.
        slotLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.signOut();
                }
            }
        });

        slotTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.onGoTutorial();
                }
            }
        });

        slotEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goEditProfile();
                }
            }
        });

        slotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goChangePassword();
                }
            }
        });

        slotFaq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help page in whatever app handles ACTION_VIEW. If no app can take the
                // intent, startActivity throws, the catch swallows it, and the tap has no effect.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://www.vendor.example/howto"));
                    startActivity(i);
                } catch (Exception ex) {
                    // no activity can open the link; ignore
                }
            }
        });

        slotEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goChangeEmail();
                }
            }
        });

        slotInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goInviteFriends();
                }
            }
        });

        slotNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goNotificationsPreferences();
                }
            }
        });

        slotDeleteAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion never starts from the tap itself. It shows a yes/no prompt with alert
                // id 1 and this fragment as listener, and the answer comes back in
                // MyAlertOnButtonClick.
                MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerOptionsFragment.this, 1, getResources().getString(AppUtils.getIDString("STR_DELETE_USER", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
        });

        // Row titles use the regular font at 40 scaled pixels, while the Choose labels further
        // down use semibold at 25.
        TextView txtInvite = rootView.findViewById(AppUtils.getID("txtInvite", getActivity()));
        txtInvite.setTypeface(AppSettings.fontRegular);
        txtInvite.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * AppSettings.appScale);

        TextView txtTutorial = rootView.findViewById(AppUtils.getID("txtTutorial", getActivity()));
        txtTutorial.setTypeface(AppSettings.fontRegular);
        txtTutorial.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * AppSettings.appScale);

        TextView txtEdit = rootView.findViewById(AppUtils.getID("txtEdit", getActivity()));
        txtEdit.setTypeface(AppSettings.fontRegular);
        txtEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * AppSettings.appScale);

        TextView txtEmail = rootView.findViewById(AppUtils.getID("txtEmail", getActivity()));
        txtEmail.setTypeface(AppSettings.fontRegular);
        txtEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * AppSettings.appScale);

        TextView txtPassword = rootView.findViewById(AppUtils.getID("txtPassword", getActivity()));
        txtPassword.setTypeface(AppSettings.fontRegular);
        txtPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * AppSettings.appScale);

        TextView txtFaq = rootView.findViewById(AppUtils.getID("txtFaq", getActivity()));
        txtFaq.setTypeface(AppSettings.fontRegular);
        txtFaq.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * AppSettings.appScale);

        TextView txtLogout = rootView.findViewById(AppUtils.getID("txtLogout", getActivity()));
        txtLogout.setTypeface(AppSettings.fontRegular);
        txtLogout.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * AppSettings.appScale);

        TextView txtNotifications = rootView.findViewById(AppUtils.getID("txtNotifications", getActivity()));
        txtNotifications.setTypeface(AppSettings.fontRegular);
        txtNotifications.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * AppSettings.appScale);

        TextView txtDeleteAccount = rootView.findViewById(AppUtils.getID("txtDeleteAccount", getActivity()));
        txtDeleteAccount.setTypeface(AppSettings.fontRegular);
        txtDeleteAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f * AppSettings.appScale);

        TextView txtInviteChoose = rootView.findViewById(AppUtils.getID("txtInviteChoose", getActivity()));
        txtInviteChoose.setTypeface(AppSettings.fontSemiBold);
        txtInviteChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f * AppSettings.appScale);

        TextView txtTutorialChoose = rootView.findViewById(AppUtils.getID("txtTutorialChoose", getActivity()));
        txtTutorialChoose.setTypeface(AppSettings.fontSemiBold);
        txtTutorialChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f * AppSettings.appScale);

        TextView txtEditChoose = rootView.findViewById(AppUtils.getID("txtEditChoose", getActivity()));
        txtEditChoose.setTypeface(AppSettings.fontSemiBold);
        txtEditChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f * AppSettings.appScale);

        TextView txtEmailChoose = rootView.findViewById(AppUtils.getID("txtEmailChoose", getActivity()));
        txtEmailChoose.setTypeface(AppSettings.fontSemiBold);
        txtEmailChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f * AppSettings.appScale);

        TextView txtPasswordChoose = rootView.findViewById(AppUtils.getID("txtPasswordChoose", getActivity()));
        txtPasswordChoose.setTypeface(AppSettings.fontSemiBold);
        txtPasswordChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f * AppSettings.appScale);

        TextView txtFaqChoose = rootView.findViewById(AppUtils.getID("txtFaqChoose", getActivity()));
        txtFaqChoose.setTypeface(AppSettings.fontSemiBold);
        txtFaqChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f * AppSettings.appScale);

        TextView txtLogoutChoose = rootView.findViewById(AppUtils.getID("txtLogoutChoose", getActivity()));
        txtLogoutChoose.setTypeface(AppSettings.fontSemiBold);
        txtLogoutChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f * AppSettings.appScale);

        TextView txtNotificationsChoose = rootView.findViewById(AppUtils.getID("txtNotificationsChoose", getActivity()));
        txtNotificationsChoose.setTypeface(AppSettings.fontSemiBold);
        txtNotificationsChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f * AppSettings.appScale);

        TextView txtDeleteAccountChoose = rootView.findViewById(AppUtils.getID("txtDeleteAccountChoose", getActivity()));
        txtDeleteAccountChoose.setTypeface(AppSettings.fontSemiBold);
        txtDeleteAccountChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25f * AppSettings.appScale);

        ImageView btAddBrand = rootView.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        LinearLayout.LayoutParams btAddBrandParams = (LinearLayout.LayoutParams) btAddBrand.getLayoutParams();
        // Header icon height is half the top bar, and width keeps a 369:360 ratio using integer
        // math. For example, a 120 px bar gives height 60 and width 60*369/360 = 61 after
        // truncation.
        btAddBrandParams.height = (int) (AppSettings.topBarHeight * 0.5);
        btAddBrandParams.width = btAddBrandParams.height * 369 / 360;
        btAddBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goCreateBrand(null);
                }
            }
        });

        ImageView btAddTagLine = rootView.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        LinearLayout.LayoutParams btAddTagLineParams = (LinearLayout.LayoutParams) btAddTagLine.getLayoutParams();
        btAddTagLineParams.height = (int) (AppSettings.topBarHeight * 0.5);
        // Same half-bar height with width at 544:360, so a height of 60 gives 32640/360, truncated
        // to 90.
        btAddTagLineParams.width = btAddTagLineParams.height * 544 / 360;
        btAddTagLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goCreateTagLine();
                }
            }
        });


        notificationsButton = rootView.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null) {
                    mainInterface.goNotifications();
                }
            }
        });

        LinearLayout.LayoutParams notificationsButtonParams = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
        // Both notification and local-promos icons are square, with each side half the top-bar
        // height.
        notificationsButtonParams.width = (int) (AppSettings.topBarHeight * 0.5);
        notificationsButtonParams.height = (int) (AppSettings.topBarHeight * 0.5);


        localPromosButton = rootView.findViewById(AppUtils.getID("btLocalPromos", getActivity()));
        localPromosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null) {
                    mainInterface.goLocalPromotions();
                }
            }
        });

        LinearLayout.LayoutParams localPromosButtonParams = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
        localPromosButtonParams.width = (int) (AppSettings.topBarHeight * 0.5);
        localPromosButtonParams.height = (int) (AppSettings.topBarHeight * 0.5);

        // Setting any click listener makes the root clickable, so it consumes taps that miss every
        // row and keeps them from reaching views behind this fragment.
        rootView.setOnClickListener(AppSettings.emptyClick);

        return rootView;
    }

    /**
     * alertId is not checked, because the delete prompt (id 1) is the only alert shown with this
     * fragment as listener; the OK alerts in ServerEvent pass a null listener. A yes shows loading
     * and sends the delete request with this fragment as callback, so the reply arrives in
     * ServerEvent. When mainInterface is null, neither the loading nor the request happens, and
     * any other button is ignored.
     */
    @Override
    public void MyAlertOnButtonClick(int alertId, int whichButton) {
        // 2457: confirming button of the delete-account alert
        if (whichButton == MyAlert.BUTTON_YES) {
            if (mainInterface != null) {
                mainInterface.showLoading();
                WSManager.doDeleteUser(this);
            }
        }
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {
        // Bails out when the fragment is no longer attached to a running activity, since the code
        // below reads resources and the fragment manager. Returning here also skips the
        // hideLoading post at the end.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }
        // Only a 200 reply for WS_DELETE_USER is acted on, and a 200 for any other method falls
        // straight through to hiding loading. The body must be a JSON object holding err.code as a
        // number; if err or code is missing or of the wrong type, parsing throws before loading is
        // hidden.
        if (entry.getResponseCode() == 200) {
            if (entry.getMethod() == WSManager.WS_DELETE_USER) {
                JsonObject jsonObject = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
                jsonObject = jsonObject.getAsJsonObject("err");
                int error = jsonObject.getAsJsonPrimitive("code").getAsInt();
                // Code 0 counts as success and hands over to goDeleteAccount. Any other code shows
                // no message, and the only visible effect is that loading is hidden.
                if (error == 0) {
                    if (mainInterface != null) {
                        mainInterface.goDeleteAccount();
                    }
                }
            }
        } else if (entry.getResponseCode() == 408) {
            // Status 408 gets the no-connection text, and every other non-200 status gets the
            // generic network-error text. Both alerts pass a null listener, so dismissing them
            // triggers nothing here.
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
        } else {
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
        }
        // Runs for each reply that passes the guard and parses, success or error, which clears the
        // loading started in MyAlertOnButtonClick. Posting through the handler defers the call to
        // the handler's looper instead of running it inside this callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mainInterface != null) {
                    mainInterface.hideLoading();
                }
            }
        });
    }
}
