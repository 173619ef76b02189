/*
 * Shows a settings screen with eight on/off switches for notification types. It also has top-bar
 * buttons that pass navigation to MainInterface. Building the view starts a loading animation and
 * asks WSManager for the saved preferences. ServerEvent receives the answer, turns on the matching
 * switches, shows the options panel and hides the loader. Each tap on a row flips that row's
 * switch, and updateNotificationsPrefs then sends the state of all eight switches back through
 * WSManager. The selected state of each switch ImageView is the only place the fragment keeps that
 * preference.
 */
package com.selribex.common.views.consumer;

import android.graphics.drawable.AnimationDrawable;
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

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.MainInterface;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * The fragment passes itself as the WSManager listener for both the fetch and the update request,
 * so every response to either one comes back through ServerEvent.
 */
public class ConsumerNotificationsFragment extends Fragment implements WSManager.WSServerListener {
	/**
	 * Only newInstance sets this field, and onDetach clears it. It is not stored in the arguments
	 * bundle, so a fragment that the system recreates through the no-argument constructor has it
	 * null. That is why every navigation button checks it before use.
	 */
	private MainInterface mainInterface;
	
	/**
	 * Each switch holds its preference in its selected state. updateNotificationsPrefs reads true
	 * as 1 and false as 0, and ServerEvent sets it true for a stored 1.
	 */
	private ImageView followSwitch;
	private ImageView commentSwitch;
	private ImageView postSwitch;
	private ImageView promoSwitch;
	private ImageView likeSwitch;
	private ImageView lookSwitch;
	private ImageView shareSwitch;
	private ImageView cardSwitch;
	
	/**
	 * Animated spinner that stays visible until the first server response of any kind gets past
	 * the attachment check in ServerEvent.
	 */
	private ImageView loadingView;	
	/**
	 * Panel that holds the switches. Only ServerEvent makes it visible, and only after a
	 * successful preferences fetch.
	 */
	private View optionsPanel;
	
	/**
	 * The navigation callback goes straight into the field rather than into the arguments bundle,
	 * so it does not survive recreation.
	 */
	public static ConsumerNotificationsFragment newInstance(MainInterface mainInterface) {
		ConsumerNotificationsFragment f = new ConsumerNotificationsFragment();
		f.mainInterface = mainInterface;
		return f;
    }
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout and every view ID in this method are looked up by resource name at runtime
		// through AppUtils, not through generated constants.
		View v = inflater.inflate(AppUtils.getIDLayout("fragment_consumer_notifications", getActivity()), container, false);
		FrameLayout.LayoutParams layoutParams;
		
		FrameLayout topBar = (FrameLayout)v.findViewById(AppUtils.getID("topBar", getActivity()));
		// The top bar's parent must be a LinearLayout for this cast to work. The top margin equals
		// the status bar height, which places the bar below the status bar.
		LinearLayout.LayoutParams topBarParams = (LinearLayout.LayoutParams)topBar.getLayoutParams();
		topBarParams.height = AppSettings.topBarHeight;
		topBarParams.topMargin = AppSettings.statusBarHeight;
		
		TextView txtTitle = (TextView)v.findViewById(AppUtils.getID("txtTitle", getActivity()));
		txtTitle.setTypeface(AppSettings.fontLight);
		// Text sizes are given in raw pixels scaled by appScale, so with appScale 1.5 the title is
		// 67.5 px.
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);															
		
		loadingView = (ImageView)v.findViewById(AppUtils.getID("loading", getActivity()));
		optionsPanel = v.findViewById(AppUtils.getID("panelOptions", getActivity()));
				
		LinearLayout.LayoutParams parms;
		// All eight rows get the same scaled height. With appScale 0.5 that is (int)(218 * 0.5) =
		// 109 px, and the int cast drops any fraction.
		parms = (LinearLayout.LayoutParams)v.findViewById(AppUtils.getID("slotFollow", getActivity())).getLayoutParams();
		parms.height = (int)(218 * AppSettings.appScale);
		parms = (LinearLayout.LayoutParams)v.findViewById(AppUtils.getID("slotComment", getActivity())).getLayoutParams();
		parms.height = (int)(218 * AppSettings.appScale);
		parms = (LinearLayout.LayoutParams)v.findViewById(AppUtils.getID("slotPost", getActivity())).getLayoutParams();
		parms.height = (int)(218 * AppSettings.appScale);
		parms = (LinearLayout.LayoutParams)v.findViewById(AppUtils.getID("slotPromo", getActivity())).getLayoutParams();
		parms.height = (int)(218 * AppSettings.appScale);
		parms = (LinearLayout.LayoutParams)v.findViewById(AppUtils.getID("slotLike", getActivity())).getLayoutParams();
		parms.height = (int)(218 * AppSettings.appScale);
		parms = (LinearLayout.LayoutParams)v.findViewById(AppUtils.getID("slotCard", getActivity())).getLayoutParams();
		parms.height = (int)(218 * AppSettings.appScale);
		parms = (LinearLayout.LayoutParams)v.findViewById(AppUtils.getID("slotShare", getActivity())).getLayoutParams();
		parms.height = (int)(218 * AppSettings.appScale);
		parms = (LinearLayout.LayoutParams)v.findViewById(AppUtils.getID("slotLook", getActivity())).getLayoutParams();
		parms.height = (int)(218 * AppSettings.appScale);
		
		// Each row listener flips its own switch and then sends all eight states at once, so every
		// tap gives the server the full set, not just the changed value.
		v.findViewById(AppUtils.getID("slotFollow", getActivity())).setOnClickListener(new View.OnClickListener() {	    	
	    	public void onClick(View v) {
	    		if (followSwitch.isSelected())
	    			followSwitch.setSelected(false);
	    		else 
	    			followSwitch.setSelected(true);
	    		updateNotificationsPrefs();    		
		    }
		});
		
		v.findViewById(AppUtils.getID("slotComment", getActivity())).setOnClickListener(new View.OnClickListener() {	    	
	    	public void onClick(View v) {
	    		if (commentSwitch.isSelected())
	    			commentSwitch.setSelected(false);
	    		else 
	    			commentSwitch.setSelected(true);
	    		updateNotificationsPrefs();    		
		    }
		});
		
		v.findViewById(AppUtils.getID("slotPost", getActivity())).setOnClickListener(new View.OnClickListener() {	    	
	    	public void onClick(View v) {
	    		if (postSwitch.isSelected())
	    			postSwitch.setSelected(false);
	    		else 
	    			postSwitch.setSelected(true);
	    		updateNotificationsPrefs();    		
		    }
		});
		
		v.findViewById(AppUtils.getID("slotPromo", getActivity())).setOnClickListener(new View.OnClickListener() {	    	
	    	public void onClick(View v) {
	    		if (promoSwitch.isSelected())
	    			promoSwitch.setSelected(false);
	    		else 
	    			promoSwitch.setSelected(true);
	    		updateNotificationsPrefs();    		
		    }
		});
		
		v.findViewById(AppUtils.getID("slotLike", getActivity())).setOnClickListener(new View.OnClickListener() {	    	
	    	public void onClick(View v) {
	    		if (likeSwitch.isSelected())
	    			likeSwitch.setSelected(false);
	    		else 
	    			likeSwitch.setSelected(true);
	    		updateNotificationsPrefs();    		
		    }
		});
		
		v.findViewById(AppUtils.getID("slotLook", getActivity())).setOnClickListener(new View.OnClickListener() {	    	
	    	public void onClick(View v) {
	    		if (lookSwitch.isSelected())
	    			lookSwitch.setSelected(false);
	    		else 
	    			lookSwitch.setSelected(true);
	    		updateNotificationsPrefs();    		
		    }
		});
		
		v.findViewById(AppUtils.getID("slotShare", getActivity())).setOnClickListener(new View.OnClickListener() {	    	
	    	public void onClick(View v) {
	    		if (shareSwitch.isSelected())
	    			shareSwitch.setSelected(false);
	    		else 
	    			shareSwitch.setSelected(true);
	    		updateNotificationsPrefs();    		
		    }
		});
		
		v.findViewById(AppUtils.getID("slotCard", getActivity())).setOnClickListener(new View.OnClickListener() {	    	
	    	public void onClick(View v) {
	    		if (cardSwitch.isSelected())
	    			cardSwitch.setSelected(false);
	    		else 
	    			cardSwitch.setSelected(true);
	    		updateNotificationsPrefs();    		
		    }
		});
		
		// All eight row labels share the regular font at 40 * appScale px, for example 60 px at
		// appScale 1.5.
		TextView txtFollow = (TextView)v.findViewById(AppUtils.getID("txtFollow", getActivity()));
		txtFollow.setTypeface(AppSettings.fontRegular);
		txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
		
		TextView txtComment = (TextView)v.findViewById(AppUtils.getID("txtComment", getActivity()));
		txtComment.setTypeface(AppSettings.fontRegular);
		txtComment.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
		
		TextView txtPost = (TextView)v.findViewById(AppUtils.getID("txtPost", getActivity()));
		txtPost.setTypeface(AppSettings.fontRegular);
		txtPost.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
		
		TextView txtPromo = (TextView)v.findViewById(AppUtils.getID("txtPromo", getActivity()));
		txtPromo.setTypeface(AppSettings.fontRegular);
		txtPromo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
		
		TextView txtLike = (TextView)v.findViewById(AppUtils.getID("txtLike", getActivity()));
		txtLike.setTypeface(AppSettings.fontRegular);
		txtLike.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
		
		TextView txtLook = (TextView)v.findViewById(AppUtils.getID("txtLook", getActivity()));
		txtLook.setTypeface(AppSettings.fontRegular);
		txtLook.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
		
		TextView txtShare = (TextView)v.findViewById(AppUtils.getID("txtShare", getActivity()));
		txtShare.setTypeface(AppSettings.fontRegular);
		txtShare.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
		
		TextView txtCard = (TextView)v.findViewById(AppUtils.getID("txtCard", getActivity()));
		txtCard.setTypeface(AppSettings.fontRegular);
		txtCard.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
		
		// The switch fields are assigned after the row listeners that read them are attached. This
		// works because those listeners only read the fields when tapped, which happens after
		// onCreateView has returned.
		followSwitch = (ImageView)v.findViewById(AppUtils.getID("switchFollow", getActivity()));
		layoutParams = (FrameLayout.LayoutParams)followSwitch.getLayoutParams();
		// Every switch is 122 by 60 scaled, so at appScale 1.5 each one is 183 by 90 px.
		layoutParams.width = (int)(122 * AppSettings.appScale);
		layoutParams.height = (int)(60 * AppSettings.appScale);
		
		commentSwitch = (ImageView)v.findViewById(AppUtils.getID("switchComment", getActivity()));
		layoutParams = (FrameLayout.LayoutParams)commentSwitch.getLayoutParams();
		layoutParams.width = (int)(122 * AppSettings.appScale);
		layoutParams.height = (int)(60 * AppSettings.appScale);
		
		postSwitch = (ImageView)v.findViewById(AppUtils.getID("switchPost", getActivity()));
		layoutParams = (FrameLayout.LayoutParams)postSwitch.getLayoutParams();
		layoutParams.width = (int)(122 * AppSettings.appScale);
		layoutParams.height = (int)(60 * AppSettings.appScale);
		
		promoSwitch = (ImageView)v.findViewById(AppUtils.getID("switchPromo", getActivity()));
		layoutParams = (FrameLayout.LayoutParams)promoSwitch.getLayoutParams();
		layoutParams.width = (int)(122 * AppSettings.appScale);
		layoutParams.height = (int)(60 * AppSettings.appScale);
		
		likeSwitch = (ImageView)v.findViewById(AppUtils.getID("switchLike", getActivity()));
		layoutParams = (FrameLayout.LayoutParams)likeSwitch.getLayoutParams();
		layoutParams.width = (int)(122 * AppSettings.appScale);
		layoutParams.height = (int)(60 * AppSettings.appScale);
				
		lookSwitch = (ImageView)v.findViewById(AppUtils.getID("switchLook", getActivity()));
		layoutParams = (FrameLayout.LayoutParams)lookSwitch.getLayoutParams();
		layoutParams.width = (int)(122 * AppSettings.appScale);
		layoutParams.height = (int)(60 * AppSettings.appScale);
		
		shareSwitch = (ImageView)v.findViewById(AppUtils.getID("switchShare", getActivity()));
		layoutParams = (FrameLayout.LayoutParams)shareSwitch.getLayoutParams();
		layoutParams.width = (int)(122 * AppSettings.appScale);
		layoutParams.height = (int)(60 * AppSettings.appScale);
		
		cardSwitch = (ImageView)v.findViewById(AppUtils.getID("switchCard", getActivity()));
		layoutParams = (FrameLayout.LayoutParams)cardSwitch.getLayoutParams();
		layoutParams.width = (int)(122 * AppSettings.appScale);
		layoutParams.height = (int)(60 * AppSettings.appScale);
		
		ImageView btAddBrand = (ImageView)v.findViewById(AppUtils.getID("btAddBrand", getActivity()));
		LinearLayout.LayoutParams layoutParmas = (LinearLayout.LayoutParams) btAddBrand.getLayoutParams();
		// The height is half the top bar. The width keeps a 369:360 ratio, multiplying before the
		// integer division, so a 144 px top bar gives height 72 and width 26568 / 360 = 73.
		layoutParmas.height = (int)(AppSettings.topBarHeight * 0.5);
		layoutParmas.width = layoutParmas.height * 369 / 360;
		
		btAddBrand.setOnClickListener(new View.OnClickListener() {	    	
	    	public void onClick(View v) {
	    		// Does nothing once the fragment is detached or was recreated without a callback.
	    		if (mainInterface != null)
	    			mainInterface.goCreateBrand(null);
	    	}
		});
				
		ImageView btAddTagLine = (ImageView)v.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
		layoutParmas = (LinearLayout.LayoutParams) btAddTagLine.getLayoutParams();
		layoutParmas.height = (int)(AppSettings.topBarHeight * 0.5);
		// Same half-height rule with a 544:360 ratio: a height of 72 gives a width of 39168 / 360
		// = 108 after truncation.
		layoutParmas.width = layoutParmas.height * 544 / 360;
		
		btAddTagLine.setOnClickListener(new View.OnClickListener() {	    	
	    	public void onClick(View v) {
	    		if (mainInterface != null)
	    			mainInterface.goCreateTagLine();
	    	}
		});
		
		notificationsButton = (ImageView)v.findViewById(AppUtils.getID("btNotifications", getActivity()));
		notificationsButton.setOnClickListener(new View.OnClickListener() {	    	
	    	public void onClick(View v) {
	    		if (mainInterface != null)
	    			mainInterface.goNotifications();
	    	}
		});
		
		layoutParmas = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
		// The notifications and local promotions buttons are square, with each side half the top
		// bar height.
		layoutParmas.width = (int)(AppSettings.topBarHeight * 0.5);
		layoutParmas.height = (int)(AppSettings.topBarHeight * 0.5);
		
		localPromosButton = (ImageView)v.findViewById(AppUtils.getID("btLocalPromos", getActivity()));
		localPromosButton.setOnClickListener(new View.OnClickListener() {	    	
	    	public void onClick(View v) {
	    		if (mainInterface != null)
	    			mainInterface.goLocalPromotions();
	    	}
		});
		
		layoutParmas = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
		layoutParmas.width = (int)(AppSettings.topBarHeight * 0.5);
		layoutParmas.height = (int)(AppSettings.topBarHeight * 0.5);
		
		((AnimationDrawable)loadingView.getBackground()).start();
		// Setting a listener makes the root clickable, so touches on its empty areas are consumed
		// here rather than reaching views beneath it in the container.
		v.setOnClickListener(AppSettings.emptyClick);
		
		// The fetch starts last, after every field that ServerEvent reads (switches, panel,
		// loading view) has been assigned.
		WSManager.doGetNotificationsPreferences(this);
		
		return v;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mainInterface = null; 
	}
	
	@Override
	public void ServerEvent(final WSTask.QueueEntry q) {
		// Ignores the response if the fragment is no longer attached to a running activity, so no
		// UI work is queued for a screen that has gone away.
		if (getActivity() == null || getActivity().isFinishing() || !isAdded())
			return;
		
		// Only an HTTP 200 answer to the preferences fetch changes the switches. Other status
		// codes, and the responses to update requests, go straight to the loader cleanup below.
		if (q.getResponseCode() == HttpURLConnection.HTTP_OK) {
			if (q.getMethod() == WSManager.WS_GET_NOTIFICATIONS_PREFS) { 
				JsonObject response = new JsonParser().parse(q.getResponse()).getAsJsonObject();
				// The body must contain an err object with an integer code. A code of 0 means
				// success; any other code leaves the switches and the panel untouched.
				if (response.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt() == 0) {
					// Each of the eight keys read below must be present in prefs, because get
					// returns null for a missing key and getAsInt then cannot be called.
					final JsonObject prefs = response.get("data").getAsJsonObject().get("prefs").getAsJsonObject();
					// UI changes are posted through handler, so they run on the looper of the
					// thread that created the fragment rather than on whichever thread delivered
					// the response.
					handler.post(new Runnable() {
					    public void run() {
					    	// Switches are only turned on here. A value other than 1 leaves a
					    	// switch as it already is, which is unselected on a freshly inflated
					    	// view unless the layout sets otherwise.
					    	if (prefs.get(AppSettings.NOTIFICATION_TYPE_FOLLOW_CONSUMER).getAsInt() == 1)
					    		followSwitch.setSelected(true);
					    	if (prefs.get(AppSettings.NOTIFICATION_TYPE_COMMENT_POST).getAsInt() == 1)
					    		commentSwitch.setSelected(true);
					    	if (prefs.get(AppSettings.NOTIFICATION_TYPE_POST).getAsInt() == 1)
					    		postSwitch.setSelected(true);
					    	if (prefs.get(AppSettings.NOTIFICATION_TYPE_MERCHANT_PROMO).getAsInt() == 1)
					    		promoSwitch.setSelected(true);
					    	if (prefs.get(AppSettings.NOTIFICATION_TYPE_LIKE_POST).getAsInt() == 1)
					    		likeSwitch.setSelected(true);
					    	if (prefs.get(AppSettings.NOTIFICATION_TYPE_FW_POST).getAsInt() == 1)
					    		shareSwitch.setSelected(true);					
					    	if (prefs.get(AppSettings.NOTIFICATION_TYPE_LOOK_PROFILE).getAsInt() == 1)
					    		lookSwitch.setSelected(true);		
					    	if (prefs.get(AppSettings.NOTIFICATION_TYPE_MERCHANT_CARD).getAsInt() == 1)
					    		cardSwitch.setSelected(true);              
					    	// The panel appears only after the switches show the stored values, so
					    	// the user never sees a default state that differs from the server's.
					    	optionsPanel.setVisibility(View.VISIBLE);
					    }
					});
				}
			}
		}
		
		// Runs for every response that passed the attachment check, whatever its status or method,
		// so the loader is hidden even when the fetch fails or the body reports an error.
		handler.post(new Runnable() {
		    public void run() {
		    	((AnimationDrawable)loadingView.getBackground()).stop();
		    	loadingView.setVisibility(View.GONE);
		    }
		});
	}
	
	/**
	 * Builds the full key-to-flag map from the eight switches. For example, with only follow and
	 * like selected, those two keys map to 1 and the other six map to 0.
	 */
	private void updateNotificationsPrefs() {
		HashMap<String,Integer> pairs = new HashMap<String,Integer>();
		
		if (followSwitch.isSelected())
			pairs.put(AppSettings.NOTIFICATION_TYPE_FOLLOW_CONSUMER, 1);
		else
			pairs.put(AppSettings.NOTIFICATION_TYPE_FOLLOW_CONSUMER, 0);
		
		if (commentSwitch.isSelected())
			pairs.put(AppSettings.NOTIFICATION_TYPE_COMMENT_POST, 1);
		else
			pairs.put(AppSettings.NOTIFICATION_TYPE_COMMENT_POST, 0);
		
		if (postSwitch.isSelected())
			pairs.put(AppSettings.NOTIFICATION_TYPE_POST, 1);
		else
			pairs.put(AppSettings.NOTIFICATION_TYPE_POST, 0);
		
		if (promoSwitch.isSelected())
			pairs.put(AppSettings.NOTIFICATION_TYPE_MERCHANT_PROMO, 1);
		else
			pairs.put(AppSettings.NOTIFICATION_TYPE_MERCHANT_PROMO, 0);
		
		if (likeSwitch.isSelected())
			pairs.put(AppSettings.NOTIFICATION_TYPE_LIKE_POST, 1);
		else
			pairs.put(AppSettings.NOTIFICATION_TYPE_LIKE_POST, 0);
		
		if (lookSwitch.isSelected())
			pairs.put(AppSettings.NOTIFICATION_TYPE_LOOK_PROFILE, 1);
		else
			pairs.put(AppSettings.NOTIFICATION_TYPE_LOOK_PROFILE, 0);
		
		if (shareSwitch.isSelected())
			pairs.put(AppSettings.NOTIFICATION_TYPE_FW_POST, 1);
		else
			pairs.put(AppSettings.NOTIFICATION_TYPE_FW_POST, 0);
		
		if (cardSwitch.isSelected())
			pairs.put(AppSettings.NOTIFICATION_TYPE_MERCHANT_CARD, 1);
		else
			pairs.put(AppSettings.NOTIFICATION_TYPE_MERCHANT_CARD, 0);
		
		// The fragment is the listener again, so the reply to this update also arrives in
		// ServerEvent, where it does nothing beyond the loader cleanup.
		WSManager.doUpdateNotificationsPrefs(this, pairs);			    	
	}
	
	/**
	 * Top-bar navigation buttons, assigned in onCreateView.
	 */
	private ImageView notificationsButton;
	private ImageView localPromosButton;
    /**
     * Created along with the fragment, so it is bound to the looper of the thread that constructs
     * it. ServerEvent relies on it to reach that thread.
     */
    private Handler handler = new Handler();
}
