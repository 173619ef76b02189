/*
 * Builds and shows dialog fragments for plain alerts, list pickers and date pickers. Each public
 * method packs its options into an arguments Bundle under fixed string keys, attaches the caller's
 * listener, and shows the fragment on the given FragmentManager with an empty tag. Every method
 * does nothing when the manager is already destroyed. The three plain alert variants differ only
 * in the style constant they hand to showAlert.
 */
package com.selribex.common.services;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.selribex.common.core.MyAlert;
import com.selribex.common.core.MyAlertDate;
import com.selribex.common.core.MyAlertList;

public class MyAlertsService {

    /**
     * Each of the three plain variants passes notCancelable as false, so these alerts can be
     * dismissed by the user; alertID travels in the arguments under "alertID".
     */
    public static void showAlertOk(FragmentManager fm, MyAlert.MyAlertListener listener, int alertID, String msg, int msgColor){
       showAlert(MyAlert.ALERT_OK,fm,listener,alertID,msg,false, msgColor);
    }

    public static void showAlertOkBack(FragmentManager fm, MyAlert.MyAlertListener listener, int alertID, String msg, int msgColor){
        showAlert(MyAlert.ALERT_OKBACK,fm,listener,alertID,msg,false, msgColor);
    }

    public static void showAlertYesNo(FragmentManager fm, MyAlert.MyAlertListener listener, int alertID, String msg, int msgColor){
        showAlert(MyAlert.ALERT_YESNO,fm,listener,alertID,msg,false, msgColor);
    }

    /**
     * The isDestroyed check keeps show from committing a transaction on a manager that has been
     * torn down; in that case the alert is dropped without any callback to the listener.
     */
    private static void showAlert(int style, FragmentManager fm, MyAlert.MyAlertListener listener, int alertid, String msg, boolean notCancelable, int msgColor){
        if(!fm.isDestroyed()){
            MyAlert alert = new MyAlert();
            alert.setListener(listener);
            Bundle bundle = new Bundle();
            bundle.putInt("alertID", alertid);
            bundle.putInt("alert", style);
            bundle.putString("message", msg);
            bundle.putBoolean("notCancel", notCancelable);
            bundle.putInt("textMsgColor", msgColor);
            alert.setArguments(bundle);
            alert.show(fm, "");
        }
    }

    public static void showAlertListCountries(FragmentManager fm, MyAlertList.MyAlertListListener listener, int alertID){
        if(!fm.isDestroyed()) {
            Bundle bundle = new Bundle();
            bundle.putInt("theme", MyAlertList.COUNTRIES);
            bundle.putInt("alertID", alertID);
            // The countries list is always shown with filter set to true and receives no ids or
            // names.
            bundle.putBoolean("filter", true);
            MyAlertList alert = new MyAlertList();
            alert.setListener(listener);
            alert.setArguments(bundle);
            alert.show(fm, "");
        }
    }

    public static void showAlertListCustom(FragmentManager fm, MyAlertList.MyAlertListListener listener, int alertID, String[] ids, String[] names){
        if(!fm.isDestroyed()) {
            Bundle bundle = new Bundle();
            bundle.putInt("theme", MyAlertList.CUSTOM);
            bundle.putInt("alertID", alertID);
            // ids and names are stored as two parallel arrays, so entry i of ids belongs with
            // entry i of names.
            bundle.putStringArray("ids", ids);
            bundle.putStringArray("names", names);
            MyAlertList alert = new MyAlertList();
            alert.setListener(listener);
            alert.setArguments(bundle);
            alert.show(fm, "");
        }
    }

    /**
     * Sends the allowed range as the strings smaller and bigger alongside the starting date; combo
     * is passed through unchanged.
     */
    public static void showAlertDate(FragmentManager fm, MyAlertDate.MyAlertDateListener listener, int combo, String date, String smaller, String bigger){
        if(!fm.isDestroyed()) {
            Bundle bundle = new Bundle();
            bundle.putInt("combo", combo);
            bundle.putString("date", date);
            bundle.putString("bigger", bigger);
            bundle.putString("smaller", smaller);
            MyAlertDate alert = new MyAlertDate();
            alert.setListener(listener);
            alert.setArguments(bundle);
            alert.show(fm, "");
        }
    }

    /**
     * Works like the ranged overload, but the "smaller" and "bigger" keys are left out of the
     * Bundle entirely.
     */
    public static void showAlertDate(FragmentManager fm, MyAlertDate.MyAlertDateListener listener, int combo, String date){
        if(!fm.isDestroyed()) {
            Bundle bundle = new Bundle();
            bundle.putInt("combo", combo);
            bundle.putString("date", date);
            MyAlertDate alert = new MyAlertDate();
            alert.setListener(listener);
            alert.setArguments(bundle);
            alert.show(fm, "");
        }
    }
}
