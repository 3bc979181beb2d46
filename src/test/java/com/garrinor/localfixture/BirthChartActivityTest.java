/*
 * Drives the birth-chart screen under Robolectric the way a user does: it signs in, taps buttons
 * found by the start of their label, types into labelled fields and reads back the screen text.
 * Every press is followed by draining the screen's worker and settling the UI, so the next
 * assertion sees the result. Each test starts signed out, and most reset consent with fresh so
 * that server state left by earlier tests does not leak in. Screens opened with another share the
 * signed-in session, which lets tests make edits elsewhere and hold stale revisions. The last test
 * skips the screen and checks the client's schema validation against responses changed in transit.
 */
package com.garrinor.localfixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BirthChartActivityTest {
    /**
     * Labels the tests use to reach the date and civil-time fields; they have to match the text
     * those fields show.
     */
    private static final String DATE = "Date YYYY-MM-DD";
    private static final String TIME = "Civil time HH:mm:ss";

    @Before
    public void signedOut() {
        // Clearing the session before each test makes open sign in anew instead of reusing a
        // session left by another test.
        ActiveRealSession.clear();
    }

    /** Signs in and opens the screen from RealActivity, as a user does, once it has loaded. */
    private static BirthChartActivity open() {
        RealActivity real = RealActivityTest.signIn();
        Ui.tap(real, "Birth information & chart");
        // Robolectric does not launch started activities itself, so the intent RealActivity sent
        // is taken from its shadow and used to build the screen.
        return idle(Robolectric.buildActivity(BirthChartActivity.class, shadowOf(real).getNextStartedActivity()).setup().get());
    }

    /** A second screen in the same session, as after reopening it. */
    private static BirthChartActivity another() {
        // Built with no intent, so the screen depends only on the shared active session.
        return idle(Robolectric.buildActivity(BirthChartActivity.class).setup().get());
    }

    /**
     * Reads a private field declared on the owner's own class (superclass fields are not searched)
     * and turns any lookup failure into a test failure.
     */
    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
    }

    /** Waits until the screen's worker has run every queued action, then lets the screen render. */
    private static BirthChartActivity idle(BirthChartActivity activity) {
        Ui.drainWorker(activity);
        Ui.settle();
        return activity;
    }

    private static List<Button> buttons(Activity activity, String label) {
        // Matches by prefix and ignores the enabled state, in view-tree order, so labels such as
        // "Birth version · " catch every item whatever text follows.
        return Ui.views(activity.getWindow().getDecorView()).stream()
                .filter(v -> v instanceof Button && ((Button) v).getText().toString().startsWith(label))
                .map(v -> (Button) v).collect(Collectors.toList());
    }

    private static long enabled(Activity activity, String label) {
        return buttons(activity, label).stream().filter(View::isEnabled).count();
    }

    /** Taps the first enabled button whose label starts so. */
    private static void press(BirthChartActivity activity, String label) {
        // Failing with the whole screen text shows what was there instead; idling after the click
        // lets the worker finish before the caller checks anything.
        Button button = buttons(activity, label).stream().filter(View::isEnabled).findFirst().orElse(null);
        if (button == null) fail("No enabled \"" + label + "\":\n" + Ui.screen(activity));
        button.performClick();
        idle(activity);
    }

    /** Withdraws both purposes, which erases what the server kept, and allows them again. */
    private static void fresh(BirthChartActivity activity) {
        // Each loop runs at most twice, once per purpose, and stops when nothing is left to press,
        // so it works from any starting state. For example, with one purpose allowed it withdraws
        // once and then allows twice.
        for (int i = 0; i < 2 && enabled(activity, "Withdraw") > 0; i++) press(activity, "Withdraw");
        for (int i = 0; i < 2 && enabled(activity, "Allow") > 0; i++) press(activity, "Allow");
    }

    private static void pick(BirthChartActivity activity, String place) {
        // The place is then pressed as a search-result button whose label starts with the place
        // name.
        Ui.type(activity, "Search birthplace", place);
        press(activity, "Search");
        press(activity, place);
    }

    /** Types the date, then picks the precision (which shows the fields it needs). */
    private static void date(BirthChartActivity activity, String date, String precision) {
        Ui.type(activity, DATE, date);
        press(activity, precision);
    }

    private static String text(Activity activity, String label) {
        // Assumes the labelled view is an EditText; any other view fails with a
        // ClassCastException.
        return ((EditText) Ui.find(activity, label)).getText().toString();
    }

    @Test
    public void grantAndWithdrawThePurposes() {
        BirthChartActivity activity = open();
        // Withdrawing until nothing is left makes both purposes start withdrawn, whatever state
        // came before.
        for (int i = 0; i < 2 && enabled(activity, "Withdraw") > 0; i++) press(activity, "Withdraw");
        assertEquals(2, enabled(activity, "Allow"));
        assertTrue(Ui.screen(activity).contains("calculate the four pillars"));
        press(activity, "Allow");
        // Each press allows the first purpose that is still enabled, so two presses allow both.
        press(activity, "Allow");
        assertEquals(0, enabled(activity, "Allow"));
        // A second screen in the same session must see both grants, so they are kept beyond the
        // first screen.
        BirthChartActivity reopened = another();
        assertEquals(2, enabled(reopened, "Withdraw"));
        // The press withdraws the first purpose, so its Allow comes on and the first Withdraw goes
        // off while the second stays on, which shows the buttons keep a fixed order.
        press(reopened, "Withdraw");
        assertEquals(1, enabled(reopened, "Allow"));
        assertFalse(buttons(reopened, "Withdraw").get(0).isEnabled());
    }

    @Test
    public void searchPageOnAndPickABirthplace() {
        BirthChartActivity activity = open();
        fresh(activity);
        // A one-letter query fills more than one page of results, and Shanghai only appears on the
        // next page.
        Ui.type(activity, "Search birthplace", "a");
        press(activity, "Search");
        assertTrue(Ui.screen(activity).contains("Amsterdam\nEurope/Amsterdam"));
        assertEquals(0, buttons(activity, "Shanghai").size());
        press(activity, "More");
        assertTrue(Ui.screen(activity).contains("Shanghai\nAsia/Shanghai"));
        // More goes away once the last page has loaded.
        assertEquals(0, buttons(activity, "More").size());
        press(activity, "Shanghai");
        // Picking a place clears the prompt and shows the chosen name just above the date field.
        assertFalse(Ui.screen(activity).contains("Select a birthplace from search results."));
        assertTrue(Ui.screen(activity).contains("Shanghai\n" + DATE));
    }

    @Test
    public void saveBirthInformationWithEachPrecision() {
        BirthChartActivity activity = open();
        fresh(activity);
        pick(activity, "London");
        // Save comes on as the date is typed, with no other tap.
        Ui.type(activity, DATE, "1990-02-30");
        press(activity, "Save birth information");
        // February 30 is refused with this message and no birth version is created.
        assertTrue(Ui.screen(activity).contains("The request could not be verified."));
        assertEquals(0, buttons(activity, "Birth version · ").size());
        date(activity, "1990-07-15", "Exact time");
        Ui.type(activity, TIME, "08:30:00");
        press(activity, "Save birth information");
        // The field keeps its value after a successful save.
        assertEquals("08:30:00", text(activity, TIME));
        assertFalse(Ui.screen(activity).contains("The request could not be verified."));
        press(activity, "Time range");
        Ui.type(activity, "Range start YYYY-MM-DDTHH:mm:ss", "1990-07-15T06:00:00");
        Ui.type(activity, "Range end YYYY-MM-DDTHH:mm:ss", "1990-07-15T09:00:00");
        press(activity, "Save birth information");
        assertEquals("1990-07-15T09:00:00", text(activity, "Range end YYYY-MM-DDTHH:mm:ss"));
        press(activity, "Time unknown");
        press(activity, "Save birth information");
        press(activity, "Time withheld");
        press(activity, "Save birth information");
        // Four good saves, one per precision, give four version buttons; the refused first save
        // adds none.
        assertEquals(4, buttons(activity, "Birth version · ").size());
        assertTrue(Ui.screen(activity).contains("Saved birth information\n1990-07-15"));
    }

    @Test
    public void calculateShowsPillarsCandidatesAndHistory() {
        BirthChartActivity activity = open();
        fresh(activity);
        pick(activity, "Beijing");
        date(activity, "1990-07-15", "Time unknown");
        press(activity, "Save birth information");
        press(activity, "Calculate");
        String screen = Ui.screen(activity);
        // With the time unknown, the facts shared by every candidate leave the hour pillar as a
        // dash.
        assertTrue(screen, screen.contains("Common facts\nYear · 庚午\nMonth · 癸未\nDay · 辛巳\nHour · —"));
        // One candidate for each possible hour (the two zi hours differ in stem); China kept
        // daylight saving time in the summer of 1990.
        assertTrue(screen, screen.contains("Candidate 1\nYear · 庚午\nMonth · 癸未\nDay · 辛巳\nHour · 戊子\n1990-07-15T00:00:00 – 1990-07-15T01:00:00 +09:00"));
        assertTrue(screen, screen.contains("Candidate 13\nYear · 庚午\nMonth · 癸未\nDay · 辛巳\nHour · 庚子"));
        assertFalse(screen.contains("Candidate 14"));
        // Opening a saved birth version replaces the calculation with the stored information.
        press(activity, "Birth version · ");
        assertFalse(Ui.screen(activity).contains("Common facts"));
        assertTrue(Ui.screen(activity).contains("Saved birth information\n1990-07-15\n"));
        // The chart snapshot keeps the candidates, including the last hour pillar.
        press(activity, "Chart snapshot · ");
        assertTrue(Ui.screen(activity).contains("Hour · 庚子"));
    }

    @Test
    public void refreshAndCheckTheOriginalRequest() throws Exception {
        BirthChartActivity activity = open();
        fresh(activity);
        pick(activity, "Sydney");
        date(activity, "1988-03-01", "Time unknown");
        press(activity, "Save birth information");
        // The second screen saves a later date, and refreshing the first screen must load it from
        // the server.
        BirthChartActivity other = another();
        date(other, "1988-03-02", "Time unknown");
        press(other, "Save birth information");
        press(activity, "Refresh current information");
        assertTrue(Ui.screen(activity).contains("Saved birth information\n1988-03-02"));
        // The next write reaches the server, but its answer is lost on the way back.
        BirthChartState model = (BirthChartState) field(activity, "model");
        AtomicBoolean lose = new AtomicBoolean(true);
        // Wraps the real transport: the request still reaches the server, but the answer to the
        // first request that carries an Idempotency-Key is thrown away as an IOException, so the
        // write is applied without the client seeing it.
        BirthChartState losing = new BirthChartState(new BirthChartClient(model.client.schema, request -> {
            BirthChartClient.Response response = model.client.transport.send(request);
            if (request.headers.containsKey("Idempotency-Key") && lose.getAndSet(false)) throw new IOException("connection reset");
            return response;
        }, true));
        ActiveRealSession.Snapshot session = ActiveRealSession.snapshot();
        // The replacement model uses the signed-in token, identity and locale, so it talks to the
        // server as the same user.
        losing.activate(session.accessToken, session.identity, session.locale, "AVAILABLE");
        Field field = BirthChartActivity.class.getDeclaredField("model");
        field.setAccessible(true);
        // Putting it into the screen's private field makes the screen use the lossy transport;
        // refresh loads the current state into it before the write.
        field.set(activity, losing);
        losing.refresh();
        date(activity, "1988-03-03", "Time unknown");
        press(activity, "Save birth information");
        // After the lost answer the screen waits on the original request and keeps Save off until
        // that request is checked.
        assertTrue(Ui.screen(activity).contains("Awaiting original-request reconciliation"));
        assertEquals(0, enabled(activity, "Save birth information"));
        // The check finds the write already applied: the screen is Ready, 1988-03-03 is the stored
        // version and the check button is gone.
        press(activity, "Check original request");
        assertTrue(Ui.screen(activity).contains("Ready\n"));
        assertTrue(Ui.screen(activity).contains("Birth version\n1988-03-03"));
        assertEquals(0, buttons(activity, "Check original request").size());
    }

    @Test
    public void daylightSavingOverlapAsksForTheOffsetAndAGapHasNoPillars() {
        BirthChartActivity activity = open();
        fresh(activity);
        pick(activity, "New York");
        date(activity, "2021-11-07", "Exact time");
        // At 01:30 on 2021-11-07 New York's clock runs through that hour twice, so both offsets
        // are offered with their UTC instants: 01:30 at -04:00 is 05:30Z and at -05:00 is 06:30Z.
        Ui.type(activity, TIME, "01:30:00");
        press(activity, "Save birth information");
        assertTrue(Ui.screen(activity).contains("-04:00 · 2021-11-07T05:30:00Z"));
        press(activity, "-05:00 · 2021-11-07T06:30:00Z");
        press(activity, "Save birth information");
        // The prefix "-0" matches both offset choices, so zero means the choice has been settled
        // by the save.
        assertEquals(0, buttons(activity, "-0").size());
        press(activity, "Calculate");
        // The hour collapses to one instant at the chosen -05:00 offset.
        assertTrue(Ui.screen(activity).contains("2021-11-07T01:30:00 – 2021-11-07T01:30:00 -05:00"));
        date(activity, "2021-03-14", "Exact time");
        Ui.type(activity, TIME, "02:30:00");
        press(activity, "Save birth information");
        press(activity, "Calculate");
        String screen = Ui.screen(activity);
        // On 2021-03-14 the clocks skip from 02:00 to 03:00, so 02:30 lies in that gap: it is
        // listed as unavailable and no candidate is given.
        assertTrue(screen, screen.contains("Unavailable civil intervals\n2021-03-14T02:00:00 – 2021-03-14T03:00:00"));
        assertFalse(screen.contains("Candidate 1"));
        // Before Kathmandu kept standard time its offset was local mean time, in seconds.
        pick(activity, "Kathmandu");
        date(activity, "1915-05-01", "Exact time");
        Ui.type(activity, TIME, "12:00:00");
        press(activity, "Save birth information");
        press(activity, "Calculate");
        // The offset keeps its seconds instead of being rounded to whole minutes.
        assertTrue(Ui.screen(activity), Ui.screen(activity).contains("1915-05-01T12:00:00 – 1915-05-01T12:00:00 +05:41:16"));
    }

    @Test
    public void staleRevisionIsRefusedAndCalculationNeedsItsPurpose() {
        BirthChartActivity first = open();
        fresh(first);
        pick(first, "Tokyo");
        date(first, "1975-05-05", "Time withheld");
        press(first, "Save birth information");
        // Opened after the first save, the second screen holds that revision while the first
        // screen saves again.
        BirthChartActivity second = another();
        date(first, "1975-05-06", "Time withheld");
        press(first, "Save birth information");
        // The second screen still holds the first revision: the server refuses it and it reloads.
        press(second, "Save birth information");
        assertTrue(Ui.screen(second).contains("This information changed elsewhere. It has been reloaded."));
        assertTrue(Ui.screen(second).contains("Saved birth information\n1975-05-06"));
        // Index 1 is the second Withdraw, clicked directly because press would take the first
        // enabled one. Withdrawing it makes Calculate on the other screen ask for the
        // chart-calculation purpose.
        buttons(first, "Withdraw").get(1).performClick();
        idle(first);
        press(second, "Calculate");
        assertTrue(Ui.screen(second).contains("Allow chart calculation first."));
        assertFalse(Ui.screen(second).contains("Common facts"));
    }

    @Test
    public void responsesOutsideTheSchemaAreRefused() throws Exception {
        // The sign-in only provides the token; no screen is opened.
        RealActivityTest.signIn();
        String schemas;
        // The schema file is read from the app's assets so the client checks against the same
        // schemas.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("birth-chart-schemas.json")) {
            schemas = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The stub server's port comes from the stubs.port system property and defaults to 8787.
        BirthChartClient.Transport http = BirthChartClient.http("http://127.0.0.1:" + Integer.getInteger("stubs.port", 8787) + "/api/real/v1", true);
        String token = ActiveRealSession.accessToken();
        // Each change breaks one rule of the schema: a fractional revision, an unknown decision
        // value, an extra property, or a cache header of "private". Each one must be refused as
        // INVALID_RESPONSE.
        for (UnaryOperator<BirthChartClient.Response> change : List.<UnaryOperator<BirthChartClient.Response>>of(
                r -> new BirthChartClient.Response(r.status, r.body.replaceFirst("\"revision\":(\\d+)", "\"revision\":$1.5"), r.locale, r.cache, r.etag),
                r -> new BirthChartClient.Response(r.status, r.body.replaceFirst("\"decision\":\"\\w+\"", "\"decision\":\"MAYBE\""), r.locale, r.cache, r.etag),
                r -> new BirthChartClient.Response(r.status, r.body.replaceFirst("\"publicEligible\":false", "\"publicEligible\":false,\"extra\":1"), r.locale, r.cache, r.etag),
                r -> new BirthChartClient.Response(r.status, r.body, r.locale, "private", r.etag))) {
            // Each real response goes through the change before the client validates it.
            BirthChartClient client = new BirthChartClient(new BirthChartSchema(schemas), request -> change.apply(http.send(request)), true);
            try {
                client.purposes(token, "en");
                fail("accepted a changed response");
            } catch (BirthChartClient.Failure failure) {
                assertEquals("INVALID_RESPONSE", failure.code);
            }
        }
        BirthChartClient plain = new BirthChartClient(new BirthChartSchema(schemas), http, true);
        // The unchanged response passes with two purposes, so the failures above come from the
        // changes alone.
        assertEquals(2, plain.purposes(token, "en").data.items.size());
    }
}
