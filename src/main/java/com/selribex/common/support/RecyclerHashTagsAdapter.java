/*
 * Lists hashtags with their follow state and hit count, plus an optional loading cell at the end
 * while loadingMore is set. Binding builds a spannable name with every '$' coloured and formats a
 * plural hit count from the item's xtra value. cellAction and tagAction carry the row position as
 * their tags and get their listeners when the holder is created. setFollowClick and setCellClick
 * must therefore be called before any cell is made.
 */
package com.selribex.common.support;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.model.BasicData;

import java.util.ArrayList;

public class RecyclerHashTagsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	private Context context;
	private ArrayList<BasicData> hashTags;

	private View.OnClickListener followClickListener, cellClickListener;
	private boolean loadingMore=false;
	
	public RecyclerHashTagsAdapter(Context context, ArrayList<BasicData> hashTags) {
		this.context = context;
		this.hashTags = hashTags;
	}

	@Override
	public int getItemCount() {

		// For example, 8 tags with loadingMore set gives 9 rows, and the extra row is the loading
		// cell.
		int s = this.hashTags.size();
		if(loadingMore)
			s++;

		return s;
	}

	@Override
	public int getItemViewType(int p) {

		// Only the position equal to hashTags.size() becomes type 0, and only while loadingMore is
		// on.
		if(loadingMore && p == this.hashTags.size())
			return 0;

		return 1;
	}

	public boolean isLoadingMore() {
		return loadingMore;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {

		// The loading row has no BasicData, so this returns before the lookup runs past the list.
		if (getItemViewType(p) == 0) {
			((SupportHelpers.LoadingViewHolder) h).startAnim();
			return;
		}

		BasicData data = this.hashTags.get(p);
		
		ViewHolderSee holder=(ViewHolderSee)h;
		
		// Both action views carry the list index on every bind, since holders move between rows.
		holder.cellAction.setTag(p);
		holder.tagAction.setTag(p);
		
		// A follow value of 1 shows the following label with iconFollow. Any other value shows the
		// follow label and sets the icon to GONE.
		if (data.follow==1) {
			
			holder.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOWING",context)));
			holder.iconFollow.setVisibility(View.VISIBLE);
			
		} else {
			
			holder.txtFollow.setText(context.getResources().getString(AppUtils.getIDString("STR_FOLLOW",context)));
			holder.iconFollow.setVisibility(View.GONE);
			
		}
		
		// colour every '$' in the name red
		SpannableStringBuilder ssb = new SpannableStringBuilder(data.name);
		int i = 0;
		// Each pass looks for the next '$' at or after i, so a name with no '$' gets no span.
		// The loop stops once no '$' remains after i.
		while ((i = data.name.indexOf("$", i)) != -1) {
			// Each '$' gets a new span object, because attaching one span instance again on the
			// same text would only move it.
			ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.context, AppUtils.getIDColor("RED", context))), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			// This steps past the '$' just coloured so indexOf does not find it again. For "a$b$",
			// spans cover index 1 and index 3.
			i += 1;
		}
		
		holder.name.setText(ssb, TextView.BufferType.SPANNABLE);
		// The quantity cast to int picks the plural form, while the xtra value itself is passed as
		// the format argument.
		holder.hits.setText(String.format(context.getResources().getQuantityString(
				AppUtils.getIDPlural("STR_HITS",context), (int) data.xtra),data.xtra));

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {

		LayoutInflater inflater = LayoutInflater.from(context);

		if(viewType==0){

			View v = inflater.inflate(AppUtils.getIDLayout("loading_cell", context), vg, false);
			return new SupportHelpers.LoadingViewHolder(v, context);

		}

		View v = inflater.inflate(AppUtils.getIDLayout("hashtag_cell_see",context), vg, false);
        return new ViewHolderSee(v);
		
	}
	
	public class ViewHolderSee extends RecyclerView.ViewHolder {
		
		public String id;
		public TextView name, hits, txtFollow;
		public View cellAction, tagAction, iconFollow;
		
		/**
		 * The listener fields are captured here, so a listener set after this holder exists never
		 * reaches its views.
		 */
		ViewHolderSee(View v) {
			super(v);
			
			name=v.findViewById(AppUtils.getID("name", context));
			hits=v.findViewById(AppUtils.getID("hits", context));
			txtFollow=v.findViewById(AppUtils.getID("txtFollow", context));
			cellAction=v.findViewById(AppUtils.getID("cellAction", context));
			iconFollow=v.findViewById(AppUtils.getID("iconFollow", context));
			tagAction=v.findViewById(AppUtils.getID("tagAction", context));
			
			name.setTypeface(AppSettings.fontRegular);
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40.0f * AppSettings.appScale);
			
            hits.setTypeface(AppSettings.fontRegular);
            hits.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30.0f * AppSettings.appScale);
            
            txtFollow.setTypeface(AppSettings.fontSemiBold);
            txtFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, 25.0f * AppSettings.appScale);
            
            // Sets the minimum height on the root view, for example 150 px at an appScale of 1.0
            // and 225 at 1.5.
            v.findViewById(AppUtils.getID("all", context)).setMinimumHeight((int)(150.0f * AppSettings.appScale));
            
            // cellAction triggers the listener given to setFollowClick, and tagAction triggers the
            // one given to setCellClick.
            cellAction.setOnClickListener(followClickListener);
            tagAction.setOnClickListener(cellClickListener);
            
		}
		
	}

	public void setCellClick(View.OnClickListener listener) {
		this.cellClickListener=listener;
	}
	public void setFollowClick(View.OnClickListener listener) {
		this.followClickListener=listener;
	}
	public void setLoadingMore(boolean load) {
		this.loadingMore=load;
	}
	
}
