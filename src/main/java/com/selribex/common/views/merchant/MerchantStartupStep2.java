/*
 * Second merchant startup step, where the merchant picks and uploads a cover image. Tapping the
 * cover starts CropActivity and then ImageEditorActivity, and the edited bitmap is kept in
 * pendingBitmap. Tapping Next uploads that bitmap through WSManager, and ServerEvent stores the
 * returned cover URL on AppSettings.currentMerchant before moving on. With no new bitmap, Next
 * moves on only if the merchant already has a cover, or after the user confirms a warning alert.
 * The picked file's uri survives recreation through saved state, and mainInterface is cleared on
 * detach, so every call to it is null-checked.
 */
package com.selribex.common.views.merchant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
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
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Merchant;
import com.selribex.common.model.MyFile;
import com.selribex.common.services.MyAlertsService;

import java.net.HttpURLConnection;

/**
 * Serves as the server listener for the upload, as the FragmentInterface page and as the listener
 * for its own alert.
 */
public class MerchantStartupStep2 extends Fragment implements WSManager.WSServerListener, FragmentInterface, MyAlert.MyAlertListener{
    private MainInterface mainInterface;
    private ImageView coverImage;
    private PorterShapeImageView picImage;
    private FrameLayout contentFrame;

    /**
     * Edited cover waiting to be uploaded; non-null means Next uploads it instead of checking the
     * existing cover.
     */
    private Bitmap pendingBitmap;
    /**
     * Target file created for the crop; it cannot be put in a Bundle, so only its uri is saved
     * across recreation.
     */
    private MyFile pickedFile;
    /**
     * Uri restored from saved state, used in place of pickedFile when the fragment was recreated
     * mid-flow.
     */
    private Uri pickedUri;

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Three outcomes: upload a new image, warn that the cover is missing, or go straight
            // to the next step.
            if(pendingBitmap != null) {
                if (mainInterface != null) mainInterface.showLoading();
                Merchant m = new Merchant();
                // Sends a fresh Merchant with no fields set along with the bitmap; the reply
                // arrives in ServerEvent, which hides the loader.
                WSManager.doUpdateMerchant(MerchantStartupStep2.this, m, null, pendingBitmap);
            }
            else if(AppSettings.currentMerchant.cover == null) {
                // Alert id 1000 is matched in MyAlertOnButtonClick, where OK continues without a
                // cover.
                MyAlertsService.showAlertOkBack(getActivity().getSupportFragmentManager(),
                        MerchantStartupStep2.this, 1000,
                        getResources().getString(AppUtils.getIDString("STR_SIGNUP_MISSING", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));
            }
            else if(mainInterface != null) mainInterface.onGoNextFirstTime();
        }
    };

    /**
     * The interface is kept in a field, not in the arguments Bundle, so it is lost when the system
     * recreates the fragment; onAttach covers that case.
     */
    public static MerchantStartupStep2 newInstance(MainInterface mInterface) {
        MerchantStartupStep2 _fragment = new MerchantStartupStep2();
        _fragment.mainInterface = mInterface;
        return _fragment;
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry msg) {
        // Replies can arrive after the user has left; getResources and the fragment manager need
        // an attached fragment, so late replies are dropped.
        if(getActivity() == null || getActivity().isFinishing() || !isAdded()) return;
        if(msg.getResponseCode() == HttpURLConnection.HTTP_OK) {
            if(msg.getMethod() == WSManager.WS_UPDATE_MERCHANT) {
                JsonParser parser = new JsonParser();
                // The reply must be a JSON object with an "err" object holding a "code"; code 0
                // means success and a "data" object is then read.
                JsonObject jsonResponse = parser.parse(msg.getResponse()).getAsJsonObject();
                JsonObject err = jsonResponse.getAsJsonObject("err");
                int err_id = err.getAsJsonPrimitive("code").getAsInt();
                if(err_id == 0) {
                    JsonObject jsonInfo = jsonResponse.get("data").getAsJsonObject();
                    // An empty cover string leaves the stored cover untouched, but the step still
                    // advances below.
                    if (!jsonInfo.get("cover").getAsString().equals("")) {
                        AppSettings.currentMerchant.cover = jsonInfo.get("cover").getAsString();
                        if (mainInterface != null)
                            mainInterface.onUpdateUserImage(AppSettings.currentMerchant.id, true, false, AppSettings.currentMerchant.cover);
                    }
                    if (mainInterface != null) {
                        mainInterface.hideLoading();
                        mainInterface.onGoNextFirstTime();
                    }
                    // Clearing the bitmap means a later tap on Next skips the upload and goes
                    // through the checks on the merchant's cover instead.
                    pendingBitmap = null;
                }
                else {
                    MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                            getResources().getString(AppUtils.getIDString("STR_FAIL_UPDATE", getActivity())),
                            AppUtils.getIDColor("RED", getActivity()));
                }
            }

            // Runs for every HTTP 200 reply, including failed updates that showed an alert, so the
            // loader never stays up.
            if(mainInterface != null) mainInterface.hideLoading();
        }
        else {
            // A 408 is shown as a connectivity problem; every other non-200 code gets the generic
            // network error.
            if(msg.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                        getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));
            }
            else {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0,
                        getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())),
                        AppUtils.getIDColor("RED", getActivity()));
            }

            if(mainInterface != null) mainInterface.hideLoading();
        }
    }

    /**
     * The FragmentInterface callbacks below have no work to do on this step.
     */
    @Override
    public void onKeyboardShow(int size) {

    }

    @Override
    public void onKeyboardHide() {

    }

    @Override
    public void onSmileUpdate(String sUserId, int newSmile, int id) {

    }

    @Override
    public void onFollowUpdate(String sUserId, int following, int id) {

    }

    @Override
    public void onUpdateUserImage(String sUserId, boolean cover, boolean deleting, String url) {

    }

    @Override
    public void onRequestRefresh() {

    }

    @Override
    public void onRequestReload() {

    }

    @Override
    public void MyAlertOnButtonClick(int alertId, int buttonResult) {
        // Only the missing-cover alert is handled; any button other than OK leaves the user on
        // this step to pick an image.
        if(alertId == 1000) {
            if (buttonResult == MyAlert.BUTTON_OK) {
                if(mainInterface != null) mainInterface.onGoNextFirstTime();
            }
        }
    }

    @Override
    public boolean doScrollTop() {
        // Nothing scrolls on this step, so the request is never consumed.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results are ignored, so pendingBitmap keeps any earlier edit and Next behaves
        // as before.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // crop finished, open the editor
                case 3:
                    Intent i = new Intent(getActivity(), ImageEditorActivity.class);
                    // pickedFile is set in the cover click handler before the crop starts; after
                    // recreation its uri comes from saved state. The editor reads the same file
                    // the crop wrote to.
                    i.setData(pickedFile != null ? pickedFile.fileUri : pickedUri);
                    // Extras read by ImageEditorActivity; their values are passed unchanged.
                    i.putExtra("max_width", 1200);
                    i.putExtra("rotationAngle", 180);
                    startActivityForResult(i, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
                    getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in",getActivity()),
                            AppUtils.getIDAnim("fade_out",getActivity()));
                    break;
                // editor finished, show the result
                case ImageEditorActivity.REQUEST_IMAGE_STUDIO:
                    // setImageURI decodes at once, so the drawable is a BitmapDrawable whose
                    // bitmap can be captured before Glide replaces it.
                    coverImage.setImageURI(data.getData());
                    pendingBitmap = ((BitmapDrawable)coverImage.getDrawable()).getBitmap();
                    // Glide reloads the same uri only for display; the upload uses the bitmap
                    // captured above.
                    Glide.with(getActivity()).load(data.getData()).into(coverImage);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the uri is restored; pickedFile stays null until the next cover tap, so case 3
        // falls back to pickedUri.
        if (savedInstanceState != null) pickedUri = savedInstanceState.getParcelable("pickedUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whichever uri is current so a crop or edit still running during recreation can
        // finish.
        Uri uri = pickedFile != null ? pickedFile.fileUri : pickedUri;
        if (uri != null) outState.putParcelable("pickedUri", uri);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Layout, view ids, fonts and animations are looked up by name through AppUtils instead of
        // R constants.
        View v = inflater.inflate(AppUtils.getIDLayout("fragment_start_merchant_2", getActivity()), container, false);
        coverImage = (ImageView)v.findViewById(AppUtils.getID("cover", getActivity()));
        picImage = (PorterShapeImageView)v.findViewById(AppUtils.getID("pic", getActivity()));
        contentFrame = (FrameLayout)v.findViewById(AppUtils.getID("content", getActivity()));
        // The content area is sized to the screen minus the navigation bar height.
        AppUtils.setLayoutParams(contentFrame.getLayoutParams(), ViewGroup.LayoutParams.MATCH_PARENT,
                AppSettings.screenHeight - AppSettings.navigationHeight, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.setTextProperties((TextView)v.findViewById(AppUtils.getID("labelTopStep1", getActivity())),
                AppSettings.fontRegular, 45f*AppSettings.appScale);
        ImageView btBack = (ImageView)v.findViewById(AppUtils.getID("btBack",getActivity()));
        btBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mainInterface != null) mainInterface.onFragmentBack();
            }
        });
        // Sizes below are multiplied by appScale so they scale with the screen.
        AppUtils.setLayoutParams(btBack.getLayoutParams(), 60f*AppSettings.appScale, 60f*AppSettings.appScale,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 60f*AppSettings.appScale);
        AppUtils.setLayoutParams(v.findViewById(AppUtils.getID("boxTitle", getActivity())).getLayoutParams(), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 60f*AppSettings.appScale + AppSettings.statusBarHeight,
                ViewGroup.LayoutParams.MATCH_PARENT, 60f*AppSettings.appScale, 60f*AppSettings.appScale);
        AppUtils.setLayoutParams(v.findViewById(AppUtils.getID("containerPatternStep1", getActivity())).getLayoutParams(), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 550*AppSettings.appScale, ViewGroup.LayoutParams.MATCH_PARENT,
                -11, ViewGroup.LayoutParams.MATCH_PARENT);
        View patternStep1 = v.findViewById(AppUtils.getID("patternStep1",getActivity()));
        // Keeps the pattern at a 1245:526 aspect ratio; for a 1080 px wide screen, 1080*526/1245
        // gives 456 after integer division.
        int scaled_height = AppSettings.screenWidth*526/1245;
        AppUtils.setLayoutParams(patternStep1.getLayoutParams(), AppSettings.screenWidth, scaled_height, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        AppUtils.setTextProperties((TextView)v.findViewById(AppUtils.getID("labelAddPhoto", getActivity())),
                AppSettings.fontRegular, 54f*AppSettings.appScale);
        AppUtils.setLayoutParams(v.findViewById(AppUtils.getID("iconPlus", getActivity())).getLayoutParams(), 120f*AppSettings.appScale, 120f*AppSettings.appScale,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.setLayoutParams(v.findViewById(AppUtils.getID("boxPlus", getActivity())).getLayoutParams(), ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, AppSettings.statusBarHeight + 60f*AppSettings.appScale + 50f*AppSettings.appScale + 80f*AppSettings.appScale,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The profile picture takes 455/1245 of the width and 395/526 of the pattern height: with
        // width 1080 and height 456 that is about 395 by 342.
        AppUtils.setLayoutParams(picImage.getLayoutParams(), 455f*AppSettings.screenWidth/1245f, 395f*scaled_height/526f,
                4f*AppSettings.appScale, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The cover spans a third of the pattern height plus 550 scaled units, for example 152 +
        // 550*appScale with a pattern height of 456.
        AppUtils.setLayoutParams(coverImage.getLayoutParams(), AppSettings.screenWidth, scaled_height/3f + 550*AppSettings.appScale,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Existing images are loaded only when the stored URL is non-null and non-empty; otherwise
        // the layout's default image stays.
        if(AppSettings.currentMerchant.pic != null && !AppSettings.currentMerchant.pic.equals(""))
            Glide.with(getActivity()).load(AppSettings.currentMerchant.pic).into(picImage);

        if(AppSettings.currentMerchant.cover != null && !AppSettings.currentMerchant.cover.equals(""))
            Glide.with(getActivity()).load(AppSettings.currentMerchant.cover).into(coverImage);

        Button bNext = (Button) v.findViewById(AppUtils.getID("bt", getActivity()));
        // Next is 80% of the screen width and is placed below the pattern and cover area.
        AppUtils.setLayoutParams(bNext.getLayoutParams(), AppSettings.screenWidth * 0.8f,
                136f * AppSettings.appScale, scaled_height + 600*AppSettings.appScale + 100f*AppSettings.appScale, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AppUtils.setTextProperties(bNext, AppSettings.fontRegular, 45f*AppSettings.appScale);
        bNext.setOnClickListener(nextClickListener);

        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates the file the crop writes into; if it cannot be made, the tap does
                // nothing.
                pickedFile = AppUtils.getMyFileImage(getActivity(), false, null, null);
                if (pickedFile == null) {
                    return;
                }
                // CropActivity is asked to show the picker and then crop to a rectangle; its
                // result returns as request code 3.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, getActivity(), CropActivity.class);
                i.putExtra(MediaStore.EXTRA_OUTPUT, pickedFile);
                i.putExtra("usePicker", true);
                i.putExtra("useCrop", true);
                i.putExtra("shape", "rectangle");
                startActivityForResult(i, 3);
                getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in",getActivity()),
                        AppUtils.getIDAnim("fade_out",getActivity()));
            }
        });


        // A click listener makes the root clickable, so taps on empty areas stop at this view
        // instead of reaching views beneath it.
        v.setOnClickListener(AppSettings.emptyClick);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Restores the listener when the fragment is recreated by the system without newInstance.
        if (mainInterface == null && context instanceof MainInterface)
            mainInterface = (MainInterface) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so server replies or clicks that arrive later cannot reach the host that was
        // attached before.
        mainInterface = null;
    }
}
