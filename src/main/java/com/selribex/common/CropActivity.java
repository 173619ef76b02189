/*
 * Gets one image from the camera preview, the gallery picker or a passed input file, optionally
 * lets the user crop it in a square or 16:9 viewport, and writes it as a JPEG at quality 90 to the
 * output file named in the launching intent. onCreate reads the extras, wires the buttons and the
 * camera listener, and chooses which panel starts visible. The camera callback and
 * onActivityResult then send the decoded image either to the crop panel or straight to the output
 * file. All of these paths share outputFile, useCrop, bitmap and the handler, and each finishes
 * the activity with a result code for the caller.
 */
package com.selribex.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lyft.android.scissors2.CropView;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.FileCallback;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.Facing;
import com.selribex.common.model.MyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class CropActivity extends FragmentActivity {
    private CropView cropView;
    private View loadingPanel, cropPanel, sourcePanel;
    private ImageView loadingView, takePictureButton, switchCameraButton, galleryButton;
    /**
     * Both come from intent extras ("output", "input"). outputFile is the camera's write target
     * and also the final JPEG destination, so a captured picture is overwritten in place.
     */
    private MyFile outputFile, inputFile;
    /**
     * useCrop decides whether a captured or picked image goes to the crop panel or is written out
     * at once; usePicker decides whether the activity starts on the camera/gallery panel or
     * directly on cropping inputFile.
     */
    private boolean useCrop, usePicker;
    private Handler handler;
    /**
     * Holds the most recently decoded source image, reassigned on each path that loads one.
     */
    private Bitmap bitmap;
    private CameraView cameraView;

    /**
     * A Handler built with no looper argument binds to the calling thread's looper, here the main
     * thread, so every posted runnable may touch views.
     */
    public CropActivity() {
        handler = new Handler();
    }

    /**
     * Requires the loading view's background to be an AnimationDrawable, or the cast throws when
     * the runnable runs.
     */
    private Runnable showLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            ((AnimationDrawable) loadingView.getBackground()).start();
            loadingPanel.setVisibility(View.VISIBLE);
        }
    };

    private Runnable hideLoadingRunnable = new Runnable() {
        @Override
        public void run() {
            ((AnimationDrawable) loadingView.getBackground()).stop();
            loadingPanel.setVisibility(View.GONE);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 2 && data != null) {
                if (useCrop) {
                    // In crop mode the decode and the panel switch run on the handler 200 ms
                    // later, not inside this callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                InputStream inputStream = getContentResolver().openInputStream(data.getData());
                                bitmap = BitmapFactory.decodeStream(inputStream, null, null);

                                cropView.setImageBitmap(bitmap);
                                cropView.invalidate();

                                sourcePanel.setVisibility(View.GONE);
                                cropPanel.setVisibility(View.VISIBLE);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 200);
                } else {
                    // Without cropping, the picked image is re-encoded as JPEG quality 90 into
                    // outputFile's path whatever its original format. The empty result intent
                    // means the caller reads the image from the path it supplied.
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(data.getData());
                        bitmap = BitmapFactory.decodeStream(inputStream, null, null);

                        FileOutputStream out = new FileOutputStream(outputFile.file.getAbsolutePath());
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();

                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(AppUtils.getIDAnim("fade_in", this), AppUtils.getIDAnim("fade_out", this));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle myinstance) {
        super.onCreate(myinstance);
        setContentView(AppUtils.getIDLayout("activity_crop", CropActivity.this));

        // The "shape" extra must be present: "square" gives a 1.0 viewport and any other value
        // gives 16/9, about 1.78 wide per unit of height.
        float ratio;
        if (getIntent().getStringExtra("shape").equals("square")) {
            ratio = 1f;
        } else {
            ratio = 16f / 9f;
        }
        AppUtils.setLayoutParams(findViewById(AppUtils.getID("content", CropActivity.this)).getLayoutParams(), -1, AppSettings.screenHeight - AppSettings.navigationHeight, -1, -1, -1, -1);
        galleryButton = (ImageView) findViewById(AppUtils.getID("btGallery", CropActivity.this));

        takePictureButton = (ImageView) findViewById(AppUtils.getID("btTakePic", CropActivity.this));
        takePictureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taking a picture is ignored until the camera reports it is open. The image
                // arrives later in onPictureTaken below.
                if (cameraView != null && cameraView.isOpened()) {
                    cameraView.takePicture();
                }
            }
        });

        switchCameraButton = (ImageView) findViewById(AppUtils.getID("btSwitchCam", CropActivity.this));
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraView != null && cameraView.isOpened()) {
                    // Toggles between the front and back cameras, so each tap flips the current
                    // facing.
                    if (cameraView.getFacing() == Facing.FRONT) {
                        cameraView.setFacing(Facing.BACK);
                    } else {
                        cameraView.setFacing(Facing.FRONT);
                    }
                }
            }
        });

        // Sizes scale with appScale. For example, an appScale of 2 makes the gallery and switch
        // buttons 300 and the capture button 600, with an offset of 160.
        AppUtils.setLayoutParams(galleryButton.getLayoutParams(), 150 * AppSettings.appScale, 150 * AppSettings.appScale, -1, 80 * AppSettings.appScale, 80 * AppSettings.appScale, -1);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 2 here must match the check in onActivityResult, or the picked
                // image is never processed.
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, ""), 2);
            }
        });
        AppUtils.setLayoutParams(takePictureButton.getLayoutParams(), 300f * AppSettings.appScale, 300f * AppSettings.appScale, -1, 80 * AppSettings.appScale, -1, -1);
        AppUtils.setLayoutParams(switchCameraButton.getLayoutParams(), 150 * AppSettings.appScale, 150 * AppSettings.appScale, -1, 80 * AppSettings.appScale, -1, 80 * AppSettings.appScale);

        cameraView = (CameraView) findViewById(AppUtils.getID("camera", CropActivity.this));
        // Binding the camera to this activity's lifecycle lets the library open and close it with
        // the activity.
        cameraView.setLifecycleOwner(this);
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onPictureTaken(@NonNull PictureResult result) {
                super.onPictureTaken(result);
                // The picture is first written to outputFile.file, and the callbacks then reread
                // it through outputFile.fileUri, so that URI must address the same file.
                result.toFile(outputFile.file, new FileCallback() {
                    @Override
                    public void onFileReady(@Nullable File file) {
                        // In crop mode the saved picture is decoded after 100 ms and shown in the
                        // crop panel, hiding the source panel.
                        if (useCrop) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputStream inputStream = getContentResolver().openInputStream(outputFile.fileUri);
                                        bitmap = BitmapFactory.decodeStream(inputStream, null, null);

                                        cropView.setImageBitmap(bitmap);
                                        cropView.invalidate();

                                        sourcePanel.setVisibility(View.GONE);
                                        cropPanel.setVisibility(View.VISIBLE);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }, 100);
                        } else {
                            // Without cropping, the captured file is decoded and rewritten in
                            // place as JPEG quality 90, then the activity finishes with RESULT_OK
                            // and no fade transition.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        InputStream inputStream = getContentResolver().openInputStream(outputFile.fileUri);
                                        bitmap = BitmapFactory.decodeStream(inputStream, null, null);

                                        FileOutputStream out = new FileOutputStream(outputFile.file.getAbsolutePath());
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                                        out.flush();
                                        out.close();

                                        Intent intent = new Intent();
                                        setResult(RESULT_OK, intent);
                                        finish();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, 100);
                        }
                    }
                });
            }
        });
        AppUtils.setLayoutParams(cameraView.getLayoutParams(), AppSettings.screenWidth, AppSettings.screenHeight - AppSettings.navigationHeight, -1, -1, -1, -1);

        // When the extras are absent, images are used uncropped (useCrop false) and the source
        // panel is shown (usePicker true).
        useCrop = getIntent().getBooleanExtra("useCrop", false);
        usePicker = getIntent().getBooleanExtra("usePicker", true);

        // The "output" extra is required, and every save path writes to its file.
        outputFile = (MyFile) getIntent().getExtras().get("output");
        if (getIntent().getExtras().containsKey("input")) {
            inputFile = (MyFile) getIntent().getExtras().get("input");
        }

        cropView = (CropView) findViewById(AppUtils.getID("cropView", this));
        cropView.setViewportRatio(ratio);

        sourcePanel = findViewById(AppUtils.getID("panelSource", this));
        loadingPanel = findViewById(AppUtils.getID("panelLoading", this));
        cropPanel = findViewById(AppUtils.getID("panelCrop", this));

        loadingView = (ImageView) findViewById(AppUtils.getID("loading", this));

        TextView buttonCancel = (TextView) findViewById(AppUtils.getID("btCancel", CropActivity.this));
        buttonCancel.setTypeface(AppSettings.fontLight);
        buttonCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * AppSettings.appScale);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        TextView buttonChoose = (TextView) findViewById(AppUtils.getID("btChoose", CropActivity.this));
        buttonChoose.setTypeface(AppSettings.fontLight);
        buttonChoose.setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * AppSettings.appScale);
        buttonChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loading runnable is only queued, so it runs after this click handler has
                // already cropped and finished.
                handler.post(showLoadingRunnable);
                try {
                    // When crop returns null, nothing is written but RESULT_OK is still returned,
                    // so the caller gets whatever outputFile already holds.
                    Bitmap bitmap = cropView.crop();
                    if (bitmap != null) {
                        FileOutputStream out = new FileOutputStream(outputFile.file.getAbsolutePath());
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.flush();
                        out.close();
                    }

                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            }
        });

        // With the picker disabled, the crop panel opens at once and inputFile is loaded after 200
        // ms. That needs the "input" extra, and load errors are swallowed, leaving the crop view
        // empty.
        if (usePicker) {
            sourcePanel.setVisibility(View.VISIBLE);
            cropPanel.setVisibility(View.GONE);
        } else {
            sourcePanel.setVisibility(View.GONE);
            cropPanel.setVisibility(View.VISIBLE);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(inputFile.fileUri);
                        bitmap = BitmapFactory.decodeStream(inputStream, null, null);

                        cropView.setImageBitmap(bitmap);
                        cropView.invalidate();
                    } catch (Exception ex) {

                    }
                }
            }, 200);
        }
        // System UI is shown 100 ms after creation, once the posted layout work has run.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.showSystemUI(CropActivity.this);
            }
        }, 100);
    }
}
