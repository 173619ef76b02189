/*
 * Shows a searchable, paged list of brands and reports the one the user taps through
 * BrandsInterface. onCreateView builds the screen and requests page 1 through
 * WSManager.doGetBrands, and replies come back through ServerEvent. Scrolling to the bottom
 * (onBottomReached) and typing in the search box both request pages again. The shared state is the
 * brands list, the hasMore and isLoadingMore flags and one PagingInfo object. While isLoadingMore
 * is true, the adapter adds a trailing loading cell. Every list and view change is posted through
 * handler rather than made directly in the callbacks.
 */
package com.selribex.common.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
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

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Brand;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;

public class BrandsFragment extends Fragment implements WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener, CreateBrandFragment.CreateBrandsInterface, FragmentInterface {
    private ImageView magnifierButton, deleteButton;
    private FrameLayout searchBar;
    private EditText searchBox;
    /**
     * Built with no Looper argument, so it runs its posts on the Looper of the thread that
     * constructs the fragment. All list updates, loading-indicator changes and search animations
     * go through it.
     */
    private Handler handler = new Handler();
    /**
     * Bound to the main Looper explicitly. Used only to debounce searchRunnable from the text
     * watcher.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced outright when a fresh page 1 arrives, and appended to when a next page arrives. The
     * adapter and the row click handler always read this field, so they see whichever list is
     * current.
     */
    private ArrayList<Brand> brands = new ArrayList<>();
    private MyRecyclerView recyclerView;
    private RecycleAdapter adapter;
    /**
     * hasMore comes from the server's has_more flag. isLoadingMore is true from the moment a next
     * page is requested until it arrives or fails, and it blocks both new page requests and search
     * resets.
     */
    private boolean hasMore = false, isLoadingMore = false;
    /**
     * Created in onCreateView and mutated in place afterwards: page is incremented, decremented or
     * reset, and query and timestamp are rewritten on each search.
     */
    private WSManager.PagingInfo pagingInfo;
    private ImageView loadingImage;
    private MainInterface mainInterface;
    private BrandsInterface brandsListener;
    private TextView titleText;
    private LinearLayout emptyPanel;
    /**
     * The single Brand instance handed to the listener on every tap. Its fields are overwritten in
     * place, so a Brand passed to newInstance is itself modified by the selection.
     */
    private Brand selectedBrand;

    public static BrandsFragment newInstance(MainInterface main, BrandsInterface listener, Brand brand) {
        BrandsFragment fragment = new BrandsFragment();
        fragment.brandsListener = listener;
        fragment.mainInterface = main;
        // A null brand is replaced by an empty Brand so the row click handler always has an object
        // to copy fields into.
        if (brand == null) {
            fragment.selectedBrand = new Brand();
        } else {
            fragment.selectedBrand = brand;
        }
        return fragment;
    }

    /**
     * Runs 500 ms after the last keystroke and restarts the list from page 1 with the current text
     * as the query. It is skipped entirely while a next page is loading, so a search typed during
     * that load is dropped unless the user types again.
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isLoadingMore) {
                // reset paging
                pagingInfo.page = 1;
                pagingInfo.timestamp = System.currentTimeMillis();
                pagingInfo.query = searchBox.getText().toString();
                handler.post(showLoadingRunnable);
                WSManager.doGetBrands(BrandsFragment.this, pagingInfo);
            }
        }
    };

    private View.OnClickListener openSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handler.post(expandSearchRunnable);
        }
    };

    private View.OnClickListener closeSearchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            handler.post(collapseSearchRunnable);
        }
    };

    /**
     * Shrinks the search bar from its full width (screen width minus 40 dp) back to 0.8 of the top
     * bar height over 300 ms. For example, with a 1080 px screen, density 3 and a 100 px top bar,
     * it goes from 960 px to 80 px. The title fades in while the delete button fades out.
     */
    private Runnable collapseSearchRunnable = new Runnable() {
        @Override
        public void run() {
            // The box is hidden before the bar starts shrinking, so its text does not squeeze into
            // the narrowing bar.
            searchBox.setVisibility(View.GONE);
            AppUtils.playValueAnimator(searchBar, (int) (AppSettings.screenWidth - 40 * AppSettings.density), (int) (AppSettings.topBarHeight * 0.8), 300, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The delete button is removed only after the animation ends, so its fade-out
                    // stays visible. Only then does the magnifier get a listener that re-opens the
                    // search bar.
                    magnifierButton.setOnClickListener(openSearchListener);
                    deleteButton.setVisibility(View.GONE);
                }
            });

            AppUtils.playAnimatorFloat(titleText, "alpha", 0, 1, 300, null, null);
            AppUtils.playAnimatorFloat(deleteButton, "alpha", 1, 0, 300, null, null);
        }
    };

    /**
     * The reverse of collapseSearchRunnable: it grows the bar from 0.8 of the top bar height to
     * the full width over 300 ms while the title fades out.
     */
    private Runnable expandSearchRunnable = new Runnable() {
        @Override
        public void run() {
            AppUtils.playValueAnimator(searchBar, (int) (AppSettings.topBarHeight * 0.8), (int) (AppSettings.screenWidth - 40 * AppSettings.density), 300, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // The edit box appears only once the bar is at full width. The magnifier's
                    // listener is then removed, so tapping it again while the bar is open does
                    // nothing.
                    searchBox.setVisibility(View.VISIBLE);
                    magnifierButton.setOnClickListener(null);
                }
            });
            // Made visible before the fade-in starts, because a GONE view would not show the alpha
            // animation.
            deleteButton.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(titleText, "alpha", 1, 0, 300, null, null);
            AppUtils.playAnimatorFloat(deleteButton, "alpha", 0, 1, 300, null, null);
        }
    };

    private Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            ((AnimationDrawable)loadingImage.getBackground()).start();
            loadingImage.setVisibility(View.VISIBLE);
        }
    };

    private Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            ((AnimationDrawable)loadingImage.getBackground()).stop();
            loadingImage.setVisibility(View.GONE);
        }
    };

    private Runnable cancelLoadMoreRunnable = new Runnable() {
        @Override
        public void run() {
            // A failed next-page load ends the pending state and steps the page back for a retry.
            if (isLoadingMore) {
                isLoadingMore = false;
                // For example, if page 3 fails, page drops back to 2, and the next onBottomReached
                // increments it to 3 again and re-requests it.
                pagingInfo.page--;
                // isLoadingMore is now false, so this refresh drops the trailing loading cell from
                // the adapter count.
                adapter.notifyDataSetChanged();
            }
        }
    };



    /**
     * Handles every WSManager reply for this fragment. A non-200 status cancels any pending next
     * page and shows a timeout or a general network alert. A 200 reply for WS_GET_BRANDS is
     * parsed, and when its err.code is 0 the list is replaced or extended. The loading indicator
     * is hidden at the end in every case, including replies to other methods.
     */
    @Override
    public void ServerEvent(final WSTask.QueueEntry entry) {
        // Replies can arrive after the fragment has left its activity. getResources and
        // getActivity below need it attached, so those replies are ignored, and the loading
        // indicator is then left as it is.
        if (!isAdded()) {
            return;
        }

        if (entry.getResponseCode() != 200) {
            handler.post(cancelLoadMoreRunnable);
            if (entry.getResponseCode() == 408) {
                // show an error due to timeout error
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            } else {
                // show an unknown error happens
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
        } else {
            if (entry.getMethod() == WSManager.WS_GET_BRANDS) {
                // The JSON is parsed on the calling thread. Only the list swap and the view
                // updates are posted, so the parsed list goes across as a final local.
                JsonElement jrp = new JsonParser().parse(entry.getResponse());
                JsonObject obj = jrp.getAsJsonObject();
                // check if there is an error
                int code = obj.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

                if (code == 0) {
                    JsonObject objData = obj.get("data").getAsJsonObject();
                    // hasMore is written here on the calling thread, while onBottomReached reads
                    // it when the list scrolls.
                    hasMore = objData.getAsJsonPrimitive("has_more").getAsInt() == 1;
                    final ArrayList<Brand> parsedBrands = new ArrayList<>();
                    SupportHelpers.parseBrandsJson(parsedBrands, objData.getAsJsonArray("brands"));

                    // posting the retrieved brands to main thread
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // An active next-page load appends the page and ends the pending
                            // state. Otherwise the reply is a first page or a search reset, and it
                            // replaces the whole list.
                            if (isLoadingMore) {
                                brands.addAll(parsedBrands);
                                isLoadingMore = false;
                            } else {
                                brands = parsedBrands;
                            }

                            // The empty panel reflects the list after the swap, so a search with
                            // no matches shows it and a later non-empty result hides it.
                            if (brands.size() == 0) {
                                emptyPanel.setVisibility(View.VISIBLE);
                            } else {
                                emptyPanel.setVisibility(View.GONE);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    // an error occurred
                    handler.post(cancelLoadMoreRunnable);
                    // A nonzero err.code is handed to SupportHelpers to show the matching message,
                    // after any pending next page has been rolled back.
                    SupportHelpers.showErrorMessage(code, getActivity(), getFragmentManager());
                }
            }
        }
        handler.post(hideLoadingRunnable);
    }

    /**
     * Fired by MyRecyclerView at the list end. A request is sent only when the server reported
     * more pages and none is already pending, so repeated bottom events during a load are ignored.
     */
    @Override
    public void onBottomReached(RecyclerView recycle) {
        if (hasMore && !isLoadingMore) {
            // Setting the flag before the request makes getItemCount add the loading cell. The
            // posted refresh below then shows that cell at the end of the list.
            isLoadingMore = true;
            // incrementing the paging number
            pagingInfo.page++;
            WSManager.doGetBrands(this, pagingInfo);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Called back after CreateBrandFragment finishes. A successful creation puts the new brand at
     * the top of the current list. A failed one changes nothing.
     */
    @Override
    public void onBrandCreated(boolean done, Brand brand) {
        if (done) {
            brands.add(0, brand);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Sizes every view from AppSettings scale factors, wires the search bar, list and create
     * button, then shows the loading indicator and requests page 1.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View all = inflater.inflate(AppUtils.getIDLayout("fragment_brands", getActivity()), container, false);

        LinearLayout.LayoutParams paramPanel = (LinearLayout.LayoutParams) (all.findViewById(AppUtils.getID("topBar", getActivity()))).getLayoutParams();
        paramPanel.height = AppSettings.topBarHeight;
        paramPanel.topMargin = AppSettings.statusBarHeight;

        titleText = (TextView) all.findViewById(AppUtils.getID("txtTitle", getActivity()));
        titleText.setTypeface(AppSettings.fontLight);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        emptyPanel = (LinearLayout) all.findViewById(AppUtils.getID("panelEmpty", getActivity()));
        View emptyImage = all.findViewById(AppUtils.getID("emptyImage", getActivity()));
        LinearLayout.LayoutParams paramEmptyImage = (LinearLayout.LayoutParams) emptyImage.getLayoutParams();
        paramEmptyImage.width = (int) (152 * AppSettings.appScale);
        paramEmptyImage.height = (int) (343 * AppSettings.appScale);

        TextView emptyText = (TextView) all.findViewById(AppUtils.getID("emptyText", getActivity()));
        emptyText.setTypeface(AppSettings.fontSemiBold);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        TextView labelBrand = (TextView) all.findViewById(AppUtils.getID("labelBrand", getActivity()));
        labelBrand.setTypeface(AppSettings.fontSemiBold);
        labelBrand.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);

        ImageView plusImage = (ImageView) all.findViewById(AppUtils.getID("iconPlus", getActivity()));
        LinearLayout.LayoutParams paramPlusImage = (LinearLayout.LayoutParams) plusImage.getLayoutParams();
        paramPlusImage.width = (int) (52 * AppSettings.appScale);
        paramPlusImage.height = (int) (52 * AppSettings.appScale);

        ImageView imgTriangle = (ImageView) all.findViewById(AppUtils.getID("imgTriangle", getActivity()));
        FrameLayout.LayoutParams paramImgTriangle = (FrameLayout.LayoutParams) imgTriangle.getLayoutParams();
        paramImgTriangle.width = (int) (268 * AppSettings.appScale);
        paramImgTriangle.height = (int) (234 * AppSettings.appScale);

        LinearLayout.LayoutParams paramContent = (LinearLayout.LayoutParams) (all.findViewById(AppUtils.getID("content", getActivity()))).getLayoutParams();
        // The content area fills what remains below the status bar and the top bar. For example,
        // 1920 − 60 − 150 gives 1770 px.
        paramContent.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        magnifierButton = (ImageView) all.findViewById(AppUtils.getID("btMagnifier", getActivity()));
        FrameLayout.LayoutParams paramMagnifier = (FrameLayout.LayoutParams) magnifierButton.getLayoutParams();
        paramMagnifier.width = (int) (AppSettings.topBarHeight * 0.6);
        paramMagnifier.height = (int) (AppSettings.topBarHeight * 0.6);

        deleteButton = (ImageView) all.findViewById(AppUtils.getID("btDelete", getActivity()));
        FrameLayout.LayoutParams paramDelete = (FrameLayout.LayoutParams) deleteButton.getLayoutParams();
        paramDelete.width = (int) (AppSettings.topBarHeight * 0.5);
        paramDelete.height = (int) (AppSettings.topBarHeight * 0.5);
        // The delete button closes the search bar rather than clearing the text.
        deleteButton.setOnClickListener(closeSearchListener);

        all.findViewById(AppUtils.getID("btCreateBrand", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The create screen is opened with this fragment as its callback, so a created
                // brand comes back through onBrandCreated.
                if (mainInterface != null)
                    mainInterface.goCreateBrand(BrandsFragment.this);
            }
        });

        // recycler view
        recyclerView = (MyRecyclerView) all.findViewById(AppUtils.getID("recyclerView", getActivity()));
        FrameLayout.LayoutParams paramRecycler = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        paramRecycler.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;
        adapter = new RecycleAdapter(getActivity());

        Drawable divider = ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null);
        MyDividerItemDecoration decor = new MyDividerItemDecoration(divider);
        recyclerView.addItemDecoration(decor);

        recyclerView.setAdapter(adapter);
        recyclerView.setOnBottomReachedListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        searchBar = (FrameLayout) all.findViewById(AppUtils.getID("barSearch", getActivity()));
        FrameLayout.LayoutParams paramSearchBar = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
        paramSearchBar.height = (int) (AppSettings.topBarHeight * 0.9);
        paramSearchBar.width = (int) (AppSettings.screenWidth - 40 * AppSettings.density);
        searchBox = (EditText) all.findViewById(AppUtils.getID("searchBox", getActivity()));
        searchBox.setTypeface(AppSettings.fontLight);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending search and schedules a new one 500 ms later, so
                // only a pause in typing sends a request.
                mainHandler.removeCallbacks(searchRunnable);
                mainHandler.postDelayed(searchRunnable, 500);
            }
        });

        FrameLayout.LayoutParams paramSearchBox = (FrameLayout.LayoutParams) searchBox.getLayoutParams();
        // The box width leaves room for the magnifier (0.6 of the top bar height) plus 45 dp of
        // margins inside the search bar.
        paramSearchBox.width = (int) (AppSettings.screenWidth - 45 * AppSettings.density - AppSettings.topBarHeight * 0.6);
        // The edit box's underline is made invisible. From API 21 its background tint is set to
        // color 0. Before that, a color filter is set and then cleared on the background.
        if (Build.VERSION.SDK_INT >= 21) {
            searchBox.setBackgroundTintList(ColorStateList.valueOf(0));
        } else {
            searchBox.getBackground().setColorFilter(0, PorterDuff.Mode.SRC_IN);
            searchBox.getBackground().clearColorFilter();
        }

        loadingImage = (ImageView) all.findViewById(AppUtils.getID("loading", getActivity()));
        handler.post(showLoadingRunnable);
        // The search runnable later rewrites page, timestamp and query on this same object, so
        // every request shares one paging state.
        pagingInfo = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
        WSManager.doGetBrands(this, pagingInfo);

        all.setOnClickListener(AppSettings.emptyClick);
        return all;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Row taps check this listener for null, so taps after detach no longer report a
        // selection.
        brandsListener = null;
    }

    /**
     * Adapter over the enclosing brands list. It adds one extra loading row while isLoadingMore is
     * true, and it reads the outer fields directly on every call.
     */
    private class RecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;

        RecycleAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // view type 0 is the loading cell, 1 a brand cell
            if (viewType == 0) {
                // The loading row is its own holder type, and its animation is started on bind.
                return new SupportHelpers.LoadingViewHolder(inflater.inflate(AppUtils.getIDLayout("loading_cell", context), parent, false),context);
            } else {
                View item = inflater.inflate(AppUtils.getIDLayout("brand_cell", context), parent, false);
                return new ViewHolder(item);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Position and view type must agree: the loading row sits at index brands.size(), so
            // brands.get is reached only for real brand rows.
            if (getItemViewType(position) == 0) {
                ((SupportHelpers.LoadingViewHolder) holder).startAnim();
            } else {
                Brand brand = brands.get(position);

                ViewHolder myHolder = (ViewHolder) holder;
                // The adapter position is stored as a tag on the row and on its choose label, and
                // the row click handler uses that tag to index brands.
                myHolder.position = myHolder.getAdapterPosition();
                myHolder.all.setTag(myHolder.getAdapterPosition());
                myHolder.txtChoose.setTag(myHolder.getAdapterPosition());

                myHolder.name.setText(brand.name);

                // remove any existing loading images
                Glide.with(context).clear(myHolder.pic);
                Glide.with(context).clear(myHolder.picMerchant);
                // load new images
                if (brand.pic != null) {
                    Glide.with(context).load(brand.pic).into(myHolder.pic);
                    Glide.with(context).load(brand.pic).into(myHolder.picMerchant);
                }

                // The plural form is chosen from the hit count truncated to int, and the
                // untruncated value is then formatted into it.
                String hitsFormat = getResources().getQuantityString(AppUtils.getIDPlural("STR_HITS", getActivity()), (int) brand.hits);
                myHolder.hits.setText(String.format(hitsFormat, brand.hits));

                // isBrand equal to 1 shows the brand box and never an address. Any other value
                // shows the merchant box, with an address line only when a city or an address is
                // present.
                if (brand.isBrand == 1) {
                    myHolder.boxBrand.setVisibility(View.VISIBLE);
                    myHolder.boxMerchant.setVisibility(View.GONE);
                    myHolder.address.setVisibility(View.GONE);
                } else {
                    myHolder.boxBrand.setVisibility(View.GONE);
                    myHolder.boxMerchant.setVisibility(View.VISIBLE);
                    if (brand.city != null || brand.address != null) {
                        myHolder.address.setVisibility(View.VISIBLE);
                        // Joined as "city - address" when both are present. For example, a city
                        // "Rome" and an address "Via Roma 1" give "Rome - Via Roma 1", and either
                        // one alone is shown bare.
                        String text = "";
                        if (brand.city != null) {
                            text += brand.city;
                        }

                        if (brand.address != null) {
                            if (!text.equals("")) {
                                text += " - ";
                            }
                            text += brand.address;
                        }
                        myHolder.address.setText(text);
                    } else {
                        myHolder.address.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // With 20 brands loaded and a next page pending, getItemCount is 21 and position 20 is
            // the loading cell, type 0.
            if (isLoadingMore && position == brands.size()) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemCount() {
            int size = brands.size();
            return isLoadingMore ? size + 1 : size;
        }

        /**
         * Finds and sizes the row's views once when the holder is created. The click listener is
         * attached here, so it reads the current position from the row's tag rather than from the
         * holder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            int position;
            public PorterShapeImageView pic, picMerchant;
            public TextView name, hits, address, txtChoose;
            public View all;
            public View boxMerchant, boxBrand;
            public String id;

            ViewHolder(View view) {
                super(view);
                all = view.findViewById(AppUtils.getID("all", context));
                boxMerchant = view.findViewById(AppUtils.getID("boxMerchant", context));
                boxBrand = view.findViewById(AppUtils.getID("boxBrand", context));
                pic = (PorterShapeImageView) view.findViewById(AppUtils.getID("pic", context));
                picMerchant = (PorterShapeImageView) view.findViewById(AppUtils.getID("picMerchant", context));
                name = (TextView) view.findViewById(AppUtils.getID("name", context));
                hits = (TextView) view.findViewById(AppUtils.getID("hits", context));
                address = (TextView) view.findViewById(AppUtils.getID("address", context));
                txtChoose = (TextView) view.findViewById(AppUtils.getID("txtChoose", context));

                all.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (brandsListener != null) {
                            // copy the tapped brand into the selected brand and report it
                            Brand brand = brands.get((Integer) v.getTag());
                            selectedBrand.id = brand.id;
                            selectedBrand.isBrand = brand.isBrand;
                            selectedBrand.name = brand.name;
                            selectedBrand.pic = brand.pic;
                            brandsListener.onBrandSelected(true, selectedBrand);
                        }
                    }
                });

                FrameLayout.LayoutParams paramImage = (FrameLayout.LayoutParams) pic.getLayoutParams();
                paramImage.width = (int) (168 * AppSettings.appScale);
                paramImage.height = (int) (144 * AppSettings.appScale);

                FrameLayout.LayoutParams paramStar = (FrameLayout.LayoutParams) (view.findViewById(AppUtils.getID("star", context))).getLayoutParams();
                paramStar.width = (int) (168 * AppSettings.appScale);
                paramStar.height = (int) (144 * AppSettings.appScale);

                FrameLayout.LayoutParams paramPicMerchant = (FrameLayout.LayoutParams) picMerchant.getLayoutParams();
                paramPicMerchant.width = (int) (56 * AppSettings.appScale);
                paramPicMerchant.height = (int) (50 * AppSettings.appScale);
                // The small merchant picture is shifted 40 scaled pixels down inside its frame.
                picMerchant.setY(40*AppSettings.appScale);

                name.setTypeface(AppSettings.fontSemiBold);
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

                txtChoose.setTypeface(AppSettings.fontSemiBold);
                txtChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);

                hits.setTypeface(AppSettings.fontRegular);
                hits.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

                address.setTypeface(AppSettings.fontRegular);
                address.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
            }
        }
    }

    /**
     * Shrinks the list by the keyboard height. For example, 1920 − 800 − 60 gives 1060 px. Unlike
     * onCreateView, it does not subtract the top bar.
     */
    @Override
    public void onKeyboardShow(int keyboardHeight) {
        FrameLayout.LayoutParams paramRecycler = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        paramRecycler.height = AppSettings.contentHeight - keyboardHeight - AppSettings.statusBarHeight;
        recyclerView.requestLayout();
    }

    @Override
    public void onKeyboardHide() {
        // Sizing here subtracts the navigation bar height instead of the top bar height that
        // onCreateView uses.
        FrameLayout.LayoutParams paramRecycler = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        paramRecycler.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        recyclerView.requestLayout();
    }

    @Override
    public void onSmileUpdate(String itemId, int smile, int type) {}

    @Override
    public void onFollowUpdate(String userId, int follow, int type) {}


    @Override
    public void onRequestReload() {

    }

    @Override
    public void onRequestRefresh() {

    }

    @Override
    public void onUpdateUserImage(String path, boolean isDefault, boolean updateServer, String publicId) {

    }

    public interface BrandsInterface {
        void onBrandSelected(boolean hasSelected, Brand brand);
    }

    /**
     * Returns false without scrolling the list.
     */
    @Override
    public boolean doScrollTop() {
        return false;
    }
}
