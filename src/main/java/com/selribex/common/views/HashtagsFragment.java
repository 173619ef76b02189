/*
 * Shows a paged, searchable list of hashtags fetched from the server. The user can toggle any
 * number of them as selected, create a new one from the prefixed text field, and hand the
 * selection back to a HashtagsInterface when the choose label is tapped. onCreateView sizes the
 * views, seeds selectedMap from the list given to newInstance and requests page one. Every server
 * reply arrives in ServerEvent, which parses the JSON and posts list changes to handler before
 * refreshing the adapter. The hashtags, hashtagIds and selectedMap collections and the loadingMore
 * flag are shared by the server callback, the adapter and the click listeners.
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
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bachors.prefixinput.EditText;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.MyRecyclerView.OnBottomReachedListener;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSManager.WSServerListener;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.SupportHelpers.LoadingViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static com.selribex.common.AppSettings.emptyClick;
import static com.selribex.common.AppUtils.getID;
import static com.selribex.common.AppUtils.getIDColor;
import static com.selribex.common.AppUtils.getIDDrawable;
import static com.selribex.common.AppUtils.getIDLayout;
import static com.selribex.common.AppUtils.getIDString;
import static com.selribex.common.AppUtils.hideKeyboard;
import static com.selribex.common.AppUtils.playAnimatorFloat;
import static com.selribex.common.AppUtils.playValueAnimator;
import static com.selribex.common.core.WSManager.WS_CREATE_HASHTAG;
import static com.selribex.common.core.WSManager.WS_GET_HASHTAGS;
import static com.selribex.common.services.MyAlertsService.showAlertOk;
import static com.selribex.common.support.SupportHelpers.showErrorMessage;

/**
 * Acts as its own server listener, as the bottom-reached listener of its list, and as a
 * FragmentInterface whose keyboard callbacks resize the list; the refresh, follow, image and smile
 * callbacks do nothing here.
 */
public class HashtagsFragment extends Fragment implements WSServerListener, OnBottomReachedListener, FragmentInterface
{

    /**
     * Created without a looper argument, so it posts to the looper of the thread that builds the
     * fragment; ServerEvent and onBottomReached post their view and list updates through it.
     */
    private Handler handler = new Handler();
    /**
     * Kept apart from handler so the search debounce can cancel only its own pending
     * searchRunnable with removeCallbacks.
     */
    private Handler searchHandler = new Handler(Looper.getMainLooper());
    private MainInterface mainListener;
    private LinearLayout emptyPanel;

    /**
     * Top edge, in pixels, of the add-tag tool area; it is also the list height while the keyboard
     * is hidden, so the list ends where the tools begin.
     */
    private int toolsY;
    private LinearLayout addTagTool;
    private LinearLayout tagsTool;
    private MyRecyclerView recyclerView;
    private TextView chooseText;
    private TextView tagsText;
    private TextView titleText;
    private ImageView deleteButton;
    private ImageView magnifierButton;
    private ImageView addButton;
    private ImageView loadingImage;
    private EditText tagEdit;
    private FrameLayout searchBar;
    private android.widget.EditText searchBox;

    private RecycleAdapter adapter;
    /**
     * Shared by the first load, load-more and search requests: page is bumped before a load-more
     * and rolled back if that request fails, and search resets it to page one with a new timestamp
     * and query.
     */
    private WSManager.PagingInfo pagingInfo;

    /**
     * Set from the server's has_more flag on every successful list reply; onBottomReached asks for
     * another page only while it is true.
     */
    private boolean hasMore = false;
    /**
     * True from the moment a next-page request is sent until its reply is handled. While it is
     * set, the adapter shows one extra loading row, a successful reply appends instead of
     * replacing, and searches are skipped.
     */
    private boolean loadingMore = false;

    /**
     * Callback that receives the final selection; this fragment only ever calls it with done set
     * to true.
     */
    public interface HashtagsInterface
    {
        public void onHashtagsSelected(boolean done, ArrayList<BasicData> hashtags);
    }

    private HashtagsInterface hashtagsListener;
    /**
     * When newInstance gets a non-null list, this is the caller's own list object, so the done
     * handler clears and refills that same list in place.
     */
    private ArrayList<BasicData> selectedData;
    /**
     * Chooses whether the top bar height is also subtracted from the content and list heights in
     * onCreateView.
     */
    private boolean fullScreen;

    /**
     * The listener, mainListener, selection and fullScreen fields are set only here, so the
     * fragment must be built through this method rather than its constructor.
     */
    public static HashtagsFragment newInstance(MainInterface mainListener, HashtagsInterface hashtagsListener, ArrayList<BasicData> selectedData, boolean fullScreen)
    {
        HashtagsFragment fragment = new HashtagsFragment();
        fragment.hashtagsListener = hashtagsListener;
        // A null selection becomes an empty list, so onCreateView and the done handler never have
        // to test selectedData for null.
        if (selectedData == null)
            fragment.selectedData = new ArrayList<>();
        else
            fragment.selectedData = selectedData;
        fragment.mainListener = mainListener;
        fragment.fullScreen = fullScreen;
        return fragment;
    }

    @Override
    public void ServerEvent(final WSTask.QueueEntry entry)
    {
        // Replies can arrive after the fragment has been removed; returning early keeps
        // getResources and getActivity from being used while it is detached.
        if (isAdded() == false)
            return;

        if (entry.getResponseCode() == 200)
        {
            if (entry.getMethod() == WS_GET_HASHTAGS)
            {
                // Both reply types share the envelope {err:{code}, data:{...}}; a code of 0 means
                // success, and any other code is passed to showErrorMessage.
                JsonObject actObject = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
                int errCode = actObject.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                if (errCode == 0)
                {
                    JsonObject data = actObject.get("data").getAsJsonObject();
                    // has_more is sent as an integer, so 1 means true and every other value means
                    // false.
                    hasMore = data.getAsJsonPrimitive("has_more").getAsInt() == 1;
                    final ArrayList<BasicData> items = new ArrayList<>();

                    JsonArray itemsData = data.getAsJsonArray("hashtags");
                    for (int i = 0; i < itemsData.size(); i++)
                    {
                        JsonObject objectData = itemsData.get(i).getAsJsonObject();
                        BasicData item = new BasicData();
                        item.id = objectData.get("id").getAsString();
                        item.name = objectData.get("hashtag").getAsString();
                        item.xtra = objectData.get("hits").getAsLong();
                        items.add(item);
                    }

                    // Parsing runs in the callback, but the list swap and the adapter refresh are
                    // posted to handler, so the adapter is only notified from that looper.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A reply to a load-more is appended to the current list, while a
                            // first load or a search reply starts a fresh list. For example, 20
                            // items on screen plus a next page of 20 gives 40, but a search
                            // returning 3 gives 3.
                            if (loadingMore)
                                loadingMore = false;
                            else
                                hashtags = new ArrayList<>();
                            for (BasicData item : items)
                            {
                                hashtags.add(item);
                                hashtagIds.add(item.id);
                            }
                            // The empty panel reflects the list after the merge, so an empty next
                            // page does not hide rows that are already shown.
                            if (hashtags.size() == 0)
                                emptyPanel.setVisibility(View.VISIBLE);
                            else
                                emptyPanel.setVisibility(View.GONE);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
                else
                {
                    showErrorMessage(errCode, getActivity(), getFragmentManager());
                }
            }
            else if (entry.getMethod() == WS_CREATE_HASHTAG)
            {
                JsonObject actObject = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
                int errCode = actObject.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                if (errCode == 0)
                {
                    JsonObject data = actObject.get("data").getAsJsonObject();
                    final BasicData item = new BasicData();
                    item.id = data.get("id").getAsString();
                    item.name = data.get("hashtag").getAsString();
                    // Duplicates are detected by id against hashtagIds. When a tag with that id is
                    // already tracked, nothing is added, the text field is not cleared and the
                    // names line is not redrawn.
                    if (!hashtagIds.contains(item.id))
                    {
                        hashtags.add(0, item);
                        hashtagIds.add(item.id);
                        // A newly created tag is selected automatically and put at the top of the
                        // list, so the user sees it marked as added right away.
                        if (!selectedMap.containsKey(item.id))
                            selectedMap.put(item.id, item);
                        // The text field reset, the names line and the list refresh are posted to
                        // handler after hashtags and selectedMap have already changed, so the
                        // redraw sees the new row.
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                tagEdit.setText("");
                                updateTagsText();
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
                else
                {
                    showErrorMessage(errCode, getActivity(), getFragmentManager());
                }
            }
        }
        else if (entry.getResponseCode() == 408)
        {
            showAlertOk(getFragmentManager(), null, 0, getResources().getString(getIDString("STR_NO_INTERNET", getActivity())), getIDColor("RED", getActivity()));
        }
        else
        {
            showAlertOk(getFragmentManager(), null, 0, getResources().getString(getIDString("STR_NET_ERROR", getActivity())), getIDColor("RED", getActivity()));
        }

        // A failed list request made during a load-more has to undo the page increment from
        // onBottomReached; otherwise the next scroll to the bottom would skip a page. For example,
        // page 3 fails and becomes 2, then the retry asks for 3 again.
        if (entry.getResponseCode() != 200 && entry.getMethod() == WS_GET_HASHTAGS)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (loadingMore)
                    {
                        loadingMore = false;
                        pagingInfo.page--;
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        // These run for every reply, success or failure, so both the main loading overlay shown by
        // the create button and the local spinner are always dismissed.
        if (mainListener != null)
        {
            mainListener.hideLoading();
        }
        handler.post(hideLoadingRunnable);
    }

    /**
     * Fires when the list is scrolled to its end. Together with ServerEvent it forms the paging
     * loop: it sets loadingMore and bumps the page here, and the reply appends the items or rolls
     * the page back.
     */
    @Override
    public void onBottomReached(RecyclerView recyclerView)
    {
        // The loadingMore check stops repeated bottom events from sending overlapping requests for
        // the same next page.
        if (hasMore && !loadingMore)
        {
            loadingMore = true;
            // Incremented before the request is sent, so pagingInfo always names the page that is
            // in flight.
            pagingInfo.page++;
            WSManager.doGetHashtags(this, pagingInfo);
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Refreshing here makes getItemCount grow by one, which shows the loading row
                    // at the end of the list while the page loads.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getIDLayout("fragment_hashtags", getActivity()), container, false);

        LinearLayout.LayoutParams layoutParams;
        FrameLayout.LayoutParams layoutParamsFrame;
        // All sizes are set in pixels from AppSettings, either scaled by appScale or taken as a
        // share of topBarHeight, rather than from the layout file; the top bar also sits below the
        // status bar through its top margin.
        layoutParams = (LinearLayout.LayoutParams) ((FrameLayout) view.findViewById(getID("topBar", getActivity()))).getLayoutParams();
        layoutParams.height = AppSettings.topBarHeight;
        layoutParams.topMargin = AppSettings.statusBarHeight;

        titleText = (TextView) view.findViewById(getID("txtTitle", getActivity()));
        titleText.setTypeface(AppSettings.fontLight);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        emptyPanel = (LinearLayout) view.findViewById(getID("panelEmpty", getActivity()));
        layoutParams = (LinearLayout.LayoutParams) view.findViewById(getID("emptyImage", getActivity())).getLayoutParams();
        layoutParams.width = (int) (152 * AppSettings.appScale);
        layoutParams.height = (int) (343 * AppSettings.appScale);
        TextView emptyText = (TextView) view.findViewById(getID("emptyText", getActivity()));
        emptyText.setTypeface(AppSettings.fontSemiBold);
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        layoutParams = (LinearLayout.LayoutParams) view.findViewById(getID("content", getActivity())).getLayoutParams();
        // In full screen the top bar is not subtracted, so the content area is one top bar taller
        // than in the normal mode.
        if (fullScreen)
            layoutParams.height = AppSettings.contentHeight - AppSettings.statusBarHeight;
        else
            layoutParams.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        // Places the tools 360 scaled pixels above the content bottom. For example, with
        // contentHeight 1800, statusBarHeight 60, topBarHeight 150 and appScale 1, toolsY is
        // 1800-60-340-20 = 1380 in full screen and 1230 otherwise.
        if (fullScreen)
            toolsY = AppSettings.contentHeight - AppSettings.statusBarHeight - (int) (340 * AppSettings.appScale) - (int) (20 * AppSettings.appScale);
        else
            toolsY = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight - (int) (340 * AppSettings.appScale) - (int) (20 * AppSettings.appScale);

        addTagTool = (LinearLayout) view.findViewById(getID("toolAddTag", getActivity()));
        layoutParamsFrame = (FrameLayout.LayoutParams) addTagTool.getLayoutParams();
        layoutParamsFrame.height = (int) (170 * AppSettings.appScale);
        // The add-tag row sits 10 scaled pixels below toolsY. The tags row below it is offset by a
        // further 170 (the row height) plus 10, so with toolsY 1230 and scale 1 the rows land at
        // 1240 and 1420.
        addTagTool.setY(toolsY + 10 * AppSettings.appScale);

        tagsTool = (LinearLayout) view.findViewById(getID("toolTags", getActivity()));
        layoutParamsFrame = (FrameLayout.LayoutParams) tagsTool.getLayoutParams();
        layoutParamsFrame.height = (int) (170 * AppSettings.appScale);
        tagsTool.setY(toolsY + 10 * AppSettings.appScale + 170 * AppSettings.appScale + 10 * AppSettings.appScale);

        magnifierButton = (ImageView) view.findViewById(getID("btMagnifier", getActivity()));
        layoutParamsFrame = (FrameLayout.LayoutParams) magnifierButton.getLayoutParams();
        layoutParamsFrame.width = (int) (AppSettings.topBarHeight * 0.6);
        layoutParamsFrame.height = (int) (AppSettings.topBarHeight * 0.6);

        deleteButton = (ImageView) view.findViewById(getID("btDelete", getActivity()));
        layoutParamsFrame = (FrameLayout.LayoutParams) deleteButton.getLayoutParams();
        layoutParamsFrame.width = (int) (AppSettings.topBarHeight * 0.5);
        layoutParamsFrame.height = (int) (AppSettings.topBarHeight * 0.5);
        deleteButton.setOnClickListener(closeSearchClickListener);

        chooseText = (TextView) view.findViewById(getID("txtChoose", getActivity()));
        chooseText.setTypeface(AppSettings.fontSemiBold);
        chooseText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);
        // Tapping the choose label at the top is what commits the selection; it goes through
        // doneClickListener.
        chooseText.setOnClickListener(doneClickListener);

        tagsText = (TextView) view.findViewById(getID("txtTags", getActivity()));
        tagsText.setTypeface(AppSettings.fontRegular);
        tagsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        tagEdit = (EditText) view.findViewById(getID("editTag", getActivity()));
        tagEdit.setTypeface(AppSettings.fontRegular);
        tagEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
        tagEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // matches() tests the whole text, so the add button shows only for a dollar sign
                // followed by one or more word characters, such as "$food". It stays hidden for
                // "food", for "$" alone, and for text with spaces or other symbols.
                if (tagEdit.getText().toString().matches("\\B\\$(\\w*[0-9A-Za-z_]+\\w*)"))
                    addButton.setVisibility(View.VISIBLE);
                else
                    addButton.setVisibility(View.GONE);
            }
        });
        // setBackgroundTintList exists only from API 21. Older versions get the same hidden
        // underline by drawing the background through a fully transparent SRC_IN color filter.
        if (Build.VERSION.SDK_INT >= 21)
            tagEdit.setBackgroundTintList(ColorStateList.valueOf(0x00000000));
        else
            tagEdit.getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SRC_IN);

        addButton = (ImageView) view.findViewById(getID("btAdd", getActivity()));
        layoutParamsFrame = (FrameLayout.LayoutParams) addButton.getLayoutParams();
        layoutParamsFrame.width = (int) (100 * AppSettings.appScale);
        layoutParamsFrame.height = (int) (100 * AppSettings.appScale);
        addButton.setOnClickListener(createClickListener);

        recyclerView = (MyRecyclerView) view.findViewById(getID("recyclerView", getActivity()));
        layoutParamsFrame = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        // The list ends where the tools begin, so its rows never scroll beneath the add and tags
        // rows while the keyboard is hidden.
        layoutParamsFrame.height = toolsY;
        adapter = new RecycleAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // Each row is separated by the thin divider drawable, and bottom-reached events from this
        // list drive the paging in onBottomReached.
        final Drawable divider = ResourcesCompat.getDrawable(getResources(), getIDDrawable("list_divider_thin", getActivity()), null);
        MyDividerItemDecoration divItemDec = new MyDividerItemDecoration(divider);
        recyclerView.addItemDecoration(divItemDec);
        recyclerView.setOnBottomReachedListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        searchBar = (FrameLayout) view.findViewById(getID("barSearch", getActivity()));
        layoutParamsFrame = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
        layoutParamsFrame.height = (int) (AppSettings.topBarHeight * 0.9);
        // The search bar is 40 density pixels narrower than the screen when open. The close
        // animation shrinks it back to 0.8 of the top bar height.
        layoutParamsFrame.width = (int) (AppSettings.screenWidth - 40 * AppSettings.density);

        searchBox = (android.widget.EditText) view.findViewById(getID("searchBox", getActivity()));
        searchBox.setTypeface(AppSettings.fontLight);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        searchBox.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Debounce: every edit cancels the pending search and schedules a new one 500 ms
                // later, so typing "$food" quickly sends one request rather than five.
                searchHandler.removeCallbacks(searchRunnable);
                searchHandler.postDelayed(searchRunnable, 500);
            }
        });

        layoutParamsFrame = (FrameLayout.LayoutParams) searchBox.getLayoutParams();
        // The box width leaves room for the magnifier, which is 0.6 of the top bar height, plus 45
        // density pixels of margins.
        layoutParamsFrame.width = (int) (AppSettings.screenWidth - 45 * AppSettings.density - AppSettings.topBarHeight * 0.6);
        // clear the underline.
        if (Build.VERSION.SDK_INT >= 21)
            searchBox.setBackgroundTintList(ColorStateList.valueOf(0x00000000));
        else
        {
            searchBox.getBackground().setColorFilter(0x00000000, PorterDuff.Mode.SRC_IN);
            searchBox.getBackground().clearColorFilter();
        }

        loadingImage = (ImageView) view.findViewById(getID("loading", getActivity()));
        // The spinner is shown here and hidden by ServerEvent once the first reply, or its
        // failure, arrives.
        handler.post(showLoadingRunnable);

        // The first request asks for page 1 with 20 items. The timestamp is refreshed only by
        // searchRunnable, not by load-more, so every page of one listing uses the same timestamp.
        pagingInfo = new WSManager.PagingInfo(1, 20, System.currentTimeMillis());
        WSManager.doGetHashtags(this, pagingInfo);

        view.setOnClickListener(emptyClick);

        // selectedMap is keyed by id, so a starting selection that holds the same id twice keeps
        // only its last entry. The names line, however, is built from the list and still shows
        // both.
        selectedMap = new HashMap<>();
        if (selectedData != null && selectedData.size() > 0)
        {
            String[] texts = new String[selectedData.size()];
            int i = 0;
            for (BasicData item : selectedData)
            {
                texts[i] = item.name;
                selectedMap.put(item.id, item);
                i++;
            }
            // The initial names line keeps the order of the given list. Later redraws by
            // updateTagsText follow HashMap iteration order instead.
            tagsText.setText(TextUtils.join(", ", texts));
        }

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Clearing the listener makes the create and done handlers skip the callback if they fire
        // after detach.
        hashtagsListener = null;
    }

    /**
     * Restores the list to its resting height and moves the add-tag row back just below toolsY.
     */
    @Override
    public void onKeyboardHide()
    {
        FrameLayout.LayoutParams layoutParamsFrame = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        layoutParamsFrame.height = toolsY;
        recyclerView.requestLayout();

        addTagTool.setY(toolsY + 10 * AppSettings.appScale);
    }

    /**
     * While the keyboard is up, the list shrinks to the space above it and the add-tag row sits
     * right under the list. For example, 1800-60-700-150 = 890 for a 700 pixel keyboard, with the
     * row at 890 plus 4 density pixels.
     */
    @Override
    public void onKeyboardShow(int keyboardHeight)
    {
        FrameLayout.LayoutParams layoutParamsFrame = (FrameLayout.LayoutParams) recyclerView.getLayoutParams();
        layoutParamsFrame.height = AppSettings.contentHeight - AppSettings.statusBarHeight - keyboardHeight - AppSettings.topBarHeight;
        recyclerView.requestLayout();

        addTagTool.setY(layoutParamsFrame.height + 4 * AppSettings.density);
    }

    /**
     * Rebuilds the comma-separated names line from selectedMap. Because it iterates a HashMap, the
     * order can differ from the order in which tags were picked.
     */
    private void updateTagsText()
    {
        String[] texts = new String[selectedMap.size()];
        int i = 0;
        for (Map.Entry<String, BasicData> entry : selectedMap.entrySet())
        {
            texts[i] = entry.getValue().name;
            i++;
        }
        tagsText.setText(TextUtils.join(", ", texts));
    }

    @Override
    public boolean doScrollTop()
    {
        // Returning false means this screen does not handle the scroll-to-top request itself.
        return false;
    }

    @Override
    public void onRequestRefresh()
    {

    }

    @Override
    public void onRequestReload()
    {
    }

    @Override
    public void onFollowUpdate(String userId, int followUpdate, int notiUpdate)
    {

    }

    @Override
    public void onUpdateUserImage(String userId, boolean forProfile, boolean isAvatar, String timestamp)
    {
    }

    @Override
    public void onSmileUpdate(String smileId, int smileUpdate, int cmtUpdate)
    {

    }

    // -------------- Recycle View settings -------------

    private ArrayList<BasicData> hashtags = new ArrayList<>();
    /**
     * Ids of every tag added to hashtags. The create reply checks it to avoid inserting a tag
     * twice, but the list reset in ServerEvent does not empty it.
     */
    private ArrayList<String> hashtagIds = new ArrayList<>();
    /**
     * Selected tags keyed by id. It is created in onCreateView, so ServerEvent, the adapter and
     * the click handlers rely on onCreateView having run first.
     */
    private HashMap<String, BasicData> selectedMap;

    /**
     * Renders hashtags as rows plus, while loadingMore is true, one loading row after the last
     * tag. It reads the fragment's fields directly instead of keeping its own copy.
     */
    private class RecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private Context context;

        RecycleAdapter(Context context)
        {
            this.context = context;
        }

        /**
         * View type 0 is the loading footer, which exists only at index hashtags.size() while a
         * next page is loading. Every other position is a hashtag row of type 1.
         */
        @Override
        public int getItemViewType(int position)
        {
            if (loadingMore)
            {
                if (position == hashtags.size())
                {
                    return 0;
                }
            }
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            if (viewType == 0)
            {
                // The loading row uses the shared LoadingViewHolder, whose animation is started on
                // every bind.
                return new LoadingViewHolder(inflater.inflate(getIDLayout("loading_cell", context), parent, false), context);
            }
            else
            {
                View itemView = inflater.inflate(getIDLayout("hashtag_cell", context), parent, false);
                return new ViewHolder(itemView);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            // The type is recomputed from the position, so it matches the holder created through
            // onCreateViewHolder for that same position.
            if (getItemViewType(position) == 0)
            {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
                loadingViewHolder.startAnim();
            }
            else
            {
                BasicData item = hashtags.get(position);
                ViewHolder holder = (ViewHolder) viewHolder;

                // The adapter position is stored on the holder, and on the clickable view as a
                // tag, so the shared itemClickListener can find which tag was tapped.
                int adapterPosition = holder.getAdapterPosition();
                holder.adapterPosition = adapterPosition;

                holder.all.setTag(Integer.valueOf(viewHolder.getAdapterPosition()));

                holder.name.setText(item.name);
                // The plural form is chosen from the hit count cast to int, and the full long
                // value is formatted into it. For example, 1 picks the singular string and 5 the
                // plural.
                String hitsStr = getResources().getQuantityString(AppUtils.getIDPlural("STR_HITS", getActivity()), (int) item.xtra);
                holder.hits.setText(String.format(hitsStr, item.xtra));

                // A selected tag shows the added marker in place of the choose label;
                // itemClickListener flips this by changing selectedMap and refreshing.
                if (selectedMap.containsKey(item.id))
                {
                    holder.txtChoose.setVisibility(View.GONE);
                    holder.cellAdded.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.txtChoose.setVisibility(View.VISIBLE);
                    holder.cellAdded.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public int getItemCount()
        {
            // One extra row is counted while loadingMore is true, matching getItemViewType, which
            // returns 0 for that last index.
            return hashtags.size() + (loadingMore ? 1 : 0);
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        public class ViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Copy of the bound adapter position; the click handler reads the tag on the view
             * rather than this field.
             */
            int adapterPosition;

            public TextView name;
            public TextView hits;
            public TextView txtChoose;
            public TextView txtChoosed;
            public RelativeLayout cellAdded;

            public View cellAction;
            public View all;
            public String id;

            ViewHolder(final View itemView)
            {
                super(itemView);

                name = (TextView) itemView.findViewById(getID("name", context));
                hits = (TextView) itemView.findViewById(getID("hits", context));
                txtChoose = (TextView) itemView.findViewById(getID("txtChoose", context));
                txtChoosed = (TextView) itemView.findViewById(getID("txtChoosed", context));
                cellAdded = (RelativeLayout) itemView.findViewById(getID("cellAdded", context));

                cellAction = itemView.findViewById(getID("cellAction", context));
                all = itemView.findViewById(getID("all", context));

                name.setTypeface(AppSettings.fontSemiBold);
                name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

                hits.setTypeface(AppSettings.fontSemiBold);
                hits.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);

                txtChoose.setTypeface(AppSettings.fontSemiBold);
                txtChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);

                txtChoosed.setTypeface(AppSettings.fontSemiBold);
                txtChoosed.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);

                // All holders share one listener, which relies on the position tag set during
                // binding.
                all.setOnClickListener(itemClickListener);

            }
        }
    }

    // ----- Click listeners

    private Runnable closeSearchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Hides the search box first, then shrinks the bar from its open width to 0.8 of the
            // top bar height over 300 ms while the title fades in and the delete button fades out.
            searchBox.setVisibility(View.GONE);
            playValueAnimator(searchBar, (int) (AppSettings.screenWidth - 40 * AppSettings.density), (int) (AppSettings.topBarHeight * 0.8), 300, new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    // Re-arms the magnifier only when the close animation ends, so the bar cannot
                    // be reopened while it is still shrinking.
                    magnifierButton.setOnClickListener(openSearchClickListener);
                    deleteButton.setVisibility(View.GONE);
                }
            });

            playAnimatorFloat(titleText, "alpha", 0.0f, 1.0f, 300, null, null);
            playAnimatorFloat(deleteButton, "alpha", 1.0f, 0.0f, 300, null, null);
        }
    };

    private Runnable openSearchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Grows the bar to its open width; the search box appears only when the animation
            // ends, and the title fades out as the delete button fades in.
            playValueAnimator(searchBar, (int) (AppSettings.topBarHeight * 0.8), (int) (AppSettings.screenWidth - 40 * AppSettings.density), 300, new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(Animator animation)
                {
                    super.onAnimationEnd(animation);
                    searchBox.setVisibility(View.VISIBLE);
                    // While search is open, the magnifier does nothing; closing the search sets
                    // its listener again.
                    magnifierButton.setOnClickListener(null);
                }
            });
            deleteButton.setVisibility(View.VISIBLE);

            playAnimatorFloat(titleText, "alpha", 1.0f, 0.0f, 300, null, null);
            playAnimatorFloat(deleteButton, "alpha", 0.0f, 1.0f, 300, null, null);
        }
    };


    /**
     * Sends the current tag text to the server as a new hashtag. The result is handled by the
     * WS_CREATE_HASHTAG branch of ServerEvent, which adds and selects the tag.
     */
    private OnClickListener createClickListener = new OnClickListener()
    {
        public void onClick(View v)
        {
            // Skipped once the fragment has detached and hashtagsListener has been cleared. The
            // keyboard is hidden before the main loading overlay is shown.
            if (hashtagsListener != null)
            {
                hideKeyboard(getActivity(), tagEdit.getWindowToken());
                mainListener.showLoading();
                WSManager.doCreateHashtag(HashtagsFragment.this, tagEdit.getText().toString());
            }
        }
    };

    /**
     * Runs 500 ms after the last edit of the search box and restarts the listing from page one
     * with the typed query.
     */
    private Runnable searchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Skipped while a load-more is in flight, since the search would overwrite pagingInfo
            // and the reply would be appended instead of replacing the list. That typed query is
            // then not sent until the next edit.
            if (!loadingMore)
            {
                // A fresh timestamp and page 1 start a new listing. With loadingMore false, the
                // reply replaces hashtags instead of appending to them.
                pagingInfo.page = 1;
                pagingInfo.timestamp = System.currentTimeMillis();
                pagingInfo.query = searchBox.getText().toString();

                handler.post(showLoadingRunnable);
                WSManager.doGetHashtags(HashtagsFragment.this, pagingInfo);
            }
        }
    };

    /**
     * Posts the close animation to handler rather than running it inside the click.
     */
    private OnClickListener closeSearchClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            handler.post(closeSearchRunnable);
        }
    };

    /**
     * Posts the open animation to handler rather than running it inside the click.
     */
    private OnClickListener openSearchClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            handler.post(openSearchRunnable);
        }
    };

    /**
     * Toggles the tapped tag in or out of the selection, then redraws the names line and every
     * row.
     */
    private OnClickListener itemClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The position comes from the tag set in onBindViewHolder, so it indexes hashtags as
            // that list was when the row was last bound.
            int position = (Integer) v.getTag();
            BasicData item = hashtags.get(position);
            // Toggling by id means that selecting a tag and tapping it again restores the previous
            // state exactly.
            if (selectedMap.containsKey(item.id))
                selectedMap.remove(item.id);
            else
                selectedMap.put(item.id, item);
            updateTagsText();
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Commits the selection and leaves the screen.
     */
    private OnClickListener doneClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // When the listener is gone, the selection is not copied back, but the fragment is
            // still closed below.
            if (hashtagsListener != null)
            {
                // Clearing and refilling the same list object means a caller that kept the list
                // passed to newInstance sees the final selection in it, in HashMap iteration
                // order.
                selectedData.clear();
                for (Map.Entry<String, BasicData> entry : selectedMap.entrySet())
                {
                    selectedData.add(entry.getValue());
                }
                hashtagsListener.onHashtagsSelected(true, selectedData);
            }
            if (mainListener != null)
            {
                // Closing is left to mainListener and happens whether or not the callback ran.
                mainListener.onFragmentBack();
            }
        }
    };

    /**
     * The loading image's background must be an AnimationDrawable, since it is cast and started
     * here.
     */
    private Runnable showLoadingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The drawable animation is started before the view becomes visible, so the image is
            // already animating when it appears.
            AnimationDrawable animation = (AnimationDrawable) loadingImage.getBackground();
            animation.start();
            loadingImage.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Posted by ServerEvent after every reply; it stops the frame animation and removes the image
     * from the layout.
     */
    private Runnable hideLoadingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            AnimationDrawable animation = (AnimationDrawable) loadingImage.getBackground();
            animation.stop();
            loadingImage.setVisibility(View.GONE);
        }
    };
}
