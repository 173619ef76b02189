/*
 * Feeds a RecyclerView with rows drawn from a shared list that can mix merchant header rows and
 * image tiles, plus one trailing loading row while more data is being fetched. The row kind for
 * each position comes from the runtime class of the element at that position. Merchant elements
 * bind to HeaderViewHolder. FeedEntry and PromotionFeed elements bind to square ViewHolderImage
 * tiles. The extra slot past the end binds to SupportHelpers.LoadingViewHolder. Click listeners
 * are read inside the holder constructors, so setMoreClick and setImageClick affect only holders
 * created after they are called.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.model.FeedEntry;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.PromotionFeed;

import java.util.ArrayList;

public class RecyclerHomeMerchantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; the three
     * values must stay distinct for each row to get the matching holder.
     */
    private static final int LOADING_ITEM_VIEW = 0;
    private static final int ENTRY_ITEM_VIEW = 1;
    private static final int MERCHANT_HEADER = 3;

    private Context context;
    /**
     * Held by reference, not copied, so the caller's later changes show up on the next count or
     * bind. Elements are expected to be Merchant, FeedEntry or PromotionFeed.
     */
    private ArrayList<Object> items;

    /**
     * When true, one loading row is appended at index items.size().
     */
    private boolean loadingMore = false;

    /**
     * Both listeners are read only in holder constructors, so replacing one later does not reach
     * holders that already exist.
     */
    private View.OnClickListener moreClickListener;
    private View.OnClickListener imageClickListener;


    public RecyclerHomeMerchantAdapter(Context context, ArrayList<Object> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        // The loading row sits just past the last element. For example, with 5 items and
        // loadingMore set, getItemCount is 6 and position 5 is LOADING_ITEM_VIEW. Every other
        // position is typed by the class of its element.
        if ((loadingMore) && (position == items.size()))
            return LOADING_ITEM_VIEW;
        else {
            if (items.get(position) instanceof Merchant)
                return MERCHANT_HEADER;

            else return ENTRY_ITEM_VIEW;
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
        // Branches on the same view type that onCreateViewHolder used for this position, so each
        // cast below matches the holder class built for it.
        if (getItemViewType(position) == LOADING_ITEM_VIEW) {
            SupportHelpers.LoadingViewHolder loadingHolder = (SupportHelpers.LoadingViewHolder) holder;
            loadingHolder.startAnim();
        } else {
            Object item = items.get(position);

            if (item instanceof Merchant) {
                Merchant entry = (Merchant) item;

                HeaderViewHolder header = (HeaderViewHolder) holder;

                header.txtUserName.setText(entry.name);

                // Each label picks a plural string found by name through AppUtils.getIDPlural,
                // using the count narrowed to int. A count of 1 and a count of 3 can therefore
                // select different wordings. The number fields below print the value without
                // narrowing.
                String offers = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_MERCHANT_HEADER_OFFERS", context), (int) entry.offers);
                header.lblOffers.setText(offers);
                String points = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_MERCHANT_HEADER_POINTS", context), (int) entry.points);
                header.lblPoints.setText(points);
                String schoppers = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_MERCHANT_HEADER_SCHOPPERS", context), (int) entry.schoppers);
                header.lblSchoppers.setText(schoppers);
                String tags = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_MERCHANT_HEADER_TAGS", context), (int) entry.tags);
                header.lblTags.setText(tags);

                header.txtOffers.setText(String.valueOf(entry.offers));
                header.txtPoints.setText(String.valueOf(entry.points));
                header.txtSchoppers.setText(String.valueOf(entry.schoppers));
                header.txtTags.setText(String.valueOf(entry.tags));

                // Only a non-empty quote is written; for a null or empty quote, txtQuote keeps the
                // text it already had.
                if ((entry.quote != null) && (!entry.quote.equals("")))
                    header.txtQuote.setText(entry.quote);


                // Glide ties each load to its target view and replaces any earlier request on that
                // view when a holder is reused.
                Glide.with(context).load(entry.pic).into(header.pic);
                Glide.with(context).load(entry.cover).into(header.coverImage);

                // These three header controls are hidden on every bind, whatever the merchant's
                // data.
                header.txtFollow.setVisibility(View.GONE);
                header.imgRight.setVisibility(View.GONE);
                header.imgSmile.setVisibility(View.GONE);
            } else if (item instanceof FeedEntry) {


                // FeedEntry and PromotionFeed differ here only in which field holds the image URL.
                // Both tag the clickable view with the bind-time position.
                ViewHolderImage holderImage = (ViewHolderImage) holder;

                FeedEntry entry = (FeedEntry) items.get(position);

                Glide.with(context).load(entry.imageName).into(holderImage.pic);

                // imageClickListener can read this tag to find the tapped element in items.
                holderImage.all.setTag(position);
            } else {
                // Any element that is neither Merchant nor FeedEntry is cast to PromotionFeed, and
                // any other type throws ClassCastException here.
                ViewHolderImage holderImage = (ViewHolderImage) holder;

                PromotionFeed entry = (PromotionFeed) items.get(position);

                Glide.with(context).load(entry.image).into(holderImage.pic);

                holderImage.all.setTag(position);
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // Layouts are resolved by name through AppUtils.getIDLayout and inflated with attachToRoot
        // false, because RecyclerView attaches row views itself.
        LayoutInflater inflater = LayoutInflater.from(context);

        if (viewType == LOADING_ITEM_VIEW) {
            v = inflater.inflate(AppUtils.getIDLayout("loading_cell", context), parent, false);
            return new SupportHelpers.LoadingViewHolder(v, context);
        } else if (viewType == MERCHANT_HEADER) {
            v = inflater.inflate(AppUtils.getIDLayout("merchant_header", context), parent, false);

            HeaderViewHolder header = new HeaderViewHolder(v);
            return header;
        } else {
            // ENTRY_ITEM_VIEW, and any code other than the two above, falls through to the image
            // tile.
            v = inflater.inflate(AppUtils.getIDLayout("post_image_cell", context), parent, false);

            ViewHolderImage holder = new ViewHolderImage(v);

            return holder;
        }
    }

    /**
     * Affects only header holders constructed after this call.
     */
    public void setMoreClick(View.OnClickListener moreClickListener) {
        this.moreClickListener = moreClickListener;
    }

    /**
     * Affects only image tiles constructed after this call.
     */
    public void setImageClick(View.OnClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    /**
     * Only flips the flag. getItemCount and getItemViewType reflect it on their next call, and no
     * change notification is sent from here.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    /**
     * Tile holder whose clickable view gets whatever imageClickListener held when the tile was
     * constructed.
     */
    public class ViewHolderImage extends RecyclerView.ViewHolder {
        public ImageView pic;
        public View all;

        ViewHolderImage(View v) {
            super(v);

            pic = v.findViewById(AppUtils.getID("pic", context));
            FrameLayout.LayoutParams paramsTop = (FrameLayout.LayoutParams) pic.getLayoutParams();
            // Width and height are both a third of screenWidth, making the tile square; for
            // example, a screenWidth of 1080 gives 360 by 360 px.
            paramsTop.width = AppSettings.screenWidth / 3;
            paramsTop.height = AppSettings.screenWidth / 3;

            all = v.findViewById(AppUtils.getID("all", context));
            all.setOnClickListener(imageClickListener);
        }
    }

    /**
     * Applies fixed sizes, fonts and text sizes once per holder, so onBindViewHolder only has to
     * fill in merchant data.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private ImageView coverImage;

        private ImageView patternImage;
        public PorterShapeImageView pic;
        public TextView txtUserName;
        public TextView txtFollow;
        public ImageView imgRight;
        public ImageButton imgSmile;
        public ImageView btMore;
        public TextView txtQuote;
        public TextView txtOffers;
        public TextView txtPoints;
        public TextView txtSchoppers;
        public TextView txtTags;

        public TextView lblOffers;
        public TextView lblPoints;
        public TextView lblSchoppers;
        public TextView lblTags;


        HeaderViewHolder(View v) {
            super(v);

            coverImage = v.findViewById(AppUtils.getID("coverImage", context));

            patternImage = v.findViewById(AppUtils.getID("pattern", context));

            pic = v.findViewById(AppUtils.getID("pic", context));

            txtUserName = v.findViewById(AppUtils.getID("txtUserName", context));
            txtFollow = v.findViewById(AppUtils.getID("txtFollow", context));

            imgRight = v.findViewById(AppUtils.getID("imgRight", context));
            imgSmile = v.findViewById(AppUtils.getID("imgSmile", context));
            btMore = v.findViewById(AppUtils.getID("btMore", context));
            btMore.setOnClickListener(moreClickListener);

            txtQuote = v.findViewById(AppUtils.getID("txtQuote", context));

            txtOffers = v.findViewById(AppUtils.getID("txtOffers", context));
            txtPoints = v.findViewById(AppUtils.getID("txtPoints", context));
            txtSchoppers = v.findViewById(AppUtils.getID("txtSchoppers", context));
            txtTags = v.findViewById(AppUtils.getID("txtTags", context));
            lblOffers = v.findViewById(AppUtils.getID("lblOffers", context));
            lblPoints = v.findViewById(AppUtils.getID("lblPoints", context));
            lblSchoppers = v.findViewById(AppUtils.getID("lblSchoppers", context));
            lblTags = v.findViewById(AppUtils.getID("lblTags", context));


            // Sizes are proportional to screenWidth, with the multiply done before the integer
            // divide. For screenWidth 1080, coverHeight is 1080*526/1245 = 456, pic width is
            // 1080*455/1245 = 394, and pic height is 456*395/526 = 342. Dividing first would
            // truncate 526/1245 to 0.
            int coverHeight = AppSettings.screenWidth * 526 / 1245;
            FrameLayout.LayoutParams paramsPic = (FrameLayout.LayoutParams) pic.getLayoutParams();
            paramsPic.width = AppSettings.screenWidth * 455 / 1245;
            paramsPic.height = coverHeight * 395 / 526;
            // Scaled values multiply a constant by AppSettings.appScale and truncate to int; for
            // example, 204 at scale 0.5 gives 102 px.
            paramsPic.topMargin = (int) (204 * AppSettings.appScale);

            // Each LayoutParams cast assumes the view's parent in the inflated layout is of that
            // class; a different parent type throws ClassCastException during holder creation.
            FrameLayout.LayoutParams paramsPattern = (FrameLayout.LayoutParams) v.findViewById(AppUtils.getID("containerPattern", context)).getLayoutParams();
            paramsPattern.topMargin = (int) (160 * AppSettings.appScale);

            // patternImage spans the full screen width at the same proportional height as
            // coverHeight.
            FrameLayout.LayoutParams paramsPattern1 = (FrameLayout.LayoutParams) patternImage.getLayoutParams();
            paramsPattern1.width = AppSettings.screenWidth;
            paramsPattern1.height = AppSettings.screenWidth * 526 / 1245;
            paramsPattern1.topMargin = (int) (200 * AppSettings.appScale);



            // imgSmile's parent must be a RelativeLayout for this cast to succeed.
            RelativeLayout.LayoutParams paramsSmile = (RelativeLayout.LayoutParams) imgSmile.getLayoutParams();
            paramsSmile.width = (int) (100 * AppSettings.appScale);
            paramsSmile.height = (int) (100 * AppSettings.appScale);

            txtQuote.setTypeface(AppSettings.fontRegular);
            // Text sizes are given in raw pixels, so they change only with appScale and ignore the
            // system font-scale setting.
            txtQuote.setTextSize(TypedValue.COMPLEX_UNIT_PX, 46 * AppSettings.appScale);
            // Caps the quote width at screenWidth minus 560 scaled units; for example, with
            // screenWidth 1080 and scale 0.5 the cap is 1080 - 280 = 800 px.
            txtQuote.setMaxWidth(AppSettings.screenWidth - (int) (560 * AppSettings.appScale));

            // btMore is sized as a square and given a scaled start margin, which works for both
            // left-to-right and right-to-left layouts.
            RelativeLayout.LayoutParams paramsMore = (RelativeLayout.LayoutParams) btMore.getLayoutParams();
            paramsMore.width = (int) (72 * AppSettings.appScale);
            paramsMore.height = (int) (72 * AppSettings.appScale);
            paramsMore.setMarginStart((int) (20 * AppSettings.appScale));

            txtUserName.setTypeface(AppSettings.fontSemiBold);
            txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 54 * AppSettings.appScale);

            txtFollow.setTypeface(AppSettings.fontSemiBold);
            txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);

            lblOffers.setTypeface(AppSettings.fontSemiBold);
            lblOffers.setTextSize(TypedValue.COMPLEX_UNIT_PX, 37 * AppSettings.appScale);
            txtOffers.setTypeface(AppSettings.fontBold);
            txtOffers.setTextSize(TypedValue.COMPLEX_UNIT_PX, 54 * AppSettings.appScale);

            lblPoints.setTypeface(AppSettings.fontSemiBold);
            lblPoints.setTextSize(TypedValue.COMPLEX_UNIT_PX, 37 * AppSettings.appScale);
            txtPoints.setTypeface(AppSettings.fontBold);
            txtPoints.setTextSize(TypedValue.COMPLEX_UNIT_PX, 54 * AppSettings.appScale);

            lblSchoppers.setTypeface(AppSettings.fontSemiBold);
            lblSchoppers.setTextSize(TypedValue.COMPLEX_UNIT_PX, 37 * AppSettings.appScale);
            txtSchoppers.setTypeface(AppSettings.fontBold);
            txtSchoppers.setTextSize(TypedValue.COMPLEX_UNIT_PX, 54 * AppSettings.appScale);

            lblTags.setTypeface(AppSettings.fontSemiBold);
            lblTags.setTextSize(TypedValue.COMPLEX_UNIT_PX, 37 * AppSettings.appScale);
            txtTags.setTypeface(AppSettings.fontBold);
            txtTags.setTextSize(TypedValue.COMPLEX_UNIT_PX, 54 * AppSettings.appScale);

            // The address box is hidden once, when the holder is built, for every header row.
            View viewAddress = v.findViewById(AppUtils.getID("boxAddress", context));
            viewAddress.setVisibility(View.GONE);

            imgSmile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            txtFollow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });


        }
    }
}
