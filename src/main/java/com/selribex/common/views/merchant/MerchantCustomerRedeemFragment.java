/*
 * Shows a merchant one customer's activity as a five-slice pie chart with a matching legend table,
 * and the customer's loyalty card as a row of ten stars the merchant can tap to award points.
 * onActivityCreated and pull-to-refresh request the customer's info through WSManager, and
 * ServerEvent parses the reply into the count fields and the card field, then posts the view
 * updates to the handler. Tapping an unfilled star stores pendingPoints and opens a yes/no alert
 * with id 1. Confirming sends a redeem request, and a successful reply adds the points locally and
 * redraws stars and legend. The count fields, card and pendingPoints are shared across these
 * callbacks, so each step reads whatever the previous reply or tap left there.
 */
package com.selribex.common.views.merchant;

import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Card;
import com.selribex.common.services.MyAlertsService;

import java.net.HttpURLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MerchantCustomerRedeemFragment extends Fragment implements WSManager.WSServerListener, FragmentInterface, MyAlert.MyAlertListener {
    private MainInterface mainListener;
    private String userId;
    private FrameLayout contentLayout;
    private ImageView loadingView;
    private PieChart pieChart;
    /**
     * Color ints for the chart slices, built from legendColors in onCreateView and handed to the
     * pie data set in populateLegend.
     */
    private List<Integer> chartColors;
    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout legendLayout;
    private PorterShapeImageView profilePic;
    private TextView fullNameView, userNameView, cardNameView, datesView;
    /**
     * Counts shown as chart slices and legend rows, in the order smiles, comments, points, cards,
     * shares. They are filled from the info reply and adjusted locally after a redeem.
     */
    private float commentCount, smileCount, pointCount, cardCount, shareCount;
    private DateFormat dateFormat;
    private ImageView notificationsButton;
    /**
     * The customer's current card, rebuilt on each info reply and null when the reply's card is
     * JSON null. The star views and the redeem request read it.
     */
    private Card card;
    private View cardBox;
    /**
     * Reused on every populateLegend call, which clears it first so entries never pile up.
     */
    private ArrayList<PieEntry> pieEntries = new ArrayList<>();
    /**
     * Color resource ids, not color ints. The legend rows resolve them with
     * getResources().getColor, and ColorTemplate.createColors turns them into chartColors.
     */
    private int[] legendColors;
    /**
     * Created when the fragment object is built, so it posts to the looper of the thread that
     * created the fragment. Every view change below goes through it.
     */
    private Handler handler = new Handler();
    /**
     * Holds the star views in order, so index i holds the star tagged i + 1.
     */
    private ArrayList<ImageView> starViews = new ArrayList<>();
    /**
     * Points the merchant chose on the last star tap. It is kept between the tap, the confirmation
     * and the server reply, and is reset to 0 only after a successful redeem.
     */
    private int pendingPoints = 0;

    // STATIC METHODS

    public static MerchantCustomerRedeemFragment newInstance(MainInterface _listener, String _userId) {
        // Sets the listener and user id directly, and also stores the id in the arguments. After
        // the system re-creates the fragment with its default constructor, onCreate gets userId
        // back from the arguments, but mainListener stays null, so the null checks on it skip
        // those calls.
        MerchantCustomerRedeemFragment newFragment = new MerchantCustomerRedeemFragment();

        newFragment.mainListener = _listener;
        newFragment.userId = _userId;

        Bundle args = new Bundle();
        args.putString("userId", _userId);
        newFragment.setArguments(args);

        return newFragment;
    }

    // LISTENERS

    @Override
    public void MyAlertOnButtonClick(int _id, int _button) {
        // Id 1 is the star confirmation alert opened by starClickListener. Any other alert id or a
        // "no" answer leaves pendingPoints untouched and sends nothing.
        if (_id == 1) {
            if (_button == MyAlert.BUTTON_YES) {
                if (mainListener != null) {
                    mainListener.showLoading();
                    // Sends the points stored by the star tap for the current card. The reply
                    // comes back to ServerEvent as WS_CUSTOMER_REDEEM_CARD, and that branch hides
                    // this loading indicator.
                    WSManager.doCustomerRedeemCard(this, userId, pendingPoints, card.id);
                }
            }
        }
    }

    @Override
    public void ServerEvent(final WSTask.QueueEntry _task) {
        // Drops replies that arrive once the fragment has left its activity, because every branch
        // below calls getActivity() or getResources().
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) return;

        // Only status 200 is parsed. Every other status shows an alert and clears both loading
        // indicators in the else branch.
        if (_task.getResponseCode() == 200) {
            if (_task.getMethod() == WSManager.WS_CUSTOMER_REDEEM_CARD) {
                JsonParser parser = new JsonParser();
                JsonObject rootObj = parser.parse(_task.getResponse()).getAsJsonObject();
                // The server reports its own status in err.code. A nonzero code changes no state
                // and shows no message, and only the loading indicator is hidden.
                int errCode = rootObj.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

                if (errCode == 0) {
                    // Applies the award locally so the stars and legend update without a reload.
                    // For example, with card.points 3 and star 7 tapped, pendingPoints is 4, so
                    // card.points becomes 7 and pointCount grows by 4.
                    card.points += pendingPoints;
                    pointCount += pendingPoints;
                    pendingPoints = 0;

                    // Reaching ten points counts as a full card. cardCount is bumped for the
                    // legend, and a full info reload replaces the card with the server's current
                    // one. For example, 8 points plus star 10 tapped gives pendingPoints 2, so the
                    // total is 10 and the reload runs.
                    if (card.points >= 10) {
                        cardCount += 1;

                        showLoading();
                        WSManager.doGetMerchantCustomerRedeemInfo(this, userId);
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            populateLegend();
                        }
                    });
                    // Runs before any reload reply arrives, so a just-filled card shows all ten
                    // stars until the new card data replaces it.
                    refreshStars();
                    MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_MERCHANT_REDEEM_VOUCHER_SUCESS", getActivity())), AppUtils.getIDColor("BLACK", getActivity()));
                }

                // Matches the showLoading in MyAlertOnButtonClick, whatever err.code was.
                if (mainListener != null) {
                    mainListener.hideLoading();
                }
            }
            else if (_task.getMethod() == WSManager.WS_GET_CUSTOMER_REDEEM_INFO) {
                // PARSE JSON DATA
                JsonParser parser = new JsonParser();
                JsonObject rootObj = parser.parse(_task.getResponse()).getAsJsonObject();
                int errCode = rootObj.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

                if (errCode == 0) {
                    // The stat values are read as longs and stored in the float fields the chart
                    // uses.
                    JsonObject stats = rootObj.get("data").getAsJsonObject().get("stats").getAsJsonObject();

                    smileCount = stats.get("tot_smiles").getAsLong();
                    // The comments slice sums two server totals. For example, 3 post comments and
                    // 2 share comments give 5.
                    commentCount = stats.get("tot_posts_comments").getAsLong() + stats.get("tot_shares_comments").getAsLong();
                    pointCount = stats.get("tot_points").getAsLong();
                    cardCount = stats.get("tot_cards").getAsLong();
                    shareCount = stats.get("tot_shares").getAsLong();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            populateLegend();
                        }
                    });

                    // Kept final so the posted runnable below can read it after this method
                    // returns.
                    final JsonObject customer = rootObj.get("data").getAsJsonObject().get("customer").getAsJsonObject();
                    JsonObject cardObj = null;

                    // Only an explicit JSON null in data.card means the customer has no card. In
                    // that case card is set to null and the card box is hidden.
                    if (rootObj.get("data").getAsJsonObject().get("card") != JsonNull.INSTANCE) {
                        cardObj = rootObj.get("data").getAsJsonObject().get("card").getAsJsonObject();
                        card = new Card();
                        card.id = cardObj.get("id").getAsString();
                        card.name = cardObj.get("name").getAsString();

                        // A null start or end leaves that date unset on the new Card.
                        if (cardObj.get("start") != JsonNull.INSTANCE) {
                            card.dateStart = cardObj.get("start").getAsLong();
                        }

                        if (cardObj.get("end") != JsonNull.INSTANCE) {
                            card.dateEnd = cardObj.get("end").getAsLong();
                        }

                        card.points = cardObj.get("points").getAsInt();
                    }
                    else {
                        card = null;
                    }

                    // All view changes for this reply are posted to the handler rather than made
                    // here.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefresh.setVisibility(View.VISIBLE);
                            // Stops the pull-to-refresh spinner that onRefresh started.
                            swipeRefresh.setRefreshing(false);

                            userNameView.setText(customer.get("user_name").getAsString());
                            fullNameView.setText(customer.get("full_name").getAsString());

                            if (customer.get("pic") != JsonNull.INSTANCE) {
                                Glide.with(getActivity()).load(customer.get("pic").getAsString()).into(profilePic);
                            }

                            if (card == null) {
                                cardBox.setVisibility(View.GONE);
                            }
                            else {
                                cardBox.setVisibility(View.VISIBLE);
                                cardNameView.setText(card.name);

                                // Reads dateEnd as milliseconds since the epoch, as java.util.Date
                                // expects, and formats it with the device's short date format.
                                Date end = new Date(card.dateEnd);
                                datesView.setText(String.format(getResources().getString(AppUtils.getIDString("STR_END_AT", getActivity())), dateFormat.format(end)));

                                // The stars are redrawn from the card that was just parsed.
                                refreshStars();
                            }
                        }
                    });
                }
            }

            hideLoading();
        }
        else {
            // Status 408 (HTTP_CLIENT_TIMEOUT) gets the no-internet message. Any other non-200
            // status gets the generic network error.
            if (_task.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
            else {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }

            if (mainListener != null) {
                mainListener.hideLoading();
            }
            
            hideLoading();
        }
    }

    @Override
    public void onUpdateUserImage(final String _userId, boolean _thumb, final boolean _valid, final String _pic) {
        // Updates flagged as invalid are ignored.
        if (_valid == false) return;

        // IMAGE BELONGS TO THE DISPLAYED CUSTOMER
        if (_thumb && userId.equals(_userId)) {
            // Only thumbnail updates for the customer on screen replace the profile picture.
            Glide.with(getActivity()).load(_pic).into(profilePic);
        }
    }

    @Override
    public void onKeyboardShow(int _height) {
        // Shrinks the content area by the keyboard height so its contents stay above the keyboard.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        params.height = AppSettings.contentHeight - _height;
        contentLayout.requestLayout();
    }

    @Override
    public void onKeyboardHide() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        // Restores the content height when the keyboard closes, using contentHeight minus the
        // status bar and navigation heights.
        params.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        contentLayout.requestLayout();
    }

    // ANDROID EVENTS

    @Override
    public void onCreate(Bundle _savedInstanceState) {
        super.onCreate(_savedInstanceState);

        // Restores userId after the system re-creates the fragment, when newInstance's direct
        // assignment is lost.
        if (getArguments() != null) {
            userId = getArguments().getString("userId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState) {
        View v = _inflater.inflate(AppUtils.getIDLayout("fragment_merchant_customer_redeem", getActivity()), _container, false);

        // TOP BAR
        FrameLayout topBar = (FrameLayout) v.findViewById(AppUtils.getID("topBar", getActivity()));
        // Pushes the top bar below the status bar.
        LinearLayout.LayoutParams paramsTopBar = (LinearLayout.LayoutParams) topBar.getLayoutParams();
        paramsTopBar.height = AppSettings.topBarHeight;
        paramsTopBar.topMargin = AppSettings.statusBarHeight;

        // TOP BAR TITLE
        TextView txtTitle = (TextView) v.findViewById(AppUtils.getID("txtTitle", getActivity()));
        txtTitle.setTypeface(AppSettings.fontLight);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        legendLayout = (LinearLayout) v.findViewById(AppUtils.getID("legend", getActivity()));

        // CONTENT
        contentLayout = (FrameLayout) v.findViewById(AppUtils.getID("content", getActivity()));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        params.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        ImageView btAddBrand = (ImageView) v.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        LinearLayout.LayoutParams paramsBrand = (LinearLayout.LayoutParams) btAddBrand.getLayoutParams();
        paramsBrand.height = (int) (AppSettings.topBarHeight * 0.5);
        // Width follows height in a 369 to 360 ratio. For example, a topBarHeight of 120 gives a
        // height of 60 and a width of 369 * 60 / 360 = 61 after integer division.
        paramsBrand.width = 369 * paramsBrand.height / 360;
        btAddBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                if (mainListener != null) {
                    mainListener.goCreateBrand(null);
                }
            }
        });

        ImageView btAddTagLine = (ImageView) v.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        LinearLayout.LayoutParams paramsTagLine = (LinearLayout.LayoutParams) btAddTagLine.getLayoutParams();
        paramsTagLine.height = (int) (AppSettings.topBarHeight * 0.5);
        // Same scaling with 544 to 360, so a height of 60 gives a width of 90.
        paramsTagLine.width = 544 * paramsTagLine.height / 360;
        btAddTagLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                if (mainListener != null) {
                    mainListener.goCreateTagLine();
                }
            }
        });

        notificationsButton = (ImageView) v.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View _v) {
                if (mainListener != null) {
                    mainListener.goNotifications();
                }
            }
        });
        // The params variable is reused for several views from here on.
        params = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
        params.width = (int) (AppSettings.topBarHeight * 0.5);
        params.height = (int) (AppSettings.topBarHeight * 0.5);

        cardBox = v.findViewById(AppUtils.getID("boxCard", getActivity()));

        loadingView = (ImageView) v.findViewById(AppUtils.getID("loading", getActivity()));

        pieChart = (PieChart) v.findViewById(AppUtils.getID("chart", getActivity()));
        params = (LinearLayout.LayoutParams) pieChart.getLayoutParams();
        params.height = AppSettings.contentHeight / 2;

        {
            int offset = (int) (8 * AppSettings.appScale);

            pieChart.setDrawEntryLabels(false);
            // Slice values are shown as percentages of the total. PercentFormatter, set in
            // populateLegend, adds the percent sign.
            pieChart.setUsePercentValues(true);
            pieChart.setDrawCenterText(false);

            pieChart.getDescription().setEnabled(false);

            pieChart.setHoleRadius(50 * AppSettings.appScale);
            pieChart.setTransparentCircleColor(Color.TRANSPARENT);

            pieChart.setExtraOffsets(offset, 0, offset, offset);
            // The chart's own legend is turned off because legendLayout shows a custom table
            // instead.
            pieChart.getLegend().setEnabled(false);

            // Sets the chart height again. (int)(h * 0.5) equals the earlier h / 2 for any
            // non-negative h.
            params = (LinearLayout.LayoutParams) pieChart.getLayoutParams();
            params.height = (int) (AppSettings.contentHeight * 0.5);
        }

        // CHART COLORS
        {
            // Six colors are defined, but the legend uses only indices 0 to 4, one per slice. The
            // chart receives all six, and the five entries take the first five in order.
            legendColors = new int[6];
            legendColors[0] = AppUtils.getIDColor("ANALYTICS_COLOR_RED", getActivity());
            legendColors[1] = AppUtils.getIDColor("ANALYTICS_COLOR_YELLOW", getActivity());
            legendColors[2] = AppUtils.getIDColor("ANALYTICS_COLOR_NAVY", getActivity());
            legendColors[3] = AppUtils.getIDColor("ANALYTICS_COLOR_CYAN", getActivity());
            legendColors[4] = AppUtils.getIDColor("ANALYTICS_COLOR_BLUE_GREEN", getActivity());
            legendColors[5] = AppUtils.getIDColor("ANALYTICS_COLOR_GRAY", getActivity());

            // Resolves the resource ids into color ints for the chart.
            chartColors = ColorTemplate.createColors(getResources(), legendColors);
        }

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(AppUtils.getID("swipe", getActivity()));
        swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling to refresh reloads the whole screen. The swipe spinner stops when the
                // reply is handled.
                WSManager.doGetMerchantCustomerRedeemInfo(MerchantCustomerRedeemFragment.this, userId);
            }
        });

        profilePic = (PorterShapeImageView) v.findViewById(AppUtils.getID("picTop", getActivity()));
        userNameView = (TextView) v.findViewById(AppUtils.getID("userName", getActivity()));
        fullNameView = (TextView) v.findViewById(AppUtils.getID("fullName", getActivity()));

        FrameLayout.LayoutParams paramsImage = (FrameLayout.LayoutParams) profilePic.getLayoutParams();
        // Sized from the app scale, like the other views here.
        paramsImage.width = (int) (168 * AppSettings.appScale);
        paramsImage.height = (int) (144 * AppSettings.appScale);

        {
            // USERNAME
            fullNameView.setTypeface(AppSettings.fontRegular);
            fullNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

            userNameView.setTypeface(AppSettings.fontSemiBold);
            userNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        }

        {
            TextView cardTitle = (TextView) v.findViewById(AppUtils.getID("txtCard", getActivity()));
            cardTitle.setTypeface(AppSettings.fontSemiBold);
            cardTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

            TextView cardSubtitle = (TextView) v.findViewById(AppUtils.getID("txtCardTag", getActivity()));
            cardSubtitle.setTypeface(AppSettings.fontRegular);
            cardSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * AppSettings.appScale);

            cardNameView = (TextView) v.findViewById(AppUtils.getID("txtCardName", getActivity()));
            datesView = (TextView) v.findViewById(AppUtils.getID("txtDates", getActivity()));
            
            FrameLayout.LayoutParams cardParams;
            ImageView starView;
            
            // Looks up views star1 to star10. Each star's tag is its 1-based number, which
            // starClickListener uses as the point total that tapping it would reach.
            for (int i = 1; i <= 10; ++i) {
                starView = (ImageView) v.findViewById(AppUtils.getID("star" + i, getActivity()));

                cardParams = (FrameLayout.LayoutParams) starView.getLayoutParams();
                cardParams.width = (int) (120 * AppSettings.appScale);
                cardParams.height = (int) (120 * AppSettings.appScale);

                starView.setTag(i);
                starView.setOnClickListener(starClickListener);

                starViews.add(starView);
            }

            cardNameView.setTypeface(AppSettings.fontRegular);
            cardNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

            datesView.setTypeface(AppSettings.fontSemiBold);
            datesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);
        }

        // Registering a click listener makes the root view clickable, so touches on empty areas
        // are consumed here instead of reaching whatever lies beneath.
        v.setOnClickListener(AppSettings.emptyClick);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the listener so later callbacks skip it through their null checks.
        mainListener = null;
    }

    @Override
    public void onActivityCreated(Bundle _savedInstanceState) {
        super.onActivityCreated(_savedInstanceState);

        // The first load of the screen. The reply's ServerEvent branch fills the views and hides
        // this loading indicator.
        showLoading();
        WSManager.doGetMerchantCustomerRedeemInfo(this, userId);
    }

    // METHODS

    @Override
    public boolean doScrollTop() {
        return false;
    }

    @Override
    public void onFollowUpdate(String _userId, int _count, int _changed) {

    }

    @Override
    public void onSmileUpdate(String _userId, int _count, int _changed) {

    }

    // UTILITIES

    private void populateLegend() {
        // Rebuilds everything from the current count fields. It is called after each info reply
        // and each successful redeem.
        pieEntries.clear();

        // SMILES
        pieEntries.add(new PieEntry(smileCount, String.format(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_SMILES", getActivity())), smileCount)));

        // COMMENTS
        pieEntries.add(new PieEntry(commentCount, String.format(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_COMMENTS", getActivity())), commentCount)));

        // POINTS AWARDED
        pieEntries.add(new PieEntry(pointCount, String.format(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_POINTS_AWARD", getActivity())), pointCount)));

        // CARDS REDEEMED
        pieEntries.add(new PieEntry(cardCount, String.format(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_CARDS_REDEEM", getActivity())), cardCount)));

        // SHARES
        pieEntries.add(new PieEntry(shareCount, String.format(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_SHARES", getActivity())), shareCount)));

        // Has a floor of 1 so the percentages below never divide by zero. When all counts are 0,
        // every row shows 0.0%. For example, 3 smiles and 1 comment give a total of 4, so the rows
        // show 75.0% and 25.0%.
        final float total = Math.max(smileCount + commentCount + pointCount + cardCount + shareCount, 1f);

        // LEGEND TABLE
        {
            // Removes the previous rows so repeated calls do not stack up duplicate tables.
            legendLayout.removeAllViews();

            // SMILES
            {
                // Each row's color index matches the slice order in pieEntries, so row and slice
                // colors line up.
                View _row = LayoutInflater.from(getActivity()).inflate(AppUtils.getIDLayout("lengend_row", getActivity()), null);
                _row.findViewById(AppUtils.getID("cell_color", getActivity())).setBackgroundColor(getResources().getColor(legendColors[0]));
                _row.setMinimumHeight((int) (100 * AppSettings.appScale));

                TextView txtName = (TextView) _row.findViewById(AppUtils.getID("cell_name", getActivity()));
                txtName.setTypeface(AppSettings.fontLight);
                txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
                txtName.setText(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_SMILES", getActivity())));

                TextView txtValue = (TextView) _row.findViewById(AppUtils.getID("cell_value", getActivity()));
                // Counts are floats, so "%.0f" prints them without decimals.
                txtValue.setText(String.format("%.0f", smileCount));
                txtValue.setTypeface(AppSettings.fontLight);
                txtValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

                TextView txtPercent = (TextView) _row.findViewById(AppUtils.getID("cell_percent", getActivity()));
                txtPercent.setText(String.format("%.1f%%", smileCount * 100 / total));
                txtPercent.setTypeface(AppSettings.fontLight);
                txtPercent.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

                legendLayout.addView(_row);
            }

            // COMMENTS
            {
                View _row = LayoutInflater.from(getActivity()).inflate(AppUtils.getIDLayout("lengend_row", getActivity()), null);
                _row.findViewById(AppUtils.getID("cell_color", getActivity())).setBackgroundColor(getResources().getColor(legendColors[1]));
                _row.setMinimumHeight((int) (100 * AppSettings.appScale));

                TextView txtName = (TextView) _row.findViewById(AppUtils.getID("cell_name", getActivity()));
                txtName.setTypeface(AppSettings.fontLight);
                txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
                txtName.setText(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_COMMENTS", getActivity())));

                TextView txtValue = (TextView) _row.findViewById(AppUtils.getID("cell_value", getActivity()));
                txtValue.setText(String.format("%.0f", commentCount));
                txtValue.setTypeface(AppSettings.fontLight);
                txtValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

                TextView txtPercent = (TextView) _row.findViewById(AppUtils.getID("cell_percent", getActivity()));
                txtPercent.setText(String.format("%.1f%%", commentCount * 100 / total));
                txtPercent.setTypeface(AppSettings.fontLight);
                txtPercent.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

                // Every row after the first hides its top dividers, so only the first row draws
                // them.
                _row.findViewById(AppUtils.getID("divTop1", getActivity())).setVisibility(View.GONE);
                _row.findViewById(AppUtils.getID("divTop2", getActivity())).setVisibility(View.GONE);
                _row.findViewById(AppUtils.getID("divTop3", getActivity())).setVisibility(View.GONE);

                legendLayout.addView(_row);
            }

            // POINTS AWARDED
            {
                View _row = LayoutInflater.from(getActivity()).inflate(AppUtils.getIDLayout("lengend_row", getActivity()), null);
                _row.findViewById(AppUtils.getID("cell_color", getActivity())).setBackgroundColor(getResources().getColor(legendColors[2]));
                _row.setMinimumHeight((int) (100 * AppSettings.appScale));

                TextView txtName = (TextView) _row.findViewById(AppUtils.getID("cell_name", getActivity()));
                txtName.setTypeface(AppSettings.fontLight);
                txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
                txtName.setText(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_POINTS_AWARD", getActivity())));

                TextView txtValue = (TextView) _row.findViewById(AppUtils.getID("cell_value", getActivity()));
                txtValue.setText(String.format("%.0f", pointCount));
                txtValue.setTypeface(AppSettings.fontLight);
                txtValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

                TextView txtPercent = (TextView) _row.findViewById(AppUtils.getID("cell_percent", getActivity()));
                txtPercent.setText(String.format("%.1f%%", pointCount * 100 / total));
                txtPercent.setTypeface(AppSettings.fontLight);
                txtPercent.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

                _row.findViewById(AppUtils.getID("divTop1", getActivity())).setVisibility(View.GONE);
                _row.findViewById(AppUtils.getID("divTop2", getActivity())).setVisibility(View.GONE);
                _row.findViewById(AppUtils.getID("divTop3", getActivity())).setVisibility(View.GONE);

                legendLayout.addView(_row);
            }

            // CARDS REDEEMED
            {
                View _row = LayoutInflater.from(getActivity()).inflate(AppUtils.getIDLayout("lengend_row", getActivity()), null);
                _row.findViewById(AppUtils.getID("cell_color", getActivity())).setBackgroundColor(getResources().getColor(legendColors[3]));
                _row.setMinimumHeight((int) (100 * AppSettings.appScale));

                TextView txtName = (TextView) _row.findViewById(AppUtils.getID("cell_name", getActivity()));
                txtName.setTypeface(AppSettings.fontLight);
                txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
                txtName.setText(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_CARDS_REDEEM", getActivity())));

                TextView txtValue = (TextView) _row.findViewById(AppUtils.getID("cell_value", getActivity()));
                txtValue.setText(String.format("%.0f", cardCount));
                txtValue.setTypeface(AppSettings.fontLight);
                txtValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

                TextView txtPercent = (TextView) _row.findViewById(AppUtils.getID("cell_percent", getActivity()));
                txtPercent.setText(String.format("%.1f%%", cardCount * 100 / total));
                txtPercent.setTypeface(AppSettings.fontLight);
                txtPercent.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

                _row.findViewById(AppUtils.getID("divTop1", getActivity())).setVisibility(View.GONE);
                _row.findViewById(AppUtils.getID("divTop2", getActivity())).setVisibility(View.GONE);
                _row.findViewById(AppUtils.getID("divTop3", getActivity())).setVisibility(View.GONE);

                legendLayout.addView(_row);
            }

            // SHARES
            {
                View _row = LayoutInflater.from(getActivity()).inflate(AppUtils.getIDLayout("lengend_row", getActivity()), null);
                _row.findViewById(AppUtils.getID("cell_color", getActivity())).setBackgroundColor(getResources().getColor(legendColors[4]));
                _row.setMinimumHeight((int) (100 * AppSettings.appScale));

                TextView txtName = (TextView) _row.findViewById(AppUtils.getID("cell_name", getActivity()));
                txtName.setTypeface(AppSettings.fontLight);
                txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
                txtName.setText(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_SHARES", getActivity())));

                TextView txtValue = (TextView) _row.findViewById(AppUtils.getID("cell_value", getActivity()));
                txtValue.setText(String.format("%.0f", shareCount));
                txtValue.setTypeface(AppSettings.fontLight);
                txtValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

                TextView txtPercent = (TextView) _row.findViewById(AppUtils.getID("cell_percent", getActivity()));
                txtPercent.setText(String.format("%.1f%%", shareCount * 100 / total));
                txtPercent.setTypeface(AppSettings.fontLight);
                txtPercent.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

                _row.findViewById(AppUtils.getID("divTop1", getActivity())).setVisibility(View.GONE);
                _row.findViewById(AppUtils.getID("divTop2", getActivity())).setVisibility(View.GONE);
                _row.findViewById(AppUtils.getID("divTop3", getActivity())).setVisibility(View.GONE);

                legendLayout.addView(_row);
            }
        }

        // Slices follow the order of pieEntries and take chartColors in that same order.
        PieDataSet dataSet = new PieDataSet(pieEntries, "");
        // Slice gaps are scaled by screen density.
        dataSet.setSliceSpace(1f * AppSettings.density);
        dataSet.setColors(chartColors);
        dataSet.setSelectionShift(10f);

        final PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(10 * AppSettings.appScale);
        data.setValueTextColor(Color.WHITE);
        data.setValueTypeface(AppSettings.fontLight);

        // Clears the old data before setting the new data, and the redraw is posted like the other
        // view changes.
        handler.post(new Runnable() {
            @Override
            public void run() {
                pieChart.clear();
                pieChart.setData(data);
                pieChart.invalidate();
                pieChart.requestLayout();
            }
        });
    }

    @Override
    public void onRequestRefresh() {
    }

    @Override
    public void onRequestReload() {
    }

    /**
     * Expects loadingView's background to be an AnimationDrawable, which it casts to start and
     * later stop the frame animation.
     */
    public void showLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) loadingView.getBackground();
                frameAnimation.start();

                loadingView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fills star i + 1 when card.points is at least i + 1, and disables filled stars so only
     * unfilled ones can be tapped. For example, with 4 points, stars 1 to 4 are selected and
     * disabled and stars 5 to 10 stay enabled. card is read when the runnable runs, not when it is
     * posted.
     */
    private void refreshStars() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ImageView starView;

                for (int i = 0; i < 10; ++i) {
                    starView = starViews.get(i);

                    if (card.points >= (i + 1)) {
                        starView.setSelected(true);
                        starView.setEnabled(false);
                    }
                    else {
                        starView.setSelected(false);
                        starView.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Also stops the pull-to-refresh spinner, so a refresh ends once any reply has been handled.
     */
    public void hideLoading() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable frameAnimation = (AnimationDrawable) loadingView.getBackground();
                frameAnimation.stop();

                loadingView.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * The tapped star's tag minus the current points gives the points to award. For example,
     * card.points 3 and star 7 give pendingPoints 4. Because filled stars are disabled, a tap
     * normally lands above card.points. The plural string picks its form from pendingPoints and is
     * filled with the username and the count. Alert id 1 sends the answer back to
     * MyAlertOnButtonClick.
     */
    private View.OnClickListener starClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View _v) {
            pendingPoints = (Integer) _v.getTag() - card.points;

            String text = String.format(getResources().getQuantityString(AppUtils.getIDPlural("STR_QUESTION_REDEEM_STARS", getActivity()), pendingPoints), userNameView.getText().toString(), pendingPoints);
            MyAlertsService.showAlertYesNo(getFragmentManager(), MerchantCustomerRedeemFragment.this, 1, text, AppUtils.getIDColor("RED", getActivity()));
        }
    };
}
