package com.selribex.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selribex.common.core.DataBaseHelper;
import com.selribex.common.services.DbService;

import java.lang.reflect.Field;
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

    /** The app keeps its database helper and service as static singletons; each test's app starts without them. */
    public static void resetSingletons() {
        try {
            clear(DataBaseHelper.class, "instance");
            clear(DataBaseHelper.class, "filesDir");
            clear(DbService.class, "instance");
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(Class<?> type, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
