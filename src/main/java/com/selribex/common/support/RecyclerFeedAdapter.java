/*
 * Binds a mixed list of feed objects to RecyclerView rows: posts (FeedEntry), promotions
 * (PromotionFeed) and merchants (Merchant), plus an optional trailing loading row. getItemViewType
 * maps each object to a view type, onCreateViewHolder inflates the matching cell layout by
 * resource name and builds one of the inner holders, and onBindViewHolder fills that holder from
 * the item at the given position. Holder constructors copy the adapter's click listeners and
 * topAction into their views and scale sizes and fonts by AppSettings.appScale, so listener
 * setters only reach holders created after they are called. Clickable views are tagged with their
 * row position, or "position:commentIndex" for comment rows, so one shared listener can tell rows
 * apart.
 */
package com.selribex.common.support;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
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
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Comment;
import com.selribex.common.model.FeedEntry;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.PromotionFeed;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import mobile.sarproj.com.layout.SwipeLayout;

/**
 * Reads global state from AppSettings (screen width, scale, fonts, current user, device location)
 * during binding, so changes there show only once rows are rebound.
 */
public class RecyclerFeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values for setTopAction. With TOP_ACTION_FOLLOW, post headers show the follow button and
     * btAction gets followClick. Any other value shows the smile button, and in post cells
     * btAction gets smileTopClick.
     */
    public static final int TOP_ACTION_FOLLOW = 1;
    public static final int TOP_ACTION_SMILE = 2;

    /**
     * Receives the id and name of a hashtag tapped in a post's hashtag line. The ClickableSpan
     * built in onBindViewHolder calls it only when a listener has been set.
     */
    public interface CellHashTagTap {
        void onHashTagTapped(String id, String name);
    }

    /**
     * Short date format taken once from the context's locale settings; used only to print a
     * promotion's end date.
     */
    private DateFormat dateFormat;
    /**
     * The caller's own list, not a copy, so items the caller adds or removes are seen at the next
     * count or bind. FeedEntry, PromotionFeed and Merchant objects may be mixed in it.
     */
    private ArrayList<Object> items;
    private Context context;
    /**
     * When true, one extra row past the end of items is counted and drawn as the loading cell.
     */
    private boolean loadingMore = false;
    /**
     * These listeners are read only inside holder constructors, so a listener set after holders
     * exist does not reach those rows.
     */
    private View.OnClickListener seeAllClick;
    private View.OnClickListener smileClick;
    private View.OnClickListener smileTopClick;
    private View.OnClickListener commentClick;
    private View.OnClickListener userClick;
    private View.OnClickListener followClick;
    private View.OnClickListener merchantClick;
    private View.OnClickListener brandClick;
    private View.OnClickListener userOriginalClick;
    private View.OnClickListener shareClick;
    private View.OnClickListener imageClick;
    private View.OnClickListener userCommentClick;
    private View.OnClickListener userCommentFollowClick;
    private View.OnClickListener gpsClick;
    private View.OnClickListener flagClick;
    private View.OnClickListener deleteClick;
    private CellHashTagTap hashTagTapListener;
    /**
     * Read when a holder is built, to pick btAction's listener, and again at each bind, to pick
     * which top button is visible.
     */
    private int topAction = TOP_ACTION_FOLLOW;
    /**
     * When true, post cells hide the action, share and flag buttons and disable smile and comment.
     */
    private boolean isMerchant = false;

    public RecyclerFeedAdapter(Context context, ArrayList<Object> items) {
        this.context = context;
        this.items = items;
        this.dateFormat = android.text.format.DateFormat.getDateFormat(context);
    }

    @Override
    public int getItemCount() {
        // Example: 10 items with loadingMore set gives 11 rows, and row 10 is the loading cell.
        int ret = items.size();
        if (loadingMore) {
            ret = ret + 1;
        }
        return ret;
    }

    @Override
    public int getItemViewType(int position) {
        int ret = 0;

        // The loading row is tested first because there position equals items.size() and items.get
        // would be out of range. An object of any other class also falls through to 0 and is given
        // the loading cell.
        if (loadingMore && position == items.size()) {
            ret = 0; // loading cell
        } else if (items.get(position) instanceof FeedEntry) {
            ret = 1; // common post
        } else if (items.get(position) instanceof PromotionFeed) {
            ret = 2; // promotion
        } else if (items.get(position) instanceof Merchant) {
            ret = 3; // merchant
        }

        return ret;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

        // A loading row has no item behind it, so the method returns right after starting the
        // animation.
        if (getItemViewType(position) == 0) {
            SupportHelpers.LoadingViewHolder holder = (SupportHelpers.LoadingViewHolder) viewHolder;
            holder.startAnim();
            return;
        }

        Object o = items.get(position);

        // These branches test the same classes as getItemViewType, so each holder cast matches the
        // layout built for that type. Anything that is neither a FeedEntry nor a Merchant goes to
        // the last branch and is cast to PromotionFeed.
        if (o instanceof FeedEntry) {

            final FeedEntry entry = (FeedEntry) items.get(position);
            final ViewHolder holder = (ViewHolder) viewHolder;

            // main image

            if (entry.imageName != null) {
                // The right-side buttons stay hidden until Glide reports the image ready, while
                // the loading animation behind the image runs.
                holder.rightButtons.setVisibility(View.GONE);
                ((AnimationDrawable) holder.loading.getBackground()).start();
                holder.rowImage.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) holder.imageMain.getLayoutParams();
                p.width = AppSettings.screenWidth;
                // Keeps the image's aspect ratio at full screen width, in integer pixels. Example:
                // screen width 1080 and an 800x600 image give 1080 * 600 / 800 = 810.
                p.height = (p.width * entry.imageHeight) / entry.imageWidth;
                // Cancels any request still pending from this holder's previous row, so an older
                // image cannot land in the recycled view after the new one.
                Glide.with(context).clear(holder.imageMain);
                Glide.with(context).load(entry.imageName).listener(new RequestListener<Drawable>() {
                    // Returning false leaves failure handling to Glide; the right-side buttons are
                    // not shown for a failed image.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object o, Target<Drawable> target, boolean b) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                        holder.rightButtons.setVisibility(View.VISIBLE);
                        holder.rightButtons.requestLayout();
                        return false;
                    }
                }).into(holder.imageMain);
            } else {
                holder.rowImage.setVisibility(View.GONE);
            }

            // top area
            // Clears the recycled avatar before the new load. When consumerPic is null, or the
            // post is not personal, the view is left empty.
            Glide.with(context).clear(holder.picTop);
            // Tagged with the position because the same userClick instance is attached to the
            // avatar of every post row.
            holder.picTopBt.setTag(position);
            if (entry.isPersonal) {
                holder.fullName.setText(entry.consumerName);
                holder.userName.setText(entry.userName);
                if (entry.consumerPic != null) {
                    Glide.with(context).load(entry.consumerPic).into(holder.picTop);
                }
            } else {
                holder.fullName.setText("");
                holder.userName.setText("");
            }

            // A location of exactly 0,0 counts as no location: the GPS icon is then disabled and
            // unselected, and the distance text below stays blank.
            holder.iconGps.setEnabled((entry.lat != 0) || (entry.lon != 0));
            holder.iconGps.setSelected((entry.lat != 0) || (entry.lon != 0));
            // Default label only; the follow-status block further down replaces it when the follow
            // control is shown.
            holder.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", context)));

            // distance
            if (((entry.lat != 0) || (entry.lon != 0)) && (AppSettings.myLocation != null)) {
                Location loc = new Location("");
                loc.setLatitude(entry.lat);
                loc.setLongitude(entry.lon);
                float distance = AppSettings.myLocation.distanceTo(loc);
                holder.txtGps.setText(AppUtils.getDistanceString(distance));
            } else {
                holder.txtGps.setText("");
            }

            // bottom area (brand or merchant)
            holder.picBottomBrand.setImageBitmap(null);
            // Both bottom pictures are blanked before either branch runs, because a recycled
            // holder may still show the other kind of picture.
            holder.picBottomMerchant.setImageBitmap(null);

            // A non-null idMerchant selects the merchant layout over the brand layout; only one of
            // the two picture containers is visible afterwards.
            if (entry.idMerchant != null) { // merchant post
                holder.line1Bottom.setText(entry.merchantName);
                holder.line2Bottom.setText(entry.description);
                holder.picContBottomBrand.setVisibility(View.GONE);
                holder.picContBottomMerchant.setVisibility(View.VISIBLE);
                Glide.with(context).clear(holder.picBottomMerchant);
                if (entry.merchantPic != null) {
                    Glide.with(context).load(entry.merchantPic).into(holder.picBottomMerchant);
                }
            } else { // brand post
                holder.line1Bottom.setText(entry.brandName);
                holder.line2Bottom.setText(entry.description);
                holder.picContBottomBrand.setVisibility(View.VISIBLE);
                holder.picContBottomMerchant.setVisibility(View.GONE);
                Glide.with(context).clear(holder.picBottomBrand);
                if (entry.brandPic != null) {
                    Glide.with(context).load(entry.brandPic).into(holder.picBottomBrand);
                }
            }

            // hashtags and promotions

            if ((entry.hashs != null) && (entry.hashs.size() > 0)) {

                // Builds the hashtag line: names are joined with ", " and each name gets a
                // clickable span over its text. Example: names "a" and "bb" join to "a, bb",
                // giving spans over 0 to 1 and 3 to 5.
                String[] a = new String[entry.hashs.size()];
                int i = 0;
                for (BasicData oo : entry.hashs) {
                    a[i++] = oo.name;
                }

                String joined = TextUtils.join(", ", a);
                Spannable spannable = new SpannableStringBuilder(joined);

                for (final BasicData oo : entry.hashs) {
                    // indexOf returns where the name first occurs in the joined text, and the span
                    // is laid over that place.
                    int index = joined.indexOf(oo.name);

                    spannable.setSpan(new ClickableSpan() {

                        // The span keeps its own copies of the tag's name and id, so a tap reports
                        // the tag the span was built for.
                        String name = oo.name;
                        String id = oo.id;

                        @Override
                        public void onClick(View widget) {
                            if (hashTagTapListener != null) {
                                hashTagTapListener.onHashTagTapped(id, name);
                            }
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            // Keeps the default link drawing, then replaces the link and text
                            // color with the light gray resource and turns off the underline.
                            super.updateDrawState(ds);
                            ds.linkColor = ContextCompat.getColor(context, AppUtils.getIDColor("LIGHT_GRAY", context));
                            ds.setColor(ContextCompat.getColor(context, AppUtils.getIDColor("LIGHT_GRAY", context)));
                            ds.setUnderlineText(false);
                        }
                    }, index, index + oo.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                }

                int index = 0;
                // Marks each "$" in the hashtag text red, one character per span. The loop stops
                // when indexOf returns -1, so text with no "$" gets no red span.
                while ((index = joined.indexOf("$", index)) != -1) {
                    // The ++index both ends the one-character span and moves the next search past
                    // this "$", so the same sign is never found twice. Example: "$5, $10" gets red
                    // spans at 0 and 4.
                    spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, AppUtils.getIDColor("RED", context))), index, ++index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                holder.line3Bottom.setText(spannable, TextView.BufferType.SPANNABLE);
                // Without LinkMovementMethod the ClickableSpans are drawn but do not respond to
                // taps inside the TextView.
                holder.line3Bottom.setMovementMethod(LinkMovementMethod.getInstance());

            } else {
                // Clearing the text matters because a recycled holder may still show another
                // post's hashtags.
                holder.line3Bottom.setText("");
            }

            // buttons

            holder.line3Bottom.setTag(position);
            // Tags are reset on every bind because a holder is reused for other positions; a stale
            // tag would point a tap at the wrong row.
            holder.line1Bottom.setTag(position);
            holder.dragView.setTag(position);
            holder.picBottomBt.setTag(position);
            holder.imgSmile.setTag(position);
            holder.imgTopSmile.setTag(position);
            holder.originalPicTopBt.setTag(position);
            holder.imgComment.setTag(position);
            holder.iconGps.setTag(position);
            holder.txtGps.setTag(position);
            holder.imgFw.setTag(position);
            holder.imgFlag.setTag(position);
            holder.rightButtons.setTag(position);

            // Selected shows that the current user already smiled on (myLike) or commented on
            // (myComment) this post; only the value 1 counts.
            holder.imgSmile.setSelected(entry.myLike == 1);
            holder.btAction.setTag(position);

            holder.imgComment.setSelected(entry.myComment == 1);

            // is merchant then disable some icons
            if (isMerchant) {
                // Both branches set every view they touch. INVISIBLE, not GONE, keeps the hidden
                // buttons' space so the row layout does not shift between modes.
                holder.btAction.setVisibility(View.INVISIBLE);
                holder.imgFw.setVisibility(View.INVISIBLE);
                holder.imgFlag.setVisibility(View.INVISIBLE);
                holder.imgSmile.setEnabled(false);
                holder.imgComment.setEnabled(false);
            } else {
                holder.btAction.setVisibility(View.VISIBLE);
                holder.imgFw.setVisibility(View.VISIBLE);
                holder.imgFlag.setVisibility(View.VISIBLE);
                holder.imgSmile.setEnabled(true);
                holder.imgComment.setEnabled(true);
            }

            // comments

            if (entry.commentsList.size() > 0) {

                // At most MAX_COMMENTS_FEED comments are drawn, into the holder's fixed slots,
                // which are all hidden first so slots filled for a previous row do not linger.
                // Example with a limit of 3: five comments fill slots 0, 1 and 2.
                holder.rowComments.setVisibility(View.VISIBLE);

                for (LinearLayout l : holder.comments)
                    l.setVisibility(View.GONE);

                int sizeComments = entry.commentsList.size();

                if (sizeComments > AppSettings.MAX_COMMENTS_FEED)
                    sizeComments = AppSettings.MAX_COMMENTS_FEED;

                for (int i = 0; i < sizeComments; i++) {
                    Comment c = entry.commentsList.get(i);
                    LinearLayout comment = holder.comments.get(i);

                    comment.setVisibility(View.VISIBLE);

                    ImageView pic = (ImageView) comment.findViewById(AppUtils.getID("picTop", context));
                    Glide.with(context).clear(pic);
                    View bt = comment.findViewById(AppUtils.getID("picTopBt", context));
                    // The tag "position:index", e.g. "4:1" for the second comment of row 4,
                    // identifies both the row and the comment for the shared listener.
                    bt.setTag(position + ":" + i);
                    bt.setOnClickListener(userCommentClick);

                    if (c.pic != null) {
                        Glide.with(context).load(c.pic).into(pic);
                    }

                    ((TextView) comment.findViewById(AppUtils.getID("userName", context))).setText(c.userName);
                    ((TextView) comment.findViewById(AppUtils.getID("fullName", context))).setText(c.fullName);
                    ((TextView) comment.findViewById(AppUtils.getID("comment", context))).setText(c.tagLine);

                    // is not me, follow
                    if (AppSettings.currentConsumer != null && c.idUser.equals(AppSettings.currentConsumer.id)) {
                        comment.findViewById(AppUtils.getID("btFollow", context)).setVisibility(View.GONE);
                    } else {
                        comment.findViewById(AppUtils.getID("btFollow", context)).setVisibility(View.VISIBLE);

                        TextView follow = (TextView) comment.findViewById(AppUtils.getID("txtFollow", context));
                        follow.setTag(position + ":" + i);
                        follow.setOnClickListener(userCommentFollowClick);

                        // check connection status
                        if (c.connected) {
                            // connected picks both the label and whether imgRight is shown in this
                            // comment slot.
                            follow.setText(context.getText(AppUtils.getIDString("STR_FOLLOWING", context)));
                            comment.findViewById(AppUtils.getID("imgRight", context)).setVisibility(View.VISIBLE);
                        } else {
                            follow.setText(context.getText(AppUtils.getIDString("STR_FOLLOW", context)));
                            comment.findViewById(AppUtils.getID("imgRight", context)).setVisibility(View.GONE);
                        }
                    }
                }
            } else { // no comments
                holder.rowComments.setVisibility(View.GONE);
            }

            // see all link if there are more than three comments
            if (entry.comments > AppSettings.MAX_COMMENTS_FEED) {
                holder.rowCommentsSeeAll.setVisibility(View.VISIBLE);
            } else {
                holder.rowCommentsSeeAll.setVisibility(View.GONE);
            }
            holder.rowCommentsSeeAll.setTag(position);

            // counters
            String stringSmilesPlural = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_SMILE", context), (int) entry.likes);
            String stringCommentsPlural = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_COMMENT", context), (int) entry.comments);
            holder.txtCounters.setText(String.format(stringSmilesPlural, entry.likes) + ", " + String.format(stringCommentsPlural, entry.comments));

            // follow status

            String myId;

            // The user's own id comes from the consumer when one is set, otherwise from the
            // merchant; it decides whether the follow control makes sense on this post.
            if (AppSettings.currentConsumer != null) {
                myId = AppSettings.currentConsumer.id;
            } else {
                myId = AppSettings.currentMerchant.id;
            }

            // Follow mode: the control is hidden on one's own posts. On other posts its label and
            // imgRight follow consumerFollowing, where only 1 means following.
            if (topAction == TOP_ACTION_FOLLOW) {
                holder.btSmile.setVisibility(View.GONE);
                holder.btFollow.setVisibility(View.VISIBLE);

                if (entry.idConsumer.equals(myId)) {
                    holder.txtFollow.setVisibility(View.GONE);
                    holder.imgRight.setVisibility(View.GONE);
                } else {
                    holder.txtFollow.setVisibility(View.VISIBLE);
                    if (entry.consumerFollowing == 1) {
                        holder.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", context)));
                        holder.imgRight.setVisibility(View.VISIBLE);
                    } else {
                        holder.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOW", context)));
                        holder.imgRight.setVisibility(View.GONE);
                    }
                }
            } else {
                holder.btSmile.setVisibility(View.VISIBLE);
                holder.btFollow.setVisibility(View.GONE);

                // Smile mode: the top smile button is selected only when consumerSmile is 1.
                if (entry.consumerSmile == 1) {
                    holder.imgTopSmile.setSelected(true);
                } else {
                    holder.imgTopSmile.setSelected(false);
                }
            }

            // original post

            if ((entry.idOriginalPost != null) && (!entry.idOriginalPost.equals(""))) {
                holder.originalUserName.setText(entry.originalUserName);
                holder.originalFullName.setText(entry.originalFullName);
                Glide.with(context).clear(holder.originalPicTop);
                if (entry.originalPic != null) {
                    Glide.with(context).load(entry.originalPic).into(holder.originalPicTop);
                }
                holder.rowOriginal.setVisibility(View.VISIBLE);
            } else {
                holder.rowOriginal.setVisibility(View.GONE);
            }

        } else if (o instanceof Merchant) {

            final Merchant merchant = (Merchant) items.get(position);

            final MerchantViewHolder holder = (MerchantViewHolder) viewHolder;

            // rowClick is the whole merchant cell; its tag carries the position for userClick.
            holder.rowClick.setTag(position);
            holder.userName.setText(merchant.name);
            Glide.with(context).clear(holder.picTop);
            if (merchant.pic != null) {
                Glide.with(context).load(merchant.pic).into(holder.picTop);
            }

            holder.iconGps.setEnabled((merchant.lat != 0) || (merchant.lon != 0));
            holder.btFollow.setTag(position);
            holder.iconGps.setTag(position);

            // isFollow picks both the label and whether iconFollow is shown.
            if (merchant.isFollow) {
                holder.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", context)));
                holder.iconFollow.setVisibility(View.VISIBLE);
            } else {
                holder.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOW", context)));
                holder.iconFollow.setVisibility(View.GONE);
            }

            // distance
            if (((merchant.lat != 0) || (merchant.lon != 0)) && (AppSettings.myLocation != null)) {
                Location loc = new Location("");
                loc.setLatitude(merchant.lat);
                loc.setLongitude(merchant.lon);
                float distance = AppSettings.myLocation.distanceTo(loc);
                holder.txtGps.setText(AppUtils.getDistanceString(distance));
            } else {
                holder.txtGps.setText("");
            }

        } else {

            // Reached by any item that is neither a FeedEntry nor a Merchant.
            final PromotionFeed feed = (PromotionFeed) items.get(position);

            final PromotionViewHolder holder = (PromotionViewHolder) viewHolder;

            holder.merchantName.setText(feed.merchant_name);
            Glide.with(context).clear(holder.picTop);
            if (feed.merchant_image != null) {
                Glide.with(context).load(feed.merchant_image).into(holder.picTop);
            }

            holder.promoName.setText(feed.name);

            // original post

            if ((feed.id_share != null) && (!feed.id_share.equals(""))) {
                holder.originalUserName.setText(feed.sharer_user_name);
                holder.originalFullName.setText(feed.sharer_full_name);
                Glide.with(context).clear(holder.originalPicTop);
                if (feed.sharer_image != null) {
                    Glide.with(context).load(feed.sharer_image).into(holder.originalPicTop);
                }
                holder.rowOriginal.setVisibility(View.VISIBLE);
            } else {
                holder.rowOriginal.setVisibility(View.GONE);
            }

            // main image

            Glide.with(context).clear(holder.imageMain);
            if (feed.image != null) {
                ((AnimationDrawable) holder.loadingImage.getBackground()).start();
                holder.rowImage.setVisibility(View.VISIBLE);
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) holder.imageMain.getLayoutParams();
                p.width = AppSettings.screenWidth;
                // Same aspect-ratio rule as posts: screen width times imageHeight divided by
                // imageWidth, in integer pixels. No listener is attached here, so no buttons wait
                // on the image.
                p.height = (p.width * feed.imageHeight) / feed.imageWidth;
                Glide.with(context).load(feed.image).into(holder.imageMain);
            } else {
                holder.rowImage.setVisibility(View.GONE);
            }

            // dateEnd goes to Date(long), so it is read as milliseconds since the epoch, then
            // printed with the locale date format inside the STR_END_AT text.
            Date d1 = new Date(feed.dateEnd);
            holder.datesText.setText(String.format(context.getString(AppUtils.getIDString("STR_END_AT", context)), dateFormat.format(d1)));

            // comments

            if (feed.commentsList.size() > 0) {

                holder.rowComments.setVisibility(View.VISIBLE);

                for (LinearLayout l : holder.comments)
                    l.setVisibility(View.GONE);

                int sizeComments = feed.commentsList.size();

                if (sizeComments > AppSettings.MAX_COMMENTS_FEED)
                    sizeComments = AppSettings.MAX_COMMENTS_FEED;

                for (int i = 0; i < sizeComments; i++) {
                    Comment c = feed.commentsList.get(i);
                    LinearLayout comment = holder.comments.get(i);

                    comment.setVisibility(View.VISIBLE);

                    ImageView pic = (ImageView) comment.findViewById(AppUtils.getID("picTop", context));
                    Glide.with(context).clear(pic);
                    View bt = comment.findViewById(AppUtils.getID("picTopBt", context));
                    bt.setTag(position + ":" + i);
                    bt.setOnClickListener(userCommentClick);

                    if (c.pic != null) {
                        Glide.with(context).load(c.pic).into(pic);
                    }

                    ((TextView) comment.findViewById(AppUtils.getID("userName", context))).setText(c.userName);
                    ((TextView) comment.findViewById(AppUtils.getID("fullName", context))).setText(c.fullName);
                    ((TextView) comment.findViewById(AppUtils.getID("comment", context))).setText(c.tagLine);

                    // is not me, follow
                    if (AppSettings.currentConsumer != null && c.idUser.equals(AppSettings.currentConsumer.id)) {
                        comment.findViewById(AppUtils.getID("btFollow", context)).setVisibility(View.GONE);
                    } else {
                        comment.findViewById(AppUtils.getID("btFollow", context)).setVisibility(View.VISIBLE);

                        TextView follow = (TextView) comment.findViewById(AppUtils.getID("txtFollow", context));
                        follow.setTag(position + ":" + i);
                        follow.setOnClickListener(userCommentFollowClick);

                        // check connection status
                        if (c.connected) {
                            follow.setText(context.getText(AppUtils.getIDString("STR_FOLLOWING", context)));
                            comment.findViewById(AppUtils.getID("imgRight", context)).setVisibility(View.VISIBLE);
                        } else {
                            follow.setText(context.getText(AppUtils.getIDString("STR_FOLLOW", context)));
                            comment.findViewById(AppUtils.getID("imgRight", context)).setVisibility(View.GONE);
                        }
                    }
                }
            } else { // no comments
                holder.rowComments.setVisibility(View.GONE);
            }

            // see all link if there are more than three comments
            if (feed.comments > AppSettings.MAX_COMMENTS_FEED) {
                holder.rowCommentsSeeAll.setVisibility(View.VISIBLE);
            } else {
                holder.rowCommentsSeeAll.setVisibility(View.GONE);
            }

            holder.rowCommentsSeeAll.setTag(position);

            // distance

            holder.iconGps.setEnabled((feed.merchant_lat != 0) || (feed.merchant_lon != 0));
            holder.iconGps.setSelected((feed.merchant_lat != 0) || (feed.merchant_lon != 0));

            if (((feed.merchant_lat != 0) || (feed.merchant_lon != 0)) && (AppSettings.myLocation != null)) {
                Location loc = new Location("");
                loc.setLatitude(feed.merchant_lat);
                loc.setLongitude(feed.merchant_lon);
                float distance = AppSettings.myLocation.distanceTo(loc);
                holder.txtGps.setText(AppUtils.getDistanceString(distance));
            } else {
                holder.txtGps.setText("");
            }

            // Reset on every bind for the same reason as post rows: holders move between
            // positions.
            holder.txtFollow.setTag(position);
            holder.smileButton.setTag(position);
            holder.flagButton.setTag(position);
            holder.shareButton.setTag(position);
            holder.commentButton.setTag(position);
            holder.iconGps.setTag(position);
            holder.txtGps.setTag(position);
            holder.originalPicTopBt.setTag(position);
            holder.picTopBt.setTag(position);
            holder.rowImage.setTag(position);
            holder.btAction.setTag(position);
            holder.imgTopSmile.setTag(position);

            // merchantFollowing of 1 means the user follows this promotion's merchant; it sets the
            // label and imgRight.
            if (feed.merchantFollowing == 1) {
                holder.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", context)));
                holder.imgRight.setVisibility(View.VISIBLE);
            } else {
                holder.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOW", context)));
                holder.imgRight.setVisibility(View.GONE);
            }

            // Only the value 1 selects the smile and comment buttons.
            holder.smileButton.setSelected(feed.myLike == 1);
            holder.commentButton.setSelected(feed.myComment == 1);

            // counters
            String stringSmilesPlural = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_SMILE", context), (int) feed.likes);
            String stringCommentsPlural = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_COMMENT", context), (int) feed.comments);
            holder.txtCounters.setText(String.format(stringSmilesPlural, feed.likes) + ", " + String.format(stringCommentsPlural, feed.comments));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Types 0, 2 and 3 have their own layouts; type 1 and any other value get the post cell.
        // Layout ids are looked up by name through AppUtils.getIDLayout.
        if (viewType == 0) {
            View view = inflater.inflate(AppUtils.getIDLayout("loading_cell", context), parent, false);
            return new SupportHelpers.LoadingViewHolder(view, context);
        } else if (viewType == 2) { // promotion
            View view = inflater.inflate(AppUtils.getIDLayout("promotion_cell", context), parent, false);
            return new PromotionViewHolder(view);
        } else if (viewType == 3) { // merchant
            View view = inflater.inflate(AppUtils.getIDLayout("merchant_cell", context), parent, false);
            return new MerchantViewHolder(view);
        } else {
            View view = inflater.inflate(AppUtils.getIDLayout("post_cell", context), parent, false);
            return new ViewHolder(view);
        }
    }

    public void setBrandClick(View.OnClickListener brandClick) {
        this.brandClick = brandClick;
    }

    public void setCommentClick(View.OnClickListener commentClick) {
        this.commentClick = commentClick;
    }

    public void setDeleteClick(View.OnClickListener deleteClick) {
        this.deleteClick = deleteClick;
    }

    public void setFlagClick(View.OnClickListener flagClick) {
        this.flagClick = flagClick;
    }

    public void setFollowClick(View.OnClickListener followClick) {
        this.followClick = followClick;
    }

    public void setGpsClick(View.OnClickListener gpsClick) {
        this.gpsClick = gpsClick;
    }

    public void setHashTagTapListener(CellHashTagTap hashTagTapListener) {
        this.hashTagTapListener = hashTagTapListener;
    }

    public void setImageClick(View.OnClickListener imageClick) {
        this.imageClick = imageClick;
    }

    /**
     * Read at every bind, so a change shows once rows are rebound.
     */
    public void setIsMerchant(boolean merchant) {
        isMerchant = merchant;
    }

    /**
     * Only changes what getItemCount and getItemViewType report; the RecyclerView is not notified
     * here, so the caller must notify for the loading row to appear or vanish.
     */
    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }

    public void setMerchantClick(View.OnClickListener merchantClick) {
        this.merchantClick = merchantClick;
    }

    public void setSeeAllClick(View.OnClickListener seeAllClick) {
        this.seeAllClick = seeAllClick;
    }

    public void setShareClick(View.OnClickListener shareClick) {
        this.shareClick = shareClick;
    }

    public void setSmileClick(View.OnClickListener smileClick) {
        this.smileClick = smileClick;
    }

    public void setSmileTopClick(View.OnClickListener smileTopClick) {
        this.smileTopClick = smileTopClick;
    }

    /**
     * btAction's listener is chosen when a holder is built, while the visible top button is chosen
     * at each bind, so this should be set before the first holders are created.
     */
    public void setTopAction(int topAction) {
        this.topAction = topAction;
    }

    public void setUserClick(View.OnClickListener userClick) {
        this.userClick = userClick;
    }

    public void setUserCommentClick(View.OnClickListener userCommentClick) {
        this.userCommentClick = userCommentClick;
    }

    public void setUserCommentFollowClick(View.OnClickListener userCommentFollowClick) {
        this.userCommentFollowClick = userCommentFollowClick;
    }

    public void setUserOriginalClick(View.OnClickListener userOriginalClick) {
        this.userOriginalClick = userOriginalClick;
    }

    /**
     * Holds the post cell's views. The constructor finds each view by resource name, attaches the
     * adapter's listeners as they are at that moment, and scales sizes and fonts by
     * AppSettings.appScale once per holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public View rowOriginal;
        public PorterShapeImageView originalPicTop;
        public View originalPicTopBt;
        public TextView originalUserName;
        public TextView originalFullName;

        protected SwipeLayout swipeLayout;

        protected ImageView imgSwipe;
        protected TextView txtSwipe;
        protected View rightButtons;

        protected View dragView;

        public View rowInfo;
        public PorterShapeImageView picTop;
        public View picTopBt;
        public TextView userName;
        public TextView fullName;
        public TextView txtGps;
        public TextView txtFollow;
        public ImageView imgRight;

        public ImageView iconGps;

        public View btFollow;
        public View btSmile;

        public View btAction;
        public ImageButton imgTopSmile;

        public ImageView loading;
        public ImageView imageMain;
        public ImageView imgSmile;
        public ImageView imgComment;
        public ImageView imgFw;
        public ImageView imgFlag;
        public View rowImage;

        public ImageView star;

        public View picContBottomBrand;
        public PorterShapeImageView picBottomBrand;

        public View picBottomBt;
        public View picBottomContainer;

        public PorterShapeImageView picBottomMerchant;

        public View picContBottomMerchant;
        public TextView line1Bottom;
        public TextView line2Bottom;
        public TextView line3Bottom;

        public View rowBottom;

        public TextView txtCounters;
        public LinearLayout rowComments;
        public FrameLayout rowCommentsSeeAll;
        /**
         * The three child rows of rowComments, in child order; bind fills them by comment index.
         */
        public ArrayList<LinearLayout> comments = new ArrayList<>();

        ViewHolder(View view) {
            super(view);

            rowOriginal = view.findViewById(AppUtils.getID("rowOriginal", context));

            originalPicTop = (PorterShapeImageView) view.findViewById(AppUtils.getID("originalPicTop", context));
            originalPicTopBt = view.findViewById(AppUtils.getID("originalPicTopBt", context));
            originalPicTopBt.setOnClickListener(userOriginalClick);
            originalUserName = (TextView) view.findViewById(AppUtils.getID("originalUserName", context));
            originalFullName = (TextView) view.findViewById(AppUtils.getID("originalFullName", context));

            swipeLayout = (SwipeLayout) view.findViewById(AppUtils.getID("swipeLayout", context));
            dragView = view.findViewById(AppUtils.getID("dragView", context));

            rightButtons = view.findViewById(AppUtils.getID("rightButtons", context));
            // rightButtons gets deleteClick and is shown only once the main image has loaded.
            rightButtons.setOnClickListener(deleteClick);

            txtSwipe = (TextView) view.findViewById(AppUtils.getID("txtSwipe", context));
            imgSwipe = (ImageView) view.findViewById(AppUtils.getID("imgSwipe", context));

            // Sizes in this constructor are design pixels times appScale. Example: at appScale 0.5
            // the 50 px swipe font becomes 25 px; txtSwipe's width is 23% of the screen width.
            AppUtils.setTextProperties(txtSwipe, AppSettings.fontRegular, 50 * AppSettings.appScale);
            AppUtils.setLayoutParams(txtSwipe.getLayoutParams(), AppSettings.screenWidth * 0.23f, -1, -1, -1, -1, -1);

            AppUtils.setLayoutParams(imgSwipe.getLayoutParams(), 90 * AppSettings.appScale, 90 * AppSettings.appScale, -1, -1, -1, -1);

            rowInfo = view.findViewById(AppUtils.getID("rowInfo", context));
            picTop = (PorterShapeImageView) view.findViewById(AppUtils.getID("picTop", context));
            picTopBt = view.findViewById(AppUtils.getID("picTopBt", context));
            picTopBt.setOnClickListener(userClick);
            userName = (TextView) view.findViewById(AppUtils.getID("userName", context));
            fullName = (TextView) view.findViewById(AppUtils.getID("fullName", context));
            txtGps = (TextView) view.findViewById(AppUtils.getID("txtGps", context));
            txtGps.setOnClickListener(gpsClick);
            txtFollow = (TextView) view.findViewById(AppUtils.getID("txtFollow", context));
            imgRight = (ImageView) view.findViewById(AppUtils.getID("imgRight", context));

            iconGps = (ImageView) view.findViewById(AppUtils.getID("iconGps", context));
            iconGps.setOnClickListener(gpsClick);

            btFollow = view.findViewById(AppUtils.getID("btFollow", context));
            btSmile = view.findViewById(AppUtils.getID("btSmile", context));

            btAction = view.findViewById(AppUtils.getID("btAction", context));
            // Chosen once per holder from topAction at creation time.
            if (topAction == TOP_ACTION_FOLLOW) {
                btAction.setOnClickListener(followClick);
            } else {
                btAction.setOnClickListener(smileTopClick);
            }

            imgTopSmile = (ImageButton) view.findViewById(AppUtils.getID("imgTopSmile", context));
            imgTopSmile.setOnClickListener(smileTopClick);

            rowImage = view.findViewById(AppUtils.getID("rowImage", context));

            dragView.setOnClickListener(imageClick);

            loading = (ImageView) view.findViewById(AppUtils.getID("loading", context));
            imageMain = (ImageView) view.findViewById(AppUtils.getID("imageMain", context));
            imgSmile = (ImageView) view.findViewById(AppUtils.getID("imgSmile", context));
            imgSmile.setOnClickListener(smileClick);
            imgComment = (ImageView) view.findViewById(AppUtils.getID("imgComment", context));
            imgComment.setOnClickListener(commentClick);
            imgFw = (ImageView) view.findViewById(AppUtils.getID("imgFw", context));
            imgFw.setOnClickListener(shareClick);
            imgFlag = (ImageView) view.findViewById(AppUtils.getID("imgFlag", context));
            imgFlag.setOnClickListener(flagClick);

            picContBottomBrand = view.findViewById(AppUtils.getID("picContBottomBrand", context));
            picBottomBrand = (PorterShapeImageView) view.findViewById(AppUtils.getID("picBottomBrand", context));
            picBottomMerchant = (PorterShapeImageView) view.findViewById(AppUtils.getID("picBottomMerchant", context));
            picContBottomMerchant = view.findViewById(AppUtils.getID("picContBottomMerchant", context));

            star = (ImageView) view.findViewById(AppUtils.getID("star", context));

            picBottomBt = view.findViewById(AppUtils.getID("picBottomBt", context));
            picBottomBt.setOnClickListener(brandClick);

            picBottomContainer = view.findViewById(AppUtils.getID("picBottomContainer", context));

            line1Bottom = (TextView) view.findViewById(AppUtils.getID("line1Bottom", context));
            line1Bottom.setOnClickListener(merchantClick);
            line2Bottom = (TextView) view.findViewById(AppUtils.getID("line2Bottom", context));
            line3Bottom = (TextView) view.findViewById(AppUtils.getID("line3Bottom", context));

            rowBottom = view.findViewById(AppUtils.getID("rowBottom", context));

            txtCounters = (TextView) view.findViewById(AppUtils.getID("txtCounters", context));
            rowComments = (LinearLayout) view.findViewById(AppUtils.getID("rowComments", context));
            rowCommentsSeeAll = (FrameLayout) view.findViewById(AppUtils.getID("rowCommentsSeeAll", context));
            rowCommentsSeeAll.setOnClickListener(seeAllClick);

            // The slot list relies on rowComments having at least three LinearLayout children;
            // slot order follows child order.
            comments.add((LinearLayout) rowComments.getChildAt(0));
            comments.add((LinearLayout) rowComments.getChildAt(1));
            comments.add((LinearLayout) rowComments.getChildAt(2));

            // Each comment slot is styled like the post header, with its own scaled margin, avatar
            // size and fonts.
            for (int i = 0; i < comments.size(); i++) {
                LinearLayout c = comments.get(i);
                LinearLayout.LayoutParams p;

                p = (LinearLayout.LayoutParams) c.findViewById(AppUtils.getID("rowInfo", context)).getLayoutParams();
                p.setMarginStart((int) (100 * AppSettings.appScale));

                FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) c.findViewById(AppUtils.getID("picTop", context)).getLayoutParams();
                p1.width = (int) (168 * AppSettings.appScale);
                p1.height = (int) (144 * AppSettings.appScale);
                // picTopBt receives the very LayoutParams object of the slot's avatar, so the tap
                // area matches the avatar: 168x144 px at appScale 1.
                c.findViewById(AppUtils.getID("picTopBt", context)).setLayoutParams(p1);

                TextView t = (TextView) c.findViewById(AppUtils.getID("userName", context));
                t.setTypeface(AppSettings.fontSemiBold);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

                t = (TextView) c.findViewById(AppUtils.getID("fullName", context));
                t.setTypeface(AppSettings.fontRegular);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * AppSettings.appScale);

                t = (TextView) c.findViewById(AppUtils.getID("comment", context));
                t.setTypeface(AppSettings.fontRegular);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

                t = (TextView) c.findViewById(AppUtils.getID("txtFollow", context));
                t.setTypeface(AppSettings.fontSemiBold);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);
            }

            // main pic
            FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) picTop.getLayoutParams();
            p1.width = (int) (168 * AppSettings.appScale);
            p1.height = (int) (144 * AppSettings.appScale);
            // As in comment slots, the avatar's tap button shares its LayoutParams, so both stay
            // the same size.
            picTopBt.setLayoutParams(p1);

            // shared pic
            p1 = (FrameLayout.LayoutParams) originalPicTop.getLayoutParams();
            // The shared author's avatar is 60% of the main avatar. At appScale 1 that is
            // int(100.8) = 100 by int(86.4) = 86 px.
            p1.width = (int) (168 * AppSettings.appScale * 0.6);
            p1.height = (int) (144 * AppSettings.appScale * 0.6);
            originalPicTopBt.setLayoutParams(p1);

            // diff is the width gap between the two avatars. At appScale 1, 168 - 100.8 = 67.2
            // truncates to 67, and half of it (33) is added to the original row's start margin
            // below, giving 133.
            int diff = (int) (168 * AppSettings.appScale - (168 * AppSettings.appScale * 0.6));

            // bottom brand pic
            p1 = (FrameLayout.LayoutParams) picBottomBrand.getLayoutParams();
            p1.width = (int) (168 * AppSettings.appScale);
            p1.height = (int) (144 * AppSettings.appScale);
            picBottomBt.setLayoutParams(p1);

            // star
            p1 = (FrameLayout.LayoutParams) star.getLayoutParams();
            p1.width = (int) (168 * AppSettings.appScale);
            p1.height = (int) (144 * AppSettings.appScale);

            // bottom merchant pic
            p1 = (FrameLayout.LayoutParams) picBottomMerchant.getLayoutParams();
            p1.width = (int) (72 * AppSettings.appScale);
            p1.height = (int) (60 * AppSettings.appScale);
            p1.bottomMargin = (int) (8 * AppSettings.appScale);

            RelativeLayout.LayoutParams p2;

            p2 = (RelativeLayout.LayoutParams) iconGps.getLayoutParams();
            p2.width = (int) (32 * AppSettings.appScale);
            p2.height = (int) (50 * AppSettings.appScale);
            p2 = (RelativeLayout.LayoutParams) imgSmile.getLayoutParams();
            p2.width = (int) (80 * AppSettings.appScale);
            p2.height = (int) (80 * AppSettings.appScale);
            p2 = (RelativeLayout.LayoutParams) imgComment.getLayoutParams();
            p2.width = (int) (126 * AppSettings.appScale);
            p2.height = (int) (80 * AppSettings.appScale);
            p2 = (RelativeLayout.LayoutParams) imgFw.getLayoutParams();
            p2.width = (int) (100 * AppSettings.appScale);
            p2.height = (int) (80 * AppSettings.appScale);
            p1 = (FrameLayout.LayoutParams) imgFlag.getLayoutParams();
            p1.width = (int) (28 * AppSettings.appScale);
            p1.height = (int) (65 * AppSettings.appScale);
            p1 = (FrameLayout.LayoutParams) loading.getLayoutParams();
            p1.width = (int) (110 * AppSettings.appScale);
            p1.height = (int) (110 * AppSettings.appScale);

            TextView t;

            t = fullName;
            t.setTypeface(AppSettings.fontRegular);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
            t = userName;
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
            t = line1Bottom;
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
            t = line2Bottom;
            t.setTypeface(AppSettings.fontRegular);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
            t = line3Bottom;
            t.setTypeface(AppSettings.fontRegular);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
            t = txtFollow;
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);
            t = txtGps;
            t.setTypeface(AppSettings.fontRegular);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * AppSettings.appScale);
            t = txtCounters;
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
            t = originalFullName;
            t.setTypeface(AppSettings.fontRegular);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);
            t = originalUserName;
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

            t = (TextView) view.findViewById(AppUtils.getID("txtSeeAll", context));
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);

            LinearLayout.LayoutParams p3;

            p3 = (LinearLayout.LayoutParams) rowInfo.getLayoutParams();
            p3.setMarginStart((int) (100 * AppSettings.appScale));
            p3 = (LinearLayout.LayoutParams) picBottomContainer.getLayoutParams();
            p3.setMarginStart((int) (100 * AppSettings.appScale));
            p3 = (LinearLayout.LayoutParams) rowOriginal.getLayoutParams();
            p3.setMarginStart((int) (100 * AppSettings.appScale) + (diff / 2));
        }
    }

    /**
     * Holds the promotion cell. It finds views by name and scales them like the post holder, but
     * shows the merchant in the top row and uses the star picture's size as the tap area.
     */
    private class PromotionViewHolder extends RecyclerView.ViewHolder {

        public TextView promoLabel;
        public TextView promoName;

        public TextView datesText;

        public ImageView loadingImage;

        public ImageButton smileButton;
        public ImageButton commentButton;
        public ImageButton shareButton;
        public ImageButton flagButton;

        public ImageView imageMain;
        public View rowImage;

        public TextView txtCounters;
        public LinearLayout rowComments;
        public FrameLayout rowCommentsSeeAll;
        public ArrayList<LinearLayout> comments = new ArrayList<>();

        public ImageView iconGps;
        public ImageView imgRight;

        public PorterShapeImageView picTop;
        public View picTopBt;

        public View rowOriginal;
        public PorterShapeImageView originalPicTop;
        public View originalPicTopBt;
        public TextView originalUserName;
        public TextView originalFullName;

        public TextView merchantName;
        public TextView txtGps;
        public TextView txtFollow;

        public View btAction;
        public ImageButton imgTopSmile;

        public View rowInfo;

        PromotionViewHolder(View view) {
            super(view);

            promoLabel = (TextView) view.findViewById(AppUtils.getID("promoLabel", context));
            promoName = (TextView) view.findViewById(AppUtils.getID("promoName", context));
            datesText = (TextView) view.findViewById(AppUtils.getID("txtDates", context));

            loadingImage = (ImageView) view.findViewById(AppUtils.getID("loading", context));

            smileButton = (ImageButton) view.findViewById(AppUtils.getID("imgSmile", context));
            smileButton.setOnClickListener(smileClick);
            commentButton = (ImageButton) view.findViewById(AppUtils.getID("imgComment", context));
            commentButton.setOnClickListener(commentClick);
            shareButton = (ImageButton) view.findViewById(AppUtils.getID("imgFw", context));
            shareButton.setOnClickListener(shareClick);
            flagButton = (ImageButton) view.findViewById(AppUtils.getID("imgFlag", context));
            flagButton.setOnClickListener(flagClick);

            imageMain = (ImageView) view.findViewById(AppUtils.getID("imageMain", context));

            rowImage = view.findViewById(AppUtils.getID("rowImage", context));
            rowImage.setOnClickListener(imageClick);

            txtCounters = (TextView) view.findViewById(AppUtils.getID("txtCounters", context));
            rowComments = (LinearLayout) view.findViewById(AppUtils.getID("rowComments", context));
            rowCommentsSeeAll = (FrameLayout) view.findViewById(AppUtils.getID("rowCommentsSeeAll", context));

            iconGps = (ImageView) view.findViewById(AppUtils.getID("iconGps", context));
            imgRight = (ImageView) view.findViewById(AppUtils.getID("imgRight", context));
            iconGps.setOnClickListener(gpsClick);

            rowCommentsSeeAll.setOnClickListener(seeAllClick);

            picTop = (PorterShapeImageView) view.findViewById(AppUtils.getID("picTop", context));
            picTopBt = view.findViewById(AppUtils.getID("picTopBt", context));
            picTopBt.setOnClickListener(userClick);

            rowOriginal = view.findViewById(AppUtils.getID("rowOriginal", context));
            originalPicTop = (PorterShapeImageView) view.findViewById(AppUtils.getID("originalPicTop", context));
            originalPicTopBt = view.findViewById(AppUtils.getID("originalPicTopBt", context));
            originalPicTopBt.setOnClickListener(userOriginalClick);
            originalUserName = (TextView) view.findViewById(AppUtils.getID("originalUserName", context));
            originalFullName = (TextView) view.findViewById(AppUtils.getID("originalFullName", context));

            merchantName = (TextView) view.findViewById(AppUtils.getID("name", context));
            txtGps = (TextView) view.findViewById(AppUtils.getID("txtGps", context));
            txtGps.setOnClickListener(gpsClick);
            txtFollow = (TextView) view.findViewById(AppUtils.getID("txtFollow", context));

            view.findViewById(AppUtils.getID("btFollow", context));
            view.findViewById(AppUtils.getID("btSmile", context));

            btAction = view.findViewById(AppUtils.getID("btAction", context));
            // Outside follow mode both btAction and imgTopSmile in promotion cells get smileClick.
            if (topAction == TOP_ACTION_FOLLOW) {
                btAction.setOnClickListener(followClick);
            } else {
                btAction.setOnClickListener(smileClick);
            }

            imgTopSmile = (ImageButton) view.findViewById(AppUtils.getID("imgTopSmile", context));
            imgTopSmile.setOnClickListener(smileClick);

            rowInfo = view.findViewById(AppUtils.getID("rowInfo", context));

            comments.add((LinearLayout) rowComments.getChildAt(0));
            comments.add((LinearLayout) rowComments.getChildAt(1));
            comments.add((LinearLayout) rowComments.getChildAt(2));

            for (int i = 0; i < comments.size(); i++) {
                LinearLayout c = comments.get(i);
                LinearLayout.LayoutParams p;

                p = (LinearLayout.LayoutParams) c.findViewById(AppUtils.getID("rowInfo", context)).getLayoutParams();
                p.setMarginStart((int) (100 * AppSettings.appScale));

                FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) c.findViewById(AppUtils.getID("picTop", context)).getLayoutParams();
                p1.width = (int) (168 * AppSettings.appScale);
                p1.height = (int) (144 * AppSettings.appScale);
                c.findViewById(AppUtils.getID("picTopBt", context)).setLayoutParams(p1);

                TextView t = (TextView) c.findViewById(AppUtils.getID("userName", context));
                t.setTypeface(AppSettings.fontSemiBold);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

                t = (TextView) c.findViewById(AppUtils.getID("fullName", context));
                t.setTypeface(AppSettings.fontRegular);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * AppSettings.appScale);

                t = (TextView) c.findViewById(AppUtils.getID("comment", context));
                t.setTypeface(AppSettings.fontRegular);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

                t = (TextView) c.findViewById(AppUtils.getID("txtFollow", context));
                t.setTypeface(AppSettings.fontSemiBold);
                t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);
            }

            // star
            FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) ((ImageView) view.findViewById(AppUtils.getID("star", context))).getLayoutParams();
            p1.width = (int) (180 * AppSettings.appScale);
            p1.height = (int) (171 * AppSettings.appScale);
            picTopBt.setLayoutParams(p1);

            // merchant pic
            p1 = (FrameLayout.LayoutParams) picTop.getLayoutParams();
            // The merchant picture inside the star is 72x60 px at appScale 1, lifted by an 8 px
            // bottom margin.
            p1.width = (int) (72 * AppSettings.appScale);
            p1.height = (int) (60 * AppSettings.appScale);
            p1.bottomMargin = (int) (8 * AppSettings.appScale);

            // shared pic
            p1 = (FrameLayout.LayoutParams) originalPicTop.getLayoutParams();
            p1.width = (int) (168 * AppSettings.appScale * 0.6);
            p1.height = (int) (144 * AppSettings.appScale * 0.6);
            originalPicTopBt.setLayoutParams(p1);

            // Same avatar gap as in post cells; half of it is added to rowOriginal's start margin.
            int diff = (int) (168 * AppSettings.appScale - (168 * AppSettings.appScale * 0.6));

            RelativeLayout.LayoutParams p2;

            p2 = (RelativeLayout.LayoutParams) iconGps.getLayoutParams();
            p2.width = (int) (32 * AppSettings.appScale);
            p2.height = (int) (50 * AppSettings.appScale);
            p2 = (RelativeLayout.LayoutParams) smileButton.getLayoutParams();
            p2.width = (int) (80 * AppSettings.appScale);
            p2.height = (int) (80 * AppSettings.appScale);
            p2 = (RelativeLayout.LayoutParams) commentButton.getLayoutParams();
            p2.width = (int) (126 * AppSettings.appScale);
            p2.height = (int) (80 * AppSettings.appScale);
            p2 = (RelativeLayout.LayoutParams) shareButton.getLayoutParams();
            p2.width = (int) (100 * AppSettings.appScale);
            p2.height = (int) (80 * AppSettings.appScale);
            p1 = (FrameLayout.LayoutParams) flagButton.getLayoutParams();
            p1.width = (int) (28 * AppSettings.appScale);
            p1.height = (int) (65 * AppSettings.appScale);
            p1 = (FrameLayout.LayoutParams) loadingImage.getLayoutParams();
            p1.width = (int) (110 * AppSettings.appScale);
            p1.height = (int) (110 * AppSettings.appScale);

            TextView t;

            t = merchantName;
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
            t = txtFollow;
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);
            t = txtGps;
            t.setTypeface(AppSettings.fontRegular);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * AppSettings.appScale);
            t = txtCounters;
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
            t = originalFullName;
            t.setTypeface(AppSettings.fontRegular);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);
            t = originalUserName;
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
            t = promoLabel;
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
            t = promoName;
            t.setTypeface(AppSettings.fontRegular);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

            t = (TextView) view.findViewById(AppUtils.getID("txtSeeAll", context));
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25 * AppSettings.appScale);

            LinearLayout.LayoutParams p3;

            p3 = (LinearLayout.LayoutParams) rowInfo.getLayoutParams();
            p3.setMarginStart((int) (100 * AppSettings.appScale));
            p3 = (LinearLayout.LayoutParams) rowOriginal.getLayoutParams();
            p3.setMarginStart((int) (100 * AppSettings.appScale) + (diff / 2));

            datesText.setTypeface(AppSettings.fontRegular);
            datesText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);
        }

    }

    /**
     * Merchant cell: the whole row ("all") goes to userClick and btFollow to followClick, with
     * larger sizes than post headers.
     */
    private class MerchantViewHolder extends RecyclerView.ViewHolder {

        public PorterShapeImageView picTop;
        public TextView userName;
        public TextView txtFollow;
        public TextView txtGps;
        public ImageView iconGps;
        public View iconFollow;
        public View btFollow;
        public View rowClick;

        MerchantViewHolder(View view) {
            super(view);

            rowClick = view.findViewById(AppUtils.getID("all", context));
            rowClick.setOnClickListener(userClick);

            iconGps = (ImageView) view.findViewById(AppUtils.getID("iconGps", context));
            iconGps.setOnClickListener(gpsClick);

            picTop = (PorterShapeImageView) view.findViewById(AppUtils.getID("picTop", context));
            userName = (TextView) view.findViewById(AppUtils.getID("userName", context));
            txtGps = (TextView) view.findViewById(AppUtils.getID("txtGps", context));
            txtGps.setOnClickListener(gpsClick);
            txtFollow = (TextView) view.findViewById(AppUtils.getID("txtFollow", context));
            iconFollow = view.findViewById(AppUtils.getID("iconFollow", context));

            btFollow = view.findViewById(AppUtils.getID("btFollow", context));
            btFollow.setOnClickListener(followClick);

            // main pic
            FrameLayout.LayoutParams p1 = (FrameLayout.LayoutParams) picTop.getLayoutParams();
            // At appScale 1 the merchant picture is 268x230 px, larger than the 168x144 post
            // avatar.
            p1.width = (int) (268 * AppSettings.appScale);
            p1.height = (int) (230 * AppSettings.appScale);

            RelativeLayout.LayoutParams p2;

            p2 = (RelativeLayout.LayoutParams) iconGps.getLayoutParams();
            p2.width = (int) (64 * AppSettings.appScale);
            p2.height = (int) (100 * AppSettings.appScale);

            TextView t;

            t = userName;
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
            t = txtFollow;
            t.setTypeface(AppSettings.fontSemiBold);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * AppSettings.appScale);
            t = txtGps;
            t.setTypeface(AppSettings.fontRegular);
            t.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

            // txtGps's height matches iconGps's 100 px at appScale 1, so the distance text lines
            // up with the icon.
            p2 = (RelativeLayout.LayoutParams) txtGps.getLayoutParams();
            p2.height = (int) (100 * AppSettings.appScale);
        }
    }
}
