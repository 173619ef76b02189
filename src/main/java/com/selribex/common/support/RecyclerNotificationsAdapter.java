/*
 * Shows a paged list of notifications in a RecyclerView, with an optional loading row that the
 * caller switches on through setLoadingMore while more items are fetched. getItemCount and
 * getItemViewType agree on one rule: when loadingMore is true, the slot just past the last item is
 * a loading cell (type 0), and every other slot is a notification (type 1). onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder fills it. Each row's ViewHolder picks up the
 * click listeners and sizes its views by AppSettings.appScale when it is built, so the listener
 * setters must be called before the list first creates rows.
 */
package com.selribex.common.support;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.model.Notification;

import java.util.ArrayList;

public class RecyclerNotificationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	/**
	 * The caller's list is stored, not copied, so the caller changes it and must notify the
	 * adapter itself.
	 */
	private ArrayList<Object> items;
	/**
	 * Both listeners are read only in the ViewHolder constructor, so setting them later does not
	 * reach rows that already exist.
	 */
	private View.OnClickListener userClickListener;
	private View.OnClickListener allClickListener;

	private boolean loadingMore = false;

	public RecyclerNotificationsAdapter(Context _context,
			ArrayList<Object> _items) {
		context = _context;
		items = _items;
	}

	@Override
	public int getItemCount() {
		int itemsCount = items.size();
		// With 10 items and loadingMore true the count is 11, and position 10 becomes the loading
		// cell.
		return loadingMore ? itemsCount + 1 : itemsCount;
	}

	@Override
	public int getItemViewType(int position) {
		if (loadingMore && position == items.size())
			return 0;
		return 1;
	}

	public boolean isLoadingMore() {
		return loadingMore;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// A loading row has no Notification behind it, so it only starts its animation and returns
		// before items.get would go out of range.
		if (getItemViewType(position) == 0) {
			((SupportHelpers.LoadingViewHolder) holder).startAnim();
			return;
		}
		SpannableString cs;
		Notification item = (Notification) items.get(position);
		ViewHolder vh = (ViewHolder) holder;
		StyleSpan m_typefaceSpan = new StyleSpan(Typeface.BOLD);
		// The colour is looked up by resource name on every bind and used for the sender-name span
		// below.
		ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(AppUtils.getIDColor("RED", context)));
	
		// sender name at the start of the message is shown bold and red
		cs = new SpannableString(item.message);
		// The span covers characters 0 to senderName.length(), so senderName must not be longer
		// than message or setSpan throws IndexOutOfBoundsException.
		cs.setSpan(foregroundColorSpan, 0, item.senderName.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		cs.setSpan(m_typefaceSpan, 0, item.senderName.length(),
				Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		SpannableStringBuilder b = new SpannableStringBuilder(cs);
		vh.message.setText(b, TextView.BufferType.SPANNABLE);

		vh.time.setText(AppUtils.getPeriod(context, item.dateCreate));

		// Both image views are cleared first, so a recycled row never keeps the last sender's
		// picture when senderPic is null or while the new one loads.
		Glide.with(context).clear(vh.picTop);
		Glide.with(context).clear(vh.picTopMerch);
		// The shared listeners receive only the clicked view, so the position stored in its tag is
		// how a click can be traced back to its item.
		vh.picTopBt.setTag(Integer.valueOf(position));
		vh.all.setTag(Integer.valueOf(position));
		// Only the exact, case-sensitive type "MERCHANT" uses the merchant avatar container; every
		// other type shows picTop instead.
		if (item.type.equals("MERCHANT")) {
			vh.avatarMerch.setVisibility(View.VISIBLE);
			vh.picTop.setVisibility(View.GONE);
			if (item.senderPic != null) {
				Glide.with(context).load(item.senderPic)
						.into(vh.picTopMerch);
			}
		} else {
			vh.avatarMerch.setVisibility(View.GONE);
			vh.picTop.setVisibility(View.VISIBLE);
			if (item.senderPic != null) {
				Glide.with(context).load(item.senderPic)
						.into(vh.picTop);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder vh;
		LayoutInflater inflater = LayoutInflater.from(context);
		// viewType 0 matches the loading slot reported by getItemViewType.
		if (viewType == 0) {
			View v = inflater.inflate(AppUtils.getIDLayout("loading_cell", context), parent,
					false);
			vh = new SupportHelpers.LoadingViewHolder(v, context);
		} else {
			View v = inflater.inflate(AppUtils.getIDLayout("notification_cell", context), parent,
					false);

			vh = new ViewHolder(v);
		}
		
		return vh;
	}

	public void setAllClick(View.OnClickListener onClickListener) {
		allClickListener = onClickListener;
	}

	public void setLoadingMore(boolean more) {
		loadingMore = more;
	}

	public void setUserClick(View.OnClickListener onClickListener) {
		userClickListener = onClickListener;
	}

	public class ViewHolder extends RecyclerView.ViewHolder {
		public View avatarMerch;
		public View all;
		public PorterShapeImageView picTop;
		public PorterShapeImageView picTopMerch;
		
		public ImageView imgSchopp;
		public View picTopBt;
		public TextView message;
		public TextView time;

		ViewHolder(View v) {
			super(v);
			avatarMerch = (View) v.findViewById(AppUtils.getID("avatarMerch", context));
			all = (View) v.findViewById(AppUtils.getID("all", context));
			all.setOnClickListener(allClickListener);
			picTop = (PorterShapeImageView) v.findViewById(AppUtils.getID("picTop", context));
			picTopMerch = (PorterShapeImageView) v.findViewById(AppUtils.getID("picTopMerch", context));
			picTopBt = (View) v.findViewById(AppUtils.getID("picTopBt", context));
			picTopBt.setOnClickListener(userClickListener);
			message = (TextView) v.findViewById(AppUtils.getID("message", context));
			time = (TextView) v.findViewById(AppUtils.getID("time", context));
			imgSchopp = (ImageView) v.findViewById(AppUtils.getID("imgSchopp", context));
		
			// These casts assume the star and picTopMerch sit in FrameLayouts and imgSchopp sits
			// in a RelativeLayout.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) (((ImageView) v.findViewById(AppUtils.getID("star", context))).getLayoutParams());
			FrameLayout.LayoutParams paramsPicTopMerch = (FrameLayout.LayoutParams) picTopMerch
					.getLayoutParams();	
			RelativeLayout.LayoutParams paramsSchopp = (RelativeLayout.LayoutParams) imgSchopp
					.getLayoutParams();
		
			
			// Sizes are raw pixels scaled by appScale: at appScale 0.5 the star is 90 by 85 px
			// (171 * 0.5 = 85.5, truncated).
			params.width = (int) (AppSettings.appScale * 180);
			params.height = (int) (AppSettings.appScale * 171);
			
			paramsPicTopMerch.width = (int) (AppSettings.appScale * 72);
			paramsPicTopMerch.height = (int) (AppSettings.appScale * 60);
			paramsPicTopMerch.bottomMargin = (int) (AppSettings.appScale * 8);
		
			
			FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) picTop
					.getLayoutParams();
			params2.width = (int) (AppSettings.appScale * 168);
			params2.height = (int) (AppSettings.appScale * 144);
			// picTopBt is given the same LayoutParams object as picTop, so it overlays the avatar
			// at the same size.
			picTopBt.setLayoutParams(params2);
			
			paramsSchopp.width = (int) (AppSettings.appScale * 50);
			paramsSchopp.height = (int) (AppSettings.appScale * 50);
		
			
			message.setTypeface(AppSettings.fontRegular);
			// Pixel units bypass sp font scaling, so the size follows appScale alone: at appScale
			// 0.5 the message is 20 px.
			message.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*AppSettings.appScale);
			time.setTypeface(AppSettings.fontRegular);
			time.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30*AppSettings.appScale);
		}
	}
}
