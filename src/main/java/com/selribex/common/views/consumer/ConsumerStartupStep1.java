/*
 * Runs the first step of a consumer's first-time setup, where the user picks a profile photo and
 * uploads it. Tapping the picture opens CropActivity with request 3, and its result is passed on
 * to ImageEditorActivity, whose returned URI is shown and kept as pickedBitmap. The Next button
 * uploads that bitmap through WSManager.doUpdateConsumer. ServerEvent handles the reply: it stores
 * the returned image name on AppSettings.currentConsumer and tells the MainInterface to advance.
 * mainInterface is set by newInstance or onAttach and cleared in onDetach, so every use checks it
 * for null.
 */
package com.selribex.common.views.consumer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.selribex.common.model.Consumer;
import com.selribex.common.model.MyFile;
import com.selribex.common.services.MyAlertsService;

import java.net.HttpURLConnection;

/**
 * Besides being the screen, the fragment is the web-service listener for its own upload, the
 * FragmentInterface target and the listener for its own alerts.
 */
public class ConsumerStartupStep1 extends Fragment implements WSManager.WSServerListener, FragmentInterface, MyAlert.MyAlertListener {

    //cont
    private FrameLayout contentFrame;

    //vars
    private PorterShapeImageView picImage;
    /**
     * File handed to the crop screen as its output target and read again when that screen returns;
     * it survives recreation through the saved instance state.
     */
    private MyFile pickedFile;
    /**
     * A non-null value means an edited photo is waiting to be uploaded; it is cleared only after
     * the server reports success.
     */
    private Bitmap pickedBitmap;

    //listeners
    private MainInterface mainInterface;
    /**
     * The Next button branches on whether a new photo is waiting, not on whether the consumer
     * already has one.
     */
    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (pickedBitmap != null) {

                if (mainInterface != null) {
                    mainInterface.showLoading();
                }

                // A fresh Consumer, with no fields set here, is sent along with the bitmap; the
                // reply comes back asynchronously in ServerEvent.
                Consumer newConsumer = new Consumer();

                //photo
                Bitmap bm = null;
                if (pickedBitmap != null) {
                    bm = pickedBitmap;
                } else {
                    bm = null;
                }

                //do ws call
                WSManager.doUpdateConsumer(ConsumerStartupStep1.this, newConsumer, bm, null);

            } else {

                // With no new photo, the step moves on directly only if the consumer already has a
                // picture reference. Otherwise alert tag 1000 is shown, and its OK button still
                // moves on in MyAlertOnButtonClick.
                if (AppSettings.currentConsumer.pic == null) {
                    MyAlertsService.showAlertOkBack(getActivity().getSupportFragmentManager(), ConsumerStartupStep1.this, 1000, getResources().getString(AppUtils.getIDString("STR_SIGNUP_MISSING", getActivity())), AppUtils.getIDColor("RED", getActivity()));
                } else {
                    if (mainInterface != null) {
                        mainInterface.onGoNextFirstTime();
                    }
                }
            }
        }
    };

    //initializers
    public ConsumerStartupStep1() {
        // handler is created but not kept
        new Handler();
    }

    /**
     * The listener is assigned directly rather than through arguments, so it is lost when the
     * system recreates the fragment; onAttach covers that case.
     */
    public static ConsumerStartupStep1 newInstance(MainInterface listener) {
        ConsumerStartupStep1 fragment = new ConsumerStartupStep1();
        fragment.mainInterface = listener;

        return fragment;
    }

    //interfaces
    @Override
    public void MyAlertOnButtonClick(int tag, int buttonId) {

        // Only the OK button of the missing-photo alert (tag 1000) reacts; other tags and buttons
        // are ignored.
        if (tag == 1000 && buttonId == MyAlert.BUTTON_OK) {

            if (mainInterface != null) {
                mainInterface.onGoNextFirstTime();
            }
        }
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Restores the listener when the fragment is recreated by the system without newInstance.
        if (mainInterface == null && context instanceof MainInterface) {
            mainInterface = (MainInterface) context;
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Dropping the reference stops upload replies that arrive after detach from calling into a
        // departed activity.
        mainInterface = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // Request 3 is the crop/picker screen started from the picture's click listener. Its
            // output file then goes to the image editor with max_width 500 and rotationAngle 90,
            // and the editor answers under REQUEST_IMAGE_STUDIO.
            if (requestCode == 3) {

                Intent takePictureIntent = new Intent(ConsumerStartupStep1.this.getActivity(), ImageEditorActivity.class);
                takePictureIntent.setData(pickedFile.fileUri);
                takePictureIntent.putExtra("max_width", 500);
                takePictureIntent.putExtra("rotationAngle", 90);
                startActivityForResult(takePictureIntent, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
                getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));

            } else if (requestCode == ImageEditorActivity.REQUEST_IMAGE_STUDIO) {

                //update UI
                picImage.setImageURI(data.getData());
                // setImageURI decodes synchronously, so the drawable read here holds the edited
                // image as a BitmapDrawable. Glide then loads the same URI into the view.
                pickedBitmap = ((BitmapDrawable)picImage.getDrawable()).getBitmap();
                Glide.with(getActivity()).load(data.getData()).into(picImage);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Restores pickedFile so the request-3 branch still has its fileUri if the activity was
        // destroyed while the crop screen was open.
        if (savedInstanceState != null)
            pickedFile = savedInstanceState.getParcelable("pickedFile");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pickedFile", pickedFile);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        //init
        final View view = inflater.inflate(AppUtils.getIDLayout("fragment_start_consumer_1", getActivity()), container, false);

        contentFrame = (FrameLayout)view.findViewById(AppUtils.getID("content", getActivity()));
        // The content frame is sized to the screen height minus the navigation height.
        AppUtils.setLayoutParams(contentFrame.getLayoutParams(), -1, AppSettings.screenHeight - AppSettings.navigationHeight, -1, -1, -1, -1);

        TextView labelTop = (TextView)view.findViewById(AppUtils.getID("labelTopStep1", getActivity()));
        AppUtils.setTextProperties(labelTop, AppSettings.fontRegular, AppSettings.appScale * 45);
        AppUtils.setLayoutParams(labelTop.getLayoutParams(), -1, -1, AppSettings.statusBarHeight + AppSettings.appScale * 60, -1, AppSettings.appScale * 60, -1);

        View containerPattern = (View)view.findViewById(AppUtils.getID("containerPatternStep1", getActivity()));
        AppUtils.setLayoutParams(containerPattern.getLayoutParams(), -1, -1, AppSettings.appScale * 550, -1, -11, -1);

        View pattern = (View)view.findViewById(AppUtils.getID("patternStep1", getActivity()));
        // Integer arithmetic: a 1080-pixel-wide screen gives 1080*526/1245 = 568080/1245 = 456.
        // The following sizes are all derived from h.
        int h = AppSettings.screenWidth * 526 / 1245;
        AppUtils.setLayoutParams(pattern.getLayoutParams(), AppSettings.screenWidth, h, -1, -1, -1, -1);

        TextView labelAddPhoto = (TextView)view.findViewById(AppUtils.getID("labelAddPhoto", getActivity()));
        AppUtils.setTextProperties(labelAddPhoto, AppSettings.fontRegular, AppSettings.appScale * 54);

        View iconPlus = (View)view.findViewById(AppUtils.getID("iconPlus", getActivity()));
        AppUtils.setLayoutParams(iconPlus.getLayoutParams(), AppSettings.appScale * 120, AppSettings.appScale * 120, -1, -1, -1, -1);

        View boxPlus = (View)view.findViewById(AppUtils.getID("boxPlus", getActivity()));
        // With h = 456, the top offset is 456*170/526 ≈ 147.4.
        AppUtils.setLayoutParams(boxPlus.getLayoutParams(), -1, -1, h * 170 / 526.0f, -1, -1, -1);

        picImage = (PorterShapeImageView)view.findViewById(AppUtils.getID("pic", getActivity()));
        // On a 1080 screen with h = 456, the picture is about 1080*455/1245 ≈ 394.7 wide and
        // 395*456/526 ≈ 342.4 tall.
        AppUtils.setLayoutParams(picImage.getLayoutParams(), AppSettings.screenWidth * 455.0f / 1245.0f, 395.0f * h / 526.0f, AppSettings.appScale * 4, -1, -1, -1);
        picImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                //pick source
                pickedFile = AppUtils.getMyFileImage(getActivity(), false, null, null);

                //check
                if (pickedFile == null) {
                    return;
                }

                //start gallery
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, getActivity(), CropActivity.class);

                // The MyFile object itself is passed as the output extra, and the result is
                // handled in the requestCode 3 branch of onActivityResult.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, pickedFile);
                intent.putExtra("shape", "square");
                intent.putExtra("usePicker", true);
                intent.putExtra("useCrop", true);
                startActivityForResult(intent, 3);
                getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
            }
        });

        // An existing picture reference is shown on entry; unlike the check in the Next listener,
        // this one also skips an empty string.
        if (AppSettings.currentConsumer.pic != null && !AppSettings.currentConsumer.pic.equals("")) {
            Glide.with(getActivity()).load(AppSettings.currentConsumer.pic).into(picImage);
        }

        Button buttonNext = (Button)view.findViewById(AppUtils.getID("bt", getActivity()));
        // The button sits below the pattern: h plus appScale*700 (100 + 600) from the top, 80% of
        // the screen wide.
        AppUtils.setLayoutParams(buttonNext.getLayoutParams(), AppSettings.screenWidth * .8f, AppSettings.appScale * 136, h + AppSettings.appScale * 100 + AppSettings.appScale * 600, -1, -1, -1);
        AppUtils.setTextProperties(buttonNext, AppSettings.fontRegular, AppSettings.appScale * 45);
        buttonNext.setOnClickListener(nextClickListener);

        //cancel click
        view.setOnClickListener(AppSettings.emptyClick);

        //return
        return view;
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {

        //check for activity
        if (getActivity() == null || getActivity().isFinishing() || ! isAdded()) {
            return;
        }

        if (entry.getResponseCode() != HttpURLConnection.HTTP_OK) {

            // HTTP 408 is reported as no connection, and every other non-200 code as a generic
            // network error.
            if (entry.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            } else {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }

            //loading
            if (mainInterface != null) {
                mainInterface.hideLoading();
            }

        } else {

            // Only replies to the consumer-update call are parsed; any other successful method
            // just hides the loader below.
            if (entry.getMethod() == WSManager.WS_UPDATE_CONSUMER) {

                JsonParser parser = new JsonParser();
                JsonObject rootObj = parser.parse(entry.getResponse()).getAsJsonObject();
                // err.code of 0 means success; any other value shows the update-failure alert and
                // keeps pickedBitmap for a retry.
                int errCode = rootObj.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

                if (errCode == 0) {

                    JsonObject dataObj = rootObj.get("data").getAsJsonObject();

                    // An empty image_name leaves the stored picture unchanged, but the step still
                    // advances.
                    if (!dataObj.get("image_name").getAsString().equals("")) {

                        //Save in user
                        AppSettings.currentConsumer.pic = dataObj.get("image_name").getAsString();

                        //update main
                        if (mainInterface != null) {
                            // The first flag tells MainInterface the user is a consumer and the
                            // second that it is the profile picture, matching the parameter names
                            // of onUpdateUserImage.
                            mainInterface.onUpdateUserImage(AppSettings.currentConsumer.id, true, true,AppSettings.currentConsumer.pic);
                        }
                    }

                    //Go to next step
                    if (mainInterface != null) {
                        mainInterface.hideLoading();
                        mainInterface.onGoNextFirstTime();
                    }

                    // Clearing the bitmap means a later Next tap advances without uploading again,
                    // since currentConsumer.pic is now set.
                    pickedBitmap = null;

                } else {

                    //Show alert
                    MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_FAIL_UPDATE", getActivity())), AppUtils.getIDColor("RED", getActivity()));
                }
            }

            //loading
            if (mainInterface != null) {
                // Runs for every 200 reply, including the error-code and non-update cases, so the
                // loader shown by the Next button is always hidden.
                mainInterface.hideLoading();
            }
        }

    }

    /**
     * The keyboard, refresh and reload callbacks of FragmentInterface have no effect on this
     * screen.
     */
    @Override
    public void onKeyboardShow(int keyboardHeight) {
    }

    @Override
    public void onKeyboardHide() {
    }

    @Override
    public void onRequestRefresh() {
    }

    @Override
    public void onRequestReload() {
    }

    @Override
    public boolean doScrollTop() {
        // Always reports false; this fragment does not scroll.
        return false;
    }

    /**
     * Image updates broadcast from elsewhere are ignored here; this fragment only pushes its own
     * through mainInterface in ServerEvent.
     */
    @Override
    public void onUpdateUserImage(String userId, boolean isConsumer, boolean isProfilePic, String url) {

    }

    /**
     * The smile and follow updates are likewise not used by this setup step.
     */
    @Override
    public void onSmileUpdate(String itemId, int smile, int type) {

    }

    @Override
    public void onFollowUpdate(String userId, int follow, int type) {

    }

}
