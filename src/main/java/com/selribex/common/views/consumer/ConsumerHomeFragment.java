package com.selribex.common.views.consumer;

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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainConsumer;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Comment;
import com.selribex.common.model.FeedEntry;
import com.selribex.common.model.PinData;
import com.selribex.common.model.PromotionFeed;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.RecyclerFeedAdapter;
import com.selribex.common.support.SupportHelpers;
import com.selribex.common.views.CommentsFragment;
import com.selribex.common.views.CommentsListFragment;

import java.util.ArrayList;

import mobile.sarproj.com.layout.SwipeLayout;

/**
 * Serves several callback roles: ServerEvent receives network replies, onBottomReached triggers
 * paging, MyAlertOnButtonClick handles confirmations, onCommentSelected handles the comment
 * picker, and the FragmentInterface methods are called by the host.
 */
public class ConsumerHomeFragment extends Fragment implements RecyclerFeedAdapter.CellHashTagTap, WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener, FragmentInterface, CommentsFragment.CommentsInterface, MyAlert.MyAlertListener {

    /**
     * Navigation and cross-screen notification target. It is set only by newInstance and cleared
     * in onDetach, so every use below first checks it for null and quietly skips the action when
     * it is null.
     */
    private MainInterface 			mainInterface;

    private SwipeRefreshLayout 		swipeRefresh;
    private LinearLayoutManager 	layoutManager;
    private RecyclerFeedAdapter 	feedAdapter;
    private MyRecyclerView 			recyclerView;
    private LinearLayout 			emptyContainer;
    /**
     * Paging state for feed requests. A fresh load always makes a new instance for page 1 with 15
     * items and the current time. Loading more increments page on the same instance, so the time
     * from the fresh load is kept.
     */
    private WSManager.PagingInfo 	pagingInfo;
    private ImageView 				notificationsButton;
    private ImageView 				localPromosButton;

    private ArrayList<Object> 		feedItems = new ArrayList<>();
    /**
     * Copy of has_more from the last successful feed reply, which is true only when the server
     * sent 1. onBottomReached requests nothing further while it is false.
     */
    private boolean 				hasMore = false;
    /**
     * Set to true when a page 1 reload is sent from pull to refresh, onRequestReload or a
     * successful share, delete or ignore. ServerEvent clears it once the feed reply or an HTTP
     * error arrives. While it is true, further refreshes and page loads are refused.
     */
    private boolean 				requestPending = false;
    /**
     * Runs the adapter, spinner and scroll changes later on the looper of the thread that built
     * the fragment, instead of inside the callback that asked for them.
     */
    private Handler 				handler = new Handler();
    /**
     * Data object passed to the comment picker opened by commentClick. This class never fills it.
     */
    private BasicData 				tagLineData = new BasicData();
    /**
     * Row that the most recent tap belongs to. MyAlertOnButtonClick and onCommentSelected read it
     * later, so it must not be overwritten between opening an alert or picker and receiving its
     * answer. Only onCommentSelected sets it back to null.
     */
    private Object 					selectedItem;
    /**
     * Comment chosen by the comment-author listeners. Alert 2 unfollows the author of this
     * comment.
     */
    private Comment					selectedComment;

    /**
     * Injects the host interface directly rather than through fragment arguments, so the field is
     * only set when the fragment is created through this method.
     */
    public static ConsumerHomeFragment newInstance(MainInterface mainInterface) {
        ConsumerHomeFragment v = new ConsumerHomeFragment();
        v.mainInterface = mainInterface;
        return v;
    }

    //Context Menu
    /*
    1 - Unfollow Consumer
	2 - Unfollow Comment Consumer
	3 - Flag
	4 - Delete
     */

    @Override
    public void MyAlertOnButtonClick(int alertId, int button) {
        // Alert 1 comes from followClick for both kinds of row. The follow flag is cleared locally
        // before the request goes out. Other screens are then told: status 0 means unfollowed, and
        // type 1 means a consumer while type 2 means a merchant.
        if (alertId == 1) {
            if (button == MyAlert.BUTTON_YES) {
                if (selectedItem instanceof FeedEntry) {
                    ((FeedEntry) selectedItem).consumerFollowing = 0;
                    WSManager.doUnfollowConsumer(this, ((FeedEntry) selectedItem).idConsumer);
                    if (mainInterface != null) {
                        mainInterface.onFollowUpdateNotify(((FeedEntry) selectedItem).idConsumer, 0, 1);
                    }
                } else if (selectedItem instanceof PromotionFeed) {
                    ((PromotionFeed) selectedItem).merchantFollowing = 0;
                    WSManager.doUnfollowMerchant(this, ((PromotionFeed) selectedItem).idMerchant);
                    if (mainInterface != null) {
                        mainInterface.onFollowUpdateNotify(((PromotionFeed) selectedItem).idMerchant, 0, 2);
                    }
                }
                // Redraws the list so the cleared follow flag shows at once. This runs only after
                // a YES answer.
                feedAdapter.notifyDataSetChanged();
            }
        } else if (alertId == 2) { //comment consumer feed follow
            // Flips only the connected flag of the tapped comment. Other rows showing the same
            // user change only if the host calls onFollowUpdate back.
            if (button == MyAlert.BUTTON_YES) {
                selectedComment.connected = false;
                WSManager.doUnfollowConsumer(this, selectedComment.idUser);
                feedAdapter.notifyDataSetChanged();
                if (mainInterface != null) {
                    mainInterface.onFollowUpdateNotify(selectedComment.idUser, 0, 1);
                }
            }
        } else if (alertId == 3) {
            // Nothing changes locally for a flag. ServerEvent takes no action on the 200 reply to
            // these requests.
            if (button == MyAlert.BUTTON_YES) {
                if (selectedItem instanceof FeedEntry) {
                    WSManager.doFlagPost(this, ((FeedEntry) selectedItem).id);
                } else if (selectedItem instanceof PromotionFeed) {
                    WSManager.doFlagPromoShare(this, ((PromotionFeed) selectedItem).id);
                }
            }
        } else if (alertId == 4) {
            // Alert 4 is opened only by deleteClick, which accepts only FeedEntry rows. If the
            // post belongs to the current consumer it is deleted; for anyone else's post
            // doIgnorePost is sent. A successful reply to either request reloads the feed in
            // ServerEvent.
            if (button == MyAlert.BUTTON_YES) {
                if (selectedItem instanceof FeedEntry) {
                    if (!((FeedEntry) selectedItem).idConsumer.equals(AppSettings.currentConsumer.id)) {
                        WSManager.doIgnorePost(this, ((FeedEntry) selectedItem).id);
                    } else {
                        WSManager.doDeletePost(this, ((FeedEntry) selectedItem).id);
                    }
                }
            }
        }
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {
        // Replies that arrive after the fragment is no longer added are dropped. The code below
        // needs getResources and getFragmentManager, which require an attached fragment.
        if (isAdded() == false) {
            return;
        }
        // Only HTTP 200 responses are parsed. Any other status shows an alert, where 408 gets the
        // no-internet text and everything else the generic network error, and it hides the loading
        // overlay. For a feed request it also resets the spinner, pull to refresh and requestPending.
        if (entry.getResponseCode() == 200) {
            // After a successful share, the feed is reloaded from the top so the new shared item
            // shows. The loading overlay that shareClick turned on is hidden here. A non-zero
            // err.code hides the overlay and shows the error.
            if (entry.getMethod() == WSManager.WS_SHARE_POST || entry.getMethod() == WSManager.WS_SHARE_OFFER) {
                // Every reply handled here carries err.code, and 0 means success.
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(entry.getResponse()).getAsJsonObject();
                int responseCode = jsonObject.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                if (responseCode == 0) {
                    // Shows the spinner and jumps to the top before the page 1 reload is
                    // requested. Both steps are posted through the handler together with the other
                    // list changes.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(true);
                            recyclerView.scrollToPosition(0);
                        }
                    });
                    // Blocks pull to refresh and bottom loads until the reload reply arrives.
                    // Because the adapter is not loading more, that reply replaces the whole list.
                    requestPending = true;
                    // Starts again from page 1 with the current time, so page counts from earlier
                    // loads no longer apply.
                    pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
                    WSManager.doGetConsumerFeed(this, pagingInfo);
                    if (mainInterface != null) {
                        mainInterface.hideLoading();
                    }
                } else {
                    if (mainInterface != null) {
                        mainInterface.hideLoading();
                    }
                    // Any non-zero err.code is turned into a user message by SupportHelpers.
                    SupportHelpers.showErrorMessage(responseCode, getActivity(), getFragmentManager());
                }
            } else if (entry.getMethod() == WSManager.WS_DELETE_POST || entry.getMethod() == WSManager.WS_IGNORE_POST) {
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(entry.getResponse()).getAsJsonObject();
                int responseCode = jsonObject.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                // Same reload as after a share, so a deleted or ignored post disappears from the
                // list.
                if (responseCode == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setRefreshing(true);
                            recyclerView.scrollToPosition(0);
                        }
                    });
                    requestPending = true;
                    pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
                    WSManager.doGetConsumerFeed(this, pagingInfo);
                    if (mainInterface != null) {
                        mainInterface.hideLoading();
                    }
                } else {
                    // The error code is shown through SupportHelpers, just as after a failed
                    // share.
                    SupportHelpers.showErrorMessage(responseCode, getActivity(), getFragmentManager());
                }
            } else if (entry.getMethod() == WSManager.WS_GET_CONSUMER_FEED) {
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(entry.getResponse()).getAsJsonObject();
                int responseCode = jsonObject.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                if (responseCode == 0) {
                    JsonObject dataObject = jsonObject.get("data").getAsJsonObject();
                    // Only the value 1 counts as more pages; 0 or any other number stops bottom
                    // loading.
                    hasMore = dataObject.getAsJsonPrimitive("has_more").getAsInt() == 1 ? true : false;
                    // The entries are parsed into a separate list, and feedItems is touched only
                    // inside the posted runnable, so all list changes happen on the handler's
                    // thread.
                    final ArrayList<Object> parsedItems = new ArrayList<>();
                    JsonArray entriesArray = dataObject.getAsJsonArray("entries");
                    SupportHelpers.parseFeedJson(parsedItems, entriesArray);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter's loading-more flag, set in onBottomReached, tells an
                            // appended page from a fresh load. For example, with 15 rows shown, a
                            // page 2 reply of 15 entries gives 30 rows, while a page 1 reply first
                            // clears the list and leaves 15.
                            if (!feedAdapter.isLoadingMore()) {
                                feedItems.clear();
                            }
                            feedItems.addAll(parsedItems);
                            feedAdapter.setLoadingMore(false);
                            // The empty panel depends on the combined total, so an empty next page
                            // does not hide rows that are already shown.
                            if (feedItems.size() == 0) {
                                emptyContainer.setVisibility(View.VISIBLE);
                            } else {
                                emptyContainer.setVisibility(View.GONE);
                            }
                            feedAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    SupportHelpers.showErrorMessage(responseCode, getActivity(), getFragmentManager());
                }
                // Runs after both a success and an error code. It is posted after the data
                // runnable on the same handler, so it runs afterwards. It turns pull to refresh
                // back on, which onBottomReached turned off, and releases the request gate.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setEnabled(true);
                        swipeRefresh.setRefreshing(false);
                        requestPending = false;
                        feedAdapter.setLoadingMore(false);
                    }
                });
            }
        } else {
            // 408 selects the no-internet text; every other status selects the generic network
            // error.
            if (entry.getResponseCode() == 408) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            } else {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
            if (mainInterface != null) {
                mainInterface.hideLoading();
            }
            // Only a failed feed request resets the paging gates. The extra redraw updates the
            // rows after the loading-more flag is cleared.
            if (entry.getMethod() == WSManager.WS_GET_CONSUMER_FEED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setEnabled(true);
                        swipeRefresh.setRefreshing(false);
                        requestPending = false;
                        feedAdapter.setLoadingMore(false);
                        feedAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public boolean doScrollTop() {
        // Returns false when the first row is already visible, leaving the tap to the caller.
        // Otherwise it starts a smooth scroll to the top and returns true.
        if (layoutManager.findFirstVisibleItemPosition() == 0) {
            return false;
        } else {
            recyclerView.smoothScrollToPosition(0);
            return true;
        }
    }

    @Override
    public void onKeyboardHide() {
    }

    @Override
    public void onKeyboardShow(int keyboardHeight) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First load uses the page 1 PagingInfo made in onCreate. onCreateView has already run, so
        // swipeRefresh exists for the posted call.
        WSManager.doGetConsumerFeed(this, pagingInfo);
        handler.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    @Override
    public void onBottomReached(RecyclerView view) {
        // All three gates must pass. No reload may be pending, the server must have reported more
        // entries, and no append may already be running. This keeps a single append in flight.
        if (!requestPending && hasMore && !feedAdapter.isLoadingMore()) {
            // Turning pull to refresh off during an append stops a reload from starting mid-page.
            // ServerEvent turns it back on.
            swipeRefresh.setEnabled(false);
            feedAdapter.setLoadingMore(true);
            // Advances the shared paging state, for example from page 1 to page 2. The size and
            // time from the fresh load are kept.
            pagingInfo.page += 1;
            WSManager.doGetConsumerFeed(this, pagingInfo);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Redraw so the adapter can reflect its new loading-more state.
                    feedAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onCommentSelected(boolean ok, BasicData data) {
        if (mainInterface != null) {
            mainInterface.onFragmentBack();
        }
        if (ok) {
            // When a choice was made, the comment request is sent and the row is updated without
            // waiting for a reply. myComment is set, the count goes up by one, and a Comment built
            // from the current consumer is placed at index 0 so it shows first. For example, a
            // count of 2 becomes 3.
            if (selectedItem instanceof FeedEntry) {
                WSManager.doCommentSchnappTag(this, ((FeedEntry) selectedItem).id, data.id);
                ((FeedEntry) selectedItem).myComment = 1;
                ((FeedEntry) selectedItem).comments = ((FeedEntry) selectedItem).comments + 1;
                feedAdapter.notifyDataSetChanged();
                Comment comment = new Comment();
                comment.idUser = AppSettings.currentConsumer.id;
                comment.userName = AppSettings.currentConsumer.userName;
                comment.fullName = AppSettings.currentConsumer.fullName;
                comment.pic = AppSettings.currentConsumer.pic;
                comment.tagLine = data.name;
                comment.connected = true;
                ((FeedEntry) selectedItem).commentsList.add(0, comment);
                feedAdapter.notifyDataSetChanged();
            } else {
                WSManager.doCommentPromo(this, ((PromotionFeed) selectedItem).id, data.id);
                ((PromotionFeed) selectedItem).myComment = 1;
                ((PromotionFeed) selectedItem).comments = ((PromotionFeed) selectedItem).comments + 1;
                feedAdapter.notifyDataSetChanged();
                Comment comment = new Comment();
                comment.idUser = AppSettings.currentConsumer.id;
                comment.userName = AppSettings.currentConsumer.userName;
                comment.fullName = AppSettings.currentConsumer.fullName;
                comment.pic = AppSettings.currentConsumer.pic;
                comment.tagLine = data.name;
                comment.connected = true;
                ((PromotionFeed) selectedItem).commentsList.add(0, comment);
                feedAdapter.notifyDataSetChanged();
            }
        }
        // Clears the selection whatever the outcome, so a later answer cannot act on this row.
        selectedItem = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onActivityCreated, so the first feed request has paging state to send.
        pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
    }

    private View.OnClickListener userCommentClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if  (mainInterface == null) {
                return;
            }
            // The tag holds "row:comment" indexes. For example, "3:0" selects comment 0 of feed
            // row 3.
            final String tag = (String) view.getTag();
            String [] tagData =  tag.split(":");
            selectedItem =  feedItems.get(Integer.parseInt(tagData[0]));
            if (selectedItem instanceof FeedEntry) {
                selectedComment = ((FeedEntry)selectedItem).commentsList.get(Integer.parseInt(tagData[1]));
            } else {
                selectedComment = ((PromotionFeed)selectedItem).commentsList.get(Integer.parseInt(tagData[1]));
            }
            // Tapping one's own comment does nothing; every other author's profile is opened.
            if (!selectedComment.idUser.equals(AppSettings.currentConsumer.id)) {
                mainInterface.openConsumerDetail(selectedComment.idUser);
            }
        }
    };

    private View.OnClickListener brandClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if  (mainInterface == null) {
                return;
            }
            // This tag, and the tags in the position-based listeners below, must hold the adapter
            // row as an Integer, which indexes feedItems directly.
            final int pos =  ((int)view.getTag());
            selectedItem =  feedItems.get(pos);
            if (selectedItem instanceof FeedEntry) {
                // A non-empty brand id filters posts by brand, passed as the first argument.
                // Otherwise the merchant id fills the second argument. Promotion rows are ignored.
                if (((FeedEntry)selectedItem).idBrand != null && !((FeedEntry)selectedItem).idBrand.equals("")) {
                    mainInterface.openFilteredPosts(((FeedEntry)selectedItem).idBrand, null, null, null, null, null);
                } else {
                    mainInterface.openFilteredPosts(null, ((FeedEntry)selectedItem).idMerchant,  null, null, null, null);
                }
            }
        }
    };

    private View.OnClickListener merchantClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if  (mainInterface == null) {
                return;
            }
            final int pos =  ((int)view.getTag());
            selectedItem =  feedItems.get(pos);
            if (selectedItem instanceof FeedEntry) {
                // Opens the merchant only when the post has a non-empty merchant id.
                if (((FeedEntry)selectedItem).idMerchant != null && !((FeedEntry)selectedItem).idMerchant.equals("")) {
                    mainInterface.openMerchantDetail(((FeedEntry)selectedItem).idMerchant);
                }
            }
        }
    };

    private View.OnClickListener userCommentFollowClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if  (mainInterface == null) {
                return;
            }
            final String tag = (String) view.getTag();
            // The tag uses the same "row:comment" format as userCommentClick.
            String [] tagData =  tag.split(":");
            selectedItem =  feedItems.get(Integer.parseInt(tagData[0]));
            if (selectedItem instanceof FeedEntry) {
                selectedComment = ((FeedEntry)selectedItem).commentsList.get(Integer.parseInt(tagData[1]));
            } else {
                selectedComment = ((PromotionFeed)selectedItem).commentsList.get(Integer.parseInt(tagData[1]));
            }
            // A followed author needs confirmation through alert 2. An author who is not followed
            // is marked connected and followed at once, before the server replies.
            if (selectedComment.connected) {
                String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER", getActivity())), selectedComment.userName);
                MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerHomeFragment.this, 2, message, AppUtils.getIDColor("RED", getActivity()));
            } else {
                selectedComment.connected = true;
                feedAdapter.notifyDataSetChanged();
                WSManager.doFollowConsumer(ConsumerHomeFragment.this, selectedComment.idUser);
            }
        }
    };

    private View.OnClickListener flagClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if  (mainInterface == null) {
                return;
            }
            final int pos =  ((int)view.getTag());
            // Stores the row for alert 3, which sends the flag request when the answer is YES.
            selectedItem =  feedItems.get(pos);
            String message = getResources().getString(AppUtils.getIDString("STR_FLAG_QUESTION", getActivity()));
            MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerHomeFragment.this, 3, message, AppUtils.getIDColor("RED", getActivity()));
        }
    };

    private View.OnClickListener userClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if  (mainInterface == null) {
                return;
            }
            final int pos =  ((int)view.getTag());
            selectedItem =  feedItems.get(pos);
            // For a post, the author's profile opens unless it is the current consumer. For a
            // promotion, the merchant's detail screen opens.
            if (selectedItem instanceof FeedEntry) {
                if (!((FeedEntry)selectedItem).idConsumer.equals(AppSettings.currentConsumer.id)) {
                    mainInterface.openConsumerDetail(((FeedEntry)selectedItem).idConsumer);
                }
            } else {
                mainInterface.openMerchantDetail(((PromotionFeed)feedItems.get(pos)).idMerchant);
            }
        }
    };

    private View.OnClickListener userOriginalClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int pos =  ((int)view.getTag());
            selectedItem =  feedItems.get(pos);
            String userId;
            // Posts point to their original author, and promotions to the consumer who shared
            // them. The current consumer's own id opens nothing.
            if (selectedItem instanceof FeedEntry) {
                userId = ((FeedEntry)selectedItem).idOriginalUser;
            } else {
                userId = ((PromotionFeed)selectedItem).sharer_id;
            }
            if  (mainInterface == null || userId.equals(AppSettings.currentConsumer.id)) {
                return;
            }
            mainInterface.openConsumerDetail(userId);
        }
    };

    private View.OnClickListener imageClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int pos =  ((int)view.getTag());
            selectedItem =  feedItems.get(pos);
            if (selectedItem instanceof FeedEntry) {
                PinData pinData = null;
                // A location pin is built only when the coordinates are not both zero, so (0, 0)
                // counts as no location. For example, lat 0 and lon 5 still produces a pin. The
                // pin uses the consumer's picture and name for a post and the merchant's for a
                // promotion.
                if (((FeedEntry) selectedItem).lat != 0 || ((FeedEntry) selectedItem).lon != 0) {
                    pinData = new PinData();
                    pinData.lat = ((FeedEntry) selectedItem).lat;
                    pinData.lon = ((FeedEntry) selectedItem).lon;
                    pinData.image = ((FeedEntry) selectedItem).consumerPic;
                    pinData.title = ((FeedEntry) selectedItem).consumerName;
                }
                if (mainInterface != null) {
                    mainInterface.openPreviewImage(((FeedEntry) selectedItem).imageName, pinData, (FeedEntry) selectedItem);
                }
            } else if (selectedItem instanceof PromotionFeed) {
                PinData pinData = null;
                if (((PromotionFeed) selectedItem).merchant_lat != 0 || ((PromotionFeed) selectedItem).merchant_lon != 0) {
                    pinData = new PinData();
                    pinData.lat = ((PromotionFeed) selectedItem).merchant_lat;
                    pinData.lon = ((PromotionFeed) selectedItem).merchant_lon;
                    pinData.image = ((PromotionFeed) selectedItem).merchant_image;
                    pinData.title = ((PromotionFeed) selectedItem).merchant_name;
                }
                if (mainInterface != null) {
                    mainInterface.openPreviewImage(((PromotionFeed) selectedItem).image, pinData, (PromotionFeed) selectedItem);
                }
            }
        }
    };

    private View.OnClickListener followClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int pos =  ((int)view.getTag());
            selectedItem =  feedItems.get(pos);
            if (selectedItem instanceof FeedEntry) {
                // An existing follow opens alert 1 to confirm unfollowing, with the name put into
                // the message. A new follow is set locally, redrawn, sent, and announced to other
                // screens with status 1 and type 1 for a consumer or type 2 for a merchant.
                if (((FeedEntry)selectedItem).consumerFollowing == 1) {
                    String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER", getActivity())), ((FeedEntry)selectedItem).consumerName);
                    MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerHomeFragment.this, 1, message, AppUtils.getIDColor("RED", getActivity()));
                } else {
                    ((FeedEntry)selectedItem).consumerFollowing = 1;
                    feedAdapter.notifyDataSetChanged();
                    WSManager.doFollowConsumer(ConsumerHomeFragment.this, ((FeedEntry)selectedItem).idConsumer);
                    if (mainInterface != null) {
                        mainInterface.onFollowUpdateNotify(((FeedEntry)selectedItem).idConsumer, 1, 1);
                    }
                }
            } else if (selectedItem instanceof PromotionFeed) {
                if (((PromotionFeed)selectedItem).merchantFollowing == 1) {
                    String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_MERCHANT", getActivity())), ((PromotionFeed)selectedItem).merchant_name);
                    MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerHomeFragment.this, 1, message, AppUtils.getIDColor("RED", getActivity()));
                } else {
                    ((PromotionFeed)selectedItem).merchantFollowing = 1;
                    feedAdapter.notifyDataSetChanged();
                    WSManager.doFollowMerchant(ConsumerHomeFragment.this, ((PromotionFeed)selectedItem).idMerchant);
                    if (mainInterface != null) {
                        mainInterface.onFollowUpdateNotify(((PromotionFeed)selectedItem).idMerchant, 1, 2);
                    }
                }
            }
        }
    };

    private View.OnClickListener smileClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int pos =  ((int)view.getTag());
            // Toggles the like. myLike 0 becomes 1 and the count goes up, for example 4 to 5. Any
            // other myLike value counts as liked and is reversed. Other screens are told with type
            // 3 for posts and type 4 for promotions.
            if (feedItems.get(pos) instanceof FeedEntry) {
                FeedEntry feedEntry = (FeedEntry) feedItems.get(pos);
                if (feedEntry.myLike == 0) {
                    feedEntry.myLike = 1;
                    feedEntry.likes += 1;
                    WSManager.doAddSmile(ConsumerHomeFragment.this, feedEntry.id);
                    if (mainInterface != null) {
                        mainInterface.onSmileUpdateNotify(feedEntry.id, 1, 3);
                    }
                } else {
                    feedEntry.myLike = 0;
                    feedEntry.likes -= 1;
                    WSManager.doRemoveSmile(ConsumerHomeFragment.this, feedEntry.id);
                    if (mainInterface != null) {
                        mainInterface.onSmileUpdateNotify(feedEntry.id, 0, 3);
                    }
                }
                feedAdapter.notifyDataSetChanged();
            } else if (feedItems.get(pos) instanceof PromotionFeed) {
                PromotionFeed promotionFeed = (PromotionFeed) feedItems.get(pos);
                if (promotionFeed.myLike == 0) {
                    promotionFeed.myLike = 1;
                    promotionFeed.likes += 1;
                    WSManager.doAddPromoSmile(ConsumerHomeFragment.this, promotionFeed.id);
                    if (mainInterface != null) {
                        mainInterface.onSmileUpdateNotify(promotionFeed.id, 1, 4);
                    }
                } else {
                    promotionFeed.myLike = 0;
                    promotionFeed.likes -= 1;
                    WSManager.doRemovePromoSmile(ConsumerHomeFragment.this, promotionFeed.id);
                    if (mainInterface != null) {
                        mainInterface.onSmileUpdateNotify(promotionFeed.id, 0, 4);
                    }
                }
                feedAdapter.notifyDataSetChanged();
            }
        }
    };

    private View.OnClickListener shareClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if  (mainInterface == null) {
                return;
            }
            final int pos =  ((int)view.getTag());
            selectedItem =  feedItems.get(pos);
            // Promotion shares send both the merchant id and the promotion id. Post shares send
            // only the post id.
            if (selectedItem instanceof FeedEntry) {
                WSManager.doSharePost(ConsumerHomeFragment.this, ((FeedEntry)selectedItem).id);
            } else {
                WSManager.doSharePromotion(ConsumerHomeFragment.this, ((PromotionFeed)selectedItem).idMerchant, ((PromotionFeed)selectedItem).id);
            }
            // The loading overlay stays up until ServerEvent gets the share reply, or
            // until the HTTP error path hides it.
            mainInterface.showLoading();
        }
    };

    private View.OnClickListener gpsClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if  (mainInterface == null) {
                return;
            }
            final int pos =  ((int)view.getTag());
            selectedItem =  feedItems.get(pos);
            // The whole row object is passed, so the host decides which coordinates to use.
            mainInterface.openPinOnMap(selectedItem);
        }
    };

    private View.OnClickListener commentClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if  (mainInterface == null) {
                return;
            }
            final int pos =  ((int)view.getTag());
            selectedItem =  feedItems.get(pos);
            // Opens the comment picker with this fragment as the callback. The answer arrives in
            // onCommentSelected, which relies on the selectedItem stored just above.
            mainInterface.goTagLines(getResources().getString(AppUtils.getIDString("STR_TITLE_COMMENTS", getActivity())), tagLineData, ConsumerHomeFragment.this);
        }
    };

    private View.OnClickListener seeAllClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if  (mainInterface == null) {
                return;
            }
            final int pos =  ((int)view.getTag());
            selectedItem =  feedItems.get(pos);
            // The comment list type follows the row type: posts use POSTS_COMMENTS and promotions
            // use PROMOS_COMMENTS.
            if (selectedItem instanceof FeedEntry) {
                mainInterface.goCommentsList(((FeedEntry) selectedItem).id, CommentsListFragment.POSTS_COMMENTS);
            } else {
                mainInterface.goCommentsList(((PromotionFeed) selectedItem).id, CommentsListFragment.PROMOS_COMMENTS);
            }
        }
    };

    private View.OnClickListener deleteClick =  new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final int pos =  ((int)view.getTag());
            // Only posts can be deleted. The confirmation text depends on whether the current
            // consumer owns the post, which matches the delete-or-ignore choice made in alert 4.
            if (feedItems.get(pos) instanceof FeedEntry) {
                selectedItem =  feedItems.get(pos);
                String message;
                if (((FeedEntry)selectedItem).idConsumer.equals(AppSettings.currentConsumer.id)) {
                    message = getResources().getString(AppUtils.getIDString("STR_DELETE_POST_OWN", getActivity()));
                } else {
                    message = getResources().getString(AppUtils.getIDString("STR_DELETE_POST_OTHER", getActivity()));
                }
                MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerHomeFragment.this, 4, message, AppUtils.getIDColor("RED", getActivity()));
                // Closes the swiped-open row actions while the confirmation is on screen.
                closeSwipeLayouts();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Layouts, ids, strings, colors and drawables are looked up by name through AppUtils
        // rather than through generated R constants.
        View view = inflater.inflate(AppUtils.getIDLayout("fragment_consumer_home", getActivity()), container, false);
        FrameLayout topBar = (FrameLayout) view.findViewById(AppUtils.getID("topBar", getActivity()));
        LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) topBar.getLayoutParams();
        // The top bar takes its height from AppSettings and sits below the status bar.
        topParams.height = AppSettings.topBarHeight;
        topParams.topMargin = AppSettings.statusBarHeight;

        TextView textView = (TextView) view.findViewById(AppUtils.getID("txtTitle", getActivity()));
        textView.setTypeface(AppSettings.fontLight);
        // The text size is in pixels scaled by appScale. For example, an appScale of 2 gives 90
        // px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45);

        FrameLayout content = (FrameLayout) view.findViewById(AppUtils.getID("content", getActivity()));
        LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) content.getLayoutParams();
        // The content area gets the height left once the status bar and top bar are subtracted
        // from contentHeight.
        contentParams.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        emptyContainer = (LinearLayout) view.findViewById(AppUtils.getID("panelEmptyContainer", getActivity()));
        emptyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    // Tapping the empty-feed panel sends the user to the main screen option.
                    mainInterface.onGoMenuOption(MainConsumer.MAIN_SCREEN_TAG);
                }
            }
        });

        View noHomeImage = view.findViewById(AppUtils.getID("noHomeImage", this.getActivity()));
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) noHomeImage.getLayoutParams();
        // Keeps the 364 by 347 design size of the placeholder image, scaled by appScale.
        param.width = (int)(364 * AppSettings.appScale);
        param.height = (int)(347 * AppSettings.appScale);

        textView = (TextView) view.findViewById(AppUtils.getID("noHomeLine1", getActivity()));
        textView.setTypeface(AppSettings.fontSemiBold);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45);

        textView = (TextView) view.findViewById(AppUtils.getID("noHomeLine2", getActivity()));
        textView.setTypeface(AppSettings.fontSemiBold);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45);


        ImageView brands = (ImageView)view.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        param = (LinearLayout.LayoutParams) brands.getLayoutParams();
        // The icon is half the top bar high, and its width keeps a 369:360 ratio using integer
        // division. For example, a 120 px bar gives a height of 60 and a width of 60*369/360 = 61.
        param.height  = (int)(AppSettings.topBarHeight * 0.5);
        param.width = param.height * 369 / 360 ;

        brands.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null) {
                    mainInterface.goCreateBrand(null);
                }
            }
        });


        ImageView tagLines = (ImageView)view.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        param = (LinearLayout.LayoutParams) tagLines.getLayoutParams();
        param.height  = (int)(AppSettings.topBarHeight * 0.5);
        // Same height rule with a 544:360 ratio. A 60 px height gives a width of 60*544/360 = 90.
        param.width = param.height * 544 / 360 ;
        tagLines.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null) {
                    mainInterface.goCreateTagLine();
                }
            }
        });

        notificationsButton = (ImageView)view.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null) {
                    mainInterface.goNotifications();
                }
            }
        });
        param = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
        // A square icon half the top bar high.
        param.width  = (int)(AppSettings.topBarHeight * 0.5);
        param.height = (int)(AppSettings.topBarHeight * 0.5);



        localPromosButton = (ImageView)view.findViewById(AppUtils.getID("btLocalPromos", getActivity()));
        localPromosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null) {
                    mainInterface.goLocalPromotions();
                }
            }
        });
        param = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
        // A square icon of the same size as the notifications button.
        param.width  = (int)(AppSettings.topBarHeight * 0.5);
        param.height = (int)(AppSettings.topBarHeight * 0.5);



        recyclerView = (MyRecyclerView) view.findViewById(AppUtils.getID("recyclerView", getActivity()));
        // The adapter is built over feedItems, so every later change to that list must be followed
        // by a notify call.
        feedAdapter = new RecyclerFeedAdapter(getActivity(), feedItems);
        // Each listener finds its row through the tag on the tapped view, so the adapter must tag
        // its views with the row index, or "row:comment" for the comment-author views.
        feedAdapter.setSmileClick(smileClick);
        feedAdapter.setSeeAllClick(seeAllClick);
        feedAdapter.setCommentClick(commentClick);
        feedAdapter.setUserClick(userClick);
        feedAdapter.setUserOriginalClick(userOriginalClick);
        feedAdapter.setShareClick(shareClick);
        feedAdapter.setFollowClick(followClick);
        feedAdapter.setImageClick(imageClick);
        feedAdapter.setGpsClick(gpsClick);
        feedAdapter.setMerchantClick(merchantClick);
        feedAdapter.setFlagClick(flagClick);
        feedAdapter.setUserCommentClick(userCommentClick);
        feedAdapter.setUserCommentFollowClick(userCommentFollowClick);
        feedAdapter.setBrandClick(brandClick);
        feedAdapter.setDeleteClick(deleteClick);
        feedAdapter.setHashTagTapListener(this);
        recyclerView.setAdapter(feedAdapter);
        // MyRecyclerView reports reaching the bottom to onBottomReached, which starts paging.
        recyclerView.setOnBottomReachedListener(this);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.ItemDecoration itemDecoration = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null));
        recyclerView.addItemDecoration(itemDecoration);


        swipeRefresh = (SwipeRefreshLayout) view.findViewById(AppUtils.getID("swipe", getActivity()));
        swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull is ignored while a page is being appended or a reload is pending. A new
                // page 1 request is sent otherwise. Its reply clears the list because the adapter
                // is not loading more.
                if (!feedAdapter.isLoadingMore() && !requestPending) {
                    requestPending = true;
                    pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
                    WSManager.doGetConsumerFeed(ConsumerHomeFragment.this, pagingInfo);
                }
            }
        });
        view.setOnClickListener(AppSettings.emptyClick);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Later callbacks then skip navigation and host notifications. ServerEvent also stops
        // early through isAdded.
        mainInterface = null;
    }

    @Override
    public void onRequestRefresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRequestReload() {
        requestPending = true;
        pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
        WSManager.doGetConsumerFeed(this, pagingInfo);
        handler.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    @Override
    public void onFollowUpdate(String object, int status, int type) {
        ArrayList<Comment> comments = null;
        for (Object o : feedItems) {
            if (o instanceof FeedEntry) {
                FeedEntry feedEntry= (FeedEntry) o;
                comments = feedEntry.commentsList;
                if (type == 1 && feedEntry.idConsumer.equals(object)) {
                    feedEntry.consumerFollowing = (byte) status;
                }
            } else if (o instanceof PromotionFeed) {
                PromotionFeed promotionFeed = (PromotionFeed) o;
                comments = promotionFeed.commentsList;
                if (type == 2 && promotionFeed.idMerchant.equals(object)) {
                    promotionFeed.merchantFollowing = (byte) status;
                }
            }
            if (comments != null) {
                for (Comment comment : comments) {
                    if (type == 1 && comment.idUser.equals(object)) {
                        comment.connected = status == 1 ? true : false;
                    }
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onSmileUpdate(String object, int status, int type) {
        for (Object o : feedItems) {
            if (o instanceof FeedEntry && type == 3) {
                FeedEntry feedEntry= (FeedEntry) o;
                if (feedEntry.id.equals(object)) {
                    feedEntry.myLike = (byte) status;
                }
            } else if (o instanceof PromotionFeed && type == 4) {
                PromotionFeed promotionFeed = (PromotionFeed) o;
                if (promotionFeed.id.equals(object)) {
                    promotionFeed.myLike = (byte) status;
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onUpdateUserImage(String userId, boolean isConsumer, boolean update, String newImage) {
        // Nothing happens when update is false. Otherwise, for a consumer id the post author
        // picture is replaced, and for a merchant id the merchant picture is replaced on posts
        // with a non-null merchant id. Promotion rows are not changed.
        if (!update) {
            return;
        }
        //update entries in my list
        for (Object o : feedItems) {
            if (o instanceof FeedEntry) {
                FeedEntry feedEntry= (FeedEntry) o;
                if (isConsumer && feedEntry.idConsumer.equals(userId)) {
                    feedEntry.consumerPic = newImage;
                } else if (!isConsumer && feedEntry.idMerchant != null && feedEntry.idMerchant.equals(userId)) {
                    feedEntry.merchantPic = newImage;
                }
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                feedAdapter.notifyDataSetChanged();
            }
        });
    }

    private void closeSwipeLayouts() {
        // Only rows currently attached to the layout manager are visited, and each row's
        // swipeLayout is closed in a posted runnable.
        int childCount = layoutManager.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = layoutManager.getChildAt(i);
            if (child != null) {
                final SwipeLayout swipeLayout = (SwipeLayout) child.findViewById(AppUtils.getID("swipeLayout", getActivity()));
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

    @Override
    public void onHashTagTapped(String hashTagText,  String detail) {
        if (mainInterface != null) {
            // Opens the post list filtered by the hashtag text, which is passed as the third
            // argument.
            mainInterface.openFilteredPosts(null, null, hashTagText, null, null, null);
        }
    }

}
