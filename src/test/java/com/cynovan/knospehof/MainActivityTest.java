/*
 * Checks that the package's launcher intent resolves to MainActivity, and that Robolectric can
 * take that activity through setup to the resumed state. setup runs create, start, postCreate,
 * resume and visible in order, so an exception in any of them fails the test.
 */
package com.cynovan.knospehof;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Android starts the app through its launcher intent. */
    @Test
    public void launcherIntentStartsMainActivity() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(activity.isResumed());
    }
}
