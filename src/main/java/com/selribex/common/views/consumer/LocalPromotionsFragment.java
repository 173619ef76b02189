/*
 * Shows a paged, pull-to-refresh list of promotions fetched from the web service for the current
 * location, and lets the user like a promotion, follow or unfollow its merchant, or open its map
 * pin or merchant page. onCreate prepares the first page, and onActivityCreated sends the first
 * request. Swipe refresh, onRequestReload and onBottomReached send further requests through
 * WSManager, and the replies come back in ServerEvent. ServerEvent parses them into the items list
 * and posts the list changes to handler, where the adapter's loading-more flag decides between
 * replacing the list and appending to it. Like and follow taps change the PromotionFeed in place,
 * send the request and tell the host, while onSmileUpdate and onFollowUpdate apply changes
 * reported from elsewhere.
 */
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
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.PromotionFeed;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.RecyclerLocalPromotionsAdapter;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;

public class LocalPromotionsFragment extends Fragment implements WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener, FragmentInterface, MyAlert.MyAlertListener {

	/**
	 * Set only by newInstance and cleared in onDetach, so every use in this class checks it for
	 * null first.
	 */
	private MainInterface host;
	private LinearLayout emptyPanel;
	private SwipeRefreshLayout swipeRefresh;
	private MyRecyclerView recyclerView;
	/**
	 * Passed to the adapter, then changed in place and followed by notifyDataSetChanged; holds
	 * Objects, so each click handler checks for PromotionFeed before casting.
	 */
	private ArrayList<Object> items = new ArrayList<>();
	/**
	 * Holds the tapped item from followClick until MyAlertOnButtonClick answers the unfollow
	 * prompt, which resets it to null.
	 */
	private Object selectedItem;
	/**
	 * Taken from has_more in the last successful response; while false, onBottomReached requests
	 * no further page.
	 */
	private boolean hasMore = false;
	private RecyclerLocalPromotionsAdapter adapter;
	/**
	 * Rebuilt with first-page values on create, swipe refresh and reload; onBottomReached
	 * increments its page.
	 */
	private WSManager.PagingInfo paging;
	private LinearLayoutManager layoutManager;
	private ImageView notificationsButton;
	private ImageView localPromosButton;


	private Handler handler = new Handler();

	/**
	 * host is assigned directly rather than through arguments, so an instance the system recreates
	 * with the no-argument constructor starts with host null.
	 */
	public static LocalPromotionsFragment newInstance(MainInterface host) {
		LocalPromotionsFragment f = new LocalPromotionsFragment();
		f.host = host;
		return f;
	}

	/**
	 * The view tag holds the adapter position. The like is toggled before the server answers: with
	 * myLike 0 and likes 7, a tap gives myLike 1 and likes 8 and sends doAddPromoSmile; a second
	 * tap undoes both and sends doRemovePromoSmile.
	 */
	private View.OnClickListener likeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() == null) return;
			int pos = (int) v.getTag();
			if (items.get(pos) instanceof PromotionFeed) {
				selectedItem = items.get(pos);

				if (((PromotionFeed) selectedItem).myLike == 0) {
					((PromotionFeed) selectedItem).myLike = 1;
					((PromotionFeed) selectedItem).likes++;
					WSManager.doAddPromoSmile(LocalPromotionsFragment.this, ((PromotionFeed) selectedItem).id);
					if (host != null) host.onSmileUpdateNotify(((PromotionFeed) selectedItem).id, 1, 4);
				} else {
					((PromotionFeed) selectedItem).myLike = 0;
					((PromotionFeed) selectedItem).likes--;
					WSManager.doRemovePromoSmile(LocalPromotionsFragment.this, ((PromotionFeed) selectedItem).id);
					if (host != null) host.onSmileUpdateNotify(((PromotionFeed) selectedItem).id, 0, 4);
				}
			}
		}
	};

	/**
	 * Unfollowing first asks for confirmation through alert 2, handled in MyAlertOnButtonClick.
	 * Following takes effect at once: the flag is set to 1, the request is sent and the host is
	 * told, with follow type 2.
	 */
	private View.OnClickListener followClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() == null) return;
			int pos = (int) v.getTag();
			if (items.get(pos) instanceof PromotionFeed) {
				selectedItem = items.get(pos);

				if (((PromotionFeed) selectedItem).merchantFollowing == 1) {
					// The unfollow prompt is a string resource formatted with the merchant name.
					String msg = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_MERCHANT", getActivity())), ((PromotionFeed) selectedItem).merchant_name);
					MyAlertsService.showAlertYesNo(getFragmentManager(), LocalPromotionsFragment.this, 2, msg, AppUtils.getIDColor("RED", getActivity()));
				} else {
					((PromotionFeed) selectedItem).merchantFollowing = 1;
					WSManager.doFollowMerchant(LocalPromotionsFragment.this, ((PromotionFeed) selectedItem).idMerchant);
					if (host != null) host.onFollowUpdateNotify(((PromotionFeed) selectedItem).idMerchant, 1, 2);
				}
			}
		}
	};

	/**
	 * Hands the item at the tagged position to the host's map, whatever its type.
	 */
	private View.OnClickListener gpsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (host == null) return;
			int pos = (int) v.getTag();
			selectedItem = items.get(pos);
			host.openPinOnMap(selectedItem);
		}
	};

	/**
	 * Opens the merchant of the tapped promotion by its idMerchant.
	 */
	private View.OnClickListener userClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() == null) return;
			int pos = (int) v.getTag();
			if (items.get(pos) instanceof PromotionFeed && host != null) {
				PromotionFeed item = (PromotionFeed) items.get(pos);

				host.openMerchantDetail(item.idMerchant);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		paging = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layout, ids, strings and colours are looked up by name through AppUtils, not through
		// generated R constants.
		View v = inflater.inflate(AppUtils.getIDLayout("fragment_local_promos", getActivity()), container, false);

		((LinearLayout.LayoutParams) ((FrameLayout) v.findViewById(AppUtils.getID("topBar", getActivity()))).getLayoutParams()).height = AppSettings.topBarHeight;
		((LinearLayout.LayoutParams) ((FrameLayout) v.findViewById(AppUtils.getID("topBar", getActivity()))).getLayoutParams()).topMargin = AppSettings.statusBarHeight;

		// Text sizes are in pixels, scaled by AppSettings.appScale from a 45-unit base.
		TextView topText = v.findViewById(AppUtils.getID("txtTitle", getActivity()));
		topText.setTypeface(AppSettings.fontLight);
		topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

		((LinearLayout.LayoutParams) ((FrameLayout) v.findViewById(AppUtils.getID("content", getActivity()))).getLayoutParams()).height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

		emptyPanel = v.findViewById(AppUtils.getID("panelEmpty", getActivity()));

		LinearLayout.LayoutParams lp;
		// The empty-state image is a square, 343 units scaled by appScale.
		lp = (LinearLayout.LayoutParams) v.findViewById(AppUtils.getID("noHomeImage", getActivity())).getLayoutParams();
		lp.width = (int) (343f * AppSettings.appScale);
		lp.height = (int) (343f * AppSettings.appScale);

		TextView noHomeText = (TextView) v.findViewById(AppUtils.getID("noHomeLine1", getActivity()));
		noHomeText.setTypeface(AppSettings.fontSemiBold);
		noHomeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

		noHomeText = (TextView) v.findViewById(AppUtils.getID("noHomeLine2", getActivity()));
		noHomeText.setTypeface(AppSettings.fontSemiBold);
		noHomeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

		ImageView addBrandButton = (ImageView) v.findViewById(AppUtils.getID("btAddBrand", getActivity()));
		lp = (LinearLayout.LayoutParams) addBrandButton.getLayoutParams();
		// The button is half the top bar high, and its width keeps a 369:360 ratio; with
		// topBarHeight 120, the height is 60 and the width is 60*369/360 = 61 after integer
		// division.
		lp.height = (int) (AppSettings.topBarHeight * 0.5);
		lp.width = lp.height * 369 / 360;
		addBrandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (host != null) host.goCreateBrand(null);
			}
		});

		// Reuses the addBrandButton variable for the tag-line button, whose ratio is 544:360; a
		// height of 60 gives a width of 90.
		addBrandButton = (ImageView) v.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
		lp = (LinearLayout.LayoutParams) addBrandButton.getLayoutParams();
		lp.height = (int) (AppSettings.topBarHeight * 0.5);
		lp.width = lp.height * 544 / 360;
		addBrandButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (host != null) host.goCreateTagLine();
			}
		});

		notificationsButton = v.findViewById(AppUtils.getID("btNotifications", getActivity()));
		lp = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
		lp.width = (int) (AppSettings.topBarHeight * 0.5);
		lp.height = (int) (AppSettings.topBarHeight * 0.5);
		notificationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (host == null) return;
				host.goNotifications();
			}
		});

		// Marked selected, and given no click listener here.
		localPromosButton = v.findViewById(AppUtils.getID("btLocalPromos", getActivity()));
		localPromosButton.setSelected(true);
		lp = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
		lp.width = (int) (AppSettings.topBarHeight * 0.5);
		lp.height = (int) (AppSettings.topBarHeight * 0.5);

		recyclerView = (MyRecyclerView) v.findViewById(AppUtils.getID("recyclerView", getActivity()));
		adapter = new RecyclerLocalPromotionsAdapter(getActivity(), items);
		adapter.setUserClick(userClick);
		adapter.setLikeClick(likeClick);
		adapter.setFollowClick(followClick);
		adapter.setGpsClick(gpsClick);
		recyclerView.setAdapter(adapter);
		recyclerView.setOnBottomReachedListener(this);

		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.setOnBottomReachedListener(this);

		RecyclerView.ItemDecoration itemDecoration = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null));
		recyclerView.addItemDecoration(itemDecoration);

		swipeRefresh = (SwipeRefreshLayout) v.findViewById(AppUtils.getID("swipe", getActivity()));
		swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
		// A refresh is ignored while a next page is loading, because ServerEvent appends rather
		// than replaces while the loading-more flag is set, so page 1 would be added after the
		// current rows.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {

				if (adapter.isLoadingMore()) return;

				paging = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
				WSManager.doGetLocalPromotions(LocalPromotionsFragment.this, paging, AppSettings.myLocation);
			}
		});

		v.setOnClickListener(AppSettings.emptyClick);

		return v;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the host here makes the null checks skip host calls for replies that arrive
		// after detach.
		host = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Loads the first page; the spinner is turned on through handler.post, not set directly.
		WSManager.doGetLocalPromotions(LocalPromotionsFragment.this, paging, AppSettings.myLocation);

		handler.post(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(true);
			}
		});
	}

	@Override
	public void onBottomReached(RecyclerView recyclerView) {
		// Only one request at a time: nothing happens during a refresh, a page load in progress,
		// or once the server has reported no more pages.
		if (swipeRefresh.isRefreshing() || hasMore == false || adapter.isLoadingMore()) {
			return;
		}

		// This flag makes ServerEvent append the coming page instead of replacing the list.
		adapter.setLoadingMore(true);

      // page update
      paging.page++;
      // The page is incremented before the request, so the call asks for the next page, for
      // example 2 after the first page.
      WSManager.doGetLocalPromotions(this, paging, AppSettings.myLocation);

      handler.post(new Runnable() {
         @Override
         public void run() {
            adapter.notifyDataSetChanged();
         }
      });
	}

	@Override
	public void ServerEvent(WSTask.QueueEntry queueEntry) {
		// Replies that arrive when the fragment is no longer added are dropped before any resource
		// or view access.
		if (isAdded() == false) return;

		// Code 408 shows the no-internet alert, and any other non-200 code shows the generic
		// network error.
		if (queueEntry.getResponseCode() != 200) {
			if (queueEntry.getResponseCode() == 408) {
				MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
			} else {
				MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
			}

			if (host != null) host.hideLoading();

			// Only a failed promotions request stops the spinner and clears the loading flag, so
			// that refresh and paging can run again.
			if (queueEntry.getMethod() == WSManager.WS_GET_LOCAL_PROMOS) {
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
			if (queueEntry.getMethod() == WSManager.WS_GET_LOCAL_PROMOS) {
				JsonParser parser = new JsonParser();
				// The body must be a JSON object whose err.code is 0 for success; any other code
				// leaves the list unchanged.
				JsonObject root = parser.parse(queueEntry.getResponse()).getAsJsonObject();

				int code = root.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

				if (code == 0) {
					final ArrayList<Object> feeds = new ArrayList<>();

					JsonObject data = root.get("data").getAsJsonObject();
					hasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;

					JsonArray entries = data.getAsJsonArray("entries");

					// Fills feeds from the entries array; the list is built here and handed to the
					// posted runnable.
					SupportHelpers.parseFeedJson(feeds, entries);

					handler.post(new Runnable() {
						@Override
						public void run() {
							// The flag is still set here because the runnable that clears it is
							// posted after this one. Example: with 15 rows loaded and page 2
							// returning 15, loading-more appends to give 30, while a refresh
							// replaces the rows with the new 15.
							if (adapter.isLoadingMore() == false) {
								items.clear();
							}

							items.addAll(feeds);

							adapter.setLoadingMore(false);
                     adapter.notifyDataSetChanged();

							// The empty panel shows only when the list is empty after this reply.
							if (items.size() == 0) {
								emptyPanel.setVisibility(View.VISIBLE);
							} else {
								emptyPanel.setVisibility(View.GONE);
							}
						}
					});
				}

				// Runs for every 200 reply to this method, success code or not, after the update
				// above; it stops the spinner, clears the loading flag and redraws.
				handler.post(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setEnabled(true);
						swipeRefresh.setRefreshing(false);

						adapter.setLoadingMore(false);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}

	@Override
	public boolean doScrollTop() {
		// Returns false when the first row is already visible, so the caller knows no scroll took
		// place; otherwise it scrolls smoothly to the top.
		if (layoutManager.findFirstVisibleItemPosition() == 0) {
			return false;
		} else {
			recyclerView.smoothScrollToPosition(0);
			return true;
		}
	}

	@Override
	public void onRequestRefresh() {

	}

	@Override
	public void onRequestReload() {
		// Same as a swipe refresh, but without the loading-more check, and it shows the spinner
		// itself.
		paging = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
		WSManager.doGetLocalPromotions(LocalPromotionsFragment.this, paging, AppSettings.myLocation);

		handler.post(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(true);
			}
		});
	}

	@Override
	public void onKeyboardShow(int height) {

	}

	@Override
	public void onKeyboardHide() {

	}

	@Override
	public void MyAlertOnButtonClick(int alertId, int button) {
		// Alert 2 is the unfollow prompt opened by followClick; only the yes button confirms it,
		// and any other answer just clears selectedItem.
		if (alertId == 2 && button == MyAlert.BUTTON_YES) {
			if (selectedItem != null && selectedItem instanceof PromotionFeed) {
				((PromotionFeed) selectedItem).merchantFollowing = 0;
				WSManager.doUnfollowMerchant(LocalPromotionsFragment.this, ((PromotionFeed) selectedItem).idMerchant);
				if (host != null) host.onFollowUpdateNotify(((PromotionFeed) selectedItem).idMerchant, 0, 2);
			}
		}

		// Redraws and forgets the selection whatever the answer, so a rejected prompt leaves the
		// follow state as it was.
		adapter.notifyDataSetChanged();
		selectedItem = null;
	}

	@Override
	public void onUpdateUserImage(String userId, boolean local, boolean success, String userImage) {
		// Ignores failed updates, and local ones change nothing; a remote update replaces
		// merchant_image on every promotion whose idMerchant matches userId. The list is not
		// redrawn here.
		if (success == false) return;

		if (local == true) {

		} else {
			for (Object item : items) {
				if (item instanceof PromotionFeed) {
					PromotionFeed feed = (PromotionFeed) item;

					if (feed.idMerchant.equals(userId)) {
						feed.merchant_image = userImage;
					}
				}
			}
		}
	}

	@Override
	public void onSmileUpdate(String idPost, int status, int smileType) {
		// Sets only myLike from status, narrowed to a byte; the likes count is left as it is. The
		// redraw is posted to handler.
		for (Object item : items) {
			if (item instanceof PromotionFeed) {
				PromotionFeed feed = (PromotionFeed) item;

				if (feed.id.equals(idPost)) {
					feed.myLike = (byte) status;
				}
			}
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onFollowUpdate(String userId, int status, int followType) {
		for (Object item : items) {
			if (item instanceof PromotionFeed) {
				PromotionFeed feed = (PromotionFeed) item;

				// Only follow type 2, the merchant type that this class also sends, changes
				// merchantFollowing; other types leave the items as they are.
				if (followType == 2 && feed.idMerchant.equals(userId)) {
					feed.merchantFollowing = (byte) status;
				}
			}
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
}
