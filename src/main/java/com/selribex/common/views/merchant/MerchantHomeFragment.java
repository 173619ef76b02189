/*
 * Shows a merchant's home screen as a three-column grid. The first cell is the current merchant
 * and the cells after it are that merchant's posts, fetched a page at a time from the web service.
 * A load always runs in two steps: a merchant public info request (on start, on pull-to-refresh or
 * on reload), whose success handler clears items, puts the merchant at index 0 and then requests
 * the first page of filtered posts. Reaching the bottom requests the next page by raising
 * pagingInfo.page. Every reply arrives in ServerEvent, which updates the shared items list and the
 * requestPending and hasMore flags and posts view work through the fragment's Handler; host
 * callbacks patch matching entries in items in place and then redraw.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Comment;
import com.selribex.common.model.FeedEntry;
import com.selribex.common.model.PinData;
import com.selribex.common.model.PromotionFeed;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.RecyclerHomeMerchantAdapter;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;

public class MerchantHomeFragment extends Fragment implements WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener, FragmentInterface
{
    // Variables
    private RecyclerHomeMerchantAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Handed to the adapter at construction and afterwards changed only in place and followed by
     * notifyDataSetChanged. After a successful load index 0 holds AppSettings.currentMerchant and
     * the remaining entries are whatever parseFeedJson produced.
     */
    private ArrayList<Object> items = new ArrayList<>();
    /**
     * Set on each image tap to the tapped entry of items.
     */
    private Object selectedItem;
    /**
     * Its page field starts at 1 and goes up by one per bottom-reached load; refresh and reload
     * replace the whole object so paging restarts at page 1.
     */
    private WSManager.PagingInfo pagingInfo;
    /**
     * hasMore comes from the has_more field of the last posts reply and gates paging;
     * requestPending blocks a pull-to-refresh while a refresh or reload chain is running and is
     * cleared when the posts reply or a failure is handled.
     */
    private boolean hasMore = false, requestPending = false;
    /**
     * Created with the fragment; spinner changes, list edits after replies and redraws all go
     * through it, so they run in the order they were posted.
     */
    private Handler handler = new Handler();

    // Panels
    private LinearLayout emptyPanel;

    // Views
    private MyRecyclerView recyclerView;
    private ImageView notificationsButton;
    private SwipeRefreshLayout swipeRefresh;

    // Parents
    private MainInterface mainInterface;

    // Factory
    public static MerchantHomeFragment newInstance(MainInterface tInterface)
    {
        // The interface is stored directly on the instance; onDetach sets it back to null, which
        // is why every use below checks for null first.
        MerchantHomeFragment frag = new MerchantHomeFragment();
        frag.mainInterface = tInterface;
        return frag;
    }

    // Interfaces
    @Override
    public boolean doScrollTop()
    {
        // Returns false when the first row is already visible so the caller knows nothing was
        // done; otherwise it starts a smooth scroll and reports true.
        if (layoutManager.findFirstVisibleItemPosition() == 0)
        {
            return false;
        }
        recyclerView.smoothScrollToPosition(0);
        return true;
    }

    /**
     * Keyboard changes need no layout work on this screen.
     */
    @Override
    public void onKeyboardShow(int height)
    {

    }

    @Override
    public void onKeyboardHide()
    {

    }

    public void onBottomReached(RecyclerView rView)
    {
        // Paging starts only when no refresh chain is running, the last reply said more pages
        // exist, and no page is already loading, so a fast fling past the bottom cannot send the
        // same page twice.
        if (!requestPending && hasMore && !adapter.isLoadingMore())
        {
            // Pull-to-refresh is turned off until the posts reply or a failure turns it back on,
            // so a pull cannot clear the list while a page is being appended.
            swipeRefresh.setEnabled(false);
            // With this flag set, the posts reply appends to items instead of replacing them, and
            // the span lookup widens the position items.size() + 1.
            adapter.setLoadingMore(true);
            // For example the first load uses page 1 and the first bottom hit asks for page 2.
            pagingInfo.page++;
            WSManager.doGetPostsFiltered(MerchantHomeFragment.this, pagingInfo, AppSettings.currentMerchant.id,
                    null, null, null, null, null, 1);
            // Redraws so the loading state shows at once.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    // Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Paging state exists before the view does, so onActivityCreated can start the first load.
        pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // First load of the screen; the posts request follows only after this reply succeeds.
        WSManager.doGetMerchantPublicInfo(this, AppSettings.currentMerchant.id);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Posted because onActivityCreated runs after onCreateView, so swipeRefresh is
                // already set when this runs.
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View myView = inflater.inflate(AppUtils.getIDLayout("fragment_merchant_home", getActivity()), container, false);
        LinearLayout.LayoutParams params;

        // Top bar
        params = (LinearLayout.LayoutParams) ((FrameLayout) myView.findViewById(AppUtils.getID("topBar", getActivity()))).getLayoutParams();
        // Sizes come from AppSettings rather than the layout file, so the bar matches the app-wide
        // measurements.
        params.height = AppSettings.topBarHeight;
        params.topMargin = AppSettings.statusBarHeight;

        // Top Title
        TextView txt = (TextView) myView.findViewById(AppUtils.getID("txtTitle", getActivity()));
        txt.setTypeface(AppSettings.fontLight);
        // Text size is in raw pixels scaled by appScale; with appScale 2 the title is 90 px.
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        // Content
        params = (LinearLayout.LayoutParams) ((FrameLayout) myView.findViewById(AppUtils.getID("content", getActivity()))).getLayoutParams();
        // The content area gets what is left of contentHeight after the status bar and top bar,
        // e.g. 1800 - 60 - 150 = 1590 px.
        params.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        // Empty panel
        emptyPanel = (LinearLayout) myView.findViewById(AppUtils.getID("panelEmpty", getActivity()));

        // No home image
        params = (LinearLayout.LayoutParams) myView.findViewById(AppUtils.getID("noHomeImage", getActivity())).getLayoutParams();
        // Fixed design size scaled by appScale, e.g. 364 x 347 becomes 728 x 694 at scale 2.
        params.width = (int)(364.0f * AppSettings.appScale);
        params.height = (int)(347.0f * AppSettings.appScale);

        // No home text line 1
        txt = (TextView) myView.findViewById(AppUtils.getID("noHomeLine1", getActivity()));
        txt.setTypeface(AppSettings.fontSemiBold);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        // Bt add brand
        ImageView imgBt = (ImageView) myView.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        params = (LinearLayout.LayoutParams) imgBt.getLayoutParams();
        // The button is half the top bar high and its width keeps a 369:360 ratio with integer
        // division, e.g. a 160 px bar gives height 80 and width 80 * 369 / 360 = 82.
        params.height = (int) (AppSettings.topBarHeight * 0.5);
        params.width = params.height * 369 / 360;
        imgBt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mainInterface != null)
                {
                    mainInterface.goCreateBrand(null);
                }
            }
        });

        // Bt tagline
        imgBt = (ImageView) myView.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        params = (LinearLayout.LayoutParams) imgBt.getLayoutParams();
        // Same height rule with a 544:360 ratio, e.g. height 80 gives width 43520 / 360 = 120
        // after truncation.
        params.height = (int) (AppSettings.topBarHeight * 0.5);
        params.width = params.height * 544 / 360;
        imgBt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mainInterface != null)
                {
                    mainInterface.goCreateTagLine();
                }
            }
        });

        // Bt notifications
        notificationsButton = (ImageView) myView.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mainInterface != null)
                {
                    mainInterface.goNotifications();
                }
            }
        });
        params = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
        // Square button, half the top bar on each side.
        params.width = (int) (AppSettings.topBarHeight * 0.5);
        params.height = (int) (AppSettings.topBarHeight * 0.5);

        // Recycler
        recyclerView = (MyRecyclerView) myView.findViewById(AppUtils.getID("recyclerView", getActivity()));
        adapter = new RecyclerHomeMerchantAdapter(getActivity(), items);
        // Both listeners are fields defined at the end of the class; they are initialised with the
        // instance, so they are set before onCreateView runs.
        adapter.setImageClick(imageClick);
        adapter.setMoreClick(editProfileClick);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnBottomReachedListener(MerchantHomeFragment.this);

        // Three columns; the lookup below decides which positions fill a whole row.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
        {
            @Override
            public int getSpanSize(int position)
            {
                // Position 0 is the merchant header and takes all three columns.
                if (position == 0)
                {
                    return 3;
                }
                else
                {
                    if (adapter.isLoadingMore())
                    {
                        // While a page is loading, position items.size() + 1 also takes the full
                        // row; every other cell takes one column, so posts show three per row.
                        if (position == items.size() + 1)
                        {
                            return 3;
                        }
                    }
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // Swipe refresh layout
        swipeRefresh = (SwipeRefreshLayout) myView.findViewById(AppUtils.getID("swipe", getActivity()));
        swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull is ignored while a page is loading or a chain is already running;
                // otherwise paging restarts at page 1 and the merchant info is fetched again
                // before the posts.
                if (!adapter.isLoadingMore() && !requestPending)
                {
                    requestPending = true;
                    pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
                    WSManager.doGetMerchantPublicInfo(MerchantHomeFragment.this, AppSettings.currentMerchant.id);
                }
            }
        });
        // Shows the spinner for the first load started in onActivityCreated.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefresh.setRefreshing(true);
            }
        });

        // Events
        myView.setOnClickListener(AppSettings.emptyClick);

        return myView;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the host reference makes the click handlers and error paths skip navigation
        // once the fragment is detached.
        mainInterface = null;
    }

    @Override
    public void onFollowUpdate(String idUser, int status, int userType)
    {
        // Follow changes for userType 1 update consumer follow state on FeedEntry items and the
        // connected flag on matching comments; userType 2 updates merchant follow state on
        // PromotionFeed items.
        ArrayList<Comment> comments = null;
        for (Object obj : items)
        {
            if (obj instanceof FeedEntry)
            {
                FeedEntry entry = (FeedEntry) obj;
                comments = entry.commentsList;
                if (userType == 1)
                {
                    if (entry.idConsumer.equals(idUser))
                    {
                        entry.consumerFollowing = (byte) status;
                    }
                }
            }
            else if (obj instanceof PromotionFeed)
            {
                PromotionFeed feed = (PromotionFeed) obj;
                comments = feed.commentsList;
                if (userType == 2)
                {
                    if (feed.idMerchant.equals(idUser))
                    {
                        feed.merchantFollowing = (byte) status;
                    }
                }
            }
            // comments is declared outside the loop and only reassigned for the two feed types;
            // the merchant at index 0 comes first, so it is still null when that entry is reached.
            if (comments != null)
            {
                for (Comment c : comments)
                {
                    if (userType == 1)
                    {
                        if (c.idUser.equals(idUser))
                        {
                            // Only status 1 counts as connected, e.g. status 0 or 2 leaves it
                            // false.
                            c.connected = status == 1;
                        }
                    }
                }
            }
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onUpdateUserImage(String idUser, boolean isUserImage, boolean refreshAll, String newValue)
    {
        // Only a full refresh touches the list; other image updates are left to whoever sent them.
        if (!refreshAll)return;

        for (Object obj : items)
        {
            if (obj instanceof FeedEntry)
            {
                FeedEntry entry = (FeedEntry) obj;
                // A user image replaces the consumer picture of matching FeedEntry items,
                // otherwise the merchant picture; PromotionFeed items keep their images.
                if (isUserImage)
                {
                    if (entry.idConsumer.equals(idUser))
                    {
                        entry.consumerPic = newValue;
                    }
                }
                else
                {
                    if (entry.idMerchant.equals(idUser))
                    {
                        entry.merchantPic = newValue;
                    }
                }
            }
        }
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSmileUpdate(String id, int status, int type)
    {
        for (Object obj : items)
        {
            if (obj instanceof FeedEntry)
            {
                // Type 3 targets FeedEntry ids and type 4 targets PromotionFeed ids; the status is
                // stored as a byte on the matching entry.
                if (type == 3)
                {
                    FeedEntry entry = (FeedEntry) obj;
                    if (entry.id.equals(id))
                    {
                        entry.myLike = (byte) status;
                    }
                }
            }
            else if (obj instanceof PromotionFeed)
            {
                if (type == 4)
                {
                    PromotionFeed feed = (PromotionFeed) obj;
                    if (feed.id.equals(id))
                    {
                        feed.myLike = (byte) status;
                    }
                }
            }
        }

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRequestRefresh()
    {
        // Data has already been changed by the caller; only a redraw is needed.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRequestReload()
    {
        // Unlike pull-to-refresh this does not check for a running load; it always restarts at
        // page 1 with the merchant info request.
        requestPending = true;
        pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
        WSManager.doGetMerchantPublicInfo(MerchantHomeFragment.this, AppSettings.currentMerchant.id);
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    // Listener
    public void ServerEvent(WSTask.QueueEntry task)
    {
        // Replies can arrive after the fragment is removed; without this, getActivity and
        // getResources below would be used with no host.
        if (!isAdded()) return;

        if (task.getResponseCode() == 200)
        {
            // Only the two request types sent by this fragment are handled; for any other method a
            // 200 reply changes nothing.
            if (task.getMethod() == WSManager.WS_GET_MERCHANT_PUBLIC)
            {
                // WS_GET_MERCHANT_PUBLIC
                JsonParser parser = new JsonParser();
                JsonObject mObj = parser.parse(task.getResponse()).getAsJsonObject();
                // Replies carry err.code, where 0 means success; any other value is passed to
                // showErrorMessage.
                int code = mObj.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                if (code == 0)
                {
                    mObj = mObj.get("data").getAsJsonObject();
                    // The shared merchant object is filled in place and then reused as the header
                    // at index 0.
                    SupportHelpers.parseMerchant(AppSettings.currentMerchant, mObj);
                    items.clear();
                    items.add(AppSettings.currentMerchant);
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Hide message panel
                            emptyPanel.setVisibility(View.GONE);
                            // The posts request is sent from inside this runnable, after the
                            // header has been drawn, using the pagingInfo the caller just reset to
                            // page 1.
                            adapter.notifyDataSetChanged();
                            // Load posts
                            WSManager.doGetPostsFiltered(MerchantHomeFragment.this, pagingInfo, AppSettings.currentMerchant.id,
                                    null, null, null, null, null, 1);
                        }
                    });
                }
                else
                {
                    SupportHelpers.showErrorMessage(code, getActivity(), getFragmentManager());
                    // A failed merchant reply ends the chain here, because no posts request
                    // follows it.
                    resetLoadState();
                }
            }
            else if (task.getMethod() == WSManager.WS_GET_FILTERED_POSTS)
            {
                // WS_GET_FILTERED_POSTS
                JsonParser parser = new JsonParser();
                JsonObject mObj = parser.parse(task.getResponse()).getAsJsonObject();
                int code = mObj.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                if (code == 0)
                {
                    JsonObject dataObj = mObj.get("data").getAsJsonObject();
                    // A has_more of 1 lets onBottomReached ask for the next page; any other value
                    // stops paging.
                    hasMore = dataObj.getAsJsonPrimitive("has_more").getAsInt() == 1;
                    final ArrayList<Object> feedList = new ArrayList<>();
                    SupportHelpers.parseFeedJson(feedList, dataObj.getAsJsonArray("entries"));
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // This runs before the runnable posted below, so the flag still tells
                            // the two cases apart. A page-1 reply rebuilds the list as header plus
                            // entries, while a later page is appended, e.g. 16 items plus 15 new
                            // ones gives 31.
                            if (!adapter.isLoadingMore())
                            {
                                items.clear();
                                items.add(AppSettings.currentMerchant);
                            }
                            items.addAll(feedList);
                            adapter.setLoadingMore(false);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                else
                {
                    SupportHelpers.showErrorMessage(code, getActivity(), getFragmentManager());
                }

                // Runs for both success and error codes and ends any refresh or paging state.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeRefresh.setEnabled(true);
                        swipeRefresh.setRefreshing(false);
                        requestPending = false;
                        adapter.setLoadingMore(false);
                    }
                });
            }
        }
        else if (task.getResponseCode() == 408)
        {
            // On a timeout or another HTTP error, requestPending, the swipe lock and the spinner
            // are reset so a later load can run.
            resetLoadState();
            // A 408 reply gets the no-internet message in red, and the host's loading indicator is
            // hidden if there is still a host.
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            if (mainInterface != null) mainInterface.hideLoading();
        }
        else
        {
            // Any other non-200 code gets the general network error message instead.
            resetLoadState();
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            if (mainInterface != null) mainInterface.hideLoading();
        }
    }

    /**
     * Same reset as the end of the posts reply, but it also redraws, because no list change will
     * trigger a redraw here.
     */
    private void resetLoadState()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefresh.setEnabled(true);
                swipeRefresh.setRefreshing(false);
                requestPending = false;
                adapter.setLoadingMore(false);
                adapter.notifyDataSetChanged();
            }
        });
    }

    // Events
    private View.OnClickListener editProfileClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (mainInterface != null)
            {
                mainInterface.goEditProfile();
            }
        }
    };

    private View.OnClickListener imageClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The adapter is expected to tag each image with its index into items as an Integer,
            // since the cast unboxes it directly.
            int index = (int) v.getTag();
            selectedItem = items.get(index);

            if (selectedItem instanceof FeedEntry)
            {
                // Prepare pin
                PinData pinData = null;
                // A pin is built only when the entry has a location, e.g. lat 0 and lon 12.5 still
                // gets a pin, while 0,0 counts as no location and passes null.
                if (((FeedEntry) selectedItem).lat != 0 || ((FeedEntry) selectedItem).lon != 0)
                {
                    pinData = new PinData();
                    pinData.lat = ((FeedEntry) selectedItem).lat;
                    pinData.lon = ((FeedEntry) selectedItem).lon;
                    pinData.image = ((FeedEntry) selectedItem).consumerPic;
                    pinData.title = ((FeedEntry) selectedItem).consumerName;
                }

                if (mainInterface != null)
                {
                    // The preview gets the image name, the optional pin and the entry itself.
                    mainInterface.openPreviewImage(((FeedEntry) selectedItem).imageName, pinData, ((FeedEntry) selectedItem));
                }
            }
            else if (selectedItem instanceof PromotionFeed)
            {
                // Prepare pin
                PinData pinData = null;
                // Promotions use the merchant's coordinates, picture and name for the pin under
                // the same 0,0 rule.
                if (((PromotionFeed) selectedItem).merchant_lat != 0 || ((PromotionFeed) selectedItem).merchant_lon != 0)
                {
                    pinData = new PinData();
                    pinData.lat = ((PromotionFeed) selectedItem).merchant_lat;
                    pinData.lon = ((PromotionFeed) selectedItem).merchant_lon;
                    pinData.image = ((PromotionFeed) selectedItem).merchant_image;
                    pinData.title = ((PromotionFeed) selectedItem).merchant_name;
                }

                if (mainInterface != null)
                {
                    mainInterface.openPreviewImage(((PromotionFeed) selectedItem).image, pinData, ((PromotionFeed) selectedItem));
                }
            }
        }
    };
}
