/*
 * Shows a paged feed of merchant promotions in a RecyclerView, with an optional loading row after
 * the last item while loadingMore is set. getItemCount, getItemViewType and onCreateViewHolder
 * agree that the slot at items.size() is a loading cell (type 0), and that every other slot is a
 * PromotionFeed row (type 1). onBindViewHolder fills each row with the merchant name, quote,
 * picture, like state, promotion name and distance. Distance is measured from
 * AppSettings.myLocation. The three click listeners are attached when a PromotionViewHolder is
 * built, so setUserClick, setGpsClick and setLikeClick have to be called before rows are created.
 */
package com.selribex.common.support;

import android.content.Context;
import android.location.Location;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.selribex.common.model.PromotionFeed;

import java.util.ArrayList;

public class RecyclerPromotionsAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	private ArrayList<Object> items;
	/**
	 * These are captured only in the PromotionViewHolder constructor; rows built earlier keep
	 * whatever listener was set at that time.
	 */
	private OnClickListener userClickListener, gpsClickListener, likeClickListener;

	private boolean loadingMore = false;

	public RecyclerPromotionsAdapter(Context _context, ArrayList<Object> _items) {
		context = _context;
		items = _items;
	}

	@Override
	public int getItemCount() {
		int itemsCount = items.size();
		// With 20 items and loadingMore true the count is 21, and position 20 is the loading cell.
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
		// A loading row only starts its animation, which keeps the PromotionFeed cast away from
		// the extra slot.
		if (getItemViewType(position) == 0) {
			((SupportHelpers.LoadingViewHolder) holder).startAnim();
			return;
		} 
		PromotionFeed item = (PromotionFeed) items.get(position);
		PromotionViewHolder vh = (PromotionViewHolder) holder;

		// allView, actionButton, smileButton and gpsIcon all carry the position as a tag, because
		// each listener only gets the view that was clicked.
		vh.allView.setTag(Integer.valueOf(position));
		vh.nameView.setText(item.merchant_name);		
		// The quote is cleared when it is null or empty, so a recycled row does not keep the
		// previous row's quote.
		if (item.quote != null && !item.quote.equals("")) {
			vh.quoteView.setText(item.quote);
		} else {
			vh.quoteView.setText("");
		}

		// Clearing before the optional load keeps a recycled row from showing the last merchant's
		// image when merchant_image is null.
		Glide.with(context).clear(vh.picTop);
		vh.actionButton.setTag(Integer.valueOf(position));
		vh.smileButton.setTag(Integer.valueOf(position));
	
		if (item.merchant_image != null) {
			Glide.with(context).load(item.merchant_image).into(vh.picTop);
		}

		
		// Latitude and longitude both at 0 count as "no location", so the GPS icon is disabled
		// then; any other pair enables it.
		vh.gpsIcon.setEnabled(item.merchant_lat != 0 || item.merchant_lon != 0);
		vh.gpsIcon.setTag(Integer.valueOf(position));
		// Only myLike equal to 1 marks the smile button selected; every other value clears it,
		// which also resets recycled rows.
		if (item.myLike == 1) {
			vh.smileButton.setSelected(true);
		} else
			
			vh.smileButton.setSelected(false);

		
		// A distance is shown only when the merchant has coordinates and the device location is
		// known; otherwise the text is cleared so a recycled row does not keep an old distance.
		if ((item.merchant_lat == 0 && item.merchant_lon == 0) || AppSettings.myLocation == null) {
			vh.gpsText.setText("");
		} else {
			// The empty provider name is allowed; this Location only carries coordinates for
			// distanceTo.
			Location loc = new Location("");
			loc.setLatitude(item.merchant_lat);
			loc.setLongitude(item.merchant_lon);
			// distanceTo returns metres, and AppUtils.getDistanceString turns that number into the
			// display text.
			float distance = AppSettings.myLocation.distanceTo(loc);
			vh.gpsText.setText(AppUtils.getDistanceString(distance));
		}
		
		
		vh.promoName.setText(item.name);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		RecyclerView.ViewHolder vh;
		LayoutInflater inflater = LayoutInflater.from(context);
		// viewType 0 is the loading slot chosen by getItemViewType.
		if (viewType == 0) {
 			View v = inflater.inflate(AppUtils.getIDLayout("loading_cell", context), parent,
					false);
			vh = new SupportHelpers.LoadingViewHolder(v, context);
		}  else {
			View v = inflater.inflate(AppUtils.getIDLayout("promotion_smile_cell", context), parent,
					false);
			vh = new PromotionViewHolder(v);
		}
		return vh;
	}

	public void setGpsClick(OnClickListener onClickListener) {
		gpsClickListener = onClickListener;
	}

	public void setLikeClick(OnClickListener onClickListener) {
		likeClickListener = onClickListener;
	}

	public void setLoadingMore(boolean more) {
		loadingMore = more;
	}

	public void setUserClick(OnClickListener onClickListener) {
		userClickListener = onClickListener;
	}

	private class PromotionViewHolder extends RecyclerView.ViewHolder {

		public TextView gpsText;
		public PorterShapeImageView picTop;
		public ImageView gpsIcon;
		public View allView;
		public TextView promoName, promoLabel, nameView, quoteView;
		public View rowInfo,rowPromo;
		public View actionButton;
		public ImageButton smileButton;
		 

		PromotionViewHolder(View v) {
			super(v);	
			// Both the whole-row click and the GPS icon click are wired here from fields that must
			// already be set.
			allView = (View) v.findViewById(AppUtils.getID("all", context));
			allView.setOnClickListener(userClickListener);
			gpsIcon = (ImageView) v.findViewById(AppUtils.getID("iconGps", context));
			gpsIcon.setOnClickListener(gpsClickListener);
			picTop = (PorterShapeImageView) v.findViewById(AppUtils.getID("picTop", context));
			promoLabel = (TextView) v.findViewById(AppUtils.getID("promoLabel", context));
			promoName = (TextView) v.findViewById(AppUtils.getID("promoName", context));
			rowPromo = (View) v.findViewById(AppUtils.getID("rowPromo", context));
			rowInfo = (View) v.findViewById(AppUtils.getID("rowInfo", context));
			nameView = (TextView) v.findViewById(AppUtils.getID("name", context));
			gpsText = (TextView) v.findViewById(AppUtils.getID("txtGps", context));
			// The action button and the smile button share likeClickListener; bind tags both with
			// the same position, so either one leads to the same item.
			actionButton = v.findViewById(AppUtils.getID("btAction", context));
			actionButton.setOnClickListener(likeClickListener);
			smileButton = (ImageButton) v.findViewById(AppUtils.getID("imgSmile", context));
			smileButton.setOnClickListener(likeClickListener);
			quoteView = (TextView) v.findViewById(AppUtils.getID("quote", context));
			FrameLayout.LayoutParams params;

			// These casts assume the star and picTop sit in FrameLayouts, gpsIcon in a
			// RelativeLayout and the two rows in LinearLayouts.
			params = (FrameLayout.LayoutParams) (((ImageView) v.findViewById(AppUtils.getID("star", context))).getLayoutParams());
			// At appScale 0.5 the star becomes 90 by 85 px, the avatar 36 by 30 px and the pin 16
			// by 25 px.
			params.width = (int) (AppSettings.appScale * 180);
			params.height = (int) (AppSettings.appScale * 171);
			
			FrameLayout.LayoutParams paramsAvatar = (FrameLayout.LayoutParams) picTop.getLayoutParams();	
			paramsAvatar.width = (int) (AppSettings.appScale * 72);
			paramsAvatar.height = (int) (AppSettings.appScale * 60);
			paramsAvatar.bottomMargin = (int) (AppSettings.appScale * 8);
			
			RelativeLayout.LayoutParams paramsPin = (RelativeLayout.LayoutParams)gpsIcon.getLayoutParams();
			paramsPin.width = (int) (AppSettings.appScale * 32);
			paramsPin.height = (int) (AppSettings.appScale * 50);
			// Both text rows are indented by the same start margin, 100 * appScale (50 px at
			// appScale 0.5); a start margin flips side in right-to-left layouts.
			LinearLayout.LayoutParams paramsRow = (LinearLayout.LayoutParams)rowInfo.getLayoutParams();
			paramsRow.setMarginStart((int) (AppSettings.appScale * 100));
			paramsRow = (LinearLayout.LayoutParams)rowPromo.getLayoutParams();
			
			paramsRow.setMarginStart((int) (AppSettings.appScale * 100));
			
			// The smile button is kept square at 80 * appScale on each side.
			FrameLayout.LayoutParams paramsButton = (FrameLayout.LayoutParams)smileButton.getLayoutParams();
			paramsButton.width = (int) (AppSettings.appScale * 80);
			paramsButton.height = (int) (AppSettings.appScale * 80);
			
			
			nameView.setTypeface(AppSettings.fontSemiBold);
			nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*AppSettings.appScale); 
			quoteView.setTypeface(AppSettings.fontRegular);
			quoteView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30*AppSettings.appScale); 
			promoLabel.setTypeface(AppSettings.fontSemiBold);
			promoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*AppSettings.appScale); 
			promoName.setTypeface(AppSettings.fontRegular);
			promoName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30*AppSettings.appScale); 
			gpsText.setTypeface(AppSettings.fontRegular);
			// The distance text uses 35 * appScale px, between the 30 px quote and promotion name
			// and the 40 px titles.
			gpsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35*AppSettings.appScale); 
		}

	}
}
