package com.selribex.common;

import static com.selribex.common.FirstRunTest.call;
import static com.selribex.common.FirstRunTest.closeAlert;
import static com.selribex.common.FirstRunTest.find;
import static com.selribex.common.FirstRunTest.pickPicture;
import static com.selribex.common.FirstRunTest.shown;
import static com.selribex.common.FirstRunTest.tap;
import static com.selribex.common.FirstRunTest.view;
import static com.selribex.common.TestSupport.alertMessage;
import static com.selribex.common.TestSupport.nextStarted;
import static com.selribex.common.TestSupport.open;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.provider.ContactsContract;
import android.widget.TextView;


import com.google.gson.JsonObject;
import com.selribex.common.views.HashtagsFragment;
import com.selribex.common.views.InviteFriendsFragment;
import com.selribex.common.views.common.TermsFragment;
import com.selribex.common.views.merchant.MerchantHomeFragment;
import com.selribex.common.views.merchant.MerchantStartupStep1;
import com.selribex.common.views.merchant.MerchantStartupStep2;
import com.selribex.common.views.merchant.MerchantStartupStep3;
import com.selribex.common.views.merchant.MerchantTutorial;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;



/** The merchant's terms and first run, from the log-in through every step to the tabs, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MerchantFirstRunTest {

    /** These tests change a seeded merchant; later test classes get the seed back. */
    @AfterClass
    public static void seedAgain() {
        backend.Backend.restart();
    }

    @Before
    public void setUp() {
        backend.Backend.restart(); // newshop as seeded: no terms, pictures, quote or web yet
        TestSupport.resetSingletons();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(FirstRunTest.Contacts.class, ContactsContract.AUTHORITY);
    }

    @After
    public void settle() {
        TestSupport.settle();
    }

    @Test
    public void termsThenEveryStepIsSavedAndTheNextLogInGoesToTheTabs() throws Exception {
        MainMerchant main = MainMerchantTest.logInToMain("newshop@example.com");
        TermsFragment terms = shown(main, TermsFragment.class);
        main.onBackPressed(); // Back cannot leave the terms, nor can a tab
        TestSupport.click(main, "btMenuOffers");
        assertTrue(terms.isVisible());
        tap(terms, "btAccept");

        // 1: the logo; without one the step asks first
        MerchantStartupStep1 step1 = shown(main, MerchantStartupStep1.class);
        TestSupport.click(main, "btMenuHome");
        assertTrue(step1.isAdded());
        assertTrue(server().get("date_terms").isJsonPrimitive());
        tap(step1, "bt");
        assertEquals(string(main, "STR_SIGNUP_MISSING"), alertMessage(main));
        closeAlert(main);
        pickPicture(main, view(step1, "pic"));
        tap(step1, "bt");

        // 2: the cover; without one the step asks first
        MerchantStartupStep2 step2 = shown(main, MerchantStartupStep2.class);
        assertEquals(AppSettings.currentMerchant.pic, server().get("image").getAsString());
        tap(step2, "bt");
        assertEquals(string(main, "STR_SIGNUP_MISSING"), alertMessage(main));
        closeAlert(main);
        pickPicture(main, view(step2, "cover"));
        tap(step2, "bt");

        // 3: motto, #tags (the ones the shop has) and web address; all three are needed
        MerchantStartupStep3 step3 = shown(main, MerchantStartupStep3.class);
        assertEquals(AppSettings.currentMerchant.cover, server().get("cover").getAsString());
        assertEquals("$denim", ((TextView) view(step3, "editKeywords")).getText().toString());
        tap(step3, "editKeywords"); // the #tags are picked on the hashtags screen, over the step; Back closes it
        shown(main, HashtagsFragment.class);
        assertEquals(java.util.Arrays.asList("MerchantStartupStep3", "HashtagsFragment"), MainConsumerTest.shown(main, "fullFragmentsTop"));
        main.onBackPressed();
        waitFor(() -> find(main, HashtagsFragment.class) == null);
        ((TextView) view(step3, "editWeb")).setText("https://cornerbooks.example");
        tap(step3, "bt");
        assertEquals(string(main, "STR_SIGNUP_MISSING"), alertMessage(main));
        closeAlert(main);
        ((TextView) view(step3, "editDesc")).setText("Books and coffee");
        tap(step3, "bt");

        // 4: invite customers, under the merchant's own step title
        InviteFriendsFragment invite = shown(main, InviteFriendsFragment.class);
        JsonObject saved = server();
        assertEquals("Books and coffee", saved.get("quote").getAsString());
        assertEquals("https://cornerbooks.example", saved.get("web").getAsString());
        assertEquals(string(main, "STR_SIGNUP_MERCHANT_STEP4"), ((TextView) view(invite, "labelTopStep1")).getText().toString());
        tap(invite, "btNext");

        // the tutorial ends the first run
        MerchantTutorial tutorial = shown(main, MerchantTutorial.class);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("firstExperience", Context.MODE_PRIVATE)
                .getBoolean("merchantDone2003", false));
        tap(tutorial, "txtSkip");
        waitFor(() -> !tutorial.isAdded());
        assertEquals(java.util.Arrays.asList("MerchantHomeFragment"), MainConsumerTest.shown(main, "mainFragments"));

        // a later start of the app: the log-in screen (the account is known, not remembered), then straight to the tabs
        TestSupport.resetSingletons();
        TestSupport.launch();
        LoginActivity login = open(nextStarted(), LoginActivity.class);
        MainMerchant again = open(AccountsTest.logIn(login, "newshop@example.com", "Merchant123", false), MainMerchant.class);
        assertTrue(shown(again, MerchantHomeFragment.class).isVisible());
        assertNull(find(again, TermsFragment.class));
        assertNull(find(again, MerchantStartupStep1.class));
    }

    @Test
    public void decliningTheTermsReturnsToLogIn() throws Exception {
        MainMerchant main = MainMerchantTest.logInToMain("newshop@example.com");
        tap(shown(main, TermsFragment.class), "btReject");
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(server().get("date_terms").isJsonPrimitive());
    }

    @Test
    public void aStepStaysWhenTheServerRefusesToSaveIt() throws Exception {
        MainMerchant main = MainMerchantTest.logInToMain("newshop@example.com");
        tap(shown(main, TermsFragment.class), "btAccept");
        MerchantStartupStep1 step1 = shown(main, MerchantStartupStep1.class);
        backend.Backend.restart(); // the server no longer knows this session
        pickPicture(main, view(step1, "pic"));
        tap(step1, "bt");
        assertEquals(string(main, "STR_FAIL_UPDATE"), alertMessage(main));
        assertTrue(step1.isVisible());
        assertNull(find(main, MerchantStartupStep2.class));
        assertTrue(server().get("image").isJsonNull());
    }

    // ---------------------------------------------------------------- the server's data

    /** newshop's own profile as the server keeps it (GET merchant with a fresh log-in). */
    private static JsonObject server() throws Exception {
        JsonObject auth = new JsonObject();
        auth.addProperty("email", "newshop@example.com");
        auth.addProperty("password", "3940755c9ad723eb1530939e2fc841ab");
        String token = call("POST", "user/auth", "", auth.toString()).get("auth_token").getAsString();
        return call("GET", "merchant", token, null);
    }
}
