/*
 * Shows a merchant's own promotions in two tabs, live and archive, each with its own list,
 * adapter, swipe-to-refresh, paging state and empty view. onActivityCreated asks WSManager for the
 * first page of both lists. ServerEvent gets the replies, parses the JSON and posts the list
 * changes to the handler. Paging is shared between three methods: onBottomReached raises the page
 * and marks the adapter as loading more, ServerEvent appends instead of replacing while that flag
 * is set, and resetAfterFailure undoes the page step when a request fails. Tab switches only
 * change visibility, driven by selectedTab and tabStateUpdater, and edits reported back from the
 * card and promotion screens trigger fresh first-page reloads.
 */
package com.selribex.common.views.merchant;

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
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.AwardButtons;
import com.selribex.common.model.Card;
import com.selribex.common.model.Promotion;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.RecyclerAwardsAdapter;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;

/**
 * Acts as its own web-service listener, bottom-reached listener and callback target for the card
 * and promotion editors, so all replies and events come back to this one instance.
 */
public class MerchantOffersFragment extends Fragment implements WSManager.WSServerListener, FragmentInterface, MyRecyclerView.OnBottomReachedListener, MerchantCardFragment.MerchantCardInterface, MerchantPromoFragment.MerchantPromotionInterface {

    /**
     * Set only by newInstance and cleared in onDetach. Every click handler checks it for null
     * first, so taps after detach do nothing.
     */
    private MainInterface mainInterface;
    /**
     * Bound to the looper of the thread that constructs the fragment. Every list, tab and spinner
     * change is posted through it, so those changes run in order on that thread.
     */
    private Handler handler;

    private LinearLayout contentLayout;

    private ImageView notificationsButton;

    private TextView liveTab;
    private TextView archiveTab;

    private View liveIndicator;
    private View archiveIndicator;

    private FrameLayout livePanel;
    private MyRecyclerView liveRecyclerView;
    private RecyclerAwardsAdapter liveAdapter;
    private SwipeRefreshLayout liveRefreshLayout;
    private LinearLayoutManager liveLayoutManager;
    /**
     * Copied from has_more of the last successful live reply. It starts false, so no further page
     * is requested before the first reply arrives.
     */
    private boolean liveHasMore = false;
    /**
     * Its page field is the last page asked for. onBottomReached raises it, resetAfterFailure
     * lowers it, and refresh or reload replace it with a new page-1 object.
     */
    private WSManager.PagingInfo livePaging;
    private View noLivePromos;
    private ImageView noLivePromosImage;
    private TextView noLivePromosText;

    private FrameLayout archivePanel;
    private MyRecyclerView archiveRecyclerView;
    private RecyclerAwardsAdapter archiveAdapter;
    private SwipeRefreshLayout archiveRefreshLayout;
    private LinearLayoutManager archiveLayoutManager;
    private boolean archiveHasMore = false;
    private WSManager.PagingInfo archivePaging;
    private View noArchivePromos;
    private ImageView noArchivePromosImage;
    private TextView noArchivePromosText;


    /**
     * 1 means the live tab and 2 the archive tab. Any other value leaves both panels hidden after
     * tabStateUpdater runs.
     */
    private int selectedTab;
    /**
     * Holds mixed rows: an AwardButtons row, String section labels, a Card, Promotion objects and
     * an Integer. The same list object is handed to liveAdapter, so changing it and calling
     * notifyDataSetChanged decides what is shown, and its positions are what
     * promotionClickListener indexes.
     */
    private ArrayList<Object> liveItems;
    private ArrayList<Object> archiveItems;

    public static MerchantOffersFragment newInstance(MainInterface mi) {
        MerchantOffersFragment retFragment = new MerchantOffersFragment();
        retFragment.mainInterface = mi;
        return retFragment;
    }

    /**
     * Both newInstance and system re-creation go through this constructor, so each instance starts
     * on the live tab with empty lists.
     */
    public MerchantOffersFragment() {
        handler = new Handler();
        liveHasMore = false;
        archiveHasMore = false;

        selectedTab = 1;
        liveItems = new ArrayList<Object> ();
        archiveItems = new ArrayList<Object> ();
    }

    /**
     * Resets both tabs, panels and indicators first, then turns on only the one matching
     * selectedTab, so exactly one tab ends up shown for the values 1 and 2.
     */
    private Runnable tabStateUpdater = new Runnable() {
        @Override
        public void run() {
            livePanel.setVisibility(View.GONE);
            archivePanel.setVisibility(View.GONE);
            liveTab.setSelected(false);
            archiveTab.setSelected(false);
            liveIndicator.setVisibility(View.INVISIBLE);
            archiveIndicator.setVisibility(View.INVISIBLE);
            switch (selectedTab) {
                case 1: {
                    livePanel.setVisibility(View.VISIBLE);
                    liveIndicator.setVisibility(View.VISIBLE);
                    liveTab.setSelected(true);
                    break;
                }
                case 2: {
                    archivePanel.setVisibility(View.VISIBLE);
                    archiveIndicator.setVisibility(View.VISIBLE);
                    archiveTab.setSelected(true);
                    break;
                }
            }

        }
    };

    /**
     * The view tag is read as an int index into the list of the selected tab and cast to
     * Promotion. The adapter must therefore tag cells and images with their position in that same
     * list; a null tag is ignored.
     */
    private View.OnClickListener promotionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainInterface==null || view.getTag()==null)
                return;
            if (selectedTab == 1) {
                mainInterface.goPromotion(MerchantOffersFragment.this, (Promotion)liveItems.get((int)view.getTag()));
            } else {
                mainInterface.goPromotion(MerchantOffersFragment.this, (Promotion)archiveItems.get((int)view.getTag()));
            }
        }
    };

    /**
     * Passes null instead of a Card, unlike the promotion click, which passes an item taken from
     * the list.
     */
    private View.OnClickListener createCardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainInterface!=null)
                mainInterface.goCard(MerchantOffersFragment.this, null);
        }
    };

    private View.OnClickListener createPromoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainInterface!=null)
                mainInterface.goPromotion(MerchantOffersFragment.this, null);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here because onCreateView registers refresh listeners that replace them, and
        // onActivityCreated sends the first requests with them.
        livePaging = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
        archivePaging = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layout, view, color and string ids are all looked up by name through AppUtils rather
        // than through generated constants.
        View v = inflater.inflate(AppUtils.getIDLayout("fragment_merchant_offers", getActivity()), container, false);
        LinearLayout.LayoutParams p;

        FrameLayout topLayout = (FrameLayout) v.findViewById(AppUtils.getID("topBar", getActivity()));
        // Sizes the top bar from AppSettings and pushes it below the status bar by that bar's
        // height.
        p = (LinearLayout.LayoutParams) topLayout.getLayoutParams();
        p.height = AppSettings.topBarHeight;
        p.topMargin = AppSettings.statusBarHeight;

        TextView topTitle = (TextView)v.findViewById(AppUtils.getID("txtTitle", getActivity()));
        topTitle.setTypeface(AppSettings.fontLight);
        topTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45*AppSettings.appScale);

        contentLayout = (LinearLayout) v.findViewById(AppUtils.getID("content", getActivity()));

        livePanel = (FrameLayout)v.findViewById(AppUtils.getID("panelLive", getActivity()));
        archivePanel = (FrameLayout)v.findViewById(AppUtils.getID("panelArchive", getActivity()));

        View vStatsType = (View) v.findViewById(AppUtils.getID("viewType", getActivity()));
        p = (LinearLayout.LayoutParams) vStatsType.getLayoutParams();
        // Pixel sizes scale with appScale; for example, an appScale of 1.5 gives a height of 195
        // px here.
        p.height = (int)(130*AppSettings.appScale);

        //title buttons
        ImageView btAddBrand = (ImageView) v.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        p = (LinearLayout.LayoutParams) btAddBrand.getLayoutParams();
        // Width keeps a 369:360 ratio to the height. With topBarHeight 120, the height is 60 and
        // the width is 60*369/360 = 61 after integer division.
        p.height = (int)(AppSettings.topBarHeight*0.5);
        p.width = p.height*369/360;
        btAddBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface!=null)
                    mainInterface.goCreateBrand(null);
            }
        });

        ImageView btAddTagLine = (ImageView) v.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        p = (LinearLayout.LayoutParams) btAddTagLine.getLayoutParams();
        p.height = (int)(AppSettings.topBarHeight*0.5);
        // Same idea with a 544:360 ratio. With a height of 60, the width is 32640/360 = 90 after
        // truncation.
        p.width = p.height*544/360;
        btAddTagLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface!=null)
                    mainInterface.goCreateTagLine();
            }
        });

        notificationsButton = (ImageView) v.findViewById(AppUtils.getID("btNotifications", getActivity()));;
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface!=null) {
                    mainInterface.goNotifications();
                }
            }
        });

        p = (LinearLayout.LayoutParams)notificationsButton.getLayoutParams();
        p.width = (int)(AppSettings.topBarHeight*0.5);
        p.height = (int)(AppSettings.topBarHeight*0.5);

        //tabs
        liveTab = (TextView)v.findViewById(AppUtils.getID("tabLive", getActivity()));
        liveTab.setTypeface(AppSettings.fontSemiBold);
        liveTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45*AppSettings.appScale);
        // Marks the live tab and its indicator as selected here, matching the selectedTab of 1 set
        // in the constructor, since tabStateUpdater has not run yet.
        liveTab.setSelected(true);
        liveTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the visible panel changes on a tab switch. Neither list is reloaded, so
                // each tab keeps its own scroll position and data.
                selectedTab = 1;
                handler.post(tabStateUpdater);
            }
        });

        archiveTab = (TextView)v.findViewById(AppUtils.getID("tabArchive", getActivity()));
        archiveTab.setTypeface(AppSettings.fontSemiBold);
        archiveTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45*AppSettings.appScale);
        archiveTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedTab = 2;
                handler.post(tabStateUpdater);
            }
        });

        liveIndicator = v.findViewById(AppUtils.getID("selLive", getActivity()));
        liveIndicator.setVisibility(View.VISIBLE);
        // The archive indicator keeps whatever visibility the layout gives it until the first tab
        // click.
        archiveIndicator = v.findViewById(AppUtils.getID("selArchive", getActivity()));

        //live
        liveItems.add(new AwardButtons());

        noLivePromos = v.findViewById(AppUtils.getID("noPromosLive", getActivity()));
        noLivePromosImage = (ImageView)v.findViewById(AppUtils.getID("noPromosImageLive", getActivity()));
        noLivePromosText = (TextView) v.findViewById(AppUtils.getID("noPromosTxt1Live", getActivity()));
        p = (LinearLayout.LayoutParams)noLivePromosImage.getLayoutParams();
        p.width = (int)(380*AppSettings.appScale);
        p.height = (int)(380*AppSettings.appScale);
        noLivePromosText.setTypeface(AppSettings.fontSemiBold);
        noLivePromosText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        // liveItems already holds the AwardButtons row added just above, so the live list shows
        // that row before any data arrives.
        liveRecyclerView = (MyRecyclerView)v.findViewById(AppUtils.getID("recyclerViewLive", getActivity()));
        liveRefreshLayout = (SwipeRefreshLayout) v.findViewById(AppUtils.getID("swipeLive", getActivity()));
        liveAdapter = new RecyclerAwardsAdapter(getActivity(), liveItems, true, AppSettings.currentMerchant);
        liveAdapter.setCreateCardClick(createCardClickListener);
        liveAdapter.setCreatePromoClick(createPromoClickListener);
        liveAdapter.setCellClick(promotionClickListener);
        liveAdapter.setImageClick(promotionClickListener);

        liveLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        liveRecyclerView.setLayoutManager(liveLayoutManager);
        liveRefreshLayout.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));

        liveRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starts again from a new page-1 paging object. When no load-more is pending,
                // ServerEvent then replaces the whole live list with the reply.
                livePaging = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
                WSManager.doGetMerchantOwnOffersLive(MerchantOffersFragment.this, livePaging);
            }
        });

        liveRecyclerView.setAdapter(liveAdapter);
        // The fragment listens to both lists, and onBottomReached tells them apart by comparing
        // references.
        liveRecyclerView.setOnBottomReachedListener(this);

        //archive
        noArchivePromos = v.findViewById(AppUtils.getID("noPromosArchive", getActivity()));
        noArchivePromosImage = (ImageView)v.findViewById(AppUtils.getID("noPromosImageArchive", getActivity()));
        noArchivePromosText = (TextView) v.findViewById(AppUtils.getID("noPromosTxt1Archive", getActivity()));
        p = (LinearLayout.LayoutParams)noArchivePromosImage.getLayoutParams();
        p.width = (int)(380*AppSettings.appScale);
        p.height = (int)(380*AppSettings.appScale);
        noArchivePromosText.setTypeface(AppSettings.fontSemiBold);
        noArchivePromosText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        archiveRecyclerView = (MyRecyclerView)v.findViewById(AppUtils.getID("recyclerViewArchive", getActivity()));
        archiveRefreshLayout = (SwipeRefreshLayout) v.findViewById(AppUtils.getID("swipeArchive", getActivity()));
        // Set up like the live adapter, but over archiveItems, which starts empty and never gets
        // an AwardButtons row.
        archiveAdapter = new RecyclerAwardsAdapter(getActivity(), archiveItems, true, AppSettings.currentMerchant);
        archiveAdapter.setCreateCardClick(createCardClickListener);
        archiveAdapter.setCreatePromoClick(createPromoClickListener);
        archiveAdapter.setCellClick(promotionClickListener);
        archiveAdapter.setImageClick(promotionClickListener);

        archiveLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        archiveRecyclerView.setLayoutManager(archiveLayoutManager);
        archiveRefreshLayout.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        archiveRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                archivePaging = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
                WSManager.doGetMerchantOwnOffersArchive(MerchantOffersFragment.this, archivePaging);
            }
        });

        archiveRecyclerView.setAdapter(archiveAdapter);
        archiveRecyclerView.setOnBottomReachedListener(this);

        // Giving the root a click listener makes it clickable, so taps on empty areas are consumed
        // here instead of reaching views behind it.
        v.setOnClickListener(AppSettings.emptyClick);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requests the first page of both lists and shows both spinners. ServerEvent or
        // resetAfterFailure turns each spinner off again.
        WSManager.doGetMerchantOwnOffersLive(this, livePaging);
        WSManager.doGetMerchantOwnOffersArchive(this, archivePaging);

        liveRefreshLayout.setRefreshing(true);
        archiveRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the navigation target so later callbacks and clicks cannot navigate from a
        // detached fragment.
        mainInterface = null;
    }

    //------------ callbacks from WebService

    @Override
    public void ServerEvent(WSTask.QueueEntry wsEntry) {

        // Replies that arrive after the activity is gone or the fragment is removed are dropped
        // before any view or resource is touched.
        if (getActivity()==null || getActivity().isFinishing() || !this.isAdded())
            return;

        // Only HTTP 200 replies for the two offer methods are parsed; 200 replies for any other
        // method are ignored.
        if (wsEntry.getResponseCode() == 200) {
            if (wsEntry.getMethod() == WSManager.WS_MERCHANTS_OWN_OFFERS_LIVE || wsEntry.getMethod() == WSManager.WS_MERCHANTS_OWN_OFFERS_ARCHIVE) {
                JsonObject jo = new JsonParser().parse(wsEntry.getResponse()).getAsJsonObject();
                JsonObject jerror = jo.getAsJsonObject("err");
                int code = jerror.getAsJsonPrimitive("code").getAsInt();

                // Only code 0 fills the lists; any other code leaves the lists as they are and
                // ends the pending load and refresh spinner.
                if (code == 0) {
                    //prepare data
                    JsonObject jdata = jo.get("data").getAsJsonObject();

                    // has_more must be exactly 1 to allow another page; any other number stops
                    // paging for that list.
                    if (wsEntry.getMethod() == WSManager.WS_MERCHANTS_OWN_OFFERS_LIVE)
                        liveHasMore = jdata.getAsJsonPrimitive("has_more").getAsInt() == 1;
                    else
                        archiveHasMore = jdata.getAsJsonPrimitive("has_more").getAsInt() == 1;

                    // Parsing happens before posting, and only the final promos and card locals
                    // are captured by the runnable below.
                    final ArrayList<Promotion> promos = new ArrayList<Promotion>();
                    SupportHelpers.parsePromosJson(promos, jdata.get("promotions").getAsJsonArray());
                    final Card card = new Card();
                    // When card is absent or JSON null, the empty Card is kept, and the code below
                    // treats its null id as having no card.
                    if (jdata.has("card") && jdata.get("card")!= JsonNull.INSTANCE) {
                        JsonObject jcard = jdata.get("card").getAsJsonObject();
                        SupportHelpers.parseCardJson(card, jcard);
                    }

                    //show items
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // isLoadingMore tells a reply to an onBottomReached page, which is
                            // appended, from a first-page reply, which rebuilds the list starting
                            // with the AwardButtons row and, when a card exists, a label plus the
                            // card.
                            if (wsEntry.getMethod() == WSManager.WS_MERCHANTS_OWN_OFFERS_LIVE) {
                                if (!liveAdapter.isLoadingMore()) { //first page
                                    liveItems.clear();
                                    liveItems.add(new AwardButtons());
                                    if (card.id!=null) {
                                        liveItems.add(getResources().getString(AppUtils.getIDString("STR_LOYALTY_CARD", getActivity())));
                                        liveItems.add(card);
                                    }
                                }

                                // Every page that has promotions adds its own label row before
                                // them, in both lists.
                                if (promos.size()>0) {
                                    liveItems.add(getResources().getString(AppUtils.getIDString("STR_PROMOS_LABEL", getActivity())));
                                    liveItems.addAll(promos);
                                }

                                // With no card and only the AwardButtons row left, an Integer item
                                // is appended to the list. noLivePromos is set to GONE on both
                                // paths.
                                if (card.id == null && liveItems.size() == 1) {
                                    noLivePromos.setVisibility(View.GONE);
                                    liveItems.add(Integer.parseInt("99"));
                                } else {
                                    noLivePromos.setVisibility(View.GONE);
                                }
                                // Clearing the loading flag before notifying lets the adapter
                                // redraw without its loading state and allows the next
                                // bottom-reached request.
                                liveAdapter.setLoadingMore(false);
                                liveAdapter.notifyDataSetChanged();
                                liveRefreshLayout.setRefreshing(false);
                            } else { // archive
                                if (!archiveAdapter.isLoadingMore()) { //first page
                                    archiveItems.clear();
                                }
                                if (promos.size()>0) {
                                    archiveItems.add(getResources().getString(AppUtils.getIDString("STR_PROMOS_LABEL", getActivity())));
                                    archiveItems.addAll(promos);
                                }
                                // For example, a first archive page with zero promotions clears
                                // the list, adds nothing, leaves size 0 and shows the empty view.
                                if (archiveItems.size() == 0) {
                                    noArchivePromos.setVisibility(View.VISIBLE);
                                } else {
                                    noArchivePromos.setVisibility(View.GONE);
                                }
                                archiveAdapter.setLoadingMore(false);
                                archiveAdapter.notifyDataSetChanged();
                                archiveRefreshLayout.setRefreshing(false);
                            }
                        }
                    });
                } else {
                    // A non-zero err.code goes through the same rollback as a failed request.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resetAfterFailure(wsEntry);
                        }
                    });
                }
            }
        } else {
            // 408 gets the no-internet message; every other non-200 code gets the generic network
            // error, shown immediately on the calling thread.
            if (wsEntry.getResponseCode()==408) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            } else {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
            // Stops the live spinner whichever list failed, then resetAfterFailure handles the
            // list that the entry belongs to.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    liveRefreshLayout.setRefreshing(false);
                    resetAfterFailure(wsEntry);
                }
            });
        }
    }

    /**
     * Undoes the page step of a failed load-more, so the next bottom reach asks for the same page
     * again. For example, if page 3 fails, page goes back to 2 and the next bottom reach requests
     * 3. A failed first page stays at 1.
     */
    private void resetAfterFailure(WSTask.QueueEntry wsEntry) {
        if (wsEntry.getMethod() == WSManager.WS_MERCHANTS_OWN_OFFERS_LIVE) {
            if (liveAdapter.isLoadingMore()) {
                if (livePaging.page > 1)
                    livePaging.page--;
                liveAdapter.setLoadingMore(false);
                liveAdapter.notifyDataSetChanged();
            }
            liveRefreshLayout.setRefreshing(false);
        } else if (wsEntry.getMethod() == WSManager.WS_MERCHANTS_OWN_OFFERS_ARCHIVE) {
            if (archiveAdapter.isLoadingMore()) {
                if (archivePaging.page > 1)
                    archivePaging.page--;
                archiveAdapter.setLoadingMore(false);
                archiveAdapter.notifyDataSetChanged();
            }
            archiveRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onBottomReached(RecyclerView rv) {
        // Requests more only when the server said has_more and no load-more is already pending for
        // that list.
        if (rv == liveRecyclerView && liveHasMore && !liveAdapter.isLoadingMore()) {
            // The flag is set before the request so a second bottom event before the reply is
            // rejected, and so ServerEvent appends rather than replaces.
            liveAdapter.setLoadingMore(true);
            livePaging.page++;
            WSManager.doGetMerchantOwnOffersLive(MerchantOffersFragment.this, livePaging);
            // Posted so the adapter redraws with its new loading state on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    liveAdapter.notifyDataSetChanged();
                }
            });
        } else if (rv == archiveRecyclerView && archiveHasMore && !archiveAdapter.isLoadingMore()) {
            archiveAdapter.setLoadingMore(true);
            archivePaging.page++;
            WSManager.doGetMerchantOwnOffersArchive(MerchantOffersFragment.this, archivePaging);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    archiveAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    //------------ from MerchantCardFragment

    @Override
    public void onMerchantCard(boolean refresh, Card updatedCard) {
        // A card change only affects the live list, so only that list is reloaded from page 1; the
        // spinner is not shown for this reload.
        if (refresh) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    livePaging = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
                    WSManager.doGetMerchantOwnOffersLive(MerchantOffersFragment.this, livePaging);
                }
            });
        }
    }

    //------------ from MerchantPromoFragment

    @Override
    public void onMerchantPromotion(boolean refresh, Promotion updatedPromo) {
        // A promotion can belong to either list, so both are reset to page 1 and requested again.
        if (refresh) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    livePaging = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
                    archivePaging = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
                    WSManager.doGetMerchantOwnOffersLive(MerchantOffersFragment.this, livePaging);
                    WSManager.doGetMerchantOwnOffersArchive(MerchantOffersFragment.this, archivePaging);
                }
            });
        }
    }

    //------------ from FragmentInterface

    @Override
    public boolean doScrollTop() {
        // Returns false to the caller without scrolling either list.
        return false;
    }

    @Override
    public void onRequestReload() {

    }

    @Override
    public void onUpdateUserImage(String userId, boolean isConsumer, boolean isProfilePic, String url) {

    }

    /**
     * Shrinks the content area by the keyboard height; for example, with contentHeight 1800 and a
     * keyboard of 700, the height becomes 1100.
     */
    @Override
    public void onKeyboardShow(int keyHeight) {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        p.height = AppSettings.contentHeight - keyHeight;
        contentLayout.requestLayout();
    }

    @Override
    public void onKeyboardHide() {
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        // Restores the height minus the status and navigation bars; for example, 1800 - 60 - 120
        // gives 1620.
        p.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        contentLayout.requestLayout();
    }

    @Override
    public void onRequestRefresh() {

    }

    @Override
    public void onFollowUpdate(String clientId, int status, int brandCount) {

    }

    @Override
    public void onSmileUpdate(String itemId, int smile, int type) {

    }
}
