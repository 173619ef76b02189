package com.selribex.common;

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
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selribex.common.core.MyAlert;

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

    /** The fragments shown in a container of the main screen, by class name. */
    static List<String> shown(MainMerchant main, String container) {
        int id = AppUtils.getID(container, main);
        List<String> names = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getId() == id && f.isVisible()) names.add(f.getClass().getSimpleName());
        }
        return names;
    }

    /** The tab indicators that are showing. */
    private static List<String> indicators(MainMerchant main) {
        List<String> names = new ArrayList<>();
        for (String name : Arrays.asList("selHome", "selOffers", "selCustomers", "selAnalytics", "selProfile")) {
            if (main.findViewById(AppUtils.getID(name, main)).getVisibility() == View.VISIBLE) names.add(name);
        }
        return names;
    }

    /** Taps "yes" on the yes/no alert that is showing. */
    static void answerYes(MainMerchant main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MyAlert && ((MyAlert) f).getDialog() != null && ((MyAlert) f).getDialog().isShowing()) {
                ViewGroup buttons = ((MyAlert) f).getDialog().findViewById(AppUtils.getID("btContainer", main));
                buttons.getChildAt(0).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alert showing");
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
}
