/*
 * Shows one mixed list of Objects in a RecyclerView, choosing the row layout from each item's
 * runtime type. A String becomes a title, a Card a ten-star card row, a Merchant a profile header,
 * and an Integer an empty "no promos" cell. Anything else is treated as a Promotion, and an extra
 * loading row is appended while loadingMore is true. Click listeners are stored through setters
 * and most are attached when a view holder is constructed, so they must be set before the
 * RecyclerView first creates holders. Bound views carry their adapter position (or
 * "position:index" for comment slots) as a tag so shared listeners can find the item that was
 * clicked.
 */
package com.selribex.common.support;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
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

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.model.Card;
import com.selribex.common.model.Comment;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.Promotion;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Every view id and layout is resolved by name at runtime through AppUtils and the stored context,
 * and every size is scaled from AppSettings.appScale or AppSettings.screenWidth rather than taken
 * from the XML.
 */
public class RecyclerOffersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {



    /**
     * Used to inflate layouts, resolve resource ids by name, load strings and plurals, and scope
     * Glide requests.
     */
    private Context context;
    /**
     * The constructor stores the caller's list reference as given, so the caller's later changes
     * show up here; the adapter must then be notified for the RecyclerView to redraw.
     */
    private ArrayList<Object> items;
    /**
     * When true, one extra row is reported at index items.size(), past the end of the list.
     */
    private boolean loadingMore = false;
    /**
     * The listener fields are read when holders are constructed, except userCommentClick and
     * userCommentFollowClick, which are reattached on every bind.
     */
    private View.OnClickListener smileClick;
    private View.OnClickListener commentClick;
    private View.OnClickListener shareClick;
    private View.OnClickListener seeAllClick;
    private View.OnClickListener userCommentClick;
    private View.OnClickListener userCommentFollowClick;
    private View.OnClickListener merchantClick;
    private View.OnClickListener gpsClick;
    private View.OnClickListener flagClick;
    private View.OnClickListener merchantFollowClick;
    private View.OnClickListener merchantHeaderGpsClick;
    private View.OnClickListener merchantHeaderWebClick;
    private View.OnClickListener merchantHeaderSchnappsClick;
    private View.OnClickListener merchantHeaderSchoppersClick;
    private View.OnClickListener merchantHeaderMoreClick;
    private View.OnClickListener merchantSmileClick;
    private View.OnClickListener imageClick;
    /**
     * When non-null, every promotion row shows this merchant in its top row; when null, that row
     * is hidden.
     */
    private Merchant merchant;
    /**
     * Locale-aware short date format, set once in the constructor and used for the "ends at" text
     * of cards and promotions.
     */
    private DateFormat dateFormat;
    /**
     * The card row binds from this field, not from the Card object held in the list.
     */
    private Card card;

    /**
     * Holder for String items; the text itself is set in onBindViewHolder.
     */
    private class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        TitleViewHolder(View view) {
            super(view);
            titleText = view.findViewById(AppUtils.getID("txt", context));
            titleText.setTypeface(AppSettings.fontSemiBold);
            // Sizes are given in raw pixels (COMPLEX_UNIT_PX), so the app's own scale factor fully
            // sets the text size.
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);
        }
    }

    /**
     * Holder for Merchant items. The constructor looks up every header view, attaches the header
     * listeners and sizes everything from the screen width and appScale.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public View rowWeb, rowAddress1, rowAddress2;
        public ImageView iconGps1, iconGps2;
        public View boxAddress;
        private ImageView coverImage, patternImage;
        public PorterShapeImageView pic;
        public TextView txtUserName, txtQuote, txtDistance, txtWeb, txtAddress, txtOffers, txtTags, txtPoints, txtSchoppers, lblTags, lblSchoppers, lblPoints, lblOffers, txtFollow;
        public ImageView btMore, imgRight;
        public ImageButton imgSmile;
        public View btSchoppers, btSchnapps;

        HeaderViewHolder(View view) {
            super(view);
            rowWeb = view.findViewById(AppUtils.getID("rowWeb", context));
            txtWeb = view.findViewById(AppUtils.getID("txtWeb", context));
            txtDistance = view.findViewById(AppUtils.getID("txtDistance", context));
            txtAddress = view.findViewById(AppUtils.getID("txtAddress", context));
            boxAddress = view.findViewById(AppUtils.getID("boxAddress", context));
            iconGps2 = view.findViewById(AppUtils.getID("iconGps2", context));
            iconGps1 = view.findViewById(AppUtils.getID("iconGps1", context));
            rowAddress1 = view.findViewById(AppUtils.getID("rowAddress1", context));
            rowAddress2 = view.findViewById(AppUtils.getID("rowAddress2", context));
            coverImage = (ImageView)view.findViewById(AppUtils.getID("coverImage", context));
            patternImage = (ImageView)view.findViewById(AppUtils.getID("pattern", context));
            pic = (PorterShapeImageView)view.findViewById(AppUtils.getID("pic", context));
            txtUserName = (TextView)view.findViewById(AppUtils.getID("txtUserName", context));
            txtFollow = (TextView)view.findViewById(AppUtils.getID("txtFollow", context));
            // Whatever merchantFollowClick holds at this moment is attached; a setter called after
            // this holder exists does not reach it.
            txtFollow.setOnClickListener(merchantFollowClick);
            imgRight = view.findViewById(AppUtils.getID("imgRight", context));
            imgSmile = view.findViewById(AppUtils.getID("imgSmile", context));
            imgSmile.setOnClickListener(merchantSmileClick);
            btMore = view.findViewById(AppUtils.getID("btMore", context));
            btMore.setOnClickListener(merchantHeaderMoreClick);
            txtQuote = (TextView)view.findViewById(AppUtils.getID("txtQuote", context));
            txtOffers = (TextView)view.findViewById(AppUtils.getID("txtOffers", context));
            txtPoints = (TextView)view.findViewById(AppUtils.getID("txtPoints", context));
            txtSchoppers = (TextView)view.findViewById(AppUtils.getID("txtSchoppers", context));
            txtTags = (TextView)view.findViewById(AppUtils.getID("txtTags", context));
            lblOffers = (TextView)view.findViewById(AppUtils.getID("lblOffers", context));
            lblPoints = (TextView)view.findViewById(AppUtils.getID("lblPoints", context));
            lblSchoppers = (TextView)view.findViewById(AppUtils.getID("lblSchoppers", context));
            lblTags = (TextView)view.findViewById(AppUtils.getID("lblTags", context));
            btSchnapps = view.findViewById(AppUtils.getID("btSchnapps", context));
            btSchnapps.setOnClickListener(merchantHeaderSchnappsClick);
            btSchoppers = view.findViewById(AppUtils.getID("btSchoppers", context));
            btSchoppers.setOnClickListener(merchantHeaderSchoppersClick);

            // The cover height keeps a 1245:526 ratio to the screen width. Multiplying before
            // dividing keeps integer precision: a 1080 px screen gives 1080*526/1245 = 456.
            int coverHeight = AppSettings.screenWidth*526/1245;

            FrameLayout.LayoutParams avatarParams = (FrameLayout.LayoutParams)pic.getLayoutParams();
            // The avatar takes 455/1245 of the screen width and 395/526 of the cover height. For a
            // 1080 px screen that is 394 by 456*395/526 = 342.
            avatarParams.width = AppSettings.screenWidth*455/1245;
            avatarParams.height = coverHeight*395/526;
            avatarParams.topMargin = (int)(204*AppSettings.appScale);

            // The third value adds the avatar width computed above, so this call must stay after
            // avatarParams.width is set.
            AppUtils.setLayoutParams(txtUserName.getLayoutParams(), AppSettings.screenWidth*0.75f, -1, AppSettings.appScale*196+avatarParams.width, -1, -1, -1);

            View containerPattern = view.findViewById(AppUtils.getID("containerPattern", context));
            FrameLayout.LayoutParams containerPatternParams = (FrameLayout.LayoutParams)containerPattern.getLayoutParams();
            containerPatternParams.topMargin = (int)(AppSettings.appScale*160);

            FrameLayout.LayoutParams patternParams = (FrameLayout.LayoutParams)patternImage.getLayoutParams();
            patternParams.width = AppSettings.screenWidth;
            // Uses the same ratio as coverHeight, so the pattern matches the cover size.
            patternParams.height = AppSettings.screenWidth*526/1245;
            patternParams.topMargin = (int)(AppSettings.appScale*200);

            RelativeLayout.LayoutParams rowSmileParams = (RelativeLayout.LayoutParams)imgSmile.getLayoutParams();
            rowSmileParams.width = (int)(AppSettings.appScale*100);
            rowSmileParams.height = (int)(AppSettings.appScale*100);

            txtQuote.setTypeface(AppSettings.fontRegular);
            txtQuote.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*46);
            // The quote may use the screen width minus 560 scaled units; e.g. with appScale 1 on
            // 1080 px, at most 520 px.
            txtQuote.setMaxWidth(AppSettings.screenWidth - (int)(AppSettings.appScale*560));

            RelativeLayout.LayoutParams btMoreParams = (RelativeLayout.LayoutParams)btMore.getLayoutParams();
            btMoreParams.width = (int)(AppSettings.appScale*96);
            btMoreParams.height = (int)(AppSettings.appScale*96);

            txtDistance.setTypeface(AppSettings.fontRegular);
            txtDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*50);
            txtWeb.setTypeface(AppSettings.fontRegular);
            txtWeb.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*50);
            txtAddress.setTypeface(AppSettings.fontRegular);
            txtAddress.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*50);

            FrameLayout.LayoutParams gps1Params = (FrameLayout.LayoutParams)iconGps1.getLayoutParams();
            gps1Params.width = (int)(AppSettings.appScale*52);
            gps1Params.height = (int)(AppSettings.appScale*74);
            FrameLayout.LayoutParams gps2Params = (FrameLayout.LayoutParams)iconGps2.getLayoutParams();
            gps2Params.width = (int)(AppSettings.appScale*52);
            gps2Params.height = (int)(AppSettings.appScale*74);

            // Both address rows lead to the same GPS listener, and the web row to the web
            // listener. The minimum height gives each a tap target of 138 scaled units.
            rowAddress1.setMinimumHeight((int)(AppSettings.appScale*138));
            rowAddress1.setOnClickListener(merchantHeaderGpsClick);
            rowAddress2.setMinimumHeight((int)(AppSettings.appScale*138));
            rowAddress2.setOnClickListener(merchantHeaderGpsClick);
            rowWeb.setMinimumHeight((int)(AppSettings.appScale*138));
            rowWeb.setOnClickListener(merchantHeaderWebClick);

            txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*54);

            txtFollow.setTypeface(AppSettings.fontSemiBold);
            txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*27);

            lblOffers.setTypeface(AppSettings.fontSemiBold);
            lblOffers.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*37);
            txtOffers.setTypeface(AppSettings.fontBold);
            txtOffers.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*54);
            lblPoints.setTypeface(AppSettings.fontSemiBold);
            lblPoints.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*37);
            txtPoints.setTypeface(AppSettings.fontBold);
            txtPoints.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*54);
            lblSchoppers.setTypeface(AppSettings.fontSemiBold);
            lblSchoppers.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*37);
            txtSchoppers.setTypeface(AppSettings.fontBold);
            txtSchoppers.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*54);
            lblTags.setTypeface(AppSettings.fontSemiBold);
            lblTags.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*37);
            txtTags.setTypeface(AppSettings.fontBold);
            txtTags.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*54);
        }
    }


    /**
     * Holder for Integer items. onBindViewHolder binds nothing into it, so what it shows comes
     * from the layout and the sizing here.
     */
    public class NoPromosViewHolder extends RecyclerView.ViewHolder {
        private ImageView noPromosImage;
        private TextView noPromosText;

        NoPromosViewHolder(View view) {
            super(view);
            noPromosImage = (ImageView)view.findViewById(AppUtils.getID("noPromosImage", context));
            ViewGroup.LayoutParams logoParams = noPromosImage.getLayoutParams();
            AppUtils.setLayoutParams(logoParams, 300*AppSettings.appScale, 300*AppSettings.appScale, 200*AppSettings.appScale, -1, -1, -1);
            noPromosText = (TextView)view.findViewById(AppUtils.getID("noPromosTxt", context));
            noPromosText.setTypeface(AppSettings.fontSemiBold);
            noPromosText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*45);
        }
    }


    /**
     * Holder for Card items. It collects the views star1..star10 in order, so list index i holds
     * star i+1; binding reads exactly ten entries.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView datesText;
        ArrayList<ImageView> stars = new ArrayList<ImageView>();

        CardViewHolder(View view) {
            super(view);
            nameText = (TextView)view.findViewById(AppUtils.getID("txtCardName", context));
            datesText = (TextView)view.findViewById(AppUtils.getID("txtDates", context));
            for (int i=1; i<=10; i++) {
                ImageView star = (ImageView)view.findViewById(AppUtils.getID("star"+i, context));
                FrameLayout.LayoutParams starParams = (FrameLayout.LayoutParams)star.getLayoutParams();
                starParams.width = (int)(120*AppSettings.appScale);
                starParams.height = (int)(120*AppSettings.appScale);
                stars.add(star);
            }

            nameText.setTypeface(AppSettings.fontRegular);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*40);

            datesText.setTypeface(AppSettings.fontSemiBold);
            datesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale*27);
        }
    }


    /**
     * Holder for Promotion items. It holds the merchant top row, the promotion text and image, the
     * counters, and three reusable comment slots.
     */
    private class PromotionViewHolder extends RecyclerView.ViewHolder {
        public View rowTop;
        public TextView promoLabel, promoName, promoDescription, datesText;
        public ImageView loadingView;
        public ImageButton smileButton, commentButton, shareButton, flagButton;
        public ImageView mainImage;
        public View rowImage;
        public TextView countersText;
        public LinearLayout commentsRow;
        public FrameLayout seeAllRow;
        public ArrayList<LinearLayout> commentLayouts = new ArrayList<LinearLayout>();
        public PorterShapeImageView topPic, originalPic;
        public View topPicButton, originalPicButton;
        public TextView nameText, gpsText, followText, originalUserName, originalFullName;
        public ImageView gpsIcon, rightIcon;
        public View rowOriginal, rowInfo;

        PromotionViewHolder(View view) {
            super(view);
            rowTop = view.findViewById(AppUtils.getID("rowTop", context));
            promoLabel = view.findViewById(AppUtils.getID("promoLabel", context));
            promoName = view.findViewById(AppUtils.getID("promoName", context));
            promoDescription = view.findViewById(AppUtils.getID("promoDescription", context));
            datesText = view.findViewById(AppUtils.getID("txtDates", context));
            loadingView = view.findViewById(AppUtils.getID("loading", context));
            smileButton = view.findViewById(AppUtils.getID("imgSmile", context));
            // The smile, comment, share, flag, image, GPS, merchant and follow listeners are fixed
            // here at construction; their positions come from tags set during binding.
            smileButton.setOnClickListener(smileClick);
            commentButton = view.findViewById(AppUtils.getID("imgComment", context));
            commentButton.setOnClickListener(commentClick);
            shareButton = view.findViewById(AppUtils.getID("imgFw", context));
            shareButton.setOnClickListener(shareClick);
            flagButton = view.findViewById(AppUtils.getID("imgFlag", context));
            flagButton.setOnClickListener(flagClick);
            mainImage = view.findViewById(AppUtils.getID("imageMain", context));
            rowImage = view.findViewById(AppUtils.getID("rowImage", context));
            rowImage.setOnClickListener(imageClick);
            countersText = view.findViewById(AppUtils.getID("txtCounters", context));
            commentsRow = view.findViewById(AppUtils.getID("rowComments", context));
            seeAllRow = view.findViewById(AppUtils.getID("rowCommentsSeeAll", context));
            gpsIcon = view.findViewById(AppUtils.getID("iconGps", context));
            gpsIcon.setOnClickListener(gpsClick);
            rightIcon = view.findViewById(AppUtils.getID("imgRight", context));
            seeAllRow.setOnClickListener(seeAllClick);
            topPic = view.findViewById(AppUtils.getID("picTop", context));
            topPicButton = view.findViewById(AppUtils.getID("picTopBt", context));
            topPicButton.setOnClickListener(merchantClick);
            rowOriginal = view.findViewById(AppUtils.getID("rowOriginal", context));
            originalPic = view.findViewById(AppUtils.getID("originalPicTop", context));
            originalPicButton = view.findViewById(AppUtils.getID("originalPicTopBt", context));
            originalUserName = view.findViewById(AppUtils.getID("originalUserName", context));
            originalFullName = view.findViewById(AppUtils.getID("originalFullName", context));
            nameText = view.findViewById(AppUtils.getID("name", context));
            nameText.setOnClickListener(merchantClick);
            gpsText = view.findViewById(AppUtils.getID("txtGps", context));
            gpsText.setOnClickListener(gpsClick);
            followText = view.findViewById(AppUtils.getID("txtFollow", context));
            followText.setOnClickListener(merchantFollowClick);
            view.findViewById(AppUtils.getID("btFollow", context));
            view.findViewById(AppUtils.getID("btSmile", context));
            view.findViewById(AppUtils.getID("btAction", context));
            ImageButton imgTopSmile = view.findViewById(AppUtils.getID("imgTopSmile", context));
            rowInfo = view.findViewById(AppUtils.getID("rowInfo", context));

            // layouts
            commentLayouts.add((LinearLayout) commentsRow.getChildAt(0));
            // The first three children of rowComments serve as comment slots. Binding indexes this
            // list up to AppSettings.MAX_COMMENTS_FEED, so that cap must not exceed three.
            commentLayouts.add((LinearLayout) commentsRow.getChildAt(1));
            commentLayouts.add((LinearLayout) commentsRow.getChildAt(2));

            for (int i=0; i<commentLayouts.size(); i++) {
                LinearLayout commentLayout = commentLayouts.get(i);
                // Each slot reuses ids such as rowInfo, picTop and txtFollow, so lookups are
                // scoped to the slot view to reach the right copy.
                LinearLayout.LayoutParams info_params = (LinearLayout.LayoutParams) commentLayout.findViewById(AppUtils.getID("rowInfo", context)).getLayoutParams();
                info_params.setMarginStart((int) (100 * AppSettings.appScale));
                FrameLayout.LayoutParams header_params = (FrameLayout.LayoutParams) commentLayout.findViewById(AppUtils.getID("picTop", context)).getLayoutParams();
                header_params.width = (int) (168 * AppSettings.appScale);
                header_params.height = (int) (144 * AppSettings.appScale);
                // The picture button gets the same LayoutParams object as the picture, so its tap
                // area matches the 168x144 scaled avatar.
                commentLayout.findViewById(AppUtils.getID("picTopBt", context)).setLayoutParams(header_params);

                TextView userName = commentLayout.findViewById(AppUtils.getID("userName", context));
                userName.setTypeface(AppSettings.fontSemiBold);
                userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
                TextView fullName = commentLayout.findViewById(AppUtils.getID("fullName", context));
                fullName.setTypeface(AppSettings.fontRegular);
                fullName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * AppSettings.appScale);
                TextView txt = commentLayout.findViewById(AppUtils.getID("comment", context));
                txt.setTypeface(AppSettings.fontRegular);
                txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
                TextView txtFollow = commentLayout.findViewById(AppUtils.getID("txtFollow", context));
                txtFollow.setTypeface(AppSettings.fontSemiBold);
                txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);
            }

            ImageView starImage = (ImageView) view.findViewById(AppUtils.getID("star", context));
            FrameLayout.LayoutParams starImageParams = (FrameLayout.LayoutParams) starImage.getLayoutParams();
            starImageParams.width = (int) (180 * AppSettings.appScale);
            starImageParams.height = (int) (171 * AppSettings.appScale);

            FrameLayout.LayoutParams topPicParams = (FrameLayout.LayoutParams) topPic.getLayoutParams();
            topPicParams.width = (int) (72 * AppSettings.appScale);
            topPicParams.height = (int) (60 * AppSettings.appScale);
            topPicParams.bottomMargin = (int) (8 * AppSettings.appScale);

            FrameLayout.LayoutParams originalPicParams = (FrameLayout.LayoutParams) originalPic.getLayoutParams();
            // The reposted-from picture is 60% of the comment avatar size; with appScale 1 that is
            // 100x86 after truncation.
            originalPicParams.width = (int) (168 * AppSettings.appScale * 0.6);
            originalPicParams.height = (int) (144 * AppSettings.appScale * 0.6);
            // As with the comment slots, the button shares the picture's LayoutParams so both stay
            // the same size.
            originalPicButton.setLayoutParams(originalPicParams);

            // Width lost by shrinking to 60%: with appScale 1, (int)(168 - 100.8) = 67.
            int removedWidth = (int) (168 * AppSettings.appScale - 168 * AppSettings.appScale * 0.6);

            RelativeLayout.LayoutParams gpsParams = (RelativeLayout.LayoutParams) gpsIcon.getLayoutParams();
            gpsParams.width = (int) (32 * AppSettings.appScale);
            gpsParams.height = (int) (50 * AppSettings.appScale);
            RelativeLayout.LayoutParams smileParams = (RelativeLayout.LayoutParams) smileButton.getLayoutParams();
            smileParams.width = (int) (80 * AppSettings.appScale);
            smileParams.height = (int) (80 * AppSettings.appScale);
            RelativeLayout.LayoutParams commentParams = (RelativeLayout.LayoutParams) commentButton.getLayoutParams();
            commentParams.width = (int) (126 * AppSettings.appScale);
            commentParams.height = (int) (80 * AppSettings.appScale);
            RelativeLayout.LayoutParams fwParams = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
            fwParams.width = (int) (100 * AppSettings.appScale);
            fwParams.height = (int) (80 * AppSettings.appScale);
            FrameLayout.LayoutParams flagParams = (FrameLayout.LayoutParams) flagButton.getLayoutParams();
            flagParams.width = (int) (28 * AppSettings.appScale);
            flagParams.height = (int) (65 * AppSettings.appScale);
            FrameLayout.LayoutParams loadingParams = (FrameLayout.LayoutParams) loadingView.getLayoutParams();
            loadingParams.width = (int) (110 * AppSettings.appScale);
            loadingParams.height = (int) (110 * AppSettings.appScale);

            nameText.setTypeface(AppSettings.fontSemiBold);
            nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
            followText.setTypeface(AppSettings.fontSemiBold);
            followText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);
            gpsText.setTypeface(AppSettings.fontRegular);
            gpsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * AppSettings.appScale);
            countersText.setTypeface(AppSettings.fontSemiBold);
            countersText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
            originalFullName.setTypeface(AppSettings.fontRegular);
            originalFullName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);
            originalUserName.setTypeface(AppSettings.fontSemiBold);
            originalUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
            promoLabel.setTypeface(AppSettings.fontSemiBold);
            promoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
            promoName.setTypeface(AppSettings.fontRegular, Typeface.BOLD);
            promoName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
            promoDescription.setTypeface(AppSettings.fontRegular);
            promoDescription.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
            TextView txtSeeAll = (TextView) view.findViewById(AppUtils.getID("txtSeeAll", context));
            txtSeeAll.setTypeface(AppSettings.fontSemiBold);
            txtSeeAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) rowInfo.getLayoutParams();
            params.setMarginStart((int) (100 * AppSettings.appScale));
            params = (LinearLayout.LayoutParams) rowOriginal.getLayoutParams();
            // The original row is shifted by half the lost width; with appScale 1 that gives 100 +
            // 67/2 = 133 px, keeping the smaller picture in line with full-size ones.
            params.setMarginStart((int) (100 * AppSettings.appScale) + removedWidth / 2);

            datesText.setTypeface(AppSettings.fontRegular);
            datesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
        }
    }


    /**
     * _card feeds the card row, _merchant feeds the top row of every promotion, and _items is kept
     * by reference as the row source.
     */
    public RecyclerOffersAdapter(Context _context, Card _card, ArrayList<Object> _items, Merchant _merchant) {
        context = _context;
        items = _items;
        card = _card;
        merchant = _merchant;
        // Uses the platform's date format for the context's locale and user settings.
        dateFormat = android.text.format.DateFormat.getDateFormat(_context);
    }


    @Override
    public int getItemCount() {
        // One row per list item, plus the loading row while loadingMore is set.
        int size = items.size();
        if (loadingMore)
            size++;
        return size;
    }


    @Override
    public int getItemViewType(int position) {
        // This check must run first: at position items.size() there is no list element, so
        // items.get would throw. Type numbers: 0 loading, 1 String, 2 Card, 4 Merchant, 5 Integer,
        // 3 everything else.
        if (loadingMore && position==items.size())
            return 0;
        else if (items.get(position) instanceof String)
            return 1;
        else if (items.get(position) instanceof Card)
            return 2;
        else if (items.get(position) instanceof Merchant)
            return 4;
        else if (items.get(position) instanceof Integer)
            return 5;
        else
            return 3;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                 final int position) {

        // The view type is recomputed from the item so each branch can cast the holder created for
        // that type in onCreateViewHolder.
        int itemViewType = getItemViewType(position);

        // Integer rows need no data; their cell is fully built at creation.
        if (itemViewType == 5) {

        } else if (itemViewType == 0)
            ((SupportHelpers.LoadingViewHolder)holder).startAnim();
        else if (itemViewType == 4) {
            // Header binding: counters, plural labels, images, follow state, address, distance and
            // website of the Merchant at this position.
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            Merchant merchantInfo = (Merchant)items.get(position);
            headerHolder.txtUserName.setText(merchantInfo.name);
            // Each label's plural form is chosen from its count cast to int; e.g. 1 picks the
            // "one" form and 5 the "other" form in English.
            headerHolder.lblOffers.setText(context.getResources().getQuantityString(AppUtils.getIDPlural("STR_MERCHANT_HEADER_OFFERS", context), (int)merchantInfo.offers));
            headerHolder.lblPoints.setText(context.getResources().getQuantityString(AppUtils.getIDPlural("STR_MERCHANT_HEADER_POINTS", context), (int)merchantInfo.points));
            headerHolder.lblSchoppers.setText(context.getResources().getQuantityString(AppUtils.getIDPlural("STR_MERCHANT_HEADER_SCHOPPERS", context), (int)merchantInfo.schoppers));
            headerHolder.lblTags.setText(context.getResources().getQuantityString(AppUtils.getIDPlural("STR_MERCHANT_HEADER_TAGS", context), (int)merchantInfo.tags));
            headerHolder.txtOffers.setText(String.valueOf(merchantInfo.offers));
            headerHolder.txtPoints.setText(String.valueOf(merchantInfo.points));
            headerHolder.txtSchoppers.setText(String.valueOf(merchantInfo.schoppers));
            headerHolder.txtTags.setText(String.valueOf(merchantInfo.tags));
            // The quote text is replaced only when the merchant has a non-empty quote.
            if (merchantInfo.quote != null && !merchantInfo.quote.equals(""))
                headerHolder.txtQuote.setText(merchantInfo.quote);
            Glide.with(context).load(merchantInfo.pic).into(headerHolder.pic);
            Glide.with(context).load(merchantInfo.cover).into(headerHolder.coverImage);
            // Both branches only hide views, except imgRight, which is also shown when following,
            // so the other views keep the visibility they were inflated with.
            if (AppSettings.currentMerchant != null) {
                headerHolder.txtFollow.setVisibility(View.GONE);
                headerHolder.imgRight.setVisibility(View.GONE);
                headerHolder.imgSmile.setVisibility(View.GONE);
            } else {
                headerHolder.btMore.setVisibility(View.GONE);
                if (merchantInfo.isFollow) {
                    headerHolder.txtFollow.setText(context.getResources().getText(AppUtils.getIDString("STR_FOLLOWING", context)));
                    headerHolder.imgRight.setVisibility(View.VISIBLE);
                } else {
                    headerHolder.txtFollow.setText(context.getResources().getText(AppUtils.getIDString("STR_FOLLOW", context)));
                    headerHolder.imgRight.setVisibility(View.GONE);
                }
            }
            // myLike of 1 shows the smile as selected; any other value shows it unselected.
            headerHolder.imgSmile.setSelected(merchantInfo.myLike==1);

            headerHolder.txtAddress.setText(merchantInfo.address);

            // A merchant at exactly 0,0 is treated as having no location, and no distance is shown
            // when the device location is unknown either.
            if ((merchantInfo.lat == 0 && merchantInfo.lon == 0) || AppSettings.myLocation == null) {
                headerHolder.txtDistance.setText("");
            } else {
                Location userLocation = new Location("");
                userLocation.setLatitude(merchantInfo.lat);
                userLocation.setLongitude(merchantInfo.lon);
                // distanceTo returns metres, which the verbose helper turns into display text;
                // promotion rows use the shorter getDistanceString instead.
                float distanceInMeters = AppSettings.myLocation.distanceTo(userLocation);
                headerHolder.txtDistance.setText(AppUtils.getDistanceStringWithVerbose(distanceInMeters));
            }
            headerHolder.txtWeb.setText(merchantInfo.web);

        } else if (itemViewType == 1)
            ((TitleViewHolder)holder).titleText.setText((String)items.get(position));
        else if (itemViewType == 2) {
            // The name, end date and stars all come from the card field, whatever Card object sits
            // in the list at this position.
            CardViewHolder cardHolder = (CardViewHolder)holder;
            cardHolder.nameText.setText(card.name);
            // Date(long) reads dateEnd as milliseconds since the epoch; the result fills the
            // single placeholder of STR_END_AT.
            Date dateEnd = new Date(card.dateEnd);
            cardHolder.datesText.setText(String.format(context.getString(AppUtils.getIDString("STR_END_AT", context)), dateFormat.format(dateEnd)));
            for (int i=0; i<10; i++) {
                ImageView star = cardHolder.stars.get(i);
                // Star i+1 is filled and disabled when points reach it, otherwise unfilled and
                // enabled; e.g. points 3 fills stars 1 to 3 and leaves 4 to 10 open.
                if (card.points >= (i+1)) {
                    star.setSelected(true);
                    star.setEnabled(false);
                } else {
                    star.setSelected(false);
                    star.setEnabled(true);
                }
            }
            
        } else {
            // Any item not matched by the other types is cast to Promotion here, so only Promotion
            // objects may fall through.
            Promotion item = (Promotion)items.get(position);

            PromotionViewHolder promoHolder = (PromotionViewHolder)holder;

            // Every promotion row shows the same adapter-level merchant, not one taken from the
            // promotion item.
            if (merchant != null) {
                promoHolder.rowTop.setVisibility(View.VISIBLE);
                promoHolder.nameText.setText(merchant.name);
                // Clearing first stops a recycled holder from showing the previous row's picture,
                // including when this merchant has no pic.
                Glide.with(context).clear(promoHolder.topPic);
                if (merchant.pic != null)
                    Glide.with(context).load(merchant.pic).into(promoHolder.topPic);
                // The GPS icon is enabled and selected only when at least one coordinate is
                // non-zero, the same no-location rule as the header.
                promoHolder.gpsIcon.setEnabled(merchant.lat != 0 || merchant.lon != 0);
                promoHolder.gpsIcon.setSelected(merchant.lat != 0 || merchant.lon != 0);
                if ((merchant.lat == 0 && merchant.lon == 0) || AppSettings.myLocation == null)
                    promoHolder.gpsText.setText("");
                else {
                    Location merchantLocation = new Location("");
                    merchantLocation.setLatitude(merchant.lat);
                    merchantLocation.setLongitude(merchant.lon);
                    float distanceInMeters = AppSettings.myLocation.distanceTo(merchantLocation);
                    promoHolder.gpsText.setText(AppUtils.getDistanceString(distanceInMeters));
                }

                // Listeners for these views were attached in the constructor; they read the row's
                // position from these tags.
                promoHolder.followText.setTag(position);
                promoHolder.gpsIcon.setTag(position);
                promoHolder.gpsText.setTag(position);
                promoHolder.topPicButton.setTag(position);
                if (merchant.isFollow) {
                    promoHolder.followText.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", context)));
                    promoHolder.rightIcon.setVisibility(View.VISIBLE);
                } else {
                    promoHolder.followText.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOW", context)));
                    promoHolder.rightIcon.setVisibility(View.GONE);
                }
            } else
                promoHolder.rowTop.setVisibility(View.GONE);

            promoHolder.promoName.setText(item.name);
            if (item.description != null && !item.description.equals("")) {
                promoHolder.promoDescription.setVisibility(View.VISIBLE);
                promoHolder.promoDescription.setText(item.description);
            } else
                promoHolder.promoDescription.setVisibility(View.GONE);

            // Cleared on every bind so a row without an image, or one still loading, never shows a
            // recycled picture.
            Glide.with(context).clear(promoHolder.mainImage);

            if (item.image != null) {
                ((AnimationDrawable)promoHolder.loadingView.getBackground()).start();
                promoHolder.rowImage.setVisibility(View.VISIBLE);
                // The height keeps the image's aspect ratio at full screen width; e.g. 800x600 on
                // a 1080 px screen gives 1080*600/800 = 810. imageWidth must be non-zero whenever
                // image is set.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)promoHolder.mainImage.getLayoutParams();
                params.width = AppSettings.screenWidth;
                params.height = params.width*item.imageHeight/item.imageWidth;
                Glide.with(context).load(item.image).into(promoHolder.mainImage);
            } else
                promoHolder.rowImage.setVisibility(View.GONE);

            // Same end-date formatting as the card row, applied to the promotion's own dateEnd.
            Date dateEnd = new Date(item.dateEnd);
            promoHolder.datesText.setText(String.format(context.getString(AppUtils.getIDString("STR_END_AT", context)), dateFormat.format(dateEnd)));

            // All slots are hidden first so a recycled holder never keeps comments from a row that
            // had more of them.
            if (item.commentsList.size() > 0) {
                promoHolder.commentsRow.setVisibility(View.VISIBLE);
                for (LinearLayout commentLayout : promoHolder.commentLayouts) {
                    commentLayout.setVisibility(View.GONE);
                }
                // Only the first comments in the list are shown, up to the cap; e.g. with a cap of
                // 2 and five comments, slots 0 and 1 are filled.
                int layersUsed = item.commentsList.size();
                if (layersUsed > AppSettings.MAX_COMMENTS_FEED)
                    layersUsed = AppSettings.MAX_COMMENTS_FEED;

                for (int i=0; i<layersUsed; i++) {
                    Comment comment = item.commentsList.get(i);
                    LinearLayout commentLayout = promoHolder.commentLayouts.get(i);
                    commentLayout.setVisibility(View.VISIBLE);
                    ImageView pic = commentLayout.findViewById(AppUtils.getID("picTop", context));
                    Glide.with(context).clear(pic);
                    View picButton = commentLayout.findViewById(AppUtils.getID("picTopBt", context));
                    // The tag encodes row and slot, e.g. "4:1" for the second comment of row 4.
                    // This listener is attached here on every bind, unlike the constructor-time
                    // ones.
                    picButton.setTag(position+":"+i);
                    picButton.setOnClickListener(userCommentClick);
                    if (comment.pic != null)
                        Glide.with(context).load(comment.pic).into(pic);

                    TextView userName = commentLayout.findViewById(AppUtils.getID("userName", context));
                    userName.setText(comment.userName);
                    TextView fullName = commentLayout.findViewById(AppUtils.getID("fullName", context));
                    fullName.setText(comment.fullName);
                    TextView commentText = commentLayout.findViewById(AppUtils.getID("comment", context));
                    commentText.setText(comment.tagLine);
                    // The follow button is hidden on the user's own comments. idUser must be
                    // non-null, or this call throws.
                    if (AppSettings.currentConsumer != null && comment.idUser.equals(AppSettings.currentConsumer.id))
                        commentLayout.findViewById(AppUtils.getID("btFollow", context)).setVisibility(View.GONE);
                    else {
                        // Set visible again explicitly because a recycled slot may have hidden it
                        // for the user's own comment.
                        commentLayout.findViewById(AppUtils.getID("btFollow", context)).setVisibility(View.VISIBLE);
                        TextView followText = commentLayout.findViewById(AppUtils.getID("txtFollow", context));
                        followText.setTag(position+":"+i);
                        followText.setOnClickListener(userCommentFollowClick);
                        // connected picks the follow label and shows imgRight only while
                        // following.
                        if (comment.connected) {
                            followText.setText(context.getText(AppUtils.getIDString("STR_FOLLOWING", context)));
                            commentLayout.findViewById(AppUtils.getID("imgRight", context)).setVisibility(View.VISIBLE);
                        } else {
                            followText.setText(context.getText(AppUtils.getIDString("STR_FOLLOW", context)));
                            commentLayout.findViewById(AppUtils.getID("imgRight", context)).setVisibility(View.GONE);
                        }
                    }
                }
            } else
                promoHolder.commentsRow.setVisibility(View.GONE);

            // Compares the item's total comments count, not the size of commentsList, so "see all"
            // appears even when fewer comments were loaded.
            if (item.comments > AppSettings.MAX_COMMENTS_FEED)
                promoHolder.seeAllRow.setVisibility(View.VISIBLE);
            else
                promoHolder.seeAllRow.setVisibility(View.GONE);

            // The buttons' shared listeners read the row from these tags.
            promoHolder.seeAllRow.setTag(position);
            promoHolder.smileButton.setTag(position);
            promoHolder.commentButton.setTag(position);
            promoHolder.shareButton.setTag(position);
            promoHolder.flagButton.setTag(position);

            // myLike and myComment of 1 mark the current user's own smile or comment; any other
            // value leaves the button unselected.
            promoHolder.smileButton.setSelected(item.myLike==1);
            promoHolder.commentButton.setSelected(item.myComment==1);

            // The plural form is chosen with the count cast to int, then String.format fills in
            // the original value, so each plural string's format specifier must accept the field's
            // type.
            String stringLiked = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_SMILE", context), (int)item.likes);
            String stringComment = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_COMMENT", context), (int)item.comments);
            promoHolder.countersText.setText(String.format(stringLiked, item.likes)+", "+String.format(stringComment, item.comments));
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Maps each view type from getItemViewType to a layout and holder; type 3 and any unknown
        // value fall through to promotion_cell.
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == 0) {
            View view = inflater.inflate(AppUtils.getIDLayout("loading_cell", context), viewGroup, false);
            // The loading holder from SupportHelpers drives its own animation, started in
            // onBindViewHolder.
            return new SupportHelpers.LoadingViewHolder(view, context);
        } else if (viewType == 1) {
            View view = inflater.inflate(AppUtils.getIDLayout("title_header", context), viewGroup, false);
            return new TitleViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(AppUtils.getIDLayout("card_cell", context), viewGroup, false);
            return new CardViewHolder(view);
        } else if (viewType == 4) {
            View view = inflater.inflate(AppUtils.getIDLayout("merchant_header", context), viewGroup, false);
            return new HeaderViewHolder(view);
        } else if (viewType == 5) {
            View view = inflater.inflate(AppUtils.getIDLayout("cell_no_promos", context), viewGroup, false);
            return new NoPromosViewHolder(view);
        } else {
            View view = inflater.inflate(AppUtils.getIDLayout("promotion_cell", context), viewGroup, false);
            return new PromotionViewHolder(view);
        }
    }



    /**
     * Only sets the flag; the caller must notify the adapter that the trailing row was added or
     * removed, or getItemCount and the RecyclerView will disagree.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    /**
     * Like the other constructor-bound listeners, this must be set before holders are created;
     * holders built earlier keep the old value.
     */
    public void setSmileClick(View.OnClickListener smileClick) {
        this.smileClick = smileClick;
    }

    public void setCommentClick(View.OnClickListener commentClick) {
        this.commentClick = commentClick;
    }

    public void setShareClick(View.OnClickListener shareClick) {
        this.shareClick = shareClick;
    }

    public void setFlagClick(View.OnClickListener flagClick) {
        this.flagClick = flagClick;
    }

    /**
     * Attached both by header holders and by the follow text of promotion top rows.
     */
    public void setMerchantFollowClick(View.OnClickListener merchantFollowClick) {
        this.merchantFollowClick = merchantFollowClick;
    }

    public void setSeeAllClick(View.OnClickListener seeAllClick) {
        this.seeAllClick = seeAllClick;
    }

    public void setMerchantClick(View.OnClickListener merchantClick) {
        this.merchantClick = merchantClick;
    }

    public void setGpsClick(View.OnClickListener gpsClick) {
        this.gpsClick = gpsClick;
    }

    /**
     * Serves both address rows of the merchant header.
     */
    public void setMerchantHeaderGPSClick(View.OnClickListener merchantHeaderGpsClick) {
        this.merchantHeaderGpsClick = merchantHeaderGpsClick;
    }

    public void setMerchantHeaderWebClick(View.OnClickListener merchantHeaderWebClick) {
        this.merchantHeaderWebClick = merchantHeaderWebClick;
    }

    public void setMerchantHeaderSchnappsClick(View.OnClickListener merchantHeaderSchnappsClick) {
        this.merchantHeaderSchnappsClick = merchantHeaderSchnappsClick;
    }

    public void setMerchantHeaderSchoppersClick(View.OnClickListener merchantHeaderSchoppersClick) {
        this.merchantHeaderSchoppersClick = merchantHeaderSchoppersClick;
    }

    public void setMerchantHeaderMoreClick(View.OnClickListener merchantHeaderMoreClick) {
        this.merchantHeaderMoreClick = merchantHeaderMoreClick;
    }

    public void setMerchantSmileClick(View.OnClickListener merchantSmileClick) {
        this.merchantSmileClick = merchantSmileClick;
    }

    public void setImageClick(View.OnClickListener imageClick) {
        this.imageClick = imageClick;
    }

    /**
     * Attached during binding, so a new value reaches visible rows at their next bind. The view's
     * tag holds "position:commentIndex".
     */
    public void setUserCommentClick(View.OnClickListener userCommentClick) {
        this.userCommentClick = userCommentClick;
    }

    /**
     * Also attached during binding, only on comments not written by the current consumer; the tag
     * holds "position:commentIndex".
     */
    public void setUserCommentFollowClick(View.OnClickListener userCommentFollowClick) {
        this.userCommentFollowClick = userCommentFollowClick;
    }
}
