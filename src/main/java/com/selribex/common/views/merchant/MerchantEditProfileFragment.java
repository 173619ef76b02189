/*
 * Lets a merchant edit their profile. onCreateView fills the text fields, images and hashtags from
 * AppSettings.currentMerchant. Taps open a country list, a hashtag picker, a map pin placer or a
 * crop-then-edit image flow, and each result comes back through its matching callback. Picked
 * values stay in this fragment's fields (countryCode, location, hashtags, picBitmap, coverBitmap)
 * until save. The save listener sends only the fields that differ from currentMerchant to
 * WSManager.doUpdateMerchant; when ServerEvent sees a zero error code, it copies the edited values
 * into currentMerchant and asks mainInterface to reload. mainInterface is set only by newInstance
 * and cleared in onDetach, so every use checks it for null.
 */
package com.selribex.common.views.merchant;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.CropActivity;
import com.selribex.common.FragmentInterface;
import com.selribex.common.ImageEditorActivity;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlertList;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.MyFile;
import com.selribex.common.model.MyLocation;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.views.HashtagsFragment;
import com.selribex.common.views.common.MapPinPlacerFragment;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements the listener interfaces so alert lists, web service replies, the hashtag picker and
 * the map pin placer call back into this instance; several of the inherited callbacks are left
 * empty.
 */
public class MerchantEditProfileFragment extends Fragment implements
        MyAlertList.MyAlertListListener,
        WSManager.WSServerListener,
        FragmentInterface,
        HashtagsFragment.HashtagsInterface,
        MapPinPlacerFragment.MapPinPlacerInterface {

    /**
     * Host callbacks for navigation, the loading overlay and reloads. It is null after onDetach,
     * or when the fragment was built through the empty constructor, so each use is null-checked.
     */
    private MainInterface mainInterface;

    private PorterShapeImageView picImage;
    private ImageView coverImage;
    private ImageView patternImage;

    private TextView quoteText;

    private FrameLayout contentLayout;

    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText addressEdit;
    private EditText cityEdit;
    private EditText postalCodeEdit;
    private EditText emailEdit;
    private EditText countryEdit;
    private EditText gpsEdit;
    private EditText keywordsEdit;
    private EditText webEdit;

    private View editLayer;
    private EditText quoteEdit;

    private ImageView notificationsButton;

    /**
     * Country code sent on save. It starts as the merchant's stored code and is replaced by a pick
     * from the country list (alert id 9), while countryEdit shows the matching name.
     */
    private String countryCode;
    /**
     * Target file created for each image pick. It is handed to CropActivity and then to
     * ImageEditorActivity, and it is saved across recreation so the result can still find it.
     */
    private MyFile imageFile;
    /**
     * True when the pending pick is for the profile picture, false for the cover; it chooses the
     * editor limits and which view receives the edited image.
     */
    private boolean isPicPick;
    /**
     * Newly edited images, null until one is picked; only non-null ones are uploaded on save.
     */
    private Bitmap picBitmap;
    private Bitmap coverBitmap;

    /**
     * Location picked on the map, null until then; while it is null, save sends -9999 for both
     * coordinates.
     */
    private MyLocation location;

    /**
     * Working copy of the merchant's hashtags, so picking keywords does not change currentMerchant
     * until the server confirms the save.
     */
    private ArrayList<BasicData> hashtags;

    /**
     * Bound to the looper of the thread that constructs the fragment; onUpdateUserImage posts
     * image reloads through it.
     */
    private Handler handler = new Handler();

    public MerchantEditProfileFragment() {
    }

    /**
     * Stores the host interface directly on the instance instead of in arguments, so a fragment
     * the system recreates with the empty constructor has a null mainInterface.
     */
    public static MerchantEditProfileFragment newInstance(MainInterface mainInterface) {
        MerchantEditProfileFragment fragment = new MerchantEditProfileFragment();
        fragment.mainInterface = mainInterface;
        return fragment;
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {
        // Drops replies that arrive after the fragment has left its activity, since the alerts
        // below need resources and a fragment manager.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) return;
        // A 408 gets the no-internet message and any other non-200 code gets the generic network
        // error; both paths hide the loading overlay that save started.
        if (entry.getResponseCode() != 200) {
            if (entry.getResponseCode() == 408)
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                        getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            else
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                        getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            if (mainInterface != null) mainInterface.hideLoading();

        } else {
            // Only update-merchant replies are handled here; a 200 reply for any other method
            // leaves the loading overlay as it is.
            if (entry.getMethod() == WSManager.WS_UPDATE_MERCHANT) {
                JsonParser parser = new JsonParser();
                JsonObject jsonObj = parser.parse(entry.getResponse()).getAsJsonObject();
                JsonObject errJsonObj = jsonObj.getAsJsonObject("err");
                // The body carries its own status in err.code, and zero means the update was
                // accepted.
                int code = errJsonObj.getAsJsonPrimitive("code").getAsInt();
                if (code == 0) {
                    try {
                        // data holds the stored names of uploaded images; an empty string means
                        // that image did not change, so the current name stays.
                        JsonObject jsonData = jsonObj.get("data").getAsJsonObject();
                        if (!jsonData.get("image_name").getAsString().equals("")) {
                            AppSettings.currentMerchant.pic = jsonData.get("image_name").getAsString();
                            if (mainInterface != null)
                                mainInterface.onUpdateUserImage(AppSettings.currentMerchant.id, false, true, AppSettings.currentMerchant.pic);
                        }
                        if (!jsonData.get("cover").getAsString().equals("")) {
                            AppSettings.currentMerchant.cover = jsonData.get("cover").getAsString();
                            if (mainInterface != null)
                                mainInterface.onUpdateUserImage(AppSettings.currentMerchant.id, false, false, AppSettings.currentMerchant.cover);
                        }

                    } catch (IllegalStateException err) {
                        err.printStackTrace();
                    }

                    // Mirrors the save listener's diff: the on-screen values now become the
                    // merchant's stored values, so a later save only sends new changes.
                    if (!quoteText.getText().toString().equals(AppSettings.currentMerchant.quote))
                        AppSettings.currentMerchant.quote = quoteText.getText().toString();

                    if (!nameEdit.getText().toString().equals(AppSettings.currentMerchant.name))
                        AppSettings.currentMerchant.name = nameEdit.getText().toString();

                    if (!phoneEdit.getText().toString().equals(AppSettings.currentMerchant.mobile))
                        AppSettings.currentMerchant.mobile = phoneEdit.getText().toString();

                    if (!addressEdit.getText().toString().equals(AppSettings.currentMerchant.address))
                        AppSettings.currentMerchant.address = addressEdit.getText().toString();

                    if (!cityEdit.getText().toString().equals(AppSettings.currentMerchant.city))
                        AppSettings.currentMerchant.city = cityEdit.getText().toString();

                    if (!postalCodeEdit.getText().toString().equals(AppSettings.currentMerchant.postalCode))
                        AppSettings.currentMerchant.postalCode = postalCodeEdit.getText().toString();

                    if (!emailEdit.getText().toString().equals(AppSettings.currentMerchant.secondaryEmail))
                        AppSettings.currentMerchant.secondaryEmail = emailEdit.getText().toString();

                    if (!webEdit.getText().toString().equals(AppSettings.currentMerchant.web))
                        AppSettings.currentMerchant.web = webEdit.getText().toString();

                    // countryCode is null only when the merchant had no country and none was
                    // picked; in that case the stored country is left alone.
                    if (countryCode != null && !countryCode.equals(AppSettings.currentMerchant.country))
                        AppSettings.currentMerchant.country = countryCode;

                    // Without a map pick the stored coordinates are kept, matching the -9999 that
                    // save sent. Coordinates are narrowed to float for storage.
                    if (location != null) {
                        AppSettings.currentMerchant.lat = (float) location.lat;
                        AppSettings.currentMerchant.lon = (float) location.lon;
                    }

                    // Copies each tag into a new BasicData so later edits of the working list do
                    // not reach currentMerchant; an empty list leaves the stored tags unchanged.
                    if (hashtags.size() > 0) {
                        AppSettings.currentMerchant.hashs = new ArrayList<>();
                        for (BasicData item : hashtags)
                            AppSettings.currentMerchant.hashs.add(
                                    new BasicData(item.id, item.name)
                            );
                    }

                    MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                            getResources().getString(AppUtils.getIDString("STR_SUCCESS_UPDATE", getActivity())), AppUtils.getIDColor("RED", getActivity()));

                    // Lets the host refresh other screens from the updated merchant before the
                    // overlay is hidden.
                    if (mainInterface != null)
                        mainInterface.requestReload();

                } else {
                    // A nonzero err.code shows the update-failed alert and leaves currentMerchant
                    // untouched.
                    MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                            getResources().getString(AppUtils.getIDString("STR_FAIL_UPDATE", getActivity())), AppUtils.getIDColor("RED", getActivity()));
                }
                if (mainInterface != null) mainInterface.hideLoading();
            }
        }
    }

    /**
     * Builds a map from the ARRAY_COUNTRIES resource, splitting each entry at its first pipe into
     * code and name, then looks the code up. An entry "AB|Some Name" maps AB to Some Name, and an
     * unknown code returns null. The map is rebuilt on every call.
     */
    private String getCountryName(String countryCode) {
        String[] countries = getResources().getStringArray(AppUtils.getIDArray("ARRAY_COUNTRIES", getActivity()));
        String[] fields;
        HashMap<String, String> items = new HashMap<>();
        for (String country : countries) {
            // The limit of 2 keeps any later pipes inside the name.
            fields = country.split("\\|", 2);
            items.put(fields[0], fields[1]);
        }

        return items.get(countryCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks or edits are ignored, which leaves the previous image and bitmap in
        // place.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                // Result of the CropActivity started by a tap on the picture or the cover; the
                // cropped file is passed on to the image editor.
                case 3:
                    Intent imageEditorIntent = new Intent(getActivity(), ImageEditorActivity.class);
                    imageEditorIntent.setData(imageFile.fileUri);
                    // The picture is limited to width 500 and the cover to 1200, and the rotation
                    // extra also differs between the two.
                    if (isPicPick) {
                        imageEditorIntent.putExtra("max_width", 500);
                        imageEditorIntent.putExtra("rotationAngle", 90);
                    } else {
                        imageEditorIntent.putExtra("max_width", 1200);
                        imageEditorIntent.putExtra("rotationAngle", 180);
                    }
                    // REQUEST_IMAGE_STUDIO routes the editor's result to the second case below.
                    startActivityForResult(imageEditorIntent, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
                    getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
                    break;

                // Result of the editor; the edited image's uri comes back in data.
                case ImageEditorActivity.REQUEST_IMAGE_STUDIO:
                    if (isPicPick) {
                        // setImageURI decodes synchronously, so the drawable can be read back as a
                        // BitmapDrawable right away and the bitmap kept for upload; Glide then
                        // takes over displaying the same uri.
                        picImage.setImageURI(data.getData());

                        picBitmap = ((BitmapDrawable) picImage.getDrawable()).getBitmap();
                        Glide.with(getActivity()).load(data.getData()).into(picImage);
                    } else {
                        coverImage.setImageURI(data.getData());
                        coverBitmap = ((BitmapDrawable) coverImage.getDrawable()).getBitmap();

                        // Sizes the cover to screen width with the bitmap's aspect ratio: a
                        // 1200x600 bitmap on a 1080 wide screen gives 1080*600/1200 = 540 high.
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) coverImage.getLayoutParams();
                        layoutParams.width = AppSettings.screenWidth;
                        layoutParams.height = layoutParams.width * coverBitmap.getHeight() / coverBitmap.getWidth();
                        Glide.with(getActivity()).load(data.getData()).into(coverImage);
                    }
                    break;
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending pick's file and target after recreation, so onActivityResult can
        // still open the editor and route its result.
        if (savedInstanceState != null) {
            imageFile = savedInstanceState.getParcelable("imageFile");
            isPicPick = savedInstanceState.getBoolean("isPicPick");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putParcelable("imageFile", imageFile);
        outState.putBoolean("isPicPick", isPicPick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View itemView = inflater.inflate(AppUtils.getIDLayout("fragment_merchant_edit_profile", getActivity()), container, false);

        // Top Bar
        FrameLayout topBarLayout = (FrameLayout) itemView.findViewById(AppUtils.getID("topBar", getActivity()));
        // The top bar sits below the status bar and takes the app's shared bar height.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) topBarLayout.getLayoutParams();
        params.height = AppSettings.topBarHeight;
        params.topMargin = AppSettings.statusBarHeight;

        TextView headerText = (TextView) itemView.findViewById(AppUtils.getID("txtTitle", getActivity()));
        headerText.setTypeface(AppSettings.fontLight);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45f);

        contentLayout = (FrameLayout) itemView.findViewById(AppUtils.getID("content", getActivity()));

        coverImage = (ImageView) itemView.findViewById(AppUtils.getID("cover", getActivity()));
        patternImage = (ImageView) itemView.findViewById(AppUtils.getID("pattern", getActivity()));
        picImage = (PorterShapeImageView) itemView.findViewById(AppUtils.getID("pic", getActivity()));

        editLayer = itemView.findViewById(AppUtils.getID("layerEdit", getActivity()));
        editLayer.setOnClickListener(hideEditListener);
        quoteEdit = (EditText) itemView.findViewById(AppUtils.getID("layerEditQuote", getActivity()));
        quoteText = (TextView) itemView.findViewById(AppUtils.getID("quote", getActivity()));
        quoteText.setOnClickListener(showEditListener);

        int imageHeight;
        FrameLayout.LayoutParams imageParams;

        // Brand bg
        imageHeight = (AppSettings.screenWidth * 526) / 1245;
        // The pattern band is full width, with height screenWidth*526/1245; on a 1080 wide screen
        // that is 568080/1245, truncated to 456.
        imageParams = (FrameLayout.LayoutParams) patternImage.getLayoutParams();
        imageParams.width = AppSettings.screenWidth;
        imageParams.height = imageHeight;

        // Brand pic
        imageParams = (FrameLayout.LayoutParams) picImage.getLayoutParams();
        // The picture scales from the same base: width 1080*455/1245 = 394 and height 456*395/526
        // = 342 on a 1080 wide screen.
        imageParams.width = (AppSettings.screenWidth * 455) / 1245;
        imageParams.height = (imageHeight * 395) / 526;
        imageParams.topMargin = (int) (4 * AppSettings.appScale);

        quoteEdit.setTypeface(AppSettings.fontRegular);
        quoteEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 46f);
        quoteText.setTypeface(AppSettings.fontRegular);
        quoteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 46f);

        ImageView pencilIcon = (ImageView) itemView.findViewById(AppUtils.getID("quotePencil", getActivity()));
        params = (LinearLayout.LayoutParams) pencilIcon.getLayoutParams();
        params.width = (int) (50 * AppSettings.appScale);
        params.height = (int) (50 * AppSettings.appScale);
        pencilIcon.setOnClickListener(showEditListener);

        View containerPatternLayout = itemView.findViewById(AppUtils.getID("containerPattern", getActivity()));
        imageParams = (FrameLayout.LayoutParams) containerPatternLayout.getLayoutParams();
        // Pushes the pattern container down by 270 scaled units, below the images.
        imageParams.topMargin = (int) (270 * AppSettings.appScale);

        LinearLayout.LayoutParams boxParams;
        View boxLayout;

        // boxName's LayoutParams object is given to the next seven boxes, so all of them share one
        // instance: changing its width or margin later changes every one of those boxes.
        View contextGroup = itemView.findViewById(AppUtils.getID("boxName", getActivity()));
        boxParams = (LinearLayout.LayoutParams) contextGroup.getLayoutParams();
        boxParams.bottomMargin = (int) (50 * AppSettings.appScale);
        boxParams.width = (int) (AppSettings.screenWidth * 0.8);

        boxLayout = itemView.findViewById(AppUtils.getID("boxPhone", getActivity()));
        boxLayout.setLayoutParams(boxParams);
        boxLayout.setMinimumHeight((int) (136 * AppSettings.appScale));

        boxLayout = itemView.findViewById(AppUtils.getID("boxAddress", getActivity()));
        boxLayout.setLayoutParams(boxParams);
        boxLayout.setMinimumHeight((int) (136 * AppSettings.appScale));

        boxLayout = itemView.findViewById(AppUtils.getID("boxCity", getActivity()));
        boxLayout.setLayoutParams(boxParams);
        boxLayout.setMinimumHeight((int) (136 * AppSettings.appScale));

        boxLayout = itemView.findViewById(AppUtils.getID("boxCountry", getActivity()));
        boxLayout.setLayoutParams(boxParams);
        boxLayout.setMinimumHeight((int) (136 * AppSettings.appScale));

        boxLayout = itemView.findViewById(AppUtils.getID("boxPostal", getActivity()));
        boxLayout.setLayoutParams(boxParams);
        boxLayout.setMinimumHeight((int) (136 * AppSettings.appScale));

        boxLayout = itemView.findViewById(AppUtils.getID("boxEmail", getActivity()));
        boxLayout.setLayoutParams(boxParams);
        boxLayout.setMinimumHeight((int) (136 * AppSettings.appScale));

        boxLayout = itemView.findViewById(AppUtils.getID("boxGps", getActivity()));
        boxLayout.setLayoutParams(boxParams);
        boxLayout.setMinimumHeight((int) (136 * AppSettings.appScale));

        // Keywords keeps its own LayoutParams but gets the same margin and width.
        boxLayout = itemView.findViewById(AppUtils.getID("boxKeywords", getActivity()));
        boxLayout.setMinimumHeight((int) (136 * AppSettings.appScale));
        boxParams = (LinearLayout.LayoutParams) boxLayout.getLayoutParams();
        boxParams.bottomMargin = (int) (50 * AppSettings.appScale);
        boxParams.width = (int) (AppSettings.screenWidth * 0.8);

        boxLayout = itemView.findViewById(AppUtils.getID("boxWeb", getActivity()));
        AppUtils.setLayoutParams(boxLayout.getLayoutParams(), AppSettings.screenWidth * 0.8f, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        boxLayout.setMinimumHeight((int) (136 * AppSettings.appScale));

        webEdit = (EditText) itemView.findViewById(AppUtils.getID("editWeb", getActivity()));
        AppUtils.setTextProperties(webEdit, AppSettings.fontRegular, 40 * AppSettings.appScale);
        webEdit.setText(AppSettings.currentMerchant.web);

        nameEdit = (EditText) itemView.findViewById(AppUtils.getID("editName", getActivity()));
        nameEdit.setTypeface(AppSettings.fontRegular);
        nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        phoneEdit = (EditText) itemView.findViewById(AppUtils.getID("editPhone", getActivity()));
        phoneEdit.setTypeface(AppSettings.fontRegular);
        phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        addressEdit = (EditText) itemView.findViewById(AppUtils.getID("editAddress", getActivity()));
        addressEdit.setTypeface(AppSettings.fontRegular);
        addressEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        cityEdit = (EditText) itemView.findViewById(AppUtils.getID("editCity", getActivity()));
        cityEdit.setTypeface(AppSettings.fontRegular);
        cityEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        postalCodeEdit = (EditText) itemView.findViewById(AppUtils.getID("editPostal", getActivity()));
        postalCodeEdit.setTypeface(AppSettings.fontRegular);
        postalCodeEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        emailEdit = (EditText) itemView.findViewById(AppUtils.getID("editEmail", getActivity()));
        emailEdit.setTypeface(AppSettings.fontRegular);
        emailEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        countryEdit = (EditText) itemView.findViewById(AppUtils.getID("txtCountry", getActivity()));
        countryEdit.setTypeface(AppSettings.fontRegular);
        countryEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        countryEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 9 tags this list so MyAlertListOnListClick can tell the country pick apart
                // from other lists.
                MyAlertsService.showAlertListCountries(getFragmentManager(), MerchantEditProfileFragment.this, 9);
            }
        });

        keywordsEdit = (EditText) itemView.findViewById(AppUtils.getID("txtKeywords", getActivity()));
        keywordsEdit.setTypeface(AppSettings.fontRegular);
        keywordsEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        keywordsEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over the working list; the result comes back through onHashtagsSelected.
                if (mainInterface != null) mainInterface.goHashTags(hashtags, MerchantEditProfileFragment.this);
            }
        });

        gpsEdit = (EditText) itemView.findViewById(AppUtils.getID("txtGps", getActivity()));
        gpsEdit.setTypeface(AppSettings.fontRegular);
        gpsEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        gpsEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search hint for the map is built from the stored address, country and city,
                // not from the edited fields.
                String hint = AppSettings.currentMerchant.address + " " + AppSettings.currentMerchant.country + " " + AppSettings.currentMerchant.city;
                Bitmap bitmap = null;
                // Passes the picture currently shown, cast to BitmapDrawable, or null when no
                // drawable is set.
                if (picImage.getDrawable() != null)
                    bitmap = ((BitmapDrawable) picImage.getDrawable()).getBitmap();
                // The map starts from the stored coordinates, and the pick comes back through
                // onLocationSelected.
                if (mainInterface != null)
                    mainInterface.goMapPlacePin(MerchantEditProfileFragment.this, AppSettings.currentMerchant.lat,
                            AppSettings.currentMerchant.lon, hint, bitmap);
            }
        });

        countryCode = AppSettings.currentMerchant.country;

        // An empty or missing quote leaves the layout's own text in quoteText.
        if (AppSettings.currentMerchant.quote != null &&
                !AppSettings.currentMerchant.quote.equals(""))
            quoteText.setText(AppSettings.currentMerchant.quote);
        nameEdit.setText(AppSettings.currentMerchant.name);
        phoneEdit.setText(AppSettings.currentMerchant.mobile);
        addressEdit.setText(AppSettings.currentMerchant.address);
        postalCodeEdit.setText(AppSettings.currentMerchant.postalCode);
        emailEdit.setText(AppSettings.currentMerchant.secondaryEmail);
        cityEdit.setText(AppSettings.currentMerchant.city);
        // Shows the country name for the stored code; an empty code leaves the field blank.
        if (countryCode != null && !countryCode.equals(""))
            countryEdit.setText(getCountryName(countryCode));

        Glide.with(getActivity()).load(AppSettings.currentMerchant.pic).into(picImage);
        Glide.with(getActivity()).load(AppSettings.currentMerchant.cover).into(coverImage);

        // Both coordinates at zero count as no location and leave the field empty. Otherwise each
        // is shown with four decimals, e.g. 45.12345 and 9.5 show as 45.1235,9.5000 in the default
        // locale's number format.
        if (AppSettings.currentMerchant.lat != 0 || AppSettings.currentMerchant.lon != 0)
            gpsEdit.setText(String.format("%.4f,%.4f", AppSettings.currentMerchant.lat, AppSettings.currentMerchant.lon));

        // Copies each tag into a new BasicData, so the working list and currentMerchant.hashs do
        // not share entries.
        hashtags = new ArrayList<>();
        for (BasicData item : AppSettings.currentMerchant.hashs)
            hashtags.add(
                    new BasicData(item.id, item.name)
            );
        // Joins the tag names with a comma and a space, so tags a and b show as "a, b"; no tags
        // give an empty field.
        String[] items = new String[hashtags.size()];
        int i = 0;
        for (BasicData item : hashtags)
            items[i++] = item.name;
        keywordsEdit.setText(TextUtils.join(", ", items));

        picImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null file means no target could be made, so no picker starts and imageFile is
                // left null.
                imageFile = AppUtils.getMyFileImage(getActivity(), false, null, null);
                if (imageFile == null) return;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, getActivity(), CropActivity.class);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFile);
                // Square crop for the picture and rectangle for the cover. Both use request code
                // 3, and isPicPick tells their results apart.
                intent.putExtra("shape", "square");
                intent.putExtra("usePicker", true);
                intent.putExtra("useCrop", true);
                startActivityForResult(intent, 3);
                getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
                // The result can only arrive after this click handler returns, so the flag is set
                // in time even though it follows startActivityForResult.
                isPicPick = true;
            }
        });

        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageFile = AppUtils.getMyFileImage(getActivity(), false, null, null);
                if (imageFile == null) return;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, getActivity(), CropActivity.class);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFile);
                intent.putExtra("shape", "rectangle");
                intent.putExtra("usePicker", true);
                intent.putExtra("useCrop", true);
                startActivityForResult(intent, 3);
                getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
                isPicPick = false;
            }
        });

        Button saveButton = (Button) itemView.findViewById(AppUtils.getID("btSave", getActivity()));
        params = (LinearLayout.LayoutParams) saveButton.getLayoutParams();
        params.bottomMargin = (int) (200 * AppSettings.appScale);
        params.width = (int) (AppSettings.screenWidth * 0.8);
        params.height = (int) (136 * AppSettings.appScale);

        saveButton.setTypeface(AppSettings.fontRegular);
        saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);
        saveButton.setOnClickListener(saveListener);

        ImageView buttonIcon;

        buttonIcon = (ImageView) itemView.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        params = (LinearLayout.LayoutParams) buttonIcon.getLayoutParams();
        // Icon height is half the top bar and width keeps a 369:360 ratio; a 150 top bar gives 75
        // high and 75*369/360 = 76 wide.
        params.height = (int) (0.5 * AppSettings.topBarHeight);
        params.width = (params.height * 369) / 360;
        buttonIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface == null) return;
                mainInterface.goCreateBrand(null);
            }
        });

        buttonIcon = (ImageView) itemView.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        params = (LinearLayout.LayoutParams) buttonIcon.getLayoutParams();
        params.height = (int) (0.5 * AppSettings.topBarHeight);
        // Same height with a 544:360 ratio, so 75 high gives 113 wide.
        params.width = (params.height * 544) / 360;
        buttonIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface == null) return;
                mainInterface.goCreateTagLine();
            }
        });

        notificationsButton = (ImageView) itemView.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mainInterface != null) mainInterface.goNotifications();
            }
        });

        params = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
        params.width = (int) (0.5 * AppSettings.topBarHeight);
        params.height = (int) (0.5 * AppSettings.topBarHeight);

        // Caps the quote width at the screen minus 560 scaled units, e.g. 1080 - 560 = 520 at
        // scale 1.
        quoteText.setMaxWidth(AppSettings.screenWidth - (int) (560 * AppSettings.appScale));

        // Giving the root a click listener makes it clickable, so taps on empty areas stop here
        // instead of reaching views underneath.
        itemView.setOnClickListener(AppSettings.emptyClick);

        return itemView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the host reference so callbacks that arrive after detach skip their host calls.
        mainInterface = null;
    }

    /**
     * Closes the quote editor: a nonempty edit replaces the quote and an empty one keeps the old
     * text. The layer fades from alpha 1 to 0 over 200 and only then becomes GONE, so it stops
     * catching taps once the fade ends.
     */
    private View.OnClickListener hideEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!quoteEdit.getText().toString().equals("")) {
                quoteText.setText(quoteEdit.getText().toString());
            }
            AppUtils.hideKeyboard(getActivity(), quoteText.getWindowToken());
            AppUtils.playAnimatorFloat(editLayer, "alpha", 1, 0, 200, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    editLayer.setVisibility(View.GONE);
                    quoteEdit.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Opens the quote editor prefilled with the current quote. Alpha is set to 0 before the layer
     * becomes visible, so it fades in from nothing instead of flashing at full opacity.
     */
    private View.OnClickListener showEditListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            quoteEdit.setVisibility(View.VISIBLE);
            quoteEdit.setText(quoteText.getText());
            quoteEdit.requestFocus();
            AppUtils.showKeyboard(getActivity());
            editLayer.setAlpha(0);
            editLayer.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(editLayer, "alpha", 0, 1, 200, null, null);
        }
    };

    /**
     * Builds a Merchant that holds only the fields whose on-screen value differs from
     * currentMerchant, plus any newly picked images, tags and location, and sends it; the reply
     * comes back in ServerEvent.
     */
    private View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Name is the only mandatory field; an empty name stops the save before the loading
            // overlay appears.
            if (nameEdit.getText().toString().equals("")) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                        getResources().getString(AppUtils.getIDString("STR_MISSING_MANDATORY", getActivity())), AppUtils.getIDColor("BLACK", getActivity()));
                return;

            }

            if (mainInterface != null) mainInterface.showLoading();

            Merchant merchant = new Merchant();
            // Each field is compared with the stored value, so an untouched field is left unset on
            // the outgoing Merchant.
            if (!quoteText.getText().toString().equals(AppSettings.currentMerchant.quote))
                merchant.quote = quoteText.getText().toString();

            if (!nameEdit.getText().toString().equals(AppSettings.currentMerchant.name))
                merchant.name = nameEdit.getText().toString();

            if (!phoneEdit.getText().toString().equals(AppSettings.currentMerchant.mobile))
                merchant.mobile = phoneEdit.getText().toString();

            if (!addressEdit.getText().toString().equals(AppSettings.currentMerchant.address))
                merchant.address = addressEdit.getText().toString();

            if (!cityEdit.getText().toString().equals(AppSettings.currentMerchant.city))
                merchant.city = cityEdit.getText().toString();

            if (!emailEdit.getText().toString().equals(AppSettings.currentMerchant.secondaryEmail))
                merchant.secondaryEmail = emailEdit.getText().toString();

            if (!postalCodeEdit.getText().toString().equals(AppSettings.currentMerchant.postalCode))
                merchant.postalCode = postalCodeEdit.getText().toString();

            if (!webEdit.getText().toString().equals(AppSettings.currentMerchant.web))
                merchant.web = webEdit.getText().toString();

            if (countryCode != null && !countryCode.equals(AppSettings.currentMerchant.country))
                merchant.country = countryCode;

            // These bitmaps stay null unless a new image was edited on this screen.
            Bitmap pic = null;
            Bitmap cover = null;

            if (picBitmap != null)
                pic = picBitmap;

            if (coverBitmap != null)
                cover = coverBitmap;

            // The working list itself is sent, not a copy; an empty list sends no tags.
            if (hashtags != null && hashtags.size() > 0)
                merchant.hashs = hashtags;

            // -9999 marks that no new location was picked
            if (location != null) {
                merchant.lat = (float) location.lat;
                merchant.lon = (float) location.lon;
            } else {
                merchant.lat = -9999f;
                merchant.lon = -9999f;
            }

            WSManager.doUpdateMerchant(MerchantEditProfileFragment.this, merchant, pic, cover);
        }
    };

    // KEYBOARD START ========================================================

    @Override
    public void onKeyboardShow(int keyboardHeight) {
        // Shrinks the content area by the keyboard height, e.g. 1800 - 700 = 1100; requestLayout
        // is needed because the params object is changed in place.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        params.height = AppSettings.contentHeight - keyboardHeight;
        contentLayout.requestLayout();
    }

    @Override
    public void onKeyboardHide() {
        // Restores the height as contentHeight minus the status and navigation bar heights, e.g.
        // 1800 - 60 - 120 = 1620, which is not the same base that onKeyboardShow subtracts from.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getLayoutParams();
        params.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        contentLayout.requestLayout();
    }

    // KEYBOARD END =========================================================

    @Override
    public void onFollowUpdate(String merchantId, int countFollow, int mySmile) {

    }

    /**
     * The follow, smile, reload and refresh notifications do not affect this screen, so these
     * callbacks are empty.
     */
    @Override
    public void onSmileUpdate(String merchantId, int countSmile, int myFollow) {

    }

    @Override
    public void onRequestReload() {

    }

    @Override
    public void onRequestRefresh() {

    }

    @Override
    public void MyAlertListOnListClick(int id, String item, String content) {
        // Only list id 9, the country list, is handled: item is the code kept for save and content
        // is the name shown.
        switch (id) {
            case 9: {
                countryCode = item;
                countryEdit.setText(content);
                break;
            }
        }
    }

    /**
     * Multiple-choice lists are not used on this screen.
     */
    @Override
    public void MyAlertListOnMultipleListSet(int id, ArrayList<BasicData> selectedItems) {

    }

    @Override
    public boolean doScrollTop() {
        // Always returns false and does nothing else.
        return false;
    }

    @Override
    public void onHashtagsSelected(boolean isOk, ArrayList<BasicData> items) {
        // A cancelled picker keeps the current tags. On OK the returned list becomes the working
        // list as it is, and its names are joined the same way as in onCreateView.
        if (isOk) {
            hashtags = items;
            String[] hashes = new String[items.size()];
            int i = 0;
            for (BasicData item : items)
                hashes[i++] = item.name;
            keywordsEdit.setText(TextUtils.join(", ", hashes));
        }
    }

    @Override
    public void onLocationSelected(boolean isOk, MyLocation myLocation) {
        // Copies the coordinates into a new MyLocation; a cancelled pick keeps any earlier one.
        if (isOk) {
            location = new MyLocation(myLocation.lat, myLocation.lon);
            gpsEdit.setText(String.format("%.4f,%.4f", myLocation.lat, myLocation.lon));
        }
    }

    @Override
    public void onUpdateUserImage(String userId, boolean isClient, final boolean isPic, final String imageName) {
        // Client image changes do not concern this screen.
        if (isClient) return;

        // For the current merchant this updates the stored image name, then reloads both images on
        // the handler's thread, whichever one changed.
        if (userId.equals(AppSettings.currentMerchant.id)) {
            if (isPic)
                AppSettings.currentMerchant.pic = imageName;
            else
                AppSettings.currentMerchant.cover = imageName;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(getActivity())
                            .load(AppSettings.currentMerchant.pic)
                            .into(picImage);
                    Glide.with(getActivity())
                            .load(AppSettings.currentMerchant.cover)
                            .into(coverImage);
                }
            });
        }
    }
}
