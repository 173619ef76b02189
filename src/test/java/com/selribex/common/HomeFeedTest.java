package com.selribex.common;

import static com.selribex.common.TestSupport.open;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonParser;
import com.selribex.common.core.MyAlert;
import com.selribex.common.views.CommentsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The consumer's home feed (ConsumerHomeFragment, RecyclerFeedAdapter), from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    /**
     * The server starts once for the whole class. Each test then gets the seeded data back from
     * the restart in freshData.
     */
    @BeforeClass
    public static void backend() {
        backend.Backend.start();
    }

    @Before
    public void setUp() {
        // Runs before every test so that a user or state left by the previous test does not carry
        // over.
        TestSupport.resetSingletons();
    }

    /** The tests change the seeded data (smiles, comments, shares, follows, deleted posts) or stop the server. */
    @After
    public void freshData() {
        // Settles first, so the app is not still sending requests when the server restarts under
        // it.
        TestSupport.settle();
        backend.Backend.restart();
    }

    private MainConsumer main;
    private View home;
    private RecyclerView feed;

    /** Logs in from the start as a consumer whose first run is done, and waits for the home feed's first page. */
    private void openHome(String email, String id) throws Exception {
        // Uses commit rather than apply, so the flag is written before the log-in reads it. The
        // key is the id appended, e.g. "consumerDone1001".
        RuntimeEnvironment.getApplication().getSharedPreferences("firstExperience", Context.MODE_PRIVATE)
                .edit().putBoolean("consumerDone" + id, true).commit();
        main = open(AccountsTest.logIn(AccountsTest.openLogin(), email, "Secret123", false), MainConsumer.class);
        home = main.getSupportFragmentManager().findFragmentByTag("ConsumerHomeFragment").getView();
        feed = home.findViewById(AppUtils.getID("recyclerView", main));
        // Needs both conditions: cells alone can be there while the first load is still running.
        waitFor(() -> feed.getChildCount() > 0 && !swipe().isRefreshing());
    }

    private SwipeRefreshLayout swipe() {
        return home.findViewById(AppUtils.getID("swipe", main));
    }

    /** The cell at a list position, scrolled into view (again, if the screen scrolled the list meanwhile). */
    private View cell(int position) {
        waitFor(() -> {
            // findViewHolderForAdapterPosition returns null for a position that is not laid out.
            // The list is scrolled to it and checked again on the next round.
            if (feed.findViewHolderForAdapterPosition(position) != null) return true;
            feed.scrollToPosition(position);
            return false;
        });
        return feed.findViewHolderForAdapterPosition(position).itemView;
    }

    private View view(View cell, String id) {
        return cell.findViewById(AppUtils.getID(id, main));
    }

    private String text(View cell, String id) {
        return ((TextView) view(cell, id)).getText().toString();
    }

    private void tap(View cell, String id) {
        view(cell, id).performClick();
        waitFor(() -> true);
    }

    /** A pull on the list: SwipeRefreshLayout shows its spinner and calls the screen's refresh listener. */
    private void pullToRefresh() throws Exception {
        // SwipeRefreshLayout keeps its refresh listener in this private field and has no getter
        // for it. If the field is renamed, getDeclaredField throws NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // setRefreshing(true) only shows the spinner and does not call the listener. The listener
        // is called by hand below, as a real pull would, and the screen's own refresh turns the
        // spinner off.
        swipe().setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe())).onRefresh();
        waitFor(() -> !swipe().isRefreshing());
    }

    /** Waits for the app's alert, taps its first button (Yes, or OK) and returns the message it showed. */
    private String answerAlert() {
        // Read before the tap, since tapping a button closes the alert.
        String message = TestSupport.alertMessage(main);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Dismissed alerts can still be in the fragment list; only the one whose dialog is
            // showing gets the tap.
            if (f instanceof MyAlert && ((MyAlert) f).getDialog() != null && ((MyAlert) f).getDialog().isShowing()) {
                ViewGroup buttons = ((MyAlert) f).getDialog().findViewById(AppUtils.getID("btContainer", main));
                buttons.getChildAt(0).performClick();
            }
        }
        waitFor(() -> true);
        return message;
    }

    private Fragment shown(Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    private String counters(int smiles, int comments) {
        android.content.res.Resources res = main.getResources();
        // Each plural is chosen by its count and then formatted with that same count. counters(1,
        // 2) gives the one-smile form and the two-comment form, joined by ", ".
        return String.format(res.getQuantityString(AppUtils.getIDPlural("STR_SMILE", main), smiles), smiles) + ", "
                + String.format(res.getQuantityString(AppUtils.getIDPlural("STR_COMMENT", main), comments), comments);
    }

    /** A call to the backend from another user's device: logs in as that user and sends one request. */
    private static void otherDevice(String email, String method, String path) throws Exception {
        OkHttpClient http = new OkHttpClient();
        String url = "https://api.backend.example/v2/";
        MediaType json = MediaType.parse("application/json");
        // the md5 of Secret123, as the app sends it
        String auth = "{\"email\":\"" + email + "\",\"password\":\"5c2c38dbadd2cb9121a5aa4e21a9e994\"}";
        String token;
        try (Response r = http.newCall(new Request.Builder().url(url + "user/auth").post(RequestBody.create(json, auth)).build()).execute()) {
            // The token from data.auth_token goes in the "token" header of the request below.
            token = JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonObject("data").get("auth_token").getAsString();
        }
        Request.Builder request = new Request.Builder().url(url + path).header("token", token);
        // OkHttp refuses a body on GET and requires one on POST, so every other method gets an
        // empty JSON body.
        request.method(method, method.equals("GET") ? null : RequestBody.create(json, ""));
        try (Response r = http.newCall(request.build()).execute()) {
            // The call must have worked on the server: its reply's err.code has to be 0.
            assertEquals(0, JsonParser.parseString(r.body().string()).getAsJsonObject().getAsJsonObject("err").get("code").getAsInt());
        }
    }

    /** How many lines of the server's log contain the text (it logs each request, and each flag it stores). */
    private static long logged(String part) {
        try {
            // Reads the whole log each time. Callers compare against a count taken before their
            // action, never against a fixed number.
            return Files.readAllLines(Paths.get("target/backend/server.log")).stream().filter(l -> l.contains(part)).count();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The app sends its requests on several threads: waits until the server has had this one before the next step. */
    private static void awaitLogged(String part, long before) {
        // `before` must be counted before the action, or a line logged by an earlier request would
        // end the wait at once.
        waitFor(() -> logged(part) > before);
    }

    @Test
    public void feedPagesAtTheBottomAndPullToRefreshStartsAgain() throws Exception {
        openHome("ana@example.com", "1001");
        // newest first: bruno's share of a promotion, then posts
        assertEquals(15, feed.getAdapter().getItemCount());
        assertEquals("20% off running shoes", text(cell(0), "promoName"));
        assertEquals("bruno", text(cell(1), "userName"));
        assertEquals("Nike", text(cell(1), "line1Bottom"));

        // scrolling to the end of the first page asks for the next one, which is appended
        while (feed.getAdapter().getItemCount() == 15) {
            feed.scrollBy(0, 2000);
            waitFor(() -> true);
        }
        // 15 + 3 items of the second page = 18. The swipe being enabled again marks the end of
        // that load.
        waitFor(() -> feed.getAdapter().getItemCount() == 18 && swipe().isEnabled());
        // the second page was the last: scrolling to its end asks for no more (no loading cell is added)
        while (feed.canScrollVertically(1)) {
            feed.scrollBy(0, 300);
            // Checked at every step, so a request for a third page would show here as a changed
            // count.
            assertEquals(18, feed.getAdapter().getItemCount());
            waitFor(() -> true);
        }
        assertEquals("erin", text(cell(17), "userName"));

        // a pull starts the listing again from its first page
        pullToRefresh();
        assertEquals(15, feed.getAdapter().getItemCount());
        assertEquals("bruno", text(cell(1), "userName"));
    }

    @Test
    public void smileCommentShareAndFlagAPost() throws Exception {
        openHome("ana@example.com", "1001");
        // bruno's Nike post: ana has smiled it, dave and ana commented
        View post = cell(1);
        assertEquals(counters(1, 2), text(post, "txtCounters"));
        assertTrue(view(post, "imgSmile").isSelected());

        // Counted before the tap, so the wait below sees only this tap's request.
        long unsmiles = logged("DELETE /v2/consumer/schnapp/6001/like -> 200 (");
        tap(post, "imgSmile");
        // The counter changes at once, before the server answers. The pull afterwards checks that
        // the server kept the change.
        assertEquals(counters(0, 2), text(cell(1), "txtCounters"));
        awaitLogged("DELETE /v2/consumer/schnapp/6001/like -> 200 (", unsmiles);
        pullToRefresh();
        assertEquals(counters(0, 2), text(cell(1), "txtCounters"));
        assertFalse(view(cell(1), "imgSmile").isSelected());

        long smiles = logged("POST /v2/consumer/schnapp/6001/like -> 200 (");
        tap(cell(1), "imgSmile");
        awaitLogged("POST /v2/consumer/schnapp/6001/like -> 200 (", smiles);
        pullToRefresh();
        assertEquals(counters(1, 2), text(cell(1), "txtCounters"));
        assertTrue(view(cell(1), "imgSmile").isSelected());

        // comment: the comment button opens the tagline list; the chosen tagline becomes the first comment
        tap(cell(1), "imgComment");
        Fragment comments = shown(CommentsFragment.class);
        assertEquals(string(main, "STR_TITLE_COMMENTS"), text(comments.getView(), "txtTitle"));
        RecyclerView taglines = comments.getView().findViewById(AppUtils.getID("recyclerView", main));
        // The seeded tagline list has 4 entries.
        waitFor(() -> taglines.getChildCount() == 4);
        View greatValue = null;
        for (int i = 0; i < taglines.getChildCount(); i++) {
            if (text(taglines.getChildAt(i), "name").equals("Great value")) greatValue = taglines.getChildAt(i);
        }
        long commented = logged("POST /v2/consumer/schnapp/6001/comment -> 200 (");
        tap(greatValue, "all");
        waitFor(() -> shown(CommentsFragment.class) == null);
        assertEquals(counters(1, 3), text(cell(1), "txtCounters"));
        assertEquals("Great value", text(cell(1), "comment"));
        awaitLogged("POST /v2/consumer/schnapp/6001/comment -> 200 (", commented);
        pullToRefresh();
        assertEquals(counters(1, 3), text(cell(1), "txtCounters"));
        assertEquals("ana", text(view(cell(1), "rowComments"), "userName"));
        assertEquals("Great value", text(cell(1), "comment"));
        assertTrue(view(cell(1), "imgComment").isSelected());

        // share: the feed reloads with ana's share of bruno's post on top
        View loading = main.findViewById(AppUtils.getID("panelLoading", main));
        tap(cell(1), "imgFw");
        // view(...) != null is checked first, because text() would fail on a cell that has no
        // line1Bottom, such as the promotion cell.
        waitFor(() -> view(cell(0), "line1Bottom") != null && "ana".equals(text(cell(0), "userName")));
        assertEquals(View.GONE, loading.getVisibility());
        assertEquals(View.VISIBLE, view(cell(0), "rowOriginal").getVisibility());
        assertEquals("bruno", text(cell(0), "originalUserName"));
        assertEquals("Nike", text(cell(0), "line1Bottom"));

        // flag: asked first, then reported to the server
        long flags = logged("flag: {\"kind\":\"post\",\"target\":\"6001\",\"by\":\"1001\"");
        // The share added a cell on top, so bruno's post has moved from position 1 to 2. The
        // flag's target 6001 is that post.
        tap(cell(2), "imgFlag");
        assertEquals(string(main, "STR_FLAG_QUESTION"), answerAlert());
        awaitLogged("flag: {\"kind\":\"post\",\"target\":\"6001\",\"by\":\"1001\"", flags);
    }

    @Test
    public void followUnfollowIgnoreAndDelete() throws Exception {
        openHome("ana@example.com", "1001");
        // dave's Levi's post reaches ana through the $summer hashtag; she does not follow dave
        assertEquals("dave", text(cell(3), "userName"));
        assertEquals(string(main, "STR_FOLLOW"), text(cell(3), "txtFollow"));
        long follows = logged("POST /v2/consumer/1004/follow -> 200 (");
        tap(cell(3), "btAction");
        assertEquals(string(main, "STR_FOLLOWING"), text(cell(3), "txtFollow"));
        awaitLogged("POST /v2/consumer/1004/follow -> 200 (", follows);
        pullToRefresh();
        assertEquals(string(main, "STR_FOLLOWING"), text(cell(3), "txtFollow"));

        long unfollows = logged("DELETE /v2/consumer/1004/follow -> 200 (");
        tap(cell(3), "btAction");
        assertEquals(String.format(string(main, "STR_UNFOLLOW_CONSUMER"), "Dave Miller"), answerAlert());
        assertEquals(string(main, "STR_FOLLOW"), text(cell(3), "txtFollow"));
        awaitLogged("DELETE /v2/consumer/1004/follow -> 200 (", unfollows);
        pullToRefresh();
        assertEquals(string(main, "STR_FOLLOW"), text(cell(3), "txtFollow"));
        // no follow button on one's own post
        assertEquals(View.GONE, view(cell(2), "txtFollow").getVisibility());

        // someone else's post is hidden from ana's feed
        tap(cell(1), "rightButtons");
        assertEquals(string(main, "STR_DELETE_POST_OTHER"), answerAlert());
        // Hiding reloads the list. Position 1 then holds ana's own post.
        waitFor(() -> !swipe().isRefreshing() && "ana".equals(text(cell(1), "userName")));

        // her own post is deleted
        tap(cell(1), "rightButtons");
        assertEquals(string(main, "STR_DELETE_POST_OWN"), answerAlert());
        waitFor(() -> !swipe().isRefreshing() && "dave".equals(text(cell(1), "userName")));
        // After the hide and the delete, the reloaded first page is again 15 items.
        assertEquals(15, feed.getAdapter().getItemCount());
    }

    @Test
    public void gonePostExpiredSessionAndUnreachableServerShowTheirAlerts() throws Exception {
        openHome("ana@example.com", "1001");
        // bruno deletes his post from his phone; hiding it from ana's feed then finds no post
        otherDevice("bruno@example.com", "DELETE", "post/6001");
        tap(cell(1), "rightButtons");
        assertEquals(string(main, "STR_DELETE_POST_OTHER"), answerAlert());
        // Two alerts follow each other: the question, then the error for the missing post.
        assertEquals(string(main, "STR_INVALID_DATA"), answerAlert());

        // the server forgot ana's session: a pull gets an error code, the list stays and the spinner stops
        backend.Backend.restart();
        pullToRefresh();
        assertEquals(string(main, "STR_NET_ERROR"), answerAlert());
        assertEquals(15, feed.getAdapter().getItemCount());
        assertEquals("bruno", text(cell(1), "userName"));
        assertTrue(swipe().isEnabled());

        // no server at all: a share gets no reply, and the loading overlay goes away with the alert
        backend.Backend.stop();
        View loading = main.findViewById(AppUtils.getID("panelLoading", main));
        tap(cell(1), "imgFw");
        assertEquals(string(main, "STR_NET_ERROR"), answerAlert());
        waitFor(() -> loading.getVisibility() == View.GONE);
    }
}
