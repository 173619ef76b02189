/*
 * Shows a pull-to-refresh list of top consumers fetched from the server, lets the user follow or
 * unfollow each one, and fades in a submit button once at least one consumer is followed. The list
 * request is sent when the activity is created and on each pull; ServerEvent parses the reply and
 * posts the swap of the shared consumers list, which the adapter displays, to the handler. A
 * follow tap flips Consumer.isConnected at once and sends a request, while an unfollow tap first
 * asks for confirmation and finishes in MyAlertOnButtonClick, with selectedConsumer carrying the
 * tapped item between the two. mainInterface is set only by newInstance and cleared on detach, so
 * every call through it is null-checked.
 */
package com.selribex.common.views.consumer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Consumer;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.RecyclerTopConsumersAdapter;
import com.selribex.common.support.SupportHelpers;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class ConnectSchopperFragment extends Fragment implements WSManager.WSServerListener, FragmentInterface, MyAlert.MyAlertListener
{
    
    /**
     * Stores the callback interface directly in a field rather than in the arguments bundle, so an
     * instance made through the no-argument constructor has mainInterface null and the null checks
     * below skip those calls.
     */
    public static ConnectSchopperFragment newInstance(MainInterface mainInterface)
    {
        ConnectSchopperFragment fragment = new ConnectSchopperFragment();
        fragment.mainInterface = mainInterface;
        
        return fragment;
    }
    
    /**
     * Smile and follow updates coming from other screens are ignored here; this list changes only
     * through its own requests or a pull.
     */
    @Override
    public void onSmileUpdate(String postID, int smileValue, int from)
    {
    }
    
    @Override
    public void onFollowUpdate(String profileID, int followValue, int from)
    {
    }
    
    /**
     * Starts the first list load. The spinner is switched on through handler.post so it runs as a
     * later message, after the view hierarchy built in onCreateView is attached.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        WSManager.doGetTopConsumers(this);
        
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefresh.setRefreshing(true);
            }
        });
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(AppUtils.getIDLayout("fragment_connect_schoppers", getActivity()), container, false);
        
        // Top bar and subtitle box heights are forced to the shared topBarHeight by editing their
        // layout params, which the next layout pass picks up; the casts require both parents to be
        // LinearLayouts.
        FrameLayout topBar = v.findViewById(AppUtils.getID("topBar", getActivity()));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topBar.getLayoutParams();
        params.height = AppSettings.topBarHeight;
        
        TextView label = v.findViewById(AppUtils.getID("txtTitle", getActivity()));
        label.setTypeface(AppSettings.fontLight);
        // Sizes are raw pixels scaled by appScale, so with appScale 2.0 a 45 base gives 90 px.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45.0f * AppSettings.appScale);
        
        contentLayout = v.findViewById(AppUtils.getID("content", getActivity()));
        
        View boxSubtitle = v.findViewById(AppUtils.getID("boxSubtitle", getActivity()));
        params = (LinearLayout.LayoutParams) boxSubtitle.getLayoutParams();
        params.height = AppSettings.topBarHeight;
        
        label = v.findViewById(AppUtils.getID("txtSubtitle", getActivity()));
        label.setTypeface(AppSettings.fontSemiBold);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45.0f * AppSettings.appScale);
        
        recyclerView = v.findViewById(AppUtils.getID("recyclerView", getActivity()));
        
        // The adapter is given the fragment's own consumers list, so clearing and refilling that
        // list followed by notifyDataSetChanged is how new data reaches the screen.
        adapter = new RecyclerTopConsumersAdapter(getActivity(), consumers);
        adapter.setFollowClick(followClickListener);
        
        recyclerView.setAdapter(adapter);
        
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        
        MyDividerItemDecoration itemDecoration = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null));
        recyclerView.addItemDecoration(itemDecoration);
        
        swipeRefresh = v.findViewById(AppUtils.getID("swipe", getActivity()));
        swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        
        // A pull reloads the list unless the adapter reports it is already loading more.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                if (!adapter.isLoadingMore())
                    WSManager.doGetTopConsumers(ConnectSchopperFragment.this);
            }
        });
        
        label = v.findViewById(AppUtils.getID("labelPost", getActivity()));
        label.setTypeface(AppSettings.fontSemiBold);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27.0f * AppSettings.appScale);
        
        ImageView triangle = v.findViewById(AppUtils.getID("imgTriangle", getActivity()));
        FrameLayout.LayoutParams p2 = (FrameLayout.LayoutParams) triangle.getLayoutParams();
        // Triangle is 200 by 174 scaled, for example 300 by 261 px with appScale 1.5.
        p2.width = (int) (200.0f * AppSettings.appScale);
        p2.height = (int) (174.0f * AppSettings.appScale);
        
        // The button starts fully transparent and disabled; updateSubmitButton checks for an alpha
        // of exactly 0 or 1 to decide whether to fade.
        submitButton = v.findViewById(AppUtils.getID("btSubmit", getActivity()));
        submitButton.setOnClickListener(submitClickListener);
        submitButton.setAlpha(0);
        submitButton.setEnabled(false);
        
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefresh.setRefreshing(true);
            }
        });
    
        // Giving the root a click listener makes it clickable, so taps on empty areas are handled
        // here rather than by views behind the fragment.
        v.setOnClickListener(AppSettings.emptyClick);
        
        return v;
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so no callback reaches the host after detach; each use below checks for null
        // first.
        mainInterface = null;
    }
    
    @Override
    public void onRequestRefresh()
    {
    }
    
    @Override
    public void onRequestReload()
    {
    }
    
    /**
     * Triggered when the keyboard is hidden
     */
    @Override
    public void onKeyboardHide()
    {
        // Restores the content height minus status and navigation bars, for example 1800 - 60 -
        // 120 = 1620 px.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        params.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        contentLayout.requestLayout();
    }
    
    /**
     * Triggered when the keyboard is shown
     * @param keyboardHeight the keyboard height, subtracted from the content height
     */
    @Override
    public void onKeyboardShow(int keyboardHeight)
    {
        // Only the keyboard height is subtracted here, for example 1800 - 700 = 1100 px.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        params.height = AppSettings.contentHeight - keyboardHeight;
        contentLayout.requestLayout();
    }
    
    /**
     * Handles the server responses for the top consumers list and the follow/unfollow requests
     * @param server
     */
    @Override
    public void ServerEvent(WSTask.QueueEntry server)
    {
        // Replies that arrive after the fragment has left its activity are dropped, since
        // resources, the fragment manager and the views all need an attached fragment.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded())
            return;
    
        // request failed
        if (server.getResponseCode() != 200)
        {
            if (server.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            else
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            
            if (server.getMethod() == WSManager.WS_GET_TOP_CONSUMERS)
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            
            if (mainInterface != null)
                mainInterface.hideLoading();
            
            return;
        }
        
        // The tapped consumer's isConnected was already changed at tap time, so a successful
        // follow or unfollow only needs the button state recomputed.
        if (server.getMethod() == WSManager.WS_FOLLOW_CONSUMER || server.getMethod() == WSManager.WS_UNFOLLOW_CONSUMER)
        {
            // refresh the submit button after a follow/unfollow
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateSubmitButton();
                }
            });
        }
        else
            // get top consumer results
            if (server.getMethod() == WSManager.WS_GET_TOP_CONSUMERS)
            {
                // Expects a root object with err.code, where 0 means success, and data.consumers
                // holding the array to parse.
                JsonParser parser = new JsonParser();
                
                JsonObject rootObj = parser.parse(server.getResponse()).getAsJsonObject();
    
                JsonObject err = rootObj.getAsJsonObject("err");
                int returnCode = err.getAsJsonPrimitive("code").getAsInt();
    
                if (returnCode == 0)
                {
                    JsonElement userdata = rootObj.get("data");
                    JsonObject userObj = userdata.getAsJsonObject();
    
                    // Parsing goes into a separate list, and the shared list is swapped inside a
                    // posted runnable together with the adapter notification.
                    final ArrayList<Object> parsedConsumers = new ArrayList<>();
                    SupportHelpers.parseConsumersJson(parsedConsumers, userObj.getAsJsonArray("consumers"));
    
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            consumers.clear();
                            consumers.addAll(parsedConsumers);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                else
                    SupportHelpers.showErrorMessage(returnCode, getActivity(), getFragmentManager());
                
    
                // Runs after an error code as well as after success. Because the handler runs
                // posts in order, this comes after the swap above, so updateSubmitButton sees the
                // new list.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeRefresh.setRefreshing(false);
                        
                        updateSubmitButton();
                    }
                });
            }
    }
    
    /**
     * Shows and enables the submit button when at least one consumer is connected, hides it otherwise
     */
    private void updateSubmitButton()
    {
        // Stops at the first connected consumer; an empty list leaves connected false and the
        // button hidden.
        boolean connected = false;
        for (Object o : consumers)
        {
            Consumer c = (Consumer) o;
            if (c.isConnected)
            {
                connected = true;
                break;
            }
        }
        
        if (connected)
        {
            // The alpha check keeps the fade-in from replaying when the button is already shown.
            // Visibility is set when the animation starts so the fade is seen, while the enabled
            // state changes immediately without waiting for the animation.
            if (submitButton.getAlpha() == 0)
                AppUtils.playAnimatorFloat(submitButton, "alpha", 0.0f, 1.0f, 200, null, new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        submitButton.setVisibility(View.VISIBLE);
                        super.onAnimationStart(animation);
                    }
                });
            submitButton.setEnabled(true);
        }
        else
        {
            // Fade-out runs only from full opacity and sets the button to GONE when the animation
            // ends.
            if (submitButton.getAlpha() == 1)
                AppUtils.playAnimatorFloat(submitButton, "alpha", 1.0f, 0.0f, 200, null, new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        submitButton.setVisibility(View.GONE);
                        super.onAnimationStart(animation);
                    }
                });
            submitButton.setEnabled(false);
        }
        
    }
    
    @Override
    public void MyAlertOnButtonClick(int alertID, int buttonID)
    {
        // Alert 1 is the unfollow confirmation raised by followClickListener. On Yes the consumer
        // is marked disconnected locally, the request is sent, and the host is notified with value
        // 0 and source 1. The button is recomputed once the unfollow reply comes back with 200.
        if (alertID == 1)
            if (buttonID == MyAlert.BUTTON_YES)
            {
                selectedConsumer.isConnected = false;
                WSManager.doUnfollowConsumer(this, selectedConsumer.id);
                
                if (mainInterface != null)
                    mainInterface.onFollowUpdateNotify(selectedConsumer.id, 0, 1);
                adapter.notifyDataSetChanged();
            }
    }
    
    @Override
    public boolean doScrollTop()
    {
        return false;
    }
    
    @Override
    public void onUpdateUserImage(String userID, boolean isLargeImage, boolean received, String imagePath)
    {
    
    }
    
    /**
     * Submit passes control to the host's first-time next step.
     */
    private OnClickListener submitClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (mainInterface != null)
                mainInterface.onGoNextFirstTime();
        }
    };
    
    private OnClickListener followClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The tapped view's tag is read as the item's index in consumers. Taps are ignored
            // when there is no host or no tag.
            if (mainInterface != null && view.getTag() != null)
            {
                int pos = (Integer) view.getTag();
                selectedConsumer = (Consumer) consumers.get(pos);
                // Tapping a followed consumer only opens the confirmation, so nothing changes
                // until Yes is chosen.
                if (selectedConsumer.isConnected)
                {
                    String alertText = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER", getActivity())), selectedConsumer.userName);
                    
                    MyAlertsService.showAlertYesNo(getFragmentManager(), ConnectSchopperFragment.this, 1, alertText, AppUtils.getIDColor("RED", getActivity()));
                }
                else
                {
                    // Following is shown at once, before the server replies, and the host is told
                    // with value 1 and source 1.
                    selectedConsumer.isConnected = true;
                    adapter.notifyDataSetChanged();
                    
                    WSManager.doFollowConsumer(ConnectSchopperFragment.this, selectedConsumer.id);
                    if (mainInterface != null)
                        mainInterface.onFollowUpdateNotify(selectedConsumer.id, 1, 1);
                }
                
                // Runs right after either branch, so a new follow can reveal the button
                // immediately.
                updateSubmitButton();
            }
        }
    };
    
    private MainInterface mainInterface;
    
    private LinearLayout contentLayout;
    
    private View submitButton;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefresh;
    private MyRecyclerView recyclerView;
    private RecyclerTopConsumersAdapter adapter;
    
    /**
     * Created with the fragment and bound to the looper of the thread that constructed it; posted
     * runnables run in the order they were posted.
     */
    private Handler handler = new Handler();
    /**
     * Holds Consumer objects and is shared with the adapter; the casts in this class expect every
     * entry to be a Consumer.
     */
    private ArrayList<Object> consumers = new ArrayList<>();
    
    /**
     * Set on each follow tap and read again when the unfollow alert is answered.
     */
    private Consumer selectedConsumer;
}
