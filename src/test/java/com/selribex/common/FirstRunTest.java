/*
 * Runs the consumer's first-run flow under Robolectric with native graphics: log-in, picture,
 * cover, name and quote, contact invites, a follow and smile, a tag follow and the tutorial. Each
 * step is checked both on screen and on the backend. The screen helpers (find, shown, view, tap,
 * cell) locate fragments and views by type and resource name and wait through TestSupport.waitFor;
 * most are static and package-visible so other test classes can use them. The server helpers log
 * in over HTTP with okhttp, parse replies with Gson and read the backend's log file for effects
 * that return no JSON, such as invites. A contacts provider backed by an in-memory SQLite table is
 * registered before each test and supplies the address book the invite step reads.
 */
package com.selribex.common;

import static com.selribex.common.TestSupport.alertMessage;
import static com.selribex.common.TestSupport.nextStarted;
import static com.selribex.common.TestSupport.open;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.core.MyAlert;
import com.selribex.common.views.InviteFriendsFragment;
import com.selribex.common.views.common.PostsFragment;
import com.selribex.common.views.common.TermsFragment;
import com.selribex.common.views.consumer.ConsumerHomeFragment;
import com.selribex.common.views.consumer.ConsumerStartupStep1;
import com.selribex.common.views.consumer.ConsumerStartupStep2;
import com.selribex.common.views.consumer.ConsumerStartupStep3;
import com.selribex.common.views.consumer.ConsumerStartupStep5;
import com.selribex.common.views.consumer.ConsumerStartupStep6;
import com.selribex.common.views.consumer.ConsumerTutorial;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The consumer's first run, from the log-in through every first-run step to the tabs, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirstRunTest {

    /**
     * Base that every server path is appended to; paths passed to call start without a slash.
     */
    private static final String SERVER = "https://api.backend.example/v2/";

    @BeforeClass
    public static void backend() {
        // Started once for the class; every test needs the backend running before its first
        // log-in.
        backend.Backend.start();
    }

    /** These tests change seeded consumers; later test classes get the seed back. */
    @AfterClass
    public static void seedAgain() {
        backend.Backend.restart();
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // the user has let the app use the camera, read the contacts and know the location
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Registers the Contacts class below under the contacts authority, so the app's e-mail
        // queries reach its in-memory table.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void settle() {
        // Lets pending callbacks and requests finish before the next test resets the singletons.
        TestSupport.settle();
    }

    @Test
    public void firstRunSavesEveryStepAndEndsOnTheTabs() throws Exception {
        // A separate server session lets the test read the consumer's saved data directly,
        // independent of the app's own session.
        String token = serverLogIn("ana@example.com");
        JsonObject before = server("GET", "consumer", token);
        // The log's current length marks where this test's entries begin, so later checks only
        // search what was written after it.
        int logStart = serverLog().length();
        MainConsumer main = logIn("ana@example.com");

        // 1: a profile picture, picked from the library, cropped and edited
        ConsumerStartupStep1 step1 = shown(main, ConsumerStartupStep1.class);
        pickPicture(main, view(step1, "pic"));
        tap(step1, "bt");
        shown(main, ConsumerStartupStep2.class);
        JsonObject saved = server("GET", "consumer", token);
        assertNotEquals(before.get("image").getAsString(), saved.get("image").getAsString());
        // The server's image changed, and the app's current consumer holds the same value, so the
        // upload was saved and the app took the reply.
        assertEquals(AppSettings.currentConsumer.pic, saved.get("image").getAsString());

        // 2: a cover picture
        ConsumerStartupStep2 step2 = shown(main, ConsumerStartupStep2.class);
        pickPicture(main, view(step2, "cover"));
        tap(step2, "bt");
        shown(main, ConsumerStartupStep3.class);
        saved = server("GET", "consumer", token);
        assertNotEquals(before.get("cover").getAsString(), saved.get("cover").getAsString());
        assertEquals(AppSettings.currentConsumer.cover, saved.get("cover").getAsString());

        // 3: user name and quote, filled with the current ones
        ConsumerStartupStep3 step3 = shown(main, ConsumerStartupStep3.class);
        assertEquals("ana", ((TextView) view(step3, "editName")).getText().toString());
        assertEquals("Coffee first.", ((TextView) view(step3, "editDesc")).getText().toString());
        ((TextView) view(step3, "editName")).setText("ana.lisbon");
        ((TextView) view(step3, "editDesc")).setText("Tea now.");
        tap(step3, "bt");
        InviteFriendsFragment invite = shown(main, InviteFriendsFragment.class);
        saved = server("GET", "consumer", token);
        assertEquals("ana.lisbon", saved.get("username").getAsString());
        assertEquals("Tea now.", saved.get("quote").getAsString());

        // 4: invite a contact from the phone's address book
        RecyclerView contacts = (RecyclerView) view(invite, "recyclerView");
        View lena = cell(contacts, "name", "Lena Park");
        // The provider holds four rows, one with an empty address; the expected total of three
        // leaves one of them out.
        assertEquals(String.format(string(main, "STR_CONTACTS"), 3), ((TextView) view(invite, "txtTotal")).getText().toString());
        // Selects just one contact before inviting the selection.
        lena.findViewById(AppUtils.getID("btAction", main)).performClick();
        tap(invite, "btInviteSelected");
        assertEquals(string(main, "STR_INVITE_SUCCESS"), alertMessage(main));
        String sent = serverLog().substring(logStart);
        assertTrue(sent.contains("invite sent to lena.park@example.org"));
        // Only the selected contact is sent an invite; an unselected contact with a valid address
        // gets none.
        assertFalse(sent.contains("invite sent to mia.stone@example.org"));
        closeAlert(main);
        tap(invite, "btNext");

        // 5: follow and smile at another consumer found by search
        ConsumerStartupStep5 step5 = shown(main, ConsumerStartupStep5.class);
        // Waits until the search shows exactly one match before the cell is read.
        search(step5, "dave");
        View dave = cell((RecyclerView) view(step5, "recyclerView"), "userName", "dave");
        dave.findViewById(AppUtils.getID("btFollow", main)).performClick();
        dave.findViewById(AppUtils.getID("imgSmile", main)).performClick();
        // Polls the other consumer's public data until the server has recorded both the follow
        // (is_connected) and the smile (my_like).
        waitFor(() -> {
            JsonObject d = server("GET", "consumer/1004/public", token);
            return d.get("is_connected").getAsInt() == 1 && d.get("my_like").getAsInt() == 1;
        });
        // The cell is found again after the update, and the follow label and smile state are read
        // from that fresh lookup.
        dave = cell((RecyclerView) view(step5, "recyclerView"), "userName", "dave");
        assertEquals(string(main, "STR_FOLLOWING"), ((TextView) dave.findViewById(AppUtils.getID("txtFollow", main))).getText().toString());
        assertTrue(dave.findViewById(AppUtils.getID("imgSmile", main)).isSelected());
        tap(step5, "btNext");

        // 6: follow a hashtag found by search
        ConsumerStartupStep6 step6 = shown(main, ConsumerStartupStep6.class);
        search(step6, "coffee");
        View coffee = cell((RecyclerView) view(step6, "recyclerView"), "name", "$coffee");
        coffee.findViewById(AppUtils.getID("cellAction", main)).performClick();
        // The tag follow is confirmed through the tag search: its first hashtag's follow field
        // must be 1.
        waitFor(() -> server("GET", "search/tags?page=1&per_page=20&query=coffee", token)
                .getAsJsonArray("hashtags").get(0).getAsJsonObject().get("follow").getAsInt() == 1);
        coffee = cell((RecyclerView) view(step6, "recyclerView"), "name", "$coffee");
        assertEquals(string(main, "STR_FOLLOWING"), ((TextView) coffee.findViewById(AppUtils.getID("txtFollow", main))).getText().toString());
        tap(step6, "btNext");

        // the tutorial: its pages, then done; the first run is over
        ConsumerTutorial tutorial = shown(main, ConsumerTutorial.class);
        // The first-run flag is already saved when the tutorial appears, before the tutorial is
        // finished.
        assertTrue(firstRunDone("1001"));
        ViewPager pager = (ViewPager) view(tutorial, "viewPager");
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, view(tutorial, "background").getVisibility());
        // Moves through pages 1 to 4, idling the main looper after each move so page-change work
        // runs; the background shown on page 0 is hidden by the last page.
        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(View.GONE, view(tutorial, "background").getVisibility());
        tap(tutorial, "txtSkip");
        waitFor(() -> !tutorial.isAdded());
        assertTrue(shown(main, ConsumerHomeFragment.class).isVisible());

        // a later start of the app: the log-in screen (the account is known, not remembered), then straight to the tabs
        TestSupport.resetSingletons();
        TestSupport.launch();
        LoginActivity login = open(nextStarted(), LoginActivity.class);
        MainConsumer again = open(AccountsTest.logIn(login, "ana@example.com", "Secret123", false), MainConsumer.class);
        assertTrue(shown(again, ConsumerHomeFragment.class).isVisible());
        // Neither the first step nor the tutorial is added again once the first run is done.
        assertNull(find(again, ConsumerStartupStep1.class));
        assertNull(find(again, ConsumerTutorial.class));
    }

    @Test
    public void stepsRefuseMissingDataAndShowServerRefusals() throws Exception {
        // carla has no picture, no quote and has not accepted the terms yet
        String token = serverLogIn("carla@example.com");
        int logStart = serverLog().length();
        MainConsumer main = logIn("carla@example.com");
        // a tab leaves the terms and then the first step in place
        TermsFragment terms = shown(main, TermsFragment.class);
        // Switching tabs while the terms are open leaves them added.
        TestSupport.click(main, "btMenuSearch");
        assertTrue(terms.isAdded());
        tap(terms, "btAccept");

        // no picture: the alert lets her go on without one
        ConsumerStartupStep1 step1 = shown(main, ConsumerStartupStep1.class);
        TestSupport.click(main, "btMenuProfile");
        assertTrue(step1.isAdded());
        tap(step1, "bt");
        assertEquals(string(main, "STR_SIGNUP_MISSING"), alertMessage(main));
        // Pressing OK on the missing-picture alert lets the flow go on to the cover step without a
        // picture.
        pressAlertButton(main, string(main, "STR_OK"));
        ConsumerStartupStep2 step2 = shown(main, ConsumerStartupStep2.class);
        tap(step2, "bt");
        assertEquals(string(main, "STR_SIGNUP_MISSING"), alertMessage(main));
        pressAlertButton(main, string(main, "STR_OK"));

        // a required field left empty, then a user name someone else has
        ConsumerStartupStep3 step3 = shown(main, ConsumerStartupStep3.class);
        ((TextView) view(step3, "editDesc")).setText("");
        tap(step3, "bt");
        assertEquals(string(main, "STR_SIGNUP_MISSING"), alertMessage(main));
        // Pressing the back button of the alert keeps the third step open so the field can be
        // filled.
        pressAlertButton(main, string(main, "STR_BACK"));
        ((TextView) view(step3, "editName")).setText("bruno");
        ((TextView) view(step3, "editDesc")).setText("Hello.");
        tap(step3, "bt");
        // The server refuses a user name that another consumer has; the step stays open and the
        // server still holds the old name and a null quote.
        assertEquals(string(main, "STR_FAIL_UPDATE"), alertMessage(main));
        assertTrue(step3.isAdded());
        JsonObject saved = server("GET", "consumer", token);
        assertEquals("carla", saved.get("username").getAsString());
        assertTrue(saved.get("quote").isJsonNull());
        closeAlert(main);

        // an address the server refuses
        ((TextView) view(step3, "editName")).setText("carla");
        // With the name set back, the step passes and the invite screen opens.
        tap(step3, "bt");
        InviteFriendsFragment invite = shown(main, InviteFriendsFragment.class);
        // This contact's address has no dot after its domain; the server refuses it, nothing is
        // logged as sent and the invite screen stays.
        View tom = cell((RecyclerView) view(invite, "recyclerView"), "name", "Tom");
        tom.findViewById(AppUtils.getID("btAction", main)).performClick();
        tap(invite, "btInviteSelected");
        assertEquals(string(main, "STR_INVALID_EMAIL"), alertMessage(main));
        assertFalse(serverLog().substring(logStart).contains("invite sent to tom@example"));
        assertTrue(invite.isAdded());
    }

    @Test
    public void aNotificationsScreenShowsOverTheStepAndBackReturnsToIt() throws Exception {
        MainConsumer main = logIn("dave@example.com");
        ConsumerStartupStep1 step1 = shown(main, ConsumerStartupStep1.class);
        // The extras describe a post notification and are delivered through onNewIntent, as a push
        // arriving while the app runs would be.
        Intent push = new Intent(main, MainConsumer.class).putExtra("id_target", "1004")
                .putExtra("area", AppSettings.NOTIFICATION_TYPE_POST).putExtra("id_area", "6003").putExtra("id_user", "1004");
        main.onNewIntent(push);
        PostsFragment post = shown(main, PostsFragment.class);
        // The post screen's view sits in the fullFragmentsTop container, which places it over the
        // current step.
        assertEquals(AppUtils.getID("fullFragmentsTop", main), ((View) post.getView().getParent()).getId());

        // Back removes the post screen, and the step underneath still works.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(find(main, PostsFragment.class));
        tap(step1, "bt");
        shown(main, ConsumerStartupStep2.class);
    }

    @Test
    public void theCoverStepRemindsOfAMissingCoverWhenThereIsAPicture() throws Exception {
        // dave has a profile picture and no cover
        MainConsumer main = logIn("dave@example.com");
        // The first step passes without an alert because this consumer has a profile picture; only
        // the cover step complains.
        tap(shown(main, ConsumerStartupStep1.class), "bt");
        tap(shown(main, ConsumerStartupStep2.class), "bt");
        assertEquals(string(main, "STR_SIGNUP_MISSING"), alertMessage(main));
    }

    // ---------------------------------------------------------------- the app's screens

    static MainConsumer logIn(String email) throws Exception {
        Intent started = AccountsTest.logIn(AccountsTest.openLogin(), email, "Secret123", false);
        return open(started, MainConsumer.class);
    }

    /**
     * Returns the first added fragment of the type among the activity manager's top-level
     * fragments, or null; fragments nested in child managers are not searched.
     */
    static <T extends Fragment> T find(FragmentActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
        return null;
    }

    /** Waits until a fragment of the type is shown, with its view made. */
    static <T extends Fragment> T shown(FragmentActivity main, Class<T> type) {
        waitFor(() -> {
            T f = find(main, type);
            return f != null && f.isResumed() && f.getView() != null;
        });
        // find runs again after the wait, since the lambda cannot hand back what it found.
        return find(main, type);
    }

    static View view(Fragment fragment, String id) {
        // The resource id is resolved by name against the fragment's activity; the result is null
        // if the fragment's view has no such child.
        return fragment.getView().findViewById(AppUtils.getID(id, fragment.getActivity()));
    }

    static void tap(Fragment fragment, String id) {
        view(fragment, id).performClick();
        // Idling the main looper runs work the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the step's search box and waits until the list holds just the one match. */
    private static void search(Fragment step, String text) {
        ((TextView) view(step, "searchBox")).setText(text);
        RecyclerView list = (RecyclerView) view(step, "recyclerView");
        // The condition stays false unless exactly one row matches, so a query matching several
        // rows never satisfies it.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    /** Waits until the list shows a cell whose view `id` reads `text`, and returns that cell. */
    static View cell(RecyclerView list, String id, String text) {
        // A one-element array carries the match out of the lambda, which cannot assign a local
        // variable.
        View[] found = new View[1];
        waitFor(() -> {
            // Each poll measures and lays the list out at a fixed 1080 by 1800, so it creates
            // child views without a real window; only laid-out children are searched, and cells
            // below that height are not found.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1800);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView t = list.getChildAt(i).findViewById(AppUtils.getID(id, list.getContext()));
                // Every child is checked, so when several cells match, the last one is returned.
                if (t != null && text.equals(t.getText().toString())) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the picture, picks a library image in the crop screen, then accepts it in the image editor. */
    static void pickPicture(FragmentActivity main, View picture) {
        picture.performClick();
        Intent cropRequest = nextStarted();
        CropActivity crop = open(cropRequest, CropActivity.class);
        TestSupport.click(crop, "btGallery");
        Intent picker = nextStarted();
        // Each pick gets a new content URI from System.nanoTime(), so the picture and cover picks
        // register separate streams.
        Uri picked = Uri.parse("content://media/external/images/media/" + System.nanoTime());
        shadowOf(crop.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(640, 480)));
        // Delivers the picked URI to the crop screen as the picker's result; the crop panel then
        // appears once the image is loaded.
        shadowOf(crop).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        View cropPanel = crop.findViewById(AppUtils.getID("panelCrop", crop));
        waitFor(() -> cropPanel.getVisibility() == View.VISIBLE);
        TestSupport.click(crop, "btChoose");
        SignupTest.returnResult(crop, cropRequest, main);

        // After the crop, the next started activity is the image editor, which is accepted and
        // then finished.
        Intent editRequest = nextStarted();
        ImageEditorActivity editor = open(editRequest, ImageEditorActivity.class);
        TestSupport.click(editor, "txtOk");
        TestSupport.click(editor, "doneContainer");
        SignupTest.returnResult(editor, editRequest, main);
    }

    private static byte[] png(int w, int h) {
        Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid-colour bitmap is enough for the crop and upload; PNG compression is lossless, so
        // the quality of 100 has no effect.
        photo.eraseColor(Color.rgb(40, 120, 200));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static MyAlert shownAlert(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MyAlert && ((MyAlert) f).getDialog() != null && ((MyAlert) f).getDialog().isShowing()) return (MyAlert) f;
        throw new AssertionError("no alert shown");
    }

    /** Closes the alert as the back key does (no button). */
    static void closeAlert(FragmentActivity main) {
        shownAlert(main).getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pressAlertButton(MainConsumer main, String label) {
        MyAlert alert = shownAlert(main);
        // The buttons are the children of btContainer, each read as a TextView and matched by its
        // label; the first match is clicked.
        android.view.ViewGroup buttons = alert.getDialog().findViewById(AppUtils.getID("btContainer", main));
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (label.equals(((TextView) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alert button " + label);
    }

    private static boolean firstRunDone(String consumerId) {
        // Reads the key consumerDone plus the id, for example consumerDone1001, from the
        // firstExperience preferences; it is false when the key was never written.
        return RuntimeEnvironment.getApplication().getSharedPreferences("firstExperience", Context.MODE_PRIVATE)
                .getBoolean("consumerDone" + consumerId, false);
    }

    // ---------------------------------------------------------------- the phone's address book

    /** The contacts provider as Android has it, holding three e-mail rows (one not an address). */
    public static class Contacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path creates an in-memory database that lasts as long as this provider
            // instance.
            db = SQLiteDatabase.create(null);
            // display_name and data1 follow the column names of Android's contacts e-mail rows,
            // with data1 holding the address, so the app's projection and selection resolve here.
            db.execSQL("CREATE TABLE emails (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT, photo_id INTEGER)");
            db.execSQL("INSERT INTO emails VALUES (1, 'Lena Park', 'lena.park@example.org', 0)");
            db.execSQL("INSERT INTO emails VALUES (2, 'Tom', 'tom@example', 0)");
            db.execSQL("INSERT INTO emails VALUES (3, 'Mia Stone', 'mia.stone@example.org', 0)");
            db.execSQL("INSERT INTO emails VALUES (4, 'No Mail', '', 0)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the e-mail content URI is answered; any other URI gets a null cursor.
            if (!uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) return null;
            // Projection, selection, arguments and sort order pass straight to SQLite, so they
            // must name this table's columns.
            return db.query("emails", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not supported: insert returns no URI, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // ---------------------------------------------------------------- the server's data

    static String serverLogIn(String email) throws Exception {
        // The password is sent as its MD5 digest in lowercase hex, two digits per byte, 32
        // characters for the 16 bytes.
        byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest("Secret123".getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) hex.append(String.format("%02x", b));
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", hex.toString());
        // The log-in call carries an empty token header, and its reply's data must hold
        // auth_token.
        return call("POST", "user/auth", "", body.toString()).get("auth_token").getAsString();
    }

    /**
     * Turns checked exceptions into AssertionError so the call can be used inside waitFor
     * conditions.
     */
    static JsonObject server(String method, String path, String token) {
        try {
            return call(method, path, token, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JsonObject call(String method, String path, String token, String body) throws Exception {
        // No body for a null argument, because okhttp refuses a body on GET.
        RequestBody requestBody = body == null ? null : RequestBody.create(MediaType.parse("application/json"), body);
        Request request = new Request.Builder().url(SERVER + path).method(method, requestBody).addHeader("token", token).build();
        // Try-with-resources closes the response after its body is read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            // Any nonzero err.code fails the test, with the path as the message.
            assertEquals(path, 0, reply.getAsJsonObject("err").get("code").getAsInt());
            JsonElement data = reply.get("data");
            // The data field must be a JSON object; callers read arrays from inside it.
            return data.getAsJsonObject();
        }
    }

    static String serverLog() throws Exception {
        // Reads the whole log as UTF-8; callers keep only what follows a length they saved
        // earlier.
        return new String(Files.readAllBytes(Paths.get("target/backend/server.log")), StandardCharsets.UTF_8);
    }
}
