/*
 * Robolectric launch checks that run with no signed-in session. The launcher activity must show
 * its home content, with the tab labels Today, Classics, Practice and You adjacent and in that
 * order. The energy screen must ask for sign-in.
 */
package com.garrinor.localfixture;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before
    public void signedOut() {
        // Runs before each test, so both tests start from the same cleared session state.
        ActiveRealSession.clear();
    }

    @Test
    public void launcherOpensOnToday() {
        Activity activity = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        Ui.settle();
        String text = Ui.screen(activity);
        assertTrue(text, text.contains("Daily scripture") && text.contains("Read a passage"));
        // The labels are joined by newlines, so this passes only when the four labels sit on
        // consecutive lines in this order.
        assertTrue(text, text.contains("Today\nClassics\nPractice\nYou"));
    }

    @Test
    public void energyScreenOpensAskingForSignIn() {
        Activity activity = Robolectric.buildActivity(EnergyActivity.class).setup().get();
        Ui.waitForText(activity, "Sign in again to continue.");
    }
}
