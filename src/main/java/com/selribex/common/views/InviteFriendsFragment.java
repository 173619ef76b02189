/*
 * Shows the device's email contacts in a searchable list and sends email invites either to every
 * listed row or only to the rows the user picked. A CursorLoader with id 0 on the activity's
 * LoaderManager queries email data rows, filtered by the search box text, and onLoadFinished turns
 * the cursor into the contacts list that RecycleAdapter renders. Tapping a row's action button
 * toggles that contact in selectedContacts, which also enables or dims the invite-selected button.
 * Both invite paths build a list of email and name pairs for WSManager.doSendEmailInvites, whose
 * reply comes back through ServerEvent and is shown as an alert. The firstTime flag, set by
 * newInstance, switches between a signup-step layout with a next button and a plain one.
 */
package com.selribex.common.views;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.MyRecyclerView;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Contact;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.MyDividerItemDecoration;
import com.selribex.common.support.SupportHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InviteFriendsFragment extends Fragment implements WSManager.WSServerListener, FragmentInterface,LoaderManager.LoaderCallbacks<Cursor>, MyAlert.MyAlertListener{
    private MainInterface mainListener;
	
	/**
	 * Column order matters: onLoadFinished reads by index, so 0 is the display name, 1 the
	 * address, 3 the data row id and 4 the photo id. Reordering these entries without updating
	 * those indices puts the wrong values into each Contact.
	 */
	@SuppressLint("InlinedApi")
	private static final String[] contactProjection = new String[] {
	        ContactsContract.Contacts.DISPLAY_NAME ,

	        ContactsContract.CommonDataKinds.Email.ADDRESS ,
	        ContactsContract.CommonDataKinds.Email.DATA ,
	        ContactsContract.Data._ID ,
	        ContactsContract.Data.PHOTO_ID ,
	};
	
    private TextView totalText;
    private EditText searchBox;
    private MyRecyclerView recyclerView;
    private RecycleAdapter adapter;
    private Button inviteAllButton, inviteSelectedButton;
    
    /**
     * Created in onCreateView. ServerEvent uses it to post the invite-all re-enable, and
     * onCreateView uses it for the delayed list resize.
     */
    private Handler handler;
    private ArrayList<Contact> contacts = new ArrayList<Contact>();
	/**
	 * When true, the layout gets the doubled top bar, the title box and the next button, and
	 * onKeyboardShow subtracts two bar heights instead of one.
	 */
	private boolean firstTime = false;
	
	/**
	 * Maps each picked contact to itself, so it works as a set. It lives across reloads, so a
	 * picked contact stays in it even when the current search hides that row, and invite-selected
	 * still sends it.
	 */
	private HashMap<Contact, Contact> selectedContacts = new HashMap<Contact, Contact>();
	private String searchQuery = "";
	/**
	 * Shared by both action views in every row. The row index comes from the view tag that
	 * onBindViewHolder sets, so it indexes the current contacts list. Each tap flips the contact's
	 * selected flag and its presence in the map together, so the two stay in step.
	 */
	private  View.OnClickListener selectClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag();
			Contact contact = contacts.get(pos);
			if(contact.selected){
				selectedContacts.remove(contact);
				contact.selected = false;
			}else{
				selectedContacts.put(contact, contact);
				contact.selected = true;
			}
			updateInviteButtons();
			adapter.notifyDataSetChanged();
		}
	};
	
    /**
     * The listener and the flag are stored only in fields, not in a Bundle. An instance built any
     * other way starts with a null listener and firstTime false.
     */
    public static InviteFriendsFragment newInstance(MainInterface mainListener, boolean firstTimeArg) {
        InviteFriendsFragment pane = new InviteFriendsFragment();
        pane.mainListener = mainListener;
        pane.firstTime = firstTimeArg;
        return pane;
    }

	@Override
	public void MyAlertOnButtonClick(int id, int result) {
		// Id 48 is the yes/no alert opened by invite-all. It sends every row in contacts, which
		// holds only the rows that matched the current search, not the whole address book.
		if(id == 48 && result == MyAlert.BUTTON_YES){
			if(mainListener!=null){
				// Both buttons are disabled while the request is in flight so the same invites are
				// not sent twice. ServerEvent later re-enables only invite-all.
				inviteAllButton.setEnabled(false);
				inviteSelectedButton.setEnabled(false);
				ArrayList<BasicData> inviteList = new ArrayList<BasicData>();
				for(int i = 0; i < contacts.size(); i++){
					Contact contact = contacts.get(i);
					inviteList.add(new BasicData(contact.email, contact.name));
				}
				mainListener.showLoading();
				AppUtils.hideKeyboard(getActivity(), searchBox.getWindowToken());
				WSManager.doSendEmailInvites(InviteFriendsFragment.this, inviteList);				
			}
		}else if(id == 32){
			if(mainListener!=null)
				mainListener.onFragmentBack();
		}
		
	}

	@Override
	public void ServerEvent(WSTask.QueueEntry entry) {
		// A reply can arrive after the fragment has been removed. Without this check, getResources
		// and getFragmentManager would be called on a detached fragment.
		if (!isAdded()) {
			return ;
		}	
		if(entry.getResponseCode() != 200){
    		// A 408 code gets the no-internet message. Every other non-200 code gets the generic
    		// network error.
    		if(entry.getResponseCode() == 408){
    			MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
			}else{
				MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
			}
		}else{		
			if(entry.getMethod() == WSManager.WS_SEND_EMAIL_INVITES){
				// A 200 reply is expected to be JSON with an err.code number. Zero means success,
				// and any other code is passed to SupportHelpers for its own message.
				JsonElement elem =  new JsonParser().parse(entry.getResponse());
				JsonObject obj =  elem.getAsJsonObject();
				JsonObject err =  obj.getAsJsonObject("err");
				JsonPrimitive code = err.getAsJsonPrimitive("code");
				int errCode = code.getAsInt();
				if(errCode == 0){
					MyAlertsService.showAlertOk(getFragmentManager(), this, 32, getResources().getString(AppUtils.getIDString("STR_INVITE_SUCCESS", getActivity())), AppUtils.getIDColor("BLACK", getActivity()));
				}else{
					SupportHelpers.showErrorMessage(errCode, getActivity(), getFragmentManager());
				}
			}
		}
		// Runs whatever the outcome was. Invite-selected is not re-enabled here; its state is set
		// again only when updateInviteButtons runs.
		if(mainListener!=null){
			mainListener.hideLoading();
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					inviteAllButton.setEnabled(true);					
				}
			});
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// data1 is the column behind both Email.ADDRESS and Email.DATA, so this drops email rows
		// whose address is an empty string.
		String filter = "data1 NOT LIKE ''";
		String[] filterArgs = null;
		if(searchQuery!=null && !searchQuery.equals("")){
			filter += " AND display_name LIKE ?";
			// The text is passed as a bound argument, not spliced into the SQL. A double percent
			// sign matches like a single one, so typing "an" gives "%%an%%", which matches any
			// display name that contains "an".
			filterArgs = new String[] { "%%"+searchQuery+"%%" };
		}
		
		return new CursorLoader(
	            getActivity(),   // Parent activity context
	            ContactsContract.CommonDataKinds.Email.CONTENT_URI,        // Table to query
	            contactProjection ,     // Projection to return
	            filter ,            // Selection clause
	            filterArgs ,            // Selection arguments
	            "CASE WHEN " + ContactsContract.Contacts.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + 
                ContactsContract.Contacts.DISPLAY_NAME + ", " + 
                ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE"    // Sort order
	    );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Layouts, ids, strings, colours and drawables are looked up by name through AppUtils and
		// not through R constants.
		final View view = inflater.inflate(AppUtils.getIDLayout("fragment_invite_friends", getActivity()), container, false);
		handler = new Handler();
				
		View topBar = (View)view.findViewById(AppUtils.getID("topBar", getActivity()));
		View boxTitle = (View)view.findViewById(AppUtils.getID("boxTitle", getActivity()));
				
		// In first-time mode the top bar is given two bar heights plus the status bar height so
		// the title box fits inside it. Otherwise the title is hidden and the bar gets a single
		// bar height.
		if(firstTime){
			AppUtils.setLayoutParams(topBar.getLayoutParams(), LayoutParams.MATCH_PARENT, AppSettings.topBarHeight*2+AppSettings.statusBarHeight, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);			
		}else{
			boxTitle.setVisibility(View.GONE);
			AppUtils.setLayoutParams(topBar.getLayoutParams(), LayoutParams.MATCH_PARENT, AppSettings.topBarHeight, AppSettings.statusBarHeight, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);				
		}
		
		TextView labelStep = (TextView) view.findViewById(AppUtils.getID("labelTopStep1", getActivity()));
		// The step label text depends on whether a merchant is set in AppSettings.
		if(AppSettings.currentMerchant!=null){
			labelStep.setText(getResources().getString(AppUtils.getIDString("STR_SIGNUP_MERCHANT_STEP4", getActivity())));
		}else{
			labelStep.setText(getResources().getString(AppUtils.getIDString("STR_SIGNUP_STEP4", getActivity())));
		}
		
		AppUtils.setTextProperties(labelStep, AppSettings.fontRegular, 45f*AppSettings.appScale);
		
		ImageView btBack = (ImageView) view.findViewById(AppUtils.getID("btBack", getActivity()));
		btBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mainListener!=null)
					mainListener.onFragmentBack();
			}
		}); 
		AppUtils.setLayoutParams(btBack.getLayoutParams(), 60f*AppSettings.appScale, 60f*AppSettings.appScale, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 60f*AppSettings.appScale);
		AppUtils.setLayoutParams(boxTitle.getLayoutParams(), LayoutParams.MATCH_PARENT,AppSettings.topBarHeight, AppSettings.statusBarHeight, LayoutParams.MATCH_PARENT, 60f*AppSettings.appScale, 60f*AppSettings.appScale);

		totalText = (TextView) view.findViewById(AppUtils.getID("txtTotal", getActivity()));
		totalText.setTypeface(AppSettings.fontSemiBold);
		totalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45*AppSettings.appScale);
		
		searchBox = (EditText) view.findViewById(AppUtils.getID("searchBox", getActivity()));
		searchBox.setTypeface(AppSettings.fontSemiBold);
		searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*AppSettings.appScale);
		// Every edit stores the text and restarts loader 0. onCreateLoader then reads searchQuery
		// to build the new filter, so the list follows each keystroke.
		searchBox.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				searchQuery = searchBox.getText().toString();
				getActivity().getSupportLoaderManager().restartLoader(0, null, InviteFriendsFragment.this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
		});
		// The width leaves room for side margins and the search icons. For example, with
		// screenWidth 1080, density 3 and topBarHeight 150: 1080 - 120 - 240 = 720.
		AppUtils.setLayoutParams(searchBox.getLayoutParams(), AppSettings.screenWidth-AppSettings.density*40f-AppSettings.topBarHeight*1.6f, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		

		View magnifier = view.findViewById(AppUtils.getID("btMagnifier", getActivity()));
		AppUtils.setLayoutParams(magnifier.getLayoutParams(), AppSettings.topBarHeight*0.6f, AppSettings.topBarHeight*0.6f, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);	
		
		View btDelete = view.findViewById(AppUtils.getID("btDelete", getActivity()));
		AppUtils.setLayoutParams(btDelete.getLayoutParams(), AppSettings.topBarHeight*0.6f, AppSettings.topBarHeight*0.6f, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);			
		btDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Setting empty text fires afterTextChanged, which reloads the list with no name
				// filter.
				searchBox.setText("");
			}
		});
		
		View lbSearch = (View)view.findViewById(AppUtils.getID("barSearch", getActivity()));
		AppUtils.setLayoutParams(lbSearch.getLayoutParams(), (int)(AppSettings.screenWidth-AppSettings.density*40f), AppSettings.topBarHeight*0.9f, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Removes the default tinted underline from the search box so only the custom search bar
		// shows.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			searchBox.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT)); 
		}else{
			searchBox.getBackground().setColorFilter(getResources().getColor(android.R.color.transparent), PorterDuff.Mode.SRC_IN);
			searchBox.getBackground().clearColorFilter();
		}		
		
		View topInviteBox = (View) view.findViewById(AppUtils.getID("boxTotal", getActivity()));
		AppUtils.setLayoutParams(topInviteBox.getLayoutParams(), LayoutParams.MATCH_PARENT, AppSettings.topBarHeight, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);					
		
		inviteAllButton = (Button) view.findViewById(AppUtils.getID("btInviteAll", getActivity()));
		inviteAllButton.setTypeface(AppSettings.fontSemiBold);
		inviteAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45*AppSettings.appScale);
		AppUtils.setLayoutParams(inviteAllButton.getLayoutParams(), AppSettings.screenWidth*0.3f, AppSettings.topBarHeight*0.8f, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		inviteAllButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String title = getResources().getString(AppUtils.getIDString("STR_ARE_YOU_SURE", getActivity()));
				// Invite-all only opens a confirmation alert with id 48. The actual send happens
				// in MyAlertOnButtonClick when the user answers yes.
				MyAlertsService.showAlertYesNo(getFragmentManager(), InviteFriendsFragment.this, 48, title, AppUtils.getIDColor("RED", getActivity()));					
			}
		});
		
		inviteSelectedButton = (Button) view.findViewById(AppUtils.getID("btInviteSelected", getActivity()));
		inviteSelectedButton.setTypeface(AppSettings.fontSemiBold);
		inviteSelectedButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45*AppSettings.appScale);
		AppUtils.setLayoutParams(inviteSelectedButton.getLayoutParams(), AppSettings.screenWidth*0.3f, AppSettings.topBarHeight*0.8f, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		inviteSelectedButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					if(mainListener==null)
						return;
					inviteAllButton.setEnabled(false);
					inviteSelectedButton.setEnabled(false);
					ArrayList<BasicData> inviteList = new ArrayList<BasicData>();
					// Iterates the map values, so every picked contact is sent, including ones
					// hidden by the current search.
					for(Iterator iter = selectedContacts.values().iterator(); iter.hasNext();){
						Contact contact = (Contact)iter.next();
						inviteList.add(new BasicData(contact.email, contact.name));
					}
					mainListener.showLoading();
					AppUtils.hideKeyboard(getActivity(), searchBox.getWindowToken());
					WSManager.doSendEmailInvites(InviteFriendsFragment.this, inviteList);				
				
			}
		});
		
		recyclerView = (MyRecyclerView) view.findViewById(AppUtils.getID("recyclerView", getActivity()));
		adapter = new RecycleAdapter();
		MyDividerItemDecoration dividerItemDecoration = new MyDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), AppUtils.getIDDrawable("list_divider_thin", getActivity()),null));
        recyclerView.addItemDecoration(dividerItemDecoration);   
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false));
		
		// The list height is the content height minus the status bar and two bar heights. For
		// example, 1800 - 60 - 300 = 1440 when the status bar is 60 and the bar is 150.
		AppUtils.setLayoutParams(recyclerView.getLayoutParams(), LayoutParams.MATCH_PARENT, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight*2, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );


		
		View btNext = view.findViewById(AppUtils.getID("btNext", getActivity()));
				
		if(firstTime){
			TextView labelNext = (TextView) view.findViewById(AppUtils.getID("labelNext", getActivity()));
			AppUtils.setTextProperties(labelNext, AppSettings.fontSemiBold, 27f*AppSettings.appScale);
			ImageView imgTriangle = (ImageView) view.findViewById(AppUtils.getID("imgTriangle", getActivity()));
			AppUtils.setLayoutParams(imgTriangle.getLayoutParams(), 200f*AppSettings.appScale, 174f*AppSettings.appScale, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);				
			btNext.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mainListener!=null)
						mainListener.onGoNextFirstTime();
				}
			});
		}else{
			btNext.setVisibility(View.GONE);
		}
		
		// The shared empty listener makes the root view consume taps.
		view.setOnClickListener(AppSettings.emptyClick);
		
		// Asks the activity for the contacts permission with request code 0. loadContacts makes
		// its own request with code 9999, and only that one reloads the list from
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, 0);
		}
		
		// The map starts empty, so invite-selected starts dimmed and disabled.
		updateInviteButtons();
		
		// Applies the same list height again once, 400 ms after the view is built.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				AppUtils.setLayoutParams(recyclerView.getLayoutParams(), LayoutParams.MATCH_PARENT, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight*2, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );				
			}
		}, 400);
		
		return view;
	}
	
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared here because the listener belongs to the host. Every use in this class checks it
		// for null.
		mainListener=null;
	}

	/**
	 * Restores the full list height computed in onCreateView.
	 */
	@Override
	public void onKeyboardHide() {
		AppUtils.setLayoutParams(recyclerView.getLayoutParams(), LayoutParams.MATCH_PARENT, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight*2, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		recyclerView.requestLayout();
		
	}

	@Override
	public void onKeyboardShow(int keyboardHeight) {
		// The keyboard height is also subtracted. For example, with content 1800, keyboard 700,
		// status bar 60 and bar 150, first-time mode gives 1800 - 700 - 60 - 300 = 740, and the
		// plain mode gives 890.
		if(firstTime){
			AppUtils.setLayoutParams(recyclerView.getLayoutParams(), LayoutParams.MATCH_PARENT, AppSettings.contentHeight - keyboardHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight*2, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );	
		}else{
			AppUtils.setLayoutParams(recyclerView.getLayoutParams(), LayoutParams.MATCH_PARENT, AppSettings.contentHeight - keyboardHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );								
		}
		recyclerView.requestLayout();		
	}

	/**
	 * These FragmentInterface callbacks do nothing on this screen.
	 */
	@Override
	public void onUpdateUserImage(String userId, boolean isConsumer, boolean isProfilePic, String url) {
		
	}	
	
	@Override
	public void onFollowUpdate(String userId, int follow, int type) {
		
	}

	@Override
	public void onSmileUpdate(String itemId, int smile, int type) {
		
	}

	@Override
	public void onRequestRefresh() {
		
	}

	@Override
	public void onRequestReload() {
		
	}

	/**
	 * Always false: this screen has no scroll-to-top behaviour.
	 */
	@Override
	public boolean doScrollTop() {
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Matches the 9999 code used by loadContacts. A grant creates the loader; a denial leaves
		// the list empty.
		if (requestCode == 9999) {  
            if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) { 
            	getActivity().getSupportLoaderManager().initLoader(0, null, this);
            } 
        }
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the loader already exists, it is restarted so the address book is queried again after
		// the user returns. The initLoader call inside loadContacts then reuses that loader rather
		// than creating a second one.
		Loader<Cursor> loader = getActivity().getSupportLoaderManager().getLoader(0);
		if (loader != null) {
			getActivity().getSupportLoaderManager().restartLoader(0, null, this);
		}
		loadContacts();
	}
	
	/**
	 * Alpha 0.4 dims the button while nothing is picked, and any pick restores full opacity.
	 */
	private void updateInviteButtons(){
		if(selectedContacts.size() > 0){
			inviteSelectedButton.setAlpha(1f);
			inviteSelectedButton.setEnabled(true);
		}else{
			inviteSelectedButton.setAlpha(0.4f);
			inviteSelectedButton.setEnabled(false);
		}
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
		// The count comes from the cursor, so it shows how many rows match the current search, not
		// how many are picked.
		totalText.setText(String.format(getResources().getString(AppUtils.getIDString("STR_CONTACTS", getActivity())), cursor.getCount()));
		// The list is rebuilt on every load. A row already picked reuses the object held in
		// selectedContacts, so its icon and the map stay in step.
		contacts.clear();
		while(cursor.moveToNext()){
			Contact contact = new Contact();
			// The id is the email data row id. A person with two addresses appears as two rows
			// with different ids, and each can be picked on its own.
			int rowId = cursor.getInt(3);
			contact.id = rowId;
			contact.name = cursor.getString(0);
			contact.email = cursor.getString(1);
			contact.photo = cursor.getInt(4);
			// Linear scan of the picked contacts for each row. With n rows and m picks, this costs
			// n times m comparisons per load.
			for(Contact sel : selectedContacts.values()){
				if(sel.id == rowId){
					contact = sel;
					break;
				}
			}
			contacts.add(contact);
		}
		// Invite-all becomes usable only after a load has finished.
		inviteAllButton.setEnabled(true);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {	
	}
	
	/**
	 * Below Android M the permission is granted at install, so the loader starts directly. From M
	 * on, a missing grant is requested first, and onRequestPermissionsResult starts the loader.
	 */
	private void loadContacts(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)!= PackageManager.PERMISSION_GRANTED){
				super.requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 9999);
			}else{
				getActivity().getSupportLoaderManager().initLoader(0, null, this);
			}
		}else{
			getActivity().getSupportLoaderManager().initLoader(0, null, this);
		}
	}
	
	/**
	 * Renders the contacts list in place. Rows read contacts by position, so the adapter must be
	 * notified after every change to that list.
	 */
	private class RecycleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    	
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holderArg, int position) {
        	ViewHolder holder = (ViewHolder)holderArg;
        	
        	Contact contact = contacts.get(position);
        	
        	holder.name.setText(contact.name);        	
        	holder.email.setText(contact.email);	
        	
        	// Both tags hold the position so that selectClickListener can find this row's contact.
        	holder.btAction.setTag(position);
        	holder.imgAction.setTag(position);
        	
        	// The earlier image request is cleared first, so a recycled row does not show the
        	// previous contact's photo or receive a late load.
        	Glide.with(InviteFriendsFragment.this.getActivity()).clear(holder.picTop);
        	Uri photo = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, contact.photo);
        	// A photo id of 0 means the row has no photo, so nothing is loaded and the view stays
        	// cleared.
        	if(contact.photo!=0)
        		Glide.with(InviteFriendsFragment.this.getActivity()).load(photo).into(holder.picTop);
        	
        	
        	
        	// The icon follows the contact's selected flag, which selectClickListener flips.
        	if(contact.selected){
        		holder.imgAction.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("icon_person_added", getActivity())));
			}else{
				holder.imgAction.setImageDrawable(getResources().getDrawable(AppUtils.getIDDrawable("icon_person_add", getActivity())));
			}
		}
                

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {			
			View v = LayoutInflater.from(InviteFriendsFragment.this.getActivity()).inflate(AppUtils.getIDLayout("contact_cell", getActivity()), parent, false);
			ViewHolder pvh = new ViewHolder(v);
			
    		    		
        	return pvh;
        }
        
       /**
        * Finds the row views by name once and sizes them by appScale. The casts require the action
        * icon and the photo to sit inside a FrameLayout in contact_cell.
        */
       public class ViewHolder extends RecyclerView.ViewHolder{
    	   public TextView name;
    	   public TextView email;

    	   public PorterShapeImageView picTop;
    	   public View picTopBt;
    	   public View all;
    	   
    	   public View btAction;
    	   public ImageButton imgAction;
         
            ViewHolder(View itemView) {
                super(itemView);
                
                all = itemView.findViewById(AppUtils.getID("all", getActivity()));
                picTop = (PorterShapeImageView) itemView.findViewById(AppUtils.getID("picTop", getActivity()));
                name = (TextView) itemView.findViewById(AppUtils.getID("name", getActivity()));
                email = (TextView) itemView.findViewById(AppUtils.getID("email", getActivity()));
                btAction = itemView.findViewById(AppUtils.getID("btAction", getActivity()));
                // Both the action area and its icon react to taps in the same way.
                btAction.setOnClickListener(selectClickListener);
                imgAction = (ImageButton) itemView.findViewById(AppUtils.getID("imgAction", getActivity()));  
                imgAction.setOnClickListener(selectClickListener);
                
      		  	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) itemView.findViewById(AppUtils.getID("imgAction", getActivity())).getLayoutParams(); 
    		    // The icon is 80 by 80 and the photo 168 by 144, each multiplied by appScale.
    		    params.width = (int)(80f*AppSettings.appScale);
    		    params.height = (int)(80f*AppSettings.appScale);
        	    
        	    params = (FrameLayout.LayoutParams) picTop.getLayoutParams();
        	    params.width = (int)(168f*AppSettings.appScale);
        	    params.height = (int)(144f*AppSettings.appScale);
        	    
        	    name.setTypeface(AppSettings.fontSemiBold);
        	    name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40*AppSettings.appScale);
        	    
        	    email.setTypeface(AppSettings.fontRegular);
        	    email.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30*AppSettings.appScale);
          
            }
        }

        @Override
        public int getItemCount() {            
            // The count always comes from the list that was last built, so it changes only when
            // onLoadFinished rebuilds the list.
            return contacts.size();
        }        
    }

}
