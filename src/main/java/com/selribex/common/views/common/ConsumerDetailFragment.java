/*
 * Shows one consumer's public profile as a grid: a full-width header row with the consumer's
 * details and counters, then three-column thumbnails of their posts, with a loading row appended
 * while another page is fetched. Loading runs in two steps through WSManager: the public info
 * request comes first, and its success runnable hides the loading panel and asks for the first
 * posts page, whose reply ServerEvent parses into the feed list. The fragment and its inner
 * RecyclerAdapter share one feed list and one Consumer object, so changes made here show after
 * notifyDataSetChanged. Paging state lives in paging and hasMore, which onBottomReached,
 * postsFailed and the refresh listener advance, roll back or reset. Header buttons forward
 * navigation to mainInterface, which is cleared on detach and so checked for null before most
 * calls.
 */
package com.selribex.common.views.common;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.gson.JsonArray;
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
import com.selribex.common.model.FeedEntry;
import com.selribex.common.model.PinData;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;

public class ConsumerDetailFragment extends Fragment implements WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener, FragmentInterface, MyAlert.MyAlertListener {

    /**
     * Set either by newInstance or by onAttach when the context implements MainInterface, and set
     * back to null in onDetach.
     */
    private MainInterface mainInterface;

    private FrameLayout loadingPanel;
    private FrameLayout contentLayout;
    private SwipeRefreshLayout swipeRefresh;
    private ImageView loadingImage;

    private MyRecyclerView recyclerView;

    /**
     * Holds the parsed post entries, cast to FeedEntry when read. The same list object is handed
     * to the adapter, so adapter position p (p >= 1) shows feed index p - 1.
     */
    private ArrayList<Object> feed = new ArrayList<>();
    private RecyclerAdapter adapter;
    /**
     * Page number, page size and a timestamp for the posts requests; recreated at page 1 on
     * create, reload and refresh, and moved one page forward or back by onBottomReached and
     * postsFailed.
     */
    private WSManager.PagingInfo paging;
    /**
     * Taken from has_more in the latest posts reply; it stays false until the first posts page
     * arrives, so scrolling cannot request a second page before then.
     */
    private boolean hasMore;

    private ImageView notificationsButton;
    private ImageView localPromosButton;

    /**
     * Does nothing; on this screen the smile state is changed directly by the header's smile click
     * handler.
     */
    public void onSmileUpdate(String idConsumer, int smile, int method) {

    }

    /**
     * Does nothing; on this screen the follow state is changed by the header's follow handler and
     * by MyAlertOnButtonClick.
     */
    public void onFollowUpdate(String idConsumer, int follow, int method) {

    }

    @Override
    public void MyAlertOnButtonClick(int alertId, int button) {
        // Alert id 1 is the id the follow button passes to showAlertYesNo, so only a confirmed
        // unfollow gets here. The local flag is cleared first so the header can redraw as not
        // following without waiting for the server; follow 0 and method 1 mirror the values the
        // follow path sends.
        if ((alertId == 1) && (button == MyAlert.BUTTON_YES)) {
            consumer.isConnected = false;
            WSManager.doUnfollowConsumer(ConsumerDetailFragment.this, consumer.id);
            mainInterface.onFollowUpdateNotify(consumer.id, 0, 1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Always reports false, so this screen never handles a scroll-to-top request itself.
     */
    public boolean doScrollTop() {
        return false;
    }

    /**
     * Acts only for consumer images whose id matches this profile; id must be non-null because
     * equals is called on it. isProfile picks whether the url replaces the picture or the cover,
     * and the redraw reloads it through Glide.
     */
    public void onUpdateUserImage(String id, boolean isConsumer, boolean isProfile, String url) {
        if (isConsumer) {
            if (id.equals(consumer.id)) {
                if (isProfile)
                    consumer.pic = url;
                else
                    consumer.cover = url;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Created with the looper of the thread that constructs the fragment; every view and adapter
     * change made from a callback is posted through it.
     */
    private Handler handler = new Handler();

    public void onKeyboardShow(int sizeIn) {
    }

    public void onKeyboardHide() {
    }

    /**
     * Only redraws from the data already held; no request is sent.
     */
    public void onRequestRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * The single profile object the adapter also holds; parseConsumerJson fills it in place, so
     * assigning a new Consumer here would leave the adapter drawing the old one.
     */
    private Consumer consumer = new Consumer();

    /**
     * The callback is stored straight on the instance and the consumer id also in the arguments,
     * and consumer starts as an empty Consumer with only the id set. parseConsumerJson fills in
     * the rest later.
     */
    public static ConsumerDetailFragment newInstance(MainInterface mainInterface, String idConsumer) {
        ConsumerDetailFragment ret = new ConsumerDetailFragment();
        ret.mainInterface = mainInterface;
        ret.consumer.id = idConsumer;
        Bundle args = new Bundle();
        // Keeping the id in the arguments lets onCreate restore it when the system recreates the
        // fragment, because a recreated instance has consumer.id null.
        args.putString("idConsumer", idConsumer);
        ret.setArguments(args);
        return ret;
    }

    /**
     * Starts over at page 1 by repeating the whole two-step load: the posts request is only sent
     * after the public info reply succeeds.
     */
    public void onRequestReload() {
        // A page size of 18 is a multiple of the three grid columns, so every full page ends on a
        // complete row.
        paging = new WSManager.PagingInfo(1, 18, System.currentTimeMillis());
        WSManager.doGetConsumerPublicInfo(ConsumerDetailFragment.this, consumer.id);
    }

    /**
     * Single callback for every WSManager reply sent by this fragment. Replies arriving after the
     * fragment is removed are dropped, since the handling below needs resources and views;
     * successful replies of other methods, such as follow or smile, fall through with no action.
     */
    public void ServerEvent(WSTask.QueueEntry qe) {
        if (!isAdded())
            return;

        if (qe.getResponseCode() == 200) {
            if (qe.getMethod() == WSManager.WS_GET_CONSUMER_PUBLIC) {
                JsonParser parser = new JsonParser();
                // Replies are JSON objects with an err object holding a numeric code and a data
                // payload; only code 0 is handled, any other code leaves the screen as it is.
                JsonObject data = parser.parse(qe.getResponse()).getAsJsonObject();
                JsonObject err = data.getAsJsonObject("err");
                if (err.getAsJsonPrimitive("code").getAsInt() == 0) {
                    JsonObject consumerJson = data.get("data").getAsJsonObject();
                    // Fills the shared consumer in place, so the header shows the new values on
                    // the next bind.
                    SupportHelpers.parseConsumerJson(consumer, consumerJson);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((AnimationDrawable) loadingImage.getBackground()).stop();
                            loadingPanel.setVisibility(View.GONE);

                            adapter.notifyDataSetChanged();
                            // A logged-in consumer asks for posts directly; otherwise the merchant
                            // variant is used with AppSettings.currentMerchant.id, which then has
                            // to be set. Both use the paging object already reset to page 1.
                            if (AppSettings.currentConsumer != null)
                                WSManager.doGetConsumerPosts(ConsumerDetailFragment.this, consumer.id, paging);
                            else
                                WSManager.doGetConsumerPostsFromMerchant(ConsumerDetailFragment.this, consumer.id, AppSettings.currentMerchant.id, paging);
                        }
                    });
                }
            } else if (qe.getMethod() == WSManager.WS_GET_CONSUMER_POSTS) {
                JsonParser parser = new JsonParser();
                JsonObject data = parser.parse(qe.getResponse()).getAsJsonObject();
                JsonObject err = data.getAsJsonObject("err");
                if (err.getAsJsonPrimitive("code").getAsInt() == 0) {
                    JsonObject res = data.get("data").getAsJsonObject();
                    // Only has_more equal to 1 counts as true; any other value ends paging.
                    hasMore = (res.getAsJsonPrimitive("has_more").getAsInt() == 1);

                    JsonArray entries = res.getAsJsonArray("entries");

                    // Entries are parsed into a fresh list here, so the shared feed list is
                    // changed only inside the posted runnable.
                    final ArrayList<Object> feedList = new ArrayList<>();

                    SupportHelpers.parseFeedJson(feedList, entries);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // When loadingMore is set the reply is a following page and is
                            // appended; otherwise it is a first page after load, reload or refresh
                            // and replaces the list. Example: 18 posts, a scroll adds page 2 for
                            // 36, then a pull to refresh clears and leaves 18.
                            if (!adapter.isLoadingMore())
                                feed.clear();

                            feed.addAll(feedList);

                            // Clearing the flag removes the trailing loading row, so getItemCount
                            // drops by one before the redraw.
                            adapter.setLoadingMore(false);
                            adapter.notifyDataSetChanged();

                            swipeRefresh.setRefreshing(false);
                        }
                    });
                }
            }
        } else if (qe.getResponseCode() == 408) {
            // A 408 reply is shown as a missing connection and any other non-200 code as a general
            // network error; both then run postsFailed, for public info requests as well as posts
            // requests.
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            handler.post(postsFailed);
        } else {
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            handler.post(postsFailed);
        }
    }

    /**
     * After a failed request the spinner stops, and a pending posts page is asked for again on the
     * next scroll.
     */
    private Runnable postsFailed = new Runnable() {
        @Override
        public void run() {
            // Example: onBottomReached raised the page from 2 to 3 and the request failed, so the
            // page returns to 2 and the next bottom reach asks for page 3 again.
            if (adapter.isLoadingMore())
                paging.page--;
            adapter.setLoadingMore(false);
            adapter.notifyDataSetChanged();
            swipeRefresh.setRefreshing(false);
        }
    };

    public void onBottomReached(RecyclerView recyclerView) {
        // hasMore stops requests past the last page, and the loadingMore check keeps a second
        // request from starting while one page is still on its way.
        if (hasMore && !adapter.isLoadingMore()) {
            // Set before the redraw so getItemCount includes the loading row at position
            // feed.size() + 1, which the span lookup widens to three columns.
            adapter.setLoadingMore(true);

            paging.page++;

            WSManager.doGetConsumerPosts(ConsumerDetailFragment.this, consumer.id, paging);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Opens a filtered post list with this consumer's id in the fifth argument slot; the smiles
     * listener below passes it in the fourth.
     */
    private View.OnClickListener schnapsClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mainInterface != null)
                mainInterface.openFilteredPosts(null, null, null, null, consumer.id, null);
        }
    };

    /**
     * Passes the id as the second argument of openFilteredConsumers; the following listener passes
     * it as the first.
     */
    private View.OnClickListener followersClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mainInterface != null)
                mainInterface.openFilteredConsumers(null, consumer.id, null);
        }
    };

    private View.OnClickListener followingClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mainInterface != null)
                mainInterface.openFilteredConsumers(consumer.id, null, null);
        }
    };

    private View.OnClickListener smilesClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mainInterface != null)
                mainInterface.openFilteredPosts(null, null, null, consumer.id, null, null);
        }
    };

    private View.OnClickListener moreClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mainInterface != null)
                mainInterface.goProfileOptions();
        }
    };

    private View.OnClickListener postClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag holds the adapter position written in onBindViewHolder; subtracting one
            // skips the header row, so tag 4 reads feed index 3.
            int pos = (int) v.getTag() - 1;
            FeedEntry entry = (FeedEntry) feed.get(pos);

            PinData d = null;
            // A pin is built only when at least one coordinate is non-zero; an entry at lat 0 and
            // lon 0 opens the preview with a null pin.
            if ((entry.lat != 0.0f) || (entry.lon != 0.0f)) {
                d = new PinData();
                d.lat = entry.lat;
                d.lon = entry.lon;
                // The pin carries the profile's picture and user name, not data from the post
                // itself.
                d.image = consumer.pic;
                d.title = consumer.userName;
            }

            if (mainInterface != null)
                mainInterface.openPreviewImage(entry.imageName, d, entry);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only fills the id when newInstance did not, that is on an instance the system recreated.
        if ((consumer.id == null) && (getArguments() != null))
            consumer.id = getArguments().getString("idConsumer");
        paging = new WSManager.PagingInfo(1, 18, System.currentTimeMillis());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load starts here rather than in onCreate because onActivityCreated runs after
        // onCreateView, so the adapter and loading views exist before any reply is handled.
        WSManager.doGetConsumerPublicInfo(ConsumerDetailFragment.this, consumer.id);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the callback makes the null-checked click listeners do nothing while the
        // fragment is detached.
        mainInterface = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A callback given to newInstance is kept; the context is only used when none was set.
        if ((mainInterface == null) && (context instanceof MainInterface))
            mainInterface = (MainInterface) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(AppUtils.getIDLayout("fragment_consumer_detail", getActivity()), container, false);

        FrameLayout topBar = view.findViewById(AppUtils.getID("topBar", getActivity()));
        // The top bar takes its height from AppSettings and a top margin equal to the status bar
        // height, so it sits below the status bar.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) topBar.getLayoutParams();
        lp.height = AppSettings.topBarHeight;
        lp.topMargin = AppSettings.statusBarHeight;

        TextView txtTitle = view.findViewById(AppUtils.getID("txtTitle", getActivity()));
        txtTitle.setTypeface(AppSettings.fontLight);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45);

        contentLayout = view.findViewById(AppUtils.getID("content", getActivity()));
        LinearLayout.LayoutParams lc = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        // Content fills what the status bar and top bar leave: for a contentHeight of 1800, status
        // bar 60 and top bar 150 it gets 1590.
        lc.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        loadingPanel = view.findViewById(AppUtils.getID("panelLoading", getActivity()));
        loadingPanel.setOnClickListener(AppSettings.emptyClick);
        loadingImage = view.findViewById(AppUtils.getID("loading", getActivity()));
        AnimationDrawable ad = (AnimationDrawable) loadingImage.getBackground();
        // The animation runs until the public info success runnable stops it and hides the panel.
        ad.start();
        loadingPanel.setVisibility(View.VISIBLE);

        recyclerView = view.findViewById(AppUtils.getID("recyclerView", getActivity()));
        // Built over the same feed and consumer objects, which the fragment keeps changing in
        // place.
        adapter = new RecyclerAdapter(getActivity(), feed, consumer);

        recyclerView.setAdapter(adapter);
        recyclerView.setOnBottomReachedListener(this);

        // The span lookup matches getItemViewType: the header and the loading row take all three
        // columns, each post cell takes one.
        GridLayoutManager linearLayoutManager = new GridLayoutManager(getActivity(), 3);
        linearLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0)
                    return 3;

                if (adapter.isLoadingMore()) {
                    // Position feed.size() + 1 is the trailing loading row only while loadingMore
                    // is set; otherwise that position does not exist.
                    if (position == feed.size() + 1)
                        return 3;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(linearLayoutManager);

        swipeRefresh = view.findViewById(AppUtils.getID("swipe", getActivity()));
        swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Same reset as onRequestReload; the old posts are dropped when the new first page
                // arrives, because loadingMore is false then.
                paging = new WSManager.PagingInfo(1, 18, System.currentTimeMillis());
                WSManager.doGetConsumerPublicInfo(ConsumerDetailFragment.this, consumer.id);
            }
        });

        ImageView btAddBrand = (ImageView) view.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        lp = (LinearLayout.LayoutParams) btAddBrand.getLayoutParams();
        lp.height = (int) (AppSettings.topBarHeight * 0.5);
        // The width keeps a 369 to 360 ratio to the height; with topBarHeight 160 the height is 80
        // and the width 80 * 369 / 360 = 82 after integer division.
        lp.width = (int) (lp.height * 369 / 360);
        btAddBrand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.goCreateBrand(null);
            }
        });

        ImageView btAddTagLine = (ImageView) view.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        lp = (LinearLayout.LayoutParams) btAddTagLine.getLayoutParams();
        lp.height = (int) (AppSettings.topBarHeight * 0.5);
        // Same height, with a 544 to 360 ratio: a height of 80 gives 43520 / 360 = 120 after
        // integer division.
        lp.width = (int) (lp.height * 544 / 360);
        btAddTagLine.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.goCreateTagLine();
            }
        });

        notificationsButton = view.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.goNotifications();
            }
        });
        lp = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
        lp.width = (int) (AppSettings.topBarHeight * 0.5);
        lp.height = (int) (AppSettings.topBarHeight * 0.5);

        localPromosButton = view.findViewById(AppUtils.getID("btLocalPromos", getActivity()));
        // With a current merchant the button is hidden and left unsized; otherwise it gets its
        // click handler and a square half the top bar height.
        if (AppSettings.currentMerchant != null)
            localPromosButton.setVisibility(View.GONE);
        else {
            localPromosButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (mainInterface != null)
                        mainInterface.goLocalPromotions();
                }
            });
            lp = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
            lp.width = (int) (AppSettings.topBarHeight * 0.5);
            lp.height = (int) (AppSettings.topBarHeight * 0.5);
        }

        view.setOnClickListener(AppSettings.emptyClick);

        return view;
    }

    /**
     * Draws three kinds of rows: view type 1 is the header at position 0, type 2 a post cell, and
     * type 0 a loading cell at the end while loadingMore is set. As an inner class it uses the
     * fragment's click listeners and adapter field.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private Context context;
        private ArrayList<Object> feed;
        private Consumer consumer;

        private boolean loadingMore = false;

        public RecyclerAdapter(Context ctx, ArrayList<Object> feed, Consumer consumer) {
            context = ctx;
            this.feed = feed;
            this.consumer = consumer;
        }

        @Override
        public int getItemCount() {
            // One row is added for the header and one more while loading: 18 posts give 19 rows,
            // or 20 while the next page loads.
            int ret = feed.size() + 1;

            if (loadingMore)
                ret++;

            return ret;
        }

        @Override
        public int getItemViewType(int position) {
            // The header is always position 0 and the loading row, when present, is always last;
            // every other position is a post.
            if (position == 0)
                return 1;

            if (loadingMore)
                if (position == feed.size() + 1)
                    return 0;

            return 2;
        }

        public boolean isLoadingMore() {
            return loadingMore;
        }

        /**
         * Square thumbnail cells one third of the screen width on each side, 360 for a 1080 wide
         * screen.
         */
        public class ViewHolderPost extends RecyclerView.ViewHolder {

            public ImageView pic;
            public View all;

            ViewHolderPost(View v) {
                super(v);

                pic = v.findViewById(AppUtils.getID("pic", context));
                FrameLayout.LayoutParams lpi = (FrameLayout.LayoutParams) pic.getLayoutParams();
                lpi.width = AppSettings.screenWidth / 3;
                lpi.height = AppSettings.screenWidth / 3;

                all = v.findViewById(AppUtils.getID("all", context));
                // Every cell shares one listener, which finds its post through the tag set in
                // onBindViewHolder.
                all.setOnClickListener(postClickListener);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView coverImage;
            private ImageView patternImage;
            public PorterShapeImageView pic;

            public TextView txtUserName;
            public TextView txtQuote;
            public TextView txtFollow;
            public ImageButton imgSmile;
            public ImageView imgRight;
            public ImageView btMore;

            public TextView txtSchnaps;
            public TextView txtFollowers;
            public TextView txtFollowing;
            public TextView txtSchmiles;
            public TextView lblSchnaps;
            public TextView lblFollowers;
            public TextView lblFollowing;
            public TextView lblSchmiles;
            public View btSchnapps;
            public View btFollowers;
            public View btFollowing;
            public View btSmiles;

            ViewHolder(View v) {
                super(v);

                coverImage = v.findViewById(AppUtils.getID("coverImage", context));
                patternImage = v.findViewById(AppUtils.getID("pattern", context));
                pic = v.findViewById(AppUtils.getID("pic", context));

                txtUserName = v.findViewById(AppUtils.getID("txtUserName", context));
                txtFollow = v.findViewById(AppUtils.getID("txtFollow", context));

                imgRight = v.findViewById(AppUtils.getID("imgRight", context));
                imgSmile = v.findViewById(AppUtils.getID("imgSmile", context));

                btMore = v.findViewById(AppUtils.getID("btMore", context));
                btMore.setOnClickListener(moreClickListener);
                txtQuote = v.findViewById(AppUtils.getID("txtQuote", context));

                txtSchnaps = v.findViewById(AppUtils.getID("txtSchnaps", context));
                txtFollowers = v.findViewById(AppUtils.getID("txtFollowers", context));
                txtFollowing = v.findViewById(AppUtils.getID("txtFollowing", context));
                txtSchmiles = v.findViewById(AppUtils.getID("txtSchmiles", context));

                lblSchnaps = v.findViewById(AppUtils.getID("lblSchnaps", context));
                lblFollowers = v.findViewById(AppUtils.getID("lblFollowers", context));
                lblFollowing = v.findViewById(AppUtils.getID("lblFollowing", context));
                lblSchmiles = v.findViewById(AppUtils.getID("lblSchmiles", context));

                btSchnapps = v.findViewById(AppUtils.getID("btSchnapps", context));
                btSchnapps.setOnClickListener(schnapsClickListener);
                btFollowers = v.findViewById(AppUtils.getID("btFollowers", context));
                btFollowers.setOnClickListener(followersClickListener);
                btFollowing = v.findViewById(AppUtils.getID("btFollowing", context));
                btFollowing.setOnClickListener(followingClickListener);
                btSmiles = v.findViewById(AppUtils.getID("btSmiles", context));
                btSmiles.setOnClickListener(smilesClickListener);

                // ch is the cover band height, 526 to 1245 of the screen width. For a 1080 wide
                // screen: ch = 456, picture width 455 * 1080 / 1245 = 394 and height 395 * 456 /
                // 526 = 342, all after integer division.
                int ch = 526 * AppSettings.screenWidth / 1245;
                FrameLayout.LayoutParams lpi = (FrameLayout.LayoutParams) pic.getLayoutParams();
                lpi.width = 455 * AppSettings.screenWidth / 1245;
                lpi.height = 395 * ch / 526;
                lpi.topMargin = (int) (AppSettings.appScale * 204);

                FrameLayout.LayoutParams lpp = (FrameLayout.LayoutParams) v.findViewById(AppUtils.getID("containerPattern", context)).getLayoutParams();
                lpp.topMargin = (int) (AppSettings.appScale * 160);

                lpp = (FrameLayout.LayoutParams) patternImage.getLayoutParams();
                lpp.width = AppSettings.screenWidth;
                lpp.height = 526 * AppSettings.screenWidth / 1245;
                lpp.topMargin = (int) (AppSettings.appScale * 200);

                RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) imgSmile.getLayoutParams();
                lps.width = (int) (AppSettings.appScale * 100);
                lps.height = (int) (AppSettings.appScale * 100);

                txtQuote.setTypeface(AppSettings.fontRegular);
                txtQuote.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 46);
                // The quote may be at most the screen width minus 560 scaled pixels wide.
                txtQuote.setMaxWidth(AppSettings.screenWidth - (int) (AppSettings.appScale * 560));

                RelativeLayout.LayoutParams lm = (RelativeLayout.LayoutParams) btMore.getLayoutParams();
                lm.width = (int) (AppSettings.appScale * 72);
                lm.height = (int) (AppSettings.appScale * 72);
                lm.setMarginStart((int) (AppSettings.appScale * 20));

                txtUserName.setTypeface(AppSettings.fontSemiBold);
                txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 54);

                txtFollow.setTypeface(AppSettings.fontSemiBold);
                txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 27);

                lblSchnaps.setTypeface(AppSettings.fontSemiBold);
                lblSchnaps.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 37);

                txtSchnaps.setTypeface(AppSettings.fontBold);
                txtSchnaps.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 54);

                lblFollowers.setTypeface(AppSettings.fontSemiBold);
                lblFollowers.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 37);

                txtFollowers.setTypeface(AppSettings.fontBold);
                txtFollowers.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 54);

                lblFollowing.setTypeface(AppSettings.fontSemiBold);
                lblFollowing.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 37);

                txtFollowing.setTypeface(AppSettings.fontBold);
                txtFollowing.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 54);

                lblSchmiles.setTypeface(AppSettings.fontSemiBold);
                lblSchmiles.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 37);

                txtSchmiles.setTypeface(AppSettings.fontBold);
                txtSchmiles.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 54);

                // Toggles the smile: the local myLike value flips first so the button's selected
                // state updates on redraw, then the matching add or remove request is sent and the
                // change is reported; mainInterface is not checked here and must be set.
                imgSmile.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (consumer.myLike == 1) {
                            consumer.myLike = 0;
                            WSManager.doRemoveConsumerSmile(ConsumerDetailFragment.this, consumer.id);
                            mainInterface.onSmileUpdateNotify(consumer.id, 0, 1);
                        } else {
                            consumer.myLike = 1;
                            WSManager.doAddConsumerSmile(ConsumerDetailFragment.this, consumer.id);
                            mainInterface.onSmileUpdateNotify(consumer.id, 1, 1);
                        }

                       // adapter here is the fragment's field, the same instance that holds this
                       // holder.
                       adapter.notifyDataSetChanged();
                    }
                });

                txtFollow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Unfollowing needs confirmation through a yes/no alert with id 1,
                        // completed in MyAlertOnButtonClick; following is sent at once, with no
                        // alert.
                        if (consumer.isConnected) {
                            String msg = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER", getActivity())), consumer.fullName);

                            MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerDetailFragment.this, 1, msg, AppUtils.getIDColor("RED", getActivity()));

                        } else {
                            WSManager.doFollowConsumer(ConsumerDetailFragment.this, consumer.id);
                            mainInterface.onFollowUpdateNotify(consumer.id, 1, 1);
                            consumer.isConnected = true;
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        public void setLoadingMore(boolean loadingMore) {
            this.loadingMore = loadingMore;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);

            // The holder class cast below relies on onCreateViewHolder having built the holder for
            // the same view type.
            if (getItemViewType(position) == 0) {
                SupportHelpers.LoadingViewHolder lvh = (SupportHelpers.LoadingViewHolder) holder;
                lvh.startAnim();
            } else {
                if (type == 1) {
                    ViewHolder holderMain = (ViewHolder) holder;

                    holderMain.txtUserName.setText(consumer.userName);
                    String sFollow = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_SCHNAPS_PROFILE", context), (int) consumer.schnaps);
                    holderMain.lblSchnaps.setText(sFollow);
                    sFollow = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_FOLLOWERS_PROFILE", context), (int) consumer.followers);
                    holderMain.lblFollowers.setText(sFollow);
                    sFollow = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_FOLLOWING_PROFILE", context), (int) consumer.following);
                    holderMain.lblFollowing.setText(sFollow);
                    sFollow = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_SMILE_PROFILE", context), (int) consumer.schmiles);
                    holderMain.lblSchmiles.setText(sFollow);

                    holderMain.txtSchnaps.setText(String.valueOf(consumer.schnaps));
                    holderMain.txtFollowers.setText(String.valueOf(consumer.followers));
                    holderMain.txtFollowing.setText(String.valueOf(consumer.following));
                    holderMain.txtSchmiles.setText(String.valueOf(consumer.schmiles));
                    // The quote text is set only when it is non-null and not empty.
                    if ((consumer.quote != null) && (!consumer.quote.equals("")))
                        holderMain.txtQuote.setText(consumer.quote);

                    Glide.with(context).load(consumer.pic).into(holderMain.pic);
                    Glide.with(context).load(consumer.cover).into((holderMain.coverImage));

                    // On the viewer's own profile the follow, arrow and smile views are hidden and
                    // the more button stays; on another profile the more button is hidden and the
                    // follow text and arrow follow isConnected; with no current consumer all four
                    // are hidden.
                    if (AppSettings.currentConsumer != null) {
                        if (consumer.id.equals(AppSettings.currentConsumer.id)) {
                            holderMain.txtFollow.setVisibility(View.GONE);
                            holderMain.imgRight.setVisibility(View.GONE);
                            holderMain.imgSmile.setVisibility(View.GONE);
                        } else {
                            holderMain.btMore.setVisibility(View.GONE);

                            if (consumer.isConnected) {
                                holderMain.txtFollow.setText(getResources().getText(AppUtils.getIDString("STR_FOLLOWING", getActivity())));
                                holderMain.imgRight.setVisibility(View.VISIBLE);
                            } else {
                                holderMain.txtFollow.setText(getResources().getText(AppUtils.getIDString("STR_FOLLOW", getActivity())));
                                holderMain.imgRight.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        holderMain.txtFollow.setVisibility(View.GONE);
                        holderMain.imgRight.setVisibility(View.GONE);
                        holderMain.imgSmile.setVisibility(View.GONE);
                        holderMain.btMore.setVisibility(View.GONE);
                    }
                    // The smile button's selected state shows whether myLike is 1.
                    holderMain.imgSmile.setSelected(consumer.myLike == 1);
                } else {
                    ViewHolderPost holderPost = (ViewHolderPost) holder;
                    // Post rows start at position 1, so position - 1 is the feed index.
                    FeedEntry postData = (FeedEntry) feed.get(position - 1);
                    Glide.with(context).load(postData.imageName).into((holderPost.pic));

                    // The position stored here is what postClickListener turns back into a feed
                    // index.
                    holderPost.all.setTag(position);
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(context);

            // The layout inflated per view type matches the holder class that onBindViewHolder
            // casts to.
            if (viewType == 0) {

                View view = inflater.inflate(AppUtils.getIDLayout("loading_cell", context), viewGroup, false);
                holder = new SupportHelpers.LoadingViewHolder(view, context);

            } else if (viewType == 1) {
                View view = inflater.inflate(AppUtils.getIDLayout("user_header", context), viewGroup, false);
                holder = new ViewHolder(view);
            } else {
                View view = inflater.inflate(AppUtils.getIDLayout("post_image_cell", context), viewGroup, false);
                holder = new ViewHolderPost(view);
            }

            return holder;

        }


    }
}
