/*
 * Feeds a RecyclerView with merchant grid cells from a caller-owned list, adding one loading cell
 * at the end while loadingMore is set. onCreateViewHolder inflates the loading cell or the square
 * merchant cell. The square holder finds its views, attaches listeners and sizes the picture to a
 * third of the screen width, once per holder. onBindViewHolder fills name, quote, picture, follow
 * and like state, distance and a row of ten stars from the merchant's points. Listeners are read
 * when a holder is built, so they must be set before the list creates cells.
 */
package com.selribex.common.support;

import android.content.Context;
import android.location.Location;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.model.Merchant;

import java.util.ArrayList;

public class RecyclerMerchantsGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_LOADING = 0;
    private static final int VIEW_ROW = 1;

    private Context context;
    private ArrayList<Object> items;
    private View.OnClickListener userClickListener;
    private View.OnClickListener followClickListener;
    private View.OnClickListener gpsClickListener;
    private View.OnClickListener likeClickListener;
    /**
     * While true, one extra position past the last merchant is reported and bound as the loading
     * cell.
     */
    private boolean loadingMore = false;

    public RecyclerMerchantsGridAdapter(Context ctx, ArrayList<Object> objects) {
        context = ctx;
        items = objects;
    }

    @Override
    public int getItemCount() {
        // With 8 merchants and loadingMore set the count is 9, and position 8 is the loading cell.
        int count = items.size();

        if (loadingMore)
            count++;

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (loadingMore && position == items.size())
            return VIEW_LOADING;

        return VIEW_ROW;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The loading cell holds no merchant; only its animation is started.
        if (getItemViewType(position) == VIEW_LOADING) {
            SupportHelpers.LoadingViewHolder loadingHolder = (SupportHelpers.LoadingViewHolder) holder;
            loadingHolder.startAnim();
            return;
        }

        Merchant merchant = (Merchant) items.get(position);
        MerchantSquareViewHolder merchHolder = (MerchantSquareViewHolder) holder;

        merchHolder.container.setTag(position);

        merchHolder.nameText.setText(merchant.name);

        // The quote text is set when it is non-empty. Otherwise it is cleared for the reused
        // cell.
        if (merchant.quote != null && !merchant.quote.equals(""))
            merchHolder.quoteText.setText(merchant.quote);
        else
            merchHolder.quoteText.setText("");

        // Clearing drops a pending load or the old image of the reused cell, so a merchant with a
        // null pic shows an empty picture instead of another merchant's.
        Glide.with(context).clear(merchHolder.topPicture);

        // Positions go into tags because the shared listeners receive only the clicked view.
        merchHolder.followButton.setTag(position);
        merchHolder.smileButton.setTag(position);

        if (merchant.pic != null)
            Glide.with(context).load(merchant.pic).into(merchHolder.topPicture);

        // A location of exactly 0,0 counts as none: the GPS icon is disabled and no distance is
        // shown.
        merchHolder.gpsIcon.setEnabled(merchant.lat != 0 || merchant.lon != 0);
        merchHolder.gpsIcon.setTag(position);
        merchHolder.gpsText.setTag(position);
        merchHolder.topPictureButton.setTag(position);
        merchHolder.nameText.setTag(position);
        // Unlike the list adapter, the grid always shows the follow button and sets both follow
        // and like state.
        merchHolder.followButton.setVisibility(View.VISIBLE);

        if (merchant.isFollow) {
            merchHolder.followText.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", context)));
            merchHolder.followIcon.setVisibility(View.VISIBLE);
        } else {
            merchHolder.followText.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOW", context)));
            merchHolder.followIcon.setVisibility(View.GONE);
        }

        // Only myLike equal to 1 selects the smile button; every bind sets the state so reused
        // cells are reset.
        if (merchant.myLike == 1) {
            merchHolder.smileButton.setSelected(true);
        } else {
            merchHolder.smileButton.setSelected(false);
        }

        // distanceTo returns meters from AppSettings.myLocation, for example 2300.0 for a merchant
        // 2.3 km away; without a stored location the text is cleared.
        if ((merchant.lat != 0 || merchant.lon != 0) && AppSettings.myLocation != null) {

            Location locB = new Location("");
            locB.setLatitude(merchant.lat);
            locB.setLongitude(merchant.lon);

            float distance = AppSettings.myLocation.distanceTo(locB);
            merchHolder.gpsText.setText(AppUtils.getDistanceString(distance));
        } else {
            merchHolder.gpsText.setText("");
        }

        // Stars up to points are selected and disabled, the rest unselected and enabled: with
        // points 3, stars one to three are filled and four to ten are not.
        for (int i=0; i<10; i++) {
            ImageView ic = merchHolder.stars.get(i);
            if (merchant.points >= i + 1) {
                ic.setSelected(true);
                ic.setEnabled(false);
            } else {
                ic.setSelected(false);
                ic.setEnabled(true);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater li = LayoutInflater.from(context);

        if (viewType == VIEW_LOADING) {
            View view = li.inflate(AppUtils.getIDLayout("loading_cell", context), parent, false);
            return new SupportHelpers.LoadingViewHolder(view, context);
        }

        View view = li.inflate(AppUtils.getIDLayout("merchant_square_cell", context), parent, false);

        return new MerchantSquareViewHolder(view);
    }

    public void setFollowClick(View.OnClickListener listener) {
        followClickListener = listener;
    }

    public void setGpsClick(View.OnClickListener listener) {
        gpsClickListener = listener;
    }

    public void setLikeClick(View.OnClickListener listener) {
        likeClickListener = listener;
    }

    /**
     * This changes getItemCount without notifying the RecyclerView, so the caller must send the
     * matching insert or remove notification.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public void setUserClick(View.OnClickListener listener) {
        userClickListener = listener;
    }

    /**
     * An inner class, so the constructor reads the adapter's context and listener fields at the
     * time the cell is created.
     */
    private class MerchantSquareViewHolder extends RecyclerView.ViewHolder {

        public View container;
        public PorterShapeImageView topPicture;
        public View topPictureButton;
        public TextView nameText;
        public TextView quoteText;
        public ImageView gpsIcon;
        public TextView gpsText;
        public TextView followText;
        public View followIcon;
        public View followButton;
        public ImageButton smileButton;
        /**
         * Filled in order star1 to star10 by the constructor, so index i holds the view for star i
         * + 1 that bind reads.
         */
        private ArrayList<ImageView> stars = new ArrayList<>();

        MerchantSquareViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(AppUtils.getID("all", context));
            gpsIcon = itemView.findViewById(AppUtils.getID("iconGps", context));
            // Listener fields are read here once; changing them on the adapter later does not
            // reach cells already created.
            gpsIcon.setOnClickListener(gpsClickListener);

            topPicture = itemView.findViewById(AppUtils.getID("picTop", context));
            topPictureButton = itemView.findViewById(AppUtils.getID("picTopBt", context));
            topPictureButton.setOnClickListener(userClickListener);

            nameText = itemView.findViewById(AppUtils.getID("name", context));
            nameText.setOnClickListener(userClickListener);

            quoteText = itemView.findViewById(AppUtils.getID("quote", context));
            gpsText = itemView.findViewById(AppUtils.getID("txtGps", context));
            gpsText.setOnClickListener(gpsClickListener);
            followText = itemView.findViewById(AppUtils.getID("txtFollow", context));
            followIcon = itemView.findViewById(AppUtils.getID("iconFollow", context));
            followButton = itemView.findViewById(AppUtils.getID("btFollow", context));
            followButton.setOnClickListener(followClickListener);

            smileButton = itemView.findViewById(AppUtils.getID("imgSmile", context));
            smileButton.setOnClickListener(likeClickListener);

            FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) topPicture.getLayoutParams();
            llp.width = AppSettings.screenWidth / 3;
            // Height keeps the 144 to 168 ratio at a third of the screen: with width 1080 and
            // scale 1.0, 360 times 144 is 51840, divided by 168 gives 308.
            llp.height = (int) ((AppSettings.screenWidth / 3) * (AppSettings.appScale * 144)) / (int) (AppSettings.appScale * 168);
            llp = (FrameLayout.LayoutParams) topPictureButton.getLayoutParams();
            llp.width = AppSettings.screenWidth / 3;
            llp.height = (int) ((AppSettings.screenWidth / 3) * (AppSettings.appScale * 144)) / (int) (AppSettings.appScale * 168);

            RelativeLayout.LayoutParams llp2 = (RelativeLayout.LayoutParams) gpsIcon.getLayoutParams();
            llp2.width = (int) (AppSettings.appScale * 32);
            llp2.height = (int) (AppSettings.appScale * 50);

            LinearLayout.LayoutParams llp3 = (LinearLayout.LayoutParams) smileButton.getLayoutParams();
            llp3.width = (int) (AppSettings.appScale * 80);
            llp3.height = (int) (AppSettings.appScale * 80);

            // Looks up ten views named star1 to star10; each is sized to 40 scaled pixels, 60 at
            // scale 1.5.
            for (int i=0; i<10; i++) {
                int id = AppUtils.getID("star" + (i + 1), context);
                ImageView ic = itemView.findViewById(id);
                LinearLayout.LayoutParams lop = (LinearLayout.LayoutParams) ic.getLayoutParams();
                lop.width = (int) (AppSettings.appScale * 40);
                lop.height = (int) (AppSettings.appScale * 40);
                stars.add(ic);
            }

            nameText.setTypeface(AppSettings.fontSemiBold);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);
            quoteText.setTypeface(AppSettings.fontRegular);
            quoteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 30);
            followText.setTypeface(AppSettings.fontSemiBold);
            followText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 25);
            gpsText.setTypeface(AppSettings.fontRegular);
            gpsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 35);

            // Name and quote get fixed heights of 50 and 80 scaled pixels, so cells line up at the
            // same height whatever the text length.
            LinearLayout.LayoutParams llpt = (LinearLayout.LayoutParams) nameText.getLayoutParams();
            llpt.height = (int) (AppSettings.appScale * 50);
            llpt = (LinearLayout.LayoutParams) quoteText.getLayoutParams();
            llpt.height = (int) (AppSettings.appScale * 80);
        }
    }
}
