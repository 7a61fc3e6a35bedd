package com.jaltemex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jaltemex.common.MyDatabaseHelper;
import com.jaltemex.common.SettingPreferences;
import com.jaltemex.common.Statistic;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

public class TestSupport {

    /** The app's singletons outlive Robolectric's application of each test: drop them. */
    public static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{SettingPreferences.class, Statistic.class, MyDatabaseHelper.class}) {
            Field f = c.getDeclaredField("sInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Runs the main looper (where Volley answers) until the condition holds, ten seconds at most. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (Looper.myLooper() == Looper.getMainLooper())
                shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
