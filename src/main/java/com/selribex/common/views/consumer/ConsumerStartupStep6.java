/*
 * Lets the user search hashtags, page through the results in a list, and follow or unfollow them
 * before going on to the next step. Typing, the delete button, pull-to-refresh and the first
 * display all reset paging to page 1 with the current search text and request a tag search;
 * reaching the bottom of the list asks for the next page. ServerEvent receives the responses,
 * drops any whose entry tag no longer equals the search text, and posts list updates through the
 * handler. The hashTags list is shared with the adapter and with the follow click handler, while
 * pendingData holds a tag between the unfollow confirmation and MyAlertOnButtonClick.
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
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.RecyclerHashTagsAdapter;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;

public class ConsumerStartupStep6 extends Fragment implements WSManager.WSServerListener, FragmentInterface,
        MyAlert.MyAlertListener, MyRecyclerView.OnBottomReachedListener {
	private MainInterface mainInterface;
	private Handler handler;
	private EditText searchBox;
	private MyRecyclerView recyclerView;
	private RecyclerHashTagsAdapter hashTagsAdapter;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Set from has_more == 1 in each successful search response; onBottomReached requests another
	 * page only while this is true.
	 */
	private boolean hasMore = false;
	/**
	 * Shared by every search request: page goes up by one for a next-page request and back down by
	 * one when that request fails.
	 */
	private WSManager.PagingInfo pagingInfo;
	/**
	 * The tag whose follow state is being changed; MyAlertOnButtonClick reads it and then clears
	 * it after any button.
	 */
	private Object pendingData;
	/**
	 * The same list instance is handed to the adapter, so changing it and calling
	 * notifyDataSetChanged updates what the list shows.
	 */
	private ArrayList<BasicData> hashTags = new ArrayList<BasicData>();

	/**
	 * The listener is set on the field only and is not stored in the arguments, so after the
	 * system recreates the fragment it comes back only through onAttach.
	 */
	public static ConsumerStartupStep6 newInstance(MainInterface mainInterface) {
		ConsumerStartupStep6 f = new ConsumerStartupStep6();
		f.mainInterface = mainInterface;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Page 1 with 20 items; searchRunnable overwrites these values with the search text before
		// the first request goes out.
		pagingInfo = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
	}//onCreate

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(AppUtils.getIDLayout("fragment_start_consumer_6", getActivity()), container, false);

		handler = new Handler();

		View contentView = v.findViewById(AppUtils.getID("topBar", getActivity()));
		View topBar = v.findViewById(AppUtils.getID("boxTitle", getActivity()));
		AppUtils.setLayoutParams(contentView.getLayoutParams(), -1, AppSettings.topBarHeight * 2 + AppSettings.statusBarHeight, -1, -1, -1, -1);
		TextView tvStep = (TextView) v.findViewById(AppUtils.getID("labelTopStep1", getActivity()));
		AppUtils.setTextProperties(tvStep, AppSettings.fontRegular, AppSettings.appScale * 45);

		ImageView btBack = (ImageView) v.findViewById(AppUtils.getID("btBack", getActivity()));
		btBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mainInterface != null)
					mainInterface.onFragmentBack();
			}

		});
		AppUtils.setLayoutParams(btBack.getLayoutParams(), AppSettings.appScale * 60, AppSettings.appScale * 60, -1, -1, -1, AppSettings.appScale * 60);

		AppUtils.setLayoutParams(topBar.getLayoutParams(), -1, AppSettings.topBarHeight, AppSettings.statusBarHeight, -1, AppSettings.appScale * 60, AppSettings.appScale * 60);

		searchBox = (EditText) v.findViewById(AppUtils.getID("searchBox", getActivity()));

		searchBox.setTypeface(AppSettings.fontSemiBold);
		searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
				// Each edit posts its own searchRunnable after 100 ms, so fast typing can send
				// several requests; ServerEvent keeps only the response whose entry tag equals the
				// text at that moment.
				swipeRefresh.setRefreshing(true);
				handler.postDelayed(searchRunnable, 100);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Width is the screen width minus 40 density units minus 1.6 top-bar heights; for example
		// a 1080 px screen, density 3 and a 150 px top bar give 1080 - 120 - 240 = 720 px.
		AppUtils.setLayoutParams(searchBox.getLayoutParams(), AppSettings.screenWidth - AppSettings.density * 40 - AppSettings.topBarHeight * 1.6f, -1, -1, -1, -1, -1);
		AppUtils.setLayoutParams(v.findViewById(AppUtils.getID("btMagnifier", getActivity())).getLayoutParams(), AppSettings.topBarHeight * 0.6f, AppSettings.topBarHeight * 0.6f, -1, -1, -1, -1);
		View btDelete = v.findViewById(AppUtils.getID("btDelete", getActivity()));
		AppUtils.setLayoutParams(btDelete.getLayoutParams(), AppSettings.topBarHeight * 0.6f, AppSettings.topBarHeight * 0.6f, -1, -1, -1, -1);
		btDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				searchBox.setText("");
				swipeRefresh.setRefreshing(true);
				handler.postDelayed(searchRunnable, 100);
			}
		});

		AppUtils.setLayoutParams(v.findViewById(AppUtils.getID("barSearch", getActivity())).getLayoutParams(), (int) (AppSettings.screenWidth - AppSettings.density * 40), AppSettings.topBarHeight * 0.9f, -1, -1, -1, -1);

		// From Lollipop on the field's background tint is made transparent; older versions set and
		// then clear a color filter on the background instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			searchBox.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
		} else {
			searchBox.getBackground().setColorFilter(getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
			searchBox.getBackground().clearColorFilter();
		}

		//recyclerview items
		recyclerView = (MyRecyclerView) v.findViewById(AppUtils.getID("recyclerView", getActivity()));
		recyclerView.setOnBottomReachedListener(this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		MyDividerItemDecoration dividerItemDecoration = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null));
		recyclerView.addItemDecoration(dividerItemDecoration);
		swipeRefresh = (SwipeRefreshLayout) v.findViewById(AppUtils.getID("swipe", getActivity()));
		swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));

		hashTagsAdapter = new RecyclerHashTagsAdapter(getActivity(), hashTags);
		hashTagsAdapter.setFollowClick(followClickListener);
		recyclerView.setAdapter(hashTagsAdapter);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Ignored while a next page is loading, so the page counter is not reset under a
				// next-page request that is still in flight.
				if (!hashTagsAdapter.isLoadingMore()) {
					swipeRefresh.setRefreshing(true);
					pagingInfo.setValues(1, 20, System.currentTimeMillis(), searchBox.getText().toString());
					WSManager.doSearchTags(ConsumerStartupStep6.this, pagingInfo, AppSettings.myLocation);
				}
			}
		});
		AppUtils.setLayoutParams(recyclerView.getLayoutParams(), -1, AppSettings.contentHeight
				- AppSettings.statusBarHeight - AppSettings.topBarHeight, -1, -1, -1, -1);

		//next button
		View btNext = v.findViewById(AppUtils.getID("btNext", getActivity()));
		tvStep = (TextView) v.findViewById(AppUtils.getID("labelNext", getActivity()));
		AppUtils.setTextProperties(tvStep, AppSettings.fontSemiBold, AppSettings.appScale * 27);
		ImageView imgTriangle = (ImageView)v.findViewById(AppUtils.getID("imgTriangle", getActivity()));
		AppUtils.setLayoutParams(imgTriangle.getLayoutParams(), AppSettings.appScale * 200, AppSettings.appScale * 174, -1, -1, -1, -1);
		btNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mainInterface != null)
					mainInterface.onGoNextFirstTime();
			}

		});

		v.setOnClickListener(AppSettings.emptyClick);

		// Applies the same list height again 400 ms after the view is built.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				AppUtils.setLayoutParams(recyclerView.getLayoutParams(), -1, AppSettings.contentHeight
						- AppSettings.statusBarHeight - AppSettings.topBarHeight, -1, -1, -1, -1);
			}
		}, 400);

		return v;
	}//onCreateView

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first search starts here with the spinner already showing.
		swipeRefresh.setRefreshing(true);
		handler.postDelayed(searchRunnable, 100);
	}//onActivityCreated

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Restores the listener when the fragment is recreated by the system without newInstance.
		if (mainInterface == null && context instanceof MainInterface)
			mainInterface = (MainInterface) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mainInterface = null;
	}//onDetach

	@Override
	public void onBottomReached(RecyclerView recyclerView) {
		// A next page is asked for only when no refresh is showing, the server reported more
		// results, and no next page is already loading, so page is never raised twice for one
		// load. Example: page 1 returned has_more 1, so page becomes 2; if that request fails,
		// ServerEvent sets it back to 1.
		if (!swipeRefresh.isRefreshing() && hasMore && !hashTagsAdapter.isLoadingMore()) {
			pagingInfo.page++;

			WSManager.doSearchTags(this, pagingInfo, AppSettings.myLocation);

			// ServerEvent checks the loading-more flag to decide between replacing the list and
			// appending to it.
			handler.post(new Runnable() {
				@Override
				public void run() {
					hashTagsAdapter.setLoadingMore(true);
					hashTagsAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void ServerEvent(final WSTask.QueueEntry entry) {
		// Responses arriving after the fragment has been removed are ignored.
		if (!isAdded()) return;

		if (entry.getResponseCode() != 200) {
			// A 408 shows the no-internet alert; any other code other than 200 shows the generic
			// network error.
			if (entry.getResponseCode() == 408)
				MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
			else
				MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));

			handler.post(new Runnable() {
				@Override
				public void run() {
					swipeRefresh.setRefreshing(false);
					// Only a failed next-page request moves page back; a failed first-page search
					// leaves it at 1.
					if (hashTagsAdapter.isLoadingMore()) pagingInfo.page--;

					hashTagsAdapter.setLoadingMore(false);
				}
			});
		} else {
			JsonObject jResults = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
			// The server's own error code sits in err.code even when the HTTP status is 200.
			int errCode = jResults.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

			// Only tag-search responses whose entry tag equals the current search text are used;
			// responses for older queries match neither branch and change nothing.
			if (entry.getMethod() == WSManager.WS_SEARCH_TAGS && errCode == 0 && entry.getEntryTag().equals(searchBox.getText().toString())) {
				JsonObject data = jResults.get("data").getAsJsonObject();
				hasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;
				final ArrayList<BasicData> tags = new ArrayList<BasicData>();
				SupportHelpers.parseHashTags(tags, data.getAsJsonArray("hashtags"));

				handler.post(new Runnable() {
					@Override
					public void run() {
						// With no next page loading, the results replace the list (new search or
						// refresh); otherwise they are appended, so a page 2 response of 20 tags
						// after 20 shown gives 40.
						if (!hashTagsAdapter.isLoadingMore()) hashTags.clear();

						hashTags.addAll(tags);
						hashTagsAdapter.setLoadingMore(false);
						hashTagsAdapter.notifyDataSetChanged();

						swipeRefresh.setRefreshing(false);
					}
				});
			} else if (entry.getMethod() == WSManager.WS_SEARCH_TAGS && entry.getEntryTag().equals(searchBox.getText().toString())) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setRefreshing(false);
						if (hashTagsAdapter.isLoadingMore()) pagingInfo.page--;

						hashTagsAdapter.setLoadingMore(false);
						hashTagsAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}//ServerEvent

	@Override
	public void MyAlertOnButtonClick(int id, int button) {
		// Alert id 5 is the unfollow confirmation shown by followClickListener; on yes the tag is
		// marked unfollowed locally before the request is sent. On any other button the follow
		// state stays as it was.
		if (id == 5 && button == MyAlert.BUTTON_YES) {//unfollow hashtag
			((BasicData) pendingData).follow = 0;
			WSManager.doUnfollowHashtag(this, ((BasicData) pendingData).id);
		}

		hashTagsAdapter.notifyDataSetChanged();
		pendingData = null;
	}//MyAlertOnButtonClick

	@Override
	public void onKeyboardShow(int height) {
		// The list loses the keyboard height; with contentHeight 1800, keyboard 700, status bar 60
		// and top bar 150 it becomes 890 px tall.
		AppUtils.setLayoutParams(recyclerView.getLayoutParams(), -1, AppSettings.contentHeight - height
				- AppSettings.statusBarHeight - AppSettings.topBarHeight, -1, -1, -1, -1);
		recyclerView.requestLayout();
	}//onKeyboardShow

	@Override
	public void onKeyboardHide() {
		// Restores the full list height used when no keyboard is shown.
		AppUtils.setLayoutParams(recyclerView.getLayoutParams(), -1, AppSettings.contentHeight
				- AppSettings.statusBarHeight - AppSettings.topBarHeight, -1, -1, -1, -1);
		recyclerView.requestLayout();
	}//onKeyboardHide

	/**
	 * This callback and the reload, image, follow and smile callbacks below are empty; this screen
	 * does not react to them.
	 */
	@Override
	public void onRequestRefresh() {

	}//onRequestRefresh

	@Override
	public boolean doScrollTop() {
		// Returns false: this screen does no scroll-to-top of its own.
		return false;
	}//doScrollTop

	@Override
	public void onRequestReload() {
	}//onRequestReload

	@Override
	public void onUpdateUserImage(String entryTag, boolean type, boolean origin, String path) {
	}//onUpdateUserImage


	@Override
	public void onFollowUpdate(String entryTag, int id, int state) {
	}//onFollowUpdate

	/**
	 * Starts a fresh search: back to page 1 with the current text, and the loading-more flag is
	 * cleared so the response replaces the list instead of appending.
	 */
	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			pagingInfo.setValues(1, 20, System.currentTimeMillis(), searchBox.getText().toString());
			swipeRefresh.setRefreshing(true);
			hashTagsAdapter.setLoadingMore(false);
			hashTagsAdapter.notifyDataSetChanged();
			WSManager.doSearchTags(ConsumerStartupStep6.this, pagingInfo, AppSettings.myLocation);
		}
	};

	@Override
	public void onSmileUpdate(String entryTag, int id, int state) {

	}//onSmileUpdate

	private View.OnClickListener followClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag holds the item's position in hashTags as an Integer; clicks on views without
			// a tag are ignored.
			if (v.getTag() != null) {
				int position = (Integer) v.getTag();
				BasicData data = hashTags.get(position);
				pendingData = data;

				// Unfollowing asks for confirmation, with the tag's name filled into the message,
				// and the change happens in MyAlertOnButtonClick; following is applied locally and
				// sent at once with no confirmation.
				if (data.follow == 1) {
					String str = String.format(getResources().getString(AppUtils.getIDString("STR_UNFOLLOW_HASHTAG", getActivity())), data.name);
					MyAlertsService.showAlertYesNo(getFragmentManager(), ConsumerStartupStep6.this, 5, str, AppUtils.getIDColor("RED", getActivity()));
				} else {
					((BasicData) pendingData).follow = 1;
					WSManager.doFollowHashtag(ConsumerStartupStep6.this, data.id);
				}

				// Redraws the list so a follow shows at once; on the unfollow path nothing has
				// changed yet, and the list is redrawn again after the alert.
				hashTagsAdapter.notifyDataSetChanged();
			}
		}
	};
}
