/*
 * Holds process-wide state and constants as public static fields that any class can read or
 * overwrite. These cover screen metrics, the loaded consumer or merchant, fonts, location, ad
 * settings, notification type keys and the current push token. Nothing here is saved, so each
 * field starts at its declared default when the process starts and keeps whatever value code last
 * assigns.
 */
package com.selribex.common;

import android.graphics.Typeface;
import android.location.Location;
import android.view.View;

import com.selribex.common.model.Consumer;
import com.selribex.common.model.Merchant;

public class AppSettings {

    /**
     * Scale factors start at 1 and sizes at 0 until code measures the screen, so reads made before
     * that get these defaults.
     */
    public static float density = 1;
    public static float appScale = 1;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int navigationHeight = 0;

    /**
     * Held in memory only; null means no user of that kind is loaded.
     */
    public static Consumer currentConsumer = null;
    public static Merchant currentMerchant = null;

    public static boolean isTablet = false;
    public static boolean isKindle = false;
    public static boolean useAmazonServices = false;
    public static int statusBarHeight = 0;
    public static int topBarHeight = 0;

    public static Typeface fontLight = null;
    public static Typeface fontRegular = null;
    public static Typeface fontSemiBold = null;
    public static Typeface fontBold = null;

    public static Location myLocation = null;

    public static final String logName = "Schopp";

    /**
     * Defaults to false until code assigns it.
     */
    public static boolean useAds;

    public static String mopubBannerUnitId;
    public static String mopubInterstitialUnitId;

    public static final int MAX_COMMENTS_FEED = 3;

    public static int contentHeight = 0;
    /**
     * Numeric notification categories with distinct values from 1 to 4.
     */
    public static final int NOTIFY_TYPE_CONSUMER = 1;
    public static final int NOTIFY_TYPE_MERCHANT = 2;
    public static final int NOTIFY_TYPE_POST = 3;
    public static final int NOTIFY_TYPE_PROMO = 4;

    //    Notification Keys
    public static String NOTIFICATION_TYPE_COMMENT_POST = "COMMENT_POST";
    /**
     * String keys for notification types. They are not final, so any code can reassign them at run
     * time.
     */
    public static String NOTIFICATION_TYPE_FW_POST = "FW_POST";
    public static String NOTIFICATION_TYPE_LIKE_POST = "LIKE_POST";
    public static String NOTIFICATION_TYPE_FOLLOW_CONSUMER = "FOLLOW_CONSUMER";
    public static String NOTIFICATION_TYPE_MERCHANT_PROMO = "PROMO_MERCHANT";
    public static String NOTIFICATION_TYPE_MERCHANT_CARD = "CARD_MERCHANT";
    public static String NOTIFICATION_TYPE_POST = "POST";
    public static String NOTIFICATION_TYPE_LOOK_PROFILE = "LOOK_PROFILE";

    public static String NOTIFICATION_TYPE_ONMERCH_POST = "POST_ON_MERCH" ;
    public static String NOTIFICATION_TYPE_ONMERCH_COMMENT = "COMMENT_ON_MERCH" ;
    public static String NOTIFICATION_TYPE_ONMERCH_LOOK = "LOOK_ON_MERCH" ;
    public static String NOTIFICATION_TYPE_ONMERCH_LIKE = "LIKE_ON_MERCH" ;
    public static String NOTIFICATION_TYPE_ONMERCH_FOLLOW = "FOLLOW_ON_MERCH" ;
    public static String NOTIFICATION_TYPE_ONMERCH_FW = "FW_ON_MERCH" ;

    public static String OFFERS_STATUS_LIVE = "LIVE";
    public static String OFFERS_STATUS_ARCHIVE = "ARCHIVE";

//    Firebase Cloud Messaging
    public static String FIRToken;

    /**
     * Null until code assigns a main screen.
     */
    public static MainInterface currentMainScreen = null;

    //    ad units
    public static final String kBannerUnit = "XFgMVn0ETz8DfVdQaAFSJXITW1N9ZkY0YVBEAzgFdl1QXgIHfX5XG3NabANXBlcMVHEAHmxQcVVfPVUFICVCDwB8ZUUzYwMUC2kGd1hbC1xWeHtSSSENPFVRU1YLBioEHjsDflBRaQMBIiFDXwVyMkBhNgQSUjsBJ1gBXVZVKHE=";
    public static final String kInterUnit = "en95I3xYeH4hXg1DCw9aJVtPU3p3Y3Eicid4IHgyCnZ7eS";

    public static final String kBannerHomeUnit = "XA9dBigCTGhdeQJbPAVXdXVPXAR/bxFiZwRIVTxQfFxUD1UHfHBRGA==";

    /**
     * A shared listener whose onClick does nothing, for places that need a click handler but no
     * action.
     */
    public static View.OnClickListener emptyClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

        }
    };
}
