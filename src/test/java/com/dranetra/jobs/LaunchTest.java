/*
 * Checks the first-launch path under Robolectric. The launcher intent starts LaunchActivity, which
 * must start WelcomeActivity. Tapping the welcome screen's done button must then start
 * JoinShowActivity, which is built last so that its setup runs as well.
 */
package com.dranetra.jobs;

import android.content.Intent;

import com.dranetra.R;
import com.dranetra.TestServer;
import com.dranetra.activities.JoinShowActivity;
import com.dranetra.activities.WelcomeActivity;
import com.dranetra.activities.home.LaunchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Rule
    public TestServer server = new TestServer();

    @Test
    public void firstStartOpensWelcomeThenJoin() {
        // AsyncTask work now runs at once on the calling thread, so a background step of the
        // launch is complete before the looper is idled below.
        ShadowPausedAsyncTask.overrideExecutor((Executor) Runnable::run);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Idling the paused main looper runs the work posted during setup, so the activity it
        // started can be read next.
        shadowOf(getMainLooper()).idle();

        Intent welcome = shadowOf(launch).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        activity.findViewById(R.id.welcome_done_btn).performClick();
        Intent join = shadowOf(activity).getNextStartedActivity();
        assertEquals(JoinShowActivity.class.getName(), join.getComponent().getClassName());
        // Nothing is asserted about the join screen: the check is that its setup completes without
        // throwing.
        Robolectric.buildActivity(JoinShowActivity.class, join).setup();
    }
}
