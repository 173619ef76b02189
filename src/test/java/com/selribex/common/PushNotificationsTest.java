/*
 * Checks how the app handles push messages. The messaging service is run on a hand-built message,
 * the notification it posts is inspected, and its PendingIntent is fired to see which screen opens
 * and what it shows. `deliver`, `data` and `tap` chain in that order. `profileShown` and `shown`
 * read the resulting screens, and `pictureOf`/`call` ask the server directly. The backend is
 * started once per class, and singletons plus the first-run flag are reset before each test.
 */
package com.selribex.common;

import static com.selribex.common.TestSupport.nextStarted;
import static com.selribex.common.TestSupport.open;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.MyFirebaseMessagingService;
import com.selribex.common.views.common.ConsumerDetailFragment;
import com.selribex.common.views.consumer.ConsumerHomeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Push messages: the service's notification, the app opened at its target by a tap, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * Base of every request `call` makes; `pictureOf` appends the endpoint paths to it.
     */
    private static final String SERVER = "https://api.backend.example/v2/";

    @BeforeClass
    public static void backend() {
        // Started once for the whole class: unlike the first-run tests, nothing here restarts it
        // between tests.
        backend.Backend.start();
    }

    @Before
    public void setUp() {
        // Marks account 1001's consumer first run as done, so a main screen opened by a tap shows
        // its tabs rather than the tutorial.
        TestSupport.resetSingletons();
        RuntimeEnvironment.getApplication().getSharedPreferences("firstExperience", Context.MODE_PRIVATE)
                .edit().putBoolean("consumerDone1001", true).commit();
    }

    /** Starts the messaging service as Android does, hands it the message as the push service would, and returns the notification posted. */
    private static Notification deliver(Bundle message) {
        // The shadow manager keeps every notification posted during the test, so earlier
        // deliveries are still listed.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Snapshot taken before delivery; without it a second `deliver` in one test could return
        // the first notification.
        List<Notification> before = shadowOf(manager).getAllNotifications();
        // `setupService` creates the service through its lifecycle, as the system would, before
        // the message is handed over.
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage(message));
        // the shadow keeps its notifications unordered: the new one is the one not there before
        List<Notification> all = shadowOf(manager).getAllNotifications();
        all.removeAll(before);
        // If the service posted nothing, the list is empty and this throws, failing the test.
        return all.get(0);
    }

    /** A data message, as the backend sends it to the receiver of a notification. */
    private static Bundle data(String title, String body, String imageUrl, String idTarget, String area, String idArea, String idUser) {
        Bundle b = new Bundle();
        b.putString("from", "schopp-backend");
        b.putString("title", title);
        b.putString("body", body);
        // `image_url` is only set when given, so the service sees it absent. The other keys are
        // always put, null values included.
        if (imageUrl != null) b.putString("image_url", imageUrl);
        b.putString("id_target", idTarget);
        b.putString("area", area);
        b.putString("id_area", idArea);
        b.putString("id_user", idUser);
        return b;
    }

    /** Taps the notification: returns the intent its PendingIntent starts. */
    private static Intent tap(Notification n) throws Exception {
        // Firing the PendingIntent makes Robolectric record the started activity intent, which
        // `nextStarted` then returns.
        n.contentIntent.send();
        return nextStarted();
    }

    /**
     * Returns the first visible fragment of that type, or null. Unlike `SearchTest.shown`, a
     * hidden or backgrounded instance does not count.
     */
    private static <T extends Fragment> T shown(FragmentActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
        }
        return null;
    }

    /** The user name in the header of the consumer profile that is showing, once the server's reply fills it. */
    private static String profileShown(FragmentActivity main) {
        // One-element array so the lambda can hand the name out.
        String[] name = new String[1];
        waitFor(() -> {
            ConsumerDetailFragment profile = shown(main, ConsumerDetailFragment.class);
            if (profile == null) return false;
            // Robolectric does not lay the list out on its own. Measuring and laying it out at a
            // phone-sized 1080×1920 makes the adapter bind its header row at index 0.
            RecyclerView list = profile.getView().findViewById(AppUtils.getID("recyclerView", main));
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            if (list.getChildCount() == 0) return false;
            name[0] = ((TextView) list.getChildAt(0).findViewById(AppUtils.getID("txtUserName", main))).getText().toString();
            // The header may be bound before the server's reply arrives; an empty name means keep
            // polling.
            return !name[0].isEmpty();
        });
        return name[0];
    }

    /** The picture URL the server gives for a consumer (as the backend would put in image_url). */
    private static String pictureOf(String email) throws Exception {
        JsonObject auth = new JsonObject();
        auth.addProperty("email", email);
        auth.addProperty("password", "5c2c38dbadd2cb9121a5aa4e21a9e994"); // md5 of Secret123
        // Logs in afresh to get a token, then reads that consumer's own profile with it; `image`
        // is the picture URL the app would load.
        String token = call(new Request.Builder().url(SERVER + "user/auth").post(RequestBody.create(MediaType.parse("application/json"), auth.toString())))
                .get("auth_token").getAsString();
        return call(new Request.Builder().url(SERVER + "consumer").addHeader("token", token)).get("image").getAsString();
    }

    private static JsonObject call(Request.Builder request) throws Exception {
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            // The server wraps every answer in a `data` object; only that part is returned. The
            // try-with-resources closes the response body.
            return JsonParser.parseString(response.body().string()).getAsJsonObject().getAsJsonObject("data");
        }
    }

    @After
    public void settle() {
        TestSupport.settle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dataMessageWithTheAppClosedOpensItsTargetAfterTheAutoLogIn() throws Exception {
        // A remembered user lets the intro screen log in by itself when the tap starts the app
        // cold.
        AccountsTest.saveRememberedUser("1001", "ana@example.com", "Secret123", 1);
        // `id_target` 1001 matches the remembered account, so the tap should open the profile
        // named by `id_area`.
        Notification n = deliver(data("New follower", "bruno started following you", pictureOf("bruno@example.com"),
                "1001", AppSettings.NOTIFICATION_TYPE_FOLLOW_CONSUMER, "1002", "1002"));
        assertEquals("New follower", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("bruno started following you", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // bruno's blue picture, cut round by the photo mask
        Bitmap picture = ((BitmapDrawable) n.getLargeIcon().loadDrawable(RuntimeEnvironment.getApplication())).getBitmap();
        // The middle pixel keeps the picture's colour while the (0,0) corner is fully transparent,
        // showing the round mask was applied.
        assertEquals(Color.parseColor("#2980b9"), picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2));
        assertEquals(0, Color.alpha(picture.getPixel(0, 0)));

        // The tap starts the intro screen, which logs in and then starts the main screen,
        // finishing itself.
        IntroActivity intro = open(tap(n), IntroActivity.class);
        MainConsumer main = open(nextStarted(), MainConsumer.class);
        assertEquals("bruno", profileShown(main));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void notificationPartGivesTheTextAndAMessageForAnotherUserOpensOnlyTheMainScreen() throws Exception {
        AccountsTest.saveRememberedUser("1001", "ana@example.com", "Secret123", 1);
        // `id_target` 1002 is not the remembered account 1001, so the tap must not open the
        // profile.
        Bundle message = data("data title", "data body", null, "1002", AppSettings.NOTIFICATION_TYPE_LOOK_PROFILE, "1001", "1001");
        // The `gcm.notification.*` keys form the message's notification part; their title and body
        // win over the data title and body.
        message.putString("gcm.notification.title", "Profile view");
        message.putString("gcm.notification.body", "ana looked at your profile");
        Notification n = deliver(message);
        assertEquals("Profile view", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("ana looked at your profile", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No `image_url` in the data, so no large icon is set.
        assertNull(n.getLargeIcon());

        open(tap(n), IntroActivity.class);
        MainConsumer main = open(nextStarted(), MainConsumer.class);
        assertTrue(shown(main, ConsumerHomeFragment.class) != null);
        assertNull(shown(main, ConsumerDetailFragment.class));
    }

    @Test
    public void dataMessageWhileMainConsumerRunsOpensItsTargetThere() throws Exception {
        // Granted so the running main screen does not stop at a location permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent started = AccountsTest.logIn(AccountsTest.openLogin(), "ana@example.com", "Secret123", false);
        ActivityController<MainConsumer> controller = Robolectric.buildActivity(MainConsumer.class, started).setup();
        MainConsumer main = controller.get();

        // a message for another user of this device leaves the screen as it is
        Intent other = tap(deliver(data("Hi", "for bruno", null, "1002", AppSettings.NOTIFICATION_TYPE_LOOK_PROFILE, "1001", "1001")));
        assertEquals(MainConsumer.class.getName(), other.getComponent().getClassName());
        // `newIntent` hands the tapped intent to the running activity as `onNewIntent`, as the
        // system does for an activity already on top.
        controller.newIntent(other);
        assertNull(shown(main, ConsumerDetailFragment.class));

        // `AppSettings.currentConsumer.pic` is set by the log-in above; any picture URL the server
        // knows would do here.
        Intent mine = tap(deliver(data("Profile view", "dave looked at your profile", AppSettings.currentConsumer.pic,
                "1001", AppSettings.NOTIFICATION_TYPE_LOOK_PROFILE, "1004", "1004")));
        controller.newIntent(mine);
        assertEquals("dave", profileShown(main));

        // a message with no target, tapped while another screen covers this one, opens a new main screen on its tabs
        Intent untargeted = tap(deliver(data("News", "new offers nearby", null, null, null, null, null)));
        // The tapped intent is opened as a separate activity; its home fragment proves it started
        // on the tabs.
        MainConsumer second = open(untargeted, MainConsumer.class);
        assertTrue(shown(second, ConsumerHomeFragment.class) != null);
    }

    @Test
    public void dataMessageWhileMainMerchantRunsOpensItsTargetThere() throws Exception {
        // Skips the merchant's terms and startup steps for account 2001, so the tabs come up
        // directly.
        MainMerchantTest.firstRunDone("2001");
        Intent started = AccountsTest.logIn(AccountsTest.openLogin(), "shop@example.com", "Merchant123", false);
        ActivityController<MainMerchant> controller = Robolectric.buildActivity(MainMerchant.class, started).setup();

        // two notifications waiting (a second apart): each opens the profile of the consumer it is about
        Notification follow = deliver(data("New follower", "bruno follows Cafe Aurora", null,
                "2001", AppSettings.NOTIFICATION_TYPE_ONMERCH_FOLLOW, "1002", "1002"));
        // Two deliveries within the same second would get the same id, and the second would
        // replace the first.
        Thread.sleep(1000); // the notification id is the time in seconds
        Notification smile = deliver(data("New smile", "dave smiled at Cafe Aurora", null,
                "2001", AppSettings.NOTIFICATION_TYPE_ONMERCH_LIKE, "1004", "1004"));
        // The PendingIntent must be immutable, so its target extras cannot be changed by whoever
        // fires it.
        assertTrue(shadowOf(smile.contentIntent).isImmutable());
        controller.newIntent(tap(smile));
        assertEquals("dave", profileShown(controller.get()));
        // Back closes the profile opened by the first tap, so the second tap's profile is the one
        // `profileShown` finds.
        controller.get().onBackPressed();
        Intent tapped = tap(follow);
        assertEquals(MainMerchant.class.getName(), tapped.getComponent().getClassName());
        controller.newIntent(tapped);
        assertEquals("bruno", profileShown(controller.get()));
    }

    @Test
    public void tokenFromThePushServiceGoesWithTheDeviceRegistration() throws Exception {
        // A random token keeps the log line unique, so a line from an earlier run cannot satisfy
        // the wait.
        String token = "push-" + UUID.randomUUID();
        // The token arrives before any log-in, so the app has to keep it until the device
        // registration that follows the log-in.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
        Intent started = AccountsTest.logIn(AccountsTest.openLogin(), "ana@example.com", "Secret123", false);
        open(started, MainConsumer.class);
        // Registration runs on another thread; this polls the server's log until the line with
        // this account and token appears.
        waitFor(() -> serverLog().contains("of account 1001 registered, push token " + token));
    }

    private static String serverLog() {
        try {
            // Rereads the whole log on every poll. A missing or unreadable file becomes an
            // `AssertionError`, so the test fails rather than waits.
            return new String(Files.readAllBytes(Paths.get("target/backend/server.log")), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
