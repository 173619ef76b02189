/*
 * Runs the merchant's tabbed main screen and acts as the navigation hub that its fragments call
 * back into. onCreate sizes the layout containers from the screen width, adds the five tab
 * fragments to one container with every tab but home hidden, and then stacks the terms screen or
 * the first-run steps on top when needed. Each pushed fragment is kept in backStack, and back
 * handling and tab taps treat its last entry as the visible screen. Broadcast methods (refresh,
 * reload, user image, smile, follow) walk backStack and then the tabs, calling each one that
 * implements FragmentInterface. While firstExperience is set, pushed screens go into the
 * full-height top container, and back steps through the first-run sequence instead of closing it.
 */
package com.selribex.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.common.collect.Iterables;
import com.google.firebase.iid.FirebaseInstanceId;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Brand;
import com.selribex.common.model.Card;
import com.selribex.common.model.PinData;
import com.selribex.common.model.Promotion;
import com.selribex.common.model.User;
import com.selribex.common.model.UserDevice;
import com.selribex.common.services.DbService;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.views.BrandsFragment;
import com.selribex.common.views.ChangeEmailFragment;
import com.selribex.common.views.ChangePasswordFragment;
import com.selribex.common.views.CommentsFragment;
import com.selribex.common.views.CommentsListFragment;
import com.selribex.common.views.CreateBrandFragment;
import com.selribex.common.views.CreateStatementFragment;
import com.selribex.common.views.HashtagsFragment;
import com.selribex.common.views.InviteFriendsFragment;
import com.selribex.common.views.common.ConsumerDetailFragment;
import com.selribex.common.views.common.ConsumersFragment;
import com.selribex.common.views.common.MapOnePinFragment;
import com.selribex.common.views.common.MapPinPlacerFragment;
import com.selribex.common.views.common.MerchantDetailFragment;
import com.selribex.common.views.common.PostsFragment;
import com.selribex.common.views.common.SchoppingNewsFragment;
import com.selribex.common.views.common.TermsFragment;
import com.selribex.common.views.consumer.LocalPromotionsFragment;
import com.selribex.common.views.merchant.MerchantAnalyticsFragment;
import com.selribex.common.views.merchant.MerchantCardFragment;
import com.selribex.common.views.merchant.MerchantCustomerRedeemFragment;
import com.selribex.common.views.merchant.MerchantCustomersFragment;
import com.selribex.common.views.merchant.MerchantEditProfileFragment;
import com.selribex.common.views.merchant.MerchantHomeFragment;
import com.selribex.common.views.merchant.MerchantNotificationsFragment;
import com.selribex.common.views.merchant.MerchantOffersFragment;
import com.selribex.common.views.merchant.MerchantOptionsFragment;
import com.selribex.common.views.merchant.MerchantPromoFragment;
import com.selribex.common.views.merchant.MerchantStartupStep1;
import com.selribex.common.views.merchant.MerchantStartupStep2;
import com.selribex.common.views.merchant.MerchantStartupStep3;
import com.selribex.common.views.merchant.MerchantTutorial;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * The merchant's main screen, started after a merchant logs in: the merchant's counterpart of
 * MainConsumer, with the home, offers, customers, analytics and profile tabs.
 */
public class MainMerchant extends FragmentActivity implements MainInterface, MyAlert.MyAlertListener, WSManager.WSServerListener
{

    /**
     * Assigned in onCreate after the tab bar is set up. Every transaction in this class goes
     * through it, so none of them can run before that point.
     */
    private FragmentManager fragmentManager;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it
     * reach the views even when showLoading or hideLoading is called from another thread.
     */
    private Handler handler = new Handler();
    private FrameLayout contentLayout;

    /**
     * fragmentsLayout holds ordinary pushed screens and mainFragmentsLayout holds the five tabs,
     * both sized to contentHeight. fullFragmentsLayout starts below the status bar and holds the
     * terms screen. fullFragmentsTopLayout spans the full height above the navigation bar and
     * holds the first-run steps, the tutorial and anything opened during them.
     */
    private FrameLayout fragmentsLayout;
    private FrameLayout mainFragmentsLayout;
    private FrameLayout fullFragmentsLayout;
    private FrameLayout fullFragmentsTopLayout;

    /**
     * Pushed fragments in the order they were added, with the last element as the top screen. This
     * list is separate from the FragmentManager back stack because no transaction calls
     * addToBackStack. Every add or remove transaction below must update it too.
     */
    private ArrayList<Fragment> backStack = new ArrayList<>();

    /**
     * Container ids, looked up by resource name in onCreate and passed to FragmentTransaction.add.
     */
    private int mainFragmentsId;
    private int fragmentsId;
    private int fullFragmentsId;
    private int fullFragmentsTopId;

    /**
     * Tab bar. onCreate gives it a height of 138 design units times appScale.
     */
    private LinearLayout smallMenuBar;

    //MERCHANT
    public final static int MAIN_SCREEN_HOME = 21;
    /**
     * The tab ids are consecutive in menu order, so subtracting MAIN_SCREEN_HOME gives the index
     * into tabFragments(), tabButtons and tabIndicators. For example, MAIN_SCREEN_ANALYTICS is 24
     * − 21 = 3.
     */
    public final static int MAIN_SCREEN_OFFERS = 22;
    public final static int MAIN_SCREEN_CUSTOMERS = 23;
    public final static int MAIN_SCREEN_ANALYTICS = 24;
    public final static int MAIN_SCREEN_PROFILE = 25;

    /**
     * Its background must be an AnimationDrawable because showLoading and hideLoading cast it to
     * one. Its window token is also used to dismiss the soft keyboard.
     */
    private ImageView loadingImage;

    //KEYBOARD VISIBILITY GLOBAL LISTENER
    private View decorView;
    /**
     * Stays 0 until the first layout pass, so that pass only records a height and reports no
     * keyboard change.
     */
    private int lastWindowHeight;

    @Override
    public void MyAlertOnButtonClick(int id, int button)
    {
        // 1638 is the exit question from onBackPressed and 2457 is the sign-out question from
        // signOut. Any button other than yes only closes the alert.
        if(id == 1638)
        {
            if(button == MyAlert.BUTTON_YES)
                finish();
        }
        else if(id == 2457)
        {
            if(button == MyAlert.BUTTON_YES)
            {
                finish();
                // The activity finishes before the login screen starts. overridePendingTransition
                // must follow startActivity so that the fade applies to this switch.
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                overridePendingTransition(AppUtils.getIDAnim("fade_in", this), AppUtils.getIDAnim("fade_out", this));
            }
        }
    }

    @Override
    public void onUpdateUserImage(String idUser, boolean isUpdate, boolean isMyProfile, String image)
    {
        // The new picture goes first to every pushed screen, then to the tab fragments, so that
        // any visible copy of the user can redraw.
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface)f).onUpdateUserImage(idUser, isUpdate, isMyProfile, image);
        }

        for(Fragment f : tabFragments())
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface)f).onUpdateUserImage(idUser, isUpdate, isMyProfile, image);
        }

        if(isUpdate && isMyProfile)
        {
            // Only the signed-in merchant's own stored record is updated, so screens built later
            // read the new picture from the local database.
            User u = DbService.sharedInstance(this).getUser(AppSettings.currentMerchant.id);
            u.pic = image;
            DbService.sharedInstance(this).updateUser(u);
        }
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry entry)
    {

    }

    /**
     * Created in onCreate. Keys are strings chosen by the callers.
     */
    private android.util.LruCache<String, Bitmap> bitmapCache;
    /**
     * Field initializers run at construction time. For example, a 192 MB heap gives 196608 KB, and
     * cacheSize becomes 32768 KB, one sixth of it.
     */
    final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemoryKb / 6;

    @Override
    public void addBitmapToMemoryCache(String key, Bitmap bitmap)
    {
        // An existing entry for the key is kept and not replaced. The lookup also marks that entry
        // as recently used.
        if (getBitmapFromMemCache(key) == null)
            bitmapCache.put(key, bitmap);
    }

    @Override
    public Bitmap getBitmapFromMemCache(String key)
    {
        // The guard is needed because LruCache.get throws on a null key.
        if(key == null)
            return null;

        return bitmapCache.get(key);
    }

    @Override
    public void goCreateBrand(CreateBrandFragment.CreateBrandsInterface listener)
    {
        CreateBrandFragment f = CreateBrandFragment.newInstance(this, listener);
        // The current time is appended to the tag so that two instances of the same screen never
        // share a tag.
        openFragment(f, "Brands" + System.currentTimeMillis());
    }

    @Override
    public void goBrands(Brand originBrand, BrandsFragment.BrandsInterface listener)
    {
        BrandsFragment f = BrandsFragment.newInstance(this, listener, originBrand);
        openFragment(f, "Brands" + System.currentTimeMillis());
    }

    @Override
    public void goInviteFriends()
    {
        InviteFriendsFragment f = InviteFriendsFragment.newInstance(this, false);
        openFragment(f, "InviteFriends" + System.currentTimeMillis());
    }

    @Override
    public void goLocalPromotions()
    {
        LocalPromotionsFragment f = LocalPromotionsFragment.newInstance(this);
        openFragment(f, "LocalPromotions" + System.currentTimeMillis());
    }

    @Override
    public void openConsumerDetail(String idUser)
    {
        ConsumerDetailFragment f = ConsumerDetailFragment.newInstance(this, idUser);
        // The user id is part of the tag as well, so detail screens for different users can stay
        // open at once.
        openFragment(f, "ConsumerDetail" + idUser + System.currentTimeMillis());
    }

    @Override
    public void openMerchantDetail(String idUser)
    {
        MerchantDetailFragment f = MerchantDetailFragment.newInstance(this, idUser);
        openFragment(f, "MerchantDetail" + idUser + System.currentTimeMillis());
    }

    @Override
    public void openPreviewImage(String url, PinData data, Parcelable pinObject)
    {
        // The intent names PreviewActivity directly, so only that activity receives it. When there
        // is no pin data, has_loc is false and no lat, lon or title extras are sent.
        Intent f = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, this, PreviewActivity.class);
        f.putExtra("url", url);
        f.putExtra("object", pinObject);

        if(data == null)
            f.putExtra("has_loc", false);
        else
        {
            f.putExtra("has_loc", true);
            f.putExtra("lat", data.lat);
            f.putExtra("lon", data.lon);
            f.putExtra("title", data.title);
        }
        // Request code 2457 brings the result to onActivityResult, which reloads every fragment
        // whatever resultCode comes back.
        startActivityForResult(f, 2457);
        overridePendingTransition(AppUtils.getIDAnim("fade_in", this), AppUtils.getIDAnim("fade_out", this));
    }

    @Override
    public void goChangeEmail()
    {
        ChangeEmailFragment f = ChangeEmailFragment.newInstance(this);
        openFragment(f, "MerchantChangeEmail" + System.currentTimeMillis());
    }

    @Override
    public void goChangePassword()
    {
        ChangePasswordFragment f = ChangePasswordFragment.newInstance(this);
        openFragment(f, "MerchantChangePassword" + System.currentTimeMillis());
    }

    @Override
    public void goDeleteAccount()
    {
        // The main screen closes before the deleted-account screen opens, so back cannot return
        // here.
        finish();
        startActivity(new Intent(getApplicationContext(), UserDeletedActivity.class));
        overridePendingTransition(AppUtils.getIDAnim("fade_in", this), AppUtils.getIDAnim("fade_out", this));
    }

    @Override
    public void goProfileOptions()
    {
        MerchantOptionsFragment f = MerchantOptionsFragment.newInstance(this);
        openFragment(f, "MerchantOptions" + System.currentTimeMillis());
    }
    @Override
    public void goEditProfile()
    {
        MerchantEditProfileFragment f = MerchantEditProfileFragment.newInstance(this);
        openFragment(f, "MerchantEditProfile" + System.currentTimeMillis());
    }
    @Override
    public void goNotificationsPreferences()
    {
        MerchantNotificationsFragment f = MerchantNotificationsFragment.newInstance(this);
        openFragment(f, "MerchantNotifications" + System.currentTimeMillis());
    }
    @Override
    public void goTagLines(String title, BasicData originTag, CommentsFragment.CommentsInterface backsInterface)
    {
        CommentsFragment f = CommentsFragment.newInstance(title, backsInterface, originTag, false);
        openFragment(f, "Comments" + System.currentTimeMillis());
    }
    @Override
    public void goNotifications()
    {
        SchoppingNewsFragment f = SchoppingNewsFragment.newInstance(this);
        openFragment(f, "Notifications" + System.currentTimeMillis());
    }
    @Override
    public void goCommentsList(String postId, int screenMode)
    {
        // screenMode is passed through unchanged. This activity never reads it.
        CommentsListFragment f = CommentsListFragment.newInstance(this, postId, screenMode);
        openFragment(f, "PostComments" + System.currentTimeMillis());
    }

    @Override
    public void goHashTags(ArrayList<BasicData> originList, HashtagsFragment.HashtagsInterface backsInterface)
    {
        HashtagsFragment f = HashtagsFragment.newInstance(this, backsInterface, originList, false);
        openFragment(f, "Hashtags" + System.currentTimeMillis());
    }

    @Override
    public void goCard(MerchantCardFragment.MerchantCardInterface listener, Card card)
    {
        MerchantCardFragment f = MerchantCardFragment.newInstance(this, listener, card);
        openFragment(f, "MerchantCard" + System.currentTimeMillis());
    }

    @Override
    public void goPromotion(MerchantPromoFragment.MerchantPromotionInterface listener, Promotion originPromotion)
    {
        MerchantPromoFragment f = MerchantPromoFragment.newInstance(this, listener, originPromotion);
        openFragment(f, "MerchantPromotion" + System.currentTimeMillis());
    }

    @Override
    public void goCustomerRedeem(String idUser)
    {
        MerchantCustomerRedeemFragment f = MerchantCustomerRedeemFragment.newInstance(this, idUser);
        // The customer id is included in the tag, the same way openConsumerDetail does it.
        openFragment(f, "CustomerRedeem" + idUser + System.currentTimeMillis());
    }

    @Override
    public void goMapPlacePin(MapPinPlacerFragment.MapPinPlacerInterface listener, float lat, float lon, String address, Bitmap pinImage)
    {
        MapPinPlacerFragment f = MapPinPlacerFragment.newInstance(this, listener, lat, lon, address, pinImage);
        openFragment(f, "MapPinPlacer" + System.currentTimeMillis());
    }

    @Override
    public void openFilteredPosts(String brandId, String merchantId, String hashtagId, String smiledId, String consumerId, String postId)
    {
        PostsFragment f = PostsFragment.newInstance(this, brandId, merchantId, hashtagId, smiledId, consumerId, postId);
        openFragment(f, "FilteredPosts" +System.currentTimeMillis());
    }

    @Override
    public void openFilteredConsumers(String following, String followers, String merchantId)
    {
        ConsumersFragment f = ConsumersFragment.newInstance(this, following, followers, merchantId);
        openFragment(f, "FilteredConsumers" +System.currentTimeMillis());
    }

    @Override
    public void openPinOnMap(Object object)
    {
        MapOnePinFragment f = MapOnePinFragment.newInstance(this, object);
        openFragment(f, "OnePinMap" + System.currentTimeMillis());
    }

    @Override
    public void openFragment(Fragment fragment, String tag)
    {
        // Any view attached to the window gives a usable token to hide the keyboard, so
        // loadingImage serves that purpose here.
        AppUtils.hideKeyboard(MainMerchant.this, loadingImage.getWindowToken());
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The same enter and exit animations are passed for both push and pop, so leaving a screen
        // animates like opening one.
        ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
        ft.add(firstExperience ? fullFragmentsTopId : fragmentsId, fragment, tag);      //Over the first-run steps while they show
        // commitAllowingStateLoss keeps a late call, after the state is saved, from throwing. The
        // transaction runs asynchronously, but backStack is updated at once below.
        ft.commitAllowingStateLoss();
        backStack.add(fragment);
    }

    private void showStartupStep1()
    {
        // The first step always goes to the top container, whatever the current value of
        // firstExperience.
        MerchantStartupStep1 fr = MerchantStartupStep1.newInstance(this);
        AppUtils.hideKeyboard(MainMerchant.this, loadingImage.getWindowToken());
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
        ft.add(fullFragmentsTopId, fr, "startStep1");
        ft.commitAllowingStateLoss();
        backStack.add(fr);
    }

    @Override
    public void onGoNextFirstTime()
    {
        AppUtils.hideKeyboard(MainMerchant.this, loadingImage.getWindowToken());
        // Every pushed and tab fragment is told to reload before the step changes.
        requestReload();
        Fragment fr = null;
        Fragment back = null;

        try
        {
            // Iterables.getLast throws NoSuchElementException on an empty list. In that case back
            // stays null.
            back = Iterables.getLast(backStack);
        }
        catch (NoSuchElementException ex)
        {
        }

        // The first-run order is Step1, Step2, Step3, invite friends with its flag set to true,
        // and finally the tutorial.
        if(back instanceof MerchantStartupStep1)
            fr = MerchantStartupStep2.newInstance(this);
        else if(back instanceof MerchantStartupStep2)
            fr = MerchantStartupStep3.newInstance(this);
        else if(back instanceof MerchantStartupStep3)
            fr = InviteFriendsFragment.newInstance(this, true);
        else if(back instanceof InviteFriendsFragment)
        {
            fr = MerchantTutorial.newInstance(this);
            //Mark as completed
            getSharedPreferences("firstExperience", Context.MODE_PRIVATE).edit().putBoolean("merchantDone" + AppSettings.currentMerchant.id, true).apply();
            // Clearing the flag makes later openFragment calls use the ordinary fragments
            // container, and makes back remove screens instead of stepping back.
            firstExperience = false;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
        // The finished step is removed and the next one added in one transaction, so first-run
        // always holds a single entry in backStack.
        ft.remove(back);
        ft.add(fullFragmentsTopId, fr, "");
        ft.commitAllowingStateLoss();
        backStack.remove(back);
        backStack.add(fr);
    }

    @Override
    public void onGoTutorial()
    {
        AppUtils.hideKeyboard(this, loadingImage.getWindowToken());
        // This can be opened at any time. onFragmentBack treats the tutorial as a plain screen and
        // removes it, even during first run.
        MerchantTutorial fr = MerchantTutorial.newInstance(this);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
        ft.add(fullFragmentsTopId, fr, "tutorial");
        ft.commitAllowingStateLoss();
        backStack.add(fr);
    }

    @Override
    public void goCreateTagLine()
    {
        CreateStatementFragment f = CreateStatementFragment.newInstance(this);
        openFragment(f, "STATEMENTS" + System.currentTimeMillis());
    }

    /** The tab fragments, in menu order. */
    private Fragment[] tabFragments()
    {
        // A new array is built on each call. The entries are null before onCreate creates the
        // tabs, and instanceof is false for null, so early broadcasts skip them.
        return new Fragment[]{homeFragment, offersFragment, customersFragment, analyticsFragment, profileFragment};
    }

    @Override
    public void requestRefresh()
    {
        // Refresh and reload reach the same fragments in the same order: pushed screens first,
        // then the tabs.
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onRequestRefresh();
        }
        for(Fragment f : tabFragments())
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onRequestRefresh();
        }
    }

    @Override
    public void requestReload()
    {
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onRequestReload();
        }
        for(Fragment f : tabFragments())
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onRequestReload();
        }
    }

    @Override
    public void showLoading()
    {
        // Posting runs the change on the main thread. A show followed by a hide from the same
        // thread runs in that order.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ((AnimationDrawable)loadingImage.getBackground()).start();
                // The panel consumes taps while visible, because onCreate gives it a click
                // listener.
                loadingPanel.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideLoading()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ((AnimationDrawable)loadingImage.getBackground()).stop();
                loadingPanel.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void signOut()
    {
        // Alert id 2457 is handled in MyAlertOnButtonClick, where yes returns to the login screen.
        MyAlertsService.showAlertYesNo(getSupportFragmentManager(), this, 2457, getResources().getString(AppUtils.getIDString("STR_SIGN_OUT_QUESTION", this)), AppUtils.getIDColor("RED", this));
    }


    /**
     * Starts at home to match onCreate, which shows only the home tab and selects only its button.
     */
    private int currentScreen = MAIN_SCREEN_HOME;
    private View.OnClickListener tabClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // onCreate sets the tag to MAIN_SCREEN_HOME plus the tab index on both the slot and
            // the button.
            int toScreen = (int)v.getTag();
            if(toScreen != currentScreen)
            {
                switchScreen(toScreen);
                // Screens are popped until none remain. The loop stops while first run is active
                // or a terms screen is on top, because onFragmentBack would not remove those and
                // the loop would never end.
                while(backStack.size() > 0 && !firstExperience && !(Iterables.getLast(backStack) instanceof TermsFragment))
                    onFragmentBack();
                currentScreen = toScreen;
            }
            else
            {
                if(backStack.size() > 0)
                {
                    while (backStack.size() > 0 && !firstExperience && !(Iterables.getLast(backStack) instanceof TermsFragment))
                        onFragmentBack();
                }
                else
                {
                    // When a tab is tapped again with nothing pushed, the tab itself is used.
                    // Tapping Offers gives 22 − 21 = 1, which is offersFragment.
                    Fragment f = tabFragments()[toScreen - MAIN_SCREEN_HOME];
                    if(f instanceof FragmentInterface)
                    {
                        FragmentInterface fi = (FragmentInterface)f;
                        if(!fi.doScrollTop())       //Reload only if the fragment did not scroll to top
                            fi.onRequestReload();
                    }
                }
            }
        }
    };

    private void switchScreen(int toScreen)
    {
        // Tabs are shown and hidden rather than replaced, so each tab keeps its views and state
        // between visits.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        Fragment[] tabs = tabFragments();
        for(int i = 0; i < tabs.length; i++)
        {
            boolean selected = i == toScreen - MAIN_SCREEN_HOME;
            tabButtons[i].setSelected(selected);
            tabIndicators[i].setVisibility(selected ? View.VISIBLE : View.GONE);
            if(selected)
                ft.show(tabs[i]);
            else
                ft.hide(tabs[i]);
        }
        // Button and indicator states change even when the activity is finishing. Only the commit
        // is skipped in that case.
        if(!isFinishing())
            ft.commitAllowingStateLoss();
    }

    /**
     * Created in onCreate. The profile tab is the merchant detail screen for the signed-in
     * merchant's own id.
     */
    private Fragment homeFragment;
    private Fragment offersFragment;
    private Fragment customersFragment;
    private Fragment analyticsFragment;
    private Fragment profileFragment;

    /**
     * Both arrays have five slots, matching tabNames in onCreate. Index i belongs to tab id
     * MAIN_SCREEN_HOME + i.
     */
    private Button[] tabButtons = new Button[5];
    private ImageView[] tabIndicators = new ImageView[5];
    private FrameLayout loadingPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(AppUtils.getIDLayout("activity_main_merchant", this));

        // Without a signed-in merchant the activity returns before any field is set. No other code
        // in onCreate runs.
        if(AppSettings.currentMerchant == null)
        {
            finish();
            startActivity(new Intent(getApplicationContext(), IntroActivity.class));
            return;
        }

        // The isMerchant preference is true while this screen exists. onDestroy sets it back to
        // false.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isMerchant", true).apply();

        if(!AppSettings.isKindle)
        {
            AppSettings.FIRToken = FirebaseInstanceId.getInstance().getToken();

            // Registers this device and its push token with the server through
            // WSManager.doAddDevice.
            UserDevice ud = new UserDevice();
            ud.deviceName = AppUtils.getDeviceName();
            ud.platform = "Android";
            ud.firebaseToken = AppSettings.FIRToken;
            WSManager.doAddDevice(this, ud);
        }

        // Stores this activity in a static field, so other code can reach the current main screen
        // through AppSettings.
        AppSettings.currentMainScreen = this;

        MyLog.logName = getResources().getString(AppUtils.getIDString("STR_APP_SCHOPP_NAME", this));
        MyLog.LEVEL = 3;

        // sizeOf counts kilobytes to match the units of cacheSize, so the cache holds about one
        // sixth of the heap in bitmap bytes.
        bitmapCache = new android.util.LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };

        //CREATE FONTS
        AppSettings.fontLight = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
        AppSettings.fontRegular = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
        AppSettings.fontBold = Typeface.createFromAsset(getAssets(), "OpenSans-Bold.ttf");
        AppSettings.fontSemiBold = Typeface.createFromAsset(getAssets(), "OpenSans-Semibold.ttf");

        AppSettings.statusBarHeight = AppUtils.getStatusBarHeight(this);
        AppSettings.navigationHeight = AppUtils.getNavigationBarHeight(this);

        Point screenSize = AppUtils.getScreenSize(this);
        AppSettings.screenWidth = screenSize.x;
        AppSettings.screenHeight = screenSize.y;

        // Sizes are written for a layout 1245 units wide and scaled by this factor. A 1080 px wide
        // screen gives about 0.8675, so the 138-unit tab bar becomes 119 px and the 152-unit top
        // bar becomes 131 px.
        AppSettings.appScale = AppSettings.screenWidth / 1245f;
        AppSettings.density = getResources().getDisplayMetrics().density;
        // Devices for which AppUtils.getScreenInches returns 5.9 or more are treated as tablets.
        AppSettings.isTablet = AppUtils.getScreenInches(this) >= 5.9f;
        AppSettings.isKindle = AppUtils.isFireDevice();

        WSManager.S = AppUtils.xorDecrypt("", "");


        contentLayout = (FrameLayout)findViewById(AppUtils.getID("content", this));

        fullFragmentsId = AppUtils.getID("fullFragments", this);
        fullFragmentsTopId = AppUtils.getID("fullFragmentsTop", this);
        fullFragmentsLayout = (FrameLayout)findViewById(fullFragmentsId);
        fullFragmentsTopLayout = (FrameLayout)findViewById(fullFragmentsTopId);

        fragmentsId = AppUtils.getID("fragments", this);
        fragmentsLayout= (FrameLayout)findViewById(fragmentsId);

        mainFragmentsId = AppUtils.getID("mainFragments", this);
        mainFragmentsLayout = (FrameLayout)findViewById(mainFragmentsId);

        smallMenuBar = (LinearLayout)findViewById(AppUtils.getID("menuSmallBar", this));

        loadingPanel = (FrameLayout)findViewById(AppUtils.getID("panelLoading", this));
        // Setting a click listener makes the panel clickable, so taps during loading stop there
        // and do not reach the views beneath.
        loadingPanel.setOnClickListener(AppSettings.emptyClick);
        loadingImage = (ImageView)findViewById(AppUtils.getID("loading", this));

        //DIMENS
        AppSettings.contentHeight = AppSettings.screenHeight - AppSettings.navigationHeight - (int)(138 * AppSettings.appScale);
        // contentHeight is the screen height minus the navigation bar and the tab bar. With a 2160
        // px screen, a 126 px bar and scale 0.8675, it is 2160 − 126 − 119 = 1915 px.
        int fullY = AppSettings.screenHeight - AppSettings.navigationHeight;
        AppSettings.topBarHeight = (int)(152 * AppSettings.appScale);

        ((FrameLayout.LayoutParams)contentLayout.getLayoutParams()).height = fullY;
        ((FrameLayout.LayoutParams)smallMenuBar.getLayoutParams()).height = (int)(138 * AppSettings.appScale);

        ((FrameLayout.LayoutParams)fragmentsLayout.getLayoutParams()).height = AppSettings.contentHeight;

        FrameLayout.LayoutParams flp = ((FrameLayout.LayoutParams)fullFragmentsLayout.getLayoutParams());
        // This container starts below the status bar and ends above the navigation bar. The top
        // container is only shortened by the navigation bar.
        flp.height = AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        flp.topMargin = AppSettings.statusBarHeight;
        ((FrameLayout.LayoutParams)fullFragmentsTopLayout.getLayoutParams()).height = AppSettings.screenHeight - AppSettings.navigationHeight;
        ((FrameLayout.LayoutParams)mainFragmentsLayout.getLayoutParams()).height = AppSettings.contentHeight;

        //Home, Offers, Customers, Analytics, Profile
        String[] tabNames = new String[]{"Home", "Offers", "Customers", "Analytics", "Profile"};
        // Each tab slot gets an equal share of the width. A 1080 px screen gives five slots of 216
        // px.
        final int slotW = AppSettings.screenWidth / tabNames.length;
        for(int i = 0; i < tabNames.length; i++)
        {
            // View ids are built from the tab names, for example slotHome, btMenuHome and selHome.
            // Both the slot and the button switch tabs.
            View slot = findViewById(AppUtils.getID("slot" + tabNames[i], this));
            slot.setTag(MAIN_SCREEN_HOME + i);
            slot.setOnClickListener(tabClickListener);
            ((LinearLayout.LayoutParams)slot.getLayoutParams()).width = slotW;

            tabButtons[i] = (Button)findViewById(AppUtils.getID("btMenu" + tabNames[i], this));
            tabButtons[i].setTag(MAIN_SCREEN_HOME + i);
            tabButtons[i].setOnClickListener(tabClickListener);
            FrameLayout.LayoutParams lpButton = (FrameLayout.LayoutParams)tabButtons[i].getLayoutParams();
            lpButton.width = (int)(80 * AppSettings.appScale);
            lpButton.height = (int)(80 * AppSettings.appScale);

            tabIndicators[i] = (ImageView)findViewById(AppUtils.getID("sel" + tabNames[i], this));
            FrameLayout.LayoutParams lpIndicator = (FrameLayout.LayoutParams)tabIndicators[i].getLayoutParams();
            lpIndicator.width = (int)(80 * AppSettings.appScale);
            lpIndicator.height = (int)(14 * AppSettings.appScale);
        }
        // Only home starts selected, matching currentScreen and the transaction below.
        tabButtons[0].setSelected(true);
        tabIndicators[0].setVisibility(View.VISIBLE);

        fragmentManager = this.getSupportFragmentManager();
        // All five tabs are added to one container in a single transaction, with every tab except
        // home hidden. They stay created, so switching tabs only shows and hides them.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        homeFragment = MerchantHomeFragment.newInstance(this);
        offersFragment = MerchantOffersFragment.newInstance(this);
        customersFragment = MerchantCustomersFragment.newInstance(this);
        analyticsFragment = MerchantAnalyticsFragment.newInstance(this);
        profileFragment = MerchantDetailFragment.newInstance(this, AppSettings.currentMerchant.id);
        ft.add(mainFragmentsId, homeFragment, "MerchantHomeFragment");
        ft.add(mainFragmentsId, offersFragment, "MerchantOffersFragment");
        ft.add(mainFragmentsId, customersFragment, "MerchantCustomersFragment");
        ft.add(mainFragmentsId, analyticsFragment, "MerchantAnalyticsFragment");
        ft.add(mainFragmentsId, profileFragment, "MerchantProfileFragment");
        ft.hide(offersFragment);
        ft.hide(customersFragment);
        ft.hide(analyticsFragment);
        ft.hide(profileFragment);
        ft.commitAllowingStateLoss();

        //KEYBOARD GLOBAL LISTENER
        decorView = this.getWindow().getDecorView();
        // The keyboard is inferred from the visible frame height. A drop from 1800 px to 1100 px
        // reports a 700 px keyboard, and any rise reports it hidden.
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            private final Rect visibleFrame = new Rect();
            @Override
            public void onGlobalLayout()
            {
                decorView.getWindowVisibleDisplayFrame(visibleFrame);
                final int height = visibleFrame.height();
                if (lastWindowHeight != 0)
                {
                    if (lastWindowHeight > height)
                    {
                        final int keyboardHeight = lastWindowHeight - visibleFrame.height();
                        notifyKeyboardShow(keyboardHeight);
                    } else if (lastWindowHeight < height) {
                        notifyKeyboardHide();
                    }
                }
                lastWindowHeight = height;// Make current height the last height
            }
        });

        SharedPreferences prefs = getSharedPreferences("firstExperience", Context.MODE_PRIVATE);
        // First run applies unless this merchant's done flag has been saved.
        firstExperience = !prefs.getBoolean("merchantDone" +AppSettings.currentMerchant.id, false);
        // A null dateTerms pushes the terms screen first. The first-run steps then wait until
        // onTermsResponse accepts.
        if(AppSettings.currentMerchant.dateTerms == null)
        {
            TermsFragment fr = TermsFragment.newInstance(this);
            AppUtils.hideKeyboard(MainMerchant.this, loadingImage.getWindowToken());
            FragmentTransaction fts = fragmentManager.beginTransaction();
            fts.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
            fts.add(fullFragmentsId, fr, "termsFragment");
            fts.commitAllowingStateLoss();
            backStack.add(fr);
        }
        else if(firstExperience)
        {
            showStartupStep1();
        }

        //Notification PUSH (first time)
        if(getIntent().getStringExtra("id_target") != null)
            handleNotificationIntent(getIntent().getStringExtra("id_target"), getIntent().getStringExtra("area"),  getIntent().getStringExtra("id_area"));

        // The system UI is shown 100 ms after creation, from the handler.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                AppUtils.showSystemUI(MainMerchant.this);
            }
        }, 100);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clears the flag that onCreate and onResume set to true.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isMerchant", false).apply();
    }

    private void notifyKeyboardShow(int keyboardHeight)
    {
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onKeyboardShow(keyboardHeight);
        }
        // Every pushed screen hears about the keyboard. The current tab hears only when nothing is
        // pushed over it.
        Fragment tab = tabFragments()[currentScreen - MAIN_SCREEN_HOME];
        if(backStack.isEmpty() && tab instanceof FragmentInterface)
            ((FragmentInterface) tab).onKeyboardShow(keyboardHeight);
    }

    private void notifyKeyboardHide()
    {
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onKeyboardHide();
        }
        Fragment tab = tabFragments()[currentScreen - MAIN_SCREEN_HOME];
        if(backStack.isEmpty() && tab instanceof FragmentInterface)
            ((FragmentInterface) tab).onKeyboardHide();
    }

    private void removeFragment(Fragment fr)
    {
        // A null argument does nothing. The list entry is removed before the removal transaction
        // is queued.
        if(fr != null)
        {
            backStack.remove(fr);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
            ft.remove(fr);
            ft.commitAllowingStateLoss();
        }
    }

    private void revertStartupStep(Fragment fr)
    {
        // Step1 is the first step, so back on it leaves everything in place.
        if(!(fr instanceof MerchantStartupStep1))
        {
            AppUtils.hideKeyboard(this, loadingImage.getWindowToken());
            Fragment nFr = null;

            // Each step goes back one place: invite friends returns to Step3, Step3 to Step2, and
            // Step2 to Step1.
            if(fr instanceof MerchantStartupStep2)
                nFr = MerchantStartupStep1.newInstance(this);
            else if(fr instanceof MerchantStartupStep3)
                nFr = MerchantStartupStep2.newInstance(this);
            else if(fr instanceof InviteFriendsFragment)
                nFr = MerchantStartupStep3.newInstance(this);
            else
            {
                //A screen opened over a step (hashtags, brands...) just closes
                removeFragment(fr);
                return;
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
            ft.remove(fr);
            // The previous step is a new instance, so any input made on it is not carried over.
            ft.add(fullFragmentsTopId, nFr, "");
            ft.commitAllowingStateLoss();
            backStack.remove(fr);
            backStack.add(nFr);
        }
    }

    @Override
    public void onFragmentBack()
    {
        Fragment prev = null;

        try
        {
            // On an empty list prev stays null and the method does nothing.
            prev = Iterables.getLast(backStack);
        }
        catch (NoSuchElementException e) {}

        if(prev instanceof TermsFragment) //Cannot go back, this needs the user to accept to continue
            return;
        if(prev != null)
        {
            // During first run, back steps through the sequence. The tutorial, and every screen
            // after first run, is simply removed.
            if(firstExperience && !(prev instanceof MerchantTutorial))
                revertStartupStep(prev);
            else
                removeFragment(prev);
        }
    }

    @Override
    public void onForceFragmentBack()
    {

    }

    @Override
    public void onGoMenuOption(int screen)
    {
        // Values outside 21 to 25 are ignored. performClick goes through tabClickListener, so
        // screens are popped the same way as with a real tap.
        if(screen >= MAIN_SCREEN_HOME && screen <= MAIN_SCREEN_PROFILE)
            tabButtons[screen - MAIN_SCREEN_HOME].performClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 2457 is the request code used by openPreviewImage.
        if(requestCode == 2457)
            requestReload();
    }


    @Override
    public void onBackPressed()
    {
        // Checked in order: pushed screens or first run go to onFragmentBack, a tab other than
        // home goes back to home, and otherwise the exit question with id 1638 is shown.
        if(backStack.size() > 0 || firstExperience)
            onFragmentBack();
        else if(currentScreen != MAIN_SCREEN_HOME)
            tabButtons[0].performClick();
        else
            MyAlertsService.showAlertYesNo(getSupportFragmentManager(), this, 1638, getResources().getString(AppUtils.getIDString("STR_EXIT_APP", this)), AppUtils.getIDColor("RED", this));
    }

    /**
     * Set in onCreate from the saved done flag. It is cleared when the invite-friends step
     * completes in onGoNextFirstTime.
     */
    private boolean firstExperience = false;
    @Override
    public void onTermsResponse(boolean accept)
    {
        if(accept)
        {
            Fragment back = null;
            try
            {
                back = Iterables.getLast(backStack);
            }
            catch(NoSuchElementException ex) {}
            // The terms screen is removed only when it is the top entry.
            if(back != null && back instanceof TermsFragment)
            {
                backStack.remove(back);
                FragmentTransaction fts = fragmentManager.beginTransaction();
                fts.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
                fts.remove(back);
                fts.commitAllowingStateLoss();
            }
            if(firstExperience)
            {
                // Posting adds Step1 on a later turn of the main loop than the queued removal of
                // the terms screen.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showStartupStep1();
                    }
                });

            }
        }
        else
        {
            //Merchants have no sign-up: declining goes back to the log-in
            finish();
            startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        }
    }

    private void handleNotificationIntent(String idTarget, String area, String areaId)
    {
        // Only notifications aimed at the signed-in merchant with a non-null area act. Any of the
        // six merchant areas opens the consumer detail for areaId, and other areas are ignored.
        if(idTarget.equals(AppSettings.currentMerchant.id) && area != null)
        {
            if(area.equals(AppSettings.NOTIFICATION_TYPE_ONMERCH_POST) || area.equals(AppSettings.NOTIFICATION_TYPE_ONMERCH_LIKE)
                    || area.equals(AppSettings.NOTIFICATION_TYPE_ONMERCH_COMMENT) || area.equals(AppSettings.NOTIFICATION_TYPE_ONMERCH_FW)
                    || area.equals(AppSettings.NOTIFICATION_TYPE_ONMERCH_FOLLOW) || area.equals(AppSettings.NOTIFICATION_TYPE_ONMERCH_LOOK))
                openConsumerDetail(areaId);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // If the merchant was cleared while this screen was away, it leaves for the intro screen.
        // Otherwise the flag is set to true again on each resume.
        if(AppSettings.currentMerchant == null)
        {
            finish();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isMerchant", false).apply();
            startActivity(new Intent(getApplicationContext(), IntroActivity.class));
        }
        else
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isMerchant", true).apply();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // getIntent still returns the launching intent, so a notification arriving while the
        // screen is open is read from the new intent passed here.
        super.onNewIntent(intent);
        //Notification on front
        if(intent != null && intent.getStringExtra("id_target") != null)
            handleNotificationIntent(intent.getStringExtra("id_target"), intent.getStringExtra("area"),  intent.getStringExtra("id_area"));
    }

    @Override
    public void onSmileUpdateNotify(String userId, int smile, int type)
    {
        // Smile changes go to pushed screens first and then to the tabs, in the same order as the
        // other broadcasts.
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onSmileUpdate(userId, smile, type);
        }
        for(Fragment f : tabFragments())
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onSmileUpdate(userId, smile, type);
        }
    }

    @Override
    public void onFollowUpdateNotify(String userId, int follow, int type)
    {
        // Follow changes are broadcast the same way.
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onFollowUpdate(userId, follow, type);
        }
        for(Fragment f : tabFragments())
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onFollowUpdate(userId, follow, type);
        }
    }

    @Override
    public void goHome()
    {

    }

}
