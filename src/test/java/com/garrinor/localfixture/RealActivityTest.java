/*
 * Robolectric tests of RealActivity's account screen against a local server on the stubs.port
 * port, which defaults to 8787. They cover sign-in and its refusals, restoring a session from a
 * stored refresh token, the locale spinner, generation with and without permission, token renewal,
 * and sign-out with revocation. The state shared between steps lives in the static
 * ActiveRealSession and in the "real_session_secure" preferences that hold the refresh token.
 * signedOut clears the static state before each test. Tests read the screen as text through Ui,
 * and read started activities from Robolectric's shadow.
 */
package com.garrinor.localfixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.Spinner;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RealActivityTest {
    /**
     * These are the credentials the local server accepts for the English account. After signing
     * in, the screen shows the email followed by a status line.
     */
    static final String EMAIL = "reader@example.com";
    static final String PASSWORD = "lotus-path-7";

    @Before
    public void signedOut() {
        // Clearing is needed because ActiveRealSession and the renewal harness are static and
        // would otherwise keep the previous test's session or armed observer.
        ActiveRealSession.clear();
        RealActivity.RenewalTestHarness.clear();
    }

    /** Opens RealActivity and signs in as the stand-in's reader; the session panel shows. */
    static RealActivity signIn() {
        return signIn(Robolectric.buildActivity(RealActivity.class).setup(), EMAIL, PASSWORD, "Active");
    }

    /**
     * Waits for the form before typing, then for the identity line "email\nstatus". The status
     * word depends on the account's language, for example "正常" for the Chinese account.
     */
    private static RealActivity signIn(ActivityController<RealActivity> screen, String email, String password, String status) {
        RealActivity activity = screen.get();
        Ui.waitForText(activity, "Sign in");
        Ui.type(activity, "Email", email);
        Ui.type(activity, "Password", password);
        Ui.tap(activity, "Sign in");
        Ui.waitForText(activity, email + "\n" + status);
        return activity;
    }

    /**
     * Reads the refresh token straight from the preferences file. A null result therefore means
     * that nothing is stored, which is how restoration and sign-out are told apart.
     */
    private static String storedRefresh() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("real_session_secure", Context.MODE_PRIVATE)
                .getString("refresh", null);
    }

    @Test
    public void signInShowsIdentityAndOpensTheModules() {
        RealActivity activity = signIn();
        assertNotEquals(null, ActiveRealSession.accessToken());
        Ui.tap(activity, "Open mingrize");
        // getNextStartedActivity removes the intent it returns, so each tap is checked against the
        // activity it started and no other.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnergyActivity.class.getName(), next.getComponent().getClassName());
        Ui.tap(activity, "Birth information & chart");
        assertEquals(BirthChartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEmptyFieldSendsNothing() throws Exception {
        RealActivity activity = Robolectric.buildActivity(RealActivity.class).setup().get();
        Ui.waitForText(activity, "Sign in");
        Ui.type(activity, "Email", EMAIL);
        Ui.tap(activity, "Sign in");
        // Once the worker is idle, a sign-in sent with no password would have its refusal shown.
        Ui.drainWorker(activity);
        Ui.settle();
        // With no refusal shown and no token held, the request with an empty password was never
        // sent.
        assertFalse(Ui.screen(activity).contains("not correct"));
        assertNull(ActiveRealSession.accessToken());
        Ui.type(activity, "Password", "wrong");
        Ui.tap(activity, "Sign in");
        Ui.waitForText(activity, "The email or password is not correct.");
        assertNull(ActiveRealSession.accessToken());
    }

    @Test
    public void storedRefreshTokenRestoresTheSession() {
        signIn();
        String first = storedRefresh();
        // Only the in-memory session is cleared, and the stored refresh token is kept, so the new
        // activity has only that token to restore from.
        ActiveRealSession.clear();
        RealActivity again = Robolectric.buildActivity(RealActivity.class).setup().get();
        Ui.waitForText(again, EMAIL + "\nActive");
        // Restoring rotates the refresh token, so the value stored afterwards differs from the one
        // saved at sign-in.
        assertNotEquals(first, storedRefresh());
    }

    @Test
    public void localeSpinnerReloadsTheForm() {
        RealActivity activity = signIn();
        assertTrue(Ui.screen(activity).contains("Reflect with the local model"));
        Spinner spinner = (Spinner) Ui.views(activity.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof Spinner).findFirst().get();
        // Position 1 holds Simplified Chinese, as the reloaded heading shows.
        spinner.setSelection(1);
        Ui.waitForText(activity, "与本地模型一同省思");
    }

    @Test
    public void generateWithPermissionAndRefuseWithout() {
        RealActivity activity = signIn();
        Ui.type(activity, "What is on your mind?", "The rain keeps falling. I am tired.");
        ((RadioButton) Ui.find(activity, "Allowed")).setChecked(true);
        Ui.tap(activity, "Generate");
        Ui.waitForText(activity, "You wrote: \"The rain keeps falling\"");
        assertTrue(Ui.screen(activity).contains("Finished"));
        ((RadioButton) Ui.find(activity, "Not allowed: generation stays off")).setChecked(true);
        Ui.tap(activity, "Generate");
        // The earlier output has to disappear before the check below, since the refusal clears the
        // old text rather than adding a message.
        Ui.waitFor(activity, () -> !Ui.screen(activity).contains("You wrote"));
        assertTrue(Ui.screen(activity).contains("Not allowed: generation stays off"));
    }

    @Test
    public void aChineseAccountGetsItsLabelsInChinese() {
        RealActivity activity = signIn(Robolectric.buildActivity(RealActivity.class).setup(), "xiuxing@example.com", "lotus-path-8", "正常");
        Ui.type(activity, "此刻在想什么？", "雨一直下。");
        ((RadioButton) Ui.find(activity, "已允许")).setChecked(true);
        Ui.tap(activity, "生成");
        Ui.waitForText(activity, "你写下了：「雨一直下");
        assertTrue(Ui.screen(activity).contains("已完成"));
    }

    @Test
    public void renewalKeepsTheSession() {
        RealActivity activity = signIn();
        String before = ActiveRealSession.accessToken();
        AtomicReference<ActiveRealSession.Snapshot> applied = new AtomicReference<>();
        // The observer keeps only the snapshot passed to applied. The other callbacks are left
        // empty because the test checks the outcome only.
        RealActivity.RenewalTestHarness.armOnce(5, new RealActivity.RenewalTestObserver() {
            @Override public void starting(ActiveRealSession.Snapshot snapshot) {}
            @Override public void refreshed() {}
            @Override public void dropped() {}
            @Override public void applied(ActiveRealSession.Snapshot snapshot) { applied.set(snapshot); }
        });
        activity.scheduleRenewalForTest();
        Ui.waitFor(activity, () -> {
            // Each poll advances the main looper by 10 ms, so the scheduled renewal gets to run
            // and report the applied snapshot.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            return applied.get() != null;
        });
        // Renewal swaps the access token but keeps the identity, and the panel stays signed in.
        assertNotEquals(before, applied.get().accessToken);
        assertEquals(EMAIL, applied.get().identity);
        assertTrue(Ui.screen(activity).contains(EMAIL + "\nActive"));
    }

    @Test
    public void signOutEmptiesVaultAndRevokesRefreshToken() throws Exception {
        RealActivity activity = signIn();
        // The refresh token may be written some time after the panel shows, so the test waits for
        // it before reading the vault.
        Ui.waitFor(activity, () -> storedRefresh() != null);
        // The token is read through the vault before sign-out clears it, so its revocation can be
        // checked afterwards.
        String refresh = new SecureRefreshTokenVault(activity).load();
        Ui.tap(activity, "Sign out");
        Ui.waitForText(activity, "Sign in");
        assertNull(storedRefresh());
        assertNull(ActiveRealSession.accessToken());
        // The logout runs on the worker; the server then refuses the old refresh token.
        Ui.waitFor(activity, () -> refreshStatus(refresh) == 401);
    }

    @Test
    public void signOutIsNotUndoneByASignInThatFinishesLater() {
        RealActivity activity = Robolectric.buildActivity(RealActivity.class).setup().get();
        Ui.waitForText(activity, "Sign in");
        Ui.type(activity, "Email", EMAIL);
        Ui.type(activity, "Password", PASSWORD);
        // Sign in is tapped again before the first answer shows; both answers are in.
        Ui.click(activity, "Sign in");
        Ui.drainWorker(activity);
        Ui.click(activity, "Sign in");
        Ui.drainWorker(activity);
        while (!Ui.screen(activity).contains(EMAIL + "\nActive")) shadowOf(Looper.getMainLooper()).runOneTask();
        Ui.tap(activity, "Sign out");
        // Whatever sign-in answer was still queued must not bring back the identity, the access
        // token or the stored refresh token.
        assertFalse(Ui.screen(activity), Ui.screen(activity).contains(EMAIL + "\nActive"));
        assertNull(ActiveRealSession.accessToken());
        assertNull(storedRefresh());
    }

    @Test
    public void aRenewalDueAfterTheScreenClosesIsDropped() {
        ActivityController<RealActivity> screen = Robolectric.buildActivity(RealActivity.class).setup();
        signIn(screen, EMAIL, PASSWORD, "Active");
        // Destroying the screen before the renewal is due means that, if the renewal ran, it would
        // have no screen left to apply to.
        screen.pause().stop().destroy();
        // The renewal would be due a minute before the 15-minute access token ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        // After the due time has passed, the session still holds the same identity: the dropped
        // renewal neither cleared nor replaced it.
        assertEquals(EMAIL, ActiveRealSession.snapshot().identity);
    }

    /**
     * POSTs the token to the server's refresh endpoint and returns the HTTP status. A 401 there
     * means the token was revoked. Any exception returns -1, so a polling waitFor simply tries
     * again.
     */
    static int refreshStatus(String refresh) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + Integer.getInteger("stubs.port", 8787) + "/api/real/v1/auth/refresh").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("{\"refreshToken\":\"" + refresh + "\"}").getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } catch (Exception error) {
            return -1;
        }
    }
}
