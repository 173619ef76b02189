/*
 * Shows a paged list of top consumers, each with an avatar, names, a follow label and up to five
 * brand thumbnails, plus an optional loading row after the last item. getItemCount,
 * getItemViewType and onCreateViewHolder agree that position items.size() is a loading cell (type
 * 0) while loadingMore is true, and that every other slot is a Consumer row (type 1).
 * onBindViewHolder resets the reused views and then fills them from the Consumer. Click listeners
 * are attached in the ViewHolder constructor, so setUserClick and setFollowClick must come before
 * rows are created.
 */
package com.selribex.common.support;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

public class RecyclerTopConsumersAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private ArrayList<Object> items;
	/**
	 * The whole row and the avatar button share userClickListener; the action button gets
	 * followClickListener.
	 */
	private View.OnClickListener userClickListener;
	private View.OnClickListener followClickListener;
	public  static final int  TOP_ACTION_FOLLOW = 1;
	public  static final int  TOP_ACTION_SMILE = 2;
	private boolean loadingMore = false;

	public RecyclerTopConsumersAdapter(Context _context, ArrayList<Object> _items) {
		context = _context;
		items = _items;
	}

	@Override
	public int getItemCount() {
		int itemsCount = items.size();
		// With 5 items and loadingMore true the count is 6, and position 5 is the loading cell.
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
		// A loading row only starts its animation and never reaches the Consumer cast.
		if (getItemViewType(position) == 0) {
			((SupportHelpers.LoadingViewHolder) holder).startAnim();
			return;
		}
		Consumer item = (Consumer) items.get(position);
		ViewHolder vh = (ViewHolder) holder;
		vh.fullName.setText(item.fullName);
		vh.userName.setText(item.userName);

		Glide.with(context).clear(vh.picTop);
		// The avatar button and the action button are tagged with the position, so their listeners
		// can tell which consumer was clicked.
		vh.picTopBt.setTag(Integer.valueOf(position));
		vh.btAction.setTag(Integer.valueOf(position));
		
	
		Glide.with(context).clear(vh.picTop);
		if (item.pic != null) {
			Glide.with(context).load(item.pic).into(vh.picTop);
		}
		
		
		
		// btFollow is always shown; isConnected only switches the label between STR_FOLLOWING and
		// STR_FOLLOW and shows the check icon only when following.
		vh.btFollow.setVisibility(View.VISIBLE);
		if(item.isConnected){
			vh.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING",
					context)));
			vh.imgRight.setVisibility(View.VISIBLE);
		} else {
			vh.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOW",
					context)));
			vh.imgRight.setVisibility(View.GONE);
		}
		
		
		
			// All five brand slots are hidden first, then one is shown for each top brand in
			// order, so a consumer with 2 brands shows slots 0 and 1 and none left over from a
			// recycled row.
			for (int j = 0; j < 5; j++) {		
				vh.brands.get(j).setVisibility(View.GONE);;
			}
			// brands holds exactly five views, so topBrands must have at most five entries or
			// brands.get(j) throws.
			for (int j = 0; j < item.topBrands.size(); j++) {		
				PorterShapeImageView avatar = vh.brands.get(j);
				Glide.with(context).clear(avatar);
				Glide.with(context).load(item.topBrands.get(j).pic).into(avatar);
				avatar.setVisibility(View.VISIBLE);;
			}
		
	}
	
	public void setTopAction(int topActionType){
	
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
			View v = inflater.inflate(AppUtils.getIDLayout("top_consumer_cell", context), parent,
					false);
			vh = new ViewHolder(v);
		}
		return vh;
	}

	public void setFollowClick(View.OnClickListener onClickListener) {
		followClickListener = onClickListener;
	}

	public void setLoadingMore(boolean more) {
		loadingMore = more;
	}

	public void setUserClick(View.OnClickListener onClickListener) {
		userClickListener = onClickListener;
	}
	

	public class ViewHolder extends RecyclerView.ViewHolder {
		public View btFollow;
		public View all;
		public View btAction;
		public PorterShapeImageView picTop;
		public View picTopBt;
		
	

		public TextView fullName, userName;
		public ImageView imgRight;
	

		
		public TextView txtFollow;
		public ArrayList<PorterShapeImageView> brands = new ArrayList<PorterShapeImageView>();

		ViewHolder(View v) {
			super(v);

			all = (View) v.findViewById(AppUtils.getID("all", context));
			all.setOnClickListener(userClickListener);
			picTop = (PorterShapeImageView) v.findViewById(AppUtils.getID("picTop", context));
			picTopBt = (View) v.findViewById(AppUtils.getID("picTopBt", context));
			picTopBt.setOnClickListener(userClickListener);

			userName = (TextView) v.findViewById(AppUtils.getID("userName", context));
			fullName = (TextView) v.findViewById(AppUtils.getID("fullName", context));
			imgRight = (ImageView) v.findViewById(AppUtils.getID("imgRight", context));
			txtFollow = (TextView) v.findViewById(AppUtils.getID("txtFollow", context));
			// imgRight ends up bound to the iconFollow view, and that is the view bind shows or
			// hides.
			imgRight = (ImageView) v.findViewById(AppUtils.getID("iconFollow", context));
			btFollow = (View) v.findViewById(AppUtils.getID("btFollow", context));
			btAction = v.findViewById(AppUtils.getID("btAction", context));
			btAction.setOnClickListener(followClickListener);

			// picTopBt receives the same LayoutParams object, so it covers the avatar at 168 by
			// 144 times appScale.
			FrameLayout.LayoutParams paramsAvatar = (FrameLayout.LayoutParams) picTop
					.getLayoutParams();	
			paramsAvatar.width = (int) (AppSettings.appScale * 168);
			paramsAvatar.height = (int) (AppSettings.appScale * 144);
			picTopBt.setLayoutParams(paramsAvatar);			
			
			
			fullName.setTypeface(AppSettings.fontRegular);
			fullName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30*AppSettings.appScale); 
			userName.setTypeface(AppSettings.fontSemiBold);
			userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*AppSettings.appScale); 
			txtFollow.setTypeface(AppSettings.fontSemiBold);
			txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25*AppSettings.appScale); 


			
		
			// brand thumbnails are half the avatar size
			for (int j = 1; j < 6; j++) {		
				PorterShapeImageView avatar;			
				avatar = (PorterShapeImageView) v.findViewById(AppUtils.getID("brand"+j, context));
				int w =(int) (0.5*paramsAvatar.width);
				int h= (int) (0.5*paramsAvatar.height);
				brands.add(avatar);	
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) avatar
						.getLayoutParams();
				params.width = w;
				params.height = h;
			}
		}
	}
}
