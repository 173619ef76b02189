/*
 * Robolectric tests that drive the app from login to the home feed, open a post's picture preview
 * and the commenters list behind a feed cell's "see all" row, and check both what the screens show
 * and, through direct HTTP calls to the backend, what the server now stores. The backend is
 * started once per class and restarted from its seed before every test, because smiles, comments,
 * follows and even a deleted post persist on the server. Each test first seeds any extra server
 * data, then logs in through homeAsAna, then finds cells with feedCell. Server checks use the
 * app's own login token, so replies are as the logged-in consumer sees them. Asynchronous app
 * requests are awaited by polling the server inside waitFor.
 */
package com.selribex.common;

import static com.selribex.common.TestSupport.alertMessage;
import static com.selribex.common.TestSupport.click;
import static com.selribex.common.TestSupport.nextStarted;
import static com.selribex.common.TestSupport.open;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.text;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.views.CommentsListFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.Predicate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The picture preview opened from a home feed post, and the list of a post's and a promotion's
 * commenters opened from the feed cells' "see all" row, from the start against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewAndCommentsTest {

    /**
     * Base of every path passed to api(); the paths have no leading slash, so they join directly.
     */
    private static final String API = "https://api.backend.example/v2/";
    /** md5 of Secret123, as the app sends it to user/auth. */
    private static final String SECRET_MD5 = "5c2c38dbadd2cb9121a5aa4e21a9e994";

    /**
     * Runs once before any test; per-test state comes from the restart in setUp.
     */
    @BeforeClass
    public static void backend() {
        backend.Backend.start();
    }

    @Before
    public void setUp() {
        // these tests change smiles, comments and follows on the server: each starts from the seed
        backend.Backend.restart();
        // Comes after the restart, so the login each test then performs runs against fresh server
        // data.
        TestSupport.resetSingletons();
    }

    @After
    public void forgetLocation() {
        // myLocation is static, so the simulated fix from homeAsAna would otherwise still be set
        // in whatever test runs next.
        AppSettings.myLocation = null;
    }

    @AfterClass
    public static void seededBackendForOthers() {
        // The tests here change server data, so a restart leaves the seed intact for test classes
        // run later in the same process.
        backend.Backend.restart();
    }

    // ------------------------------------------------------------------ the way there

    /** Ana logs in (first-run steps done on an earlier run, location allowed, in Porto) and sees her home feed. */
    private static MainConsumer homeAsAna() throws Exception {
        // The app reads its first-run state from these shared preferences before login, so they
        // are written first.
        Application app = RuntimeEnvironment.getApplication();
        // commit() rather than apply() writes synchronously, so the flag is stored before the
        // login screen opens; the key's suffix matches the id_user later asserted for the
        // logged-in consumer's comment.
        app.getSharedPreferences("firstExperience", Context.MODE_PRIVATE).edit().putBoolean("consumerDone1001", true).commit();
        // The permission is granted before the location is simulated, so the app may read the fix
        // when the feed computes distances.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.1496);
        here.setLongitude(-8.6109);
        // The fix is stamped with the current time rather than left at zero.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        // Returns the Intent the login screen started; open() then builds the main activity from
        // it.
        Intent started = AccountsTest.logIn(AccountsTest.openLogin(), "ana@example.com", "Secret123", false);
        MainConsumer main = open(started, MainConsumer.class);
        RecyclerView feed = feed(main);
        // Both conditions are needed: the adapter can hold items before any child is laid out, and
        // feedCell needs laid-out view holders.
        waitFor(() -> feed.getAdapter().getItemCount() > 0 && feed.getChildCount() > 0);
        return main;
    }

    private static RecyclerView feed(MainConsumer main) {
        // Looked up by tag; if the home fragment is absent this returns null and the next line
        // throws.
        Fragment home = main.getSupportFragmentManager().findFragmentByTag("ConsumerHomeFragment");
        return home.getView().findViewById(AppUtils.getID("recyclerView", main));
    }

    /** Scrolls the feed to the first cell the predicate accepts and returns that cell's view. */
    private static View feedCell(MainConsumer main, Predicate<View> which) {
        RecyclerView feed = feed(main);
        // A RecyclerView binds only the positions near the screen, so each position is scrolled to
        // in turn before its holder can be read.
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) {
            feed.scrollToPosition(i);
            // A copy of i, because a lambda can only capture effectively final locals.
            int position = i;
            // A one-element array lets the lambda below store the holder it found, which a plain
            // local could not.
            RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
            // findViewHolderForAdapterPosition returns null until the scrolled-to position is laid
            // out, so this polls until it is bound.
            waitFor(() -> (holder[0] = feed.findViewHolderForAdapterPosition(position)) != null);
            if (which.test(holder[0].itemView)) return holder[0].itemView;
        }
        throw new AssertionError("no such cell in the feed");
    }

    /**
     * Builds a predicate for feedCell and row that matches a cell whose TextView with that id
     * shows exactly the given text.
     */
    private static Predicate<View> showing(String id, String value) {
        return cell -> {
            TextView t = cell.findViewById(AppUtils.getID(id, cell.getContext()));
            // Feed cells are of different kinds and not all have every id, so a missing view
            // counts as no match; contentEquals compares the CharSequence without converting it.
            return t != null && value.contentEquals(t.getText());
        };
    }

    private static String cellText(View cell, String id) {
        // Unlike showing(), this assumes the view exists; a missing id throws a
        // NullPointerException.
        return ((TextView) cell.findViewById(AppUtils.getID(id, cell.getContext()))).getText().toString();
    }

    private static void tap(View cell, String id) {
        cell.findViewById(AppUtils.getID(id, cell.getContext())).performClick();
        // Running the main looper's queued work makes the click's effects visible to the
        // assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ------------------------------------------------------------------ the server's data

    private static JsonObject api(String method, String path, String token, String body) throws Exception {
        // The auth call has no token yet, so an empty header is sent rather than none.
        Request.Builder request = new Request.Builder().url(API + path).addHeader("token", token == null ? "" : token);
        if (body != null) request.method(method, RequestBody.create(MediaType.parse("application/json"), body));
        else request.method(method, method.equals("GET") ? null : RequestBody.create(null, new byte[0]));
        try (Response response = new OkHttpClient().newCall(request.build()).execute()) {
            JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            // Any non-zero err.code fails the test with the whole reply as the message.
            assertEquals(reply.toString(), 0, reply.getAsJsonObject("err").get("code").getAsInt());
            // Returns null when the reply has no data; callers that chain on the result then
            // throw.
            return reply.has("data") ? reply.getAsJsonObject("data") : null;
        }
    }

    private static String token(String email) throws Exception {
        // The password is sent as its hash, as the app does, and the token from the reply
        // authenticates later api() calls as that user.
        return api("POST", "user/auth", null, "{\"email\":\"" + email + "\",\"password\":\"" + SECRET_MD5 + "\"}")
                .get("auth_token").getAsString();
    }

    /** One of a consumer's posts as the server now gives it to the logged-in consumer. */
    private static JsonObject postOnServer(String consumerId, String postId) throws Exception {
        // Only the first fifty posts are fetched; a post further down ends in the AssertionError
        // below.
        for (JsonElement e : api("GET", "consumer/" + consumerId + "/posts?page=1&rows=50", WSManager.TOKEN, null).getAsJsonArray("entries")) {
            if (postId.equals(e.getAsJsonObject().get("id").getAsString())) return e.getAsJsonObject();
        }
        throw new AssertionError("no post " + postId);
    }

    private static JsonArray commentsOnServer(String path) throws Exception {
        // path is a comment collection such as "post/6001/comments"; only its first fifty comments
        // come back.
        return api("GET", path + "?page=1&rows=50", WSManager.TOKEN, null).getAsJsonArray("comments");
    }

    private static boolean anaFollows(String consumerId) throws Exception {
        // An is_connected of 1 is read as the logged-in consumer following that consumer.
        return api("GET", "consumer/" + consumerId + "/public", WSManager.TOKEN, null).get("is_connected").getAsInt() == 1;
    }

    // ------------------------------------------------------------------ preview

    @After
    public void settle() {
        // Runs after every test, alongside forgetLocation.
        TestSupport.settle();
    }

    @Test
    public void previewOfAPostShowsItsPlaceSmilesAndCommentsAndChangesThemOnTheServer() throws Exception {
        MainConsumer main = homeAsAna();
        // Bruno's Nike post in Porto, which Ana smiled at
        View cell = feedCell(main, showing("line1Bottom", "Nike"));
        // The distance comes from the simulated location, so an empty label would mean it was
        // never used.
        String distance = cellText(cell, "txtGps");
        assertFalse(distance.isEmpty());
        // Tapping the picture area starts the preview; nextStarted then returns that Intent.
        tap(cell, "dragView");

        Intent request = nextStarted();
        PreviewActivity preview = open(request, PreviewActivity.class);
        // the post's picture, a solid #d35400 image the server makes
        ImageView pic = preview.findViewById(AppUtils.getID("pic", preview));
        waitFor(() -> pic.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) pic.getDrawable()).getBitmap();
        // The pixel at the image centre must equal the server-made colour, which proves the real
        // picture was decoded and not a placeholder.
        assertEquals(Color.parseColor("#d35400"), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(View.VISIBLE, preview.findViewById(AppUtils.getID("boxGps", preview)).getVisibility());
        assertEquals(distance, text(preview, "txtGps"));
        // Seed counts: one smile, which is the logged-in consumer's own, and two comments.
        assertEquals("1", text(preview, "txtSmile"));
        assertEquals("2", text(preview, "txtComment"));

        // unsmile, then smile again
        click(preview, "botSmile");
        // The label changes at once, while the server update arrives later, hence the poll after
        // it.
        assertEquals("0", text(preview, "txtSmile"));
        // call() wraps the checked exceptions of the HTTP request so it fits waitFor's condition.
        waitFor(() -> call(() -> postOnServer("1002", "6001").get("num_likes").getAsInt() == 0));
        click(preview, "botSmile");
        assertEquals("1", text(preview, "txtSmile"));
        waitFor(() -> call(() -> postOnServer("1002", "6001").get("my_like").getAsInt() == 1));

        // comment with a tag line picked from the list the comment button opens
        click(preview, "botComment");
        // The tag-line list sits inside the container with id "fragments", so the search is scoped
        // to it.
        RecyclerView taglines = preview.findViewById(AppUtils.getID("fragments", preview)).findViewById(AppUtils.getID("recyclerView", preview));
        waitFor(() -> taglines.getChildCount() > 0);
        View first = taglines.getChildAt(0);
        String tagline = ((TextView) first.findViewById(AppUtils.getID("name", preview))).getText().toString();
        // Tapping a tag line posts it as the comment; its displayed name is kept to compare with
        // the server's tag_line.
        first.findViewById(AppUtils.getID("all", preview)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", text(preview, "txtComment"));
        // Two seeded comments plus the new one gives three.
        waitFor(() -> call(() -> commentsOnServer("post/6001/comments").size() == 3));
        // The first entry is asserted to be the new comment, so the server lists newest first.
        JsonObject mine = commentsOnServer("post/6001/comments").get(0).getAsJsonObject();
        assertEquals("1001", mine.get("id_user").getAsString());
        assertEquals(tagline, mine.get("tag_line").getAsString());

        // closing the preview reloads the feed, whose cell now counts the new comment
        click(preview, "botClose");
        // Hands the preview's result back to the main activity, which is what triggers the feed
        // reload.
        SignupTest.returnResult(preview, request, main);
        // Built from the same plural resources the cell uses, with quantities 1 and 3, so the
        // expected text matches any locale the resources give.
        String counters = String.format(main.getResources().getQuantityString(AppUtils.getIDPlural("STR_SMILE", main), 1), 1)
                + ", " + String.format(main.getResources().getQuantityString(AppUtils.getIDPlural("STR_COMMENT", main), 3), 3);
        // The cell is looked up again on every poll because the reload rebinds the feed's views.
        waitFor(() -> counters.equals(cellText(feedCell(main, showing("line1Bottom", "Nike")), "txtCounters")));
    }

    // ------------------------------------------------------------------ comments list

    /** On earlier days Bruno and Carla commented Bruno's Nike post, and Dave, Carla and Ana the espresso offer. */
    private static void moreComments() throws Exception {
        // Each commenter needs their own token, so every comment is stored under its author.
        String bruno = token("bruno@example.com"), carla = token("carla@example.com");
        String dave = token("dave@example.com"), ana = token("ana@example.com");
        // Called before homeAsAna, so the feed's first load already counts these: post 6001 then
        // has four comments, its two seeded ones plus these two.
        api("POST", "consumer/schnapp/6001/comment", bruno, "{\"id_tag_line\":\"5002\"}");
        api("POST", "consumer/schnapp/6001/comment", carla, "{\"id_tag_line\":\"5001\"}");
        // The offer ends with four comments as well: these three plus one it already had.
        api("POST", "offer/8001/comment", dave, "{\"id_tag_line\":\"5001\"}");
        api("POST", "offer/8001/comment", carla, "{\"id_tag_line\":\"5002\"}");
        api("POST", "offer/8001/comment", ana, "{\"id_tag_line\":\"5004\"}");
    }

    /** Taps the feed cell's "see all" row and waits for the commenters list it opens. */
    private static RecyclerView seeAll(MainConsumer main, View cell, int rows) {
        // The row is asserted visible first, so a click on a hidden view cannot pass unnoticed.
        View seeAll = cell.findViewById(AppUtils.getID("rowCommentsSeeAll", main));
        assertEquals(View.VISIBLE, seeAll.getVisibility());
        seeAll.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CommentsListFragment list = null;
        // If several comment lists are in the fragment manager, the last one found is used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CommentsListFragment) list = (CommentsListFragment) f;
        }
        assertNotNull("no comments list shown", list);
        RecyclerView recycler = list.getView().findViewById(AppUtils.getID("recyclerView", main));
        // Waits for the exact row count both in the adapter and on screen, since row() and
        // commenters() read only attached children.
        waitFor(() -> recycler.getAdapter().getItemCount() == rows && recycler.getChildCount() == rows);
        return recycler;
    }

    private static View row(RecyclerView list, String userName) {
        // Only attached children are searched, so every expected row must fit on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showing("userName", userName).test(list.getChildAt(i))) return list.getChildAt(i);
        }
        throw new AssertionError("no comment by " + userName);
    }

    private static String[] commenters(RecyclerView list) {
        String[] names = new String[list.getChildCount()];
        // Reads names in on-screen order, so the arrays compared with it check the list's order
        // too.
        for (int i = 0; i < names.length; i++) names[i] = cellText(list.getChildAt(i), "userName");
        return names;
    }

    private static void assertFollowButton(View row, String label) {
        assertEquals(View.VISIBLE, row.findViewById(AppUtils.getID("txtFollow", row.getContext())).getVisibility());
        assertEquals(label, cellText(row, "txtFollow"));
        int check = row.findViewById(AppUtils.getID("imgRight", row.getContext())).getVisibility();
        // The check icon must be visible exactly when the button reads as following, and gone
        // otherwise.
        assertEquals(label.equals(string((Activity) row.getContext(), "STR_FOLLOWING")) ? View.VISIBLE : View.GONE, check);
    }

    /** Answers the app's yes/no alert with the button showing the given text. */
    private static void answerAlert(MainConsumer main, String buttonText) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only a MyAlert whose dialog is currently showing counts, so dismissed alerts still
            // held by the fragment manager are skipped.
            if (f instanceof MyAlert && ((MyAlert) f).getDialog() != null && ((MyAlert) f).getDialog().isShowing()) {
                ViewGroup buttons = ((MyAlert) f).getDialog().findViewById(AppUtils.getID("btContainer", main));
                for (int i = 0; i < buttons.getChildCount(); i++) {
                    // The button is picked by its text, which comes from the string resources, not
                    // by position.
                    if (buttons.getChildAt(i) instanceof Button && buttonText.contentEquals(((Button) buttons.getChildAt(i)).getText())) {
                        buttons.getChildAt(i).performClick();
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no alert button " + buttonText);
    }

    @Test
    public void seeAllListsAPostsAndAPromotionsCommentersAndFollowsAndUnfollowsThem() throws Exception {
        moreComments();
        MainConsumer main = homeAsAna();
        String follow = string(main, "STR_FOLLOW"), following = string(main, "STR_FOLLOWING");

        RecyclerView list = seeAll(main, feedCell(main, showing("line1Bottom", "Nike")), 4);
        // Newest first: the two comments added in moreComments come ahead of the post's two seeded
        // ones.
        assertArrayEquals(new String[]{"carla", "bruno", "dave", "ana"}, commenters(list));
        assertEquals("Must have", cellText(row(list, "bruno"), "comment"));
        // The logged-in consumer's own comment gets no follow button.
        assertEquals(View.GONE, row(list, "ana").findViewById(AppUtils.getID("txtFollow", main)).getVisibility());
        assertFollowButton(row(list, "bruno"), following);
        assertFollowButton(row(list, "dave"), follow);

        // follow Dave
        tap(row(list, "dave"), "txtFollow");
        assertFollowButton(row(list, "dave"), following);
        waitFor(() -> call(() -> anaFollows("1004")));

        // unfollow Bruno, after saying yes to the question
        tap(row(list, "bruno"), "txtFollow");
        // Unfollowing first asks a question whose text has the commenter's user name in it.
        assertEquals(String.format(string(main, "STR_UNFOLLOW_CONSUMER"), "bruno"), alertMessage(main));
        answerAlert(main, string(main, "STR_YES"));
        assertFollowButton(row(list, "bruno"), follow);
        waitFor(() -> call(() -> !anaFollows("1002")));

        // the espresso offer's commenters, as the server now knows Ana's follows
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        list = seeAll(main, feedCell(main, showing("promoName", "Two-for-one espresso")), 4);
        assertArrayEquals(new String[]{"ana", "carla", "dave", "bruno"}, commenters(list));
        // These labels were not changed in this list, so they show that it loaded its follow state
        // from the server after the two changes above.
        assertFollowButton(row(list, "dave"), following);
        assertFollowButton(row(list, "bruno"), follow);
        tap(row(list, "carla"), "txtFollow");
        assertFollowButton(row(list, "carla"), following);
        waitFor(() -> call(() -> anaFollows("1003")));
    }

    @Test
    public void commentsListAndPreviewShowTheServersErrorAndAFailedRequest() throws Exception {
        moreComments();
        MainConsumer main = homeAsAna();
        View post = feedCell(main, showing("line1Bottom", "Nike"));

        // Bruno deletes his post after Ana's feed showed it: the server refuses its comments
        api("DELETE", "post/6001", token("bruno@example.com"), null);
        post.findViewById(AppUtils.getID("rowCommentsSeeAll", main)).performClick();
        // The server's refusal surfaces as the invalid-data alert, unlike the network-error alert
        // below.
        assertEquals(string(main, "STR_INVALID_DATA"), alertMessage(main));
        answerAlert(main, string(main, "STR_OK"));
        main.onBackPressed();

        // the server cannot be reached
        View promotion = feedCell(main, showing("promoName", "Two-for-one espresso"));
        // Stopping the backend makes every later request fail; the next test's setUp restarts it.
        backend.Backend.stop();
        promotion.findViewById(AppUtils.getID("rowCommentsSeeAll", main)).performClick();
        assertEquals(string(main, "STR_NET_ERROR"), alertMessage(main));
        answerAlert(main, string(main, "STR_OK"));
        main.onBackPressed();

        // nor can the tag lines the preview's comment button asks for be had
        tap(promotion, "rowImage");
        PreviewActivity preview = open(nextStarted(), PreviewActivity.class);
        click(preview, "botComment");
        assertEquals(string(preview, "STR_NET_ERROR"), alertMessage(preview));
        // The count is unchanged at four, since no tag line could be loaded and no comment was
        // sent.
        assertEquals("4", text(preview, "txtComment"));
    }

    /**
     * Like a boolean supplier, but allowed to throw the checked exceptions that api() declares.
     */
    interface Check {
        boolean get() throws Exception;
    }

    private static boolean call(Check check) {
        try {
            return check.get();
        } catch (Exception e) {
            // Any failure of the check is rethrown unchecked as an AssertionError, with the
            // original exception as its cause.
            throw new AssertionError(e);
        }
    }
}
