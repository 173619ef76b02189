/*
 * Lets the user build and post a tag: a picture, a brand or merchant, a statement, optional
 * hashtags and an optional location. A picture can come from three places: the camera view, the
 * gallery (request 2) or a tap on the preview that opens CropActivity (request 3). All three end
 * in ImageEditorActivity, and its REQUEST_IMAGE_STUDIO result fills the preview and swaps the
 * source box for the edit box. Brand, statement and hashtags are chosen on screens opened through
 * MainInterface, which call back into the Brands, Comments and Hashtags interface methods here.
 * Each of those callbacks then asks animatePostButton to reveal the post button once picture,
 * statement and brand are all set. Posting sends a SchnappTag through WSManager, and the reply
 * arrives in ServerEvent; after a success, the alert's button clears the form.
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
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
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
import com.selribex.common.MainConsumer;
import com.selribex.common.MainInterface;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.Brand;
import com.selribex.common.model.MyFile;
import com.selribex.common.model.SchnappTag;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.SupportHelpers;
import com.selribex.common.views.BrandsFragment;
import com.selribex.common.views.CommentsFragment;
import com.selribex.common.views.HashtagsFragment;

import java.io.File;
import java.util.ArrayList;

public class ConsumerTagFragment extends Fragment implements BrandsFragment.BrandsInterface, CommentsFragment.CommentsInterface, HashtagsFragment.HashtagsInterface, WSManager.WSServerListener, MyAlert.MyAlertListener
{
    /**
     * Factory that stores the host interface on the field directly rather than in fragment
     * arguments. A fragment the framework recreates through its no-argument constructor therefore
     * has a null mainInterface, which is why most calls on it are guarded.
     */
    public static ConsumerTagFragment newInstance(MainInterface mainInterface)
    {
        ConsumerTagFragment fragment = new ConsumerTagFragment();
        fragment.mainInterface = mainInterface;
        return fragment;
    }

    /**
     * Host callbacks for navigation, the loading indicator and reloading. Set only by newInstance
     * and cleared in onDetach.
     */
    private MainInterface mainInterface;

    private CameraView cameraView;

    private View sourceBox;
    private View editBox;
    private ImageView picPreview;
    private ImageView takePicButton;
    private ImageView galleryButton;
    private ImageView switchCamButton;
    private AppCompatCheckBox locationCheckBox;

    private PorterShapeImageView brandIcon;

    private View postButton;
    private TextView brandLabel;
    private TextView hashLabel;
    private TextView commentLabel;
    private Button changeBrandButton;
    private Button changeHashButton;
    private Button changeCommentButton;

    private View brandTool;
    private View hashTool;
    private View commentTool;

    /**
     * Target file for the current camera shot or preview-picker result. Each capture or preview
     * tap replaces it with a fresh file, and its URI is saved in the instance state.
     */
    private MyFile pickedFile;
    /**
     * URI restored in onCreate. Request 3 falls back to it when the fragment was recreated and
     * pickedFile is null.
     */
    private Uri savedPickedFileUri;
    /**
     * Bitmap of the edited picture shown in picPreview. It is one of the three values
     * animatePostButton requires before showing the post button.
     */
    private Bitmap pickedBitmap;
    /**
     * Either a brand or a merchant; its isBrand flag decides which id field of the posted tag
     * receives its id.
     */
    private Brand selectedBrand;
    private BasicData selectedComment;
    /**
     * Optional; it may still be null when posting, and it is sent as is.
     */
    private ArrayList<BasicData> selectedTags;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Only the URI survives recreation; the MyFile object is not restored.
        if (savedInstanceState != null) savedPickedFileUri = savedInstanceState.getParcelable("pickedFileUri");
    }

    @Override public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the file's URI is kept, since android.net.Uri is Parcelable and fits in the Bundle.
        if (pickedFile != null) outState.putParcelable("pickedFileUri", pickedFile.fileUri);
    }

    @Override public void onDestroy() { super.onDestroy(); }

    /**
     * After detach, late callbacks such as a server reply find null here and skip every host call
     * that is guarded.
     */
    @Override public void onDetach() { super.onDetach(); mainInterface = null; }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Layouts, ids, strings and animations are resolved by name at runtime through AppUtils
        // helpers, not through generated R constants.
        View view = inflater.inflate(AppUtils.getIDLayout("fragment_consumer_tag", getActivity()), container, false);

        LinearLayout.LayoutParams params;
        FrameLayout.LayoutParams fParams;

        // The top bar takes the global bar height and is pushed down by the status bar height.
        params = (LinearLayout.LayoutParams) view.findViewById(AppUtils.getID("topBar", getActivity())).getLayoutParams();
        params.height = AppSettings.topBarHeight;
        params.topMargin = AppSettings.statusBarHeight;

        TextView title = view.findViewById(AppUtils.getID("txtTitle", getActivity()));
        title.setTypeface(AppSettings.fontLight);
        // Text sizes are in pixels scaled by appScale; for example, with appScale 0.5 the title is
        // 22.5 px.
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45);

        galleryButton = view.findViewById(AppUtils.getID("btGallery", getActivity()));
        galleryButton.setOnClickListener(galleryClickListener);

        takePicButton = view.findViewById(AppUtils.getID("btTakePic", getActivity()));
        takePicButton.setOnClickListener(takePicClickListener);

        switchCamButton = view.findViewById(AppUtils.getID("btSwitchCam", getActivity()));
        switchCamButton.setOnClickListener(switchCamClickListener);

        // Side buttons are 150 scaled units square and the shutter is 300. All three share the
        // 130-scaled value in the fourth position, and the two side buttons carry 80 in mirrored
        // positions (fifth and sixth).
        AppUtils.setLayoutParams(galleryButton.getLayoutParams(), AppSettings.appScale * 150, AppSettings.appScale * 150, -1, AppSettings.appScale * 130, AppSettings.appScale * 80, -1);
        AppUtils.setLayoutParams(takePicButton.getLayoutParams(), AppSettings.appScale * 300, AppSettings.appScale * 300, -1, AppSettings.appScale * 130, -1, -1);
        AppUtils.setLayoutParams(switchCamButton.getLayoutParams(), AppSettings.appScale * 150, AppSettings.appScale * 150, -1, AppSettings.appScale * 130, -1, AppSettings.appScale * 80);

        params = (LinearLayout.LayoutParams) view.findViewById(AppUtils.getID("content", getActivity())).getLayoutParams();
        // Content height excludes the status and top bars; for example, 1920 − 60 − 150 = 1710.
        // The same value sizes the preview, both boxes and the camera view.
        params.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;


        picPreview = view.findViewById(AppUtils.getID("picPreview", getActivity()));
        picPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A fresh file is created on every tap and replaces pickedFile. The request 3
                // result later reads it back. If no file can be created, the tap does nothing.
                pickedFile = AppUtils.getMyFileImage(getActivity(), false, null, null);
                if(pickedFile == null) return;

                // CropActivity runs with the picker on, cropping off and a square shape, and gets
                // pickedFile as MediaStore.EXTRA_OUTPUT. Its OK result comes back as request 3,
                // which forwards the file to the editor.
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.EMPTY,getActivity(), CropActivity.class);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, pickedFile);
                intent.putExtra("usePicker", true);
                intent.putExtra("useCrop", false);
                intent.putExtra("shape", "square");
                startActivityForResult(intent, 3);
                // Replaces the default activity transition with a fade, as every launch in this
                // fragment does.
                getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
            }
        });
        fParams = (FrameLayout.LayoutParams) picPreview.getLayoutParams();
        fParams.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;
        fParams.width = AppSettings.screenWidth;

        sourceBox = view.findViewById(AppUtils.getID("boxSource", getActivity()));
        AppUtils.setLayoutParams(sourceBox.getLayoutParams(), AppSettings.screenWidth, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight, -1, -1, -1, -1);

        editBox = view.findViewById(AppUtils.getID("boxEdit", getActivity()));
        AppUtils.setLayoutParams(editBox.getLayoutParams(), AppSettings.screenWidth, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight, -1, -1, -1, -1);

        View cameraIcon = view.findViewById(AppUtils.getID("iconCamera", getActivity()));
        fParams = (FrameLayout.LayoutParams) cameraIcon.getLayoutParams();
        fParams.width = (int) (150 * AppSettings.appScale);
        fParams.height = (int) (127 * AppSettings.appScale);


        TextView labelPost = view.findViewById(AppUtils.getID("labelPost", getActivity()));
        labelPost.setTypeface(AppSettings.fontSemiBold);
        labelPost.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 27);

        ImageView imgTriangle = view.findViewById(AppUtils.getID("imgTriangle", getActivity()));
        fParams = (FrameLayout.LayoutParams) imgTriangle.getLayoutParams();
        fParams.width = (int) (200 * AppSettings.appScale);
        fParams.height = (int) (174 * AppSettings.appScale);

        postButton = view.findViewById(AppUtils.getID("btPost", getActivity()));
        postButton.setOnClickListener(postClickListener);

        brandLabel = view.findViewById(AppUtils.getID("txtBrand", getActivity()));
        hashLabel = view.findViewById(AppUtils.getID("txtHash", getActivity()));
        commentLabel = view.findViewById(AppUtils.getID("txtComment", getActivity()));
        changeBrandButton = view.findViewById(AppUtils.getID("btChangeBrand", getActivity()));
        changeHashButton = view.findViewById(AppUtils.getID("btChangeHash", getActivity()));
        changeCommentButton = view.findViewById(AppUtils.getID("btChangeComment", getActivity()));
        locationCheckBox = view.findViewById(AppUtils.getID("checkLocation", getActivity()));

        changeBrandButton.setTypeface(AppSettings.fontSemiBold);
        changeBrandButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 27);
        changeHashButton.setTypeface(AppSettings.fontSemiBold);
        changeHashButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 27);
        changeCommentButton.setTypeface(AppSettings.fontSemiBold);
        changeCommentButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 27);

        brandTool = view.findViewById(AppUtils.getID("toolBrand", getActivity()));
        params = (LinearLayout.LayoutParams) brandTool.getLayoutParams();
        params.height = (int) (170 * AppSettings.appScale);
        hashTool = view.findViewById(AppUtils.getID("toolHash", getActivity()));
        params = (LinearLayout.LayoutParams) hashTool.getLayoutParams();
        params.height = (int) (170 * AppSettings.appScale);
        commentTool = view.findViewById(AppUtils.getID("toolComment", getActivity()));
        params = (LinearLayout.LayoutParams) commentTool.getLayoutParams();
        params.height = (int) (170 * AppSettings.appScale);

        // Each tool row opens its selection screen through the host, passing the current selection
        // and this fragment as the callback target. Nothing happens while the host is detached.
        view.findViewById(AppUtils.getID("toolBrand", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(mainInterface != null) mainInterface.goBrands(selectedBrand, ConsumerTagFragment.this);
            }
        });
        view.findViewById(AppUtils.getID("toolComment", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The statement screen gets its title from the STR_TITLE_TAG string.
                if(mainInterface != null) mainInterface.goTagLines(getResources().getString((AppUtils.getIDString("STR_TITLE_TAG", getActivity()))), selectedComment, ConsumerTagFragment.this);
            }
        });
        view.findViewById(AppUtils.getID("toolHash", getActivity())).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(mainInterface != null) mainInterface.goHashTags(selectedTags, ConsumerTagFragment.this);
            }
        });

        // Triangle icon that Glide fills with the chosen brand's picture; resetPostData clears it.
        brandIcon = view.findViewById(AppUtils.getID("iconTriangle", getActivity()));
        fParams = (FrameLayout.LayoutParams) brandIcon.getLayoutParams();
        fParams.width = (int) (86 * AppSettings.appScale);
        fParams.height = (int) (86 * AppSettings.appScale);

        View imgTool = view.findViewById(AppUtils.getID("iconDollar", getActivity()));
        fParams = (FrameLayout.LayoutParams) imgTool.getLayoutParams();
        fParams.width = (int) (62 * AppSettings.appScale);
        fParams.height = (int) (86 * AppSettings.appScale);

        imgTool = view.findViewById(AppUtils.getID("iconBallon", getActivity()));
        fParams = (FrameLayout.LayoutParams) imgTool.getLayoutParams();
        fParams.width = (int) (132 * AppSettings.appScale);
        fParams.height = (int) (86 * AppSettings.appScale);


        brandLabel.setTypeface(AppSettings.fontSemiBold);
        brandLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);
        hashLabel.setTypeface(AppSettings.fontSemiBold);
        hashLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);
        commentLabel.setTypeface(AppSettings.fontSemiBold);
        commentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 40);
        locationCheckBox.setTypeface(AppSettings.fontRegular);
        locationCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.appScale * 45);

        cameraView = view.findViewById(AppUtils.getID("camera", getActivity()));
        AppUtils.setLayoutParams(cameraView.getLayoutParams(), AppSettings.screenWidth, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight, -1, -1, -1, -1);

        view.setOnClickListener(AppSettings.emptyClick);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Binding the camera to this fragment's lifecycle lets the library open and close it with
        // the fragment.
        cameraView.setLifecycleOwner(this);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull PictureResult result)
            {
                super.onPictureTaken(result);

                // Each shot gets a new file. If one cannot be created, the captured picture is
                // dropped and the editor is not opened.
                pickedFile = AppUtils.getMyFileImage(getActivity(), false, null, null);
                if(pickedFile == null) return;

                // toFile writes asynchronously, so the editor is launched only from onFileReady,
                // once the file exists. The callback's File argument is ignored and
                // pickedFile.fileUri is passed instead.
                result.toFile(pickedFile.file, new FileCallback()
                {
                    @Override public void onFileReady(@Nullable File file)
                    {
                        Intent intent = new Intent(getActivity(), ImageEditorActivity.class);
                        intent.setData(pickedFile.fileUri);
                        startActivityForResult(intent, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
                        getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
                    }
                });
            }
        });
    }

    /**
     * Returns the form to its first state: it reopens the camera, shows the source box, hides the
     * post and change buttons, restores the placeholder texts, dims the tools and clears every
     * selection. It touches view fields, so it needs the view to exist.
     */
    public void resetPostData()
    {
        if (cameraView != null) cameraView.open();
        postButton.setVisibility(View.GONE);
        editBox.setVisibility(View.GONE);
        sourceBox.setVisibility(View.VISIBLE);
        brandLabel.setText(getResources().getString(AppUtils.getIDString("STR_CHOOSE_BRAND", getActivity())));
        hashLabel.setText(getResources().getString(AppUtils.getIDString("STR_ADD_TAG", getActivity())));
        commentLabel.setText(getResources().getString(AppUtils.getIDString("STR_CHOOSE_STATEMENT", getActivity())));
        changeBrandButton.setVisibility(View.GONE);
        changeHashButton.setVisibility(View.GONE);
        changeCommentButton.setVisibility(View.GONE);
        // An alpha of 0.7 marks a tool with nothing chosen; each selection callback raises its
        // tool to 1.0 on a result.
        brandTool.setAlpha(0.7f);
        hashTool.setAlpha(0.7f);
        commentTool.setAlpha(0.7f);
        locationCheckBox.setChecked(false);
        picPreview.setImageBitmap(null);
        Glide.with(getActivity()).clear(brandIcon);
        pickedBitmap = null;
        selectedBrand = null;
        selectedComment = null;
        selectedTags = null;
    }
    
    /**
     * Shows the post button only when picture, statement and brand are all set; hashtags and
     * location are optional. It is called after each selection and after editing, so whichever
     * step comes last reveals the button. Each qualifying call replays the 200 ms fade from alpha
     * 0.
     */
    private void animatePostButton()
    {
        if(pickedBitmap == null || selectedComment == null || selectedBrand == null) return;

        AppUtils.playAnimatorFloat(postButton, "alpha", 0, 1, 200, null, new AnimatorListenerAdapter()
        {
            // Visibility is switched on at the start of the fade, so the button appears as alpha
            // rises from 0 rather than popping in at 1.
            @Override public void onAnimationStart(Animator animation) {
                postButton.setVisibility(View.VISIBLE);
                super.onAnimationStart(animation);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, which leaves the previous picture and
        // selections in place.
        if( resultCode == Activity.RESULT_OK)
        {

            switch (requestCode)
            {
                // Editor result: the returned URI is loaded into the preview, and the bitmap is
                // taken from the drawable. The cast requires setImageURI to produce a
                // BitmapDrawable.
                case ImageEditorActivity.REQUEST_IMAGE_STUDIO:
                {
                    editBox.setVisibility(View.VISIBLE);
                    sourceBox.setVisibility(View.GONE);
                    picPreview.setImageURI(data.getData());
                    pickedBitmap = ((BitmapDrawable)picPreview.getDrawable()).getBitmap();
                    animatePostButton();
                } break;
                // Gallery pick: the chosen URI goes straight to the editor without being copied
                // into pickedFile. Nothing happens without data or while the host is detached.
                case 2:
                {
                    if (data == null || mainInterface == null) return;
                    Uri selectedImageUri = data.getData();
                    Intent intent = new Intent(getActivity(), ImageEditorActivity.class);
                    intent.setData(selectedImageUri);
                    startActivityForResult(intent, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
                    getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
                } break;
                // Request 3 relies on pickedFile still holding the file created in the preview
                // click handler, or on its URI saved with the instance state.
                case 3:
                {
                    Uri fileUri = pickedFile != null ? pickedFile.fileUri : savedPickedFileUri;
                    // With neither a live pickedFile nor a restored URI, the result is dropped.
                    if (fileUri == null) break;
                    Intent intent = new Intent(getActivity(), ImageEditorActivity.class);
                    intent.setData(fileUri);
                    startActivityForResult(intent, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
                    getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));

                } break;
            }
        }
    }

    /**
     * The host closes the selection screen first. With no result, the earlier brand and label
     * stay, but the change button is still shown and the post check runs again.
     */
    @Override
    public void onBrandSelected(boolean hasResult, Brand brand)
    {
        if(mainInterface != null) mainInterface.onFragmentBack();
        if(hasResult)
        {
            brandTool.setAlpha(1.0f);
            selectedBrand = brand;
            // The brand picture is loaded asynchronously into the triangle icon, and the name
            // replaces the placeholder label.
            Glide.with(getActivity()).load(brand.pic).into(brandIcon);
            brandLabel.setText(brand.name);
        }
        changeBrandButton.setVisibility(View.VISIBLE);
        animatePostButton();
    }

    @Override
    public void onCommentSelected(boolean hasResult, BasicData statement)
    {
        // Same flow as the brand callback: close the screen, keep the earlier statement when there
        // is no result, then re-check posting.
        if(mainInterface != null) mainInterface.onFragmentBack();
        if(hasResult)
        {
            commentTool.setAlpha(1.0f);
            selectedComment = statement;
            commentLabel.setText(statement.name);
        }
        changeCommentButton.setVisibility(View.VISIBLE);
        animatePostButton();

    }

    @Override
    public void onHashtagsSelected(boolean hasResult, ArrayList<BasicData> tags)
    {
        // On a result, the tag names are joined with a comma and a space; for example, sale and
        // shoes become "sale, shoes", and an empty list leaves the label empty.
        if(hasResult)
        {
            hashTool.setAlpha(1.0f);
            selectedTags = tags;
            String[] tagsStrings = new String[tags.size()];
            int i = 0;
            for(BasicData tag : tags) tagsStrings[i++] = tag.name;
            hashLabel.setText(TextUtils.join(", ", tagsStrings));
        }
        // The change button is shown, and the post check reruns, whether or not tags were
        // returned.
        changeHashButton.setVisibility(View.VISIBLE);
        animatePostButton();
    }

    @Override
    public void MyAlertOnButtonClick(int alertId, int button)
    {
        switch (alertId)
        {
            // Alert id 1 belongs to the success alert shown in ServerEvent, whose listener is
            // this fragment. It clears the form, asks the host to reload and switches to the home
            // screen.
            case 1:
            {
                resetPostData();
                if(mainInterface != null) {
                    mainInterface.requestReload();
                    mainInterface.onGoMenuOption(MainConsumer.MAIN_SCREEN_HOME);
                }
            } break;
        }
    }

    @Override
    public void ServerEvent(WSTask.QueueEntry entry)
    {
        // Replies can arrive after the fragment is removed. Returning here avoids resource lookups
        // on a detached fragment, and it also skips hideLoading.
        if (!isAdded()) return;

        // A 408 is shown as no internet and any other non-200 code as a general network error.
        // These alerts use id 0 with no listener, so their buttons trigger nothing here.
        if (entry.getResponseCode() != 200) {
            if (entry.getResponseCode() == 408) MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
            else MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
        }
        else
        {
            if(entry.getMethod() == WSManager.WS_POST_SCHNAPPTAG)
            {
                // A 200 reply is parsed as JSON, and err.code decides the outcome. Zero means the
                // post succeeded; any other code goes to the shared error-message helper.
                int error = new JsonParser().parse(entry.getResponse()).getAsJsonObject().getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

                if(error == 0)
                {
                    String message = getResources().getString(AppUtils.getIDString("STR_POST_SUCCESS", getActivity()));
                    // Alert id 1 with this fragment as listener routes its button to
                    // MyAlertOnButtonClick, which resets the form and returns home.
                    MyAlertsService.showAlertOk(getFragmentManager(), this, 1, message, AppUtils.getIDColor("RED", getActivity()));
                }
                else SupportHelpers.showErrorMessage(error, getActivity(), getFragmentManager());
            }
        }

        // Runs for every reply that gets past the isAdded check, success or failure, pairing with
        // showLoading in the post handler.
        if (mainInterface != null) mainInterface.hideLoading();
    }

    private View.OnClickListener
            gotScanListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, ""), 2);
                }
            },
            postClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Builds the request from the current selections and the global current
                    // consumer. Exactly one of id_brand and id_merchant is set: id_brand when
                    // isBrand is 1, otherwise id_merchant.
                    SchnappTag tag = new SchnappTag();
                    tag.id_consumer = AppSettings.currentConsumer.id;
                    if (selectedBrand.isBrand == 1) {
                        tag.id_brand = selectedBrand.id;
                        tag.id_merchant = null;
                    } else {
                        tag.id_brand = null;
                        tag.id_merchant = selectedBrand.id;
                    }
                    tag.id_comment = selectedComment.id;
                    // The picture is read again from the preview drawable, not from pickedBitmap,
                    // though both come from the same edited image.
                    tag.pic = ((BitmapDrawable) picPreview.getDrawable()).getBitmap();
                    tag.tags = selectedTags;

                    // Coordinates are sent only when the box is checked and a location is known.
                    // The double values are narrowed to float.
                    if(AppSettings.myLocation != null && locationCheckBox.isChecked())
                    {
                        tag.lat = (float) AppSettings.myLocation.getLatitude();
                        tag.lon = (float) AppSettings.myLocation.getLongitude();
                    }

                    // The loading indicator shown here is hidden in ServerEvent once the reply
                    // arrives.
                    mainInterface.showLoading();
                    WSManager.doSchnappTag(ConsumerTagFragment.this, tag);
                }
            },
            switchCamClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Switching only while the camera is open; FRONT flips to BACK, and any other
                    // facing value flips to FRONT.
                    if (cameraView != null && cameraView.isOpened()) {

                        if (cameraView.getFacing() == Facing.FRONT)
                            cameraView.setFacing(Facing.BACK);
                        else
                            cameraView.setFacing(Facing.FRONT);
                    }
                }
            },
            galleryClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Opens the system image picker through a chooser with an empty title and asks
                    // for PNG output. The result returns as request 2.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                    intent.setType("image/*");
                    startActivityForResult(Intent.createChooser(intent, ""), 2);
                }
            },
            takePicClickListener = new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // A shot is taken only while the camera is open; the library delivers the
                    // picture to onPictureTaken, registered in onViewCreated.
                    if (cameraView != null && cameraView.isOpened())
                    {
                        cameraView.takePicture();
                    }
                }
            };
}
