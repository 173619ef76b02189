/*
 * Shows a paged, searchable list of taglines fetched from the server and hands the row the user
 * taps to a callback. onCreateView sizes the views, starts the loading animation and requests page
 * 1. ServerEvent parses each reply and, through posts to handler, either appends the rows
 * (next-page reply) or replaces the list (first-page or search reply). onBottomReached asks for
 * the next page, and a 500 ms debounced search restarts at page 1. The fields items, loadingMore,
 * hasMore and pagingInfo are shared by these paths and by the adapter, which shows an extra
 * loading row while loadingMore is true.
 */
package com.selribex.common.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;

public class CommentsFragment extends Fragment implements WSManager.WSServerListener, MyRecyclerView.OnBottomReachedListener, FragmentInterface
{
    public interface CommentsInterface
    {
        /**
         * In the shown code selected is always true, and coment is the fragment's single
         * selectedData object, whose fields are overwritten on each tap.
         */
        void onCommentSelected(boolean selected, BasicData coment);
    }

    /**
     * Set by newInstance and cleared in onDetach; row taps do nothing while it is null.
     */
    private CommentsInterface callback;

    private MyRecyclerView recyclerView;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment;
     * every list and loading-view change from ServerEvent runs through it.
     */
    private Handler handler = new Handler();

    /**
     * Created in onCreateView; page, timestamp and query are changed by onBottomReached,
     * searchRunnable and loadMoreFailed.
     */
    private WSManager.PagingInfo pagingInfo;

    /**
     * True only while the last successful reply had has_more equal to 1; onBottomReached requests
     * nothing while it is false.
     */
    private boolean hasMore = false;
    /**
     * True from a next-page request until its reply or failure is handled; while true the adapter
     * reports one extra row and searches are skipped.
     */
    private boolean loadingMore = false;

    private RecycleAdapter adapter;
    /**
     * Replaced by a new list on a first-page reply and appended to on a next-page reply.
     */
    private ArrayList<BasicData> items  = new ArrayList<>();

    /**
     * Used only for the search debounce, so the delayed search always runs on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private ImageView deleteButton;
    private ImageView magnifierButton;
    private EditText searchBox;
    private String title;
    private boolean hasTopBar;
    private TextView titleText;
    private FrameLayout searchBar;
    private ImageView loadingImage;
    private LinearLayout emptyPanel;
    /**
     * Filled in place on a row tap and passed to the callback; it is the caller's object when one
     * was given.
     */
    private BasicData selectedData;
    private View contentView;

    public static CommentsFragment newInstance(String title, CommentsInterface callback, BasicData selectedData, boolean hasTopBar)
    {
        CommentsFragment fragment = new CommentsFragment();
        fragment.callback = callback;

        // A null argument is replaced by an empty BasicData so the row click can always write id
        // and name into it.
        if(selectedData == null)
            fragment.selectedData = new BasicData();
        else
            fragment.selectedData = selectedData;

        fragment.title = title;
        fragment.hasTopBar = hasTopBar;

        return fragment;
    }

    @Override
    public void ServerEvent(final WSTask.QueueEntry entry)
    {
        // Replies can arrive after the fragment is detached, and the code below needs getResources
        // and getActivity.
        if(!isAdded()) return;

        // Any status other than 200 shows an alert and ends a pending page load. Status 408 shows
        // the no-internet message and every other failure shows the generic network error.
        if(entry.getResponseCode() != 200)
        {
            // Rolls back the page counter only when a next-page load was pending.
            handler.post(loadMoreFailed);
            if(entry.getResponseCode() == 408)
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            else
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
        }
        else if(entry.getMethod() == WSManager.WS_GET_TAGLINES)
        {
            JsonParser parser = new JsonParser();
            // Expected reply shape: err.code, then data.has_more and a data.tags array of objects
            // with id, name and hits.
            final JsonObject obj = parser.parse(entry.getResponse()).getAsJsonObject();

            int code = obj.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

            // A code of 0 means success; any other code rolls back a pending page and shows a
            // message chosen by SupportHelpers.
            if(code == 0)
            {
                JsonObject response = obj.get("data").getAsJsonObject();
                hasMore = response.getAsJsonPrimitive("has_more").getAsInt() == 1;

                final ArrayList<BasicData> addItems = new ArrayList<>();

                JsonArray comments = response.getAsJsonArray("tags");

                for(int i=0; i<comments.size(); i++)
                {
                    JsonObject comment = comments.get(i).getAsJsonObject();
                    BasicData item = new BasicData();

                    item.id = comment.get("id").getAsString();
                    item.name = comment.get("name").getAsString();
                    // The hit count is kept in xtra as a long and later picks the plural form and
                    // fills the hits text.
                    item.xtra = comment.get("hits").getAsLong();

                    addItems.add(item);
                }

                // The list and loadingMore are changed only inside this post, so the adapter's
                // count and binding see a consistent pair.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // loadingMore tells a next-page reply from a first-page or search reply.
                        // Example: 20 rows shown and page 2 brings 20 more, so items holds 40; a
                        // search reply with 5 rows replaces the list and leaves 5.
                        if(loadingMore)
                        {
                            items.addAll(addItems);
                            // Clearing the flag also drops the loading row, because getItemCount
                            // stops adding one.
                            loadingMore = false;
                        }
                        else
                            items = addItems;

                        if(items.size() == 0)
                            emptyPanel.setVisibility(View.VISIBLE);
                        else
                            emptyPanel.setVisibility(View.GONE);

                        // A full refresh covers both the new rows and the removed loading row.
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            else
            {
                handler.post(loadMoreFailed);
                SupportHelpers.showErrorMessage(code, getActivity(), getFragmentManager());
            }
        }

        // Posted for every reply, including failures and other request types, so the spinner
        // started before a request always stops.
        handler.post(stopLoadingAnim);
    }

    @Override
    public void onBottomReached(RecyclerView list)
    {
        // Only one page request may be in flight at a time. loadingMore is cleared when
        // ServerEvent handles the response, and a failed page can be requested again.
        if(hasMore && !loadingMore)
        {
            loadingMore = true;

            // The page is raised before the request. If it fails, loadMoreFailed lowers it again,
            // so a failed page 2 leaves page at 1 and the next bottom reach asks for page 2 again.
            pagingInfo.page++;

            WSManager.doGetTagLines(this, pagingInfo);

            // Refreshes the list so the loading row at position items.size() appears while the
            // page loads.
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

    @Override
    public void onRequestReload()
    {

    }

    @Override
    public void onRequestRefresh()
    {

    }

    @Override
    public boolean doScrollTop()
    {
        // Returning false reports that this fragment did not scroll to the top.
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Layouts, view ids, strings and drawables are all looked up by name through AppUtils.
        final View mainView = inflater.inflate(AppUtils.getIDLayout("fragment_comments", getActivity()), container, false);

        LinearLayout.LayoutParams params;

        // top bar sizes
        final FrameLayout topBar = mainView.findViewById(AppUtils.getID("topBar", getActivity()));
        params = (LinearLayout.LayoutParams) topBar.getLayoutParams();

        searchBar = mainView.findViewById(AppUtils.getID("barSearch", getActivity()));
        FrameLayout.LayoutParams topSearchParams = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
        // The search bar is 90% of the top bar height tall and the screen width minus 40 dp wide.
        topSearchParams.height = (int)(AppSettings.topBarHeight * 0.9);
        topSearchParams.width = (int)(AppSettings.screenWidth-AppSettings.density*40f);

        // Places the top bar directly below the status bar at the shared top bar height.
        params.height = AppSettings.topBarHeight;
        params.topMargin = AppSettings.statusBarHeight;

        // top bar texts
        titleText = mainView.findViewById(AppUtils.getID("txtTitle", getActivity()));
        titleText.setText(title);

        titleText.setTypeface(AppSettings.fontLight);
        // Text sizes are pixel values scaled by appScale; with appScale 1.5 the title is 67.5 px.
        titleText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        // empty panel
        emptyPanel = mainView.findViewById(AppUtils.getID("panelEmpty", getActivity()));
        LinearLayout.LayoutParams topMessageParams = (LinearLayout.LayoutParams) mainView.findViewById(AppUtils.getID("emptyImage", getActivity())).getLayoutParams();
        topMessageParams.width = (int)(152f * AppSettings.appScale);
        topMessageParams.height = (int)(343f * AppSettings.appScale);

        TextView txtMessage = mainView.findViewById(AppUtils.getID("emptyText", getActivity()));
        txtMessage.setTypeface(AppSettings.fontSemiBold);
        txtMessage.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        // contents
        contentView = mainView.findViewById(AppUtils.getID("content", getActivity()));

        // Content height without a top bar is contentHeight minus status and navigation bars; with
        // one, screen height minus status bar, navigation bar and top bar. onKeyboardHide restores
        // the same values.
        if(!hasTopBar)
            AppUtils.setLayoutParams(contentView.getLayoutParams(), -1f, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight, -1f, -1f, -1f, -1f);
        else
            AppUtils.setLayoutParams(contentView.getLayoutParams(), -1f, AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight - AppSettings.topBarHeight, -1f, -1f, -1f, -1f);

        FrameLayout.LayoutParams buttonParams;

        // magnifier button
        magnifierButton = mainView.findViewById(AppUtils.getID("btMagnifier", getActivity()));
        buttonParams = (FrameLayout.LayoutParams)magnifierButton.getLayoutParams();
        // The magnifier is 60% of the top bar height and the delete button 50%.
        buttonParams.width = (int)(AppSettings.topBarHeight * 0.6);
        buttonParams.height = (int)(AppSettings.topBarHeight * 0.6);

        // delete button
        deleteButton = mainView.findViewById(AppUtils.getID("btDelete", getActivity()));
        buttonParams = (FrameLayout.LayoutParams)deleteButton.getLayoutParams();
        buttonParams.width = (int)(AppSettings.topBarHeight * 0.5);
        buttonParams.height = (int)(AppSettings.topBarHeight * 0.5);

        // The delete button closes the search bar; the magnifier receives its click listener only
        // at the end of collapseSearch.
        deleteButton.setOnClickListener(closeSearchClick);

        // recycler view
        recyclerView = mainView.findViewById(AppUtils.getID("recyclerView", getActivity()));
        adapter = new RecycleAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        Drawable divider = ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()), null);
        MyDividerItemDecoration decoration = new MyDividerItemDecoration(divider);
        recyclerView.addItemDecoration(decoration);

        // Reaching the bottom of the list is what triggers loading the next page.
        recyclerView.setOnBottomReachedListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // search box
        searchBox = mainView.findViewById(AppUtils.getID("searchBox", getActivity()));
        searchBox.setTypeface(AppSettings.fontLight);
        searchBox.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        searchBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each edit cancels the pending search and schedules a new one, so typing "abc"
                // quickly sends one search 500 ms after the last key.
                mainHandler.removeCallbacks(searchRunnable);
                mainHandler.postDelayed(searchRunnable, 500);
            }
        });

        // search box params
        FrameLayout.LayoutParams sbParams = (FrameLayout.LayoutParams)searchBox.getLayoutParams();
        sbParams.width = (int)(AppSettings.screenWidth-AppSettings.density*40f-AppSettings.topBarHeight*1.2-AppSettings.density*10f);
        // The box width is the screen width minus 45 dp minus the magnifier width (0.6 × top bar
        // height).
        sbParams.width = (int)(AppSettings.screenWidth-AppSettings.density*45f-AppSettings.topBarHeight*0.6);

        // search box colors
        if(Build.VERSION.SDK_INT >= 21)
            searchBox.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        else
        {
            searchBox.getBackground().setColorFilter(android.R.color.transparent, PorterDuff.Mode.SRC_IN);
            searchBox.getBackground().clearColorFilter();
        }

        // loading image
        loadingImage = (ImageView) mainView.findViewById(AppUtils.getID("loading", getActivity()));
        // Shows the spinner before the first request; ServerEvent posts stopLoadingAnim when the
        // reply comes.
        handler.post(startLoadingAnim);

        // Paging starts at page 1; the timestamp is renewed on every search.
        pagingInfo = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
        WSManager.doGetTagLines(this, pagingInfo);

        mainView.setOnClickListener(AppSettings.emptyClick);

        return mainView;
    }

    private Runnable searchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // A search is skipped while a next-page request is pending, so the two never overlap;
            // the text is sent with the next edit.
            if(!loadingMore)
            {
                // Going back to page 1 while loadingMore is false makes the reply replace the list
                // rather than append to it.
                pagingInfo.page = 1;
                pagingInfo.timestamp = System.currentTimeMillis();
                pagingInfo.query = searchBox.getText().toString();

                handler.post(startLoadingAnim);
                WSManager.doGetTagLines(CommentsFragment.this, pagingInfo);
            }
        }
    };

    private View.OnClickListener showSearchClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            handler.post(expandSearch);
        }
    };

    private View.OnClickListener closeSearchClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            handler.post(collapseSearch);
        }
    };

    private Runnable collapseSearch = new Runnable()
    {
        @Override
        public void run()
        {
            searchBox.setVisibility(View.GONE);

            // Shrinks searchBar from (screen width − 40 dp) to 0.8 × top bar height over 300 ms,
            // fading the title in and the delete button out.
            AppUtils.playValueAnimator(searchBar, (int)(AppSettings.screenWidth-AppSettings.density*40f), (int)(AppSettings.topBarHeight*0.8), 300, new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    // The magnifier reopens the search only after the collapse ends, since
                    // expandSearch removes this listener.
                    magnifierButton.setOnClickListener(showSearchClick);

                    deleteButton.setVisibility(View.GONE);
                }
            });
            AppUtils.playAnimatorFloat(titleText, "alpha", 0f, 1f, 300, null, null);
            AppUtils.playAnimatorFloat(deleteButton, "alpha", 1f, 0f, 300, null, null);
        }
    };

    private Runnable expandSearch = new Runnable()
    {
        @Override
        public void run()
        {
            // Widens searchBar back to (screen width − 40 dp); the box appears only when the
            // widening ends, while the delete button shows at once and fades in.
            AppUtils.playValueAnimator(searchBar, (int)(AppSettings.topBarHeight*0.8), (int)(AppSettings.screenWidth-AppSettings.density*40f), 300, new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    searchBox.setVisibility(View.VISIBLE);
                    magnifierButton.setOnClickListener(null);
                }
            });
            deleteButton.setVisibility(View.VISIBLE);

            AppUtils.playAnimatorFloat(titleText, "alpha", 1f, 0f, 300, null, null);
            AppUtils.playAnimatorFloat(deleteButton, "alpha", 0f, 1f, 300, null, null);
        }
    };

    private Runnable startLoadingAnim = new Runnable()
    {
        // Casts the loading image background to AnimationDrawable, so that background must be a
        // frame animation or this throws.
        @Override
        public void run()
        {
            ((AnimationDrawable)loadingImage.getBackground()).start();
            loadingImage.setVisibility(View.VISIBLE);
        }
    };

    private Runnable loadMoreFailed = new Runnable()
    {
        @Override
        public void run()
        {
            // A first-page or search failure leaves the page counter alone; only a pending
            // next-page load is undone.
            if(loadingMore)
            {
                loadingMore = false;
                pagingInfo.page--;
                adapter.notifyDataSetChanged();
            }
        }
    };

    private Runnable stopLoadingAnim = new Runnable()
    {
        // Stops the frame animation and hides the spinner; the same cast rule applies.
        @Override
        public void run()
        {
            ((AnimationDrawable)loadingImage.getBackground()).stop();
            loadingImage.setVisibility(View.GONE);
        }
    };

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Dropping the callback makes later row taps do nothing once the fragment has left its
        // activity.
        callback = null;
    }

    /**
     * Reads items and loadingMore straight from the fragment, so both must change only on the
     * handler's thread.
     */
    private class RecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private Context context;

        RecycleAdapter(Context ctx)
        {
            context = ctx;
        }

        @Override
        public int getItemCount()
        {
            int count = items.size();

            // One extra row while a page loads. Example: 20 items and loadingMore gives 21 rows,
            // with position 20 as the loading row.
            return loadingMore ? count + 1 : count;
        }

        @Override
        public int getItemViewType(int position)
        {
            // View type 0 is the loading row and 1 a tagline row; onCreateViewHolder uses the same
            // numbers.
            if (loadingMore && position == items.size())
                return 0;

            return 1;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder generic, int i)
        {
            if (getItemViewType(i) == 0)
            {
                SupportHelpers.LoadingViewHolder holder = (SupportHelpers.LoadingViewHolder) generic;
                holder.startAnim();
            }
            else
            {
                BasicData item = items.get(i);
                ViewHolder holder = (ViewHolder) generic;


                // The adapter position is stored in the view tags so the click handler can find
                // the row in items.
                holder.position = holder.getAdapterPosition();
                holder.txtChoose.setTag(holder.getAdapterPosition());
                holder.all.setTag(holder.getAdapterPosition());

                holder.name.setText(item.name);

                // The plural form is chosen from the hit count cast to int, and the long count
                // then fills the format string.
                String hitsString = getResources().getQuantityString(AppUtils.getIDPlural("STR_HITS", getActivity()), (int)item.xtra);
                holder.hits.setText(String.format(hitsString, item.xtra));
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            LayoutInflater inflater = LayoutInflater.from(context);

            if (i == 0)
                return new SupportHelpers.LoadingViewHolder(inflater.inflate(AppUtils.getIDLayout("loading_cell", context), viewGroup, false), context);
            else
            {
                View view = inflater.inflate(AppUtils.getIDLayout("tagline_cell", context), viewGroup, false);
                return new ViewHolder(view);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder
        {
            public String id;

            public View all;
            public TextView name;
            public TextView hits;
            public TextView txtChoose;

            /**
             * Set on each bind but not read by the click handler, which uses the view tag.
             */
            int position;

            ViewHolder(View view)
            {
                super(view);

                all = view.findViewById(AppUtils.getID("all", context));
                name = view.findViewById(AppUtils.getID("name", context));
                hits = view.findViewById(AppUtils.getID("hits", context));
                txtChoose = view.findViewById(AppUtils.getID("txtChoose", context));

                all.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if(callback != null)
                        {
                            // The tag holds the adapter position set in onBindViewHolder.
                            int position = (int)v.getTag();
                            BasicData coment = items.get(position);

                            // Only id and name are copied; the same selectedData object is handed
                            // over on every tap.
                            selectedData.id = coment.id;
                            selectedData.name = coment.name;

                            callback.onCommentSelected(true, selectedData);
                        }
                    }
                });

                name.setTypeface(AppSettings.fontSemiBold);
                name.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

                txtChoose.setTypeface(AppSettings.fontSemiBold);
                txtChoose.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);

                hits.setTypeface(AppSettings.fontSemiBold);
                hits.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
            }
        }
    }

    @Override
    public void onKeyboardShow(int keyboardHeight)
    {
        // With the keyboard up and no top bar, the navigation bar is not subtracted. With a top
        // bar: screen 2000, keyboard 800, status 60, top bar 150, navigation 100 gives 890 px.
        if(!hasTopBar)
            AppUtils.setLayoutParams(contentView.getLayoutParams(), -1f, AppSettings.contentHeight - keyboardHeight - AppSettings.statusBarHeight, -1f, -1f, -1f, -1f);
        else
            AppUtils.setLayoutParams(contentView.getLayoutParams(), -1f, AppSettings.screenHeight - keyboardHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight - AppSettings.navigationHeight, -1f, -1f, -1f, -1f);
        // The layout params were changed in place, so a new layout pass is needed for the height
        // to apply.
        contentView.requestLayout();
    }

    @Override
    public void onKeyboardHide()
    {
        // Restores the heights set in onCreateView.
        if(!hasTopBar)
            AppUtils.setLayoutParams(contentView.getLayoutParams(), -1f, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight, -1f, -1f, -1f, -1f);
        else
            AppUtils.setLayoutParams(contentView.getLayoutParams(), -1f, AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight - AppSettings.topBarHeight, -1f, -1f, -1f, -1f);
        contentView.requestLayout();
    }

    /**
     * This callback and the two below do nothing in this fragment.
     */
    @Override
    public void onSmileUpdate(String itemId, int smile, int type)
    {

    }

    @Override
    public void onFollowUpdate(String userId, int follow, int type)
    {

    }

    @Override
    public void onUpdateUserImage(String id, boolean isLastItem, boolean isDefaultImage, String URL)
    {

    }
}
