/*
 * Shows a paged list of notifications that the user can pull to refresh, extend by scrolling to
 * the bottom, and tap to open a sender, post or profile through the host MainInterface. Every load
 * goes through WSManager.doGetNotifications with the shared pagingInfo, and each reply comes back
 * in ServerEvent. There the parsed page either replaces the list or is appended to it, depending
 * on whether the adapter is in loading-more mode. List changes, spinner resets and adapter
 * notifications are posted to one Handler, so they run in the order they were queued. The hasMore
 * flag, the adapter's loading-more flag and the swipe spinner together keep a second load-more
 * request from starting while one is still pending.
 */
package com.selribex.common.views.common;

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

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Notification;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.RecyclerNotificationsAdapter;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;

public class SchoppingNewsFragment extends Fragment implements WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener,
        FragmentInterface {

    //variables
    private MainInterface mainInterface;
    /**
     * Shown as selected whenever the view is built; it only gets sized and is given no click
     * listener.
     */
    private ImageView notificationsButton;
    private ImageView localPromosButton;
    private RecyclerNotificationsAdapter adapter;
    /**
     * Holds Object rather than Notification because SupportHelpers may put other row types in it;
     * every click handler checks instanceof before casting.
     */
    private ArrayList<Object> notifications = new ArrayList<>();
    private MyRecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set from the server's has_more field on each successful page; while it is false,
     * onBottomReached sends no further requests.
     */
    private boolean hasMore = false;
    /**
     * Request state shared by the first load, load-more and reloads; onBottomReached advances its
     * page field, and refresh or reload replace the whole object.
     */
    private WSManager.PagingInfo pagingInfo;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper; UI updates
     * from ServerEvent are routed through it.
     */
    private Handler handler = new Handler();
    private LinearLayoutManager layoutManager;
    private LinearLayout emptyPanel;

    /**
     * The host interface is set directly on the instance, not passed through arguments, so a
     * fragment recreated by the system starts with mainInterface null; every use checks for null.
     */
    public static SchoppingNewsFragment newInstance(MainInterface mi) {
        SchoppingNewsFragment f = new SchoppingNewsFragment();
        f.mainInterface = mi;
        return f;
    }

    /**
     * Handles every web-service reply; after the isAdded check, views and resources are assumed to
     * exist.
     */
    @Override
    public void ServerEvent(WSTask.QueueEntry result) {
        if (!isAdded())
            return;

        if (result.getResponseCode() == 200) {
            if (result.getMethod() == WSManager.WS_GET_NOTIFICATIONS) {
                // The reply is expected to be an object whose err.code is 0 on success and whose
                // data object carries has_more and a notifications array.
                JsonElement je = new JsonParser().parse(result.getResponse());
                JsonObject jo = je.getAsJsonObject();
                int code = jo.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                if (code == 0) {

                    //get data
                    JsonObject data = jo.get("data").getAsJsonObject();

                    // Only the integer 1 counts as more pages; any other value ends paging.
                    hasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;

                    //parse notifs
                    ArrayList notificationList = new ArrayList<>();
                    JsonArray records = data.getAsJsonArray("notifications");
                    SupportHelpers.parseNotificationsJson(notificationList, records);

                    //add items
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A page that answers a load-more request is appended; any other reply
                            // (first load, swipe refresh, reload) replaces the list. This runnable
                            // is queued before the stop-refreshing one below, so it still sees the
                            // loading-more flag before that one resets it.
                            if (!adapter.isLoadingMore())
                                notifications.clear();
                            notifications.addAll(notificationList);
                            adapter.setLoadingMore(false);
                            if (notifications.size() == 0)
                                emptyPanel.setVisibility(View.VISIBLE);
                            else
                                emptyPanel.setVisibility(View.GONE);
                            // A full notify is used because the list may have been cleared and
                            // refilled in one step.
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // A non-zero err.code leaves the list as it is and shows the server error
                    // instead.
                    SupportHelpers.showErrorMessage(code, getActivity(), getFragmentManager());
                }
                //stop refreshing
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Queued on both the success and the error-code path, so the spinner and
                        // the loading-more flag are always reset after a notifications reply.
                        swipeRefresh.setRefreshing(false);
                        adapter.setLoadingMore(false);
                    }
                });
            }
        } else {
            // 408 is treated as "no connection"; every other non-200 code shows the generic
            // network error. The swipe spinner and loading-more state are cleared on this path.
            if (result.getResponseCode() == 408) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));
            } else {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));
            }
            // The host loading overlay is hidden only on transport errors; the 200 path never
            // calls hideLoading.
            if (mainInterface != null)
                mainInterface.hideLoading();
            // The notify lets the adapter redraw without its loading-more state.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                    adapter.setLoadingMore(false);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns false when the first row is already visible, so the caller can tell that nothing
     * scrolled; otherwise it starts a smooth scroll to the top and returns true.
     */
    @Override
    public boolean doScrollTop() {
        if (layoutManager.findFirstVisibleItemPosition() == 0)
            return false;
        recyclerView.smoothScrollToPosition(0);
        return true;
    }

    /**
     * Starts the first load with the pagingInfo built in onCreate. The spinner is turned on
     * through the handler, so it is set after the view built in onCreateView has been laid out.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //load items
        WSManager.doGetNotifications(this, pagingInfo, "ALL");
        handler.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    @Override
    public void onBottomReached(RecyclerView v) {
        // No paging during a pull-to-refresh, because that reply clears the list and would drop
        // the appended page.
        if (swipeRefresh.isRefreshing() || !hasMore)
            return;

        // The loading-more flag stops repeated bottom-reached events from sending the same page
        // twice; ServerEvent clears the flag when the reply arrives.
        if (!adapter.isLoadingMore()) {
            adapter.setLoadingMore(true);
            // The page is incremented before the request, so with a first page of 1 the first
            // scroll to the bottom asks for page 2.
            pagingInfo.page++;
            WSManager.doGetNotifications(this, pagingInfo, "ALL");
            // Redraws the list so the adapter can show its loading-more state right away.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first load in onActivityCreated uses this object, which is built before onCreateView
        // runs.
        pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Load view
        View v = inflater.inflate(AppUtils.getIDLayout("fragment_notifications", getActivity()), container, false);

        //update layout
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)((FrameLayout)v.findViewById(AppUtils.getID("topBar", getActivity()))).getLayoutParams();
        // The top bar's height and top margin, taken from AppSettings, also fix the content area's
        // height below: contentHeight minus statusBarHeight minus topBarHeight, for example 2000 −
        // 60 − 150 = 1790 px.
        lp.height = AppSettings.topBarHeight;
        lp.topMargin = AppSettings.statusBarHeight;

        //update title
        TextView txtTitle = (TextView) v.findViewById(AppUtils.getID("txtTitle", getActivity()));
        txtTitle.setTypeface(AppSettings.fontLight);
        // Text sizes are given in raw pixels scaled by appScale, so 45 × 2.0 gives a 90 px title.
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45.0F);

        //Update height
        (( LinearLayout.LayoutParams ) (( FrameLayout ) v.findViewById(AppUtils.getID("content", getActivity()))).getLayoutParams()).height =
                AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        //Update empty image/text
        emptyPanel = (LinearLayout)v.findViewById(AppUtils.getID("panelEmpty", getActivity()));
        LinearLayout.LayoutParams lpParams = ( LinearLayout.LayoutParams ) v.findViewById(AppUtils.getID("noHomeImage", getActivity())).getLayoutParams();
        // The empty-state image is kept square, 343 units on each side scaled by appScale.
        lpParams.width = (int) (343 * AppSettings.appScale);
        lpParams.height = (int) (343 * AppSettings.appScale);
        TextView txtNoNewsLine1 = (TextView) v.findViewById(AppUtils.getID("noHomeLine1", getActivity()));
        txtNoNewsLine1.setTypeface(AppSettings.fontSemiBold);
        txtNoNewsLine1.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45.0F);
        TextView txtNoNewsLine2 = (TextView) v.findViewById(AppUtils.getID("noHomeLine2", getActivity()));
        txtNoNewsLine2.setTypeface(AppSettings.fontSemiBold);
        txtNoNewsLine2.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45.0F);


        //Update buttons
        ImageView btAddBrand = (ImageView) v.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        lp = ( LinearLayout.LayoutParams ) btAddBrand.getLayoutParams();
        lp.height = (int) (AppSettings.topBarHeight * 0.5);
        // Half the top bar high, with the width keeping a 369:360 ratio. Multiplying before the
        // integer division keeps precision: with topBarHeight 150, the height is 75 and the width
        // is 75 × 369 / 360 = 76.
        lp.width = lp.height * 369 / 360;
        btAddBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.goCreateBrand(null);
            }
        });

        //Add tag line button
        ImageView btAddTagLine = (ImageView) v.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        lp = ( LinearLayout.LayoutParams ) btAddTagLine.getLayoutParams();
        lp.height = (int) (AppSettings.topBarHeight * 0.5);
        // Same height as the brand button but wider, at 544:360; with height 75 the width is 40800
        // / 360 = 113.
        lp.width = lp.height * 544 / 360;
        btAddTagLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.goCreateTagLine();
            }
        });

        //get notification button
        notificationsButton = (ImageView) v.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setSelected(true);
        lp = (LinearLayout.LayoutParams)notificationsButton.getLayoutParams();
        lp.width = (int) (AppSettings.topBarHeight * 0.5);
        lp.height = (int) (AppSettings.topBarHeight * 0.5);

        //get promo button
        localPromosButton = (ImageView) v.findViewById(AppUtils.getID("btLocalPromos", getActivity()));
        // When a merchant is set, the promotions button is hidden and gets no listener or size.
        if (AppSettings.currentMerchant != null) {
            localPromosButton.setVisibility(View.GONE);
        } else {
            localPromosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mainInterface != null)
                        mainInterface.goLocalPromotions();
                }
            });
            lp = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
            lp.width = (int) (AppSettings.topBarHeight * 0.5);
            lp.height = (int) (AppSettings.topBarHeight * 0.5);
        }

        //take items
        recyclerView = (MyRecyclerView) v.findViewById(AppUtils.getID("recyclerView", getActivity()));
        // The adapter is built over the fragment's notifications list, which ServerEvent changes
        // before each notifyDataSetChanged.
        adapter = new RecyclerNotificationsAdapter(getActivity(), notifications);
        // Both click listeners read the row position from the clicked view's tag.
        adapter.setUserClick(userClickListener);
        adapter.setAllClick(allClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnBottomReachedListener(this);

        // doScrollTop needs this reference to read the first visible position.
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        recyclerView.setOnBottomReachedListener(this);
        MyDividerItemDecoration itemDecoration = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null));
        recyclerView.addItemDecoration(itemDecoration);

        //start swipe
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(AppUtils.getID("swipe", getActivity()));
        swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        // A pull restarts from a new paging state, so the reply has no loading-more flag set and
        // replaces the list.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // While a load-more request is pending the pull sends nothing; the pending reply's
                // stop-refreshing step then clears the spinner.
                if (!adapter.isLoadingMore()) {
                    pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
                    WSManager.doGetNotifications(SchoppingNewsFragment.this, pagingInfo, "ALL");
                }
            }
        });


        // Setting a click listener makes the root clickable, so taps on empty areas are taken here
        // and don't reach views behind the fragment.
        v.setOnClickListener(AppSettings.emptyClick);

        return v;
    }

    /**
     * Clearing the host reference makes later replies and clicks skip every host call, since each
     * use checks for null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mainInterface = null;
    }

    /**
     * Opens the sender's detail screen, as a consumer or a merchant, depending on
     * senderIsConsumer.
     */
    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                // The tag is cast straight to int, so the adapter must store an Integer position
                // in it.
                int pos = (int) v.getTag();
                if ((notifications.get(pos) instanceof Notification) && (mainInterface != null)) {
                    Notification not = ( Notification ) notifications.get(pos);
                    if (not.senderIsConsumer) {
                        mainInterface.openConsumerDetail(not.idSender);
                    } else {
                        mainInterface.openMerchantDetail(not.idSender);
                    }
                }
            }
        }
    };

    /**
     * Sends the tap to a screen chosen by the notification's area. Post, like, comment and forward
     * areas open posts filtered by idArea; follow opens the consumer given by idArea; merchant
     * promo and card open the sender merchant; a profile look opens a merchant or a consumer by
     * type; any other area opens a consumer by idArea.
     */
    private View.OnClickListener allClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                int pos = (int) v.getTag();
                if ((notifications.get(pos) instanceof Notification) && (mainInterface != null)) {
                    Notification not = ( Notification ) notifications.get(pos);
                    if (not.area.equals(AppSettings.NOTIFICATION_TYPE_POST))
                        mainInterface.openFilteredPosts(null, null, null, null, null, not.idArea);
                    else if (not.area.equals(AppSettings.NOTIFICATION_TYPE_LIKE_POST))
                        mainInterface.openFilteredPosts(null, null, null, null, null, not.idArea);
                    else if (not.area.equals(AppSettings.NOTIFICATION_TYPE_COMMENT_POST))
                        mainInterface.openFilteredPosts(null, null, null, null, null, not.idArea);
                    else if (not.area.equals(AppSettings.NOTIFICATION_TYPE_FOLLOW_CONSUMER))
                        mainInterface.openConsumerDetail(not.idArea);
                    else if (not.area.equals(AppSettings.NOTIFICATION_TYPE_MERCHANT_PROMO))
                        mainInterface.openMerchantDetail(not.idSender);
                    else if (not.area.equals(AppSettings.NOTIFICATION_TYPE_MERCHANT_CARD))
                        mainInterface.openMerchantDetail(not.idSender);
                    else if (not.area.equals(AppSettings.NOTIFICATION_TYPE_FW_POST))
                        mainInterface.openFilteredPosts(null, null, null, null, null, not.idArea);
                    else if (not.area.equals(AppSettings.NOTIFICATION_TYPE_LOOK_PROFILE))
                        if (not.type.equals("MERCHANT"))
                            mainInterface.openMerchantDetail(not.idArea);
                        else
                            mainInterface.openConsumerDetail(not.idArea);
                    else
                        mainInterface.openConsumerDetail(not.idArea);
                }
            }
        }
    };

    /**
     * Host-triggered reload: resets paging, requests the first page again and shows the spinner,
     * the same way a pull-to-refresh does.
     */
    @Override
    public void onRequestReload() {
        pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
        WSManager.doGetNotifications(this, pagingInfo, "ALL");
        handler.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    /**
     * The remaining callbacks are required by FragmentInterface and do nothing on this screen.
     */
    @Override
    public void onRequestRefresh() {}

    @Override
    public void onKeyboardShow(int keyboardHeight) {}

    @Override
    public void onKeyboardHide() {}

    @Override
    public void onSmileUpdate(String idPost, int result, int count) {}

    @Override
    public void onFollowUpdate(String idUser, int result, int count) {}

    /**
     * Swaps in the new picture on each notification whose sender id is userId. Both branches do
     * the same thing, so isMerchant does not change which rows update. One notify is posted for
     * each match.
     */
    @Override
    public void onUpdateUserImage(String userId, boolean isMerchant, boolean needUpdate, String newPic) {
        // When needUpdate is false nothing changes, even if a sender matches.
        if (!needUpdate)
            return;

        //iterate
        for( Object o : notifications ) {
            if (o instanceof Notification) {
                Notification no = (Notification)o;
                if ((isMerchant) && (no.idSender.equals(userId))) {
                    no.senderPic = newPic;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else if ((!isMerchant) && (no.idSender.equals(userId))) {
                    no.senderPic = newPic;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }
}
