package com.selribex.common;

import static com.selribex.common.MainConsumerTest.answerYes;
import static com.selribex.common.MainConsumerTest.shown;
import static com.selribex.common.TestSupport.alertMessage;
import static com.selribex.common.TestSupport.click;
import static com.selribex.common.TestSupport.nextStarted;
import static com.selribex.common.TestSupport.open;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selribex.common.core.WSManager;
import com.selribex.common.model.FeedEntry;
import com.selribex.common.views.CommentsFragment;
import com.selribex.common.views.CommentsListFragment;
import com.selribex.common.views.common.ConsumerDetailFragment;
import com.selribex.common.views.common.MerchantDetailFragment;
import com.selribex.common.views.common.SchoppingNewsFragment;
import com.selribex.common.views.merchant.MerchantCustomersFragment;
import com.selribex.common.views.merchant.MerchantHomeFragment;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The merchant main screen: its tabs and sign-out, from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainMerchantTest {

    @BeforeClass
    public static void backend() {
        backend.Backend.start();
    }

    /** A test adds a comment; later test classes get the seed back. */
    @AfterClass
    public static void seedAgain() {
        backend.Backend.restart();
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    /** Logs in through the log-in screen and opens the main screen it starts. */
    static MainMerchant logInToMain(String email) throws Exception {
        Intent started = AccountsTest.logIn(AccountsTest.openLogin(), email, "Merchant123", false);
        return open(started, MainMerchant.class);
    }

    /** What an earlier run of the app leaves once the merchant has gone through the first-run steps. */
    static void firstRunDone(String merchantId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("firstExperience", Context.MODE_PRIVATE)
                .edit().putBoolean("merchantDone" + merchantId, true).commit();
    }

    /** The tab indicators that are showing. */
    private static List<String> indicators(MainMerchant main) {
        List<String> names = new ArrayList<>();
        for (String name : Arrays.asList("selHome", "selOffers", "selCustomers", "selAnalytics", "selProfile")) {
            if (main.findViewById(AppUtils.getID(name, main)).getVisibility() == View.VISIBLE) names.add(name);
        }
        return names;
    }

    @After
    public void settle() {
        TestSupport.settle();
    }

    @Test
    public void tabsSwitchTheShownScreenAndSignOutReturnsToLogIn() throws Exception {
        firstRunDone("2001");
        MainMerchant main = logInToMain("shop@example.com");
        assertEquals(Arrays.asList("MerchantHomeFragment"), shown(main, "mainFragments"));
        assertEquals(Arrays.asList("selHome"), indicators(main));

        String[][] tabs = {{"btMenuOffers", "MerchantOffersFragment", "selOffers"},
                {"btMenuCustomers", "MerchantCustomersFragment", "selCustomers"},
                {"btMenuAnalytics", "MerchantAnalyticsFragment", "selAnalytics"},
                {"btMenuProfile", "MerchantDetailFragment", "selProfile"},
                {"btMenuHome", "MerchantHomeFragment", "selHome"}};
        for (String[] tab : tabs) {
            click(main, tab[0]);
            waitFor(() -> shown(main, "mainFragments").equals(Arrays.asList(tab[1])));
            assertEquals(Arrays.asList(tab[2]), indicators(main));
        }

        main.signOut();
        assertEquals(string(main, "STR_SIGN_OUT_QUESTION"), alertMessage(main));
        answerYes(main);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
    @Test
    public void aRememberedMerchantLogsInByItselfAndTheScreenNeedsAMerchant() throws Exception {
        // with no merchant (the process was restarted) the screen goes back to the start
        AppSettings.currentMerchant = null;
        MainMerchant empty = open(new Intent(RuntimeEnvironment.getApplication(), MainMerchant.class), MainMerchant.class);
        assertEquals(IntroActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(empty.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // onResume asks the same again

        firstRunDone("2001");
        AccountsTest.saveRememberedUser("2001", "shop@example.com", "Merchant123", 0);
        TestSupport.launch();
        MainMerchant main = open(nextStarted(), MainMerchant.class);
        assertEquals("Cafe Aurora", AppSettings.currentMerchant.name);
        assertEquals(Arrays.asList("MerchantHomeFragment"), shown(main, "mainFragments"));
        // the push service opens this screen for a merchant's messages
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isMerchant", false));
    }

    @Test
    public void homeShowsTheHeaderAndPostsOpensAPreviewAndReportsANetworkError() throws Exception {
        firstRunDone("2001");
        MainMerchant main = logInToMain("shop@example.com");
        View home = FirstRunTest.shown(main, MerchantHomeFragment.class).getView();
        // the header, then the posts taken at the shop, newest first
        List<View> cells = cells(home, "recyclerView", 5);
        assertEquals("Cafe Aurora", text(cells.get(0), "txtUserName"));
        assertEquals("Best espresso in town", text(cells.get(0), "txtQuote"));
        assertEquals("1", text(cells.get(0), "txtOffers"));
        assertEquals("5", text(cells.get(0), "txtTags")); // 1 promotion + 4 posts
        assertEquals("1", text(cells.get(0), "txtSchoppers"));

        // a post opens in the preview, with its place
        cells.get(1).findViewById(AppUtils.getID("all", main)).performClick();
        Intent preview = nextStarted();
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getStringExtra("url").endsWith(".png"));
        assertEquals("6002", ((FeedEntry) preview.getParcelableExtra("object")).id);
        assertTrue(preview.getBooleanExtra("has_loc", false));

        // tapping the home tab again reloads it; with the server gone the app says so
        backend.Backend.stop();
        try {
            click(main, "btMenuHome");
            assertEquals(string(main, "STR_NET_ERROR"), alertMessage(main));
        } finally {
            backend.Backend.start();
        }
    }

    @Test
    public void sharedScreensOpenFromTheMerchantTabsAndBackClosesThem() throws Exception {
        firstRunDone("2001");
        MainMerchant main = logInToMain("shop@example.com");

        // a customer opens the consumer's profile
        click(main, "btMenuCustomers");
        View customer = cells(FirstRunTest.shown(main, MerchantCustomersFragment.class).getView(), "recyclerView", 3).get(0);
        assertEquals("ana", text(customer, "userName"));
        customer.findViewById(AppUtils.getID("picTopBt", main)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ConsumerDetailFragment"), shown(main, "fragments"));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), shown(main, "fragments"));

        // the profile's promotions: the loyalty card, then the promotion, whose comment button opens the tag lines
        click(main, "btMenuProfile");
        Fragment profile = FirstRunTest.shown(main, MerchantDetailFragment.class);
        FirstRunTest.tap(profile, "tabPromos");
        List<View> promos = cells(profile.getView(), "recyclerViewPromos", 2);
        assertEquals("Coffee card", text(promos.get(0), "txtCardName"));
        assertEquals("Two-for-one espresso", text(promos.get(1), "promoName"));
        promos.get(1).findViewById(AppUtils.getID("imgComment", main)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("CommentsFragment"), shown(main, "fragments"));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(), shown(main, "fragments"));
        // its comments: a commenter's picture opens the profile, and so does a row of the whole list
        View comments = promos.get(1).findViewById(AppUtils.getID("rowComments", main));
        openAndClose(main, comments.findViewById(AppUtils.getID("picTopBt", main)), "ConsumerDetailFragment");
        promos.get(1).findViewById(AppUtils.getID("rowCommentsSeeAll", main)).performClick();
        View bruno = cells(FirstRunTest.shown(main, CommentsListFragment.class).getView(), "recyclerView", 1).get(0);
        assertEquals("bruno", text(bruno, "userName"));
        openAndClose(main, bruno.findViewById(AppUtils.getID("picTopBt", main)), "CommentsListFragment", "ConsumerDetailFragment");
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // the merchant comments on its own promotion: shown at once as the shop's, and kept by the server
        promos.get(1).findViewById(AppUtils.getID("imgComment", main)).performClick();
        RecyclerView taglines = (RecyclerView) FirstRunTest.view(FirstRunTest.shown(main, CommentsFragment.class), "recyclerView");
        FirstRunTest.cell(taglines, "name", "Great value").findViewById(AppUtils.getID("all", main)).performClick();
        assertEquals("Cafe Aurora", text(cells(profile.getView(), "recyclerViewPromos", 2).get(1).findViewById(AppUtils.getID("rowComments", main)), "userName"));
        waitFor(() -> FirstRunTest.server("GET", "offer/8001/comments?page=1&rows=20", WSManager.TOKEN).getAsJsonArray("comments").size() == 2);

        // the profile header's counters open the shop's posts and its schoppers
        FirstRunTest.tap(profile, "tabWindow");
        View header = cells(profile.getView(), "recyclerViewWindow", 1).get(0);
        openAndClose(main, header.findViewById(AppUtils.getID("btSchnapps", main)), "PostsFragment");
        openAndClose(main, header.findViewById(AppUtils.getID("btSchoppers", main)), "ConsumersFragment");

        // the home's top bar adds a brand or a tag line
        click(main, "btMenuHome");
        View home = FirstRunTest.shown(main, MerchantHomeFragment.class).getView();
        openAndClose(main, home.findViewById(AppUtils.getID("btAddBrand", main)), "CreateBrandFragment");
        openAndClose(main, home.findViewById(AppUtils.getID("btAddTagLine", main)), "CreateStatementFragment");
        openAndClose(main, home.findViewById(AppUtils.getID("btNotifications", main)), "SchoppingNewsFragment");
        // a notification about the shop opens the profile of the consumer it is about
        home.findViewById(AppUtils.getID("btNotifications", main)).performClick();
        RecyclerView news = (RecyclerView) FirstRunTest.view(FirstRunTest.shown(main, SchoppingNewsFragment.class), "recyclerView");
        FirstRunTest.cell(news, "message", "bruno commented on Two-for-one espresso").findViewById(AppUtils.getID("all", main)).performClick();
        FirstRunTest.cell((RecyclerView) FirstRunTest.view(FirstRunTest.shown(main, ConsumerDetailFragment.class), "recyclerView"), "txtUserName", "bruno");
    }

    /** Taps the button, checks the screens shown, and closes the top one with Back. */
    private static void openAndClose(MainMerchant main, View button, String... fragments) {
        List<String> before = shown(main, "fragments");
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(fragments), shown(main, "fragments"));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, shown(main, "fragments"));
    }

    /** Lays out a list until it shows at least `count` cells, and returns them. */
    static List<View> cells(View root, String listId, int count) {
        RecyclerView list = root.findViewById(AppUtils.getID(listId, root.getContext()));
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            return list.getChildCount() >= count;
        });
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) cells.add(list.getChildAt(i));
        return cells;
    }

    private static String text(View cell, String id) {
        return ((TextView) cell.findViewById(AppUtils.getID(id, cell.getContext()))).getText().toString();
    }
}
