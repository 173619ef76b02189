/*
 * Shows one remote image full screen, loaded with Glide from the "url" intent extra, with like,
 * comment and distance counters taken from the Parcelable "object" extra, which is handled as
 * either a FeedEntry or a PromotionFeed. The smile button toggles the like locally and sends the
 * add or remove call through WSManager. The comment button overlays a CommentsFragment, whose
 * onCommentSelected callback posts the chosen comment and raises the counter. The save button asks
 * a yes/no question through MyAlertsService; the answer arrives in MyAlertOnButtonClick, which
 * checks storage permissions and then runs SaveImageTask to write the shown bitmap as a JPEG. Many
 * of these steps re-hide the system UI through a Handler post.
 */
package com.selribex.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.core.WSTask;
import com.selribex.common.model.BasicData;
import com.selribex.common.model.FeedEntry;
import com.selribex.common.model.PromotionFeed;
import com.selribex.common.services.MyAlertsService;
import com.selribex.common.views.CommentsFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PreviewActivity extends FragmentActivity implements MyAlert.MyAlertListener, WSManager.WSServerListener, CommentsFragment.CommentsInterface {
    private ImageView pictureView;
    private TextView likesText, commentsText, distanceText;
    /**
     * Holds the CommentsFragment while it is shown; null means no overlay, and onBackPressed uses
     * that to choose between closing the overlay and leaving the activity.
     */
    private Fragment activeFragment;
    private String imageUrl;
    /**
     * Item passed in as "object"; counters are read from it and changed in place, and a value of
     * any other type than FeedEntry or PromotionFeed leaves the counters at 0 and makes the smile
     * press do nothing.
     */
    private Parcelable feed;

    /**
     * Created while the activity is constructed on the main thread, so the runnables posted to it
     * run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Receives the button presses of the save question (alert id 1); alertId itself is not
     * examined.
     */
    @Override
    public void MyAlertOnButtonClick(int alertId, int button) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppUtils.hideSystemUI(PreviewActivity.this);
            }
        });

        // On API 23 and later, a missing read or write storage permission starts a runtime request
        // and returns before the button is examined, even when the user pressed no.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
                return;
            }
        }
        // Only the yes button starts a save; every other button only re-hides the system UI.
        // After a permission request the save is not retried, so the user must confirm
        // again.
        if (button == MyAlert.BUTTON_YES)
            new SaveImageTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @Override
    public void onBackPressed() {
        // With the overlay open, Back removes it with the same animation pair used to add it and
        // clears activeFragment, so the next Back finishes the activity; immersive mode is
        // restored 100 ms after the removal is committed.
        if (activeFragment != null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this),AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
            ft.remove(activeFragment);
            // Allows the removal even after the activity state has been saved; the change is then
            // not kept if the activity is restored.
            ft.commitAllowingStateLoss();
            activeFragment = null;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppUtils.hideSystemUI(PreviewActivity.this);
                }
            }, 100);
        }
        else
            super.onBackPressed();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onCommentSelected(boolean b, BasicData cmt) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.hideSystemUI(PreviewActivity.this);
            }
        }, 100);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this),AppUtils.getIDAnim("fragment_enter", this), AppUtils.getIDAnim("fragment_exit", this));
        ft.remove(activeFragment);
        ft.commitAllowingStateLoss();
        activeFragment = null;

        if (b) {
            if (feed instanceof FeedEntry) {
                // The server call is sent first, then myComment is set and the local count raised
                // and shown at once; the displayed count does not depend on any reply, since
                // ServerEvent ignores responses.
                WSManager.doCommentSchnappTag(this, ((FeedEntry)feed).id, cmt.id);
                ((FeedEntry)feed).myComment = 1;
                ((FeedEntry)feed).comments++;
                commentsText.setText(String.format("%d", ((FeedEntry)feed).comments));
            }
            else if (feed instanceof PromotionFeed) {
                WSManager.doCommentPromo(this, ((PromotionFeed)feed).id, cmt.id);
                ((PromotionFeed)feed).myComment = 1;
                ((PromotionFeed)feed).comments++;
                commentsText.setText(String.format("%d", ((PromotionFeed)feed).comments));
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("DefaultLocale")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra leaves feed null; every instanceof test below then fails and both
        // counters show 0.
        feed = getIntent().getParcelableExtra("object");

        setContentView(AppUtils.getIDLayout("activity_preview", this));
        imageUrl = getIntent().getStringExtra("url");
        // has_loc only decides whether the distance box is shown; the distance itself is computed
        // from the feed's own coordinates further down.
        boolean hasLocation = getIntent().getBooleanExtra("has_loc", false);
        String title = "";
        float lat = 0, lon = 0;
        if (hasLocation) {
            lat = getIntent().getFloatExtra("lat", 0);
            lon = getIntent().getFloatExtra("lon", 0);
            title = getIntent().getStringExtra("title");
        }

        pictureView = (ImageView)findViewById(AppUtils.getID("pic", this));

        final ImageView close = (ImageView) findViewById(AppUtils.getID("botClose", this));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ImageView comen = (ImageView) findViewById(AppUtils.getID("botComment", this));
        final ImageView smile = (ImageView) findViewById(AppUtils.getID("botSmile", this));
        ImageView save = (ImageView) findViewById(AppUtils.getID("botSave", this));
        ImageView gps = (ImageView) findViewById(AppUtils.getID("botGps", this));

        gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main screen registered in AppSettings receives the feed to show its pin; the
                // preview closes either way, so with no main screen the button only closes it.
                MainInterface mi = AppSettings.currentMainScreen;
                if (mi != null)
                    mi.openPinOnMap(feed);
                finish();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Alert id 1 with this activity as listener, so the answer comes back through
                // MyAlertOnButtonClick.
                MyAlertsService.showAlertYesNo(getSupportFragmentManager(), PreviewActivity.this, 1, getResources().getString(AppUtils.getIDString("STR_SAVE_QUESTION", PreviewActivity.this)), AppUtils.getIDColor("RED", PreviewActivity.this));
            }
        });

        // Glide loads asynchronously; SaveImageTask later reads the drawable from this view, so if
        // it does not yet hold a BitmapDrawable the cast throws inside the task and the save
        // reports failure.
        Glide.with(this).load(imageUrl).into(pictureView);
        AppUtils.hideKeyboard(this, pictureView.getWindowToken());

        // Button sizes are fixed base values multiplied by AppSettings.appScale; at a scale of 1.5
        // the save button becomes 150 by 150 and the comment button 231 by 150.
        AppUtils.setLayoutParams(save.getLayoutParams(), AppSettings.appScale * 100, AppSettings.appScale * 100, -1, -1, -1, -1);
        AppUtils.setLayoutParams(smile.getLayoutParams(), AppSettings.appScale * 100, AppSettings.appScale * 100, -1, -1, -1, -1);
        AppUtils.setLayoutParams(close.getLayoutParams(), AppSettings.appScale * 70, AppSettings.appScale * 70, -1, -1, -1, -1);
        AppUtils.setLayoutParams(gps.getLayoutParams(), AppSettings.appScale * 64, AppSettings.appScale * 100, -1, -1, -1, -1);
        AppUtils.setLayoutParams(comen.getLayoutParams(), AppSettings.appScale * 154, AppSettings.appScale * 100, -1, -1, -1, -1);

        likesText = (TextView) findViewById(AppUtils.getID("txtSmile", this));
        AppUtils.setTextProperties(likesText, AppSettings.fontSemiBold, AppSettings.appScale * 45);
        commentsText = (TextView) findViewById(AppUtils.getID("txtComment", this));
        AppUtils.setTextProperties(commentsText, AppSettings.fontSemiBold, AppSettings.appScale * 45);
        distanceText = (TextView) findViewById(AppUtils.getID("txtGps", this));
        AppUtils.setTextProperties(distanceText, AppSettings.fontSemiBold, AppSettings.appScale * 45);

        if (hasLocation) {
            findViewById(AppUtils.getID("boxGps", this)).setVisibility(View.VISIBLE);
            // Distance needs the user's current location; with none, the box stays visible with
            // empty text. If feed is neither known type, loc keeps its default 0,0 and the
            // distance is measured to that point.
            if (AppSettings.myLocation != null) {
                Location loc = new Location("");
                if (feed instanceof FeedEntry) {
                    loc.setLatitude(((FeedEntry) feed).lat);
                    loc.setLongitude(((FeedEntry) feed).lon);
                }
                else if (feed instanceof PromotionFeed) {
                    loc.setLatitude(((PromotionFeed) feed).merchant_lat);
                    loc.setLongitude(((PromotionFeed) feed).merchant_lon);
                }

                // distanceTo returns metres, which AppUtils.getDistanceString turns into the
                // displayed text.
                float dist = AppSettings.myLocation.distanceTo(loc);
                distanceText.setText(AppUtils.getDistanceString(dist));
            }
            else
                distanceText.setText("");
        }
        else
            findViewById(AppUtils.getID("boxGps", this)).setVisibility(View.GONE);

        long likes = 0, comm = 0;
        if (feed instanceof FeedEntry) {
            likes = ((FeedEntry) feed).likes;
            comm = ((FeedEntry) feed).comments;
        }
        else if (feed instanceof PromotionFeed) {
            likes = ((PromotionFeed) feed).likes;
            comm = ((PromotionFeed) feed).comments;
        }

        likesText.setText(String.format("%d", likes));
        commentsText.setText(String.format("%d", comm));

        smile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // myLike 0 means not liked; any other value counts as liked, so a press sets it to
                // 0, lowers the count and sends the remove call. The label updates right away
                // without waiting for the server.
                if (feed instanceof FeedEntry) {
                    FeedEntry fe = (FeedEntry) feed;
                    if (fe.myLike == 0) {
                        fe.myLike = 1;
                        fe.likes++;
                        WSManager.doAddSmile(PreviewActivity.this, fe.id);
                    } else {
                        fe.myLike = 0;
                        fe.likes--;
                        WSManager.doRemoveSmile(PreviewActivity.this, fe.id);
                    }
                    likesText.setText(String.format("%d", fe.likes));
                }
                else if (feed instanceof PromotionFeed) {
                    PromotionFeed fe = (PromotionFeed) feed;
                    if (fe.myLike == 0) {
                        fe.myLike = 1;
                        fe.likes++;
                        WSManager.doAddPromoSmile(PreviewActivity.this, fe.id);
                    } else {
                        fe.myLike = 0;
                        fe.likes--;
                        WSManager.doRemovePromoSmile(PreviewActivity.this, fe.id);
                    }
                    likesText.setText(String.format("%d", fe.likes));
                }
            }
        });

        comen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new CommentsFragment is created on each press and added into the "fragments"
                // container, then recorded in activeFragment for Back and onCommentSelected to
                // remove.
                activeFragment = CommentsFragment.newInstance("", PreviewActivity.this, new BasicData(), true);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(AppUtils.getIDAnim("fragment_enter", PreviewActivity.this), AppUtils.getIDAnim("fragment_exit", PreviewActivity.this),AppUtils.getIDAnim("fragment_enter", PreviewActivity.this), AppUtils.getIDAnim("fragment_exit", PreviewActivity.this));
                ft.add(AppUtils.getID("fragments", PreviewActivity.this), activeFragment, "");
                ft.commitAllowingStateLoss();

                // Here the system UI is shown, the reverse of the hide used elsewhere, 50 ms after
                // the overlay is committed, so the comment screen appears with the bars visible.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showSystemUI(PreviewActivity.this);
                    }
                }, 50);
            }
        });

        // Hiding is posted with a 50 ms delay instead of run directly, so it happens after
        // onCreate has returned and the layout is set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.hideSystemUI(PreviewActivity.this);
            }
        }, 50);
    }

    /**
     * Re-enters immersive mode each time the activity comes back to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        handler.post(new Runnable() {
            @Override
            public void run() {
                AppUtils.hideSystemUI(PreviewActivity.this);
            }
        });
    }

    /**
     * Server events reaching this listener are ignored; the counters rely only on the local
     * updates.
     */
    @Override
    public void ServerEvent(WSTask.QueueEntry entry) {

    }

    /**
     * onPreExecute shows a non-cancelable progress dialog, doInBackground writes the file off the
     * UI thread, and onPostExecute dismisses the dialog and shows a done or error alert. As an
     * inner class it reaches pictureView and getSupportFragmentManager of the activity directly.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * onPostExecute checks this reference before touching the dialog; once the context is
         * gone, neither the dismissal nor the alert happens.
         */
        private final WeakReference<Context> contextRef;
        private ProgressDialog progressDialog;

        SaveImageTask(Context context) {
            super();
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                File imageFile = createImageFile();
                // Any exception from here on, whether from the directory, the stream, the cast or
                // compress, is caught below and turned into false.
                OutputStream fos = new FileOutputStream(imageFile);

                BitmapDrawable draw = (BitmapDrawable) pictureView.getDrawable();
                Bitmap bitmap = draw.getBitmap();

                // JPEG at quality 100 keeps the most detail with the least compression; any
                // transparency in the bitmap is not kept.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();

                // Asks the media scanner to index the new file; its callback only logs path and
                // uri, and true is returned without waiting for the scan to finish.
                MediaScannerConnection.scanFile(contextRef.get(), new String[]{imageFile.getAbsolutePath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            public void onScanCompleted(String path, Uri uri) {
                                MyLog.d("ExternalStorage", "Scanned " + path + ":");
                                MyLog.d("ExternalStorage", "-> uri=" + uri);
                            }
                        });
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(contextRef.get());
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Both branches dismiss the dialog the same way and differ only in the message:
            // STR_DONE on success, STR_NET_ERROR on any failure, file errors included. The alerts
            // get a null listener, so their presses do not reach MyAlertOnButtonClick.
            if (contextRef.get() != null && result) {
                progressDialog.dismiss();
                progressDialog = null;
                MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_DONE", PreviewActivity.this)), AppUtils.getIDColor("RED", PreviewActivity.this));
            } else if (contextRef.get() != null) {
                progressDialog.dismiss();
                progressDialog = null;
                MyAlertsService.showAlertOk(getSupportFragmentManager(), null, 0, getResources().getString(AppUtils.getIDString("STR_NET_ERROR", PreviewActivity.this)), AppUtils.getIDColor("RED", PreviewActivity.this));
            }
        }

        private File createImageFile() {
            // Folder "Schopp" at the root of external storage, created when absent; the result of
            // mkdir is not checked, so a failed creation only surfaces when FileOutputStream
            // throws and the task returns false.
            File storageDir = new File(Environment.getExternalStorageDirectory(), "Schopp");
            if (!storageDir.exists())
                storageDir.mkdir();

            // The name carries a timestamp with one-second resolution, formatted with the default
            // locale, so names are distinct only for saves in different seconds.
            String timeStamp = new SimpleDateFormat ("yyyyMMdd_HHmmss").format(new java.util.Date());
            String imageFileName = "Schopp_" + timeStamp + ".jpg";
            return new File(storageDir, imageFileName);
        }
    }
}
