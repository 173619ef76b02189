/*
 * Shows PromotionFeed entries as rows with the merchant name, quote, image, follow state, like
 * state and distance from the device, plus one trailing loading row while loadingMore is set.
 * Every position below items.size() is cast to PromotionFeed when bound. Four click listeners are
 * attached inside PromotionViewHolder's constructor. The clickable views carry their bind-time
 * position as a tag, so a shared listener can look up the tapped entry in items. Because the
 * listeners are read at holder creation, the set...Click methods reach only holders built after
 * they are called.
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
import com.selribex.common.model.PromotionFeed;

import java.util.ArrayList;

public class RecyclerLocalPromotionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int LOADING_ITEM_VIEW = 0;
    private static final int ENTRY_ITEM_VIEW = 1;


    private Context context;
    /**
     * Held by reference, so the caller's changes appear on the next count or bind; each element
     * must be a PromotionFeed.
     */
    private ArrayList<Object> items;

    /**
     * When true, getItemCount adds one row at index items.size().
     */
    private boolean loadingMore = false;

    /**
     * All four listeners are captured in PromotionViewHolder's constructor; setting one later does
     * not reach existing holders.
     */
    private View.OnClickListener userClickListener;
    private View.OnClickListener gpsClickListener;
    private View.OnClickListener likeClickListener;
    private View.OnClickListener followClickListener;

    public RecyclerLocalPromotionsAdapter(Context context, ArrayList<Object> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, 4 entries with loadingMore set give getItemCount 5, and position 4 is
        // LOADING_ITEM_VIEW; every other position is an entry row.
        if ((loadingMore) && (position == items.size()))
            return LOADING_ITEM_VIEW;
        else {
            return ENTRY_ITEM_VIEW;
        }


    }

    @Override
    public int getItemCount() {
        int count = items.size();

        if (loadingMore)
            count += 1;

        return count;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == LOADING_ITEM_VIEW) {
            SupportHelpers.LoadingViewHolder loadingHolder = (SupportHelpers.LoadingViewHolder) holder;
            loadingHolder.startAnim();
        } else {
            PromotionFeed entry = (PromotionFeed) items.get(position);

            PromotionViewHolder holderImage = (PromotionViewHolder) holder;

            // Position tags on allView, followButton, likeButton and gpsIcon let the shared
            // listeners find which entry was tapped.
            holderImage.allView.setTag(position);

            holderImage.nameText.setText(entry.merchant_name);
            // A null or empty quote clears the text, so a recycled row shows no stale quote.
            if ((entry.quote != null) && (!entry.quote.equals("")))
                holderImage.quoteText.setText(entry.quote);
            else
                holderImage.quoteText.setText("");

            // Clearing first cancels any request left from this view's previous row, so an entry
            // with a null merchant_image shows no image.
            Glide.with(context).clear(holderImage.topPic);

            holderImage.followButton.setTag(position);
            holderImage.likeButton.setTag(position);

            if (entry.merchant_image != null)
                Glide.with(context).load(entry.merchant_image).into(holderImage.topPic);

            // A location of exactly 0,0 counts as no location. The GPS icon is then disabled and
            // the distance text is blanked below. Either coordinate being non-zero enables it.
            holderImage.gpsIcon.setEnabled((entry.merchant_lat != 0) || (entry.merchant_lon != 0));
            holderImage.gpsIcon.setTag(position);

            // myLike and merchantFollowing act as flags where only 1 means set; any other value is
            // treated as unset.
            if (entry.myLike == 1) {
                holderImage.likeButton.setSelected(true);
            } else {
                holderImage.likeButton.setSelected(false);
            }
            // The follow button is made visible on every bind, whatever its earlier state.
            holderImage.followButton.setVisibility(View.VISIBLE);

            if (entry.merchantFollowing == 1) {
                // The follow label is looked up by resource name on each bind, and the icon
                // appears only in the following state.
                holderImage.followText.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", context)));
                holderImage.followIcon.setVisibility(View.VISIBLE);

            } else {
                holderImage.followText.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOW", context)));
                holderImage.followIcon.setVisibility(View.GONE);
            }

            // A distance is shown only when the merchant has a location and AppSettings.myLocation
            // is non-null. Location.distanceTo gives meters, and the string
            // AppUtils.getDistanceString returns for that value is displayed.
            if (((entry.merchant_lat != 0) || (entry.merchant_lon != 0)) && (AppSettings.myLocation != null)) {
                // The provider name is left empty because this Location only carries coordinates
                // for distanceTo.
                Location loc = new Location("");
                loc.setLatitude(entry.merchant_lat);
                loc.setLongitude(entry.merchant_lon);
                float dist = AppSettings.myLocation.distanceTo(loc);

                holderImage.gpsText.setText(AppUtils.getDistanceString(dist));
            } else
                holderImage.gpsText.setText("");

            holderImage.promoName.setText(entry.name);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        LayoutInflater inflater = LayoutInflater.from(context);

        if (viewType == LOADING_ITEM_VIEW) {
            v = inflater.inflate(AppUtils.getIDLayout("loading_cell", context), parent, false);
            return new SupportHelpers.LoadingViewHolder(v, context);
        } else {
            // Entry rows use the promotion_smile_follow_cell layout, resolved by name.
            v = inflater.inflate(AppUtils.getIDLayout("promotion_smile_follow_cell", context), parent, false);

            PromotionViewHolder holderImage = new PromotionViewHolder(v);

            return holderImage;
        }
    }


    public void setUserClick(View.OnClickListener userClickListener) {
        this.userClickListener = userClickListener;
    }

    public void setGpsClick(View.OnClickListener gpsClickListener) {
        this.gpsClickListener = gpsClickListener;
    }

    public void setLikeClick(View.OnClickListener likeClickListener) {
        this.likeClickListener = likeClickListener;
    }

    public void setFollowClick(View.OnClickListener followClickListener) {
        this.followClickListener = followClickListener;
    }

    /**
     * Only flips the flag; the count and view types change on their next call, with no
     * notification sent from here.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * Looks up views by resource name, wires the four listeners, then sizes views and text from
     * AppSettings.appScale once per holder.
     */
    private class PromotionViewHolder extends RecyclerView.ViewHolder {
        public ImageView gpsIcon;
        public TextView quoteText;
        public PorterShapeImageView topPic;
        public TextView promoLabel;
        public TextView promoName;
        public View rowPromo;
        public View rowInfo;
        public ImageButton likeButton;
        View allView;
        TextView gpsText;
        TextView nameText;
        View followButton;
        TextView followText;
        View followIcon;

        PromotionViewHolder(View v) {
            super(v);

            allView = v.findViewById(AppUtils.getID("all", context));
            allView.setOnClickListener(userClickListener);


            gpsIcon = v.findViewById(AppUtils.getID("iconGps", context));
            gpsIcon.setOnClickListener(gpsClickListener);

            topPic = v.findViewById(AppUtils.getID("picTop", context));


            promoLabel = v.findViewById(AppUtils.getID("promoLabel", context));
            promoName = v.findViewById(AppUtils.getID("promoName", context));

            rowPromo = v.findViewById(AppUtils.getID("rowPromo", context));
            rowInfo = v.findViewById(AppUtils.getID("rowInfo", context));

            nameText = v.findViewById(AppUtils.getID("name", context));
            gpsText = v.findViewById(AppUtils.getID("txtGps", context));


            v.findViewById(AppUtils.getID("btAction", context));

            likeButton = v.findViewById(AppUtils.getID("imgSmile", context));
            likeButton.setOnClickListener(likeClickListener);

            followButton = v.findViewById(AppUtils.getID("btFollow", context));
            followText = v.findViewById(AppUtils.getID("txtFollow", context));
            followIcon = v.findViewById(AppUtils.getID("iconFollow", context));
            followButton.setOnClickListener(followClickListener);

            quoteText = v.findViewById(AppUtils.getID("quote", context));


            // star is sized but not kept as a field. Its parent must be a FrameLayout for this
            // cast to succeed.
            FrameLayout.LayoutParams paramsStar = (FrameLayout.LayoutParams) v.findViewById(AppUtils.getID("star", context)).getLayoutParams();
            // For example, at appScale 0.5 the star becomes 84 by 72 px, truncated by the int
            // cast.
            paramsStar.width = (int) (168 * AppSettings.appScale);
            paramsStar.height = (int) (144 * AppSettings.appScale);

            FrameLayout.LayoutParams paramsPic = (FrameLayout.LayoutParams) topPic.getLayoutParams();
            paramsPic.width = (int) (66 * AppSettings.appScale);
            paramsPic.height = (int) (56 * AppSettings.appScale);
            paramsPic.bottomMargin = (int) (8 * AppSettings.appScale);

            RelativeLayout.LayoutParams paramsGps = (RelativeLayout.LayoutParams) gpsIcon.getLayoutParams();
            paramsGps.width = (int) (32 * AppSettings.appScale);
            paramsGps.height = (int) (50 * AppSettings.appScale);

            // rowInfo and rowPromo get the same scaled start margin, so both rows are indented by
            // the same amount.
            LinearLayout.LayoutParams paramsInfoTop = (LinearLayout.LayoutParams) rowInfo.getLayoutParams();
            paramsInfoTop.setMarginStart((int) (100 * AppSettings.appScale));
            // A minimum rather than fixed height lets the row grow past 170 scaled units when its
            // text needs more.
            rowInfo.setMinimumHeight((int) (170 * AppSettings.appScale));

            LinearLayout.LayoutParams paramsInfoBottom = (LinearLayout.LayoutParams) rowPromo.getLayoutParams();
            paramsInfoBottom.setMarginStart((int) (100 * AppSettings.appScale));

            // The like button's parent must be a FrameLayout here, while gpsIcon's above must be a
            // RelativeLayout.
            FrameLayout.LayoutParams paramsSmile = (FrameLayout.LayoutParams) likeButton.getLayoutParams();
            paramsSmile.width = (int) (80 * AppSettings.appScale);
            paramsSmile.height = (int) (80 * AppSettings.appScale);


            // Text sizes are raw pixels scaled by appScale, so the system font-scale setting does
            // not change them.
            nameText.setTypeface(AppSettings.fontSemiBold);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

            quoteText.setTypeface(AppSettings.fontRegular);
            quoteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

            promoLabel.setTypeface(AppSettings.fontSemiBold);
            promoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
            promoName.setTypeface(AppSettings.fontRegular);
            promoName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

            gpsText.setTypeface(AppSettings.fontRegular);
            gpsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * AppSettings.appScale);

            followText.setTypeface(AppSettings.fontSemiBold);
            followText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);
        }
    }
}
