/*
 * Launch screen that fills shared AppSettings, MyLog and DataBaseHelper values, then sends the
 * user to one of four places: the intro buttons, LoginActivity, or straight into the merchant or
 * consumer home. onCreate sizes the splash and loading views and posts initRunnable 100 ms later.
 * That runnable sizes the intro layout and, after another 200 ms, reads the stored users: with
 * none the intro stays visible, with the "remember" preference off it opens LoginActivity, and
 * otherwise it authenticates the first stored user. ServerEvent then chains the auth reply to a
 * merchant or consumer fetch, carrying the user, dateTerms and dateLogin fields between steps, and
 * every failure falls back to LoginActivity.
 */
package com.selribex.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.hash.Hashing;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.selribex.common.core.DataBaseHelper;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Consumer;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.User;
import com.selribex.common.services.DbService;
import com.selribex.common.support.SupportHelpers;

import io.fabric.sdk.android.Fabric;

import java.nio.charset.Charset;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Receives web-service replies through ServerEvent and alert button presses through
 * MyAlertOnButtonClick; each successful path ends by starting another activity and finishing this
 * one.
 */
public class IntroActivity extends Activity implements WSManager.WSServerListener, MyAlert.MyAlertListener {
    /**
     * Created while the activity is constructed on the main thread, so both delayed runnables
     * touch views on the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Set only in the remembered-login branch of initRunnable; ServerEvent reads its email and
     * password when building profiles, so profile replies assume that branch ran first.
     */
    private User user;
    /**
     * Filled from the auth reply and copied into the fetched Merchant or Consumer; stays null when
     * the reply omits the field or sends JSON null.
     */
    private String dateTerms;
    private String dateLogin;

    private FrameLayout contentLayout;

    private Button loginButton;
    private Button signupButton;

    /**
     * Assigned in onCreate before initRunnable is posted, so the delayed code can hide it.
     */
    private FrameLayout splashPanel;


    /**
     * Runs 100 ms after onCreate, once the content view is set, and relies on AppSettings values
     * measured there, such as appScale and screenWidth.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            contentLayout = (FrameLayout) findViewById(AppUtils.getID("content", IntroActivity.this));
            ImageView pattern = (ImageView) findViewById(AppUtils.getID("pattern", IntroActivity.this));
            ImageView logo = (ImageView) findViewById(AppUtils.getID("logo", IntroActivity.this));
            TextView labelTag = (TextView) findViewById(AppUtils.getID("labelTag", IntroActivity.this));
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
            // Keeps the content clear of the status and navigation bars, whose heights onCreate
            // measured.
            flp.topMargin = AppSettings.statusBarHeight;
            flp.bottomMargin = AppSettings.navigationHeight;
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) logo.getLayoutParams();
            // Sizes are given for a 1245 px wide design and scaled by appScale; on a 1080 px wide
            // screen appScale is about 0.8675, so the logo becomes 772 × 242 px after int
            // truncation.
            llp.width = (int) (890 * AppSettings.appScale);
            llp.height = (int) (280 * AppSettings.appScale);
            llp.topMargin = (int) (150 * AppSettings.appScale);
            llp.bottomMargin = (int) (80 * AppSettings.appScale);

            labelTag.setTypeface(AppSettings.fontRegular);
            labelTag.setTextSize(TypedValue.COMPLEX_UNIT_PX, 54 * AppSettings.appScale);
            llp = (LinearLayout.LayoutParams) labelTag.getLayoutParams();
            llp.width = (int) (890 * AppSettings.appScale);
            llp.bottomMargin = (int) (80 * AppSettings.appScale);

            View layout = findViewById(AppUtils.getID("buttons", IntroActivity.this));

            llp = (LinearLayout.LayoutParams) layout.getLayoutParams();
            llp.height = (int) (160 * AppSettings.appScale);

            llp = (LinearLayout.LayoutParams) pattern.getLayoutParams();
            llp.width = AppSettings.screenWidth;
            // Keeps the pattern at a 1242:871 aspect ratio across the full width; for 1080 px
            // width the height is 1080 × 871 / 1242 = 757 with integer division.
            llp.height = llp.width * 871 / 1242;

            loginButton = (Button) findViewById(AppUtils.getID("btLogin", IntroActivity.this));
            loginButton.setTypeface(AppSettings.fontLight);
            loginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 74);
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing removes the intro from the back stack, so Back from the login
                    // screen does not return here.
                    IntroActivity.this.startActivity(new Intent(IntroActivity.this.getApplicationContext(), LoginActivity.class));
                    IntroActivity.this.finish();
                }
            });

            signupButton = (Button) findViewById(AppUtils.getID("btSignup", IntroActivity.this));
            signupButton.setTypeface(AppSettings.fontLight);
            signupButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 74);
            signupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IntroActivity.this.startActivity(new Intent(IntroActivity.this.getApplicationContext(), SignupActivity.class));
                    IntroActivity.this.finish();
                }
            });


            // A second delay of 200 ms runs before the stored users are read and the destination
            // is chosen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ArrayList<User> users = DbService.sharedInstance(IntroActivity.this).getUsers();
                    // With no stored user, restoring system UI and hiding the splash reveals the
                    // intro with its login and signup buttons; no request is sent.
                    if (users.size() == 0) {
                        AppUtils.showSystemUI(IntroActivity.this);
                        splashPanel.setVisibility(View.GONE);
                        return;
                    }
                    // Defaults to false, so a missing preference sends the user to LoginActivity.
                    boolean remember = getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("remember", false);
                    if (remember) {
                        // Only the first stored user is tried, however many are saved.
                        user = users.get(0);

                        // The intro and splash are both hidden, so only the spinning loader shows
                        // while the auth request is pending; it stays until ServerEvent navigates
                        // away.
                        contentLayout.setVisibility(View.GONE);
                        splashPanel.setVisibility(View.GONE);

                        Animation animation = AnimationUtils.loadAnimation(IntroActivity.this, AppUtils.getIDAnim("rotate", IntroActivity.this));
                        // Keeps the wheel at the animation's final transform when it ends.
                        animation.setFillAfter(true);

                        loadingWheel.startAnimation(animation);
                        loadingPanel.setVisibility(View.VISIBLE);

                        // The stored password is sent as the hex MD5 digest of its bytes in the
                        // platform default charset; the reply arrives in ServerEvent as WS_AUTH.
                        WSManager.doAuth(IntroActivity.this, user.email, Hashing.md5().hashString(user.password, Charset.defaultCharset()).toString());
                    } else {
                        IntroActivity.this.startActivity(new Intent(IntroActivity.this.getApplicationContext(), LoginActivity.class));
                        IntroActivity.this.finish();
                    }
                }
            }, 200);
        }
    };

    @Override
    public void MyAlertOnButtonClick(int id, int which) {
        switch (id) {
            case 9999:
                IntroActivity.this.startActivity(new Intent(IntroActivity.this.getApplicationContext(), LoginActivity.class));
                IntroActivity.this.finish();
                break;
        }
    }

    private Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            loadingPanel.setVisibility(View.VISIBLE);
        }
    };

    private Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            loadingWheel.clearAnimation();
            loadingPanel.setVisibility(View.GONE);
        }
    };


    /**
     * Assigned in onCreate; initRunnable shows the panel and starts the wheel's rotation.
     */
    private FrameLayout loadingPanel;
    private ImageView loadingWheel;
    private ImageView loadingLogo;

    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {
        // A reply that arrives after the activity has started finishing is dropped, so it cannot
        // start a second activity.
        if (this.isFinishing()) return;
        if (entry.getResponseCode() != 200) {
            IntroActivity.this.startActivity(new Intent(IntroActivity.this.getApplicationContext(), LoginActivity.class));
            IntroActivity.this.finish();
            return;
        }
        if (entry.getMethod() == WSManager.WS_AUTH) {
            JsonObject jsonObject = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
            // The server reports success as err.code 0 inside the body, separately from the HTTP
            // status checked above.
            JsonPrimitive jp = jsonObject.getAsJsonObject("err").getAsJsonPrimitive("code");
            int code = jp.getAsInt();
            if (code == 0) {
                JsonObject data = jsonObject.get("data").getAsJsonObject();

                // Both profiles are cleared so that only the one fetched next is set.
                AppSettings.currentMerchant = null;
                AppSettings.currentConsumer = null;

                // The token is stored in the static WSManager field before the profile request is
                // queued.
                WSManager.TOKEN = data.get("auth_token").getAsString();
                // A missing key and an explicit JSON null both leave the field unchanged;
                // getAsString on JsonNull throws, so the null check is needed.
                if (data.has("date_terms") && data.get("date_terms") != JsonNull.INSTANCE) {
                    dateTerms = data.get("date_terms").getAsString();
                }
                if (data.has("date_login") && data.get("date_login") != JsonNull.INSTANCE) {
                    dateLogin = data.get("date_login").getAsString();
                }

                // Only the value 1 selects the consumer fetch; 0 or any other value goes to the
                // merchant fetch.
                byte isConsumer = data.get("is_consumer").getAsByte();


                if (isConsumer == 1)
                    WSManager.doGetConsumer(this);
                else
                    WSManager.doGetMerchant(this);

            } else {
                IntroActivity.this.startActivity(new Intent(IntroActivity.this.getApplicationContext(), LoginActivity.class));
                IntroActivity.this.finish();
            }

        } else if (entry.getMethod() == WSManager.WS_GET_MERCHANT) {
            JsonObject jsonObject = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
            JsonPrimitive jp = jsonObject.getAsJsonObject("err").getAsJsonPrimitive("code");
            int code = jp.getAsInt();
            if (code == 0) {
                JsonObject data = jsonObject.get("data").getAsJsonObject();
                // The email comes from the stored user and the dates from the auth step;
                // parseMerchant fills in the rest from data.
                AppSettings.currentMerchant = new Merchant();
                AppSettings.currentMerchant.email = user.email;
                AppSettings.currentMerchant.dateTerms = dateTerms;
                AppSettings.currentMerchant.dateLogin = dateLogin;

                SupportHelpers.parseMerchant(AppSettings.currentMerchant, data);

                // Rewrites the stored user with the server's name, id, email and picture but keeps
                // the local password, so the next launch authenticates the same way; username and
                // fullname both take the merchant name.
                User use = new User();
                use.username = use.fullname = AppSettings.currentMerchant.name;
                use.id = AppSettings.currentMerchant.id;
                use.email = AppSettings.currentMerchant.email;
                use.password = user.password;
                use.pic = AppSettings.currentMerchant.pic;
                use.isConsumer = 0;
                // A null picture is saved as an empty string.
                if (use.pic == null) use.pic = "";

                DbService.sharedInstance(this).updateUser(use);

                Intent intent = new Intent(IntroActivity.this.getApplicationContext(), MainMerchant.class);
                // The launch intent's area, id_area, id_target and id_user extras are forwarded
                // only when id_target is present and equals this user's id; otherwise the home
                // screen opens without them.
                if (getIntent().getExtras() != null && (getIntent().getExtras().getString("id_target") != null) && (getIntent().getExtras().getString("id_target").equals(use.id))) {
                    intent.putExtra("area",getIntent().getExtras().getString("area"));
                    intent.putExtra("id_area",getIntent().getExtras().getString("id_area"));
                    intent.putExtra("id_target",getIntent().getExtras().getString("id_target"));
                    intent.putExtra("id_user",getIntent().getExtras().getString("id_user"));
                }
                IntroActivity.this.startActivity(intent);
                // The fade is set after startActivity for the opening transition and again after
                // finish for the closing one.
                IntroActivity.this.overridePendingTransition(AppUtils.getIDAnim("fade_in", IntroActivity.this), AppUtils.getIDAnim("fade_out", IntroActivity.this));
                IntroActivity.this.finish();
                IntroActivity.this.overridePendingTransition(AppUtils.getIDAnim("fade_in", IntroActivity.this), AppUtils.getIDAnim("fade_out", IntroActivity.this));

            } else {
                IntroActivity.this.startActivity(new Intent(IntroActivity.this.getApplicationContext(), LoginActivity.class));
                IntroActivity.this.finish();
            }

        } else if (entry.getMethod() == WSManager.WS_GET_CONSUMER) {
            // Mirrors the merchant branch, but parses with parseConsumerJson, keeps separate full
            // and user names and saves the user with isConsumer 1.
            JsonObject jsonObject = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
            JsonPrimitive jp = jsonObject.getAsJsonObject("err").getAsJsonPrimitive("code");
            int code = jp.getAsInt();
            if (code == 0) {
                JsonObject data = jsonObject.get("data").getAsJsonObject();
                AppSettings.currentConsumer = new Consumer();
                AppSettings.currentConsumer.email = user.email;
                AppSettings.currentConsumer.dateTerms = dateTerms;
                AppSettings.currentConsumer.dateLogin = dateLogin;
                SupportHelpers.parseConsumerJson(AppSettings.currentConsumer, data);

                User use = new User();
                use.fullname = AppSettings.currentConsumer.fullName;
                use.username = AppSettings.currentConsumer.userName;
                use.id = AppSettings.currentConsumer.id;
                use.email = AppSettings.currentConsumer.email;
                use.password = user.password;
                use.pic = AppSettings.currentConsumer.pic;
                use.isConsumer = 1;
                if (use.pic == null) use.pic = "";

                DbService.sharedInstance(this).updateUser(use);

                Intent intent = new Intent(IntroActivity.this.getApplicationContext(), MainConsumer.class);
                if (getIntent().getExtras() != null && (getIntent().getExtras().getString("id_target") != null) && (getIntent().getExtras().getString("id_target").equals(use.id))) {
                    intent.putExtra("area",getIntent().getExtras().getString("area"));
                    intent.putExtra("id_area",getIntent().getExtras().getString("id_area"));
                    intent.putExtra("id_target",getIntent().getExtras().getString("id_target"));
                    intent.putExtra("id_user",getIntent().getExtras().getString("id_user"));
                }
                IntroActivity.this.startActivity(intent);
                IntroActivity.this.overridePendingTransition(AppUtils.getIDAnim("fade_in", IntroActivity.this), AppUtils.getIDAnim("fade_out", IntroActivity.this));
                IntroActivity.this.finish();
                IntroActivity.this.overridePendingTransition(AppUtils.getIDAnim("fade_in", IntroActivity.this), AppUtils.getIDAnim("fade_out", IntroActivity.this));

            } else {
                IntroActivity.this.startActivity(new Intent(IntroActivity.this.getApplicationContext(), LoginActivity.class));
                IntroActivity.this.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // System UI stays hidden during the splash; initRunnable restores it only when no user is
        // stored.
        AppUtils.hideSystemUI(IntroActivity.this);
        Fabric.with(this, new Crashlytics());
        setContentView(AppUtils.getIDLayout("activity_into", this));

        // SQLCipher's native libraries must be loaded before DbService opens the database in
        // initRunnable.
        SQLiteDatabase.loadLibs(IntroActivity.this);

        // The database password itself is never written to the log.
        MyLog.log("PASS: <hidden>");

        DataBaseHelper.password = AppUtils.xorDecrypt("", "");
        MyLog.logName = getResources().getString(AppUtils.getIDString("STR_APP_SCHOPP_NAME", IntroActivity.this));
        MyLog.LEVEL = 3;

        AppSettings.fontLight = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
        AppSettings.fontRegular = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        AppSettings.fontBold = Typeface.createFromAsset(getAssets(), "OpenSans-Bold.ttf");
        AppSettings.fontSemiBold = Typeface.createFromAsset(getAssets(), "OpenSans-Semibold.ttf");

        AppSettings.statusBarHeight = AppUtils.getStatusBarHeight(this);
        AppSettings.navigationHeight = AppUtils.getNavigationBarHeight(this);

        Point screenSize = AppUtils.getScreenSize(this);
        AppSettings.screenWidth = screenSize.x;
        AppSettings.screenHeight = screenSize.y;

        // Every scaled size derives from this ratio to a 1245 px design width: 1080 px gives about
        // 0.8675, and 1440 px about 1.157.
        AppSettings.appScale = AppSettings.screenWidth / 1245.0f;
        AppSettings.density = getResources().getDisplayMetrics().density;

        // Devices with a diagonal of 5.9 inches or more count as tablets.
        AppSettings.isTablet = AppUtils.getScreenInches(IntroActivity.this) >= 5.9f;

        MyLog.log("SCREEN SIZE: " + AppUtils.getScreenInches(IntroActivity.this));

        AppSettings.isKindle = AppUtils.isFireDevice();

        ImageView imageLoading = (ImageView) findViewById(AppUtils.getID("imageLoading", this));
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) imageLoading.getLayoutParams();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the splash drawable's dimensions are decoded; no bitmap is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), AppUtils.getIDDrawable("splash", this), options);
        // Scales the splash to cover the screen by fitting the height first, then fitting the
        // width instead if that width does not exceed the screen width. A 1242 × 2208 image on a
        // 1080 × 2340 screen gets 2340 × 1242 / 2208 = 1316 px wide, which is kept and overflows
        // the sides.
        flp.width = AppSettings.screenHeight * options.outWidth / options.outHeight;
        flp.height = AppSettings.screenHeight;
        if (flp.width <= AppSettings.screenWidth) {
            flp.width = AppSettings.screenWidth;
            flp.height = AppSettings.screenWidth * options.outHeight / options.outWidth;
        }
        imageLoading.setLayoutParams(flp);

        loadingPanel = (FrameLayout) findViewById(AppUtils.getID("panelLoading", this));

        loadingWheel = (ImageView) findViewById(AppUtils.getID("imageLoadingWheel", this));
        flp = (FrameLayout.LayoutParams) loadingWheel.getLayoutParams();
        // The loading wheel takes half the screen width and the logo a quarter, both square.
        flp.width = AppSettings.screenWidth / 2;
        flp.height = AppSettings.screenWidth / 2;

        loadingLogo = (ImageView) findViewById(AppUtils.getID("imageLoadingLogo", this));
        flp = (FrameLayout.LayoutParams) loadingLogo.getLayoutParams();
        flp.width = AppSettings.screenWidth / 4;
        flp.height = AppSettings.screenWidth / 4;

        TextView text = (TextView) findViewById(AppUtils.getID("labelLoadingTag", this));
        text.setTypeface(AppSettings.fontRegular);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * AppSettings.appScale);

        TextView link = (TextView) findViewById(AppUtils.getID("txtConnect", this));
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Failures to open the link, such as no app handling ACTION_VIEW, are ignored, so
                // the tap does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.app-company.example/beabillionaire"));
                    startActivity(intent);
                } catch (Exception ignore) {
                }
            }
        });
        link.setTypeface(AppSettings.fontLight);
        link.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * AppSettings.appScale);

        link = (TextView) findViewById(AppUtils.getID("txtBecome", this));
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.app-company.example/a-member"));
                    startActivity(intent);
                } catch (Exception ignore) {
                }
            }
        });
        link.setTypeface(AppSettings.fontLight);
        link.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * AppSettings.appScale);

        View logo = findViewById(AppUtils.getID("imageSplashLogo", this));
        flp = (FrameLayout.LayoutParams) logo.getLayoutParams();
        flp.width = (int) (351 * AppSettings.appScale);
        flp.height = (int) (351 * AppSettings.appScale);

        splashPanel = (FrameLayout) findViewById(AppUtils.getID("panelSplash", this));

        splashPanel.setOnClickListener(AppSettings.emptyClick);

        WSManager.S =  AppUtils.xorDecrypt("", "");
        // initRunnable runs 100 ms after this point, and the splash shows in the meantime.
        handler.postDelayed(initRunnable, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
