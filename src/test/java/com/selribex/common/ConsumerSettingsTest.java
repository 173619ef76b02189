/*
 * Robolectric tests that drive the consumer app through its options screen and the screens it
 * opens, then check both the UI and what the backend started by backend.Backend now holds. Each
 * test calls one of the options helpers first: it marks the first run as done for an account id,
 * logs in through FirstRunTest, and opens ConsumerOptionsFragment from the profile tab. The
 * activity comes back through a one-element array. Server state is read either through
 * FirstRunTest.server with a token from serverLogIn, through the server log, or by a raw log-in
 * call in logInCode. Singletons are reset before each test and the backend is restarted after it,
 * so changes to the account do not carry into the next test.
 */
package com.selribex.common;

import static com.selribex.common.FirstRunTest.closeAlert;
import static com.selribex.common.FirstRunTest.pressAlertButton;
import static com.selribex.common.FirstRunTest.server;
import static com.selribex.common.FirstRunTest.serverLogIn;
import static com.selribex.common.FirstRunTest.shown;
import static com.selribex.common.FirstRunTest.tap;
import static com.selribex.common.FirstRunTest.view;
import static com.selribex.common.TestSupport.alertMessage;
import static com.selribex.common.TestSupport.nextStarted;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.core.MyAlertDate;
import com.selribex.common.core.MyAlertList;
import com.selribex.common.services.DbService;
import com.selribex.common.views.ChangeEmailFragment;
import com.selribex.common.views.ChangePasswordFragment;
import com.selribex.common.views.InviteFriendsFragment;
import com.selribex.common.views.common.ConsumerDetailFragment;
import com.selribex.common.views.common.MerchantDetailFragment;
import com.selribex.common.views.common.PostsFragment;
import com.selribex.common.views.common.SchoppingNewsFragment;
import com.selribex.common.views.consumer.ConsumerEditProfileFragment;
import com.selribex.common.views.consumer.ConsumerNotificationsFragment;
import com.selribex.common.views.consumer.ConsumerOptionsFragment;
import com.selribex.common.views.consumer.ConsumerTutorial;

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

import java.util.Arrays;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The consumer's options, settings screens and notifications list, each from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConsumerSettingsTest {

    /**
     * The backend is started once for the whole class, before any test logs in.
     */
    @BeforeClass
    public static void backend() {
        backend.Backend.start();
    }

    @Before
    public void setUp() {
        // Resetting the singletons keeps the user logged in by one test from leaking into the
        // next, since every test logs in again from the start.
        TestSupport.resetSingletons();
        // Contacts permission is granted up front and FirstRunTest.Contacts is registered as the
        // contacts provider, so screens that read contacts, such as the invite list, get that data
        // and show no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(FirstRunTest.Contacts.class, ContactsContract.AUTHORITY);
    }

    /** The tests change ana's account or stop her session. */
    @After
    public void freshData() {
        TestSupport.settle();
        // Restarting resets the server's data, so the next test sees the accounts as they were;
        // inside tests the same call makes the server forget the current session.
        backend.Backend.restart();
    }

    /**
     * The default consumer has account id 1001, the same id that the edit test looks up in
     * DbService and that the invite log names.
     */
    static ConsumerOptionsFragment options(MainConsumer[] main) throws Exception {
        return options(main, "ana", "1001");
    }

    /** Logs the consumer in from the start (the first run done) and opens the options from the profile. */
    static ConsumerOptionsFragment options(MainConsumer[] main, String user, String id) throws Exception {
        // The key is "consumerDone" followed by the account id, so only that account skips the
        // first run; commit writes synchronously, so the flag is stored before the log-in starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("firstExperience", Context.MODE_PRIVATE)
                .edit().putBoolean("consumerDone" + id, true).commit();
        // The activity is handed back through the array because the method's return value is the
        // options fragment, and callers need both.
        main[0] = FirstRunTest.logIn(user + "@example.com");
        return options(main[0], user);
    }

    /** Opens the options from the consumer's profile tab. */
    static ConsumerOptionsFragment options(MainConsumer main, String user) {
        TestSupport.click(main, "btMenuProfile");
        RecyclerView profile = (RecyclerView) view(shown(main, ConsumerDetailFragment.class), "recyclerView");
        // The profile row whose txtUserName matches the user is found, and its btMore button opens
        // the options.
        FirstRunTest.cell(profile, "txtUserName", user).findViewById(AppUtils.getID("btMore", main)).performClick();
        return shown(main, ConsumerOptionsFragment.class);
    }

    private static String text(Fragment f, String id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    /**
     * setText still passes through the view's input filters and text watchers, which is how the
     * user-name field can be seen dropping spaces.
     */
    private static void type(Fragment f, String id, String text) {
        ((TextView) view(f, id)).setText(text);
    }

    private static void back(MainConsumer main) {
        main.onBackPressed();
        // Idling the main looper lets the back-stack pop finish, so callers can check right away
        // that the screen is gone.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The alert's message, after closing it. */
    private static String alert(MainConsumer main) {
        // The message has to be read before closing, because closing removes the alert.
        String message = alertMessage(main);
        closeAlert(main);
        return message;
    }

    private static <T extends DialogFragment> T dialog(MainConsumer main, Class<T> type) {
        // The fragment is found before its Dialog exists, so the wait requires both before the
        // dialog's views are read.
        waitFor(() -> FirstRunTest.find(main, type) != null && FirstRunTest.find(main, type).getDialog() != null);
        return FirstRunTest.find(main, type);
    }

    /** The last shown fragment of a type (the newest of several). */
    private static <T extends Fragment> T last(MainConsumer main, Class<T> type) {
        // Pending fragment transactions are run first. The loop overwrites found on each match, so
        // the last match in getFragments order is returned, or null when none matches.
        shadowOf(Looper.getMainLooper()).idle();
        T found = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) found = type.cast(f);
        return found;
    }

    private static RecyclerView list(Fragment f) {
        return (RecyclerView) view(f, "recyclerView");
    }

    /** Scrolls a list (laid out 600 px high) down until it holds count items. */
    static void scrollToEnd(RecyclerView list, int count) {
        // Each try measures and lays the list out at 1080 by 600 so that scrolling has a real size
        // to move through, then scrolls 2000 px. Reaching the bottom is what loads the next page,
        // and the wait ends once the adapter holds exactly count items, for example 23 after a
        // first page of 15.
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 600);
            list.scrollBy(0, 2000);
            return list.getAdapter().getItemCount() == count;
        });
    }

    /** The next activity started that matches, past others (the location permission request comes at its own time). */
    private static Intent started(java.util.function.Predicate<Intent> wanted) {
        Intent i;
        // Started intents that do not match are consumed and dropped, so a later call cannot see
        // them again.
        do i = nextStarted(); while (!wanted.test(i));
        return i;
    }

    /** The err.code the server answers to a log-in. */
    private static int logInCode(String email, String password) throws Exception {
        // The password is sent as an MD5 digest written as lowercase hex with two digits per byte,
        // so a byte 0x0a becomes "0a" and the result is always 32 characters.
        byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) hex.append(String.format("%02x", b));
        String body = "{\"email\":\"" + email + "\",\"password\":\"" + hex + "\"}";
        Request request = new Request.Builder().url("https://api.backend.example/v2/user/auth")
                .post(RequestBody.create(MediaType.parse("application/json"), body)).build();
        // The response is closed by try-with-resources. The err.code field is read from the body
        // whatever the HTTP status, since a refused log-in still answers with a body.
        try (Response r = new OkHttpClient().newCall(request).execute()) {
            return JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonObject("err").get("code").getAsInt();
        }
    }

    @Test
    public void everyOptionOpensItsScreenAndDeletingTheAccountEndsIt() throws Exception {
        MainConsumer[] main = new MainConsumer[1];
        ConsumerOptionsFragment options = options(main);
        // Each pair names the view tapped on the options screen and the fragment type it must
        // show.
        Object[][] screens = {{"slotEdit", ConsumerEditProfileFragment.class}, {"slotEmail", ChangeEmailFragment.class},
                {"slotPassword", ChangePasswordFragment.class}, {"slotNotifications", ConsumerNotificationsFragment.class},
                {"slotInvite", InviteFriendsFragment.class}, {"slotTutorial", ConsumerTutorial.class},
                {"btNotifications", SchoppingNewsFragment.class}};
        for (Object[] s : screens) {
            @SuppressWarnings("unchecked") Class<? extends Fragment> type = (Class<? extends Fragment>) s[1];
            tap(options, (String) s[0]);
            shown(main[0], type);
            // Going back must remove the opened screen and leave the same options fragment
            // visible, so each row also checks the back-stack behaviour.
            back(main[0]);
            assertNull(FirstRunTest.find(main[0], type));
            assertTrue(options.isVisible());
        }

        // help opens the web page with the answers
        tap(options, "slotFaq");
        // started skips unrelated intents, such as the location permission request, until a VIEW
        // intent appears, and that intent's data must be the help page.
        assertEquals("https://www.vendor.example/howto", started(i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());

        // Deleting asks for confirmation with STR_DELETE_USER. After the user confirms,
        // UserDeletedActivity starts and the main activity finishes.
        tap(options, "slotDeleteAccount");
        assertEquals(string(main[0], "STR_DELETE_USER"), alertMessage(main[0]));
        pressAlertButton(main[0], string(main[0], "STR_YES"));
        started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(UserDeletedActivity.class.getName()));
        assertTrue(main[0].isFinishing());
        // A working log-in answers code 0, as the other tests show; here the old credentials must
        // now get 105.
        assertEquals(105, logInCode("ana@example.com", "Secret123"));
    }

    @Test
    public void theTutorialKeepsItsPagesToItselfAndOutlivesARotation() throws Exception {
        // A rebuildable controller is needed so recreate can simulate the device turning.
        ActivityController<MainConsumer> controller = SearchTest.logInAnaRebuildable();
        MainConsumer main = controller.get();
        ConsumerOptionsFragment options = options(main, "ana");

        // closed and opened again: the pages of the first one go with it
        tap(options, "slotTutorial");
        shown(main, ConsumerTutorial.class);
        back(main);
        // If the pages were added to the activity's own fragment manager, they would outlive the
        // closed tutorial; none may remain.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            assertFalse(f instanceof ConsumerTutorial.TutorialPageFragment);
        tap(options, "slotTutorial");
        ViewPager pager = (ViewPager) view(shown(main, ConsumerTutorial.class), "viewPager");
        // Page 3 is chosen so that the restored position can be told apart from the default of 0
        // after the rebuild.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();

        // the device turns: the pages are made again with their pictures
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager again = (ViewPager) view(shown(controller.get(), ConsumerTutorial.class), "viewPager");
        assertEquals(3, again.getCurrentItem());
        int pages = 0;
        // Only children whose pic image has a drawable are counted. With ViewPager's default
        // offscreen limit of one, page 3 keeps pages 2, 3 and 4, so at least three must carry
        // pictures.
        for (int i = 0; i < again.getChildCount(); i++) {
            ImageView pic = again.getChildAt(i).findViewById(AppUtils.getID("pic", main));
            if (pic != null && pic.getDrawable() != null) pages++;
        }
        assertTrue(pages >= 3);
    }

    @Test
    public void deletingRefusedByTheServerKeepsTheOptions() throws Exception {
        MainConsumer[] main = new MainConsumer[1];
        ConsumerOptionsFragment options = options(main);
        // After the restart the app's token is no longer valid, so the delete request is refused.
        backend.Backend.restart(); // the server no longer knows her session
        // The log length before the tap marks where new entries start, so only requests made by
        // this test are searched.
        int logStart = FirstRunTest.serverLog().length();
        tap(options, "slotDeleteAccount");
        pressAlertButton(main[0], string(main[0], "STR_YES"));
        // The log line shows HTTP 200 with err 401, so the refusal is carried in the body's error
        // code rather than in the status. serverLog throws checked exceptions, so they are
        // rethrown as AssertionError inside the lambda.
        waitFor(() -> {
            try {
                return FirstRunTest.serverLog().substring(logStart).contains("DELETE /v2/user -> 200 err 401");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Once the loading panel is gone, the options must still show, the activity must not be
        // finishing, and the account must still log in with code 0.
        View loading = main[0].findViewById(AppUtils.getID("panelLoading", main[0]));
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertTrue(options.isVisible() && !main[0].isFinishing());
        assertEquals(0, logInCode("ana@example.com", "Secret123"));
    }

    @Test
    public void editProfileSavesEveryFieldAndThePictures() throws Exception {
        // A separate token from serverLogIn lets the test read the server's copy of the profile
        // without going through the app.
        String token = serverLogIn("ana@example.com");
        JsonObject before = server("GET", "consumer", token);
        MainConsumer[] m = new MainConsumer[1];
        tap(options(m), "slotEdit");
        MainConsumer main = m[0];
        ConsumerEditProfileFragment edit = shown(main, ConsumerEditProfileFragment.class);
        // The form must open filled from the stored profile: user name, quote, full name, phone,
        // address, city and country name.
        assertEquals(Arrays.asList("ana", "Coffee first.", "Ana Silva", "+351900000001", "Rua Augusta 10", "Lisbon", "Portugal"),
                Arrays.asList(text(edit, "username"), text(edit, "quote"), text(edit, "editName"), text(edit, "editPhone"),
                        text(edit, "editAddress"), text(edit, "editCity"), text(edit, "txtCountry")));

        // the full name is required; a user name someone else has is refused and nothing changes
        type(edit, "editName", "");
        tap(edit, "btSave");
        assertEquals(string(main, "STR_MISSING_MANDATORY"), alert(main));
        type(edit, "editName", "Ana Maria Silva");
        // The user name is edited in an overlay: tapping the field opens layerEditUsername, and
        // tapping layerEdit closes it.
        tap(edit, "username");
        type(edit, "layerEditUsername", "bruno");
        tap(edit, "layerEdit");
        tap(edit, "btSave");
        // A user name already taken fails the whole save, so the full name typed in the same form
        // is not stored either; the server still holds the old one.
        assertEquals(string(main, "STR_FAIL_UPDATE"), alert(main));
        assertEquals("Ana Silva", server("GET", "consumer", token).get("full_name").getAsString());

        tap(edit, "username");
        type(edit, "layerEditUsername", "ana pt");
        assertEquals("anapt", text(edit, "layerEditUsername")); // no spaces in a user name
        tap(edit, "layerEdit");
        tap(edit, "quote");
        type(edit, "layerEditQuote", "Tea now.");
        tap(edit, "layerEdit");
        type(edit, "editPhone", "+34600000000");
        type(edit, "editAddress", "Gran Via 1");
        type(edit, "editCity", "Madrid");
        tap(edit, "txtCountry");
        MyAlertList countries = dialog(main, MyAlertList.class);
        ((TextView) countries.getDialog().findViewById(AppUtils.getID("searchBox", main))).setText("spa");
        ListView list = countries.getDialog().findViewById(AppUtils.getID("list", main));
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals("Spain", text(edit, "txtCountry"));
        tap(edit, "txtBirth");
        MyAlertDate date = dialog(main, MyAlertDate.class);
        DatePicker picker = date.getDialog().findViewById(AppUtils.getID("datePicker", main));
        // DatePicker months count from zero, so the stored birth date shows as month 2, that is
        // March. Picking 2000, 0, 31 is saved as "20000131", with month 0 written as 01.
        assertEquals(Arrays.asList(1992, 2, 14), Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
        picker.updateDate(2000, 0, 31);
        ((android.view.ViewGroup) date.getDialog().findViewById(AppUtils.getID("btContainer", main))).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Replacing both pictures must change the image and cover values on the server.
        FirstRunTest.pickPicture(main, view(edit, "pic"));
        FirstRunTest.pickPicture(main, view(edit, "cover"));
        tap(edit, "btSave");
        assertEquals(string(main, "STR_SUCCESS_UPDATE"), alert(main));

        JsonObject saved = server("GET", "consumer", token);
        assertEquals(Arrays.asList("anapt", "Tea now.", "Ana Maria Silva", "+34600000000", "Gran Via 1", "Madrid", "ES", "20000131"),
                Arrays.asList(saved.get("username").getAsString(), saved.get("quote").getAsString(), saved.get("full_name").getAsString(),
                        saved.get("mobile").getAsString(), saved.get("address").getAsString(), saved.get("city").getAsString(),
                        saved.get("country").getAsString(), saved.get("date_birth").getAsString()));
        assertNotEquals(before.get("image"), saved.get("image"));
        assertNotEquals(before.get("cover"), saved.get("cover"));
        // The new image value must match in three places: on the server, in
        // AppSettings.currentConsumer and in the local user stored by DbService for account 1001.
        assertEquals(saved.get("image").getAsString(), AppSettings.currentConsumer.pic);
        assertEquals(saved.get("image").getAsString(), DbService.sharedInstance(main).getUser("1001").pic);

        // her profile, pulled again, shows the new name and quote
        back(main);
        // Two backs leave the edit screen and then the options, returning to the profile.
        back(main);
        ConsumerDetailFragment profile = shown(main, ConsumerDetailFragment.class);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(profile, "swipe");
        // SwipeRefreshLayout has no public getter for its listener, so reflection reaches
        // mListener, and calling onRefresh reloads the profile without a swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The header is found by the new user name, which shows that the reload fetched the saved
        // profile.
        View header = FirstRunTest.cell((RecyclerView) view(profile, "recyclerView"), "txtUserName", "anapt");
        assertEquals("Tea now.", ((TextView) header.findViewById(AppUtils.getID("txtQuote", main))).getText().toString());
    }

    @Test
    public void withNoBirthDateStoredTheDateOpensOnToday() throws Exception {
        MainConsumer[] m = new MainConsumer[1];
        // This second consumer, account 1002, has no birth date stored, so the picker has no value
        // to open on.
        tap(options(m, "bruno", "1002"), "slotEdit");
        tap(shown(m[0], ConsumerEditProfileFragment.class), "txtBirth");
        DatePicker picker = dialog(m[0], MyAlertDate.class).getDialog().findViewById(AppUtils.getID("datePicker", m[0]));
        // The expected date is taken when the test runs, from the same Calendar the picker is
        // compared with.
        Calendar today = Calendar.getInstance();
        assertEquals(Arrays.asList(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)),
                Arrays.asList(picker.getYear(), picker.getMonth(), picker.getDayOfMonth()));
    }

    @Test
    public void notificationPreferencesLoadAndEveryChangeIsKept() throws Exception {
        String token = serverLogIn("ana@example.com");
        MainConsumer[] m = new MainConsumer[1];
        ConsumerOptionsFragment options = options(m);
        MainConsumer main = m[0];
        tap(options, "slotNotifications");
        ConsumerNotificationsFragment prefs = shown(main, ConsumerNotificationsFragment.class);
        // The options panel becomes visible only once the preferences have loaded, so the switches
        // are read after that.
        waitFor(() -> view(prefs, "panelOptions").getVisibility() == View.VISIBLE);
        String[] switches = {"switchFollow", "switchComment", "switchPost", "switchPromo", "switchLike", "switchShare", "switchLook", "switchCard"};
        // Every preference starts switched on, and the loading indicator must be hidden by then.
        for (String s : switches) assertTrue(s, view(prefs, s).isSelected());
        assertEquals(View.GONE, view(prefs, "loading").getVisibility());

        // each change sends the whole set; the app sends on several threads, so one at a time
        tap(prefs, "slotLike");
        waitFor(() -> server("GET", "user/notifications/prefs", token).getAsJsonObject("prefs").get("LIKE_POST").getAsInt() == 0);
        tap(prefs, "slotCard");
        waitFor(() -> server("GET", "user/notifications/prefs", token).getAsJsonObject("prefs").get("CARD_MERCHANT").getAsInt() == 0);
        // The keys follow the switches in order: Follow, Comment, Post, Promo, Like, Share as
        // FW_POST, Look and Card. Only the two tapped ones are 0.
        assertEquals("{\"FOLLOW_CONSUMER\":1,\"COMMENT_POST\":1,\"POST\":1,\"PROMO_MERCHANT\":1,\"LIKE_POST\":0,\"FW_POST\":1,"
                + "\"LOOK_PROFILE\":1,\"CARD_MERCHANT\":0}", server("GET", "user/notifications/prefs", token).get("prefs").toString());

        // opened again, the screen shows what the server kept
        back(main);
        tap(options, "slotNotifications");
        ConsumerNotificationsFragment again = shown(main, ConsumerNotificationsFragment.class);
        waitFor(() -> view(again, "panelOptions").getVisibility() == View.VISIBLE);
        // On reopening, every switch but Like and Card must be selected, as loaded from the
        // server.
        for (String s : switches) assertEquals(s, !s.equals("switchLike") && !s.equals("switchCard"), view(again, s).isSelected());

        // a session the server no longer knows: the switches stay hidden, the loading stops, no alert
        backend.Backend.restart();
        back(main);
        tap(options, "slotNotifications");
        ConsumerNotificationsFragment refused = shown(main, ConsumerNotificationsFragment.class);
        waitFor(() -> view(refused, "loading").getVisibility() == View.GONE);
        assertEquals(View.GONE, view(refused, "panelOptions").getVisibility());
        assertNull(FirstRunTest.find(main, com.selribex.common.core.MyAlert.class));
    }

    @Test
    public void changeEmailAndPasswordWithTheChecksAndRefusals() throws Exception {
        MainConsumer[] m = new MainConsumer[1];
        ConsumerOptionsFragment options = options(m);
        MainConsumer main = m[0];
        tap(options, "slotEmail");
        ChangeEmailFragment email = shown(main, ChangeEmailFragment.class);
        // Each row holds the typed email and the alert key expected. The rows run in order from
        // empty, to malformed, to one already taken by another account, and the last row succeeds.
        String[][] emails = {{"", "STR_MISSING_MANDATORY"}, {"ana@", "STR_INVALID_EMAIL"}, {"bruno@example.com", "STR_EMAIL_TAKEN"},
                {"ana.silva@example.com", "STR_EMAIL_CHANGE_SUCCESS"}};
        for (String[] e : emails) {
            type(email, "editEmail", e[0]);
            tap(email, "btSave");
            // The typed email is the assertion message, so a failure names the row that broke.
            assertEquals(e[0], string(main, e[1]), alert(main));
        }
        // After the change, the old email gets code 105 and the new one logs in with 0.
        assertEquals(105, logInCode("ana@example.com", "Secret123"));
        assertEquals(0, logInCode("ana.silva@example.com", "Secret123"));

        back(main);
        tap(options, "slotPassword");
        ChangePasswordFragment password = shown(main, ChangePasswordFragment.class);
        // The columns are current, new and retyped password, then the expected alert key. The
        // successful change must come last, because the earlier rows still use the old password as
        // current.
        String[][] tries = {{"Secret123", "", "", "STR_MISSING_MANDATORY"}, {"Secret123", "Newpass45", "Newpass46", "STR_PASSWORD_NO_MATCH"},
                {"Wrong123", "Newpass45", "Newpass45", "STR_PASSWORD_OLD_MATCH"}, {"Secret123", "Newpass45", "Newpass45", "STR_SUCCESS_UPDATE"}};
        for (String[] t : tries) {
            type(password, "editCurrent", t[0]);
            type(password, "editNew", t[1]);
            type(password, "editRetype", t[2]);
            tap(password, "btSave");
            assertEquals(t[3], string(main, t[3]), alert(main));
        }
        // The old password now gets code 103, and only the new password logs in with 0.
        assertEquals(103, logInCode("ana.silva@example.com", "Secret123"));
        assertEquals(0, logInCode("ana.silva@example.com", "Newpass45"));
    }

    @Test
    public void notificationsPageAndOpenWhatTheyAreAbout() throws Exception {
        MainConsumer[] m = new MainConsumer[1];
        tap(options(m), "btNotifications");
        MainConsumer main = m[0];
        SchoppingNewsFragment news = shown(main, SchoppingNewsFragment.class);
        RecyclerView list = (RecyclerView) view(news, "recyclerView");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(news, "swipe");
        // newest first: the card stars, bruno's post, his comment, then who follows and smiled (page of 15)
        View card = FirstRunTest.cell(list, "message", "Cafe Aurora gave you stars on the Coffee card");
        assertEquals(0, list.getChildAdapterPosition(card));
        assertEquals(View.VISIBLE, card.findViewById(AppUtils.getID("avatarMerch", main)).getVisibility());
        waitFor(() -> !swipe.isRefreshing());
        // The first page holds 15 notifications once the refresh ends.
        assertEquals(15, list.getAdapter().getItemCount());
        // A notification from four hours earlier shows STR_TIME_HOURS formatted with 4.
        assertEquals(String.format(string(main, "STR_TIME_HOURS"), 4), ((TextView) FirstRunTest.cell(list, "message", "bruno commented on your post")
                .findViewById(AppUtils.getID("time", main))).getText().toString());
        // the bottom of the list brings the second and last page
        scrollToEnd(list, 23);

        // a follow opens the follower's profile; a tap on the picture opens the sender's
        list.scrollToPosition(0);
        FirstRunTest.cell(list, "message", "dave started following you").findViewById(AppUtils.getID("all", main)).performClick();
        // Several ConsumerDetailFragment instances can be present at once, the consumer's own
        // profile among them, so last picks the newest one, the profile just opened.
        FirstRunTest.cell(list(last(main, ConsumerDetailFragment.class)), "txtUserName", "dave");
        back(main);
        // A tap on picTopBt opens the sender's profile, while a tap on the whole row, "all", opens
        // what the notification is about.
        FirstRunTest.cell(list, "message", "bruno smiled at your profile").findViewById(AppUtils.getID("picTopBt", main)).performClick();
        FirstRunTest.cell(list(last(main, ConsumerDetailFragment.class)), "txtUserName", "bruno");
        back(main);
        // the card's stars open the merchant's page, bruno's comment the post it is on
        FirstRunTest.cell(list, "message", "Cafe Aurora gave you stars on the Coffee card").findViewById(AppUtils.getID("all", main)).performClick();
        // The merchant page lists its header in recyclerViewWindow rather than recyclerView.
        FirstRunTest.cell((RecyclerView) view(last(main, MerchantDetailFragment.class), "recyclerViewWindow"), "txtUserName", "Cafe Aurora");
        back(main);
        FirstRunTest.cell(list, "message", "bruno commented on your post").findViewById(AppUtils.getID("all", main)).performClick();
        FirstRunTest.cell(list(last(main, PostsFragment.class)), "userName", "ana");
        back(main);

        // a session the server no longer knows: a pull gets an error code, the list stays
        backend.Backend.restart();
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set to refreshing as a pull would set it, so the later wait can see it
        // stop after the failed reload.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refused refresh shows STR_NET_ERROR, and the 23 items already loaded stay in the
        // list.
        assertEquals(string(main, "STR_NET_ERROR"), alert(main));
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(23, list.getAdapter().getItemCount());
    }

    @Test
    public void inviteFriendsFromTheOptions() throws Exception {
        MainConsumer[] m = new MainConsumer[1];
        ConsumerOptionsFragment options = options(m);
        MainConsumer main = m[0];
        // The log offset limits the checks below to invites sent by this test.
        int logStart = FirstRunTest.serverLog().length();
        tap(options, "slotInvite");
        InviteFriendsFragment invite = shown(main, InviteFriendsFragment.class);
        // Opened from the options, the invite screen hides btNext, which belongs to the first-run
        // flow.
        assertEquals(View.GONE, view(invite, "btNext").getVisibility()); // no first-run "next" here
        // Only one contact is selected with its btAction button before the selected contacts are
        // invited.
        FirstRunTest.cell(list(invite), "name", "Mia Stone").findViewById(AppUtils.getID("btAction", main)).performClick();
        tap(invite, "btInviteSelected");
        assertEquals(string(main, "STR_INVITE_SUCCESS"), alertMessage(main));
        pressAlertButton(main, string(main, "STR_OK"));
        // Pressing OK on the success alert closes the invite screen and returns to the options.
        waitFor(() -> FirstRunTest.find(main, InviteFriendsFragment.class) == null);
        assertTrue(options.isVisible());
        String sent = FirstRunTest.serverLog().substring(logStart);
        // The log must name the selected contact's address with sender account 1001, and must not
        // name the other contact's address, which was never selected.
        assertTrue(sent.contains("invite sent to mia.stone@example.org (from account 1001)"));
        assertFalse(sent.contains("invite sent to lena.park@example.org"));
    }
}
