/*
 * Shows a date picker dialog configured from the arguments Bundle and returns the picked date to a
 * listener. Dates travel as eight-digit yyyyMMdd strings: "bigger" sets the earliest selectable
 * date, "smaller" the latest, and "date" the initial selection. The choose button formats the
 * picker's value back into that form and builds a matching GregorianCalendar. It passes both, with
 * the combo id, to the listener before dismissing, while cancel only dismisses. The picker is kept
 * in a field so the click handler can read it.
 */
package com.selribex.common.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class MyAlertDate extends DialogFragment {
	
	private MyAlertDateListener listener;
	private int comboId;
	private DatePicker datePicker;
	
	@SuppressWarnings("deprecation")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
        LinearLayout.LayoutParams params;
        Button button;
		
		int textBtSize = (int) (45 * AppSettings.appScale);
		int textBtColor = AppUtils.getIDColor("WHITE", getActivity());
		
		Bundle bundle = getArguments();
		
		// combo is passed back unchanged on selection and reads as 0 when missing.
		comboId = bundle.getInt("combo");
		String date = bundle.getString("date");
		
        //Instantiate the view.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AppUtils.getIDStyle("AlertDialogCustom", getActivity()));
        builder.setCustomTitle(null);
        
        View body = getActivity().getLayoutInflater().inflate(AppUtils.getIDLayout("alert_custom_date", getActivity()), null);
        
        builder.setView(body);
        
        View container = body.findViewById(AppUtils.getID("container", getActivity()));
        FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) container.getLayoutParams();
        containerParams.width = (int) (AppSettings.screenWidth * 0.7);
        containerParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        
        datePicker = (DatePicker) body.findViewById(AppUtils.getID("datePicker", getActivity()));
        
        if (bundle.getString("bigger") != null) {
           
        	String bigger = bundle.getString("bigger");
        	// Characters 0-4 are the year, 4-6 the month and 6-8 the day. The month is reduced by
        	// 1 because Calendar months start at 0. A string shorter than eight characters or
        	// holding non-digits throws here.
        	GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(bigger.substring(0, 4)),
        												  Integer.parseInt(bigger.substring(4, 6)) - 1,
        												  Integer.parseInt(bigger.substring(6, 8)));
        	// The calendar's time fields are zero, so the limit starts at midnight of that day in
        	// the default time zone.
        	datePicker.setMinDate(cal.getTime().getTime());
        }
        
        if (bundle.getString("smaller") != null) {
        	
        	String smaller = bundle.getString("smaller");
        	GregorianCalendar cal = new GregorianCalendar(Integer.parseInt(smaller.substring(0, 4)),
        												  Integer.parseInt(smaller.substring(4, 6)) - 1,
        												  Integer.parseInt(smaller.substring(6, 8)));
        	datePicker.setMaxDate(cal.getTime().getTime());
        }
        
        // Without a usable date the picker keeps its own initial value; the string uses the same
        // yyyyMMdd layout as the limits.
        if (date != null && !date.equals("")) {
        	
        	datePicker.updateDate(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1, Integer.parseInt(date.substring(6, 8)));
        }
        
        LinearLayout bottomContainer = (LinearLayout) body.findViewById(AppUtils.getID("btContainer", getActivity()));
        
		button = (Button) getActivity().getLayoutInflater().inflate(AppUtils.getIDLayout("alert_custom_button", getActivity()), null);
		button.setText(getResources().getString(AppUtils.getIDString("STR_CHOOSE", getActivity())));
		button.setTypeface(AppSettings.fontRegular);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if (listener != null) {
					
					// getMonth is zero-based, so 1 is added, and single digits get a leading zero:
					// month index 2 becomes "03", and day 5 becomes "05".
					String month = "" + (datePicker.getMonth() + 1);
					
					if (month.length() == 1) {
						month = "0" + month;
					}
					
					String day = "" + datePicker.getDayOfMonth();
					
					if (day.length() == 1) {
						day = "0" + day;
					}
					
					// The year is not padded; a four-digit year gives the eight-character yyyyMMdd
					// string that the dialog itself reads back.
					String date = ((datePicker.getYear()) + month + day);
					
					// Built from the raw zero-based month, which is what GregorianCalendar
					// expects.
					GregorianCalendar calendar = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
					
					if (listener != null) {
						listener.MyAlertDateOnDateSet(comboId, date, calendar);
					}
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
		button.setText(getResources().getString(AppUtils.getIDString("STR_CANCEL", getActivity())));
		button.setTypeface(AppSettings.fontRegular);
		// Cancel closes without calling the listener.
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				dismiss();
			}
		});
		button.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textBtSize);
		button.setTextColor(getResources().getColor(textBtColor));

		params = new LinearLayout.LayoutParams(0, (int) (136 * AppSettings.appScale));
		params.weight = 50;
		button.setLayoutParams(params);
		bottomContainer.addView(button);
		
        return builder.create();
    }
    
    public void setListener(MyAlertDateListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the combo id, the yyyyMMdd string and the same date as a Calendar.
     */
    public interface MyAlertDateListener {
        void MyAlertDateOnDateSet(int comboId, String selectedDate, Calendar selectedDateCal);
    }
}
