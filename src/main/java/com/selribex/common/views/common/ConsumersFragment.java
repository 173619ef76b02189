/*
 * Displays a paged, pull-to-refresh list of consumers loaded from the web service with one of
 * three filters. The filters come from the arguments in onCreate, which also builds the page-1
 * paging. onActivityCreated sends the first request, and WSManager later calls ServerEvent with
 * the reply. The parsed entries are posted through the handler into the consumers list, which the
 * adapter shares. The adapter's loading-more flag decides whether a reply appends a page from
 * onBottomReached or replaces the list after a first load, refresh or reload. Smile taps change a
 * row locally and report it through mainListener, and onSmileUpdate applies changes made in other
 * views.
 */
package com.selribex.common.views.common;

import android.content.Context;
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

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Consumer;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.RecyclerConsumersAdapter;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;

@SuppressWarnings({"unused", "unchecked", "deprecation"})
public class ConsumersFragment extends Fragment implements WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener, FragmentInterface {

	// Made visible when a list reply leaves no rows, and hidden otherwise.
	private LinearLayout emptyPanel;

	private SwipeRefreshLayout swipeRefresh;
	private MyRecyclerView recyclerView;
	private RecyclerConsumersAdapter adapter;
	private LinearLayoutManager layoutManager;
	// This same instance is handed to the adapter in onCreateView, so it is changed in place with
	// clear and addAll rather than replaced. It holds Object because every use checks instanceof
	// Consumer before casting.
	private ArrayList<Object> consumers = new ArrayList<>();

	// Page cursor sent with each list request. It is built at page 1 with 15 per page and the
	// current time, advanced in place by onBottomReached, and rebuilt by refresh and reload.
	private WSManager.PagingInfo paging;
	// Taken from the server's has_more integer, where 1 means true. onBottomReached asks for
	// another page only while this is true.
	private boolean hasMore = false;
	private MainInterface mainListener;
	// Handler() binds to the Looper of the thread that creates the fragment, so the posted view
	// and adapter updates run on that thread.
	private Handler handler = new Handler();

	// Only one filter is sent per request, chosen in the order followers, then following, then
	// schoppers.
	private String following, followers, schoppers;
	private ImageView notificationsButton, localPromosButton;

	public ConsumersFragment() {
	}

	// The filters are kept in the arguments bundle too, and the listener is found again in
	// onAttach, so a fragment rebuilt by the system loads the same list.
	public static ConsumersFragment newInstance(MainInterface listener, String following, String followers, String schoppers) {
		ConsumersFragment fragment = new ConsumersFragment();
		fragment.mainListener = listener;
		fragment.following = following;
		fragment.followers = followers;
		fragment.schoppers = schoppers;
		Bundle args = new Bundle();
		args.putString("following", following);
		args.putString("followers", followers);
		args.putString("schoppers", schoppers);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void ServerEvent(final WSTask.QueueEntry entry) {

		// Replies can arrive after the fragment is detached, and getResources and
		// getFragmentManager need an attached fragment, so those replies are dropped.
		if(!isAdded()) return;

		if(entry.getResponseCode() != 200) {
			// A 408 is shown as no connection, and any other non-200 code as a general network
			// error.
			if(entry.getResponseCode() == 408) {
				MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
			} else {
				MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
			}
			if(mainListener != null) {
				mainListener.hideLoading();
			}
			// Only list requests clear the spinner and the loading-more flag. A failed smile call
			// shows the alert and leaves the list as it is.
			if(entry.getMethod() == WSManager.WS_GET_FILTERED_CONSUMERS) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setRefreshing(false);
						adapter.setLoadingMore(false);
					}
				});
			}
		} else {

			if(entry.getMethod() == WSManager.WS_GET_FILTERED_CONSUMERS) {

				// Expects an object with err.code. A body that isn't a JSON object, or one without
				// err, makes Gson throw here.
				JsonObject jData = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
				int err = jData.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

				if(err == 0) {
					// Parsed off the handler so the shared list is only touched inside the posted
					// runnable.
					final ArrayList consumersList = new ArrayList<>();
					JsonObject jDataContent = jData.get("data").getAsJsonObject();
					hasMore = jDataContent.getAsJsonPrimitive("has_more").getAsInt() == 1;
					SupportHelpers.parseConsumersJson(consumersList, jDataContent.getAsJsonArray("entries"));
					handler.post(new Runnable() {
						@SuppressWarnings("ConstantConditions")
						@Override
						public void run() {
							// The flag is read when the runnable runs. A pending load-more keeps
							// the rows and appends to them, and any other reply replaces them.
							// Example: page 2 holding 15 entries on top of 15 rows gives 30 rows.
							if(!adapter.isLoadingMore()) {
								consumers.clear();
							}
							consumers.addAll(consumersList);
							adapter.setLoadingMore(false);
							if(consumers.size() == 0) emptyPanel.setVisibility(View.VISIBLE);
							else emptyPanel.setVisibility(View.GONE);
							adapter.notifyDataSetChanged();
						}
					});
				} else {
					// A nonzero server code leaves the list untouched and lets SupportHelpers show
					// the matching message.
					SupportHelpers.showErrorMessage(err, getActivity(), getFragmentManager());
				}
				// Runs on success and on a server-side error alike, after the list update posted
				// above, so the spinner and footer never stay on after a reply.
				handler.post(new Runnable() {
					@Override
					public void run() {
						swipeRefresh.setRefreshing(false);
						adapter.setLoadingMore(false);
					}
				});

			}

		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The same filter order is used in onBottomReached, the refresh listener and
		// onRequestReload. With no filter set, the else branch sends schoppers, which may be null.
		if(followers != null) {
			WSManager.doGetConsumersFiltered(ConsumersFragment.this, paging, null, followers, null);
		} else if(following != null) {
			WSManager.doGetConsumersFiltered(ConsumersFragment.this, paging, following, null, null);
		} else {
			WSManager.doGetConsumersFiltered(ConsumersFragment.this, paging, null, null, schoppers);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Turned on here because no swipe gesture started this load.
				swipeRefresh.setRefreshing(true);
			}
		});
	}

	@Override
	public void onBottomReached(RecyclerView recyclerView) {
		// Blocks a page request while a refresh runs, when the server has no more, or while a page
		// is still pending. This keeps repeated scroll events from skipping a page number or
		// fetching one twice.
		if(!swipeRefresh.isRefreshing() && hasMore && !adapter.isLoadingMore()) {
			// Set before the request so the reply in ServerEvent appends instead of replacing. The
			// posted notifyDataSetChanged redraws the adapter with the flag on.
			adapter.setLoadingMore(true);
			// The shared paging object is changed in place, so the request below sends the new
			// page number.
			paging.page++;
			if(followers != null) {
				WSManager.doGetConsumersFiltered(ConsumersFragment.this, paging, null, followers, null);
			} else if(following != null) {
				WSManager.doGetConsumersFiltered(ConsumersFragment.this, paging, following, null, null);
			} else {
				WSManager.doGetConsumersFiltered(ConsumersFragment.this, paging, null, null, schoppers);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null) {
			following = getArguments().getString("following");
			followers = getArguments().getString("followers");
			schoppers = getArguments().getString("schoppers");
		}
		// Page 1, 15 per page, with the current time in milliseconds as the third value. Refresh
		// and reload rebuild it the same way.
		paging = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View root = inflater.inflate(AppUtils.getIDLayout("fragment_consumers", getActivity()), container, false);

		LinearLayout.LayoutParams params;

		FrameLayout topBar = root.findViewById(AppUtils.getID("topBar", getActivity()));
		params = (LinearLayout.LayoutParams) topBar.getLayoutParams();
		// Sizes are taken from AppSettings at runtime instead of from the layout XML.
		params.height = AppSettings.topBarHeight;
		params.topMargin = AppSettings.statusBarHeight;

		TextView txtTitle = root.findViewById(AppUtils.getID("txtTitle", getActivity()));
		txtTitle.setTypeface(AppSettings.fontLight);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45);

		FrameLayout frameContent = root.findViewById(AppUtils.getID("content", getActivity()));
		params = (LinearLayout.LayoutParams) frameContent.getLayoutParams();
		// The content fills what is left under the status bar and top bar. Example: contentHeight
		// 1920, statusBarHeight 60 and topBarHeight 150 give 1710.
		params.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

		emptyPanel = root.findViewById(AppUtils.getID("panelEmpty", getActivity()));

		ImageView noHomeImage = root.findViewById(AppUtils.getID("noHomeImage", getActivity()));
		params = (LinearLayout.LayoutParams) noHomeImage.getLayoutParams();
		// Scaled square. Example: appScale 0.5 gives 171.5, which the cast truncates to 171 px.
		params.width = (int) (343 * AppSettings.appScale);
		params.height = (int) (343 * AppSettings.appScale);

		TextView txtL1 = root.findViewById(AppUtils.getID("noHomeLine1", getActivity()));
		txtL1.setTypeface(AppSettings.fontSemiBold);
		txtL1.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45);

		ImageView imgAddBrand = root.findViewById(AppUtils.getID("btAddBrand", getActivity()));
		params = (LinearLayout.LayoutParams) imgAddBrand.getLayoutParams();
		params.height = (int) (AppSettings.topBarHeight * 0.5);
		// Keeps a 369:360 aspect from the height. Example: topBarHeight 150 gives a height of 75
		// and a width of 75*369/360, which is 76 after integer division.
		params.width = params.height * 369 / 360;
		imgAddBrand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mainListener != null) mainListener.goCreateBrand(null);
			}
		});

		ImageView imgAddTagLine = root.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
		params = (LinearLayout.LayoutParams) imgAddTagLine.getLayoutParams();
		params.height = (int) (AppSettings.topBarHeight * 0.5);
		// Same rule at 544:360. A height of 75 gives 40800/360, which is 113 after truncation.
		params.width = params.height * 544 / 360;
		imgAddTagLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mainListener != null) mainListener.goCreateTagLine();
			}
		});

		notificationsButton = root.findViewById(AppUtils.getID("btNotifications", getActivity()));
		notificationsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mainListener != null) mainListener.goNotifications();
			}
		});
		params = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
		// Square, half the top bar's height, like the notifications button.
		params.width = (int) (AppSettings.topBarHeight * 0.5);
		params.height = (int) (AppSettings.topBarHeight * 0.5);

		localPromosButton = root.findViewById(AppUtils.getID("btLocalPromos", getActivity()));
		localPromosButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mainListener != null) mainListener.goLocalPromotions();
			}
		});
		params = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
		params.width = (int) (AppSettings.topBarHeight * 0.5);
		params.height = (int) (AppSettings.topBarHeight * 0.5);

		recyclerView = root.findViewById(AppUtils.getID("recyclerView", getActivity()));
		// The adapter reads the shared consumers list, so every change to it must be followed by a
		// notifyDataSetChanged.
		adapter = new RecyclerConsumersAdapter(getActivity(), consumers);
		adapter.setTopAction(RecyclerConsumersAdapter.TOP_ACTION_SMILE);
		adapter.setUserClick(userClickListener);
		adapter.setLikeClick(likeClickListener);
		recyclerView.setAdapter(adapter);
		recyclerView.setOnBottomReachedListener(this);
		layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.setOnBottomReachedListener(this);
		MyDividerItemDecoration divider = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null));
		recyclerView.addItemDecoration(divider);

		swipeRefresh = root.findViewById(AppUtils.getID("swipe", getActivity()));
		swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe while a page is pending sends no request. The spinner the gesture
				// started is cleared when that page's reply arrives, since ServerEvent turns
				// refreshing off.
				if(!adapter.isLoadingMore()) {
					// A new cursor restarts at page 1, and because loading-more is false, the
					// reply replaces the whole list.
					paging = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
					if(followers != null) {
						WSManager.doGetConsumersFiltered(ConsumersFragment.this, paging, null, followers, null);
					} else if(following != null) {
						WSManager.doGetConsumersFiltered(ConsumersFragment.this, paging, following, null, null);
					} else {
						WSManager.doGetConsumersFiltered(ConsumersFragment.this, paging, null, null, schoppers);
					}
				}
			}
		});

		root.setOnClickListener(AppSettings.emptyClick);

		return root;

	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Restores the listener when the fragment is recreated by the system without newInstance.
		if(mainListener == null && context instanceof MainInterface)
			mainListener = (MainInterface) context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that replies and clicks after detach do not reach the old activity. Every use
		// above checks it for null.
		mainListener = null;
	}

	private View.OnClickListener userClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The row's tag holds its adapter position as an Integer. Rows with no tag are
			// ignored, and only Consumer rows open a detail screen.
			if(v.getTag() != null) {
				int pos = (int) v.getTag();
				if(consumers.get(pos) instanceof Consumer && mainListener != null) mainListener.openConsumerDetail(((Consumer) consumers.get(pos)).id);
			}
		}
	};

	private View.OnClickListener likeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This listener reads the tag without the null check the user click does.
			int pos = (int) v.getTag();
			if(consumers.get(pos) instanceof Consumer) {
				Consumer consumer = (Consumer) consumers.get(pos);
				// Toggles at once, before the server replies: the local flag and the row update
				// now, and other views hear of it through onSmileUpdateNotify with fromView 1.
				if(consumer.myLike == 0) {
					consumer.myLike = 1;
					WSManager.doAddConsumerSmile(ConsumersFragment.this, consumer.id);
					if(mainListener != null) mainListener.onSmileUpdateNotify(consumer.id, 1, 1);
				} else {
					consumer.myLike = 0;
					WSManager.doRemoveConsumerSmile(ConsumersFragment.this, consumer.id);
					if(mainListener != null) mainListener.onSmileUpdateNotify(consumer.id, 0, 1);
				}
				adapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	public void onSmileUpdate(String idInfluencer, int status, int fromView) {
		// Only changes flagged fromView 1 are applied. The status is narrowed to a byte, so 0 and
		// 1 keep their values.
		for(Object object : consumers) {
			if(object instanceof Consumer && fromView == 1) {
				Consumer consumer = (Consumer) object;
				if(consumer.id.equals(idInfluencer)) {
					consumer.myLike = (byte) status;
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
	public void onFollowUpdate(String idInfluencer, int status, int fromView) {
	}

	@Override
	public void onUpdateUserImage(String userID, boolean isConsumer, boolean success, String picName) {
		// Failed uploads and non-consumer users are ignored. Every row whose id matches takes the
		// new picture name.
		if(!success) return;
		if(isConsumer) {
			for(Object object : consumers) {
				if(object instanceof Consumer) {
					Consumer consumer = (Consumer) object;
					if(consumer.id.equals(userID)) {
						consumer.pic = picName;
						handler.post(new Runnable() {
							@Override
							public void run() {
								adapter.notifyDataSetChanged();
							}
						});
					}
				}
			}
		}
	}

	@Override
	public boolean doScrollTop() {
		// Returns false when the first row is already visible, so the caller can respond to the
		// tap another way. Otherwise it scrolls up and returns true.
		if(layoutManager.findFirstVisibleItemPosition() == 0) return false;
		recyclerView.smoothScrollToPosition(0);
		return true;
	}

	@Override
	public void onRequestReload() {
		// Unlike the swipe listener, this restarts at page 1 without checking for a pending page,
		// and turns the spinner on itself because no gesture did.
		paging = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
		if(followers != null) {
			WSManager.doGetConsumersFiltered(ConsumersFragment.this, paging, null, followers, null);
		} else if(following != null) {
			WSManager.doGetConsumersFiltered(ConsumersFragment.this, paging, following, null, null);
		} else {
			WSManager.doGetConsumersFiltered(ConsumersFragment.this, paging, null, null, schoppers);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				swipeRefresh.setRefreshing(true);
			}
		});
	}

	@Override
	public void onRequestRefresh() {
	}

	@Override
	public void onKeyboardShow(int keyboardHeight) {
	}

	@Override
	public void onKeyboardHide() {
	}
}
