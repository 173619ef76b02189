package com.selribex.common;

import static com.selribex.common.TestSupport.alertMessage;
import static com.selribex.common.TestSupport.click;
import static com.selribex.common.TestSupport.nextStarted;
import static com.selribex.common.TestSupport.open;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.selribex.common.core.MyAlert;
import com.selribex.common.views.common.ConsumerDetailFragment;
import com.selribex.common.views.common.TermsFragment;
import com.selribex.common.views.consumer.ConsumerHomeFragment;
import com.selribex.common.views.consumer.ConsumerOptionsFragment;
import com.selribex.common.views.consumer.ConsumerStartupStep1;
import com.selribex.common.views.consumer.LocalPromotionsFragment;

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

/** The consumer main screen: its tabs, sign-out, and the terms screen, each from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainConsumerTest {

    /** The intent Android starts for ActivityCompat.requestPermissions, and its extra with the names asked for. */
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String REQUEST_PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    @BeforeClass
    public static void backend() {
        backend.Backend.start();
    }

    /** The terms tests change carla's account: the classes after this one get the seeded data back. */
    @AfterClass
    public static void seededBackendForTheNextClasses() {
        backend.Backend.restart();
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        // A static location left by the Lisbon test would otherwise reach the next test.
        AppSettings.myLocation = null;
    }

    /** Logs in through the log-in screen and opens the main screen it starts. */
    private static MainConsumer logInToMain(String email) throws Exception {
        Intent started = AccountsTest.logIn(AccountsTest.openLogin(), email, "Secret123", false);
        return open(started, MainConsumer.class);
    }

    /** What an earlier run of the app leaves once the consumer has gone through the first-run steps. */
    private static void firstRunDone(String consumerId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("firstExperience", Context.MODE_PRIVATE)
                .edit().putBoolean("consumerDone" + consumerId, true).commit();
    }

    /** The fragments shown in a container of the main screen, by class name. */
    static List<String> shown(FragmentActivity main, String container) {
        int id = AppUtils.getID(container, main);
        List<String> names = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // getId() is the container the fragment was added to. Hidden tabs stay in the manager,
            // so only visible fragments are counted.
            if (f.getId() == id && f.isVisible()) names.add(f.getClass().getSimpleName());
        }
        return names;
    }

    /** The tab indicators that are showing. */
    private static List<String> indicators(MainConsumer main) {
        List<String> names = new ArrayList<>();
        for (String name : Arrays.asList("selHome", "selSearch", "selSmile", "selProfile")) {
            if (main.findViewById(AppUtils.getID(name, main)).getVisibility() == View.VISIBLE) names.add(name);
        }
        return names;
    }

    private static <T extends Fragment> T fragment(MainConsumer main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Lays out a list and waits for its first cell. */
    private static View firstCell(View root, String listId) {
        RecyclerView list = root.findViewById(AppUtils.getID(listId, root.getContext()));
        waitFor(() -> {
            // Robolectric lays nothing out by itself here. The list is measured and laid out at
            // 1080×1920 on every check, since its data can arrive after the first pass.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            return list.getChildCount() > 0;
        });
        return list.getChildAt(0);
    }

    /** Taps "yes" on the yes/no alert that is showing. */
    static void answerYes(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyAlert && ((MyAlert) f).getDialog() != null && ((MyAlert) f).getDialog().isShowing()) {
                ViewGroup buttons = ((MyAlert) f).getDialog().findViewById(AppUtils.getID("btContainer", main));
                buttons.getChildAt(0).performClick();
                // Runs the work the click posted before returning, so callers see the alert's
                // result.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails outright when no alert shows, so a missing question cannot pass unnoticed.
        throw new AssertionError("no alert showing");
    }

    @After
    public void settle() {
        TestSupport.settle();
    }

    @Test
    public void tabsSwitchTheShownScreenAndSignOutReturnsToLogIn() throws Exception {
        firstRunDone("1001");
        MainConsumer main = logInToMain("ana@example.com");
        // the location client connects and, with no permission given yet, the app asks for it
        Intent asked = nextStarted();
        assertEquals(REQUEST_PERMISSIONS, asked.getAction());
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, asked.getStringArrayExtra(REQUEST_PERMISSIONS_NAMES));

        assertEquals(Arrays.asList("ConsumerHomeFragment"), shown(main, "mainFragments"));
        assertEquals(Arrays.asList("selHome"), indicators(main));

        click(main, "btMenuSearch");
        assertEquals(Arrays.asList("ConsumerSearchFragment"), shown(main, "mainFragments"));
        assertEquals(Arrays.asList("selSearch"), indicators(main));

        // the big middle button opens the posting screen, which has no indicator
        click(main, "btMenuTag");
        assertEquals(Arrays.asList("ConsumerTagFragment"), shown(main, "mainFragments"));
        // The posting screen leaves all four indicators hidden.
        assertEquals(Arrays.asList(), indicators(main));

        click(main, "btMenuSmile");
        assertEquals(Arrays.asList("ConsumerSmileFragment"), shown(main, "mainFragments"));
        assertEquals(Arrays.asList("selSmile"), indicators(main));

        click(main, "btMenuProfile");
        assertEquals(Arrays.asList("ConsumerDetailFragment"), shown(main, "mainFragments"));
        assertEquals(Arrays.asList("selProfile"), indicators(main));

        click(main, "btMenuHome");
        assertEquals(Arrays.asList("ConsumerHomeFragment"), shown(main, "mainFragments"));
        assertEquals(Arrays.asList("selHome"), indicators(main));

        // sign out from the profile's options
        click(main, "btMenuProfile");
        View header = firstCell(fragment(main, ConsumerDetailFragment.class).getView(), "recyclerView");
        header.findViewById(AppUtils.getID("btMore", main)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Options open in the "fragments" container, over the tab screens.
        assertEquals(Arrays.asList("ConsumerOptionsFragment"), shown(main, "fragments"));
        fragment(main, ConsumerOptionsFragment.class).getView().findViewById(AppUtils.getID("slotLogout", main)).performClick();
        assertEquals(string(main, "STR_SIGN_OUT_QUESTION"), alertMessage(main));
        answerYes(main);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void localPromotionsComeNearestFirstAndOneBackClosesThem() throws Exception {
        // the device allows the app its location, and knows it is in Lisbon, near Cafe Aurora
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location lisbon = new Location(LocationManager.GPS_PROVIDER);
        lisbon.setLatitude(38.7100);
        lisbon.setLongitude(-9.1400);
        // Stamped now, so the last known location counts as current.
        lisbon.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, lisbon);
        firstRunDone("1001");
        MainConsumer main = logInToMain("ana@example.com");

        fragment(main, ConsumerHomeFragment.class).getView().findViewById(AppUtils.getID("btLocalPromos", main)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("LocalPromotionsFragment"), shown(main, "fragments"));
        View first = firstCell(fragment(main, LocalPromotionsFragment.class).getView(), "recyclerView");
        assertEquals("Cafe Aurora", ((TextView) first.findViewById(AppUtils.getID("name", main))).getText().toString());
        assertEquals("Two-for-one espresso", ((TextView) first.findViewById(AppUtils.getID("promoName", main))).getText().toString());
        // Only checked for non-empty: the distance text depends on the computed distance.
        assertFalse(((TextView) first.findViewById(AppUtils.getID("txtGps", main))).getText().toString().isEmpty());

        // one Back closes the promotions; the next one, on the home tab, asks to leave the app
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(main, LocalPromotionsFragment.class));
        assertEquals(Arrays.asList("ConsumerHomeFragment"), shown(main, "mainFragments"));
        // This second Back, now on the home tab, asks to leave instead of closing a screen.
        main.onBackPressed();
        assertEquals(string(main, "STR_EXIT_APP"), alertMessage(main));
    }

    private static void tapTerms(MainConsumer main, String button) {
        fragment(main, TermsFragment.class).getView().findViewById(AppUtils.getID(button, main)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptedTermsLeadToTheFirstRunAndStayAccepted() throws Exception {
        // JUnit 4 does not run tests in source order. The restart makes sure an acceptance stored
        // by the other terms test is gone.
        backend.Backend.restart(); // carla as seeded: she has not accepted the terms
        MainConsumer main = logInToMain("carla@example.com");
        assertEquals(Arrays.asList("TermsFragment"), shown(main, "fullFragments"));

        tapTerms(main, "btAccept");
        waitFor(() -> fragment(main, ConsumerStartupStep1.class) != null && fragment(main, ConsumerStartupStep1.class).isVisible());
        assertNull(fragment(main, TermsFragment.class));

        // the server keeps her answer: at the app's next start (which goes on to the log-in screen, as she
        // did not ask to be remembered) the log-in leads straight to the first-run steps
        assertEquals(REQUEST_PERMISSIONS, nextStarted().getAction()); // the location request of the first start
        // Starts the app a second time. It opens the log-in screen, since carla was not
        // remembered.
        TestSupport.launch();
        LoginActivity login = open(nextStarted(), LoginActivity.class);
        MainConsumer again = open(AccountsTest.logIn(login, "carla@example.com", "Secret123", false), MainConsumer.class);
        assertNull(fragment(again, TermsFragment.class));
        assertTrue(fragment(again, ConsumerStartupStep1.class).isVisible());
    }

    @Test
    public void termsStayOnAnErrorReplyAndDecliningOpensSignUp() throws Exception {
        backend.Backend.restart();
        MainConsumer main = logInToMain("carla@example.com");
        // Back cannot leave the terms
        main.onBackPressed();
        assertEquals(Arrays.asList("TermsFragment"), shown(main, "fullFragments"));

        // the server restarts and no longer knows her session: the accept is refused (the start's
        // requests end first, so that the only alert is the accept's)
        TestSupport.awaitRequests();
        // The restart drops carla's session, so the accept below is refused.
        backend.Backend.restart();
        tapTerms(main, "btAccept");
        assertEquals(string(main, "STR_NET_ERROR"), alertMessage(main));
        View loading = main.findViewById(AppUtils.getID("panelLoading", main));
        // The loading overlay hides only after the error, so the test waits for it.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("TermsFragment"), shown(main, "fullFragments"));
        assertNull(fragment(main, ConsumerStartupStep1.class));

        tapTerms(main, "btReject");
        // Declining starts sign-up and closes the main screen.
        assertEquals(SignupActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
