/*
 * Runs a four-tab screen of posts, merchants, consumers and promotions that the current consumer
 * has smiled at. Each tab has its own list, adapter, PagingInfo and swipe-refresh spinner.
 * Requests go out through WSManager with this fragment as the listener, and ServerEvent parses
 * each reply before posting list and spinner changes to handler. Click listeners store the tapped
 * row in shared selection fields, and later callbacks such as alert answers and tag-line picks act
 * on that selection. The first four requests go out in onActivityCreated, after onCreate has built
 * the paging objects and onCreateView has built the views and adapters that the reply handlers
 * use.
 */
package com.selribex.common.views.consumer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSManager.PagingInfo;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Comment;
import com.selribex.common.model.Consumer;
import com.selribex.common.model.FeedEntry;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.PinData;
import com.selribex.common.model.PromotionFeed;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.RecyclerConsumersGridAdapter;
import com.selribex.common.support.RecyclerFeedAdapter;
import com.selribex.common.support.RecyclerMerchantsGridAdapter;
import com.selribex.common.support.RecyclerPromotionsAdapter;
import com.selribex.common.support.SupportHelpers;
import com.selribex.common.views.CommentsFragment;
import com.selribex.common.views.CommentsListFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import mobile.sarproj.com.layout.SwipeLayout;

/**
 * One instance is the listener for web-service replies, bottom-of-list paging, yes/no alerts,
 * tag-line choices and the host's FragmentInterface notifications, so all four tabs' state lives
 * in this object.
 */
public class ConsumerSmileFragment extends Fragment implements WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener, MyAlert.MyAlertListener, CommentsFragment.CommentsInterface, FragmentInterface {

    // General
    private MainInterface mainListener;
    /**
     * Bound to the looper of the thread that constructs the fragment; most list and view updates
     * from ServerEvent and the click paths are posted here instead of running in place.
     */
    private Handler handler = new Handler();
    /**
     * Tied to the main looper and used for the debounced search in afterTextChanged, where
     * removeCallbacks drops a search that is still waiting in its queue.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // Action bar
    private TextView titleView;
    private ImageView magnifierButton;
    private ImageView deleteButton;
    private FrameLayout searchBar;
    private LinearLayoutManager postsLayoutManager;
    /**
     * The grid managers are kept so doScrollTop can read their first visible position;
     * GridLayoutManager extends LinearLayoutManager, so they fit the same local variable there.
     */
    private GridLayoutManager merchantsLayoutManager;
    private GridLayoutManager consumersLayoutManager;
    private LinearLayoutManager promosLayoutManager;
    private EditText searchField;

    // Tabs
    private TextView postsTab;
    private View postsIndicator;
    private TextView merchantsTab;
    private View merchantsIndicator;
    private TextView consumersTab;
    private View consumersIndicator;
    private TextView promosTab;
    private View promosIndicator;

    // Posts
    private FrameLayout postsPanel;
    private SwipeRefreshLayout postsRefresh;
    private MyRecyclerView postsRecycler;
    private RecyclerFeedAdapter feedAdapter;
    /**
     * Page number, page size, timestamp and query for posts requests. It is replaced with a fresh
     * page-1 object on refresh, on reload and after a delete. Its page is incremented in
     * onBottomReached and stepped back when that page's request fails.
     */
    private PagingInfo postsPaging;
    /**
     * The row a click handler last picked, usually a FeedEntry or PromotionFeed, or a Merchant
     * from merchantGpsClick. Alert answers and onCommentSelected act on it, so it must be set
     * before the alert or tag-line screen opens.
     */
    private Object selectedItem;
    /**
     * Set by the comment-author listeners from a "row:comment" tag; the answer to alert 4 reads it
     * to unfollow that comment's author.
     */
    private Comment selectedComment;
    /**
     * feedAdapter is built over this same list object, so replies change rows in place and then
     * notify the adapter.
     */
    private ArrayList<Object> feedItems = new ArrayList<>();
    /**
     * Copied from the reply's has_more flag, where 1 means true. onBottomReached asks for the next
     * page only while it is true, and it starts false, so no paging happens before the first
     * reply.
     */
    private boolean hasMorePosts = false;
    /**
     * Passed to the tag-line picker by commentClick; nothing in this class fills it in.
     */
    private BasicData tagData = new BasicData();
    /**
     * Shown when the posts list is empty after a successful reply and hidden otherwise.
     */
    private View emptyPostsPanel;

    // Merchants
    private FrameLayout merchantsPanel;
    private SwipeRefreshLayout merchantsRefresh;
    private MyRecyclerView merchantsRecycler;
    private RecyclerMerchantsGridAdapter merchantsAdapter;
    /**
     * Merchant pages hold 16 entries from onCreate, refresh and reload, against 15 for posts; with
     * two grid columns, 16 entries fill 8 full rows. The search runnable sets all four tabs to
     * page 1 of 20.
     */
    private PagingInfo merchantsPaging;
    /**
     * Set by the merchant grid's follow and like buttons. The answer to alert 2 tries it before
     * selectedItem, so toggleFollow nulls it before taking the row-based path.
     */
    private Merchant selectedMerchant;
    private ArrayList<Object> merchantItems = new ArrayList<>();
    private boolean hasMoreMerchants = false;
    private View emptyMerchantsPanel;

    // Consumers
    private FrameLayout consumersPanel;
    private SwipeRefreshLayout consumersRefresh;
    private MyRecyclerView consumersRecycler;
    private RecyclerConsumersGridAdapter consumersAdapter;
    private PagingInfo consumersPaging;
    /**
     * Set by the consumer grid's follow and like buttons. The answer to alert 1 tries it before
     * selectedItem, which is why toggleFollow nulls it first.
     */
    private Consumer selectedConsumer;
    private ArrayList<Object> consumerItems = new ArrayList<>();
    private boolean hasMoreConsumers = false;
    private View emptyConsumersPanel;

    // Offers
    private FrameLayout promosPanel;
    private SwipeRefreshLayout promosRefresh;
    private MyRecyclerView promosRecycler;
    private RecyclerPromotionsAdapter promosAdapter;
    private PagingInfo promosPaging;
    /**
     * The layout manager installed on promosRecycler, which doScrollTop reads for tab 4.
     */
    private LinearLayoutManager promosLayout;
    private ArrayList<Object> promoItems = new ArrayList<>();
    private boolean hasMorePromos = false;
    private View emptyPromosPanel;

    // Selected tab
    private int activeTab = 1;

    // Search mechanics
    private Runnable searchRunnable = new Runnable() {
        // Restarts all four lists at page 1 with the current search text, so one search refreshes
        // every tab and not only the visible one.
        @Override
        public void run() {
            // setValues sets page 1, size 20, a new timestamp and the query on the existing
            // PagingInfo objects, so the page counters are reset in place rather than replaced.
            postsPaging.setValues(1, 20, System.currentTimeMillis(), searchField.getText().toString());
            merchantsPaging.setValues(1, 20, System.currentTimeMillis(), searchField.getText().toString());
            consumersPaging.setValues(1, 20, System.currentTimeMillis(), searchField.getText().toString());
            promosPaging.setValues(1, 20, System.currentTimeMillis(), searchField.getText().toString());
            // The spinners start before the requests go out and stay on until ServerEvent clears
            // each tab's spinner on its reply.
            postsRefresh.setRefreshing(true);
            merchantsRefresh.setRefreshing(true);
            consumersRefresh.setRefreshing(true);
            promosRefresh.setRefreshing(true);
            // Each tab's reply comes back on its own through ServerEvent and is told apart by its
            // WS_GET_CONSUMER_SMILE_* method.
            WSManager.doGetConsumerSmiledPosts(ConsumerSmileFragment.this, postsPaging, AppSettings.myLocation);
            WSManager.doGetConsumerSmiledMerchants(ConsumerSmileFragment.this, merchantsPaging, AppSettings.myLocation);
            WSManager.doGetConsumerSmiledConsumers(ConsumerSmileFragment.this, consumersPaging, AppSettings.myLocation);
            WSManager.doGetConsumerSmiledPromotions(ConsumerSmileFragment.this, promosPaging, AppSettings.myLocation);
        }
    };

    /**
     * The public no-argument constructor lets the framework recreate the fragment; a recreated
     * instance has no mainListener, because only newInstance sets it.
     */
    public ConsumerSmileFragment() {
    }

    /**
     * Stores the host callback that navigation, loading overlays and follow or smile notifications
     * go through. onDetach clears it, and the code that uses it checks for null first.
     */
    public static ConsumerSmileFragment newInstance(MainInterface mainListener) {
        ConsumerSmileFragment fragment = new ConsumerSmileFragment();
        fragment.mainListener = mainListener;
        return fragment;
    }

    /**
     * Runs once for each button press on an alert this fragment opened. The target is whichever
     * selection field the click that opened the alert had set.
     */
    @Override
    public void MyAlertOnButtonClick(int alertId, int button) {
        // Only the yes button acts; the alert id picks the pending action, matching the ids passed
        // to showAlertYesNo (1 consumer unfollow, 2 merchant unfollow, 3 flag, 4 comment-author
        // unfollow, 6 delete or ignore).
        if (alertId == 1 && button == MyAlert.BUTTON_YES) {
            // Alert 1 comes either from the consumer grid, where selectedConsumer is set, or from
            // a feed row's follow button through toggleFollow, which nulls selectedConsumer so the
            // FeedEntry branch runs.
            if (selectedConsumer != null) {
                // The local flag flips at once, before the server answers. The host notification,
                // with state 0 and type 1 for a consumer, lets other screens update the same
                // consumer.
                selectedConsumer.isConnected = false;
                WSManager.doUnfollowConsumer(this, selectedConsumer.id);
                consumersAdapter.notifyDataSetChanged();
                if (mainListener != null)
                    mainListener.onFollowUpdateNotify(selectedConsumer.id, 0, 1);
            }
            else if (selectedItem != null) {
                if (selectedItem instanceof FeedEntry) {
                    ((FeedEntry)selectedItem).consumerFollowing = 0;
                    WSManager.doUnfollowConsumer(this, ((FeedEntry)selectedItem).idConsumer);
                    if (mainListener != null)
                        mainListener.onFollowUpdateNotify(((FeedEntry)selectedItem).idConsumer, 0, 1);
                }
            }
        }
        else if (alertId == 2 && button == MyAlert.BUTTON_YES) {
            // Merchants have the same two sources: the merchant grid sets selectedMerchant, while
            // a promotion row's follow button arrives with it null. Type 2 in the host
            // notification marks a merchant.
            if (selectedMerchant != null) {
                selectedMerchant.isFollow = false;
                WSManager.doUnfollowMerchant(this, selectedMerchant.id);
                merchantsAdapter.notifyDataSetChanged();
                if (mainListener != null)
                    mainListener.onFollowUpdateNotify(selectedMerchant.id, 0, 2);
            }
            else if (selectedItem != null) {
                if (selectedItem instanceof PromotionFeed) {
                    ((PromotionFeed)selectedItem).merchantFollowing = 0;
                    WSManager.doUnfollowMerchant(this, ((PromotionFeed)selectedItem).idMerchant);
                    if (mainListener != null)
                        mainListener.onFollowUpdateNotify(((PromotionFeed)selectedItem).idMerchant, 0, 2);
                }
            }
        }
        else if (alertId == 4 && button == MyAlert.BUTTON_YES) {
            // selectedComment is read without a null check; commentFollowClick sets it just before
            // it opens alert 4.
            selectedComment.connected = false;
            WSManager.doUnfollowConsumer(this, selectedComment.idUser);
            feedAdapter.notifyDataSetChanged();
            if (mainListener != null)
                mainListener.onFollowUpdateNotify(selectedComment.idUser, 0, 1);
        }
        else if (alertId == 3 && button == MyAlert.BUTTON_YES) {
            // A FeedEntry is flagged as a post and a PromotionFeed as a promotion share; any other
            // selection does nothing.
            if (selectedItem instanceof FeedEntry)
                WSManager.doFlagPost(this, ((FeedEntry)selectedItem).id);
            else if (selectedItem instanceof PromotionFeed)
                WSManager.doFlagPromoShare(this, ((PromotionFeed)selectedItem).id);
        }
        else if (alertId == 6 && button == MyAlert.BUTTON_YES) {
            if (selectedItem instanceof FeedEntry) {
                // One alert id deletes the consumer's own post or ignores someone else's, matching
                // the two messages chosen in deletePostClick. A successful reply makes ServerEvent
                // reload the posts list.
                if (((FeedEntry)selectedItem).idConsumer.equals(AppSettings.currentConsumer.id))
                    WSManager.doDeletePost(this, ((FeedEntry)selectedItem).id);
                else
                    WSManager.doIgnorePost(this, ((FeedEntry)selectedItem).id);
            }
        }
        // Every answer clears these selections, including No or a different alert id, so the next
        // alert starts from a new pick.
        selectedMerchant = null;
        selectedConsumer = null;
        selectedItem = null;
    }

    /**
     * Handles every request this fragment sends. JSON is parsed on the calling thread, and only
     * list and view changes are posted to handler. For each list method, the success runnable is
     * posted before the spinner reset, so the two run in that order on the handler's looper.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void ServerEvent(final WSTask.QueueEntry queueEntry) {
        // Returns at once when the fragment is no longer attached, since the error path needs
        // getResources, getFragmentManager and the activity.
        if (!isAdded())
            return;
        // Any non-200 response shows one alert and stops here; a failed list request has its
        // spinner and loading state reset and an advanced page number stepped back.
        if (queueEntry.getResponseCode() != 200) {
            // A client-timeout code is reported as no internet; every other non-200 code gets the
            // general network error message.
            if (queueEntry.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            else
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            if (mainListener != null)
                mainListener.hideLoading();
            // Only the runnable picks the tab by request method; the alert and hideLoading above
            // run for every failure, including share or follow requests.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (queueEntry.getMethod() == WSManager.WS_GET_CONSUMER_SMILE_POSTS) {
                        // Only a load-more request advanced the page counter in onBottomReached,
                        // so only then is it stepped back. For example, a failed request for page
                        // 3 leaves page at 2, and the next bottom reach asks for page 3 again.
                        if (feedAdapter.isLoadingMore())
                            postsPaging.page--;
                        // Turns pull-to-refresh back on, since onBottomReached turned it off while
                        // a page was loading.
                        postsRefresh.setEnabled(true);
                        postsRefresh.setRefreshing(false);
                        feedAdapter.setLoadingMore(false);
                        feedAdapter.notifyDataSetChanged();
                    }
                    else if (queueEntry.getMethod() == WSManager.WS_GET_CONSUMER_SMILE_MERCHANTS) {
                        if (merchantsAdapter.isLoadingMore())
                            merchantsPaging.page--;
                        merchantsRefresh.setEnabled(true);
                        merchantsRefresh.setRefreshing(false);
                        merchantsAdapter.setLoadingMore(false);
                        merchantsAdapter.notifyDataSetChanged();
                    }
                    else if (queueEntry.getMethod() == WSManager.WS_GET_CONSUMER_SMILE_CONSUMERS) {
                        if (consumersAdapter.isLoadingMore())
                            consumersPaging.page--;
                        consumersRefresh.setEnabled(true);
                        consumersRefresh.setRefreshing(false);
                        consumersAdapter.setLoadingMore(false);
                        consumersAdapter.notifyDataSetChanged();
                    }
                    else if (queueEntry.getMethod() == WSManager.WS_GET_CONSUMER_SMILE_PROMOTIONS) {
                        if (promosAdapter.isLoadingMore())
                            promosPaging.page--;
                        promosRefresh.setEnabled(true);
                        promosRefresh.setRefreshing(false);
                        promosAdapter.setLoadingMore(false);
                        promosAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        else if (queueEntry.getMethod() == WSManager.WS_SHARE_POST || queueEntry.getMethod() == WSManager.WS_SHARE_OFFER) {
            // A share reply only hides the loading overlay that sharePost showed; the response
            // body is not read.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mainListener != null)
                        mainListener.hideLoading();
                }
            });
        }
        else if (queueEntry.getMethod() == WSManager.WS_GET_CONSUMER_SMILE_MERCHANTS) {
            // The reply is an object with err.code, where 0 means success, and on success
            // data.has_more and data.entries.
            final JsonObject jRoot = new JsonParser().parse(queueEntry.getResponse()).getAsJsonObject();
            if (jRoot.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt() == 0) {
                JsonObject jData = jRoot.get("data").getAsJsonObject();
                // has_more equal to 1 allows onBottomReached to request another page.
                hasMoreMerchants = (jData.getAsJsonPrimitive("has_more").getAsInt() == 1);
                final ArrayList<Object> merchants = new ArrayList<>();
                SupportHelpers.parseMerchants(merchants, jData.getAsJsonArray("entries"));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A load-more reply appends, and any other reply (first load, refresh or
                        // search) replaces the list. The adapter's loading flag is still set here,
                        // because the reset runnable is posted after this one.
                        if (!merchantsAdapter.isLoadingMore())
                            merchantItems.clear();
                        merchantItems.addAll(merchants);
                        feedAdapter.notifyDataSetChanged();
                        if (merchantItems.size() == 0)
                            emptyMerchantsPanel.setVisibility(View.VISIBLE);
                        else
                            emptyMerchantsPanel.setVisibility(View.GONE);
                    }
                });
            }
            // Posted whether or not err.code was 0, so a server-side error still stops the spinner
            // and ends the loading-more state.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    merchantsRefresh.setEnabled(true);
                    merchantsRefresh.setRefreshing(false);
                    merchantsAdapter.setLoadingMore(false);
                    merchantsAdapter.notifyDataSetChanged();
                }
            });
        }
        else if (queueEntry.getMethod() == WSManager.WS_DELETE_POST || queueEntry.getMethod() == WSManager.WS_IGNORE_POST) {
            JsonObject jRoot = new JsonParser().parse(queueEntry.getResponse()).getAsJsonObject();
            if (jRoot.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt() == 0) {
                // After a successful delete or ignore the posts list is fetched again from page 1,
                // keeping the current search text.
                postsPaging = new PagingInfo(1, 15, System.currentTimeMillis());
                postsPaging.query = searchField.getText().toString();
                // The new request goes out straight from the reply callback; only the spinner
                // start is posted to handler.
                WSManager.doGetConsumerSmiledPosts(this, postsPaging, AppSettings.myLocation);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        postsRefresh.setRefreshing(true);
                    }
                });
            }
        }
        else if (queueEntry.getMethod() == WSManager.WS_GET_CONSUMER_SMILE_CONSUMERS) {
            // Has the same shape as the merchants reply; the parsed rows go into consumerItems.
            JsonObject jRoot = new JsonParser().parse(queueEntry.getResponse()).getAsJsonObject();
            if (jRoot.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt() == 0) {
                JsonObject jData = jRoot.get("data").getAsJsonObject();
                hasMoreConsumers = (jData.getAsJsonPrimitive("has_more").getAsInt() == 1);
                final ArrayList<Object> consumers = new ArrayList<>();
                SupportHelpers.parseConsumersJson(consumers, jData.getAsJsonArray("entries"));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!consumersAdapter.isLoadingMore())
                            consumerItems.clear();
                        consumerItems.addAll(consumers);
                        // The loading flag is cleared here only after the clear-or-append decision
                        // above has read it.
                        consumersAdapter.setLoadingMore(false);
                        consumersAdapter.notifyDataSetChanged();
                        if (consumerItems.size() == 0)
                            emptyConsumersPanel.setVisibility(View.VISIBLE);
                        else
                            emptyConsumersPanel.setVisibility(View.GONE);
                    }
                });
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    consumersRefresh.setEnabled(true);
                    consumersRefresh.setRefreshing(false);
                    consumersAdapter.setLoadingMore(false);
                    consumersAdapter.notifyDataSetChanged();
                }
            });
        }
        else if (queueEntry.getMethod() == WSManager.WS_GET_CONSUMER_SMILE_POSTS) {
            JsonObject jRoot = new JsonParser().parse(queueEntry.getResponse()).getAsJsonObject();
            if (jRoot.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt() == 0) {
                JsonObject jData = jRoot.get("data").getAsJsonObject();
                hasMorePosts = (jData.getAsJsonPrimitive("has_more").getAsInt() == 1);
                final ArrayList<Object> posts = new ArrayList<>();
                // Entries are parsed into a local list first; feedItems, which the adapter reads,
                // is changed only inside the posted runnable.
                SupportHelpers.parseFeedJson(posts, jData.getAsJsonArray("entries"));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Appends when a next page was loading and replaces the list otherwise;
                        // see the merchants branch for the order this relies on.
                        if (!feedAdapter.isLoadingMore())
                            feedItems.clear();
                        feedItems.addAll(posts);
                        feedAdapter.setLoadingMore(false);
                        feedAdapter.notifyDataSetChanged();
                        // The empty panel is decided on the merged list, so an empty extra page
                        // after earlier rows keeps the panel hidden.
                        if (feedItems.size() == 0)
                            emptyPostsPanel.setVisibility(View.VISIBLE);
                        else
                            emptyPostsPanel.setVisibility(View.GONE);
                    }
                });
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    postsRefresh.setEnabled(true);
                    postsRefresh.setRefreshing(false);
                    feedAdapter.setLoadingMore(false);
                    feedAdapter.notifyDataSetChanged();
                }
            });
        }
        else if (queueEntry.getMethod() == WSManager.WS_GET_CONSUMER_SMILE_PROMOTIONS) {
            JsonObject jRoot = new JsonParser().parse(queueEntry.getResponse()).getAsJsonObject();
            if (jRoot.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt() == 0) {
                JsonObject jData = jRoot.get("data").getAsJsonObject();
                hasMorePromos = (jData.getAsJsonPrimitive("has_more").getAsInt() == 1);
                final ArrayList<Object> promos = new ArrayList<>();
                // Promotion entries go through the same feed parser as posts and are merged into
                // promoItems by the same append-or-replace rule.
                SupportHelpers.parseFeedJson(promos, jData.getAsJsonArray("entries"));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!promosAdapter.isLoadingMore())
                            promoItems.clear();
                        promoItems.addAll(promos);
                        promosAdapter.setLoadingMore(false);
                        promosAdapter.notifyDataSetChanged();
                        if (promoItems.size() == 0)
                            emptyPromosPanel.setVisibility(View.VISIBLE);
                        else
                            emptyPromosPanel.setVisibility(View.GONE);
                    }
                });
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    promosRefresh.setEnabled(true);
                    promosRefresh.setRefreshing(false);
                    promosAdapter.setLoadingMore(false);
                    promosAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns true only when it starts a smooth scroll to the top of the active tab's list. It
     * returns false when no tab 1 to 4 is active or that list's first row is already the first
     * visible one.
     */
    @Override
    public boolean doScrollTop() {
        LinearLayoutManager llm = null;
        RecyclerView recycler = null;
        if (activeTab == 1) {
            llm = postsLayoutManager;
            recycler = postsRecycler;
        }
        else if (activeTab == 2) {
            llm = merchantsLayoutManager;
            recycler = merchantsRecycler;
        }
        else if (activeTab == 3) {
            llm = consumersLayoutManager;
            recycler = consumersRecycler;
        }
        else if (activeTab == 4) {
            llm = promosLayout;
            recycler = promosRecycler;
        }
        if (llm == null || recycler == null)
            return false;
        // A second call made while the list is already at the top reports false instead of
        // scrolling again.
        if (llm.findFirstVisibleItemPosition() == 0)
            return false;
        else {
            recycler.smoothScrollToPosition(0);
            return true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each request uses the page-1 PagingInfo built in onCreate; the spinners for these
        // requests are started by the runnable that onCreateView posted.
        WSManager.doGetConsumerSmiledPosts(this, postsPaging, AppSettings.myLocation);
        WSManager.doGetConsumerSmiledMerchants(this, merchantsPaging, AppSettings.myLocation);
        WSManager.doGetConsumerSmiledConsumers(this, consumersPaging, AppSettings.myLocation);
        WSManager.doGetConsumerSmiledPromotions(this, promosPaging, AppSettings.myLocation);
    }

    /**
     * One callback serves all four lists, and the recycler instance picks the tab. A page is
     * requested only when no refresh or load-more is running for that list and the last reply set
     * has_more, so two requests for the same list do not overlap.
     */
    @Override
    public void onBottomReached(RecyclerView recyclerView) {
        if (recyclerView == postsRecycler) {
            if (!postsRefresh.isRefreshing() && !feedAdapter.isLoadingMore() && hasMorePosts) {
                // The page is advanced before the request is sent, and ServerEvent steps it back
                // if the request fails; after the first 15 posts, page goes from 1 to 2.
                postsPaging.page++;
                WSManager.doGetConsumerSmiledPosts(ConsumerSmileFragment.this, postsPaging, AppSettings.myLocation);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Pull-to-refresh is disabled while a page loads, so a refresh cannot
                        // reset paging during an append; ServerEvent turns it back on.
                        postsRefresh.setEnabled(false);
                        postsRefresh.setRefreshing(true);
                        // setLoadingMore(true) tells ServerEvent to append instead of replace, and
                        // the refresh listener checks it before starting over.
                        feedAdapter.setLoadingMore(true);
                        feedAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
        else if (recyclerView == merchantsRecycler) {
            if (!merchantsRefresh.isRefreshing() && !merchantsAdapter.isLoadingMore() && hasMoreMerchants) {
                merchantsPaging.page++;
                WSManager.doGetConsumerSmiledMerchants(ConsumerSmileFragment.this, merchantsPaging, AppSettings.myLocation);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        merchantsRefresh.setEnabled(false);
                        merchantsRefresh.setRefreshing(true);
                        merchantsAdapter.setLoadingMore(true);
                        merchantsAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
        else if (recyclerView == consumersRecycler) {
            if (!consumersRefresh.isRefreshing() && !consumersAdapter.isLoadingMore() && hasMoreConsumers) {
                consumersPaging.page++;
                WSManager.doGetConsumerSmiledConsumers(ConsumerSmileFragment.this, consumersPaging, AppSettings.myLocation);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        consumersRefresh.setEnabled(false);
                        consumersRefresh.setRefreshing(true);
                        consumersAdapter.setLoadingMore(true);
                        consumersAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
        else if (recyclerView == promosRecycler) {
            if (!promosRefresh.isRefreshing() && !promosAdapter.isLoadingMore() && hasMorePromos) {
                promosPaging.page++;
                WSManager.doGetConsumerSmiledPromotions(ConsumerSmileFragment.this, promosPaging, AppSettings.myLocation);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        promosRefresh.setEnabled(false);
                        promosRefresh.setRefreshing(true);
                        promosAdapter.setLoadingMore(true);
                        promosAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Called by the tag-line picker that commentClick opens. The host is asked to go back first.
     * For a chosen tag line, the comment is sent and also mirrored on selectedItem, so the row
     * changes before any reload.
     */
    @Override
    public void onCommentSelected(boolean isTagLine, BasicData tagLine) {
        if (mainListener != null)
            mainListener.onFragmentBack();
        // When isTagLine is false, nothing is sent, but selectedItem is still cleared at the end.
        if (isTagLine) {
            // The class of selectedItem picks the endpoint: a FeedEntry gets a post comment, and
            // anything else is cast to PromotionFeed and gets a promotion comment.
            if (selectedItem instanceof FeedEntry) {
                WSManager.doCommentSchnappTag(this, ((FeedEntry)selectedItem).id, tagLine.id);
                ((FeedEntry)selectedItem).myComment = 1;
                ((FeedEntry)selectedItem).comments++;
                // The local comment copies the current consumer's id, names and picture and is
                // inserted at index 0, so it comes first in the row's list; myComment and the
                // comment count are raised to match.
                Comment cmt = new Comment();
                cmt.idUser = AppSettings.currentConsumer.id;
                cmt.userName = AppSettings.currentConsumer.userName;
                cmt.fullName = AppSettings.currentConsumer.fullName;
                cmt.pic = AppSettings.currentConsumer.pic;
                cmt.tagLine = tagLine.name;
                cmt.connected = true;
                ((FeedEntry)selectedItem).commentsList.add(0, cmt);
            }
            else {
                WSManager.doCommentPromo(this, ((PromotionFeed)selectedItem).id, tagLine.id);
                ((PromotionFeed)selectedItem).myComment = 1;
                ((PromotionFeed)selectedItem).comments++;
                Comment cmt = new Comment();
                cmt.idUser = AppSettings.currentConsumer.id;
                cmt.userName = AppSettings.currentConsumer.userName;
                cmt.fullName = AppSettings.currentConsumer.fullName;
                cmt.pic = AppSettings.currentConsumer.pic;
                cmt.tagLine = tagLine.name;
                cmt.connected = true;
                ((PromotionFeed)selectedItem).commentsList.add(0, cmt);
            }
            // Both adapters are notified because the commented row can belong to either list.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    feedAdapter.notifyDataSetChanged();
                    promosAdapter.notifyDataSetChanged();
                }
            });
        }
        // The selection is cleared whichever branch ran, so a later pick cannot reuse this row.
        selectedItem = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each paging object starts at page 1 with the current time as its timestamp; posts and
        // promotions use 15 per page, merchants and consumers 16.
        postsPaging = new PagingInfo(1, 15, System.currentTimeMillis());
        merchantsPaging = new PagingInfo(1, 16, System.currentTimeMillis());
        promosPaging = new PagingInfo(1, 15, System.currentTimeMillis());
        consumersPaging = new PagingInfo(1, 16, System.currentTimeMillis());
    }

    /**
     * Inflates the layout by name through AppUtils. It sizes bars, icons, text and empty-state
     * images from AppSettings values and wires each tab's refresh listener, adapter, click
     * handlers and layout manager. Only the posts tab is left visible and selected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppUtils.getIDLayout("fragment_consumer_smile", getActivity()), container, false);

        // The top bar takes the configured height and sits below the status bar by a top margin of
        // the status bar's height.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("topBar", getActivity())).getLayoutParams();
        layoutParams.height = AppSettings.topBarHeight;
        layoutParams.topMargin = AppSettings.statusBarHeight;
        titleView = (TextView)view.findViewById(AppUtils.getID("txtTitle", getActivity()));
        titleView.setTypeface(AppSettings.fontLight);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45.0f);

        magnifierButton = (ImageView)view.findViewById(AppUtils.getID("btMagnifier", getActivity()));
        FrameLayout.LayoutParams layoutParamsFL = (FrameLayout.LayoutParams)magnifierButton.getLayoutParams();
        // The magnifier is 60% of the bar height, the clear icon 50% and the search bar 90%; a 100
        // px bar gives 60, 50 and 90 px.
        layoutParamsFL.width = (int)(0.6*AppSettings.topBarHeight);
        layoutParamsFL.height = (int)(0.6*AppSettings.topBarHeight);
        magnifierButton.setOnClickListener(searchOpenClick);

        deleteButton = (ImageView)view.findViewById(AppUtils.getID("btDelete", getActivity()));
        layoutParamsFL = (FrameLayout.LayoutParams)deleteButton.getLayoutParams();
        layoutParamsFL.width = (int)(0.5f*AppSettings.topBarHeight);
        layoutParamsFL.height = (int)(0.5f*AppSettings.topBarHeight);
        deleteButton.setOnClickListener(searchClearClick);

        searchBar = (FrameLayout)view.findViewById(AppUtils.getID("barSearch", getActivity()));
        layoutParamsFL = (FrameLayout.LayoutParams)searchBar.getLayoutParams();
        layoutParamsFL.height = (int)((float)AppSettings.topBarHeight*0.9);

        postsPanel = (FrameLayout)view.findViewById(AppUtils.getID("panelPosts", getActivity()));
        postsRefresh = (SwipeRefreshLayout)view.findViewById(AppUtils.getID("swipePosts", getActivity()));
        postsRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        // A pull refresh restarts posts from page 1 with the current search text. It is skipped
        // while a next page is loading, because that reply would otherwise append to the list
        // being reset.
        postsRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!feedAdapter.isLoadingMore()) {
                    postsRefresh.setRefreshing(true);
                    // A new PagingInfo replaces the old one, which drops the advanced page number;
                    // the query is copied from the search box.
                    postsPaging = new PagingInfo(1, 15, System.currentTimeMillis());
                    postsPaging.query = searchField.getText().toString();
                    WSManager.doGetConsumerSmiledPosts(ConsumerSmileFragment.this, postsPaging, AppSettings.myLocation);
                }
            }
        });
        postsRecycler = (MyRecyclerView)view.findViewById(AppUtils.getID("recyclerPosts", getActivity()));
        // The divider drawable is looked up by name and added only to the two single-column lists,
        // posts and promotions.
        MyDividerItemDecoration mdid = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null));
        postsRecycler.addItemDecoration(mdid);

        merchantsPanel = (FrameLayout)view.findViewById(AppUtils.getID("panelMerchants", getActivity()));
        merchantsRefresh = (SwipeRefreshLayout)view.findViewById(AppUtils.getID("swipeMerchants", getActivity()));
        merchantsRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        merchantsRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!merchantsAdapter.isLoadingMore()) {
                    merchantsRefresh.setRefreshing(true);
                    merchantsPaging = new PagingInfo(1, 16, System.currentTimeMillis());
                    merchantsPaging.query = searchField.getText().toString();
                    WSManager.doGetConsumerSmiledMerchants(ConsumerSmileFragment.this, merchantsPaging, AppSettings.myLocation);
                }
            }
        });
        merchantsRecycler = (MyRecyclerView)view.findViewById(AppUtils.getID("recyclerMerchants", getActivity()));

        consumersPanel = (FrameLayout)view.findViewById(AppUtils.getID("panelConsumers", getActivity()));
        consumersRefresh = (SwipeRefreshLayout)view.findViewById(AppUtils.getID("swipeConsumers", getActivity()));
        consumersRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        consumersRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!consumersAdapter.isLoadingMore()) {
                    consumersRefresh.setRefreshing(true);
                    consumersPaging = new PagingInfo(1, 16, System.currentTimeMillis());
                    consumersPaging.query = searchField.getText().toString();
                    WSManager.doGetConsumerSmiledConsumers(ConsumerSmileFragment.this, consumersPaging, AppSettings.myLocation);
                }
            }
        });
        consumersRecycler = (MyRecyclerView)view.findViewById(AppUtils.getID("recyclerConsumers", getActivity()));

        promosPanel = (FrameLayout)view.findViewById(AppUtils.getID("panelPromos", getActivity()));
        promosRefresh = (SwipeRefreshLayout)view.findViewById(AppUtils.getID("swipePromos", getActivity()));
        promosRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        promosRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!promosAdapter.isLoadingMore()) {
                    promosRefresh.setRefreshing(true);
                    promosPaging = new PagingInfo(1, 15, System.currentTimeMillis());
                    promosPaging.query = searchField.getText().toString();
                    WSManager.doGetConsumerSmiledPromotions(ConsumerSmileFragment.this, promosPaging, AppSettings.myLocation);
                }
            }
        });
        promosRecycler = (MyRecyclerView)view.findViewById(AppUtils.getID("recyclerPromos", getActivity()));
        mdid = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null));
        promosRecycler.addItemDecoration(mdid);

        // The tab strip height scales from 130 units; an appScale of 0.5 gives 65 px.
        layoutParams = (LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("viewType", getActivity())).getLayoutParams();
        layoutParams.height = (int)(AppSettings.appScale*130.0f);
        postsTab = (TextView)view.findViewById(AppUtils.getID("tabPosts", getActivity()));
        postsTab.setTypeface(AppSettings.fontSemiBold);
        postsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45.0f);
        // Posts starts selected, matching the initial activeTab of 1. Each tab listener only sets
        // activeTab and posts applyTabRunnable, which redraws all four tabs.
        postsTab.setSelected(true);
        postsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeTab = 1;
                handler.post(applyTabRunnable);
            }
        });

        // The feed adapter gets the row click handlers, and each handler reads a row position from
        // the tapped view's tag.
        feedAdapter = new RecyclerFeedAdapter(getActivity(), feedItems);
        feedAdapter.setSmileTopClick(smileTopClick);
        feedAdapter.setSmileClick(smileClick);
        feedAdapter.setSeeAllClick(seeAllClick);
        feedAdapter.setCommentClick(commentClick);
        feedAdapter.setUserClick(userClick);
        feedAdapter.setUserOriginalClick(userOriginalClick);
        feedAdapter.setShareClick(shareClick);
        feedAdapter.setFollowClick(followClick);
        feedAdapter.setImageClick(imageClick);
        feedAdapter.setGpsClick(postGpsClick);
        feedAdapter.setFlagClick(flagClick);
        feedAdapter.setUserCommentClick(commentUserClick);
        feedAdapter.setUserCommentFollowClick(commentFollowClick);
        feedAdapter.setBrandClick(brandClick);
        feedAdapter.setDeleteClick(deletePostClick);
        feedAdapter.setTopAction(RecyclerFeedAdapter.TOP_ACTION_SMILE);
        postsRecycler.setAdapter(feedAdapter);
        // This fragment is the bottom-reached listener for all four recyclers, and onBottomReached
        // tells them apart by instance.
        postsRecycler.setOnBottomReachedListener(this);
        postsLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        postsRecycler.setLayoutManager(postsLayoutManager);

        postsIndicator = view.findViewById(AppUtils.getID("selPosts", getActivity()));
        postsIndicator.setVisibility(View.VISIBLE);
        merchantsIndicator = view.findViewById(AppUtils.getID("selMerchants", getActivity()));
        consumersIndicator = view.findViewById(AppUtils.getID("selConsumers", getActivity()));
        promosIndicator = view.findViewById(AppUtils.getID("selPromos", getActivity()));

        merchantsTab = (TextView)view.findViewById(AppUtils.getID("tabMerchants", getActivity()));
        merchantsTab.setTypeface(AppSettings.fontSemiBold);
        merchantsTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45.0f);
        merchantsTab.setSelected(false);
        merchantsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeTab = 2;
                handler.post(applyTabRunnable);
            }
        });
        merchantsAdapter = new RecyclerMerchantsGridAdapter(getActivity(), merchantItems);
        merchantsAdapter.setUserClick(merchantUserClick);
        merchantsAdapter.setFollowClick(merchantFollowClick);
        merchantsAdapter.setGpsClick(merchantGpsClick);
        merchantsAdapter.setLikeClick(merchantLikeClick);
        merchantsRecycler.setAdapter(merchantsAdapter);
        merchantsRecycler.setOnBottomReachedListener(this);
        // Merchants and consumers are shown as two-column grids.
        merchantsLayoutManager = new GridLayoutManager(getActivity(), 2);
        merchantsRecycler.setLayoutManager(merchantsLayoutManager);

        consumersTab = (TextView)view.findViewById(AppUtils.getID("tabConsumers", getActivity()));
        consumersTab.setTypeface(AppSettings.fontSemiBold);
        consumersTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45.0f);
        consumersTab.setSelected(false);
        consumersTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeTab = 3;
                handler.post(applyTabRunnable);
            }
        });
        consumersAdapter = new RecyclerConsumersGridAdapter(getActivity(), consumerItems);
        consumersAdapter.setUserClick(consumerUserClick);
        consumersAdapter.setFollowClick(consumerFollowClick);
        consumersAdapter.setLikeClick(consumerLikeClick);
        consumersRecycler.setAdapter(consumersAdapter);
        consumersRecycler.setOnBottomReachedListener(this);
        consumersLayoutManager = new GridLayoutManager(getActivity(), 2);
        consumersRecycler.setLayoutManager(consumersLayoutManager);

        promosTab = (TextView)view.findViewById(AppUtils.getID("tabPromos", getActivity()));
        promosTab.setTypeface(AppSettings.fontSemiBold);
        promosTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45.0f);
        promosTab.setSelected(false);
        promosTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activeTab = 4;
                handler.post(applyTabRunnable);
            }
        });
        // Promotions get only user, like and GPS click handlers.
        promosAdapter = new RecyclerPromotionsAdapter(getActivity(), promoItems);
        promosAdapter.setUserClick(promoUserClick);
        promosAdapter.setLikeClick(promoLikeClick);
        promosAdapter.setGpsClick(promoGpsClick);
        promosRecycler.setAdapter(promosAdapter);
        promosRecycler.setOnBottomReachedListener(this);
        promosLayout = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        promosRecycler.setLayoutManager(promosLayout);

        emptyPostsPanel = view.findViewById(AppUtils.getID("panelEmptyPosts", getActivity()));
        emptyMerchantsPanel = view.findViewById(AppUtils.getID("panelEmptyMerchants", getActivity()));
        emptyConsumersPanel = view.findViewById(AppUtils.getID("panelEmptyConsumers", getActivity()));
        emptyPromosPanel = view.findViewById(AppUtils.getID("panelEmptyPromos", getActivity()));

        // The empty-state images are square at 343 scaled units; an appScale of 1.0 gives 343 by
        // 343 px.
        layoutParams = (LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("emptyPostsImage", getActivity())).getLayoutParams();
        layoutParams.width = (int)(343.0f*AppSettings.appScale);
        layoutParams.height = (int)(343.0f*AppSettings.appScale);
        TextView txtLine = (TextView)view.findViewById(AppUtils.getID("emptyPostsLine", getActivity()));
        txtLine.setTypeface(AppSettings.fontSemiBold);
        txtLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45.0f);

        layoutParams = (LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("emptyMerchantsImage", getActivity())).getLayoutParams();
        layoutParams.width = (int)(343.0f*AppSettings.appScale);
        layoutParams.height = (int)(343.0f*AppSettings.appScale);
        txtLine = (TextView)view.findViewById(AppUtils.getID("emptyMerchantsLine", getActivity()));
        txtLine.setTypeface(AppSettings.fontSemiBold);
        txtLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45.0f);

        layoutParams = (LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("emptyConsumersImage", getActivity())).getLayoutParams();
        layoutParams.width = (int)(343.0f*AppSettings.appScale);
        layoutParams.height = (int)(343.0f*AppSettings.appScale);
        txtLine = (TextView)view.findViewById(AppUtils.getID("emptyConsumersLine", getActivity()));
        txtLine.setTypeface(AppSettings.fontSemiBold);
        txtLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45.0f);

        layoutParams = (LinearLayout.LayoutParams)view.findViewById(AppUtils.getID("emptyPromosImage", getActivity())).getLayoutParams();
        layoutParams.width = (int)(343.0f*AppSettings.appScale);
        layoutParams.height = (int)(343.0f*AppSettings.appScale);
        txtLine = (TextView)view.findViewById(AppUtils.getID("emptyPromosLine", getActivity()));
        txtLine.setTypeface(AppSettings.fontSemiBold);
        txtLine.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45.0f);

        // Starts all four spinners through handler, so they show for the first requests sent in
        // onActivityCreated.
        handler.post(new Runnable() {
            @Override
            public void run() {
                postsRefresh.setRefreshing(true);
                merchantsRefresh.setRefreshing(true);
                consumersRefresh.setRefreshing(true);
                promosRefresh.setRefreshing(true);
            }
        });

        searchField = (EditText)view.findViewById(AppUtils.getID("searchBox", getActivity()));
        searchField.setTypeface(AppSettings.fontRegular);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45.0f*AppSettings.appScale);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the search still waiting and schedules a new one 500 ms later,
                // so typing "abc" quickly sends one search for "abc" instead of three.
                mainHandler.removeCallbacks(searchRunnable);
                mainHandler.postDelayed(searchRunnable, 500);
            }
        });
        // The keyboard's action key posts a search at once and returns true to consume the action.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                handler.post(searchRunnable);
                return true;
            }
        });
        layoutParamsFL = (FrameLayout.LayoutParams)searchField.getLayoutParams();
        // The field width is the screen width minus 40 dp and 1.6 bar heights; a 1080 px screen,
        // density 3 and a 150 px bar give 1080 - 120 - 240 = 720 px.
        layoutParamsFL.width = (int)((float)AppSettings.screenWidth - 40.0f * AppSettings.density - 1.6 * (float)AppSettings.topBarHeight);
        // On API 21 and later, the field background is tinted transparent; older versions take the
        // colour-filter path.
        if (Build.VERSION.SDK_INT >= 21)
            searchField.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        else {
            searchField.getBackground().setColorFilter(getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
            searchField.getBackground().clearColorFilter();
        }

        // A click listener makes the root view clickable, so taps on blank areas stop here instead
        // of reaching views underneath.
        view.setOnClickListener(AppSettings.emptyClick);
        return view;
    }

    /**
     * Drops the host callback; the guarded paths then skip navigation and host notifications, and
     * ServerEvent stops at its isAdded check.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mainListener = null;
    }

    /**
     * Applies a follow change made elsewhere. Only type 1 (consumer) is handled, by setting
     * isConnected on the first consumer row with that id; a followState of 1 means following.
     * Posts and merchants are not touched here.
     */
    @Override
    public void onFollowUpdate(final String id_consumer, final int followState, int type) {
        if (type == 1) { // Consumer
            for (Consumer item:(ArrayList<Consumer>)(ArrayList<?>)consumerItems) {
                if (id_consumer.equals(item.id)) {
                    item.isConnected = (followState == 1);
                    break;
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    consumersAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Redraws all four lists from the data already held, without contacting the server.
     */
    @Override
    public void onRequestRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedAdapter.notifyDataSetChanged();
                consumersAdapter.notifyDataSetChanged();
                merchantsAdapter.notifyDataSetChanged();
                promosAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Discards paging state and fetches all four tabs again from page 1, with the same page sizes
     * as onCreate, then starts their spinners.
     */
    @Override
    public void onRequestReload() {
        postsPaging = new PagingInfo(1, 15, System.currentTimeMillis());
        merchantsPaging = new PagingInfo(1, 16, System.currentTimeMillis());
        promosPaging = new PagingInfo(1, 15, System.currentTimeMillis());
        consumersPaging = new PagingInfo(1, 16, System.currentTimeMillis());
        WSManager.doGetConsumerSmiledPosts(this, postsPaging, AppSettings.myLocation);
        WSManager.doGetConsumerSmiledMerchants(this, merchantsPaging, AppSettings.myLocation);
        WSManager.doGetConsumerSmiledConsumers(this, consumersPaging, AppSettings.myLocation);
        WSManager.doGetConsumerSmiledPromotions(this, promosPaging, AppSettings.myLocation);
        handler.post(new Runnable() {
            @Override
            public void run() {
                postsRefresh.setRefreshing(true);
                merchantsRefresh.setRefreshing(true);
                consumersRefresh.setRefreshing(true);
                promosRefresh.setRefreshing(true);
            }
        });
    }

    @Override
    public void onKeyboardShow(int keyboardHeight) {
    }

    @Override
    public void onKeyboardHide() {
    }

    /**
     * Applies a smile value from elsewhere to the first consumer row whose id matches, whatever
     * type value it was sent with, then redraws the consumer grid.
     */
    @Override
    public void onSmileUpdate(String id_consumer, int smile, int type) {
        for (Consumer item:(ArrayList<Consumer>)(ArrayList<?>)consumerItems) {
            if (id_consumer.equals(item.id)) {
                item.myLike = smile;
                break;
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumersAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * When shouldUpdate is true, rewrites the cached picture on each row tied to the id. Feed
     * entries match by consumer or merchant id. A merchant also updates the merchant grid and
     * promotion rows, and a consumer updates the consumer grid. All adapters are then redrawn.
     */
    @Override
    public void onUpdateUserImage(final String id, final boolean isConsumer, boolean shouldUpdate, final String pic) {
        if (!shouldUpdate)
            return;
        for (Object item:feedItems) {
            if (item instanceof FeedEntry) {
                FeedEntry fe = (FeedEntry)item;
                // isConsumer picks whether consumerPic or merchantPic changes. Unlike the follow
                // and smile updates, every matching row is changed, not only the first.
                if (isConsumer && fe.idConsumer.equals(id))
                    fe.consumerPic = pic;
                else if (!isConsumer && fe.idMerchant.equals(id))
                    fe.merchantPic = pic;
            }
        }

        if (!isConsumer) {

            for (Object item:merchantItems) {
                if (item instanceof Merchant) {
                    Merchant mch = (Merchant)item;
                    if (mch.id.equals(id))
                        mch.pic = pic;
                }
            }

            for (Object item:promoItems) {
                if (item instanceof PromotionFeed) {
                    PromotionFeed pf = (PromotionFeed)item;
                    if (pf.idMerchant.equals(id))
                        pf.merchant_image = pic;
                }
            }

        }
        else {
            for (Object item:consumerItems) {
                if (item instanceof Consumer) {
                    Consumer csm = (Consumer)item;
                    if (csm.id.equals(id))
                        csm.pic = pic;
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedAdapter.notifyDataSetChanged();
                merchantsAdapter.notifyDataSetChanged();
                promosAdapter.notifyDataSetChanged();
                consumersAdapter.notifyDataSetChanged();
            }
        });
    }

// Click events

    private Runnable collapseSearchRunnable = new Runnable() {
        // The reverse of expandSearchRunnable: it hides the field, runs a 300 ms value animation
        // on searchBar back to 0.8 bar heights, fades the title in and the clear icon out, and
        // closes the keyboard. The magnifier gets its open handler back only when the animation
        // ends.
        @Override
        public void run() {
            searchField.setVisibility(View.GONE);
            // The wide value is the screen width minus 40 dp and the narrow one is 0.8 bar
            // heights; a 1080 px screen, density 3 and a 150 px bar go from 960 to 120.
            AppUtils.playValueAnimator(searchBar, (int)(AppSettings.screenWidth - 40.0f * AppSettings.density), (int)(AppSettings.topBarHeight * 0.8), 300, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    magnifierButton.setOnClickListener(searchOpenClick);
                    deleteButton.setVisibility(View.GONE);
                }
            });
            AppUtils.playAnimatorFloat(titleView, "alpha", 0.0f, 1.0f, 300, null, null);
            AppUtils.playAnimatorFloat(deleteButton, "alpha", 1.0f, 0.0f, 300, null, null);
            AppUtils.hideKeyboard(getActivity(), titleView.getWindowToken());
        }
    };

    /**
     * Set on the magnifier at startup and again when each collapse ends. Expanding removes it, so
     * the magnifier opens search only from the collapsed state.
     */
    private View.OnClickListener searchOpenClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handler.post(expandSearchRunnable);
        }
    };

    /**
     * Collapses the bar and empties the field. The text change reaches the watcher, which
     * schedules a search with an empty query 500 ms later.
     */
    private View.OnClickListener searchClearClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            handler.post(collapseSearchRunnable);
            searchField.setText("");
        }
    };

    /**
     * Animates searchBar from 0.8 bar heights to full width over 300 ms and cross-fades the title
     * and clear icon. The field appears and the magnifier loses its listener only when the
     * animation ends.
     */
    private Runnable expandSearchRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.playValueAnimator(searchBar, (int)(AppSettings.topBarHeight * 0.8), (int)(AppSettings.screenWidth - 40.0f * AppSettings.density), 300, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    searchField.setVisibility(View.VISIBLE);
                    magnifierButton.setOnClickListener(null);
                }
            });
            deleteButton.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(titleView, "alpha", 1.0f, 0.0f, 300, null, null);
            AppUtils.playAnimatorFloat(deleteButton, "alpha", 0.0f, 1.0f, 300, null, null);
        }
    };

    /**
     * Only FeedEntry rows can be deleted or ignored. The message depends on whether the post is
     * the current consumer's own, the answer returns as alert 6, and open swipe rows are closed
     * afterwards.
     */
    private View.OnClickListener deletePostClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag holds the row position as an Integer, and the cast unboxes it.
            int pos = (int)view.getTag();
            if (feedItems.get(pos) instanceof FeedEntry) {
                String message;
                selectedItem = feedItems.get(pos);
                if (((FeedEntry)selectedItem).idConsumer.equals(AppSettings.currentConsumer.id))
                    message = getResources().getString(AppUtils.getIDString("STR_DELETE_POST_OWN", getActivity()));
                else
                    message = getResources().getString(AppUtils.getIDString("STR_DELETE_POST_OTHER", getActivity()));
                MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerSmileFragment.this, 6, message, AppUtils.getIDColor("RED", getActivity()));
                closeOpenSwipes();
            }
        }
    };

    /**
     * Passes the row object itself to the host's map. The merchant and promotion GPS handlers do
     * the same with their own lists.
     */
    private View.OnClickListener postGpsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainListener == null)
                return;
            int idx = (int)view.getTag();
            selectedItem = feedItems.get(idx);
            mainListener.openPinOnMap(selectedItem);
        }
    };

    private View.OnClickListener merchantGpsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainListener == null)
                return;
            int idx = (int)view.getTag();
            selectedItem = merchantItems.get(idx);
            mainListener.openPinOnMap(selectedItem);
        }
    };

    private View.OnClickListener promoGpsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainListener == null)
                return;
            int idx = (int)view.getTag();
            selectedItem = promoItems.get(idx);
            mainListener.openPinOnMap(selectedItem);
        }
    };

    private View.OnClickListener flagClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainListener == null)
                return;
            int idx = (int)view.getTag();
            selectedItem = feedItems.get(idx);
            String message = getResources().getString(AppUtils.getIDString("STR_FLAG_QUESTION", getActivity()));
            // The answer arrives in MyAlertOnButtonClick as alert 3.
            MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerSmileFragment.this, 3, message, AppUtils.getIDColor("RED", getActivity()));
        }
    };

    /**
     * The tag has the form "row:comment", so "4:0" selects the first comment of feed row 4.
     * Tapping one's own comment opens nothing.
     */
    private View.OnClickListener commentUserClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainListener == null)
                return;
            // Both parts are parsed as integers and used as list indexes into feedItems and the
            // row's commentsList.
            String[] data = ((String)view.getTag()).split(":");
            selectedItem = feedItems.get(Integer.parseInt(data[0]));
            if (selectedItem instanceof FeedEntry)
                selectedComment = ((FeedEntry)selectedItem).commentsList.get(Integer.parseInt(data[1]));
            else
                selectedComment = ((PromotionFeed)selectedItem).commentsList.get(Integer.parseInt(data[1]));
            if (!selectedComment.idUser.equals(AppSettings.currentConsumer.id))
                mainListener.openConsumerDetail(selectedComment.idUser);
        }
    };

    /**
     * Unfollowing a comment author asks for confirmation through alert 4. Following is applied
     * locally and sent at once, with no confirmation.
     */
    private View.OnClickListener commentFollowClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainListener == null)
                return;
            String[] data = ((String)view.getTag()).split(":");
            selectedItem = feedItems.get(Integer.parseInt(data[0]));
            if (selectedItem instanceof FeedEntry)
                selectedComment = ((FeedEntry)selectedItem).commentsList.get(Integer.parseInt(data[1]));
            else
                selectedComment = ((PromotionFeed)selectedItem).commentsList.get(Integer.parseInt(data[1]));
            if (selectedComment.connected) {
                String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER", getActivity())), selectedComment.userName);
                MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerSmileFragment.this, 4, message, AppUtils.getIDColor("RED", getActivity()));
            }
            else {
                selectedComment.connected = true;
                feedAdapter.notifyDataSetChanged();
                WSManager.doFollowConsumer(ConsumerSmileFragment.this, selectedComment.idUser);
            }
        }
    };

    /**
     * Opens the filtered posts screen by brand when the entry has a non-empty idBrand and by its
     * merchant otherwise; the brand id goes in the first argument and the merchant id in the
     * second.
     */
    private View.OnClickListener brandClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainListener == null)
                return;
            int idx = (int)view.getTag();
            selectedItem = feedItems.get(idx);
            if (selectedItem instanceof FeedEntry) {
                if (((FeedEntry)selectedItem).idBrand == null || ((FeedEntry)selectedItem).idBrand.equals(""))
                    mainListener.openFilteredPosts(null, ((FeedEntry) selectedItem).idMerchant, null, null, null, null);
                else
                    mainListener.openFilteredPosts(((FeedEntry) selectedItem).idBrand, null, null, null, null, null);
            }
        }
    };

    /**
     * The preview gets a map pin only when the entry has a location; see openPreview.
     */
    private View.OnClickListener imageClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                selectedItem = feedItems.get(pos);
                openPreview();
            }
        }
    };

    private View.OnClickListener promoImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                selectedItem = promoItems.get(pos);
                openPreview();
            }
        }
    };

    /**
     * Opens the tapped merchant's detail screen, casting the row to Merchant.
     */
    private View.OnClickListener merchantUserClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                if (merchantItems.get(pos) != null)
                    openMerchantDetail(((Merchant)merchantItems.get(pos)).id);
            }
        }
    };

    private View.OnClickListener consumerUserClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                if (consumerItems.get(pos) != null)
                    openConsumerDetail(((Consumer)consumerItems.get(pos)).id);
            }
        }
    };

    /**
     * Remembers the row and opens the tag-line picker with this fragment as its CommentsInterface;
     * the chosen line comes back through onCommentSelected.
     */
    private View.OnClickListener commentClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainListener == null)
                return;
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                if (feedItems.get(pos) != null) {
                    selectedItem = feedItems.get(pos);
                    mainListener.goTagLines(getResources().getString(AppUtils.getIDString("STR_TITLE_COMMENTS", getActivity())), tagData, ConsumerSmileFragment.this);
                }
            }
        }
    };

    private View.OnClickListener promoCommentClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mainListener == null)
                return;
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                if (promoItems.get(pos) != null) {
                    selectedItem = promoItems.get(pos);
                    mainListener.goTagLines(getResources().getString(AppUtils.getIDString("STR_TITLE_COMMENTS", getActivity())), tagData, ConsumerSmileFragment.this);
                }
            }
        }
    };

    /**
     * A row smile toggles a like on the post itself through toggleLike, whereas smileTopClick
     * toggles a smile on the post's author through toggleSmile.
     */
    private View.OnClickListener smileClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                if (feedItems.get(pos) != null) {
                    selectedItem = feedItems.get(pos);
                    toggleLike();
                }
            }
        }
    };

    /**
     * Toggles the smile on the row's author; toggleSmile acts only on FeedEntry rows.
     */
    private View.OnClickListener smileTopClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                if (feedItems.get(pos) != null) {
                    selectedItem = feedItems.get(pos);
                    toggleSmile();
                }
            }
        }
    };

    private View.OnClickListener promoLikeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                if (promoItems.get(pos) != null) {
                    selectedItem = promoItems.get(pos);
                    toggleLike();
                 }
            }
        }
    };

    /**
     * Opens the full comment list for the tapped row.
     */
    private View.OnClickListener seeAllClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                if (feedItems.get(pos) != null) {
                    selectedItem = feedItems.get(pos);
                    openComments();
                }
            }
        }
    };

    private View.OnClickListener promoSeeAllClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                if (promoItems.get(pos) != null) {
                    selectedItem = promoItems.get(pos);
                    openComments();
                }
            }
        }
    };

    /**
     * Shares the row and shows the host's loading overlay, which the share reply in ServerEvent
     * hides.
     */
    private View.OnClickListener shareClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                selectedItem = feedItems.get(pos);
                sharePost();
            }
        }
    };

    private View.OnClickListener promoShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                selectedItem = promoItems.get(pos);
                sharePost();
            }
        }
    };

    /**
     * Opens the author's profile unless the author is the current consumer; for a promotion row it
     * opens the merchant.
     */
    private View.OnClickListener userClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                openEntryAuthor(feedItems, pos);
            }
        }
    };

    private View.OnClickListener promoUserClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                openEntryAuthor(promoItems, pos);
            }
        }
    };

    /**
     * Opens the profile of the entry's idOriginalUser, or for a promotion row the consumer who
     * shared it.
     */
    private View.OnClickListener userOriginalClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                openOriginalAuthor(feedItems, pos);
            }
        }
    };

    private View.OnClickListener promoUserOriginalClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                openOriginalAuthor(promoItems, pos);
            }
        }
    };

    /**
     * The follow button on a feed row; toggleFollow chooses between following at once and asking
     * before an unfollow.
     */
    private View.OnClickListener followClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                selectedItem = feedItems.get(pos);
                toggleFollow();
            }
        }
    };

    private View.OnClickListener promoFollowClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                selectedItem = promoItems.get(pos);
                toggleFollow();
            }
        }
    };

    /**
     * The merchant's isFollow is passed before it changes. True asks for confirmation through
     * alert 2; false follows at once and then marks the merchant followed locally.
     */
    private View.OnClickListener merchantFollowClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                selectedMerchant = (Merchant)merchantItems.get(pos);
                toggleMerchantFollow(selectedMerchant.id, selectedMerchant.isFollow, selectedMerchant.name);
                if (!selectedMerchant.isFollow) {
                    selectedMerchant.isFollow = true;
                    merchantsAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * The consumer counterpart: isConnected true asks for confirmation through alert 1, and false
     * follows at once and marks the consumer connected.
     */
    private View.OnClickListener consumerFollowClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null) {
                int pos = (int)view.getTag();
                selectedConsumer = (Consumer)consumerItems.get(pos);
                toggleConsumerFollow(selectedConsumer.id, selectedConsumer.isConnected, selectedConsumer.userName);
                if (!selectedConsumer.isConnected) {
                    selectedConsumer.isConnected = true;
                    consumersAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Toggles myLike between 1 and 0 locally, sends the matching add or remove request, tells the
     * host with type 1 for a consumer, and redraws. Does nothing while no host is attached.
     */
    private View.OnClickListener consumerLikeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null && mainListener != null) {
                int pos = (int)view.getTag();
                selectedConsumer = (Consumer)consumerItems.get(pos);
                if (selectedConsumer.myLike == 1) {
                    selectedConsumer.myLike = 0;
                    WSManager.doRemoveConsumerSmile(ConsumerSmileFragment.this, selectedConsumer.id);
                    mainListener.onSmileUpdateNotify(selectedConsumer.id, 0, 1);
                }
                else {
                    selectedConsumer.myLike = 1;
                    WSManager.doAddConsumerSmile(ConsumerSmileFragment.this, selectedConsumer.id);
                    mainListener.onSmileUpdateNotify(selectedConsumer.id, 1, 1);
                }
                consumersAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The same toggle for merchants with type 2; it also requires a non-empty merchant list.
     */
    private View.OnClickListener merchantLikeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getTag() != null && mainListener != null && merchantItems.size() > 0) {
                int pos = (int)view.getTag();
                selectedMerchant = (Merchant)merchantItems.get(pos);
                if (selectedMerchant.myLike == 1) {
                    selectedMerchant.myLike = 0;
                    WSManager.doRemoveMerchantSmile(ConsumerSmileFragment.this, selectedMerchant.id);
                    mainListener.onSmileUpdateNotify(selectedMerchant.id, 0, 2);
                }
                else {
                    selectedMerchant.myLike = 1;
                    WSManager.doAddMerchantSmile(ConsumerSmileFragment.this, selectedMerchant.id);
                    mainListener.onSmileUpdateNotify(selectedMerchant.id, 1, 2);
                }
                merchantsAdapter.notifyDataSetChanged();
            }
        }
    };

// Helper functions

    private void openPreview() {
        // A pin is attached only when lat or lon is non-zero, so a location of exactly 0,0 counts
        // as none; lat 0 with lon 12.5 still gets a pin. Posts use the consumer's picture and
        // name, promotions the merchant's.
        PinData pd = null;
        if (selectedItem instanceof FeedEntry) {
            if (((FeedEntry)selectedItem).lat != 0.0f || ((FeedEntry)selectedItem).lon != 0.0f) {
                pd = new PinData();
                pd.lat = ((FeedEntry)selectedItem).lat;
                pd.lon = ((FeedEntry)selectedItem).lon;
                pd.image = ((FeedEntry)selectedItem).consumerPic;
                pd.title = ((FeedEntry)selectedItem).consumerName;
            }
            if (mainListener != null)
                mainListener.openPreviewImage(((FeedEntry)selectedItem).imageName, pd, (FeedEntry)selectedItem);
        }
        else if (selectedItem instanceof PromotionFeed) {
            if (((PromotionFeed)selectedItem).merchant_lat != 0.0f || ((PromotionFeed)selectedItem).merchant_lon != 0.0f) {
                pd = new PinData();
                pd.lat = ((PromotionFeed)selectedItem).merchant_lat;
                pd.lon = ((PromotionFeed)selectedItem).merchant_lon;
                pd.image = ((PromotionFeed)selectedItem).merchant_image;
                pd.title = ((PromotionFeed)selectedItem).merchant_name;
            }
            if (mainListener != null)
                mainListener.openPreviewImage(((PromotionFeed)selectedItem).image, pd, (PromotionFeed)selectedItem);
        }
    }

    /**
     * Chooses the comment list type from the class of the selection: POSTS_COMMENTS for a
     * FeedEntry, PROMOS_COMMENTS otherwise.
     */
    private void openComments() {
        if (mainListener == null)
            return;
        if (selectedItem instanceof FeedEntry)
            mainListener.goCommentsList(((FeedEntry)selectedItem).id, CommentsListFragment.POSTS_COMMENTS);
        else
            mainListener.goCommentsList(((PromotionFeed)selectedItem).id, CommentsListFragment.PROMOS_COMMENTS);
    }

    /**
     * Shares a post by its id, or a promotion by merchant id and promotion id, and shows the
     * host's loading overlay until ServerEvent sees the share reply.
     */
    private void sharePost() {
        if (selectedItem instanceof FeedEntry)
            WSManager.doSharePost(this, ((FeedEntry)selectedItem).id);
        else
            WSManager.doSharePromotion(this, ((PromotionFeed)selectedItem).idMerchant, ((PromotionFeed)selectedItem).id);
        if (mainListener != null)
            mainListener.showLoading();
    }

    /**
     * Flips consumerSmile between 1 and 0 on the entry; the request and the host notification
     * (type 1) use idConsumer, so the smile is for the post's author. Rows that are not FeedEntry
     * are left unchanged.
     */
    private void toggleSmile() {
        if (mainListener != null) {
            if (selectedItem instanceof FeedEntry) {
                if (((FeedEntry) selectedItem).consumerSmile == 1) {
                    ((FeedEntry) selectedItem).consumerSmile = 0;
                    WSManager.doRemoveConsumerSmile(ConsumerSmileFragment.this, ((FeedEntry) selectedItem).idConsumer);
                    mainListener.onSmileUpdateNotify(((FeedEntry) selectedItem).idConsumer, 0, 1);
                } else {
                    ((FeedEntry) selectedItem).consumerSmile = 1;
                    WSManager.doAddConsumerSmile(ConsumerSmileFragment.this, ((FeedEntry) selectedItem).idConsumer);
                    mainListener.onSmileUpdateNotify(((FeedEntry) selectedItem).idConsumer, 1, 1);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        feedAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Clears selectedConsumer and selectedMerchant first, so that an unfollow alert's answer takes
     * the selectedItem branch in MyAlertOnButtonClick. A follow shows at once, while an unfollow
     * waits for the alert.
     */
    private void toggleFollow() {
        selectedConsumer = null;
        selectedMerchant = null;
        if (selectedItem instanceof FeedEntry) {
            toggleConsumerFollow(((FeedEntry)selectedItem).idConsumer, (((FeedEntry)selectedItem).consumerFollowing == 1), ((FeedEntry)selectedItem).userName);
            if (((FeedEntry)selectedItem).consumerFollowing == 0) {
                ((FeedEntry)selectedItem).consumerFollowing = 1;
                feedAdapter.notifyDataSetChanged();
            }
        }
        else if (selectedItem instanceof PromotionFeed) {
            // For a promotion row, the merchant is followed, and the confirmation text names the
            // sharer's user name.
            toggleMerchantFollow(((PromotionFeed)selectedItem).idMerchant, (((PromotionFeed)selectedItem).merchantFollowing == 1), ((PromotionFeed)selectedItem).sharer_user_name);
            if (((PromotionFeed)selectedItem).merchantFollowing == 0) {
                ((PromotionFeed)selectedItem).merchantFollowing = 1;
                feedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Forwards to the host only when one is attached.
     */
    private void openMerchantDetail(String merchantId) {
        if (mainListener != null)
            mainListener.openMerchantDetail(merchantId);
    }

    /**
     * isFollow true means currently following, so an unfollow needs confirmation through alert 2.
     * Otherwise the follow request and the host notification (state 1, type 2) go out at once.
     * Nothing happens while no host is attached.
     */
    private void toggleMerchantFollow(String merchantId, boolean isFollow, String merchantName) {
        if (mainListener != null) {
            if (isFollow) {
                String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_MERCHANT", getActivity())), merchantName);
                MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerSmileFragment.this, 2, message, AppUtils.getIDColor("RED", getActivity()));
            }
            else {
                WSManager.doFollowMerchant(ConsumerSmileFragment.this, merchantId);
                mainListener.onFollowUpdateNotify(merchantId, 1, 2);
            }
        }
    }

    /**
     * Walks only the row views currently attached to the posts list, as
     * LayoutManager.getChildCount counts attached views rather than data rows. It posts a close
     * for each row's SwipeLayout and skips rows without one.
     */
    private void closeOpenSwipes() {
        for (int i = 0, j = postsLayoutManager.getChildCount(); i < j; ++i) {
            View view = postsLayoutManager.getChildAt(i);
            if (view != null) {
                final SwipeLayout swipeLayout = (SwipeLayout)view.findViewById(AppUtils.getID("swipeLayout", getActivity()));
                if (swipeLayout != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.close();
                        }
                    });
                }
            }
        }
    }

    /**
     * Flips myLike between 0 and 1 and moves likes by one to match; 7 likes become 8 on a like and
     * return to 7 on an undo. It then sends the request and notifies the host with type 3 for
     * posts or 4 for promotions.
     */
    private void toggleLike() {
        if (mainListener != null) {
            if (selectedItem instanceof FeedEntry) {
                if (((FeedEntry) selectedItem).myLike == 0) {
                    ((FeedEntry) selectedItem).myLike = 1;
                    ((FeedEntry) selectedItem).likes++;
                    WSManager.doAddSmile(ConsumerSmileFragment.this, ((FeedEntry) selectedItem).id);
                    mainListener.onSmileUpdateNotify(((FeedEntry) selectedItem).id, 1, 3);
                } else {
                    ((FeedEntry) selectedItem).myLike = 0;
                    ((FeedEntry) selectedItem).likes--;
                    WSManager.doRemoveSmile(ConsumerSmileFragment.this, ((FeedEntry) selectedItem).id);
                    mainListener.onSmileUpdateNotify(((FeedEntry) selectedItem).id, 0, 3);
                }
            }
            else if (selectedItem instanceof PromotionFeed) {
                if (((PromotionFeed) selectedItem).myLike == 0) {
                    ((PromotionFeed) selectedItem).myLike = 1;
                    ((PromotionFeed) selectedItem).likes++;
                    WSManager.doAddPromoSmile(ConsumerSmileFragment.this, ((PromotionFeed) selectedItem).id);
                    mainListener.onSmileUpdateNotify(((PromotionFeed) selectedItem).id, 1, 4);
                } else {
                    ((PromotionFeed) selectedItem).myLike = 0;
                    ((PromotionFeed) selectedItem).likes--;
                    WSManager.doRemovePromoSmile(ConsumerSmileFragment.this, ((PromotionFeed) selectedItem).id);
                    mainListener.onSmileUpdateNotify(((PromotionFeed) selectedItem).id, 0, 4);
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    promosAdapter.notifyDataSetChanged();
                    feedAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Forwards to the host only when one is attached.
     */
    private void openConsumerDetail(String consumerId) {
        if (mainListener != null)
            mainListener.openConsumerDetail(consumerId);
    }

    /**
     * The consumer counterpart of toggleMerchantFollow, using alert 1 and notification type 1.
     */
    private void toggleConsumerFollow(String consumerId, boolean isFollow, String consumerName) {
        if (mainListener != null) {
            if (isFollow) {
                String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER", getActivity())), consumerName);
                MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerSmileFragment.this, 1, message, AppUtils.getIDColor("RED", getActivity()));
            }
            else {
                WSManager.doFollowConsumer(ConsumerSmileFragment.this, consumerId);
                mainListener.onFollowUpdateNotify(consumerId, 1, 1);
            }
        }
    }

    /**
     * Shared by the feed and promotion user clicks, with the list to index passed in. A FeedEntry
     * opens its consumer unless that is the current consumer; any other row is treated as a
     * PromotionFeed and opens its merchant.
     */
    private void openEntryAuthor(ArrayList<Object> array, int pos) {
        if (array.get(pos) != null) {
            selectedItem = array.get(pos);
            if (selectedItem instanceof FeedEntry) {
                if (!((FeedEntry) selectedItem).idConsumer.equals(AppSettings.currentConsumer.id))
                    openConsumerDetail(((FeedEntry) selectedItem).idConsumer);
            } else {
                openMerchantDetail(((PromotionFeed) selectedItem).idMerchant);
            }
        }
    }
    /**
     * A FeedEntry opens its idOriginalUser unless that is the current consumer; any other row is
     * treated as a PromotionFeed and opens its sharer_id.
     */
    private void openOriginalAuthor(ArrayList<Object> array, int pos) {
        if (array.get(pos) != null) {
            selectedItem = array.get(pos);
            if (selectedItem instanceof FeedEntry) {
                if (!((FeedEntry) selectedItem).idOriginalUser.equals(AppSettings.currentConsumer.id))
                    openConsumerDetail(((FeedEntry) selectedItem).idOriginalUser);
            } else {
                openConsumerDetail(((PromotionFeed) selectedItem).sharer_id);
            }
        }
    }

    // Tabs
    private Runnable applyTabRunnable = new Runnable() {
        // Hides every panel and indicator and deselects every tab, then shows the set for
        // activeTab (1 posts, 2 merchants, 3 consumers, 4 promotions). A value outside 1 to 4
        // leaves everything hidden.
        @Override
        public void run() {
            postsPanel.setVisibility(View.GONE);
            merchantsPanel.setVisibility(View.GONE);
            consumersPanel.setVisibility(View.GONE);
            promosPanel.setVisibility(View.GONE);
            postsTab.setSelected(false);
            merchantsTab.setSelected(false);
            consumersTab.setSelected(false);
            promosTab.setSelected(false);
            postsIndicator.setVisibility(View.INVISIBLE);
            merchantsIndicator.setVisibility(View.INVISIBLE);
            consumersIndicator.setVisibility(View.INVISIBLE);
            promosIndicator.setVisibility(View.INVISIBLE);
            switch (activeTab) {
                case 1:
                    postsPanel.setVisibility(View.VISIBLE);
                    postsIndicator.setVisibility(View.VISIBLE);
                    postsTab.setSelected(true);
                    break;
                case 2:
                    merchantsPanel.setVisibility(View.VISIBLE);
                    merchantsIndicator.setVisibility(View.VISIBLE);
                    merchantsTab.setSelected(true);
                    break;
                case 3:
                    consumersPanel.setVisibility(View.VISIBLE);
                    consumersIndicator.setVisibility(View.VISIBLE);
                    consumersTab.setSelected(true);
                    break;
                case 4:
                    promosPanel.setVisibility(View.VISIBLE);
                    promosIndicator.setVisibility(View.VISIBLE);
                    promosTab.setSelected(true);
                    break;
            }
        }
    };

}
