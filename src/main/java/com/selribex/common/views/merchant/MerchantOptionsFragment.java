/*
 * Builds the merchant settings screen: it inflates a layout looked up by resource name, sizes the
 * rows, labels and top-bar buttons from AppSettings values, and wires each row to a navigation
 * call on the MainInterface. Account deletion is the one flow handled here. The delete row opens a
 * yes/no alert, and a yes answer shows loading and sends a delete-user request. The reply returns
 * through ServerEvent, which either hands off to goDeleteAccount or shows an alert, then posts
 * hideLoading. The interface reference is set in newInstance and cleared in onDetach, and every
 * use of it is null-checked.
 */
package com.selribex.common.views.merchant;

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

import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.services.MyAlertsService;

/**
 * Implements MyAlertListener to receive the answer to the delete confirmation, and
 * WSServerListener to receive the server's reply to the delete-user request started from that
 * answer.
 */
public class MerchantOptionsFragment extends Fragment implements MyAlert.MyAlertListener, WSManager.WSServerListener {

    /**
     * Set only by newInstance and cleared in onDetach. A fragment that Android recreates through
     * the no-argument constructor has no interface, so its rows and callbacks do nothing.
     */
    private MainInterface mainInterface;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the fragment. ServerEvent uses it to run hideLoading.
     */
    private Handler handler=new Handler();
    /**
     * Kept as a field, but it is only assigned and given a click listener and sizes in
     * onCreateView.
     */
    private ImageView notificationsButton;

    /**
     * Android needs a public no-argument constructor to recreate fragments. newInstance uses it
     * and then attaches the interface.
     */
    public MerchantOptionsFragment(){

    }

    /**
     * The factory sets the private interface field directly instead of passing it through
     * arguments, because an interface object cannot go into a Bundle.
     */
    public static MerchantOptionsFragment newInstance(MainInterface mainInterface){
        MerchantOptionsFragment instance=new MerchantOptionsFragment();
        instance.mainInterface=mainInterface;
        return instance;
    }

    /**
     * alertId is ignored, so any alert shown with this fragment as listener and answered yes
     * starts deletion. The only such alert here uses id 1, from the delete row. Any button other
     * than yes does nothing.
     */
    @Override
    public void MyAlertOnButtonClick(int alertId, int button) {
        if (button==MyAlert.BUTTON_YES){
            // confirm delete user
            if (this.mainInterface!=null){
                // Loading is shown before the request is sent. ServerEvent hides it once a reply
                // arrives while the fragment is still attached.
                this.mainInterface.showLoading();
                // Passing this makes the reply come back to ServerEvent.
                WSManager.doDeleteUser(this);
            }
        }
    }

    /**
     * Handles every server reply for requests this fragment started. Status 200 is inspected
     * further. Any other status shows an OK alert with id 0 and no listener: 408 gets the
     * no-internet text, and every other code gets the network-error text, both in red.
     */
    @Override
    public void ServerEvent(WSTask.QueueEntry task) {
        // If the activity is gone or finishing, or the fragment is no longer added, the whole
        // handler is skipped, including the alerts and hideLoading. getResources and
        // getFragmentManager need an attached fragment.
        if (getActivity()!=null && !getActivity().isFinishing() && isAdded()){
            if (task.getResponseCode()==200){
                // A 200 reply for any method other than delete-user does nothing here beyond the
                // hideLoading post below.
                if (task.getMethod()==WSManager.WS_DELETE_USER){
                    // Reads err.code from the JSON body. A body of {"err":{"code":0}} gives 0 and
                    // leads to goDeleteAccount. A code of 3, for example, shows no message and
                    // only hides loading.
                    int errCode= new JsonParser().parse(task.getResponse()).getAsJsonObject().getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                    if (errCode==0){
                        if (this.mainInterface!=null){
                            this.mainInterface.goDeleteAccount();
                        }
                    }
                }
            } else if (task.getResponseCode()==408){
                // no internet
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            } else {
                // error
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
            // Posted rather than called directly, so hideLoading runs after this handler returns
            // and after goDeleteAccount has been called. It is reached for every status once the
            // attachment guard has passed.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mainInterface!=null){
                        mainInterface.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Every layout and view id is resolved by string name through AppUtils, so renaming a resource
     * in the XML requires the matching string here. The layout-parameter casts assume each sized
     * view sits directly inside a LinearLayout, otherwise the cast throws ClassCastException.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view= inflater.inflate(AppUtils.getIDLayout("fragment_merchant_options", getActivity()), container, false);
        // The top bar takes its height from AppSettings.topBarHeight and its top margin from
        // statusBarHeight, which keeps it below the status bar.
        FrameLayout topBar=(FrameLayout)view.findViewById(AppUtils.getID("topBar", getActivity()));
        ((LinearLayout.LayoutParams)topBar.getLayoutParams()).height=AppSettings.topBarHeight;
        ((LinearLayout.LayoutParams)topBar.getLayoutParams()).topMargin=AppSettings.statusBarHeight;
        TextView title=(TextView)view.findViewById(AppUtils.getID("txtTitle", getActivity()));
        title.setTypeface(AppSettings.fontLight);
        // Sizes are raw pixels multiplied by appScale: the title uses 45, row labels 40,
        // sub-labels 25 and row heights 218. Row heights are cast to int, so with appScale 0.75
        // the value 218 becomes 163.5 and truncates to 163.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45);

        ((LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("slotEdit", getActivity())).getLayoutParams()).height=(int)(AppSettings.appScale*218);
        ((LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("slotTutorial", getActivity())).getLayoutParams()).height=(int)(AppSettings.appScale*218);
        ((LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("slotInvite", getActivity())).getLayoutParams()).height=(int)(AppSettings.appScale*218);
        ((LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("slotEmail", getActivity())).getLayoutParams()).height=(int)(AppSettings.appScale*218);
        ((LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("slotPassword", getActivity())).getLayoutParams()).height=(int)(AppSettings.appScale*218);
        ((LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("slotFaq", getActivity())).getLayoutParams()).height=(int)(AppSettings.appScale*218);
        ((LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("slotLogout", getActivity())).getLayoutParams()).height=(int)(AppSettings.appScale*218);
        ((LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("slotNotifications", getActivity())).getLayoutParams()).height=(int)(AppSettings.appScale*218);
        ((LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("slotDeleteAccount", getActivity())).getLayoutParams()).height=(int)(AppSettings.appScale*218);

        // Like most rows, logout calls the interface only when it is still set. After onDetach a
        // tap is ignored.
        view.findViewById(AppUtils.getID("slotLogout", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface!=null){
                    mainInterface.signOut();
                }
            }
        });

        view.findViewById(AppUtils.getID("slotTutorial", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface!=null) {
                    mainInterface.onGoTutorial();
                }
            }
        });

        view.findViewById(AppUtils.getID("slotEdit", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface!=null) {
                    mainInterface.goEditProfile();
                }
            }
        });

        view.findViewById(AppUtils.getID("slotPassword", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface!=null) {
                    mainInterface.goChangePassword();
                }
            }
        });

        view.findViewById(AppUtils.getID("slotFaq", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the help page in whatever app handles ACTION_VIEW for the URL. Any
                // exception, such as ActivityNotFoundException when no browser exists, is
                // swallowed, so the tap silently does nothing.
                try {
                    Intent intent=new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.app.example/howto"));
                    startActivity(intent);
                } catch (Exception e){

                }
            }
        });

        view.findViewById(AppUtils.getID("slotEmail", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface!=null) {
                    mainInterface.goChangeEmail();
                }
            }
        });

        view.findViewById(AppUtils.getID("slotInvite", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface!=null){
                    mainInterface.goInviteFriends();
                }
            }
        });

        view.findViewById(AppUtils.getID("slotNotifications", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface!=null){
                    mainInterface.goNotificationsPreferences();
                }
            }
        });

        view.findViewById(AppUtils.getID("slotDeleteAccount", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This row does not use the interface. It shows a yes/no alert with id 1 and this
                // fragment as listener, so the answer arrives at MyAlertOnButtonClick.
                MyAlertsService.showAlertYesNo(getFragmentManager(), MerchantOptionsFragment.this, 1, getResources().getString(AppUtils.getIDString("STR_DELETE_USER", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
        });


        // Row titles use the regular font at 40 times appScale pixels. With appScale 1.5 that is
        // 60 px.
        TextView lblInvite=(TextView)view.findViewById(AppUtils.getID("txtInvite", getActivity()));
        lblInvite.setTypeface(AppSettings.fontRegular);
        lblInvite.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*40);
        TextView lblTutorial=(TextView)view.findViewById(AppUtils.getID("txtTutorial", getActivity()));
        lblTutorial.setTypeface(AppSettings.fontRegular);
        lblTutorial.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*40);
        TextView lblEdit=(TextView)view.findViewById(AppUtils.getID("txtEdit", getActivity()));
        lblEdit.setTypeface(AppSettings.fontRegular);
        lblEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*40);
        TextView lblEmail=(TextView)view.findViewById(AppUtils.getID("txtEmail", getActivity()));
        lblEmail.setTypeface(AppSettings.fontRegular);
        lblEmail.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*40);
        TextView lblPassword=(TextView)view.findViewById(AppUtils.getID("txtPassword", getActivity()));
        lblPassword.setTypeface(AppSettings.fontRegular);
        lblPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*40);
        TextView lblFaq=(TextView)view.findViewById(AppUtils.getID("txtFaq", getActivity()));
        lblFaq.setTypeface(AppSettings.fontRegular);
        lblFaq.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*40);
        TextView lblLogout=(TextView)view.findViewById(AppUtils.getID("txtLogout", getActivity()));
        lblLogout.setTypeface(AppSettings.fontRegular);
        lblLogout.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*40);
        TextView lblNotifications=(TextView)view.findViewById(AppUtils.getID("txtNotifications", getActivity()));
        lblNotifications.setTypeface(AppSettings.fontRegular);
        lblNotifications.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*40);
        TextView lblDeleteAccount=(TextView)view.findViewById(AppUtils.getID("txtDeleteAccount", getActivity()));
        lblDeleteAccount.setTypeface(AppSettings.fontRegular);
        lblDeleteAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*40);

        // The secondary line of each row uses the semibold font at 25 times appScale pixels.
        TextView lblInviteChoose=(TextView)view.findViewById(AppUtils.getID("txtInviteChoose", getActivity()));
        lblInviteChoose.setTypeface(AppSettings.fontSemiBold);
        lblInviteChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*25);
        TextView lblTutorialChoose=(TextView)view.findViewById(AppUtils.getID("txtTutorialChoose", getActivity()));
        lblTutorialChoose.setTypeface(AppSettings.fontSemiBold);
        lblTutorialChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*25);
        TextView lblEditChoose=(TextView)view.findViewById(AppUtils.getID("txtEditChoose", getActivity()));
        lblEditChoose.setTypeface(AppSettings.fontSemiBold);
        lblEditChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*25);
        TextView lblEmailChoose=(TextView)view.findViewById(AppUtils.getID("txtEmailChoose", getActivity()));
        lblEmailChoose.setTypeface(AppSettings.fontSemiBold);
        lblEmailChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*25);
        TextView lblPasswordChoose=(TextView)view.findViewById(AppUtils.getID("txtPasswordChoose", getActivity()));
        lblPasswordChoose.setTypeface(AppSettings.fontSemiBold);
        lblPasswordChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*25);
        TextView lblFaqChoose=(TextView)view.findViewById(AppUtils.getID("txtFaqChoose", getActivity()));
        lblFaqChoose.setTypeface(AppSettings.fontSemiBold);
        lblFaqChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*25);
        TextView lblLogoutChoose=(TextView)view.findViewById(AppUtils.getID("txtLogoutChoose", getActivity()));
        lblLogoutChoose.setTypeface(AppSettings.fontSemiBold);
        lblLogoutChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*25);
        TextView lblNotificationsChoose=(TextView)view.findViewById(AppUtils.getID("txtNotificationsChoose", getActivity()));
        lblNotificationsChoose.setTypeface(AppSettings.fontSemiBold);
        lblNotificationsChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*25);
        TextView lblDeleteAccountChoose=(TextView)view.findViewById(AppUtils.getID("txtDeleteAccountChoose", getActivity()));
        lblDeleteAccountChoose.setTypeface(AppSettings.fontSemiBold);
        lblDeleteAccountChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*25);

        // The button height is half of topBarHeight, and the width keeps a 369:360 ratio using
        // integer arithmetic. With topBarHeight 120 the height is 60 and the width is 60*369/360 =
        // 22140/360, which truncates to 61.
        ImageView btAddBrand=(ImageView)view.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        ((LinearLayout.LayoutParams)btAddBrand.getLayoutParams()).height=(int)(AppSettings.topBarHeight*0.5);
        ((LinearLayout.LayoutParams)btAddBrand.getLayoutParams()).width=((LinearLayout.LayoutParams)btAddBrand.getLayoutParams()).height*369/360;
        btAddBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface!=null){
                    // Passes null, the only argument value used from this screen.
                    mainInterface.goCreateBrand(null);
                }
            }
        });

        // The height is sized like the brand button, but the width uses a 544:360 ratio. With
        // topBarHeight 120 the width is 60*544/360 = 32640/360, which truncates to 90.
        ImageView btAddTagLine=(ImageView)view.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        ((LinearLayout.LayoutParams)btAddTagLine.getLayoutParams()).height=(int)(AppSettings.topBarHeight*0.5);
        ((LinearLayout.LayoutParams)btAddTagLine.getLayoutParams()).width=((LinearLayout.LayoutParams)btAddTagLine.getLayoutParams()).height*544/360;
        btAddTagLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface!=null){
                    mainInterface.goCreateTagLine();
                }
            }
        });

        // The notifications button is made square, with each side half of topBarHeight.
        this.notificationsButton=(ImageView)view.findViewById(AppUtils.getID("btNotifications", getActivity()));
        this.notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface!=null){
                    mainInterface.goNotifications();
                }
            }
        });
        ((LinearLayout.LayoutParams)this.notificationsButton.getLayoutParams()).width=(int)(AppSettings.topBarHeight*0.5);
        ((LinearLayout.LayoutParams)this.notificationsButton.getLayoutParams()).height=(int)(AppSettings.topBarHeight*0.5);

        // Giving the root a click listener makes it clickable, so taps on empty areas are consumed
        // and do not reach views underneath the fragment.
        view.setOnClickListener(AppSettings.emptyClick);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference turns every later click and server callback into a no-op instead
        // of a call on a detached host.
        this.mainInterface=null;
    }
}
