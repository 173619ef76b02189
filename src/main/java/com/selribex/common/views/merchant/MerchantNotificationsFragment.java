/*
 * Shows a merchant's six notification toggles, loading their values from the server and writing
 * them back through WSManager. onCreateView inflates a layout looked up by name, scales every size
 * by AppSettings.appScale, starts a loading animation and requests the current preferences with
 * this fragment as the listener. ServerEvent parses the reply and posts UI work to the handler: it
 * selects the switches, reveals the options panel, and stops the spinner for any event that
 * reaches it while the fragment is attached. Each tap on a row flips that row's switch, and
 * savePreferences then sends all six values as a 0/1 map. mainInterface is set by newInstance and
 * cleared in onDetach, so the navigation buttons check it for null.
 */
package com.selribex.common.views.merchant;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.MainInterface;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;

import java.util.HashMap;

/**
 * Acts as its own WSManager listener, so replies to both the load and the save requests arrive in
 * ServerEvent.
 */
public class MerchantNotificationsFragment extends Fragment implements WSManager.WSServerListener {

    /**
     * Set by newInstance and not kept in the arguments, so a fragment rebuilt through the empty
     * constructor has null here; onDetach also clears it.
     */
    private MainInterface mainInterface;
    /**
     * Created without a Looper argument, so it binds to the looper of the thread that builds the
     * fragment; all view changes made from ServerEvent go through it.
     */
    private Handler handler=new Handler();
    /**
     * The selected state of the six switch views is the only place the preference values are held;
     * savePreferences reads them straight from the views.
     */
    private ImageView notificationsButton, localPromosButton, likeSwitch, followSwitch, commentSwitch, postSwitch, fwSwitch, lookSwitch;
    /**
     * Made visible only after a successful preferences load.
     */
    private View optionsPanel;
    /**
     * Its background must be an AnimationDrawable, because it is cast to one both when starting
     * and when stopping it.
     */
    private ImageView loadingIcon;

    public static MerchantNotificationsFragment newInstance(MainInterface iface) {
        MerchantNotificationsFragment f = new MerchantNotificationsFragment();
        f.mainInterface = iface;
        return f;
    }

    /**
     * Empty public constructor, needed by Fragment so the system can re-create the fragment.
     */
    public MerchantNotificationsFragment() {
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry qe) {
        // Drops the event once the fragment is detached or its activity is closing, so no views
        // are touched after that.
        if(getActivity()==null || getActivity().isFinishing() || !isAdded())return;
        // On a non-200 response parsing is skipped, but the spinner is still stopped below.
        if(qe.getResponseCode()==200){
            if(qe.getMethod()== WSManager.WS_GET_NOTIFICATIONS_PREFS){
                // The reply must be a JSON object; a malformed body makes the parser throw here.
                JsonObject res= new JsonParser().parse(qe.getResponse()).getAsJsonObject();
                // An err.code other than 0 leaves the switches unchanged and the panel in its
                // current state.
                int code= res.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                if(code==0){
                    JsonObject data= res.get("data").getAsJsonObject();
                    // Declared final so the posted Runnable can capture it.
                    final JsonObject merchantPrefs= data.get("prefs").getAsJsonObject();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Each of the six keys must be present with a numeric value. Only 1
                            // selects a switch; any other value leaves it as it is rather than
                            // clearing it.
                            if(merchantPrefs.get(AppSettings.NOTIFICATION_TYPE_ONMERCH_LIKE).getAsInt()==1){
                                likeSwitch.setSelected(true);
                            }
                            if(merchantPrefs.get(AppSettings.NOTIFICATION_TYPE_ONMERCH_FOLLOW).getAsInt()==1){
                                followSwitch.setSelected(true);
                            }
                            if(merchantPrefs.get(AppSettings.NOTIFICATION_TYPE_ONMERCH_COMMENT).getAsInt()==1){
                                commentSwitch.setSelected(true);
                            }
                            if(merchantPrefs.get(AppSettings.NOTIFICATION_TYPE_ONMERCH_POST).getAsInt()==1){
                                postSwitch.setSelected(true);
                            }
                            if(merchantPrefs.get(AppSettings.NOTIFICATION_TYPE_ONMERCH_FW).getAsInt()==1){
                                fwSwitch.setSelected(true);
                            }
                            if(merchantPrefs.get(AppSettings.NOTIFICATION_TYPE_ONMERCH_LOOK).getAsInt()==1){
                                lookSwitch.setSelected(true);
                            }
                            // Shown only after all six switches reflect the server values.
                            optionsPanel.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
        // Posted for every event that passes the attachment guard, including failed loads and
        // replies to savePreferences.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable animation= (AnimationDrawable)loadingIcon.getBackground();
                animation.stop();
                loadingIcon.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Layout and view ids are resolved by name at runtime through AppUtils instead of
        // generated resource constants.
        View v = inflater.inflate(AppUtils.getIDLayout("fragment_merchant_notifications", getActivity()), container, false);
        // Cast to LinearLayout.LayoutParams, so the top bar's parent must be a LinearLayout; the
        // top margin pushes the bar below the status bar.
        LayoutParams p = (LayoutParams) v.findViewById(AppUtils.getID("topBar", getActivity())).getLayoutParams();
        p.height = AppSettings.topBarHeight;
        p.topMargin = AppSettings.statusBarHeight;
        TextView txTitle = v.findViewById(AppUtils.getID("txtTitle", getActivity()));
        txTitle.setTypeface(AppSettings.fontLight);
        txTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale *45);
        loadingIcon=v.findViewById(AppUtils.getID("loading", getActivity()));
        optionsPanel=v.findViewById(AppUtils.getID("panelOptions", getActivity()));
        // Each of the six rows gets a height of 218 scaled px, truncated to int: with appScale 0.5
        // that is 109 px.
        p=(LayoutParams)v.findViewById(AppUtils.getID("slotLike", getActivity())).getLayoutParams();
        p.height=(int)(218*AppSettings.appScale);
        p=(LayoutParams)v.findViewById(AppUtils.getID("slotFollow", getActivity())).getLayoutParams();
        p.height=(int)(218*AppSettings.appScale);
        p=(LayoutParams)v.findViewById(AppUtils.getID("slotComment", getActivity())).getLayoutParams();
        p.height=(int)(218*AppSettings.appScale);
        p=(LayoutParams)v.findViewById(AppUtils.getID("slotPost", getActivity())).getLayoutParams();
        p.height=(int)(218*AppSettings.appScale);
        p=(LayoutParams)v.findViewById(AppUtils.getID("slotFw", getActivity())).getLayoutParams();
        p.height=(int)(218*AppSettings.appScale);
        p=(LayoutParams)v.findViewById(AppUtils.getID("slotLook", getActivity())).getLayoutParams();
        p.height=(int)(218*AppSettings.appScale);
        // The whole row toggles the switch. Every tap sends all six values, not only the one that
        // changed.
        v.findViewById(AppUtils.getID("slotLike", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(likeSwitch.isSelected()){
                    likeSwitch.setSelected(false);
                }else{
                    likeSwitch.setSelected(true);
                }
                savePreferences();
            }
        });
        v.findViewById(AppUtils.getID("slotFollow", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(followSwitch.isSelected()){
                    followSwitch.setSelected(false);
                }else{
                    followSwitch.setSelected(true);
                }
                savePreferences();
            }
        });
        v.findViewById(AppUtils.getID("slotComment", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(commentSwitch.isSelected()){
                    commentSwitch.setSelected(false);
                }else{
                    commentSwitch.setSelected(true);
                }
                savePreferences();
            }
        });
        v.findViewById(AppUtils.getID("slotPost", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(postSwitch.isSelected()){
                    postSwitch.setSelected(false);
                }else{
                    postSwitch.setSelected(true);
                }
                savePreferences();
            }
        });
        v.findViewById(AppUtils.getID("slotFw", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(fwSwitch.isSelected()){
                    fwSwitch.setSelected(false);
                }else{
                    fwSwitch.setSelected(true);
                }
                savePreferences();
            }
        });
        v.findViewById(AppUtils.getID("slotLook", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(lookSwitch.isSelected()){
                    lookSwitch.setSelected(false);
                }else{
                    lookSwitch.setSelected(true);
                }
                savePreferences();
            }
        });
        txTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale *40);
        TextView txCap=v.findViewById(AppUtils.getID("txtLike", getActivity()));
        txCap.setTypeface(AppSettings.fontRegular);
        txCap=v.findViewById(AppUtils.getID("txtFollow", getActivity()));
        txCap.setTypeface(AppSettings.fontRegular);
        txCap.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale *40);
        txCap=v.findViewById(AppUtils.getID("txtComment", getActivity()));
        txCap.setTypeface(AppSettings.fontRegular);
        txCap.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale *40);
        txCap=v.findViewById(AppUtils.getID("txtPost", getActivity()));
        txCap.setTypeface(AppSettings.fontRegular);
        txCap=v.findViewById(AppUtils.getID("txtFw", getActivity()));
        txCap.setTypeface(AppSettings.fontRegular);
        txCap.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale *40);
        txCap.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale *40);
        txCap=v.findViewById(AppUtils.getID("txtLook", getActivity()));
        txCap.setTypeface(AppSettings.fontRegular);

        // Each switch is sized 122×60 scaled px and must sit inside a FrameLayout because of the
        // cast; with appScale 1.0 that is exactly 122×60 px.
        likeSwitch=v.findViewById(AppUtils.getID("switchLike", getActivity()));
        FrameLayout.LayoutParams fp=(FrameLayout.LayoutParams)likeSwitch.getLayoutParams();
        fp.width=(int)(122*AppSettings.appScale);
        fp.height=(int)(60*AppSettings.appScale);
        followSwitch=v.findViewById(AppUtils.getID("switchFollow", getActivity()));
        fp=(FrameLayout.LayoutParams)followSwitch.getLayoutParams();
        fp.width=(int)(122*AppSettings.appScale);
        fp.height=(int)(60*AppSettings.appScale);
        commentSwitch=v.findViewById(AppUtils.getID("switchComment", getActivity()));
        fp=(FrameLayout.LayoutParams)commentSwitch.getLayoutParams();
        fp.width=(int)(122*AppSettings.appScale);
        fp.height=(int)(60*AppSettings.appScale);
        postSwitch=v.findViewById(AppUtils.getID("switchPost", getActivity()));
        fp=(FrameLayout.LayoutParams)postSwitch.getLayoutParams();
        fp.width=(int)(122*AppSettings.appScale);
        fp.height=(int)(60*AppSettings.appScale);
        fwSwitch=v.findViewById(AppUtils.getID("switchFw", getActivity()));
        fp=(FrameLayout.LayoutParams)fwSwitch.getLayoutParams();
        fp.width=(int)(122*AppSettings.appScale);
        fp.height=(int)(60*AppSettings.appScale);
        lookSwitch=v.findViewById(AppUtils.getID("switchLook", getActivity()));
        fp=(FrameLayout.LayoutParams)lookSwitch.getLayoutParams();
        fp.width=(int)(122*AppSettings.appScale);
        fp.height=(int)(60*AppSettings.appScale);

        // Height is half the top bar and the width keeps a 369:360 ratio with integer division: a
        // height of 60 gives 60*369/360 = 61.
        ImageView bt=v.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        p=(LayoutParams)bt.getLayoutParams();
        p.height=(int)(AppSettings.topBarHeight*0.5);
        p.width=p.height*369/360;
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation is skipped when the fragment was detached or was rebuilt without a
                // MainInterface.
                if(mainInterface!=null)mainInterface.goCreateBrand(null);
            }
        });
        bt=v.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        p=(LayoutParams)bt.getLayoutParams();
        p.height=(int)(AppSettings.topBarHeight*0.5);
        // Same half-bar height with a 544:360 ratio: a height of 60 gives 32640/360, truncated to
        // 90.
        p.width=p.height*544/360;
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mainInterface!=null)mainInterface.goCreateTagLine();
            }
        });

        notificationsButton =v.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mainInterface!=null)mainInterface.goNotifications();
            }
        });
        // Square button, half the top bar's height on each side.
        p=(LayoutParams)notificationsButton.getLayoutParams();
        p.width=(int)(AppSettings.topBarHeight*0.5);
        p.height=(int)(AppSettings.topBarHeight*0.5);

        localPromosButton =v.findViewById(AppUtils.getID("btLocalPromos", getActivity()));
        localPromosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //goto local promos
                if(mainInterface!=null)mainInterface.goLocalPromotions();
            }
        });
        p=(LayoutParams)localPromosButton.getLayoutParams();
        p.width=(int)(AppSettings.topBarHeight*0.5);
        p.height=(int)(AppSettings.topBarHeight*0.5);
        // Started before the request is sent; only ServerEvent stops it and hides it.
        AnimationDrawable animation= (AnimationDrawable)loadingIcon.getBackground();
        animation.start();
        // Giving the root a click listener makes it clickable, so taps on empty areas are handled
        // by the root instead of falling through to views behind the fragment.
        v.setOnClickListener(AppSettings.emptyClick);
        // A new load request goes out every time the view is created; the reply comes back through
        // ServerEvent as WS_GET_NOTIFICATIONS_PREFS.
        WSManager.doGetNotificationsPreferences(this);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference once the fragment leaves its activity; the click handlers check for
        // null.
        mainInterface = null;
    }

    /**
     * Builds a full map with one entry per switch, 1 for selected and 0 otherwise. For example,
     * with only like and post selected it sends LIKE:1, FOLLOW:0, COMMENT:0, POST:1, FW:0, LOOK:0.
     */
    private void savePreferences() {
        HashMap<String, Integer> prefs= new HashMap<>();
        if(likeSwitch.isSelected()){
            prefs.put(AppSettings.NOTIFICATION_TYPE_ONMERCH_LIKE, 1);
        }else{
            prefs.put(AppSettings.NOTIFICATION_TYPE_ONMERCH_LIKE, 0);
        }
        if(followSwitch.isSelected()){
            prefs.put(AppSettings.NOTIFICATION_TYPE_ONMERCH_FOLLOW, 1);
        }else{
            prefs.put(AppSettings.NOTIFICATION_TYPE_ONMERCH_FOLLOW, 0);
        }
        if(commentSwitch.isSelected()){
            prefs.put(AppSettings.NOTIFICATION_TYPE_ONMERCH_COMMENT, 1);
        }else{
            prefs.put(AppSettings.NOTIFICATION_TYPE_ONMERCH_COMMENT, 0);
        }
        if(postSwitch.isSelected()){
            prefs.put(AppSettings.NOTIFICATION_TYPE_ONMERCH_POST, 1);
        }else{
            prefs.put(AppSettings.NOTIFICATION_TYPE_ONMERCH_POST, 0);
        }
        if(fwSwitch.isSelected()){
            prefs.put(AppSettings.NOTIFICATION_TYPE_ONMERCH_FW, 1);
        }else{
            prefs.put(AppSettings.NOTIFICATION_TYPE_ONMERCH_FW, 0);
        }
        if(lookSwitch.isSelected()){
            prefs.put(AppSettings.NOTIFICATION_TYPE_ONMERCH_LOOK, 1);
        }else{
            prefs.put(AppSettings.NOTIFICATION_TYPE_ONMERCH_LOOK, 0);
        }
        // Each tap sends its own request at once. Its reply reaches ServerEvent under a different
        // method, so only the spinner-stop runnable acts on it.
        WSManager.doUpdateNotificationsPrefs(this, prefs);
    }

}
