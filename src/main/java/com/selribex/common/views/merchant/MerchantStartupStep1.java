/*
 * Runs the first step of a merchant setup flow: the user picks a picture, crops and edits it,
 * uploads it, then moves on. Tapping the picture starts CropActivity with request 3. That result
 * opens ImageEditorActivity, whose result is shown in picImage and kept in selectedBitmap. The
 * next button uploads that bitmap through WSManager, and ServerEvent handles the reply by saving
 * the returned image name on AppSettings.currentMerchant and telling mainInterface to advance. The
 * crop target's uri is kept in the saved instance state so the editor step can still find the file
 * after the fragment is recreated.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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

public class MerchantStartupStep1 extends Fragment implements WSManager.WSServerListener, FragmentInterface, MyAlert.MyAlertListener {
    /**
     * Set by newInstance or onAttach and cleared in onDetach, so every use is null-checked.
     */
    private MainInterface mainInterface;
    private FrameLayout contentLayout;
    private PorterShapeImageView picImage;
    /**
     * Created fresh on each tap of the picture, and lost when the fragment is recreated, which is
     * why imageFileUri exists.
     */
    private MyFile imageFile;
    /**
     * Restored from the saved state and read only when imageFile is null.
     */
    private Uri imageFileUri;
    /**
     * Non-null means a newly edited picture is waiting to be uploaded; it is cleared after a
     * successful update.
     */
    private Bitmap selectedBitmap;

    /**
     * The next button has three outcomes: upload a pending picture, warn when there is neither a
     * pending nor a stored picture, or advance straight away.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (selectedBitmap != null) {
                if (mainInterface!=null) { mainInterface.showLoading();}
                // The request carries a Merchant with no fields set together with the bitmap; the
                // reply comes back to this fragment's ServerEvent.
                Merchant updateMerchant = new Merchant();
                WSManager.doUpdateMerchant(MerchantStartupStep1.this,
                        updateMerchant,
                        selectedBitmap,
                        null);
            } else {
                // Only null counts as missing here, while onCreateView also skips an empty string.
                if (AppSettings.currentMerchant.pic == null) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // The fragment is the alert listener and 1000 is the id that
                    // MyAlertOnButtonClick checks, so OK on this alert still advances.
                    MyAlertsService.showAlertOkBack(fragmentManager, MerchantStartupStep1.this, 1000, getResources().getString(AppUtils.getIDString("STR_SIGNUP_MISSING", getActivity())), AppUtils.getIDColor("RED", getActivity()));
                } else {
                    if (mainInterface != null) {
                        mainInterface.onGoNextFirstTime();
                    }
                }
            }
        }
    };

    /**
     * The listener is stored in a field rather than in the arguments, so it does not survive
     * recreation by the system; onAttach covers that case.
     */
    public static MerchantStartupStep1 newInstance(MainInterface mainInterface) {
        MerchantStartupStep1 newFragment = new MerchantStartupStep1();
        newFragment.mainInterface = mainInterface;
        return newFragment;
    }

    /**
     * SERVER LOADING EVENT
     * WHEN TASK COMES BACK FROM SERVER THREAD
     */
    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {
        // A reply can arrive after the fragment is detached or while the activity finishes;
        // getResources would then throw, so such replies are dropped.
        if (getActivity() == null){ return; }
        if (getActivity().isFinishing() || !isAdded()){ return; }
        if(entry.getResponseCode() == 200){
            if (entry.getMethod() == WSManager.WS_UPDATE_MERCHANT) {
                JsonParser parser = new JsonParser();
                // The reply is expected to look like
                // {"err":{"code":0},"data":{"image_name":"..."}}; any code other than 0 shows the
                // failure alert and stays on this step.
                JsonObject responseObject = parser.parse(entry.getResponse()).getAsJsonObject();
                if (responseObject.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt() == 0) {
                    JsonObject data = responseObject.get("data").getAsJsonObject();
                    // An empty image_name keeps the old stored picture, but the flow still
                    // advances below.
                    if (!data.get("image_name").getAsString().equals("")) {
                        AppSettings.currentMerchant.pic = data.get("image_name").getAsString();
                        if (mainInterface != null) {
                            mainInterface.onUpdateUserImage(AppSettings.currentMerchant.id, true, true, AppSettings.currentMerchant.pic);
                        }
                    }
                    if (mainInterface != null) {
                        mainInterface.hideLoading();
                        mainInterface.onGoNextFirstTime();
                    }
                    // With the bitmap cleared and pic now set, pressing next again just advances
                    // instead of uploading a second time.
                    selectedBitmap = null;
                } else {
                    MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_FAIL_UPDATE", getActivity())), AppUtils.getIDColor("RED", getActivity()));
                }
            }
            // Runs for every 200 reply, including error codes and other methods, so the loading
            // state never stays on.
            if (mainInterface != null) {
                mainInterface.hideLoading();
            }
        } else {
            // 408 is reported as a missing connection, and every other non-200 code as a general
            // network error.
            if (entry.getResponseCode() == 408) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            } else {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
            if (mainInterface != null) {
                mainInterface.hideLoading();
            }
        }
    }

    @Override
    public void MyAlertOnButtonClick(int id, int button){
        // Only the OK button of alert 1000 advances; any other button leaves the user on this
        // step.
        if (id == 1000 && button == MyAlert.BUTTON_OK) {
            if (mainInterface != null) {
                mainInterface.onGoNextFirstTime();
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored, so imageFile and the current picture stay as they were.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                // Request 3 returns from CropActivity with the picked photo in imageFile, which
                // the click handler created, or in its saved uri after recreation; that photo is
                // then sent to the editor, whose result comes back as 13107.
                case 3:
                    Intent intent = new Intent(getActivity(), ImageEditorActivity.class);
                    intent.setData(imageFile != null ? imageFile.fileUri : imageFileUri);
                    intent.putExtra("max_width", 500);
                    intent.putExtra("rotationAngle", 90);
                    startActivityForResult(intent, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
                    getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
                    break;
                // setImageURI runs first so the drawable can be read as a bitmap straight away;
                // Glide then loads the same uri into the view afterwards.
                case ImageEditorActivity.REQUEST_IMAGE_STUDIO:
                    picImage.setImageURI(data.getData());
                    selectedBitmap = ((BitmapDrawable)(picImage.getDrawable())).getBitmap();
                    Glide
                        .with(getActivity())
                        .load(data.getData())
                        .into(picImage);

                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Brings back the crop target so case 3 can still pass it to the editor after recreation.
        if (savedInstanceState != null) {
            imageFileUri = savedInstanceState.getParcelable("imageFileUri");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Prefers the live file's uri and otherwise carries forward the restored one, so the uri
        // also survives a second recreation.
        if (imageFile != null) {
            outState.putParcelable("imageFileUri", imageFile.fileUri);
        } else if (imageFileUri != null) {
            outState.putParcelable("imageFileUri", imageFileUri);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(AppUtils.getIDLayout("fragment_start_merchant_1", getActivity()), container, false);

        picImage = (PorterShapeImageView) fragmentView.findViewById(AppUtils.getID("pic", getActivity()));

        contentLayout = (FrameLayout) fragmentView.findViewById(AppUtils.getID("content", getActivity()));
        // The content area is as tall as the screen minus the navigation height.
        AppUtils.setLayoutParams(contentLayout.getLayoutParams(), -1, AppSettings.screenHeight - AppSettings.navigationHeight, -1, -1, -1, -1);

        TextView labelTop = (TextView)fragmentView.findViewById(AppUtils.getID("labelTopStep1", getActivity()));
        AppUtils.setTextProperties(labelTop, AppSettings.fontRegular, 45.0f * AppSettings.appScale);
        AppUtils.setLayoutParams(labelTop.getLayoutParams(), -1, -1, AppSettings.statusBarHeight + 60.0f * AppSettings.appScale, -1, 60.0f * AppSettings.appScale, -1);

        View patternContainer = fragmentView.findViewById(AppUtils.getID("containerPatternStep1", getActivity()));
        AppUtils.setLayoutParams(patternContainer.getLayoutParams(), -1, -1, 550.0f * AppSettings.appScale, -1, -11, -1);

        View pattern = fragmentView.findViewById(AppUtils.getID("patternStep1", getActivity()));
        // Keeps the pattern at a 1245:526 ratio of the screen width; a width of 1080 gives about
        // 456.
        int actualHeight = (int)(AppSettings.screenWidth * 526 / 1245);
        AppUtils.setLayoutParams(pattern.getLayoutParams(), AppSettings.screenWidth, actualHeight, -1, -1, -1, -1);

        TextView addPhotoText = (TextView)fragmentView.findViewById(AppUtils.getID("labelAddPhoto", getActivity()));
        AppUtils.setTextProperties(addPhotoText, AppSettings.fontRegular, 54.0f * AppSettings.appScale);

        View plusIcon = fragmentView.findViewById(AppUtils.getID("iconPlus", getActivity()));
        AppUtils.setLayoutParams(plusIcon.getLayoutParams(), AppSettings.appScale * 120.0f, AppSettings.appScale * 120.0f, -1, -1, -1, -1);

        View boxPlus = fragmentView.findViewById(AppUtils.getID("boxPlus", getActivity()));
        // Places the plus box 170/526 of the way down the pattern, about 147 for a height of 456.
        AppUtils.setLayoutParams(boxPlus.getLayoutParams(), -1, -1, actualHeight * 170 / 526.0f, -1, -1, -1);

        // The picture spans 455/1245 of the screen width and 395/526 of the pattern height; with
        // 1080 and 456 that is about 395 by 342.
        AppUtils.setLayoutParams(picImage.getLayoutParams(), AppSettings.screenWidth * 455.0f / 1245.0f, 395.0f * actualHeight / 526.0f, AppSettings.appScale * 4.0f, -1, -1, -1);

        picImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null file aborts the tap before CropActivity is started.
                imageFile = AppUtils.getMyFileImage(getActivity(), false, null, null);

                if (imageFile == null) return;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, getActivity(), CropActivity.class);
                // Passing the MyFile object as an extra requires it to be Parcelable or
                // Serializable.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFile);
                intent.putExtra("shape", "square");
                intent.putExtra("usePicker", true);
                intent.putExtra("useCrop", true);
                // Request code 3 is matched by the first case in onActivityResult.
                startActivityForResult(intent, 3);
                getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
            }
        });

        // Shows the stored picture only when the name is neither null nor empty.
        if (AppSettings.currentMerchant.pic != null && !AppSettings.currentMerchant.pic.equals("")) {
            Glide
                .with(getActivity())
                .load(AppSettings.currentMerchant.pic)
                .into(picImage);
        }

        Button nextButton = (Button)fragmentView.findViewById(AppUtils.getID("bt", getActivity()));
        // The button sits below the pattern: a scaled 600 plus the pattern height plus a scaled
        // 100, which is 1156 for scale 1 and height 456.
        AppUtils.setLayoutParams(nextButton.getLayoutParams(), AppSettings.screenWidth * 0.8f, AppSettings.appScale * 136, AppSettings.appScale * 600 + actualHeight + AppSettings.appScale * 100, -1, -1, -1);
        AppUtils.setTextProperties(nextButton, AppSettings.fontRegular, 45.0f * AppSettings.appScale);
        nextButton.setOnClickListener(nextClickListener);

        fragmentView.setOnClickListener(AppSettings.emptyClick);
        return fragmentView;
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
        // Dropping the listener keeps late server replies or clicks from calling into an activity
        // that is no longer attached.
        mainInterface = null;
    }


    /**
     * FRAGMENT INTERFACE
     */
    @Override
    public void onKeyboardShow(int keyboardHeight) {

    }

    @Override
    public void onKeyboardHide() {

    }

    @Override
    public boolean doScrollTop() {
        return false;
    }

    @Override
    public void onRequestRefresh() {

    }

    @Override
    public void onRequestReload() {

    }

    @Override
    public void onFollowUpdate(String merchantId, int status, int followersCount) {

    }

    @Override
    public void onSmileUpdate(String merchantId, int status, int totalSmileCount) {

    }

    /**
     * Left empty because this fragment only sends picture updates to mainInterface and does not
     * react to them.
     */
    @Override
    public void onUpdateUserImage(String merchantId, boolean updateLayouts, boolean isProgress, String image) {

    }
}
