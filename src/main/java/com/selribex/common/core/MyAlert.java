/*
 * Shows a custom alert dialog whose message, text sizes, colours and button set come from the
 * fragment's arguments Bundle. onCreateDialog lays the optional style keys over scaled defaults,
 * inflates the body layout and sizes it to 70% of the screen width. It then adds buttons by alert
 * type: one OK, Yes and No, or OK and Back, with none for the accept/no type or an unknown type.
 * Every button reports the alert id and its BUTTON_ constant to the listener set with setListener,
 * if there is one, and then dismisses. The listener is a plain field, not part of the arguments.
 */
package com.selribex.common.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;

public class MyAlert extends DialogFragment {
	
	/**
	 * Alert types, read from the key "alert", choose which buttons are added.
	 */
	public static final int ALERT_OK = 546;
	public static final int ALERT_YESNO = 547;
	public static final int ALERT_ACCEPTNO = 548;
	public static final int ALERT_OKBACK = 549;
	
	/**
	 * Button codes handed to the listener together with the alert id.
	 */
	public static final int BUTTON_BACK = 2453;
	public static final int BUTTON_OK = 2455;
	public static final int BUTTON_NO = 2456;
	public static final int BUTTON_YES = 2457;
	public static final int BUTTON_ACCEPT = 2454;
	
	private MyAlertListener listener;
	private int alertId;
	private int alertType;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        LinearLayout.LayoutParams params;
        Button button;
		
		// Defaults scale with AppSettings.appScale and are pixel sizes, since setTextSize below
		// uses COMPLEX_UNIT_PX; with appScale 2 the message is 100 px. The colours are resource
		// ids later resolved with getColor.
		int textMsgSize = (int) (50 * AppSettings.appScale);
		int textMsgColor = AppUtils.getIDColor("BLACK", getActivity());
		int textBtSize = (int) (45 * AppSettings.appScale);
		int textBtColor = AppUtils.getIDColor("LIGHT_GRAY", getActivity());
		
		// Arguments must be set before the dialog is shown, because the bundle is used without a
		// null check.
		Bundle bundle = getArguments();
		
		// Closing by back press or outside touch is disabled only when notCancel is present and
		// true; otherwise the default is kept.
		if (bundle.containsKey("notCancel") && bundle.getBoolean("notCancel")) {
			setCancelable(false);
		}
		
		if (bundle.containsKey("textMsgSize")) {
			textMsgSize = bundle.getInt("textMsgSize");
		}
		
		if (bundle.containsKey("textMsgColor")) {
			textMsgColor = bundle.getInt("textMsgColor");
		}
		
		if (bundle.containsKey("textBtSize")) {
			textBtSize = bundle.getInt("textBtSize");
		}
		
		if (bundle.containsKey("textBtColor")) {
			textBtColor = bundle.getInt("textBtColor");
		}
		
		// alertID is passed back unchanged on every click and reads as 0 when missing. A missing
		// alert key also reads as 0, which matches no case, so no buttons are added.
		alertId = bundle.getInt("alertID");
		alertType = bundle.getInt("alert");
		
        //Instantiate the view.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtils.getIDStyle("AlertDialogCustom", getActivity()));
        builder.setCustomTitle(null);
        
        View body = getActivity().getLayoutInflater().inflate(AppUtils.getIDLayout("alert_custom_body", getActivity()), null);

        TextView msg = (TextView) body.findViewById(AppUtils.getID("msg", getActivity()));
        msg.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textMsgSize);
        msg.setText((String) bundle.get("message"));
        msg.setTypeface(AppSettings.fontSemiBold);
        // LinkMovementMethod makes links in the message text clickable.
        msg.setMovementMethod(LinkMovementMethod.getInstance());
        msg.setTextColor(getResources().getColor(textMsgColor));
        
        builder.setView(body);
        
        View container = body.findViewById(AppUtils.getID("container", getActivity()));
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        // The container's parent must be a FrameLayout or this cast fails. Its width is 70% of the
        // screen, e.g. 756 px on a 1080 px screen.
        containerParams.width = (int) (AppSettings.screenWidth * 0.7);
        containerParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        
        LinearLayout bottomContainer = (LinearLayout) body.findViewById(AppUtils.getID("btContainer", getActivity()));
        
        switch (alertType) {
		case ALERT_OK:// OK
			button = (Button) getActivity().getLayoutInflater().inflate(AppUtils.getIDLayout("alert_custom_button", getActivity()), null);
			button.setTypeface(AppSettings.fontRegular);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.MyAlertOnButtonClick(alertId, BUTTON_OK);
					}
					dismiss();
				}
			});
			button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textBtSize);
			button.setTextColor(getResources().getColor(textBtColor));
			button.setText(getResources().getString(AppUtils.getIDString("STR_OK", getActivity())));

			// Width 0 with weight 100 lets the single button fill the row; its height is 100
			// scaled px, shorter than the 136 used in two-button rows.
			params = new LinearLayout.LayoutParams(0, (int) (100 * AppSettings.appScale));
			params.weight = 100;
			button.setLayoutParams(params);
			bottomContainer.addView(button);
			break;

		// No buttons are added for this type, so the dialog shows only the message.
		case ALERT_ACCEPTNO:// ACEPTAR/NO
			break;

		case ALERT_YESNO:// Si/No
			
			button = (Button) getActivity().getLayoutInflater().inflate(AppUtils.getIDLayout("alert_custom_button", getActivity()), null);
			button.setText(getResources().getString(AppUtils.getIDString("STR_YES", getActivity())));
			button.setTypeface(AppSettings.fontRegular);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.MyAlertOnButtonClick(alertId, BUTTON_YES);
					}
					dismiss();
				}
			});
			button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textBtSize);
			button.setTextColor(getResources().getColor(textBtColor));

			// Each button in a pair gets weight 50, so the two split the row in half.
			params = new LinearLayout.LayoutParams(0, (int) (136 * AppSettings.appScale));
			params.weight = 50;
			button.setLayoutParams(params);
			bottomContainer.addView(button);
			
			button = (Button) getActivity().getLayoutInflater().inflate(AppUtils.getIDLayout("alert_custom_button", getActivity()), null);
			button.setText(getResources().getString(AppUtils.getIDString("STR_NO", getActivity())));
			button.setTypeface(AppSettings.fontRegular);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.MyAlertOnButtonClick(alertId, BUTTON_NO);
					}
					dismiss();
				}
			});
			button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textBtSize);
			button.setTextColor(getResources().getColor(textBtColor));

			params = new LinearLayout.LayoutParams(0, (int) (136 * AppSettings.appScale));
			params.weight = 50;
			button.setLayoutParams(params);
			bottomContainer.addView(button);
			break;

		// Same layout as Yes/No, but the second button reports BUTTON_BACK.
		case ALERT_OKBACK: {// OK/Volver
			
			button = (Button) getActivity().getLayoutInflater().inflate(AppUtils.getIDLayout("alert_custom_button", getActivity()), null);
			button.setText(getResources().getString(AppUtils.getIDString("STR_OK", getActivity())));
			button.setTypeface(AppSettings.fontRegular);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.MyAlertOnButtonClick(alertId, BUTTON_OK);
					}
					dismiss();
				}
			});
			button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textBtSize);
			button.setTextColor(getResources().getColor(textBtColor));

			params = new LinearLayout.LayoutParams(0, (int) (136 * AppSettings.appScale));
			params.weight = 50;
			button.setLayoutParams(params);
			bottomContainer.addView(button);
			
			button = (Button) getActivity().getLayoutInflater().inflate(AppUtils.getIDLayout("alert_custom_button", getActivity()), null);
			button.setText(getResources().getString(AppUtils.getIDString("STR_BACK", getActivity())));
			button.setTypeface(AppSettings.fontRegular);
			button.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.MyAlertOnButtonClick(alertId, BUTTON_BACK);
					}
					dismiss();
				}
			});
			button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textBtSize);
			button.setTextColor(getResources().getColor(textBtColor));

			params = new LinearLayout.LayoutParams(0, (int) (136 * AppSettings.appScale));
			params.weight = 50;
			button.setLayoutParams(params);
			bottomContainer.addView(button);
		}
		break;
			
		default:
			break;
		}
        
        return builder.create();
    }
	
    public void setListener(MyAlertListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to receive the alert id and the BUTTON_ code of the pressed button,
     * called before the dialog dismisses.
     */
    public interface MyAlertListener {
        void MyAlertOnButtonClick(int alertId, int button);
    }
}
