package com.garrinor.localfixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EnergyActivityTest {
    /**
     * The signed-in RealActivity from signIn; open taps its button, so signIn must run first.
     */
    private RealActivity real;
    private EnergyClient client;

    @Before
    public void signedOut() {
        ActiveRealSession.clear();
        // Clears a clock offset that a failed earlier run might have left set.
        System.clearProperty("stubs.clock.offsetMillis");
    }

    @After
    public void clockBack() {
        // Cleared again afterwards so the expired-session test's offset never reaches the next
        // test, even if that test failed.
        System.clearProperty("stubs.clock.offsetMillis");
    }

    /** Signs in, sets the account's storage permission (withdrawal wipes its records first). */
    private void signIn(boolean granted) throws Exception {
        real = RealActivityTest.signIn();
        client = new EnergyClient("http://127.0.0.1:" + Integer.getInteger("stubs.port", 8787) + "/api/real/v1");
        // Withdrawing every time before an optional grant gives each test the same starting point,
        // whatever earlier tests left on the account.
        write("/permission", "PUT", EnergyContract.permission("WITHDRAWN"), null);
        if (granted) write("/permission", "PUT", EnergyContract.permission("GRANTED"), null);
    }

    /** Opens EnergyActivity as RealActivity's mingrize button does and waits for the topics. */
    private Activity open() {
        Ui.tap(real, "Open mingrize");
        // Builds EnergyActivity from the very intent RealActivity started, so it gets the same
        // extras.
        Activity energy = Robolectric.buildActivity(EnergyActivity.class, shadowOf(real).getNextStartedActivity()).setup().get();
        Ui.waitForText(energy, "Insight\nSeeing what is actually here");
        return energy;
    }

    /**
     * Sends with the current access token and the "en" locale; key is passed through to the
     * client, and every caller but one passes null.
     */
    private JSONObject write(String path, String method, JSONObject body, String key) throws Exception {
        return client.write(path, method, ActiveRealSession.accessToken(), "en", body, key).object();
    }

    private JSONObject read(String path) throws Exception {
        return client.get(path, ActiveRealSession.accessToken(), "en").object();
    }

    /** A completed insight practice, made on the server as another device would. */
    private void record(String reflection) throws Exception {
        // Selects the insight topic only if it is not already selected, passing the current
        // selection revision, then starts and completes one practice.
        EnergyContract.Selection selected = EnergyContract.bootstrap(read("/bootstrap")).selectedTopic;
        if (!"insight".equals(selected.topicId)) write("/selection", "PUT", EnergyContract.selection("insight", selected.revision), null);
        String id = write("/practices", "POST", EnergyContract.practiceStart("insight", "insight-pause"), null).getString("id");
        write("/practices/" + id + "/complete", "POST", EnergyContract.complete("HELPFUL", reflection, 1), null);
    }

    /** Taps and waits for the worker's task to finish. */
    private static void tap(Activity activity, String label) {
        Ui.tap(activity, label);
        // A tap here counts as done once the "Loading…" text has left the screen.
        Ui.waitFor(activity, () -> !Ui.screen(activity).contains("Loading…"));
    }

    private static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        Ui.settle();
    }

    private static EditText field(Activity activity) {
        // The first text field in view order; it throws if the screen has none.
        return (EditText) Ui.views(activity.getWindow().getDecorView()).stream().filter(v -> v instanceof EditText).findFirst().get();
    }

    @Test
    public void exploreGrantsAndWithdrawsStorage() throws Exception {
        signIn(false);
        Activity energy = open();
        String screen = Ui.screen(energy);
        assertTrue(screen, screen.contains("Withdrawn: nothing is kept") && screen.contains("Agency\nActing where you can"));
        tap(energy, "Allow keeping my records");
        Ui.waitForText(energy, "Allowed: records are kept");
        tap(energy, "Withdraw permission");
        assertEquals("May mingrize keep your practice records, feedback and reflections?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Cancelling the confirmation keeps the permission, as the server read that follows shows.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("GRANTED", read("/permission").getString("decision"));
        tap(energy, "Withdraw permission");
        press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitForText(energy, "Withdrawn: nothing is kept");
        assertEquals("WITHDRAWN", read("/permission").getString("decision"));
    }

    @Test
    public void topicTakesFeedbackFavouriteAndStartsPractice() throws Exception {
        signIn(true);
        Activity energy = open();
        tap(energy, "resolve");
        tap(energy, "Partly");
        assertEquals("PARTLY", read("/topics/resolve").getJSONObject("feedback").getString("selection"));
        tap(energy, "Favourite");
        Ui.waitForText(energy, "In favourites");
        tap(energy, "Favourite");
        Ui.waitForText(energy, "Not in favourites");
        // Two toggles of the favourite leave it at revision 2.
        assertEquals(2, read("/topics/resolve/favorite").getInt("revision"));
        tap(energy, "Start practice");
        Ui.waitForText(energy, "In progress\nRenew one vow");
        assertEquals("resolve", read("/bootstrap").getJSONObject("currentPractice").getString("topicId"));
    }

    @Test
    public void practiceTicksStepsCompletesAndAborts() throws Exception {
        signIn(true);
        Activity energy = open();
        tap(energy, "insight");
        tap(energy, "Start practice");
        tap(energy, "Sit still and take three slow breaths.");
        tap(energy, "Name one thing that troubles you, in a single sentence.");
        assertTrue(read("/bootstrap").getJSONObject("currentPractice").getJSONArray("steps").getJSONObject(1).getBoolean("completed"));
        Ui.tap(energy, "Helpful");
        // A 501-character reflection draws the invalid-request message and leaves the practice in
        // progress, so the same field is reused with valid text.
        Ui.type(energy, "Reflection", "x".repeat(501));
        tap(energy, "Complete");
        assertTrue(Ui.screen(energy).contains("The energy request is invalid."));
        assertEquals("IN_PROGRESS", read("/bootstrap").getJSONObject("currentPractice").getString("status"));
        field(energy).setText("Three breaths were enough.");
        tap(energy, "Complete");
        Ui.waitForText(energy, "Completed");
        assertTrue(Ui.screen(energy).contains("Helpful\nThree breaths were enough."));
        tap(energy, "Explore");
        tap(energy, "insight");
        tap(energy, "Start practice");
        tap(energy, "No time now");
        Ui.waitForText(energy, "Stopped");
        // The most recent trajectory item is the practice just stopped, recorded as stopped for
        // lack of time.
        assertEquals("NO_TIME", read("/trajectory?limit=1").getJSONArray("items").getJSONObject(0).getString("abortReason"));
    }

    @Test
    public void myStoryCorrectsDeletesAndExports() throws Exception {
        signIn(true);
        record("First light.");
        record("Second light.");
        Activity energy = open();
        tap(energy, "My story");
        Ui.waitForText(energy, "Second light.");
        Ui.tap(energy, "Correct");
        Ui.tap(energy, "Mixed");
        field(energy).setText("Corrected light.");
        tap(energy, "Correct");
        Ui.waitForText(energy, "Mixed\nCorrected light.");
        Ui.tap(energy, "Delete");
        press(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the delete leaves both server records in place.
        assertEquals(2, read("/trajectory?limit=20").getJSONArray("items").length());
        Ui.tap(energy, "Delete");
        press(DialogInterface.BUTTON_POSITIVE);
        Ui.waitFor(energy, () -> !Ui.screen(energy).contains("Corrected light."));
        assertTrue(Ui.screen(energy).contains("First light."));
        tap(energy, "Export my data");
        // Export opens a chooser wrapping a JSON share intent whose text is the export document.
        Intent chooser = shadowOf(energy).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/json", share.getType());
        JSONObject exported = new JSONObject(share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("energy-export.v1", exported.getString("exportVersion"));
        assertEquals("First light.", exported.getJSONArray("trajectory").getJSONObject(0).getString("reflection"));
    }

    @Test
    public void languageButtonsReloadTheScreen() throws Exception {
        signIn(false);
        Activity energy = open();
        tap(energy, "locale-zh-CN");
        // The Chinese title and lead of the insight topic replace the English ones.
        Ui.waitForText(energy, "洞察\n看清眼前真实的情况");
        assertFalse(Ui.screen(energy).contains("Insight"));
        tap(energy, "locale-en");
        Ui.waitForText(energy, "Insight\nSeeing what is actually here");
    }

    @Test
    public void expiredSessionAsksToSignInAgain() throws Exception {
        signIn(true);
        Activity energy = open();
        // Shifts the clock by 1,000,000 ms; the next request reports the session as expired and
        // the stored access token is cleared.
        System.setProperty("stubs.clock.offsetMillis", "1000000");
        tap(energy, "locale-en");
        Ui.waitForText(energy, "Sign in again to continue.");
        assertFalse(Ui.screen(energy).contains("Insight"));
        assertNull(ActiveRealSession.accessToken());
        // Pausing and resuming RealActivity makes it show the expired session too, back on its
        // signed-out screen.
        android.app.Instrumentation phone = ((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
        phone.callActivityOnPause(real);
        phone.callActivityOnResume(real);
        Ui.waitForText(real, "Sign in again to continue.");
        assertFalse(Ui.screen(real).contains(RealActivityTest.EMAIL + "\nActive"));
        assertTrue(Ui.screen(real).contains("Accounts are invitation-only."));
    }

    /** A change made elsewhere makes the app's write stale: 409 is shown, Retry reloads, the next write lands. */
    @Test
    public void staleRevisionIsRefusedAndRetryRefreshes() throws Exception {
        signIn(true);
        Activity energy = open();
        tap(energy, "agency");
        // Another device's write at revision 0 leaves the app's own revision stale, so its next
        // feedback write is refused.
        write("/topics/agency/feedback", "PUT", EnergyContract.feedback("FITS", 0), null);
        tap(energy, "Not sure");
        Ui.waitForText(energy, "This changed elsewhere. The screen shows the latest state.");
        assertEquals("FITS", read("/topics/agency").getJSONObject("feedback").getString("selection"));
        tap(energy, "Retry");
        tap(energy, "Not sure");
        // Waits for revision 2: the direct write made revision 1 and the app's write after Retry
        // makes 2.
        Ui.waitFor(energy, () -> {
            try {
                return read("/topics/agency").getJSONObject("feedback").getInt("revision") == 2;
            } catch (Exception error) {
                return false;
            }
        });
    }

    /** The bootstrap names each of the three practice statuses once, and no other. */
    @Test
    public void bootstrapTakesExactlyThePracticeStatuses() throws Exception {
        signIn(false);
        JSONObject bootstrap = read("/bootstrap");
        assertEquals(3, EnergyContract.bootstrap(bootstrap).practiceStatuses.size());
        // Renaming one status to an unknown id must make bootstrap parsing fail.
        bootstrap.getJSONArray("practiceStatuses").getJSONObject(0).put("id", "NOT_STARTED");
        try {
            EnergyContract.bootstrap(bootstrap);
            fail("accepted an unknown practice status");
        } catch (EnergyClient.Failure expected) {
        }
    }

    /** A write whose answer was lost is read back under its key. */
    @Test
    public void lostWriteAnswerIsReadBack() throws Exception {
        signIn(true);
        int selection = EnergyContract.bootstrap(read("/bootstrap")).selectedTopic.revision;
        write("/selection", "PUT", EnergyContract.selection("creation", selection), null);
        // One idempotency key serves both the original write and the read-back call.
        String key = EnergyClient.newIdempotencyKey();
        JSONObject start = EnergyContract.practiceStart("creation", "creation-small-thing");
        String id = write("/practices", "POST", start, key).getString("id");
        // Held in an array so the lambda can change it: the first token request throws a network
        // failure, and the retry gets the real token.
        boolean[] lost = {true};
        EnergyClient.Envelope readBack = client.writeWithReadback("/practices", "POST", () -> {
            if (lost[0]) {
                lost[0] = false;
                throw new EnergyClient.Failure("NETWORK_UNAVAILABLE", 0, "lost");
            }
            return ActiveRealSession.accessToken();
        }, "en", start, key);
        // The read-back answer names the practice the original write under that key created.
        assertEquals(id, EnergyContract.practice(readBack.object()).id);
    }
}
