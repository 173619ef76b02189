/*
 * Shows a paged list of comments for one post or promotion, fetched through WSManager and
 * refreshed by pull-to-refresh or by scrolling to the bottom. onCreateView builds the top bar,
 * hands the shared comments list to the adapter and sends the first request. ServerEvent parses
 * each comments reply and, in runnables posted to handler, either replaces the list or appends to
 * it, depending on the adapter's loading-more flag. That flag, hasMore and pagingInfo together
 * decide when another page may be requested. Follow changes made here are reported to
 * mainInterface, while changes made elsewhere arrive through onFollowUpdate and onUpdateUserImage.
 */
package com.selribex.common.views;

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
import com.selribex.common.model.Comment;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.RecyclerCommentsAdapter;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;

/**
 * One instance receives web service replies, bottom-of-list events, alert button clicks and update
 * callbacks from the host.
 */
public class CommentsListFragment extends Fragment implements
        WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener, MyAlert.MyAlertListener,
        FragmentInterface {

    /**
     * Any targetType other than POSTS_COMMENTS falls through to the promo comment requests.
     */
    public static final int POSTS_COMMENTS = 1;
    public static final int PROMOS_COMMENTS = 2;
    /**
     * Assigned only in newInstance, so it can be null; each use checks for null before calling it.
     */
    private MainInterface mainInterface;
    private MyRecyclerView recyclerView;
    /**
     * Bound to the looper of the thread that constructs the fragment; views and the comments list
     * are changed in runnables posted here rather than directly in ServerEvent.
     */
    private Handler handler = new Handler();
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The page number is incremented by onBottomReached and reset to page 1 by the initial load
     * and by refresh.
     */
    private WSManager.PagingInfo pagingInfo;
    private RecyclerCommentsAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Holds the comment across the follow click and the alert answer, so MyAlertOnButtonClick
     * knows which user to unfollow.
     */
    private Comment selectedComment;
    /**
     * Taken from the has_more field of the latest successful reply and checked before another page
     * is requested.
     */
    private boolean hasMore = false;
    /**
     * The adapter is given this same instance, so it is cleared and refilled in place and never
     * reassigned.
     */
    private ArrayList<Comment> comments = new ArrayList<>();
    private String targetId;
    private int targetType;
    private ImageView notificationsButton, localPromosButton;

    private View.OnClickListener userClickListener = new View.OnClickListener() {
        public void onClick(View view) {

            if (mainInterface == null)
                return;

            // The adapter stores the item position as an Integer tag, which is used here as an
            // index into comments.
            int index = (Integer) view.getTag();
            selectedComment = comments.get(index);

            // Opens the author's profile unless it is the signed-in consumer; with no consumer
            // signed in, every author opens.
            if (AppSettings.currentConsumer == null || !selectedComment.idUser.equals(AppSettings.currentConsumer.id))
                mainInterface.openConsumerDetail(selectedComment.idUser);
        }
    };
    private View.OnClickListener followClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int index = (Integer) view.getTag();
            selectedComment = comments.get(index);

            // Unfollowing needs confirmation; the answer comes back in MyAlertOnButtonClick with
            // the same tag.
            if (selectedComment.connected) {
                String title = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER", getActivity())), selectedComment.userName);
                // 6425 tags the unfollow confirmation alert
                MyAlertsService.showAlertYesNo(getFragmentManager(), CommentsListFragment.this, 6425, title, AppUtils.getIDColor("RED", getActivity()));
            } else {

                // The row shows as followed before the server replies; ServerEvent does nothing
                // with a follow reply except show an alert on a non-200 code.
                selectedComment.connected = true;
                adapter.notifyDataSetChanged();
                WSManager.doFollowConsumer(CommentsListFragment.this, selectedComment.idUser);
                if (mainInterface != null)
                    mainInterface.onFollowUpdateNotify(selectedComment.idUser, 1, 1);
            }
        }
    };

    /**
     * Sets the host, target id and target type directly on the new instance; targetType chooses
     * between the post and promo endpoints.
     */
    public static CommentsListFragment newInstance(MainInterface mainInterface, String targetId, int targetType) {
        CommentsListFragment fragment = new CommentsListFragment();
        fragment.mainInterface = mainInterface;
        fragment.targetId = targetId;
        fragment.targetType = targetType;

        return fragment;
    }

    public void MyAlertOnButtonClick(int _tag, int _button) {
        // unfollow confirmation alert, confirmed
        if (_tag == 6425) {
            // Any other button leaves the comment followed.
            if (_button == MyAlert.BUTTON_YES) {
                selectedComment.connected = false;
                WSManager.doUnfollowConsumer(this, selectedComment.idUser);
                if (mainInterface != null)
                    mainInterface.onFollowUpdateNotify(selectedComment.idUser, 0, 1);

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Error codes other than 200 only show an alert: 408 as no connection, all others as a network
     * error. For a comments request the spinner and the loading-more flag are then cleared.
     */
    public void ServerEvent(WSTask.QueueEntry _event) {

        // Replies that arrive while the fragment is not added are dropped, because the alerts
        // below need its resources and fragment manager.
        if (!isAdded())
            return;

        if (_event.getResponseCode() != 200) {

            if (_event.getResponseCode() == 408)
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            else
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));

            // Only a comments request has a spinner and a loading-more flag to reset.
            if (_event.getMethod() == WSManager.WS_GET_COMMENTS) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        swipeRefresh.setRefreshing(false);
                        adapter.setLoadingMore(false);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

        } else {

            if (_event.getMethod() == WSManager.WS_GET_COMMENTS) {

                // The reply is expected to hold err.code and a data object; code 0 means success,
                // and any other code is passed to showErrorMessage.
                JsonObject networkRoot = new JsonParser().parse(_event.getResponse()).getAsJsonObject();
                int resultCode = networkRoot.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                if (resultCode == 0) {

                    JsonObject data = networkRoot.get("data").getAsJsonObject();


                    // Only the value 1 allows onBottomReached to ask for the next page.
                    hasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;

                    final ArrayList<Comment> parsedComments = new ArrayList<>();
                    // Parsing happens here, but the shared list is changed only inside the posted
                    // runnable.
                    SupportHelpers.parseComments(parsedComments, data.getAsJsonArray("comments"));

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A page reply is appended, and an initial or refresh reply replaces
                            // the list. For example, 20 comments plus a page-2 reply of 20 gives
                            // 40, while a refresh reply of 15 leaves 15.
                            if (!adapter.isLoadingMore())
                                comments.clear();

                            comments.addAll(parsedComments);
                        }
                    });
                } else
                    SupportHelpers.showErrorMessage(resultCode, getActivity(), getFragmentManager());


                // Posted after the merge runnable, so the handler runs it second; the loading-more
                // flag is cleared only after the merge has read it. It runs for error codes as
                // well.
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
    }

    /**
     * Returns false when the first row is already visible and true when a scroll was started, so a
     * caller can tell whether anything was done.
     */
    public boolean doScrollTop() {

        if (layoutManager.findFirstVisibleItemPosition() == 0)
            return false;


        recyclerView.smoothScrollToPosition(0);
        return true;
    }

    public void onBottomReached(RecyclerView recycler) {

        // Blocks a second page request while one is pending and stops once the server reports no
        // more pages.
        if (!hasMore || adapter.isLoadingMore())
            return;

        adapter.setLoadingMore(true);
        // After the page-1 load this asks for page 2 with the same page size and timestamp.
        pagingInfo.page++;

        if (targetType == POSTS_COMMENTS)
            WSManager.doGetPostComments(this, targetId, pagingInfo);
        else
            WSManager.doGetPromoComments(this, targetId, pagingInfo);

        // Redraws so the adapter can reflect its loading-more state while the request is pending.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layout and view ids are looked up by resource name through AppUtils.
        View rootView = inflater.inflate(AppUtils.getIDLayout("fragment_post_comments", getActivity()), container, false);

        LinearLayout.LayoutParams lp;
        FrameLayout topBar = (FrameLayout) rootView.findViewById(AppUtils.getID("topBar", getActivity()));
        lp = (LinearLayout.LayoutParams) topBar.getLayoutParams();
        lp.height = AppSettings.topBarHeight;
        lp.topMargin = AppSettings.statusBarHeight;

        TextView title = (TextView) rootView.findViewById(AppUtils.getID("txtTitle", getActivity()));
        title.setTypeface(AppSettings.fontLight);
        // The text size is 45 px multiplied by the app scale factor.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        ImageView createBrand = (ImageView) rootView.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        lp = (LinearLayout.LayoutParams) createBrand.getLayoutParams();
        lp.height = (int) (AppSettings.topBarHeight * 0.5);
        // The width keeps a 369:360 ratio to the height. For example, topBarHeight 120 gives a
        // height of 60 and a width of 61.
        lp.width = lp.height * 369 / 360;
        createBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.goCreateBrand(null);
            }
        });

        ImageView createTagLine = (ImageView) rootView.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        lp = (LinearLayout.LayoutParams) createTagLine.getLayoutParams();
        lp.height = (int) (AppSettings.topBarHeight * 0.5);
        // The width keeps a 544:360 ratio, so a height of 60 gives 32640 / 360 = 90 after integer
        // division.
        lp.width = lp.height * 544 / 360;
        createTagLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null)
                    mainInterface.goCreateTagLine();
            }
        });

        notificationsButton = (ImageView) rootView.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null)
                    mainInterface.goNotifications();
            }
        });
        lp = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
        lp.width = (int) (AppSettings.topBarHeight * 0.5);
        lp.height = (int) (AppSettings.topBarHeight * 0.5);

        localPromosButton = (ImageView) rootView.findViewById(AppUtils.getID("btLocalPromos", getActivity()));

        // A signed-in merchant does not get the local promotions button.
        if (AppSettings.currentMerchant != null)
            localPromosButton.setVisibility(View.GONE);
        else
        {
            localPromosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mainInterface != null)
                        mainInterface.goLocalPromotions();
                }
            });
            lp = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
            lp.width = (int) (AppSettings.topBarHeight * 0.5);
            lp.height = (int) (AppSettings.topBarHeight * 0.5);
        }

        recyclerView = (MyRecyclerView) rootView.findViewById(AppUtils.getID("recyclerView", getActivity()));
        // Both click listeners read the tag positions into this same comments list.
        adapter = new RecyclerCommentsAdapter(getActivity(), comments);
        adapter.setUserClick(userClickListener);
        adapter.setFollowClick(followClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnBottomReachedListener(this);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(AppUtils.getID("swipe", getActivity()));
        swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A refresh is ignored while a page request is pending; otherwise its reply would
                // arrive with loading-more set and be appended instead of replacing the list.
                if (adapter.isLoadingMore())
                    return;

                if (adapter.isLoadingMore())
                    return;

                // Refresh starts again at page 1 with page size 15 and a new timestamp. The reply
                // replaces the list because loading-more is false.
                pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());

                if (targetType == POSTS_COMMENTS)
                    WSManager.doGetPostComments(CommentsListFragment.this, targetId, pagingInfo);
                else
                    WSManager.doGetPromoComments(CommentsListFragment.this, targetId, pagingInfo);
            }
        });

        // The first load asks for page 1 with page size 20.
        pagingInfo = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
        if (targetType == POSTS_COMMENTS)
            WSManager.doGetPostComments(CommentsListFragment.this, targetId, pagingInfo);
        else
            WSManager.doGetPromoComments(CommentsListFragment.this, targetId, pagingInfo);

        // The spinner is started in a posted runnable and is stopped when ServerEvent handles the
        // reply, whether it succeeds or fails.
        handler.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });

        rootView.setOnClickListener(AppSettings.emptyClick);

        return rootView;
    }

    /**
     * Only flag 1 is applied. Every comment by that user is updated, with connected 1 meaning
     * followed and any other value meaning not followed.
     */
    public void onFollowUpdate(String userId, int connected, int flag) {
        if (flag == 1) {
            for (Comment c : comments) {
                if (c.idUser.equals(userId))
                    c.connected = connected == 1 ? true : false;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Smile, keyboard and refresh callbacks from FragmentInterface do nothing in this list.
     */
    public void onSmileUpdate(String postId, int value, int flag) {
    }

    public void onUpdateUserImage(String userId, boolean refreshProfile, boolean refreshComments, String imageurl) {

        // Pictures change only when both refresh flags are set, and then every comment by that
        // user gets the new image URL.
        if (refreshProfile && refreshComments) {
            for (Comment c : comments)
                if (c.idUser.equals(userId))
                    c.pic = imageurl;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    public void onKeyboardHide() {
    }

    public void onKeyboardShow(int height) {
    }

    public void onRequestRefresh() {
    }

    public void onRequestReload() {
    }

    public void onDetach() {
        super.onDetach();
    }

}
