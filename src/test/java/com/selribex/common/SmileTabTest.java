/*
 * Exercises the smile tab's four lists (posts, merchants, consumers, promotions) against the
 * backend in one long test. Smiles are first added from a second session of ana's through
 * FirstRunTest's server calls; the app then logs in and, for each tab, the test acts from a cell,
 * waits until the server's own answer shows the change, and pulls the list to see it redrawn. The
 * helpers list, swipe and pull all look up views under the fragment held in smile, so it must be
 * set before any of them is used. The server restarts after each test so its data starts fresh.
 */
package com.selribex.common;

import static com.selribex.common.FirstRunTest.cell;
import static com.selribex.common.FirstRunTest.pressAlertButton;
import static com.selribex.common.FirstRunTest.shown;
import static com.selribex.common.FirstRunTest.tap;
import static com.selribex.common.FirstRunTest.view;
import static com.selribex.common.TestSupport.alertMessage;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selribex.common.views.consumer.ConsumerSmileFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The smile tab (ConsumerSmileFragment): what the consumer smiled, from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SmileTabTest {

    @BeforeClass
    public static void backend() {
        backend.Backend.start();
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @After
    public void freshData() {
        TestSupport.settle();
        // Settling comes first so that requests still in flight finish before the restart rather
        // than reaching the restarted server.
        backend.Backend.restart();
    }

    private ConsumerSmileFragment smile;

    private RecyclerView list(String id) {
        return (RecyclerView) view(smile, id);
    }

    private SwipeRefreshLayout swipe(String id) {
        return (SwipeRefreshLayout) view(smile, id);
    }

    /** A pull on a tab's list: the spinner shows and the screen's refresh listener runs; waits for the reply. */
    private void pull(String swipeId) throws Exception {
        // mListener is private; setRefreshing(true) only shows the spinner and never calls the
        // listener, so the listener is read by reflection and called directly.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe(swipeId).setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe(swipeId))).onRefresh();
        // The screen turns the spinner off once it has handled the reply, so after this wait the
        // list holds the refreshed data.
        waitFor(() -> !swipe(swipeId).isRefreshing());
    }

    private static String text(View cell, String id) {
        return ((TextView) cell.findViewById(AppUtils.getID(id, cell.getContext()))).getText().toString();
    }

    private static void tapIn(View cell, String id) {
        cell.findViewById(AppUtils.getID(id, cell.getContext())).performClick();
        // The condition is already true, so this returns after its first check; the tap's effects
        // are awaited later through the server.
        waitFor(() -> true);
    }

    @Test
    public void smiledListsPageSearchAndFollowTheServerAfterUnsmileAndFollow() throws Exception {
        // ana has smiled 2 posts; from her phone she smiles 14 more (her own 6002 last, so it comes first)
        String token = FirstRunTest.serverLogIn("ana@example.com");
        // Fourteen new smiles plus the two ana already had make 16, one more than the app's page
        // of 15; 6002 is smiled last so the list puts it first.
        for (String id : "6101 6102 6103 6104 6105 6106 6107 6108 6109 6110 6111 6112 6004 6002".split(" "))
            FirstRunTest.call("POST", "consumer/schnapp/" + id + "/like", token, "");
        // Marks the first run as done so the main screen opens without it.
        RuntimeEnvironment.getApplication().getSharedPreferences("firstExperience", Context.MODE_PRIVATE)
                .edit().putBoolean("consumerDone1001", true).commit();
        MainConsumer main = FirstRunTest.logIn("ana@example.com");
        TestSupport.click(main, "btMenuSmile");
        smile = shown(main, ConsumerSmileFragment.class);

        // posts: a page of 15, the bottom brings the 16th
        RecyclerView posts = list("recyclerPosts");
        // Waiting also for the spinner ensures the first page has fully arrived before scrolling.
        waitFor(() -> posts.getAdapter().getItemCount() == 15 && !swipe("swipePosts").isRefreshing());
        cell(posts, "userName", "ana");
        // Scrolling to the end makes the list load its 16th post.
        ConsumerSettingsTest.scrollToEnd(posts, 16);
        waitFor(() -> swipe("swipePosts").isEnabled());
        // unsmiling her own post takes it off the list once pulled again
        posts.scrollToPosition(0);
        tapIn(cell(posts, "userName", "ana"), "imgSmile");
        // Unsmiling 6002 drops the server's count from 16 to 15; rows=20 lets all of them come
        // back in one answer.
        waitFor(() -> FirstRunTest.server("GET", "consumer/smile/on/posts?page=1&rows=20", token).getAsJsonArray("entries").size() == 15);
        pull("swipePosts");
        // The list changes only after the pull: the tap alone does not remove the cell.
        assertEquals(15, posts.getAdapter().getItemCount());
        assertEquals(View.GONE, view(smile, "panelEmptyPosts").getVisibility());

        // merchants: follow Urban Sneakers, unsmile Cafe Aurora
        tap(smile, "tabMerchants");
        assertEquals(View.VISIBLE, view(smile, "panelMerchants").getVisibility());
        RecyclerView merchants = list("recyclerMerchants");
        View sneakers = cell(merchants, "name", "Urban Sneakers");
        assertEquals(string(main, "STR_FOLLOW"), text(sneakers, "txtFollow"));
        tapIn(sneakers, "btFollow");
        tapIn(cell(merchants, "name", "Cafe Aurora"), "imgSmile");
        // Both must hold: Cafe Aurora has left the smiled merchants, leaving one, and that one,
        // Urban Sneakers, is now followed.
        waitFor(() -> {
            com.google.gson.JsonArray smiled = FirstRunTest.server("GET", "consumer/smile/on/merchants?page=1&rows=20", token).getAsJsonArray("entries");
            return smiled.size() == 1 && smiled.get(0).getAsJsonObject().get("is_following").getAsInt() == 1;
        });
        pull("swipeMerchants");
        assertEquals(1, merchants.getAdapter().getItemCount());
        assertEquals(string(main, "STR_FOLLOWING"), text(cell(merchants, "name", "Urban Sneakers"), "txtFollow"));

        // consumers: unfollow bruno (asked first), then unsmile him: the list is empty
        tap(smile, "tabConsumers");
        RecyclerView consumers = list("recyclerConsumers");
        // Tapping follow on someone already followed asks before unfollowing.
        tapIn(cell(consumers, "userName", "bruno"), "btFollow");
        assertEquals(String.format(string(main, "STR_UNFOLLOW_CONSUMER"), "bruno"), alertMessage(main));
        pressAlertButton(main, string(main, "STR_YES"));
        waitFor(() -> FirstRunTest.server("GET", "consumer/1002/public", token).get("is_connected").getAsInt() == 0);
        pull("swipeConsumers");
        // bruno is still smiled, so he stays in the list, now offered as Follow.
        assertEquals(string(main, "STR_FOLLOW"), text(cell(consumers, "userName", "bruno"), "txtFollow"));
        tapIn(cell(consumers, "userName", "bruno"), "imgSmile");
        waitFor(() -> FirstRunTest.server("GET", "consumer/smile/on/consumers?page=1&rows=20", token).getAsJsonArray("entries").size() == 0);
        pull("swipeConsumers");
        assertEquals(0, consumers.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(smile, "panelEmptyConsumers").getVisibility());

        // promotions: the smiled one, unsmiled
        tap(smile, "tabPromos");
        RecyclerView promos = list("recyclerPromos");
        tapIn(cell(promos, "promoName", "Two-for-one espresso"), "imgSmile");
        waitFor(() -> FirstRunTest.server("GET", "consumer/smile/on/promotions?page=1&rows=20", token).getAsJsonArray("entries").size() == 0);
        pull("swipePromos");
        assertEquals(View.VISIBLE, view(smile, "panelEmptyPromos").getVisibility());

        // the search box narrows all four lists
        ((TextView) view(smile, "searchBox")).setText("sneakers");
        // Typing in one box narrows all four lists at once: 5 posts and 1 merchant match sneakers,
        // and each list's spinner must have stopped.
        waitFor(() -> posts.getAdapter().getItemCount() == 5 && merchants.getAdapter().getItemCount() == 1
                && !swipe("swipePosts").isRefreshing() && !swipe("swipeMerchants").isRefreshing()
                && !swipe("swipeConsumers").isRefreshing() && !swipe("swipePromos").isRefreshing());

        // a session the server no longer knows: a pull is refused without an alert and the list stays
        backend.Backend.restart();
        pull("swipePosts");
        assertEquals(5, posts.getAdapter().getItemCount());
        // A refused pull keeps the 5 posts and shows no MyAlert.
        assertEquals(null, FirstRunTest.find(main, com.selribex.common.core.MyAlert.class));
    }
}
