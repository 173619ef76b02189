/*
 * Feeds a RecyclerView with a mixed list of merchant headers, feed posts and promotions, plus an
 * optional loading row after the last element. getItemViewType maps each element to a type code,
 * onCreateViewHolder inflates the layout for that code and builds the matching holder, and
 * onBindViewHolder fills the holder from the element. Most click listeners and the top-action mode
 * are held in fields and copied onto views only when a holder is constructed, so the setters must
 * run before the list creates its first rows. Bound views carry their adapter position, or
 * "position:index" for comment rows, as a tag, so one listener instance serves every row. Sizes
 * and text sizes are pixel values multiplied by AppSettings.appScale.
 */
package com.selribex.common.support;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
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

public class RecyclerFeedMerchantAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Top-action modes. With TOP_ACTION_FOLLOW a post's or promotion's btAction gets followClick
	 * and a post shows btFollow; any other value, such as TOP_ACTION_SMILE, gives btAction
	 * smileClick and makes a post show btSmile instead.
	 */
	public final static int TOP_ACTION_FOLLOW = 1;
	public final static int TOP_ACTION_SMILE = 2;

	/**
	 * Used to resolve resource ids by name through AppUtils, to inflate layouts and as the Glide
	 * request context.
	 */
	private Context context;
	/**
	 * The caller's list itself is kept, not a copy, and it is read on every count and bind.
	 * Merchant maps to the header type, FeedEntry to a post and PromotionFeed to a promotion; any
	 * other element gets type 0 and is shown with the loading layout.
	 */
	private ArrayList<Object> items;
	/**
	 * When true, one extra loading row is counted at index items.size(), after the last real
	 * element.
	 */
	private boolean loadingMore = false;
	/**
	 * Each of these is read only once, when a holder is built and wires its views, except
	 * userCommentClick and userCommentFollowClick, which are attached on every bind. A listener
	 * set after a holder exists does not reach that holder.
	 */
	private View.OnClickListener userOriginalClick, userClick, smileClick, commentClick, shareClick, flagClick;
	private View.OnClickListener followClick, seeAllClick, moreClick, imageClick, userCommentClick,
			userCommentFollowClick, gpsClick, brandClick;
	/**
	 * The locale's date format from the context, used only to print a promotion's end date.
	 */
	private DateFormat dateFormat;
	/**
	 * Read in two places: holder constructors use it to pick btAction's listener once, and each
	 * post bind uses it to choose which top button is visible.
	 */
	private int topAction = TOP_ACTION_FOLLOW;
	/**
	 * When true, controls that change data are hidden or disabled. In a post these are btAction,
	 * share, flag, smile and comment; in a header they are follow and smile; comment rows lose
	 * their follow text.
	 */
	private boolean readOnly = false;

	/**
	 * Takes the list by reference and reads the date format once, so a later locale change is not
	 * picked up by this adapter.
	 */
	public RecyclerFeedMerchantAdapter(Context context, ArrayList<Object> items, boolean readOnly) {
		this.context = context;
		this.items = items;
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		this.readOnly = readOnly;
	}

	/**
	 * Holder for post_cell, view type 1, bound from a FeedEntry. It has four bands: the
	 * reposted-from row, the author row, the main image with its action icons, and the bottom
	 * merchant or brand row, followed by up to three inline comments.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		//original
		public View rowOriginal;
		public PorterShapeImageView originalPicTop;
		public View originalPicTopBt;
		public TextView originalUserName, originalFullName;

		//user data
		public View rowInfo;
		public PorterShapeImageView picTop;
		public View picTopBt;
		public TextView userName, fullName, txtGps, txtFollow;
		public ImageView imgRight, iconGps;
		public View btFollow, btSmile, btAction;
		public ImageButton imgTopSmile;

		//central
		public View rowImage;
		public ImageView loading, imageMain, imgSmile, imgComment, imgFw, imgFlag;

		//bottom
		public PorterShapeImageView picBottom;
		public View picBottomBt, picBottomContainer;
		public TextView line1Bottom, line2Bottom, line3Bottom;
		public View rowBottom;

		//comments
		public TextView txtCounters;
		public LinearLayout rowComments;
		public FrameLayout rowCommentsSeeAll;
		/**
		 * Filled in the constructor with the first three children of rowComments. Binding indexes
		 * into it by comment number, so it bounds how many comments a post can show.
		 */
		public ArrayList<LinearLayout> comments = new ArrayList<>();

		ViewHolder(View v) {
			super(v);

			// Ids are resolved by name at run time. Each found view is used right away, so
			// post_cell must contain every one of these names.
			rowOriginal = v.findViewById(AppUtils.getID("rowOriginal", context));
			originalPicTop = v.findViewById(AppUtils.getID("originalPicTop", context));
			originalPicTopBt = v.findViewById(AppUtils.getID("originalPicTopBt", context));
			// The field's value at this moment is what the view keeps. If setUserOriginalClick
			// runs later, this holder is not affected.
			originalPicTopBt.setOnClickListener(userOriginalClick);
			originalUserName = v.findViewById(AppUtils.getID("originalUserName", context));
			originalFullName = v.findViewById(AppUtils.getID("originalFullName", context));
			rowInfo = v.findViewById(AppUtils.getID("rowInfo", context));
			picTop = v.findViewById(AppUtils.getID("picTop", context));
			picTopBt = v.findViewById(AppUtils.getID("picTopBt", context));
			picTopBt.setOnClickListener(userClick);
			userName = v.findViewById(AppUtils.getID("userName", context));
			fullName = v.findViewById(AppUtils.getID("fullName", context));
			txtGps = v.findViewById(AppUtils.getID("txtGps", context));
			txtGps.setOnClickListener(gpsClick);
			txtFollow = v.findViewById(AppUtils.getID("txtFollow", context));
			imgRight = v.findViewById(AppUtils.getID("imgRight", context));
			iconGps = v.findViewById(AppUtils.getID("iconGps", context));
			iconGps.setOnClickListener(gpsClick);
			btFollow = v.findViewById(AppUtils.getID("btFollow", context));
			btSmile = v.findViewById(AppUtils.getID("btSmile", context));
			btAction = v.findViewById(AppUtils.getID("btAction", context));
			// The mode is fixed for this holder when it is built. Calling setTopAction afterwards
			// changes which top button a bind shows, but not which listener this btAction already
			// holds.
			if (topAction == TOP_ACTION_FOLLOW) {
				btAction.setOnClickListener(followClick);
			} else {
				btAction.setOnClickListener(smileClick);
			}
			imgTopSmile = v.findViewById(AppUtils.getID("imgTopSmile", context));
			imgTopSmile.setOnClickListener(smileClick);
			rowImage = v.findViewById(AppUtils.getID("rowImage", context));
			rowImage.setOnClickListener(imageClick);
			loading = v.findViewById(AppUtils.getID("loading", context));
			imageMain = v.findViewById(AppUtils.getID("imageMain", context));
			imgSmile = v.findViewById(AppUtils.getID("imgSmile", context));
			imgSmile.setOnClickListener(smileClick);
			imgComment = v.findViewById(AppUtils.getID("imgComment", context));
			imgComment.setOnClickListener(commentClick);
			imgFw = v.findViewById(AppUtils.getID("imgFw", context));
			imgFw.setOnClickListener(shareClick);
			imgFlag = v.findViewById(AppUtils.getID("imgFlag", context));
			imgFlag.setOnClickListener(flagClick);
			picBottom = v.findViewById(AppUtils.getID("picBottom", context));
			picBottomBt = v.findViewById(AppUtils.getID("picBottomBt", context));
			picBottomBt.setOnClickListener(brandClick);
			picBottomContainer = v.findViewById(AppUtils.getID("picBottomContainer", context));
			line1Bottom = v.findViewById(AppUtils.getID("line1Bottom", context));
			line2Bottom = v.findViewById(AppUtils.getID("line2Bottom", context));
			line3Bottom = v.findViewById(AppUtils.getID("line3Bottom", context));
			rowBottom = v.findViewById(AppUtils.getID("rowBottom", context));
			txtCounters = v.findViewById(AppUtils.getID("txtCounters", context));
			rowComments = v.findViewById(AppUtils.getID("rowComments", context));
			rowCommentsSeeAll = v.findViewById(AppUtils.getID("rowCommentsSeeAll", context));
			rowCommentsSeeAll.setOnClickListener(seeAllClick);

			// rowComments must have at least three children, and each must be a LinearLayout, or
			// the casts here fail.
			comments.add((LinearLayout) rowComments.getChildAt(0));
			comments.add((LinearLayout) rowComments.getChildAt(1));
			comments.add((LinearLayout) rowComments.getChildAt(2));

			// Each comment row repeats the ids rowInfo, picTop, picTopBt, userName, comment and
			// txtFollow inside its own subtree. Calling findViewById on the row itself keeps each
			// lookup inside that row instead of hitting the post's own views with the same names.
			for (int i = 0; i < comments.size(); i++) {
				LinearLayout row = comments.get(i);
				LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) row.findViewById(AppUtils.getID("rowInfo", context)).getLayoutParams();
				rowParams.setMarginStart((int) (100 * AppSettings.appScale));

				FrameLayout.LayoutParams picParams = (FrameLayout.LayoutParams) row.findViewById(AppUtils.getID("picTop", context)).getLayoutParams();
				picParams.width = (int) (168 * AppSettings.appScale);
				picParams.height = (int) (144 * AppSettings.appScale);
				// The button is given the picture's own LayoutParams object, so both share one
				// size. A later change to either one's params changes both.
				row.findViewById(AppUtils.getID("picTopBt", context)).setLayoutParams(picParams);

				TextView item = row.findViewById(AppUtils.getID("userName", context));
				item.setTypeface(AppSettings.fontSemiBold);
				item.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (40 * AppSettings.appScale));

				item = row.findViewById(AppUtils.getID("comment", context));
				item.setTypeface(AppSettings.fontRegular);
				item.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * AppSettings.appScale));

				item = row.findViewById(AppUtils.getID("txtFollow", context));
				item.setTypeface(AppSettings.fontSemiBold);
				item.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25 * AppSettings.appScale));
				// In read-only mode the follow text of every comment row is hidden once here. Bind
				// still sets its text and listener, but it stays hidden.
				if (readOnly) {
					item.setVisibility(View.GONE);
				} else {
					item.setVisibility(View.VISIBLE);
				}
			}

			// The author picture is 168 by 144 scaled pixels, and its overlay button gets the same
			// params so it covers the picture exactly.
			FrameLayout.LayoutParams picParams = (FrameLayout.LayoutParams) picTop.getLayoutParams();
			picParams.width = (int) (168 * AppSettings.appScale);
			picParams.height = (int) (144 * AppSettings.appScale);
			picTopBt.setLayoutParams(picParams);

			picParams = (FrameLayout.LayoutParams) originalPicTop.getLayoutParams();
			// The reposted-from picture is 0.6 of the author picture. At scale 1 that is 168 × 0.6
			// = 100.8, truncated to 100, by 144 × 0.6 = 86.4, truncated to 86.
			picParams.width = (int) (168 * AppSettings.appScale * 0.6);
			picParams.height = (int) (144 * AppSettings.appScale * 0.6);
			originalPicTopBt.setLayoutParams(picParams);
			// Width lost by shrinking the picture. At scale 1, 168 − 100.8 = 67.2 truncates to 67;
			// half of it is later added to the reposted row's start margin so the small picture
			// sits centred under the large one.
			int margin = (int) (168 * AppSettings.appScale - (168 * AppSettings.appScale * 0.6));

			picParams = (FrameLayout.LayoutParams) picBottom.getLayoutParams();
			picParams.width = (int) (168 * AppSettings.appScale);
			picParams.height = (int) (144 * AppSettings.appScale);
			picBottomBt.setLayoutParams(picParams);

			// Each cast assumes the parent layout type used in post_cell: RelativeLayout for these
			// icons and FrameLayout for the flag and loading views. Moving a view into another
			// parent type breaks the cast.
			RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) iconGps.getLayoutParams();
			imgParams.width = (int) (32 * AppSettings.appScale);
			imgParams.height = (int) (50 * AppSettings.appScale);

			imgParams = (RelativeLayout.LayoutParams) imgSmile.getLayoutParams();
			imgParams.width = (int) (80 * AppSettings.appScale);
			imgParams.height = (int) (80 * AppSettings.appScale);

			imgParams = (RelativeLayout.LayoutParams) imgComment.getLayoutParams();
			imgParams.width = (int) (126 * AppSettings.appScale);
			imgParams.height = (int) (80 * AppSettings.appScale);

			imgParams = (RelativeLayout.LayoutParams) imgFw.getLayoutParams();
			imgParams.width = (int) (100 * AppSettings.appScale);
			imgParams.height = (int) (80 * AppSettings.appScale);

			FrameLayout.LayoutParams frmParams = (FrameLayout.LayoutParams) imgFlag.getLayoutParams();
			frmParams.width = (int) (30 * AppSettings.appScale);
			frmParams.height = (int) (80 * AppSettings.appScale);

			frmParams = (FrameLayout.LayoutParams) loading.getLayoutParams();
			frmParams.width = (int) (110 * AppSettings.appScale);
			frmParams.height = (int) (110 * AppSettings.appScale);

			fullName.setTypeface(AppSettings.fontRegular);
			fullName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * AppSettings.appScale));

			userName.setTypeface(AppSettings.fontSemiBold);
			userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (40 * AppSettings.appScale));

			line1Bottom.setTypeface(AppSettings.fontSemiBold);
			line1Bottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (40 * AppSettings.appScale));

			line2Bottom.setTypeface(AppSettings.fontRegular);
			line2Bottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * AppSettings.appScale));

			line3Bottom.setTypeface(AppSettings.fontRegular);
			line3Bottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * AppSettings.appScale));

			txtFollow.setTypeface(AppSettings.fontSemiBold);
			txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25 * AppSettings.appScale));

			txtGps.setTypeface(AppSettings.fontRegular);
			txtGps.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (35 * AppSettings.appScale));

			txtCounters.setTypeface(AppSettings.fontSemiBold);
			txtCounters.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * AppSettings.appScale));

			originalFullName.setTypeface(AppSettings.fontRegular);
			originalFullName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25 * AppSettings.appScale));
			originalUserName.setTypeface(AppSettings.fontSemiBold);
			originalUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * AppSettings.appScale));

			TextView seeAll = v.findViewById(AppUtils.getID("txtSeeAll", context));
			seeAll.setTypeface(AppSettings.fontSemiBold);
			seeAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25 * AppSettings.appScale));

			// The author row and the bottom merchant block are both indented 100 scaled pixels.
			LinearLayout.LayoutParams infoParams = (LinearLayout.LayoutParams) rowInfo.getLayoutParams();
			infoParams.setMarginStart((int) (100 * AppSettings.appScale));
			infoParams = (LinearLayout.LayoutParams) picBottomContainer.getLayoutParams();
			infoParams.setMarginStart((int) (100 * AppSettings.appScale));
			infoParams = (LinearLayout.LayoutParams) rowOriginal.getLayoutParams();
			// The reposted row gets the same indent plus half the shrink margin. At scale 1 that
			// is 100 + 67 / 2 = 100 + 33 = 133 pixels, using integer division.
			infoParams.setMarginStart((int) (100 * AppSettings.appScale) + margin / 2);
		}
	}

	/**
	 * Holder for merchant_header, view type 3, bound from a Merchant. It shows a cover, a profile
	 * picture, a quote and four counters, each with a plural label.
	 */
	public class HeaderViewHolder extends RecyclerView.ViewHolder {
		private ImageView coverImage, patternImage;
		public PorterShapeImageView pic;
		public TextView txtUserName, lblOffers, lblPoints, lblSchoppers, lblTags;
		public TextView txtQuote, txtOffers, txtPoints, txtSchoppers, txtTags, txtFollow;
		public ImageView imgRight, btMore;
		public ImageButton imgSmile;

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
			btMore.setOnClickListener(moreClick);
			txtQuote = v.findViewById(AppUtils.getID("txtQuote", context));

			txtOffers = v.findViewById(AppUtils.getID("txtOffers", context));
			txtPoints = v.findViewById(AppUtils.getID("txtPoints", context));
			txtSchoppers = v.findViewById(AppUtils.getID("txtSchoppers", context));
			txtTags = v.findViewById(AppUtils.getID("txtTags", context));
			lblOffers = v.findViewById(AppUtils.getID("lblOffers", context));
			lblPoints = v.findViewById(AppUtils.getID("lblPoints", context));
			lblSchoppers = v.findViewById(AppUtils.getID("lblSchoppers", context));
			lblTags = v.findViewById(AppUtils.getID("lblTags", context));

			// The cover keeps a 1245:526 aspect from the screen width, and the picture size is
			// taken from the same reference frame. On a 1080-pixel screen, integer maths gives
			// coverHeight = 1080 × 526 / 1245 = 456, width = 1080 × 455 / 1245 = 394 and height =
			// 456 × 395 / 526 = 342.
			int coverHeight = (AppSettings.screenWidth * 526) / 1245;
			FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) pic.getLayoutParams();
			imageParams.width = (AppSettings.screenWidth * 455) / 1245;
			imageParams.height = (coverHeight * 395) / 526;
			imageParams.topMargin = (int) (204 * AppSettings.appScale);

			// The pattern container and the pattern image are pushed down by different scaled
			// offsets, 160 and 200, which places the pattern under the header's top area.
			imageParams = (FrameLayout.LayoutParams) v.findViewById(AppUtils.getID("containerPattern", context)).getLayoutParams();
			imageParams.topMargin = (int) (160 * AppSettings.appScale);

			imageParams = (FrameLayout.LayoutParams) patternImage.getLayoutParams();
			// The pattern spans the full screen width with the same 1245:526 aspect as the cover.
			// For 1080 pixels its height is 456.
			imageParams.width = AppSettings.screenWidth;
			imageParams.height = (imageParams.width * 526) / 1245;
			imageParams.topMargin = (int) (200 * AppSettings.appScale);

			RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) imgSmile.getLayoutParams();
			imgParams.width = (int) (100 * AppSettings.appScale);
			imgParams.height = (int) (100 * AppSettings.appScale);

			txtQuote.setTypeface(AppSettings.fontRegular);
			txtQuote.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (46 * AppSettings.appScale));
			// Caps the quote's width at the screen width minus 560 scaled pixels. At scale 1 on a
			// 1080-pixel screen that is 520 pixels.
			txtQuote.setMaxWidth(AppSettings.screenWidth - (int) (560 * AppSettings.appScale));
			imgParams = (RelativeLayout.LayoutParams) btMore.getLayoutParams();
			imgParams.width = (int) (96 * AppSettings.appScale);
			imgParams.height = (int) (96 * AppSettings.appScale);

			txtUserName.setTypeface(AppSettings.fontSemiBold);
			txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (54 * AppSettings.appScale));
			txtFollow.setTypeface(AppSettings.fontSemiBold);
			txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (27 * AppSettings.appScale));

			lblOffers.setTypeface(AppSettings.fontSemiBold);
			lblOffers.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (37 * AppSettings.appScale));
			txtOffers.setTypeface(AppSettings.fontBold);
			txtOffers.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (54 * AppSettings.appScale));
			lblPoints.setTypeface(AppSettings.fontSemiBold);
			lblPoints.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (37 * AppSettings.appScale));
			txtPoints.setTypeface(AppSettings.fontBold);
			txtPoints.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (54 * AppSettings.appScale));
			lblSchoppers.setTypeface(AppSettings.fontSemiBold);
			lblSchoppers.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (37 * AppSettings.appScale));
			txtSchoppers.setTypeface(AppSettings.fontBold);
			txtSchoppers.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (54 * AppSettings.appScale));
			lblTags.setTypeface(AppSettings.fontSemiBold);
			lblTags.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (37 * AppSettings.appScale));
			txtTags.setTypeface(AppSettings.fontBold);
			txtTags.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (54 * AppSettings.appScale));

			imgSmile.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

			txtFollow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		}
	}

	/**
	 * Holder for promotion_cell, view type 2, bound from a PromotionFeed. It mirrors the post
	 * holder's sharer row, image, action icons and three comment rows, and adds the promotion
	 * label, name and end date. Its top row shows the merchant instead of a consumer.
	 */
	private class PromotionViewHolder extends RecyclerView.ViewHolder {
		public TextView promoLabel, promoName, txtDates;
		public ImageView loadingImage;
		public ImageButton imgSmile, imgComment, imgFw, imgFlag;
		public ImageView imageMain;
		public View rowImage;
		public TextView txtCounters;
		public LinearLayout rowComments;
		public FrameLayout rowCommentsSeeAll;
		public ArrayList<LinearLayout> comments = new ArrayList<>();
		public ImageView iconGps, imgRight;

		public PorterShapeImageView picTop;
		public View picTopBt;
		public View rowOriginal;
		public PorterShapeImageView originalPicTop;
		public View originalPicTopBt;
		public TextView originalUserName, originalFullName;

		public TextView merchantName, txtGps, txtFollow;
		public View btAction;
		public ImageButton imgTopSmile;
		public View rowInfo;

		PromotionViewHolder(View view) {
			super(view);

			promoLabel = view.findViewById(AppUtils.getID("promoLabel", context));
			promoName = view.findViewById(AppUtils.getID("promoName", context));
			txtDates = view.findViewById(AppUtils.getID("txtDates", context));
			loadingImage = view.findViewById(AppUtils.getID("loading", context));
			imgSmile = view.findViewById(AppUtils.getID("imgSmile", context));
			// As in the post holder, each listener field is copied when this holder is built, so
			// the setters must run earlier.
			imgSmile.setOnClickListener(smileClick);
			imgComment = view.findViewById(AppUtils.getID("imgComment", context));
			imgComment.setOnClickListener(commentClick);
			imgFw = view.findViewById(AppUtils.getID("imgFw", context));
			imgFw.setOnClickListener(shareClick);
			imgFlag = view.findViewById(AppUtils.getID("imgFlag", context));
			imgFlag.setOnClickListener(flagClick);
			imageMain = view.findViewById(AppUtils.getID("imageMain", context));
			rowImage = view.findViewById(AppUtils.getID("rowImage", context));
			rowImage.setOnClickListener(imageClick);
			txtCounters = view.findViewById(AppUtils.getID("txtCounters", context));
			rowComments = view.findViewById(AppUtils.getID("rowComments", context));
			rowCommentsSeeAll = view.findViewById(AppUtils.getID("rowCommentsSeeAll", context));
			iconGps = view.findViewById(AppUtils.getID("iconGps", context));
			imgRight = view.findViewById(AppUtils.getID("imgRight", context));
			iconGps.setOnClickListener(gpsClick);
			rowCommentsSeeAll.setOnClickListener(seeAllClick);

			picTop = view.findViewById(AppUtils.getID("picTop", context));
			picTopBt = view.findViewById(AppUtils.getID("picTopBt", context));
			picTopBt.setOnClickListener(userClick);
			rowOriginal = view.findViewById(AppUtils.getID("rowOriginal", context));
			originalPicTop = view.findViewById(AppUtils.getID("originalPicTop", context));
			originalPicTopBt = view.findViewById(AppUtils.getID("originalPicTopBt", context));
			originalPicTopBt.setOnClickListener(userOriginalClick);
			originalUserName = view.findViewById(AppUtils.getID("originalUserName", context));
			originalFullName = view.findViewById(AppUtils.getID("originalFullName", context));

			merchantName = view.findViewById(AppUtils.getID("name", context));
			txtGps = view.findViewById(AppUtils.getID("txtGps", context));
			txtGps.setOnClickListener(gpsClick);
			txtFollow = view.findViewById(AppUtils.getID("txtFollow", context));
			view.findViewById(AppUtils.getID("btFollow", context));
			view.findViewById(AppUtils.getID("btSmile", context));
			btAction = view.findViewById(AppUtils.getID("btAction", context));
			// The top action is chosen once per holder, the same way as for posts.
			if (topAction == TOP_ACTION_FOLLOW) {
				btAction.setOnClickListener(followClick);
			} else {
				btAction.setOnClickListener(smileClick);
			}
			imgTopSmile = view.findViewById(AppUtils.getID("imgTopSmile", context));
			imgTopSmile.setOnClickListener(smileClick);
			rowInfo = view.findViewById(AppUtils.getID("rowInfo", context));

			// promotion_cell's rowComments also needs at least three LinearLayout children, each
			// repeating the per-comment ids.
			comments.add((LinearLayout) rowComments.getChildAt(0));
			comments.add((LinearLayout) rowComments.getChildAt(1));
			comments.add((LinearLayout) rowComments.getChildAt(2));

			for (int i = 0; i < comments.size(); i++) {
				LinearLayout rowChild = comments.get(i);
				LinearLayout.LayoutParams rowParams = (LinearLayout.LayoutParams) rowChild.findViewById(AppUtils.getID("rowInfo", context)).getLayoutParams();
				rowParams.setMarginStart((int) (100 * AppSettings.appScale));

				FrameLayout.LayoutParams picParams = (FrameLayout.LayoutParams) rowChild.findViewById(AppUtils.getID("picTop", context)).getLayoutParams();
				picParams.width = (int) (168 * AppSettings.appScale);
				picParams.height = (int) (144 * AppSettings.appScale);
				rowChild.findViewById(AppUtils.getID("picTopBt", context)).setLayoutParams(picParams);

				TextView item = rowChild.findViewById(AppUtils.getID("userName", context));
				item.setTypeface(AppSettings.fontSemiBold);
				item.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (40 * AppSettings.appScale));

				item = rowChild.findViewById(AppUtils.getID("comment", context));
				item.setTypeface(AppSettings.fontRegular);
				item.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * AppSettings.appScale));

				item = rowChild.findViewById(AppUtils.getID("txtFollow", context));
				item.setTypeface(AppSettings.fontSemiBold);
				item.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25 * AppSettings.appScale));
			}

			// The merchant picture and its overlay button share one 168 by 144 scaled LayoutParams
			// object.
			FrameLayout.LayoutParams picParams = (FrameLayout.LayoutParams) picTop.getLayoutParams();
			picParams.width = (int) (168 * AppSettings.appScale);
			picParams.height = (int) (144 * AppSettings.appScale);
			picTopBt.setLayoutParams(picParams);

			picParams = (FrameLayout.LayoutParams) originalPicTop.getLayoutParams();
			picParams.width = (int) (168 * AppSettings.appScale * 0.6);
			picParams.height = (int) (144 * AppSettings.appScale * 0.6);
			originalPicTopBt.setLayoutParams(picParams);
			// Same shrink margin as in the post holder: at scale 1 it is 67, giving a reposted
			// indent of 133 pixels below.
			int margin = (int) (168 * AppSettings.appScale - (168 * AppSettings.appScale * 0.6));

			RelativeLayout.LayoutParams imgParams = (RelativeLayout.LayoutParams) iconGps.getLayoutParams();
			imgParams.width = (int) (32 * AppSettings.appScale);
			imgParams.height = (int) (50 * AppSettings.appScale);

			imgParams = (RelativeLayout.LayoutParams) imgSmile.getLayoutParams();
			imgParams.width = (int) (80 * AppSettings.appScale);
			imgParams.height = (int) (80 * AppSettings.appScale);

			imgParams = (RelativeLayout.LayoutParams) imgComment.getLayoutParams();
			imgParams.width = (int) (126 * AppSettings.appScale);
			imgParams.height = (int) (80 * AppSettings.appScale);

			imgParams = (RelativeLayout.LayoutParams) imgFw.getLayoutParams();
			imgParams.width = (int) (100 * AppSettings.appScale);
			imgParams.height = (int) (80 * AppSettings.appScale);

			FrameLayout.LayoutParams frmParams = (FrameLayout.LayoutParams) imgFlag.getLayoutParams();
			// The flag icon here is 28 by 65 scaled pixels, slightly smaller than the post cell's
			// 30 by 80.
			frmParams.width = (int) (28 * AppSettings.appScale);
			frmParams.height = (int) (65 * AppSettings.appScale);

			frmParams = (FrameLayout.LayoutParams) loadingImage.getLayoutParams();
			frmParams.width = (int) (110 * AppSettings.appScale);
			frmParams.height = (int) (110 * AppSettings.appScale);

			merchantName.setTypeface(AppSettings.fontSemiBold);
			merchantName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (40 * AppSettings.appScale));

			txtFollow.setTypeface(AppSettings.fontSemiBold);
			txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25 * AppSettings.appScale));

			txtGps.setTypeface(AppSettings.fontRegular);
			txtGps.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (35 * AppSettings.appScale));

			txtCounters.setTypeface(AppSettings.fontSemiBold);
			txtCounters.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * AppSettings.appScale));

			originalFullName.setTypeface(AppSettings.fontRegular);
			originalFullName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25 * AppSettings.appScale));
			originalUserName.setTypeface(AppSettings.fontSemiBold);
			originalUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * AppSettings.appScale));

			promoLabel.setTypeface(AppSettings.fontSemiBold);
			promoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (40 * AppSettings.appScale));
			promoName.setTypeface(AppSettings.fontRegular);
			promoName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * AppSettings.appScale));

			TextView seeAll = view.findViewById(AppUtils.getID("txtSeeAll", context));
			seeAll.setTypeface(AppSettings.fontSemiBold);
			seeAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (25 * AppSettings.appScale));

			LinearLayout.LayoutParams infoParams = (LinearLayout.LayoutParams) rowInfo.getLayoutParams();
			infoParams.setMarginStart((int) (100 * AppSettings.appScale));
			infoParams = (LinearLayout.LayoutParams) rowOriginal.getLayoutParams();
			infoParams.setMarginStart((int) (100 * AppSettings.appScale) + margin / 2);

			txtDates.setTypeface(AppSettings.fontRegular);
			txtDates.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (30 * AppSettings.appScale));
		}
	}

	/**
	 * The optional loading row is counted after the list. With 10 elements and loadingMore set the
	 * count is 11, and position 10 is the loading row.
	 */
	@Override
	public int getItemCount() {
		int ret = items.size();
		if (loadingMore) ret += 1;
		return ret;
	}

	@Override
	public int getItemViewType(int position) {
		if (loadingMore && position == items.size()) return 0;
		if (items.get(position) instanceof Merchant) return 3;
		if (items.get(position) instanceof FeedEntry) return 1;
		if (items.get(position) instanceof PromotionFeed) return 2;
		return 0;
	}

	/**
	 * Lets callers check whether the trailing loading row is currently counted.
	 */
	public boolean isLoadingMore() {
		return loadingMore;
	}

	/**
	 * Type 0 only starts the loading animation. Other rows are dispatched on the element's class,
	 * and each holder is cast to the class that onCreateViewHolder built for that type. Every bind
	 * rewrites the visibility, text and tags it depends on, because holders are reused for
	 * different positions.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Types must come from getItemViewType so that a type-0 position is always paired with the
		// LoadingViewHolder that onCreateViewHolder built for it.
		if (getItemViewType(position) == 0) {
			((SupportHelpers.LoadingViewHolder) holder).startAnim();
		} else {
			Object entry = items.get(position);
			if (entry instanceof Merchant) {
				Merchant m = (Merchant) entry;
				HeaderViewHolder h = (HeaderViewHolder) holder;
				// Header bind: fills the name, counters, quote, pictures and follow state from the
				// Merchant.
				h.txtUserName.setText(m.name);

        // Each label picks its plural form from the count cast to int. A count of 1 selects the
        // "one" form, and 0 or many select the form the locale assigns.
        String offers = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_MERCHANT_HEADER_OFFERS", context), (int) m.offers);
        h.lblOffers.setText(offers);
        String points = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_MERCHANT_HEADER_POINTS", context), (int) m.points);
        h.lblPoints.setText(points);
        String schoppersLabel = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_MERCHANT_HEADER_SCHOPPERS", context), (int) m.schoppers);
        h.lblSchoppers.setText(schoppersLabel);
        String tags = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_MERCHANT_HEADER_TAGS", context), (int) m.tags);
        h.lblTags.setText(tags);

				// The numbers themselves are printed without the int cast, exactly as the Merchant
				// field holds them.
				h.txtOffers.setText(String.valueOf(m.offers));
				h.txtPoints.setText(String.valueOf(m.points));
				h.txtSchoppers.setText(String.valueOf(m.schoppers));
				h.txtTags.setText(String.valueOf(m.tags));

				// A null or empty quote leaves the view's current text in place rather than
				// clearing it.
				if (m.quote != null && !m.quote.equals("")) {
					h.txtQuote.setText(m.quote);
				}

				Glide.with(context).load(m.pic).into(h.pic);
				Glide.with(context).load(m.cover).into(h.coverImage);

        // In read-only mode the follow and smile controls are hidden and btMore is left as it is.
        // Otherwise btMore is hidden and the follow text and check mark reflect isFollow.
        if(readOnly){
          h.txtFollow.setVisibility(View.GONE);
          h.imgRight.setVisibility(View.GONE);
          h.imgSmile.setVisibility(View.GONE);
        }else {
          h.btMore.setVisibility(View.GONE);

          if (m.isFollow) {
            h.txtFollow.setText(context.getResources().getText(AppUtils.getIDString("STR_FOLLOWING", context)));
            h.imgRight.setVisibility(View.VISIBLE);
          } else {
            h.txtFollow.setText(context.getResources().getText(AppUtils.getIDString("STR_FOLLOW", context)));
            h.imgRight.setVisibility(View.GONE);
          }

        }
				// The smile state is selected only when myLike is exactly 1.
				h.imgSmile.setSelected(m.myLike == 1);
			}else if (entry instanceof FeedEntry) {
				// Post bind: every band of the reused holder is reset from this FeedEntry.
				FeedEntry item = ((FeedEntry) items.get(position));
				ViewHolder h = (ViewHolder) holder;

				// A post with an image shows the image row, starts the loading animation behind it
				// and sizes the image to full screen width. The loading view's background must be
				// an AnimationDrawable for the cast here to work.
				if (item.imageName != null) {
					((AnimationDrawable) h.loading.getBackground()).start();
					h.rowImage.setVisibility(View.VISIBLE);
					FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) h.imageMain.getLayoutParams();
					imageParams.width = AppSettings.screenWidth;
					// The height keeps the image's aspect ratio. On a 1080-pixel screen, an 800 by
					// 600 image gets 1080 × 600 / 800 = 810 pixels.
					imageParams.height = (int) (imageParams.width * item.imageHeight / item.imageWidth);
					// Clearing the request first stops a load started for this holder's previous
					// position from landing in it after the new URL is set.
					Glide.with(context).clear(h.imageMain);
					Glide.with(context).load(item.imageName).into(h.imageMain);
				} else {
					h.rowImage.setVisibility(View.GONE);
				}

				// Personal posts show the consumer's names and picture. Otherwise both names are
				// blanked and the picture is only cleared, so a recycled holder shows no stale
				// author.
				if (item.isPersonal) {
					h.fullName.setText(item.consumerName);
					h.userName.setText(item.userName);
					Glide.with(context).clear(h.picTop);
					// The tag is set in both branches so userClick always receives the current
					// position.
					h.picTopBt.setTag(position);
					if (item.consumerPic != null) {
						Glide.with(context).load(item.consumerPic).into(h.picTop);
					}
				} else {
					h.fullName.setText("");
					h.userName.setText("");
					Glide.with(context).clear(h.picTop);
					h.picTopBt.setTag(position);
				}

				// A location counts as present when either coordinate is non-zero. (0, 0) is
				// treated as no location, which both disables the GPS icon and leaves the distance
				// text empty.
				h.iconGps.setEnabled(item.lat != 0 || item.lon != 0);
				h.iconGps.setSelected(item.lat != 0 || item.lon != 0);

				// The follow text starts as "following" here. In follow mode it is overwritten
				// further down; in smile mode this value stays.
				h.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", context)));
				// Distance is measured from the device's last known location, held in
				// AppSettings.myLocation, to the post's coordinates. Location.distanceTo returns
				// metres, which AppUtils.getDistanceString then formats.
				if ((item.lat != 0 || item.lon != 0) && AppSettings.myLocation != null) {
					Location loc = new Location("");
					loc.setLatitude(item.lat);
					loc.setLongitude(item.lon);
					float dist = AppSettings.myLocation.distanceTo(loc);
					h.txtGps.setText(AppUtils.getDistanceString(dist));
				} else {
					h.txtGps.setText("");
				}

				// The bottom picture is emptied before either branch loads a new one, so a post
				// without a merchant or brand picture shows a blank.
				h.picBottom.setImageBitmap(null);
				// A post tied to a merchant shows the merchant's name and picture. Otherwise it
				// falls back to the brand's. Both show the post description on the second line.
				if (item.idMerchant != null) {
					h.line1Bottom.setText(item.merchantName);
					h.line2Bottom.setText(item.description);
					if (item.merchantPic != null) {
						Glide.with(context).load(item.merchantPic).into(h.picBottom);
					}
				} else {
					h.line1Bottom.setText(item.brandName);
					h.line2Bottom.setText(item.description);
					Glide.with(context).clear(h.picBottom);
					if (item.brandPic != null) {
						Glide.with(context).load(item.brandPic).into(h.picBottom);
					}
				}

				// The hash names are joined with ", ". For example, names "$sale" and "new" give
				// "$sale, new". A null or empty hash list leaves s null and the third line blank.
				String s = null;
				if (item.hashs != null && item.hashs.size() > 0) {
					String[] array = new String[item.hashs.size()];
					int i = 0;

					for (BasicData b : item.hashs) {
						array[i] = b.name;
						i++;
					}

					s = TextUtils.join(", ", array);
				}

				if (s != null) {
					// colour every "$" in the joined hash names
					SpannableStringBuilder ssb = new SpannableStringBuilder(s);
					int i = 0;
					// When the joined text holds no "$", indexOf gives -1 and the loop ends at
					// once.
					do {
						int pos = s.indexOf("$", i);
						if (pos == -1) break;

						ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, AppUtils.getIDColor("RED", context))), pos, pos + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						// The next search starts just past the match. In "$a, $b" the dollar signs
						// at indexes 0 and 4 are each coloured once.
						i = pos + 1;
						int nextPos = s.indexOf("$", i);
						if (nextPos == -1) break;
					} while (true);

					// BufferType.SPANNABLE keeps the colour spans attached to the text.
					h.line3Bottom.setText(ssb, TextView.BufferType.SPANNABLE);
				} else {
					h.line3Bottom.setText("");
				}

				// Each clickable view in the post carries the position, so the shared listeners
				// can read it from the view they receive.
				h.rowImage.setTag(position);
				h.picBottomBt.setTag(position);
				h.imgSmile.setTag(position);
				h.imgTopSmile.setTag(position);
				h.originalPicTopBt.setTag(position);
				h.imgComment.setTag(position);
				h.iconGps.setTag(position);
				h.txtGps.setTag(position);
				h.imgFw.setTag(position);
				h.imgFlag.setTag(position);

				h.imgSmile.setSelected(item.myLike == 1);
				h.btAction.setTag(position);
				h.imgComment.setSelected(item.myComment == 1);

				// INVISIBLE rather than GONE keeps the hidden buttons' space, so read-only rows
				// keep the same layout. Smile and comment stay visible but are disabled.
				if(readOnly){
          h.btAction.setVisibility(View.INVISIBLE);
          h.imgFw.setVisibility(View.INVISIBLE);
          h.imgFlag.setVisibility(View.INVISIBLE);
          h.imgSmile.setEnabled(false);
          h.imgComment.setEnabled(false);
        }else{
          h.btAction.setVisibility(View.VISIBLE);
          h.imgFw.setVisibility(View.VISIBLE);
          h.imgFlag.setVisibility(View.VISIBLE);
          h.imgSmile.setEnabled(true);
          h.imgComment.setEnabled(true);
        }

				// All three comment rows are hidden first, then only as many as are shown are made
				// visible again. A reused holder therefore never keeps comment rows from its
				// previous post.
				if (item.commentsList.size() > 0) {
					h.rowComments.setVisibility(View.VISIBLE);
					for (LinearLayout l : h.comments) {
						l.setVisibility(View.GONE);
					}

					int commentsCt = item.commentsList.size();
					// The cap must stay at three or below, because the holder has only three
					// comment rows. For example, five comments with a cap of three fill rows 0 to
					// 2.
					if (commentsCt > AppSettings.MAX_COMMENTS_FEED) commentsCt = AppSettings.MAX_COMMENTS_FEED;

					for (int i = 0; i < commentsCt; i++) {
						Comment s1 = item.commentsList.get(i);
						LinearLayout l = h.comments.get(i);
						l.setVisibility(View.VISIBLE);
						ImageView im = l.findViewById(AppUtils.getID("picTop", context));
						Glide.with(context).clear(im);
						View imBt = l.findViewById(AppUtils.getID("picTopBt", context));
						// The tag combines the post position and the comment index with a colon.
						// The third comment of the post at position 5 is tagged "5:2".
						imBt.setTag(String.valueOf(position) + ':' + String.valueOf(i));
						imBt.setOnClickListener(userCommentClick);
						if (s1.pic != null) {
							Glide.with(context).load(s1.pic).into(im);
						}
						TextView txt = l.findViewById(AppUtils.getID("userName", context));
						txt.setText(s1.userName);
						txt = l.findViewById(AppUtils.getID("comment", context));
						txt.setText(s1.tagLine);

						// A comment by the signed-in consumer gets no follow button. With no
						// consumer signed in, every comment shows one. The comment's idUser must
						// not be null when a consumer is signed in.
						if (AppSettings.currentConsumer != null && s1.idUser.equals(AppSettings.currentConsumer.id)) {
							l.findViewById(AppUtils.getID("btFollow", context)).setVisibility(View.GONE);
						} else {
							l.findViewById(AppUtils.getID("btFollow", context)).setVisibility(View.VISIBLE);
							txt = l.findViewById(AppUtils.getID("txtFollow", context));
							txt.setTag(String.valueOf(position) + ':' + String.valueOf(i));
							txt.setOnClickListener(userCommentFollowClick);
							if (s1.connected) {
								txt.setText(context.getText(AppUtils.getIDString("STR_FOLLOWING", context)));
								l.findViewById(AppUtils.getID("imgRight", context)).setVisibility(View.VISIBLE);
							} else {
								txt.setText(context.getText(AppUtils.getIDString("STR_FOLLOW", context)));
								l.findViewById(AppUtils.getID("imgRight", context)).setVisibility(View.GONE);
							}
						}
					}
				} else {
					h.rowComments.setVisibility(View.GONE);
				}

				// "See all" depends on the post's total comment count, not on the size of the
				// loaded list. A post reporting 10 comments shows it even if only three were
				// loaded.
				if (item.comments > AppSettings.MAX_COMMENTS_FEED) {
					h.rowCommentsSeeAll.setVisibility(View.VISIBLE);
				} else {
					h.rowCommentsSeeAll.setVisibility(View.GONE);
				}

				h.rowCommentsSeeAll.setTag(position);

				// Each plural form is chosen by the count cast to int, then formatted with the raw
				// count. With 1 like and 4 comments this yields the "one" smile string and the
				// "other" comment string, joined by a comma.
				String s1 = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_SMILE", context), (int) item.likes);
				String s2 = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_COMMENT", context), (int) item.comments);
				h.txtCounters.setText(String.format(s1, item.likes) + ", " + String.format(s2, item.comments));

				// The viewer is the signed-in consumer if there is one, otherwise the signed-in
				// merchant. One of the two must be set whenever a post is bound.
				String userId;
				if (AppSettings.currentConsumer != null) {
					userId = AppSettings.currentConsumer.id;
				} else {
					userId = AppSettings.currentMerchant.id;
				}

				// Follow mode shows the follow button and hides the top smile. Smile mode does the
				// opposite and mirrors myLike on the top smile.
				if (topAction == TOP_ACTION_FOLLOW) {
					h.btSmile.setVisibility(View.GONE);
					h.btFollow.setVisibility(View.VISIBLE);

					// On the viewer's own post the follow text and check mark are hidden.
					// Otherwise consumerFollowing == 1 selects "following" with the check mark,
					// and any other value selects "follow" without it.
					if (item.idConsumer.equals(userId)) {
						h.txtFollow.setVisibility(View.GONE);
						h.imgRight.setVisibility(View.GONE);
					} else {
						h.txtFollow.setVisibility(View.VISIBLE);
						if (item.consumerFollowing == 1) {
							h.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", context)));
							h.imgRight.setVisibility(View.VISIBLE);
						} else {
							h.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOW", context)));
							h.imgRight.setVisibility(View.GONE);
						}
					}
				} else {
					h.btSmile.setVisibility(View.VISIBLE);
					h.btFollow.setVisibility(View.GONE);

					if (item.myLike == 1) {
						h.imgTopSmile.setSelected(true);
					} else {

						h.imgTopSmile.setSelected(false);
					}
				}

				// A repost, with a non-empty idOriginalPost, shows the original author's names and
				// picture above the post. Any other post hides that row.
				if (item.idOriginalPost != null && !item.idOriginalPost.equals("")) {
					h.originalUserName.setText(item.originalUserName);
					h.originalFullName.setText(item.originalFullName);
					Glide.with(context).clear(h.originalPicTop);
					if (item.originalPic != null) {
						Glide.with(context).load(item.originalPic).into(h.originalPicTop);
					}
					h.rowOriginal.setVisibility(View.VISIBLE);
				} else {
					h.rowOriginal.setVisibility(View.GONE);
				}
			} else {
				// Promotion bind: this branch is reached for any element that is neither Merchant
				// nor FeedEntry, which getItemViewType limits to PromotionFeed.
				PromotionFeed item = ((PromotionFeed) items.get(position));
				PromotionViewHolder h = (PromotionViewHolder) holder;

				h.merchantName.setText(item.merchant_name);
				Glide.with(context).clear(h.picTop);
				if (item.merchant_image != null) {
					Glide.with(context).load(item.merchant_image).into(h.picTop);
				}

				h.promoName.setText(item.name);

				// A promotion shared by someone, with a non-empty id_share, shows the sharer in
				// the reposted row. Otherwise the row is hidden.
				if (item.id_share != null && !item.id_share.equals("")) {
					h.originalUserName.setText(item.sharer_user_name);
					h.originalFullName.setText(item.sharer_full_name);
					Glide.with(context).clear(h.originalPicTop);
					if (item.sharer_image != null) {
						Glide.with(context).load(item.sharer_image).into(h.originalPicTop);
					}
					h.rowOriginal.setVisibility(View.VISIBLE);
				} else {
					h.rowOriginal.setVisibility(View.GONE);
				}

				// Unlike the post branch, the promotion image request is cleared before the null
				// check, so a promotion without an image also drops any earlier load.
				Glide.with(context).clear(h.imageMain);
				if (item.image != null) {
					((AnimationDrawable) h.loadingImage.getBackground()).start();
					h.rowImage.setVisibility(View.VISIBLE);
					FrameLayout.LayoutParams imageParams = (FrameLayout.LayoutParams) h.imageMain.getLayoutParams();
					imageParams.width = AppSettings.screenWidth;
					// Same aspect-ratio sizing as for posts: full screen width with height scaled
					// by imageHeight / imageWidth.
					imageParams.height = (int) (imageParams.width * item.imageHeight / item.imageWidth);
					Glide.with(context).load(item.image).into(h.imageMain);
				} else {
					h.rowImage.setVisibility(View.GONE);
				}

				// dateEnd is read as milliseconds since the epoch, as java.util.Date expects. It
				// is printed in the locale's short date format inside the STR_END_AT string.
				Date endAt = new Date(item.dateEnd);
				h.txtDates.setText(String.format(context.getString(AppUtils.getIDString("STR_END_AT", context)), dateFormat.format(endAt)));

				// Comment rows follow the same hide-all, show-up-to-the-cap rule and the same
				// "position:index" tags as posts.
				if (item.commentsList.size() > 0) {
					h.rowComments.setVisibility(View.VISIBLE);
					for (LinearLayout l : h.comments) {
						l.setVisibility(View.GONE);
					}

					int commentsCt = item.commentsList.size();
					if (commentsCt > AppSettings.MAX_COMMENTS_FEED) commentsCt = AppSettings.MAX_COMMENTS_FEED;

					for (int i = 0; i < commentsCt; i++) {
						Comment s1 = item.commentsList.get(i);
						LinearLayout l = h.comments.get(i);
						l.setVisibility(View.VISIBLE);
						ImageView im = l.findViewById(AppUtils.getID("picTop", context));
						Glide.with(context).clear(im);
						View imBt = l.findViewById(AppUtils.getID("picTopBt", context));
						imBt.setTag(String.valueOf(position) + ':' + String.valueOf(i));
						imBt.setOnClickListener(userCommentClick);
						if (s1.pic != null) {
							Glide.with(context).load(s1.pic).into(im);
						}
						TextView txt = l.findViewById(AppUtils.getID("userName", context));
						txt.setText(s1.userName);
						txt = l.findViewById(AppUtils.getID("comment", context));
						txt.setText(s1.tagLine);

						if (AppSettings.currentConsumer != null && s1.idUser.equals(AppSettings.currentConsumer.id)) {
							l.findViewById(AppUtils.getID("btFollow", context)).setVisibility(View.GONE);
						} else {
							l.findViewById(AppUtils.getID("btFollow", context)).setVisibility(View.VISIBLE);
							txt = l.findViewById(AppUtils.getID("txtFollow", context));
							txt.setTag(String.valueOf(position) + ':' + String.valueOf(i));
							txt.setOnClickListener(userCommentFollowClick);
							if (s1.connected) {
								txt.setText(context.getText(AppUtils.getIDString("STR_FOLLOWING", context)));
								l.findViewById(AppUtils.getID("imgRight", context)).setVisibility(View.VISIBLE);
							} else {
								txt.setText(context.getText(AppUtils.getIDString("STR_FOLLOW", context)));
								l.findViewById(AppUtils.getID("imgRight", context)).setVisibility(View.GONE);
							}
						}
					}
				} else {
					h.rowComments.setVisibility(View.GONE);
				}

				if (item.comments > AppSettings.MAX_COMMENTS_FEED) {
					h.rowCommentsSeeAll.setVisibility(View.VISIBLE);
				} else {
					h.rowCommentsSeeAll.setVisibility(View.GONE);
				}

				h.rowCommentsSeeAll.setTag(position);

				// The merchant's coordinates follow the post rule: (0, 0) disables the icon and
				// blanks the distance, and any non-zero coordinate enables both.
				h.iconGps.setEnabled(item.merchant_lat != 0 || item.merchant_lon != 0);
				h.iconGps.setSelected(item.merchant_lat != 0 || item.merchant_lon != 0);

				if ((item.merchant_lat != 0 || item.merchant_lon != 0) && AppSettings.myLocation != null) {
					Location loc = new Location("");
					loc.setLatitude(item.merchant_lat);
					loc.setLongitude(item.merchant_lon);
					float dist = AppSettings.myLocation.distanceTo(loc);
					h.txtGps.setText(AppUtils.getDistanceString(dist));
				} else {
					h.txtGps.setText("");
				}

				// Every clickable view in the promotion carries the position for the shared
				// listeners.
				h.txtFollow.setTag(position);
				h.imgSmile.setTag(position);
				h.imgTopSmile.setTag(position);
				h.imgComment.setTag(position);
				h.imgFw.setTag(position);
				h.iconGps.setTag(position);
				h.txtGps.setTag(position);
				h.originalPicTopBt.setTag(position);
				h.picTopBt.setTag(position);
				h.rowImage.setTag(position);
				h.btAction.setTag(position);
				h.imgFlag.setTag(position);

				// The follow text and check mark come from merchantFollowing, where 1 means
				// "following" and any other value means "follow". Here the follow text is always
				// visible, whatever the viewer.
				if (item.merchantFollowing == 1) {
					h.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING", context)));
					h.imgRight.setVisibility(View.VISIBLE);
				} else {
					h.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOW", context)));
					h.imgRight.setVisibility(View.GONE);
				}

				// Smile and comment are selected only when myLike and myComment are exactly 1.
				h.imgSmile.setSelected(item.myLike == 1);
				h.imgComment.setSelected(item.myComment == 1);

				// Counters are built the same way as for posts, with the plural form chosen from
				// each int-cast count.
				String s1 = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_SMILE", context), (int) item.likes);
				String s2 = context.getResources().getQuantityString(AppUtils.getIDPlural("STR_COMMENT", context), (int) item.comments);
				h.txtCounters.setText(String.format(s1, item.likes) + ", " + String.format(s2, item.comments));
			}
		}
	}

	/**
	 * Inflates the layout for each type code from getItemViewType, without attaching it to the
	 * parent; RecyclerView attaches the view itself. Any code other than 0, 2 or 3 falls through
	 * to the post layout.
	 */
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(context);
		if (viewType == 0) {
			// The loading holder also receives the context. onBindViewHolder only calls startAnim
			// on it.
			return new SupportHelpers.LoadingViewHolder(inflater.inflate(AppUtils.getIDLayout("loading_cell", context), parent, false), context);
		} else if (viewType == 2) {
			View v = inflater.inflate(AppUtils.getIDLayout("promotion_cell", context), parent, false);
			return new PromotionViewHolder(v);
		} else if (viewType == 3) {
			View v = inflater.inflate(AppUtils.getIDLayout("merchant_header", context), parent, false);
			return new HeaderViewHolder(v);
		} else {
			// Type 1 and any unexpected code both get post_cell with the full post holder.
			View v = inflater.inflate(AppUtils.getIDLayout("post_cell", context), parent, false);

			return new ViewHolder(v);
		}
	}

	//setters
	public void setLoadingMore(boolean loadingMore) {
		// getItemCount and getItemViewType read this flag on every call, so the extra row appears
		// or disappears only when the RecyclerView next queries the adapter.
		this.loadingMore = loadingMore;
	}

	/**
	 * Must be set before holders are created for btAction to get the matching listener. Post binds
	 * read the value again each time to choose between the follow and smile buttons.
	 */
	public void setTopAction(int topAction) {
		this.topAction = topAction;
	}

	/**
	 * Like most listener setters below, this takes effect only for holders constructed after the
	 * call.
	 */
	public void setUserClick(View.OnClickListener userClick) {
		this.userClick = userClick;
	}

	public void setSmileClick(View.OnClickListener smileClick) {
		this.smileClick = smileClick;
	}

	public void setCommentClick(View.OnClickListener commentClick) {
		this.commentClick = commentClick;
	}

	public void setShareClick(View.OnClickListener shareClick) {
		this.shareClick = shareClick;
	}

	public void setFollowClick(View.OnClickListener followClick) {
		this.followClick = followClick;
	}

	public void setSeeAllClick(View.OnClickListener seeAllClick) {
		this.seeAllClick = seeAllClick;
	}

	public void setImageClick(View.OnClickListener imageClick) {
		this.imageClick = imageClick;
	}

	/**
	 * This listener is attached to the comment picture buttons on every bind, so a new value
	 * reaches existing rows the next time they are bound.
	 */
	public void setUserCommentClick(View.OnClickListener userCommentClick) {
		this.userCommentClick = userCommentClick;
	}

  public void setMerchantClick(View.OnClickListener listener) {
	}

	/**
	 * Also attached on every bind, to the follow text of each comment row not written by the
	 * signed-in consumer.
	 */
	public void setUserCommentFollowClick(View.OnClickListener userCommentFollowClick) {
		this.userCommentFollowClick = userCommentFollowClick;
	}

	/**
	 * Used for the GPS icon and the distance text in both posts and promotions.
	 */
	public void setGpsClick(View.OnClickListener gpsClick) {
		this.gpsClick = gpsClick;
	}

	/**
	 * Used only by the header's btMore button, which read-only headers leave visible.
	 */
	public void setMoreClick(View.OnClickListener moreClick) {
		this.moreClick = moreClick;
	}

	/**
	 * Shared by the flag icon of posts and promotions, which receives the row position as its tag.
	 */
	public void setFlagClick(View.OnClickListener flagClick) {
		this.flagClick = flagClick;
	}

	/**
	 * Attached to the small picture button in the reposted or sharer row.
	 */
	public void setUserOriginalClick(View.OnClickListener userOriginalClick) {
		this.userOriginalClick = userOriginalClick;
	}

	/**
	 * Attached only to the post's bottom picture button, which covers the merchant or brand
	 * picture.
	 */
	public void setBrandClick(View.OnClickListener brandClick) {
		this.brandClick = brandClick;
	}
}
