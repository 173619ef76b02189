/*
 * Second onboarding screen for a consumer profile, where the user edits a display name and a quote
 * that are prefilled from AppSettings.currentConsumer. Pressing the button checks both fields. If
 * nothing changed, it moves straight on through mainInterface. If something changed, it sends only
 * the changed fields through WSManager.doUpdateConsumer, and ServerEvent handles the reply. On
 * success the shared consumer is updated and the flow advances. The alert callback and the
 * keyboard callbacks resize or route the screen, and every call to the host is guarded against a
 * null mainInterface.
 */
package com.selribex.common.views.consumer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Consumer;
import com.selribex.common.services.MyAlertsService;

public class ConsumerStartupStep3 extends Fragment implements WSManager.WSServerListener,
																FragmentInterface,
																MyAlert.MyAlertListener {
	/**
	 * The host callback. It is set by newInstance or onAttach and cleared in onDetach, so every
	 * use checks it for null first.
	 */
	private MainInterface mainInterface;

	private ScrollView scrollView;
	private EditText nameEdit;
	private EditText quoteEdit;

	/**
	 * Stores the host callback directly on the instance. It is not put in the arguments Bundle, so
	 * a recreated fragment gets it from onAttach instead.
	 */
	public static ConsumerStartupStep3 newInstance(MainInterface mainInterface)
	{
		ConsumerStartupStep3 fragment = new ConsumerStartupStep3();
		fragment.mainInterface = mainInterface;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onUpdateUserImage(String path, boolean inDiscovery, boolean isSetMine, String url)
	{

	}

	@Override
	public void onSmileUpdate(String idPost, int status, int count)
	{

	}

	@Override
	public void onFollowUpdate(String idPost, int status, int count)
	{

	}

	@Override
	public void onRequestReload()
	{

	}

	@Override
	public void onRequestRefresh()
	{

	}

	@Override
	public boolean doScrollTop()
	{
		return false;
	}

	@Override
	public void MyAlertOnButtonClick(int id, int button)
	{
		// Id 1000 is the alert that the button shows for a missing field. Pressing OK on it still
		// advances the flow, even though no update was sent.
		if(id == 1000)
		{
			if(button == MyAlert.BUTTON_OK)
			{
				if(mainInterface != null)
					mainInterface.onGoNextFirstTime();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Layout and view ids are looked up by name at runtime through AppUtils, not through R
		// fields.
		View v = inflater.inflate(AppUtils.getIDLayout("fragment_start_consumer_3", this.getActivity()), container, false);

        scrollView = (ScrollView) v.findViewById(AppUtils.getID("scrollView", this.getActivity()));
        // The scroll view's height is the screen height minus the navigation bar height.
        // onKeyboardHide restores this same value.
        AppUtils.setLayoutParams(scrollView.getLayoutParams(), -1, AppSettings.screenHeight - AppSettings.navigationHeight, -1, -1, -1, -1);

		TextView labelTopStep1 = (TextView) v.findViewById(AppUtils.getID("labelTopStep1", this.getActivity()));
		AppUtils.setTextProperties(labelTopStep1, AppSettings.fontRegular, AppSettings.appScale * 45);

		//BtBack
		ImageView btBack = (ImageView) v.findViewById(AppUtils.getID("btBack", this.getActivity()));
		btBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mainInterface != null)
					mainInterface.onFragmentBack();
			}
		});
		AppUtils.setLayoutParams(btBack.getLayoutParams(), 60 * AppSettings.appScale, 60 * AppSettings.appScale, -1, -1, -1, 60 * AppSettings.appScale);

		//BoxTop
		View boxTopStep1 = (View) v.findViewById(AppUtils.getID("boxTitle", this.getActivity()));
		// The title box's third size value adds the status bar height to the scaled 60-unit value.
		AppUtils.setLayoutParams(boxTopStep1.getLayoutParams(), -1, -1, 60 * AppSettings.appScale + AppSettings.statusBarHeight, -1, 60 * AppSettings.appScale, 60 * AppSettings.appScale);

		TextView labelOp1 = (TextView) v.findViewById(AppUtils.getID("labelOp1", this.getActivity()));
		AppUtils.setTextProperties(labelOp1, AppSettings.fontRegular, AppSettings.appScale * 63);
		AppUtils.setLayoutParams(labelOp1.getLayoutParams(), AppSettings.screenWidth * 0.7f, 520 * AppSettings.appScale, -1, -1, -1, -1);

		View boxName = (View) v.findViewById(AppUtils.getID("boxName", this.getActivity()));
		AppUtils.setLayoutParams(boxName.getLayoutParams(), AppSettings.screenWidth * 0.8f, -1, -1, -1, -1, -1);
		boxName.setMinimumHeight((int) (136 * AppSettings.appScale));

		//EditText
		nameEdit = (EditText) v.findViewById(AppUtils.getID("editName", this.getActivity()));
		AppUtils.setTextProperties(nameEdit, AppSettings.fontRegular, AppSettings.appScale * 40);
        // Both edits start from the shared consumer. The click handler compares them against it to
        // decide whether anything changed.
        nameEdit.setText(AppSettings.currentConsumer.userName);

		TextView labelOp2 = (TextView) v.findViewById(AppUtils.getID("labelOp2", this.getActivity()));
		AppUtils.setTextProperties(labelOp2, AppSettings.fontRegular, AppSettings.appScale * 63);
		AppUtils.setLayoutParams(labelOp2.getLayoutParams(), AppSettings.screenWidth * 0.7f, 520 * AppSettings.appScale, -1, -1, -1, -1);

		View boxDesc = (View) v.findViewById(AppUtils.getID("boxDesc", this.getActivity()));
		AppUtils.setLayoutParams(boxDesc.getLayoutParams(), AppSettings.screenWidth * 0.8f, -1, -1, -1, -1, -1);
		boxDesc.setMinimumHeight((int) (136 * AppSettings.appScale));

		quoteEdit = (EditText) v.findViewById(AppUtils.getID("editDesc", this.getActivity()));
		AppUtils.setTextProperties(quoteEdit, AppSettings.fontRegular, AppSettings.appScale * 40);
        quoteEdit.setText(AppSettings.currentConsumer.quote);

		//Button
		Button text = (Button) v.findViewById(AppUtils.getID("bt", this.getActivity()));
		AppUtils.setLayoutParams(text.getLayoutParams(), AppSettings.screenWidth * 0.8f, 136 * AppSettings.appScale, 140 * AppSettings.appScale, -1, -1, -1);
		AppUtils.setTextProperties(text, AppSettings.fontRegular, AppSettings.appScale * 45);
		text.setOnClickListener(nextClickListener);

		//ICON
		View icon1 = v.findViewById(AppUtils.getID("iconName", this.getActivity()));
		AppUtils.setLayoutParams(icon1.getLayoutParams(), 50 * AppSettings.appScale, 50 * AppSettings.appScale, -1, -1, -1, -1);

		View icon2 = v.findViewById(AppUtils.getID("iconDesc", this.getActivity()));
		AppUtils.setLayoutParams(icon2.getLayoutParams(), 50 * AppSettings.appScale, 50 * AppSettings.appScale, -1, -1, -1, -1);

        scrollView.requestLayout();
		// The empty click listener on the root lets taps on blank areas be handled by that
		// listener.
		v.setOnClickListener(AppSettings.emptyClick);
		return v;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host is taken from the context only if newInstance did not already supply one.
		if(mainInterface == null && context instanceof MainInterface)
			mainInterface = (MainInterface) context;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		mainInterface = null;
	}

	/**
	 * The handler reads the stored name and quote before reading the edits, so it can compare the
	 * old values with the new input.
	 */
	private View.OnClickListener nextClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
            Consumer c = AppSettings.currentConsumer;
            String name = c.userName;
            String quote = c.quote;

			String nameStr = nameEdit.getText().toString();
			String quoteStr = quoteEdit.getText().toString();
            boolean doUpdate = false;
			// An empty name or an empty quote shows alert 1000 with this fragment as its listener.
			// Nothing is sent to the server in that case.
			if(nameStr.equals("") || quoteStr.equals(""))
			{
                FragmentManager fm = getActivity().getSupportFragmentManager();
                MyAlertsService.showAlertOkBack(fm, ConsumerStartupStep3.this, 1000, getResources().getString(AppUtils.getIDString("STR_SIGNUP_MISSING", getActivity())), AppUtils.getIDColor("RED", getActivity()));
			}
			else
			{
                Consumer consumer = new Consumer();
                // Only changed fields are copied into a fresh Consumer. For example, if the stored
                // name is "Ann" and the stored quote is null, and the user enters "Ann" and "Hi",
                // the Consumer carries only the quote "Hi" and doUpdate becomes true.
                if(name == null || !name.equals(nameStr))
                {
                    consumer.userName = nameStr;
                    doUpdate = true;
                }
                if(quote == null || !quote.equals(quoteStr))
                {
                    consumer.quote = quoteStr;
                    doUpdate = true;
                }

                // The loading indicator shown here is hidden in ServerEvent, on both the error
                // path and the update-reply path.
                if(doUpdate)
                {
                    if(mainInterface != null)
                        mainInterface.showLoading();
                    WSManager.doUpdateConsumer(ConsumerStartupStep3.this, consumer, null, null);
    			}
                else if(mainInterface != null)
                    mainInterface.onGoNextFirstTime();
            }
		}
	};

	@Override
	public void ServerEvent(WSTask.QueueEntry queueElement)
	{
		// The reply may arrive after the fragment has left its activity. In that case it is
		// dropped, because the code below needs getActivity() and the resources.
		if(this.getActivity() == null || this.getActivity().isFinishing() || !isAdded())
			return;

		if(queueElement.getResponseCode() != 200)
		{
			// A 408 response code gets a no-internet message. Any other code that is not 200 gets
			// a generic network error message.
			if(queueElement.getResponseCode() == 408)
				MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
			else
				MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));

			if(mainInterface != null)
				mainInterface.hideLoading();
		}
		else
		{
			// Only replies from the consumer-update call are handled. Other 200 replies leave the
			// loading indicator as it is.
			if(queueElement.getMethod() == WSManager.WS_UPDATE_CONSUMER)
			{
				JsonParser parser = new JsonParser();
				JsonObject ob = parser.parse(queueElement.getResponse()).getAsJsonObject();
				// The reply must be a JSON object with an err.code number. A code of 0 means
				// success.
				int code = ob.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
				if(code == 0)
				{
                    // On success the shared consumer takes the current text of the edits. That
                    // text is read when the reply arrives, not taken from what was sent.
                    if(!nameEdit.getText().toString().equals(AppSettings.currentConsumer.userName))
                        AppSettings.currentConsumer.userName = nameEdit.getText().toString();
                    if(!quoteEdit.getText().toString().equals(AppSettings.currentConsumer.quote))
                        AppSettings.currentConsumer.quote = quoteEdit.getText().toString();

                    if(mainInterface != null)
						mainInterface.onGoNextFirstTime();
				}
				else
					MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_FAIL_UPDATE", getActivity())), AppUtils.getIDColor("RED", getActivity()));
				// Loading is hidden after both success and failure of the update reply.
				if(mainInterface != null)
					mainInterface.hideLoading();
			}
		}
	}

	@Override
	public void onKeyboardShow(int keyboardHeight)
	{
        // The scroll view shrinks by the keyboard height so the fields stay reachable. For
        // example, with a screen height of 1920, a keyboard of 800 and navigation of 120, the
        // height is 1000.
        AppUtils.setLayoutParams(scrollView.getLayoutParams(), -1, AppSettings.screenHeight - keyboardHeight - AppSettings.navigationHeight, -1, -1, -1, -1);
        scrollView.requestLayout();

	}

	@Override
	public void onKeyboardHide()
	{
        // This restores the same height that onCreateView sets, with no keyboard.
        AppUtils.setLayoutParams(scrollView.getLayoutParams(), -1, AppSettings.screenHeight - AppSettings.navigationHeight, -1, -1, -1, -1);
		scrollView.requestLayout();
	}
}
