/*
 * Drives the consumer app, and in one test the merchant app, under Robolectric against the backend
 * that backend.Backend starts once per class. Each test opens consumer and merchant detail pages
 * from search results and checks their counters, follow and smile toggles, people lists, filtered
 * post lists and the one-pin map. The helpers imported from SearchTest and TestSupport find views
 * by resource name and wait for conditions. awaitServer polls a backend path until its JSON
 * matches, so each toggle is confirmed on the server and not only on screen. The field main holds
 * the current consumer activity and must be set by a log-in before the private navigation helpers
 * run.
 */
package com.selribex.common;

import static com.selribex.common.SearchTest.answerYes;
import static com.selribex.common.SearchTest.awaitServer;
import static com.selribex.common.SearchTest.cell;
import static com.selribex.common.SearchTest.item;
import static com.selribex.common.SearchTest.logInAna;
import static com.selribex.common.SearchTest.shown;
import static com.selribex.common.SearchTest.tap;
import static com.selribex.common.SearchTest.text;
import static com.selribex.common.SearchTest.view;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selribex.common.views.common.ConsumerDetailFragment;
import com.selribex.common.views.common.ConsumersFragment;
import com.selribex.common.views.CommentsFragment;
import com.selribex.common.views.CreateStatementFragment;
import com.selribex.common.views.common.MapOnePinFragment;
import com.selribex.common.views.common.MerchantDetailFragment;
import com.selribex.common.views.common.PostsFragment;
import com.selribex.common.views.consumer.ConsumerSearchFragment;
import com.selribex.common.views.merchant.MerchantCustomersFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;

/** A consumer's and a merchant's pages and their people lists, filtered posts and the one-pin map, from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * Runs once before any test of the class, so every test below can assume the backend answers
     * from its first request.
     */
    @BeforeClass
    public static void backend() {
        backend.Backend.start();
    }

    /**
     * Clears app singletons left by the previous test and forgets any stored location, so
     * location-dependent text such as a panel's distance starts unknown in every test.
     */
    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppSettings.myLocation = null;
    }

    /** The tests follow, smile and share, or stop the server. */
    @After
    public void freshData() {
        // Settling first lets pending callbacks and requests finish before the backend is
        // replaced; the restart then reseeds the data that follows, smiles and shares changed.
        TestSupport.settle();
        backend.Backend.restart();
    }

    /**
     * The consumer activity under test, set by each test's log-in; after a rotation it must be
     * read again from the controller because recreate replaces the activity.
     */
    private MainConsumer main;

    /** Searches from the search tab and returns the search screen. */
    private View search(String query) {
        TestSupport.click(main, "btMenuSearch");
        // Only the search box text is set and no search button is pressed, so setting the text is
        // what makes the results load.
        View search = shown(main, ConsumerSearchFragment.class).getView();
        ((TextView) view(search, "searchBox")).setText(query);
        return search;
    }

    /** Opens bruno's profile from the people found by a search, and returns its header. */
    private View brunosProfile() {
        View search = search("bruno");
        // The consumers tab shows the people found; tapping a cell's "all" view opens that
        // person's profile.
        tap(search, "menuConsumers");
        tap(cell(search, "recyclerSearchConsumers", "userName", "bruno"), "all");
        // The header is a cell of the profile's own recycler list, found as the cell whose user
        // name view reads the searched name.
        return cell(shown(main, ConsumerDetailFragment.class).getView(), "recyclerView", "txtUserName", "bruno");
    }

    /**
     * Presses back and returns the view of the fragment of the given type, so the caller must pass
     * the type the back step leads to; the waitFor condition is true at once.
     */
    private View back(Class<? extends androidx.fragment.app.Fragment> to) {
        main.onBackPressed();
        waitFor(() -> true);
        return shown(main, to).getView();
    }

    @Test
    public void aPeopleListKeepsItsFilterAndTopBarThroughARotation() throws Exception {
        // The controller is kept, not just the activity, so the test can recreate the activity as
        // a configuration change would.
        ActivityController<MainConsumer> controller = SearchTest.logInAnaRebuildable();
        main = controller.get();
        TestSupport.click(main, "btMenuProfile");
        tap(cell(shown(main, ConsumerDetailFragment.class).getView(), "recyclerView", "txtUserName", "ana"), "btFollowing");
        // Finding a cell of the following list proves it loaded before the rotation.
        cell(shown(main, ConsumersFragment.class).getView(), "recyclerView", "userName", "bruno");

        controller.recreate();
        // The old activity is gone after recreate; the lookups below prove that the people list
        // fragment, its rows and its top bar came back.
        main = controller.get();
        View following = shown(main, ConsumersFragment.class).getView();
        cell(following, "recyclerView", "userName", "bruno");
        tap(following, "btAddTagLine");
        assertNotNull(shown(main, CreateStatementFragment.class));
    }

    @Test
    public void aProfileShowsCountersAndPostsFollowsSmilesAndOpensItsLists() throws Exception {
        main = logInAna(0, 0);
        // her own profile (the profile tab) offers no follow
        TestSupport.click(main, "btMenuProfile");
        View own = cell(shown(main, ConsumerDetailFragment.class).getView(), "recyclerView", "txtUserName", "ana");
        // The logged-in consumer's own profile header hides the follow label entirely.
        assertEquals(View.GONE, view(own, "txtFollow").getVisibility());

        View header = brunosProfile();
        View profile = shown(main, ConsumerDetailFragment.class).getView();
        assertEquals("2", text(header, "txtSchnaps"));
        assertEquals("1", text(header, "txtFollowers"));
        assertEquals("2", text(header, "txtFollowing"));
        assertEquals("1", text(header, "txtSchmiles"));
        assertEquals("Running every day", text(header, "txtQuote"));
        // The header is itself a cell of this list, so three items fit the header plus the two
        // posts counted in txtSchnaps above.
        waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) view(profile, "recyclerView")).getAdapter().getItemCount() == 3);

        // ana smiled and follows him: both are taken back, the follow after a yes
        assertTrue(view(header, "imgSmile").isSelected());
        tap(header, "imgSmile");
        // my_like of 0 on the consumer's public data shows the smile was taken back on the server,
        // not only on screen.
        awaitServer("consumer/1002/public", d -> d.get("my_like").getAsInt() == 0);
        assertEquals(string(main, "STR_FOLLOWING"), text(header, "txtFollow"));
        tap(header, "txtFollow");
        // Unfollowing asks first; answerYes returns the question's text, which must be the
        // unfollow string formatted with the full name, and answers yes.
        assertEquals(String.format(string(main, "STR_UNFOLLOW_CONSUMER"), "Bruno Costa"), answerYes(main));
        awaitServer("consumer/1002/public", d -> d.get("is_connected").getAsInt() == 0);
        // The header is looked up again in the list before its label is read, so the check does
        // not depend on the earlier header view still being bound.
        assertEquals(string(main, "STR_FOLLOW"), text(cell(profile, "recyclerView", "txtUserName", "bruno"), "txtFollow"));

        // whom he follows, latest first; a smile for dave from that list
        tap(header, "btFollowing");
        View following = shown(main, ConsumersFragment.class).getView();
        cell(following, "recyclerView", "userName", "ana");
        tap(cell(following, "recyclerView", "userName", "dave"), "imgSmile");
        // The smile given from the people list is confirmed on that other consumer's public data,
        // where my_like becomes 1.
        awaitServer("consumer/1004/public", d -> d.get("my_like").getAsInt() == 1);
        // its top bar's tag line button opens a new tag line; a tap on dave's name opens his profile
        tap(following, "btAddTagLine");
        assertNotNull(shown(main, CreateStatementFragment.class));
        // back returns to the same people list, so the earlier following view is reused for the
        // next tap.
        back(ConsumersFragment.class);
        tap(cell(following, "recyclerView", "userName", "dave"), "all");
        cell(shown(main, ConsumerDetailFragment.class).getView(), "recyclerView", "txtUserName", "dave");
        back(ConsumersFragment.class);

        // his followers: nobody, now that ana has left
        back(ConsumerDetailFragment.class);
        tap(cell(profile, "recyclerView", "txtUserName", "bruno"), "btFollowers");
        View followers = shown(main, ConsumersFragment.class).getView();
        waitFor(() -> view(followers, "panelEmpty").getVisibility() == View.VISIBLE);

        // his posts, and the posts he smiled
        back(ConsumerDetailFragment.class);
        tap(cell(profile, "recyclerView", "txtUserName", "bruno"), "btSchnapps");
        View posts = shown(main, PostsFragment.class).getView();
        // Each post is found by its bottom line, and both carry the profile's user name, so the
        // list holds only that consumer's posts.
        assertEquals("bruno", text(cell(posts, "recyclerView", "line1Bottom", "Urban Sneakers"), "userName"));
        assertEquals("bruno", text(cell(posts, "recyclerView", "line1Bottom", "Nike"), "userName"));
        back(ConsumerDetailFragment.class);
        tap(cell(profile, "recyclerView", "txtUserName", "bruno"), "btSmiles");
        View smiled = shown(main, PostsFragment.class).getView();
        // The smiled posts list shows a post by another user, not the profile owner.
        assertEquals("ana", text(cell(smiled, "recyclerView", "line1Bottom", "Cafe Aurora"), "userName"));
    }

    @Test
    public void aMerchantSeesOnlyTheConsumersPostsAtItsShop() throws Exception {
        MainMerchantTest.firstRunDone("2001");
        MainMerchant shop = MainMerchantTest.logInToMain("shop@example.com");
        TestSupport.click(shop, "btMenuCustomers");
        View customers = null;
        // Scans the merchant activity's top-level fragments for the customers list; if several
        // match, the last one found is kept.
        for (androidx.fragment.app.Fragment f : shop.getSupportFragmentManager().getFragments()) {
            if (f instanceof MerchantCustomersFragment) customers = f.getView();
        }
        // On the merchant side, picTopBt on a customer's cell opens that consumer's profile.
        tap(cell(customers, "recyclerView", "userName", "erin"), "picTopBt");
        View profile = null;
        for (androidx.fragment.app.Fragment f : shop.getSupportFragmentManager().getFragments()) {
            if (f instanceof ConsumerDetailFragment) profile = f.getView();
        }
        View header = cell(profile, "recyclerView", "txtUserName", "erin");
        assertEquals("12", text(header, "txtSchnaps"));
        // A merchant viewing a consumer gets no follow label.
        assertEquals(View.GONE, view(header, "txtFollow").getVisibility());
        // of her twelve posts, the three at Cafe Aurora
        androidx.recyclerview.widget.RecyclerView grid = (androidx.recyclerview.widget.RecyclerView) view(profile, "recyclerView");
        // The posts counter says twelve, but the grid holds four items: the header plus the three
        // posts made at this merchant's shop.
        waitFor(() -> grid.getAdapter().getItemCount() == 4);
    }

    @Test
    public void theProfileAndItsListsShowTheServersErrors() throws Exception {
        main = logInAna(0, 0);
        View header = brunosProfile();
        // the server no longer knows the session: the people and posts lists show its error
        backend.Backend.restart();
        tap(header, "btFollowers");
        assertEquals(string(main, "STR_NET_ERROR"), answerYes(main));
        back(ConsumerDetailFragment.class);
        // The profile view is fetched again after back rather than reused.
        tap(cell(shown(main, ConsumerDetailFragment.class).getView(), "recyclerView", "txtUserName", "bruno"), "btSchnapps");
        assertEquals(string(main, "STR_NET_ERROR"), answerYes(main));
        // the server is gone: the local promotions opened from there, and a smile on the profile, show the network error
        backend.Backend.stop();
        // The posts list opened before stays on screen after its error; its local promotions
        // button is tapped with the backend down.
        tap(shown(main, PostsFragment.class).getView(), "btLocalPromos");
        assertEquals(string(main, "STR_NET_ERROR"), answerYes(main));
        // Two backs: one leaves the promotions screen, the next leaves the posts list.
        back(PostsFragment.class);
        back(ConsumerDetailFragment.class);
        tap(cell(shown(main, ConsumerDetailFragment.class).getView(), "recyclerView", "txtUserName", "bruno"), "imgSmile");
        assertEquals(string(main, "STR_NET_ERROR"), answerYes(main));
    }

    @Test
    public void filteredPostsReloadTheirFilterAfterAShareAndOpenABrandsPosts() throws Exception {
        main = logInAna(0, 0);
        View search = search("sneakers");
        tap(search, "menuTags");
        // The tag cell's action opens the posts filtered by that tag.
        tap(cell(search, "recyclerSearchTags", "name", "$sneakers"), "tagAction");
        View posts = shown(main, PostsFragment.class).getView();
        cell(posts, "recyclerView", "line1Bottom", "Nike");

        // the share reloads the $sneakers posts, ana's share of the Urban Sneakers post on top
        tap(cell(posts, "recyclerView", "line1Bottom", "Urban Sneakers"), "imgFw");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(posts, "swipe");
        // Waits for both the share at the top of the reloaded list and the end of the
        // pull-to-refresh spinner, so the count and loading panel below are read after the reload
        // ended.
        waitFor(() -> "ana".equals(text(cell(posts, "recyclerView", "line1Bottom", "Urban Sneakers"), "userName")) && !swipe.isRefreshing());
        assertEquals(3, ((androidx.recyclerview.widget.RecyclerView) view(posts, "recyclerView")).getAdapter().getItemCount());
        // The activity-wide loading panel, found by resource name on the activity, must be hidden
        // once the share finished.
        assertEquals(View.GONE, main.findViewById(AppUtils.getID("panelLoading", main)).getVisibility());

        // the brand of a post opens that brand's posts
        tap(cell(posts, "recyclerView", "line1Bottom", "Nike"), "picBottomBt");
        View nike = shown(main, PostsFragment.class).getView();
        // In the brand's list the cells are found by user name: posts by two different consumers
        // both show the brand.
        assertEquals("erin", text(cell(nike, "recyclerView", "userName", "erin"), "userName"));
        assertEquals("Nike", text(cell(nike, "recyclerView", "userName", "bruno"), "line1Bottom"));
    }

    @Test
    public void theOnePinMapShowsThePinsPanelWhichSmiles() throws Exception {
        // Logs in with nonzero coordinates and waits until a location is stored, which the panel's
        // distance text needs; the test below logs in with 0, 0 and gets a blank distance.
        main = logInAna(38.7100, -9.1400);
        waitFor(() -> AppSettings.myLocation != null);
        View search = search("sneakers");
        tap(cell(search, "recyclerSearchPosts", "line1Bottom", "Nike"), "iconGps");
        MapOnePinFragment map = shown(main, MapOnePinFragment.class);
        View panel = view(map.getView(), "panelWindow");
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Bruno Costa", text(panel, "userName"));
        assertEquals("Nike", text(panel, "line1Bottom"));
        assertFalse(text(panel, "txtGps").isEmpty());
        assertTrue(view(panel, "imgSmile").isSelected());
        tap(panel, "imgSmile");
        // The smile is confirmed through the search endpoint, picking the post by its id from
        // entries and reading its my_like.
        awaitServer("search/posts?query=bruno", d -> item(d, "entries", "6001").get("my_like").getAsInt() == 0);

        // closed, the panel opens again from a tap on the pin, in the middle of the map
        tap(panel, "btClose");
        waitFor(() -> panel.getVisibility() == View.GONE);
        // The map is a fragment nested in the one-pin fragment's child manager; its view has zero
        // width until laid out, hence the wait.
        View pin = map.getChildFragmentManager().findFragmentById(AppUtils.getID("map", main)).getView();
        waitFor(() -> pin.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms later at the same point form a tap at the horizontal centre, 5
        // pixels above the vertical centre; for a 1080 by 1800 view that is (540, 895).
        pin.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.getWidth() / 2f, pin.getHeight() / 2f - 5, 0));
        pin.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pin.getWidth() / 2f, pin.getHeight() / 2f - 5, 0));
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        // The reopened panel shows the smile as not selected, the state the server holds after the
        // earlier tap.
        assertFalse(view(panel, "imgSmile").isSelected());

        // a merchant's pin has the merchant's panel
        back(ConsumerSearchFragment.class);
        tap(search, "menuMerchants");
        tap(cell(search, "recyclerSearchMerchants", "name", "Urban Sneakers"), "iconGps");
        View merchantPanel = view(shown(main, MapOnePinFragment.class).getView(), "panelWindow");
        waitFor(() -> merchantPanel.getVisibility() == View.VISIBLE);
        assertEquals("Urban Sneakers", text(merchantPanel, "name"));
    }

    @Test
    public void theOnePinMapsPanelsLeaveTheDistanceBlankWithNoKnownLocation() throws Exception {
        main = logInAna(0, 0);
        View search = search("nike");
        tap(cell(search, "recyclerSearchPosts", "line1Bottom", "Nike"), "iconGps");
        View panel = view(shown(main, MapOnePinFragment.class).getView(), "panelWindow");
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals("Nike", text(panel, "line1Bottom"));
        // With no stored location the distance view is left empty instead of showing a distance.
        assertEquals("", text(panel, "txtGps"));

        back(ConsumerSearchFragment.class);
        ((TextView) view(search, "searchBox")).setText("sneakers");
        tap(search, "menuMerchants");
        tap(cell(search, "recyclerSearchMerchants", "name", "Urban Sneakers"), "iconGps");
        View merchantPanel = view(shown(main, MapOnePinFragment.class).getView(), "panelWindow");
        waitFor(() -> merchantPanel.getVisibility() == View.VISIBLE);
        assertEquals("", text(merchantPanel, "txtGps"));
    }

    /** Opens Urban Sneakers' page from the merchants found by a search, and returns its header. */
    private View urbanSneakers() {
        View search = search("sneakers");
        tap(search, "menuMerchants");
        // picTopBt opens the merchant's page; its header is a cell of recyclerViewWindow, not of
        // the promotions list.
        tap(cell(search, "recyclerSearchMerchants", "name", "Urban Sneakers"), "picTopBt");
        return cell(shown(main, MerchantDetailFragment.class).getView(), "recyclerViewWindow", "txtUserName", "Urban Sneakers");
    }

    @Test
    public void aMerchantsPageFollowsSmilesListsItsSchoppersAndActsOnItsPromotions() throws Exception {
        main = logInAna(0, 0);
        View header = urbanSneakers();
        View page = shown(main, MerchantDetailFragment.class).getView();
        assertEquals("Kicks for every street", text(header, "txtQuote"));

        // ana smiled it and does not follow it
        assertTrue(view(header, "imgSmile").isSelected());
        tap(header, "imgSmile");
        // The merchant's public data uses my_like for the smile and is_following for the follow,
        // not the consumer's is_connected.
        awaitServer("merchant/2002/public", d -> d.get("my_like").getAsInt() == 0);
        assertEquals(string(main, "STR_FOLLOW"), text(header, "txtFollow"));
        tap(header, "txtFollow");
        awaitServer("merchant/2002/public", d -> d.get("is_following").getAsInt() == 1);

        // its schoppers: bruno, and now ana
        tap(cell(page, "recyclerViewWindow", "txtUserName", "Urban Sneakers"), "btSchoppers");
        View schoppers = shown(main, ConsumersFragment.class).getView();
        cell(schoppers, "recyclerView", "userName", "bruno");
        cell(schoppers, "recyclerView", "userName", "ana");
        back(MerchantDetailFragment.class);

        // its promotion: smile, comment, share and flag
        tap(page, "tabPromos");
        View promo = cell(page, "recyclerViewPromos", "promoName", "20% off running shoes");
        tap(promo, "imgSmile");
        // The promotion's smile is checked on the first page of the merchant's offers (15 rows),
        // picking it by id from promotions.
        awaitServer("merchant/2002/offers?page=1&rows=15", d -> item(d, "promotions", "8002").get("my_like").getAsInt() == 1);

        tap(cell(page, "recyclerViewPromos", "promoName", "20% off running shoes"), "imgComment");
        View taglines = shown(main, CommentsFragment.class).getView();
        // Tapping a tag line in the comments screen posts it; the promotion cell then shows it as
        // its comment, and the server holds exactly that one comment.
        tap(cell(taglines, "recyclerView", "name", "Great value"), "all");
        assertEquals("Great value", text(cell(page, "recyclerViewPromos", "promoName", "20% off running shoes"), "comment"));
        awaitServer("offer/8002/comments?page=1&rows=20", d -> d.getAsJsonArray("comments").size() == 1
                && "Great value".equals(d.getAsJsonArray("comments").get(0).getAsJsonObject().get("tag_line").getAsString()));

        tap(cell(page, "recyclerViewPromos", "promoName", "20% off running shoes"), "imgFw");
        View loading = main.findViewById(AppUtils.getID("panelLoading", main));
        // The share is read from the server only after the loading panel is hidden, and the first
        // feed entry must be a share whose sharer_id is the logged-in consumer's id.
        waitFor(() -> loading.getVisibility() == View.GONE);
        awaitServer("consumer/myfeed?page=1&rows=15", d -> d.getAsJsonArray("entries").get(0).getAsJsonObject().has("id_share")
                && "1001".equals(d.getAsJsonArray("entries").get(0).getAsJsonObject().get("sharer_id").getAsString()));

        tap(cell(page, "recyclerViewPromos", "promoName", "20% off running shoes"), "imgFlag");
        assertEquals(string(main, "STR_FLAG_QUESTION"), answerYes(main));
        // The flag leaves no JSON to read back, so the backend's log file is polled until the flag
        // line with kind, target and reporter appears; a read failure becomes an AssertionError
        // instead of a checked exception.
        waitFor(() -> {
            try {
                return new String(Files.readAllBytes(Paths.get("target/backend/server.log"))).contains("flag: {\"kind\":\"promotion\",\"target\":\"8002\",\"by\":\"1001\"");
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aMerchantsPageAndItsPostsShowTheNetworkError() throws Exception {
        main = logInAna(0, 0);
        View header = urbanSneakers();
        backend.Backend.stop();
        // With the backend stopped, the smile on the merchant header fails and shows the generic
        // network error.
        tap(header, "imgSmile");
        assertEquals(string(main, "STR_NET_ERROR"), answerYes(main));
        // and so do the posts at the shop
        tap(cell(shown(main, MerchantDetailFragment.class).getView(), "recyclerViewWindow", "txtUserName", "Urban Sneakers"), "btSchnapps");
        assertEquals(string(main, "STR_NET_ERROR"), answerYes(main));
    }
}
