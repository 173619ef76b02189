package com.selribex.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    @Test
    public void withNoSavedUserTheSplashGivesWayToLoginAndSignupAndLoginOpensLoginActivity() {
        IntroActivity activity = Robolectric.buildActivity(IntroActivity.class).setup().get();
        View splash = activity.findViewById(AppUtils.getID("panelSplash", activity));
        TestSupport.waitFor(() -> splash.getVisibility() == View.GONE);

        Button login = activity.findViewById(AppUtils.getID("btLogin", activity));
        Button signup = activity.findViewById(AppUtils.getID("btSignup", activity));
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(activity.getString(AppUtils.getIDString("STR_LOGIN", activity)), login.getText().toString());
        assertEquals(activity.getString(AppUtils.getIDString("STR_SIGNUP", activity)), signup.getText().toString());

        login.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
