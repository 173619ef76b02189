/*
 * Runs the sign-in screen. At startup it loads saved users from DbService and shows either a
 * switch panel of saved-user rows or the email/password form, sizing every view from AppSettings
 * screen metrics and appScale. A login sends the email and an MD5 hex of the password through
 * WSManager.doAuth. Replies come back in ServerEvent, which chains auth to a consumer or merchant
 * fetch, fills AppSettings.currentConsumer or currentMerchant, saves the user and the remember
 * flag, then opens the matching main screen and finishes. A global layout listener shrinks the
 * content view while the keyboard is up and restores it when the keyboard closes.
 */
package com.selribex.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.common.hash.Hashing;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Consumer;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.User;
import com.selribex.common.services.DbService;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.SupportHelpers;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Each WSManager call in this class passes this activity as the listener, so every reply for auth,
 * profile fetch and password recovery arrives in ServerEvent and is told apart by
 * entry.getMethod().
 */
public class LoginActivity extends FragmentActivity implements WSManager.WSServerListener {

    /**
     * usedHeight adds up the fixed heights measured in onCreate (title, margins, pattern).
     * availableHeight is the screen minus the status and navigation bars. Both feed the
     * panel-stretch checks in onCreate and buildUserList.
     */
    private int                     usedHeight, availableHeight;
    /**
     * Height kept free below a stretched panel for the sign-up strip: its measured height plus 20
     * density-scaled pixels.
     */
    private int                     reservedHeight;

    /**
     * Window root used by the layout listener to read the visible frame; lastVisibleHeight keeps
     * the previous frame height, and 0 means no layout pass has been seen yet.
     */
    private View                    decorView;
    private int                     lastVisibleHeight;
    
    //Layouts
    private View                    contentView;
    private TextView                titleLabel;
    private FrameLayout             loadingPanel;
    private ImageView               loadingImage;
    private PorterShapeImageView    picImage;
    /**
     * Holds one inflated row per saved user, in list order, with the remove button always added as
     * the last child; the remove-button loops depend on that order.
     */
    private LinearLayout            switchPanel;
    private LinearLayout            loginPanel;
    /**
     * Shown after a saved-user row is tapped; its button label names the chosen user.
     */
    private LinearLayout            loginAsPanel;
    private RelativeLayout          signUpPanel;
    private Button                  removeButton;
    private Button                  loginAsButton;
    /**
     * Starts from the stored "remember" preference and is written back only after a successful
     * login.
     */
    private CheckBox                rememberCheckBox;
    /**
     * Both fields are read again when a profile reply arrives, so their contents at that moment
     * become the saved email and password.
     */
    private EditText                emailField;
    private EditText                passwordField;

    //Strings
    private String                  loginLabelText, removeUserLabelText;

    //Vars
    private boolean                 removeMode = false;
    /**
     * Copy of the users from DbService. It is loaded in onCreate and reloaded after a removal. Row
     * tags are indexes into this list, so it must not change order between buildUserList and a
     * tap.
     */
    private ArrayList<User>         users;
    /**
     * Bound to the thread that builds the activity; the loading show/hide runnables are posted
     * here so they run in order after the current step.
     */
    private Handler                 handler = new Handler();
    /**
     * Index into users of the row last tapped outside remove mode; loginAsListener reads it.
     */
    private int                     selectedIndex = 0;
    /**
     * Filled from the auth reply and copied into the consumer or merchant built by the following
     * profile fetch. They stay at earlier values or null if the reply leaves them out.
     */
    private String                  dateTerms, dateLogin;

    /////////////
    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {
        // A reply can arrive after the activity has begun finishing; without this check it would
        // show dialogs or start activities from a dead screen.
        if (isFinishing()) {
            return;
        }

        //Error
        if (entry.getResponseCode() != 200) {

            //No Internet
            if (entry.getResponseCode() == 408) {
                // A 408 code is shown as "no internet"; every other non-200 code gets the generic
                // network error.
                MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", this)), AppUtils.getIDColor("RED", this));
            }
            else {
                MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", this)), AppUtils.getIDColor("RED", this));
            }

            // On any transport error the spinner is hidden so the form can be used again.
            handler.post(hideLoadingRunnable);
        }
        //Process responses
        else {

            //Auth
            if (entry.getMethod() == WSManager.WS_AUTH) {
                // Every reply body is a JSON object whose err.code is 0 on success; any other code
                // is passed to SupportHelpers.showErrorMessage.
                JsonObject o = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
                int code = o.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();


                // Clears the previous session's globals before the new role is fetched, so no
                // stale merchant or consumer carries over.
                if (code == 0) {
                    AppSettings.currentMerchant = null;
                    AppSettings.currentConsumer = null;
                    AppSettings.currentMainScreen = null;

                    //Get Terms
                    JsonObject data = o.get("data").getAsJsonObject();

                    // The token is stored statically before the follow-up fetch, since
                    // doGetConsumer and doGetMerchant are called right after and run under the new
                    // session.
                    WSManager.TOKEN = data.get("auth_token").getAsString();

                    // Gson's JsonNull throws on getAsString, so a key that is present but null has
                    // to be skipped, not only a missing one.
                    if (data.has("date_terms") && data.get("date_terms") != JsonNull.INSTANCE) {
                        dateTerms = data.get("date_terms").getAsString();
                    }

                    if (data.has("date_login") && data.get("date_login") != JsonNull.INSTANCE) {
                        dateLogin = data.get("date_login").getAsString();
                    }

                    //Check Consumer
                    if (data.get("is_consumer").getAsByte() == 1) {
                        // is_consumer of 1 chains a consumer fetch, anything else a merchant
                        // fetch. The spinner is left visible because the login is not done until
                        // that second reply arrives.
                        WSManager.doGetConsumer(this);
                    }
                    else {
                        WSManager.doGetMerchant(this);
                    }
                }
                else {
                    // A failed auth ends the chain here, so the spinner must be hidden now.
                    SupportHelpers.showErrorMessage(code, this, getSupportFragmentManager());
                    handler.post(hideLoadingRunnable);
                }
            }
            //Get Merchant
            else if (entry.getMethod() == WSManager.WS_GET_MERCHANT) {
                // Second step of a merchant login, reached only after a successful auth.
                JsonObject o = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
                int code = o.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

                if (code == 0) {

                    JsonObject data = o.get("data").getAsJsonObject();

                    //Current Merchant
                    AppSettings.currentMerchant = new Merchant();
                    // The email is taken from the form, not from the reply, so editing the field
                    // during the request changes what is saved.
                    AppSettings.currentMerchant.email = emailField.getText().toString();

                    // Copies the dates held from the auth step, which is why auth must complete
                    // before this fetch.
                    AppSettings.currentMerchant.dateTerms = dateTerms;
                    AppSettings.currentMerchant.dateLogin = dateLogin;

                    SupportHelpers.parseMerchant(AppSettings.currentMerchant, data);

                    //Current User
                    User u = new User();
                    // A merchant has a single name, so both username and fullname are set from it.
                    u.username = u.fullname = AppSettings.currentMerchant.name;
                    u.id = AppSettings.currentMerchant.id;
                    u.email = AppSettings.currentMerchant.email;
                    // The raw field text is stored, not the MD5 hex sent to doAuth.
                    u.password = passwordField.getText().toString();
                    u.pic = AppSettings.currentMerchant.pic;
                    u.isConsumer = 0;

                    // A missing picture becomes an empty string, so the stored user never carries
                    // a null pic.
                    if (u.pic == null) {
                        u.pic = "";
                    }

                    // Saves or refreshes this account so it shows as a row in the switch panel
                    // next time.
                    DbService.sharedInstance(this).updateUser(u);


                    //Remember
                    SharedPreferences.Editor preferencesEditor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                    // Stored only on success, so a failed attempt never changes the saved remember
                    // choice.
                    preferencesEditor.putBoolean("remember", rememberCheckBox.isChecked());
                    preferencesEditor.apply();

                    //Start
                    startActivity(new Intent(getApplicationContext(), MainMerchant.class));
                    // The first transition call sets the enter animation for the new screen.
                    overridePendingTransition(AppUtils.getIDAnim("fade_in", this), AppUtils.getIDAnim("fade_out", this));

                    // Removes the login screen from the back stack, so Back from the main screen
                    // does not return here.
                    finish();

                    // Called again after finish so the closing of this activity also uses the fade
                    // pair.
                    overridePendingTransition(AppUtils.getIDAnim("fade_in", this), AppUtils.getIDAnim("fade_out", this));
                }
                else {
                    SupportHelpers.showErrorMessage(code, this, getSupportFragmentManager());
                    handler.post(hideLoadingRunnable);
                }
            }
            //Recover
            else if (entry.getMethod() == WSManager.WS_RECOVER_PASSWORD) {
                // Reply to a password-recovery request. No request of that kind is sent from this
                // screen's listeners, which open RecoverActivity instead.
                JsonObject o = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
                int code = o.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

                if (code == 0) {
                    // Success is reported in black, not the red used for errors.
                    MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_RECOVER_SUCCESS", this)), AppUtils.getIDColor("BLACK", this));
                }
                else {
                    SupportHelpers.showErrorMessage(code, this, getSupportFragmentManager());
                    handler.post(hideLoadingRunnable);
                }

                // The spinner is hidden whatever the recover result was.
                handler.post(hideLoadingRunnable);
            }
            //Get Consumer
            else if (entry.getMethod() == WSManager.WS_GET_CONSUMER) {
                // Second step of a consumer login, reached only after a successful auth.
                JsonObject o = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
                int code = o.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

                if (code == 0) {

                    JsonObject data = o.get("data").getAsJsonObject();

                    //Current Consumer
                    AppSettings.currentConsumer = new Consumer();
                    AppSettings.currentConsumer.email = emailField.getText().toString();

                    AppSettings.currentConsumer.dateTerms = dateTerms;
                    AppSettings.currentConsumer.dateLogin = dateLogin;

                    SupportHelpers.parseConsumerJson(AppSettings.currentConsumer, data);

                    //Current User
                    User u = new User();
                    // Consumers carry separate full and user names, unlike merchants, where one
                    // name fills both.
                    u.fullname = AppSettings.currentConsumer.fullName;
                    u.username = AppSettings.currentConsumer.userName;
                    u.id = AppSettings.currentConsumer.id;
                    u.email = AppSettings.currentConsumer.email;
                    u.password = passwordField.getText().toString();
                    u.pic = AppSettings.currentConsumer.pic;
                    // A value of 1 makes buildUserList draw this user with the consumer picture
                    // box, not the merchant star box.
                    u.isConsumer = 1;

                    if (u.pic == null) {
                        u.pic = "";
                    }

                    DbService.sharedInstance(this).updateUser(u);

                    //Remember
                    SharedPreferences.Editor preferencesEditor = getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
                    preferencesEditor.putBoolean("remember", rememberCheckBox.isChecked());
                    preferencesEditor.apply();

                    //Start
                    startActivity(new Intent(getApplicationContext(), MainConsumer.class));
                    overridePendingTransition(AppUtils.getIDAnim("fade_in", this), AppUtils.getIDAnim("fade_out", this));

                    finish();

                    overridePendingTransition(AppUtils.getIDAnim("fade_in", this), AppUtils.getIDAnim("fade_out", this));
                }
                else {
                    SupportHelpers.showErrorMessage(code, this, getSupportFragmentManager());
                    handler.post(hideLoadingRunnable);
                }
            }
        }
    }

    /////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds and sizes the whole screen before choosing the first panel. Views are looked up
        // through AppUtils resource-name lookups, not compiled R ids.
        super.onCreate(savedInstanceState);

        //Content
        setContentView(AppUtils.getIDLayout("activity_login", this));

        // Loaded before any panel is chosen; an empty list sends the user straight to the form.
        users = DbService.sharedInstance(this).getUsers();

        //Content
        contentView = findViewById(AppUtils.getID("content", this));

        //Layout
        ImageView patternImage = (ImageView) findViewById(AppUtils.getID("pattern", this));
        titleLabel = (TextView) findViewById(AppUtils.getID("labelLogin", this));
        loadingPanel = (FrameLayout) findViewById(AppUtils.getID("panelLoading", this));
        // Giving the overlay a click listener makes it clickable, so taps during loading land on
        // it and not on the form underneath.
        loadingPanel.setOnClickListener(AppSettings.emptyClick);
        loadingImage = (ImageView) findViewById(AppUtils.getID("loading", this));
        picImage = (PorterShapeImageView) findViewById(AppUtils.getID("pic", this));

        loginAsPanel = (LinearLayout) findViewById(AppUtils.getID("panelLoginAs", this));
        loginPanel = (LinearLayout) findViewById(AppUtils.getID("panelLogin", this));
        switchPanel = (LinearLayout) findViewById(AppUtils.getID("panelSwitch", this));
        signUpPanel = (RelativeLayout) findViewById(AppUtils.getID("panelSignUp", this));

        rememberCheckBox = (CheckBox) findViewById(AppUtils.getID("chk_remember", this));

        //Text
        loginLabelText = getResources().getString(AppUtils.getIDString("STR_LOG_IN", this)).toUpperCase();
        removeUserLabelText = getResources().getString(AppUtils.getIDString("STR_REMOVE_USER", this)).toUpperCase();

        //Sizes
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        // Fills the height between the status bar and the navigation bar; resetLayoutHeight uses
        // the same formula to undo keyboard shrinking.
        lp.height = AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        lp.topMargin = AppSettings.statusBarHeight;

        // Same value as the content height, kept for the panel-fill checks.
        availableHeight = AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;

        //Loading
        lp = (FrameLayout.LayoutParams) loadingImage.getLayoutParams();
        // Square spinner, 180 scaled units per side.
        lp.width = lp.height = (int) (180 * AppSettings.appScale);

        //Pic
        int patternH = AppSettings.screenWidth * 526 / 1245;
        // Picture size follows the pattern height. For example, with screenWidth 1080, patternH =
        // 1080*526/1245 = 456, the width is 1080*455/1245 = 394 and the height is 456*395/526 =
        // 342, all in integer division.
        lp = (FrameLayout.LayoutParams) picImage.getLayoutParams();
        lp.width = AppSettings.screenWidth * 455 / 1245;
        lp.height = patternH * 395 / 526;
        lp.topMargin = (int) (4 * AppSettings.appScale);

        //Title
        titleLabel.setTypeface(AppSettings.fontLight);
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 74 * AppSettings.appScale);
        // The title is measured up front, at most screen-wide and with free height, so its height
        // can go into usedHeight before layout runs.
        titleLabel.measure(View.MeasureSpec.makeMeasureSpec(AppSettings.screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        usedHeight += titleLabel.getMeasuredHeight();

        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) titleLabel.getLayoutParams();
        llp.topMargin = (int) (130 * AppSettings.appScale);
        llp.bottomMargin = (int) (60 * AppSettings.appScale);
        // The margins are counted as well, because they take vertical space above the panels.
        usedHeight += llp.topMargin;
        usedHeight += llp.bottomMargin;

        //Pattern
        FrameLayout.LayoutParams patternLP = (FrameLayout.LayoutParams) patternImage.getLayoutParams();
        patternLP.width = AppSettings.screenWidth;
        // Same formula as patternH, so the picture tracks the pattern exactly.
        patternLP.height = AppSettings.screenWidth * 526 / 1245;
        usedHeight += patternLP.height;
        patternLP.bottomMargin = (int) (105 * AppSettings.appScale);
        // The bottom margin is also reserved, giving the pattern block's full footprint in
        // usedHeight.
        usedHeight += patternLP.bottomMargin;

        //Boxes/Buttons
        View o = findViewById(AppUtils.getID("boxEmail", this));
        llp = (LinearLayout.LayoutParams) o.getLayoutParams();
        llp.bottomMargin = (int) (50 * AppSettings.appScale);
        // Input boxes and buttons share one width, 80% of the screen, so the form lines up.
        llp.width = (int) (AppSettings.screenWidth * 0.8);
        // A minimum height, not a fixed one, so the box can grow with large fonts.
        o.setMinimumHeight((int) (136 * AppSettings.appScale));

        o = findViewById(AppUtils.getID("boxPassword", this));
        llp = (LinearLayout.LayoutParams) o.getLayoutParams();
        llp.bottomMargin = (int) (50 * AppSettings.appScale);
        llp.width = (int) (AppSettings.screenWidth * 0.8);
        o.setMinimumHeight((int) (136 * AppSettings.appScale));

        //Email Edit
        emailField = (EditText) findViewById(AppUtils.getID("editEmail", this));
        emailField.setTypeface(AppSettings.fontRegular);
        emailField.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        //Password Edit
        passwordField = (EditText) findViewById(AppUtils.getID("editPassword", this));
        passwordField.setTypeface(AppSettings.fontRegular);
        passwordField.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        //Login
        Button btLogin = (Button) findViewById(AppUtils.getID("btLogin", this));
        llp = (LinearLayout.LayoutParams) btLogin.getLayoutParams();
        llp.bottomMargin = (int) (50 * AppSettings.appScale);
        llp.width = (int) (AppSettings.screenWidth * 0.8);
        llp.height = (int) (136 * AppSettings.appScale);
        btLogin.setTypeface(AppSettings.fontLight);
        btLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        // Opens the auth request; see loginListener.
        btLogin.setOnClickListener(loginListener);

        //Login As
        loginAsButton = (Button) findViewById(AppUtils.getID("btLogAs", this));
        llp = (LinearLayout.LayoutParams) loginAsButton.getLayoutParams();
        llp.bottomMargin = (int) (50 * AppSettings.appScale);
        llp.width = (int) (AppSettings.screenWidth * 0.8);
        llp.height = (int) (136 * AppSettings.appScale);
        loginAsButton.setTypeface(AppSettings.fontLight);
        loginAsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        // Fills the form with the selected saved user's email.
        loginAsButton.setOnClickListener(loginAsListener);

        //Switch
        Button btSwitch = (Button) findViewById(AppUtils.getID("btSwitch", this));
        llp = (LinearLayout.LayoutParams) btSwitch.getLayoutParams();
        llp.bottomMargin = (int) (20 * AppSettings.appScale);
        llp.width = (int) (AppSettings.screenWidth * 0.8);
        llp.height = (int) (136 * AppSettings.appScale);
        btSwitch.setTypeface(AppSettings.fontLight);
        btSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        // Both switch buttons share one listener, which decides between the saved-user list and a
        // blank form.
        btSwitch.setOnClickListener(switchListener);

        //Switch On Login
        Button btSwitchOnLogin = (Button) findViewById(AppUtils.getID("btSwitchOnLogin", this));
        llp = (LinearLayout.LayoutParams) btSwitchOnLogin.getLayoutParams();
        llp.bottomMargin = (int) (20 * AppSettings.appScale);
        llp.width = (int) (AppSettings.screenWidth * 0.8);
        llp.height = (int) (136 * AppSettings.appScale);
        btSwitchOnLogin.setTypeface(AppSettings.fontLight);
        btSwitchOnLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        btSwitchOnLogin.setOnClickListener(switchListener);

        //Switch
        btSwitch.setTypeface(AppSettings.fontLight);
        btSwitch.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        //Remember
        TextView labelRemember = (TextView) findViewById(AppUtils.getID("labelRemember", this));
        labelRemember.setTypeface(AppSettings.fontLight);
        labelRemember.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        //Forgot
        TextView labelForgot = (TextView) findViewById(AppUtils.getID("labelForgot", this));
        labelForgot.setTypeface(AppSettings.fontLight);
        labelForgot.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        // The whole recover area takes the tap, not only the label text.
        findViewById(AppUtils.getID("areaRecover", this)).setOnClickListener(recoverListener);

        ////SignUp
        //Tap
        TextView labelTap = (TextView) findViewById(AppUtils.getID("labelTap", this));
        labelTap.setTypeface(AppSettings.fontBold);
        labelTap.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        //No account
        TextView labelNoAccount = (TextView) findViewById(AppUtils.getID("labelNoaccount", this));
        labelNoAccount.setTypeface(AppSettings.fontLight);
        labelNoAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        //Sign up
        TextView labelSignUp = (TextView) findViewById(AppUtils.getID("labelSign", this));
        labelSignUp.setTypeface(AppSettings.fontBold);
        labelSignUp.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        labelSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login screen closes before the sign-up screen opens, so Back from sign-up
                // does not return here.
                finish();
                overridePendingTransition(AppUtils.getIDAnim("fade_in", LoginActivity.this), AppUtils.getIDAnim("fade_out", LoginActivity.this));

                //Start
                startActivity(new Intent(getApplicationContext(), SignupActivity.class));
                overridePendingTransition(AppUtils.getIDAnim("fade_in", LoginActivity.this), AppUtils.getIDAnim("fade_out", LoginActivity.this));
            }
        });

        //Reserved
        signUpPanel.measure(View.MeasureSpec.makeMeasureSpec(AppSettings.screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The sign-up strip is measured the same way as the title; its height plus a 20
        // density-scaled gap is held back from any stretched panel.
        reservedHeight = signUpPanel.getMeasuredHeight() + (int) (20 * AppSettings.density);

        //Check Login As log
        loginAsPanel.measure(View.MeasureSpec.makeMeasureSpec(AppSettings.screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // If the panel's natural height fits below the fixed content, it is stretched to fill what
        // is left after the reserved strip. Example: available 2000, used 900, reserved 150 gives
        // a height of 950. A taller panel keeps its natural height.
        if (usedHeight + loginAsPanel.getMeasuredHeight() < availableHeight) {
            int remainHeight = availableHeight - usedHeight - reservedHeight;
            FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) loginAsPanel.getLayoutParams();
            lp1.height = remainHeight;
            loginAsPanel.setLayoutParams(lp1);
        }

        //Check Login log
        loginPanel.measure(View.MeasureSpec.makeMeasureSpec(AppSettings.screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Same stretch rule for the email/password form.
        if (usedHeight + loginPanel.getMeasuredHeight() < availableHeight) {
            int remainHeight = availableHeight - usedHeight - reservedHeight;
            FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) loginPanel.getLayoutParams();
            lp1.height = remainHeight;
            loginPanel.setLayoutParams(lp1);
        }

        //Panel
        if (users.size() > 0) {
            // The rows must exist before the panel fades in, since buildUserList also sets the
            // title and remove-mode state.
            buildUserList();
            showSwitchPanel();
        }
        else {
            // With no saved users the form is the only way in.
            showLoginPanel();
        }

        //Remember
        SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
        // Defaults to false when the preference was never written.
        boolean rem = preferences.getBoolean("remember", false);
        if (rem) {
            rememberCheckBox.setChecked(true);
        }
        else {
            rememberCheckBox.setChecked(false);
        }

        //Listen for resize
        decorView = getWindow().getDecorView();
        // Keyboard show and hide are inferred from changes in the visible window height, seen on
        // every global layout pass.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Reused on every callback to avoid allocating a Rect per layout pass.
            private final Rect windowVisibleDisplayFrame = new Rect();

            @Override
            public void onGlobalLayout() {
                // Retrieve visible rectangle inside window.
                decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame);
                final int visibleHeight = windowVisibleDisplayFrame.height();

                // The first pass only records a baseline, because a change cannot be judged
                // without a previous height.
                if (lastVisibleHeight != 0) {

                    //Activate (keyboard open)
                    if (lastVisibleHeight > visibleHeight) {
                        // The content shrinks by the height the window lost. Example: 1800 visible
                        // before and 1100 now gives a change of 700, so the content height drops
                        // by 700.
                        int change = lastVisibleHeight - windowVisibleDisplayFrame.height();
                        adjustForKeyboard(change);
                    }
                    //Deactivate (keyboard close)
                    else if (lastVisibleHeight < visibleHeight) {
                        // Any growth is treated as the keyboard closing, and the full height is
                        // restored, not just the gained amount.
                        resetLayoutHeight();
                    }
                }
                // Saved on every pass, including unchanged ones, so the next comparison always
                // uses the latest frame.
                lastVisibleHeight = visibleHeight;
            }
        });

        //UI
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Run 100 ms later, after the window is set up.
                AppUtils.showSystemUI(LoginActivity.this);
            }
        }, 100);
    }

    /////////////
    private void showLoginPanel() {

        //Hide
        if (loginAsPanel.getVisibility() == View.VISIBLE) {
            // Fades out over 600 ms and only sets GONE when the animation ends, so the panel stays
            // in place while it fades.
            AppUtils.playAnimatorFloat(loginAsPanel, "alpha", 1, 0, 600, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    loginAsPanel.setVisibility(View.GONE);
                }
            });
        }

        //Hide
        if (switchPanel.getVisibility() == View.VISIBLE) {
            AppUtils.playAnimatorFloat(switchPanel, "alpha", 1, 0, 600, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    switchPanel.setVisibility(View.GONE);
                }
            });
        }

        //Show
        loginPanel.setVisibility(View.VISIBLE);
        // Made VISIBLE first, because an alpha animation on a GONE view would not be seen; the
        // fade-in (800 ms) runs longer than the 600 ms fade-outs.
        AppUtils.playAnimatorFloat(loginPanel, "alpha", 0, 1, 800, null, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

            }
        });


    }

    /////////////
    private void showLoginAsPanel() {

        //Hide
        if (switchPanel.getVisibility() == View.VISIBLE) {
            // Same fade-out rule as in showLoginPanel, for whichever other panel is showing.
            AppUtils.playAnimatorFloat(switchPanel, "alpha", 1, 0, 600, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    switchPanel.setVisibility(View.GONE);
                }
            });
        }

        //Hide
        if (loginPanel.getVisibility() == View.VISIBLE) {
            AppUtils.playAnimatorFloat(loginPanel, "alpha", 1, 0, 600, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    loginPanel.setVisibility(View.GONE);
                }
            });
        }

        //Show
        loginAsPanel.setVisibility(View.VISIBLE);
        // The login-as panel fades in while the other panels fade out.
        AppUtils.playAnimatorFloat(loginAsPanel, "alpha", 0, 1, 800, null, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

            }
        });


    }

    /////////////
    private void showSwitchPanel() {

        //Hide
        if (loginAsPanel.getVisibility() == View.VISIBLE) {
            // Fades out the login-as and form panels before the saved-user list returns.
            AppUtils.playAnimatorFloat(loginAsPanel, "alpha", 1, 0, 600, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    loginAsPanel.setVisibility(View.GONE);
                }
            });
        }

        //Hide
        if (loginPanel.getVisibility() == View.VISIBLE) {
            AppUtils.playAnimatorFloat(loginPanel, "alpha", 1, 0, 600, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    loginPanel.setVisibility(View.GONE);
                }
            });
        }

        //Show
        switchPanel.setVisibility(View.VISIBLE);
        // The list fades in at once; it may overlap the panels still fading out.
        AppUtils.playAnimatorFloat(switchPanel, "alpha", 0, 1, 800, null, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

            }
        });


    }

    /////////////
    private void showRemoveButtons() {
        // Stops one short of the child count because the last child of switchPanel is the remove
        // button, which has no btRemove view.
        for (int i = 0; i < switchPanel.getChildCount() - 1; i++) {
            switchPanel.getChildAt(i).findViewById(AppUtils.getID("btRemove", this)).setVisibility(View.VISIBLE);
        }
    }

    /////////////
    private void hideRemoveButtons() {
        for (int i = 0; i < switchPanel.getChildCount() - 1; i++) {
            // Same bound as showRemoveButtons, skipping the trailing remove button.
            switchPanel.getChildAt(i).findViewById(AppUtils.getID("btRemove", this)).setVisibility(View.GONE);
        }
    }

    /////////////
    private void resetLayoutHeight() {
        // Undoes every adjustForKeyboard shrink in one step by writing back the full-height
        // formula, so several shrinks do not have to be added back.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        lp.height = AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        // Changing the params alone does not relayout the view, so a new layout pass is requested.
        contentView.requestLayout();
    }

    /////////////
    private void buildUserList() {


        LayoutInflater li = getLayoutInflater();

        //Reset
        switchPanel.removeAllViews();
        // The height goes back to WRAP_CONTENT before rebuilding, so the measurement at the end
        // sees natural content and not a height stretched by an earlier call.
        FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams) switchPanel.getLayoutParams();
        lp1.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        switchPanel.setLayoutParams(lp1);

        // Walks the list backwards and inserts each row at index 0, so the rows end up in list
        // order. For three users: i=2 gives [u2], i=1 gives [u1,u2], i=0 gives [u0,u1,u2].
        for (int i = users.size() - 1; i >= 0; i--) {

            User u = users.get(i);
            FrameLayout userRow = (FrameLayout) li.inflate(AppUtils.getIDLayout("login_user_row", this), null);
            View container = userRow.findViewById(AppUtils.getID("container", this));
            // Both the container and the name field carry the list index and the same listener, so
            // a tap on either selects the same user.
            container.setTag(i);
            container.setOnClickListener(userClickListener);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) container.getLayoutParams();
            lp.width = (int) (AppSettings.screenWidth * 0.8);
            lp.topMargin = (int) (30 * AppSettings.appScale);
            lp.bottomMargin = (int) (30 * AppSettings.appScale);

            // The username is shown in an EditText that gets a click listener, so tapping it
            // selects the row like the container does.
            EditText username = (EditText) userRow.findViewById(AppUtils.getID("userName", this));
            username.setTypeface(AppSettings.fontRegular);
            username.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
            username.setText(u.username);
            username.setTag(i);
            username.setOnClickListener(userClickListener);

            // Sizes the row's remove icon; its visibility is set later by the remove-mode calls.
            lp = (FrameLayout.LayoutParams) userRow.findViewById(AppUtils.getID("btRemove", this)).getLayoutParams();
            lp.width = (int) (50 * AppSettings.appScale);
            lp.height = (int) (50 * AppSettings.appScale);

            //Consumer
            if (u.isConsumer == 1) {
                // Consumer rows show the picture box and hide the merchant box; the row layout
                // holds both.
                userRow.findViewById(AppUtils.getID("boxConsumer", this)).setVisibility(View.VISIBLE);
                userRow.findViewById(AppUtils.getID("boxMerchant", this)).setVisibility(View.GONE);

                PorterShapeImageView pic = (PorterShapeImageView) userRow.findViewById(AppUtils.getID("pic", this));
                lp = (FrameLayout.LayoutParams) pic.getLayoutParams();
                lp.width = (int) (116 * AppSettings.appScale);
                lp.height = (int) (100 * AppSettings.appScale);

                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) userRow.findViewById(AppUtils.getID("boxConsumer", this)).getLayoutParams();
                llp.setMarginStart((int) (20 * AppSettings.appScale));

                // Glide loads the picture asynchronously into the row.
                Glide.with(this).load(u.pic).into(pic);
            }
            //Merchant
            else {
                userRow.findViewById(AppUtils.getID("boxConsumer", this)).setVisibility(View.GONE);
                userRow.findViewById(AppUtils.getID("boxMerchant", this)).setVisibility(View.VISIBLE);

                // Merchant rows size a star frame at the consumer picture's size and place a much
                // smaller picture inside it.
                PorterShapeImageView pic = (PorterShapeImageView) userRow.findViewById(AppUtils.getID("picMerchant", this));
                lp = (FrameLayout.LayoutParams) userRow.findViewById(AppUtils.getID("star", this)).getLayoutParams();
                lp.width = (int) (116 * AppSettings.appScale);
                lp.height = (int) (100 * AppSettings.appScale);

                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) userRow.findViewById(AppUtils.getID("boxMerchant", this)).getLayoutParams();
                llp.setMarginStart((int) (20 * AppSettings.appScale));

                lp = (FrameLayout.LayoutParams) pic.getLayoutParams();
                lp.width = (int) (38 * AppSettings.appScale);
                lp.height = (int) (34 * AppSettings.appScale);

                // Moves the small merchant picture down by 27 scaled units inside the star.
                pic.setY(27 * AppSettings.appScale);

                Glide.with(this).load(u.pic).into(pic);
            }

            // Insert at the front; see the order trace at the loop head.
            switchPanel.addView(userRow, 0);
        }

        //Remove
        removeButton = (Button) li.inflate(AppUtils.getIDLayout("button_login_remove", this), null);
        // Toggles remove mode: the title, the button label and every row's remove icon flip
        // together.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Back
                if (removeMode) {
                    titleLabel.setText(loginLabelText);
                    removeButton.setText(getResources().getString(AppUtils.getIDString("STR_REMOVE", LoginActivity.this)));
                    hideRemoveButtons();
                }
                //Remove
                else {
                    titleLabel.setText(removeUserLabelText);
                    removeButton.setText(getResources().getString(AppUtils.getIDString("STR_BACK", LoginActivity.this)));
                    showRemoveButtons();
                }

                // The flag flips after the UI is updated, so each branch reads the mode that was
                // active when tapped.
                removeMode = !removeMode;
            }
        });
        removeButton.setTypeface(AppSettings.fontLight);
        removeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        // Added last so it stays the final child, which the remove-icon loops rely on.
        switchPanel.addView(removeButton);


        // An inflate with a null root leaves the button without layout params. addView then gives
        // it LinearLayout params, so the cast only works after addView.
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) removeButton.getLayoutParams();
        llp.bottomMargin = (int) (50 * AppSettings.appScale);
        llp.width = (int) (AppSettings.screenWidth * 0.8);
        llp.height = (int) (136 * AppSettings.appScale);
        llp.gravity = Gravity.CENTER;

        //Set
        if (!removeMode) {
            // Reapplies the current mode to the rebuilt rows, so a rebuild during remove mode
            // keeps the remove icons showing.
            titleLabel.setText(loginLabelText);
            removeButton.setText(getResources().getString(AppUtils.getIDString("STR_REMOVE", this)));
            hideRemoveButtons();
        }
        else {
            titleLabel.setText(removeUserLabelText);
            removeButton.setText(getResources().getString(AppUtils.getIDString("STR_BACK", this)));
            showRemoveButtons();
        }

        // Same fill rule as in onCreate: stretch the list into the free height only when its
        // natural height fits.
        switchPanel.measure(View.MeasureSpec.makeMeasureSpec(AppSettings.screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if (usedHeight + switchPanel.getMeasuredHeight() < availableHeight) {
            int remainHeight = availableHeight - usedHeight - reservedHeight;
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) switchPanel.getLayoutParams();
            lp.height = remainHeight;
            switchPanel.setLayoutParams(lp);
        }
    }

    //Login AS
    private View.OnClickListener loginAsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Prefills the chosen user's email and clears the password, so the user has to type it
            // each time.
            emailField.setText(users.get(selectedIndex).email);
            passwordField.setText("");

            //Show login
            showLoginPanel();
        }
    };

    //Login
    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both fields are required; an empty one shows a red alert and no request is sent.
            if (emailField.getText().toString().equals("") || passwordField.getText().toString().equals("")) {
                MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_MISSING_MANDATORY", LoginActivity.this)), AppUtils.getIDColor("RED", LoginActivity.this));
            }
            else {

                //Hide keyboard
                AppUtils.hideKeyboard(LoginActivity.this, emailField.getWindowToken());

                //Loading
                handler.post(showLoadingRunnable);

                // The spinner is posted before the request; the request sends the email and the
                // MD5 hex of the password, encoded with the platform default charset.
                WSManager.doAuth(LoginActivity.this, emailField.getText().toString(), Hashing.md5().hashString(passwordField.getText().toString(), Charset.defaultCharset()).toString());
            }
        }
    };

    //Switch
    private View.OnClickListener switchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //Show Switch
            if (users.size() > 1) {
                // The list is shown again only when there is more than one saved user; with one or
                // none the form opens blank.
                showSwitchPanel();
            }
            else {
                // Clears the picture loaded for the last selected user so the blank form shows no
                // stale face.
                Glide.with(LoginActivity.this).clear(picImage);
                emailField.setText("");
                passwordField.setText("");

                showLoginPanel();
            }

        }
    };

    //Recover
    private View.OnClickListener recoverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            //Start Recover
            overridePendingTransition(AppUtils.getIDAnim("fade_in", LoginActivity.this), AppUtils.getIDAnim("fade_out", LoginActivity.this));

            //Start
            startActivity(new Intent(getApplicationContext(), RecoverActivity.class));
            // The login screen is not finished, so returning from recovery lands back here.
            overridePendingTransition(AppUtils.getIDAnim("fade_in", LoginActivity.this), AppUtils.getIDAnim("fade_out", LoginActivity.this));
        }
    };

    //Show Loading
    private Runnable showLoadingRunnable = new Runnable() {
        // Assumes the spinner image's background is an AnimationDrawable; the frame animation
        // starts before the overlay is shown.
        @Override
        public void run() {
            ((AnimationDrawable) loadingImage.getBackground()).start();
            loadingPanel.setVisibility(View.VISIBLE);
        }
    };

    //Hide Loading
    private Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            ((AnimationDrawable) loadingImage.getBackground()).stop();
            loadingPanel.setVisibility(View.GONE);
        }
    };

    //Open
    private void adjustForKeyboard(int change) {
        // Shrinks the content by the given number of pixels; several calls add up until
        // resetLayoutHeight restores the full height.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        lp.height -= change;
        contentView.requestLayout();
    }


    //User selected
    private View.OnClickListener userClickListener = new View.OnClickListener() {
        // Normal mode picks a user for login-as; remove mode deletes the tapped user.
        @Override
        public void onClick(View v) {

            //Show Login As
            if (!removeMode) {
                //Pic as background
                selectedIndex = (int) v.getTag();
                // The chosen user's picture goes into the large header image.
                Glide.with(LoginActivity.this).load(users.get(selectedIndex).pic).into(picImage);

                //Button
                String as = String.format(getResources().getString(AppUtils.getIDString("STR_LOGIN_AS", LoginActivity.this)), users.get(selectedIndex).username);
                // The login-as label is a formatted string with the chosen username put in.
                loginAsButton.setText(as);

                //Show
                showLoginAsPanel();
            }
            //Show Remove
            else {
                // The tag is the index into users as it was when the rows were built.
                int index = (int) v.getTag();

                String id = users.get(index).id;
                // Deletes from the database by id, then reloads the list, so the local copy
                // matches storage.
                DbService.sharedInstance(LoginActivity.this).removeUser(id);

                // Old rows are cleared first, because their tags point into the previous list.
                switchPanel.removeAllViews();
                users = DbService.sharedInstance(LoginActivity.this).getUsers();

                //Show Login Panel
                if (users.size() == 0) {
                    // With no users left the form is the only option, so it is reset and shown.
                    Glide.with(LoginActivity.this).clear(picImage);
                    emailField.setText("");
                    passwordField.setText("");
                    showLoginPanel();
                }
                //Show User List
                else {
                    // removeMode stays true, so the rebuilt rows still show their remove icons and
                    // more users can be deleted in a row.
                    buildUserList();
                    showSwitchPanel();
                    showRemoveButtons();
                }
            }
        }
    };
}
