/*
 * Hosts the signed-in consumer's main screen and keeps the program's navigation in one place. It
 * builds a five-tab bottom bar over one content area. Four tab fragments are created once and then
 * hidden or shown, while the tag tab's fragment is rebuilt each time that tab is chosen. Secondary
 * screens are added on top and tracked in backStack, which the back key and tab taps unwind. The
 * same list drives the first-run flow: terms, the startup steps, friend invites and the tutorial.
 * The activity also fans out refresh, reload, image, smile, follow and keyboard events to every
 * live fragment, follows the fused location provider, and keeps a bitmap memory cache.
 */
package com.selribex.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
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
import com.selribex.common.views.consumer.ConsumerEditProfileFragment;
import com.selribex.common.views.consumer.ConsumerHomeFragment;
import com.selribex.common.views.consumer.ConsumerNotificationsFragment;
import com.selribex.common.views.consumer.ConsumerOptionsFragment;
import com.selribex.common.views.consumer.ConsumerSearchFragment;
import com.selribex.common.views.consumer.ConsumerSmileFragment;
import com.selribex.common.views.consumer.ConsumerStartupStep1;
import com.selribex.common.views.consumer.ConsumerStartupStep2;
import com.selribex.common.views.consumer.ConsumerStartupStep3;
import com.selribex.common.views.consumer.ConsumerStartupStep5;
import com.selribex.common.views.consumer.ConsumerStartupStep6;
import com.selribex.common.views.consumer.ConsumerTagFragment;
import com.selribex.common.views.consumer.ConsumerTutorial;
import com.selribex.common.views.consumer.LocalPromotionsFragment;
import com.selribex.common.views.merchant.MerchantCardFragment;
import com.selribex.common.views.merchant.MerchantPromoFragment;

import java.util.ArrayList;
import java.util.NoSuchElementException;

/**
 * Fragments talk to this activity through MainInterface. The alert dialogs call back through
 * MyAlertListener, and the Play services client reports connect and failure events here, so nearly
 * every public method is a callback rather than something this class calls itself.
 */
public class MainConsumer extends FragmentActivity implements MainInterface, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, MyAlert.MyAlertListener, WSManager.WSServerListener
{

    /**
     * Assigned near the end of onCreate. Every transaction in this class goes through it, so
     * nothing that opens or removes a fragment may run before that point.
     */
    private FragmentManager fragmentManager;
    /**
     * Created while the activity is constructed, so posted work runs on the main thread. This is
     * what lets showLoading, hideLoading and onTermsResponse touch views safely from any caller.
     */
    private Handler handler = new Handler();
    private FrameLayout contentLayout;

    /**
     * Holds screens opened by openFragment once the first run is over. Its height is set to
     * contentHeight, so it sits above the bottom bar.
     */
    private FrameLayout fragmentsLayout;
    /**
     * Holds the tab fragments, which are shown, hidden or, for the tag tab, added and removed.
     */
    private FrameLayout mainFragmentsLayout;
    /**
     * Holds only the terms screen. In onCreate it is placed below the status bar.
     */
    private FrameLayout fullFragmentsLayout;
    /**
     * Holds the startup steps and the tutorial, plus anything openFragment adds while
     * firstExperience is true. Screens opened during the first run therefore appear over the
     * steps.
     */
    private FrameLayout fullFragmentsTopLayout;

    /**
     * Records, in opening order, every fragment added on top of the tabs. The last entry is what
     * back closes or reverts. No transaction calls addToBackStack, so this list is the only record
     * of the stack, and every add or remove here must be matched by one in fragmentManager.
     */
    private ArrayList<Fragment> backStack = new ArrayList<>();

    /**
     * Container ids are looked up by resource name in onCreate, not through generated R constants.
     */
    private int mainFragmentsId;
    private int fragmentsId;
    private int fullFragmentsId;
    private int fullFragmentsTopId;

    private LinearLayout smallMenuBar;

    //CONSUMER
    public final static int MAIN_SCREEN_HOME = 16;
    /**
     * These values are stored as view tags on the tab buttons and slots, held in currentScreen,
     * and passed to onGoMenuOption. They only need to be distinct.
     */
    public final static int MAIN_SCREEN_SEARCH = 17;
    public final static int MAIN_SCREEN_TAG = 18;
    public final static int MAIN_SCREEN_SMILE = 19;
    public final static int MAIN_SCREEN_PROFILE = 20;

    /**
     * Its background must be an AnimationDrawable, because showLoading and hideLoading cast it.
     * Its window token is also what every hideKeyboard call uses, which makes it a required view
     * in the layout.
     */
    private ImageView loadingImage;

    //LOCATION
    private GoogleApiClient apiClient;
    /**
     * Set while a Play services error is being resolved or its dialog is on screen. Further
     * connection failures are ignored until onActivityResult or onDialogDismissed clears it.
     */
    private boolean resolvingError = false;
    private FusedLocationProviderClient locationClient;
    private LocationCallback locationCallback;
    /**
     * Set to true only after location updates have really been requested. onPause and onResume use
     * it to stop and restart tracking.
     */
    private boolean locationRequested = false;

    //KEYBOARD VISIBILITY GLOBAL LISTENER
    private View decorView;
    /**
     * Stays 0 until the first layout pass, so that pass only records a height and never counts as
     * a keyboard change.
     */
    private int lastWindowHeight;

    /**
     * Handles two alert ids shown by this class. Alert 1638 is the exit question from
     * onBackPressed; answering yes finishes the activity. Alert 2457 is the sign-out question from
     * signOut; answering yes finishes the activity and opens LoginActivity with a fade. Any other
     * id or button is ignored.
     */
    @Override
    public void MyAlertOnButtonClick(int id, int button)
    {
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
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                overridePendingTransition(AppUtils.getIDAnim("fade_in", this), AppUtils.getIDAnim("fade_out", this));
            }
        }
    }

    /**
     * Forwards the change first to every stacked fragment and then to each tab fragment. When the
     * change is the user's own picture, it also writes the new picture to the local database.
     */
    @Override
    public void onUpdateUserImage(String idUser, boolean isUpdate, boolean isMyProfile, String image)
    {
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface)f).onUpdateUserImage(idUser, isUpdate, isMyProfile, image);
        }

        // instanceof is false for null, so a tag fragment that does not exist yet, or was removed
        // when its tab was left, is skipped rather than crashing.
        if(profileFragment instanceof FragmentInterface)
            ((FragmentInterface)profileFragment).onUpdateUserImage(idUser, isUpdate, isMyProfile, image);

        if(homeFragment instanceof FragmentInterface)
            ((FragmentInterface)homeFragment).onUpdateUserImage(idUser, isUpdate, isMyProfile, image);

        if(searchFragment instanceof FragmentInterface)
            ((FragmentInterface)searchFragment).onUpdateUserImage(idUser, isUpdate, isMyProfile, image);

        if(tagFragment instanceof FragmentInterface)
            ((FragmentInterface)tagFragment).onUpdateUserImage(idUser, isUpdate, isMyProfile, image);

        if(smileFragment instanceof FragmentInterface)
            ((FragmentInterface)smileFragment).onUpdateUserImage(idUser, isUpdate, isMyProfile, image);

        // The stored user row is rewritten only when the change is both an update and the current
        // consumer's own profile. Changes to other users' pictures reach the screens but are not
        // saved.
        if(isUpdate && isMyProfile)
        {
            User u = DbService.sharedInstance(this).getUser(AppSettings.currentConsumer.id);
            u.pic = image;
            DbService.sharedInstance(this).updateUser(u);
        }
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry entry)
    {

    }

    /**
     * Created in onCreate with a capacity of cacheSize, measured in kilobytes because sizeOf below
     * also counts kilobytes.
     */
    private android.util.LruCache<String, Bitmap> bitmapCache;
    final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    /**
     * One sixth of the maximum heap, in KB, using integer division. For example, a 192 MB heap
     * gives 196608 KB, so the cache holds up to 32768 KB.
     */
    final int cacheSize = maxMemoryKb / 6;

    /**
     * Adds only when the key is absent, so a cached bitmap is never replaced. A null key passes
     * the check and reaches LruCache.put, which throws a NullPointerException for null keys or
     * values.
     */
    @Override
    public void addBitmapToMemoryCache(String key, Bitmap bitmap)
    {
        if (getBitmapFromMemCache(key) == null)
            bitmapCache.put(key, bitmap);
    }

    /**
     * Null keys return null here because LruCache.get would throw on them. A hit also marks the
     * entry as most recently used, which matters for eviction order.
     */
    @Override
    public Bitmap getBitmapFromMemCache(String key)
    {
        if(key == null)
            return null;

        return bitmapCache.get(key);
    }

    @Override
    public void goCreateBrand(CreateBrandFragment.CreateBrandsInterface listener)
    {
        CreateBrandFragment f = CreateBrandFragment.newInstance(this, listener);
        // Like the other go and open methods, this builds the screen and hands it to openFragment.
        // Adding the current time in milliseconds to the tag gives each opening a distinct tag, so
        // the same screen can be stacked more than once.
        openFragment(f, "Brands" + System.currentTimeMillis());
    }

    @Override
    public void goBrands(Brand originBrand, BrandsFragment.BrandsInterface listener)
    {
        BrandsFragment f = BrandsFragment.newInstance(this, listener, originBrand);
        // originBrand is handed to the new screen as its starting brand. Results come back through
        // the listener, not through this activity.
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
        // The user id is also part of the tag, along with the time, so detail screens for
        // different users are told apart in the fragment manager.
        openFragment(f, "ConsumerDetail" + idUser + System.currentTimeMillis());
    }

    @Override
    public void openMerchantDetail(String idUser)
    {
        MerchantDetailFragment f = MerchantDetailFragment.newInstance(this, idUser);
        openFragment(f, "MerchantDetail" + idUser + System.currentTimeMillis());
    }

    /**
     * Opens a separate PreviewActivity rather than a fragment. has_loc tells it whether lat, lon,
     * pin_image and title were sent: they are sent only when pin data exists.
     */
    @Override
    public void openPreviewImage(String url, PinData data, Parcelable pinObject)
    {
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
            f.putExtra("pin_image", data.image);
            f.putExtra("title", data.title);
        }
        // Request code 2457 brings the return to onActivityResult, which reloads every fragment.
        // The same number is the sign-out alert id, but that one comes back through
        // MyAlertOnButtonClick, so the two never meet.
        startActivityForResult(f, 2457);
        overridePendingTransition(AppUtils.getIDAnim("fade_in", this), AppUtils.getIDAnim("fade_out", this));
    }

    @Override
    public void goChangeEmail()
    {
        ChangeEmailFragment f = ChangeEmailFragment.newInstance(this);
        openFragment(f, "ConsumerChangeEmail" + System.currentTimeMillis());
    }

    @Override
    public void goChangePassword()
    {
        ChangePasswordFragment f = ChangePasswordFragment.newInstance(this);
        openFragment(f, "ConsumerChangePassword" + System.currentTimeMillis());
    }

    @Override
    public void goDeleteAccount()
    {
        // This activity finishes before UserDeletedActivity starts, so back from that screen
        // cannot return here.
        finish();
        startActivity(new Intent(getApplicationContext(), UserDeletedActivity.class));
        overridePendingTransition(AppUtils.getIDAnim("fade_in", this), AppUtils.getIDAnim("fade_out", this));
    }

    @Override
    public void goProfileOptions()
    {
        ConsumerOptionsFragment f = ConsumerOptionsFragment.newInstance(this);
        openFragment(f, "ConsumerOptions" + System.currentTimeMillis());
    }
    @Override
    public void goEditProfile()
    {
        ConsumerEditProfileFragment f = ConsumerEditProfileFragment.newInstance(this);
        openFragment(f, "ConsumerEditProfile" + System.currentTimeMillis());
    }
    @Override
    public void goNotificationsPreferences()
    {
        ConsumerNotificationsFragment f = ConsumerNotificationsFragment.newInstance(this);
        openFragment(f, "ConsumerNotifications" + System.currentTimeMillis());
    }
    @Override
    public void goTagLines(String filterUserId, BasicData originTag, CommentsFragment.CommentsInterface backsInterface)
    {
        // The filter user and origin tag are passed straight to the comments screen. Its callbacks
        // go to backsInterface rather than to this activity.
        CommentsFragment f = CommentsFragment.newInstance(filterUserId, backsInterface, originTag, false);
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
        // screenMode is passed through unchanged to the list screen.
        CommentsListFragment f = CommentsListFragment.newInstance(this, postId, screenMode);
        openFragment(f, "PostComments" + System.currentTimeMillis());
    }

    @Override
    public void goHashTags(ArrayList<BasicData> originList, HashtagsFragment.HashtagsInterface backsInterface)
    {
        // originList is the starting selection handed to the hashtag picker. Any chosen result
        // returns through backsInterface.
        HashtagsFragment f = HashtagsFragment.newInstance(this, backsInterface, originList, false);
        openFragment(f, "Hashtags" + System.currentTimeMillis());
    }

    @Override
    public void openFilteredPosts(String brandId, String merchantId, String hashtagId, String smiledId, String consumerId, String postId)
    {
        // Every filter is optional. handleNotificationIntent, for example, passes only postId and
        // leaves the other five null.
        PostsFragment f = PostsFragment.newInstance(this, brandId, merchantId, hashtagId, smiledId, consumerId, postId);
        openFragment(f, "FilteredPosts" +System.currentTimeMillis());
    }

    @Override
    public void openFilteredConsumers(String following, String followers, String merchantId)
    {
        // The three filters are passed to the consumer list as given.
        ConsumersFragment f = ConsumersFragment.newInstance(this, following, followers, merchantId);
        openFragment(f, "FilteredConsumers" +System.currentTimeMillis());
    }

    @Override
    public void openPinOnMap(Object object)
    {
        // object is passed as is to a map screen that shows a single pin.
        MapOnePinFragment f = MapOnePinFragment.newInstance(this, object);
        openFragment(f, "OnePinMap" + System.currentTimeMillis());
    }

    /**
     * Hides the keyboard and adds the fragment with enter and exit animations. Adding, instead of
     * replacing, keeps the tab and any lower screens alive underneath. commitAllowingStateLoss
     * does not throw after onSaveInstanceState, but a transaction committed then can be lost if
     * the activity is recreated.
     */
    @Override
    public void openFragment(Fragment fragment, String tag)
    {
        AppUtils.hideKeyboard(MainConsumer.this, loadingImage.getWindowToken());
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
        ft.add(firstExperience ? fullFragmentsTopId : fragmentsId, fragment, tag);      //Over the first-run steps while they show
        ft.commitAllowingStateLoss();
        // The list entry is added even though the commit runs later. Events fanned out right away
        // can therefore reach a fragment that is not attached yet.
        backStack.add(fragment);
    }

    /**
     * Puts the first startup step into the full-screen top container under the tag startStep1.
     * onGoNextFirstTime then advances the chain from whatever is last in backStack.
     */
    private void showStartupStep1()
    {
        ConsumerStartupStep1 fr = ConsumerStartupStep1.newInstance(this);
        AppUtils.hideKeyboard(MainConsumer.this, loadingImage.getWindowToken());
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
        ft.add(fullFragmentsTopId, fr, "startStep1");
        ft.commitAllowingStateLoss();
        backStack.add(fr);
    }

    /**
     * Moves the first run one step forward by replacing the last stacked screen with the next one:
     * Step1, Step2, Step3, InviteFriendsFragment with true, Step5, Step6 and finally the tutorial.
     * Every fragment is asked to reload before the swap.
     */
    @Override
    public void onGoNextFirstTime()
    {
        AppUtils.hideKeyboard(MainConsumer.this, loadingImage.getWindowToken());
        requestReload();
        Fragment fr = null;
        Fragment back = null;

        // Iterables.getLast throws on an empty list. The catch leaves back as null in that case.
        try
        {
            back = Iterables.getLast(backStack);
        }
        catch (NoSuchElementException ex)
        {
        }

        if(back instanceof ConsumerStartupStep1)
            fr = ConsumerStartupStep2.newInstance(this);
        else if(back instanceof ConsumerStartupStep2)
            fr = ConsumerStartupStep3.newInstance(this);
        else if(back instanceof ConsumerStartupStep3)
            fr = InviteFriendsFragment.newInstance(this, true);
        else if(back instanceof InviteFriendsFragment)
        {
            fr = ConsumerStartupStep5.newInstance(this);
        }
        else if(back instanceof ConsumerStartupStep5)
            fr = ConsumerStartupStep6.newInstance(this);
        else if(back instanceof ConsumerStartupStep6)
        {
            fr = ConsumerTutorial.newInstance(this);
            //Mark as completed
            getSharedPreferences("firstExperience", Context.MODE_PRIVATE).edit().putBoolean("consumerDone" + AppSettings.currentConsumer.id, true).apply();
            // After this point the tutorial is closed by removeFragment on back instead of being
            // reverted, and openFragment places screens in the normal fragments container.
            firstExperience = false;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
        // Removing the old step and adding the new one in one transaction lets them animate as a
        // single change. The two list updates below keep backStack in step with what is shown.
        ft.remove(back);
        ft.add(fullFragmentsTopId, fr, "");
        ft.commitAllowingStateLoss();
        backStack.remove(back);
        backStack.add(fr);
    }

    /**
     * Adds the tutorial on top without removing anything, so closing it shows whatever was
     * underneath again.
     */
    @Override
    public void onGoTutorial()
    {
        AppUtils.hideKeyboard(this, loadingImage.getWindowToken());
        ConsumerTutorial fr = ConsumerTutorial.newInstance(this);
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

    /**
     * Asks every stacked fragment, then each tab fragment, to refresh. The first location fix and
     * the last-known location both trigger this.
     */
    @Override
    public void requestRefresh()
    {
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onRequestRefresh();
        }
        if(profileFragment instanceof FragmentInterface)
            ((FragmentInterface)profileFragment).onRequestRefresh();

        if(homeFragment instanceof FragmentInterface)
            ((FragmentInterface)homeFragment).onRequestRefresh();

        if(searchFragment instanceof FragmentInterface)
            ((FragmentInterface)searchFragment).onRequestRefresh();

        if(tagFragment instanceof FragmentInterface)
            ((FragmentInterface)tagFragment).onRequestRefresh();

        if(smileFragment instanceof FragmentInterface)
            ((FragmentInterface)smileFragment).onRequestRefresh();
    }

    /**
     * Sends the same fan-out as requestRefresh but calls onRequestReload. This runs on each
     * first-run step change and after PreviewActivity returns.
     */
    @Override
    public void requestReload()
    {
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onRequestReload();
        }
        if(profileFragment instanceof FragmentInterface)
            ((FragmentInterface)profileFragment).onRequestReload();

        if(homeFragment instanceof FragmentInterface)
            ((FragmentInterface)homeFragment).onRequestReload();

        if(searchFragment instanceof FragmentInterface)
            ((FragmentInterface)searchFragment).onRequestReload();

        if(tagFragment instanceof FragmentInterface)
            ((FragmentInterface)tagFragment).onRequestReload();

        if(smileFragment instanceof FragmentInterface)
            ((FragmentInterface)smileFragment).onRequestReload();
    }

    @Override
    public void showLoading()
    {
        // Posting to the handler means the animation and panel changes always run on the main
        // thread, even when the caller is elsewhere. They happen a moment later, not during this
        // call.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ((AnimationDrawable)loadingImage.getBackground()).start();
                loadingPanel.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void hideLoading()
    {
        // Stops the frame animation and removes the panel from layout. This is posted like
        // showLoading, so a show followed by a hide run in that order.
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
        // Only asks the question here. The yes answer reaches MyAlertOnButtonClick with id 2457,
        // which ends the session screen and opens login.
        MyAlertsService.showAlertYesNo(getSupportFragmentManager(), this, 2457, getResources().getString(AppUtils.getIDString("STR_SIGN_OUT_QUESTION", this)), AppUtils.getIDColor("RED", this));
    }


    /**
     * Starts on home to match onCreate, which leaves only the home fragment visible and the home
     * button selected.
     */
    private int currentScreen = MAIN_SCREEN_HOME;
    /**
     * Shared by the four slot views and all five buttons. A tap on a different tab switches to it
     * and closes every stacked screen. A tap on the current tab first closes stacked screens; if
     * none are open, it asks that tab's fragment to scroll to the top.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag must be one of the MAIN_SCREEN values, stored as an Integer. A view with no
            // tag would fail on unboxing here.
            int toScreen = (int)v.getTag();
            if(toScreen != currentScreen)
            {
                switch (toScreen)
                {
                    case MAIN_SCREEN_HOME:
                        switchScreen(toScreen);
                        break;
                    case MAIN_SCREEN_SEARCH:
                        switchScreen(toScreen);
                        break;
                    case MAIN_SCREEN_TAG:
                        switchScreen(toScreen);
                        break;
                    case MAIN_SCREEN_SMILE:
                        switchScreen(toScreen);
                        break;
                    case MAIN_SCREEN_PROFILE:
                        switchScreen(toScreen);
                        break;
                }
                // The loop stops during the first run and under the terms screen. In those cases
                // onFragmentBack either refuses to pop or only swaps a step for another, so
                // backStack would never shrink and the loop would never end.
                while(backStack.size() > 0 && !firstExperience && !(Iterables.getLast(backStack) instanceof TermsFragment))
                    onFragmentBack();
                // Updated only after switchScreen runs, because switchScreen reads the old value
                // to decide whether the tag fragment must be removed.
                currentScreen = toScreen;
            }
            else
            {
                // With screens open, a tap on the current tab only unwinds them, under the same
                // first-run and terms limits as above.
                if(backStack.size() > 0)
                {
                    while (backStack.size() > 0 && !firstExperience && !(Iterables.getLast(backStack) instanceof TermsFragment))
                        onFragmentBack();
                }
                else
                {
                    Fragment f = null;
                    switch(toScreen)
                    {
                        case MAIN_SCREEN_HOME:
                            f = homeFragment;
                            break;
                        case MAIN_SCREEN_SEARCH:
                            f = searchFragment;
                            break;
                        case MAIN_SCREEN_TAG:
                            f = tagFragment;
                            break;
                        case MAIN_SCREEN_SMILE:
                            f = smileFragment;
                            break;
                        case MAIN_SCREEN_PROFILE:
                            f = profileFragment;
                            break;
                    }
                    if(f != null && f instanceof FragmentInterface)
                    {
                        FragmentInterface fi = (FragmentInterface)f;
                        if(!fi.doScrollTop())       //Reload only if the fragment did not scroll to top
                            fi.onRequestReload();
                    }
                }
            }
        }
    };

    /**
     * Shows the chosen tab and updates the button states. The four lasting fragments are hidden
     * and shown, while the tag fragment is created on entry and removed on exit, so the tag tab
     * always starts fresh.
     */
    private void switchScreen(int toScreen)
    {
        // This fires only when leaving the tag tab. For example, going from tag to home removes
        // the tag fragment and sets the field to null, which the fan-out methods then skip.
        if(toScreen != MAIN_SCREEN_TAG && currentScreen == MAIN_SCREEN_TAG && tagFragment != null)
        {
            //Remove the tag fragment when leaving its tab
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
            ft.remove(tagFragment);
            ft.commitAllowingStateLoss();
            tagFragment = null;
        }

        // The tag fragment is never hidden here because it does not outlive its tab. Only the four
        // fragments created in onCreate are hidden.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.hide(homeFragment);
        ft.hide(searchFragment);
        ft.hide(smileFragment);
        ft.hide(profileFragment);

        // Every button is cleared and then only the target is set. The tag tab has no indicator
        // view to hide or show.
        homeButton.setSelected(false);
        homeIndicator.setVisibility(View.GONE);
        searchButton.setSelected(false);
        searchIndicator.setVisibility(View.GONE);
        tagButton.setSelected(false);
        smileButton.setSelected(false);
        smileIndicator.setVisibility(View.GONE);
        profileButton.setSelected(false);
        profileIndicator.setVisibility(View.GONE);

        switch (toScreen)
        {
            case MAIN_SCREEN_HOME:
                homeButton.setSelected(true);
                homeIndicator.setVisibility(View.VISIBLE);
                ft.show(homeFragment);
                break;
            case MAIN_SCREEN_SEARCH:
                searchButton.setSelected(true);
                searchIndicator.setVisibility(View.VISIBLE);
                ft.show(searchFragment);
                break;
            case MAIN_SCREEN_TAG:
                tagButton.setSelected(true);
                // Each visit builds a new instance in the same container as the other tabs.
                tagFragment = ConsumerTagFragment.newInstance(this);
                ft.add(mainFragmentsId, tagFragment, "ConsumerTagFragment");
                break;
            case MAIN_SCREEN_SMILE:
                smileButton.setSelected(true);
                smileIndicator.setVisibility(View.VISIBLE);
                ft.show(smileFragment);
                break;
            case MAIN_SCREEN_PROFILE:
                profileButton.setSelected(true);
                profileIndicator.setVisibility(View.VISIBLE);
                ft.show(profileFragment);
                break;
        }
        // No commit is made once the activity is finishing.
        if(!isFinishing())
            ft.commitAllowingStateLoss();
    }

    /**
     * The four non-tag fields are set in onCreate and never replaced. tagFragment is non-null only
     * while the tag tab is showing.
     */
    private Fragment homeFragment;
    private Fragment searchFragment;
    private Fragment tagFragment;
    private Fragment smileFragment;
    private Fragment profileFragment;

    private Button homeButton;
    private ImageView homeIndicator;
    private Button searchButton;
    private ImageView searchIndicator;
    private Button tagButton;
    private Button smileButton;
    private ImageView smileIndicator;
    private Button profileButton;
    private ImageView profileIndicator;
    private FrameLayout loadingPanel;

    /**
     * Does the setup that everything else relies on, in this order: check the session, register
     * the device, read screen metrics, size the layout, wire the tab bar, add the tab fragments,
     * and set up location and the keyboard listener. Finally it decides whether terms or the
     * first-run steps go on top, and handles a launch from a push notification.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(AppUtils.getIDLayout("activity_main_consumer", this));

        // Without a signed-in consumer, the method returns right after starting IntroActivity.
        // None of the fields below are set in that case.
        if(AppSettings.currentConsumer == null)
        {
            finish();
            startActivity(new Intent(getApplicationContext(), IntroActivity.class));
            return;
        }

        // The flag stays true while this screen is alive. onDestroy clears it, and onResume sets
        // it again.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isConsumer", true).apply();

        if(!AppSettings.isKindle)
        {
            // When AppSettings.isKindle is false, this registers the device with the server,
            // sending its name, the platform and the current Firebase token.
            AppSettings.FIRToken = FirebaseInstanceId.getInstance().getToken();

            UserDevice ud = new UserDevice();
            ud.deviceName = AppUtils.getDeviceName();
            ud.platform = "Android";
            ud.firebaseToken = AppSettings.FIRToken;
            WSManager.doAddDevice(this, ud);
        }

        // Gives other code a global reference to this activity.
        AppSettings.currentMainScreen = this;

        MyLog.logName = getResources().getString(AppUtils.getIDString("STR_APP_SCHOPP_NAME", this));
        MyLog.LEVEL = 3;

        // sizeOf counts kilobytes so it matches cacheSize. For example, a 1080×1920 ARGB_8888
        // bitmap is 8294400 bytes, or 8100 KB, so about four such bitmaps fit in a 32768 KB cache.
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

        // Every scaled size below is a design size times this factor. A screen 2490 pixels wide
        // gives 2.0, so the 138-unit menu bar becomes 276 pixels.
        AppSettings.appScale = AppSettings.screenWidth / 1245f;
        AppSettings.density = getResources().getDisplayMetrics().density;
        // Set when AppUtils.getScreenInches reports at least 5.9.
        AppSettings.isTablet = AppUtils.getScreenInches(this) >= 5.9f;
        MyLog.d("SCREEN SIZE: " +AppUtils.getScreenInches(this));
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

        FrameLayout menuBar = (FrameLayout)findViewById(AppUtils.getID("menuBar", this));
        smallMenuBar = (LinearLayout)findViewById(AppUtils.getID("menuSmallBar", this));
        tagButton = (Button)findViewById(AppUtils.getID("btMenuTag", this));
        homeButton = (Button)findViewById(AppUtils.getID("btMenuHome", this));
        homeIndicator = (ImageView)findViewById(AppUtils.getID("selHome", this));
        searchButton = (Button)findViewById(AppUtils.getID("btMenuSearch", this));
        searchIndicator = (ImageView)findViewById(AppUtils.getID("selSearch", this));
        smileButton = (Button)findViewById(AppUtils.getID("btMenuSmile", this));
        smileIndicator = (ImageView)findViewById(AppUtils.getID("selSmile", this));
        profileButton = (Button)findViewById(AppUtils.getID("btMenuProfile", this));
        profileIndicator = (ImageView)findViewById(AppUtils.getID("selProfile", this));

        loadingPanel = (FrameLayout)findViewById(AppUtils.getID("panelLoading", this));
        // Giving the panel a click listener makes it clickable. While loading is shown, it takes
        // taps instead of passing them to views beneath it.
        loadingPanel.setOnClickListener(AppSettings.emptyClick);
        loadingImage = (ImageView)findViewById(AppUtils.getID("loading", this));

        //DIMENS
        AppSettings.contentHeight = AppSettings.screenHeight - AppSettings.navigationHeight - (int)(138 * AppSettings.appScale);
        int fullY = AppSettings.screenHeight - AppSettings.navigationHeight;
        AppSettings.topBarHeight = (int)(152 * AppSettings.appScale);

        ((FrameLayout.LayoutParams)contentLayout.getLayoutParams()).height = fullY;
        ((FrameLayout.LayoutParams)smallMenuBar.getLayoutParams()).height = (int)(138 * AppSettings.appScale);

        ((FrameLayout.LayoutParams)fragmentsLayout.getLayoutParams()).height = AppSettings.contentHeight;

        FrameLayout.LayoutParams flp = ((FrameLayout.LayoutParams)fullFragmentsLayout.getLayoutParams());
        // The terms container starts below the status bar and stops above the navigation bar,
        // while the top container below takes the full height above the navigation bar.
        flp.height = AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        flp.topMargin = AppSettings.statusBarHeight;
        ((FrameLayout.LayoutParams)fullFragmentsTopLayout.getLayoutParams()).height = AppSettings.screenHeight - AppSettings.navigationHeight;
        ((FrameLayout.LayoutParams)mainFragmentsLayout.getLayoutParams()).height = AppSettings.contentHeight;

        // The centre tag button is sized larger than the other buttons and matched by slotEmpty,
        // which saves its width in the bar row.
        FrameLayout.LayoutParams tagLp = (FrameLayout.LayoutParams) tagButton.getLayoutParams();
        tagLp.width = (int) (274 * AppSettings.appScale);
        tagLp.height = (int) (247 * AppSettings.appScale);

        View slotEmpty = findViewById(AppUtils.getID("slotEmpty", this));
        LinearLayout.LayoutParams emptyLp = ((LinearLayout.LayoutParams)slotEmpty.getLayoutParams());
        emptyLp.width = (int) (274 * AppSettings.appScale);

        // The four other slots share what is left after the centre slot, using integer division.
        // For example, width 1245 at scale 1 gives (1245 − 274) / 4 = 242.
        final int slotW = (AppSettings.screenWidth - emptyLp.width) / 4;

        //Home
        View slotHome = findViewById(AppUtils.getID("slotHome", this));
        // Each slot has the same tag and listener as its button, so a tap anywhere in the slot
        // acts like a tap on the button.
        slotHome.setTag(MAIN_SCREEN_HOME);
        slotHome.setOnClickListener(tabClickListener);
        ((LinearLayout.LayoutParams)slotHome.getLayoutParams()).width = slotW;
        //Search
        View slotSearch = findViewById(AppUtils.getID("slotSearch", this));
        slotSearch.setTag(MAIN_SCREEN_SEARCH);
        slotSearch.setOnClickListener(tabClickListener);
        ((LinearLayout.LayoutParams)slotSearch.getLayoutParams()).width = slotW;
        //Smile
        View slotSmile = findViewById(AppUtils.getID("slotSmile", this));
        slotSmile.setTag(MAIN_SCREEN_SMILE);
        slotSmile.setOnClickListener(tabClickListener);
        ((LinearLayout.LayoutParams)slotSmile.getLayoutParams()).width = slotW;
        //Profile
        View slotProfile = findViewById(AppUtils.getID("slotProfile", this));
        slotProfile.setTag(MAIN_SCREEN_PROFILE);
        slotProfile.setOnClickListener(tabClickListener);
        ((LinearLayout.LayoutParams)slotProfile.getLayoutParams()).width = slotW;

        FrameLayout.LayoutParams lpButton = (FrameLayout.LayoutParams)homeButton.getLayoutParams();
        lpButton.width = (int)(80 * AppSettings.appScale);
        lpButton.height = (int)(80 * AppSettings.appScale);
        FrameLayout.LayoutParams lpIndicator = (FrameLayout.LayoutParams)homeIndicator.getLayoutParams();
        lpIndicator.width = (int)(80 * AppSettings.appScale);
        lpIndicator.height = (int)(14 * AppSettings.appScale);
        lpButton = (FrameLayout.LayoutParams)searchButton.getLayoutParams();
        lpButton.width = (int)(80 * AppSettings.appScale);
        lpButton.height = (int)(80 * AppSettings.appScale);
        lpIndicator = (FrameLayout.LayoutParams)searchIndicator.getLayoutParams();
        lpIndicator.width = (int)(80 * AppSettings.appScale);
        lpIndicator.height = (int)(14 * AppSettings.appScale);
        lpButton = (FrameLayout.LayoutParams)smileButton.getLayoutParams();
        lpButton.width = (int)(80 * AppSettings.appScale);
        lpButton.height = (int)(80 * AppSettings.appScale);
        lpIndicator = (FrameLayout.LayoutParams)smileIndicator.getLayoutParams();
        lpIndicator.width = (int)(80 * AppSettings.appScale);
        lpIndicator.height = (int)(14 * AppSettings.appScale);
        lpButton = (FrameLayout.LayoutParams)profileButton.getLayoutParams();
        lpButton.width = (int)(80 * AppSettings.appScale);
        lpButton.height = (int)(80 * AppSettings.appScale);
        lpIndicator = (FrameLayout.LayoutParams)profileIndicator.getLayoutParams();
        lpIndicator.width = (int)(80 * AppSettings.appScale);
        lpIndicator.height = (int)(14 * AppSettings.appScale);

        homeButton.setTag(MAIN_SCREEN_HOME);
        homeButton.setOnClickListener(tabClickListener);
        // Home starts selected to match the fragment shown by the transaction below.
        homeButton.setSelected(true);
        homeIndicator.setVisibility(View.VISIBLE);

        searchButton.setTag(MAIN_SCREEN_SEARCH);
        searchButton.setOnClickListener(tabClickListener);

        tagButton.setTag(MAIN_SCREEN_TAG);
        tagButton.setOnClickListener(tabClickListener);

        smileButton.setTag(MAIN_SCREEN_SMILE);
        smileButton.setOnClickListener(tabClickListener);

        profileButton.setTag(MAIN_SCREEN_PROFILE);
        profileButton.setOnClickListener(tabClickListener);

        fragmentManager = this.getSupportFragmentManager();
        // All four lasting tabs are added in one transaction, and all but home are hidden. The tag
        // fragment is created only when its tab is chosen.
        FragmentTransaction ft = fragmentManager.beginTransaction();
        homeFragment = ConsumerHomeFragment.newInstance(this);
        searchFragment = ConsumerSearchFragment.newInstance(this);
        smileFragment = ConsumerSmileFragment.newInstance(this);
        profileFragment = ConsumerDetailFragment.newInstance(this, AppSettings.currentConsumer.id);
        ft.add(mainFragmentsId, homeFragment, "ConsumerHomeFragment");
        ft.add(mainFragmentsId, searchFragment, "ConsumerSearchFragment");
        ft.add(mainFragmentsId, smileFragment, "ConsumerSmileFragment");
        ft.add(mainFragmentsId, profileFragment, "ConsumerProfileFragment");
        ft.hide(searchFragment);
        ft.hide(smileFragment);
        ft.hide(profileFragment);
        ft.commitAllowingStateLoss();

        // enableAutoManage ties connecting and disconnecting to this activity's lifecycle and
        // sends failures to onConnectionFailed. A successful connection reaches onConnected, which
        // starts location updates.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API).build();

        // Each batch updates AppSettings.myLocation. Only the first fix after myLocation was null
        // sends a full refresh; later fixes update the value without one.
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult result)
            {
                for(Location location: result.getLocations())
                {
                    boolean refresh = false;
                    if(AppSettings.myLocation == null)
                        refresh = true;
                    AppSettings.myLocation = location;
                    if(refresh)
                        requestRefresh();
                    MyLog.d("LOCATION: " +location.getLatitude() +"," +location.getLongitude());
                    break;                          //Only use the first location
                }
            }
        };

        //KEYBOARD GLOBAL LISTENER
        decorView = this.getWindow().getDecorView();
        // Watches for the soft keyboard by comparing the visible window height on each layout
        // pass. For example, a drop from 1800 to 1000 reports an 800-pixel keyboard, and any later
        // rise reports it hidden. Only stacked fragments are told.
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
        // Without the stored done flag for this consumer, the first run is on.
        firstExperience = !prefs.getBoolean("consumerDone" +AppSettings.currentConsumer.id, false);
        // Terms come first when the consumer has no terms date. In that case the startup steps
        // wait for onTermsResponse, which starts them after acceptance.
        if(AppSettings.currentConsumer.dateTerms == null)
        {
            TermsFragment fr = TermsFragment.newInstance(this);
            AppUtils.hideKeyboard(MainConsumer.this, loadingImage.getWindowToken());
            FragmentTransaction fts = fragmentManager.beginTransaction();
            fts.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
            // Terms go into the lower full container and into backStack. onFragmentBack and the
            // tab listener both refuse to pop them.
            fts.add(fullFragmentsId, fr, "termsFragment");
            fts.commitAllowingStateLoss();
            backStack.add(fr);
        }
        else if(firstExperience)
        {
            showStartupStep1();
        }

        //Notification PUSH (first time)
        if (getIntent().getExtras() != null)
        {
            String targetId = getIntent().getExtras().getString("id_target");
            if(targetId != null && targetId.equals(AppSettings.currentConsumer.id))
                handleNotificationIntent(targetId, getIntent().getExtras().get("area").toString(),  getIntent().getExtras().get("id_area").toString(),  getIntent().getExtras().get("id_user").toString());
        }

        // Showing the system UI is put off by 100 ms through the handler, so it runs after
        // onCreate has returned.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                AppUtils.showSystemUI(MainConsumer.this);
            }
        }, 100);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Lets code that reads the default preferences know this consumer screen is no longer
        // alive.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isConsumer", false).apply();
    }

    /**
     * Only fragments in backStack hear about the keyboard; the tab fragments do not.
     */
    private void notifyKeyboardShow(int keyboardHeight)
    {
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onKeyboardShow(keyboardHeight);
        }
    }

    private void notifyKeyboardHide()
    {
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onKeyboardHide();
        }
    }

    /**
     * Ignores null. Otherwise the fragment leaves both backStack and the fragment manager, with
     * the usual animations.
     */
    private void removeFragment(Fragment fr)
    {
        if(fr != null)
        {
            backStack.remove(fr);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
            ft.remove(fr);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Undoes one first-run step by swapping the given screen for the one before it in the same
     * chain. Step1 has nothing before it, so it stays where it is.
     */
    private void revertStartupStep(Fragment fr)
    {
        if(!(fr instanceof ConsumerStartupStep1))
        {
            AppUtils.hideKeyboard(this, loadingImage.getWindowToken());
            Fragment nFr = null;


               // Any screen outside the chain, such as one opened through openFragment during the
               // first run, is simply closed by the else branch.
               if(fr instanceof ConsumerStartupStep2)
                    nFr = ConsumerStartupStep1.newInstance(this);
                else if(fr instanceof ConsumerStartupStep3)
                    nFr = ConsumerStartupStep2.newInstance(this);
                else if(fr instanceof InviteFriendsFragment)
                    nFr = ConsumerStartupStep3.newInstance(this);
                else if(fr instanceof ConsumerStartupStep5)
                    nFr = InviteFriendsFragment.newInstance(this, true);
                else if(fr instanceof ConsumerStartupStep6)
                    nFr = ConsumerStartupStep5.newInstance(this);
                else if(fr instanceof ConsumerTutorial)
                    return;
                else
                {
                    //A screen opened over a step (a notification's target) just closes
                    removeFragment(fr);
                    return;
                }

            // As when moving forward, the swap happens in one transaction, and backStack is
            // updated to match.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this), AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
            ft.remove(fr);
            ft.add(fullFragmentsTopId, nFr, "");
            ft.commitAllowingStateLoss();
            backStack.remove(fr);
            backStack.add(nFr);


        }
    }

    /**
     * Closes or reverts the top of backStack and does nothing when the list is empty. During the
     * first run, a top that is not the tutorial is reverted through revertStartupStep instead of
     * being removed.
     */
    @Override
    public void onFragmentBack()
    {
        Fragment prev = null;

        try
        {
            // Iterables.getLast throws on an empty list, and the catch leaves prev as null.
            prev = Iterables.getLast(backStack);
        }
        catch (NoSuchElementException e) {}

        if(prev instanceof TermsFragment) //Cannot go back, this needs the user to accept to continue
            return;
        if(prev != null)
        {
            if(firstExperience && !(prev instanceof  ConsumerTutorial))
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

        // performClick goes through tabClickListener, so a screen change requested here follows
        // the same rules as a tap. That includes unwinding stacked screens and scrolling to the
        // top when the tab is already current.
        if(screen == MAIN_SCREEN_HOME)
            homeButton.performClick();
        else if(screen == MAIN_SCREEN_SEARCH)
            searchButton.performClick();
        else if(screen == MAIN_SCREEN_TAG)
            tagButton.performClick();
        else if(screen == MAIN_SCREEN_SMILE)
            smileButton.performClick();
        else if(screen == MAIN_SCREEN_PROFILE)
            profileButton.performClick();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // 1001 is the request code for a Play services error resolution. Reconnecting is tried
        // only after success, and only when the client is neither connecting nor connected.
        if(requestCode == 1001)
        {
            resolvingError = false;
            if(resultCode == RESULT_OK && !apiClient.isConnecting() && !apiClient.isConnected())
                apiClient.connect();
        }
        else if(requestCode == 2457)
            requestReload();
    }


    @Override
    public void onBackPressed()
    {
        // The back key handles things in priority order: stacked screens first, then a return to
        // the home tab, then an exit question. During the first run, back always goes to
        // onFragmentBack, even when the list is empty, so it never reaches the exit question.
        if(backStack.size() > 0 || firstExperience)
            onFragmentBack();
        else if(currentScreen != MAIN_SCREEN_HOME)
            homeButton.performClick();
        else
            MyAlertsService.showAlertYesNo(getSupportFragmentManager(), this, 1638, getResources().getString(AppUtils.getIDString("STR_EXIT_APP", this)), AppUtils.getIDColor("RED", this));
    }

    /**
     * ErrorDialogFragment extends the framework DialogFragment, so it must be shown with the
     * framework getFragmentManager, not the support one.
     */
    private void showErrorDialog(int errorCode)
    {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog_error", errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getFragmentManager(), "errordialog");
    }

    /**
     * Called from the error dialog's onDismiss, so a later connection failure can be handled
     * again.
     */
    public void onDialogDismissed()
    {
        resolvingError = false;
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
        startLocationUpdates();
    }


    @Override
    public void onConnectionSuspended(int i)
    {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        // Only one resolution or error dialog runs at a time. The flag is cleared in
        // onActivityResult or onDialogDismissed.
        if(!resolvingError)
        {
            if (connectionResult.hasResolution())
            {
                try
                {
                    resolvingError = true;
                    // The result comes back to onActivityResult with request code 1001.
                    connectionResult.startResolutionForResult(this, 1001);
                }
                catch (IntentSender.SendIntentException e)
                {
                    // When the resolution intent cannot be sent, the client tries to connect
                    // again, and resolvingError stays true.
                    apiClient.connect();
                }
            }
            else
            {
                showErrorDialog(connectionResult.getErrorCode());
                resolvingError = true;
            }
        }
    }

    /**
     * False until onCreate reads the saved flag. It becomes false again when Step6 advances to the
     * tutorial.
     */
    private boolean firstExperience = false;
    /**
     * On acceptance, the terms screen is removed if it is on top, and the startup steps begin if
     * the first run is still pending. Declining finishes this activity and opens SignupActivity.
     */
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
                // Step1 is added from a later handler message, after the terms removal has been
                // queued, rather than inside this callback.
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
            finish();
            startActivity(new Intent(getApplicationContext(), SignupActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1002 is the code used by startLocationUpdates. Location starts only when exactly one
        // result comes back and it is granted. A denial leaves location off, and nothing here asks
        // again.
        switch (requestCode)
        {
            case 1002:
                if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    startLocationUpdates();
                break;
         }
    }

    /**
     * Without fine location permission, this only asks for it; a grant comes back through
     * onRequestPermissionsResult, which calls this again. With permission, it builds the search
     * map, uses the last known location for a full refresh, and starts regular updates. Because
     * onResume calls it again, each resume repeats all three.
     */
    private void startLocationUpdates()
    {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(MainConsumer.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1002);
        else
        {
            ((ConsumerSearchFragment)searchFragment).createMap();

            locationClient = LocationServices.getFusedLocationProviderClient(this);
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>()
            {
                @Override
                public void onSuccess(Location location)
                {
                    // getLastLocation can succeed with a null location when no fix is known.
                    // myLocation is then null, so locationCallback treats the next fix as the
                    // first and refreshes again.
                    AppSettings.myLocation = location;
                    requestRefresh();	//Do full refresh with the last known location
                }
            });
            // A null Looper means the callback runs on the calling thread's looper, which here is
            // the main thread.
            locationClient.requestLocationUpdates(createLocationRequest(), locationCallback, null);
            locationRequested = true;
        }
    }

    private LocationRequest createLocationRequest()
    {
        // Asks for updates about every 10 s at high accuracy, and accepts them as often as every 5
        // s when other apps already receive them.
        LocationRequest request = new LocationRequest();
        request.setInterval(10000);
        request.setFastestInterval(5000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }

    /**
     * Builds Play services' own error dialog for the code stored in the arguments. It uses request
     * code 1001, so a resolution started from the dialog comes back to onActivityResult.
     */
    public static class ErrorDialogFragment extends DialogFragment
    {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState)
        {

            int errorCode = this.getArguments().getInt("dialog_error");
            return GoogleApiAvailability.getInstance().getErrorDialog(this.getActivity(), errorCode, 1001);
        }
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            ((MainConsumer) getActivity()).onDialogDismissed();
        }
    }

    /**
     * Opens the screen that matches a notification's area. Post, like, comment and forward notices
     * open that post by areaId. Follow and profile-look notices open the consumer areaId. Merchant
     * promo and card notices open the merchant userId. Other areas and other target users are
     * ignored.
     */
    private void handleNotificationIntent(String idTarget, String area, String areaId, String userId)
    {
        if(idTarget.equals(AppSettings.currentConsumer.id))
        {
            if(area.equals(AppSettings.NOTIFICATION_TYPE_POST))
                openFilteredPosts(null, null, null, null, null, areaId);
            else if(area.equals(AppSettings.NOTIFICATION_TYPE_LIKE_POST))
                openFilteredPosts(null, null, null, null, null, areaId);
            else if(area.equals(AppSettings.NOTIFICATION_TYPE_COMMENT_POST))
                openFilteredPosts(null, null, null, null, null, areaId);
            else if(area.equals(AppSettings.NOTIFICATION_TYPE_FOLLOW_CONSUMER))
                openConsumerDetail(areaId);
            else if(area.equals(AppSettings.NOTIFICATION_TYPE_MERCHANT_PROMO))
                openMerchantDetail(userId);
            else if(area.equals(AppSettings.NOTIFICATION_TYPE_MERCHANT_CARD))
                openMerchantDetail(userId);
            else if(area.equals(AppSettings.NOTIFICATION_TYPE_FW_POST))
                openFilteredPosts(null, null, null, null, null, areaId);
            else if(area.equals(AppSettings.NOTIFICATION_TYPE_LOOK_PROFILE))
                openConsumerDetail(areaId);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // If the session ended while this screen was in the background, the activity finishes,
        // clears the consumer flag and goes to IntroActivity.
        if(AppSettings.currentConsumer == null)
        {
            finish();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isConsumer", false).apply();
            startActivity(new Intent(getApplicationContext(), IntroActivity.class));
        }
        else
        {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("isConsumer", true).apply();
            if(locationRequested && locationClient != null)     //To resume location tracking when returning to the screen
                startLocationUpdates();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // locationRequested stays true here, so onResume starts the updates again.
        if(locationRequested && locationClient != null)     //To pause location tracking when leaving the screen
            locationClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Receives notifications tapped while this activity already exists, reading their data as
     * string extras. A cold start is handled at the end of onCreate instead.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        //Notification on front
        if(intent != null && intent.getStringExtra("id_target") != null)
            handleNotificationIntent(intent.getStringExtra("id_target"), intent.getStringExtra("area"),  intent.getStringExtra("id_area"),  intent.getStringExtra("id_user"));
    }

    /**
     * Sends a smile change to every stacked fragment and then to each tab fragment, in the same
     * order as onUpdateUserImage.
     */
    @Override
    public void onSmileUpdateNotify(String userId, int smile, int type)
    {
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onSmileUpdate(userId, smile, type);
        }

        if(profileFragment instanceof FragmentInterface)
            ((FragmentInterface)profileFragment).onSmileUpdate(userId, smile, type);

        if(homeFragment instanceof FragmentInterface)
            ((FragmentInterface)homeFragment).onSmileUpdate(userId, smile, type);

        if(searchFragment instanceof FragmentInterface)
            ((FragmentInterface)searchFragment).onSmileUpdate(userId, smile, type);

        if(tagFragment instanceof FragmentInterface)
            ((FragmentInterface)tagFragment).onSmileUpdate(userId, smile, type);

        if(smileFragment instanceof FragmentInterface)
            ((FragmentInterface)smileFragment).onSmileUpdate(userId, smile, type);
    }

    /**
     * Sends a follow change through the same fan-out, skipping null or non-FragmentInterface tabs.
     */
    @Override
    public void onFollowUpdateNotify(String userId, int follow, int type)
    {
        for(Fragment f : backStack)
        {
            if(f instanceof FragmentInterface)
                ((FragmentInterface) f).onFollowUpdate(userId, follow, type);
        }

        if(profileFragment instanceof FragmentInterface)
            ((FragmentInterface)profileFragment).onFollowUpdate(userId, follow, type);

        if(homeFragment instanceof FragmentInterface)
            ((FragmentInterface)homeFragment).onFollowUpdate(userId, follow, type);

        if(searchFragment instanceof FragmentInterface)
            ((FragmentInterface)searchFragment).onFollowUpdate(userId, follow, type);

        if(tagFragment instanceof FragmentInterface)
            ((FragmentInterface)tagFragment).onFollowUpdate(userId, follow, type);

        if(smileFragment instanceof FragmentInterface)
            ((FragmentInterface)smileFragment).onFollowUpdate(userId, follow, type);
    }

    @Override
    public void goCard(MerchantCardFragment.MerchantCardInterface listener, Card user)
    {

    }

    @Override
    public void goCustomerRedeem(String id)
    {

    }

    @Override
    public void goPromotion(MerchantPromoFragment.MerchantPromotionInterface listener, Promotion originPromotion)
    {

    }

    @Override
    public void goHome()
    {

    }

    @Override
    public void goMapPlacePin(MapPinPlacerFragment.MapPinPlacerInterface listener, float lat, float lon, String address, Bitmap pinImage)
    {

    }

}
