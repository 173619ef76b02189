/*
 * Shows a grid of consumer cells from a list owned by the caller, with an optional loading cell at
 * the end while more data is fetched. getItemCount and getItemViewType both read loadingMore, so
 * the spinner row sits at index consumers.size(). onCreateViewHolder inflates the layout for each
 * type, and onBindViewHolder either fills a consumer cell or starts the spinner. The click
 * listeners are read inside the ViewHolder constructor, so the set...Click methods must run before
 * the first cells are created. Each clickable view carries its row position as its tag, and sizes
 * and fonts come from the AppSettings scale values.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.model.Consumer;

import java.util.ArrayList;

public class RecyclerConsumersGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	private Context context;
	/**
	 * The field keeps the caller's list, not a copy, so the caller's edits show on the next bind.
	 * Every element below the loading row must be a Consumer, because onBindViewHolder casts it.
	 */
	private ArrayList<Object> consumers;
	private View.OnClickListener followClickListener, userClickListener, likeClickListener;
	private boolean loadingMore = false;
	
	public RecyclerConsumersGridAdapter(Context context, ArrayList<Object> consumers) {
		this.context = context;
		this.consumers = consumers;
	}
	
	@Override
	public int getItemCount() {

		int s = this.consumers.size();
		// For example, 10 consumers with loadingMore set gives 11 rows, and the last one is the
		// loading cell.
		if(loadingMore)
			s++;

		return s;
	}

	@Override
	public int getItemViewType(int p) {

		// Type 0 marks the loading row, which can only sit just past the data, at position 10 when
		// there are 10 consumers. Every other position is type 1, a consumer cell.
		if(loadingMore && p == this.consumers.size())
			return 0;

		return 1;
	}

	public boolean isLoadingMore() {
		return loadingMore;
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {

		// The loading row has no Consumer behind it, so this returns before the list lookup, which
		// would otherwise read past the end.
		if (getItemViewType(p) == 0) {
			((SupportHelpers.LoadingViewHolder) h).startAnim();
			return;
		}

		Consumer user = (Consumer) this.consumers.get(p);
		
		ViewHolder holder=(ViewHolder)h;
		
		holder.fullName.setText(user.fullName);
		holder.userName.setText(user.userName);

		// The quote is set when non-empty and cleared otherwise, so a recycled cell does not keep
		// the previous consumer's quote text.
		if(user.quote!=null && !user.quote.equals(""))
			holder.quote.setText(user.quote);
		else
			holder.quote.setText("");

		// Clearing first cancels any image request left from the row this recycled cell showed
		// before and empties the picture. As a result, a consumer with a null pic shows no image
		// instead of the old one.
		Glide.with(this.context).clear(holder.picTop);
		
		// Each bind resets the position tags because cells are reused across rows, so a listener
		// handed one of these views can map it back to a list index.
		holder.picTopBt.setTag(p);
		holder.all.setTag(p);
		
		holder.imgSmile.setTag(p);
		holder.btFollow.setTag(p);
		
		if (user.pic!=null)
			Glide.with(context).load(user.pic).into(holder.picTop);

		holder.btFollow.setVisibility(View.VISIBLE);

		// A connected consumer gets the following label with imgRight shown. Any other consumer
		// gets the follow label with imgRight set to GONE, so it takes no space.
		if (user.isConnected) {
			holder.txtFollow.setText(this.context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING",context)));
			holder.imgRight.setVisibility(View.VISIBLE);
		} else {
			holder.txtFollow.setText(this.context.getResources().getString(AppUtils.getIDString("STR_FOLLOW",context)));
			holder.imgRight.setVisibility(View.GONE);
		}

		// Only a myLike of exactly 1 selects the smile button. Any other value clears the
		// selection, which a recycled cell needs.
		if (user.myLike==1)
			holder.imgSmile.setSelected(true);
		else
			holder.imgSmile.setSelected(false);

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {

		LayoutInflater inflater = LayoutInflater.from(context);

		// viewType 0 is the value getItemViewType returns for the loading row.
		if(viewType==0){

			View v = inflater.inflate(AppUtils.getIDLayout("loading_cell", context), vg, false);
			return new SupportHelpers.LoadingViewHolder(v, context);

		}

		View v = inflater.inflate(AppUtils.getIDLayout("consumer_square_cell",context), vg, false);
        return new ViewHolder(v);
		
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder {
		
		public View picTopBt, all, btFollow;
		public TextView userName, fullName, quote, txtFollow;
		public PorterShapeImageView picTop;
		public ImageButton imgSmile;
		public ImageView imgRight;
		
		/**
		 * The listeners are captured here when the cell is created. A listener set later reaches
		 * only the cells inflated after that call.
		 */
		ViewHolder(View v) {
			super(v);
			
			all=v.findViewById(AppUtils.getID("all", context));
			all.setOnClickListener(userClickListener);
			
			picTop = v.findViewById(AppUtils.getID("picTop", context));
			picTopBt = v.findViewById(AppUtils.getID("picTopBt", context));
			picTopBt.setOnClickListener(userClickListener);
			
			userName = v.findViewById(AppUtils.getID("userName", context));
			fullName = v.findViewById(AppUtils.getID("fullName", context));
			quote = v.findViewById(AppUtils.getID("quote", context));
			
			imgRight=v.findViewById(AppUtils.getID("imgRight", context));
			txtFollow=v.findViewById(AppUtils.getID("txtFollow", context));
			
			imgRight=v.findViewById(AppUtils.getID("iconFollow", context));
			btFollow=v.findViewById(AppUtils.getID("btFollow", context));
			btFollow.setOnClickListener(followClickListener);
			
			imgSmile = v.findViewById(AppUtils.getID("imgSmile", context));
			imgSmile.setOnClickListener(likeClickListener);

			// These LayoutParams objects are changed in place before the view is first laid out,
			// scaling fixed pixel sizes by appScale. The casts require the views to sit in
			// LinearLayout or FrameLayout parents in the inflated layout.
			LinearLayout.LayoutParams params5=(LinearLayout.LayoutParams)imgSmile.getLayoutParams();
			params5.width=(int)(80.0f * AppSettings.appScale);
			params5.height=(int)(80.0f * AppSettings.appScale);
			
			// a third of the screen wide, keeping the 168:144 picture ratio
			FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) picTop.getLayoutParams();
			params2.width = (int) (AppSettings.screenWidth / 3);
			// The integer division truncates. With screenWidth 1080 and appScale 1.0, the width is
			// 360 and the height is 360*144/168 = 308, since 308.57 is rounded down.
			params2.height = (int) ((AppSettings.screenWidth / 3) * (144.0f * AppSettings.appScale)) / (int) (168.0f * AppSettings.appScale);
			
			params2 = (FrameLayout.LayoutParams) picTopBt.getLayoutParams();
			params2.width = (int) (AppSettings.screenWidth / 3);
			params2.height = (int) ((AppSettings.screenWidth / 3) * (144.0f * AppSettings.appScale)) / (int) (168.0f * AppSettings.appScale);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) userName.getLayoutParams();
			params.height = (int) (50.0f * AppSettings.appScale);

			params = (LinearLayout.LayoutParams) fullName.getLayoutParams();
			params.height = (int) (40.0f * AppSettings.appScale);
			
			params = (LinearLayout.LayoutParams) quote.getLayoutParams();
			params.height = (int) (80.0f * AppSettings.appScale);
			
			fullName.setTypeface(AppSettings.fontRegular);
			// Text sizes are given in raw pixels (COMPLEX_UNIT_PX) already multiplied by appScale,
			// so the system font scale is not applied.
			fullName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30.0f * AppSettings.appScale);
			
			userName.setTypeface(AppSettings.fontSemiBold);
			userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40.0f * AppSettings.appScale);
			
			quote.setTypeface(AppSettings.fontRegular);
			quote.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30.0f * AppSettings.appScale);
			
			txtFollow.setTypeface(AppSettings.fontSemiBold);
			txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25.0f * AppSettings.appScale);
			
		}
		
	}
	
	public void setFollowClick(View.OnClickListener listener) {
		this.followClickListener = listener;
	}
	public void setLikeClick(View.OnClickListener listener) {
		this.likeClickListener = listener;
	}
	/**
	 * This changes only the flag that getItemCount and getItemViewType read. The RecyclerView sees
	 * the extra row the next time it queries the adapter.
	 */
	public void setLoadingMore(boolean load) {
		this.loadingMore = load;
	}
	public void setUserClick(View.OnClickListener listener) {
		this.userClickListener = listener;
	}
	
}
