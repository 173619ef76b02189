/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification.
 * onMessageReceived logs the sender and payload, then hands the message to showNotification.
 * showNotification downloads an optional image through downloadBitmap, cuts it to the shape of a
 * mask drawable, picks the screen to open from stored role flags, and posts the notification.
 * onNewToken keeps the latest registration token in a static field of AppSettings, where other
 * code can read it.
 */
package com.selribex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selribex.common.AppSettings;
import com.selribex.common.AppUtils;
import com.selribex.common.IntroActivity;
import com.selribex.common.MainConsumer;
import com.selribex.common.MainMerchant;
import com.selribex.common.MyLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        MyLog.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());

        // Cek ada pesan data atau ga.
        if (remoteMessage.getData().size() > 0) {
            MyLog.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // Cek ada notifikasi atau ga, kalo ada body nya kita log.
        if (remoteMessage.getNotification() != null) {
            MyLog.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // kita set agar pesan muncul sebagai notifikasi.

        showNotification(remoteMessage);

    }

    /**
     * Builds and posts one notification for each message. Each routing value is read from the data
     * map, so a missing key becomes a null extra and does not stop the notification.
     */
    private void showNotification(RemoteMessage message) {
        Paint rePaint = new Paint();
        rePaint.setAntiAlias(true);
        // DST_IN keeps the photo that was drawn first only where the mask is opaque, so the second
        // draw below clips the scaled photo to the mask's outline. The mask's own width and height
        // set the size of the result.
        PorterDuffXfermode mXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
        Bitmap numberMask = BitmapFactory.decodeResource(this.getResources(), AppUtils.getIDDrawable("photo_mask", this));
        Bitmap resultProfileImage = null;
        // A missing or unreadable image_url gives null here, and the notification is then posted
        // with no large icon.
        Bitmap bitmapImage = downloadBitmap(message.getData().get("image_url"));
        if (bitmapImage != null) {
            resultProfileImage = Bitmap.createBitmap(numberMask.getWidth(), numberMask.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(resultProfileImage);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapImage, numberMask.getWidth(), numberMask.getHeight(), true);
            mCanvas.drawBitmap(scaledBitmap, 0, 0, rePaint);
            rePaint.setXfermode(mXfermode);
            mCanvas.drawBitmap(numberMask, 0, 0, rePaint);
            rePaint.setXfermode(null);
        }
        Intent intent = null;
        // Role flags come from default shared preferences. isMerchant is checked first, so it wins
        // if both flags are set, and with neither set a tap opens IntroActivity.
        if(PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this).getBoolean("isMerchant",false))
            intent = new Intent(MyFirebaseMessagingService.this, MainMerchant.class);
        else if(PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this).getBoolean("isConsumer",false))
            intent = new Intent(MyFirebaseMessagingService.this, MainConsumer.class);
        else
            intent = new Intent(MyFirebaseMessagingService.this, IntroActivity.class);
        // These data keys pass to the opened screen unchanged, as string extras.
        intent.putExtra("id_target",message.getData().get("id_target"));
        intent.putExtra("area",message.getData().get("area"));
        intent.putExtra("id_area",message.getData().get("id_area"));
        intent.putExtra("id_user",message.getData().get("id_user"));

        String title = "";
        String body = "";
        // The notification block's title and body take precedence. The data-map keys title and
        // body are used only when the message carries no notification block.
        if(message.getNotification() == null)
        {
            title = message.getData().get("title");
            body = message.getData().get("body");
        } else {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }
        intent.putExtra("title",title);

        // FLAG_ONE_SHOT lets this PendingIntent fire only once. The request code is the notification
        // id, so each notification waiting keeps its own target.
        int notificationId = (int) (System.currentTimeMillis() / 1000L);
        // The id is whole seconds since the epoch; for example 12,345,678 ms gives 12345. Two
        // messages in the same second get the same id, so the later notify replaces the earlier
        // notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // bikin suara untuk notifikasi
        String channelId = getString(AppUtils.getIDString("default_notification_channel_id", MyFirebaseMessagingService.this));
        Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // desain notifikasinya mau kayak apa
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(AppUtils.getIDDrawable("ic_stat_icon_copy", MyFirebaseMessagingService.this))
                        .setContentText(body)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(body))

                        .setColor(getResources().getColor(AppUtils.getIDColor("RED", MyFirebaseMessagingService.this))) // menggunakan warna merah untuk ikon
                        // kalau user click ikonnya, otomatis hilang alias/="auto cancel" active :)
                        .setAutoCancel(true)
                        .setSound(notificationSoundUri) // pakai bunyi standard buat terima notifikasi
                        .setContentIntent(pendingIntent) // syntax untuk manggil pending intent yang sdh dibikin di atas
                        .setLargeIcon(resultProfileImage)
        ;

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Buat konfig untuk push notification di Android Oreo dan selanjutnya
        if (notificationManager != null) {
            // build version API ke 26 keatas (atau nama sandi Oreo), butuh notification channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 a notification must name an existing channel, so the channel with
                // the id read above is created before notify. Creating it again for later messages
                // with the same id still leaves a single channel.
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Channel human readable title",
                        NotificationManager.IMPORTANCE_DEFAULT);

                notificationManager.createNotificationChannel(channel);
            }

            // rudal push notification nya.
            notificationManager.notify(notificationId /* ID notif */, notificationBuilder.build());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is held only in this static field, so it is lost when the process ends and
        // stays unset until the next token arrives.
        AppSettings.FIRToken = token;
        MyLog.d("MyFirebaseMsgService", "Refreshed token");
    }

    /**
     * Fetches the image synchronously over HttpURLConnection and decodes the response. Any
     * exception, such as a null or malformed url or a network failure, is printed and turned into
     * null. decodeStream also returns null for data that is not an image.
     */
    private Bitmap downloadBitmap(String url) {
        try {
            URL connectURL = new URL(url);
            HttpURLConnection conn= (HttpURLConnection)connectURL.openConnection();
            conn.setDoInput(true);
            conn.connect();

            InputStream input = conn.getInputStream();
            Bitmap myBitmap = BitmapFactory.decodeStream(input);

            return myBitmap;
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
