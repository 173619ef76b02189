/*
 * Shows a merchant's customers, fetched page by page from a web service, with debounced search,
 * pull-to-refresh and loading more at the bottom of the list. One shared PagingInfo holds the
 * request state. Search and refresh replace it, and bottom-reached advances its page, before each
 * calls WSManager.doGetMerchantCustomers with this fragment as the listener. ServerEvent parses
 * the JSON reply and either replaces or appends to the customers list, depending on the adapter's
 * loading-more flag, then resets the spinner and that flag through posted runnables. Navigation
 * goes through the MainInterface host, which newInstance sets and onDetach clears.
 */
package com.selribex.common.views.merchant;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Customer;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.RecyclerCustomersAdapter;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;

public class MerchantCustomersFragment extends Fragment implements WSManager.WSServerListener, FragmentInterface, MyRecyclerView.OnBottomReachedListener {

    /**
     * Set only by newInstance, not through fragment arguments, so it is null after the system
     * recreates the fragment and after onDetach. Every use checks for null first.
     */
    private MainInterface mainInterface;

    private LinearLayout contentLayout;
    private EditText searchBox;
    private SwipeRefreshLayout swipeRefresh;

    private MyRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Shared request state: page, page size 15, a timestamp and the query. Search and refresh
     * reassign it, onBottomReached increments its page, and a failed load-more decrements it.
     */
    private WSManager.PagingInfo pagingInfo;
    private RecyclerCustomersAdapter adapter;
    private ImageView notificationsButton;

    /**
     * Taken from data.has_more in each successful reply. While it is false, onBottomReached asks
     * for no further page.
     */
    private boolean hasMore = false;

    /**
     * The same list object is given to the adapter, and it is only changed in place with clear and
     * addAll. That way the adapter always sees the current rows.
     */
    private ArrayList<Customer> customers = new ArrayList<Customer>();

    private Handler handler = new Handler();
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs only after the typing debounce in afterTextChanged.
     */
    private Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {

            // A new PagingInfo restarts at page 1 and carries the current search text as its
            // query.
            pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
            pagingInfo.query = searchBox.getText().toString();
            swipeRefresh.setRefreshing(true);
            WSManager.doGetMerchantCustomers(MerchantCustomersFragment.this, pagingInfo);
        }
    };


    /**
     * Stores the host directly on the instance.
     */
    public static MerchantCustomersFragment newInstance(MainInterface mainInterface) {

        MerchantCustomersFragment f = new MerchantCustomersFragment();
        f.mainInterface = mainInterface;
        return f;
    }

    @Override
    public void ServerEvent(final WSTask.QueueEntry qe) {

        // Callbacks can arrive after the fragment has left its activity. Touching resources or
        // views then would fail, so they are dropped.
        if (getActivity() == null || getActivity().isFinishing() || ! isAdded()) {

            return;
        }

        // Status 408 shows the no-internet message; any other non-200 status shows the generic
        // network error.
        if (qe.getResponseCode() != 200) {

            if (qe.getResponseCode() == 408) {

                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }

            else {

                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }

            if (mainInterface != null) {

                mainInterface.hideLoading();
            }

            // Only a failed customers request touches the list state.
            if (qe.getMethod() == WSManager.WS_GET_MERCHANT_CUSTOMERS) {

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // Undoes the page increment from onBottomReached so the next scroll
                        // retries the same page. Example: page 3 was requested and failed, page
                        // goes back to 2, and the next bottom-reached asks for 3 again.
                        if (adapter.isLoadingMore()) { pagingInfo.page--; }
                        swipeRefresh.setEnabled(true);
                        swipeRefresh.setRefreshing(false);
                        adapter.setLoadingMore(false);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }

        else if(qe.getMethod() == WSManager.WS_GET_MERCHANT_CUSTOMERS){

            // A 200 body must hold err.code, and on success data.has_more and data.users; Gson
            // throws if any of these is missing or has another type.
            JsonObject response = new JsonParser().parse(qe.getResponse()).getAsJsonObject();
            int err = response.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

            if (err == 0) {

                JsonObject jsonData = response.get("data").getAsJsonObject();
                hasMore = (jsonData.getAsJsonPrimitive("has_more").getAsInt() == 1);

                // This local list shadows the field. The page is parsed here, and the field is
                // only changed inside the posted runnable.
                final ArrayList<Customer> customers = new ArrayList<Customer>();
                JsonArray ja = jsonData.getAsJsonArray("users");
                SupportHelpers.parseCustomersJson(customers, ja);

                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        // A refresh or search reply replaces the rows, while a load-more reply
                        // appends to them. Example: 15 rows from page 1 plus 15 from page 2 gives
                        // 30.
                        if (!adapter.isLoadingMore()) { MerchantCustomersFragment.this.customers.clear(); }
                        MerchantCustomersFragment.this.customers.addAll(customers);
                        adapter.setLoadingMore(false);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            else {

                // Server-side error codes go to the shared helper, which decides the message.
                SupportHelpers.showErrorMessage(err, getActivity(), getFragmentManager());
            }

            // Runs after a success and after a server error alike, so the spinner always stops. It
            // is posted after the data runnable, which must still read isLoadingMore before the
            // flag is cleared.
            handler.post(new Runnable() {

                @Override
                public void run() {

                    swipeRefresh.setEnabled(true);
                    swipeRefresh.setRefreshing(false);
                    adapter.setLoadingMore(false);
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // First request, using the page-1 PagingInfo built in onCreate; the views from
        // onCreateView already exist here.
        WSManager.doGetMerchantCustomers(this, pagingInfo);
        // Posted so the spinner shows once the view is laid out.
        handler.post(new Runnable() {

            @Override
            public void run() {

                swipeRefresh.setRefreshing(true);
            }
        });
    }

    @Override
    public void onBottomReached(RecyclerView recyclerView) {

        // Stops a page request while a refresh or search is in progress, so their results are not
        // mixed with a later page.
        if (swipeRefresh.isRefreshing()) { return; }

        if(! hasMore) { return; }
        if(adapter.isLoadingMore()){ return; }

        // load the next page
        adapter.setLoadingMore(true);
        // For example, page 1 becomes 2; ServerEvent lowers it again if the request fails.
        pagingInfo.page++;
        WSManager.doGetMerchantCustomers(this, pagingInfo);

        // Redraws the list so the adapter can show its loading-more state.
        handler.post(new Runnable() {

            @Override
            public void run() { adapter.notifyDataSetChanged(); }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Page 1, 15 per page; reused by the first request in onActivityCreated.
        pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(AppUtils.getIDLayout("fragment_merchant_customers", getActivity()), container, false);

        LinearLayout.LayoutParams lp;
        // The cast requires the top bar's parent to be a LinearLayout.
        lp = (LinearLayout.LayoutParams) ((FrameLayout) view.findViewById(AppUtils.getID("topBar", getActivity()))).getLayoutParams();
        lp.height = AppSettings.topBarHeight;
        lp.topMargin = AppSettings.statusBarHeight;

        TextView txtTitle = (TextView) view.findViewById(AppUtils.getID("txtTitle", getActivity()));
        txtTitle.setTypeface(AppSettings.fontLight);
        // Size is in pixels scaled by appScale; for example, appScale 1.5 gives 67.5 px.
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        contentLayout = (LinearLayout) view.findViewById(AppUtils.getID("content", getActivity()));

        searchBox = (EditText) view.findViewById(AppUtils.getID("searchBox", getActivity()));
        searchBox.setTypeface(AppSettings.fontSemiBold);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Debounce: each edit cancels the pending search and starts a new 500 ms wait.
                // Typing "abc" quickly sends one search, for "abc", 500 ms after the last key.
                mainHandler.removeCallbacks(searchRunnable);
                mainHandler.postDelayed(searchRunnable, 500);
            }
        });

        view.findViewById(AppUtils.getID("boxSearch", getActivity())).setMinimumHeight(AppSettings.topBarHeight);

        ImageView btAddBrand = (ImageView) view.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        lp = (LinearLayout.LayoutParams) btAddBrand.getLayoutParams();
        lp.height = (int) (AppSettings.topBarHeight * 0.5);
        // Keeps a 369:360 aspect. With topBarHeight 100, height is 50 and width is 50*369/360 = 51
        // after integer division.
        lp.width = lp.height * 369 / 360;
        btAddBrand.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mainInterface != null) {

                    mainInterface.goCreateBrand(null);
                }
            }
        });

        ImageView btAddTagLine = (ImageView) view.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        lp = (LinearLayout.LayoutParams) btAddTagLine.getLayoutParams();
        lp.height = (int) (AppSettings.topBarHeight * 0.5);
        // Keeps a 544:360 aspect. With height 50, width is 27200/360 = 75 after integer division.
        lp.width = lp.height * 544 / 360;
        btAddTagLine.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (mainInterface != null) {

                    mainInterface.goCreateTagLine();
                }
            }
        });

        notificationsButton = (ImageView) view.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(mainInterface != null) { mainInterface.goNotifications(); }
            }
        });

        lp = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
        lp.width = (int) (AppSettings.topBarHeight * 0.5);
        lp.height = (int) (AppSettings.topBarHeight * 0.5);

        recyclerView = (MyRecyclerView) view.findViewById(AppUtils.getID("recyclerView", getActivity()));
        // The adapter is built on the fragment's own customers list, so later clear/addAll calls
        // show up after notifyDataSetChanged.
        adapter = new RecyclerCustomersAdapter(getActivity(), customers);
        adapter.setUserClick(userClickListener);
        adapter.setRedeemClick(redeemClickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.setOnBottomReachedListener(this);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        MyDividerItemDecoration itemDecoration = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null));
        recyclerView.addItemDecoration(itemDecoration);

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(AppUtils.getID("swipe", getActivity()));
        swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {

                // While loading more, a pull is ignored, and its spinner stays on until the
                // load-more reply turns it off in ServerEvent.
                if(! adapter.isLoadingMore()) {

                    // Restarts at page 1. The search text is not copied into the new PagingInfo.
                    pagingInfo = new WSManager.PagingInfo(1, 15, System.currentTimeMillis());
                    WSManager.doGetMerchantCustomers(MerchantCustomersFragment.this, pagingInfo);
                }
            }
        });
        // Shows the spinner for the first request started in onActivityCreated.
        handler.post(new Runnable() {

            @Override
            public void run() {

                swipeRefresh.setRefreshing(true);
            }
        });

        view.setOnClickListener(AppSettings.emptyClick);
        return view;
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Cleared so that replies or clicks arriving after detach do not navigate.
        mainInterface = null;
    }

    /**
     * Gives the content back the full height minus the status and navigation bars. requestLayout
     * makes the changed params take effect.
     */
    @Override
    public void onKeyboardHide() {

        ((LinearLayout.LayoutParams) contentLayout.getLayoutParams()).height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        contentLayout.requestLayout();
    }

    /**
     * Shrinks the content by the keyboard height so the list stays above the keyboard.
     */
    @Override
    public void onKeyboardShow(int keyboardHeight) {

        ((LinearLayout.LayoutParams) contentLayout.getLayoutParams()).height = AppSettings.contentHeight - keyboardHeight;
        contentLayout.requestLayout();
    }

    @Override
    public void onUpdateUserImage(String uid, boolean isYou, boolean isUpload, String pic) {

        // Only uploads are handled, and only the current user's row (isYou with a matching id)
        // gets the new picture.
        if(! isUpload) { return; }

        for(Object obj : customers) {

            if(obj instanceof Customer) {

                Customer c = (Customer)obj;

                if(isYou && c.id.equals(uid)) {

                    c.pic = pic;
                }
            }
        }

        // Redraws so any changed picture shows up.
        handler.post(new Runnable() {

            @Override
            public void run() { adapter.notifyDataSetChanged(); }
        });
    }

    /**
     * Follow, smile, reload and refresh events are ignored by this screen.
     */
    @Override
    public void onFollowUpdate(String uid, int amount, int totalAmount) { }

    @Override
    public void onSmileUpdate(String uid, int amount, int totalAmount) { }

    @Override
    public void onRequestReload() { }

    @Override
    public void onRequestRefresh() { }

    /**
     * Returns false without scrolling.
     */
    @Override
    public boolean doScrollTop() { return false; }

    private View.OnClickListener redeemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(mainInterface == null) { return; }

            // Relies on each row view's tag holding its Integer position in customers.
            int pos = (Integer) v.getTag();
            Customer c = customers.get(pos);
            mainInterface.goCustomerRedeem(c.id);
        }
    };

    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if(mainInterface == null) { return; }

            // Same position lookup as the redeem listener; opens the detail screen for that
            // customer's id.
            int pos = (Integer) v.getTag();
            Customer c = customers.get(pos);
            mainInterface.openConsumerDetail(c.id);
        }
    };

}
