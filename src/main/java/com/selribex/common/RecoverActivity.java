/*
 * Shows a password-recovery screen that takes an email, checks it locally, sends it to the server
 * through WSManager and reacts to the answer in ServerEvent. onCreate sizes every view from the
 * AppSettings screen values and scale, and a global layout listener shrinks the content area when
 * the visible window gets shorter, such as when the keyboard opens. The loading overlay is shown
 * by a posted runnable before the request and hidden by another once a network error or a parsed
 * reply arrives. A successful reply shows an alert with id 300, and dismissing it finishes the
 * activity.
 */
package com.selribex.common;

import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.SupportHelpers;

/**
 * Server replies come in through ServerEvent and alert button presses through
 * MyAlertOnButtonClick.
 */
public class RecoverActivity extends FragmentActivity implements WSManager.WSServerListener, MyAlert.MyAlertListener {

    private EditText emailEditText;
    private Button recoverButton,cancelButton;
    private FrameLayout loadingPanel;
    private ImageView loadingImage;
    private View contentView;

    /**
     * Last measured height of the visible window frame; 0 means nothing has been measured yet.
     */
    private int previousDisplayHeight;
    private View decorView;


    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so the posted runnables may touch views.
     */
    private Handler handler = new Handler();

    @Override
    public void MyAlertOnButtonClick(int alertId, int button) {
        // Only the success alert is shown with this listener and id 300; the other alerts pass a
        // null listener and id 0, so dismissing them keeps the screen open.
        if (alertId == 300) {
            finish();
        }
    }


    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {

        // Replies that arrive after finishing has begun are dropped, so no alert opens over a
        // closing activity.
        if (isFinishing()) return;

        if (entry.getResponseCode() != 200) {
            // A 408 is reported as no connection and any other non-200 code as a general network
            // error; either way no reply body follows, so the overlay is hidden here.
            if (entry.getResponseCode() == 408) { //request timeout
                MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", this)), AppUtils.getIDColor("RED", this));
            } else {
                MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", this)), AppUtils.getIDColor("RED", this));
            }
            handler.post(hideLoadingRunnable);
        } else {


            // Only recover-password replies are handled; a 200 for any other method leaves the
            // overlay as it is.
            if (entry.getMethod() == WSManager.WS_RECOVER_PASSWORD) {

                // Expects a body shaped like {"err":{"code":N}}; a missing err object makes
                // getAsJsonObject return null, and the next call then throws.
                JsonObject obj = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
                int errorCode = obj.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();
                // Code 0 is success; every other code is turned into a message by SupportHelpers.
                if (errorCode == 0) {
                    MyAlertsService.showAlertOk(getSupportFragmentManager(), this, 300, getResources().getString(AppUtils.getIDString("STR_RECOVER_SUCCESS", this)), AppUtils.getIDColor("BLACK", this));
                } else {
                    SupportHelpers.showErrorMessage(errorCode,this,getSupportFragmentManager());
                    handler.post(hideLoadingRunnable);
                }
                handler.post(hideLoadingRunnable);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppUtils.getIDLayout("activity_recover",this));

        contentView = findViewById(AppUtils.getID("content",this));
        ImageView pattern = (ImageView) findViewById(AppUtils.getID("pattern",this));
        TextView label = (TextView) findViewById(AppUtils.getID("labelRecover",this));

        loadingPanel = (FrameLayout) findViewById(AppUtils.getID("panelLoading",this));
        // Giving the overlay a click listener makes it clickable, so while it is visible it takes
        // taps meant for the buttons beneath it.
        loadingPanel.setOnClickListener(AppSettings.emptyClick);
        loadingImage = (ImageView) findViewById(AppUtils.getID("loading",this));
        ImageView pic = (PorterShapeImageView) findViewById(AppUtils.getID("pic",this));

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        // Content fills the screen minus the status and navigation bars and sits just below the
        // status bar; resetContentHeight restores this same value.
        lp.height = AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        lp.topMargin = AppSettings.statusBarHeight;


        FrameLayout.LayoutParams imgPar = (FrameLayout.LayoutParams) loadingImage.getLayoutParams();
        imgPar.width = (int) (180 * AppSettings.appScale);
        imgPar.height = (int) (180 * AppSettings.appScale);


        // Integer division truncates each size. With screenWidth 1080, imageY = 1080*526/1245 =
        // 456, the pic width is 1080*455/1245 = 394 and its height is 456*395/526 = 342.
        int imageY = AppSettings.screenWidth * 526 / 1245;
        FrameLayout.LayoutParams cont = (FrameLayout.LayoutParams) pic.getLayoutParams();
        cont.width = AppSettings.screenWidth * 455 / 1245;
        cont.height = imageY * 395 / 526;
        cont.topMargin = (int) (4 * AppSettings.appScale);


        label.setTypeface(AppSettings.fontLight);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 74 * AppSettings.appScale);
        LinearLayout.LayoutParams labPar = (LinearLayout.LayoutParams) label.getLayoutParams();
        labPar.topMargin = (int) (130 * AppSettings.appScale);
        labPar.bottomMargin = (int) (60 * AppSettings.appScale);


        FrameLayout.LayoutParams patPar = (FrameLayout.LayoutParams) pattern.getLayoutParams();
        patPar.width = AppSettings.screenWidth;
        // Uses the same 526/1245 ratio as imageY, so the pattern and the pic scale together.
        patPar.height = patPar.width * 526 / 1245;
        patPar.bottomMargin = (int) (105 * AppSettings.appScale);


        View box = findViewById(AppUtils.getID("boxEmail",this));
        LinearLayout.LayoutParams boxPar = (LinearLayout.LayoutParams) box.getLayoutParams();
        boxPar.bottomMargin = (int) (50 * AppSettings.appScale);
        // The email box and both buttons take 80% of the screen width.
        boxPar.width = (int) (AppSettings.screenWidth * 0.8);
        box.setMinimumHeight((int) (136 * AppSettings.appScale));



        emailEditText = (EditText) findViewById(AppUtils.getID("editEmail",this));
        emailEditText.setTypeface(AppSettings.fontRegular);
        emailEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);



        recoverButton = (Button) findViewById(AppUtils.getID("btRecover",this));
        LinearLayout.LayoutParams recoverPar = (LinearLayout.LayoutParams) recoverButton.getLayoutParams();
        recoverPar.bottomMargin = (int) (50 * AppSettings.appScale);
        recoverPar.width = (int) (AppSettings.screenWidth * 0.8);
        recoverPar.height = (int) (136 * AppSettings.appScale);
        recoverButton.setTypeface(AppSettings.fontLight);
        recoverButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        recoverButton.setOnClickListener(recoverClickListener);


        cancelButton = (Button) findViewById(AppUtils.getID("btCancel",this));
        LinearLayout.LayoutParams cancelPar = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
        cancelPar.bottomMargin = (int) (50 * AppSettings.appScale);
        cancelPar.width = (int) (AppSettings.screenWidth * 0.8);
        cancelPar.height = (int) (136 * AppSettings.appScale);
        cancelButton.setTypeface(AppSettings.fontLight);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        decorView = getWindow().getDecorView();
        // Runs after every layout pass and compares the visible frame height with the previous
        // pass. A drop from 1920 to 1100 shrinks the content by 820, and any rise restores the
        // full height.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private final Rect visibleFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                int currentDisplayHeight = visibleFrame.height();

                // The first pass only records a baseline.
                if (previousDisplayHeight != 0) {
                    if (previousDisplayHeight > currentDisplayHeight) {
                        // displayed keyboard

                        int height = previousDisplayHeight - visibleFrame.height();

                        // The difference is subtracted from the current height, so two drops in a
                        // row add up until the height rises again.
                        shrinkContentHeight(height);

                    } else if (previousDisplayHeight < currentDisplayHeight) {
                        // hidden keyboard

                        resetContentHeight();
                    }
                }

                // Saved so the next layout pass compares against this one.
                previousDisplayHeight = currentDisplayHeight;
            }

        });

        // Shows the system UI through AppUtils 100 ms after creation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.showSystemUI(RecoverActivity.this);
            }
        }, 100);


    }


    /**
     * Recomputes the full height from AppSettings instead of undoing each shrink, so any number of
     * shrinks collapse back in one step.
     */
    private void resetContentHeight(){
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        lp.height = AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        contentView.requestLayout();
    }

    /**
     * requestLayout is needed because changing the params alone does not trigger a new measure and
     * layout.
     */
    private void shrinkContentHeight(int height){
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        lp.height = lp.height - height;
        contentView.requestLayout();
    }



    private View.OnClickListener recoverClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // An empty field and a malformed address each get their own alert; the text is not
            // trimmed, so surrounding spaces fail the pattern check.
            if (emailEditText.getText().toString().equals("")) {
                MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_RECOVER_FILL_EMAIL", RecoverActivity.this)), AppUtils.getIDColor("RED", RecoverActivity.this));
            } else if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches()) {
                MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_INVALID_EMAIL", RecoverActivity.this)), AppUtils.getIDColor("RED", RecoverActivity.this));
            } else {
                // The overlay goes up and the keyboard is hidden before the request. The request
                // returns asynchronously through ServerEvent, which hides the overlay again.
                handler.post(showLoadingRunnable);
                AppUtils.hideKeyboard(RecoverActivity.this, emailEditText.getWindowToken());
                WSManager.doRecoverPassword(RecoverActivity.this,emailEditText.getText().toString());
            }
        }
    };

    private Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            // The loading image's background must be an AnimationDrawable or this cast throws; the
            // same drawable is stopped in hideLoadingRunnable.
            AnimationDrawable frameAnimation = (AnimationDrawable) loadingImage.getBackground();
            frameAnimation.start();
            loadingPanel.setVisibility(View.VISIBLE);
        }
    };

    private Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            AnimationDrawable frameAnimation = (AnimationDrawable) loadingImage.getBackground();
            frameAnimation.stop();
            // GONE takes the overlay out of the layout, so taps reach the form again.
            loadingPanel.setVisibility(View.GONE);
        }
    };





}
