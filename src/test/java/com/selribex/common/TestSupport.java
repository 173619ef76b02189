package com.selribex.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.selribex.common.core.DataBaseHelper;
import com.selribex.common.core.MyAlert;
import com.selribex.common.core.WSManager;
import com.selribex.common.services.DbService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Runs the main looper while the app's background work finishes, and clears the app's singletons between tests. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Idles the main looper (running due delayed posts too) until the condition holds, or fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The app keeps its database helper and service as static singletons, and FileProvider caches each
     * authority's directories; each test's app has directories of its own and starts without them.
     */
    public static void resetSingletons() {
        try {
            clear(DataBaseHelper.class, "instance");
            clear(DataBaseHelper.class, "filesDir");
            clear(DbService.class, "instance");
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Waits for the app's requests still under way and shuts Glide's loaders down, so that no reply or
     * picture of this test reaches the main looper once Robolectric has cleared it for the next test.
     */
    public static void settle() {
        awaitRequests();
        Glide.tearDown();
    }

    /** Runs the main looper until the app has no request under way and their replies have been handled. */
    public static void awaitRequests() {
        try {
            Field manager = WSManager.class.getDeclaredField("manager");
            manager.setAccessible(true);
            Field executor = WSManager.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ThreadPoolExecutor requests = (ThreadPoolExecutor) executor.get(manager.get(null));
            waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
            shadowOf(Looper.getMainLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the app as Android starts it: the activity that answers the launcher intent. */
    public static Activity launch() throws ClassNotFoundException {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        return Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
    }

    /** Starts the app with no saved user and waits for the splash to give way to the log-in and sign-up buttons. */
    public static IntroActivity launchToButtons() throws ClassNotFoundException {
        IntroActivity intro = (IntroActivity) launch();
        View splash = intro.findViewById(AppUtils.getID("panelSplash", intro));
        waitFor(() -> splash.getVisibility() == View.GONE);
        return intro;
    }

    /** Waits for the next activity the app starts and returns its intent. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and resumes the activity an intent names, as the system would. */
    public static <T extends Activity> T open(Intent intent, Class<T> expected) {
        return openRebuildable(intent, expected).get();
    }

    /** As open, with the controller that rebuilds the activity as a rotation does. */
    public static <T extends Activity> ActivityController<T> openRebuildable(Intent intent, Class<T> expected) {
        if (!expected.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + expected.getName());
        }
        return Robolectric.buildActivity(expected, intent).setup();
    }

    /** Waits for the app's alert dialog and returns the message it shows. */
    public static String alertMessage(FragmentActivity activity) {
        MyAlert[] alert = new MyAlert[1];
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof MyAlert && ((MyAlert) f).getDialog() != null && ((MyAlert) f).getDialog().isShowing()) alert[0] = (MyAlert) f;
            }
            return alert[0] != null;
        });
        return alert[0].getArguments().getString("message");
    }

    public static String text(Activity activity, String id) {
        return ((TextView) activity.findViewById(AppUtils.getID(id, activity))).getText().toString();
    }

    public static void type(Activity activity, String id, String text) {
        ((TextView) activity.findViewById(AppUtils.getID(id, activity))).setText(text);
    }

    public static void click(Activity activity, String id) {
        View view = activity.findViewById(AppUtils.getID(id, activity));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String string(Activity activity, String name) {
        return activity.getString(AppUtils.getIDString(name, activity));
    }
}
