/*
 * Lets the user edit a picture given by the launching intent's data URI and returns the edited
 * picture as a new JPEG URI. onCreate sizes the bars and buttons from AppSettings scale values,
 * decodes the image downsampled (and optionally capped to a maximum width), and hands it to a
 * TouchImage with a matrix that fits it to the view's height. Rotate and flip buttons call
 * TouchImage directly. The four colour tools share one slider whose position is stored per tool,
 * and applyColorFilter merges all four values into a single ColorMatrix. Panels slide through
 * playAnimatorFloat calls posted on one Handler, and the done button renders the view into a
 * bitmap, writes it and finishes.
 */
package com.selribex.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.selribex.common.core.TouchImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageEditorActivity extends Activity {
	
	public final static int REQUEST_IMAGE_STUDIO = 13107;
	private ImageView btBrightness, btContrast, btSaturation, btHue;
	private View boxTools, boxSettings, boxSlider;
	/**
	 * Holds the tag of the last tapped colour tool: 1 brightness, 2 contrast, 3 saturation; any
	 * other value is treated as hue by both toolClickListener and applyColorFilter.
	 */
	private int selectedTool;
	private SeekBar seeker;
	/**
	 * Each of the four tool values starts at 50, which applyColorFilter maps to no change:
	 * brightness offset 0, contrast factor 1, saturation 1 and hue rotation 0.
	 */
	private int brightnessValue = 50;
	private int saturationValue = 50;
	private int contrastValue = 50;
	private int hueValue = 50;
	private TouchImage touchImage;
	private int maxWidth;
	private Uri imageUri;
	private Bitmap bitmap;
	private ImageView btRotateLeft, btRotateRight, btFlipH, btFlipV, btSettings, btCloseSettings, btDone;
	private View doneContainer;
	private Handler handler = new Handler();
	private View topBar, topBarConfirm, contentEdit;
	private TextView titleText;
	private Matrix matrix;
	/**
	 * Degrees passed to rotateCenterImage per tap; the default of 90 is replaced by the
	 * "rotationAngle" intent extra when present.
	 */
	private int rotationAngle = 90;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppUtils.getIDLayout("image_studio", this));
		imageUri = getIntent().getData();
		maxWidth = getIntent().getIntExtra("max_width", 0);
		rotationAngle = getIntent().getIntExtra("rotationAngle", 90);
		AppSettings.topBarHeight = (int)(152 * AppSettings.appScale);
		AppSettings.statusBarHeight = AppUtils.getStatusBarHeight(this);
		AppSettings.navigationHeight = AppUtils.getNavigationBarHeight(this);
		
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)findViewById(AppUtils.getID("content", this)).getLayoutParams();
		// The content area fills the screen minus the status and navigation bars and is pushed
		// below the status bar by the same amount.
		flp.height = AppSettings.screenHeight - AppSettings.navigationHeight - AppSettings.statusBarHeight;
		flp.topMargin = AppSettings.statusBarHeight;
		topBar = findViewById(AppUtils.getID("topBar", this));
		flp = (FrameLayout.LayoutParams)topBar.getLayoutParams();
		flp.height = AppSettings.topBarHeight;
		titleText = (TextView)findViewById(AppUtils.getID("txtTitle", this));
		titleText.setTypeface(AppSettings.fontRegular);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
		TextView txtOk = (TextView)findViewById(AppUtils.getID("txtOk", this));
		txtOk.setTypeface(AppSettings.fontRegular);
		txtOk.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
		
		txtOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				topBar.setVisibility(View.VISIBLE);
				// Slides the confirm bar up out of view and hides it when the animation ends,
				// while the normal top bar slides down into place; the tool strip is then shown
				// through showToolsRunnable.
				AppUtils.playAnimatorFloat(topBarConfirm, "y", 0, -AppSettings.topBarHeight, 400, null,
						new AnimatorListenerAdapter() {
							public void onAnimationEnd(Animator animation) {
								super.onAnimationEnd(animation);
								topBarConfirm.setVisibility(View.GONE);
							};
						});
				AppUtils.playAnimatorFloat(topBar, "y", -AppSettings.topBarHeight, 0, 400, null,null);
				handler.post(showToolsRunnable);
			}
		});
		topBarConfirm = findViewById(AppUtils.getID("topBarConfirm", this));
		flp = (FrameLayout.LayoutParams)topBarConfirm.getLayoutParams();
		flp.height = AppSettings.topBarHeight;
		
		TextView txtInput = (TextView)findViewById(AppUtils.getID("txtRetry", this));
		txtInput.setTypeface(AppSettings.fontLight);
		txtInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45 * AppSettings.appScale);
		
		contentEdit = findViewById(AppUtils.getID("contentEdit", this));
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)contentEdit.getLayoutParams();
		// The edit area is the content height minus one top bar, e.g. 1920 - 60 - 120 - 152 = 1588
		// px.
		llp.height = AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight - AppSettings.topBarHeight;
		
		boxSlider = findViewById(AppUtils.getID("boxSlider", this));
		boxSettings = findViewById(AppUtils.getID("boxSettings", this));
		boxTools = findViewById(AppUtils.getID("boxTools", this));
		flp = (FrameLayout.LayoutParams)boxTools.getLayoutParams();
		flp.height = AppSettings.topBarHeight;
		// The settings and slider panels reuse the tool strip's LayoutParams instance, so all
		// three share one height and a later change to it affects each of them.
		boxSettings.setLayoutParams(flp);
		boxSlider.setLayoutParams(flp);
		
		
		btRotateLeft = (ImageView)findViewById(AppUtils.getID("btRotateLeft", this));
		btRotateLeft.setOnClickListener(rotateLeftListener);
		flp = (FrameLayout.LayoutParams)btRotateLeft.getLayoutParams();
		// Tool buttons are 70% of the top bar height, and the same LayoutParams object is assigned
		// to every following button, so they stay the same size.
		flp.width = (int)(AppSettings.topBarHeight * 0.7);
		flp.height = (int)(AppSettings.topBarHeight * 0.7);
		
		btRotateRight = (ImageView)findViewById(AppUtils.getID("btRotateRight", this));
		btRotateRight.setOnClickListener(rotateRightListener);
		btRotateRight.setLayoutParams(flp);
		btFlipH = (ImageView)findViewById(AppUtils.getID("btFlipH", this));
		btFlipH.setOnClickListener(flipHListener);
		btFlipH.setLayoutParams(flp);
		btFlipV = (ImageView)findViewById(AppUtils.getID("btFlipV", this));
		btFlipV.setOnClickListener(flipVListener);
		btFlipV.setLayoutParams(flp);
		btSettings = (ImageView)findViewById(AppUtils.getID("btSettings", this));
		btSettings.setLayoutParams(flp);
		btSettings.setOnClickListener(settingsListener);
		btBrightness = (ImageView)findViewById(AppUtils.getID("btBrightness", this));
		btBrightness.setLayoutParams(flp);
		btBrightness.setTag(1);
		btBrightness.setOnClickListener(toolClickListener);
		btContrast = (ImageView)findViewById(AppUtils.getID("btContrast", this));
		btContrast.setLayoutParams(flp);
		btContrast.setTag(2);
		btContrast.setOnClickListener(toolClickListener);
		btSaturation = (ImageView)findViewById(AppUtils.getID("btSaturation", this));
		btSaturation.setLayoutParams(flp);
		btSaturation.setTag(3);
		btSaturation.setOnClickListener(toolClickListener);
		btHue = (ImageView)findViewById(AppUtils.getID("btHue", this));
		btHue.setLayoutParams(flp);
		btHue.setTag(4);
		btHue.setOnClickListener(toolClickListener);
		btCloseSettings = (ImageView)findViewById(AppUtils.getID("btCloseSettings", this));
		btCloseSettings.setLayoutParams(flp);
		btCloseSettings.setOnClickListener(closeSettingsListener);
		seeker = (SeekBar)findViewById(AppUtils.getID("seeker", this));
		seeker.setOnSeekBarChangeListener(seekBarListener);
		btDone = (ImageView)findViewById(AppUtils.getID("btDone", this));
		flp = (FrameLayout.LayoutParams)btDone.getLayoutParams();
		flp.width = (int)(150 * AppSettings.appScale);
		flp.height = (int)(173 * AppSettings.appScale);
		
		doneContainer = findViewById(AppUtils.getID("doneContainer", this));
		doneContainer.setOnClickListener(doneClickListener);
		
		flp = (FrameLayout.LayoutParams)doneContainer.getLayoutParams();
		flp.width = (int)(150 * AppSettings.appScale) + (int)(AppSettings.density * 10);
		flp.height = (int)(173 * AppSettings.appScale) + (int)(AppSettings.density * 20);
		// Places the done button at the right edge, just above the tool strip: the screen height
		// minus the system bars, minus two bar heights (title bar and tool strip), minus its own
		// height.
		doneContainer.setY(AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight
				- AppSettings.topBarHeight * 2 - flp.height);
		doneContainer.setX(AppSettings.screenWidth - flp.width);
		
		TextView txtDone = (TextView)findViewById(AppUtils.getID("txtDone", this));
		txtDone.setTypeface(AppSettings.fontSemiBold);
		txtDone.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27 * AppSettings.appScale);
		touchImage = (TouchImage)findViewById(AppUtils.getID("picture", this));
		touchImage.canDrag = false;
		flp = (FrameLayout.LayoutParams)touchImage.getLayoutParams();
		// The picture area is the edit area minus one more bar height, which leaves room for the
		// tool strip below it.
		flp.height = llp.height - AppSettings.topBarHeight;
		touchImage.setViewSize(new Point(AppSettings.screenWidth, flp.height));
		try {
			InputStream begin = getContentResolver().openInputStream(imageUri);
			BitmapFactory.Options bo = new BitmapFactory.Options();
			// First pass reads only the image dimensions so that a sample size for a 1080x1920
			// target can be picked before any pixels are decoded.
			bo.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(begin, null, bo);
			bo.inSampleSize = AppUtils.calculateInSampleSize(bo, 1080, 1920);
			begin.close();
			// The first stream was consumed by the bounds pass, so the URI is opened again for the
			// real decode with the computed sample size.
			InputStream is = getContentResolver().openInputStream(imageUri);
			bo.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(is, null, bo);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			// If the image cannot be read, the activity ends at once with RESULT_CANCELED and none
			// of the setup below runs.
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		if (maxWidth > 0 && bitmap.getWidth() > maxWidth) {
			// Scales down keeping the aspect ratio, e.g. 2000x1500 with max_width 1000 becomes
			// 1000x1500*1000/2000 = 1000x750; images that are already narrow enough are left
			// alone.
			bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, bitmap.getHeight() * maxWidth / bitmap.getWidth(), true);
		}
		
		// Uniform scale that fits the image height to the view height, e.g. a 1200 px view and a
		// 1500 px bitmap give 0.8; it is applied before centerImage centres the result.
		float faceW = (float) touchImage.getLayoutParams().height / bitmap.getHeight();
		touchImage.setImageBitmap(bitmap);
		matrix = new Matrix();
		matrix.postScale(faceW, faceW);
		touchImage.matrix = matrix;
		touchImage.centerImage();
		
		handler.postDelayed(new Runnable() {
			public void run() {
				// Run after a 100 ms delay instead of directly in onCreate.
				AppUtils.showSystemUI(ImageEditorActivity.this);
			};
		}, 100);
	}
	
	private Runnable showToolsRunnable = new Runnable() {
		
		@Override
		public void run() {
			boxTools.setVisibility(View.VISIBLE);
			doneContainer.setVisibility(View.VISIBLE);
			// Slides the tool strip up from just below the edit area to its last bar-height band,
			// while the done button fades in.
			AppUtils.playAnimatorFloat(boxTools, "y", contentEdit.getHeight(), contentEdit.getHeight() - AppSettings.topBarHeight, 400, null, null);
			AppUtils.playAnimatorFloat(doneContainer, "alpha", 0, 1, 200, null, null); 
		}
	};
	private OnClickListener doneClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Output size comes from the image's current rectangle inside the view, and the view
			// is panned by that rectangle's left and top before being drawn into a canvas of
			// exactly that size.
			RectF rect = touchImage.getImageRect();
			MyLog.d(rect.toString());
			Bitmap b = Bitmap.createBitmap((int)rect.width(),(int)rect.height(), Bitmap.Config.ARGB_8888); 
			Canvas c = new Canvas(b);
			touchImage.setVisibility(View.GONE);
			touchImage.pan(rect.left, rect.top);
			touchImage.draw(c);
			OutputStream os = null;
			Uri uri = null;
			try {
				// Any failure in getting or opening the target file cancels the activity before
				// anything is written.
				uri = AppUtils.getMyFileImage(ImageEditorActivity.this, false, null, null).fileUri;
				os = getContentResolver().openOutputStream(uri);
			} catch (IOException e) {
				Intent data = new Intent();
				
				setResult(RESULT_CANCELED, data);
				finish();
				return;
			}
			// JPEG at quality 100; the URI is put in the result only after the stream has closed
			// without error.
			b.compress(CompressFormat.JPEG, 100, os);
			try {
				os.close();
			} catch (IOException e) {
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			Intent data = new Intent();
			data.setData(uri);
			setResult(RESULT_OK, data);
			finish();
			// The fade transition has to follow finish to replace the default exit animation.
			overridePendingTransition(AppUtils.getIDAnim("fade_in", ImageEditorActivity.this), AppUtils.getIDAnim("fade_out", ImageEditorActivity.this));
		}
	}; 
	private OnClickListener rotateLeftListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Rotation left and right differ only in the sign of rotationAngle.
			touchImage.rotateCenterImage(-rotationAngle);
		}
	};
	private OnClickListener rotateRightListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			touchImage.rotateCenterImage(rotationAngle);
		}
	};
	private OnClickListener flipHListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			touchImage.flipH();
		}
	};
	private OnClickListener flipVListener = new OnClickListener() {
		
		@Override
		public void onClick(View view) {
			touchImage.flipV();
		}
	};
	private OnClickListener settingsListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			boxSettings.setVisibility(View.VISIBLE);
			// Swaps panels in one 400 ms step: the tool strip drops below the edit area while the
			// settings strip rises into the same band.
			AppUtils.playAnimatorFloat(boxTools, "y", contentEdit.getHeight() - AppSettings.topBarHeight, contentEdit.getHeight(), 400, null, null);
			AppUtils.playAnimatorFloat(boxSettings, "y", contentEdit.getHeight(), contentEdit.getHeight() - AppSettings.topBarHeight, 400, null, null);
		}
	};
	private OnClickListener closeSettingsListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reverses settingsListener's swap, and also lowers the slider when it is showing so
			// that it does not stay above a hidden settings strip.
			AppUtils.playAnimatorFloat(boxTools, "y", contentEdit.getHeight(), contentEdit.getHeight() - AppSettings.topBarHeight, 400, null, null);
			AppUtils.playAnimatorFloat(boxSettings, "y", contentEdit.getHeight() - AppSettings.topBarHeight, contentEdit.getHeight(), 400, null, null);
			if(boxSlider.getVisibility() == View.VISIBLE){
				handler.post(hideSliderRunnable);
			}
		}
	};
	private Runnable showSliderRunnable = new Runnable() {
		
		@Override
		public void run() {
			// myH is the bottom of the picture area, the same reference used when the done button
			// was first placed in onCreate.
			int myH = AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight - AppSettings.topBarHeight * 2;
			int offset = doneContainer.getHeight() - (int)(AppSettings.density * 10);
			// Raises the slider so that it sits just above the settings strip and lifts the done
			// button by about its own height so the slider does not cover it.
			AppUtils.playAnimatorFloat(boxSlider, "y", contentEdit.getHeight(), contentEdit.getHeight() - boxSlider.getHeight() * 2, 400, null, null);
			AppUtils.playAnimatorFloat(doneContainer, "y", myH - doneContainer.getHeight(), myH - offset * 2, 400, null, null);
		}
	};
	
	private Runnable hideSliderRunnable = new Runnable() {
		
		@Override
		public void run() {
			int myH = AppSettings.screenHeight - AppSettings.statusBarHeight - AppSettings.navigationHeight - AppSettings.topBarHeight * 2;
			int offset = doneContainer.getHeight() - (int)(AppSettings.density * 10);
			// Animates back to the positions before showSliderRunnable and sets the slider to GONE
			// only after the animation, so closeSettingsListener's visibility check stays true
			// until then.
			AppUtils.playAnimatorFloat(boxSlider, "y", contentEdit.getHeight() - offset * 2, contentEdit.getHeight(), 400, null, new AnimatorListenerAdapter() {
				
				public void onAnimationEnd(android.animation.Animator animation) {
					super.onAnimationEnd(animation);
					boxSlider.setVisibility(View.GONE);
				};
			});
			AppUtils.playAnimatorFloat(doneContainer, "y", myH - doneContainer.getHeight() * 2, myH - doneContainer.getHeight(), 400, null, null);
		}
	};
	
	private OnClickListener toolClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// selectedTool has to be set before setProgress: setProgress can fire
			// onProgressChanged, which stores the progress in the field of the currently selected
			// tool, so the old tool's value would otherwise be overwritten.
			selectedTool = (Integer) v.getTag();
			if (selectedTool == 1) {
				seeker.setProgress(brightnessValue);
			} else if (selectedTool == 2) {
				seeker.setProgress(contrastValue);
			} else if (selectedTool == 3) {
				seeker.setProgress(saturationValue);
			} else {
				seeker.setProgress(hueValue);
			}
			boxSlider.setVisibility(View.VISIBLE);
			btBrightness.setSelected(false);
			btContrast.setSelected(false);
			btSaturation.setSelected(false);
			btHue.setSelected(false);
			v.setSelected(true);
			// Posted instead of run directly, so the slider has been made VISIBLE before its
			// height is read for the animation.
			handler.post(showSliderRunnable);
		}
	};
	
	private SeekBar.OnSeekBarChangeListener seekBarListener = new OnSeekBarChangeListener() {
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Both callbacks rebuild the filter, so the preview follows the drag and is redrawn
			// once more on release.
			applyColorFilter(seeker, seeker.getProgress());
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			applyColorFilter(seeker, seeker.getProgress());
		}
	};
	
	private float clamp (float value, float range) {
		// Limits value to the closed range from -range to range, e.g. clamp(200, 180) gives 180
		// and clamp(-200, 180) gives -180.
		return Math.min(range, Math.max(-range, value));
	}

	private void applyColorFilter(SeekBar seekBar, int progress) {
		// Does nothing after finish has started, since the view may already be going away.
		if(isFinishing()) return;
		ColorMatrix cm = new ColorMatrix();
		// 9999 leaves the stored values untouched
		if (progress != 9999) {
			if (selectedTool == 1) {
				brightnessValue = progress;
			} else if (selectedTool == 2) {
				contrastValue = progress;
			} else if (selectedTool == 3) {
				saturationValue = progress;
			} else {
				hueValue = progress;
			}
		}
		// Every call rebuilds the whole matrix from all four stored values, so the order in which
		// the tools were moved has no effect on the result.
		float contrast = contrastValue * 1f;
		float brightness = brightnessValue - 50;
		// Contrast 50 gives factor 1 and 100 gives 2; brightness is an offset centred on 50, e.g.
		// 80 adds 30 to each colour channel.
		float contrastFactor = contrast / 50;
		float saturationValue = this.saturationValue;
		int hueVal = hueValue;
		// The slider value is mapped so that 50 gives saturation 1 (unchanged), 0 gives 0 (grey)
		// and 100 gives 2.
		cm.setSaturation(2f * saturationValue / 100);
		float[] ct = cm.getArray();
		
		// Scales the red, green and blue rows of the saturation matrix by the contrast factor and
		// adds brightness to their offset entries (indices 4, 9 and 14); the alpha row (15 to 19)
		// is copied unchanged.
		cm.set(new float[]{
				contrastFactor * ct[0],
				contrastFactor * ct[1],
				contrastFactor * ct[2],
				contrastFactor * ct[3],
				contrastFactor * ct[4] + brightness,
				contrastFactor * ct[5],
				contrastFactor * ct[6],
				contrastFactor * ct[7],
				contrastFactor * ct[8],
				contrastFactor * ct[9] + brightness,
				
				contrastFactor * ct[10],
				contrastFactor * ct[11],
				contrastFactor * ct[12],
				contrastFactor * ct[13],
				contrastFactor * ct[14] + brightness,
				
				ct[15],
				ct[16],
				ct[17],
				ct[18],
				ct[19]
		});
	
		//hue
		hueVal = (hueVal - 50) * 360 / 100;
		
		// Integer arithmetic above maps 0..100 to -180..180 degrees, e.g. hueValue 75 gives
		// 25*360/100 = 90, so the angle is pi/2 with c = 0 and s = 1; a value of 51 truncates to 3
		// degrees.
		float hueRadians = clamp(hueVal, 180.f) / 180 * (float) Math.PI;
		float c = (float) Math.cos(hueRadians);
		float s = (float) Math.sin(hueRadians);
		
		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;
		// The hue rotation is concatenated after the contrast, brightness and saturation matrix,
		// and its alpha and last rows are identity, so transparency is left unchanged.
		cm.postConcat(new ColorMatrix(new float[] {
				lumR + c * (1 - lumR) + s * (-lumR), lumG + c*(-lumG) + s*(-lumG), lumB + c*(-lumB) + s*(1-lumB), 0, 0, 
				lumR + c*(-lumR) + s*0.143f, lumG + c*(1-lumG) + s*0.140f, lumB + c*(-lumB) + s*(-0.283f), 0, 0, 
				lumR + c*(-lumR) + s*(-(1-lumR)), lumG + c*(-lumG) + s*(lumG), lumB + c*(1-lumB) + s*(lumB), 0, 0, 
				0, 0, 0, 1, 0, 
				0, 0, 0, 0, 1 
		})); 
		// A new filter object replaces the previous one on each call.
		touchImage.setColorFilter(new ColorMatrixColorFilter(cm));
	}
}
