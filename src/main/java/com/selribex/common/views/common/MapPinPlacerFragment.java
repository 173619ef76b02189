/*
 * Lets the user place a pin on a Google map, starting from coordinates and an optional photo, and
 * report the chosen point back. newInstance stores the listeners and starting values. onCreateView
 * inflates and sizes the layout and prepares the scaled pin and mask bitmaps. onActivityCreated
 * asks the child map fragment for its map, and onMapReady then draws the pin through placeMarker
 * and centres the camera on it. A search entered in the box runs geocodeTask on a new thread,
 * which moves the draggable marker to the first match through the shared handler, and the submit
 * button passes the marker's position to the placer listener before calling onFragmentBack.
 */
package com.selribex.common.views.common;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.AnimationDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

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
import com.selribex.common.model.MyLocation;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Its state is set directly by newInstance rather than read from a Bundle, so the starting values
 * and listeners are held only in these fields.
 */
public class MapPinPlacerFragment extends Fragment implements OnMapReadyCallback, FragmentInterface, GoogleMap.OnCameraMoveStartedListener {
    /**
     * Cleared in onDetach; the submit handler checks it for null before calling onFragmentBack.
     */
    private MainInterface mainInterface;

    /**
     * Starting pin position, read once in onMapReady; after that the marker's own position is what
     * submit reports.
     */
    private float latitude, longitude;
    private String address;
    /**
     * Optional picture drawn inside the pin; when null, placeMarker draws the red pin alone.
     */
    private Bitmap photo;

    // UI Components
    private TextView titleView;
    private FrameLayout searchBar;
    private ImageView magnifierButton, deleteButton, loadingView;
    private EditText searchBox;
    private View submitButton;

    // Map
    private GoogleMap map;
    /**
     * photo_mask scaled to photoWidth x photoHeight; used with DST_IN so only the photo pixels
     * under opaque mask pixels remain.
     */
    private Bitmap photoMask;
    /**
     * Both are decoded and scaled to pinWidth x pinHeight in onCreateView; placeMarker draws
     * pinRed as the marker's base.
     */
    private Bitmap pinRed, pinWhite;
    /**
     * Set by placeMarker once the map is ready; the geocode result runnable returns early while it
     * is still null.
     */
    private Marker marker;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this fragment, so
     * work that geocodeTask posts here runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Written by the editor action just before geocodeTask starts, then read on the worker thread.
     */
    private String searchQuery;

    // Dimensions
    private int pinWidth = 207, pinHeight = 199;
    private int photoWidth = 103, photoHeight = 89;
    /**
     * Top-left corner of the masked photo inside the pin bitmap, in scaled pixels.
     */
    private int photoOffsetX = 50, photoOffsetY = 50;
    /**
     * Stops the sizes being multiplied again when the view is recreated on the same instance.
     */
    private boolean sizesScaled = false;

    /**
     * Started on a worker thread so the geocoder lookup does not block the UI thread. The spinner
     * toggles and marker changes are posted to handler.
     */
    private Runnable geocodeTask = new Runnable(){

        @Override
        public void run() {
            // Show the loading icon
            handler.post(showLoadingTask);

            // Look up the address
            Geocoder geocoder = new Geocoder(getActivity());
            // Only the lookup is inside the try, so on an IOException the trace is printed and the
            // spinner is still hidden at the end.
            try {
                // Asks for at most one result and uses only the first.
                ArrayList<Address> results = (ArrayList<Address>)geocoder.getFromLocationName(searchQuery, 1);
                // With no match the marker and camera stay where they are, but the spinner is
                // hidden all the same.
                if(results != null && results.size() > 0) {
                    final Address foundAddress = results.get(0);
                    handler.post(new Runnable(){

                        @Override
                        public void run() {
                            // Returns early when a search finishes before onMapReady has created
                            // the marker.
                            if(marker == null)
                                return;

                            // The info window is hidden during the move and shown again only when
                            // the camera animation finishes; a cancelled animation leaves it
                            // hidden.
                            marker.hideInfoWindow();

                            marker.setPosition(new LatLng((float)foundAddress.getLatitude(), (float)foundAddress.getLongitude()));

                            // Zoom 13 is the same level onMapReady uses for the first camera
                            // position.
                            CameraPosition cameraPosition = new CameraPosition.Builder().zoom(13)
                                    .target(marker.getPosition()).build();

                            map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback(){

                                @Override
                                public void onFinish() {
                                    marker.showInfoWindow();
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Hide the loading icon
            handler.post(hideLoadingTask);
        }
    };

    /**
     * Starts the frame animation in the loading view's background and shows the view; the
     * background must be an AnimationDrawable or the cast throws ClassCastException.
     */
    private Runnable showLoadingTask = new Runnable(){

        @Override
        public void run() {
            AnimationDrawable animation = (AnimationDrawable)loadingView.getBackground();
            animation.start();
            loadingView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Posted at the end of geocodeTask whether or not a match was found, to stop the animation and
     * remove the view from layout.
     */
    private Runnable hideLoadingTask = new Runnable(){

        @Override
        public void run() {
            AnimationDrawable animation = (AnimationDrawable)loadingView.getBackground();
            animation.stop();
            loadingView.setVisibility(View.GONE);
        }
    };

    /**
     * Fills the fields directly instead of using arguments; either listener may be null, because
     * the submit handler checks each one before calling it.
     */
    public static MapPinPlacerFragment newInstance(MainInterface mainInterface, MapPinPlacerInterface placerListener, float latitude, float longitude, String address, Bitmap photo) {
        MapPinPlacerFragment fragment = new MapPinPlacerFragment();

        fragment.mainInterface = mainInterface;
        fragment.placerListener = placerListener;

        fragment.latitude = latitude;
        fragment.longitude = longitude;
        fragment.address = address;
        fragment.photo = photo;

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map is a child fragment declared in the layout under the name "map", so the lookup
        // depends on onCreateView having inflated it; getMapAsync later calls onMapReady on this
        // fragment.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(AppUtils.getID("map", getActivity()));
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View rootView;

        LinearLayout.LayoutParams params;
        FrameLayout.LayoutParams frameParams;

        // Layout, view, drawable and string ids are all resolved by name through AppUtils.
        rootView = layoutInflater.inflate(AppUtils.getIDLayout("fragment_map_pin_placer", getActivity()), viewGroup, false);

        // Scales the design-pixel sizes by the app scale, once: later view creations keep them.
        // Each result is truncated to int: with a scale of 1.5, 207 becomes 310.
        if (!sizesScaled) {
            sizesScaled = true;
            pinWidth *= AppSettings.appScale;
            pinHeight *= AppSettings.appScale;
            photoWidth *= AppSettings.appScale;
            photoHeight *= AppSettings.appScale;
            photoOffsetX *= AppSettings.appScale;
            photoOffsetY *= AppSettings.appScale;
        }

        Bitmap mask = BitmapFactory.decodeResource(getResources(), AppUtils.getIDDrawable("photo_mask", getActivity()));

        // createScaledBitmap is static, so calling it through an instance only scales the bitmap
        // passed as its argument.
        photoMask = mask.createScaledBitmap(mask, photoWidth, photoHeight, true);

        // loading image
        loadingView = (ImageView) rootView.findViewById(AppUtils.getID("loading", getActivity()));

        Bitmap noPhotoTriangle = BitmapFactory.decodeResource(getResources(), AppUtils.getIDDrawable("no_photo_triangle", getActivity()));
        mask.createScaledBitmap(photoMask, photoWidth, photoHeight, true);

        // make pins
        pinRed = BitmapFactory.decodeResource(getResources(), AppUtils.getIDDrawable("pin_red", getActivity()));
        // Pins use the scaled size: with appScale 1.5 each pin is 310 x 298, since 199 * 1.5 =
        // 298.5 truncates to 298.
        pinRed = pinRed.createScaledBitmap(pinRed, pinWidth, pinHeight, true);
        pinWhite = BitmapFactory.decodeResource(getResources(), AppUtils.getIDDrawable("pin_white", getActivity()));
        pinWhite = pinWhite.createScaledBitmap(pinWhite, pinWidth, pinHeight, true);

        // Top Bar
        FrameLayout topBar = (FrameLayout) rootView.findViewById(AppUtils.getID("topBar", getActivity()));
        params = (LinearLayout.LayoutParams) topBar.getLayoutParams();
        params.height = AppSettings.topBarHeight;
        // The top bar sits below the status bar, so its top margin equals the status bar height.
        params.topMargin = AppSettings.statusBarHeight;

        titleView = (TextView) rootView.findViewById(AppUtils.getID("txtTitle", getActivity()));
        titleView.setTypeface(AppSettings.fontLight);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45);

        // resize content
        View content = rootView.findViewById(AppUtils.getID("content", getActivity()));
        params = (LinearLayout.LayoutParams) content.getLayoutParams();

        // Content takes whatever height remains, e.g. contentHeight 1800 minus status bar 60 minus
        // top bar 150 gives 1590.
        params.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        // Top bar
        magnifierButton = (ImageView) rootView.findViewById(AppUtils.getID("btMagnifier", getActivity()));
        frameParams = (FrameLayout.LayoutParams) magnifierButton.getLayoutParams();
        // The magnifier is 60% of the top bar height and the delete button 50%, each truncated to
        // int.
        frameParams.width = (int) (AppSettings.topBarHeight * 0.6);
        frameParams.height = (int) (AppSettings.topBarHeight * 0.6);

        deleteButton = (ImageView) rootView.findViewById(AppUtils.getID("btDelete", getActivity()));
        frameParams = (FrameLayout.LayoutParams) deleteButton.getLayoutParams();
        frameParams.width = (int) (AppSettings.topBarHeight * 0.5);
        frameParams.height = (int) (AppSettings.topBarHeight * 0.5);

        // Search box
        searchBar = (FrameLayout) rootView.findViewById(AppUtils.getID("barSearch", getActivity()));
        frameParams = (FrameLayout.LayoutParams) searchBar.getLayoutParams();
        frameParams.height = (int)(AppSettings.topBarHeight * 0.8);
        // The width is the screen less 40 dp, where dp times density gives pixels: a 1080-pixel
        // screen at density 3 gives 960.
        frameParams.width = (int)(AppSettings.screenWidth - 40 * AppSettings.density);

        searchBox = (EditText)rootView.findViewById(AppUtils.getID("searchBox", getActivity()));
        searchBox.setTypeface(AppSettings.fontRegular);
        searchBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                // Only the Done action starts a search, and each such press starts a new thread
                // running geocodeTask.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    searchQuery = searchBox.getText().toString();
                    new Thread(geocodeTask).start();
                    AppUtils.hideKeyboard(getActivity(), searchBox.getWindowToken());
                }

                // Returning false lets the editor's default handling of the action go ahead as
                // well.
                return false;
            }
        });

        frameParams = (FrameLayout.LayoutParams) searchBox.getLayoutParams();
        // Leaves room for 45 dp and the magnifier: with a 1080-pixel screen, density 3 and a
        // 150-pixel top bar this is 1080 - 135 - 90 = 855.
        frameParams.width = (int)(AppSettings.screenWidth - 45 * AppSettings.density - AppSettings.topBarHeight * 0.6);

        TextView letterLabel = (TextView)rootView.findViewById(AppUtils.getID("labelPost", getActivity()));
        letterLabel.setTypeface(AppSettings.fontSemiBold);
        letterLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 27);

        ImageView triangle = (ImageView) rootView.findViewById(AppUtils.getID("imgTriangle", getActivity()));
        frameParams = (FrameLayout.LayoutParams) triangle.getLayoutParams();
        // Sized from a 200 x 174 design size by appScale.
        frameParams.width = (int)(200 * AppSettings.appScale);
        frameParams.height = (int)(174 * AppSettings.appScale);

        submitButton = rootView.findViewById(AppUtils.getID("btSubmit", getActivity()));
        // Submit reports the marker's current position, including any drag or search move, with
        // selected set to true, then asks the main interface to go back.
        submitButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Notify the listener of the marker's new location
                if(placerListener != null)
                    placerListener.onLocationSelected(true, new MyLocation(marker.getPosition().latitude, marker.getPosition().longitude));
                if(mainInterface != null)
                    mainInterface.onFragmentBack();
            }
        });
        // Setting a click listener makes the root clickable, so taps on empty areas are consumed
        // by this view.
        rootView.setOnClickListener(AppSettings.emptyClick);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the reference gone, a later submit skips onFragmentBack.
        mainInterface = null;
    }

    @Override
    public void onRequestRefresh() {

    }

    @Override
    public void onRequestReload() {

    }

    /*
       Map Methods
     */
    @Override
    public void onMapReady(GoogleMap loadedMap) {
        map = loadedMap;

        map.getUiSettings().setMyLocationButtonEnabled(true);
        // Check permissions
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 is used; this branch leaves the my-location layer off, since
            // setMyLocationEnabled is called only when the permission is already granted.
            ActivityCompat.requestPermissions(getActivity(), new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        } else {
            map.setMyLocationEnabled(true);
        }

        map.getUiSettings().setMapToolbarEnabled(true);

        // This fragment receives camera-move starts through onCameraMoveStarted.
        map.setOnCameraMoveStartedListener(this);

        // placeMarker needs map to be set, hence the order after the assignment above, and it sets
        // marker, which the last line uses.
        placeMarker(latitude, longitude);
        CameraPosition cameraPosition = new CameraPosition.Builder().zoom(13)
                .target(new LatLng(latitude, longitude)).build();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), null);
        // Shows the STR_MARKER_TIP title at once, while the camera animation may still be running.
        marker.showInfoWindow();
    }

    /**
     * Builds a fresh pin bitmap on each call and adds a new marker without removing an earlier
     * one; the anchor at (0.5, 1) puts the pin's bottom centre on the coordinate.
     */
    private void placeMarker(float latitude, float longitude){
        if(map == null)
            return;

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // DST_IN keeps the destination, here the photo, only where the mask is opaque, scaling its
        // alpha by the mask's alpha.
        PorterDuffXfermode maskPaint = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

        // Create canvas
        Bitmap bmp = Bitmap.createBitmap(pinWidth, pinHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        canvas.drawBitmap(pinRed, 0, 0, paint);

        // Draw photo inside pin...
        if(photo != null){
            // The photo gets its own bitmap and canvas so the mask clips the photo alone and not
            // the pin drawn underneath.
            Bitmap pinImage = bmp.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_8888);
            Canvas imageCanvas = new Canvas(pinImage);

            imageCanvas.drawBitmap(photo.createScaledBitmap(photo, photoWidth, photoHeight, true), 0, 0, paint);

            paint.setXfermode(maskPaint);
            imageCanvas.drawBitmap(photoMask, 0, 0, paint);
            // The transfer mode is reset so the masked photo is drawn over the pin normally.
            paint.setXfermode(null);
            // With appScale 1.5 the photo's corner lands at (75, 75) inside the 310 x 298 pin.
            canvas.drawBitmap(pinImage, photoOffsetX, photoOffsetY, paint);
        }

        // create marker
        marker = map.addMarker(new MarkerOptions()
                .draggable(true)
                .title(getResources().getString(AppUtils.getIDString("STR_MARKER_TIP", getActivity())))
                .position(new LatLng(latitude, longitude))
                .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                .anchor(0.5f, 1f));
    }

    @Override
    public void onCameraMoveStarted(int i) {

    }

    @Override
    public void onSmileUpdate(String targetUID, int smileType, int smiles){

    }

    @Override
    public void onFollowUpdate(String userID, int userState, int modId) {

    }

    @Override
    public void onUpdateUserImage(String userID, boolean updateBackground, boolean updateThumbnail, String targetURL) {

    }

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

    /**
     * Callback when the user chooses a location
     */
    public interface MapPinPlacerInterface {
        /**
         * The submit handler passes selected as true and a location built from the marker's
         * latitude and longitude.
         */
        void onLocationSelected(boolean selected, MyLocation location);
    }

    /**
     * Set only through newInstance; the submit handler skips the callback when it is null.
     */
    private MapPinPlacerInterface placerListener;
}
