/*
 * Shows one merchant's page as two tabs: a window tab built from the merchant's public info, and a
 * promotions tab filled from a paged offers request. Requests go out through WSManager with this
 * fragment as the listener. ServerEvent parses each JSON reply into the shared merchant, card and
 * item lists, then posts the view changes through a Handler. Both adapters hold those same
 * objects, so a field change followed by notifyDataSetChanged is enough to redraw. Yes/no alerts
 * and the comment picker report back through callbacks. Those callbacks are matched by caller code
 * and by the promotion or comment saved when the dialog was opened.
 */
package com.selribex.common.views.common;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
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

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonNull;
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
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Card;
import com.selribex.common.model.Comment;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.Promotion;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.RecyclerOffersAdapter;
import com.selribex.common.support.SupportHelpers;
import com.selribex.common.views.CommentsFragment;
import com.selribex.common.views.CommentsListFragment;

import java.util.ArrayList;

/**
 * Acts as server listener, bottom-of-list paging hook, alert button listener and comment picker
 * callback, so every request and dialog reports back into this same instance.
 */
public class MerchantDetailFragment extends Fragment implements WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener, FragmentInterface, MyAlert.MyAlertListener,
                                                                CommentsFragment.CommentsInterface {
    /**
     * Set only by newInstance and cleared in onDetach; navigation and loading-overlay calls check
     * it for null first.
     */
    private MainInterface     mainInterface;
    private FrameLayout       contentPanel;
    private MyRecyclerView    windowRecycler;
    private SwipeRefreshLayout windowSwipe;
    private MyRecyclerView    promosRecycler;
    private SwipeRefreshLayout promosSwipe;
    private FrameLayout       loadingPanel;
    private ImageView         loadingImage;
    private ImageView         notificationsButton;
    private RecyclerOffersAdapter windowAdapter;
    /**
     * Holds at most the merchant object, put there after a successful public info reply;
     * windowAdapter reads this list.
     */
    private ArrayList<Object> windowItems = new ArrayList<>();
    private FrameLayout  windowPanel;
    private TextView     windowTab;
    private View         windowSelector;
    private TextView     promosTab;
    private View         promosSelector;
    /**
     * UI changes from server replies and update callbacks are posted here instead of being run
     * inline.
     */
    private Handler handler = new Handler();
    private ImageView localPromosButton;
    /**
     * One instance shared with both adapters and filled in place by SupportHelpers.parseMerchant,
     * so the adapters never need to be rebuilt.
     */
    private Merchant merchant = new Merchant();
    private FrameLayout   promosPanel;
    private View       noPromos;
    private ImageView  noPromosImage;
    private TextView   noPromosText1;
    private TextView   noPromosText2;
    /**
     * Mixed list read by promosAdapter: an optional Card first, then Promotion entries, and an
     * Integer in one case. Click handlers index it with the view's tag, and most of them check
     * instanceof Promotion before casting.
     */
    private ArrayList<Object> promoItems = new ArrayList<>();
    private RecyclerOffersAdapter promosAdapter;
    private LinearLayoutManager   promosLayoutManager;
    /**
     * Page state for the offers request; onBottomReached increments page, while a pull-to-refresh
     * replaces it with a fresh page 1.
     */
    private WSManager.PagingInfo  promosPaging;
    private View  noWindow;
    private ImageView noWindowImage;
    private TextView  noWindowText1;

    /**
     * 1 selects the window tab and 2 the promotions tab; tabSwitchRunnable reads it.
     */
    private int      tabIndex      = 1;
    /**
     * Shared with promosAdapter. Its id is set to null when a reply carries no card, and the
     * offers handler tests that to decide whether the card goes first in the list.
     */
    private Card    card          = new Card();
    /**
     * True when the last offers reply had has_more equal to 1; onBottomReached requests another
     * page only while it is true.
     */
    private boolean hasMore       = false;

    /**
     * Saved by the comment, flag and user-comment clicks so the later alert or picker callback
     * knows which promotion to act on.
     */
    private Promotion selectedPromo;
    private Comment    selectedComment;
    /**
     * Passed to goTagLines as the data object for the comment picker.
     */
    private BasicData  tagLineData = new BasicData();

    public MerchantDetailFragment() {
    }

    /**
     * The interface and merchant id are kept in fields only; the id is the key sent by every
     * request this class makes.
     */
    public static MerchantDetailFragment newInstance(MainInterface mainInterface, String idMerchant) {
        MerchantDetailFragment instance = new MerchantDetailFragment();
        instance.mainInterface = mainInterface;
        instance.merchant.id   = idMerchant;
        return instance;
    }

    /**
     * Caller codes match the showAlertYesNo calls: 1 comes from merchantFollowClick, 2 from
     * flagClick and 3 from userCommentFollowClick. Any answer other than yes does nothing.
     */
    @Override
    public void MyAlertOnButtonClick(int callerCode, int response) {
        // The local flag is cleared first so both adapters redraw the unfollowed state at once;
        // the request is sent only while still attached.
        if    ((callerCode == 1) && (response == MyAlert.BUTTON_YES)) {      // unfollow merchant
            merchant.isFollow = false;
            if (mainInterface != null) WSManager.doUnfollowMerchant(this, merchant.id);
            promosAdapter.notifyDataSetChanged();
            windowAdapter.notifyDataSetChanged();
        }
        else if ((callerCode == 2) && (response == MyAlert.BUTTON_YES)) {      // flag promo
            if (selectedPromo != null) {
                WSManager.doFlagPromotion(this, selectedPromo.id);
            }
        }
        else if ((callerCode == 3) && (response == MyAlert.BUTTON_YES)) {      // unfollow consumer
            // Uses the comment saved by userCommentFollowClick before it showed this alert.
            // mainInterface is told with follow 0 and type flag 1, the same flag onFollowUpdate
            // treats as a consumer update.
            selectedComment.connected = false;
            WSManager.doUnfollowConsumer(this, selectedComment.idUser);
            promosAdapter.notifyDataSetChanged();
            if (mainInterface != null) mainInterface.onFollowUpdateNotify(selectedComment.idUser, 0, 1);
        }
    }

    /**
     * Dispatches on the request method. Any non-200 code shows an alert: 408 gets the no-internet
     * text and everything else the network error text. The posted runnable then ends the loading
     * state that matches the failed request.
     */
    @Override
    public void ServerEvent(WSTask.QueueEntry queueEntry) {
        // too late
        if (!isAdded()) return;
        // request error
        if (queueEntry.getResponseCode() != 200) {
            if (queueEntry.getResponseCode() == 408) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
            else {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
            // Hides the loading overlay that shareClick showed, since no success reply will arrive
            // to hide it.
            if ((queueEntry.getMethod() == WSManager.WS_SHARE_OFFER) && (mainInterface != null)) mainInterface.hideLoading();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A failed public info request stops the spinner, hides the loading panel and
                    // ends the swipe, leaving windowItems as they were.
                    if (queueEntry.getMethod() == WSManager.WS_GET_MERCHANT_PUBLIC) {
                        ((AnimationDrawable) loadingImage.getBackground()).stop();
                        loadingPanel.setVisibility(View.GONE);
                        windowSwipe.setRefreshing(false);
                    }
                    else if (queueEntry.getMethod() == WSManager.WS_GET_MERCHANT_OFFERS) {
                        promosAdapter.setLoadingMore(false);
                        promosSwipe.setRefreshing(false);
                        promosAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        else if (queueEntry.getMethod() == WSManager.WS_SHARE_OFFER) {
            JsonObject jsonResponse = new JsonParser().parse(queueEntry.getResponse()).getAsJsonObject();
            // Only an err.code of 0 counts as success; any other code only hides the loading
            // overlay, without a message.
            if (jsonResponse.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt() == 0) {
                if (mainInterface != null) {
                    mainInterface.hideLoading();
                    mainInterface.requestReload();
                }
            }
            else if (mainInterface != null) mainInterface.hideLoading();
        }
        else if (queueEntry.getMethod() == WSManager.WS_GET_MERCHANT_PUBLIC) {
            // merchant public info
            JsonObject jsonElement = new JsonParser().parse(queueEntry.getResponse()).getAsJsonObject();
            // With any other err code nothing runs, so the loading panel and swipe indicator keep
            // whatever state they had.
            if (jsonElement.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt() == 0) {
                JsonObject jsonData = jsonElement.get("data").getAsJsonObject();
                SupportHelpers.parseMerchant(merchant, jsonData);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the list before adding the merchant, so a pull-to-refresh
                        // replaces the single header item instead of adding a second one.
                        windowItems.clear();
                        windowItems.add(merchant);
                        ((AnimationDrawable) loadingImage.getBackground()).stop();
                        loadingPanel.setVisibility(View.GONE);
                        windowAdapter.notifyDataSetChanged();
                        noWindow.setVisibility(View.GONE);
                        windowSwipe.setRefreshing(false);
                    }
                });
            }
        }
        else if (queueEntry.getMethod() == WSManager.WS_GET_MERCHANT_OFFERS) {
            // merchant's promotions => parse promotions
            JsonObject jsonElement = new JsonParser().parse(queueEntry.getResponse()).getAsJsonObject();
            if (jsonElement.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt() == 0) {
                // parse data
                JsonObject jsonData = jsonElement.get("data").getAsJsonObject();
                // Saved before the runnable runs; onBottomReached reads it to decide whether
                // another page exists.
                hasMore = (jsonData.getAsJsonPrimitive("has_more").getAsInt() == 1);
                // A card counts only if the key exists and is not JSON null. Otherwise the shared
                // card's id is cleared so the list below leaves it out.
                if (jsonData.has("card") && (jsonData.get("card") != JsonNull.INSTANCE)) {
                    JsonObject jsonCard = jsonData.get("card").getAsJsonObject();
                    SupportHelpers.parseCardJson(card, jsonCard);
                }
                else {
                    card.id = null;
                }
                // Promotions are parsed into a local list here. The posted runnable then only
                // appends them to promoItems.
                ArrayList<Promotion> promoList = new ArrayList<>();
                SupportHelpers.parsePromosJson(promoList, jsonData.get("promotions").getAsJsonArray());
                // process data
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // When no next page is loading (first load or refresh), the list is reset
                        // and the card goes first. While paging, the new promotions are appended
                        // after what is already there.
                        if (!promosAdapter.isLoadingMore()) {
                            promoItems.clear();
                            if (card.id != null) promoItems.add(card);
                        }
                        if (promoList.size() > 0) promoItems.addAll(promoList);
                        // No card and no items shows the empty panel. A card with zero promotions
                        // gives size 1, so the panel is hidden and an Integer is appended after
                        // the card. A card plus 15 promotions gives size 16 and takes the last
                        // branch.
                        if ((card.id == null) && (promoItems.size() == 0)) {
                            noPromos.setVisibility(View.VISIBLE);
                        }
                        else if ((card.id != null) && (promoItems.size() == 1)) {
                            noPromos.setVisibility(View.GONE);
                            promoItems.add(Integer.parseInt("99"));
                        }
                        else noPromos.setVisibility(View.GONE);
                        // Clears the paging flag so the next bottom-reached event or swipe refresh
                        // can start a request.
                        promosAdapter.setLoadingMore(false);
                        promosAdapter.notifyDataSetChanged();
                        promosSwipe.setRefreshing(false);
                        promosAdapter.setLoadingMore(false);
                    }
                });
            }
            else {
                // A non-zero err code on the offers request only ends the loading state;
                // promoItems stay unchanged.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        promosAdapter.setLoadingMore(false);
                        promosSwipe.setRefreshing(false);
                        promosAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Starts both requests after the views and adapters exist, because their replies touch those
     * views. The paging made in onCreate is replaced with page 1, size 15, before it is sent.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // get merchant
        WSManager.doGetMerchantPublicInfo(this, merchant.id);
        // get promotions
        promosPaging = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
        WSManager.doGetMerchantOffers(this, merchant.id, promosPaging);
    }

    /**
     * Runs only when the server reported more and no page is already loading. Setting the flag
     * before the request keeps repeated bottom events from sending the same page twice. For
     * example, page 1 becomes 2 and the reply is appended.
     */
    @Override
    public void onBottomReached(RecyclerView recyclerView) {
        if (hasMore && !promosAdapter.isLoadingMore()) {
            promosAdapter.setLoadingMore(true);
            promosPaging.page++;
            WSManager.doGetMerchantOffers(this, merchant.id, promosPaging);
            // Redraws so the adapter can show its loading-more state while the next page is
            // requested.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    promosAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Navigates back whether or not a comment was chosen, and clears selectedPromo at the end in
     * both cases.
     */
    @Override
    public void onCommentSelected(boolean isConfirm, BasicData basicData) {
        if (mainInterface != null) mainInterface.onFragmentBack();
        // The comment is shown at once: the flag, the count and a new entry at the top of the list
        // built from the current consumer (or the signed-in merchant), without waiting for the server.
        if (isConfirm && (selectedPromo != null)) {
            WSManager.doCommentPromo(this, selectedPromo.id, basicData.id);
            selectedPromo.myComment = (byte) 1;
            ++selectedPromo.comments;
            promosAdapter.notifyDataSetChanged();
            // When no consumer is signed in, the merchant fields from AppSettings.currentMerchant
            // are used instead.
            Comment date = new Comment();
            boolean isConsumer = (AppSettings.currentConsumer != null);
            date.idUser      = isConsumer ? AppSettings.currentConsumer.id       : AppSettings.currentMerchant.id;
            date.userName    = isConsumer ? AppSettings.currentConsumer.userName : AppSettings.currentMerchant.name;
            date.fullName    = isConsumer ? AppSettings.currentConsumer.fullName : AppSettings.currentMerchant.name;
            date.pic         = isConsumer ? AppSettings.currentConsumer.pic      : AppSettings.currentMerchant.pic;
            date.tagLine     = basicData.name;
            date.connected   = true;
            // Inserted at index 0 so the new comment shows first in the promotion's list.
            selectedPromo.commentsList.add(0, date);
            promosAdapter.notifyDataSetChanged();
        }
        selectedPromo = null;
    }

    /**
     * This paging object is replaced in onActivityCreated before any request sends it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // create paging
        promosPaging = new WSManager.PagingInfo(1, 18, System.currentTimeMillis());
    }

    /**
     * Looks up each view by resource name through AppUtils, sizes it from AppSettings.appScale and
     * the bar heights, then wires both adapters and the click listeners. The window tab starts
     * selected and the loading panel starts visible.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate fragment
        View   fragmentView;
        TextView textView;
        LinearLayout.LayoutParams linearLayoutParams;
        ImageView imageView;
        fragmentView = inflater.inflate(AppUtils.getIDLayout("fragment_merchant_detail", getActivity()), container, false);
        // tabs
        windowTab      = (TextView) fragmentView.findViewById(AppUtils.getID("tabWindow", getActivity()));
        promosTab      = (TextView) fragmentView.findViewById(AppUtils.getID("tabPromos", getActivity()));
        // promos panel
        promosPanel    = (FrameLayout) fragmentView.findViewById(AppUtils.getID("panelPromos", getActivity()));
        noPromos       = fragmentView.findViewById(AppUtils.getID("noPromos", getActivity()));
        noPromosImage  = (ImageView) fragmentView.findViewById(AppUtils.getID("noPromosImage", getActivity()));
        noPromosText1  = (TextView) fragmentView.findViewById(AppUtils.getID("noPromosTxt1", getActivity()));
        noPromosText2  = (TextView) fragmentView.findViewById(AppUtils.getID("noPromosTxt2", getActivity()));
        promosSwipe    = (SwipeRefreshLayout) fragmentView.findViewById(AppUtils.getID("swipePromos", getActivity()));

        windowPanel    = (FrameLayout) fragmentView.findViewById(AppUtils.getID("panelWindow", getActivity()));
        noWindow       = fragmentView.findViewById(AppUtils.getID("noWindow", getActivity()));
        noWindowImage  = (ImageView) fragmentView.findViewById(AppUtils.getID("noWindowImage", getActivity()));
        noWindowText1  = (TextView) fragmentView.findViewById(AppUtils.getID("noWindowTxt1", getActivity()));
        windowSwipe    = (SwipeRefreshLayout) fragmentView.findViewById(AppUtils.getID("swipeWindow", getActivity()));
        promosSelector = fragmentView.findViewById(AppUtils.getID("selPromos", getActivity()));
        windowSelector = fragmentView.findViewById(AppUtils.getID("selWindow", getActivity()));

        linearLayoutParams = (LinearLayout.LayoutParams) fragmentView.findViewById(AppUtils.getID("viewType", getActivity())).getLayoutParams();
        // Sizes are pixel values scaled from fixed bases: with appScale 0.5 the tab bar is 65 px
        // tall and the tab text 22.5 px.
        linearLayoutParams.height = (int) (130.0f * AppSettings.appScale);
        promosTab.setTypeface(AppSettings.fontSemiBold);
        promosTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45.0f * AppSettings.appScale);
        // Tab clicks set tabIndex and post tabSwitchRunnable to switch panels; the selector bars
        // are toggled right here.
        promosTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabIndex = 2;
                handler.post(tabSwitchRunnable);
                promosSelector.setVisibility(View.VISIBLE);
                windowSelector.setVisibility(View.GONE);
            }
        });
        windowTab.setTypeface(AppSettings.fontSemiBold);
        windowTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45.0f * AppSettings.appScale);
        windowTab.setSelected(true);
        windowTab.setVisibility(View.VISIBLE);
        windowSelector.setVisibility(View.VISIBLE);
        windowTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabIndex = 1;
                handler.post(tabSwitchRunnable);
                promosSelector.setVisibility(View.GONE);
                windowSelector.setVisibility(View.VISIBLE);
            }
        });

        // no promos
        linearLayoutParams = (LinearLayout.LayoutParams) noPromosImage.getLayoutParams();
        linearLayoutParams.width  = (int) (380.0f * AppSettings.appScale);
        linearLayoutParams.height = (int) (380.0f * AppSettings.appScale);
        noPromosText1.setTypeface(AppSettings.fontSemiBold);
        noPromosText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45.0f * AppSettings.appScale);
        noPromosText2.setTypeface(AppSettings.fontRegular);
        noPromosText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45.0f * AppSettings.appScale);

        // no window
        linearLayoutParams = (LinearLayout.LayoutParams) noWindowImage.getLayoutParams();
        linearLayoutParams.width  = (int) (380.0f * AppSettings.appScale);
        linearLayoutParams.height = (int) (380.0f * AppSettings.appScale);
        noWindowText1.setTypeface(AppSettings.fontSemiBold);
        noWindowText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45.0f * AppSettings.appScale);

        // configure top bar
        linearLayoutParams = (LinearLayout.LayoutParams)((FrameLayout) fragmentView.findViewById(AppUtils.getID("topBar", getActivity()))).getLayoutParams();
        linearLayoutParams.height = AppSettings.topBarHeight;
        linearLayoutParams.topMargin = AppSettings.statusBarHeight;
        textView = (TextView) fragmentView.findViewById(AppUtils.getID("txtTitle", getActivity()));
        textView.setTypeface(AppSettings.fontLight);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45.0f);
        // configure content panel
        contentPanel = (FrameLayout) fragmentView.findViewById(AppUtils.getID("content", getActivity()));
        linearLayoutParams = (LinearLayout.LayoutParams) contentPanel.getLayoutParams();
        // Content fills the space left below the status and top bars; for example, 1800 − 60 − 150
        // gives 1590 px.
        linearLayoutParams.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;
        // configure loading panel
        loadingPanel = (FrameLayout) fragmentView.findViewById(AppUtils.getID("panelLoading", getActivity()));
        // Giving the panel a click listener makes it take taps, so views under it can't be reached
        // while loading.
        loadingPanel.setOnClickListener(AppSettings.emptyClick);
        loadingImage = (ImageView) fragmentView.findViewById(AppUtils.getID("loading", getActivity()));
        ((AnimationDrawable) loadingImage.getBackground()).start();
        loadingPanel.setVisibility(View.VISIBLE);

        // create promos recycler view
        promosRecycler = (MyRecyclerView) fragmentView.findViewById(AppUtils.getID("recyclerViewPromos", getActivity()));
        MyDividerItemDecoration dividerItemDecoration = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null));
        // The divider is left out before the first row.
        dividerItemDecoration.setShowFirst(false);
        promosRecycler.addItemDecoration(dividerItemDecoration);
        // Receives the same card, promoItems and merchant objects that ServerEvent and the click
        // handlers change, so notifyDataSetChanged shows their new state.
        promosAdapter  = new RecyclerOffersAdapter(getActivity(), card, promoItems, merchant);
        promosSwipe.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        promosSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignored while a next page is loading. A new page-1 paging is sent, and because
                // the loading-more flag is false, the reply clears the list instead of appending.
                if (!promosAdapter.isLoadingMore() ){
                    promosPaging = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
                    WSManager.doGetMerchantOffers(MerchantDetailFragment.this, merchant.id, promosPaging);
                }
            }
        });
        promosAdapter.setGpsClick(gpsClick);
        promosAdapter.setShareClick(shareClick);
        promosAdapter.setMerchantFollowClick(merchantFollowClick);
        promosAdapter.setMerchantSmileClick(merchantSmileClick);
        promosAdapter.setSmileClick(smileClick);
        promosAdapter.setCommentClick(commentClick);
        promosRecycler.setAdapter(promosAdapter);
        promosAdapter.setSeeAllClick(seeAllClick);
        promosAdapter.setFlagClick(flagClick);
        promosAdapter.setUserCommentClick(userCommentClick);
        promosAdapter.setUserCommentFollowClick(userCommentFollowClick);
        promosAdapter.setMerchantHeaderSchnappsClick(merchantHeaderSchnappsClick);
        promosAdapter.setMerchantHeaderSchoppersClick(merchantHeaderSchoppersClick);
        promosRecycler.setOnBottomReachedListener(this);
        promosLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        promosRecycler.setLayoutManager(promosLayoutManager);

        windowRecycler = (MyRecyclerView) fragmentView.findViewById(AppUtils.getID("recyclerViewWindow", getActivity()));
        windowSwipe = (SwipeRefreshLayout) fragmentView.findViewById(AppUtils.getID("swipeWindow", getActivity()));
        windowSwipe.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        windowSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Re-requests public info; ServerEvent stops the refresh indicator on success or
                // failure.
                if (!windowAdapter.isLoadingMore() ){
                    windowSwipe.setRefreshing(true);
                    WSManager.doGetMerchantPublicInfo(MerchantDetailFragment.this, merchant.id);
                }
            }
        });
        // Gets no card and only the merchant header listeners, since this list shows only the
        // merchant header.
        windowAdapter  = new RecyclerOffersAdapter(getActivity(), null, windowItems, merchant);
        windowAdapter.setMerchantHeaderSchnappsClick(merchantHeaderSchnappsClick);
        windowAdapter.setMerchantHeaderSchoppersClick(merchantHeaderSchoppersClick);
        windowAdapter.setMerchantSmileClick(merchantSmileClick);
        windowAdapter.setMerchantFollowClick(merchantFollowClick);
        windowAdapter.setMerchantHeaderGPSClick(gpsClick);
        windowAdapter.setMerchantHeaderWebClick(webClick);
        windowAdapter.setMerchantHeaderMoreClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) mainInterface.goProfileOptions();
            }
        });
        windowRecycler.setAdapter(windowAdapter);
        windowRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        imageView = (ImageView) fragmentView.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        linearLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        linearLayoutParams.height = (int) (0.5 * AppSettings.topBarHeight);
        // Width keeps a 369:360 ratio to the height: topBarHeight 150 gives height 75 and width
        // 75·369/360 = 76 after integer division.
        linearLayoutParams.width  = linearLayoutParams.height * 369 / 360;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) mainInterface.goCreateBrand(null);
            }
        });

        imageView = (ImageView) fragmentView.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        linearLayoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        linearLayoutParams.height = (int) (0.5 * AppSettings.topBarHeight);
        // Same sizing with a 544:360 ratio: height 75 gives width 113.
        linearLayoutParams.width  = linearLayoutParams.height * 544 / 360;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) mainInterface.goCreateTagLine();
            }
        });

        notificationsButton = (ImageView) fragmentView.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) mainInterface.goNotifications();
            }
        });
        // set button width / height
        linearLayoutParams = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
        linearLayoutParams.width  = (int) (0.5 * AppSettings.topBarHeight);
        linearLayoutParams.height = (int) (0.5 * AppSettings.topBarHeight);

        localPromosButton = (ImageView) fragmentView.findViewById(AppUtils.getID("btLocalPromos", getActivity()));
        // The local promotions button is hidden when a merchant is signed in, and wired and sized
        // otherwise.
        if (AppSettings.currentMerchant != null) {
            localPromosButton.setVisibility(View.GONE);
        }
        else {
            localPromosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mainInterface != null) mainInterface.goLocalPromotions();
                }
            });
            // set button width / height
            linearLayoutParams = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
            linearLayoutParams.width  = (int) (0.5 * AppSettings.topBarHeight);
            linearLayoutParams.height = (int) (0.5 * AppSettings.topBarHeight);
        }

        // The root view takes taps so they don't reach views behind this fragment.
        fragmentView.setOnClickListener(AppSettings.emptyClick);
        return fragmentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, every callback skips the navigation and loading-overlay calls that test
        // mainInterface.
        mainInterface = null;
    }

    /**
     * Type flag 1 updates the connected state of every comment by that user across all promotions.
     * Type flag 2 updates isFollow only when the id is this merchant's. Both adapters are redrawn
     * in every case.
     */
    @Override
    public void onFollowUpdate(String idObject, int follow, final int typeFlag) {
        ArrayList<Comment> tempComments = null;
        if (typeFlag == 1) {
            for (Object item : promoItems) {
                if (item instanceof Promotion) tempComments = ((Promotion) item).commentsList;
                if (tempComments != null) {
                    for (Comment comment : tempComments) {
                        if (comment.idUser.equals(idObject)) comment.connected = (follow == 1);
                    }
                }
            }
        }
        else if ((typeFlag == 2) && merchant.id.equals(idObject)) {
            merchant.isFollow = (follow == 1);
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                promosAdapter.notifyDataSetChanged();
                windowAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onKeyboardHide() {

    }

    @Override
    public void onKeyboardShow(int keyboardHeight) {

    }

    @Override
    public void onRequestRefresh() {

    }

    @Override
    public void onRequestReload() {
        // Reloads only the merchant's public info; the promotions list isn't requested again.
        WSManager.doGetMerchantPublicInfo(this, merchant.id);
    }

    @Override
    public void onSmileUpdate(String idObject, int count, final int typeFlags) {
        // Only a type flag of 2 for this merchant is stored, with the count narrowed to a byte in
        // myLike.
        if ((typeFlags == 2) && merchant.id.equals(idObject)) {
            merchant.myLike = (byte) count;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                promosAdapter.notifyDataSetChanged();
                windowAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public boolean doScrollTop() {
        // Always returns false without scrolling.
        return false;
    }

    /**
     * Hides both panels and clears both tab states, then shows one by tabIndex; any other index
     * leaves both hidden.
     */
    private Runnable tabSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            promosPanel.setVisibility(View.GONE);
            windowPanel.setVisibility(View.GONE);
            promosTab.setSelected(false);
            windowTab.setSelected(false);
            switch (tabIndex) {
                case 1:
                    windowPanel.setVisibility(View.VISIBLE);
                    windowTab.setSelected(true);
                    break;
                case 2:
                    promosPanel.setVisibility(View.VISIBLE);
                    promosTab.setSelected(true);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onUpdateUserImage(String uuid, boolean isMe, boolean isProfile, String pictureURL) {
        // Ignores the user's own image updates and those for other ids; isProfile chooses between
        // the profile picture and the cover.
        if (!isMe && uuid.equals(merchant.id)) {
            if (isProfile) merchant.pic   = pictureURL;
            else           merchant.cover = pictureURL;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    promosAdapter.notifyDataSetChanged();
                    windowAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * If already following, it asks for confirmation with caller code 1 and the unfollow happens
     * in MyAlertOnButtonClick. Otherwise it follows at once and sets the flag without waiting for
     * the server.
     */
    private View.OnClickListener merchantFollowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String  title;
            if (merchant.isFollow) {
                title = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_MERCHANT", getActivity())), merchant.name);
                MyAlertsService.showAlertYesNo(getFragmentManager(), MerchantDetailFragment.this, 1, title, AppUtils.getIDColor("RED", getActivity()));
            }
            else {
                WSManager.doFollowMerchant(MerchantDetailFragment.this, merchant.id);
                merchant.isFollow = (true);
            }
            promosAdapter.notifyDataSetChanged();
            windowAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Toggles the merchant smile locally and sends the matching add or remove request: myLike 1
     * becomes 0 with a remove, anything else becomes 1 with an add.
     */
    private View.OnClickListener merchantSmileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (merchant.myLike == 1) {
                merchant.myLike = 0;
                WSManager.doRemoveMerchantSmile(MerchantDetailFragment.this, merchant.id);
            }
            else {
                merchant.myLike = 1;
                WSManager.doAddMerchantSmile(MerchantDetailFragment.this, merchant.id);
            }
            promosAdapter.notifyDataSetChanged();
            windowAdapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener gpsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing once detached; otherwise passes the whole merchant to openPinOnMap.
            if (mainInterface == null) return;
            mainInterface.openPinOnMap(merchant);
        }
    };

    private View.OnClickListener webClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Runs only for a non-empty web address. The resolveActivity check skips startActivity
            // when no installed app can open the link, since starting an unresolvable intent
            // throws.
            if ((mainInterface != null) && (merchant.web != null) && !merchant.web.equals("")) {
                Uri uri = Uri.parse(merchant.web);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // Verify that the intent will resolve to an activity
                if ((getActivity() != null) && (intent.resolveActivity(getActivity().getPackageManager()) != null)) {
                    startActivity(intent);
                }
            }
        }
    };


    /**
     * The view tag holds an index into promoItems. The share request uses the promotion's own
     * merchant id, and the overlay shown here is hidden by ServerEvent.
     */
    private View.OnClickListener shareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainInterface == null) return;
            int       index;
            Promotion promo;
            index = (int) v.getTag();
            if (promoItems.get(index) instanceof Promotion) {
                promo = (Promotion) promoItems.get(index);
                WSManager.doSharePromotion(MerchantDetailFragment.this, promo.idMerchant, promo.id);
                mainInterface.showLoading();
            }
        }
    };

    /**
     * Updates the smile and count locally before the request: with likes 4 and myLike 0, a tap
     * gives likes 5 and myLike 1; a second tap returns to 4 and 0.
     */
    private View.OnClickListener smileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int       index = (int) v.getTag();
            Promotion promo;
            if (promoItems.get(index) instanceof Promotion) {
                promo = (Promotion) promoItems.get(index);
                if (promo.myLike == 0) {
                    promo.myLike = (byte) 1;
                    ++promo.likes;
                    WSManager.doAddPromoSmile(MerchantDetailFragment.this, promo.id);
                }
                else {
                    promo.myLike = (byte) 0;
                    --promo.likes;
                    WSManager.doRemovePromoSmile(MerchantDetailFragment.this, promo.id);
                }
                promosAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Remembers the promotion and opens the comment picker with this fragment as its callback; the
     * choice arrives in onCommentSelected.
     */
    private View.OnClickListener commentClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int       index = (int) v.getTag();
            if (promoItems.get(index) instanceof Promotion) {
                selectedPromo = (Promotion) promoItems.get(index);
                if (mainInterface != null) {
                    mainInterface.goTagLines(getResources().getString(AppUtils.getIDString("STR_TITLE_COMMENTS", getActivity())), tagLineData, MerchantDetailFragment.this);
                }
            }
        }
    };

    private View.OnClickListener seeAllClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the full comment list for the promotion at the tagged index.
            int       index = (int) v.getTag();
            Promotion promo;
            if (promoItems.get(index) instanceof Promotion) {
                promo = (Promotion) promoItems.get(index);
                if (mainInterface != null) mainInterface.goCommentsList(promo.id, CommentsListFragment.PROMOS_COMMENTS);
            }
        }
    };

    /**
     * Remembers the promotion and asks for confirmation with caller code 2; the flag request is
     * sent from MyAlertOnButtonClick.
     */
    private View.OnClickListener flagClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainInterface == null) return;
            int index = (int) v.getTag();
            if (promoItems.get(index) instanceof Promotion) {
                selectedPromo  = (Promotion) promoItems.get(index);
                String message = getResources().getString(AppUtils.getIDString("STR_FLAG_QUESTION", getActivity()));
                MyAlertsService.showAlertYesNo(getFragmentManager(), MerchantDetailFragment.this, 2, message, AppUtils.getIDColor("RED", getActivity()));
            }
        }
    };

    /**
     * The tag has the form "promoIndex:commentIndex"; "3:0" means the first comment of item 3. The
     * commenter's detail opens unless the comment belongs to the signed-in consumer.
     */
    private View.OnClickListener userCommentClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainInterface == null) return;
            String  tag = (String) v.getTag();
            String[] params = tag.split(":");
            selectedPromo = (Promotion) promoItems.get(Integer.parseInt(params[0]));
            if (selectedPromo != null) selectedComment = selectedPromo.commentsList.get(Integer.parseInt(params[1]));
            if (AppSettings.currentConsumer == null || !selectedComment.idUser.equals(AppSettings.currentConsumer.id)) mainInterface.openConsumerDetail(selectedComment.idUser);
        }
    };

    /**
     * Uses the same tag form. A connected commenter gets an unfollow confirmation with caller code
     * 3; otherwise the follow is shown at once and then sent.
     */
    private View.OnClickListener userCommentFollowClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mainInterface == null) return;
            String  tag = (String) v.getTag();
            String[] params = tag.split(":");
            selectedPromo = (Promotion) promoItems.get(Integer.parseInt(params[0]));
            if (selectedPromo != null) selectedComment = selectedPromo.commentsList.get(Integer.parseInt(params[1]));
            if (selectedComment.connected) {
                String title = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER", getActivity())), selectedComment.userName);
                MyAlertsService.showAlertYesNo(getFragmentManager(), MerchantDetailFragment.this, 3, title, AppUtils.getIDColor("RED", getActivity()));
            }
            else {
                selectedComment.connected = true;
                promosAdapter.notifyDataSetChanged();
                WSManager.doFollowConsumer(MerchantDetailFragment.this, selectedComment.idUser);
            }
        }
    };

    private View.OnClickListener merchantHeaderSchnappsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens filtered posts with only this merchant's id set among the six filter
            // arguments.
            if (mainInterface != null) mainInterface.openFilteredPosts(null, merchant.id, null, null, null, null);
        }
    };

    private View.OnClickListener merchantHeaderSchoppersClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens filtered consumers with this merchant's id as the third argument and the other
            // two null.
            if (mainInterface != null) mainInterface.openFilteredConsumers(null, null, merchant.id);
        }
    };
}
