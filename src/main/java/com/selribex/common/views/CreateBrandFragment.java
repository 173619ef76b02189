/*
 * Lets the user build a brand from a picture and a name, then sends both to the server. A picture
 * comes from the gallery (request 2) or from the crop screen opened by tapping the preview
 * (request 3), and both go through the crop screen and then the image editor; a camera capture
 * goes straight to the editor. The editor's result is shown in the preview and kept as
 * selectedBitmap. The submit button fades in only while both a bitmap and a non-empty name exist.
 * Submitting calls WSManager.doCreateBrand, and the reply in ServerEvent builds a Brand for the
 * listener and closes the screen through the host.
 */
package com.selribex.common.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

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
import com.selribex.common.FragmentInterface;
import com.selribex.common.ImageEditorActivity;
import com.selribex.common.MainInterface;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.Brand;
import com.selribex.common.model.MyFile;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.SupportHelpers;

import java.io.File;

public class CreateBrandFragment extends Fragment  implements WSManager.WSServerListener, FragmentInterface
{
	/**
	 * Receives the created brand; set only by newInstance, cleared in onDetach, and null-checked
	 * in ServerEvent before use.
	 */
	private CreateBrandsInterface

		createBrandsListener;

	/**
	 * Final edited image read back from the preview; null until the editor returns, and while null
	 * the submit button stays hidden.
	 */
	private Bitmap

		selectedBitmap;

	/**
	 * Target file shared by the crop, camera and editor steps; saved in instance state so a result
	 * arriving after the fragment is recreated still finds it.
	 */
	private MyFile

		pictureFile;

	private ImageView

		galleryButton,

		picPreview,

		takePicButton,

		switchCamButton;

	private CameraView

		cameraView;

	private View

		sourceBox,

		editBox,

		submitButton,

		contentView;

	private EditText

		brandEdit;

	/**
	 * Optional host that shows and hides the loading indicator and pops this fragment; every use
	 * is null-checked.
	 */
	private MainInterface

		host;

	public interface CreateBrandsInterface
	{
		/**
		 * This fragment only calls it with success true, after the server returns error code 0.
		 */
		void onBrandCreated(boolean success, Brand brand);
	}

	/**
	 * Stores both callbacks directly on the instance rather than in an arguments bundle.
	 */
	public static CreateBrandFragment newInstance(MainInterface h, CreateBrandsInterface c)
	{
		CreateBrandFragment f = new CreateBrandFragment();
		f.createBrandsListener = c;
		f.host = h;

		return f;
	}

	/**
	 * Shows the loading indicator before the request; ServerEvent hides it when the reply arrives,
	 * whatever the outcome.
	 */
	private OnClickListener submitClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(host != null)
				host.showLoading();

			WSManager.doCreateBrand(CreateBrandFragment.this, brandEdit.getText().toString(), selectedBitmap);
		}
	};

	/**
	 * Taps before the camera has opened are ignored; any facing other than FRONT switches to
	 * FRONT.
	 */
	private OnClickListener switchCamClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(cameraView == null || !cameraView.isOpened())
				return;

			if(cameraView.getFacing() == Facing.FRONT)
				cameraView.setFacing(Facing.BACK);
			else
				cameraView.setFacing(Facing.FRONT);
		}
	};

	/**
	 * Request code 2 sends the picked image to the crop step in onActivityResult.
	 */
	private OnClickListener galleryClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent i = new Intent(Intent.ACTION_PICK);
			i.putExtra("outputFormat", CompressFormat.PNG.toString());
			i.setDataAndTypeAndNormalize(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

			startActivityForResult(Intent.createChooser(i, ""), 2);
		}
	};

	/**
	 * The photo arrives asynchronously in the onPictureTaken listener registered in onViewCreated.
	 */
	private OnClickListener takePicClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(cameraView == null || !cameraView.isOpened())
				return;

			cameraView.takePicture();



		}
	};

	/**
	 * Restores pictureFile so the crop and editor results can be matched to their output file
	 * after recreation.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if(savedInstanceState != null)
			pictureFile = savedInstanceState.getParcelable("pictureFile");
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putParcelable("pictureFile", pictureFile);
	}

	/**
	 * Every size is a design value times AppSettings.appScale; with appScale 0.5 the capture
	 * button becomes 150 by 150 px. The camera, source box and preview all get the screen width
	 * and contentHeight minus status and top bar heights.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View							root = inflater.inflate(AppUtils.getIDLayout("create_brand", getActivity()), container, false);
		LinearLayout.LayoutParams 		lp = (LinearLayout.LayoutParams)((FrameLayout)root.findViewById(AppUtils.getID("topBar", getActivity()))).getLayoutParams();
		TextView 						txtTitle;

		lp.height = AppSettings.topBarHeight;
		lp.topMargin = AppSettings.statusBarHeight;

		txtTitle = (TextView)root.findViewById(AppUtils.getID("txtTitle", getActivity()));
		txtTitle.setTypeface(AppSettings.fontLight);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f * AppSettings.appScale);

		galleryButton = (ImageView)root.findViewById(AppUtils.getID("btGallery", getActivity()));
		galleryButton.setOnClickListener(galleryClickListener);
		takePicButton = (ImageView)root.findViewById(AppUtils.getID("btTakePic", getActivity()));
		takePicButton.setOnClickListener(takePicClickListener);
		switchCamButton = (ImageView)root.findViewById(AppUtils.getID("btSwitchCam", getActivity()));
		switchCamButton.setOnClickListener(switchCamClickListener);

		AppUtils.setLayoutParams(galleryButton.getLayoutParams(), 150f * AppSettings.appScale, 150f * AppSettings.appScale, LinearLayout.LayoutParams.MATCH_PARENT, 130f * AppSettings.appScale, 80f * AppSettings.appScale, LinearLayout.LayoutParams.MATCH_PARENT);
		AppUtils.setLayoutParams(takePicButton.getLayoutParams(), 300f * AppSettings.appScale, 300f * AppSettings.appScale, LinearLayout.LayoutParams.MATCH_PARENT, 130f * AppSettings.appScale, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		AppUtils.setLayoutParams(switchCamButton.getLayoutParams(), 150f * AppSettings.appScale, 150f * AppSettings.appScale, LinearLayout.LayoutParams.MATCH_PARENT, 130f * AppSettings.appScale, LinearLayout.LayoutParams.MATCH_PARENT, 80f * AppSettings.appScale);

		contentView = root.findViewById(AppUtils.getID("content", getActivity()));

		picPreview = (ImageView)root.findViewById(AppUtils.getID("picPreview", getActivity()));
		picPreview.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Each tap makes a new output file and replaces pictureFile; if none can be made
				// nothing opens.
				pictureFile = AppUtils.getMyFileImage(getActivity(), false, null, null);
				if(pictureFile == null)
					return;

				// Unlike the gallery path this passes no input and sets usePicker true, leaving
				// the source choice to the crop screen.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, getActivity(), CropActivity.class);
				i.putExtra("output", pictureFile);
				i.putExtra("usePicker", true);
				i.putExtra("useCrop", true);
				i.putExtra("shape", "square");
				startActivityForResult(i, 3);

				getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
			}
		});

		FrameLayout.LayoutParams preview = (FrameLayout.LayoutParams)picPreview.getLayoutParams();

		preview.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;
		preview.width = AppSettings.screenWidth;

		editBox = root.findViewById(AppUtils.getID("boxEdit", getActivity()));
		sourceBox = root.findViewById(AppUtils.getID("boxSource", getActivity()));
		AppUtils.setLayoutParams(sourceBox.getLayoutParams(), AppSettings.screenWidth, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		FrameLayout.LayoutParams iconCamera = (FrameLayout.LayoutParams)root.findViewById(AppUtils.getID("iconCamera", getActivity())).getLayoutParams();
		iconCamera.width = (int)(150f * AppSettings.appScale);
		iconCamera.height = (int)(127f * AppSettings.appScale);

		lp = (LinearLayout.LayoutParams)root.findViewById(AppUtils.getID("content", getActivity())).getLayoutParams();
		lp.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

		txtTitle = (TextView)root.findViewById(AppUtils.getID("labelPost", getActivity()));
		txtTitle.setTypeface(AppSettings.fontSemiBold);
		txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);

		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)((ImageView)root.findViewById(AppUtils.getID("imgTriangle", getActivity()))).getLayoutParams();
		flp.width = (int)(200f * AppSettings.appScale);
		flp.height = (int)(174f * AppSettings.appScale);

		submitButton = root.findViewById(AppUtils.getID("btSubmit", getActivity()));
		submitButton.setOnClickListener(submitClickListener);

		brandEdit = (EditText)root.findViewById(AppUtils.getID("editBrand", getActivity()));
		// Every change to the name rechecks whether the submit button should show.
		brandEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				updateSubmitButton();
			}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void afterTextChanged(Editable s) {}
		});

		// On API 21 and later the field's background tint is set to transparent.
		if(Build.VERSION.SDK_INT >= 21)
			brandEdit.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
		else
		{
	        brandEdit.getBackground().setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.SRC_IN);
	        brandEdit.getBackground().clearColorFilter();
		}

		lp = (LinearLayout.LayoutParams)root.findViewById(AppUtils.getID("content", getActivity())).getLayoutParams();
		lp.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight;

		lp = (LinearLayout.LayoutParams)root.findViewById(AppUtils.getID("toolBrand", getActivity())).getLayoutParams();
		lp.height = (int)(170f * AppSettings.appScale);

		FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams)root.findViewById(AppUtils.getID("iconTriangle", getActivity())).getLayoutParams();
		fl.width = (int)(86f * AppSettings.appScale);
		fl.height = (int)(86f * AppSettings.appScale);


		brandEdit.setTypeface(AppSettings.fontSemiBold);
		brandEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);

		cameraView = (CameraView) root.findViewById(AppUtils.getID("camera", getActivity()));
		AppUtils.setLayoutParams(cameraView.getLayoutParams(), AppSettings.screenWidth, AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.topBarHeight, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// The root gets AppSettings.emptyClick as its click listener.
		root.setOnClickListener(AppSettings.emptyClick);

		return root;
	}

	/**
	 * Dropping the listener means a reply arriving after detach cannot report a brand; ServerEvent
	 * also stops early when not added.
	 */
	public void onDetach()
	{
		super.onDetach();

		createBrandsListener = null;
	}

	/**
	 * Restores the content height, subtracting the navigation bar instead of the keyboard; for
	 * contentHeight 1920, statusBarHeight 60, navigationHeight 120 this gives 1740. requestLayout
	 * is needed because changing the params object alone does not re-measure.
	 */
	public void onKeyboardHide()
	{
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)contentView.getLayoutParams();
		lp.height = AppSettings.contentHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight;
		contentView.requestLayout();
	}

	/**
	 * Shrinks the content so it ends above the keyboard; for contentHeight 1920, an 800 px
	 * keyboard and statusBarHeight 60 the height is 1060.
	 */
	public void onKeyboardShow(int height)
	{
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)contentView.getLayoutParams();
		lp.height = AppSettings.contentHeight - height - AppSettings.statusBarHeight;
		contentView.requestLayout();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed steps end the chain and leave the screen as it was.
		if(resultCode != Activity.RESULT_OK)
			return;

		if(requestCode == 2) // gallery
		{
			// Reuses an existing output file, so a restored pictureFile is kept.
			if(pictureFile == null)
				pictureFile = AppUtils.getMyFileImage(getActivity(), false, null, null);

			Uri uri = data.getData();

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.EMPTY, getActivity(), CropActivity.class);
			i.putExtra("output", pictureFile);
			// The picked URI is wrapped as the crop input, and usePicker is false because the
			// source is already chosen.
			MyFile input = new MyFile();
			input.fileUri = uri;
			i.putExtra("input", input);
			i.putExtra("usePicker", false);
			i.putExtra("useCrop", true);
			i.putExtra("shape", "square");
			startActivityForResult(i, 3);

			getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));

		}
		else if(requestCode == 3)
		{
			// The crop screen wrote into pictureFile, so its URI becomes the editor's input; this
			// step depends on pictureFile having been set or restored.
			Intent i = new Intent(getActivity(), ImageEditorActivity.class);
			i.setData(pictureFile.fileUri);
			startActivityForResult(i, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
			getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));

		}
		else if(requestCode == ImageEditorActivity.REQUEST_IMAGE_STUDIO)
		{
			// Switches from the source chooser to the name form.
			editBox.setVisibility(View.VISIBLE);
			sourceBox.setVisibility(View.GONE);

			picPreview.setImageURI(data.getData());
			// The bitmap is taken from the preview's drawable, so setImageURI must run first; the
			// cast expects the preview to hold a BitmapDrawable.
			selectedBitmap = ((BitmapDrawable)picPreview.getDrawable()).getBitmap();

			updateSubmitButton();
		}
	}

	/**
	 * Alpha doubles as state: fade-out starts only from exactly 1 and fade-in only from exactly 0,
	 * so during a 200 ms fade, when alpha lies between, further calls start no new animation.
	 */
	private void updateSubmitButton()
	{
		if(selectedBitmap == null || brandEdit.getText().toString().equals(""))
		{
			if(submitButton.getAlpha() == 1f)
				AppUtils.playAnimatorFloat(submitButton, "alpha", 1f, 0f, 200, null, new AnimatorListenerAdapter()
				{
					public void onAnimationEnd(Animator animation)
					{
						// Hidden after the fade so the invisible button no longer takes space or
						// clicks.
						submitButton.setVisibility(View.GONE);
						super.onAnimationStart(animation);
					}
				});
			return;
		}

		if(submitButton.getAlpha() != 0f)
			return;

		AppUtils.playAnimatorFloat(submitButton, "alpha", 0f, 1f, 200, null, new AnimatorListenerAdapter()
		{
			public void onAnimationStart(Animator animation)
			{
				// Made visible at the start so the fade-in can be seen.
				submitButton.setVisibility(View.VISIBLE);
				super.onAnimationStart(animation);
			}
		});
	}

	@Override
	public void ServerEvent(WSTask.QueueEntry result)
	{
		// The reply can arrive after the fragment has left its activity, when getResources and
		// getFragmentManager are unusable.
		if(!isAdded())
			return;

		if(result.getResponseCode() != 200)
		{
			// 408 shows the no-internet message; any other non-200 code shows the generic network
			// error.
			if(result.getResponseCode() == 408)
				MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", getActivity())), AppUtils.getIDColor("RED", getActivity()));
			else
				MyAlertsService.showAlertOk(getFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", getActivity())), AppUtils.getIDColor("RED", getActivity()));
		}
		else if(result.getMethod() == WSManager.WS_CREATE_BRAND)
		{
			// A create reply carries err.code, with 0 meaning success, and on success data.id and
			// data.filename.
			JsonObject 	response = new JsonParser().parse(result.getResponse()).getAsJsonObject();
			int 		retCode = response.getAsJsonObject("err").getAsJsonPrimitive("code").getAsInt();

			if(retCode == 0)
			{
				if(createBrandsListener != null)
				{
					Brand b = new Brand();

					JsonObject jData = response.get("data").getAsJsonObject();

					b.id = jData.get("id").getAsString();
					// The name comes from the edit field, not from the reply, so it must not be
					// cleared before the reply arrives.
					b.name = brandEdit.getText().toString();
					b.pic = jData.get("filename").getAsString();
					b.hits = 0;

					createBrandsListener.onBrandCreated(true, b);
				}
				// On success the loading indicator is hidden and the host goes back from this
				// screen.
				if(host != null)
				{
					host.hideLoading();
					host.onFragmentBack();
				}
			}
			else
				SupportHelpers.showErrorMessage(retCode, getActivity(), getFragmentManager());
		}
		// Runs for every reply, including errors and other methods, so the indicator never stays
		// up; on success hideLoading is called a second time.
		if(host != null)
			host.hideLoading();

	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Ties opening and closing of the camera to this fragment's lifecycle, which is why the
		// click handlers check isOpened.
		cameraView.setLifecycleOwner(this);
		cameraView.addCameraListener(new CameraListener()
		{
			@Override
			public void onPictureTaken(@NonNull PictureResult result)
			{
				super.onPictureTaken(result);

				// Each capture gets a fresh output file; if none can be made the photo is dropped.
				pictureFile = AppUtils.getMyFileImage(getActivity(), false, null, null);

				if(pictureFile == null)
					return;

				// Writing the file is asynchronous, so the editor starts only in onFileReady, once
				// the file exists; this path skips the crop step.
				result.toFile(pictureFile.file, new FileCallback()
				{
					@Override
					public void onFileReady(@Nullable File file)
					{
						Intent i = new Intent(getActivity(), ImageEditorActivity.class);
						i.setData(pictureFile.fileUri);
						startActivityForResult(i, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
						getActivity().overridePendingTransition(AppUtils.getIDAnim("fade_in", getActivity()), AppUtils.getIDAnim("fade_out", getActivity()));
					}
				});
			}
		});
	}

	/**
	 * This and the following interface callbacks have empty bodies, so the social and refresh
	 * events broadcast to this screen have no effect here.
	 */
	@Override
	public void onSmileUpdate(String user, int total, int isSmiled)
	{
		// not used
	}

	@Override
	public void onFollowUpdate(String user, int total, int isFollowed)
	{
		// not used
	}

	@Override
	public boolean doScrollTop()
	{
		// not used
		return false;
	}

	@Override
	public void onUpdateUserImage(String userId, boolean isConsumer, boolean isProfilePic, String url)
	{
		// not used
	}

	@Override
	public void onRequestRefresh()
	{
		// not used
	}

	@Override
	public void onRequestReload()
	{
		// not used
	}
}
