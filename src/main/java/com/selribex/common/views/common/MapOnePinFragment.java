/*
 * Shows one feed post, promotion or merchant as a single custom pin on a Google map, and slides up
 * an info panel that describes it. newInstance stores the callback and the item. onCreateView
 * scales the pin sizes once and decodes the pin and mask bitmaps. onActivityCreated reads the
 * item's coordinates and photo address, prefetches pictures into bitmapCache and then requests the
 * map. onMapReady places a plain pin, swaps in a photo-masked icon when the photo arrives,
 * animates the camera and then opens the panel built by getInfoWindow. The panel's click listeners
 * toggle smiles through WSManager, start navigation, or hand navigation within the app to
 * mainCallback.
 */
package com.selribex.common.views.common;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.FragmentInterface;
import com.selribex.common.MainInterface;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Consumer;
import com.selribex.common.model.FeedEntry;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.PromotionFeed;

import java.util.HashMap;

/**
 * The camera-move and server-event interfaces are implemented with empty bodies; the fragment is
 * passed to WSManager as the listener for smile requests, whose replies land in ServerEvent and
 * are ignored.
 */
public class MapOnePinFragment extends Fragment implements OnMapReadyCallback, FragmentInterface, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnMarkerClickListener, WSManager.WSServerListener {

    // Handler used to post UI work
    private Handler handler = new Handler();

    // Main callback to main activity
    private MainInterface mainCallback;

    // Map
    private GoogleMap map;

    // Item shown on the map
    private Object feedItem;

    // Marker pin image
    private Bitmap redPin;
    /**
     * whitePin backs FeedEntry pins, starPin backs PromotionFeed pins and redPin backs every other
     * item; onCreateView scales all three to pinWidth by pinHeight so they can be drawn at 0,0 on
     * a pin-sized canvas.
     */
    private Bitmap whitePin;
    private Bitmap starPin;

    // Layout
    private int pinWidth = 207;
    /**
     * These sizes are unscaled base values until onCreateView multiplies each one by
     * AppSettings.appScale in place. After that they are pixel sizes. Later onCreateView calls
     * keep them as they are.
     */
    private int pinHeight = 199;
    /**
     * Size of the photo window on post and merchant pins, and where its top-left corner sits
     * inside the pin. At appScale 1 a 103 by 89 photo is drawn at 50,50 inside a 207 by 199 pin.
     */
    private int maskWidth = 103;
    private int maskHeight = 89;
    private int maskOffsetX = 50;
    private int maskOffsetY = 50;
    /**
     * Promotion pins use a smaller window: at appScale 1 a 58 by 56 photo at 70,58, which leaves
     * room for the star artwork.
     */
    private int promoMaskWidth = 58;
    private int promoMaskHeight = 56;
    private int promoOffsetX = 70;
    private int promoOffsetY = 58;
    /**
     * Read and written only in onCreateView. With appScale 2, pinWidth becomes 414 on the first
     * pass; without the flag a second view creation on the same instance would make it 828.
     */
    private boolean sizesScaled = false;

    // Info window
    private FrameLayout infoPanel;
    /**
     * Its height is the reference for the panel's slide: y equal to that height puts the panel
     * just below the visible content, and height minus panel height rests it on the bottom edge.
     */
    private View contentView;

    // Paints
    private Paint paint;
    /**
     * DST_IN keeps the pixels already on the canvas only where the mask drawn over them has alpha,
     * scaled by that alpha; onMapReady creates it and the photo callback switches it on only for
     * the mask draw.
     */
    private PorterDuffXfermode maskXfermode;
    /**
     * Decoded and scaled to maskWidth by maskHeight in onCreateView; promotion pins rescale it
     * again to the promo size at draw time.
     */
    private Bitmap photoMask;

    // Image url
    private String imageUrl;

    // Current pinned coordinate
    private float latitude;
    /**
     * Filled from the item in onActivityCreated before the map is requested; onMapReady uses both
     * for the marker position and the camera target. They stay 0 for an item of any other type.
     */
    private float longitude;

    // Cached bitmap
    private HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    // Current marker pin
    private Marker pinMarker;

    /**
     * Build the info window view for the given marker.
     *
     * @param marker          the marker needs to be rendered
     * @param activity        activity
     * @param bitmapCache     cached map of image bitmaps, used when mainCallback is null
     * @param mainCallback    main callback providing the memory cache
     * @param directionsClick listener for the directions button
     * @param smileClick      listener for the smile button
     * @param closeClick      listener for the close button
     * @param profileClick    listener for the top picture
     * @param detailClick     listener for the bottom picture
     * @return view inflated from the layout file
     */

    public static View getInfoWindow(final Marker marker, Activity activity, final HashMap<String, Bitmap> bitmapCache, final MainInterface mainCallback,
                                     final View.OnClickListener directionsClick,
                                     final View.OnClickListener smileClick,
                                     final View.OnClickListener closeClick,
                                     final View.OnClickListener profileClick,
                                     final View.OnClickListener detailClick) {
        // Picks the layout and fields from the marker's tag type. A FeedEntry or PromotionFeed
        // gets its own layout, and any other tag is cast to Merchant. The tag must be Parcelable
        // because it is cast to that first. Every branch shows the distance from AppSettings.myLocation
        // when it is known.
        LayoutInflater inflater;
        // Reused by every branch for whichever child is being resized next.
        ViewGroup.LayoutParams layoutParams;
        Location currLocation;
        float[] distResult;

        Parcelable tag;

        inflater = activity.getLayoutInflater();
        // A tag that is not Parcelable fails this cast. A null tag passes it, fails both
        // instanceof checks and reaches the Merchant branch, where it is dereferenced, so the
        // marker must carry one of the expected items.
        tag = (Parcelable) marker.getTag();
        if (tag instanceof FeedEntry) {
            final View result;
            ImageView button;
            TextView label;
            PorterShapeImageView image;
            View clickBottomButton;

            // Inflated without a parent, so the caller decides where it goes; showInfoWindow
            // measures it and adds it to infoPanel.
            result = inflater.inflate(AppUtils.getIDLayout("info_cell_post", activity), null);

            // Only one of these two containers is visible: the bottom one when the post names a
            // brand, the star one when it names a merchant, matching which picture is loaded
            // below.
            clickBottomButton = result.findViewById(AppUtils.getID("picBottomContainer", activity));
            View clickTopButton = result.findViewById(AppUtils.getID("picBottomContainerStar", activity));

            button = (ImageView) result.findViewById(AppUtils.getID("star", activity));
            layoutParams = button.getLayoutParams();
            // Base sizes are multiplied by appScale before being handed to AppUtils; at appScale
            // 1.5 the 168 by 144 box becomes 252 by 216.
            AppUtils.setLayoutParams(layoutParams, AppSettings.appScale * 168, AppSettings.appScale * 144, -1, -1, -1, -1);

            ImageView starImage = (PorterShapeImageView) result.findViewById(AppUtils.getID("picBottomStar", activity));
            layoutParams = starImage.getLayoutParams();
            AppUtils.setLayoutParams(layoutParams, AppSettings.appScale * 72, AppSettings.appScale * 60, -1, AppSettings.appScale * 8, -1, -1);

            // button now points at the top picture rather than the star; the star's size was
            // already applied through the previous reference.
            button = (PorterShapeImageView) result.findViewById(AppUtils.getID("picTop", activity));
            label = (TextView) result.findViewById(AppUtils.getID("userName", activity));
            TextView gpsLabel = (TextView) result.findViewById(AppUtils.getID("txtGps", activity));
            image = (PorterShapeImageView) result.findViewById(AppUtils.getID("picBottom", activity));
            TextView lineBottom1 = (TextView) result.findViewById(AppUtils.getID("line1Bottom", activity));
            TextView lineBottom2 = (TextView) result.findViewById(AppUtils.getID("line2Bottom", activity));
            ImageView gpsIcon = (ImageView) result.findViewById(AppUtils.getID("iconGps", activity));
            View button2 = result.findViewById(AppUtils.getID("picBottomBt", activity));

            layoutParams = button.getLayoutParams();
            AppUtils.setLayoutParams(layoutParams, AppSettings.appScale * 168, AppSettings.appScale * 144, -1, -1, -1, -1);

            // Tapping the bottom picture runs detailClick and tapping the top picture runs
            // profileClick, so in the fragment these lead to brand or merchant screens and to the
            // consumer's profile respectively.
            button2.setOnClickListener(detailClick);

            View topButton = result.findViewById(AppUtils.getID("picTopBt", activity));
            layoutParams = topButton.getLayoutParams();
            AppUtils.setLayoutParams(layoutParams, AppSettings.appScale * 168, AppSettings.appScale * 144, -1, -1, -1, -1);
            layoutParams = button2.getLayoutParams();
            AppUtils.setLayoutParams(layoutParams, AppSettings.appScale * 168, AppSettings.appScale * 144, -1, -1, -1, -1);
            topButton.setOnClickListener(profileClick);

            layoutParams = image.getLayoutParams();
            AppUtils.setLayoutParams(layoutParams, AppSettings.appScale * 168, AppSettings.appScale * 144, -1, -1, -1, -1);


            // The location icon keeps a 32 by 50 base box, for example 48 by 75 at appScale 1.5.
            layoutParams = gpsIcon.getLayoutParams();
            AppUtils.setLayoutParams(layoutParams, AppSettings.appScale * 32, AppSettings.appScale * 50, -1, -1, -1, -1);

            // Fonts
            label.setTypeface(AppSettings.fontSemiBold);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

            lineBottom1.setTypeface(AppSettings.fontSemiBold);
            lineBottom1.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

            lineBottom2.setTypeface(AppSettings.fontRegular);
            lineBottom2.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
            // A minimum of 96 base units keeps the description area the same height when the text
            // is short or empty; at appScale 2 that is 192 pixels.
            lineBottom2.setMinHeight((int) (96 * AppSettings.appScale));

            gpsLabel.setTypeface(AppSettings.fontRegular);
            gpsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * AppSettings.appScale);

            ImageView imageView;
            LinearLayout.LayoutParams layoutParams2;

            imageView = ((ImageView) result.findViewById(AppUtils.getID("imgSmile", activity)));
            imageView.setOnClickListener(smileClick);
            // Only the value 1 selects the smile button; 0 and any other value leave it
            // unselected.
            if (((FeedEntry) tag).myLike == 1) {
                imageView.setSelected(true);
            } else {
                imageView.setSelected(false);
            }
            // These casts require the smile and maps buttons to sit directly in a LinearLayout in
            // the layout file, and the close button in a FrameLayout; changing the parent type
            // there throws ClassCastException here.
            layoutParams2 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams2.width = (int) (80 * AppSettings.appScale);
            layoutParams2.height = (int) (80 * AppSettings.appScale);

            imageView = ((ImageView) result.findViewById(AppUtils.getID("imgMaps", activity)));
            imageView.setOnClickListener(directionsClick);
            layoutParams2 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams2.width = (int) (80 * AppSettings.appScale);
            layoutParams2.height = (int) (80 * AppSettings.appScale);

            imageView = ((ImageView) result.findViewById(AppUtils.getID("btClose", activity)));
            imageView.setOnClickListener(closeClick);
            FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams3.width = (int) (60 * AppSettings.appScale);
            layoutParams3.height = (int) (60 * AppSettings.appScale);

            // Clean old images
            Glide.with(activity).clear(button);
            Glide.with(activity).clear(image);

            // Load photos
            if (mainCallback != null) {
                Bitmap bitmap;

                bitmap = mainCallback.getBitmapFromMemCache(((FeedEntry) tag).consumerPic);
                if (bitmap != null) {
                    button.setImageBitmap(bitmap);
                }
                if (((FeedEntry) tag).idBrand != null) {
                    clickBottomButton.setVisibility(View.VISIBLE);
                    clickTopButton.setVisibility(View.GONE);
                    bitmap = mainCallback.getBitmapFromMemCache(((FeedEntry) tag).brandPic);
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                    }
                } else {
                    clickBottomButton.setVisibility(View.GONE);
                    clickTopButton.setVisibility(View.VISIBLE);
                    bitmap = mainCallback.getBitmapFromMemCache(((FeedEntry) tag).merchantPic);
                    if (bitmap != null) {
                        starImage.setImageBitmap(bitmap);
                    }
                }
            } else {
                // With neither source available, all pictures stay at the layout defaults while
                // text and distance are still filled in.
                if (bitmapCache != null) {
                    Bitmap bitmap;

                    bitmap = bitmapCache.get(((FeedEntry) tag).consumerPic);
                    if (bitmap != null) {
                        button.setImageBitmap(bitmap);
                    }
                    if (((FeedEntry) tag).idBrand != null) {
                        clickBottomButton.setVisibility(View.VISIBLE);
                        clickTopButton.setVisibility(View.GONE);
                        bitmap = bitmapCache.get(((FeedEntry) tag).brandPic);
                        if (bitmap != null) {
                            image.setImageBitmap(bitmap);
                        }
                    } else {
                        clickBottomButton.setVisibility(View.GONE);
                        clickTopButton.setVisibility(View.VISIBLE);
                        bitmap = bitmapCache.get(((FeedEntry) tag).merchantPic);
                        if (bitmap != null) {
                            starImage.setImageBitmap(bitmap);
                        }
                    }
                }
            }

            label.setText(((FeedEntry) tag).consumerName);
            // The second line names the brand or the merchant by the same idBrand test that chose
            // the picture, so text and image always describe the same party.
            if (((FeedEntry) tag).idBrand != null) {
                lineBottom1.setText(((FeedEntry) tag).brandName);
            } else {
                lineBottom1.setText(((FeedEntry) tag).merchantName);
            }
            lineBottom2.setText(((FeedEntry) tag).description);

            currLocation = AppSettings.myLocation;
            distResult = new float[1];
            // The result is the straight-line distance in meters from the last known device
            // location to the pin, written into distResult[0]. With no known location the distance
            // stays blank, as in the lists.
            if (currLocation != null) {
                android.location.Location.distanceBetween(currLocation.getLatitude(), currLocation.getLongitude(), marker.getPosition().latitude, marker.getPosition().longitude, distResult);
                gpsLabel.setText(AppUtils.getDistanceString(distResult[0]));
            }

            return result;
        } else if (tag instanceof PromotionFeed) {
            final View result;
            ImageView button;
            TextView label;
            PorterShapeImageView image;
            View clickButton;

            result = inflater.inflate(AppUtils.getIDLayout("info_cell_promo", activity), null);

            button = (ImageView) result.findViewById(AppUtils.getID("star", activity));
            clickButton = result.findViewById(AppUtils.getID("picTopBt", activity));
            image = (PorterShapeImageView) result.findViewById(AppUtils.getID("picTop", activity));
            label = (TextView) result.findViewById(AppUtils.getID("userName", activity));
            TextView gpsLabel = (TextView) result.findViewById(AppUtils.getID("txtGps", activity));
            ImageView gpsIcon = (ImageView) result.findViewById(AppUtils.getID("iconGps", activity));
            TextView txtPromoLabel = result.findViewById(AppUtils.getID("promoLabel", activity));
            TextView promoName = result.findViewById(AppUtils.getID("promoName", activity));

            // The same params object is later given to the click area, so the star and its tap
            // target share one 168 by 144 box; changing either view's params through this object
            // changes both.
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) button.getLayoutParams();
            flp.width = (int) (AppSettings.appScale * 168);
            flp.height = (int) (AppSettings.appScale * 144);

            clickButton.setLayoutParams(flp);
            clickButton.setOnClickListener(profileClick);

            // The merchant photo sits inside the star at 66 by 56 with margins of 6 below and 2 at
            // the start; at appScale 1.5 that is 99 by 84 with margins of 9 and 3.
            flp = (FrameLayout.LayoutParams) image.getLayoutParams();
            flp.width = (int) (AppSettings.appScale * 66);
            flp.height = (int) (AppSettings.appScale * 56);
            flp.bottomMargin = (int) (AppSettings.appScale * 6);
            flp.setMarginStart((int) (AppSettings.appScale * 2));

            // The location icon must be a direct child of a RelativeLayout in the promotion layout
            // for this cast to hold.
            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) gpsIcon.getLayoutParams();
            layout.width = (int) (AppSettings.appScale * 32);
            layout.height = (int) (AppSettings.appScale * 50);

            // Fonts
            label.setTypeface(AppSettings.fontSemiBold);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

            gpsLabel.setTypeface(AppSettings.fontRegular);
            gpsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * AppSettings.appScale);

            txtPromoLabel.setTypeface(AppSettings.fontSemiBold);
            txtPromoLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

            promoName.setTypeface(AppSettings.fontRegular);
            promoName.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * AppSettings.appScale);

            ImageView imageView;
            LinearLayout.LayoutParams layoutParams2;

            // Show smile status
            imageView = ((ImageView) result.findViewById(AppUtils.getID("imgSmile", activity)));
            imageView.setOnClickListener(smileClick);
            if (((PromotionFeed) tag).myLike == 1) {
                imageView.setSelected(true);
            } else {
                imageView.setSelected(false);
            }

            layoutParams2 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams2.width = (int) (80 * AppSettings.appScale);
            layoutParams2.height = (int) (80 * AppSettings.appScale);

            imageView = ((ImageView) result.findViewById(AppUtils.getID("imgMaps", activity)));
            imageView.setOnClickListener(directionsClick);
            layoutParams2 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams2.width = (int) (80 * AppSettings.appScale);
            layoutParams2.height = (int) (80 * AppSettings.appScale);

            imageView = ((ImageView) result.findViewById(AppUtils.getID("btClose", activity)));
            imageView.setOnClickListener(closeClick);

            FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams3.width = (int) (60 * AppSettings.appScale);
            layoutParams3.height = (int) (60 * AppSettings.appScale);

            // Clean old images
            Glide.with(activity).clear(image);

            // Load photos
            if (mainCallback != null) {
                Bitmap bitmap;

                // Promotions show only the merchant's image, looked up under the same
                // merchant_image key that onActivityCreated prefetches.
                bitmap = mainCallback.getBitmapFromMemCache(((PromotionFeed) tag).merchant_image);
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                }

            } else {
                if (bitmapCache != null) {
                    Bitmap bitmap;

                    bitmap = bitmapCache.get(((PromotionFeed) tag).merchant_image);
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                    }
                }
            }

            // The header shows the merchant's name and promoName holds the promotion's own title,
            // so a promotion card names both.
            label.setText(((PromotionFeed) tag).merchant_name);
            currLocation = AppSettings.myLocation;
            distResult = new float[1];
            if (currLocation != null) {
                android.location.Location.distanceBetween(currLocation.getLatitude(), currLocation.getLongitude(), marker.getPosition().latitude, marker.getPosition().longitude, distResult);
                gpsLabel.setText(AppUtils.getDistanceString(distResult[0]));
            }
            promoName.setText(((PromotionFeed) tag).name);

            return result;
        }

        else {
            // It's a merchant
            final View result;
            TextView label;
            PorterShapeImageView image;
            View clickButton;

            // Reached for Merchant tags and for any other Parcelable tag, which the casts below
            // would reject.
            result = inflater.inflate(AppUtils.getIDLayout("info_cell_merchant", activity), null);
            clickButton = result.findViewById(AppUtils.getID("picTopBt", activity));
            image = (PorterShapeImageView) result.findViewById(AppUtils.getID("picTop", activity));
            label = (TextView) result.findViewById(AppUtils.getID("name", activity));

            TextView gpsLabel = (TextView) result.findViewById(AppUtils.getID("txtGps", activity));
            ImageView gpsIcon = (ImageView) result.findViewById(AppUtils.getID("iconGps", activity));

            // As in the promotion branch, the picture and its tap area end up sharing one params
            // object sized 168 by 144 base units.
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) image.getLayoutParams();
            flp.width = (int) (AppSettings.appScale * 168);
            flp.height = (int) (AppSettings.appScale * 144);

            clickButton.setLayoutParams(flp);
            clickButton.setOnClickListener(profileClick);

            RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) gpsIcon.getLayoutParams();
            layout.width = (int) (AppSettings.appScale * 32);
            layout.height = (int) (AppSettings.appScale * 50);

            // Fonts
            label.setTypeface(AppSettings.fontSemiBold);
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

            gpsLabel.setTypeface(AppSettings.fontRegular);
            gpsLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 35 * AppSettings.appScale);

            ImageView imageView;
            LinearLayout.LayoutParams layoutParams2;

            // Show smile status
            imageView = ((ImageView) result.findViewById(AppUtils.getID("imgSmile", activity)));
            imageView.setOnClickListener(smileClick);
            if (((Merchant) tag).myLike == 1) {
                imageView.setSelected(true);
            } else {
                imageView.setSelected(false);
            }

            layoutParams2 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams2.width = (int) (80 * AppSettings.appScale);
            layoutParams2.height = (int) (80 * AppSettings.appScale);

            imageView = ((ImageView) result.findViewById(AppUtils.getID("imgMaps", activity)));
            imageView.setOnClickListener(directionsClick);
            layoutParams2 = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams2.width = (int) (80 * AppSettings.appScale);
            layoutParams2.height = (int) (80 * AppSettings.appScale);

            imageView = ((ImageView) result.findViewById(AppUtils.getID("btClose", activity)));
            imageView.setOnClickListener(closeClick);

            FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) imageView.getLayoutParams();
            layoutParams3.width = (int) (60 * AppSettings.appScale);
            layoutParams3.height = (int) (60 * AppSettings.appScale);

            // Clean old images
            Glide.with(activity).clear(image);

            // Load photos
            if (mainCallback != null) {
                Bitmap bitmap;

                // The merchant's pic field is both the prefetch key and the lookup key here.
                bitmap = mainCallback.getBitmapFromMemCache(((Merchant) tag).pic);
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                }

            } else {
                if (bitmapCache != null) {
                    Bitmap bitmap;

                    bitmap = bitmapCache.get(((Merchant) tag).pic);
                    if (bitmap != null) {
                        image.setImageBitmap(bitmap);
                    }
                }
            }

            // The distance is computed against the marker's position, not the merchant's stored
            // coordinates; in this fragment both come from the same item.
            label.setText(((Merchant) tag).name);
            currLocation = AppSettings.myLocation;
            distResult = new float[1];
            if (currLocation != null) {
                android.location.Location.distanceBetween(currLocation.getLatitude(), currLocation.getLongitude(), marker.getPosition().latitude, marker.getPosition().longitude, distResult);
                gpsLabel.setText(AppUtils.getDistanceString(distResult[0]));
            }

            return result;
        }
    }

    /**
     * My factory function
     *
     * @param callback the main callback
     * @param item     the feed entry
     * @return new instance of fragment
     */

    public static MapOnePinFragment newInstance(MainInterface callback, Object item) {
        MapOnePinFragment fragment;

        // The item and callback are plain fields, not fragment arguments, so they exist only on
        // instances built through this factory.
        fragment = new MapOnePinFragment();
        fragment.mainCallback = callback;
        fragment.feedItem = item;
        return fragment;
    }

    /**
     * Lifecycle
     */

    @Override
    public void onActivityCreated(Bundle instanceState) {
        super.onActivityCreated(instanceState);

        SupportMapFragment fragment;
        FeedEntry entry;
        PromotionFeed promo;
        Merchant merchant;

        // Each branch copies the coordinates and the pin photo address out of the item, then
        // starts Glide loads whose results land in bitmapCache keyed by URL, so getInfoWindow can
        // show the pictures without a network call.
        if (feedItem instanceof FeedEntry) {
            entry = (FeedEntry) feedItem;

            imageUrl = entry.consumerPic;
            latitude = entry.lat;
            longitude = entry.lon;
            if (entry.idBrand != null) {
                // The brand or merchant picture is prefetched by the same idBrand test that
                // getInfoWindow uses when it chooses which picture to show.
                Glide.with(this).asBitmap().load(entry.brandPic).into(new SimpleTarget<Bitmap>() {
                    // The URL is kept in the target so the cache key equals the string
                    // getInfoWindow looks up. A load that finishes after the panel is built shows
                    // up the next time the marker is tapped, because the panel is rebuilt each
                    // time.
                    private String url = entry.brandPic;

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (resource != null) {
                            bitmapCache.put(url, resource);
                        }
                    }
                });
            } else {
                Glide.with(this).asBitmap().load(entry.merchantPic).into(new SimpleTarget<Bitmap>() {
                    private String url = entry.merchantPic;

                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        if (resource != null) {
                            bitmapCache.put(url, resource);
                        }
                    }
                });
            }

            // The consumer picture is both the pin photo, via imageUrl, and the top picture of the
            // panel, so it is fetched here for the cache and again in onMapReady for the icon.
            Glide.with(this).asBitmap().load(entry.consumerPic).into(new SimpleTarget<Bitmap>() {
                private String url = entry.consumerPic;

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    if (resource != null) {
                        bitmapCache.put(url, resource);
                    }
                }
            });
        } else if (feedItem instanceof PromotionFeed) {
            promo = (PromotionFeed) feedItem;

            // Promotions are pinned at their merchant's coordinates and use the merchant's image
            // for both the pin and the panel.
            imageUrl = promo.merchant_image;
            latitude = promo.merchant_lat;
            longitude = promo.merchant_lon;
            Glide.with(this).asBitmap().load(promo.merchant_image).into(new SimpleTarget<Bitmap>() {
                private String url = promo.merchant_image;

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    if (resource != null) {
                        bitmapCache.put(url, resource);
                    }
                }
            });

        } else if (feedItem instanceof Merchant) {
            merchant = (Merchant) feedItem;

            imageUrl = merchant.pic;
            latitude = merchant.lat;
            longitude = merchant.lon;
            Glide.with(this).asBitmap().load(merchant.pic).into(new SimpleTarget<Bitmap>() {
                private String url = merchant.pic;

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    if (resource != null) {
                        bitmapCache.put(url, resource);
                    }
                }
            });
        } else if (feedItem instanceof Consumer) {
            // A Consumer item asks the activity to go back; the code still continues to the map
            // setup below with latitude and longitude left at 0 and imageUrl unset.
            if (mainCallback != null)
                mainCallback.onFragmentBack();
        }

        // The map fragment is nested in the layout inflated by onCreateView and found through the
        // child fragment manager; onMapReady is called later, after the fields above have been
        // set.
        fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(AppUtils.getID("map", getActivity()));
        fragment.getMapAsync(this);
    }

    @Override
    public void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
        View result;
        LinearLayout.LayoutParams layoutParams;
        TextView title;
        FrameLayout topFrame;

        result = inflater.inflate(AppUtils.getIDLayout("fragment_map_one_pin", getActivity()), container, false);

        // With appScale 2, pinWidth becomes 414 here the first time; a second multiply would make
        // it 828, which the flag prevents.
        if (!sizesScaled) {
            sizesScaled = true;
            // Each compound multiply truncates back to int: with appScale 1.5, pinWidth 207
            // becomes 310 (310.5 cut down) and pinHeight 199 becomes 298.
            pinWidth *= AppSettings.appScale;
            pinHeight *= AppSettings.appScale;
            maskWidth *= AppSettings.appScale;
            maskHeight *= AppSettings.appScale;
            promoMaskWidth *= AppSettings.appScale;
            promoMaskHeight *= AppSettings.appScale;
            maskOffsetX *= AppSettings.appScale;
            maskOffsetY *= AppSettings.appScale;
            promoOffsetX *= AppSettings.appScale;
            promoOffsetY *= AppSettings.appScale;
        }

        // The mask and pin bitmaps are decoded again on every view creation, but always at the
        // already scaled sizes.
        photoMask = BitmapFactory.decodeResource(getResources(), AppUtils.getIDDrawable("photo_mask", getActivity()));
        photoMask = Bitmap.createScaledBitmap(photoMask, maskWidth, maskHeight, true);

        redPin = BitmapFactory.decodeResource(getResources(), AppUtils.getIDDrawable("pin_red", getActivity()));
        // Each pin is stretched to exactly pinWidth by pinHeight, so onMapReady can stack the pin
        // and the photo on a canvas of that size without further scaling.
        redPin = Bitmap.createScaledBitmap(redPin, pinWidth, pinHeight, true);

        whitePin = BitmapFactory.decodeResource(getResources(), AppUtils.getIDDrawable("pin_white", getActivity()));
        whitePin = Bitmap.createScaledBitmap(whitePin, pinWidth, pinHeight, true);

        starPin = BitmapFactory.decodeResource(getResources(), AppUtils.getIDDrawable("pin_star", getActivity()));
        starPin = Bitmap.createScaledBitmap(starPin, pinWidth, pinHeight, true);

        topFrame = (FrameLayout) result.findViewById(AppUtils.getID("topBar", getActivity()));
        layoutParams = (LinearLayout.LayoutParams) topFrame.getLayoutParams();
        // The top bar takes the app-wide bar height and is pushed below the status bar by its
        // height.
        layoutParams.height = AppSettings.topBarHeight;
        layoutParams.topMargin = AppSettings.statusBarHeight;

        title = (TextView) result.findViewById(AppUtils.getID("txtTitle", getActivity()));
        title.setTypeface(AppSettings.fontLight);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45);

        infoPanel = result.findViewById(AppUtils.getID("panelWindow", getActivity()));
        // Giving the panel a click listener also makes it clickable, so taps on its background are
        // handled by the panel instead of reaching the views beneath it.
        infoPanel.setOnClickListener(AppSettings.emptyClick);

        contentView = result.findViewById(AppUtils.getID("content", getActivity()));
        layoutParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        // The content area fills what remains below the status and top bars; for example 1920
        // minus 72 minus 150 gives 1698 pixels, and the panel animations use this height.
        layoutParams.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        result.setOnClickListener(AppSettings.emptyClick);

        return result;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the detail and profile listeners, which check for null, do nothing after
        // the fragment leaves its activity.
        mainCallback = null;
    }

    /**
     * Replies to smile requests are ignored; smileClick has already updated myLike, the button and
     * mainCallback before the request completes.
     */
    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Bitmap pinBitmap;
        Canvas canvas;

        // The marker click listener replaces the map's default handling, and the camera listener
        // is an empty hook.
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(true);
        map.getUiSettings().setAllGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.setOnCameraMoveStartedListener(this);
        map.setOnMarkerClickListener(this);

        // setMyLocationEnabled needs the fine location permission, so the layer is turned on only
        // when it is already granted; otherwise the activity is asked for it with request code 0,
        // and in this pass the layer stays off.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            map.setMyLocationEnabled(true);
        }

        // One Paint serves every draw, including the later photo callback; its transfer mode is
        // switched to DST_IN only for the mask draw and reset straight after, so all other draws
        // composite normally.
        paint = new Paint();
        paint.setAntiAlias(true);
        maskXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

        // The first icon is the bare pin without a photo, so the marker is visible at once while
        // the photo loads.
        pinBitmap = Bitmap.createBitmap(pinWidth, pinHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(pinBitmap);

        if (feedItem instanceof FeedEntry) {
            canvas.drawBitmap(whitePin, 0, 0, paint);
        } else if (feedItem instanceof PromotionFeed) {
            canvas.drawBitmap(starPin, 0, 0, paint);
        } else {
            canvas.drawBitmap(redPin, 0, 0, paint);
        }
        // Anchor 0.5,1.0 puts the bottom middle of the icon on the coordinate, so the pin's tip
        // marks the spot.
        pinMarker = map.addMarker(
                new MarkerOptions()
                        .position(new LatLng(latitude, longitude))
                        .icon(BitmapDescriptorFactory.fromBitmap(pinBitmap))
                        .anchor(0.5f, 1.0f));
        // getInfoWindow reads this tag to choose the layout and fields, which is why feedItem must
        // be Parcelable.
        pinMarker.setTag(feedItem);
        // Once the photo arrives, a fresh pin bitmap is composed and replaces the placeholder
        // icon. If the load never succeeds, the plain pin stays.
        Glide.with(this).asBitmap().load(imageUrl).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                if (resource != null) {
                    Bitmap photo;
                    Bitmap pinBitmap;
                    Bitmap temp;
                    Canvas canvas;

                    // The pin artwork is redrawn on a new canvas, chosen by the same type test as
                    // the placeholder, so the photo is layered over a clean pin.
                    pinBitmap = Bitmap.createBitmap(pinWidth, pinHeight, Bitmap.Config.ARGB_8888);
                    canvas = new Canvas(pinBitmap);
                    if (feedItem instanceof FeedEntry) {
                        canvas.drawBitmap(whitePin, 0, 0, paint);
                    } else if (feedItem instanceof PromotionFeed) {
                        canvas.drawBitmap(starPin, 0, 0, paint);
                    } else {
                        canvas.drawBitmap(redPin, 0, 0, paint);
                    }

                    // The photo is clipped in a separate bitmap the size of its window: photo
                    // first, then the mask with DST_IN, leaving only the masked shape, which is
                    // then drawn onto the pin at the window's offset.
                    if (feedItem instanceof PromotionFeed) {
                        temp = Bitmap.createBitmap(promoMaskWidth, promoMaskHeight, Bitmap.Config.ARGB_8888);
                        canvas = new Canvas(temp);
                        // createScaledBitmap to fixed dimensions stretches the photo to fit,
                        // ignoring its aspect ratio.
                        photo = Bitmap.createScaledBitmap(resource, promoMaskWidth, promoMaskHeight, true);
                        canvas.drawBitmap(photo, 0, 0, paint);
                        // The mask is rescaled here because photoMask was prepared at the larger
                        // post and merchant window size.
                        paint.setXfermode(maskXfermode);
                        canvas.drawBitmap(Bitmap.createScaledBitmap(photoMask, promoMaskWidth, promoMaskHeight, true), 0, 0, paint);
                        paint.setXfermode(null);

                        canvas = new Canvas(pinBitmap);
                        canvas.drawBitmap(temp, promoOffsetX, promoOffsetY, paint);

                        // setIcon swaps the icon on the existing marker, so its tag and position
                        // are unchanged.
                        pinMarker.setIcon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
                    } else {
                        temp = Bitmap.createBitmap(maskWidth, maskHeight, Bitmap.Config.ARGB_8888);
                        canvas = new Canvas(temp);
                        photo = Bitmap.createScaledBitmap(resource, maskWidth, maskHeight, true);
                        canvas.drawBitmap(photo, 0, 0, paint);
                        paint.setXfermode(maskXfermode);
                        canvas.drawBitmap(photoMask, 0, 0, paint);
                        paint.setXfermode(null);

                        // For posts and merchants the clipped photo goes at
                        // maskOffsetX,maskOffsetY, for example 50,50 inside a 207 by 199 pin at
                        // appScale 1.
                        canvas = new Canvas(pinBitmap);
                        canvas.drawBitmap(temp, maskOffsetX, maskOffsetY, paint);

                        pinMarker.setIcon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
                    }
                }
            }
        });
        // Zoom 13 centred on the pin; the info panel opens only when the animation finishes.
        CameraPosition cp = new CameraPosition.Builder()
                .zoom(13)
                .target(new LatLng(latitude, longitude))
                .build();

        // If the animation is interrupted, for example by a map gesture, onCancel runs and the
        // panel stays closed until the marker is tapped.
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cp), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                showInfoWindow(pinMarker);
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Implement fragment interface
     */

    @Override
    public boolean doScrollTop() {
        return false;
    }

    @Override
    public void onKeyboardShow(int keyboardHeight) {

    }

    @Override
    public void onKeyboardHide() {

    }

    @Override
    public void onUpdateUserImage(String uid, boolean removed, boolean added, String path) {

    }

    @Override
    public void onSmileUpdate(String id, int nLikes, int type) {

    }

    @Override
    public void onFollowUpdate(String userId, int follow, int type) {

    }

    @Override
    public void onRequestReload() {

    }

    @Override
    public void onRequestRefresh() {

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true marks the click as handled, so the map neither centres on the marker nor
        // opens its own info window; the panel is rebuilt from the current tag on each tap.
        showInfoWindow(marker);
        return true;
    }

    @Override
    public void onCameraMoveStarted(int i) {

    }

    /**
     * Hide the info window using animation
     */

    private void hideInfoWindow() {
        // The animation moves the panel's y property from its current value to contentView's
        // height, just below the content, with a duration argument of 100; the panel is made GONE
        // only when it ends.
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppUtils.playAnimatorFloat(infoPanel, "y", infoPanel.getY(), contentView.getHeight(), 100, null, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        infoPanel.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Open navigation application to get directions
     *
     * @param latitude  the coordinate to get direction to
     * @param longitude the coordinate to get direction to
     */

    private void openNavigation(float latitude, float longitude) {
        try {
            // getApplicationInfo throws NameNotFoundException when the Google Maps app is not
            // installed, which routes control to the web fallback below.
            getActivity().getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
            // The float coordinates are joined as text, so lat 40.5 and lon -3.25 become the query
            // 40.5,-3.25 for the navigation scheme.
            String format = "google.navigation:q=" + latitude + "," + longitude;

            Uri gmmIntentUri = Uri.parse(format);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

            mapIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapIntent);
        } catch (PackageManager.NameNotFoundException e) {
            Uri.Builder b;

            // Builds the Google Maps web directions address, with an empty path segment that
            // produces a trailing slash, api=1 and the destination as "lat,lon"; the intent is
            // left for any app that handles such addresses.
            b = new Uri.Builder().scheme("https").authority("www.google.com").appendPath("maps").appendPath("dir").appendPath("").appendQueryParameter("api", "1").appendQueryParameter("destination", latitude + "," + longitude);
            startActivity(new Intent(Intent.ACTION_VIEW, b.build()));
        }
    }

    /**
     * Now show the info window, need to implement listener functions
     *
     * @param marker which pin was clicked
     */

    private void showInfoWindow(Marker marker) {
        // Set info view
        View v = getInfoWindow(marker, getActivity(), bitmapCache, null,
                directionsClick, smileClick, closeClick, profileClick, detailClick);

        // Dynamic resizing info window
        v.measure(View.MeasureSpec.makeMeasureSpec(contentView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The panel is built with a null callback so pictures come from bitmapCache. Measuring at
        // contentView's exact width with an unspecified height yields the panel's natural height
        // before it is attached; old content is removed first so only one panel is shown.
        infoPanel.removeAllViews();
        ((FrameLayout.LayoutParams) infoPanel.getLayoutParams()).height = v.getMeasuredHeight();
        // The panel's height is set to the measured height before the view is added, so layout and
        // the slide distance agree.
        infoPanel.addView(v);
        // Show it
        infoPanel.setVisibility(View.VISIBLE);
        // The panel slides from just below the content up until its bottom meets the content's
        // bottom: with content 1698 high and a 400-pixel panel, y goes from 1698 to 1298.
        AppUtils.playAnimatorFloat(infoPanel, "y", contentView.getHeight(), contentView.getHeight() - v.getMeasuredHeight(), 100, null, null);

    }

    /**
     * User interface listener
     */

    // On close listener
    private View.OnClickListener closeClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The close button only animates the panel away; the marker and map stay as they are.
            hideInfoWindow();
        }
    };
    // Smile pressed
    private View.OnClickListener smileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each branch flips myLike between 0 and 1 on the item, sends the matching add or
            // remove request through WSManager, and tells mainCallback the id, the new state and a
            // per-type number: 3 for posts, 4 for promotions and 2 for merchants. Consumer items
            // fall through and nothing happens.
            if (feedItem instanceof FeedEntry) {
                if (((FeedEntry) feedItem).myLike == 0) {
                    ((FeedEntry) feedItem).myLike = 1;
                    WSManager.doAddSmile(MapOnePinFragment.this, ((FeedEntry) feedItem).id);
                    mainCallback.onSmileUpdateNotify(((FeedEntry) feedItem).id, 1, 3);
                } else {
                    ((FeedEntry) feedItem).myLike = 0;
                    WSManager.doRemoveSmile(MapOnePinFragment.this, ((FeedEntry) feedItem).id);
                    mainCallback.onSmileUpdateNotify(((FeedEntry) feedItem).id, 0, 3);
                }
                // The button's state is flipped rather than set from myLike; the two stay in step
                // as long as myLike holds only 0 or 1, since getInfoWindow set the initial state
                // from it.
                v.setSelected(!v.isSelected());
            } else if (feedItem instanceof PromotionFeed) {
                if (((PromotionFeed) feedItem).myLike == 0) {
                    ((PromotionFeed) feedItem).myLike = 1;
                    WSManager.doAddPromoSmile(MapOnePinFragment.this, ((PromotionFeed) feedItem).id);
                    mainCallback.onSmileUpdateNotify(((PromotionFeed) feedItem).id, 1, 4);
                } else {
                    ((PromotionFeed) feedItem).myLike = 0;
                    WSManager.doRemovePromoSmile(MapOnePinFragment.this, ((PromotionFeed) feedItem).id);
                    mainCallback.onSmileUpdateNotify(((PromotionFeed) feedItem).id, 0, 4);
                }
                v.setSelected(!v.isSelected());
            } else if (feedItem instanceof Merchant) {
                if (((Merchant) feedItem).myLike == 0) {
                    ((Merchant) feedItem).myLike = 1;
                    WSManager.doAddMerchantSmile(MapOnePinFragment.this, ((Merchant) feedItem).id);
                    mainCallback.onSmileUpdateNotify(((Merchant) feedItem).id, 1, 2);
                } else {
                    ((Merchant) feedItem).myLike = 0;
                    WSManager.doRemoveMerchantSmile(MapOnePinFragment.this, ((Merchant) feedItem).id);
                    mainCallback.onSmileUpdateNotify(((Merchant) feedItem).id, 0, 2);
                }
                v.setSelected(!v.isSelected());
            }
        }
    };

    // Directions pressed
    private View.OnClickListener directionsClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (feedItem instanceof FeedEntry) {
                openNavigation(((FeedEntry) feedItem).lat, ((FeedEntry) feedItem).lon);
            } else if (feedItem instanceof PromotionFeed) {
                openNavigation(((PromotionFeed) feedItem).merchant_lat, ((PromotionFeed) feedItem).merchant_lon);
            } else if (feedItem instanceof Merchant) {
                openNavigation(((Merchant) feedItem).lat, ((Merchant) feedItem).lon);
            }
        }
    };

    // Detail pressed
    private View.OnClickListener detailClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only posts have a bottom picture: a post with a brand opens the posts filtered by
            // that brand, and any other post opens its merchant's detail.
            if (feedItem instanceof FeedEntry) {
                if (mainCallback != null) {
                    if (((FeedEntry) feedItem).idBrand != null)
                        mainCallback.openFilteredPosts(((FeedEntry) feedItem).idBrand, null, null,null, null, null);
                    else
                        mainCallback.openMerchantDetail(((FeedEntry) feedItem).idMerchant);
                }
            }
        }
    };

    private View.OnClickListener profileClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The top picture opens the post's consumer, the merchant behind a promotion, or the
            // merchant itself, according to the item's type.
            if (feedItem instanceof FeedEntry) {
                if (mainCallback != null) {
                    mainCallback.openConsumerDetail(((FeedEntry) feedItem).idConsumer);
                }
            } else if (feedItem instanceof PromotionFeed) {
                // Go to merchant detail
                if (mainCallback != null) {
                    mainCallback.openMerchantDetail(((PromotionFeed) feedItem).idMerchant);
                }
            } else if (feedItem instanceof Merchant) {
                if (mainCallback != null) {
                    mainCallback.openMerchantDetail(((Merchant) feedItem).id);
                }
            }
        }
    };
}
