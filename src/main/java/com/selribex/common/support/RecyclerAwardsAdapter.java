/*
 * Turns a mixed list of objects into RecyclerView rows for an awards and promotions feed. The
 * class of each list element picks the view type, and the view type picks both the layout inflated
 * in onCreateViewHolder and the binding done in onBindViewHolder. Promotion rows show the merchant
 * header, image, end date, up to AppSettings.MAX_COMMENTS_FEED comment rows and like and comment
 * counters. They also tag their clickable views with the adapter position so that the click
 * listeners can find the item. Click listeners must be registered through the setters before rows
 * are created, because promotion holders copy most of them while they are being built. A trailing
 * loading row appears while the loadingMore flag is set.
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
import com.selribex.common.model.AwardButtons;
import com.selribex.common.model.Card;
import com.selribex.common.model.Comment;
import com.selribex.common.model.Consumer;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.Promotion;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Elements of type String become title rows, Card becomes a card row, AwardButtons becomes the
 * header with two create buttons, and Integer becomes the empty-feed placeholder. Any other
 * element is cast to Promotion when it is bound.
 */
public class RecyclerAwardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for inflating layouts, looking up resources by name through AppUtils, and as the Glide
     * request context.
     */
    private Context context;
    /**
     * The list reference given to the constructor is kept as is, so changes the caller makes later
     * show up on the next bind. The caller must notify the adapter of those changes.
     */
    private ArrayList<Object> items;
    /**
     * Only references are stored here. Which listener is read when the holder is built and which
     * one is read at bind time decides when a setter call takes effect.
     */
    private View.OnClickListener createCardClick, createPromoClick, cellClick, smileClick, seeAllClick, commentClick, shareClick, flagClick, imageClick, userCommentClick, userCommentFollowClick;
    /**
     * Locale date format taken from the context, used for the end date of both cards and
     * promotions.
     */
    private DateFormat dateFormat;
    /**
     * When true, one extra row after the last item shows the loading animation.
     */
    private boolean loadingMore = false;
    /**
     * Decides at holder creation whether the interaction buttons and follow labels are shown and
     * wired up.
     */
    private boolean readOnly = true;
    /**
     * May be null. When it is null, promotion rows hide their merchant header completely.
     */
    private Merchant merchant;

    /**
     * readOnly and the merchant are fixed for the life of the adapter. Holders that were already
     * created keep the readOnly setting they were built with.
     */
    public RecyclerAwardsAdapter(Context context, ArrayList<Object> items, boolean readOnly, Merchant m){
        super();
        this.context = context;
        this.items = items;
        this.readOnly = readOnly;
        merchant = m;
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
    }

    @Override
    public int getItemCount() {
        // When loadingMore is set, the count is one more than the list size, and that extra
        // position is the loading row. For example, 10 items plus loading gives 11.
        int count = items.size();
        if (loadingMore) {
            count++;
        }
        return count;
    }

    /**
     * Codes are 0 for loading, 1 for title, 2 for card, 3 for promotion, 4 for the award buttons
     * and 5 for no promotions. onCreateViewHolder must map the same codes to the same holders.
     */
    @Override
    public int getItemViewType(int position) {
        // The loading check must come first, because position == items.size() would be out of
        // range for items.get.
        if(loadingMore && position == items.size()) {
            return 0;
        } else if(items.get(position) instanceof String){
            return 1;
        } else if(items.get(position) instanceof Card){
            return 2;
        } else if(items.get(position) instanceof AwardButtons){
            return 4;
        } else if(items.get(position) instanceof Integer){
            return 5;
        } else {
            // Fallback for any other object. The binder then casts it to Promotion, so only
            // promotions should end up here.
            return 3;
        }
    }

    /**
     * Only reports the flag. It does not tell whether the RecyclerView has been notified of the
     * extra row.
     */
    public boolean isLoadingMore(){
        return loadingMore;
    }

    /**
     * Binds by the same type code as getItemViewType, so each cast below matches the holder that
     * onCreateViewHolder built for that code.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        int type = getItemViewType(position);
        // The placeholder row has no data to bind. All of its styling is done in its constructor.
        if(type == 5) //NoPromosViewHolder
            return;
        // The loading row only restarts its animation. The award buttons get the create listeners
        // here at bind time, so setting those listeners later still takes effect on the next bind.
        if(type == 0){
            ((SupportHelpers.LoadingViewHolder)holder).startAnim();
            return;
        } else if(type == 4) {
            ((SupportHelpers.AwardsButtonHolder) holder).btCard.setOnClickListener(createCardClick);
            ((SupportHelpers.AwardsButtonHolder) holder).btPromo.setOnClickListener(createPromoClick);
            return;
        }
        if(type == 1) //title
        {
            ((TitleViewHolder)holder).titleText.setText((String)items.get(position));
        }
        else if(type == 2) //card
        {
            // Card rows show only the name and end date. The star views collected by the holder
            // are not touched here.
            Card card = (Card) items.get(position);
            CardViewHolder cardViewHolder = (CardViewHolder)holder;
            cardViewHolder.cardName.setText(card.name);
            // dateEnd is used as milliseconds since the epoch. The string resource found under the
            // name STR_END_AT supplies the format that the formatted date is inserted into.
            Date date = new Date(card.dateEnd);
            cardViewHolder.datesText.setText(String.format(context.getString(AppUtils.getIDString("STR_END_AT", context)), dateFormat.format(date)));
        } else {
            Promotion promotion = (Promotion)items.get(position);
            PromotionViewHolder promoHolder = (PromotionViewHolder)holder;
            // The merchant header is the same for every promotion row because it comes from the
            // adapter's single merchant.
            if(merchant!= null) {
                promoHolder.merchantRow.setVisibility(View.VISIBLE);
                promoHolder.merchantName.setText(merchant.name);
                // Clearing first stops a recycled holder from keeping the previous row's image or
                // pending load when merchant.pic is null.
                Glide.with(context).clear(promoHolder.topPic);
                if(merchant.pic!=null)
                    Glide.with(context).load(merchant.pic).into(promoHolder.topPic);

                // A latitude and longitude of both zero is treated as no location. The icon is
                // then disabled and not selected.
                promoHolder.gpsIcon.setEnabled(merchant.lat != 0 || merchant.lon != 0);
                promoHolder.gpsIcon.setSelected(merchant.lat != 0 || merchant.lon != 0);
                // The distance text is left empty when there is no merchant location or when
                // AppSettings.myLocation is not yet known.
                if( (merchant.lat == 0 && merchant.lon == 0) || AppSettings.myLocation == null){
                    promoHolder.gpsText.setText("");
                } else {
                    // Location.distanceTo returns meters. AppUtils.getDistanceString turns that
                    // number into the displayed text.
                    Location loc = new Location("");
                    loc.setLatitude(merchant.lat);
                    loc.setLongitude(merchant.lon);
                    float distance = AppSettings.myLocation.distanceTo(loc);
                    promoHolder.gpsText.setText(AppUtils.getDistanceString(distance));
                }

                // These views carry the adapter position in their tags, so their listeners can
                // find the row's item.
                promoHolder.followText.setTag(position);
                promoHolder.gpsIcon.setTag(position);
                promoHolder.gpsText.setTag(position);
                promoHolder.topPicButton.setTag(position);
            } else {
                promoHolder.merchantRow.setVisibility(View.GONE);
            }
            promoHolder.promoName.setText(promotion.name);
            // Null and empty descriptions both hide the view. Otherwise it is made visible again,
            // because a recycled holder may still have it hidden.
            if(promotion.description== null || promotion.description.equals("")){
                promoHolder.promoDescription.setVisibility(View.GONE);
            }
            else {
                promoHolder.promoDescription.setVisibility(View.VISIBLE);
                promoHolder.promoDescription.setText(promotion.description);
            }

            // Cleared before the null check so a recycled row never shows a stale promotion image.
            Glide.with(context).clear(promoHolder.mainImage);
            if(promotion.image != null) {
                ((AnimationDrawable)promoHolder.loadingImage.getBackground()).start();
                promoHolder.imageRow.setVisibility(View.VISIBLE);
                // The image is sized to the full screen width, with its height kept in the
                // promotion's aspect ratio before the load starts.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) promoHolder.mainImage.getLayoutParams();
                params.width = AppSettings.screenWidth;
                // Integer arithmetic, multiplying before dividing. For example, a screen width of
                // 1080 with an 800 by 600 image gives 1080 * 600 / 800 = 810.
                params.height = params.width * promotion.imageHeight / promotion.imageWidth;
                Glide.with(context).load(promotion.image).into(promoHolder.mainImage);
            } else {
                promoHolder.imageRow.setVisibility(View.GONE);
            }

            Date date = new Date(promotion.dateEnd);
            promoHolder.datesText.setText(String.format(context.getString(AppUtils.getIDString("STR_END_AT", context)), dateFormat.format(date)));

            // Rows are shown from the loaded commentsList. The counter and the see-all row below
            // use the total promotion.comments instead.
            if(promotion.commentsList.size()>0)
            {
                promoHolder.commentsRow.setVisibility(View.VISIBLE);
                // Every comment row is hidden first, so rows left visible from a previous binding
                // with more comments do not stay on screen.
                for(LinearLayout l : promoHolder.commentRows)
                    l.setVisibility(View.GONE);
                // Shows at most MAX_COMMENTS_FEED comments. For example, 5 loaded comments and a
                // limit of 3 show rows 0 to 2.
                int limit = promotion.commentsList.size();
                if(limit > AppSettings.MAX_COMMENTS_FEED)
                    limit = AppSettings.MAX_COMMENTS_FEED;
                for(int i=0;i<limit;i++)
                {
                    Comment comment = promotion.commentsList.get(i);
                    LinearLayout l=promoHolder.commentRows.get(i);
                    l.setVisibility(View.VISIBLE);
                    ImageView img = (ImageView)l.findViewById(AppUtils.getID("picTop",context));
                    Glide.with(context).clear(img);
                    View bt = l.findViewById(AppUtils.getID("picTopBt",context));
                    // The tag "position:index" lets the listener find both the promotion and the
                    // comment. For example, the second comment of row 7 is tagged "7:1".
                    bt.setTag(position + ":" + i);
                    bt.setOnClickListener(userCommentClick);
                    if(comment.pic!=null)
                        Glide.with(context).load(comment.pic).into(img);
                    ((TextView)l.findViewById(AppUtils.getID("userName",context))).setText(comment.userName);
                    ((TextView)l.findViewById(AppUtils.getID("fullName",context))).setText(comment.fullName);
                    ((TextView)l.findViewById(AppUtils.getID("comment",context))).setText(comment.tagLine);

                    // No follow control is shown on the current user's own comments. With no
                    // signed-in consumer, every comment gets one.
                    Consumer currentConsumer = AppSettings.currentConsumer;
                    if(currentConsumer != null &&  comment.idUser.equals(currentConsumer.id))
                    {
                        l.findViewById(AppUtils.getID("btFollow", context)).setVisibility(View.GONE);
                    }
                    else {
                        l.findViewById(AppUtils.getID("btFollow", context)).setVisibility(View.VISIBLE);
                        TextView txtFollow = (TextView)l.findViewById(AppUtils.getID("txtFollow",context));
                        // Uses the same "position:index" tag format as the avatar button.
                        txtFollow.setTag(position + ":" + i);
                        txtFollow.setOnClickListener(userCommentFollowClick);
                        // connected switches the label between the following and follow strings
                        // and shows the imgRight view only when following.
                        if (comment.connected) {
                            txtFollow.setText(context.getText(AppUtils.getIDString("STR_FOLLOWING", context)));
                            l.findViewById(AppUtils.getID("imgRight", context)).setVisibility(View.VISIBLE);
                        } else {
                            txtFollow.setText(context.getText(AppUtils.getIDString("STR_FOLLOW", context)));
                            l.findViewById(AppUtils.getID("imgRight", context)).setVisibility(View.GONE);
                        }
                    }
                }
            }
            else {
                promoHolder.commentsRow.setVisibility(View.GONE);
            }

            // Compares the total comment count to the feed limit. For example, 5 comments with a
            // limit of 3 shows the see-all row.
            if(promotion.comments > AppSettings.MAX_COMMENTS_FEED) {
                promoHolder.seeAllRow.setVisibility(View.VISIBLE);
            } else {
                promoHolder.seeAllRow.setVisibility(View.GONE);
            }
            // Tags are set again on every bind because a recycled holder still has the position of
            // the row it showed before.
            promoHolder.cellRoot.setTag(position);
            promoHolder.seeAllRow.setTag(position);
            promoHolder.smileButton.setTag(position);
            promoHolder.commentButton.setTag(position);
            promoHolder.shareButton.setTag(position);
            promoHolder.flagButton.setTag(position);
            // The selected state marks the current user's own like and comment, where a value of 1
            // means yes.
            promoHolder.smileButton.setSelected(promotion.myLike == 1);
            promoHolder.commentButton.setSelected(promotion.myComment == 1);
            promoHolder.imageRow.setTag(position);

            // The counts are cast to int to choose the plural form, then passed unchanged to
            // String.format. For example, 1 like picks the singular string.
            String smilesFormat = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_SMILE",context), (int)promotion.likes);
            String commentsFormat = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_COMMENT",context), (int)promotion.comments);

            // The two counters are joined with a comma into one text, such as the likes phrase
            // followed by ", " and the comments phrase.
            promoHolder.countersText.setText(String.format(smilesFormat, promotion.likes) + ", " + String.format(commentsFormat, promotion.comments));
        }
    }

    /**
     * Uses the same type codes as getItemViewType. Code 3 and any unknown code fall through to the
     * promotion layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater li = LayoutInflater.from(context);
        View v;
        // Layouts are found by name through AppUtils.getIDLayout rather than by generated R
        // constants.
        if(viewType ==0) {
            v = li.inflate(AppUtils.getIDLayout("loading_cell", context), parent, false);
            return new SupportHelpers.LoadingViewHolder(v,context);
        }
        if(viewType == 1){
            v = li.inflate(AppUtils.getIDLayout("title_header", context), parent, false);
            return new TitleViewHolder(v);
        }
        if(viewType == 2){
            v = li.inflate(AppUtils.getIDLayout("card_cell", context), parent, false);
            return new CardViewHolder(v);
        }
        if(viewType == 4){
            return new SupportHelpers.AwardsButtonHolder(li.inflate(AppUtils.getIDLayout("offers_header_buttons", context), parent, false), context);

        }
        if(viewType == 5){
            v = li.inflate(AppUtils.getIDLayout("cell_no_promos", context), parent, false);
            return new NoPromosViewHolder(v);
        }
        // The promotion holder reads readOnly and most click listeners in its constructor, so
        // those must be set before the first promotion row is created.
        v = li.inflate(AppUtils.getIDLayout("promotion_cell", context), parent, false);
        return new PromotionViewHolder(v);
    }

    /**
     * Only flips the flag, which changes getItemCount and the type at the last position. The
     * caller must notify the RecyclerView of the inserted or removed row.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    /**
     * Inner class, so it can use the adapter's context for id lookups.
     */
    private class TitleViewHolder extends RecyclerView.ViewHolder {
        public TextView titleText;

        TitleViewHolder(View v) {
            super(v);

            titleText = v.findViewById(AppUtils.getID("txt", context));
            titleText.setTypeface(AppSettings.fontSemiBold);
            // Sizes are in pixels scaled by AppSettings.appScale. For example, an appScale of 1.5
            // gives 60 px text.
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        }
    }

    /**
     * Everything for the empty state is set up once here. onBindViewHolder returns without
     * touching it.
     */
    public class NoPromosViewHolder extends RecyclerView.ViewHolder{
        private TextView text;
        private ImageView image;

        NoPromosViewHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(AppUtils.getID("noPromosImage", context));
            ViewGroup.LayoutParams p = image.getLayoutParams();
            float scale = AppSettings.appScale;
            // Passes 300 by 300 scaled plus a third scaled value of 200. The remaining arguments
            // are -1, which this call treats in its own way.
            AppUtils.setLayoutParams(p,300 * scale, 300 * scale,200 * scale,-1,-1,-1);

            text = (TextView) v.findViewById(AppUtils.getID("noPromosTxt", context));
            text.setTypeface(AppSettings.fontSemiBold);
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
        }
    }

    /**
     * Holder for card rows. It finds its views once and applies fonts and scaled sizes, so binding
     * only sets the text.
     */
    private class CardViewHolder extends RecyclerView.ViewHolder {
        TextView cardName;
        TextView datesText;
        ArrayList<ImageView> stars = new ArrayList<>();

        CardViewHolder(View v) {
            super(v);
            cardName = v.findViewById(AppUtils.getID("txtCardName",context));
            datesText = v.findViewById(AppUtils.getID("txtDates",context));
            // Collects the ten views named star1 to star10, each resized to 120 px times appScale.
            // The layout must contain all ten.
            for(int i=1; i<= 10; i++){
                ImageView star = v.findViewById(AppUtils.getID("star" + i, context));
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) star.getLayoutParams();
                p.width = (int) (120 * AppSettings.appScale);
                p.height= (int) (120 * AppSettings.appScale);
                stars.add(star);
            }

            cardName.setTypeface(AppSettings.fontRegular);
            cardName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
            datesText.setTypeface(AppSettings.fontSemiBold);
            datesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);
        }
    }

    /**
     * Built once per recycled promotion cell. It caches all child views, applies scaled sizes and
     * fonts, and wires the listeners allowed by readOnly.
     */
    private class PromotionViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds exactly three rows, taken from the first three children of commentsRow. The binder
         * indexes into it by comment number.
         */
        public ArrayList<LinearLayout> commentRows = new ArrayList<>();
        public View cellRoot, imageRow, merchantRow, topPicButton, originalPicButton, actionButton, infoRow, originalRow;
        public TextView countersText, datesText, merchantName, gpsText, promoLabel, promoName, promoDescription, originalUserName, originalFullName, followText;
        public ImageView mainImage, loadingImage, gpsIcon;
        public ImageButton smileButton, commentButton, shareButton, flagButton;
        public LinearLayout commentsRow;
        public FrameLayout seeAllRow;
        public PorterShapeImageView topPic, originalPic;

        /**
         * Listeners are attached here, not in onBindViewHolder, so replacing a listener later does
         * not reach holders that already exist.
         */
        PromotionViewHolder(View v) {
            super(v);

            cellRoot = v.findViewById(AppUtils.getID("all", context));
            ImageView divider = (ImageView)v.findViewById(AppUtils.getID("divider",context));
            merchantRow = v.findViewById(AppUtils.getID("rowTop",context));
            promoLabel = (TextView)v.findViewById(AppUtils.getID("promoLabel",context));
            promoName = (TextView)v.findViewById(AppUtils.getID("promoName",context));
            promoDescription = (TextView)v.findViewById(AppUtils.getID("promoDescription",context));
            datesText = (TextView)v.findViewById(AppUtils.getID("txtDates",context));
            loadingImage = (ImageView)v.findViewById(AppUtils.getID("loading", context));
            smileButton = (ImageButton)v.findViewById(AppUtils.getID("imgSmile",context));
            commentButton = (ImageButton)v.findViewById(AppUtils.getID("imgComment",context));
            shareButton = (ImageButton)v.findViewById(AppUtils.getID("imgFw",context));
            flagButton = (ImageButton)v.findViewById(AppUtils.getID("imgFlag",context));
            mainImage = (ImageView)v.findViewById(AppUtils.getID("imageMain",context));
            imageRow = v.findViewById(AppUtils.getID("rowImage",context));
            countersText = (TextView)v.findViewById(AppUtils.getID("txtCounters",context));
            commentsRow = (LinearLayout)v.findViewById(AppUtils.getID("rowComments",context));
            seeAllRow = (FrameLayout)v.findViewById(AppUtils.getID("rowCommentsSeeAll",context));
            gpsIcon = (ImageView)v.findViewById(AppUtils.getID("iconGps",context));
            ImageView right = (ImageView)v.findViewById(AppUtils.getID("imgRight",context));
            topPic = (PorterShapeImageView)v.findViewById(AppUtils.getID("picTop",context));
            topPicButton = v.findViewById(AppUtils.getID("picTopBt",context));
            originalRow = v.findViewById(AppUtils.getID("rowOriginal",context));
            originalPic = (PorterShapeImageView)v.findViewById(AppUtils.getID("originalPicTop",context));
            originalPicButton = v.findViewById(AppUtils.getID("originalPicTopBt",context));
            originalUserName = ((TextView)v.findViewById(AppUtils.getID("originalUserName",context)));
            originalFullName = ((TextView)v.findViewById(AppUtils.getID("originalFullName",context)));
            merchantName = ((TextView)v.findViewById(AppUtils.getID("name",context)));
            gpsText = (TextView)v.findViewById(AppUtils.getID("txtGps",context));
            followText = (TextView)v.findViewById(AppUtils.getID("txtFollow",context));
            View follow = v.findViewById(AppUtils.getID("btFollow",context));
            View follow2 = v.findViewById(AppUtils.getID("btSmile",context));
            actionButton = v.findViewById(AppUtils.getID("btAction",context));
            ImageButton starButton = (ImageButton)v.findViewById(AppUtils.getID("imgTopSmile",context));
            infoRow = v.findViewById(AppUtils.getID("rowInfo",context));

            // These three listeners are attached whatever readOnly is. A null listener at this
            // point stays null for this holder.
            imageRow.setOnClickListener(imageClick);
            seeAllRow.setOnClickListener(seeAllClick);
            cellRoot.setOnClickListener(cellClick);
            // In read-only mode, share and flag are hidden, smile and comment are disabled with no
            // listeners, and the action button keeps its space but is invisible.
            if(!readOnly) {
                shareButton.setVisibility(View.VISIBLE);
                flagButton.setVisibility(View.VISIBLE);
                shareButton.setOnClickListener(shareClick);
                flagButton.setOnClickListener(flagClick);
                smileButton.setOnClickListener(smileClick);
                commentButton.setOnClickListener(commentClick);
                actionButton.setVisibility(View.VISIBLE);
                smileButton.setEnabled(true);
                commentButton.setEnabled(true);
            } else {
                shareButton.setVisibility(View.GONE);
                flagButton.setVisibility(View.GONE);
                shareButton.setOnClickListener(null);
                flagButton.setOnClickListener(null);
                smileButton.setOnClickListener(null);
                commentButton.setOnClickListener(null);
                actionButton.setVisibility(View.INVISIBLE);
                smileButton.setEnabled(false);
                commentButton.setEnabled(false);
            }

            // Each comment row gets the same margins, avatar size and fonts. Its follow label is
            // shown only when the adapter is not read-only.
            commentRows.add((LinearLayout)commentsRow.getChildAt(0));
            commentRows.add((LinearLayout)commentsRow.getChildAt(1));
            commentRows.add((LinearLayout)commentsRow.getChildAt(2));
            for(int i=0;i<commentRows.size();i++)
            {
                LinearLayout l = commentRows.get(i);
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)l.findViewById(AppUtils.getID("rowInfo",context)).getLayoutParams();
                p.setMarginStart((int)(100 * AppSettings.appScale));

                // The same LayoutParams object is given to the avatar button, so the button always
                // has the same size as the picture. For example, an appScale of 1 gives 168 by 144
                // px.
                FrameLayout.LayoutParams p2 = (FrameLayout.LayoutParams)l.findViewById(AppUtils.getID("picTop",context)).getLayoutParams();
                p2.width = (int)(168 * AppSettings.appScale);
                p2.height = (int)(144 * AppSettings.appScale);
                l.findViewById(AppUtils.getID("picTopBt",context)).setLayoutParams(p2);

                TextView text = (TextView)l.findViewById(AppUtils.getID("userName",context));
                text.setTypeface(AppSettings.fontSemiBold);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
                text = (TextView)l.findViewById(AppUtils.getID("fullName",context));
                text.setTypeface(AppSettings.fontRegular);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * AppSettings.appScale);
                text = (TextView)l.findViewById(AppUtils.getID("comment",context));
                text.setTypeface(AppSettings.fontRegular);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
                text = (TextView)l.findViewById(AppUtils.getID("txtFollow",context));
                text.setTypeface(AppSettings.fontSemiBold);
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);

                // text here is the txtFollow label of the current row, the last view looked up in
                // this loop.
                if(!readOnly) {
                    text.setVisibility(View.VISIBLE);
                }
                else {
                    text.setVisibility(View.GONE);
                }
            }

            // The params of the view named star size the avatar button, and the merchant picture
            // is sized separately inside it.
            FrameLayout.LayoutParams p5 = (FrameLayout.LayoutParams)v.findViewById(AppUtils.getID("star",context)).getLayoutParams();
            p5.width = (int)(180 * AppSettings.appScale);
            p5.height = (int)(171 * AppSettings.appScale);
            topPicButton.setLayoutParams(p5);
            FrameLayout.LayoutParams p6 = (FrameLayout.LayoutParams)topPic.getLayoutParams();
            p6.width = (int)(72 * AppSettings.appScale);
            p6.height = (int)(60 * AppSettings.appScale);
            p6.bottomMargin = (int)(8 * AppSettings.appScale);

            // The original poster's picture is 0.6 times the comment avatar size, and its button
            // shares the same params.
            FrameLayout.LayoutParams p7 = (FrameLayout.LayoutParams)originalPic.getLayoutParams();
            p7.width = (int)(168 * AppSettings.appScale * 0.6);
            p7.height = (int)(144 * AppSettings.appScale * 0.6);
            originalPicButton.setLayoutParams(p7);

            // Width difference between a full avatar and a 0.6 one. For example, an appScale of 1
            // gives 168 minus 100.8, which truncates to 67.
            int deltaOffset = (int) (168 * AppSettings.appScale - 168 * AppSettings.appScale * 0.6);

            RelativeLayout.LayoutParams p3 = (RelativeLayout.LayoutParams)gpsIcon.getLayoutParams();
            p3.width = (int)(32 * AppSettings.appScale);
            p3.height = (int)(50 * AppSettings.appScale);

            p3 = (RelativeLayout.LayoutParams)smileButton.getLayoutParams();
            p3.width = (int)(80 * AppSettings.appScale);
            p3.height = (int)(80 * AppSettings.appScale);

            p3 = (RelativeLayout.LayoutParams)commentButton.getLayoutParams();
            p3.width = (int)(126 * AppSettings.appScale);
            p3.height = (int)(80 * AppSettings.appScale);

            p3 = (RelativeLayout.LayoutParams)shareButton.getLayoutParams();
            p3.width = (int)(100 * AppSettings.appScale);
            p3.height = (int)(80 * AppSettings.appScale);

            FrameLayout.LayoutParams p4 = (FrameLayout.LayoutParams)flagButton.getLayoutParams();
            p4.width = (int)(28 * AppSettings.appScale);
            p4.height = (int)(65 * AppSettings.appScale);

            p4 = (FrameLayout.LayoutParams)loadingImage.getLayoutParams();
            p4.width = (int)(110 * AppSettings.appScale);
            p4.height = (int)(110 * AppSettings.appScale);

            merchantName.setTypeface(AppSettings.fontSemiBold);
            merchantName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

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

            TextView seeAll = (TextView)v.findViewById(AppUtils.getID("txtSeeAll",context));
            seeAll.setTypeface(AppSettings.fontSemiBold);
            seeAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);

            LinearLayout.LayoutParams pInfo = (LinearLayout.LayoutParams)infoRow.getLayoutParams();
            pInfo.setMarginStart((int)(100 * AppSettings.appScale));

            LinearLayout.LayoutParams pOriginal = (LinearLayout.LayoutParams)originalRow.getLayoutParams();
            // Shifts the original row by half that difference past the 100 px info margin. For
            // example, an appScale of 1 gives 100 + 33 = 133 px.
            pOriginal.setMarginStart((int)(100 * AppSettings.appScale) + deltaOffset / 2);

            datesText.setTypeface(AppSettings.fontRegular);
            datesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
        }
    }

    /**
     * Read when promotion holders are created, and only when the adapter is not read-only. The
     * same applies to the comment, share and flag setters.
     */
    public void setSmileClick(View.OnClickListener m){
        this.smileClick = m;
    }

    public void setCommentClick(View.OnClickListener c){
        this.commentClick = c;
    }

    public void setCellClick(View.OnClickListener c){
        this.cellClick = c;
    }

    public void setSeeAllClick(View.OnClickListener c){
        this.seeAllClick = c;
    }

    public void setShareClick(View.OnClickListener c){
        this.shareClick = c;
    }

    public void setCreatePromoClick(View.OnClickListener c){
        this.createPromoClick = c;
    }

    public void setCreateCardClick(View.OnClickListener c){
        this.createCardClick = c;
    }

    public void setFlagClick(View.OnClickListener flagClick) {
        this.flagClick = flagClick;
    }

    public void setImageClick(View.OnClickListener c){
        this.imageClick = c;
    }

    /**
     * Read at bind time, like the follow listener below, so a change reaches every row bound after
     * it.
     */
    public void setUserCommentClick(View.OnClickListener c) { this.userCommentClick = c; }

    /**
     * Attached to each comment row's follow label during binding. The label's tag holds
     * "position:index" for the listener to parse.
     */
    public void setUserCommentFollowClick(View.OnClickListener c) {
        this.userCommentFollowClick = c;
    }
}
