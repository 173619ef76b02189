/*
 * Lets the signed-in consumer edit their profile: username and quote through an overlay editor,
 * contact fields, a country chosen from a list dialog, a birth date from a date dialog, and the
 * profile and cover images through a crop step followed by an image editor. onCreateView sizes
 * every view from AppSettings scale values and fills the form from AppSettings.currentConsumer.
 * Saving builds a Consumer holding only the fields that differ from currentConsumer and passes it,
 * with any newly edited bitmaps, to WSManager.doUpdateConsumer with this fragment as listener.
 * ServerEvent copies the same differences into currentConsumer only when the server reports code
 * 0. Image picking spans two activity results, so pendingImageFile and isPicPicked are kept in the
 * saved instance state.
 */
package com.selribex.common.views.consumer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.selribex.common.core.MyAlertDate;
import com.selribex.common.core.MyAlertList;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Consumer;
import com.selribex.common.model.MyFile;
import com.selribex.common.services.MyAlertsService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class ConsumerEditProfileFragment extends Fragment implements MyAlertList.MyAlertListListener,
        WSManager.WSServerListener, MyAlertDate.MyAlertDateListener, FragmentInterface {
    /**
     * Set only by newInstance and cleared in onDetach; it is not restored when the fragment is
     * recreated, so every use is null-checked.
     */
    private MainInterface mainInterface;
    /**
     * Created on the thread that constructs the fragment; onUpdateUserImage posts its image
     * reloads through it.
     */
    private Handler handler = new Handler();
    private ImageView coverImage;
    private ImageView patternImage;
    private PorterShapeImageView picImage;
    private TextView usernameText;
    private View layerEditView;
    private EditText editUsername;
    private EditText editQuote;
    private TextView quoteText;
    private EditText fullNameEdit;
    private EditText phoneEdit;
    private EditText addressEdit;
    private EditText cityEdit;
    private EditText countryEdit;
    private EditText birthEdit;
    private FrameLayout contentLayout;
    private ImageView notificationsButton;
    private ImageView localPromosButton;

    /**
     * Country code taken as the key from the country list dialog, while countryEdit shows the
     * matching name.
     */
    private String selectedCountry;
    /**
     * Birth date as a yyyyMMdd string, the form formatBirthDate parses and the date dialog is
     * opened with; birthEdit only shows the formatted text.
     */
    private String selectedBirthDate;
    /**
     * Quote text that comes with the layout, read before the consumer's quote is applied, so save
     * and ServerEvent can tell an untouched default from a real quote.
     */
    private String defaultQuoteText = "";

    /**
     * True when the last picker launch was for the profile picture and false for the cover;
     * onActivityResult uses it to choose the editor extras and the target view.
     */
    private boolean isPicPicked;
    /**
     * Bitmaps returned by the image editor, held until save; null means that image is not
     * uploaded.
     */
    private Bitmap pickedPicBitmap;
    private Bitmap pickedCoverBitmap;
    /**
     * Output file handed to CropActivity; its fileUri is passed on to the image editor once the
     * crop result returns.
     */
    private MyFile pendingImageFile;

    /**
     * The only place mainInterface is set; a fragment the system rebuilds through the no-argument
     * constructor will have it null.
     */
    public static ConsumerEditProfileFragment newInstance(MainInterface mainInterface) {
        ConsumerEditProfileFragment fragment = new ConsumerEditProfileFragment();
        fragment.mainInterface = mainInterface;
        return fragment;
    }

    /**
     * FragmentInterface hooks with no work on this screen; doScrollTop reports false.
     */
    @Override
    public boolean doScrollTop() {
        return false;
    }

    @Override
    public void onRequestReload() {
    }

    @Override
    public void onRequestRefresh() {
    }

    @Override
    public void onSmileUpdate(String pPostID, int pSmileState, int pSmilesCount) {
    }

    @Override
    public void onFollowUpdate(String pUserID, int pState, int pFollowingCount) {
    }

    @Override
    public void MyAlertDateOnDateSet(int tag, String pDateStr, Calendar calendar) {
        // Tag 16 is the one birthEdit's click listener passes to showAlertDate, so other date
        // dialogs are ignored.
        if (tag == 16) {
            selectedBirthDate = pDateStr;
            birthEdit.setText(formatBirthDate(selectedBirthDate));

        }
    }

    @Override
    public void MyAlertListOnMultipleListSet(int tag, ArrayList<BasicData> basicDataArrayList) {

    }

    @Override
    public void MyAlertListOnListClick(int tag, String key, String value) {
        // Tag 9 matches the country list opened from countryEdit; the key is kept as the code and
        // the value is shown.
        if (tag == 9) {
            selectedCountry = key;
            countryEdit.setText(value);

        }
    }

    /**
     * Handles WSManager replies for the update started in saveClickListener.
     */
    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {
        // A reply can arrive after the user has left the screen; without this guard getResources
        // and getFragmentManager would be used on a detached fragment.
        if (getActivity() == null || getActivity().isFinishing() || !isAdded())
            return;

        // Any HTTP status other than 200 shows an alert: 408 gets the no-internet message, every
        // other status the generic network error.
        if (entry.getResponseCode() != 200) {
            if (entry.getResponseCode() == 408)
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                        getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));
            else
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                        getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));

            if (mainInterface != null)
                mainInterface.hideLoading();

        } else if (entry.getMethod() == WSManager.WS_UPDATE_CONSUMER) {
                // The body must be a JSON object with err.code; code 0 means the server accepted
                // the update.
                JsonObject jsonResult = new JsonParser().parse(entry.getResponse()).getAsJsonObject();
                int responseCode = jsonResult.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

                if (responseCode == 0) {
                    try {
                        // Non-empty image_name and cover values are new image names from the
                        // server; each replaces the cached one and is passed to
                        // mainInterface.onUpdateUserImage, with the pic flag true for the picture
                        // and false for the cover.
                        JsonObject data = jsonResult.get("data").getAsJsonObject();
                        if (!data.get("image_name").getAsString().equals("")) {
                            AppSettings.currentConsumer.pic = data.get("image_name").getAsString();
                            if (mainInterface != null)
                                mainInterface.onUpdateUserImage(AppSettings.currentConsumer.id, true, true, AppSettings.currentConsumer.pic);
                        }

                        if (!data.get("cover").getAsString().equals("")) {
                            AppSettings.currentConsumer.cover = data.get("cover").getAsString();
                            if (mainInterface != null)
                                mainInterface.onUpdateUserImage(AppSettings.currentConsumer.id, true, false, AppSettings.currentConsumer.cover);
                        }

                    } catch (IllegalStateException e) {
                        // getAsJsonObject and getAsString throw IllegalStateException on a value
                        // of the wrong JSON type; the image part is then skipped but the text
                        // fields below are still applied.
                        e.printStackTrace();
                    }

                    // Mirrors the comparisons in saveClickListener, so currentConsumer takes the
                    // same values that were sent.
                    if (!usernameText.getText().toString().equals(AppSettings.currentConsumer.userName))
                        AppSettings.currentConsumer.userName = usernameText.getText().toString();

                    // A quote still equal to the layout's default text is never stored.
                    if (!quoteText.getText().toString().equals(AppSettings.currentConsumer.quote)
                            && !quoteText.getText().toString().equals(defaultQuoteText))
                        AppSettings.currentConsumer.quote = quoteText.getText().toString();

                    if (!fullNameEdit.getText().toString().equals(AppSettings.currentConsumer.fullName))
                        AppSettings.currentConsumer.fullName = fullNameEdit.getText().toString();

                    if (!phoneEdit.getText().toString().equals(AppSettings.currentConsumer.mobile))
                        AppSettings.currentConsumer.mobile = phoneEdit.getText().toString();

                    if (!addressEdit.getText().toString().equals(AppSettings.currentConsumer.address))
                        AppSettings.currentConsumer.address = addressEdit.getText().toString();

                    if (!cityEdit.getText().toString().equals(AppSettings.currentConsumer.city))
                        AppSettings.currentConsumer.city = cityEdit.getText().toString();

                    // Country and birth date come from dialog choices, so null means nothing was
                    // ever set and the cached value stays.
                    if (selectedCountry != null && !selectedCountry.equals(AppSettings.currentConsumer.country))
                        AppSettings.currentConsumer.country = selectedCountry;

                    if (selectedBirthDate != null && !selectedBirthDate.equals(AppSettings.currentConsumer.dateBirth))
                        AppSettings.currentConsumer.dateBirth = selectedBirthDate;

                    MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                            getResources().getString(AppUtils.getIDString("STR_SUCCESS_UPDATE",
                                    getActivity())),
                            AppUtils.getIDColor("RED", getActivity()));

                } else
                    MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                            getResources().getString(AppUtils.getIDString("STR_FAIL_UPDATE",
                                    getActivity())),
                            AppUtils.getIDColor("RED", getActivity()));

                // Runs for both outcomes of the update reply, ending the loading shown by
                // saveClickListener.
                if (mainInterface != null)
                    mainInterface.hideLoading();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored. Request 3 comes from the picture and cover listeners
        // after CropActivity finishes; REQUEST_IMAGE_STUDIO comes from the editor launched here.
        if (resultCode == Activity.RESULT_OK)
            switch (requestCode) {
                case 3:
                    Intent i = new Intent(getActivity(), ImageEditorActivity.class);
                    // pendingImageFile has to survive until here, hence its place in
                    // onSaveInstanceState; the picture gets max_width 500 and the cover 1200, each
                    // with its own rotationAngle extra.
                    i.setData(pendingImageFile.fileUri);
                    if (isPicPicked) {
                        i.putExtra("max_width", 500);
                        i.putExtra("rotationAngle", 90);
                    }
                    else {
                        i.putExtra("max_width", 1200);
                        i.putExtra("rotationAngle", 180);
                    }
                    startActivityForResult(i, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
                    getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in",
                            getActivity()),
                            AppUtils.getIDAnim("fade_out", getActivity()));
                    break;
                case ImageEditorActivity.REQUEST_IMAGE_STUDIO:
                    if (isPicPicked) {
                        // setImageURI decodes at once, which lets the bitmap be read straight from
                        // the drawable; the cast assumes the decoded drawable is a BitmapDrawable.
                        // Glide then loads the same URI into the view.
                        picImage.setImageURI(data.getData());
                        pickedPicBitmap = ((BitmapDrawable) picImage.getDrawable()).getBitmap();
                        Glide.with(getActivity()).load(data.getData()).into(picImage);
                    } else {
                        coverImage.setImageURI(data.getData());
                        FrameLayout.LayoutParams canvasParams;
                        pickedCoverBitmap = ((BitmapDrawable) coverImage.getDrawable()).getBitmap();
                        canvasParams = ((FrameLayout.LayoutParams) coverImage.getLayoutParams());
                        // The cover is stretched to screen width and its height follows the
                        // bitmap's aspect ratio; multiplying before dividing keeps integer
                        // precision, e.g. width 1080 and a 1200x600 bitmap give 1080*600/1200 =
                        // 540.
                        canvasParams.width = AppSettings.screenWidth;
                        canvasParams.height = canvasParams.width * pickedCoverBitmap.getHeight() / pickedCoverBitmap.getWidth();
                        Glide.with(getActivity()).load(data.getData()).into(coverImage);
                    }
                    break;
            }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the crop flow state when the fragment is recreated while CropActivity or the
        // image editor is in front; the edited bitmaps themselves are not saved.
        if (savedInstanceState != null) {
            pendingImageFile = savedInstanceState.getParcelable("pendingImageFile");
            isPicPicked = savedInstanceState.getBoolean("isPicPicked");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pendingImageFile", pendingImageFile);
        outState.putBoolean("isPicPicked", isPicPicked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                AppUtils.getIDLayout("fragment_consumer_edit_profile", getActivity()),
                container, false);
        LinearLayout.LayoutParams params;
        TextView txtTitle;

        params = (LinearLayout.LayoutParams) ((FrameLayout) view.findViewById(
                AppUtils.getID("topBar", getActivity()))).getLayoutParams();
        // The top bar sits below the status bar and takes the app-wide bar height.
        params.height = AppSettings.topBarHeight;
        params.topMargin = AppSettings.statusBarHeight;
        txtTitle = (TextView) view.findViewById(AppUtils.getID("txtTitle", getActivity()));
        txtTitle.setTypeface(AppSettings.fontLight);
        // Text sizes are given in pixels scaled by appScale, e.g. 45 * appScale for the title.
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45);
        contentLayout = (FrameLayout) view.findViewById(AppUtils.getID("content", getActivity()));

        FrameLayout.LayoutParams imageParams;
        LinearLayout.LayoutParams textParams;
        int imageWidth;
        int imageHeight;

        coverImage = (ImageView) view.findViewById(AppUtils.getID("cover", getActivity()));
        patternImage = (ImageView) view.findViewById(AppUtils.getID("pattern", getActivity()));
        picImage = (PorterShapeImageView) view.findViewById(AppUtils.getID("pic", getActivity()));

        usernameText = (TextView) view.findViewById(AppUtils.getID("username", getActivity()));
        usernameText.setOnClickListener(usernameClickListener);

        layerEditView = view.findViewById(AppUtils.getID("layerEdit", getActivity()));
        layerEditView.setOnClickListener(layerClickListener);

        editUsername = (EditText) view.findViewById(AppUtils.getID("layerEditUsername", getActivity()));
        editQuote = (EditText) view.findViewById(AppUtils.getID("layerEditQuote", getActivity()));
        quoteText = (TextView) view.findViewById(AppUtils.getID("quote", getActivity()));
        quoteText.setOnClickListener(quoteClickListener);

        ImageView pencilImage;
        imageParams = (FrameLayout.LayoutParams) patternImage.getLayoutParams();
        imageWidth = AppSettings.screenWidth;
        // The pattern keeps a 1245:526 width-to-height ratio at screen width; on a 1080 px screen,
        // 1080*526/1245 = 456 px high.
        imageHeight = imageWidth * 526 / 1245;
        imageParams.width = imageWidth;
        imageParams.height = imageHeight;

        imageParams = (FrameLayout.LayoutParams) picImage.getLayoutParams();
        // The picture is sized from the same ratios and needs imageHeight computed above:
        // 1080*455/1245 = 394 px wide and 456*395/526 = 342 px high on that screen.
        imageParams.width = AppSettings.screenWidth * 455 / 1245;
        imageParams.height = imageHeight * 395 / 526;
        imageParams.topMargin = (int) (4 * AppSettings.appScale);

        usernameText.setTypeface(AppSettings.fontSemiBold);
        usernameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 54);

        pencilImage = (ImageView) view.findViewById(AppUtils.getID("usernamePencil", getActivity()));
        textParams = (LinearLayout.LayoutParams) pencilImage.getLayoutParams();
        textParams.width = (int) (50 * AppSettings.appScale);
        textParams.height = (int) (50 * AppSettings.appScale);
        pencilImage.setOnClickListener(usernameClickListener);

        editQuote.setTypeface(AppSettings.fontRegular);
        editQuote.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 46);

        editUsername.setTypeface(AppSettings.fontSemiBold);
        editUsername.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 54);
        editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Removes every space after each edit. setText fires this watcher again, but that
                // pass finds nothing to strip, so it ends there; e.g. typing "john doe" leaves
                // "johndoe" with the cursor moved to the end. Tabs and other whitespace are kept.
                String str = editable.toString().replaceAll(" ", "");
                if (!editable.toString().equals(str)) {
                    editUsername.setText(str);
                    editUsername.setSelection(str.length());
                }
            }
        });

        quoteText.setTypeface(AppSettings.fontRegular);
        quoteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 46);

        pencilImage = (ImageView) view.findViewById(AppUtils.getID("quotePencil", getActivity()));
        textParams = (LinearLayout.LayoutParams) pencilImage.getLayoutParams();
        textParams.width = (int) (50 * AppSettings.appScale);
        textParams.height = (int) (50 * AppSettings.appScale);
        pencilImage.setOnClickListener(quoteClickListener);

        View imageContainer;
        imageContainer = view.findViewById(AppUtils.getID("containerPattern", getActivity()));
        ((FrameLayout.LayoutParams) imageContainer.getLayoutParams()).topMargin = (int) (270 * AppSettings.appScale);

        imageContainer = view.findViewById(AppUtils.getID("containerUsername", getActivity()));
        ((FrameLayout.LayoutParams) imageContainer.getLayoutParams()).width = (int) (600 * AppSettings.appScale);
        ((FrameLayout.LayoutParams) imageContainer.getLayoutParams()).height = (int) (120 * AppSettings.appScale);

        // boxName's LayoutParams object is also assigned to the other four boxes, so all five
        // share one instance: the width of 0.80 of the screen and the bottom margin apply to each,
        // and any later change to it would change them all.
        params = (LinearLayout.LayoutParams) view.findViewById(AppUtils.getID("boxName", getActivity())).getLayoutParams();
        params.bottomMargin = (int) (50 * AppSettings.appScale);
        params.width = (int) (0.80 * AppSettings.screenWidth);

        View box = view.findViewById(AppUtils.getID("boxPhone", getActivity()));
        box.setLayoutParams(params);
        box.setMinimumHeight((int) (136 * AppSettings.appScale));

        box = view.findViewById(AppUtils.getID("boxAddress", getActivity()));
        box.setLayoutParams(params);
        box.setMinimumHeight((int) (136 * AppSettings.appScale));

        box = view.findViewById(AppUtils.getID("boxCity", getActivity()));
        box.setLayoutParams(params);
        box.setMinimumHeight((int) (136 * AppSettings.appScale));

        box = view.findViewById(AppUtils.getID("boxCountry", getActivity()));
        box.setLayoutParams(params);
        box.setMinimumHeight((int) (136 * AppSettings.appScale));

        box = view.findViewById(AppUtils.getID("boxBirth", getActivity()));
        box.setLayoutParams(params);
        box.setMinimumHeight((int) (136 * AppSettings.appScale));

        fullNameEdit = (EditText) view.findViewById(AppUtils.getID("editName", getActivity()));
        fullNameEdit.setTypeface(AppSettings.fontRegular);
        fullNameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);

        phoneEdit = (EditText) view.findViewById(AppUtils.getID("editPhone", getActivity()));
        phoneEdit.setTypeface(AppSettings.fontRegular);
        phoneEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);

        addressEdit = (EditText) view.findViewById(AppUtils.getID("editAddress", getActivity()));
        addressEdit.setTypeface(AppSettings.fontRegular);
        addressEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);

        cityEdit = (EditText) view.findViewById(AppUtils.getID("editCity", getActivity()));
        cityEdit.setTypeface(AppSettings.fontRegular);
        cityEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);

        countryEdit = (EditText) view.findViewById(AppUtils.getID("txtCountry", getActivity()));
        countryEdit.setTypeface(AppSettings.fontRegular);
        countryEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);
        countryEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tag 9 routes the choice back to MyAlertListOnListClick.
                MyAlertsService.showAlertListCountries(getFragmentManager(),
                        ConsumerEditProfileFragment.this, 9);
            }
        });

        birthEdit = (EditText) view.findViewById(AppUtils.getID("txtBirth", getActivity()));
        birthEdit.setTypeface(AppSettings.fontRegular);
        birthEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);
        birthEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentBirthDate;

                // With no birth date yet, the dialog opens on today, built in the same yyyyMMdd
                // form; Calendar.MONTH is zero-based, hence the +1.
                if (selectedBirthDate == null || selectedBirthDate.equals("")) {
                    Calendar calendar = Calendar.getInstance();
                    currentBirthDate = String.format("%04d%02d%02d", calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
                } else
                    currentBirthDate = selectedBirthDate;

                MyAlertsService.showAlertDate(getFragmentManager(),
                        ConsumerEditProfileFragment.this,
                        16, currentBirthDate);
            }
        });

        Consumer currentUser = AppSettings.currentConsumer;

        selectedBirthDate = currentUser.dateBirth;
        selectedCountry = currentUser.country;

        usernameText.setText(currentUser.userName);
        // Read before the consumer's quote is applied below, so it holds the layout's default
        // text.
        defaultQuoteText = quoteText.getText().toString();

        // A null or empty quote leaves the layout's default text showing.
        if (AppSettings.currentConsumer.quote != null && !AppSettings.currentConsumer.quote.equals(""))
            quoteText.setText(AppSettings.currentConsumer.quote);

        fullNameEdit.setText(AppSettings.currentConsumer.fullName);
        phoneEdit.setText(AppSettings.currentConsumer.mobile);
        addressEdit.setText(AppSettings.currentConsumer.address);
        cityEdit.setText(AppSettings.currentConsumer.city);

        if (selectedBirthDate != null && !selectedBirthDate.equals(""))
            birthEdit.setText(formatBirthDate(selectedBirthDate));

        // getCountryName returns null for a code missing from ARRAY_COUNTRIES, and
        // TextView.setText(null) then leaves the field empty.
        if (selectedCountry != null && !selectedCountry.equals(""))
            countryEdit.setText(getCountryName(selectedCountry));

        Glide.with(getActivity()).load(AppSettings.currentConsumer.pic).into(picImage);
        Glide.with(getActivity()).load(AppSettings.currentConsumer.cover).into(coverImage);

        picImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingImageFile = AppUtils.getMyFileImage(getActivity(),
                        false, null, null);
                // If no output file is returned, the picker is not opened and the earlier
                // isPicPicked value stays.
                if (pendingImageFile == null)
                    return;

                // Square shape for the profile picture; the result comes back to onActivityResult
                // as request 3.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, getActivity(), CropActivity.class);
                i.putExtra("output", pendingImageFile);
                i.putExtra("shape", "square");
                i.putExtra("usePicker", true);
                i.putExtra("useCrop", true);
                startActivityForResult(i, 3);
                getActivity().overridePendingTransition(
                        AppUtils.getIDAnim("fade_in", getActivity()),
                        AppUtils.getIDAnim("fade_out", getActivity()));
                // The result is delivered later, so setting the flag after the launch still
                // reaches onActivityResult.
                isPicPicked = true;
            }
        });

        // Same flow as the picture, but with a rectangle shape and isPicPicked set to false.
        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingImageFile = AppUtils.getMyFileImage(getActivity(),
                        false, null, null);
                if (pendingImageFile == null)
                    return;

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, getActivity(), CropActivity.class);
                i.putExtra("output", pendingImageFile);
                i.putExtra("usePicker", true);
                i.putExtra("useCrop", true);
                i.putExtra("shape", "rectangle");
                startActivityForResult(i, 3);
                getActivity().overridePendingTransition(
                        AppUtils.getIDAnim("fade_in", getActivity()),
                        AppUtils.getIDAnim("fade_out", getActivity()));
                isPicPicked = false;
            }
        });

        Button button;
        button = (Button) view.findViewById(AppUtils.getID("btSave", getActivity()));
        // params now points at the button's own LayoutParams, so the instance the boxes share is
        // not touched.
        params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.bottomMargin = (int) (200 * AppSettings.appScale);
        params.width = (int) (0.80 * AppSettings.screenWidth);
        params.height = (int) (136 * AppSettings.appScale);

        button.setTypeface(AppSettings.fontRegular);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);
        button.setOnClickListener(saveClickListener);

        ImageView imageView;
        imageView = (ImageView) view.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        // Header icons are half the top bar high and keep their image ratios, e.g. a 160 px bar
        // gives 80 px high, 80*369/360 = 82 px wide here and 80*544/360 = 120 px for the tag line
        // button.
        params.height = (int) (0.5 * AppSettings.topBarHeight);
        params.width = params.height * 369 / 360;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null)
                    mainInterface.goCreateBrand(null);
            }
        });

        imageView = (ImageView) view.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        params = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        params.height = (int) (0.5 * AppSettings.topBarHeight);
        params.width = params.height * 544 / 360;
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null)
                    mainInterface.goCreateTagLine();
            }
        });
        notificationsButton = (ImageView) view.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null)
                    mainInterface.goNotifications();
            }
        });
        params = (LinearLayout.LayoutParams) notificationsButton.getLayoutParams();
        params.width = (int) (0.5 * AppSettings.topBarHeight);
        params.height = (int) (0.5 * AppSettings.topBarHeight);

        localPromosButton = (ImageView) view.findViewById(AppUtils.getID("btLocalPromos", getActivity()));
        localPromosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null)
                    mainInterface.goLocalPromotions();
            }
        });

        params = (LinearLayout.LayoutParams) localPromosButton.getLayoutParams();
        params.width = (int) (0.5 * AppSettings.topBarHeight);
        params.height = (int) (0.5 * AppSettings.topBarHeight);
        // Setting a click listener makes the root clickable, so taps on empty areas stop at this
        // view instead of reaching views behind the fragment.
        view.setOnClickListener(AppSettings.emptyClick);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so callbacks arriving after detach skip it through their null
        // checks.
        mainInterface = null;
    }

    /**
     * Restores the content height to the content area minus the status and navigation bars.
     */
    @Override
    public void onKeyboardHide() {
        ((LinearLayout.LayoutParams) contentLayout.getLayoutParams()).height =
                AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
        contentLayout.requestLayout();
    }

    @Override
    public void onKeyboardShow(int keyboardHeight) {
        ((LinearLayout.LayoutParams) contentLayout.getLayoutParams()).height =
                AppSettings.contentHeight - keyboardHeight;
        contentLayout.requestLayout();
    }

    @Override
    public void onUpdateUserImage(final String aUserID, final boolean aRefresh, final boolean aPic, final String aImageName) {
        // Only refresh requests for the signed-in consumer update the cached pic or cover; both
        // images are then reloaded through handler.post, so the Glide calls run on the handler's
        // thread whatever thread called this.
        if (!aRefresh)
            return;

        if (aUserID.equals(AppSettings.currentConsumer.id)) {
            if (aPic)
                AppSettings.currentConsumer.pic = aImageName;
            else
                AppSettings.currentConsumer.cover = aImageName;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(getActivity()).load(AppSettings.currentConsumer.pic).into(picImage);
                    Glide.with(getActivity()).load(AppSettings.currentConsumer.cover).into(coverImage);
                }
            });
        }
    }

    /**
     * Parses the stored yyyyMMdd value and formats it with AppUtils.formatDate; a value that fails
     * to parse yields an empty string.
     */
    private String formatBirthDate(String pDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        Date date;
        String str = "";
        try {
            date = dateFormat.parse(pDate);
            str = AppUtils.formatDate(date, getActivity());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return str;
    }

    /**
     * ARRAY_COUNTRIES entries are "code|name"; splitting with a limit of 2 keeps any later "|"
     * inside the name. The map is rebuilt on every call, and get returns null for an unknown code.
     */
    private String getCountryName(String pCode) {
        String[] listCountries = getResources().getStringArray(AppUtils.getIDArray("ARRAY_COUNTRIES", getActivity()));
        HashMap<String, String> countries = new HashMap<String, String>();
        for (String str : listCountries) {
            String[] entry = str.split("\\|", 2);
            countries.put(entry[0], entry[1]);
        }

        return countries.get(pCode);
    }

    /**
     * Tapping the overlay commits the text of whichever editor is open, and empty input is ignored
     * so the label keeps its old text. The overlay fades out over 200 ms, and only when that ends
     * are it and both editors hidden.
     */
    private View.OnClickListener layerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (editQuote.getVisibility() == View.VISIBLE) {
                if (!editQuote.getText().toString().equals(""))
                    quoteText.setText(editQuote.getText().toString());

            } else {
                if (!editUsername.getText().toString().equals(""))
                    usernameText.setText(editUsername.getText().toString());
            }

            AppUtils.hideKeyboard(getActivity(), usernameText.getWindowToken());
            AppUtils.playAnimatorFloat(layerEditView, "alpha", 1, 0, 200, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    layerEditView.setVisibility(View.GONE);
                    editQuote.setVisibility(View.GONE);
                    editUsername.setVisibility(View.GONE);
                }
            });
        }
    };

    /**
     * Opens the overlay with the username editor filled from the label; alpha is reset to 0 first
     * so the fade-in starts from transparent even after an earlier fade-out.
     */
    private View.OnClickListener usernameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editQuote.setVisibility(View.GONE);
            editUsername.setVisibility(View.VISIBLE);
            editUsername.setText(usernameText.getText());
            editUsername.requestFocus();
            AppUtils.showKeyboard(getActivity());

            layerEditView.setAlpha(0);
            layerEditView.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(layerEditView, "alpha", 0, 1, 200, null, null);
        }
    };

    /**
     * Same as the username listener, but for the quote editor and label.
     */
    private View.OnClickListener quoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            editQuote.setVisibility(View.VISIBLE);
            editUsername.setVisibility(View.GONE);
            editQuote.setText(quoteText.getText());
            editQuote.requestFocus();
            AppUtils.showKeyboard(getActivity());

            layerEditView.setAlpha(0);
            layerEditView.setVisibility(View.VISIBLE);
            AppUtils.playAnimatorFloat(layerEditView, "alpha", 0, 1, 200, null, null);
        }
    };

    /**
     * Full name is the only mandatory field checked. Only values that differ from currentConsumer
     * go into the new Consumer and the rest are left unset; country and birth date are sent only
     * once chosen, and the quote not while it equals the layout's default text.
     */
    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Bitmap picture = null, coverPicture = null;

            if (fullNameEdit.getText().toString().equals("")) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                        getResources().getString(
                                AppUtils.getIDString("STR_MISSING_MANDATORY", getActivity())),
                        AppUtils.getIDColor("BLACK", getActivity()));
                return;
            }

            if (mainInterface != null)
                mainInterface.showLoading();

            Consumer consumer = new Consumer();
            if (!usernameText.getText().toString().equals(AppSettings.currentConsumer.userName))
                consumer.userName = usernameText.getText().toString();

            if (!quoteText.getText().toString().equals(AppSettings.currentConsumer.quote)
                    && !quoteText.getText().toString().equals(defaultQuoteText))
                consumer.quote = quoteText.getText().toString();

            if (!fullNameEdit.getText().toString().equals(AppSettings.currentConsumer.fullName))
                consumer.fullName = fullNameEdit.getText().toString();

            if (!phoneEdit.getText().toString().equals(AppSettings.currentConsumer.mobile))
                consumer.mobile = phoneEdit.getText().toString();

            if (!addressEdit.getText().toString().equals(AppSettings.currentConsumer.address))
                consumer.address = addressEdit.getText().toString();

            if (!cityEdit.getText().toString().equals(AppSettings.currentConsumer.city))
                consumer.city = cityEdit.getText().toString();

            if (selectedCountry != null && !selectedCountry.equals(AppSettings.currentConsumer.country))
                consumer.country = selectedCountry;

            if (selectedBirthDate != null && !selectedBirthDate.equals(AppSettings.currentConsumer.dateBirth))
                consumer.dateBirth = selectedBirthDate;

            // These stay null unless the image editor returned a bitmap, so unchanged images are
            // not uploaded.
            if (pickedPicBitmap != null)
                picture = pickedPicBitmap;

            if (pickedCoverBitmap != null)
                coverPicture = pickedCoverBitmap;

            // The fragment is passed as listener, so the reply reaches ServerEvent, which hides
            // the loading shown above.
            WSManager.doUpdateConsumer(ConsumerEditProfileFragment.this, consumer, picture, coverPicture);
        }
    };
}
