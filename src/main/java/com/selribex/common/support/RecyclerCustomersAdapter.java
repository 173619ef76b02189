/*
 * Lists Customer rows from a list owned by the caller, with a loading row appended while
 * loadingMore is set. Index customers.size() is the loading cell when the flag is on, and every
 * other index is a customer cell. Binding writes the names and the picture, and tags the picture
 * button and the action button with the row position. The redeem and user listeners are attached
 * when each cell is created, so they must be set before the list first shows.
 */
package com.selribex.common.support;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.model.Customer;

import java.util.ArrayList;

public class RecyclerCustomersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	private Context context;
	private ArrayList<Customer> customers;
	private View.OnClickListener redeemClickListener, userClickListener;
	private boolean loadingMore = false;
	
	public RecyclerCustomersAdapter(Context context, ArrayList<Customer> customers) {
		this.context = context;
		this.customers = customers;
	}
	
	@Override
	public int getItemCount() {

		// For example, 5 customers with loadingMore set gives a count of 6, and position 5 is the
		// loading row.
		int s = this.customers.size();
		if(loadingMore)
			s++;

		return s;
	}

	@Override
	public int getItemViewType(int p) {

		// Type 0 occurs only at the index one past the last customer, and only while loadingMore
		// is true.
		if(loadingMore && p == this.customers.size())
			return 0;

		return 1;
	}

	public boolean isLoadingMore() {
		return loadingMore;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {

		// The loading row has no Customer, so this returns before get(p) would go out of range.
		if (getItemViewType(p) == 0) {
			((SupportHelpers.LoadingViewHolder) h).startAnim();
			return;
		}

		Customer user   = this.customers.get(p);
		ViewHolder holder=(ViewHolder)h;
		
		holder.fullName.setText(user.fullName);
		holder.userName.setText(user.userName);

		// This cancels the previous row's pending image request, so a null pic leaves the picture
		// empty instead of stale.
		Glide.with(this.context).clear(holder.picTop);
		
		// The tags give the listeners the list index. They are rewritten on each bind because
		// holders are recycled.
		holder.picTopBt.setTag(p);
		holder.btAction.setTag(p);
		
		if (user.pic!=null)
			Glide.with(context).load(user.pic).into(holder.picTop);

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {

		LayoutInflater inflater = LayoutInflater.from(context);

		if(viewType==0){

			View v = inflater.inflate(AppUtils.getIDLayout("loading_cell", context), vg, false);
			return new SupportHelpers.LoadingViewHolder(v, context);

		}

		View v = inflater.inflate(AppUtils.getIDLayout("customer_cell", context), vg, false);
        return new ViewHolder(v);
		
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder {
		
		public View picTopBt;
		public View all;
		public TextView userName;
		public TextView fullName;
        public TextView txtRedeem;
        public View btAction;
		public PorterShapeImageView picTop;
		
		/**
		 * The listener fields are read here, so a later setRedeemClick or setUserClick call only
		 * affects cells created afterwards.
		 */
		ViewHolder(View v) {
			super(v);

			picTop = v.findViewById(AppUtils.getID("picTop", context));
			
			picTopBt = v.findViewById(AppUtils.getID("picTopBt", context));
			picTopBt.setOnClickListener(userClickListener);
			
			userName = v.findViewById(AppUtils.getID("userName", context));
			fullName = v.findViewById(AppUtils.getID("fullName", context));
            txtRedeem = v.findViewById(AppUtils.getID("txtRedeem", context));

            btAction = v.findViewById(AppUtils.getID("btAction", context));
            btAction.setOnClickListener(redeemClickListener);
			
			// At an appScale of 1.5, this gives 252 by 216 pixels.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) picTop.getLayoutParams();
			params.width = (int) (168.0f * AppSettings.appScale);
			params.height = (int) (144.0f * AppSettings.appScale);

			// picTopBt receives the same params object, so the button overlay gets exactly the
			// picture's size.
			picTopBt.setLayoutParams(params);
			
			fullName.setTypeface(AppSettings.fontRegular);
			fullName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30.0f * AppSettings.appScale);
			
			userName.setTypeface(AppSettings.fontSemiBold);
			userName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40.0f * AppSettings.appScale);
			
			// The pixel sizes are multiplied by appScale, so text grows with the same factor as
			// the picture.
			txtRedeem.setTypeface(AppSettings.fontSemiBold);
			txtRedeem.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25.0f * AppSettings.appScale);
			
		}
		
	}
	
	public void setLoadingMore(boolean load) {
		this.loadingMore = load;
	}
	public void setRedeemClick(View.OnClickListener listener) {
		this.redeemClickListener = listener;
	}
	public void setUserClick(View.OnClickListener listener) {
		this.userClickListener = listener;
	}
	
}
