/*
 * Feeds a list of Comment objects to a RecyclerView and can append a loading row after the last
 * comment. setLoadingMore switches that row on and off. getItemCount and getItemViewType both read
 * the flag, giving view type 0 to the extra row and 1 to comment rows, and onCreateViewHolder and
 * onBindViewHolder branch on that type. View ids, strings and layouts are looked up by name
 * through AppUtils, and sizes are scaled by AppSettings.appScale. Click listeners are attached
 * when a holder is created, and on bind the row position is written into each clickable view's
 * tag.
 */
package com.selribex.common.support;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.model.Comment;

import java.util.ArrayList;

public class RecyclerCommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //internal
    private ArrayList<Comment> comments;
    /**
     * The list is held by reference, so changes the caller makes to it show up once the adapter is
     * notified.
     */
    private Context context;
    /**
     * Only setLoadingMore changes this, and it does not notify the RecyclerView, so callers must
     * announce the added or removed loading row themselves.
     */
    private boolean loadingMore = false;
    //click
    private View.OnClickListener userClickListener;
    /**
     * Both listeners are read when a ViewHolder is constructed, so they must be set before rows
     * are created; holders built earlier keep whatever listener they saw, or none.
     */
    private View.OnClickListener followClickListener;
    //Load View Holder
    private class LoadingHolder extends RecyclerView.ViewHolder{
        /**
         * Holds the loading row. allView and loadingImage are resized at bind time, and the
         * image's background is started as an AnimationDrawable.
         */
        private View allView;
        private ImageView loadingImage;

        LoadingHolder(View v){
            super(v);
            allView = v.findViewById(AppUtils.getID("all",context));
            loadingImage = (ImageView)v.findViewById(AppUtils.getID("loading",context));
        }
    }

    //View Holder
    public class ViewHolder extends RecyclerView.ViewHolder{
        /**
         * Holds one comment row. View lookups, sizes, fonts and listeners are set once here and
         * reused for every comment the holder is recycled into.
         */
        public PorterShapeImageView picTop;
        public View picTopBt;
        public TextView userName;
        public TextView fullName;
        public TextView comment;
        public TextView txtFollow;
        public ImageView imgRight;

        ViewHolder(View itemView) {
            super(itemView);

            picTop = (PorterShapeImageView) itemView.findViewById(AppUtils.getID("picTop", context));
            picTopBt = itemView.findViewById(AppUtils.getID("picTopBt", context));
            userName = (TextView)itemView.findViewById(AppUtils.getID("userName",context));
            fullName = (TextView)itemView.findViewById(AppUtils.getID("fullName", context));
            comment = (TextView)itemView.findViewById(AppUtils.getID("comment", context));
            txtFollow = (TextView)itemView.findViewById(AppUtils.getID("txtFollow",context));
            imgRight = (ImageView)itemView.findViewById(AppUtils.getID("imgRight", context));

            FrameLayout.LayoutParams picLayout = (FrameLayout.LayoutParams)picTop.getLayoutParams();
            // The picture size scales from a 168 by 144 base, so appScale 0.5 gives 84 by 72
            // pixels. The params are changed in place before the view is laid out.
            picLayout.width = (int)(168 * AppSettings.appScale);
            picLayout.height = (int)(144 * AppSettings.appScale);

            picLayout = (FrameLayout.LayoutParams)picTopBt.getLayoutParams();
            picLayout.width = (int)(168 * AppSettings.appScale);
            picLayout.height = (int)(144 * AppSettings.appScale);

            picTopBt.setOnClickListener(userClickListener);
            userName.setOnClickListener(userClickListener);
            fullName.setOnClickListener(userClickListener);
            txtFollow.setOnClickListener(followClickListener);

            userName.setTypeface(AppSettings.fontSemiBold);
            // Text sizes are raw pixels already multiplied by appScale, so unlike sp units they do
            // not follow the system font scale.
            userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
            comment.setTypeface(AppSettings.fontRegular);
            comment.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

            txtFollow.setTypeface(AppSettings.fontSemiBold);
            txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);

            fullName.setTypeface(AppSettings.fontRegular);
            fullName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * AppSettings.appScale);
        }
    }

    //Constructor
    public RecyclerCommentsAdapter(Context context, ArrayList<Comment> list){
        this.context = context;
        this.comments = list;
    }

    //Adapter
    @Override
    public int getItemCount(){
        // With 10 comments and loadingMore true this reports 11 rows.
        if(loadingMore)
            return comments.size() + 1;
        return comments.size();
    }

    @Override
    public int getItemViewType(int position){
        // With 10 comments and loadingMore true, position 10 returns 0 and positions 0 to 9 return
        // 1; with loadingMore false every position returns 1.
        return loadingMore && position == comments.size() ? 0 : 1;
    }

    public boolean isLoadingMore(){
        return loadingMore;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position){
        RecyclerView.ViewHolder vh = holder;

        int itemViewType = getItemViewType(position);

        if(itemViewType == 0){
            LoadingHolder loadingViewHolder = (LoadingHolder)vh;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)loadingViewHolder.allView.getLayoutParams();
            // The loading row spans the full screen width and is 150 scaled pixels high, with a
            // 110 by 110 scaled spinner; the animation is started again on every bind.
            lp.width = AppSettings.screenWidth;
            lp.height = (int)(150 * AppSettings.appScale);
            lp = (FrameLayout.LayoutParams)loadingViewHolder.loadingImage.getLayoutParams();
            lp.width = (int)(110 * AppSettings.appScale);
            lp.height = (int)(110* AppSettings.appScale);
            AnimationDrawable ad = (AnimationDrawable)loadingViewHolder.loadingImage.getBackground();
            ad.start();
            return;
        }

        Comment current = comments.get(position);
        ViewHolder cellHolder = (ViewHolder)vh;

        // Clearing the image first keeps a recycled row from showing the previous comment's
        // picture when this comment has no pic; Glide then loads pic asynchronously.
        cellHolder.picTop.setImageBitmap(null);
        if(current.pic != null) {
            Glide.with(this.context).load(current.pic).into(cellHolder.picTop);
        }

        cellHolder.userName.setText(current.userName);
        cellHolder.fullName.setText(current.fullName);
        cellHolder.comment.setText(current.tagLine);

        // The follow label is hidden on the current consumer's own comments. Otherwise, connected
        // picks the following text and shows the right icon, and not connected picks the follow
        // text without the icon. idUser must be non-null while a consumer is logged in, since
        // equals is called on it.
        if(AppSettings.currentConsumer != null && current.idUser.equals(AppSettings.currentConsumer.id)){
            cellHolder.txtFollow.setVisibility(View.GONE);
            cellHolder.imgRight.setVisibility(View.GONE);
        } else if(current.connected){
            cellHolder.txtFollow.setText(this.context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", this.context)));
            cellHolder.txtFollow.setVisibility(View.VISIBLE);
            cellHolder.imgRight.setVisibility(View.VISIBLE);
        } else {
            cellHolder.txtFollow.setText(this.context.getResources().getString(AppUtils.getIDString("STR_FOLLOW", this.context)));
            cellHolder.txtFollow.setVisibility(View.VISIBLE);
            cellHolder.imgRight.setVisibility(View.GONE);
        }

        // The tags carry the adapter position so the shared click listeners can tell which comment
        // was tapped; they are refreshed on every bind because holders are reused.
        cellHolder.picTopBt.setTag(position);
        cellHolder.userName.setTag(position);
        cellHolder.fullName.setTag(position);
        cellHolder.txtFollow.setTag(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        LayoutInflater li = LayoutInflater.from(this.context);
        RecyclerView.ViewHolder ret = null;

        // Type 0 inflates loading_cell; any other type gets a comment row from user_comment_cell.
        if(viewType == 0){
            ret = new LoadingHolder(li.inflate(AppUtils.getIDLayout("loading_cell", this.context), parent, false));
            return ret;
        }

        View view = li.inflate(AppUtils.getIDLayout("user_comment_cell", this.context), parent, false);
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
}
