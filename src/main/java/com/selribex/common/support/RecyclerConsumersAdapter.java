/*
 * Shows a list of consumers in a RecyclerView, with an optional loading row after the last entry.
 * Each row has an action that is either a follow button or a smile (like) button. The list is
 * typed as Object and each entry is cast to Consumer at bind time, so every element must be a
 * Consumer. topAction chooses the mode: it is read when a holder is created to pick btAction's
 * listener, and again on each bind to pick which button group is visible. View type 0 marks the
 * loading row and 1 a consumer row.
 */
package com.selribex.common.support;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.model.Consumer;

import java.util.ArrayList;

public class RecyclerConsumersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the values for topAction. FOLLOW is the default, and any other value is treated as
     * smile mode by both the holder and bind.
     */
    public final static int TOP_ACTION_FOLLOW = 1;
    public final static int TOP_ACTION_SMILE = 2;

    //internal
    private ArrayList<Object> consumers;
    private Context context;
    /**
     * Only setLoadingMore assigns this, and it does not notify the RecyclerView, so callers must
     * announce the change in item count themselves.
     */
    private boolean loadingMore = false;
    private int topAction = TOP_ACTION_FOLLOW;
    //click
    private View.OnClickListener userClickListener;
    /**
     * All three listeners are read when a ViewHolder is constructed, so they must be set before
     * rows are created.
     */
    private View.OnClickListener followClickListener;
    private View.OnClickListener likeClickListener;

    //View Holder
    public class ViewHolder extends RecyclerView.ViewHolder{
        /**
         * Holds one consumer row. The whole row, the picture button, btAction and imgSmile carry
         * click listeners, and each receives the row position as its tag on bind.
         */
        public View all;
        public PorterShapeImageView picTop;
        public View picTopBt;
        public TextView userName;
        public TextView fullName;
        public TextView quote;
        public ImageView imgRight;
        public TextView txtFollow;
        public View btFollow;
        public View btSmile;
        public View btAction;
        public ImageButton imgSmile;

        ViewHolder(View itemView) {
            super(itemView);

            all = itemView.findViewById(AppUtils.getID("all", context));
            all.setOnClickListener(userClickListener);

            picTop = (PorterShapeImageView)itemView.findViewById(AppUtils.getID("picTop", context));
            picTopBt = itemView.findViewById(AppUtils.getID("picTopBt", context));
            picTopBt.setOnClickListener(userClickListener);

            userName = (TextView)itemView.findViewById(AppUtils.getID("userName", context));
            fullName = (TextView)itemView.findViewById(AppUtils.getID("fullName", context));
            quote = (TextView)itemView.findViewById(AppUtils.getID("quote", context));
            imgRight = (ImageView)itemView.findViewById(AppUtils.getID("imgRight", context));
            txtFollow = (TextView)itemView.findViewById(AppUtils.getID("txtFollow", context));
            // imgRight is looked up twice and ends up holding the iconFollow view, which is the
            // one shown or hidden for the following state at bind.
            imgRight = (ImageView)itemView.findViewById(AppUtils.getID("iconFollow", context));
            btFollow = itemView.findViewById(AppUtils.getID("btFollow", context));
            btSmile = itemView.findViewById(AppUtils.getID("btSmile", context));

            btAction = itemView.findViewById(AppUtils.getID("btAction", context));
            // btAction's listener is fixed here from topAction at creation time. Changing
            // topAction later changes visibility on the next bind but leaves btAction on the
            // listener chosen earlier.
            if(topAction == TOP_ACTION_FOLLOW)
                btAction.setOnClickListener(followClickListener);
            else
                btAction.setOnClickListener(likeClickListener);

            imgSmile = (ImageButton)itemView.findViewById(AppUtils.getID("imgSmile", context));
            // imgSmile gets the like listener regardless of topAction.
            imgSmile.setOnClickListener(likeClickListener);

            FrameLayout.LayoutParams boxLayout = (FrameLayout.LayoutParams)imgSmile.getLayoutParams();
            boxLayout.width = (int)(AppSettings.appScale * 80);
            boxLayout.height = (int)(AppSettings.appScale * 80);

            FrameLayout.LayoutParams picLayout = (FrameLayout.LayoutParams)picTop.getLayoutParams();
            // With appScale 1.5 the picture is 252 by 216 pixels. picTopBt then receives this same
            // params object, so both views share one size.
            picLayout.width = (int)(168 * AppSettings.appScale);
            picLayout.height = (int)(144 * AppSettings.appScale);
            picTopBt.setLayoutParams(picLayout);

            fullName.setTypeface(AppSettings.fontRegular);
            fullName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

            userName.setTypeface(AppSettings.fontSemiBold);
            userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

            quote.setTypeface(AppSettings.fontRegular);
            quote.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

            txtFollow.setTypeface(AppSettings.fontSemiBold);
            txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);
        }
    }

    //Constructor
    public RecyclerConsumersAdapter(Context context, ArrayList<Object> list){
        this.context = context;
        this.consumers = list;
    }

    //Adapter
    @Override
    public int getItemCount(){
        // With 8 consumers and loadingMore true this reports 9 rows, and position 8 is the loading
        // row.
        if(loadingMore)
            return consumers.size() + 1;
        return consumers.size();
    }

    @Override
    public int getItemViewType(int position){
        return loadingMore && position == consumers.size() ? 0 : 1;
    }

    public boolean isLoadingMore(){
        return loadingMore;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position){
        RecyclerView.ViewHolder vh = holder;

        int itemViewType = getItemViewType(position);

        if(itemViewType == 0){
            // The loading row uses the SupportHelpers holder that onCreateViewHolder creates for
            // type 0, and its animation starts on each bind.
            SupportHelpers.LoadingViewHolder loadingViewHolder = (SupportHelpers.LoadingViewHolder)vh;
            loadingViewHolder.startAnim();
            return;
        }

        // The cast throws ClassCastException if this entry is not a Consumer.
        Consumer current = (Consumer)consumers.get(position);
        ViewHolder cellHolder = (ViewHolder)vh;

        cellHolder.fullName.setText(current.fullName);
        cellHolder.userName.setText(current.userName);
        // An empty or null quote clears the text, so a recycled row does not show the previous
        // consumer's quote.
        if(current.quote != null && !current.quote.equals(""))
            cellHolder.quote.setText(current.quote);
        else
            cellHolder.quote.setText("");

        // Any earlier Glide request on the picture is cleared before the new load, so a recycled
        // row never keeps the previous consumer's image and stays empty when pic is null.
        Glide.with(this.context).clear(cellHolder.picTop);
        cellHolder.picTopBt.setTag(position);
        cellHolder.all.setTag(position);
        cellHolder.btAction.setTag(position);
        cellHolder.imgSmile.setTag(position);
        if(current.pic != null) {
            Glide.with(this.context).load(current.pic).into(cellHolder.picTop);
        }

        if(topAction == TOP_ACTION_FOLLOW){
            cellHolder.btSmile.setVisibility(View.GONE);
            cellHolder.btFollow.setVisibility(View.VISIBLE);

            // In follow mode, isConnected picks the following text and shows the icon; otherwise
            // the follow text is shown with the icon hidden.
            if(current.isConnected){
                cellHolder.txtFollow.setText(this.context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", this.context)));
                cellHolder.imgRight.setVisibility(View.VISIBLE);
            }else {
                cellHolder.txtFollow.setText(this.context.getResources().getString(AppUtils.getIDString("STR_FOLLOW", this.context)));
                cellHolder.imgRight.setVisibility(View.GONE);
            }
        }else {
            cellHolder.btSmile.setVisibility(View.VISIBLE);
            cellHolder.btFollow.setVisibility(View.GONE);

            // In smile mode, imgSmile is selected only when myLike is exactly 1; any other value,
            // such as 0, leaves it unselected.
            if(current.myLike == 1)
                cellHolder.imgSmile.setSelected(true);
            else
                cellHolder.imgSmile.setSelected(false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater li = LayoutInflater.from(this.context);
        RecyclerView.ViewHolder ret = null;

        // Type 0 gets the loading holder from loading_cell; all other types inflate consumer_cell.
        if(viewType == 0){
            ret = new SupportHelpers.LoadingViewHolder(li.inflate(AppUtils.getIDLayout("loading_cell", this.context), parent, false), this.context);
            return ret;
        }

        View view = li.inflate(AppUtils.getIDLayout("consumer_cell", this.context), parent, false);
        ret = new ViewHolder(view);

        return ret;
    }

    //Support public functions

    public void setLoadingMore(boolean load){
        loadingMore = load;
    }

    public void setFollowClick(View.OnClickListener listener){
        followClickListener = listener;
    }

    public void setUserClick(View.OnClickListener listener){
        userClickListener = listener;
    }

    public void setLikeClick(View.OnClickListener listener){
        likeClickListener = listener;
    }

    public void setTopAction(int topAction) {
        // Does not notify the adapter; rows already on screen switch their visible button group
        // only when they are bound again.
        this.topAction = topAction;
    }
}
