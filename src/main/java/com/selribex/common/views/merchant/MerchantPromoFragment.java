/*
 * Runs the merchant screen that creates or edits a promotion: the user takes a photo or picks one,
 * fills in name, description, start and end dates and keywords, then confirms and posts. An image
 * comes from the camera view, the gallery or the crop picker, always passes through
 * ImageEditorActivity, and its result moves the screen from the source box to the edit box and
 * keeps the bitmap for upload. Start and end dates live as "yyyyMMdd" strings set by date dialogs
 * with ids 16 and 17. After a confirmation dialog with id 2, submitPromotion sends a create or
 * update call, ServerEvent reads the reply, and a success dialog with id 1 notifies the caller and
 * navigates back.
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
import android.text.Editable;
import android.text.TextUtils;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.FileCallback;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.CropActivity;
import com.selribex.common.ImageEditorActivity;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.MyAlertDate;
import com.selribex.common.core.MyAlertList;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.MyFile;
import com.selribex.common.model.Promotion;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.SupportHelpers;
import com.selribex.common.views.HashtagsFragment;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class MerchantPromoFragment extends Fragment implements HashtagsFragment.HashtagsInterface, WSManager.WSServerListener,
        MyAlert.MyAlertListener, MyAlertList.MyAlertListListener, MyAlertDate.MyAlertDateListener {

    /**
     * Callback to the screen that opened this fragment; needsRefresh is passed as true together
     * with the saved promotion once the server reports success.
     */
    public interface MerchantPromotionInterface {
        public void onMerchantPromotion(boolean needsRefresh, Promotion promo);
    }

    /**
     * Set only through newInstance and not through the arguments bundle, so a fragment rebuilt
     * through the empty constructor starts with both callbacks and the promotion null; that is why
     * every use of them is null-checked.
     */
    private MainInterface mainInterface;
    private MerchantPromotionInterface promotionInterface;
    private View contentView;
    private CameraView cameraView;
    /**
     * Target file for a camera shot or a crop-picker image; kept in the saved state because its
     * URI is read again after the external activity returns.
     */
    private MyFile imageFile;
    /**
     * Bitmap of the image returned by the editor, sent along with a create or update; it stays
     * null when an existing promotion is edited without choosing a new image.
     */
    private Bitmap bitmap;
    /**
     * Promotion being edited, or null for a new one; a non-empty id makes submitPromotion update
     * instead of create.
     */
    private Promotion promotion;

    private ImageView galleryButton;
    private ImageView takePictureButton;
    private ImageView switchCameraButton;
    private View boxSource;

    private View editBox;
    private ImageView picPreview;

    private EditText nameEdit;
    private View nameTool;
    private EditText descriptionEdit;
    private View descriptionTool;
    private View startTool;
    private TextView startDateText;
    private View endTool;
    private TextView endDateText;
    private View keywordsTool;
    private TextView keywordsText;
    private View postButton;
    private Button changeStartButton;
    private Button changeEndButton;
    private Button changeKeywordsButton;

    private ImageView notificationsButton;
    /**
     * Dates are "yyyyMMdd" strings, null until a dialog or loaded promotion sets them, so parsing
     * them as integers keeps chronological order: the value is year×10000 + month×100 + day, and a
     * later year always outweighs any month and day.
     */
    private String startDate;
    private String endDate;
    /**
     * Keyword list picked on the hashtags screen or copied from the loaded promotion; its display
     * names are joined into keywordsText.
     */
    private ArrayList<BasicData> keywords;


    private Handler mHandler = new Handler();

    /**
     * Builds the fragment with its callbacks and an optional promotion; passing a promotion with
     * an id opens the screen in edit mode in onActivityCreated.
     */
    public static MerchantPromoFragment newInstance(MainInterface mainInt, MerchantPromotionInterface promotionInt, Promotion promo) {
        MerchantPromoFragment frag = new MerchantPromoFragment();
        frag.mainInterface = mainInt;
        frag.promotionInterface = promotionInt;
        frag.promotion = promo;

        return frag;
    }


    public MerchantPromoFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending image file so that the crop result can still reach
        // imageFile.fileUri if the fragment was recreated while the external activity was open.
        if (savedInstanceState != null)
            imageFile = savedInstanceState.getParcelable("imageFile");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pending image file, the only state kept across recreation; form fields, dates
        // and keywords are not stored here.
        outState.putParcelable("imageFile", imageFile);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout by resource name, sizes each piece from the shared screen metrics
        // and wires every listener; sizes are pixel values multiplied by AppSettings.appScale, so
        // 45 becomes 90 px at a scale of 2.
        View view = inflater.inflate(AppUtils.getIDLayout("fragment_merchant_promotion", getActivity()), container, false);

        // Top bar
        FrameLayout lTopBar = (FrameLayout) view.findViewById(AppUtils.getID("topBar", getActivity()));
        // The top bar is pushed below the status bar by a top margin equal to its height and gets
        // the shared bar height.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lTopBar.getLayoutParams();
        params.height = AppSettings.topBarHeight;
        params.topMargin = AppSettings.statusBarHeight;

        TextView txtTitle = (TextView) view.findViewById(AppUtils.getID("txtTitle", getActivity()));
        txtTitle.setTypeface(AppSettings.fontLight);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

        // Controls
        galleryButton = (ImageView) view.findViewById(AppUtils.getID("btGallery", getActivity()));
        galleryButton.setOnClickListener(galleryListener);
        takePictureButton = (ImageView) view.findViewById(AppUtils.getID("btTakePic", getActivity()));
        takePictureButton.setOnClickListener(takePictureListener);
        switchCameraButton = (ImageView) view.findViewById(AppUtils.getID("btSwitchCam", getActivity()));
        switchCameraButton.setOnClickListener(switchCameraListener);
        AppUtils.setLayoutParams(galleryButton.getLayoutParams(), 150 * AppSettings.appScale, 150 * AppSettings.appScale, -1, 130 * AppSettings.appScale, 80 * AppSettings.appScale, -1);
        AppUtils.setLayoutParams(takePictureButton.getLayoutParams(), 300 * AppSettings.appScale, 300 * AppSettings.appScale, -1, 130 * AppSettings.appScale, -1, -1);
        AppUtils.setLayoutParams(switchCameraButton.getLayoutParams(), 150 * AppSettings.appScale, 150 * AppSettings.appScale, -1, 130 * AppSettings.appScale, -1, 80 * AppSettings.appScale);

        contentView = view.findViewById(AppUtils.getID("content", getActivity()));
        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
        // The content area fills what remains below the status bar and top bar, for example 1920 −
        // 60 − 150 = 1710 px; the preview, source box and camera view use the same height.
        lParams.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

        picPreview = (ImageView) view.findViewById(AppUtils.getID("picPreview", getActivity()));
        picPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the preview starts a fresh image pick into a new file; if no file can be
                // created the tap does nothing.
                imageFile = AppUtils.getMyFileImage(getActivity(), false, null, null);
                if (imageFile == null)
                    return;

                // CropActivity gets the target file as EXTRA_OUTPUT and is asked to show its
                // picker without cropping in square shape; its result comes back as request code
                // 3, which then opens the editor on that same file.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, getActivity(), CropActivity.class);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFile);
                intent.putExtra("usePicker", true);
                intent.putExtra("useCrop", false);
                intent.putExtra("shape", "square");
                startActivityForResult(intent, 3);

                getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
            }
        });
        FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams) picPreview.getLayoutParams();
        fParams.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;
        fParams.width = AppSettings.screenWidth;

        editBox = view.findViewById(AppUtils.getID("boxEdit", getActivity()));
        boxSource = view.findViewById(AppUtils.getID("boxSource", getActivity()));

        fParams = (FrameLayout.LayoutParams) boxSource.getLayoutParams();
        fParams.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;
        fParams.width = AppSettings.screenWidth;

        View iCamera = view.findViewById(AppUtils.getID("iconCamera", getActivity()));
        fParams = (FrameLayout.LayoutParams) iCamera.getLayoutParams();
        fParams.width = (int) (150 * AppSettings.appScale);
        fParams.height = (int) (127 * AppSettings.appScale);

        TextView txt = (TextView) view.findViewById(AppUtils.getID("labelPost", getActivity()));
        txt.setTypeface(AppSettings.fontSemiBold);
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);
        ImageView imgTriangle = view.findViewById(AppUtils.getID("imgTriangle", getActivity()));
        fParams = (FrameLayout.LayoutParams) imgTriangle.getLayoutParams();
        fParams.width = (int) (200 * AppSettings.appScale);
        fParams.height = (int) (174 * AppSettings.appScale);

        postButton = view.findViewById(AppUtils.getID("btPost", getActivity()));
        postButton.setOnClickListener(postClickListener);

        nameEdit = view.findViewById(AppUtils.getID("editName", getActivity()));
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Name and description tools are dimmed to 0.7 alpha while empty and shown fully
                // otherwise; each change also re-checks whether the post button may appear.
                if (editable.toString().equals(""))
                    nameTool.setAlpha(0.7f);
                else
                    nameTool.setAlpha(1f);

                updatePostButtonVisibility();
            }
        });
        descriptionEdit = view.findViewById(AppUtils.getID("editDesc", getActivity()));
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().equals(""))
                    descriptionTool.setAlpha(0.7f);
                else
                    descriptionTool.setAlpha(1f);

                updatePostButtonVisibility();
            }
        });
        startDateText = view.findViewById(AppUtils.getID("txtStart", getActivity()));
        endDateText = view.findViewById(AppUtils.getID("txtEnd", getActivity()));
        keywordsText = view.findViewById(AppUtils.getID("txtKeywords", getActivity()));
        changeStartButton = view.findViewById(AppUtils.getID("btChangeStart", getActivity()));
        changeEndButton = view.findViewById(AppUtils.getID("btChangeEnd", getActivity()));
        changeKeywordsButton = view.findViewById(AppUtils.getID("btChangeKeywords", getActivity()));
        changeStartButton.setTypeface(AppSettings.fontSemiBold);
        changeStartButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);
        changeEndButton.setTypeface(AppSettings.fontSemiBold);
        changeEndButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);
        changeKeywordsButton.setTypeface(AppSettings.fontSemiBold);
        changeKeywordsButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);

        startTool = view.findViewById(AppUtils.getID("toolStart", getActivity()));
        lParams = (LinearLayout.LayoutParams) startTool.getLayoutParams();
        lParams.height = (int) (170 * AppSettings.appScale);
        endTool = view.findViewById(AppUtils.getID("toolEnd", getActivity()));
        lParams = (LinearLayout.LayoutParams) endTool.getLayoutParams();
        lParams.height = (int) (170 * AppSettings.appScale);
        keywordsTool = view.findViewById(AppUtils.getID("toolKeywords", getActivity()));
        lParams = (LinearLayout.LayoutParams) keywordsTool.getLayoutParams();
        lParams.height = (int) (170 * AppSettings.appScale);
        nameTool = view.findViewById(AppUtils.getID("toolName", getActivity()));
        lParams = (LinearLayout.LayoutParams) nameTool.getLayoutParams();
        lParams.height = (int) (170 * AppSettings.appScale);
        descriptionTool = view.findViewById(AppUtils.getID("toolDesc", getActivity()));
        lParams = (LinearLayout.LayoutParams) descriptionTool.getLayoutParams();
        lParams.height = (int) (170 * AppSettings.appScale);

        keywordsTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null) {
                    mainInterface.goHashTags(keywords, MerchantPromoFragment.this);
                }
            }
        });

        startTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Today is built as "yyyyMMdd"; Calendar.MONTH counts from zero, so adding 1 turns
                // January's 0 into "01".
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int month = 1 + calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);

                String date = String.format("%04d%02d%02d", year, month, day);

                // A missing start date or one already in the past is replaced by today before the
                // dialog opens, so the dialog never starts on a past day.
                if (startDate == null || startDate.equals("") || Integer.parseInt(startDate) < Integer.parseInt(date)) {
                    startDate = date;
                }
                // The current end date is handed to the dialog only when it is today or later; an
                // end date in the past is passed as null instead.
                String endDateEnforced = null;
                if (endDate != null && Integer.parseInt(endDate) >= Integer.parseInt(date))
                    endDateEnforced = endDate;

                // Opens the start-date dialog with id 16, the current start date, the end date
                // from above and today; the chosen value returns in MyAlertDateOnDateSet.
                MyAlertsService.showAlertDate(getFragmentManager(), MerchantPromoFragment.this, 16, startDate, endDateEnforced, date);
            }
        });
        endTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no end date yet, today becomes the initial end date before the dialog
                // opens.
                if (endDate == null || endDate.equals("")) {
                    Calendar calendar = Calendar.getInstance();
                    int year = calendar.get(Calendar.YEAR);
                    int month = 1 + calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);

                    endDate = String.format("%04d%02d%02d", year, month, day);
                }

                // Opens the end-date dialog with id 17, passing the current end date, null and the
                // start date, which may still be null if no start was chosen.
                MyAlertsService.showAlertDate(getFragmentManager(), MerchantPromoFragment.this, 17, endDate, null, startDate);
            }
        });

        View iName = view.findViewById(AppUtils.getID("iconName", getActivity()));
        fParams = (FrameLayout.LayoutParams) iName.getLayoutParams();
        fParams.width = (int) (86 * AppSettings.appScale);
        fParams.height = (int) (86 * AppSettings.appScale);
        View iDesc = view.findViewById(AppUtils.getID("iconDesc", getActivity()));
        fParams = (FrameLayout.LayoutParams) iDesc.getLayoutParams();
        fParams.width = (int) (86 * AppSettings.appScale);
        fParams.height = (int) (86 * AppSettings.appScale);
        View iStart = view.findViewById(AppUtils.getID("iconStart", getActivity()));
        fParams = (FrameLayout.LayoutParams) iStart.getLayoutParams();
        fParams.width = (int) (86 * AppSettings.appScale);
        fParams.height = (int) (86 * AppSettings.appScale);
        View iEnd = view.findViewById(AppUtils.getID("iconEnd", getActivity()));
        fParams = (FrameLayout.LayoutParams) iEnd.getLayoutParams();
        fParams.width = (int) (86 * AppSettings.appScale);
        fParams.height = (int) (86 * AppSettings.appScale);
        View iKeywords = view.findViewById(AppUtils.getID("iconKeywords", getActivity()));
        fParams = (FrameLayout.LayoutParams) iKeywords.getLayoutParams();
        fParams.width = (int) (86 * AppSettings.appScale);
        fParams.height = (int) (86 * AppSettings.appScale);

        nameEdit.setTypeface(AppSettings.fontSemiBold);
        nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        descriptionEdit.setTypeface(AppSettings.fontSemiBold);
        descriptionEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        startDateText.setTypeface(AppSettings.fontSemiBold);
        startDateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        endDateText.setTypeface(AppSettings.fontSemiBold);
        endDateText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        keywordsText.setTypeface(AppSettings.fontSemiBold);
        keywordsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40 * AppSettings.appScale);

        ImageView btAddBrand = view.findViewById(AppUtils.getID("btAddBrand", getActivity()));
        lParams = (LinearLayout.LayoutParams) btAddBrand.getLayoutParams();
        // Brand button is half the bar height, and its width keeps a 369:360 ratio with integer
        // division, so a 60 px height gives 369×60/360 = 61 px.
        lParams.height = (int) (AppSettings.topBarHeight * 0.5);
        lParams.width = 369 * lParams.height / 360;
        btAddBrand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null) {
                    mainInterface.goCreateBrand(null);
                }
            }
        });

        ImageView btAddTagLine = view.findViewById(AppUtils.getID("btAddTagLine", getActivity()));
        lParams = (LinearLayout.LayoutParams) btAddTagLine.getLayoutParams();
        lParams.height = (int) (AppSettings.topBarHeight * 0.5);
        // Same sizing for the tag-line button with a 544:360 ratio, so a 60 px height gives
        // 544×60/360 = 90 px after truncation.
        lParams.width = 544 * lParams.height / 360;
        btAddTagLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null) {
                    mainInterface.goCreateTagLine();
                }
            }
        });
        notificationsButton = view.findViewById(AppUtils.getID("btNotifications", getActivity()));
        notificationsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mainInterface != null)
                    mainInterface.goNotifications();
            }
        });
        lParams = (LinearLayout.LayoutParams)notificationsButton.getLayoutParams();
        lParams.width = (int) (0.5*AppSettings.topBarHeight);
        lParams.height = (int) (0.5*AppSettings.topBarHeight);

        cameraView = view.findViewById(AppUtils.getID("camera", getActivity()));
        // The camera view fills the whole content area below the top bar.
        AppUtils.setLayoutParams(cameraView.getLayoutParams(), AppSettings.screenWidth, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight, -1, -1, -1, -1);

        // Setting a click listener makes the root view clickable, so taps on empty parts of this
        // screen are consumed here instead of reaching views behind it.
        view.setOnClickListener(AppSettings.emptyClick);

        return view;
    }

    @Override
    public void onDetach() {
        // Drops the host callback so later callbacks, such as a server reply, skip navigation and
        // loading calls once the fragment is detached.
        super.onDetach();

        mainInterface = null;
    }

    @Override
    public void onHashtagsSelected(boolean confirmation, ArrayList<BasicData> hashtags) {
        if (confirmation) {
            keywordsTool.setAlpha(1f);
            keywords = hashtags;
            String[] namesArray = new String[hashtags.size()];
            int j = 0;
            for (BasicData key : hashtags) {
                namesArray[j] = key.name;
                j++;
            }

            keywordsText.setText(TextUtils.join(", ", namesArray));
        }

        // Runs whether or not the selection was confirmed, so returning from the hashtags screen
        // always shows the change button.
        changeKeywordsButton.setVisibility(View.VISIBLE);
        updatePostButtonVisibility();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding the camera to the fragment lifecycle lets CameraView open and close itself with
        // the fragment, so isOpened guards the capture and switch buttons.
        cameraView.setLifecycleOwner(this);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                super.onPictureTaken(result);

                // Each shot gets a new file; if none can be created the picture is dropped.
                imageFile = AppUtils.getMyFileImage(getActivity(), false, null, null);
                if (imageFile == null)
                    return;

                // The picture is written to disk asynchronously and the editor starts only in
                // onFileReady, after the file exists, with the same file URI.
                result.toFile(imageFile.file, new FileCallback() {
                    @Override
                    public void onFileReady(@Nullable File file) {
                        Intent intent = new Intent(getActivity(), ImageEditorActivity.class);
                        intent.setData(imageFile.fileUri);
                        startActivityForResult(intent, ImageEditorActivity.REQUEST_IMAGE_STUDIO);

                        getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
                    }
                });
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled; a cancelled pick, crop or edit leaves the screen
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // Request code 1 opens the editor on the current image file when a host is
                // attached.
                case 1:
                    if (mainInterface != null) {
                        Intent intent = new Intent(getActivity(), ImageEditorActivity.class);
                        intent.setData(imageFile.fileUri);

                        startActivityForResult(intent, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
                        getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
                    }
                    break;
                // Gallery result: the picked content URI goes straight to the editor; no file of
                // its own is created for it.
                case 2:
                    if (data != null && mainInterface != null) {
                        Uri selectedImage = data.getData();
                        Intent intent = new Intent(getActivity(), ImageEditorActivity.class);
                        intent.setData(selectedImage);

                        startActivityForResult(intent, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
                        getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
                    }
                    break;
                // Crop-picker result: the image was written to imageFile, so the editor opens that
                // file's URI.
                case 3:
                    Intent intent = new Intent(getActivity(), ImageEditorActivity.class);
                    intent.setData(imageFile.fileUri);

                    startActivityForResult(intent, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
                    getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
                    break;

                // Every image path ends here: the edit box replaces the source box and the preview
                // shows the edited image from the returned URI.
                case ImageEditorActivity.REQUEST_IMAGE_STUDIO:
                    editBox.setVisibility(View.VISIBLE);
                    boxSource.setVisibility(View.GONE);
                    picPreview.setImageURI(data.getData());
                    // The bitmap is taken from the drawable that setImageURI just produced, and is
                    // the image later uploaded with the promotion.
                    bitmap = ((BitmapDrawable) picPreview.getDrawable()).getBitmap();
                    updatePostButtonVisibility();
                    break;
            }
        }
    }

    /**
     * Validates and sends the promotion. Name and description must be non-empty, and both dates
     * must parse as "yyyyMMdd". It then fills the promotion's fields and chooses create or update
     * by its id; the server reply arrives in ServerEvent.
     */
    private void submitPromotion() {
        // An empty name or description stops here with a message before the loading indicator is
        // shown.
        if (nameEdit.getText().toString().equals("") || descriptionEdit.getText().toString().equals("")) {
            MyAlertsService.showAlertOk(getFragmentManager(),
                    null,
                    0,
                    getResources().getString(AppUtils.getIDString("STR_MISSING_MANDATORY", getActivity())),
                    AppUtils.getIDColor("BLACK", getActivity()));
            return;
        }

        // Loading is shown before parsing; ServerEvent hides it once the server replies.
        if (mainInterface != null)
            mainInterface.showLoading();

        // Parsing gives midnight of each day in the device's default time zone, and those
        // millisecond values are what the server receives.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date dStart;
        Date dEnd;
        try {
            dStart = sdf.parse(startDate);
            dEnd = sdf.parse(endDate);
        } catch (ParseException e) {
            MyAlertsService.showAlertOk(getFragmentManager(),
                    null,
                    0,
                    getResources().getString(AppUtils.getIDString("STR_MISSING_MANDATORY", getActivity())),
                    AppUtils.getIDColor("BLACK", getActivity()));
            return;
        }

        // Reusing the passed promotion keeps its id and image, so an edit updates the same record
        // instead of making a new one.
        if (promotion == null)
            promotion = new Promotion();

        promotion.name = nameEdit.getText().toString();
        promotion.description = descriptionEdit.getText().toString();
        promotion.keywords = keywords;
        promotion.dateStart = dStart.getTime();
        promotion.dateEnd = dEnd.getTime();

        // A non-empty id means the promotion already exists on the server; null or empty means it
        // is created.
        if (promotion.id != null && !promotion.id.equals("")) {
            WSManager.doUpdatePromotion(this, promotion, bitmap);
        } else {
            WSManager.doCreatePromotion(this, promotion, bitmap);
        }
    }

    /**
     * Shows the post button once name, description and both dates are set; keywords and an image
     * are not required. The button is only ever faded in here, never hidden.
     */
    private void updatePostButtonVisibility() {
        if (!nameEdit.getText().toString().equals("") && !descriptionEdit.getText().toString().equals("") && startDate != null && endDate != null) {
            // Fades alpha from 0 to 1 over 200 ms and sets visibility at animation start; each
            // qualifying call replays the fade from zero.
            AppUtils.playAnimatorFloat(postButton, "alpha", 0.0f, 1.0f, 200, null, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    postButton.setVisibility(View.VISIBLE);
                    super.onAnimationStart(animation);
                }
            });
        }
    }

    /**
     * Turns a "yyyyMMdd" string into the app's display format; unparsable input is logged and
     * shown as an empty string.
     */
    private String formatDisplayDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Date d;

        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }

        return AppUtils.formatDate(d, getActivity());
    }


    /**
     * Toggles between front and back lens, only while the camera is open.
     */
    private View.OnClickListener switchCameraListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cameraView != null && cameraView.isOpened()) {
                if (cameraView.getFacing() == Facing.FRONT)
                    cameraView.setFacing(Facing.BACK);
                else
                    cameraView.setFacing(Facing.FRONT);
            }
        }
    };
    /**
     * Opens a picker over external images with request code 2; onActivityResult reads the chosen
     * URI from the returned intent.
     */
    private View.OnClickListener galleryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent picker = null;
            int resultid = 2;
            picker = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            picker.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
            picker.setType("image/*");

            // The picker is wrapped in a chooser with an empty title, so the user can pick any app
            // that handles the pick action.
            startActivityForResult(Intent.createChooser(picker, ""), resultid);
        }
    };
    /**
     * Captures a photo only while the camera is open; the result arrives in the camera listener
     * set in onViewCreated.
     */
    private View.OnClickListener takePictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (cameraView != null && cameraView.isOpened())
                cameraView.takePicture();
        }
    };

    /**
     * Posting first asks for confirmation in a yes/no dialog with id 2; MyAlertOnButtonClick
     * submits only on YES.
     */
    private View.OnClickListener postClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MyAlertsService.showAlertYesNo(getFragmentManager(),
                    MerchantPromoFragment.this,
                    2,
                    getResources().getString(AppUtils.getIDString("STR_PROMO_CONFIRMATION", getActivity())),
                    AppUtils.getIDColor("BLACK", getActivity()));
        }
    };



    /**
     * Dialog 16 sets the start date and dialog 17 the end date; each updates its label and tool
     * alpha and re-checks the post button. Any other id is ignored.
     */
    @Override
    public void MyAlertDateOnDateSet(int id, String date, Calendar result) {
        if (id == 16) {
            startDate = date;
            startDateText.setText(formatDisplayDate(startDate));
            startTool.setAlpha(1f);
            updatePostButtonVisibility();
        }
        else if (id == 17) {
            endDate = date;
            endDateText.setText(formatDisplayDate(endDate));
            endTool.setAlpha(1f);
            updatePostButtonVisibility();
        }
    }

    /**
     * Dialog 1 is the success message from ServerEvent: whichever button closes it, the caller is
     * told to refresh with the saved promotion and the screen goes back.
     */
    @Override
    public void MyAlertOnButtonClick(int id, int iButton) {
        if (id == 1) {
            if (promotionInterface != null)
                promotionInterface.onMerchantPromotion(true, promotion);
            if (mainInterface != null)
                mainInterface.onFragmentBack();
        }
        else if (id == 2) {
            // Dialog 2 is the post confirmation; only the YES button submits.
            switch (iButton) {
                case MyAlert.BUTTON_YES:
                    submitPromotion();
                    break;
            }
        }
    }


    /**
     * Handles replies from the web service queue. Non-200 codes show a network message; a 200
     * create or update reply is read for its error code. Loading is hidden at the end of every
     * path that gets past the attachment check.
     */
    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {
        // Replies can arrive after the fragment is removed; resources and the fragment manager
        // need it attached, so the event is ignored then.
        if (!isAdded())
            return;

        // Code 408 shows the no-connection message; every other non-200 code shows the generic
        // network error.
        if (entry.getResponseCode() != 200) {
            if (entry.getResponseCode() == 408)
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            else
                MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
        }
        else if (entry.getMethod() == WSManager.WS_CREATE_PROMO || entry.getMethod() == WSManager.WS_UPDATE_PROMO) {
            JsonParser parser = new JsonParser();
            // The reply body is expected to hold an object like {"err":{"code":0}}; code 0 means
            // success.
            JsonObject jObj = parser.parse(entry.getResponse()).getAsJsonObject();
            int errCode = jObj.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

            // Success shows a create or update message with dialog id 1, which leads to the
            // callback and back navigation; other codes go to the shared error helper.
            switch (errCode) {
                case 0:
                    if (entry.getMethod() == WSManager.WS_CREATE_PROMO)
                        MyAlertsService.showAlertOk(getFragmentManager(),
                                MerchantPromoFragment.this,
                                1,
                                getResources().getString(AppUtils.getIDString("STR_NEW_PROMO_SUCESS", getActivity())),
                                AppUtils.getIDColor("BLACK", getActivity()));
                    else
                        MyAlertsService.showAlertOk(getFragmentManager(),
                                MerchantPromoFragment.this,
                                1,
                                getResources().getString(AppUtils.getIDString("STR_UPDATE_PROMO_SUCESS", getActivity())),
                                AppUtils.getIDColor("BLACK", getActivity()));

                    break;
                default:
                    SupportHelpers.showErrorMessage(errCode, getActivity(), getFragmentManager());
                    break;
            }
        }

        if (mainInterface != null)
            mainInterface.hideLoading();
    }

    /**
     * Fills the form from an existing promotion when one with an id was passed; otherwise the form
     * stays empty and the source box stays visible.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // New promotions, and promotions without an id, skip all pre-filling.
        if (promotion == null || promotion.id == null)
            return;

        nameEdit.setText(promotion.name);
        descriptionEdit.setText(promotion.description);
        nameEdit.setAlpha(1f);

        // Stored milliseconds are turned back into "yyyyMMdd" in the default time zone, the
        // reverse of the parse in submitPromotion, so an unchanged date reaches the server as the
        // same midnight value.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(promotion.dateStart);
        int year = c.get(Calendar.YEAR);
        int month = 1 + c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        startDate = String.format("%04d%02d%02d", year, month, day);

        c.setTimeInMillis(promotion.dateEnd);
        year = c.get(Calendar.YEAR);
        month = 1 + c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        endDate = String.format("%04d%02d%02d", year, month, day);
        startDateText.setText(formatDisplayDate(startDate));
        endDateText.setText(formatDisplayDate(endDate));

        nameTool.setAlpha(1f);
        descriptionTool.setAlpha(1f);
        startTool.setAlpha(1f);
        endTool.setAlpha(1f);

        // Keyword names are joined for display as in onHashtagsSelected; the keyword tool is only
        // highlighted when the list is not empty.
        String[] namesArray = new String[promotion.keywords.size()];
        int j = 0;
        for (BasicData key : promotion.keywords) {
            namesArray[j] = key.name;
            j++;
        }

        keywords = promotion.keywords;
        keywordsText.setText(TextUtils.join(", ", namesArray));
        if (promotion.keywords.size() > 0)
            keywordsTool.setAlpha(1f);

        // The stored image is loaded from the promotion's image reference by Glide; this does not
        // set the bitmap field.
        Glide.with(getActivity()).load(promotion.image).into(picPreview);

        // Past the guard above, the promotion always has an id here, so the edit box is shown and
        // the source box hidden.
        if (promotion == null || promotion.id == null) {
            editBox.setVisibility(View.GONE);
            boxSource.setVisibility(View.VISIBLE);
        } else {
            editBox.setVisibility(View.VISIBLE);
            boxSource.setVisibility(View.GONE);
        }

        updatePostButtonVisibility();
    }

    /**
     * Required by the list-dialog listener; this screen opens no list dialogs, so both methods do
     * nothing.
     */
    @Override
    public void MyAlertListOnListClick(int id, String selected, String tag) {

    }

    @Override
    public void MyAlertListOnMultipleListSet(int id, ArrayList<BasicData> selected) {

    }
}
