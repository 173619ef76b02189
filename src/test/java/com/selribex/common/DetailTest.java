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
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selribex.common.views.common.ConsumerDetailFragment;
import com.selribex.common.views.common.ConsumersFragment;
import com.selribex.common.views.common.MapOnePinFragment;
import com.selribex.common.views.common.PostsFragment;
import com.selribex.common.views.consumer.ConsumerSearchFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A consumer's profile and its people lists, filtered posts and the one-pin map, from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    @BeforeClass
    public static void backend() {
        backend.Backend.start();
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppSettings.myLocation = null;
    }

    /** The tests follow, smile and share, or stop the server. */
    @After
    public void freshData() {
        backend.Backend.restart();
    }

    private MainConsumer main;

    /** Searches from the search tab and returns the search screen. */
    private View search(String query) {
        TestSupport.click(main, "btMenuSearch");
        View search = shown(main, ConsumerSearchFragment.class).getView();
        ((TextView) view(search, "searchBox")).setText(query);
        return search;
    }

    /** Opens bruno's profile from the people found by a search, and returns its header. */
    private View brunosProfile() {
        View search = search("bruno");
        tap(search, "menuConsumers");
        tap(cell(search, "recyclerSearchConsumers", "userName", "bruno"), "picTopBt");
        return cell(shown(main, ConsumerDetailFragment.class).getView(), "recyclerView", "txtUserName", "bruno");
    }

    private View back(Class<? extends androidx.fragment.app.Fragment> to) {
        main.onBackPressed();
        waitFor(() -> true);
        return shown(main, to).getView();
    }

    @Test
    public void aProfileShowsCountersAndPostsFollowsSmilesAndOpensItsLists() throws Exception {
        main = logInAna(0, 0);
        // her own profile (the profile tab) offers no follow
        TestSupport.click(main, "btMenuProfile");
        View own = cell(shown(main, ConsumerDetailFragment.class).getView(), "recyclerView", "txtUserName", "ana");
        assertEquals(View.GONE, view(own, "txtFollow").getVisibility());

        View header = brunosProfile();
        View profile = shown(main, ConsumerDetailFragment.class).getView();
        assertEquals("2", text(header, "txtSchnaps"));
        assertEquals("1", text(header, "txtFollowers"));
        assertEquals("2", text(header, "txtFollowing"));
        assertEquals("1", text(header, "txtSchmiles"));
        assertEquals("Running every day", text(header, "txtQuote"));
        waitFor(() -> ((androidx.recyclerview.widget.RecyclerView) view(profile, "recyclerView")).getAdapter().getItemCount() == 3);

        // ana smiled and follows him: both are taken back, the follow after a yes
        assertTrue(view(header, "imgSmile").isSelected());
        tap(header, "imgSmile");
        awaitServer("consumer/1002/public", d -> d.get("my_like").getAsInt() == 0);
        assertEquals(string(main, "STR_FOLLOWING"), text(header, "txtFollow"));
        tap(header, "txtFollow");
        assertEquals(String.format(string(main, "STR_UNFOLLOW_CONSUMER"), "Bruno Costa"), answerYes(main));
        awaitServer("consumer/1002/public", d -> d.get("is_connected").getAsInt() == 0);
        assertEquals(string(main, "STR_FOLLOW"), text(cell(profile, "recyclerView", "txtUserName", "bruno"), "txtFollow"));

        // whom he follows, latest first; a smile for dave from that list
        tap(header, "btFollowing");
        View following = shown(main, ConsumersFragment.class).getView();
        cell(following, "recyclerView", "userName", "ana");
        tap(cell(following, "recyclerView", "userName", "dave"), "imgSmile");
        awaitServer("consumer/1004/public", d -> d.get("my_like").getAsInt() == 1);

        // his followers: nobody, now that ana has left
        back(ConsumerDetailFragment.class);
        tap(cell(profile, "recyclerView", "txtUserName", "bruno"), "btFollowers");
        View followers = shown(main, ConsumersFragment.class).getView();
        waitFor(() -> view(followers, "panelEmpty").getVisibility() == View.VISIBLE);

        // his posts, and the posts he smiled
        back(ConsumerDetailFragment.class);
        tap(cell(profile, "recyclerView", "txtUserName", "bruno"), "btSchnapps");
        View posts = shown(main, PostsFragment.class).getView();
        assertEquals("bruno", text(cell(posts, "recyclerView", "line1Bottom", "Urban Sneakers"), "userName"));
        assertEquals("bruno", text(cell(posts, "recyclerView", "line1Bottom", "Nike"), "userName"));
        back(ConsumerDetailFragment.class);
        tap(cell(profile, "recyclerView", "txtUserName", "bruno"), "btSmiles");
        View smiled = shown(main, PostsFragment.class).getView();
        assertEquals("ana", text(cell(smiled, "recyclerView", "line1Bottom", "Cafe Aurora"), "userName"));
    }

    @Test
    public void theProfileListsShowTheServersErrors() throws Exception {
        main = logInAna(0, 0);
        View header = brunosProfile();
        // the server no longer knows the session: the people list shows its error
        backend.Backend.restart();
        tap(header, "btFollowers");
        assertEquals(string(main, "STR_NET_ERROR"), answerYes(main));
        // the server is gone: the posts list shows the network error
        back(ConsumerDetailFragment.class);
        backend.Backend.stop();
        tap(cell(shown(main, ConsumerDetailFragment.class).getView(), "recyclerView", "txtUserName", "bruno"), "btSchnapps");
        assertEquals(string(main, "STR_NET_ERROR"), TestSupport.alertMessage(main));
    }

    @Test
    public void filteredPostsReloadTheirFilterAfterAShareAndOpenABrandsPosts() throws Exception {
        main = logInAna(0, 0);
        View search = search("sneakers");
        tap(search, "menuTags");
        tap(cell(search, "recyclerSearchTags", "name", "$sneakers"), "tagAction");
        View posts = shown(main, PostsFragment.class).getView();
        cell(posts, "recyclerView", "line1Bottom", "Nike");

        // the share reloads the $sneakers posts, ana's share of the Urban Sneakers post on top
        tap(cell(posts, "recyclerView", "line1Bottom", "Urban Sneakers"), "imgFw");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(posts, "swipe");
        waitFor(() -> "ana".equals(text(cell(posts, "recyclerView", "line1Bottom", "Urban Sneakers"), "userName")) && !swipe.isRefreshing());
        assertEquals(3, ((androidx.recyclerview.widget.RecyclerView) view(posts, "recyclerView")).getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(AppUtils.getID("panelLoading", main)).getVisibility());

        // the brand of a post opens that brand's posts
        tap(cell(posts, "recyclerView", "line1Bottom", "Nike"), "picBottomBt");
        View nike = shown(main, PostsFragment.class).getView();
        assertEquals("erin", text(cell(nike, "recyclerView", "userName", "erin"), "userName"));
        assertEquals("Nike", text(cell(nike, "recyclerView", "userName", "bruno"), "line1Bottom"));
    }

    @Test
    public void theOnePinMapShowsThePinsPanelWhichSmiles() throws Exception {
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
        awaitServer("search/posts?query=bruno", d -> item(d, "entries", "6001").get("my_like").getAsInt() == 0);

        // closed, the panel opens again from a tap on the pin, in the middle of the map
        tap(panel, "btClose");
        waitFor(() -> panel.getVisibility() == View.GONE);
        View pin = map.getChildFragmentManager().findFragmentById(AppUtils.getID("map", main)).getView();
        waitFor(() -> pin.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        pin.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pin.getWidth() / 2f, pin.getHeight() / 2f - 5, 0));
        pin.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, pin.getWidth() / 2f, pin.getHeight() / 2f - 5, 0));
        waitFor(() -> panel.getVisibility() == View.VISIBLE);
        assertFalse(view(panel, "imgSmile").isSelected());

        // a merchant's pin has the merchant's panel
        back(ConsumerSearchFragment.class);
        tap(search, "menuMerchants");
        tap(cell(search, "recyclerSearchMerchants", "name", "Urban Sneakers"), "iconGps");
        View merchantPanel = view(shown(main, MapOnePinFragment.class).getView(), "panelWindow");
        waitFor(() -> merchantPanel.getVisibility() == View.VISIBLE);
        assertEquals("Urban Sneakers", text(merchantPanel, "name"));
    }
}
