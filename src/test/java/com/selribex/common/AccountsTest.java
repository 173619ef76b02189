/*
 * Runs the app's log-in flows end to end under Robolectric. Each test types into fields found by
 * resource name and taps buttons, then checks the next started intent, the alert text, AppSettings
 * or the local user table. A backend server is started once for the class, and shared app state is
 * reset before each test and settled after it. openLogin and logIn are static so other test
 * classes can reuse them. saveRememberedUser seeds the local table and the "remember" preference,
 * which a later launch reads to log in by itself.
 */
package com.selribex.common;

import static com.selribex.common.TestSupport.alertMessage;
import static com.selribex.common.TestSupport.click;
import static com.selribex.common.TestSupport.nextStarted;
import static com.selribex.common.TestSupport.open;
import static com.selribex.common.TestSupport.string;
import static com.selribex.common.TestSupport.type;
import static com.selribex.common.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.selribex.common.model.User;
import com.selribex.common.services.DbService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Log-in, saved accounts and auto log-in, each from the start against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @BeforeClass
    public static void backend() {
        // Runs once before any test in the class, so every test's log-in and recovery requests
        // have a server to answer them.
        backend.Backend.start();
    }

    @Before
    public void setUp() {
        // Clears the app's shared singletons, so AppSettings values such as currentConsumer come
        // only from this test's own log-in.
        TestSupport.resetSingletons();
    }

    /** The start with no saved user, then its log-in button. */
    static LoginActivity openLogin() throws Exception {
        IntroActivity intro = TestSupport.launchToButtons();
        click(intro, "btLogin");
        // nextStarted returns the intent that the tap started, and open builds the LoginActivity
        // from it.
        return open(nextStarted(), LoginActivity.class);
    }

    /**
     * The checkbox is set directly instead of tapped, so remember takes exactly the argument
     * whatever its prior state. Returns the intent the log-in button started, for the caller to
     * check or open.
     */
    static Intent logIn(LoginActivity login, String email, String password, boolean remember) {
        type(login, "editEmail", email);
        type(login, "editPassword", password);
        ((CheckBox) login.findViewById(AppUtils.getID("chk_remember", login))).setChecked(remember);
        click(login, "btLogin");
        return nextStarted();
    }

    @After
    public void settle() {
        TestSupport.settle();
    }

    @Test
    public void consumerLogInStartsMainConsumerWithTheConsumerFilled() throws Exception {
        // remember is false here, so no account is saved to the local table.
        Intent started = logIn(openLogin(), "ana@example.com", "Secret123", false);
        assertEquals(MainConsumer.class.getName(), started.getComponent().getClassName());
        assertEquals("1001", AppSettings.currentConsumer.id);
        assertEquals("ana", AppSettings.currentConsumer.userName);
        assertEquals("ana@example.com", AppSettings.currentConsumer.email);
    }

    @Test
    public void merchantLogInStartsMainMerchant() throws Exception {
        Intent started = logIn(openLogin(), "shop@example.com", "Merchant123", false);
        assertEquals(MainMerchant.class.getName(), started.getComponent().getClassName());
        assertEquals("shop@example.com", AppSettings.currentMerchant.email);
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowTheirAlerts() throws Exception {
        LoginActivity login = openLogin();
        type(login, "editEmail", "ana@example.com");
        type(login, "editPassword", "");
        click(login, "btLogin");
        assertEquals(string(login, "STR_MISSING_MANDATORY"), alertMessage(login));

        // A new log-in screen is opened from the start for the wrong-password case, with its own
        // fields and alert.
        LoginActivity again = openLogin();
        type(again, "editEmail", "ana@example.com");
        type(again, "editPassword", "Wrong999");
        click(again, "btLogin");
        assertEquals(string(again, "STR_INCORRECT_LOGIN_DATA"), alertMessage(again));
    }

    @Test
    public void rememberedAccountIsListedPickedAndRemoved() throws Exception {
        // Both log-ins set remember, so ana and then bruno are saved as accounts.
        logIn(openLogin(), "ana@example.com", "Secret123", true);
        // after signing out, the log-in screen offers the saved account; log in with another one
        LoginActivity login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), LoginActivity.class);
        logIn(login, "bruno@example.com", "Secret123", true);

        login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), LoginActivity.class);
        LinearLayout rows = login.findViewById(AppUtils.getID("panelSwitch", login));
        assertEquals(View.VISIBLE, rows.getVisibility());
        // one row per saved account, newest first, then the remove button
        assertEquals(3, rows.getChildCount());
        // Picking bruno's row sets the log-as button to STR_LOGIN_AS formatted with "bruno", and
        // tapping it fills the email field.
        rows.getChildAt(0).findViewById(AppUtils.getID("container", login)).performClick();
        assertEquals(String.format(string(login, "STR_LOGIN_AS"), "bruno"), TestSupport.text(login, "btLogAs"));
        click(login, "btLogAs");
        assertEquals("bruno@example.com", TestSupport.text(login, "editEmail"));

        // remove mode: tapping a row deletes that saved account
        login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class), LoginActivity.class);
        rows = login.findViewById(AppUtils.getID("panelSwitch", login));
        // Tapping row 2, the remove button, switches to remove mode, so the tap on row 1 deletes
        // ana. The table then holds only bruno, and the panel keeps one account row plus the
        // button.
        rows.getChildAt(2).performClick();
        rows.getChildAt(1).findViewById(AppUtils.getID("container", login)).performClick();
        ArrayList<User> users = DbService.sharedInstance(login).getUsers();
        assertEquals(1, users.size());
        assertEquals("bruno@example.com", users.get(0).email);
        assertEquals(2, rows.getChildCount());
    }

    /**
     * Writes a user row straight into the local table and sets "remember" in the "settings"
     * preferences. commit writes them synchronously, so they are in place before the next launch.
     * The user and full names are both set to the email; isConsumer is 1 for a consumer and 0 for
     * a merchant, as the tests use it.
     */
    static void saveRememberedUser(String id, String email, String password, int isConsumer) {
        Context app = RuntimeEnvironment.getApplication();
        User user = new User();
        user.id = id;
        user.email = email;
        user.password = password;
        user.pic = "";
        user.username = user.fullname = email;
        user.isConsumer = isConsumer;
        DbService.sharedInstance(app).updateUser(user);
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("remember", true).commit();
    }

    @Test
    public void rememberedUserLogsInByItselfAndAWrongStoredPasswordOpensLogIn() throws Exception {
        // dave is stored with his right password, so the launch logs in by itself. The user name
        // "dave" that it sets is not the stored email, so it comes from the server's reply.
        saveRememberedUser("1004", "dave@example.com", "Secret123", 1);
        TestSupport.launch();
        assertEquals(MainConsumer.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("dave", AppSettings.currentConsumer.userName);

        // Reset between the two launches, so the merchant case starts with no consumer left from
        // the first.
        TestSupport.resetSingletons();
        // The merchant is stored with a password the server rejects, so the launch falls back to
        // the log-in screen.
        saveRememberedUser("2001", "shop@example.com", "Merchant999", 0);
        TestSupport.launch();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void recoverPasswordAnswersForKnownAndUnknownEmails() throws Exception {
        LoginActivity login = openLogin();
        click(login, "areaRecover");
        RecoverActivity recover = open(nextStarted(), RecoverActivity.class);
        type(recover, "editEmail", "ana@example.com");
        click(recover, "btRecover");
        assertEquals(string(recover, "STR_RECOVER_SUCCESS"), alertMessage(recover));

        // The second recovery screen is opened directly from the log-in screen, without tapping
        // the recover area again.
        recover = open(new Intent(login, RecoverActivity.class), RecoverActivity.class);
        type(recover, "editEmail", "nobody@example.com");
        click(recover, "btRecover");
        assertEquals(string(recover, "STR_ACCOUNT_DONT_EXISTS"), alertMessage(recover));
    }

    @Test
    public void userDeletedScreenShowsItsMessage() {
        // Opened directly with no log-in; only the message text being non-empty and the logo being
        // visible are checked.
        UserDeletedActivity deleted = open(new Intent(RuntimeEnvironment.getApplication(), UserDeletedActivity.class), UserDeletedActivity.class);
        assertTrue(TestSupport.text(deleted, "txt").length() > 0);
        assertEquals(View.VISIBLE, deleted.findViewById(AppUtils.getID("imageSplashLogo", deleted)).getVisibility());
    }
}
