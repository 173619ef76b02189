/*
 * Drives a screen with two modes: a nearby feed that can be shown as a list or as pins on a map,
 * and a text search whose results are split across posts, merchants, consumers and hashtag tabs.
 * Each list pairs an ArrayList with an adapter, a SwipeRefreshLayout, a WSManager.PagingInfo and a
 * has-more flag. Requests go out through WSManager, and each reply comes back through ServerEvent,
 * which replaces or extends the list depending on whether that adapter is loading more. Row and
 * marker taps store their target in selectedItem; actions that need confirmation open a yes/no
 * alert whose numeric tag MyAlertOnButtonClick later reads, with selectedItem, to finish the
 * action. Most list, adapter and marker work is posted to mainHandler, so it runs in posting
 * order.
 */
package com.selribex.common.views.consumer;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.MyLog;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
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
import com.selribex.common.support.RecyclerHashTagsAdapter;
import com.selribex.common.support.RecyclerMerchantsGridAdapter;
import com.selribex.common.support.SupportHelpers;
import com.selribex.common.views.CommentsFragment;
import com.selribex.common.views.CommentsListFragment;
import com.selribex.common.views.common.MapOnePinFragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobile.sarproj.com.layout.SwipeLayout;

/**
 * Implements every callback it registers on itself: hashtag taps from the feed adapters, WSManager
 * replies, map readiness, camera and marker events, alert buttons, bottom-of-list paging and
 * tagline selection. Instances need newInstance, because that is the only place the host interface
 * is set.
 */
public class ConsumerSearchFragment extends Fragment implements RecyclerFeedAdapter.CellHashTagTap, WSManager.WSServerListener,
                                                                OnMapReadyCallback, FragmentInterface, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMarkerClickListener,
                                                                MyAlert.MyAlertListener, MyRecyclerView.OnBottomReachedListener, CommentsFragment.CommentsInterface
{
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * fragment. Nearly all adapter notifications, list fills and marker changes go through it, and
     * tasks posted to it run one after another in the order they were posted.
     */
    private Handler mainHandler = new Handler();
    /**
     * Always bound to the main looper and used only for the debounced search from the text
     * watcher; removeCallbacks on this handler drops only the runSearch posts queued here, not
     * those queued on mainHandler.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Single empty object handed to goTagLines by the comment clicks; onCommentSelected works with
     * the BasicData passed to it, whose parameter shadows this field.
     */
    private BasicData basicData = new BasicData();
    /**
     * Mask for the photo bubble, scaled in onCreateView to photoWidth by photoHeight; addMarkers
     * draws it with DST_IN so only the photo pixels under its opaque area remain.
     */
    private Bitmap photoMaskBitmap;
    /**
     * Base pin images, each scaled to pinWidth by pinHeight in onCreateView: addMarkers uses the
     * red one for Merchant pins, the white one for FeedEntry pins and the star one for
     * PromotionFeed pins, both as placeholder icon and as the backdrop of the photo pin.
     */
    private Bitmap pinRedBitmap;
    private Bitmap pinWhiteBitmap;
    private Bitmap pinStarBitmap;

    private MyRecyclerView nearbyRecycler;
    private RecyclerFeedAdapter nearbyAdapter;
    private SwipeRefreshLayout nearbyRefresh;
    /**
     * Nearby feed rows, a mix of FeedEntry and PromotionFeed objects. The same list object is
     * handed to nearbyAdapter in onCreateView and is only ever cleared and refilled in place,
     * never reassigned.
     */
    private ArrayList<Object> nearbyItems = new ArrayList<Object>();
    private LinearLayoutManager nearbyLayoutManager;
    /**
     * Object the last row, cell or marker action targeted. Click handlers set it before opening an
     * alert or the tagline picker, and MyAlertOnButtonClick or onCommentSelected reads it back
     * when the result arrives and then resets it to null.
     */
    private Object selectedItem;
    /**
     * Comment chosen from a row's comment strip; alert tag 4 unfollows its author through this
     * field, which is not reset afterwards.
     */
    private Comment selectedComment;
    /**
     * Paging for the nearby feed: onBottomReached raises the page, a failed load-more lowers it
     * again, and pull-to-refresh resets it to page 1.
     */
    private WSManager.PagingInfo nearbyPaging;
    /**
     * Taken from has_more of the latest nearby reply (1 means true); onBottomReached asks for
     * another page only while it is true.
     */
    private boolean nearbyHasMore = false;

    private MyRecyclerView postsRecycler;
    private RecyclerFeedAdapter postsAdapter;
    private SwipeRefreshLayout postsRefresh;
    /**
     * Posts search results, filled by ServerEvent with the same clear-or-append rule as
     * nearbyItems.
     */
    private ArrayList<Object> postsItems = new ArrayList<Object>();
    private LinearLayoutManager postsLayoutManager;
    /**
     * Paging for the posts search; runSearch, pull-to-refresh and a successful delete or ignore
     * reset it to page 1 with the current box text.
     */
    private WSManager.PagingInfo postsPaging;
    private boolean postsHasMore = false;

    private MyRecyclerView merchantsRecycler;
    private RecyclerMerchantsGridAdapter merchantsAdapter;
    private SwipeRefreshLayout merchantsRefresh;
    /**
     * Merchant search results as Merchant objects, shown in a two-column grid.
     */
    private ArrayList<Object> merchantItems = new ArrayList<Object>();
    private LinearLayoutManager merchantsLayoutManager;
    private WSManager.PagingInfo merchantsPaging;
    private boolean merchantsHasMore = false;

    private MyRecyclerView consumersRecycler;
    private RecyclerConsumersGridAdapter consumersAdapter;
    private SwipeRefreshLayout consumersRefresh;
    /**
     * Consumer search results as Consumer objects, shown in a two-column grid.
     */
    private ArrayList<Object> consumerItems = new ArrayList<Object>();
    private LinearLayoutManager consumersLayoutManager;
    private WSManager.PagingInfo consumersPaging;
    private boolean consumersHasMore = false;

    private MyRecyclerView tagsRecycler;
    private RecyclerHashTagsAdapter tagsAdapter;
    private SwipeRefreshLayout tagsRefresh;
    /**
     * Hashtag search results as BasicData, whose follow value (1 when followed) drives
     * hashTagFollowClick.
     */
    private ArrayList<BasicData> hashTagItems = new ArrayList<BasicData>();
    private LinearLayoutManager tagsLayoutManager;
    private WSManager.PagingInfo tagsPaging;
    private boolean tagsHasMore = false;

    /**
     * Container of the search box; onCreateView sets it to its expanded size and
     * closeSearchRunnable animates it to its collapsed size.
     */
    private FrameLayout barSearch;
    /**
     * Holds the marker info window over the map; it is moved by its y coordinate, sliding up from
     * the map container's bottom edge to show and back down to hide.
     */
    private FrameLayout panelWindow;
    private ImageView btMagnifier;
    private ImageView btDelete;
    private EditText searchBox;
    private TextView txtTitle;
    private FrameLayout nearbyContainer;
    private FrameLayout mapContainer;
    private LinearLayout panelNearby;
    private LinearLayout panelSearch;

    /**
     * List and map toggles of the nearby panel; their listeners swap nearbyContainer and
     * mapContainer and the selList and selMap underlines, and doScrollTop reads tabList's selected
     * state.
     */
    private TextView tabList;
    private TextView tabMap;
    private View selList;
    private View selMap;
    private View selPosts;
    private View selMerchants;
    private View selConsumers;
    private View selTags;

    /**
     * Result panels of the four search tabs; tabSelectClick shows exactly one of them for a tag
     * from 1 to 4.
     */
    private View tabPosts;
    private View tabMerchants;
    private View tabConsumers;
    private View tabTags;

    private View panelEmptyPosts;
    private View panelEmptyMerchants;
    private View panelEmptyConsumers;
    private View panelEmptyTags;
    private View panelEmptyNearby;

    /**
     * Search tab headers, tagged 1 to 4 in onCreateView for tabSelectClick; doScrollTop uses their
     * selected state to pick which list to scroll.
     */
    private TextView menuPosts;
    private TextView menuMerchants;
    private TextView menuConsumers;
    private TextView menuTags;

    /**
     * Host callbacks, set only by newInstance and cleared in onDetach; many handlers return early
     * when it is null.
     */
    private MainInterface mainInterface;

    /**
     * Null until onMapReady; addMarkers and focusMarker return without effect while it is null.
     */
    private GoogleMap googleMap;

    /**
     * Pins still waiting for their photo, keyed by item id followed by image URL. The Glide
     * callback removes its key once the photo pin is drawn, so each key is rebuilt at most once,
     * and clearMarkers empties this map so late images find nothing to update.
     */
    private HashMap<String, Marker> markersByKey = new HashMap<String, Marker>();
    /**
     * Every placed pin by item id. addMarkers skips ids already present so an item never gets two
     * pins, showItemOnMap looks pins up here, and clearMarkers removes each one from the map.
     */
    private HashMap<String, Marker> markersById = new HashMap<String, Marker>();
    /**
     * Base sizes in pixels before scaling; onCreateView multiplies each by AppSettings.appScale
     * once. With appScale 1.5, pinWidth 207 becomes 310, because the product 310.5 is narrowed
     * back to int.
     */
    private int pinWidth = 207;
    private int pinHeight = 199;
    /**
     * Size of the photo bubble drawn into post and merchant pins; photoMaskBitmap is scaled to
     * exactly this size.
     */
    private int photoWidth = 103;
    private int photoHeight = 89;
    /**
     * Top-left corner of the photo bubble inside the pin image, in the same scaled pixels as the
     * pin.
     */
    private int photoOffsetX = 50;
    private int photoOffsetY = 50;
    /**
     * Smaller bubble size and offset used only for PromotionFeed pins drawn on the star pin.
     */
    private int promoPhotoWidth = 58;
    private int promoPhotoHeight = 56;
    private int promoOffsetX = 70;
    private int promoOffsetY = 58;
    /**
     * Marker whose info window is shown; the marker listeners read their item from its tag, and
     * the close button sets it to null.
     */
    private Marker selectedMarker;
    /**
     * Guards the scaling in onCreateView. That method can run again for the same fragment
     * instance, and without the flag each new view would multiply the sizes again: 207, then 310,
     * then 465 at appScale 1.5.
     */
    private boolean sizesScaled = false;

    /**
     * Restarts all four search tabs with the current box text: resets each paging to page 1, shows
     * each spinner and sends one request per tab. Unless an adapter is loading more when its reply
     * arrives, ServerEvent replaces that tab's list.
     */
    private Runnable runSearch = new Runnable() {
        @Override
        public void run()
        {
            // The text is read when the run fires, so a debounced run uses whatever the box holds
            // at that moment, not when it was scheduled.
            postsPaging.setValues(1,20,System.currentTimeMillis(),searchBox.getText().toString());
            merchantsPaging.setValues(1,20,System.currentTimeMillis(),searchBox.getText().toString());
            consumersPaging.setValues(1,20,System.currentTimeMillis(),searchBox.getText().toString());
            tagsPaging.setValues(1,20,System.currentTimeMillis(),searchBox.getText().toString());
            postsRefresh.setRefreshing(true);
            merchantsRefresh.setRefreshing(true);
            consumersRefresh.setRefreshing(true);
            tagsRefresh.setRefreshing(true);
            WSManager.doSearchPosts(ConsumerSearchFragment.this,postsPaging,AppSettings.myLocation);
            WSManager.doSearchMerchants(ConsumerSearchFragment.this,merchantsPaging,AppSettings.myLocation);
            WSManager.doSearchConsumers(ConsumerSearchFragment.this,consumersPaging,AppSettings.myLocation);
            WSManager.doSearchTags(ConsumerSearchFragment.this,tagsPaging,AppSettings.myLocation);
        }
    };

    /**
     * Adapter rows carry their position as an Integer view tag; a view without a tag is ignored.
     * The item goes into selectedItem before openPreview, which reads it from there.
     */
    private View.OnClickListener nearbyImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (v.getTag() == null)
                return;

            int position = (int)v.getTag();
            selectedItem = nearbyItems.get(position);
            openPreview();
        }
    };

    /**
     * Same as the nearby image click but indexes postsItems.
     */
    private View.OnClickListener postImageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (v.getTag() == null)
                return;

            int position = (int)v.getTag();
            selectedItem = postsItems.get(position);
            openPreview();
        }
    };

    /**
     * Passes the post row to toggleFollow, which follows at once or asks before unfollowing.
     */
    private View.OnClickListener postFollowClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            toggleFollow(postsItems,position);
        }
    };

    /**
     * Nearby rows share toggleFollow with the posts tab; the FeedEntry or PromotionFeed class of
     * the row decides whether a consumer or a merchant is followed.
     */
    private View.OnClickListener nearbyFollowClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            toggleFollow(nearbyItems,position);
        }
    };

    /**
     * Merchant grid cells hold Merchant objects, so toggleFollow takes its isFollow branch and
     * confirms an unfollow with alert tag 2.
     */
    private View.OnClickListener merchantFollowClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            toggleFollow(merchantItems,position);
        }
    };

    /**
     * Consumer grid cells take toggleFollow's isConnected branch and confirm an unfollow with
     * alert tag 1.
     */
    private View.OnClickListener consumerFollowClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            toggleFollow(consumerItems,position);
        }
    };

    /**
     * Following a hashtag happens at once; unfollowing waits for the yes/no alert tagged 5, which
     * MyAlertOnButtonClick completes through selectedItem.
     */
    private View.OnClickListener hashTagFollowClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            BasicData hashTag = (BasicData)hashTagItems.get(position);
            selectedItem = hashTag;

            // follow is 1 when the user already follows this hashtag.
            if (hashTag.follow == 1)
            {
                String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_HASHTAG",getActivity())),hashTag.name);
                MyAlertsService.showAlertYesNo(getFragmentManager(),ConsumerSearchFragment.this,5,message,AppUtils.getIDColor("RED",getActivity()));
            }
            else
            {
                //Not following:
                hashTag.follow = 1;
                WSManager.doFollowHashtag(ConsumerSearchFragment.this,hashTag.id);
            }

            // Runs on both branches; on the unfollow branch nothing has changed yet, since the
            // change waits for the alert result.
            tagsAdapter.notifyDataSetChanged();

        }
    };

    /**
     * toggleLike's Merchant branch flips only myLike; merchants have no like counter changed here.
     */
    private View.OnClickListener merchantLikeClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //Like this merchant
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            toggleLike(merchantItems,position);
        }
    };

    /**
     * Consumer cells use toggleLike's Consumer branch, which also flips only myLike and reports
     * type 1 to the host.
     */
    private View.OnClickListener consumerLikeClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //Like this consumer
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            toggleLike(consumerItems,position);
        }
    };

    /**
     * For posts toggleLike also moves the likes counter by one, so 7 becomes 8 on a like and
     * returns to 7 on an unlike.
     */
    private View.OnClickListener postLikeClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //Like this post
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();

            toggleLike(postsItems,position);
        }
    };

    private View.OnClickListener nearbyLikeClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //Like this nearby item
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();

            toggleLike(nearbyItems,position);
        }
    };

    /**
     * Opens the tagline picker for the tapped post. The choice comes back through
     * onCommentSelected, which acts on selectedItem, so selectedItem must still point at this post
     * when the picker returns.
     */
    private View.OnClickListener postCommentClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //add a new tagline:
            if (v.getTag()==null || postsItems.get((int)v.getTag())==null)
                return;

            selectedItem = postsItems.get((int) v.getTag());

            mainInterface.goTagLines(getResources().getString(AppUtils.getIDString("STR_TITLE_COMMENTS",getActivity())),
                    basicData,ConsumerSearchFragment.this);
        }
    };

    /**
     * Nearby version of the comment click; the picker result likewise lands in onCommentSelected.
     */
    private View.OnClickListener nearbyCommentClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //add a new tagline:
            if (v.getTag()==null || nearbyItems.get((int)v.getTag())==null)
                return;

            selectedItem = nearbyItems.get((int) v.getTag());

            mainInterface.goTagLines(getResources().getString(AppUtils.getIDString("STR_TITLE_COMMENTS",getActivity())),
                    basicData,ConsumerSearchFragment.this);
        }
    };

    /**
     * sharePost sends the share request and shows the host's loading indicator; ServerEvent hides
     * it in its share-reply branch.
     */
    private View.OnClickListener postShareClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //Share this promo
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            sharePost(postsItems,position);
        }
    };

    private View.OnClickListener nearbyShareClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //Share this promo
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            sharePost(nearbyItems,position);
        }
    };

    /**
     * openComments picks the posts or promotions comment list by the item's class.
     */
    private View.OnClickListener postSeeAllClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //See all tag lines for this promo
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            openComments(postsItems,position);
        }
    };

    private View.OnClickListener nearbySeeAllClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //See all tag lines for this promo
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            openComments(nearbyItems,position);
        }
    };

    /**
     * For a FeedEntry this opens the original poster unless that is the current user; for any
     * other row it opens the PromotionFeed's sharer.
     */
    private View.OnClickListener postOriginalUserClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //view profile
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            openOriginalUser(postsItems,position);
        }
    };

    private View.OnClickListener nearbyOriginalUserClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //view profile
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            openOriginalUser(nearbyItems,position);
        }
    };

    /**
     * openOwnerProfile opens the consumer of a post, skipping the user's own profile, and the
     * merchant of a promotion.
     */
    private View.OnClickListener postUserClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //view profile
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            openOwnerProfile(postsItems,position);
        }
    };

    private View.OnClickListener nearbyUserClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //view profile
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            openOwnerProfile(nearbyItems,position);
        }
    };

    /**
     * Merchant cells open merchant detail through openOwnerProfile's Merchant branch.
     */
    private View.OnClickListener merchantUserClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //view profile
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            openOwnerProfile(merchantItems,position);
        }
    };

    /**
     * Consumer cells open consumer detail through openOwnerProfile's Consumer branch, with no
     * own-profile check.
     */
    private View.OnClickListener consumerUserClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //view profile
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();
            openOwnerProfile(consumerItems,position);
        }
    };

    /**
     * Opens the feed filtered by this hashtag's id, passed in the third argument slot of
     * openFilteredPosts, the same slot onHashTagTapped uses.
     */
    private View.OnClickListener hashTagCellClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            //show posts filtered by this hashtag
            if (v.getTag() == null)
                return;

            int position = (int) v.getTag();

            BasicData hashTag = (BasicData)hashTagItems.get(position);
            if (mainInterface != null)
                mainInterface.openFilteredPosts(null,null,hashTag.id,null,null,null);


        }
    };

    /**
     * The view tag is a string "row:comment"; "3:0" selects nearbyItems[3] and its first comment.
     * Following the comment's author happens at once and marks the comment connected; unfollowing
     * waits for alert tag 4.
     */
    private View.OnClickListener nearbyCommentFollowClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (mainInterface == null)
                return;

            String[] result = ((String) v.getTag()).split(":");

            selectedItem = nearbyItems.get(Integer.parseInt(result[0]));

            // Any row that is not a FeedEntry is treated as a PromotionFeed; both keep their
            // comments in commentsList.
            if (selectedItem instanceof FeedEntry)
                selectedComment = ((FeedEntry) selectedItem).commentsList.get(Integer.parseInt(result[1]));
            else
                selectedComment = ((PromotionFeed) selectedItem).commentsList.get(Integer.parseInt(result[1]));

            if (selectedComment.connected)
            {
                String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER",getActivity())),selectedComment.userName);
                MyAlertsService.showAlertYesNo(getFragmentManager(),ConsumerSearchFragment.this,4,message,AppUtils.getIDColor("RED",getActivity()));
            } else {

                selectedComment.connected = true;
                nearbyAdapter.notifyDataSetChanged();
                WSManager.doFollowConsumer(ConsumerSearchFragment.this,selectedComment.idUser);

            }
            return;
        }
    };

    /**
     * Posts version of the comment-author follow: indexes postsItems and refreshes postsAdapter;
     * alert tag 4 is shared and its handler reads only selectedComment.
     */
    private View.OnClickListener postCommentFollowClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (mainInterface == null)
                return;

            String[] result = ((String) v.getTag()).split(":");

            selectedItem = postsItems.get(Integer.parseInt(result[0]));

            if (selectedItem instanceof FeedEntry)
                selectedComment = ((FeedEntry) selectedItem).commentsList.get(Integer.parseInt(result[1]));
            else
                selectedComment = ((PromotionFeed) selectedItem).commentsList.get(Integer.parseInt(result[1]));

            if (selectedComment.connected)
            {
                String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER",getActivity())),selectedComment.userName);
                MyAlertsService.showAlertYesNo(getFragmentManager(),ConsumerSearchFragment.this,4,message,AppUtils.getIDColor("RED",getActivity()));
            } else {
                selectedComment.connected = true;
                postsAdapter.notifyDataSetChanged();
                WSManager.doFollowConsumer(ConsumerSearchFragment.this,selectedComment.idUser);
            }

            return;
        }
    };

    /**
     * Opens the profile of a comment's author from the "row:comment" tag, except when the author
     * is the current user.
     */
    private View.OnClickListener nearbyUserCommentClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (mainInterface == null)
                return;

            String[] result = ((String) v.getTag()).split(":");

            selectedItem = nearbyItems.get(Integer.parseInt(result[0]));

            if (selectedItem instanceof FeedEntry)
                selectedComment = ((FeedEntry) selectedItem).commentsList.get(Integer.parseInt(result[1]));
            else
                selectedComment = ((PromotionFeed) selectedItem).commentsList.get(Integer.parseInt(result[1]));

            if (!selectedComment.idUser.equals(AppSettings.currentConsumer.id))
                mainInterface.openConsumerDetail(selectedComment.idUser);

            return;
        }
    };

    /**
     * Posts version of the comment-author click, indexing postsItems.
     */
    private View.OnClickListener postUserCommentClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (mainInterface == null)
                return;

            String[] result = ((String) v.getTag()).split(":");

            selectedItem = postsItems.get(Integer.parseInt(result[0]));

            if (selectedItem instanceof FeedEntry)
                selectedComment = ((FeedEntry) selectedItem).commentsList.get(Integer.parseInt(result[1]));
            else
                selectedComment = ((PromotionFeed) selectedItem).commentsList.get(Integer.parseInt(result[1]));

            if (!selectedComment.idUser.equals(AppSettings.currentConsumer.id))
                mainInterface.openConsumerDetail(selectedComment.idUser);

            return;
        }
    };

    /**
     * Asks before flagging; on yes, alert tag 3 flags selectedItem as a post or as a promotion
     * share depending on its class.
     */
    private View.OnClickListener nearbyFlagClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (mainInterface == null)
                return;

            int position = (int) v.getTag();
            selectedItem = nearbyItems.get(position);

            String message = getResources().getString(AppUtils.getIDString("STR_FLAG_QUESTION",getActivity()));
            MyAlertsService.showAlertYesNo(getFragmentManager(),ConsumerSearchFragment.this,3,message,
                    AppUtils.getIDColor("RED",getActivity()));

            return;
        }
    };

    /**
     * Posts version of the flag click, sharing alert tag 3.
     */
    private View.OnClickListener postFlagClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (mainInterface == null)
                return;

            int position = (int) v.getTag();
            selectedItem = postsItems.get(position);

            String message = getResources().getString(AppUtils.getIDString("STR_FLAG_QUESTION",getActivity()));
            MyAlertsService.showAlertYesNo(getFragmentManager(),ConsumerSearchFragment.this,3,message,
                    AppUtils.getIDColor("RED",getActivity()));

            return;
        }
    };

    /**
     * Set only on nearbyAdapter, so the position indexes nearbyItems. Only FeedEntry rows act; the
     * question differs for the user's own post and another user's, and alert tag 6 later deletes
     * or ignores accordingly.
     */
    private View.OnClickListener postDeleteClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            int position = (int)v.getTag();

            if (nearbyItems.get(position) instanceof FeedEntry)
            {
                selectedItem = nearbyItems.get(position);
                String message;

                if (((FeedEntry)selectedItem).idConsumer.equals(AppSettings.currentConsumer.id))
                {
                    message = getResources().getString(AppUtils.getIDString("STR_DELETE_POST_OWN",getActivity()));
                } else {
                    message = getResources().getString(AppUtils.getIDString("STR_DELETE_POST_OTHER",getActivity()));
                }


                MyAlertsService.showAlertYesNo(getFragmentManager(),ConsumerSearchFragment.this,6,message,
                        AppUtils.getIDColor("RED",getActivity()));

                // The swipe rows of the visible nearby items are closed as soon as the question is
                // shown.
                closeSwipeLayouts();
            }

        }
    };

    /**
     * Only a FeedEntry with a non-null, non-empty idMerchant opens a merchant; other rows do
     * nothing.
     */
    private View.OnClickListener nearbyMerchantClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (mainInterface == null)
                return;

            int position = (int) v.getTag();
            selectedItem = nearbyItems.get(position);

            if (selectedItem instanceof FeedEntry && ((FeedEntry)selectedItem).idMerchant!=null && !((FeedEntry)selectedItem).idMerchant.equals(""))
            {
                mainInterface.openMerchantDetail(((FeedEntry)selectedItem).idMerchant);
            }

            return;
        }
    };

    private View.OnClickListener postMerchantClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (mainInterface == null)
                return;

            int position = (int) v.getTag();
            selectedItem = postsItems.get(position);

            if (selectedItem instanceof FeedEntry && ((FeedEntry)selectedItem).idMerchant!=null && !((FeedEntry)selectedItem).idMerchant.equals(""))
            {
                mainInterface.openMerchantDetail(((FeedEntry)selectedItem).idMerchant);
            }

            return;
        }
    };

    /**
     * Filters posts by brand when idBrand is set and not empty, otherwise by idMerchant in the
     * second argument slot; promotion rows do nothing.
     */
    private View.OnClickListener nearbyBrandClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (mainInterface == null)
                return;

            int position = (int) v.getTag();
            selectedItem = nearbyItems.get(position);

            if (selectedItem instanceof FeedEntry)
            {
                if (((FeedEntry)selectedItem).idBrand!=null && !((FeedEntry)selectedItem).idBrand.equals(""))
                    mainInterface.openFilteredPosts(((FeedEntry)selectedItem).idBrand,null,null,null,null,null);
                else
                    mainInterface.openFilteredPosts(null,((FeedEntry)selectedItem).idMerchant,null,null,null,null);

            }

            return;
        }
    };

    private View.OnClickListener postBrandClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            if (mainInterface == null)
                return;

            int position = (int) v.getTag();
            selectedItem = postsItems.get(position);

            if (selectedItem instanceof FeedEntry)
            {
                if (((FeedEntry)selectedItem).idBrand!=null && !((FeedEntry)selectedItem).idBrand.equals(""))
                    mainInterface.openFilteredPosts(((FeedEntry)selectedItem).idBrand,null,null,null,null,null);
                else
                    mainInterface.openFilteredPosts(null,((FeedEntry)selectedItem).idMerchant,null,null,null,null);

            }

            return;
        }
    };

    /**
     * Posts results hand the item to the host's openPinOnMap, while nearby rows are focused on
     * this fragment's own map through showItemOnMap.
     */
    private View.OnClickListener postGpsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (v.getTag() == null)
                return;

            int position = (int)v.getTag();
            selectedItem = postsItems.get(position);
            mainInterface.openPinOnMap(selectedItem);

        }
    };

    private View.OnClickListener nearbyGpsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (v.getTag() == null)
                return;

            int position = (int)v.getTag();
            showItemOnMap(nearbyItems,position);
        }
    };

    /**
     * Merchant cells also go to the host's openPinOnMap rather than this fragment's map.
     */
    private View.OnClickListener merchantGpsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (v.getTag() == null)
                return;

            int position = (int)v.getTag();
            selectedItem = merchantItems.get(position);
            mainInterface.openPinOnMap(selectedItem);

        }
    };

    /**
     * Resets all four headers, panels and underlines first, then shows only the one whose tag
     * matches; a tag outside 1 to 4 leaves all of them hidden.
     */
    private View.OnClickListener tabSelectClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // Tags 1 to 4 are set on menuPosts, menuMerchants, menuConsumers and menuTags in
            // onCreateView.
            int tag = (int)v.getTag();

            menuPosts.setSelected(false);
            menuMerchants.setSelected(false);
            menuConsumers.setSelected(false);
            menuTags.setSelected(false);

            tabPosts.setVisibility(View.GONE);
            tabMerchants.setVisibility(View.GONE);
            tabConsumers.setVisibility(View.GONE);
            tabTags.setVisibility(View.GONE);

            selPosts.setVisibility(View.GONE);
            selMerchants.setVisibility(View.GONE);
            selConsumers.setVisibility(View.GONE);
            selTags.setVisibility(View.GONE);

            if (tag == 1)
            {
                menuPosts.setSelected(true);
                selPosts.setVisibility(View.VISIBLE);
                tabPosts.setVisibility(View.VISIBLE);

            } else if (tag == 2)
            {
                menuMerchants.setSelected(true);
                selMerchants.setVisibility(View.VISIBLE);
                tabMerchants.setVisibility(View.VISIBLE);
            }
            else if (tag == 3)
            {
                menuConsumers.setSelected(true);
                selConsumers.setVisibility(View.VISIBLE);
                tabConsumers.setVisibility(View.VISIBLE);
            }
            else if (tag == 4)
            {
                menuTags.setSelected(true);
                selTags.setVisibility(View.VISIBLE);
                tabTags.setVisibility(View.VISIBLE);
            }
        }
    };

    private View.OnClickListener openSearchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            mainHandler.post(noopRunnable);
        }
    };

    /**
     * Emptying the box fires the text watcher, which shows the nearby panel again and schedules
     * runSearch with the empty text.
     */
    private View.OnClickListener clearSearchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            searchBox.setText("");
            AppUtils.hideKeyboard(getActivity(),searchBox.getWindowToken());
        }
    };

    /**
     * Collapses the search bar: hides the box, animates barSearch over 300 ms, fades the title in
     * and the delete button out, hides the keyboard and returns to the nearby panel.
     */
    private Runnable closeSearchRunnable = new Runnable() {
        @Override
        public void run()
        {
            searchBox.setVisibility(View.GONE);
            // Target size is the screen width less 40 dp by 0.8 of the top bar; with screenWidth
            // 1080, density 3 and topBarHeight 150 that is 960 by 120 pixels.
            AppUtils.playValueAnimator(barSearch,(int)(AppSettings.screenWidth - 40*AppSettings.density),(int)(AppSettings.topBarHeight*0.8),300,
                    new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            super.onAnimationEnd(animation);

                            // Set only when the size animation ends, together with hiding the
                            // delete button whose fade runs alongside.
                            btMagnifier.setOnClickListener(openSearchClick);
                            btDelete.setVisibility(View.GONE);


                        }
                    });
            AppUtils.playAnimatorFloat(txtTitle,"alpha",0f,1f,300,null,null);
            AppUtils.playAnimatorFloat(btDelete,"alpha",1f,0f,300,null,null);
            AppUtils.hideKeyboard(getActivity(),txtTitle.getWindowToken());

            //Switch back locations/search
            panelNearby.setVisibility(View.VISIBLE);
            panelSearch.setVisibility(View.GONE);

        }
    };

    private Runnable noopRunnable = new Runnable() {
        @Override
        public void run()
        {

        }
    };

    /**
     * Clears selectedMarker before sliding the panel away, so the marker listeners have no marker
     * until one is chosen again.
     */
    private View.OnClickListener closeInfoWindowClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            selectedMarker = null;
            hideInfoWindow();
        }
    };

    /**
     * Acts only for FeedEntry pins: a non-null idBrand filters posts by that brand, otherwise the
     * merchant detail opens.
     */
    private View.OnClickListener markerDetailClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            Parcelable tag = (Parcelable) selectedMarker.getTag();
            if (tag instanceof FeedEntry)
            {
                if (mainInterface != null)
                {
                    FeedEntry entry = (FeedEntry) tag;
                    if (entry.idBrand != null)
                        mainInterface.openFilteredPosts(entry.idBrand,null,null,null,null,null);
                    else
                        mainInterface.openMerchantDetail(entry.idMerchant);
                }
            }
        }
    };

    /**
     * Picks the profile by the pin item's class: the consumer for a post, the merchant for a
     * promotion or a merchant pin.
     */
    private View.OnClickListener markerUserClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            Parcelable tag = (Parcelable) selectedMarker.getTag();
            if (tag instanceof FeedEntry)
            {
                if (mainInterface != null)
                    mainInterface.openConsumerDetail(((FeedEntry)tag).idConsumer);
            }
            else if (tag instanceof PromotionFeed)
            {
                if (mainInterface != null)
                    mainInterface.openMerchantDetail(((PromotionFeed)tag).idMerchant);
            }
            else if (tag instanceof Merchant)
            {
                if (mainInterface != null)
                    mainInterface.openMerchantDetail(((Merchant)tag).id);
            }
        }
    };

    /**
     * Toggles the like of the pin's item with the same server calls and type codes as toggleLike
     * (3 post, 4 promotion, 2 merchant), then flips the button's selected state so the open window
     * shows the new state without being rebuilt.
     */
    private View.OnClickListener markerLikeClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            Parcelable tag = (Parcelable) selectedMarker.getTag();
            if (tag instanceof FeedEntry)
            {
                FeedEntry entry = (FeedEntry)tag;
                if (entry.myLike == 0)
                {
                    entry.myLike = 1;
                    WSManager.doAddSmile(ConsumerSearchFragment.this,entry.id);
                    mainInterface.onSmileUpdateNotify(entry.id,1,3);
                }
                else
                {
                    entry.myLike = 0;
                    WSManager.doRemoveSmile(ConsumerSearchFragment.this,entry.id);
                    mainInterface.onSmileUpdateNotify(entry.id,0,3);
                }

                v.setSelected(!v.isSelected());
            }
            else if (tag instanceof PromotionFeed)
            {
                PromotionFeed entry = (PromotionFeed)tag;
                if (entry.myLike == 0)
                {
                    entry.myLike = 1;
                    WSManager.doAddPromoSmile(ConsumerSearchFragment.this,entry.id);
                    mainInterface.onSmileUpdateNotify(entry.id,1,4);
                }
                else
                {
                    entry.myLike = 0;
                    WSManager.doRemovePromoSmile(ConsumerSearchFragment.this,entry.id);
                    mainInterface.onSmileUpdateNotify(entry.id,0,4);
                }

                v.setSelected(!v.isSelected());
            }
            else if (tag instanceof Merchant)
            {
                Merchant entry = (Merchant)tag;
                if (entry.myLike == 0)
                {
                    entry.myLike = 1;
                    WSManager.doAddMerchantSmile(ConsumerSearchFragment.this,entry.id);
                    mainInterface.onSmileUpdateNotify(entry.id,1,2);
                }
                else
                {
                    entry.myLike = 0;
                    WSManager.doRemoveMerchantSmile(ConsumerSearchFragment.this,entry.id);
                    mainInterface.onSmileUpdateNotify(entry.id,0,2);
                }

                v.setSelected(!v.isSelected());
            }
        }
    };

    /**
     * Promotions navigate to their merchant's coordinates; posts and merchants to their own.
     */
    private View.OnClickListener markerNavigateClick = new View.OnClickListener() {
        public void onClick(View v)
        {
            Parcelable tag = (Parcelable) selectedMarker.getTag();
            if (tag instanceof FeedEntry)
                navigateTo(((FeedEntry)tag).lat,((FeedEntry)tag).lon);
            else if (tag instanceof PromotionFeed)
                navigateTo(((PromotionFeed)tag).merchant_lat,((PromotionFeed)tag).merchant_lon);
            else if (tag instanceof Merchant)
                navigateTo(((Merchant)tag).lat,((Merchant)tag).lon);
        }
    };

    /**
     * Called by both feed adapters; the tapped tag text goes into the hashtag slot of
     * openFilteredPosts.
     */
    @Override
    public void onHashTagTapped(String tag, String cellId)
    {
        if (mainInterface != null)
            mainInterface.openFilteredPosts(null,null,tag,null,null,null);
    }

    /**
     * Follows at once or asks before unfollowing, per class: FeedEntry uses consumerFollowing and
     * its consumer, PromotionFeed uses merchantFollowing and its merchant, Merchant uses isFollow
     * and Consumer uses isConnected. A follow sets the flag, calls the server and tells the host
     * with type 1 for consumers or 2 for merchants; an unfollow only opens alert tag 1 or 2, and
     * MyAlertOnButtonClick finishes it with selectedItem.
     */
    private void toggleFollow(ArrayList<Object> list, int position)
    {
        // A null row or a detached fragment ends the call before selectedItem changes.
        if (list.get(position) == null || (mainInterface==null))
            return;

        selectedItem = list.get(position);

        if (selectedItem instanceof FeedEntry)
        {
            if (((FeedEntry) selectedItem).consumerFollowing == 1) {
                String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER",getActivity())),
                        ((FeedEntry)selectedItem).consumerName);
                MyAlertsService.showAlertYesNo(getFragmentManager(),ConsumerSearchFragment.this,1,message,AppUtils.getIDColor("RED",getActivity()));
            } else {
                ((FeedEntry) selectedItem).consumerFollowing = 1;
                WSManager.doFollowConsumer(ConsumerSearchFragment.this,((FeedEntry) selectedItem).idConsumer);
                mainInterface.onFollowUpdateNotify(((FeedEntry) selectedItem).idConsumer, 1, 1);
            }
        }
        else if (selectedItem instanceof PromotionFeed)
        {
            if (((PromotionFeed)selectedItem).merchantFollowing == 1) {
                String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_MERCHANT",getActivity())),
                        ((PromotionFeed)selectedItem).merchant_name);
                MyAlertsService.showAlertYesNo(getFragmentManager(),ConsumerSearchFragment.this,2,message,AppUtils.getIDColor("RED",getActivity()));
            } else {
                ((PromotionFeed)selectedItem).merchantFollowing = 1;
                WSManager.doFollowMerchant(ConsumerSearchFragment.this,((PromotionFeed)selectedItem).idMerchant);
                mainInterface.onFollowUpdateNotify(((PromotionFeed)selectedItem).idMerchant, 1, 2);
            }
        }
        else if (selectedItem instanceof Merchant)
        {
            if (((Merchant)selectedItem).isFollow) {
                String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_MERCHANT",getActivity())),
                        ((Merchant)selectedItem).name);
                MyAlertsService.showAlertYesNo(getFragmentManager(),ConsumerSearchFragment.this,2,message,AppUtils.getIDColor("RED",getActivity()));
            } else {
                ((Merchant)selectedItem).isFollow = true;
                WSManager.doFollowMerchant(ConsumerSearchFragment.this,((Merchant)selectedItem).id);
                mainInterface.onFollowUpdateNotify(((Merchant)selectedItem).id, 1, 2);
            }
        } else if (selectedItem instanceof Consumer)
        {
            if (((Consumer)selectedItem).isConnected) {
                String message = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_CONSUMER",getActivity())),
                        ((Consumer)selectedItem).fullName);
                MyAlertsService.showAlertYesNo(getFragmentManager(),ConsumerSearchFragment.this,1,message,AppUtils.getIDColor("RED",getActivity()));
            } else {
                ((Consumer)selectedItem).isConnected = true;
                WSManager.doFollowConsumer(ConsumerSearchFragment.this,((Consumer)selectedItem).id);
                mainInterface.onFollowUpdateNotify(((Consumer)selectedItem).id, 1, 1);
            }
        }

        // All five adapters are refreshed, whichever list the tap came from.
        consumersAdapter.notifyDataSetChanged();
        merchantsAdapter.notifyDataSetChanged();
        nearbyAdapter.notifyDataSetChanged();
        postsAdapter.notifyDataSetChanged();
        tagsAdapter.notifyDataSetChanged();

    }

    /**
     * Finds the item's pin by id in markersById and focuses it; an item with no pin, such as one
     * at 0,0 which addMarkers skips, is ignored.
     */
    private void showItemOnMap(ArrayList<Object> list, int position)
    {
        if (list.get(position) == null || (mainInterface==null))
            return;

        selectedItem = list.get(position);
        if (selectedItem instanceof FeedEntry)
        {
            FeedEntry promo = (FeedEntry)selectedItem;
            Marker marker = markersById.get(promo.id);
            if (marker != null)
                focusMarker(marker);
        }
        else if (selectedItem instanceof PromotionFeed)
        {
            PromotionFeed promo = (PromotionFeed)selectedItem;
            Marker marker = markersById.get(promo.id);
            if (marker != null)
                focusMarker(marker);
        }
        else if (selectedItem instanceof Merchant)
        {
            Merchant merchant = (Merchant) selectedItem;
            Marker marker = markersById.get(merchant.id);
            if (marker != null)
                focusMarker(marker);
        }
    }

    /**
     * Builds a PinData only when the item has a location and passes null otherwise. Posts use the
     * consumer's photo and name for the pin; promotions use the merchant's coordinates, image and
     * name.
     */
    private void openPreview()
    {
        if (selectedItem instanceof FeedEntry)
        {
            PinData pin = null;
            // 0,0 counts as no location, but either coordinate non-zero is enough: 0,5 still gets
            // a pin.
            if (((FeedEntry)selectedItem).lat != 0 || ((FeedEntry)selectedItem).lon != 0)
            {
                pin = new PinData();
                pin.lat = ((FeedEntry)selectedItem).lat;
                pin.lon = ((FeedEntry)selectedItem).lon;
                pin.image = ((FeedEntry)selectedItem).consumerPic;
                pin.title = ((FeedEntry)selectedItem).consumerName;
            }

            if (mainInterface != null)
                mainInterface.openPreviewImage(((FeedEntry)selectedItem).imageName,pin,(FeedEntry)selectedItem);

        }
        else if (selectedItem instanceof PromotionFeed)
        {
            PinData pin = null;
            if (((PromotionFeed)selectedItem).merchant_lat != 0 || ((PromotionFeed)selectedItem).merchant_lon != 0)
            {
                pin = new PinData();
                pin.lat = ((PromotionFeed)selectedItem).merchant_lat;
                pin.lon = ((PromotionFeed)selectedItem).merchant_lon;
                pin.image = ((PromotionFeed)selectedItem).merchant_image;
                pin.title = ((PromotionFeed)selectedItem).merchant_name;
            }

            if (mainInterface != null)
                mainInterface.openPreviewImage(((PromotionFeed)selectedItem).image,pin,(PromotionFeed)selectedItem);

        }
    }

    /**
     * Any row that is not a FeedEntry is shared as a promotion, which needs both the merchant id
     * and the promotion id.
     */
    private void sharePost(ArrayList<Object> list, int position)
    {
        //Share this promo
        if (list.get(position) == null)
            return;

        selectedItem = list.get(position);
        if (selectedItem instanceof FeedEntry)
        {
            WSManager.doSharePost(ConsumerSearchFragment.this,((FeedEntry)selectedItem).id);
        }
        else
        {
            WSManager.doSharePromotion(ConsumerSearchFragment.this,((PromotionFeed)selectedItem).idMerchant,
                    ((PromotionFeed)selectedItem).id);
        }

        // The indicator stays until ServerEvent handles a WS_SHARE_POST or WS_SHARE_OFFER reply
        // with status 200.
        mainInterface.showLoading();
    }

    /**
     * Only the FeedEntry branch skips the current user's own profile; consumer cells open any
     * consumer.
     */
    private void openOwnerProfile(ArrayList<Object> list, int position)
    {
        if (list.get(position) == null || (mainInterface==null))
            return;

        selectedItem = list.get(position);
        if (selectedItem instanceof FeedEntry) {
            if (!((FeedEntry) selectedItem).idConsumer.equals(AppSettings.currentConsumer.id))
                mainInterface.openConsumerDetail(((FeedEntry) selectedItem).idConsumer);
        } else if (selectedItem instanceof PromotionFeed)
            mainInterface.openMerchantDetail(((PromotionFeed) selectedItem).idMerchant);
        else if (selectedItem instanceof Consumer)
            mainInterface.openConsumerDetail(((Consumer) selectedItem).id);
        else if (selectedItem instanceof Merchant)
            mainInterface.openMerchantDetail(((Merchant) selectedItem).id);

    }

    private void openOriginalUser(ArrayList<Object> list, int position)
    {
        if (list.get(position) == null)
            return;

        selectedItem = list.get(position);

        if (selectedItem instanceof FeedEntry)
        {
            // The user's own original post opens nothing.
            if (!((FeedEntry) selectedItem).idOriginalUser.equals(AppSettings.currentConsumer.id))
                mainInterface.openConsumerDetail(((FeedEntry) selectedItem).idOriginalUser);
        }
        else
            mainInterface.openConsumerDetail(((PromotionFeed) selectedItem).sharer_id);

    }

    /**
     * Flips myLike between 0 and 1 on the row's model object, sends the matching add or remove
     * call and tells the host through onSmileUpdateNotify with type 3 for posts, 4 for promotions,
     * 2 for merchants or 1 for consumers. Only posts and promotions also change their likes
     * counter.
     */
    private void toggleLike(ArrayList<Object> list, int position)
    {
        if (list.get(position) == null || (mainInterface==null))
            return;

        selectedItem = list.get(position);
        if (selectedItem instanceof FeedEntry)
        {
            if (((FeedEntry) selectedItem).myLike == 0)
            {
                ((FeedEntry) selectedItem).myLike = 1;
                ((FeedEntry) selectedItem).likes++;
                WSManager.doAddSmile(ConsumerSearchFragment.this,((FeedEntry) selectedItem).id);
                mainInterface.onSmileUpdateNotify(((FeedEntry) selectedItem).id,1,3);
            }
            else
            {
                ((FeedEntry) selectedItem).myLike = 0;
                ((FeedEntry) selectedItem).likes--;
                WSManager.doRemoveSmile(ConsumerSearchFragment.this,((FeedEntry) selectedItem).id);
                mainInterface.onSmileUpdateNotify(((FeedEntry) selectedItem).id,0,3);
            }

        }
        else if (selectedItem instanceof PromotionFeed)
        {
            if (((PromotionFeed) selectedItem).myLike == 0)
            {
                ((PromotionFeed) selectedItem).myLike = 1;
                ((PromotionFeed) selectedItem).likes++;
                WSManager.doAddPromoSmile(ConsumerSearchFragment.this,((PromotionFeed) selectedItem).id);
                mainInterface.onSmileUpdateNotify(((PromotionFeed) selectedItem).id,1,4);
            }
            else
            {
                ((PromotionFeed) selectedItem).myLike = 0;
                ((PromotionFeed) selectedItem).likes--;
                WSManager.doRemovePromoSmile(ConsumerSearchFragment.this,((PromotionFeed) selectedItem).id);
                mainInterface.onSmileUpdateNotify(((PromotionFeed) selectedItem).id,0,4);
            }
        }
        else if (selectedItem instanceof Merchant)
        {
            if (((Merchant) selectedItem).myLike == 0)
            {
                ((Merchant) selectedItem).myLike = 1;
                WSManager.doAddMerchantSmile(ConsumerSearchFragment.this,((Merchant) selectedItem).id);
                mainInterface.onSmileUpdateNotify(((Merchant) selectedItem).id,1,2);
            }
            else
            {
                ((Merchant) selectedItem).myLike = 0;
                WSManager.doRemoveMerchantSmile(ConsumerSearchFragment.this,((Merchant) selectedItem).id);
                mainInterface.onSmileUpdateNotify(((Merchant) selectedItem).id,0,2);
            }
        }
        else if (selectedItem instanceof Consumer)
        {
            if (((Consumer) selectedItem).myLike == 0)
            {
                ((Consumer) selectedItem).myLike = 1;
                WSManager.doAddConsumerSmile(ConsumerSearchFragment.this,((Consumer) selectedItem).id);
                mainInterface.onSmileUpdateNotify(((Consumer) selectedItem).id,1,1);
            }
            else
            {
                ((Consumer) selectedItem).myLike = 0;
                WSManager.doRemoveConsumerSmile(ConsumerSearchFragment.this,((Consumer) selectedItem).id);
                mainInterface.onSmileUpdateNotify(((Consumer) selectedItem).id,0,1);
            }
        }

        // The redraw is posted, so it runs after the current click handling finishes.
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                postsAdapter.notifyDataSetChanged();
                nearbyAdapter.notifyDataSetChanged();
                tagsAdapter.notifyDataSetChanged();
                merchantsAdapter.notifyDataSetChanged();
                consumersAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Slides panelWindow from its current y to the map container's height in 100 ms and sets it
     * GONE only when the slide ends, so it stays visible while moving.
     */
    private void hideInfoWindow()
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                AppUtils.playAnimatorFloat(panelWindow,"y",panelWindow.getY(),mapContainer.getHeight(),100,null,new AnimatorListenerAdapter(){
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        panelWindow.setVisibility(View.GONE);
                    }
                });
            }
        });

    }

    /**
     * A FeedEntry opens the posts comment list; any other row is treated as a PromotionFeed and
     * opens the promotions list.
     */
    private void openComments(ArrayList<Object> list, int position)
    {
        if (list.get(position) == null)
            return;

        selectedItem = list.get(position);

        if (selectedItem instanceof FeedEntry)
        {
            mainInterface.goCommentsList(((FeedEntry)selectedItem).id,CommentsListFragment.POSTS_COMMENTS);
        }
        else
        {
            mainInterface.goCommentsList(((PromotionFeed)selectedItem).id,CommentsListFragment.PROMOS_COMMENTS);
        }

    }

    /**
     * Walks only the rows the nearby layout manager has attached, so off-screen rows are not
     * touched; each SwipeLayout found is closed in its own posted task.
     */
    private void closeSwipeLayouts()
    {
        int totalItems = nearbyLayoutManager.getChildCount();

        for (int c=0;c<totalItems;c++)
        {
            View itemRow = nearbyLayoutManager.getChildAt(c);
            if (itemRow == null)
                continue;

            final SwipeLayout swipeLayout = (SwipeLayout)itemRow.findViewById(AppUtils.getID("swipeLayout",getActivity()));
            if (swipeLayout!=null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        swipeLayout.close();
                    }
                });
            }
        }
    }

    /**
     * Closes the search panel if it is open, switches the nearby panel to its map tab by clicking
     * tabMap, animates the camera to zoom 13 on the pin and opens its info window. The camera
     * callbacks are empty, so the window opens while the camera is still moving.
     */
    private void focusMarker(Marker marker)
    {
        if (googleMap == null)
            return;

        if (panelSearch.getVisibility() == View.VISIBLE)
            mainHandler.post(closeSearchRunnable);

        tabMap.performClick();

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .zoom(13).target(new LatLng(marker.getPosition().latitude,marker.getPosition().longitude)).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish()
            {

            }

            @Override
            public void onCancel()
            {

            }
        });

        selectedMarker = marker;
        showInfoWindow(marker);
    }

    /**
     * getApplicationInfo throws NameNotFoundException when the Maps app is not installed, which
     * selects the web fallback. With the app present, a google.navigation intent limited to that
     * package starts navigation; otherwise a web directions URI with api=1 and destination
     * "lat,lon" opens, so 1.5 and 2.25 give destination 1.5,2.25.
     */
    private void navigateTo(float lat, float lon)
    {
        try {
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            String uri = "google.navigation:q="+lat+","+lon;
            Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            navigation.setPackage("com.google.android.apps.maps");
            startActivity(navigation);

        } catch (PackageManager.NameNotFoundException e) {
            Uri.Builder builder = new Uri.Builder()
                    .scheme("https")
                    .authority("www.google.com")
                    .appendPath("maps")
                    .appendPath("dir")
                    .appendPath("")
                    .appendQueryParameter("api", "1")
                    .appendQueryParameter("destination", lat+","+lon);
            Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
            startActivity(intent);
        }
    }

    /**
     * Replaces the panel's content with a fresh info window wired to the marker listeners, copies
     * the measured height into the layout params and slides the panel up from the map's bottom
     * edge. With a 1200 px map container and a 300 px window, y animates from 1200 to 900 in 100
     * ms.
     */
    private void showInfoWindow(Marker marker)
    {
        View infoWindow = MapOnePinFragment.getInfoWindow(marker,getActivity(),
                null,mainInterface,markerNavigateClick,markerLikeClick,closeInfoWindowClick,markerUserClick,markerDetailClick);

        panelWindow.removeAllViews();
        panelWindow.addView(infoWindow);

        // To update size:
        panelWindow.measure(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams)panelWindow.getLayoutParams();
        parms.height = panelWindow.getMeasuredHeight();

        panelWindow.setVisibility(View.VISIBLE);
        AppUtils.playAnimatorFloat(panelWindow,"y",mapContainer.getHeight(),mapContainer.getHeight()-panelWindow.getMeasuredHeight(),
                100,null,null);

    }

    /**
     * Hides the info window and, in a task posted after the hide, removes each pin in markersById
     * from the map and empties both maps. Any task posted to mainHandler later, such as the nearby
     * fill in ServerEvent, therefore sees both maps already empty.
     */
    private void clearMarkers()
    {
        hideInfoWindow();
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                Iterator it = markersById.entrySet().iterator();
                while (it.hasNext())
                {
                    Map.Entry pair = (Map.Entry)it.next();
                    Marker removeMarker = markersById.get(pair.getKey());
                    removeMarker.remove();
                    it.remove();
                }

                markersById.clear();
                markersByKey.clear();
            }
        });

    }

    /**
     * Places a pin for each located FeedEntry, PromotionFeed or Merchant not already in
     * markersById. Each pin starts with a plain icon anchored at its bottom centre, so the pin's
     * tip sits on the coordinate, and is registered by id and by id plus image URL. When Glide
     * delivers the image it goes into the host's memory cache and, if the key is still waiting,
     * the icon is replaced by the pin plus a masked photo bubble.
     */
    private void addMarkers(ArrayList<Object> list)
    {
        if (googleMap == null)
            return;

        // One Paint serves every draw here and in the Glide callbacks; its Xfermode is set to
        // DST_IN only around the mask draw and cleared right after.
        Paint whitePaint = new Paint();
        whitePaint.setAntiAlias(true);
        PorterDuffXfermode maskMode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

        for (Object item:list)
        {
            // Placeholder canvas for this item; items skipped below still allocate it.
            Bitmap mybmp = Bitmap.createBitmap(pinWidth,pinHeight, Bitmap.Config.ARGB_8888);
            Canvas mycanvas = new Canvas(mybmp);

            if (item instanceof FeedEntry)
            {
                FeedEntry promo = (FeedEntry)item;
                // 0,0 counts as no location, and an id already pinned is skipped, so repeated
                // replies and later pages never stack pins.
                if ((promo.lat == 0 && promo.lon == 0) || markersById.containsKey(promo.id))
                    continue;

                mycanvas.drawBitmap(pinWhiteBitmap,0,0,whitePaint);

                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(promo.lat, promo.lon))
                        .icon(BitmapDescriptorFactory.fromBitmap(mybmp)).anchor(0.5f,1));
                marker.setTag(promo);

                // This key must equal the markerKey built in the matching callback below, or the
                // photo never replaces the plain icon; brand posts use brandPic, other posts
                // merchantPic.
                if (promo.idBrand != null)
                    markersByKey.put(promo.id + promo.brandPic,marker);
                else
                    markersByKey.put(promo.id + promo.merchantPic,marker);

                markersById.put(promo.id,marker);


                // This request only feeds the host's memory cache; the icon is rebuilt by the
                // request after it.
                if (promo.idBrand != null)
                {
                    Glide.with(this).asBitmap().load(promo.brandPic).into(new SimpleTarget<Bitmap>() {
                        private String picUrl = promo.brandPic;

                        @Override
                        public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition)
                        {
                            if (bmp != null)
                            {
                                mainInterface.addBitmapToMemoryCache(picUrl, bmp);
                            }
                        }
                    });
                }
                else
                {


                    Glide.with(this).asBitmap().load(promo.merchantPic).into(new SimpleTarget<Bitmap>() {
                        private String picUrl = promo.merchantPic;

                        @Override
                        public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition)
                        {
                            if (bmp != null)
                            {
                                mainInterface.addBitmapToMemoryCache(picUrl, bmp);
                            }
                        }
                    });
                }

                if (promo.idBrand != null)
                {
                    Glide.with(this).asBitmap().load(promo.brandPic).into(new SimpleTarget<Bitmap>() {
                        private String markerKey = promo.id+promo.brandPic;
                        private String picUrl = promo.brandPic;

                        @Override
                        public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition)
                        {
                            if (bmp != null)
                            {
                                mainInterface.addBitmapToMemoryCache(picUrl, bmp);
                                Marker pinMarker = markersByKey.get(markerKey);

                                // Removing the key first means a second delivery of the same image
                                // does not rebuild the icon; null here means the pin was cleared
                                // or already finished.
                                if (pinMarker != null)
                                {
                                    markersByKey.remove(markerKey);

                                    //Prepare the pin:
                                    Bitmap pinMap = Bitmap.createBitmap(pinWidth, pinHeight, Bitmap.Config.ARGB_8888);
                                    Canvas pinCanvas = new Canvas(pinMap);
                                    pinCanvas.drawBitmap(pinWhiteBitmap, 0, 0, whitePaint);

                                    //Prepare the photo bubble:
                                    Bitmap photoMap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
                                    Canvas photoCanvas = new Canvas(photoMap);
                                    // The photo is stretched to the bubble size whatever its
                                    // aspect ratio; the mask drawn with DST_IN then keeps each
                                    // photo pixel scaled by the mask's alpha, so pixels under
                                    // transparent mask areas vanish.
                                    photoCanvas.drawBitmap(Bitmap.createScaledBitmap(bmp, photoWidth, photoHeight, true), 0, 0, whitePaint);
                                    whitePaint.setXfermode(maskMode);
                                    photoCanvas.drawBitmap(photoMaskBitmap, 0, 0, whitePaint);
                                    whitePaint.setXfermode(null);
                                    // With the Xfermode reset, the bubble is drawn over the pin
                                    // normally at the photo offset, 50,50 pixels when appScale is
                                    // 1.
                                    pinCanvas.drawBitmap(photoMap, photoOffsetX, photoOffsetY, whitePaint);

                                    pinMarker.setIcon(BitmapDescriptorFactory.fromBitmap(pinMap));
                                }
                            }
                        }
                    });
                }
                else
                {
                    Glide.with(this).asBitmap().load(promo.merchantPic).into(new SimpleTarget<Bitmap>() {
                        private String markerKey = promo.id+promo.merchantPic;
                        private String picUrl = promo.merchantPic;

                        @Override
                        public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition)
                        {
                            if (bmp != null)
                            {
                                mainInterface.addBitmapToMemoryCache(picUrl, bmp);
                                Marker pinMarker = markersByKey.get(markerKey);

                                if (pinMarker != null)
                                {
                                    markersByKey.remove(markerKey);

                                    //Prepare the pin:
                                    Bitmap pinMap = Bitmap.createBitmap(pinWidth, pinHeight, Bitmap.Config.ARGB_8888);
                                    Canvas pinCanvas = new Canvas(pinMap);
                                    pinCanvas.drawBitmap(pinWhiteBitmap, 0, 0, whitePaint);

                                    //Prepare the photo bubble:
                                    Bitmap photoMap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
                                    Canvas photoCanvas = new Canvas(photoMap);
                                    photoCanvas.drawBitmap(Bitmap.createScaledBitmap(bmp, photoWidth, photoHeight, true), 0, 0, whitePaint);
                                    whitePaint.setXfermode(maskMode);
                                    photoCanvas.drawBitmap(photoMaskBitmap, 0, 0, whitePaint);
                                    whitePaint.setXfermode(null);
                                    pinCanvas.drawBitmap(photoMap, photoOffsetX, photoOffsetY, whitePaint);

                                    pinMarker.setIcon(BitmapDescriptorFactory.fromBitmap(pinMap));
                                }
                            }
                        }
                    });
                }

                // The consumer's picture is only cached for the host; it never changes the pin.
                Glide.with(this).asBitmap().load(promo.consumerPic).into(new SimpleTarget<Bitmap>() {
                    private String picUrl = promo.consumerPic;

                    @Override
                    public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition)
                    {
                        if (bmp != null)
                        {
                            mainInterface.addBitmapToMemoryCache(picUrl, bmp);
                        }
                    }
                });
            }
            else if (item instanceof PromotionFeed)
            {
                PromotionFeed promo = (PromotionFeed)item;
                // Promotions are placed at their merchant's coordinates, with the same 0,0 and
                // duplicate-id skips.
                if ((promo.merchant_lat == 0 && promo.merchant_lon == 0) || markersById.containsKey(promo.id))
                    continue;

                mycanvas.drawBitmap(pinStarBitmap,0,0,whitePaint);

                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(promo.merchant_lat, promo.merchant_lon))
                        .icon(BitmapDescriptorFactory.fromBitmap(mybmp)).anchor(0.5f,1));
                marker.setTag(promo);

                // Keyed by promotion id plus merchant image, matching markerKey in the callback
                // below.
                markersByKey.put(promo.id+promo.merchant_image,marker);
                markersById.put(promo.id,marker);

                Glide.with(this).asBitmap().load(promo.merchant_image).into(new SimpleTarget<Bitmap>() {
                    private String markerKey = promo.id+promo.merchant_image;
                    private String picUrl = promo.merchant_image;

                    @Override
                    public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition)
                    {
                        if (bmp != null)
                        {
                            mainInterface.addBitmapToMemoryCache(picUrl, bmp);
                            Marker pinMarker = markersByKey.get(markerKey);
                            if (pinMarker != null)
                            {
                                markersByKey.remove(markerKey);

                                //Prepare the pin:
                                Bitmap pinMap = Bitmap.createBitmap(pinWidth,pinHeight, Bitmap.Config.ARGB_8888);
                                Canvas pinCanvas = new Canvas(pinMap);
                                pinCanvas.drawBitmap(pinStarBitmap,0,0,whitePaint);

                                //Prepare the photo bubble:
                                Bitmap photoMap = Bitmap.createBitmap(promoPhotoWidth,promoPhotoHeight, Bitmap.Config.ARGB_8888);
                                Canvas photoCanvas = new Canvas(photoMap);
                                photoCanvas.drawBitmap(Bitmap.createScaledBitmap(bmp, promoPhotoWidth, promoPhotoHeight, true),0,0,whitePaint);
                                whitePaint.setXfermode(maskMode);
                                // The mask is stored at the regular bubble size, so it is rescaled
                                // to the promotion size before masking; at appScale 1 that is 103
                                // by 89 down to 58 by 56.
                                photoCanvas.drawBitmap(Bitmap.createScaledBitmap(photoMaskBitmap, promoPhotoWidth, promoPhotoHeight, true),0,0,whitePaint);
                                whitePaint.setXfermode(null);
                                // The smaller bubble sits at the promotion offset, 70,58 pixels at
                                // appScale 1.
                                pinCanvas.drawBitmap(photoMap,promoOffsetX,promoOffsetY,whitePaint);

                                pinMarker.setIcon(BitmapDescriptorFactory.fromBitmap(pinMap));
                            }
                        }
                    }
                });
            }
            else if (item instanceof Merchant)
            {
                Merchant promo = (Merchant)item;
                // Merchants use their own coordinates, with the same 0,0 and duplicate-id skips.
                if ((promo.lat == 0 && promo.lon == 0) || markersById.containsKey(promo.id))
                    continue;

                mycanvas.drawBitmap(pinRedBitmap,0,0,whitePaint);

                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(new LatLng(promo.lat, promo.lon))
                        .icon(BitmapDescriptorFactory.fromBitmap(mybmp)).anchor(0.5f,1));
                marker.setTag(promo);

                // Keyed by merchant id plus pic, matching markerKey in the callback below.
                markersByKey.put(promo.id + promo.pic,marker);
                markersById.put(promo.id,marker);

                Glide.with(this).asBitmap().load(promo.pic).into(new SimpleTarget<Bitmap>() {
                    private String markerKey = promo.id+promo.pic;
                    private String picUrl = promo.pic;

                    @Override
                    public void onResourceReady(Bitmap bmp, Transition<? super Bitmap> transition)
                    {
                        if (bmp != null)
                        {
                            mainInterface.addBitmapToMemoryCache(picUrl, bmp);
                            Marker pinMarker = markersByKey.get(markerKey);
                            if (pinMarker != null)
                            {
                                markersByKey.remove(markerKey);

                                Bitmap pinMap = Bitmap.createBitmap(pinWidth, pinHeight, Bitmap.Config.ARGB_8888);
                                Canvas pinCanvas = new Canvas(pinMap);
                                pinCanvas.drawBitmap(pinRedBitmap, 0, 0, whitePaint);

                                Bitmap photoMap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
                                Canvas photoCanvas = new Canvas(photoMap);
                                photoCanvas.drawBitmap(Bitmap.createScaledBitmap(bmp, photoWidth, photoHeight, true), 0, 0, whitePaint);
                                whitePaint.setXfermode(maskMode);
                                photoCanvas.drawBitmap(photoMaskBitmap, 0, 0, whitePaint);
                                whitePaint.setXfermode(null);
                                pinCanvas.drawBitmap(photoMap, photoOffsetX, photoOffsetY, whitePaint);

                                pinMarker.setIcon(BitmapDescriptorFactory.fromBitmap(pinMap));
                            }
                        }
                    }
                });
            }
            else if (item instanceof Consumer)
            {

            }

        }
    }

    /**
     * Returning true consumes the click, so the map skips its default reaction of centring on the
     * marker and opening its own info window; the fragment's panel shows the window instead.
     */
    @Override
    public boolean onMarkerClick(Marker marker)
    {
        selectedMarker = marker;

        showInfoWindow(marker);
        return true;
    }

    /**
     * The only place mainInterface is assigned; an instance made any other way has a null host,
     * and most actions then return early.
     */
    public static ConsumerSearchFragment newInstance(MainInterface mainInterface)
    {
        ConsumerSearchFragment s = new ConsumerSearchFragment();
        s.mainInterface = mainInterface;
        return s;
    }

    @Override
    public void onKeyboardHide()
    {

    }

    @Override
    public void onKeyboardShow(int keyboardHeight)
    {

    }

    @Override
    public void onCameraMoveStarted(int i)
    {

    }

    /**
     * Finishes the confirmation named by the alert tag: 1 or 2 unfollow the consumer or merchant
     * of selectedItem, 3 flags a post or promotion share, 4 unfollows the author of
     * selectedComment, 5 unfollows the hashtag in selectedItem, 6 deletes the user's own post or
     * ignores another user's. Whatever the tag and button, all adapters are then refreshed and
     * selectedItem is cleared.
     */
    @Override
    public void MyAlertOnButtonClick(int tag, int action)
    {
        if (tag == 1 || tag == 2)
        {
            // Mirrors the follow in toggleFollow: flag cleared, server call, host told with status
            // 0 and type 1 for consumers or 2 for merchants.
            if (action == MyAlert.BUTTON_YES && selectedItem!=null)
            {
                if (selectedItem instanceof FeedEntry)
                {
                    ((FeedEntry)selectedItem).consumerFollowing = 0;
                    WSManager.doUnfollowConsumer(ConsumerSearchFragment.this,((FeedEntry)selectedItem).idConsumer);
                    if (mainInterface != null)
                        mainInterface.onFollowUpdateNotify(((FeedEntry)selectedItem).idConsumer, 0, 1);
                } else if (selectedItem instanceof PromotionFeed)
                {
                    ((PromotionFeed)selectedItem).merchantFollowing = 0;
                    WSManager.doUnfollowMerchant(ConsumerSearchFragment.this,((PromotionFeed)selectedItem).idMerchant);
                    if (mainInterface != null)
                        mainInterface.onFollowUpdateNotify(((PromotionFeed)selectedItem).idMerchant, 0, 2);
                } else if (selectedItem instanceof Merchant)
                {
                    ((Merchant)selectedItem).isFollow = false;
                    WSManager.doUnfollowMerchant(ConsumerSearchFragment.this,((Merchant)selectedItem).id);
                    if (mainInterface != null)
                        mainInterface.onFollowUpdateNotify(((Merchant)selectedItem).id, 0, 2);
                } else if (selectedItem instanceof Consumer)
                {
                    ((Consumer)selectedItem).isConnected = false;
                    WSManager.doUnfollowConsumer(ConsumerSearchFragment.this,((Consumer)selectedItem).id);
                    if (mainInterface != null)
                        mainInterface.onFollowUpdateNotify(((Consumer)selectedItem).id, 0, 1);
                }
            }
        }
        else if (tag == 3)
        {
            //Flag
            if (action == MyAlert.BUTTON_YES && selectedItem!=null)
            {
                // Only posts and promotion shares are flagged; any other selection is ignored.
                if (selectedItem instanceof FeedEntry)
                {
                    WSManager.doFlagPost(ConsumerSearchFragment.this,((FeedEntry)selectedItem).id);
                }
                else if (selectedItem instanceof PromotionFeed)
                {
                    WSManager.doFlagPromoShare(ConsumerSearchFragment.this,((PromotionFeed)selectedItem).id);
                }

            }
        }
        else if (tag == 4)
        {
            if (action == MyAlert.BUTTON_YES)
            {
                // selectedComment must have been set by a comment-follow click before alert tag 4
                // was opened.
                selectedComment.connected = false;
                WSManager.doUnfollowConsumer(ConsumerSearchFragment.this,selectedComment.idUser);
                nearbyAdapter.notifyDataSetChanged();
                if (mainInterface != null)
                    mainInterface.onFollowUpdateNotify(selectedComment.idUser,0,1);

            }
        }
        else if (tag == 5)
        {
            //Unfollow hashtag
            if (action == MyAlert.BUTTON_YES)
            {
                ((BasicData)selectedItem).follow = 0;
                WSManager.doUnfollowHashtag(ConsumerSearchFragment.this,((BasicData)selectedItem).id);

            }
        }
        else if (tag == 6)
        {
            //Delete Post

            if (action == MyAlert.BUTTON_YES && selectedItem!=null)
            {
                // The owner check decides: the user's own post is deleted, another user's is
                // ignored; a successful reply to either triggers a fresh page-1 posts search in
                // ServerEvent.
                if (selectedItem instanceof FeedEntry)
                {
                    if (((FeedEntry)selectedItem).idConsumer.equals(AppSettings.currentConsumer.id))
                        WSManager.doDeletePost(ConsumerSearchFragment.this,((FeedEntry)selectedItem).id);
                    else
                        WSManager.doIgnorePost(ConsumerSearchFragment.this,((FeedEntry)selectedItem).id);
                }
            }
        }

        consumersAdapter.notifyDataSetChanged();
        merchantsAdapter.notifyDataSetChanged();
        nearbyAdapter.notifyDataSetChanged();
        postsAdapter.notifyDataSetChanged();
        tagsAdapter.notifyDataSetChanged();

        // Cleared for every tag and button, so a later alert needs a new tap to pick its target.
        selectedItem = null;
    }

    /**
     * Single entry point for all WSManager replies. A non-200 reply shows a network alert and
     * unwinds the spinner and paging of the list that asked; a 200 reply is parsed for err.code
     * and dispatched by method, with list changes posted to mainHandler.
     */
    @Override
    public void ServerEvent(final WSTask.QueueEntry entry)
    {
        // Replies that arrive after the fragment is removed are dropped, since the resources and
        // views below need an attached fragment.
        if(!isAdded())
            return;

        if (entry.getResponseCode() != 200)
        {
            // A 408 status is shown as a lost connection; every other status as a generic network
            // error.
            if (entry.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
            {
                MyAlertsService.showAlertOk(getFragmentManager(),null,0,
                        getResources().getString(AppUtils.getIDString("STR_NO_INTERNET",getActivity())),
                        AppUtils.getIDColor("RED",getActivity()));
            }
            else
            {
                MyAlertsService.showAlertOk(getFragmentManager(),null,0,
                        getResources().getString(AppUtils.getIDString("STR_NET_ERROR",getActivity())),AppUtils.getIDColor("RED",getActivity()));
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    if (entry.getMethod() == WSManager.WS_SEARCH_POSTS)
                    {
                        postsRefresh.setRefreshing(false);
                        // A failed load-more gives back the page increment made in
                        // onBottomReached, so the next scroll asks for the same page: page 3 goes
                        // back to 2 and the retry requests 3 again.
                        if (postsAdapter.isLoadingMore())
                            postsPaging.page--;

                        postsAdapter.setLoadingMore(false);
                    } else if (entry.getMethod() == WSManager.WS_SEARCH_TAGS)
                    {
                        tagsRefresh.setRefreshing(false);
                        if (tagsAdapter.isLoadingMore())
                            tagsPaging.page--;

                        tagsAdapter.setLoadingMore(false);
                    } else if (entry.getMethod() == WSManager.WS_SEARCH_NEARBY)
                    {
                        nearbyRefresh.setRefreshing(false);
                        if (nearbyAdapter.isLoadingMore())
                            nearbyPaging.page--;

                        nearbyAdapter.setLoadingMore(false);
                    } else if (entry.getMethod() == WSManager.WS_SEARCH_MERCHANTS)
                    {
                        merchantsRefresh.setRefreshing(false);
                        if (merchantsAdapter.isLoadingMore())
                            merchantsPaging.page--;

                        merchantsAdapter.setLoadingMore(false);
                    } else if (entry.getMethod() == WSManager.WS_SEARCH_CONSUMERS)
                    {
                        consumersRefresh.setRefreshing(false);
                        if (consumersAdapter.isLoadingMore())
                            consumersPaging.page--;

                        consumersAdapter.setLoadingMore(false);
                    }
                }
            });
        }
        else
        {
            // Each 200 reply is expected to carry an err object with an integer code; 0 means
            // success in every branch below.
            JsonObject jresp = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
            JsonObject err = jresp.getAsJsonObject("err");
            final int code = err.getAsJsonPrimitive("code").getAsInt();

            if (entry.getMethod() == WSManager.WS_SHARE_POST ||
                    entry.getMethod() == WSManager.WS_SHARE_OFFER)
            {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        if (mainInterface != null)
                            mainInterface.hideLoading();
                    }
                });
            }
            else if (entry.getMethod() == WSManager.WS_GET_LOCAL_PROMOS)
            {
                jresp = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
                err = jresp.getAsJsonObject("err");
                int respCode = err.getAsJsonPrimitive("code").getAsInt();

                // Local promotions only add pins; they never clear the map or change a list.
                if (respCode == 0)
                {
                    JsonObject data = jresp.get("data").getAsJsonObject();
                    final ArrayList<Object> list = new ArrayList<Object>();
                    SupportHelpers.parseFeedJson(list,data.getAsJsonArray("entries"));

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            addMarkers(list);
                        }
                    });
                }

            }
            else if (entry.getMethod() == WSManager.WS_DELETE_POST || entry.getMethod() == WSManager.WS_IGNORE_POST)
            {
                // Only a successful delete or ignore reloads the posts search from page 1.
                if (code == 0)
                {
                    // Refresh searched posts
                    postsPaging.setValues(1,20,System.currentTimeMillis(),searchBox.getText().toString());
                    WSManager.doSearchPosts(ConsumerSearchFragment.this,postsPaging,AppSettings.myLocation);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // After a delete or ignore succeeds, the list is fetched again from
                            // page 1, so the reply replaces postsItems.
                            postsRefresh.setRefreshing(true);
                            postsAdapter.notifyDataSetChanged();

                        }
                    });
                }
            }
            else if (entry.getMethod() == WSManager.WS_SEARCH_POSTS || entry.getMethod() == WSManager.WS_SEARCH_NEARBY) {
                // Both feed searches share this path; the list, adapter, spinner and empty panel
                // are chosen by method below.
                if (code == 0)
                {
                    final ArrayList<Object> list = new ArrayList<Object>();
                    JsonObject data = jresp.get("data").getAsJsonObject();

                    SupportHelpers.parseFeedJson(list,data.getAsJsonArray("entries"));

                    final ArrayList<Object> feedItems;
                    final RecyclerFeedAdapter adapter;
                    final SwipeRefreshLayout refreshLayout;
                    final View emptyPanel;
                    if (entry.getMethod() == WSManager.WS_SEARCH_POSTS)
                    {
                        // A has_more of 1 allows further pages through onBottomReached; any other
                        // value stops them.
                        postsHasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;
                        feedItems = postsItems;
                        adapter = postsAdapter;
                        refreshLayout = postsRefresh;
                        emptyPanel = panelEmptyPosts;
                    }
                    else
                    {
                        // A nearby reply that is not a load-more starts a new result set, so the
                        // old pins are cleared.
                        nearbyHasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;
                        feedItems = nearbyItems;
                        adapter = nearbyAdapter;
                        refreshLayout = nearbyRefresh;
                        emptyPanel = panelEmptyNearby;

                        //New search so we destroy old markers:
                        if (!nearbyAdapter.isLoadingMore())
                            clearMarkers();
                    }

                    // Posted after clearMarkers' own task, so the old pins and both marker maps
                    // are gone before addMarkers runs below; in the other order, the duplicate-id
                    // check would skip the fresh items and their old pins would then be removed.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // A page-1 reply replaces the list and a load-more reply appends, so
                            // 20 rows plus a 20-row second page give 40.
                            if (!adapter.isLoadingMore())
                                feedItems.clear();

                            feedItems.addAll(list);
                            adapter.setLoadingMore(false);

                            adapter.notifyDataSetChanged();
                            refreshLayout.setRefreshing(false);

                            // The empty panel reflects the whole list, so an empty later page
                            // leaves it hidden.
                            if (feedItems.size() == 0)
                                emptyPanel.setVisibility(View.VISIBLE);
                            else
                                emptyPanel.setVisibility(View.GONE);

                            //Maybe add markers to map:
                            if (entry.getMethod() == WSManager.WS_SEARCH_NEARBY)
                                addMarkers(list);
                        }
                    });
                }
                else
                {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            // A non-zero code stops the spinner and the loading state but leaves
                            // the list and paging unchanged.
                            if (entry.getMethod() == WSManager.WS_SEARCH_POSTS)
                            {
                                postsRefresh.setRefreshing(false);
                                postsAdapter.setLoadingMore(false);
                            }
                            else
                            {
                                nearbyRefresh.setRefreshing(false);
                                nearbyAdapter.setLoadingMore(false);
                            }

                        }
                    });

                }
            } else if (entry.getMethod() == WSManager.WS_SEARCH_TAGS) {
                // Applied only when the reply's entry tag equals the current box text, so a reply
                // tagged "sh" arriving after the box reads "shoe" is dropped, as is any reply with
                // a non-zero code.
                if (code == 0 && entry.getEntryTag().equals(searchBox.getText().toString()))
                {
                    JsonObject data = jresp.get("data").getAsJsonObject();
                    tagsHasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;

                    final ArrayList<BasicData> list = new ArrayList<BasicData>();
                    SupportHelpers.parseHashTags(list,data.getAsJsonArray("hashtags"));

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (!tagsAdapter.isLoadingMore())
                                hashTagItems.clear();

                            hashTagItems.addAll(list);

                            tagsAdapter.setLoadingMore(false);

                            tagsAdapter.notifyDataSetChanged();
                            tagsRefresh.setRefreshing(false);

                            if (hashTagItems.size() == 0)
                            {
                                panelEmptyTags.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                panelEmptyTags.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            } else if (entry.getMethod() == WSManager.WS_SEARCH_MERCHANTS) {
                // Same text match as the hashtag reply before the merchant grid is replaced or
                // extended.
                if (code == 0 && entry.getEntryTag().equals(searchBox.getText().toString()))
                {
                    JsonObject data = jresp.get("data").getAsJsonObject();
                    merchantsHasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;

                    final ArrayList<Object> list = new ArrayList<Object>();
                    SupportHelpers.parseMerchants(list,data.getAsJsonArray("merchants"));

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (!merchantsAdapter.isLoadingMore())
                                merchantItems.clear();
                            merchantItems.addAll(list);

                            merchantsAdapter.setLoadingMore(false);

                            merchantsAdapter.notifyDataSetChanged();
                            merchantsRefresh.setRefreshing(false);

                            if (merchantItems.size() == 0)
                            {
                                panelEmptyMerchants.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                panelEmptyMerchants.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            } else if (entry.getMethod() == WSManager.WS_SEARCH_CONSUMERS) {
                // Same text match as the hashtag reply before the consumer grid is replaced or
                // extended.
                if (code == 0 && entry.getEntryTag().equals(searchBox.getText().toString()))
                {
                    JsonObject data = jresp.get("data").getAsJsonObject();
                    consumersHasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;

                    final ArrayList<Object> list = new ArrayList<Object>();
                    SupportHelpers.parseConsumersJson(list,data.getAsJsonArray("consumers"));

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run()
                        {
                            if (!consumersAdapter.isLoadingMore())
                                consumerItems.clear();

                            consumerItems.addAll(list);

                            consumersAdapter.setLoadingMore(false);

                            consumersAdapter.notifyDataSetChanged();
                            consumersRefresh.setRefreshing(false);

                            if (consumerItems.size() == 0)
                            {
                                panelEmptyConsumers.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                panelEmptyConsumers.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
        }

    }

    /**
     * Asks the child SupportMapFragment found by the id "map" for its map; onMapReady runs later,
     * and until then googleMap stays null. It must run once that child fragment exists, or the
     * lookup returns null.
     */
    public void createMap()
    {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(AppUtils.getID("map",getActivity()));
        mapFragment.getMapAsync(this);
    }

    /**
     * Stores and configures the map. The my-location layer is enabled only when fine location is
     * already granted; otherwise the permission is requested with request code 0 and the layer
     * stays off in this call.
     */
    @Override
    public void onMapReady(GoogleMap map)
    {
        googleMap = map;
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        else
            googleMap.setMyLocationEnabled(true);

        googleMap.getUiSettings().setMapToolbarEnabled(true);
        googleMap.setOnCameraMoveStartedListener(this);
        googleMap.setOnMarkerClickListener(this);
        // Nearby items that came before the map was ready get their pins now.
        addMarkers(nearbyItems);

        // The camera is centred on the device only when a location is known; otherwise the map
        // keeps its default view.
        if (AppSettings.myLocation != null)
        {
            CameraPosition cameraPosition = new CameraPosition.Builder().zoom(13)
                    .target(new LatLng(AppSettings.myLocation.getLatitude(),AppSettings.myLocation.getLongitude())).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition),new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish()
                {

                }

                @Override
                public void onCancel()
                {

                }
            });
        }
    }

    /**
     * Scrolls the visible list back to the top and returns true, or returns false when it already
     * starts at the top or the nearby map tab is showing. On the nearby panel only the list tab
     * counts; during search, the selected header picks the list. The grid tabs test the first
     * completely visible item, the linear ones the first visible item.
     */
    @Override
    public boolean doScrollTop()
    {
        if (panelNearby.getVisibility() == View.VISIBLE)
        {
            if (tabList.isSelected())
            {
                if (nearbyLayoutManager.findFirstVisibleItemPosition()!=0)
                {
                    nearbyRecycler.smoothScrollToPosition(0);
                    return true;
                }
            }
        } else {
            if (menuPosts.isSelected())
            {
                MyLog.d("POSTS");
                if (postsLayoutManager.findFirstVisibleItemPosition()!=0)
                {
                    postsRecycler.smoothScrollToPosition(0);
                    return true;
                }
            } else if (menuMerchants.isSelected())
            {
                MyLog.d("MERCHANTS");
                if (merchantsLayoutManager.findFirstCompletelyVisibleItemPosition()!=0)
                {
                    merchantsRecycler.smoothScrollToPosition(0);
                    return true;
                }
            } else if (menuConsumers.isSelected())
            {
                MyLog.d("CONSUMER");
                if (consumersLayoutManager.findFirstCompletelyVisibleItemPosition()!=0)
                {
                    consumersRecycler.smoothScrollToPosition(0);
                    return true;
                }
            } else if (menuTags.isSelected())
            {
                MyLog.d("TAGS");
                if (tagsLayoutManager.findFirstVisibleItemPosition()!=0)
                {
                    tagsRecycler.smoothScrollToPosition(0);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Redraws all five lists from their current data without sending any request.
     */
    @Override
    public void onRequestRefresh()
    {
        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                consumersAdapter.notifyDataSetChanged();
                merchantsAdapter.notifyDataSetChanged();
                nearbyAdapter.notifyDataSetChanged();
                postsAdapter.notifyDataSetChanged();
                tagsAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRequestReload()
    {

    }

    /**
     * The paging objects are made here, before onCreateView and onActivityCreated, because
     * runSearch and the refresh listeners dereference them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        nearbyPaging = new WSManager.PagingInfo(1,20,System.currentTimeMillis());
        postsPaging = new WSManager.PagingInfo(1,20,System.currentTimeMillis());
        merchantsPaging = new WSManager.PagingInfo(1,20,System.currentTimeMillis());
        consumersPaging = new WSManager.PagingInfo(1,20,System.currentTimeMillis());
        tagsPaging = new WSManager.PagingInfo(1,20,System.currentTimeMillis());
    }

    /**
     * Starts loading once the activity is ready: local promotions for map pins (page 1 with 30 in
     * place of the 20 used elsewhere) and the first nearby page, then the four searches 100 ms
     * later through runSearch.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        WSManager.doGetLocalPromotions(ConsumerSearchFragment.this,
                new WSManager.PagingInfo(1,30,System.currentTimeMillis()),AppSettings.myLocation);
        WSManager.doSearchNearby(ConsumerSearchFragment.this,nearbyPaging,AppSettings.myLocation);

        nearbyRefresh.setRefreshing(true);

        //Run the initial search shortly after creation
        mainHandler.postDelayed(runSearch,100);

    }

    /**
     * Fetches the next page of the list that reached its bottom, only when it has more pages and
     * is not already loading more; the search tabs also require that they are not refreshing. The
     * page is raised before the request, and the adapter's loading flag, set in a posted task,
     * makes ServerEvent append the reply and keeps the refresh listeners idle.
     */
    @Override
    public void onBottomReached(RecyclerView recyclerView)
    {
        if (recyclerView == postsRecycler)
        {
            if(!postsRefresh.isRefreshing() && (postsHasMore && !postsAdapter.isLoadingMore()) )
            {
                postsPaging.page++;

                // Refresh take care of adding and notifying
                WSManager.doSearchPosts(ConsumerSearchFragment.this,postsPaging,AppSettings.myLocation);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        postsAdapter.setLoadingMore(true);
                        postsAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (recyclerView == nearbyRecycler) {
            if(!nearbyAdapter.isLoadingMore() && nearbyHasMore && !nearbyAdapter.isLoadingMore())
            {
                nearbyPaging.page++;

                // Refresh take care of adding and notifying
                WSManager.doSearchNearby(ConsumerSearchFragment.this,nearbyPaging,AppSettings.myLocation);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        nearbyAdapter.setLoadingMore(true);
                        nearbyAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (recyclerView == merchantsRecycler) {
            if(!merchantsRefresh.isRefreshing() && (merchantsHasMore && !merchantsAdapter.isLoadingMore()) )
            {
                merchantsPaging.page++;

                // Refresh take care of adding and notifying
                WSManager.doSearchMerchants(ConsumerSearchFragment.this,merchantsPaging,AppSettings.myLocation);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        merchantsAdapter.setLoadingMore(true);
                        merchantsAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (recyclerView == consumersRecycler) {
            if(!consumersRefresh.isRefreshing() && (consumersHasMore && !consumersAdapter.isLoadingMore()) )
            {
                consumersPaging.page++;

                // Refresh take care of adding and notifying
                WSManager.doSearchConsumers(ConsumerSearchFragment.this,consumersPaging,AppSettings.myLocation);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        consumersAdapter.setLoadingMore(true);
                        consumersAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (recyclerView == tagsRecycler) {
            if(!tagsRefresh.isRefreshing() && (tagsHasMore && !tagsAdapter.isLoadingMore()) )
            {
                tagsPaging.page++;

                // Refresh take care of adding and notifying
                WSManager.doSearchTags(ConsumerSearchFragment.this,tagsPaging,AppSettings.myLocation);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        tagsAdapter.setLoadingMore(true);
                        tagsAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * Result of the tagline picker opened by a comment click. The host goes back first; if a
     * tagline was chosen it is sent for selectedItem and inserted locally at the top of its
     * commentsList as the current user's comment, with the comment count raised by one, so the row
     * shows it without a reload. selectedItem is cleared either way.
     */
    @Override
    public void onCommentSelected(boolean commented, BasicData basicData)
    {
        //Selection completed:
        if (mainInterface != null)
            mainInterface.onFragmentBack();

        if (commented)
        {
            //New comment on a promotion selected:
            if (selectedItem instanceof FeedEntry) {
                WSManager.doCommentSchnappTag(ConsumerSearchFragment.this, ((FeedEntry) selectedItem).id, basicData.id);
                ((FeedEntry) selectedItem).myComment = 1;
                ((FeedEntry) selectedItem).comments++;

                Comment myComment = new Comment();
                myComment.idUser = AppSettings.currentConsumer.id;
                myComment.userName = AppSettings.currentConsumer.userName;
                myComment.fullName = AppSettings.currentConsumer.fullName;
                myComment.pic = AppSettings.currentConsumer.pic;
                myComment.tagLine = basicData.name;
                myComment.connected = true;

                ((FeedEntry) selectedItem).commentsList.add(0, myComment);
            }
            else
            {
                // Any selection that is not a FeedEntry is treated as a PromotionFeed and
                // commented through the promotion call.
                WSManager.doCommentPromo(ConsumerSearchFragment.this,((PromotionFeed)selectedItem).id,basicData.id);
                ((PromotionFeed)selectedItem).myComment = 1;
                ((PromotionFeed)selectedItem).comments++;

                Comment myComment = new Comment();
                myComment.idUser = AppSettings.currentConsumer.id;
                myComment.userName = AppSettings.currentConsumer.userName;
                myComment.fullName = AppSettings.currentConsumer.fullName;
                myComment.pic = AppSettings.currentConsumer.pic;
                myComment.tagLine = basicData.name;
                myComment.connected = true;

                ((PromotionFeed)selectedItem).commentsList.add(0,myComment);
            }

            // Only the feed adapters and the hashtag adapter are redrawn; the merchant and
            // consumer grids hold no comments.
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    postsAdapter.notifyDataSetChanged();
                    tagsAdapter.notifyDataSetChanged();
                    nearbyAdapter.notifyDataSetChanged();
                }
            });
        }

        selectedItem = null;
    }

    /**
     * Inflates the layout, sizes views from AppSettings metrics, prepares the pin bitmaps, and
     * wires each list's adapter, listeners, refresh handler and layout manager. The screen starts
     * with the search bar expanded, the nearby list tab and the posts search tab selected.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(AppUtils.getIDLayout("fragment_consumer_search",getActivity()), container, false);

        // The base pixel sizes are scaled in place once, the first time the view is created. Every
        // pin, photo and offset size used by addMarkers comes from these values, and they must be
        // set before the bitmaps below are scaled.
        if (!sizesScaled)
        {
            pinWidth *= AppSettings.appScale;
            pinHeight *= AppSettings.appScale;
            photoWidth *= AppSettings.appScale;
            photoHeight *= AppSettings.appScale;
            promoPhotoWidth *= AppSettings.appScale;
            promoPhotoHeight *= AppSettings.appScale;
            photoOffsetX *= AppSettings.appScale;
            photoOffsetY *= AppSettings.appScale;
            promoOffsetX *= AppSettings.appScale;
            promoOffsetY *= AppSettings.appScale;
            sizesScaled = true;
        }

        photoMaskBitmap = BitmapFactory.decodeResource(this.getResources(), AppUtils.getIDDrawable("photo_mask",getActivity()));
        // Scaled to the regular bubble size; promotion pins rescale it again to the promotion
        // size.
        photoMaskBitmap = Bitmap.createScaledBitmap(photoMaskBitmap, photoWidth, photoHeight, true);

        // Result is not used
        Bitmap noPhoto = BitmapFactory.decodeResource(this.getResources(), AppUtils.getIDDrawable("no_photo_triangle",getActivity()));
        noPhoto = Bitmap.createScaledBitmap(photoMaskBitmap, photoWidth, photoHeight, true);

        pinRedBitmap = BitmapFactory.decodeResource(this.getResources(), AppUtils.getIDDrawable("pin_red",getActivity()));
        pinRedBitmap = Bitmap.createScaledBitmap(pinRedBitmap, pinWidth, pinHeight, true);

        pinWhiteBitmap = BitmapFactory.decodeResource(this.getResources(), AppUtils.getIDDrawable("pin_white",getActivity()));
        pinWhiteBitmap = Bitmap.createScaledBitmap(pinWhiteBitmap, pinWidth, pinHeight, true);

        pinStarBitmap = BitmapFactory.decodeResource(this.getResources(), AppUtils.getIDDrawable("pin_star",getActivity()));
        pinStarBitmap = Bitmap.createScaledBitmap(pinStarBitmap, pinWidth, pinHeight, true);

        FrameLayout barTop = (FrameLayout)view.findViewById(AppUtils.getID("topBar",getActivity()));
        LinearLayout.LayoutParams parms = (LinearLayout.LayoutParams)barTop.getLayoutParams();
        parms.height = AppSettings.topBarHeight;
        parms.topMargin = AppSettings.statusBarHeight;

        txtTitle = (TextView)view.findViewById(AppUtils.getID("txtTitle",getActivity()));
        txtTitle.setTypeface(AppSettings.fontLight);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,45*AppSettings.appScale);


        View layContent = view.findViewById(AppUtils.getID("content",getActivity()));
        parms = (LinearLayout.LayoutParams)layContent.getLayoutParams();
        // The content area fills what is left below the status and top bars: 2000 - 60 - 150 =
        // 1790 pixels for those values.
        parms.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        btMagnifier = (ImageView)view.findViewById(AppUtils.getID("btMagnifier",getActivity()));
        FrameLayout.LayoutParams flparms = (FrameLayout.LayoutParams)btMagnifier.getLayoutParams();
        flparms.width = (int)(AppSettings.topBarHeight*0.6);
        flparms.height = (int)(AppSettings.topBarHeight*0.6);

        btDelete = (ImageView)view.findViewById(AppUtils.getID("btDelete",getActivity()));
        flparms = (FrameLayout.LayoutParams)btDelete.getLayoutParams();
        flparms.width = (int)(AppSettings.topBarHeight*0.5);
        flparms.height = (int)(AppSettings.topBarHeight*0.5);
        btDelete.setOnClickListener(clearSearchClick);

        //Search section
        barSearch = (FrameLayout)view.findViewById(AppUtils.getID("barSearch",getActivity()));
        flparms = (FrameLayout.LayoutParams)barSearch.getLayoutParams();
        flparms.height = (int)(AppSettings.topBarHeight*0.9);

        selList = view.findViewById(AppUtils.getID("selList",getActivity()));
        selList.setVisibility(View.VISIBLE);
        selMap = view.findViewById(AppUtils.getID("selMap",getActivity()));

        selPosts = view.findViewById(AppUtils.getID("selPosts",getActivity()));
        selPosts.setVisibility(View.VISIBLE);
        selMerchants = view.findViewById(AppUtils.getID("selMerchants",getActivity()));
        selConsumers = view.findViewById(AppUtils.getID("selConsumers",getActivity()));
        selTags = view.findViewById(AppUtils.getID("selTags",getActivity()));

        searchBox = (EditText) view.findViewById(AppUtils.getID("searchBox",getActivity()));
        searchBox.setTypeface(AppSettings.fontRegular);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX,45*AppSettings.appScale);
        // Debounces the search: each edit cancels the run pending on uiHandler and schedules a new
        // one 500 ms later, so four letters typed 200 ms apart trigger one search, 500 ms after
        // the last. Empty text shows the nearby panel, any other text the search panel.
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){}

            @Override
            public void afterTextChanged(Editable s)
            {
                uiHandler.removeCallbacks(runSearch);
                if (s.toString().equals(""))
                {
                    panelNearby.setVisibility(View.VISIBLE);
                    panelSearch.setVisibility(View.GONE);
                } else
                {
                    panelNearby.setVisibility(View.GONE);
                    panelSearch.setVisibility(View.VISIBLE);
                }

                uiHandler.postDelayed(runSearch,500);
            }
        });
        // The keyboard's action key runs the search at once through mainHandler and consumes the
        // action.
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                //Do a search:
                mainHandler.post(runSearch);
                return true;
            }
        });
        flparms = (FrameLayout.LayoutParams)searchBox.getLayoutParams();
        // Leaves room beside the box for the buttons: with screenWidth 1080, density 3 and
        // topBarHeight 150 the width is 1080 - 120 - 240 = 720 pixels.
        flparms.width = (int)(AppSettings.screenWidth - 40*AppSettings.density - AppSettings.topBarHeight*1.6);

        // From API 21 the box's underline is hidden with a transparent tint; older versions go
        // through the background's color filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            searchBox.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        else {
            searchBox.getBackground().setColorFilter(getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
            searchBox.getBackground().clearColorFilter();
        }

        panelWindow = (FrameLayout)view.findViewById(AppUtils.getID("panelWindow",getActivity()));
        // Setting a click listener makes the panel consume taps, so they do not reach the map
        // beneath the info window.
        panelWindow.setOnClickListener(AppSettings.emptyClick);

        nearbyContainer = ((FrameLayout)view.findViewById(AppUtils.getID("nearbyContainer",getActivity())));
        panelNearby = (LinearLayout)view.findViewById(AppUtils.getID("panelNearby",getActivity()));
        panelSearch = (LinearLayout)view.findViewById(AppUtils.getID("panelSearch",getActivity()));

        View layType = view.findViewById(AppUtils.getID("viewType",getActivity()));
        LinearLayout.LayoutParams llParms = (LinearLayout.LayoutParams)layType.getLayoutParams();
        llParms.height = (int)(130* AppSettings.appScale);

        tabList = (TextView)view.findViewById(AppUtils.getID("tabList",getActivity()));
        tabList.setTypeface(AppSettings.fontSemiBold);
        tabList.setTextSize(TypedValue.COMPLEX_UNIT_PX,45*AppSettings.appScale);
        tabList.setSelected(true);
        // Shows the nearby list and hides the map, moving the selected state and underline to the
        // list tab.
        tabList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //show nearby
                nearbyContainer.setVisibility(View.VISIBLE);
                mapContainer.setVisibility(View.GONE);

                tabList.setSelected(true);
                selList.setVisibility(View.VISIBLE);

                tabMap.setSelected(false);
                selMap.setVisibility(View.GONE);

            }
        });

        tabMap = (TextView)view.findViewById(AppUtils.getID("tabMap",getActivity()));
        tabMap.setTypeface(AppSettings.fontSemiBold);
        tabMap.setTextSize(TypedValue.COMPLEX_UNIT_PX,45*AppSettings.appScale);
        tabMap.setSelected(false);
        // Shows the map and hides the nearby list; focusMarker clicks this tab to bring a pin into
        // view.
        tabMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                //show map
                nearbyContainer.setVisibility(View.GONE);
                mapContainer.setVisibility(View.VISIBLE);

                tabList.setSelected(false);
                selList.setVisibility(View.GONE);

                tabMap.setSelected(true);
                selMap.setVisibility(View.VISIBLE);
            }
        });

        nearbyRecycler = (MyRecyclerView) view.findViewById(AppUtils.getID("recyclerNearby",getActivity()));
        nearbyLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
        nearbyRecycler.setLayoutManager(nearbyLayoutManager);
        MyDividerItemDecoration mDividerItemDecoration = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(),AppUtils.getIDDrawable("list_divider_thin",getActivity()), null));
        nearbyRecycler.addItemDecoration(mDividerItemDecoration);
        // Nearby rows get the full set of feed listeners, including delete, which the posts
        // adapter does not receive.
        nearbyAdapter = new RecyclerFeedAdapter(getActivity(),nearbyItems);
        nearbyAdapter.setImageClick(nearbyImageClick);
        nearbyAdapter.setUserClick(nearbyUserClick);
        nearbyAdapter.setUserOriginalClick(nearbyOriginalUserClick);
        nearbyAdapter.setSmileClick(nearbyLikeClick);
        nearbyAdapter.setCommentClick(nearbyCommentClick);
        nearbyAdapter.setShareClick(nearbyShareClick);
        nearbyAdapter.setSeeAllClick(nearbySeeAllClick);
        nearbyAdapter.setFollowClick(nearbyFollowClick);
        nearbyAdapter.setGpsClick(nearbyGpsClick);
        nearbyAdapter.setFlagClick(nearbyFlagClick);
        nearbyAdapter.setUserCommentClick(nearbyUserCommentClick);
        nearbyAdapter.setUserCommentFollowClick(nearbyCommentFollowClick);
        nearbyAdapter.setBrandClick(nearbyBrandClick);
        nearbyAdapter.setMerchantClick(nearbyMerchantClick);
        nearbyAdapter.setDeleteClick(postDeleteClick);
        nearbyAdapter.setHashTagTapListener(this);

        nearbyRecycler.setAdapter(nearbyAdapter);

        nearbyRefresh = (SwipeRefreshLayout)view.findViewById(AppUtils.getID("swipeNearby",getActivity()));
        nearbyRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED",getActivity())));
        // Ignored while a load-more is pending; otherwise resets nearby paging to page 1 with
        // empty text and reloads both the nearby feed and the local promotions, and the page-1
        // nearby reply clears the old pins first.
        nearbyRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (!nearbyAdapter.isLoadingMore()) {
                            nearbyRefresh.setRefreshing(true);

                            nearbyPaging.setValues(1,20,System.currentTimeMillis(),"");

                            WSManager.doSearchNearby(ConsumerSearchFragment.this,nearbyPaging,AppSettings.myLocation);
                            WSManager.doGetLocalPromotions(ConsumerSearchFragment.this,
                                    new WSManager.PagingInfo(1,30,System.currentTimeMillis()),AppSettings.myLocation);

                        }
                    }
                }
        );

        nearbyRecycler.setOnBottomReachedListener(this);

        menuPosts = (TextView)view.findViewById(AppUtils.getID("menuPosts",getActivity()));
        menuPosts.setTypeface(AppSettings.fontSemiBold);
        menuPosts.setTextSize(TypedValue.COMPLEX_UNIT_PX,45*AppSettings.appScale);
        // The tag read by tabSelectClick; posts start selected to match the visible posts
        // underline.
        menuPosts.setTag(1);
        menuPosts.setSelected(true);
        menuPosts.setOnClickListener(tabSelectClick);

        menuMerchants = (TextView)view.findViewById(AppUtils.getID("menuMerchants",getActivity()));
        menuMerchants.setTypeface(AppSettings.fontSemiBold);
        menuMerchants.setTextSize(TypedValue.COMPLEX_UNIT_PX,45*AppSettings.appScale);
        menuMerchants.setTag(2);
        menuMerchants.setOnClickListener(tabSelectClick);

        menuConsumers = (TextView)view.findViewById(AppUtils.getID("menuConsumers",getActivity()));
        menuConsumers.setTypeface(AppSettings.fontSemiBold);
        menuConsumers.setTextSize(TypedValue.COMPLEX_UNIT_PX,45*AppSettings.appScale);
        menuConsumers.setTag(3);
        menuConsumers.setOnClickListener(tabSelectClick);

        menuTags = (TextView)view.findViewById(AppUtils.getID("menuTags",getActivity()));
        menuTags.setTypeface(AppSettings.fontSemiBold);
        menuTags.setTextSize(TypedValue.COMPLEX_UNIT_PX,45*AppSettings.appScale);
        menuTags.setTag(4);
        menuTags.setOnClickListener(tabSelectClick);

        tabPosts = view.findViewById(AppUtils.getID("tabPosts",getActivity()));
        tabMerchants = view.findViewById(AppUtils.getID("tabMerchants",getActivity()));
        tabConsumers = view.findViewById(AppUtils.getID("tabConsumers",getActivity()));
        tabTags = view.findViewById(AppUtils.getID("tabTags",getActivity()));

        panelEmptyPosts = view.findViewById(AppUtils.getID("panelEmptyPosts",getActivity()));
        panelEmptyMerchants = view.findViewById(AppUtils.getID("panelEmptyMerchants",getActivity()));
        panelEmptyConsumers = view.findViewById(AppUtils.getID("panelEmptyConsumers",getActivity()));
        panelEmptyTags = view.findViewById(AppUtils.getID("panelEmptyTags",getActivity()));
        panelEmptyNearby = view.findViewById(AppUtils.getID("panelEmptyNearby",getActivity()));

        View searchTabsBar = view.findViewById(AppUtils.getID("searchTabsBar",getActivity()));
        llParms = (LinearLayout.LayoutParams) searchTabsBar.getLayoutParams();
        llParms.height = (int)(130*AppSettings.appScale);

        View img; TextView txt;
        img = view.findViewById(AppUtils.getID("emptyPostsImage",getActivity()));
        llParms = (LinearLayout.LayoutParams) img.getLayoutParams();
        llParms.width = (int)(152*AppSettings.appScale);
        llParms.height = (int)(343*AppSettings.appScale);

        txt = (TextView)view.findViewById(AppUtils.getID("emptyPostsLine1",getActivity()));
        txt.setTypeface(AppSettings.fontSemiBold);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,45f*AppSettings.appScale);

        img = view.findViewById(AppUtils.getID("emptyMerchantsImage",getActivity()));
        llParms = (LinearLayout.LayoutParams) img.getLayoutParams();
        llParms.width = (int)(152*AppSettings.appScale);
        llParms.height = (int)(343*AppSettings.appScale);

        txt = (TextView)view.findViewById(AppUtils.getID("emptyMerchantsLine1",getActivity()));
        txt.setTypeface(AppSettings.fontSemiBold);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,45f*AppSettings.appScale);

        img = view.findViewById(AppUtils.getID("emptyConsumersImage",getActivity()));
        llParms = (LinearLayout.LayoutParams) img.getLayoutParams();
        llParms.width = (int)(152*AppSettings.appScale);
        llParms.height = (int)(343*AppSettings.appScale);

        txt = (TextView)view.findViewById(AppUtils.getID("emptyConsumersLine1",getActivity()));
        txt.setTypeface(AppSettings.fontSemiBold);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,45f*AppSettings.appScale);

        img = view.findViewById(AppUtils.getID("emptyTagsImage",getActivity()));
        llParms = (LinearLayout.LayoutParams) img.getLayoutParams();
        llParms.width = (int)(152*AppSettings.appScale);
        llParms.height = (int)(343*AppSettings.appScale);

        txt = (TextView)view.findViewById(AppUtils.getID("emptyTagsLine1",getActivity()));
        txt.setTypeface(AppSettings.fontSemiBold);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,45f*AppSettings.appScale);

        img = view.findViewById(AppUtils.getID("emptyNearbyImage",getActivity()));
        llParms = (LinearLayout.LayoutParams) img.getLayoutParams();
        llParms.width = (int)(152*AppSettings.appScale);
        llParms.height = (int)(343*AppSettings.appScale);

        txt = (TextView)view.findViewById(AppUtils.getID("emptyNearbyLine",getActivity()));
        txt.setTypeface(AppSettings.fontSemiBold);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX,45f*AppSettings.appScale);

        //Search tabs:
        //------------------------------------------------------------
        postsRecycler = (MyRecyclerView) view.findViewById(AppUtils.getID("recyclerSearchPosts",getActivity()));
        // All four search lists report reaching their bottom to onBottomReached, which tells them
        // apart by reference.
        postsRecycler.setOnBottomReachedListener(this);

        postsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));
        mDividerItemDecoration = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(),AppUtils.getIDDrawable("list_divider_thin",getActivity()), null));
        postsRecycler.addItemDecoration(mDividerItemDecoration);

        postsAdapter = new RecyclerFeedAdapter(getActivity(),postsItems);
        postsAdapter.setHashTagTapListener(this);
        postsAdapter.setImageClick(postImageClick);
        postsAdapter.setUserClick(postUserClick);
        postsAdapter.setUserOriginalClick(postOriginalUserClick);
        postsAdapter.setSmileClick(postLikeClick);
        postsAdapter.setCommentClick(postCommentClick);
        postsAdapter.setShareClick(postShareClick);
        postsAdapter.setSeeAllClick(postSeeAllClick);
        postsAdapter.setFollowClick(postFollowClick);
        postsAdapter.setGpsClick(postGpsClick);
        postsRecycler.setAdapter(postsAdapter);

        postsAdapter.setFlagClick(postFlagClick);
        postsAdapter.setUserCommentClick(postUserCommentClick);
        postsAdapter.setUserCommentFollowClick(postCommentFollowClick);
        postsAdapter.setBrandClick(postBrandClick);
        postsAdapter.setMerchantClick(postMerchantClick);

        postsRefresh = (SwipeRefreshLayout)view.findViewById(AppUtils.getID("swipeSearchPosts",getActivity()));
        postsRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED",getActivity())));
        postsRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Skipped while loading more, because a page-1 reply arriving then would
                        // be appended instead of replacing the list.
                        if (!postsAdapter.isLoadingMore()) {

                            postsRefresh.setRefreshing(true);

                            postsPaging.setValues(1,20,System.currentTimeMillis(),searchBox.getText().toString());

                            WSManager.doSearchPosts(ConsumerSearchFragment.this,postsPaging,AppSettings.myLocation);
                        }
                    }
                }
        );

        // Replaces the manager set on this list earlier and keeps a reference, which doScrollTop
        // uses.
        postsLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
        postsRecycler.setLayoutManager(postsLayoutManager);

        //------------------------------------------------------------
        merchantsRecycler = (MyRecyclerView) view.findViewById(AppUtils.getID("recyclerSearchMerchants",getActivity()));
        merchantsRecycler.setOnBottomReachedListener(this);
        merchantsAdapter = new RecyclerMerchantsGridAdapter(getActivity(),merchantItems);
        merchantsAdapter.setUserClick(merchantUserClick);
        merchantsAdapter.setFollowClick(merchantFollowClick);
        merchantsAdapter.setLikeClick(merchantLikeClick);
        merchantsRecycler.setAdapter(merchantsAdapter);
        merchantsAdapter.setGpsClick(merchantGpsClick);

        merchantsRefresh = (SwipeRefreshLayout)view.findViewById(AppUtils.getID("swipeSearchMerchants",getActivity()));
        merchantsRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED",getActivity())));
        merchantsRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (!merchantsAdapter.isLoadingMore()) {

                            merchantsRefresh.setRefreshing(true);

                            merchantsPaging.setValues(1,20,System.currentTimeMillis(),searchBox.getText().toString());

                            WSManager.doSearchMerchants(ConsumerSearchFragment.this,merchantsPaging,AppSettings.myLocation);
                        }
                    }
                }
        );

        // Two-column grid; GridLayoutManager extends LinearLayoutManager, so it fits the field and
        // doScrollTop's position checks.
        merchantsLayoutManager = new GridLayoutManager(getActivity(), 2);
        merchantsRecycler.setLayoutManager(merchantsLayoutManager);

        //------------------------------------------------------------
        consumersRecycler = (MyRecyclerView) view.findViewById(AppUtils.getID("recyclerSearchConsumers",getActivity()));
        consumersRecycler.setOnBottomReachedListener(this);
        consumersAdapter = new RecyclerConsumersGridAdapter(getActivity(),consumerItems);
        consumersAdapter.setUserClick(consumerUserClick);
        consumersAdapter.setFollowClick(consumerFollowClick);
        consumersAdapter.setLikeClick(consumerLikeClick);
        consumersRecycler.setAdapter(consumersAdapter);

        consumersRefresh = (SwipeRefreshLayout)view.findViewById(AppUtils.getID("swipeSearchConsumers",getActivity()));
        consumersRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED",getActivity())));
        consumersRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (!consumersAdapter.isLoadingMore()) {

                            consumersRefresh.setRefreshing(true);

                            consumersPaging.setValues(1,20,System.currentTimeMillis(),searchBox.getText().toString());

                            WSManager.doSearchConsumers(ConsumerSearchFragment.this,consumersPaging,AppSettings.myLocation);
                        }
                    }
                }
        );

        consumersLayoutManager = new GridLayoutManager(getActivity(), 2);
        consumersRecycler.setLayoutManager(consumersLayoutManager);

        //------------------------------------------------------------
        tagsRecycler = (MyRecyclerView) view.findViewById(AppUtils.getID("recyclerSearchTags",getActivity()));
        tagsRecycler.setOnBottomReachedListener(this);

        tagsRecycler.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));
        mDividerItemDecoration = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(),AppUtils.getIDDrawable("list_divider_thin",getActivity()), null));
        tagsRecycler.addItemDecoration(mDividerItemDecoration);

        tagsRefresh = (SwipeRefreshLayout)view.findViewById(AppUtils.getID("swipeSearchTags",getActivity()));
        tagsRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED",getActivity())));

        tagsAdapter = new RecyclerHashTagsAdapter(getActivity(),hashTagItems);
        tagsAdapter.setFollowClick(hashTagFollowClick);
        tagsAdapter.setCellClick(hashTagCellClick);
        tagsRecycler.setAdapter(tagsAdapter);

        tagsRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        if (!tagsAdapter.isLoadingMore()) {

                            tagsRefresh.setRefreshing(true);

                            tagsPaging.setValues(1,20,System.currentTimeMillis(),searchBox.getText().toString());

                            WSManager.doSearchTags(ConsumerSearchFragment.this,tagsPaging,AppSettings.myLocation);
                        }
                    }
                }
        );

        tagsLayoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
        tagsRecycler.setLayoutManager(tagsLayoutManager);

        // Starts expanded to the size closeSearchRunnable collapses it to, with the box visible,
        // the title transparent, the delete button shown and no magnifier listener.
        AppUtils.setLayoutParams(barSearch.getLayoutParams(),(int)(AppSettings.screenWidth - 40*AppSettings.density),(int)(AppSettings.topBarHeight*0.8),-1,-1,-1,-1);
        btMagnifier.setOnClickListener(null);
        btDelete.setVisibility(View.VISIBLE);
        txtTitle.setAlpha(0);
        btDelete.setAlpha(1);
        searchBox.setVisibility(View.VISIBLE);

        // The root consumes taps so they do not reach views behind this fragment.
        view.setOnClickListener(AppSettings.emptyClick);

        // Found last; the tab listeners and info-window animations read it only after this method
        // returns.
        mapContainer = (FrameLayout)view.findViewById(AppUtils.getID("mapContainer",getActivity()));
        return view;
    }

    /**
     * With the host cleared, the null checks in the click handlers and callbacks turn later taps
     * into no-ops.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        mainInterface = null;
    }

    /**
     * Applies a follow change reported by the host to the posts and nearby feeds: type 1 matches
     * FeedEntry rows by idConsumer, type 2 matches PromotionFeed rows by idMerchant, and each
     * match gets status as its following byte. Merchant and consumer grid objects are not changed
     * here.
     */
    @Override
    public void onFollowUpdate(String fid, int status, int type)
    {
        //1- consumer, 2- merchant

        final ArrayList<ArrayList<Object>> lists = new ArrayList<ArrayList<Object>>();
        lists.add(postsItems);
        lists.add(nearbyItems);

        for (ArrayList<Object> list:lists)
        {
            for (Object entry:list)
            {
                if (entry instanceof FeedEntry)
                {
                    FeedEntry feed = (FeedEntry)entry;
                    if (type == 1 && feed.idConsumer.equals(fid))
                        feed.consumerFollowing = (byte)status;
                }
                else if (entry instanceof PromotionFeed)
                {
                    PromotionFeed feed = (PromotionFeed)entry;
                    if (type == 2 && feed.idMerchant.equals(fid))
                        feed.merchantFollowing = (byte)status;
                }
            }
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                nearbyAdapter.notifyDataSetChanged();
                postsAdapter.notifyDataSetChanged();
                tagsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Type 3 matches FeedEntry rows by id and type 4 PromotionFeed rows by id; types 1 and 2
     * change nothing in these two lists. Only myLike is set, and likes counters keep their values.
     */
    @Override
    public void onSmileUpdate(String fid, int status, int type)
    {

        //1- consumer, 2- merchant, 3- post, 4- promo

        final ArrayList<ArrayList<Object>> lists = new ArrayList<ArrayList<Object>>();
        lists.add(postsItems);
        lists.add(nearbyItems);

        for (ArrayList<Object> list:lists)
        {
            for (Object entry: list)
            {
                if (entry instanceof FeedEntry)
                {
                    FeedEntry feed = (FeedEntry)entry;
                    if (type == 3 && feed.id.equals(fid))
                        feed.myLike = (byte)status;
                }
                else if (entry instanceof PromotionFeed)
                {
                    PromotionFeed feed = (PromotionFeed)entry;
                    if (type == 4 && feed.id.equals(fid))
                        feed.myLike = (byte)status;

                }
            }
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run()
            {
                nearbyAdapter.notifyDataSetChanged();
                postsAdapter.notifyDataSetChanged();
                tagsAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces picture URLs for one consumer or merchant across both feeds and the matching grid.
     * Feed rows match consumers by idConsumer and merchants by idMerchant, skipping rows with a
     * null idMerchant. Only model fields change; no adapter is notified in this method.
     */
    @Override
    public void onUpdateUserImage(String id, boolean isConsumer, boolean changedData, String url)
    {
        if (!changedData)
            return;

        for (Object tempObj:postsItems) {
            if (tempObj instanceof FeedEntry)
            {
                FeedEntry entry = (FeedEntry) tempObj;
                if (isConsumer && entry.idConsumer.equals(id))
                    entry.consumerPic = url;
                else if (!isConsumer && entry.idMerchant != null && entry.idMerchant.equals(id))
                    entry.merchantPic = url;
            }
        }
        for (Object tempObj:nearbyItems) {
            if (tempObj instanceof FeedEntry)
            {
                FeedEntry entry = (FeedEntry) tempObj;
                if (isConsumer && entry.idConsumer.equals(id))
                    entry.consumerPic = url;
                else if (!isConsumer && entry.idMerchant != null && entry.idMerchant.equals(id))
                    entry.merchantPic = url;
            }
        }

        if (!isConsumer)
        {
            //Update merchant pics
            for (Object tempObj:merchantItems)
            {
                if (tempObj instanceof Merchant && ((Merchant)tempObj).id.equals(id))
                {
                    ((Merchant)tempObj).pic = url;
                }
            }
        }
        else {
            //Update Consumer pics:
            for (Object tempObj:consumerItems)
            {
                if (tempObj instanceof Consumer && ((Consumer)tempObj).id.equals(id))
                {
                    ((Consumer)tempObj).pic = url;
                }
            }
        }
    }

}
