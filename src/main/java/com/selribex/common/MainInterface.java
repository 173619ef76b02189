/*
 * Contract that a host activity implements so its fragments can drive it without knowing its
 * class. It covers showing and hiding the loading indicator, moving between screens, caching
 * bitmaps in memory and spreading follow, smile and profile-picture changes. Several navigation
 * methods take a callback interface defined by the target fragment alongside the data to show.
 */
package com.selribex.common;

import android.graphics.Bitmap;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.selribex.common.model.BasicData;
import com.selribex.common.model.Brand;
import com.selribex.common.model.Card;
import com.selribex.common.model.PinData;
import com.selribex.common.model.Promotion;
import com.selribex.common.views.BrandsFragment;
import com.selribex.common.views.CommentsFragment;
import com.selribex.common.views.CreateBrandFragment;
import com.selribex.common.views.HashtagsFragment;
import com.selribex.common.views.common.MapPinPlacerFragment;
import com.selribex.common.views.merchant.MerchantCardFragment;
import com.selribex.common.views.merchant.MerchantPromoFragment;

import java.util.ArrayList;

public interface MainInterface {
    public void requestReload();
    public void requestRefresh();
    public void showLoading();
    public void hideLoading();
    public void onGoMenuOption(int option);
    public void onGoNextFirstTime();
    public void onGoTutorial();
    public void onTermsResponse(boolean accept);
    public void signOut();
    public void onUpdateUserImage(String userId, boolean isConsumer, boolean isProfilePic, String url);
    /**
     * Together with getBitmapFromMemCache this forms a bitmap memory cache keyed by string; what
     * the getter returns for an absent key is left to the implementation.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap);
    public Bitmap getBitmapFromMemCache(String key);
    public void onFragmentBack();
    public void openMerchantDetail(String id);
    public void openConsumerDetail(String id);
    public void openPinOnMap(Object pin);
    public void onForceFragmentBack();

    public void goProfileOptions();
    public void goNotificationsPreferences();
    public void goNotifications();
    public void goChangePassword();
    public void goChangeEmail();
    public void goInviteFriends();
    public void goEditProfile();
    public void goCreateBrand(CreateBrandFragment.CreateBrandsInterface intface);
    public void goHashTags(ArrayList<BasicData> list, HashtagsFragment.HashtagsInterface intface);
    public void goBrands(Brand defaultBrand, BrandsFragment.BrandsInterface callback);
    public void goCommentsList(String postId, int type);
    public void goTagLines(String tag, BasicData pin, CommentsFragment.CommentsInterface intf);
    public void goCard(MerchantCardFragment.MerchantCardInterface callback, Card card);
    public void goPromotion(MerchantPromoFragment.MerchantPromotionInterface callback, Promotion promo);
    public void goCreateTagLine();
    public void goDeleteAccount();
    /**
     * Opens the pin placer at the given float coordinates, passing the id and bitmap along with
     * the callback.
     */
    public void goMapPlacePin(MapPinPlacerFragment.MapPinPlacerInterface callback, float initLat, float initLon, String id, Bitmap bitmap);
    public void goHome();

    public void openFragment(Fragment fragment, String tag);
    public void openPreviewImage(String image, PinData pin, Parcelable mapPoint);
    public void goLocalPromotions();
    public void goCustomerRedeem(String ruleId);
    /**
     * Follow and smile changes are announced with the affected user id, the new int state and a
     * type.
     */
    public void onFollowUpdateNotify(String userId, int follow, int type);
    public void onSmileUpdateNotify(String userId, int smile, int type);
    public void openFilteredConsumers(String following, String followers, String merchantId);
    public void openFilteredPosts(String brandId, String merchantId, String hashtagId, String smiledId, String consumerId, String postId);
}
