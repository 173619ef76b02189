/*
 * Shows a two-column grid of consumers from a server search, filtered by a search box and loaded a
 * page at a time as the user scrolls, with like and follow toggles on each card. Searches go
 * through WSManager with this fragment as the listener. ServerEvent parses each reply and posts
 * list changes through handler, so items, the adapter and the swipe spinner change together. One
 * pagingInfo is shared by the text search, pull-to-refresh and bottom paging, and the adapter's
 * loading-more flag decides whether a reply replaces or appends items. The handler and views come
 * from onCreateView, so onActivityCreated, the text watcher and the click listeners need it to
 * have run first.
 */
package com.selribex.common.views.consumer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Consumer;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.RecyclerConsumersGridAdapter;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;

public class ConsumerStartupStep5 extends Fragment implements WSManager.WSServerListener, FragmentInterface, MyAlert.MyAlertListener, MyRecyclerView.OnBottomReachedListener {

    private MainInterface mainInterface;
    private MyRecyclerView recyclerView;
    private EditText searchBox;
    private Handler handler;

    private RecyclerConsumersGridAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private WSManager.PagingInfo pagingInfo;
    /**
     * Set from has_more in each successful search reply and checked by onBottomReached. It starts
     * false, so no page 2 is asked for before a first reply arrives.
     */
    private boolean hasMore = false;
    /**
     * The card last toggled. It is kept while the unfollow alert is open, so MyAlertOnButtonClick
     * knows which consumer to act on, and that method clears it after any button.
     */
    private Object selectedItem;

    /**
     * The same list is handed to the adapter, so clearing or appending here and then notifying is
     * how the grid changes. Entries that are not Consumer are skipped by the toggles.
     */
    private ArrayList<Object> items = new ArrayList<>();

    private View.OnClickListener likeClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A view with no tag is ignored; otherwise the tag is read as an index into items.
            if(view.getTag() == null)return;
            int index = (int)view.getTag();
            toggleLike(items, index);
        }
    };

    private View.OnClickListener followClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getTag() == null)return;
            int index = (int)view.getTag();
            toggleFollow(items, index);
        }
    };

    /**
     * Restarts the search at page 1 with 20 per page, a fresh timestamp and the current box text.
     * Clearing loading-more makes ServerEvent replace items instead of appending to them.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            pagingInfo.setValues(1, 20, System.currentTimeMillis(), searchBox.getText().toString());
            swipeRefresh.setRefreshing(true);
            adapter.setLoadingMore(false);
            WSManager.doSearchConsumers(ConsumerStartupStep5.this, pagingInfo, AppSettings.myLocation);
        }
    };

    public static ConsumerStartupStep5 newInstance(MainInterface listener) {
        ConsumerStartupStep5 f = new ConsumerStartupStep5();
        // The listener is set directly here; if the system recreates the fragment without this
        // method, onAttach takes it from the context instead.
        f.mainInterface = listener;
        return f;
    }

    public void ServerEvent(WSTask.QueueEntry response) {
        // Replies that arrive after the fragment has left its activity are dropped, since
        // getResources and the views would not be usable.
        if (!this.isAdded()) return;

        if (response.getResponseCode() == 200) {
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(response.getResponse()).getAsJsonObject();
            JsonObject jsonErr = json.getAsJsonObject("err");
            int errorCode = jsonErr.getAsJsonPrimitive("code").getAsInt();

            // Like, unlike, follow and unfollow requests also name this fragment as listener, but
            // their 200 replies are parsed and then ignored, because only the search method is
            // handled.
            if (response.getMethod() == WSManager.WS_SEARCH_CONSUMERS) {
                if (errorCode == 0) {
                    // The reply is for text the user has since changed. Each edit schedules a
                    // newer search, so the spinner is left on for that search.
                    if (!response.getEntryTag().equals(searchBox.getText().toString())) {
                        return;
                    }
                    JsonObject searchData = json.get("data").getAsJsonObject();
                    // Only the value 1 means more pages; any other value stops bottom paging.
                    hasMore = searchData.getAsJsonPrimitive("has_more").getAsInt()==1;
                    final ArrayList<Object> consumers = new ArrayList<>();
                    SupportHelpers.parseConsumersJson(consumers, searchData.getAsJsonArray("consumers"));
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A fresh search replaces the list; a page request appends to it. For
                            // example, a page 1 reply of 20 consumers leaves 20 items, and a page
                            // 2 reply of 20 then leaves 40.
                            if (!adapter.isLoadingMore())
                                items.clear();
                            items.addAll(consumers);
                            adapter.setLoadingMore(false);
                            adapter.notifyDataSetChanged();
                            swipeRefresh.setRefreshing(false);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(false);
                            if (adapter.isLoadingMore()) {
                                // Undoes the increment made in onBottomReached. For example, a
                                // failed page 3 puts page back to 2, so the next bottom reach asks
                                // for page 3 again.
                                pagingInfo.page--;
                            }
                            adapter.setLoadingMore(false);
                        }
                    });
                }
            }
        } else if (response.getResponseCode() == 408) {
            // HTTP 408 is reported as having no internet. Like other failures, it rolls back a
            // pending page and stops both spinners.
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                    getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())),
                    AppUtils.getIDColor("RED", getActivity()));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                    if (adapter.isLoadingMore()) {
                        pagingInfo.page--;
                    }
                    adapter.setLoadingMore(false);
                }
            });
        } else {
            // Any other status, including failures of like or follow calls, shows the generic
            // network alert and rolls back a pending page.
            MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                    getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())),
                    AppUtils.getIDColor("RED", getActivity()));
            handler.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                    if (adapter.isLoadingMore()) {
                        pagingInfo.page--;
                    }
                    adapter.setLoadingMore(false);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        swipeRefresh.setRefreshing(true);
        // The first load runs 100 ms after the activity is created, with the spinner already
        // showing.
        handler.postDelayed(searchRunnable, 100);
    }

    public void onBottomReached(RecyclerView recyclerView) {
        // No page is requested while a full refresh is running, when the last reply said there is
        // no more, or while a page is already pending. Page is raised before the call, so the
        // request asks for the next page.
        if (!swipeRefresh.isRefreshing() && hasMore && !adapter.isLoadingMore()) {
            pagingInfo.page++;
            WSManager.doSearchConsumers(this, pagingInfo, AppSettings.myLocation);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Setting loading-more makes the adapter show its loading row and tells
                    // ServerEvent to append the reply instead of replacing items.
                    adapter.setLoadingMore(true);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at page 1 with 20 per page; searchRunnable later adds the search text.
        pagingInfo = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(AppUtils.getIDLayout("fragment_start_consumer_5", getActivity()), container, false);

        // Built on the thread running onCreateView, the main thread, so every posted runnable that
        // touches views runs there.
        handler = new Handler();

        View topBar = v.findViewById(AppUtils.getID("topBar", getActivity()));
        View boxTitle = v.findViewById(AppUtils.getID("boxTitle", getActivity()));
        View barSearch;

        // The top bar is two bar heights plus the status bar; with a bar of 150 and a status bar
        // of 60, it gets a height of 360.
        AppUtils.setLayoutParams(topBar.getLayoutParams(), -1.0F, 2 * AppSettings.topBarHeight + AppSettings.statusBarHeight, -1.0F, -1.0F, -1.0F, -1.0F);

        TextView labelTopStep1 = (TextView) v.findViewById(AppUtils.getID("labelTopStep1", getActivity()));
        AppUtils.setTextProperties(labelTopStep1, AppSettings.fontRegular, 45 * AppSettings.appScale);

        ImageView btBack = (ImageView) v.findViewById(AppUtils.getID("btBack", getActivity()));
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) mainInterface.onFragmentBack();
            }
        });

        AppUtils.setLayoutParams(btBack.getLayoutParams(), 60 * AppSettings.appScale, 60 * AppSettings.appScale, -1.0F, -1.0F, -1.0F, 60 * AppSettings.appScale);
        AppUtils.setLayoutParams(boxTitle.getLayoutParams(), -1.0F, AppSettings.topBarHeight, AppSettings.statusBarHeight, -1.0F, 60 * AppSettings.appScale, 60 * AppSettings.appScale);

        // Search box
        searchBox = (EditText) v.findViewById(AppUtils.getID("searchBox", getActivity()));
        searchBox.setTypeface(AppSettings.fontSemiBold);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Each edit schedules its own search 100 ms later. Quick typing can send several, and
            // ServerEvent drops the replies whose tag no longer matches the box.
            public void afterTextChanged(Editable editable) {
                swipeRefresh.setRefreshing(true);
                handler.postDelayed(searchRunnable, 100);
            }
        });

        // The width leaves room for the magnifier and delete buttons, each 0.6 bar wide. With a
        // screen of 1080, density 3 and a bar of 150, it is 1080 − 120 − 240 = 720.
        AppUtils.setLayoutParams(searchBox.getLayoutParams(), AppSettings.screenWidth - 40 * AppSettings.density - 1.6f * AppSettings.topBarHeight, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F);

        View btMagnifier = v.findViewById(AppUtils.getID("btMagnifier", getActivity()));
        AppUtils.setLayoutParams(btMagnifier.getLayoutParams(), 0.6f * AppSettings.topBarHeight, 0.6f * AppSettings.topBarHeight, -1.0F, -1.0F, -1.0F, -1.0F);

        View btDelete = v.findViewById(AppUtils.getID("btDelete", getActivity()));
        AppUtils.setLayoutParams(btDelete.getLayoutParams(), 0.6f * AppSettings.topBarHeight, 0.6f * AppSettings.topBarHeight, -1.0F, -1.0F, -1.0F, -1.0F);

        btDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clearing the box shows the spinner and searches again with empty text.
                searchBox.setText("");
                swipeRefresh.setRefreshing(true);
                handler.postDelayed(searchRunnable, 100);
            }
        });

        barSearch = v.findViewById(AppUtils.getID("barSearch", getActivity()));
        AppUtils.setLayoutParams(barSearch.getLayoutParams(), (int) (AppSettings.screenWidth - 40 * AppSettings.density), 0.9f * AppSettings.topBarHeight, -1.0F, -1.0F, -1.0F, -1.0F);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // A transparent tint hides the default EditText underline on API 21 and later.
            searchBox.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        } else {
            searchBox.getBackground().setColorFilter(getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
            searchBox.getBackground().clearColorFilter();
        }

        // List

        recyclerView = (MyRecyclerView) v.findViewById(AppUtils.getID("recyclerView", getActivity()));
        recyclerView.setOnBottomReachedListener(this);
        // The grid has two columns.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));

        adapter = new RecyclerConsumersGridAdapter(getActivity(), items);
        adapter.setFollowClick(followClickListener);
        adapter.setLikeClick(likeClickListener);
        recyclerView.setAdapter(adapter);

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(AppUtils.getID("swipe", getActivity()));
        swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull is ignored while a page is loading, so that page's reply cannot be mixed
                // into a fresh list. Otherwise it resets to page 1 and searches at once, with no
                // delay.
                if (!adapter.isLoadingMore()) {
                    swipeRefresh.setRefreshing(true);
                    pagingInfo.setValues(1, 20, System.currentTimeMillis(), searchBox.getText().toString());
                    WSManager.doSearchConsumers(ConsumerStartupStep5.this, pagingInfo, AppSettings.myLocation);
                }
            }
        });

        // The list fills the content height minus the status bar and one bar; onKeyboardShow and
        // onKeyboardHide reapply the same formula.
        AppUtils.setLayoutParams(recyclerView.getLayoutParams(), -1.0F, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight, -1.0F, -1.0F, -1.0F, -1.0F);

        View btNext = v.findViewById(AppUtils.getID("btNext", getActivity()));
        TextView labelNext = (TextView) v.findViewById(AppUtils.getID("labelNext", getActivity()));
        AppUtils.setTextProperties(labelNext, AppSettings.fontSemiBold, 27 * AppSettings.appScale);

        ImageView imgTriangle = (ImageView) v.findViewById(AppUtils.getID("imgTriangle", getActivity()));
        AppUtils.setLayoutParams(imgTriangle.getLayoutParams(), 200 * AppSettings.appScale, 174 * AppSettings.appScale, -1.0F, -1.0F, -1.0F, -1.0F);

        btNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) mainInterface.onGoNextFirstTime();
            }
        });

        // A click listener makes the root clickable, so taps on empty space stop here instead of
        // reaching views underneath.
        v.setOnClickListener(AppSettings.emptyClick);

        // Applies the list height again 400 ms after the view is created, once the first layout
        // has run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.setLayoutParams(recyclerView.getLayoutParams(), -1.0F, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight, -1.0F, -1.0F, -1.0F, -1.0F);
            }
        }, 400);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Restores the listener when the fragment is recreated by the system without newInstance.
        if (mainInterface == null && context instanceof MainInterface)
            mainInterface = (MainInterface) context;
    }

    public void onDetach() {
        super.onDetach();
        // With the listener cleared, toggleLike and toggleFollow return early and the back and
        // next buttons do nothing until the fragment is attached again.
        mainInterface = null;
    }

    public void onKeyboardHide() {
        AppUtils.setLayoutParams(recyclerView.getLayoutParams(), -1.0F, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight, -1.0F, -1.0F, -1.0F, -1.0F);
        recyclerView.requestLayout();
    }

    public void onKeyboardShow(int height) {
        // Shrinks the list by the keyboard height. With content 2000, keyboard 800, status bar 60
        // and bar 150, the list is 990 tall.
        AppUtils.setLayoutParams(recyclerView.getLayoutParams(), -1.0F, AppSettings.contentHeight - height - AppSettings.statusBarHeight - AppSettings.topBarHeight, -1.0F, -1.0F, -1.0F, -1.0F);
        recyclerView.requestLayout();
    }

    public void MyAlertOnButtonClick(int tag, int which) {
        // Tag 1 is the unfollow confirmation opened by toggleFollow. Only YES changes anything: it
        // marks the consumer not connected, sends the unfollow and reports the change with value
        // 0. Every answer redraws the grid and forgets the selection.
        if (tag == 1) {
            if (which == MyAlert.BUTTON_YES) {
                // Unfollow
                if (selectedItem!=null&&selectedItem instanceof Consumer) {
                    ((Consumer)selectedItem).isConnected=false;
                    WSManager.doUnfollowConsumer(this, ((Consumer)selectedItem).id);
                    if (mainInterface != null) mainInterface.onFollowUpdateNotify(((Consumer)selectedItem).id, 0, 1);
                }
            }
        }
        adapter.notifyDataSetChanged();
        selectedItem = null;
    }

    private void toggleLike(ArrayList<Object> items, int index) {
        // A null entry or a missing listener makes the tap do nothing; index must be within items.
        if (items.get(index) == null || mainInterface == null) return;

        selectedItem = items.get(index);
        if(selectedItem instanceof Consumer) {
            // The like is flipped on the card and reported before the server answers, and the
            // server reply is not checked afterwards.
            if (((Consumer) selectedItem).myLike == 0) {
                // Doesn't like, it will
                ((Consumer) selectedItem).myLike = 1;
                WSManager.doAddConsumerSmile(this, ((Consumer) selectedItem).id);
                mainInterface.onSmileUpdateNotify(((Consumer) selectedItem).id, 1, 1);
            } else {
                // Does like, it won't anymore
                ((Consumer) selectedItem).myLike = 0;
                WSManager.doRemoveConsumerSmile(this, ((Consumer) selectedItem).id);
                mainInterface.onSmileUpdateNotify(((Consumer) selectedItem).id, 0, 1);
            }
        }
        // The redraw is posted to the handler, unlike toggleFollow, which notifies the adapter
        // directly.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void toggleFollow(ArrayList<Object> items, int index) {
        if (items.get(index) == null || mainInterface == null) return;

        selectedItem = items.get(index);
        if(selectedItem instanceof Consumer) {
            // Unfollowing waits for the yes/no alert and changes nothing yet; following takes
            // effect on the card and is reported at once.
            if (((Consumer) selectedItem).isConnected) {
                // Follows, it won't anymore
                String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER", getActivity())), ((Consumer) selectedItem).fullName);
                MyAlertsService.showAlertYesNo(getFragmentManager(), this, 1, message, AppUtils.getIDColor("RED", getActivity()));

            } else {
                // Does not follow, it will
                ((Consumer) selectedItem).isConnected = true;
                WSManager.doFollowConsumer(this, ((Consumer) selectedItem).id);
                mainInterface.onFollowUpdateNotify(((Consumer) selectedItem).id, 1, 1);
            }
        }
        adapter.notifyDataSetChanged();
    }


    // -- FragmentInterface --

    public boolean doScrollTop() {
        // Nothing in this grid is scrolled to the top; false is returned to the caller.
        return false;
    }

    /**
     * Left empty, so image, follow and smile updates made in other screens are not shown in this
     * list until it reloads.
     */
    public void onUpdateUserImage(String userId, boolean forFeed, boolean bigSize, String fileName) {

    }

    public void onFollowUpdate(String userId, int type, int value) {

    }

    public void onSmileUpdate(String userId, int type, int value) {

    }

    public void onRequestReload() {

    }

    public void onRequestRefresh() {

    }

}
