/*
 * Second startup screen for a consumer account, where the user can pick a cover image and upload
 * it before moving on. Tapping the cover opens CropActivity with request 3, and its result is
 * passed to ImageEditorActivity. The edited image is then shown and kept as selectedBitmap. The
 * continue button either sends that bitmap through WSManager.doUpdateConsumer, whose reply is
 * handled in ServerEvent, or advances without an upload, first asking through alert 1000 when the
 * consumer has no cover. Host callbacks go through mainInterface, which is null once the fragment
 * is detached, so every use is guarded.
 */
package com.selribex.common.views.consumer;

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
import com.selribex.common.model.Consumer;
import com.selribex.common.model.MyFile;
import com.selribex.common.services.MyAlertsService;

import java.net.HttpURLConnection;

public class ConsumerStartupStep2 extends Fragment implements WSManager.WSServerListener, FragmentInterface, MyAlert.MyAlertListener {

    /**
     * Host callbacks, set by newInstance or onAttach and cleared in onDetach, which is why every
     * call site checks for null.
     */
    private MainInterface mainInterface;
    /**
     * Destination file handed to CropActivity. It is saved to and restored from the instance state
     * because the fragment can be recreated while the external activities run, and case 3 of
     * onActivityResult reads its fileUri.
     */
    private MyFile imageFile;

    private FrameLayout contentLayout;
    private ImageView coverImage;
    private PorterShapeImageView profilePic;
    /**
     * Non-null only when a new cover has been picked but not yet uploaded. The continue button
     * uploads only in that case, and a successful update clears it.
     */
    private Bitmap selectedBitmap;

    /**
     * The listener is stored in a field rather than in the arguments, so it is lost if the system
     * recreates the fragment; onAttach then takes it from the context.
     */
    public static ConsumerStartupStep2 newInstance(MainInterface mainInterface) {
        ConsumerStartupStep2 fragment = new ConsumerStartupStep2();
        fragment.mainInterface = mainInterface;
        return fragment;
    }

    @Override
    public void onUpdateUserImage(String user_id, final boolean isCurrent, final boolean success, final String newPath) {

    }

    @Override
    public void MyAlertOnButtonClick(int alertId, int button) {
        // 1000 is the id given to the missing-cover alert in continueClickListener. Only OK moves
        // on; any other button leaves the user on this step.
        if(alertId == 1000) {
            if(button == MyAlert.BUTTON_OK){
                if(mainInterface != null) {
                    mainInterface.onGoNextFirstTime();
                }
            }
        }
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry result) {
        // Responses can arrive after the fragment is gone, when resources and the fragment manager
        // are no longer usable, so they are dropped.
        if(getActivity() == null || getActivity().isFinishing() || !isAdded()) return;

        // Any non-200 code ends here with an alert: 408 (client timeout) is shown as missing
        // internet, and every other code as a generic network error.
        if (result.getResponseCode() != 200) {
            if (result.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
            else {
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
            if(mainInterface != null) mainInterface.hideLoading();
            return;
        }

        if(result.getMethod() == WSManager.WS_UPDATE_CONSUMER) {

            // The body must be a JSON object holding err.code and, when that code is 0, data.cover
            // as a string.
            JsonObject json = new JsonParser().parse(result.getResponse()).getAsJsonObject();
            JsonObject err = json.getAsJsonObject("err");
            if(err.getAsJsonPrimitive("code").getAsInt() == 0){
                JsonObject data = json.get("data").getAsJsonObject();
                // An empty cover in the reply leaves the cached consumer unchanged. Otherwise the
                // new cover path is stored and the host is told, with isCurrent true.
                if(!data.get("cover").getAsString().equals("")) {
                    AppSettings.currentConsumer.cover = data.get("cover").getAsString();
                    if(mainInterface != null) mainInterface.onUpdateUserImage(AppSettings.currentConsumer.id, true, false, AppSettings.currentConsumer.cover);
                }
                if(mainInterface != null) {
                    mainInterface.hideLoading();
                    mainInterface.onGoNextFirstTime();
                }
                // Clearing the bitmap means a later tap on continue does not upload the same cover
                // again.
                selectedBitmap = null;
            }
            else{
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_FAIL_UPDATE", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            }
        }

        // Reached after a handled update and for any method other than the consumer update, so
        // loading is hidden in both cases.
        if(mainInterface != null) mainInterface.hideLoading();
    }

    @Override
    public void onRequestReload() {

    }

    @Override
    public void onRequestRefresh() {

    }

    @Override
    public boolean doScrollTop() {
        return false;
    }

    @Override
    public void onKeyboardShow(int height) {

    }

    @Override
    public void onKeyboardHide() {

    }

    @Override
    public void onFollowUpdate(String user_id, int state, int followingCount) {

    }

    @Override
    public void onSmileUpdate(String user_id, int state, int smileCount) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks leave the current cover and selectedBitmap untouched.
        if (resultCode != Activity.RESULT_OK) return;

        switch(requestCode) {
            // 3 is the request code used when the cover is tapped. The cropped file is then opened
            // in the editor with a width limit of 1200 and a rotationAngle of 180.
            case 3:
                Intent intent = new Intent(getActivity(), ImageEditorActivity.class);
                intent.setData(imageFile.fileUri);
                intent.putExtra("max_width", 1200);
                intent.putExtra("rotationAngle", 180);
                startActivityForResult(intent, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
                getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
                break;
            case ImageEditorActivity.REQUEST_IMAGE_STUDIO:
                // The bitmap is taken from the drawable set by setImageURI before Glide replaces
                // that drawable. The cast assumes setImageURI produced a BitmapDrawable.
                coverImage.setImageURI(data.getData());
                selectedBitmap = ((BitmapDrawable)coverImage.getDrawable()).getBitmap();
                Glide.with(getActivity())
                        .load(data.getData())
                        .into(coverImage);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the crop target only when the field is still empty, which is the case after the
        // system has recreated the fragment.
        if(savedInstanceState != null && imageFile == null) {
            imageFile = savedInstanceState.getParcelable("imageFile");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(imageFile != null) {
            outState.putParcelable("imageFile", imageFile);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(AppUtils.getIDLayout("fragment_start_consumer_2", getActivity()), container, false);

        coverImage = (ImageView) view.findViewById(AppUtils.getID("cover", getActivity()));
        profilePic = (PorterShapeImageView) view.findViewById(AppUtils.getID("pic", getActivity()));
        contentLayout = (FrameLayout) view.findViewById(AppUtils.getID("content", getActivity()));

        ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
        // The content area fills the screen height minus the navigation bar.
        AppUtils.setLayoutParams(lp, -1, AppSettings.screenHeight - AppSettings.navigationHeight, -1, -1, -1, -1);

        TextView txt = (TextView)view.findViewById(AppUtils.getID("labelTopStep1", getActivity()));
        AppUtils.setTextProperties(txt, AppSettings.fontRegular, 45.f * AppSettings.appScale);

        ImageView bt = (ImageView) view.findViewById(AppUtils.getID("btBack", getActivity()));
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mainInterface != null) mainInterface.onFragmentBack();
            }
        });
        ViewGroup.LayoutParams btlp = bt.getLayoutParams();
        AppUtils.setLayoutParams(btlp, 60.f * AppSettings.appScale, 60.f * AppSettings.appScale, -1, -1, -1, 60.f * AppSettings.appScale);

        View titleBox = (View) view.findViewById(AppUtils.getID("boxTitle", getActivity()));
        ViewGroup.LayoutParams titleBoxLp = titleBox.getLayoutParams();
        AppUtils.setLayoutParams(titleBoxLp, -1, -1, AppSettings.statusBarHeight + 60.f * AppSettings.appScale, -1, 60.f * AppSettings.appScale, 60.f * AppSettings.appScale);

        View patternContainer = view.findViewById(AppUtils.getID("containerPatternStep1", getActivity()));
        ViewGroup.LayoutParams topContainerlp = patternContainer.getLayoutParams();
        AppUtils.setLayoutParams(topContainerlp, -1, -1, 550.f * AppSettings.appScale, -1, -11, -1);

        // Keeps the pattern at a 1245:526 width-to-height ratio using integer math. For example, a
        // 1080-pixel-wide screen gives 1080 * 526 / 1245 = 456, truncated from 456.2.
        int pH = AppSettings.screenWidth * 526 / 1245; //image size
        View pattern = (View) view.findViewById(AppUtils.getID("patternStep1", getActivity()));
        ViewGroup.LayoutParams patternlp = pattern.getLayoutParams();
        AppUtils.setLayoutParams(patternlp, AppSettings.screenWidth, pH, -1, -1, -1, -1);

        TextView label = (TextView)view.findViewById(AppUtils.getID("labelAddPhoto", getActivity()));
        AppUtils.setTextProperties(label, AppSettings.fontRegular, 54.f * AppSettings.appScale);

        View plus = (View) view.findViewById(AppUtils.getID("iconPlus", getActivity()));
        ViewGroup.LayoutParams plusLp = plus.getLayoutParams();
        AppUtils.setLayoutParams(plusLp, 60.f * 2.f * AppSettings.appScale, 60.f * 2.f * AppSettings.appScale, -1, -1, -1, -1);

        View plusBox = (View) view.findViewById(AppUtils.getID("boxPlus", getActivity()));
        ViewGroup.LayoutParams plusBoxLp = plusBox.getLayoutParams();
        AppUtils.setLayoutParams(plusBoxLp, -1, -1, AppSettings.statusBarHeight + 60.f * AppSettings.appScale + 50.f * AppSettings.appScale + 80.f * AppSettings.appScale, -1, -1, -1);

        // The profile picture is scaled from the same 1245 by 526 image. With pH 456 the height is
        // 395 * 456 / 526 ≈ 342.4, and on a 1080-pixel screen the width is 1080 * 455 / 1245 ≈
        // 394.7.
        float pfH = 395.f * pH / 526.f;
        ViewGroup.LayoutParams profilePicLp = profilePic.getLayoutParams();
        AppUtils.setLayoutParams(profilePicLp, AppSettings.screenWidth * 455.f / 1245.f, pfH, 4.f * AppSettings.appScale, -1, -1, -1);

        ViewGroup.LayoutParams coverLp = coverImage.getLayoutParams();
        // The cover extends a third of the pattern height below the 550-unit top area, for example
        // 550 + 152 = 702 when appScale is 1 and pH is 456.
        AppUtils.setLayoutParams(coverLp, AppSettings.screenWidth, 550.f * AppSettings.appScale + pH / 3.f, -1, -1, -1, -1);

        // An existing pic or cover is loaded only when it is non-empty. Loading a cover here does
        // not set selectedBitmap, so that cover is not uploaded again.
        if(AppSettings.currentConsumer.pic != null && !AppSettings.currentConsumer.pic.equals("")) {
            Glide.with(getActivity())
                .load(AppSettings.currentConsumer.pic)
                .into(profilePic);
        }
        if(AppSettings.currentConsumer.cover != null && !AppSettings.currentConsumer.cover.equals("")) {
            Glide.with(getActivity())
                    .load(AppSettings.currentConsumer.cover)
                    .into(coverImage);
        }

        Button button = (Button) view.findViewById(AppUtils.getID("bt", getActivity()));
        lp = button.getLayoutParams();
        // The button sits below the pattern at pH plus 700 scaled units, so 456 + 700 = 1156 with
        // appScale 1.
        AppUtils.setLayoutParams(lp, AppSettings.screenWidth * 0.8f, AppSettings.appScale * 136.f, pH + 300 * 2.f * AppSettings.appScale + (50 * 2) * AppSettings.appScale, -1, -1, -1);
        AppUtils.setTextProperties(button, AppSettings.fontRegular, 45.f * AppSettings.appScale);
        button.setOnClickListener(continueClickListener);

        coverImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A null file means no target could be prepared, and the picker is not opened.
                imageFile = AppUtils.getMyFileImage(getActivity(), false, null, null);

                if(imageFile == null) return;

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, getActivity(), CropActivity.class);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFile);
                intent.putExtra("usePicker", true);
                intent.putExtra("useCrop", true);
                intent.putExtra("shape", "rectangle");
                // Request code 3 routes the result to the first case of onActivityResult.
                startActivityForResult(intent, 3);
                getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
            }
        });

        // Giving the root a click listener makes it clickable, so touches on empty areas are
        // handled here rather than passing through.
        view.setOnClickListener(AppSettings.emptyClick);

        return view;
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
        // Drops the host reference so that server callbacks and clicks arriving after detach
        // cannot reach the old host.
        mainInterface = null;
    }

    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(selectedBitmap != null){
                if(mainInterface != null) mainInterface.showLoading();
                // The Consumer is sent with no fields set and pic stays null, so only the cover
                // bitmap is part of the update. The reply arrives in ServerEvent as
                // WS_UPDATE_CONSUMER.
                Consumer consumer = new Consumer();
                Bitmap cover = null;
                Bitmap pic = null;
                if(selectedBitmap != null) {
                    cover = selectedBitmap;
                }
                WSManager.doUpdateConsumer(ConsumerStartupStep2.this, consumer, pic, cover);
            }
            else {
                // Without a new cover, a null cover triggers the missing-photo alert,
                // whose answer is handled in MyAlertOnButtonClick; otherwise the step is skipped
                // directly.
                if(AppSettings.currentConsumer.cover == null){
                    MyAlertsService.showAlertOkBack(getActivity().getSupportFragmentManager(), ConsumerStartupStep2.this, 1000, getResources().getString(AppUtils.getIDString("STR_SIGNUP_MISSING", getActivity())), AppUtils.getIDColor("RED", getActivity()));
                }
                else {
                    if (mainInterface != null) mainInterface.onGoNextFirstTime();
                }
            }
        }
    };
}
