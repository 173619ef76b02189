/*
 * Feeds a RecyclerView with merchant rows from a caller-owned list, adding one loading row at the
 * end while loadingMore is set. onCreateViewHolder inflates either the loading cell or the
 * merchant cell. The inner holder then finds its views, attaches the click listeners and scales
 * sizes and fonts from AppSettings, once per holder. onBindViewHolder fills name, quote, picture,
 * follow or smile state, distance and promo for each position, and tags clickable views with that
 * position. Listeners and topAction are read when a holder is built, so their setters have to run
 * before the list creates rows.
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

public class RecyclerMerchantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private static final int VIEW_LOADING = 0;
    private static final int VIEW_ROW = 1;

    private Context context;
    /**
     * Held by reference, so the caller's later changes to the list show up here once the adapter
     * is notified; every element is cast to Merchant on bind, so only Merchant objects may be
     * stored.
     */
    private ArrayList<Object> items;
    private View.OnClickListener userClickListener;
    private View.OnClickListener followClickListener;
    private View.OnClickListener gpsClickListener;
    private View.OnClickListener likeClickListener;

    private boolean loadingMore = false;
    /**
     * Any value other than TOP_ACTION_FOLLOW takes the smile branch in bind and makes the holder
     * attach likeClickListener to the action button.
     */
    private int topAction = TOP_ACTION_FOLLOW;

    public static final int TOP_ACTION_FOLLOW = 1;
    public static final int TOP_ACTION_SMILE = 2;

    public RecyclerMerchantsAdapter(Context ctx, ArrayList<Object> objects) {
        context = ctx;
        items = objects;
    }

    @Override
    public int getItemCount() {
        // With 5 merchants and loadingMore set the count is 6, and position 5 is the loading row.
        int count = items.size();

        if (loadingMore)
            count++;

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position one past the last merchant can be the loading row, and only while
        // loadingMore is true; all other positions are merchant rows.
        if (loadingMore && position == items.size())
            return VIEW_LOADING;

        return VIEW_ROW;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        // The loading row carries no merchant data; its animation is restarted each time it is
        // bound.
        if (getItemViewType(position) == VIEW_LOADING) {
            SupportHelpers.LoadingViewHolder loadingHolder = (SupportHelpers.LoadingViewHolder) holder;
            loadingHolder.startAnim();
            return;
        }

        Merchant merchant = (Merchant) items.get(position);
        MerchantViewHolder merchHolder = (MerchantViewHolder) holder;

        // Each clickable view is tagged with the position bound here, because the shared listeners
        // receive only the clicked view and this tag is how a click maps back to a row.
        merchHolder.container.setTag(position);

        merchHolder.nameText.setText(merchant.name);

        // The quote text is cleared when it is empty, so a recycled row does not keep the
        // quote of the merchant bound before.
        if (merchant.quote != null && !merchant.quote.equals(""))
            merchHolder.quoteText.setText(merchant.quote);
        else
            merchHolder.quoteText.setText("");

        // Clearing first cancels any load still pending for the recycled view and drops its old
        // image, so a merchant with a null pic shows no picture left from another row.
        Glide.with(context).clear(merchHolder.topPicture);

        merchHolder.actionButton.setTag(position);
        merchHolder.smileImage.setTag(position);

        if (merchant.pic != null)
            Glide.with(context).load(merchant.pic).into(merchHolder.topPicture);

        // A merchant at exactly 0,0 is treated as having no location: the icon is disabled and the
        // distance text below is left empty.
        merchHolder.gpsIcon.setEnabled(merchant.lat != 0 || merchant.lon != 0);
        merchHolder.gpsIcon.setTag(position);
        merchHolder.gpsText.setTag(position);
        merchHolder.topPictureButton.setTag(position);
        merchHolder.nameText.setTag(position);

        // Both buttons get an explicit visibility on every bind, so a recycled row never keeps the
        // layout of the previous mode.
        if (topAction == TOP_ACTION_FOLLOW) {

            merchHolder.smileButton.setVisibility(View.GONE);
            merchHolder.followButton.setVisibility(View.VISIBLE);

            if (merchant.isFollow) {
                merchHolder.followText.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", context)));
                merchHolder.followIcon.setVisibility(View.VISIBLE);
            } else {
                merchHolder.followText.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOW", context)));
                merchHolder.followIcon.setVisibility(View.GONE);
            }
        } else {
            merchHolder.smileButton.setVisibility(View.VISIBLE);
            merchHolder.followButton.setVisibility(View.GONE);

            // Only a myLike of exactly 1 marks the smile as selected; any other value clears it.
            if (merchant.myLike == 1) {
                merchHolder.smileImage.setSelected(true);
            } else {
                merchHolder.smileImage.setSelected(false);
            }
        }

        // Location.distanceTo gives meters; for example a merchant 1500 m from
        // AppSettings.myLocation passes 1500.0 to getDistanceString. Without a stored device
        // location the text is cleared.
        if ((merchant.lat != 0 || merchant.lon != 0) && AppSettings.myLocation != null) {

            Location locB = new Location("");
            locB.setLatitude(merchant.lat);
            locB.setLongitude(merchant.lon);

            float distance = AppSettings.myLocation.distanceTo(locB);
            merchHolder.gpsText.setText(AppUtils.getDistanceString(distance));
        } else {
            merchHolder.gpsText.setText("");
        }

        // The promo row is hidden whenever the merchant has no promo, so its name text is only set
        // when it will be shown.
        if (merchant.promo != null) {
            merchHolder.promoRow.setVisibility(View.VISIBLE);
            merchHolder.promoName.setText(merchant.promo.name);
        } else {
            merchHolder.promoRow.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater li = LayoutInflater.from(context);

        // viewType comes from getItemViewType, so only the trailing loading position gets the
        // loading cell.
        if (viewType == VIEW_LOADING) {
            View view = li.inflate(AppUtils.getIDLayout("loading_cell", context), parent, false);
            return new SupportHelpers.LoadingViewHolder(view, context);
        }

        View view = li.inflate(AppUtils.getIDLayout("merchant_cell", context), parent, false);

        return new MerchantViewHolder(view);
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
     * This changes getItemCount by one without notifying the RecyclerView, so the caller has to
     * issue the matching insert or remove notification.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    /**
     * Bind reads the new mode at once, but holders already built keep the listener chosen in their
     * constructor for the action button.
     */
    public void setTopAction(int topAction) {
        this.topAction = topAction;
    }

    public void setUserClick(View.OnClickListener listener) {
        userClickListener = listener;
    }

    /**
     * An inner class, so the constructor reads the adapter's context, listeners and topAction as
     * they stand when the holder is created.
     */
    private class MerchantViewHolder extends RecyclerView.ViewHolder {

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
        public View smileButton;
        public View actionButton;
        public ImageButton smileImage;
        public TextView promoLabel;
        public TextView promoName;
        public View promoRow;
        public View infoRow;

        MerchantViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(AppUtils.getID("all", context));
            gpsIcon = itemView.findViewById(AppUtils.getID("iconGps", context));
            // The listener field is read once here; a listener set on the adapter later is not
            // seen by this holder.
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
            smileButton = itemView.findViewById(AppUtils.getID("btSmile", context));
            actionButton = itemView.findViewById(AppUtils.getID("btAction", context));

            // The action button gets the follow or the like listener depending on the mode at
            // creation time, while smileImage always gets the like listener.
            if (topAction == TOP_ACTION_FOLLOW) {
                actionButton.setOnClickListener(followClickListener);
            } else {
                actionButton.setOnClickListener(likeClickListener);
            }

            smileImage = itemView.findViewById(AppUtils.getID("imgSmile", context));
            smileImage.setOnClickListener(likeClickListener);

            promoLabel = itemView.findViewById(AppUtils.getID("promoLabel", context));
            promoName = itemView.findViewById(AppUtils.getID("promoName", context));
            promoRow = itemView.findViewById(AppUtils.getID("rowPromo", context));
            infoRow = itemView.findViewById(AppUtils.getID("rowInfo", context));

            // The picture size scales with appScale: at 1.5 it becomes 252 by 216 pixels, and the
            // picture button is given the same layout params so it covers the picture.
            FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) topPicture.getLayoutParams();
            llp.width = (int) (AppSettings.appScale * 168);
            llp.height = (int) (AppSettings.appScale * 144);
            topPictureButton.setLayoutParams(llp);

            LinearLayout.LayoutParams llpi = (LinearLayout.LayoutParams) infoRow.getLayoutParams();
            // The info and promo rows are indented by 100 scaled pixels, which at scale 1.5 is
            // 150.
            llpi.setMarginStart((int) (AppSettings.appScale * 100));
            LinearLayout.LayoutParams llpp = (LinearLayout.LayoutParams) promoRow.getLayoutParams();
            llpp.setMarginStart((int) (AppSettings.appScale * 100));

            RelativeLayout.LayoutParams llp2 = (RelativeLayout.LayoutParams) gpsIcon.getLayoutParams();
            llp2.width = (int) (AppSettings.appScale * 32);
            llp2.height = (int) (AppSettings.appScale * 50);

            FrameLayout.LayoutParams llp3 = (FrameLayout.LayoutParams) smileImage.getLayoutParams();
            llp3.width = (int) (AppSettings.appScale * 80);
            llp3.height = (int) (AppSettings.appScale * 80);

            nameText.setTypeface(AppSettings.fontSemiBold);
            // Sizes are given in raw pixels, so appScale alone does the scaling: at 1.5 the name
            // is 60 px and the quote 45 px.
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);
            quoteText.setTypeface(AppSettings.fontRegular);
            quoteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 30);
            followText.setTypeface(AppSettings.fontSemiBold);
            followText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 25);
            gpsText.setTypeface(AppSettings.fontRegular);
            gpsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 35);
            
            promoLabel.setTypeface(AppSettings.fontSemiBold);
            promoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);
            promoName.setTypeface(AppSettings.fontRegular);
            promoName.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 30);
        }
    }
}
