/*
 * Shows a static screen with no input or navigation of its own: it hides the system UI before
 * setting the layout, then scales one text view and a square logo by AppSettings.appScale.
 */
package com.selribex.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class UserDeletedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.hideSystemUI(UserDeletedActivity.this);
        setContentView(AppUtils.getIDLayout("activity_user_delete", this));

        TextView txt = (TextView) findViewById(AppUtils.getID("txt", this));
        txt.setTypeface(AppSettings.fontLight);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60f * AppSettings.appScale);

        View img = findViewById(AppUtils.getID("imageSplashLogo", this));
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) img.getLayoutParams();
        // The logo stays square at 351 scaled pixels per side, for example 702 when appScale is 2.
        lp.width = (int)(351f * AppSettings.appScale);
        lp.height = (int)(351f * AppSettings.appScale);
    }
}
