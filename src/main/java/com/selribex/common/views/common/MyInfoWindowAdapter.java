/*
 * Builds custom Google Maps info windows for three kinds of marker: feed posts, promotions and
 * merchants. The constructor inflates one layout per kind a single time and sizes its images and
 * text from AppSettings.appScale. After that, getInfoWindow picks the reused view that matches the
 * runtime type of the marker's tag. It fills that view's pictures from a bitmap cache, its texts
 * from the tagged object, and its distance from AppSettings.myLocation to the marker. Pictures
 * come from mainInterface's memory cache when that is set, otherwise from the map passed to
 * setImageSources.
 */
package com.selribex.common.views.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.MainInterface;
import com.selribex.common.model.FeedEntry;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.PromotionFeed;

import java.util.HashMap;

/**
 * Because getInfoWindow returns a view on every path that does not throw, Google Maps uses these
 * views as the whole window and never falls back to getInfoContents.
 */
public class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * Each of the three window views is inflated once and refilled on every call, so any field one
     * marker does not overwrite keeps the value from the previous marker of that kind.
     */
    private View postWindow;
    private View promoWindow;
    private View merchantWindow;

    /**
     * Used both to inflate the layouts and to resolve view and layout IDs by name through
     * AppUtils.
     */
    private Activity activity;
    /**
     * Preferred image source. It may be null, and setImageSources can replace it later.
     */
    private MainInterface mainInterface;
    /**
     * Fallback image source keyed by picture URL or name. It stays null until setImageSources is
     * called, and it is only read while mainInterface is null.
     */
    private HashMap<String, Bitmap> bitmapCache;

    public MyInfoWindowAdapter(Activity activity, MainInterface mainInterface) {
        this.activity = activity;
        this.mainInterface = mainInterface;

        // All three views are built here, so the activity must already be able to inflate layouts
        // and AppSettings.appScale and its fonts must be set before the adapter is created.
        initViews();
    }

    /**
     * Sizes are computed as a base pixel value times AppSettings.appScale and truncated to int.
     * With appScale 1.5, for example, the 180x154 picture becomes 270x231 and the 28 px name
     * becomes 42 px.
     */
    private void initViews() {
        //POST INFOWINDOW
        postWindow = activity.getLayoutInflater().inflate(AppUtils.getIDLayout("infowindow_post", activity), null);

        // The cast assumes the picture's parent in the layout is a RelativeLayout. The params
        // object is edited in place and takes effect when the view is next measured.
        RelativeLayout.LayoutParams paramPostPicPrivacy = (RelativeLayout.LayoutParams) ((PorterShapeImageView) postWindow.findViewById(AppUtils.getID("pic", activity))).getLayoutParams();
        paramPostPicPrivacy.width = (int) (180 * AppSettings.appScale);
        paramPostPicPrivacy.height = (int) (154 * AppSettings.appScale);

        RelativeLayout.LayoutParams paramPostPicBrand = (RelativeLayout.LayoutParams) ((PorterShapeImageView) postWindow.findViewById(AppUtils.getID("picBrand", activity))).getLayoutParams();
        // The brand picture gets an extra factor of one half. With appScale 1.5 it becomes (int)
        // 150.0 by (int) 129.0, that is 150x129.
        paramPostPicBrand.width = (int) (200 * AppSettings.appScale * 0.5);
        paramPostPicBrand.height = (int) (172 * AppSettings.appScale * 0.5);

        ImageView postImgSmile = (ImageView) postWindow.findViewById(AppUtils.getID("imgSmile", activity));
        // Marking the icon selected makes a state-list drawable, if the layout uses one, show its
        // selected look permanently.
        postImgSmile.setSelected(true);
        RelativeLayout.LayoutParams paramPostImgSmile = (RelativeLayout.LayoutParams) postImgSmile.getLayoutParams();
        paramPostImgSmile.width = (int) (80 * AppSettings.appScale);
        paramPostImgSmile.height = (int) (80 * AppSettings.appScale);

        ImageView postImgComment = (ImageView) postWindow.findViewById(AppUtils.getID("imgComment", activity));
        postImgComment.setSelected(true);
        RelativeLayout.LayoutParams paramPostImgComment = (RelativeLayout.LayoutParams) postImgComment.getLayoutParams();
        paramPostImgComment.width = (int) (112 * AppSettings.appScale);
        paramPostImgComment.height = (int) (80 * AppSettings.appScale);

        TextView postName = (TextView) postWindow.findViewById(AppUtils.getID("name", activity));
        postName.setTypeface(AppSettings.fontSemiBold);
        // COMPLEX_UNIT_PX makes the scaled number a raw pixel size rather than sp, so appScale
        // alone controls the text size.
        postName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * AppSettings.appScale);

        TextView postNameBrand = (TextView) postWindow.findViewById(AppUtils.getID("nameBrand", activity));
        postNameBrand.setTypeface(AppSettings.fontSemiBold);
        postNameBrand.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * AppSettings.appScale);

        TextView postDistanceBrand = (TextView) postWindow.findViewById(AppUtils.getID("distanceBrand", activity));
        postDistanceBrand.setTypeface(AppSettings.fontRegular);
        postDistanceBrand.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * AppSettings.appScale);

        TextView postTxtSmile = (TextView) postWindow.findViewById(AppUtils.getID("txtSmile", activity));
        postTxtSmile.setTypeface(AppSettings.fontRegular);
        postTxtSmile.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

        TextView postTxtComment = (TextView) postWindow.findViewById(AppUtils.getID("txtComment", activity));
        postTxtComment.setTypeface(AppSettings.fontRegular);
        postTxtComment.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

        //PROMO INFOWINDOW
        promoWindow = activity.getLayoutInflater().inflate(AppUtils.getIDLayout("infowindow_promo", activity), null);

        RelativeLayout.LayoutParams paramPromoPicPrivacy = (RelativeLayout.LayoutParams) ((PorterShapeImageView) promoWindow.findViewById(AppUtils.getID("pic", activity))).getLayoutParams();
        paramPromoPicPrivacy.width = (int) (180 * AppSettings.appScale);
        paramPromoPicPrivacy.height = (int) (154 * AppSettings.appScale);

        ImageView promoImgSmile = (ImageView) promoWindow.findViewById(AppUtils.getID("imgSmile", activity));
        promoImgSmile.setSelected(true);
        RelativeLayout.LayoutParams paramPromoImgSmile = (RelativeLayout.LayoutParams) promoImgSmile.getLayoutParams();
        paramPromoImgSmile.width = (int) (80 * AppSettings.appScale);
        paramPromoImgSmile.height = (int) (80 * AppSettings.appScale);

        ImageView promoImgPromo = (ImageView) promoWindow.findViewById(AppUtils.getID("imgPromo", activity));
        promoImgPromo.setSelected(true);
        RelativeLayout.LayoutParams paramPromoImgPromo = (RelativeLayout.LayoutParams) promoImgPromo.getLayoutParams();
        paramPromoImgPromo.width = (int) (80 * AppSettings.appScale);
        paramPromoImgPromo.height = (int) (80 * AppSettings.appScale);

        TextView promoName = (TextView) promoWindow.findViewById(AppUtils.getID("name", activity));
        promoName.setTypeface(AppSettings.fontSemiBold);
        promoName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 28 * AppSettings.appScale);

        TextView promoNameMerchant = (TextView) promoWindow.findViewById(AppUtils.getID("nameMerchant", activity));
        promoNameMerchant.setTypeface(AppSettings.fontSemiBold);
        promoNameMerchant.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * AppSettings.appScale);

        TextView promoDistanceMerchant = (TextView) promoWindow.findViewById(AppUtils.getID("distanceMerchant", activity));
        promoDistanceMerchant.setTypeface(AppSettings.fontRegular);
        promoDistanceMerchant.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20 * AppSettings.appScale);

        TextView promoTxtSmile = (TextView) promoWindow.findViewById(AppUtils.getID("txtSmile", activity));
        promoTxtSmile.setTypeface(AppSettings.fontRegular);
        promoTxtSmile.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

        TextView promoTxtPromo = (TextView) promoWindow.findViewById(AppUtils.getID("txtPromo", activity));
        promoTxtPromo.setTypeface(AppSettings.fontRegular);
        promoTxtPromo.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

        //MERCHANT INFOWINDOW
        merchantWindow = activity.getLayoutInflater().inflate(AppUtils.getIDLayout("infowindow_merchant", activity), null);

        RelativeLayout.LayoutParams paramMerchantPicPrivacy = (RelativeLayout.LayoutParams) ((PorterShapeImageView) merchantWindow.findViewById(AppUtils.getID("pic", activity))).getLayoutParams();
        paramMerchantPicPrivacy.width = (int) (180 * AppSettings.appScale);
        paramMerchantPicPrivacy.height = (int) (154 * AppSettings.appScale);

        TextView merchantName = (TextView) merchantWindow.findViewById(AppUtils.getID("name", activity));
        merchantName.setTypeface(AppSettings.fontSemiBold);
        merchantName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        TextView merchantDistance = (TextView) merchantWindow.findViewById(AppUtils.getID("distance", activity));
        merchantDistance.setTypeface(AppSettings.fontRegular);
        merchantDistance.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // A tag that is not Parcelable throws here. A null tag passes the cast and ends up in the
        // final branch.
        Parcelable object = (Parcelable) marker.getTag();

        if (object instanceof FeedEntry) {
            FeedEntry feed = (FeedEntry) object;
            ImageView imgPost = (PorterShapeImageView) postWindow.findViewById(AppUtils.getID("pic", activity));
            // Clearing any pending Glide request and the drawable first means a cache miss below
            // leaves the picture empty instead of showing the previous post's image.
            Glide.with(activity).clear(imgPost);
            imgPost.setImageDrawable(null);

            ImageView imgBrand = (PorterShapeImageView) postWindow.findViewById(AppUtils.getID("picBrand", activity));
            Glide.with(activity).clear(imgBrand);
            imgBrand.setImageDrawable(null);

            // Only one source is consulted. When mainInterface is present, bitmapCache is ignored
            // even if it holds the picture.
            if (mainInterface != null) {
                Bitmap bitmapThumb = mainInterface.getBitmapFromMemCache(feed.consumerPic);
                if (bitmapThumb != null) {
                    imgPost.setImageBitmap(bitmapThumb);
                }
                bitmapThumb = mainInterface.getBitmapFromMemCache(feed.brandPic);
                if (bitmapThumb != null) {
                    imgBrand.setImageBitmap(bitmapThumb);
                }
            } else if(bitmapCache != null) {
                Bitmap bitmapThumb = bitmapCache.get(feed.consumerPic);
                if (bitmapThumb != null) {
                    imgPost.setImageBitmap(bitmapThumb);
                }
                bitmapThumb = bitmapCache.get(feed.brandPic);
                if (bitmapThumb != null) {
                    imgBrand.setImageBitmap(bitmapThumb);
                }
            }

            TextView postName = (TextView) postWindow.findViewById(AppUtils.getID("name", activity));
            postName.setText(feed.consumerName);

            TextView postBrandName = (TextView) postWindow.findViewById(AppUtils.getID("nameBrand", activity));
            postBrandName.setText(feed.brandName);

            TextView distanceBrand = (TextView) postWindow.findViewById(AppUtils.getID("distanceBrand", activity));
            float[] results = new float[1];
            // distanceBetween writes the distance in meters into results[0]; with a one-element
            // array no bearings are stored. AppSettings.myLocation must be non-null at this point.
            Location.distanceBetween(AppSettings.myLocation.getLatitude(), AppSettings.myLocation.getLongitude(), marker.getPosition().latitude, marker.getPosition().longitude, results);
            // Formatting of the meter value is left to AppUtils.getDistanceString.
            distanceBrand.setText(AppUtils.getDistanceString(results[0]));

            TextView txtSmile = (TextView) postWindow.findViewById(AppUtils.getID("txtSmile", activity));
            // Concatenating with an empty string turns the count into text. Passing a bare int to
            // setText would instead be read as a string resource ID.
            txtSmile.setText("" + feed.likes);

            TextView txtComment = (TextView) postWindow.findViewById(AppUtils.getID("txtComment", activity));
            txtComment.setText("" + feed.comments);

            return postWindow;
        } else if (object instanceof PromotionFeed) {
            PromotionFeed promo = (PromotionFeed) object;
            ImageView imgMerchant = (PorterShapeImageView) promoWindow.findViewById(AppUtils.getID("pic", activity));
            // Unlike the post branch, this one only clears the Glide request.
            Glide.with(activity).clear(imgMerchant);

            if (mainInterface != null) {
                Bitmap bitmapThumb = mainInterface.getBitmapFromMemCache(promo.merchant_image);
                if (bitmapThumb != null) {
                    imgMerchant.setImageBitmap(bitmapThumb);
                }
            } else if(bitmapCache != null) {
                Bitmap bitmapThumb = bitmapCache.get(promo.merchant_image);
                if (bitmapThumb != null) {
                    imgMerchant.setImageBitmap(bitmapThumb);
                }
            }

            TextView promoNameMerchant = (TextView) promoWindow.findViewById(AppUtils.getID("nameMerchant", activity));
            promoNameMerchant.setText(promo.merchant_name);

            TextView distanceMerchant = (TextView) promoWindow.findViewById(AppUtils.getID("distanceMerchant", activity));
            float[] results = new float[1];
            // This uses the same meter computation as the post branch, measured to this marker's
            // position.
            Location.distanceBetween(AppSettings.myLocation.getLatitude(), AppSettings.myLocation.getLongitude(), marker.getPosition().latitude, marker.getPosition().longitude, results);
            distanceMerchant.setText(AppUtils.getDistanceString(results[0]));

            TextView promoTxtSmile = (TextView) promoWindow.findViewById(AppUtils.getID("txtSmile", activity));
            promoTxtSmile.setText("" + promo.likes);

            TextView promoTxtPromo = (TextView) promoWindow.findViewById(AppUtils.getID("txtPromo", activity));
            // The txtPromo field shows merchant_promos, the merchant's promotion count, rather
            // than anything from the promotion itself.
            promoTxtPromo.setText("" + promo.merchant_promos);
            return promoWindow;
        } else {
            // Any tag that is neither FeedEntry nor PromotionFeed is cast to Merchant. Every
            // marker shown with this adapter must therefore carry one of these three types as its
            // tag.
            Merchant merchantObject = (Merchant) object;
            ImageView imgMerchant = (PorterShapeImageView) merchantWindow.findViewById(AppUtils.getID("pic", activity));
            Glide.with(activity).clear(imgMerchant);

            if (mainInterface != null) {
                Bitmap bitmapThumb = mainInterface.getBitmapFromMemCache(merchantObject.pic);
                if (bitmapThumb != null) {
                    imgMerchant.setImageBitmap(bitmapThumb);
                }
            } else if(bitmapCache != null) {
                Bitmap bitmapThumb = bitmapCache.get(merchantObject.pic);
                if (bitmapThumb != null) {
                    imgMerchant.setImageBitmap(bitmapThumb);
                }
            }

            TextView merchantName = (TextView) merchantWindow.findViewById(AppUtils.getID("name", activity));
            merchantName.setText(merchantObject.name);

            TextView merchantDistance = (TextView) merchantWindow.findViewById(AppUtils.getID("distance", activity));
            float[] results = new float[1];
            Location.distanceBetween(AppSettings.myLocation.getLatitude(), AppSettings.myLocation.getLongitude(), marker.getPosition().latitude, marker.getPosition().longitude, results);
            merchantDistance.setText(AppUtils.getDistanceString(results[0]));
            return merchantWindow;
        }
    }

    /**
     * Returning null keeps the default contents path out of use. It would not be reached anyway,
     * since getInfoWindow always supplies a view.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    /**
     * Both sources are replaced together, so passing null for either one drops it. A non-null
     * mainInterface makes the map unused until it is set back to null.
     */
    public void setImageSources(MainInterface mainInterface, HashMap<String, Bitmap> bitmapCache) {
        this.mainInterface = mainInterface;
        this.bitmapCache = bitmapCache;
    }
}
