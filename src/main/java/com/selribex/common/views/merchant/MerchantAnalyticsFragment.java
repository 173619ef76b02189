/*
 * Fetches a merchant's activity totals from the server and shows them as a six-slice pie chart
 * beside a legend table built by hand. onCreateView inflates and sizes the layout, sets up the
 * chart and resolves the six colors. onActivityCreated then starts the loading animation and sends
 * the stats request, whose reply arrives in ServerEvent. On HTTP 200 with err.code 0, ServerEvent
 * posts a Runnable that refills pieEntries, rebuilds the legend rows and hands the data to the
 * chart. The index order of legendColors, sliceColors, pieEntries and the legend rows must stay
 * the same, since slice i and legend row i are meant to share a color.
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

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.services.MyAlertsService;

import java.util.ArrayList;
import java.util.List;

public class MerchantAnalyticsFragment  extends Fragment implements WSManager.WSServerListener, FragmentInterface {
    /**
     * Only newInstance assigns this, and onDetach clears it, so every click handler checks it for
     * null before navigating.
     */
    private MainInterface mainInterface;
    private FrameLayout contentLayout;
    private PieChart pieChart;
    /**
     * One list is reused for every response: it is cleared and then refilled with six entries in
     * the order smiles, followers, comments, points, cards, promotions.
     */
    private ArrayList<PieEntry> pieEntries = new ArrayList<>();
    /**
     * Resolved color ints built from legendColors, so slice i gets the same color as legend row i.
     */
    private List<Integer> sliceColors;
    /**
     * Holds color resource ids, not color ints; the legend rows resolve them with
     * getResources().getColor, and sliceColors holds the resolved form.
     */
    private int legendColors[];
    private LinearLayout legendLayout;
    /**
     * Its background must be an AnimationDrawable, because showLoading and hideLoading cast it
     * without checking.
     */
    private ImageView loadingImage;

    private SwipeRefreshLayout swipeRefresh;
    private ImageView notificationsButton;

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment. All UI updates in this class are posted through it, so they run on that thread in
     * the order they were posted.
     */
    private Handler handler = new Handler();

    /**
     * Use this factory instead of the constructor, because it is the only place mainInterface is
     * set.
     */
    public static MerchantAnalyticsFragment newInstance(MainInterface mainInterface) {
        MerchantAnalyticsFragment f = new MerchantAnalyticsFragment();
        f.mainInterface = mainInterface;
        return f;
    }

    /**
     * This screen reports false here and does no scrolling of its own.
     */
    @Override
    public boolean doScrollTop() {
        return false;
    }

    /**
     * Runs after onCreateView, so loadingImage and the chart already exist when the posted
     * showLoading task runs. The reply comes back through ServerEvent, which hides the animation
     * again.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        showLoading();
        WSManager.doGetMerchantStats(this);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v;
        // Layout, view and resource ids are looked up by name through AppUtils instead of
        // generated R constants.
        v = inflater.inflate(AppUtils.getIDLayout("fragment_merchant_analytics", getActivity()), container, false);

        LinearLayout.LayoutParams params;

        // The top bar takes its height from AppSettings and is pushed below the status bar by a
        // top margin of statusBarHeight.
        params = (LinearLayout.LayoutParams)v.findViewById(AppUtils.getID("topBar", getActivity())).getLayoutParams();
        params.height = AppSettings.topBarHeight;
        params.topMargin = AppSettings.statusBarHeight;
        TextView textView = v.findViewById(AppUtils.getID("txtTitle", getActivity()));
        textView.setTypeface(AppSettings.fontLight);
        // Text size is in raw pixels, scaled from a base of 45 by appScale; the legend rows use
        // the same sizing.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

        contentLayout = v.findViewById(AppUtils.getID("content", getActivity()));

        legendLayout = v.findViewById(AppUtils.getID("legend", getActivity()));
        ImageView button = v.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        // The add-brand button is half the top bar's height, and its width keeps a 369:360 ratio.
        // For example, a topBarHeight of 120 gives a height of 60 and a width of 60*369/360 =
        // 22140/360 = 61. Multiplying before the integer division keeps more precision.
        params = (LinearLayout.LayoutParams)button.getLayoutParams();
        params.height = (int) (Float.valueOf(AppSettings.topBarHeight) * 0.5f);
        params.width = params.height * 369 / 360;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null) {
                    mainInterface.goCreateBrand(null);
                }
            }
        });
        button = v.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        // Same sizing as above, but with a 544:360 ratio. A height of 60 gives a width of
        // 32640/360, which truncates to 90.
        params = (LinearLayout.LayoutParams)button.getLayoutParams();
        params.height = (int) (Float.valueOf(AppSettings.topBarHeight) * 0.5f);
        params.width = params.height * 544 / 360;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null) {
                    mainInterface.goCreateTagLine();
                }
            }
        });

        notificationsButton = v.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) {
                    mainInterface.goNotifications();
                }
            }
        });
        // The notifications button is square, with each side half the top bar's height.
        params = (LinearLayout.LayoutParams)notificationsButton.getLayoutParams();
        params.width = (int)(Float.valueOf(AppSettings.topBarHeight) * 0.5f);
        params.height = (int)(Float.valueOf(AppSettings.topBarHeight) * 0.5f);

        loadingImage = (ImageView) v.findViewById(AppUtils.getID("loading", getActivity()));

        pieChart = (PieChart) v.findViewById(AppUtils.getID("chart", getActivity()));

        // With percent values on, the chart draws each slice as its share of the total, and
        // PercentFormatter (set in ServerEvent) adds the percent sign. Entry labels and the
        // built-in legend are off because the legend rows below carry the names.
        pieChart.setDrawEntryLabels(false);
        pieChart.setUsePercentValues(true);
        pieChart.setDrawCenterText(false);
        pieChart.getDescription().setEnabled(false);
        pieChart.setHoleRadius(50f * AppSettings.appScale);
        pieChart.setTransparentCircleColor(Color.TRANSPARENT);
        // Extra offsets add scaled padding on the left, right and bottom of the chart, but none at
        // the top.
        int padding = (int) (8 * AppSettings.appScale);
        params = (LinearLayout.LayoutParams)pieChart.getLayoutParams();
        // The chart takes half of the content height.
        params.height = (int)(AppSettings.contentHeight * 0.5f);
        pieChart.setExtraOffsets(padding, 0, padding, padding);
        Legend legend = pieChart.getLegend();
        legend.setEnabled(false);

        // This order fixes which color goes with which statistic: index 0 is smiles through index
        // 5 is promotions. It must match the order of entries and rows in ServerEvent.
        legendColors = new int[6];
        legendColors[0] = AppUtils.getIDColor("ANALYTICS_COLOR_RED", getActivity());
        legendColors[1] = AppUtils.getIDColor("ANALYTICS_COLOR_YELLOW", getActivity());
        legendColors[2] = AppUtils.getIDColor("ANALYTICS_COLOR_NAVY", getActivity());
        legendColors[3] = AppUtils.getIDColor("ANALYTICS_COLOR_CYAN", getActivity());
        legendColors[4] = AppUtils.getIDColor("ANALYTICS_COLOR_BLUE_GREEN", getActivity());
        legendColors[5] = AppUtils.getIDColor("ANALYTICS_COLOR_GRAY", getActivity());

        // Turns the resource ids into resolved color ints for the data set.
        sliceColors = ColorTemplate.createColors(getResources(), legendColors);

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(AppUtils.getID("swipe", getActivity()));
        swipeRefresh.setColorSchemeColors(getResources().getColor(AppUtils.getIDColor("RED", getActivity())));
        // A pull-to-refresh sends the same request without showing the loading image. The spinner
        // is stopped again in ServerEvent and hideLoading.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                WSManager.doGetMerchantStats(MerchantAnalyticsFragment.this);
            }
        });

        // Setting a listener makes the root view clickable, so taps on empty areas are consumed
        // here and don't reach views underneath.
        v.setOnClickListener(AppSettings.emptyClick);

        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference here makes the null checks in the click handlers skip navigation
        // once the fragment is detached.
        mainInterface = null;
    }

    @Override
    public void onFollowUpdate(String userName, int tot_followers, int tot_follows) {
    }

    /**
     * Restores the content height after the keyboard closes: contentHeight minus the status bar
     * and navigation heights.
     */
    @Override
    public void onKeyboardHide() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        params.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        contentLayout.requestLayout();
    }

    @Override
    public void onKeyboardShow(int size) {
        // Shrinks the content by the keyboard size. For example, a contentHeight of 1800 and a
        // keyboard of 700 leave 1100 pixels.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        params.height = AppSettings.contentHeight - size;
        contentLayout.requestLayout();
    }

    /**
     * No-op on this screen, as are the reload, follow, smile and image update callbacks below.
     */
    @Override
    public void onRequestRefresh() {
    }

    @Override
    public void onRequestReload() {

    }


    @Override
    public void onSmileUpdate(String userName, int tot_smiles, int tot_smilers) {
    }

    @Override
    public void onUpdateUserImage(String userName, boolean isCover, boolean circleCrop, String filePath) {

    }


    @Override
    public void ServerEvent(WSTask.QueueEntry data) {

        // Replies can arrive after the fragment has left its activity. This guard stops them from
        // touching resources, views or the fragment manager at that point.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
            return;
        }

        // Any non-200 code shows an alert and goes no further. 408 gets the no-internet message,
        // and every other code gets the generic network error.
        if (data.getResponseCode() != 200) {
            if (data.getResponseCode() == 408) {
                MyAlertsService.showAlertOk(getFragmentManager(),
                        null,
                        0,
                        getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));
            } else {
                MyAlertsService.showAlertOk(getFragmentManager(),
                        null,
                        0,
                        getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));
            }

            // Stops the loading image and any refresh spinner after a failed request.
            hideLoading();

            return;
        }

        // Only the merchant-stats reply is handled here. Replies for other methods skip to the
        // hideLoading call at the end.
        if (data.getMethod() == WSManager.WS_GET_MERCHANT_STATS) {
            // Parsing happens on the thread that delivers the event. The parsed object is final so
            // the posted Runnable can capture it.
            final JsonObject json = new JsonParser().parse(data.getResponse()).getAsJsonObject();
            JsonObject error = json.getAsJsonObject("err");
            int code = error.getAsJsonPrimitive("code").getAsInt();

            // A nonzero err.code draws nothing and leaves the previous chart and legend as they
            // were; only the loading indicator is hidden.
            if (code == 0) {

                // The rebuild is posted so that all view changes run on the Handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // Both the chart and the entry list are cleared first, so a refresh
                        // replaces the old slices instead of adding to them.
                        pieChart.clear();
                        pieEntries.clear();

                        JsonObject data = json.get("data").getAsJsonObject();
                        // Counts arrive as JSON longs and are kept as floats, because PieEntry
                        // values and the percentage math below use float.
                        float tot_smiles = data.get("tot_smiles").getAsLong();
                        float tot_followers = data.get("tot_followers").getAsLong();
                        // Post comments and share comments are added together into one comments
                        // slice.
                        float tot_comments = data.get("tot_posts_comments").getAsLong() + data.get("tot_shares_comments").getAsLong();
                        float tot_points = data.get("tot_points").getAsLong();
                        float tot_cards = data.get("tot_cards").getAsLong();
                        float tot_promotions = data.get("tot_promotions").getAsLong();
                        // The sum of the six counts is the divisor for every legend percentage.
                        // For example, counts of 30, 10, 20, 25, 10 and 5 give a total of 100, so
                        // smiles show as "30.0%". When every count is zero, the divisor is set to
                        // 1 so each percentage is shown as "0.0%".
                        float total = tot_smiles + tot_followers + tot_comments + tot_points + tot_cards + tot_promotions;
                        if (total == 0) total = 1;

                        // The label is a resource format string filled in with the count. Entry
                        // labels are not drawn on the chart, because of setDrawEntryLabels(false)
                        // in onCreateView.
                        pieEntries.add(new PieEntry(tot_smiles, String.format(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_SMILES", getActivity())), tot_smiles)));
                        pieEntries.add(new PieEntry(tot_followers, String.format(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_CUSTOMERS", getActivity())), tot_followers)));
                        pieEntries.add(new PieEntry(tot_comments, String.format(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_COMMENTS", getActivity())), tot_comments)));
                        pieEntries.add(new PieEntry(tot_points, String.format(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_POINTS", getActivity())), tot_points)));
                        pieEntries.add(new PieEntry(tot_cards, String.format(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_CARDS", getActivity())), tot_cards)));
                        pieEntries.add(new PieEntry(tot_promotions, String.format(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_PROMOTIONS", getActivity())), tot_promotions)));

                        // Slice gaps are scaled by screen density, and a tapped slice is pushed
                        // out by 10.
                        PieDataSet dataSet = new PieDataSet(pieEntries, "");
                        dataSet.setSliceSpace(1f * AppSettings.density);
                        dataSet.setColors(sliceColors);
                        dataSet.setSelectionShift(10f);

                        PieData pieData = new PieData(dataSet);
                        // The chart's own percentages come from its internal total, not from the
                        // total computed above. The formatter only adds the percent sign to those
                        // values.
                        pieData.setValueFormatter(new PercentFormatter());
                        pieData.setValueTextSize(16f * AppSettings.appScale);
                        pieData.setValueTextColor(Color.WHITE);
                        pieData.setValueTypeface(AppSettings.fontLight);

                        LayoutInflater inflater;
                        View view;

                        // Smile

                        legendLayout.removeAllViews();

                        inflater = LayoutInflater.from(getActivity());
                        // Each row is inflated from the same layout without a parent. Its color
                        // swatch takes legendColors[0] through [5] in turn, matching the slice
                        // order.
                        view = inflater.inflate(AppUtils.getIDLayout("lengend_row", getActivity()), null);
                        view.findViewById(AppUtils.getID("cell_color", getActivity())).setBackgroundColor(getResources().getColor(legendColors[0]));
                        view.setMinimumHeight((int) (100f * AppSettings.appScale));

                        TextView textView;
                        textView = (TextView)view.findViewById(AppUtils.getID("cell_name", getActivity()));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);
                        textView.setText(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_SMILES", getActivity())));

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_value", getActivity()));
                        // "%.0f" shows the count with no decimals, for example 12.0 as "12".
                        // String.format uses the default locale.
                        textView.setText(String.format("%.0f", tot_smiles));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_percent", getActivity()));
                        // The percentage uses the guarded total, so zero totals show "0.0%" and
                        // never divide by zero. For example, 30 of 100 gives "30.0%".
                        textView.setText(String.format("%.1f%%", (tot_smiles * 100f / total)));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

                        legendLayout.addView(view);

                        // Followers

                        inflater = LayoutInflater.from(getActivity());
                        view = inflater.inflate(AppUtils.getIDLayout("lengend_row", getActivity()), null);
                        view.findViewById(AppUtils.getID("cell_color", getActivity())).setBackgroundColor(getResources().getColor(legendColors[1]));
                        view.setMinimumHeight((int) (100f * AppSettings.appScale));

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_name", getActivity()));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);
                        textView.setText(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_CUSTOMERS", getActivity())));

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_value", getActivity()));
                        textView.setText(String.format("%.0f", tot_followers));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_percent", getActivity()));
                        textView.setText(String.format("%.1f%%", (tot_followers * 100f / total)));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

                        // Only the first row keeps its top dividers; every later row hides divTop1
                        // to divTop3.
                        view.findViewById(AppUtils.getID("divTop1", getActivity())).setVisibility(View.GONE);
                        view.findViewById(AppUtils.getID("divTop2", getActivity())).setVisibility(View.GONE);
                        view.findViewById(AppUtils.getID("divTop3", getActivity())).setVisibility(View.GONE);

                        legendLayout.addView(view);

                        // Comments

                        inflater = LayoutInflater.from(getActivity());
                        view = inflater.inflate(AppUtils.getIDLayout("lengend_row", getActivity()), null);
                        view.findViewById(AppUtils.getID("cell_color", getActivity())).setBackgroundColor(getResources().getColor(legendColors[2]));
                        view.setMinimumHeight((int) (100f * AppSettings.appScale));

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_name", getActivity()));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);
                        textView.setText(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_COMMENTS", getActivity())));

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_value", getActivity()));
                        textView.setText(String.format("%.0f", tot_comments));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_percent", getActivity()));
                        textView.setText(String.format("%.1f%%", (tot_comments * 100f / total)));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

                        view.findViewById(AppUtils.getID("divTop1", getActivity())).setVisibility(View.GONE);
                        view.findViewById(AppUtils.getID("divTop2", getActivity())).setVisibility(View.GONE);
                        view.findViewById(AppUtils.getID("divTop3", getActivity())).setVisibility(View.GONE);

                        legendLayout.addView(view);

                        // Points

                        inflater = LayoutInflater.from(getActivity());
                        view = inflater.inflate(AppUtils.getIDLayout("lengend_row", getActivity()), null);
                        view.findViewById(AppUtils.getID("cell_color", getActivity())).setBackgroundColor(getResources().getColor(legendColors[3]));
                        view.setMinimumHeight((int) (100f * AppSettings.appScale));

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_name", getActivity()));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);
                        textView.setText(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_POINTS", getActivity())));

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_value", getActivity()));
                        textView.setText(String.format("%.0f", tot_points));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_percent", getActivity()));
                        textView.setText(String.format("%.1f%%", (tot_points * 100f / total)));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

                        view.findViewById(AppUtils.getID("divTop1", getActivity())).setVisibility(View.GONE);
                        view.findViewById(AppUtils.getID("divTop2", getActivity())).setVisibility(View.GONE);
                        view.findViewById(AppUtils.getID("divTop3", getActivity())).setVisibility(View.GONE);

                        legendLayout.addView(view);

                        // Cards

                        inflater = LayoutInflater.from(getActivity());
                        view = inflater.inflate(AppUtils.getIDLayout("lengend_row", getActivity()), null);
                        view.findViewById(AppUtils.getID("cell_color", getActivity())).setBackgroundColor(getResources().getColor(legendColors[4]));
                        view.setMinimumHeight((int) (100f * AppSettings.appScale));

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_name", getActivity()));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);
                        textView.setText(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_CARDS", getActivity())));

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_value", getActivity()));
                        textView.setText(String.format("%.0f", tot_cards));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_percent", getActivity()));
                        textView.setText(String.format("%.1f%%", (tot_cards * 100f / total)));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

                        view.findViewById(AppUtils.getID("divTop1", getActivity())).setVisibility(View.GONE);
                        view.findViewById(AppUtils.getID("divTop2", getActivity())).setVisibility(View.GONE);
                        view.findViewById(AppUtils.getID("divTop3", getActivity())).setVisibility(View.GONE);

                        legendLayout.addView(view);

                        // Promotions

                        inflater = LayoutInflater.from(getActivity());
                        view = inflater.inflate(AppUtils.getIDLayout("lengend_row", getActivity()), null);
                        view.findViewById(AppUtils.getID("cell_color", getActivity())).setBackgroundColor(getResources().getColor(legendColors[5]));
                        // The last row uses a minimum height of 84 scaled pixels instead of 100.
                        view.setMinimumHeight((int) (84f * AppSettings.appScale));

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_name", getActivity()));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);
                        textView.setText(getResources().getString(AppUtils.getIDString("STR_ANALYTICS_PROMOTIONS", getActivity())));

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_value", getActivity()));
                        textView.setText(String.format("%.0f", tot_promotions));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

                        textView = (TextView)view.findViewById(AppUtils.getID("cell_percent", getActivity()));
                        textView.setText(String.format("%.1f%%", (tot_promotions * 100f / total)));
                        textView.setTypeface(AppSettings.fontLight);
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

                        view.findViewById(AppUtils.getID("divTop1", getActivity())).setVisibility(View.GONE);
                        view.findViewById(AppUtils.getID("divTop2", getActivity())).setVisibility(View.GONE);
                        view.findViewById(AppUtils.getID("divTop3", getActivity())).setVisibility(View.GONE);

                        legendLayout.addView(view);

                        // The pull-to-refresh spinner is stopped here after the legend has been
                        // rebuilt, and again by hideLoading for every response.
                        swipeRefresh.setRefreshing(false);

                        // The chart gets its data only after the legend is built; invalidate then
                        // forces it to redraw.
                        pieChart.setData(pieData);
                        pieChart.invalidate();
                    }
                });
            }
        }

        // This runs for every 200 reply, whatever the method or error code. Because it is posted
        // after the chart Runnable on the same Handler, it runs after the chart has been rebuilt.
        hideLoading();
    }

    /**
     * Stops the frame animation, hides the loading image and ends any pull-to-refresh spinner. It
     * is posted, so it can be called from any thread that owns no views.
     */
    public void hideLoading() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
                loadingAnimation.stop();

                loadingImage.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
        });
    }

    /**
     * Starts the frame animation and shows the loading image; it leaves the refresh spinner alone.
     * It is posted through the same Handler as hideLoading, so the two run in the order they are
     * called.
     */
    public void showLoading() {

        handler.post(new Runnable() {
            @Override
            public void run() {
                AnimationDrawable loadingAnimation = (AnimationDrawable) loadingImage.getBackground();
                loadingAnimation.start();

                loadingImage.setVisibility(View.VISIBLE);
            }
        });
    }
}
