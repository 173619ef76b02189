/*
 * Checks under Robolectric that, with no saved user, the intro screen ends on log-in and sign-up
 * buttons labelled from their string resources, and that tapping log-in starts LoginActivity. No
 * backend server is started; shared singletons are reset first.
 */
package com.selribex.common;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void withNoSavedUserTheSplashGivesWayToLoginAndSignupAndLoginOpensLoginActivity() throws Exception {
        // launchToButtons returns once the splash has given way to the two buttons.
        IntroActivity activity = TestSupport.launchToButtons();

        Button login = activity.findViewById(AppUtils.getID("btLogin", activity));
        Button signup = activity.findViewById(AppUtils.getID("btSignup", activity));
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(activity.getString(AppUtils.getIDString("STR_LOGIN", activity)), login.getText().toString());
        assertEquals(activity.getString(AppUtils.getIDString("STR_SIGNUP", activity)), signup.getText().toString());

        login.performClick();
        // The tap only starts an intent; its component's class name identifies the screen asked
        // for.
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }
}
