/*
 * Builds and drives a registration screen. onCreate sizes each view from AppSettings scale values,
 * stretches the form so the sign-in panel sits at the bottom when everything fits, and watches the
 * window's visible height to shrink or restore the content. A tap on the photo area opens
 * CropActivity and then ImageEditorActivity, and the returned image becomes photoBitmap. The
 * sign-up button checks the fields locally, shows a loading overlay and calls
 * WSManager.doCreateConsumer. ServerEvent reads the reply, hides the overlay and shows either the
 * success panel or an error alert; the success button and the sign-in label both close this screen
 * and open LoginActivity.
 */
package com.selribex.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.siyamed.shapeimageview.mask.PorterShapeImageView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.MyFile;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.support.SupportHelpers;

import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignupActivity extends FragmentActivity implements WSManager.WSServerListener, MyAlert.MyAlertListener {

	/**
	 * Created with the activity, so posted tasks run on that thread; ServerEvent makes its view
	 * changes by posting through it rather than touching the views directly.
	 */
	private Handler handler = new Handler();

	private View contentView;
	private LinearLayout signupPanel;
	private RelativeLayout loginPanel;

	private FrameLayout loadingPanel;
	private ImageView loadingImage;

	/**
	 * Accumulated in onCreate from the pattern height, its bottom margin and the top label's
	 * measured height and margins, and read once to decide whether the form is stretched.
	 */
	private int headerHeight=0;
	private int availableHeight=0;
	/**
	 * The sign-in panel's natural measured height plus 40 density-scaled pixels of extra room.
	 */
	private int loginPanelHeight=0;

	private EditText nameEdit;
	private EditText usernameEdit;
	private EditText emailEdit;
	private EditText passwordEdit;
	private PorterShapeImageView picImage;

	/**
	 * Stays null until the image editor returns a picture; it is passed to doCreateConsumer as is,
	 * so a sign-up without a photo sends null.
	 */
	private Bitmap photoBitmap;
	private MyFile imageFile;
	/**
	 * Restored from the saved state and used in place of imageFile when the activity was recreated
	 * while the crop screen was open, since imageFile is then null.
	 */
	private Uri imageFileUri;

	private View decorView;
	/**
	 * Zero until the first global layout pass, which only records a baseline without resizing
	 * anything.
	 */
	private int lastVisibleHeight;

	private View successPanel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppUtils.getIDLayout("activity_signup", this));
		// Reading the URI back lets onActivityResult still hand the picked image to the editor
		// after the activity has been recreated.
		if (savedInstanceState != null)
			imageFileUri = savedInstanceState.getParcelable("imageFileUri");

		contentView = findViewById(AppUtils.getID("content", this));
		final TextView labelTop = (TextView)findViewById(AppUtils.getID("labelTop", this));
		picImage = (PorterShapeImageView)findViewById(AppUtils.getID("pic", this));
		signupPanel = (LinearLayout)findViewById(AppUtils.getID("panelSignup", this));
		loginPanel = (RelativeLayout)findViewById(AppUtils.getID("panelLogin", this));

		loadingPanel = (FrameLayout)findViewById(AppUtils.getID("panelLoading", this));
		// Giving the overlay a click listener makes it clickable, so taps on it are consumed there
		// instead of reaching the form underneath.
		loadingPanel.setOnClickListener(AppSettings.emptyClick);
		loadingImage = (ImageView)findViewById(AppUtils.getID("loading", this));
		successPanel = findViewById(AppUtils.getID("panelSuccess", this));
		{
			ImageView s = (ImageView)findViewById(AppUtils.getID("successLogo", this));
			ViewGroup.LayoutParams lp = s.getLayoutParams();
			AppUtils.setLayoutParams(lp, 170f*AppSettings.appScale, 170f*AppSettings.appScale, -1f, 80f*AppSettings.appScale, 80f*AppSettings.appScale, 80f*AppSettings.appScale);

			TextView s1 = (TextView)findViewById(AppUtils.getID("successLine1", this));
			AppUtils.setTextProperties(s1, AppSettings.fontLight, 80f* AppSettings.appScale);
			ViewGroup.LayoutParams lp1 = s1.getLayoutParams();
			AppUtils.setLayoutParams(lp1, -1f, -1f, -1f, 80f*AppSettings.appScale, 80f*AppSettings.appScale, 80f*AppSettings.appScale);

			View s2 = findViewById(AppUtils.getID("successSep", this));
			ViewGroup.LayoutParams lp2 = s2.getLayoutParams();
			AppUtils.setLayoutParams(lp2, 170f*AppSettings.appScale, -1f, -1f, 80f*AppSettings.appScale, -1f, -1f);

			TextView s3 = (TextView)findViewById(AppUtils.getID("successLine2", this));
			AppUtils.setTextProperties(s3, AppSettings.fontRegular, 80f* AppSettings.appScale);
			ViewGroup.LayoutParams lp3 = s3.getLayoutParams();
			AppUtils.setLayoutParams(lp3, -1f, -1f, -1f, 80f*AppSettings.appScale, 80f*AppSettings.appScale, 80f*AppSettings.appScale);

			Button s4 = (Button)findViewById(AppUtils.getID("btOkSuccess", this));
			ViewGroup.LayoutParams lp6 = s4.getLayoutParams();
			AppUtils.setLayoutParams(lp6, AppSettings.screenWidth*0.8f, 136f*AppSettings.appScale,-1f, -1f, -1f, -1f);
			AppUtils.setTextProperties(s4, AppSettings.fontRegular, 45f* AppSettings.appScale);
			s4.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The screen is finished before LoginActivity is started, so going back from
					// the login screen does not return here; the sign-in label does the same.
					finish();
					overridePendingTransition(AppUtils.getIDAnim("fade_in", SignupActivity.this), AppUtils.getIDAnim("fade_out", SignupActivity.this));
					Intent i = new Intent(getApplicationContext(), LoginActivity.class);
					startActivity(i);
					overridePendingTransition(AppUtils.getIDAnim("fade_in", SignupActivity.this), AppUtils.getIDAnim("fade_out", SignupActivity.this));
				}
			});
		}

		final FrameLayout.LayoutParams pattern_lp = (FrameLayout.LayoutParams)findViewById(AppUtils.getID("pattern", this)).getLayoutParams();
		pattern_lp.width = AppSettings.screenWidth;
		// Keeps the 1245:526 proportion of the pattern; for a screen width of 1080, integer
		// division gives 1080*526/1245 = 456.
		pattern_lp.height = AppSettings.screenWidth*526/1245;
		int pattern_height = pattern_lp.height;

		headerHeight += pattern_lp.height;
		pattern_lp.bottomMargin = (int)(105f*AppSettings.appScale);
		headerHeight += pattern_lp.bottomMargin;

		// A null result from getMyFileImage ends the tap with no crop screen opened.
		findViewById(AppUtils.getID("picTapArea", this)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageFile = AppUtils.getMyFileImage(SignupActivity.this, false, null, null);

				if (imageFile == null)
					return;

				// create intent to Crop Activity
				Intent intent = new Intent("android.intent.action.VIEW", Uri.EMPTY, SignupActivity.this, CropActivity.class);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, imageFile);
				intent.putExtra("shape", "square");
				intent.putExtra("usePicker", true);
				intent.putExtra("useCrop", true);
				// Request code 3 is matched in onActivityResult, which then chains to the image
				// editor.
				startActivityForResult(intent, 3);
				overridePendingTransition(AppUtils.getIDAnim("fade_in", SignupActivity.this), AppUtils.getIDAnim("fade_out", SignupActivity.this));
			}
		});

		final FrameLayout.LayoutParams content_lp = (FrameLayout.LayoutParams)contentView.getLayoutParams();
		// Content fills the screen between the status bar and the navigation bar;
		// resetContentHeight uses the same formula, so the two must change together.
		content_lp.height = AppSettings.screenHeight-AppSettings.statusBarHeight-AppSettings.navigationHeight;
		content_lp.topMargin = AppSettings.statusBarHeight;
		availableHeight = AppSettings.screenHeight-AppSettings.statusBarHeight-AppSettings.navigationHeight;

		//set picbox properties
		{
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)picImage.getLayoutParams();
			// Picture width is 455/1245 of the screen and height is 395/526 of the pattern; for
			// width 1080 and pattern height 456 that gives 394 by 342.
			lp.width = AppSettings.screenWidth*455/1245;
			lp.height = pattern_height*395/526;
			lp.topMargin = (int)(4*AppSettings.appScale);

			TextView labelAddPhoto = (TextView)findViewById(AppUtils.getID("labelAddPhoto", this));
			labelAddPhoto.setTypeface(AppSettings.fontRegular);
			labelAddPhoto.setTextSize(TypedValue.COMPLEX_UNIT_PX, 54f*AppSettings.appScale);

			FrameLayout.LayoutParams boxPlusLp = (FrameLayout.LayoutParams)findViewById(AppUtils.getID("boxPlus", this)).getLayoutParams();
			// Places the add-photo box 20 scaled pixels below the bottom of the picture.
			boxPlusLp.topMargin = lp.height+(int)(20*AppSettings.appScale);

			LinearLayout.LayoutParams l = (LinearLayout.LayoutParams)findViewById(AppUtils.getID("iconPlus", this)).getLayoutParams();
			l.width = (int)(52*AppSettings.appScale);
			l.height = (int)(52*AppSettings.appScale);
		}

		//set labeltop properties
		labelTop.setTypeface(AppSettings.fontLight);
		labelTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, 74f*AppSettings.appScale);
		headerHeight += labelTop.getMeasuredHeight();
		final LinearLayout.LayoutParams labelTop_lp = (LinearLayout.LayoutParams)labelTop.getLayoutParams();
		labelTop_lp.topMargin = (int)(130f*AppSettings.appScale);
		labelTop_lp.bottomMargin = (int)(60f*AppSettings.appScale);
		headerHeight += labelTop_lp.topMargin;
		headerHeight += labelTop_lp.bottomMargin;

		//set edittext box properties
		{
			View boxName = findViewById(AppUtils.getID("boxName", this));
			LinearLayout.LayoutParams box_lp = (LinearLayout.LayoutParams)boxName.getLayoutParams();
			box_lp.bottomMargin = (int)(50f*AppSettings.appScale);
			box_lp.width = (int)(AppSettings.screenWidth*0.8);
			boxName.setMinimumHeight((int)(136f*AppSettings.appScale));

			View boxSurname = findViewById(AppUtils.getID("boxSurname", this));
			LinearLayout.LayoutParams box2_lp = (LinearLayout.LayoutParams)boxSurname.getLayoutParams();
			box2_lp.bottomMargin = (int)(50f*AppSettings.appScale);
			box2_lp.width = (int)(AppSettings.screenWidth*0.8);
			boxSurname.setMinimumHeight((int)(136f*AppSettings.appScale));

			View boxEmail = findViewById(AppUtils.getID("boxEmail", this));
			LinearLayout.LayoutParams box3_lp = (LinearLayout.LayoutParams)boxEmail.getLayoutParams();
			box3_lp.bottomMargin = (int)(50f*AppSettings.appScale);
			box3_lp.width = (int)(AppSettings.screenWidth*0.8);
			boxEmail.setMinimumHeight((int)(136f*AppSettings.appScale));

			View boxPassword = findViewById(AppUtils.getID("boxPassword", this));
			LinearLayout.LayoutParams box4_lp = (LinearLayout.LayoutParams)boxPassword.getLayoutParams();
			box4_lp.bottomMargin = (int)(50f*AppSettings.appScale);
			box4_lp.width = (int)(AppSettings.screenWidth*0.8);
			boxPassword.setMinimumHeight((int)(136f*AppSettings.appScale));
		}

		nameEdit = (EditText)findViewById(AppUtils.getID("editName", this));
		nameEdit.setTypeface(AppSettings.fontRegular);
		nameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f*AppSettings.appScale);

		usernameEdit = (EditText)findViewById(AppUtils.getID("editUsername", this));
		usernameEdit.setTypeface(AppSettings.fontRegular);
		usernameEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f*AppSettings.appScale);

		emailEdit = (EditText)findViewById(AppUtils.getID("editEmail", this));
		emailEdit.setTypeface(AppSettings.fontRegular);
		emailEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f*AppSettings.appScale);

		passwordEdit = (EditText)findViewById(AppUtils.getID("editPassword", this));
		passwordEdit.setTypeface(AppSettings.fontRegular);
		passwordEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40f*AppSettings.appScale);

		final Button btSign = (Button)findViewById(AppUtils.getID("btSign", this));
		final LinearLayout.LayoutParams btSign_lp = (LinearLayout.LayoutParams)btSign.getLayoutParams();
		btSign_lp.bottomMargin = (int)(50f*AppSettings.appScale);
		btSign_lp.width = (int)(AppSettings.screenWidth*0.8);
		btSign_lp.height = (int)(136f*AppSettings.appScale);
		btSign.setTypeface(AppSettings.fontRegular);
		btSign.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f*AppSettings.appScale);
		btSign.setOnClickListener(signupClickListener);

		TextView labelSign = (TextView)findViewById(AppUtils.getID("labelSign", this));
		labelSign.setTypeface(AppSettings.fontBold);
		labelSign.setTextSize(TypedValue.COMPLEX_UNIT_PX, 45f*AppSettings.appScale);
		labelSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(AppUtils.getIDAnim("fade_in", SignupActivity.this), AppUtils.getIDAnim("fade_out", SignupActivity.this));
				Intent i = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(i);
				overridePendingTransition(AppUtils.getIDAnim("fade_in", SignupActivity.this), AppUtils.getIDAnim("fade_out", SignupActivity.this));
			}
		});

		// Measures with the screen width as a maximum and an unbounded height to get the panel's
		// natural height before any layout pass has run.
		loginPanel.measure(View.MeasureSpec.makeMeasureSpec(AppSettings.screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		loginPanelHeight = loginPanel.getMeasuredHeight() + (int)(40f*AppSettings.density);

		signupPanel.measure(View.MeasureSpec.makeMeasureSpec(AppSettings.screenWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// When the header, form and sign-in panel fit, the form is stretched so the sign-in panel
		// ends up at the bottom. For example, with 1800 available, a 700 header and a 200 sign-in
		// panel, the form becomes 900. When they don't fit, the form keeps its natural height.
		if (headerHeight + signupPanel.getMeasuredHeight() + loginPanelHeight < availableHeight) {
			final LinearLayout.LayoutParams loginPanel_lp = (LinearLayout.LayoutParams) signupPanel.getLayoutParams();
			loginPanel_lp.height = availableHeight - headerHeight - loginPanelHeight;
			signupPanel.setLayoutParams(loginPanel_lp);
		}

		decorView = getWindow().getDecorView();
		// Compares each new visible window height with the previous one: a drop shrinks the
		// content by exactly the lost amount, and any rise restores the full height rather than
		// adding back only the difference.
		decorView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					private final Rect windowFrame = new Rect();

					@Override
					public void onGlobalLayout() {
						decorView.getWindowVisibleDisplayFrame(windowFrame);
						int visibleHeight = windowFrame.height();

						if (lastVisibleHeight != 0) {
							if (lastVisibleHeight > visibleHeight) {
								// For example, if the visible height falls from 1920 to 1100, the
								// content shrinks by 820.
								int available = lastVisibleHeight - windowFrame.height();
								shrinkContentHeight(available);
							}
							else if (lastVisibleHeight < visibleHeight) {
								resetContentHeight();
							}
						}
						lastVisibleHeight = visibleHeight;
					}
				});

		// Shows the system UI 100 ms after creation rather than immediately.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				AppUtils.showSystemUI(SignupActivity.this);
			}
		}, 100);
	}

	/**
	 * Subtracts from the current height, so two drops in a row add up; only resetContentHeight
	 * brings it back to the full value.
	 */
	private void shrinkContentHeight(int x) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)contentView.getLayoutParams();
		lp.height -= x;
		contentView.requestLayout();
	}

	private void resetContentHeight() {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)contentView.getLayoutParams();
		lp.height = AppSettings.screenHeight-AppSettings.statusBarHeight-AppSettings.navigationHeight;
		contentView.requestLayout();
	}

	/**
	 * Checks in order for empty fields, a valid email and the password rule, stopping at the first
	 * failure with a red alert before anything is sent.
	 */
	private View.OnClickListener signupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String email = emailEdit.getText().toString();
			String name = nameEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			String username = usernameEdit.getText().toString();

			// Only exactly empty text counts as missing, so a field of spaces passes this check.
			if (email.equals("") || name.equals("")|| password.equals("") || username.equals("")) {
				MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_MISSING_MANDATORY", SignupActivity.this)),
						AppUtils.getIDColor("RED", SignupActivity.this));
				return;
			}

			if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
				MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_INVALID_EMAIL", SignupActivity.this)),
						AppUtils.getIDColor("RED", SignupActivity.this));
				return;
			}

			// Requires 6 to 20 characters with at least one digit and one ASCII letter; "abc123"
			// matches, while "abcdefg" (no digit) and "a1b2" (too short) do not.
			Pattern pattern = Pattern.compile("^(?=.{6,20}$)(?=.*\\d)(?=.*[a-zA-Z])(.).*$");
			Matcher matcher = pattern.matcher(password);
			if (!matcher.matches()) {
				MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_PASSWORD_INVALID", SignupActivity.this)),
						AppUtils.getIDColor("RED", SignupActivity.this));
				return;
			}

			// show loading
			handler.post(showLoadingTask);
			AppUtils.hideKeyboard(SignupActivity.this, emailEdit.getWindowToken());
			// The overlay stays up until ServerEvent posts hideLoadingTask for this request's
			// reply.
			WSManager.doCreateConsumer(SignupActivity.this, name, username, email, password, photoBitmap);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed result from either the crop screen or the editor is ignored,
		// leaving the previous picture in place.
		if (resultCode != RESULT_OK)
			return;

		switch (requestCode) {
			case 3:
				// open image editor
				Intent intent = new Intent(SignupActivity.this, ImageEditorActivity.class);
				// Falls back to the restored URI when imageFile was lost to recreation.
				intent.setData(imageFile != null ? imageFile.fileUri : imageFileUri);
				startActivityForResult(intent, ImageEditorActivity.REQUEST_IMAGE_STUDIO);
				overridePendingTransition(AppUtils.getIDAnim("fade_in", SignupActivity.this), AppUtils.getIDAnim("fade_out", SignupActivity.this));
				break;
			case ImageEditorActivity.REQUEST_IMAGE_STUDIO:
				// The editor's result URI is shown first, and the bitmap is then taken from the
				// view's drawable, which must be a BitmapDrawable for the cast to hold.
				picImage.setImageURI(data.getData());
				photoBitmap = ((BitmapDrawable)picImage.getDrawable()).getBitmap();
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves whichever URI is current, so a second recreation still keeps it.
		outState.putParcelable("imageFileUri", imageFile != null ? imageFile.fileUri : imageFileUri);
	}

	@Override
	public void MyAlertOnButtonClick(int id, int buttonId) {
	}

	//show/hide loading panel
	private Runnable showLoadingTask = new Runnable() {
		@Override
		public void run() {
			((AnimationDrawable)loadingImage.getBackground()).start();
			loadingPanel.setVisibility(View.VISIBLE);
		}
	};

	private Runnable hideLoadingTask = new Runnable() {
		@Override
		public void run() {
			((AnimationDrawable)loadingImage.getBackground()).stop();
			loadingPanel.setVisibility(View.GONE);
		}
	};

	@Override
	public void ServerEvent(WSTask.QueueEntry qe) {
		// Replies that arrive once the screen is closing are dropped, so no alert or panel is
		// shown on a finishing activity.
		if (isFinishing())
			return;

		// Any non-200 code shows an error; HTTP 408 gets the no-internet message and every other
		// code the generic network error.
		if (qe.getResponseCode() != 200) {
			// no internet, probably a timeout
			if (qe.getResponseCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
				MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NO_INTERNET", SignupActivity.this)),
						AppUtils.getIDColor("RED", SignupActivity.this));
			else
				MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", SignupActivity.this)),
						AppUtils.getIDColor("RED", SignupActivity.this));

			handler.post(hideLoadingTask);
		} else {
			// A 200 reply for any other method is not handled here and leaves the overlay as it
			// is.
			if (qe.getMethod() == WSManager.WS_CREATE_CONSUMER) {
				// analyze response string
				int errCode;
				JsonParser parser = new JsonParser();
				// The body must be a JSON object with an "err" object holding an integer "code";
				// code 0 means the account was created.
				JsonObject base = parser.parse(qe.getResponse()).getAsJsonObject();
				JsonObject err = base.getAsJsonObject("err");
				errCode = err.getAsJsonPrimitive("code").getAsInt();

				if (errCode == 0) {
					// success, everything went well
					handler.post(new Runnable() {
						@Override
						public void run() {
							successPanel.setVisibility(View.VISIBLE);
						}
					});
				} else {
					// an error has occurred
					SupportHelpers.showErrorMessage(errCode, this, getSupportFragmentManager());
				}

				// Runs for both success and error codes, so the overlay is removed once the reply
				// has been handled.
				handler.post(hideLoadingTask);
			}
		}
	}
}
