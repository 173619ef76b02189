/*
 * Shows a scrolling feed of posts and promotion shares narrowed to one filter, and lets the user
 * like, follow, share, flag and comment on each entry. One filtered-posts request, built from the
 * first non-null filter id, is sent by the first load, pull-to-refresh, reload requests, a
 * successful share and bottom-reached paging. ServerEvent parses the reply and either replaces
 * feedItems or appends to it, depending on the adapter's loading-more flag. Click listeners find
 * the tapped entry from the tag the adapter set on the view and store it in selectedItem; they
 * then act at once or open a yes/no alert, whose answer arrives in MyAlertOnButtonClick. Other
 * screens push smile, follow and image changes back through the interface callbacks, which patch
 * matching entries in place and post an adapter refresh through handler.
 */
package com.selribex.common.views.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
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

public class PostsFragment extends Fragment implements WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener, FragmentInterface, CommentsFragment.CommentsInterface, MyAlert.MyAlertListener
{
    /**
     * Set only in newInstance and cleared in onDetach; callers test it for null before navigating
     * or notifying, so after detach those calls are skipped.
     */
    private MainInterface mainInterface;

    private ImageView localPromosButton, notificationsButton;

    private LinearLayout emptyPanel;

    private SwipeRefreshLayout swipeRefresh;

    private MyRecyclerView recyclerView;

    private RecyclerFeedAdapter adapter;
    /**
     * Given to the adapter in onCreateView and afterwards only cleared and refilled, never
     * reassigned; ServerEvent changes it inside runnables posted to handler and then notifies the
     * adapter.
     */
    private ArrayList<Object> feedItems = new ArrayList<>();

    /**
     * Page cursor for the filtered request. Each fresh load recreates it at page 1 with size 15
     * and the current time, and onBottomReached increments its page in place.
     */
    private WSManager.PagingInfo pagingInfo;

    /**
     * Filter ids from newInstance; the first non-null one in the order brand, merchant, smiled,
     * consumer, post picks the request, and hashtagId is used otherwise.
     */
    private String merchantId, hashtagId, smiledId, brandId, consumerId, postId;

    /**
     * hasMore holds the server's has_more flag from the last successful page. reloading is true
     * from the start of a page-1 reload until its reply or error is handled, and while it is set
     * paging and a second pull-to-refresh are ignored.
     */
    private boolean hasMore = false, reloading = false;

    private LinearLayoutManager layoutManager;

    /**
     * Created together with the fragment; server replies and update callbacks post their list and
     * view changes through it.
     */
    private Handler handler = new Handler();

    /**
     * Passed to goTagLines when the comment picker opens; this class creates it empty and does not
     * fill it in.
     */
    private BasicData tagLineData = new BasicData();

    /**
     * Entry last tapped. Click listeners set it before opening an alert or the comment picker, so
     * MyAlertOnButtonClick and onCommentSelected know which entry to act on; onCommentSelected
     * clears it.
     */
    private Object selectedItem;
    /**
     * Comment picked by userCommentClick or userCommentFollowClick; alert 2 reads it to unfollow
     * that comment's author.
     */
    private Comment selectedComment;

    /**
     * Of the filter values, only the first non-null one in the order brand, merchant, smiledId,
     * consumerId, postId is used. When all of them are null, the feed falls back to hashtagId
     * (see onRefresh, onActivityCreated and onBottomReached).
     */
    public static PostsFragment newInstance(MainInterface mi, String brand, String merchant, String hashtag, String smiled, String consumer, String post)
    {
        PostsFragment f = new PostsFragment();
        // mainInterface is assigned here and nowhere else in this class, so an instance built
        // without newInstance skips every navigation call.
        f.mainInterface = mi;
        f.brandId = brand;
        f.merchantId = merchant;
        f.hashtagId = hashtag;
        f.smiledId = smiled;
        f.consumerId = consumer;
        f.postId = post;
        return f;
    }

    // alertId: 1 = unfollow post owner / merchant, 2 = unfollow comment author, 3 = flag item
    @Override
    public void MyAlertOnButtonClick(final int alertId, int buttonId)
    {
        // Only the YES button acts; any other button on any alert leaves state as it is.
        if(alertId == 1 && buttonId == MyAlert.BUTTON_YES)
        {
            // followClick raises alert 1 for both entry kinds, so the runtime type of selectedItem
            // decides whether a consumer or a merchant is unfollowed.
            if(selectedItem instanceof FeedEntry)
            {
                FeedEntry f = (FeedEntry)selectedItem;

                // The flag is cleared locally before the request goes out, so the button changes
                // at once. For the unfollow reply, ServerEvent only reacts with the non-200
                // network alert.
                f.consumerFollowing = 0;

                WSManager.doUnfollowConsumer(PostsFragment.this, f.idConsumer);

                // The last argument names the kind of id: 1 for a consumer, 2 for a merchant,
                // matching the type test in onFollowUpdate.
                if(mainInterface != null)
                    mainInterface.onFollowUpdateNotify(f.idConsumer, 0, 1);
            }
            else if(selectedItem instanceof PromotionFeed)
            {
                PromotionFeed p = (PromotionFeed)selectedItem;

                p.merchantFollowing = 0;

                WSManager.doUnfollowMerchant(PostsFragment.this, p.idMerchant);

                if(mainInterface != null)
                    mainInterface.onFollowUpdateNotify(((PromotionFeed) selectedItem).idMerchant, 0, 2);
            }

            // A single refresh covers both branches.
            adapter.notifyDataSetChanged();
        }
        else if(alertId == 2 && buttonId == MyAlert.BUTTON_YES)
        {
            // selectedComment was set by userCommentFollowClick before the alert was shown.
            selectedComment.connected = false;
            WSManager.doUnfollowConsumer(PostsFragment.this, selectedComment.idUser);
            adapter.notifyDataSetChanged();

            if(mainInterface != null)
                mainInterface.onFollowUpdateNotify(selectedComment.idUser, 0, 1);
        }
        else if(alertId == 3 && buttonId == MyAlert.BUTTON_YES)
        {
            // Flagging changes nothing locally; only the request is sent.
            if(selectedItem instanceof FeedEntry)
                WSManager.doFlagPost(PostsFragment.this, ((FeedEntry)selectedItem).id);
            else if(selectedItem instanceof PromotionFeed)
                WSManager.doFlagPromoShare(PostsFragment.this, ((PromotionFeed)selectedItem).id);
        }
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry entry)
    {
        // Replies can arrive after the fragment has been removed; getResources would throw when it
        // is not attached, so such replies are dropped.
        if (!isAdded())
            return;

        // Every request method comes here on a non-200 code: 408 shows the no-internet text, and
        // any other code shows the generic network error.
        if (entry.getResponseCode() != 200)
        {
            if (entry.getResponseCode() == 408)
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            else
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));

            if(mainInterface != null)
                mainInterface.hideLoading();

            // Only a failed feed request resets the refresh and paging state; other failed
            // requests just show the alert.
            if(entry.getMethod() == WSManager.WS_GET_FILTERED_POSTS)
            {
                // Turns pull-to-refresh back on after onBottomReached turned it off, and clears
                // both loading flags so the next refresh or page can start.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeRefresh.setEnabled(true);
                        swipeRefresh.setRefreshing(false);
                        reloading = false;
                        adapter.setLoadingMore(false);
                    }
                });
            }

            return;
        }

        // After a successful share, the list reloads from page 1 through the same filter so the
        // new share appears at the top when it matches.
        if(entry.getMethod() == WSManager.WS_SHARE_POST || entry.getMethod() == WSManager.WS_SHARE_OFFER)
        {
            // Replies are parsed as a JSON object whose err.code is 0 on success; any other code
            // goes to SupportHelpers.showErrorMessage.
            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(entry.getResponse()).getAsJsonObject();
            JsonObject err = root.getAsJsonObject("err");
            int errorCode = err.getAsJsonPrimitive("code").getAsInt();
            
            if(errorCode == 0)
            {
                // Shows the spinner and jumps to the top, where the reloaded first page appears.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        swipeRefresh.setRefreshing(true);
                        recyclerView.scrollToPosition(0);
                    }
                });

                // With reloading set, paging and pull-to-refresh are ignored until the reply
                // arrives. If the adapter is not loading more, that reply replaces the list
                // instead of appending to it.
                reloading = true;
                pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
                getFilteredPosts();

                if(mainInterface != null)
                    mainInterface.hideLoading();
            }
            else
            {
                if(mainInterface != null)
                    mainInterface.hideLoading();

                SupportHelpers.showErrorMessage(errorCode, getActivity(), getFragmentManager());
            }
        }
        else if(entry.getMethod() == WSManager.WS_GET_FILTERED_POSTS)
        {
            JsonParser parser = new JsonParser();
            JsonObject root = parser.parse(entry.getResponse()).getAsJsonObject();
            JsonObject err = root.getAsJsonObject("err");
            int errorCode = err.getAsJsonPrimitive("code").getAsInt();

            if(errorCode == 0)
            {
                // The payload sits under data, and its entries array holds both posts and
                // promotion shares.
                JsonObject o = root.get("data").getAsJsonObject();
                // has_more equal to 1 allows another page; any other value stops onBottomReached.
                hasMore = o.getAsJsonPrimitive("has_more").getAsInt() == 1 ? true : false;

                // Parsing happens before posting, so the posted runnable only changes the list and
                // the views.
                final ArrayList<Object> parsed = new ArrayList<>();
                SupportHelpers.parseFeedJson(parsed, o.getAsJsonArray("entries"));

                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The adapter's loading-more flag separates a paging reply from a page-1
                        // load. Example: onBottomReached asks for page 2 with the flag set, so 15
                        // shown entries plus 15 new ones make 30; a refresh runs with the flag
                        // clear, so the list is emptied first.
                        if(!adapter.isLoadingMore())
                            feedItems.clear();

                        feedItems.addAll(parsed);
                        // Both runnables go to the same handler and run in posting order, so this
                        // one has already read the flag before it is cleared again below.
                        adapter.setLoadingMore(false);

                        // The empty panel shows only when the reply leaves no entries at all.
                        if(feedItems.size() == 0)
                            emptyPanel.setVisibility(View.VISIBLE);
                        else
                            emptyPanel.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            else
                SupportHelpers.showErrorMessage(errorCode, getActivity(), getFragmentManager());

            // Runs after both a success and a server error code, so the spinner always stops and
            // paging unlocks.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    swipeRefresh.setEnabled(true);
                    swipeRefresh.setRefreshing(false);
                    reloading = false;
                    adapter.setLoadingMore(false);
                }
            });
        }
    }

    /**
     * The tag has the form "item:comment", e.g. "3:0" means comment 0 of feedItems[3]; any item
     * that is not a FeedEntry is cast to PromotionFeed.
     */
    private View.OnClickListener userCommentClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mainInterface == null)
                return;

            String parts[] = ((String)v.getTag()).split(":");

            selectedItem = feedItems.get(Integer.parseInt(parts[0]));

            if(selectedItem instanceof FeedEntry)
                selectedComment = ((FeedEntry)selectedItem).commentsList.get(Integer.parseInt(parts[1]));
            else
                selectedComment = ((PromotionFeed)selectedItem).commentsList.get(Integer.parseInt(parts[1]));

            // Tapping your own name on a comment opens nothing.
            if(!selectedComment.idUser.equals(AppSettings.currentConsumer.id))
                mainInterface.openConsumerDetail(selectedComment.idUser);
        }
    };

    /**
     * Follows or unfollows the author of a tapped comment, with the same "item:comment" tag as
     * userCommentClick.
     */
    private View.OnClickListener userCommentFollowClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mainInterface == null)
                return;

            String parts[] = ((String)v.getTag()).split(":");

            selectedItem = feedItems.get(Integer.parseInt(parts[0]));

            if(selectedItem instanceof FeedEntry)
                selectedComment = ((FeedEntry)selectedItem).commentsList.get(Integer.parseInt(parts[1]));
            else
                selectedComment = ((PromotionFeed)selectedItem).commentsList.get(Integer.parseInt(parts[1]));

            // Unfollowing first asks through alert 2. Following is applied locally at once and,
            // unlike followClick, sends no onFollowUpdateNotify.
            if(selectedComment.connected)
            {
                String message = String.format(PostsFragment.this.getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER", PostsFragment.this.getActivity())), selectedComment.userName);
                MyAlertsService.showAlertYesNo(PostsFragment.this.getFragmentManager(), PostsFragment.this, 2, message, AppUtils.getIDColor("RED", PostsFragment.this.getActivity()));
            }
            else
            {
                selectedComment.connected = true;
                adapter.notifyDataSetChanged();
                WSManager.doFollowConsumer(PostsFragment.this, selectedComment.idUser);
            }
        }
    };

    /**
     * Opens a new feed filtered by the entry's brand, or else by its merchant. An id is used only
     * when it is non-empty and differs from this screen's own filter, so the same brand feed is
     * not opened again; promotion entries are ignored.
     */
    private View.OnClickListener brandClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mainInterface == null)
                return;

            int id = ((Integer)v.getTag()).intValue();
            selectedItem = feedItems.get(id);

            if(selectedItem instanceof FeedEntry)
            {
                if (((FeedEntry) selectedItem).idBrand != null && !((FeedEntry) selectedItem).idBrand.equals("") && !((FeedEntry) selectedItem).idBrand.equals(brandId))
                    mainInterface.openFilteredPosts(((FeedEntry) selectedItem).idBrand, null, null, null, null, null);
                else if(((FeedEntry)selectedItem).idMerchant != null && !((FeedEntry)selectedItem).idMerchant.equals("") && !((FeedEntry) selectedItem).idMerchant.equals(merchantId))
                    mainInterface.openFilteredPosts(null, ((FeedEntry) selectedItem).idMerchant, null, null, null, null);
            }
        }
    };

    /**
     * Only stores the entry and asks for confirmation; the flag request is sent from
     * MyAlertOnButtonClick on alert 3.
     */
    private View.OnClickListener flagClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mainInterface == null)
                return;

            int id = ((Integer)v.getTag()).intValue();
            selectedItem = feedItems.get(id);

            String message = getResources().getString(AppUtils.getIDString("STR_FLAG_QUESTION", getActivity()));
            MyAlertsService.showAlertYesNo(getFragmentManager(), PostsFragment.this, 3, message, AppUtils.getIDColor("RED", getActivity()));
        }
    };

    /**
     * Post entries open the author's profile unless it is the current user; any other entry is
     * treated as a promotion and opens its merchant.
     */
    private View.OnClickListener userClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mainInterface == null)
                return;

            int id = ((Integer)v.getTag()).intValue();
            selectedItem = feedItems.get(id);

            if(selectedItem instanceof FeedEntry)
            {
                if(!((FeedEntry)selectedItem).idConsumer.equals(AppSettings.currentConsumer.id))
                    mainInterface.openConsumerDetail(((FeedEntry)selectedItem).idConsumer);
            }
            else
            {
                mainInterface.openMerchantDetail(((PromotionFeed)feedItems.get(id)).idMerchant);
            }
        }
    };

    /**
     * Opens the profile of whoever is shown as the original poster: idOriginalUser for posts and
     * sharer_id for promotions. The own-user check skips the current consumer.
     */
    private View.OnClickListener userOriginalClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = ((Integer)v.getTag()).intValue();
            selectedItem = feedItems.get(id);

            String idUser;

            if(selectedItem instanceof FeedEntry)
                idUser = ((FeedEntry)selectedItem).idOriginalUser;
            else
                idUser = ((PromotionFeed)selectedItem).sharer_id;


            if(mainInterface != null && !idUser.equals(AppSettings.currentConsumer.id))
                mainInterface.openConsumerDetail(idUser);
        }
    };

    /**
     * A map pin is attached only when the coordinates are not both zero, so (0,0) counts as no
     * location. Example: lat 0, lon 12.5 still gets a pin with the poster's picture and name, or
     * the merchant's for promotions.
     */
    private View.OnClickListener imageClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = ((Integer)v.getTag()).intValue();
            selectedItem = feedItems.get(id);

            if(selectedItem instanceof FeedEntry)
            {
                PinData data = null;

                if(((FeedEntry)selectedItem).lat != 0 || ((FeedEntry)selectedItem).lon != 0)
                {
                    data = new PinData();
                    data.lat = ((FeedEntry)selectedItem).lat;
                    data.lon = ((FeedEntry)selectedItem).lon;
                    data.image = ((FeedEntry)selectedItem).consumerPic;
                    data.title = ((FeedEntry)selectedItem).consumerName;
                }

                if(mainInterface != null)
                    mainInterface.openPreviewImage(((FeedEntry)selectedItem).imageName, data, ((FeedEntry)selectedItem));
            }
            else if(selectedItem instanceof PromotionFeed)
            {
                PinData data = null;

                if(((PromotionFeed)selectedItem).merchant_lat != 0 || ((PromotionFeed)selectedItem).merchant_lon != 0)
                {
                    data = new PinData();
                    data.lat = ((PromotionFeed)selectedItem).merchant_lat;
                    data.lon = ((PromotionFeed)selectedItem).merchant_lon;
                    data.image = ((PromotionFeed)selectedItem).merchant_image;
                    data.title = ((PromotionFeed)selectedItem).merchant_name;
                }

                if(mainInterface != null)
                    mainInterface.openPreviewImage(((PromotionFeed)selectedItem).image, data, ((PromotionFeed)selectedItem));
            }
        }
    };

    /**
     * A following value of 1 means already followed. Unfollowing waits for alert 1 to be
     * confirmed; following is applied at once, sent, and broadcast with type 1 for a consumer or 2
     * for a merchant.
     */
    private View.OnClickListener followClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = ((Integer)v.getTag()).intValue();
            selectedItem = feedItems.get(id);

            if(selectedItem instanceof FeedEntry)
            {
                if (((FeedEntry) selectedItem).consumerFollowing == 1)
                {
                    String message = String.format(PostsFragment.this.getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER", PostsFragment.this.getActivity())), ((FeedEntry) selectedItem).consumerName);
                    MyAlertsService.showAlertYesNo(PostsFragment.this.getFragmentManager(), PostsFragment.this, 1, message, AppUtils.getIDColor("RED", PostsFragment.this.getActivity()));
                }
                else
                {
                    ((FeedEntry) selectedItem).consumerFollowing = 1;
                    adapter.notifyDataSetChanged();
                    WSManager.doFollowConsumer(PostsFragment.this, ((FeedEntry) selectedItem).idConsumer);

                    if (mainInterface != null)
                        mainInterface.onFollowUpdateNotify(((FeedEntry) selectedItem).idConsumer, 1, 1);
                }
            }
            else if(selectedItem instanceof PromotionFeed)
            {
                if (((PromotionFeed) selectedItem).merchantFollowing == 1)
                {
                    String message = String.format(PostsFragment.this.getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_MERCHANT", PostsFragment.this.getActivity())), ((PromotionFeed) selectedItem).merchant_name);
                    MyAlertsService.showAlertYesNo(PostsFragment.this.getFragmentManager(), PostsFragment.this, 1, message, AppUtils.getIDColor("RED", PostsFragment.this.getActivity()));
                }
                else
                {
                    ((PromotionFeed) selectedItem).merchantFollowing = 1;
                    adapter.notifyDataSetChanged();
                    WSManager.doFollowMerchant(PostsFragment.this, ((PromotionFeed) selectedItem).idMerchant);

                    if (mainInterface != null)
                        mainInterface.onFollowUpdateNotify(((PromotionFeed) selectedItem).idMerchant, 1, 2);
                }
            }
        }
    };

    /**
     * Starts a share request and shows the loading overlay; ServerEvent hides it when a share
     * reply or any non-200 reply arrives.
     */
    private View.OnClickListener shareClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mainInterface == null)
                return;

            int id = ((Integer)v.getTag()).intValue();
            selectedItem = feedItems.get(id);

            if(selectedItem instanceof FeedEntry)
                WSManager.doSharePost(PostsFragment.this, ((FeedEntry)selectedItem).id);
            else
                WSManager.doSharePromotion(PostsFragment.this, ((PromotionFeed)selectedItem).idMerchant, ((PromotionFeed)selectedItem).id);

            mainInterface.showLoading();
        }
    };

    /**
     * The tapped entry must implement Parcelable, or the cast throws.
     */
    private View.OnClickListener gpsClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mainInterface == null)
                return;

            int id = ((Integer)v.getTag()).intValue();
            selectedItem = feedItems.get(id);

            mainInterface.openPinOnMap((Parcelable)selectedItem);
        }
    };

    /**
     * Opens the tag-line picker with this fragment as the CommentsInterface; the choice comes back
     * in onCommentSelected, which reads selectedItem.
     */
    private View.OnClickListener commentClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mainInterface == null)
                return;

            int id = ((Integer)v.getTag()).intValue();
            selectedItem = feedItems.get(id);

            mainInterface.goTagLines(getResources().getString(AppUtils.getIDString("STR_TITLE_COMMENTS", getActivity())), tagLineData, PostsFragment.this);
        }
    };

    /**
     * The list constant tells the comments screen whether the id belongs to a post or a promotion.
     */
    private View.OnClickListener seeAllClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if(mainInterface == null)
                return;

            int id = ((Integer)v.getTag()).intValue();
            selectedItem = feedItems.get(id);

            if(selectedItem instanceof FeedEntry)
                mainInterface.goCommentsList(((FeedEntry)selectedItem).id, CommentsListFragment.POSTS_COMMENTS);
            else
                mainInterface.goCommentsList(((PromotionFeed)selectedItem).id, CommentsListFragment.PROMOS_COMMENTS);
        }
    };

    /**
     * Toggles myLike between 0 and 1 and moves the like count by one locally before sending.
     * Example: likes 7 with myLike 0 becomes 8 with myLike 1. Other screens are told with type 3
     * for posts and 4 for promotions, the codes onSmileUpdate matches. It reads feedItems
     * directly, so selectedItem is left alone.
     */
    private View.OnClickListener smileClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = ((Integer)v.getTag()).intValue();

            if(feedItems.get(id) instanceof FeedEntry)
            {
                FeedEntry selFeed = (FeedEntry)feedItems.get(id);

                if(selFeed.myLike == 0)
                {
                    selFeed.myLike = 1;
                    selFeed.likes++;
                    WSManager.doAddSmile(PostsFragment.this, selFeed.id);

                    if(mainInterface != null)
                        mainInterface.onSmileUpdateNotify(selFeed.id, 1, 3);
                }
                else
                {
                    selFeed.myLike = 0;
                    selFeed.likes--;
                    WSManager.doRemoveSmile(PostsFragment.this, selFeed.id);

                    if(mainInterface != null)
                        mainInterface.onSmileUpdateNotify(selFeed.id, 0, 3);
                }

                adapter.notifyDataSetChanged();
            }
            else if(feedItems.get(id) instanceof PromotionFeed)
            {
                PromotionFeed selFeed = (PromotionFeed)feedItems.get(id);

                if(selFeed.myLike == 0)
                {
                    selFeed.myLike = 1;
                    selFeed.likes++;
                    WSManager.doAddPromoSmile(PostsFragment.this, selFeed.id);

                    if(mainInterface != null)
                        mainInterface.onSmileUpdateNotify(selFeed.id, 1, 4);
                }
                else
                {
                    selFeed.myLike = 0;
                    selFeed.likes--;
                    WSManager.doRemovePromoSmile(PostsFragment.this, selFeed.id);

                    if(mainInterface != null)
                        mainInterface.onSmileUpdateNotify(selFeed.id, 0, 4);
                }

                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cursor for the first load that onActivityCreated starts: page 1, 15 entries.
        pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Layout, view, drawable and color ids are looked up by name through AppUtils rather than
        // through R constants.
        View root = inflater.inflate(AppUtils.getIDLayout("fragment_posts", getActivity()), container, false);

        //resize and setup topbar
        LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams)((FrameLayout)root.findViewById(AppUtils.getID("topBar", getActivity()))).getLayoutParams();
        // The top bar takes its height and its offset below the status bar from AppSettings; the
        // title text is 45 px scaled by appScale.
        llParams.height = AppSettings.topBarHeight;
        llParams.topMargin = AppSettings.statusBarHeight;

        ((TextView)root.findViewById(AppUtils.getID("txtTitle", getActivity()))).setTypeface(AppSettings.fontLight);
        ((TextView)root.findViewById(AppUtils.getID("txtTitle", getActivity()))).setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45.0f);

        //resize content area
        FrameLayout fContent = (FrameLayout)root.findViewById(AppUtils.getID("content", getActivity()));
        llParams = (LinearLayout.LayoutParams)fContent.getLayoutParams();
        // The content takes the rest of the screen. Example: contentHeight 1800, statusBarHeight
        // 60 and topBarHeight 140 give 1600.
        llParams.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        emptyPanel = (LinearLayout)root.findViewById(AppUtils.getID("panelEmpty", getActivity()));

        View iv = root.findViewById(AppUtils.getID("noHomeImage", getActivity()));
        llParams = (LinearLayout.LayoutParams)iv.getLayoutParams();
        llParams.width = (int)(152.0f * AppSettings.appScale);
        // The empty-state image is 152 by 343 units scaled by appScale, cut to whole pixels.
        llParams.height = (int)(343.0f * AppSettings.appScale);

        ((TextView)root.findViewById(AppUtils.getID("noHomeLine1", getActivity()))).setTypeface(AppSettings.fontSemiBold);
        ((TextView)root.findViewById(AppUtils.getID("noHomeLine1", getActivity()))).setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45.0f);

        ImageView btAddBrand = (ImageView)root.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        llParams = (LinearLayout.LayoutParams)btAddBrand.getLayoutParams();
        llParams.height = (int)(AppSettings.topBarHeight * 0.5);
        // Height is half the top bar and width keeps a 369:360 ratio. Example: topBarHeight 140
        // gives height 70 and width 70*369/360 = 71 after integer division.
        llParams.width = (int)(llParams.height * 369 / 360);

        btAddBrand.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mainInterface != null)
                    mainInterface.goCreateBrand(null);
            }
        });

        ImageView btAddTagLine = (ImageView)root.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        llParams = (LinearLayout.LayoutParams)btAddTagLine.getLayoutParams();
        llParams.height = (int)(AppSettings.topBarHeight * 0.5);
        // Same sizing with a 544:360 ratio: a height of 70 gives 38080/360 = 105 wide.
        llParams.width = (int)(llParams.height * 544 / 360);

        btAddTagLine.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mainInterface != null)
                    mainInterface.goCreateTagLine();
            }
        });

        notificationsButton = (ImageView)root.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mainInterface != null)
                    mainInterface.goNotifications();
            }
        });
        llParams = (LinearLayout.LayoutParams)notificationsButton.getLayoutParams();
        llParams.width = (int)(AppSettings.topBarHeight * 0.5);
        llParams.height = (int)(AppSettings.topBarHeight * 0.5);

        localPromosButton = (ImageView)root.findViewById(AppUtils.getID("btLocalPromos", getActivity()));

        // When a merchant is signed in, the local-promotions button is hidden and gets neither a
        // listener nor a size.
        if(AppSettings.currentMerchant != null)
            localPromosButton.setVisibility(View.GONE);
        else
        {
            localPromosButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(mainInterface != null)
                        mainInterface.goLocalPromotions();
                }
            });
            llParams = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
            llParams.width = (int) (AppSettings.topBarHeight * 0.5);
            llParams.height = (int) (AppSettings.topBarHeight * 0.5);
        }

        recyclerView = (MyRecyclerView) root.findViewById(AppUtils.getID("recyclerView", getActivity()));
        adapter = new RecyclerFeedAdapter(getActivity(), feedItems);
        // Each listener finds its entry from the tag the adapter puts on the tapped view: an index
        // into feedItems, or "item:comment" for the two comment listeners.
        adapter.setSmileClick(smileClick);
        adapter.setSeeAllClick(seeAllClick);
        adapter.setCommentClick(commentClick);
        adapter.setUserClick(userClick);
        adapter.setUserOriginalClick(userOriginalClick);
        adapter.setShareClick(shareClick);
        adapter.setFollowClick(followClick);
        adapter.setImageClick(imageClick);
        adapter.setGpsClick(gpsClick);
        adapter.setFlagClick(flagClick);
        adapter.setUserCommentClick(userCommentClick);
        adapter.setUserCommentFollowClick(userCommentFollowClick);
        adapter.setBrandClick(brandClick);
        recyclerView.setAdapter(adapter);
        // Bottom-reached events drive paging through onBottomReached.
        recyclerView.setOnBottomReachedListener(this);

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        MyDividerItemDecoration dividerItemDecoration = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null));
        recyclerView.addItemDecoration(dividerItemDecoration);

        swipeRefresh = (SwipeRefreshLayout)root.findViewById(AppUtils.getID("swipe", getActivity()));
        swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A pull is ignored while a page or a reload is in flight. Otherwise it reloads
                // from page 1 with the same filter choice as getFilteredPosts.
                if(adapter.isLoadingMore() || reloading)
                    return;

                reloading = true;
                pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());

                if(brandId != null)
                    WSManager.doGetPostsFiltered(PostsFragment.this, pagingInfo, null, brandId, null, null, null, null, 0);
                else if(merchantId != null)
                    WSManager.doGetPostsFiltered(PostsFragment.this, pagingInfo, merchantId, null, null, null, null, null, 0);
                else if(smiledId != null)
                    WSManager.doGetPostsFiltered(PostsFragment.this, pagingInfo, null, null, null, smiledId, null, null, 0);
                else if(consumerId != null)
                    WSManager.doGetPostsFiltered(PostsFragment.this, pagingInfo, null, null, null, null, consumerId, null, 0);
                else if(postId != null)
                    WSManager.doGetPostsFiltered(PostsFragment.this, pagingInfo, null, null, null, null, null, postId, 0);
                else
                    WSManager.doGetPostsFiltered(PostsFragment.this, pagingInfo, null, null, hashtagId, null, null, null, 0);
            }
        });

        root.setOnClickListener(AppSettings.emptyClick);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The first load uses the cursor from onCreate. The spinner is posted, so it is switched
        // on after this callback returns.
        getFilteredPosts();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    // The current page of the filtered posts: brand, merchant, tag line, feed type, post, else consumer.
    private void getFilteredPosts()
    {
        // Each filter has its own slot in doGetPostsFiltered, in the order merchant, brand,
        // hashtag, smiled, consumer, post, followed by 0; the unused slots get null.
        if(brandId != null)
            WSManager.doGetPostsFiltered(this, pagingInfo, null, brandId, null, null, null, null, 0);
        else if(merchantId != null)
            WSManager.doGetPostsFiltered(this, pagingInfo, merchantId, null, null, null, null, null, 0);
        else if(smiledId != null)
            WSManager.doGetPostsFiltered(this, pagingInfo, null, null, null, smiledId, null, null, 0);
        else if(consumerId != null)
            WSManager.doGetPostsFiltered(this, pagingInfo, null, null, null, null, consumerId, null, 0);
        else if(postId != null)
            WSManager.doGetPostsFiltered(this, pagingInfo, null, null, null, null, null, postId, 0);
        else
            WSManager.doGetPostsFiltered(this, pagingInfo, null, null, hashtagId, null, null, null, 0);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Once detached, clicks and replies skip every navigation and notify call.
        mainInterface = null;
    }

    @Override
    public void onBottomReached(RecyclerView view)
    {
        // No paging while a page-1 reload runs or after the server said there are no more entries.
        if(reloading || !hasMore)
            return;

        // The loading-more flag also keeps a second page request from starting. Pull-to-refresh is
        // turned off so a reload cannot start while the page request is pending; ServerEvent turns
        // it back on.
        if(!adapter.isLoadingMore())
        {
            swipeRefresh.setEnabled(false);
            adapter.setLoadingMore(true);

            // Page moves forward before the request, e.g. from 1 to 2; any reload resets it to 1.
            pagingInfo.page++;

            if(brandId != null)
                WSManager.doGetPostsFiltered(this, pagingInfo, null, brandId, null, null, null, null, 0);
            else if(merchantId != null)
                WSManager.doGetPostsFiltered(this, pagingInfo, merchantId, null, null, null, null, null, 0);
            else if(smiledId != null)
                WSManager.doGetPostsFiltered(this, pagingInfo, null, null, null, smiledId, null, null, 0);
            else if(consumerId != null)
                WSManager.doGetPostsFiltered(this, pagingInfo, null, null, null, null, consumerId, null, 0);
            else if(postId != null)
                WSManager.doGetPostsFiltered(this, pagingInfo, null, null, null, null, null, postId, 0);
            else
                WSManager.doGetPostsFiltered(this, pagingInfo, null, null, hashtagId, null, null, null, 0);

            // Refreshes the list after the adapter's loading-more flag has changed.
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

    /**
     * The keyboard and refresh-request callbacks take no action on this screen.
     */
    @Override
    public void onKeyboardShow(int height)
    {

    }

    @Override
    public void onKeyboardHide()
    {

    }

    @Override
    public void onRequestRefresh()
    {

    }

    /**
     * Matches posts only for type 3 and promotions only for type 4, by id. Only the myLike flag is
     * written here; the like count is left as it is.
     */
    @Override
    public void onSmileUpdate(String idObject, int liked, int updateType)
    {
        for(Object ob : feedItems)
        {
            if (ob instanceof FeedEntry && updateType == 3)
            {
                FeedEntry f = (FeedEntry) ob;

                if (f.id.equals(idObject))
                    f.myLike = (byte)liked;
            }
            else if (ob instanceof PromotionFeed && updateType == 4)
            {
                PromotionFeed p = (PromotionFeed) ob;

                if (p.id.equals(idObject))
                    p.myLike = (byte)liked;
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

    /**
     * Nothing changes unless imageIsUpdated. For post entries, isConsumer chooses between the
     * author picture and the merchant picture; promotion entries are not touched.
     */
    @Override
    public void onUpdateUserImage(String idConsumer, boolean isConsumer, boolean imageIsUpdated, String url)
    {
        if(!imageIsUpdated)
            return;

        for(Object ob : feedItems)
        {
            if(ob instanceof FeedEntry)
            {
                FeedEntry f = (FeedEntry)ob;

                if(isConsumer && f.idConsumer.equals(idConsumer))
                    f.consumerPic = url;
                else if(!isConsumer && f.idMerchant != null && f.idMerchant.equals(idConsumer))
                    f.merchantPic = url;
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
    public void onRequestReload()
    {
        // Same reload as after a successful share: reloading is set, and the page-1 reply replaces
        // the list.
        reloading = true;

        // The reload asks for the filtered posts again, starting from page 1.
        pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
        getFilteredPosts();

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    /**
     * Type 1 updates the consumer follow flag on matching posts, and the connected flag on
     * comments by that user, in the comment lists this loop reaches. Type 2 only updates the
     * merchant follow flag on matching promotions. Example: following 1 for a user sets
     * consumerFollowing to 1 and connected to true.
     */
    @Override
    public void onFollowUpdate(String idObject, int following, int type)
    {
        ArrayList<Comment> list = null;

        for(Object ob : feedItems)
        {
            if (ob instanceof FeedEntry)
            {
                FeedEntry f = (FeedEntry) ob;

                list = f.commentsList;

                if (type == 1)
                {
                    if (f.idConsumer.equals(idObject))
                        f.consumerFollowing = (byte)following;
                }
            }
            else if (ob instanceof PromotionFeed)
            {
                PromotionFeed f = (PromotionFeed) ob;

                list = f.commentsList;

                if (type == 2)
                {
                    if (f.idMerchant.equals(idObject))
                        f.merchantFollowing = (byte)following;
                }
            }

            // list holds comments from the entries walked so far; comment flags change only for
            // type 1.
            if(list != null)
            {
                for (Comment c : list)
                {
                    if (type == 1)
                    {
                        if (c.idUser.equals(idObject))
                            c.connected = (following == 1) ? true : false;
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
    public boolean doScrollTop()
    {
        // Returns false when the first entry is already visible; otherwise starts a smooth scroll
        // to the top and returns true.
        if(layoutManager.findFirstVisibleItemPosition() == 0)
            return false;

        recyclerView.smoothScrollToPosition(0);
        return true;
    }

    @Override
    public void onCommentSelected(boolean confirmed, BasicData tagLine)
    {
        // The picker is closed first, whether the choice was confirmed or not.
        if(mainInterface != null)
            mainInterface.onFragmentBack();

        if(confirmed)
        {
            if(selectedItem instanceof FeedEntry)
            {
                // The comment request is sent, then the counter and the myComment flag are updated
                // locally.
                WSManager.doCommentSchnappTag(PostsFragment.this, ((FeedEntry) selectedItem).id, tagLine.id);
                ((FeedEntry)selectedItem).myComment = 1;
                ((FeedEntry)selectedItem).comments++;
                adapter.notifyDataSetChanged();

                // A local Comment built from the current consumer and the chosen tag line goes in
                // at index 0, so it shows first without a reload; connected is set to true for the
                // user's own comment.
                Comment cnew = new Comment();
                cnew.idUser = AppSettings.currentConsumer.id;
                cnew.userName = AppSettings.currentConsumer.userName;
                cnew.fullName = AppSettings.currentConsumer.fullName;
                cnew.pic = AppSettings.currentConsumer.pic;
                cnew.tagLine = tagLine.name;
                cnew.connected = true;
                ((FeedEntry)selectedItem).commentsList.add(0, cnew);
                adapter.notifyDataSetChanged();
            }
            else
            {
                // Same steps for any entry that is not a FeedEntry, with the promotion comment
                // request.
                WSManager.doCommentPromo(PostsFragment.this, ((PromotionFeed) selectedItem).id, tagLine.id);
                ((PromotionFeed)selectedItem).myComment = 1;
                ((PromotionFeed)selectedItem).comments++;
                adapter.notifyDataSetChanged();

                Comment cnew = new Comment();
                cnew.idUser = AppSettings.currentConsumer.id;
                cnew.userName = AppSettings.currentConsumer.userName;
                cnew.fullName = AppSettings.currentConsumer.fullName;
                cnew.pic = AppSettings.currentConsumer.pic;
                cnew.tagLine = tagLine.name;
                cnew.connected = true;
                ((PromotionFeed) selectedItem).commentsList.add(0, cnew);
                adapter.notifyDataSetChanged();
            }
        }

        // Cleared on every path, so a later picker result cannot act on a stale entry.
        selectedItem = null;
    }
}
