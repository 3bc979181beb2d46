/*
 * Drives the divination screens of PracticeActivity under Robolectric while signed out, reaching
 * them through the launcher's divination tile and checking screen text against the English entries
 * of the bundled divination-daily.json asset. Before each test the session is cleared and the
 * asset is parsed again into a fresh copy. Helpers write saved records straight into the
 * "mingrize-practice-v1" shared preferences before the activity is built, so the records screens
 * load them. Where casts are random, the tests read what the screen showed and derive the expected
 * outcome from it rather than fixing values. Some tests call DivinationContract.total directly or
 * drive the quiet-timer alarm and its reminder receiver.
 */
package com.garrinor.localfixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Divination on the device (issue 10): reached from the Today tab, run without the server. */
@RunWith(RobolectricTestRunner.class)
public class DivinationTest {
    /**
     * Asset keys of the four mark faces, indexed by mark number: the daily test treats marks 0 and
     * 1 as wholesome, and the purity test treats face2 and face3 as unwholesome.
     */
    private static final String[] MARKS = {"face0", "face1", "face2", "face3"};
    /**
     * The parsed asset, replaced before every test; en reads all its text from here.
     */
    private JSONObject copy;

    @Before
    public void signedOut() throws Exception {
        // Clears any session another test left behind, so each run starts signed out.
        ActiveRealSession.clear();
        // The "\A" delimiter makes scanner.next() return the whole stream as one token;
        // try-with-resources closes both the scanner and the asset stream.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("divination-daily.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            copy = new JSONObject(scanner.next());
        }
    }

    /** The English text of a divination-daily.json key. */
    private String en(String key) {
        // Each key maps to an array whose element 0 is the English text; optJSONArray returns null
        // for a missing key, so a misspelled key fails here with a NullPointerException.
        return copy.optJSONArray(key).optString(0);
    }

    /** Opens the launcher and taps the Today tab's divination tile. */
    private static Activity divination() {
        // setup() takes the activity through create, start and resume before the tile is tapped.
        Activity activity = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        Ui.settle();
        Ui.tap(activity, "Ksitigarbha Divination");
        return activity;
    }

    /**
     * Screen text split into lines lets a test find a heading with indexOf and read the lines next
     * to it.
     */
    private static List<String> lines(Activity activity) {
        return Arrays.asList(Ui.screen(activity).split("\n"));
    }

    private static void back(Activity activity) {
        activity.onBackPressed();
        Ui.settle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the item so labelled in the open list dialog. */
    private static void choose(String label) {
        // Walks every list item and clicks the one whose label equals the given text; if none
        // matches nothing is clicked and the caller's next assertion fails.
        AlertDialog list = dialog();
        for (int item = 0; item < list.getListView().getCount(); item++)
            if (label.equals(list.getListView().getItemAtPosition(item))) shadowOf(list).clickOnItem(item);
        Ui.settle();
    }

    /**
     * DatePickerDialog extends AlertDialog, so this cast also serves the date picker's buttons.
     */
    private static void press(DialogInterface dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        Ui.settle();
    }

    /**
     * Replaces the whole array under the key with the given records; commit() writes
     * synchronously, so an activity built afterwards reads them.
     */
    private static void preferences(String key, JSONObject... records) {
        RuntimeEnvironment.getApplication().getSharedPreferences("mingrize-practice-v1", Context.MODE_PRIVATE)
                .edit().putString(key, new JSONArray(Arrays.asList(records)).toString()).commit();
    }

    /**
     * A saved daily record whose ten faces mark only the second wheel, with subject 1 and mark 0;
     * the random id keeps several seeded records distinct.
     */
    private static JSONObject dailyRecord(long completedAt, String reflection) throws JSONException {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("wheelType", "daily")
                .put("completedAt", completedAt).put("faces", new JSONArray("[0,1,0,0,0,0,0,0,0,0]"))
                .put("subject", 1).put("mark", 0).put("reflection", reflection);
    }

    /**
     * A saved matter record completed a minute ago; null casts are stored as JSON null, and total
     * is stored as given so a test can make it disagree with the casts.
     */
    private static JSONObject matterRecord(int total, JSONArray casts) throws JSONException {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("version", "20261201-v1")
                .put("completedAt", System.currentTimeMillis() - 60_000).put("total", total)
                .put("casts", casts == null ? JSONObject.NULL : casts).put("entry", JSONObject.NULL)
                .put("question", "Should I change my work?").put("reflection", "Patience first")
                .put("mode", "DIGITAL_LEARNING").put("dedicationId", JSONObject.NULL);
    }

    @Test
    public void homeShowsIntroductionTrayTilesAndRecords() {
        Activity activity = divination();
        String home = Ui.screen(activity);
        assertTrue(home, home.contains("Ksitigarbha Divination\n" + en("intro")
                + "\nFirst wheel\nSecond wheel\nThird wheel\n" + en("learn")));
        assertTrue(home, home.contains(en("daily") + "\n" + en("dailyPracticeLead")));
        assertTrue(home, home.contains(en("matter") + "\n" + en("dailyMatterLead")));
        Ui.tap(activity, en("learn"));
        Ui.waitForText(activity, en("learnWhyText"));
        back(activity);
        Ui.tap(activity, en("daily"));
        Ui.waitForText(activity, en("firstEntry"));
        back(activity);
        Ui.tap(activity, en("matter"));
        Ui.waitForText(activity, en("matterIntroTitle"));
        back(activity);
        Ui.tap(activity, "Divination records");
        Ui.waitForText(activity, "No saved records.\n" + en("beginDaily"));
    }

    @Test
    public void dailyPracticeCastsBothWheelsAndSavesTheRecord() {
        Activity activity = divination();
        Ui.tap(activity, en("daily"));
        Ui.tap(activity, en("firstEntry"));
        Ui.tap(activity, en("countRecite"));
        // One recitation counted on the entry screen shows as a prep count of 1.
        assertTrue(Ui.screen(activity).contains(en("prepCount") + " · 1"));
        Ui.tap(activity, en("startSimulation"));
        Ui.tap(activity, en("castDaily"));
        List<String> first = lines(activity);
        // The line after the worklist heading is either the all-blank text or the marked faces
        // joined by " · ", so "a · b · c" counts 3 marked wheels.
        String worklist = first.get(first.indexOf(en("worklist")) + 1);
        int marked = worklist.equals(en("allBlank")) ? 0 : worklist.split(" · ").length;
        // The ten wheels show either an action or a blank face; the list holds the marked ones.
        List<String> wheels = first.subList(first.indexOf(en("firstResultTitle")) + 1, first.indexOf(en("worklist")));
        // The lines between the first-result title and the worklist heading are exactly the ten
        // wheel faces.
        assertEquals(10, wheels.size());
        assertEquals(marked, wheels.stream().filter(face -> !face.equals(en("blankFace"))).count());
        // The second wheel is cast once per marked wheel; with none marked the loop is skipped and
        // the summary follows directly.
        for (int step = 1; step <= marked; step++) {
            // The ready button is only shown before the first second-wheel cast.
            if (step == 1) Ui.tap(activity, en("dailySecondReady"));
            Ui.tap(activity, en("cast2"));
            List<String> second = lines(activity);
            // The observation heading carries step and count, e.g. "· 2/3"; the line after it ends
            // with the good-quality label when the first wheel's action is wholesome.
            int at = second.indexOf(en("activeObservation") + " · " + step + "/" + marked);
            assertTrue(second.toString(), at > 0);
            boolean wholesome = second.get(at + 1).endsWith(" · " + en("goodQuality"));
            int mark = -1;
            // Records which of the four mark texts is on screen; if several matched, the highest
            // index would win.
            for (int face = 0; face < 4; face++) if (second.contains(en(MARKS[face]))) mark = face;
            assertTrue(second.toString(), mark >= 0);
            // Marks 0 and 1 are wholesome; the wheels agree only when both point the same way.
            String reading = (mark < 2) == wholesome ? en("plainMark" + mark) : en("plainMismatch");
            assertTrue(second.toString(), second.contains(reading));
            if (step < marked) Ui.tap(activity, en("nextObservation"));
        }
        Ui.tap(activity, en("goSummary"));
        // The observed-count text carries a {n} placeholder that is filled with the number of
        // marked wheels.
        Ui.waitForText(activity, marked == 0 ? en("allBlank") : en("dailyObserved").replace("{n}", String.valueOf(marked)));
        Ui.tap(activity, en("dailyClose"));
        Ui.type(activity, en("repair"), "Speak more gently");
        Ui.type(activity, en("reflect"), "A calm evening");
        Ui.tap(activity, en("countRecite"));
        Ui.tap(activity, en("dailyFinish"));
        String saved = Ui.screen(activity);
        assertTrue(saved, saved.contains(en("historicSimulation")) && saved.contains(en("dedicatedDaily")));
        // Both the recitation at the start and the one at the close are counted once each on the
        // saved record.
        assertTrue(saved, saved.contains(en("prepCount") + " · 1\n" + en("countDaily") + " · 1"));
        assertTrue(saved, saved.contains("Speak more gently") && saved.contains("A calm evening")
                && saved.contains(en("saved")));
        Ui.tap(activity, "Divination records");
        Ui.waitForText(activity, en("daily") + "\n");
        assertTrue(Ui.screen(activity).contains(en("digitalPractice")));
    }

    @Test
    public void purityPracticeCastsThreeRoundsAndSavesTheRecord() {
        Activity activity = divination();
        Ui.tap(activity, en("daily"));
        Ui.tap(activity, en("pure"));
        Ui.tap(activity, en("pureDate"));
        // A start ten days back; updateDate takes a zero-based month, hence the minus one.
        LocalDate begun = LocalDate.now().minusDays(10);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(begun.getYear(), begun.getMonthValue() - 1, begun.getDayOfMonth());
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // LocalDate.toString gives the ISO yyyy-MM-dd form the screen is expected to show.
        Ui.waitForText(activity, en("pureDate") + " · " + begun + "\n" + en("pureDateSaved"));
        Ui.tap(activity, en("pureStart"));
        for (int round = 1; round <= 3; round++) {
            // Each round's cast button is labelled with its round out of three; after the third,
            // the outcome screen replaces the round heading, so there is nothing to wait for.
            Ui.tap(activity, en("pureCast") + " · " + round + "/3");
            if (round < 3) Ui.waitForText(activity, en("round") + " " + round + "\n");
        }
        Ui.waitForText(activity, en("pureOutcome"));
        Ui.tap(activity, en("dailyDetails"));
        // Nine marks, one per wheel and round; any unwholesome mark gives the mixed outcome.
        List<String> marks = new ArrayList<>();
        // Detail lines start with the body, speech or mind label plus " · "; skipping the label
        // length plus 3 leaves just the mark text.
        for (String line : lines(activity)) {
            for (String group : new String[] {"body", "speech", "mind"})
                if (line.startsWith(en(group) + " · ")) marks.add(line.substring(en(group).length() + 3));
        }
        assertEquals(marks.toString(), 9, marks.size());
        boolean mixed = marks.contains(en("face2")) || marks.contains(en("face3"));
        assertTrue(Ui.screen(activity).contains(en(mixed ? "pureMixed" : "pureAllGood")));
        Ui.tap(activity, en("dailyClose"));
        Ui.type(activity, en("reflect"), "Lighter than last week");
        Ui.tap(activity, en("dailyFinish"));
        String saved = Ui.screen(activity);
        assertTrue(saved, saved.contains(en("pure") + "\n" + en("historicSimulation")));
        assertTrue(saved, saved.contains(en(mixed ? "pureMixed" : "pureAllGood")) && saved.contains("Lighter than last week"));
        Ui.tap(activity, "Divination records");
        Ui.waitForText(activity, en("pure") + "\n");
        // The saved purity record shows in the list as having reached round 3 of 3.
        assertTrue(Ui.screen(activity).contains(en("round") + " 3/3"));
    }

    @Test
    public void studyOffersCoursesTutorialsRitualsClassicsProgressAndLookup() {
        Activity activity = divination();
        Ui.tap(activity, en("learn"));
        Ui.tap(activity, en("learnCourses"));
        // Course buttons are labelled with the course number, " · " and its title.
        Ui.tap(activity, "3 · " + en("course3"));
        assertTrue(Ui.screen(activity).contains(en("course3Meaning")));
        Ui.tap(activity, en("learnSource"));
        Ui.tap(activity, en("learnOpenReader"));
        Ui.waitForText(activity, "Upper scroll · Page");
        back(activity);
        Ui.tap(activity, en("learnTry"));
        Ui.tap(activity, en("tutorialFirstCast"));
        assertTrue(Ui.screen(activity).contains(en("firstResultTitle")));
        Ui.tap(activity, en("tutorialBack"));
        back(activity);
        Ui.tap(activity, "4 · " + en("course4"));
        Ui.tap(activity, en("learnTry"));
        Ui.tap(activity, en("tutorialSecondCast"));
        // At least one mark text must appear on its own line after the tutorial's second cast.
        assertTrue(Arrays.stream(MARKS).anyMatch(mark -> Ui.screen(activity).contains(en(mark) + "\n")));
        Ui.tap(activity, en("tutorialBack"));
        back(activity);
        Ui.tap(activity, "5 · " + en("course5"));
        Ui.tap(activity, en("learnTry"));
        Ui.tap(activity, en("tutorialBeginJoint"));
        // The joint tutorial's length depends on the random casts, so each pass taps the first of
        // these buttons present, in this order; the 25-pass bound ends a stuck flow and lets the
        // next assertion fail.
        for (int step = 0; step < 25 && !Ui.screen(activity).contains(en("tutorialJointDone")); step++) {
            for (String key : new String[] {"dailySecondReady", "tutorialSecondCast", "nextObservation", "goSummary"})
                if (Ui.find(activity, en(key)) != null) { Ui.tap(activity, en(key)); break; }
        }
        assertTrue(Ui.screen(activity).contains(en("tutorialJointDone")));
        Ui.tap(activity, en("tutorialBack"));
        back(activity);
        Ui.tap(activity, "6 · " + en("course6"));
        Ui.tap(activity, en("learnTry"));
        // Sums all faces over the three rounds: blank faces count zero and every other face is
        // shown as its number.
        int sum = 0;
        for (int round = 1; round <= 3; round++) {
            Ui.tap(activity, en("tutorialRound" + round));
            // The six wheels of the round just cast stand above the face inspector.
            List<String> screen = lines(activity);
            // The inspector heading reads with a trailing "  +"; the six lines just above it are
            // the faces of the round just cast.
            int inspector = screen.indexOf(en("studyFaces") + "  +");
            for (String face : screen.subList(inspector - 6, inspector))
                sum += face.equals(en("blankFace")) ? 0 : Integer.parseInt(face);
        }
        assertTrue(Ui.screen(activity).contains(en("tutorialTotal") + " · " + sum + "\n"));
        // The face inspector sits inside its closed disclosure until that is opened.
        assertFalse(Ui.screen(activity).contains(en("tutorialRotateLeft")));
        Ui.tap(activity, en("studyFaces"));
        assertTrue(Ui.screen(activity).contains(en("tutorialRotateLeft")));
        Ui.tap(activity, en("tutorialBack"));
        back(activity);
        Ui.tap(activity, en("learnMine"));
        // Progress names course 6 as current, the last course opened above.
        assertTrue(Ui.screen(activity).contains(en("learnCurrent") + " · 6 · " + en("course6")));
        back(activity);
        Ui.tap(activity, en("studyLookup"));
        Ui.type(activity, en("studyQuery"), "42");
        Ui.tap(activity, en("studyFind"));
        assertTrue(Ui.screen(activity).contains(en("studyLookup") + " · 42\n" + en("learnSource") + "\n"
                + en("tutorialEntries").split("\n")[41]));
        Ui.tap(activity, en("learnOpenReader"));
        Ui.waitForText(activity, "Lower scroll · Page");
        assertTrue(Ui.screen(activity).contains(en("tutorialEntries").split("\n")[41]));
        back(activity);
        back(activity);
        back(activity);
        Ui.tap(activity, en("learnRituals"));
        Ui.tap(activity, en("learnRitual4"));
        Ui.tap(activity, en("pureOpen"));
        Ui.waitForText(activity, en("pureStart"));
        back(activity);
        assertTrue(Ui.screen(activity).contains(en("learnRitualNote")));
        back(activity);
        Ui.tap(activity, en("learnClassics"));
        Ui.tap(activity, en("studyLower"));
        Ui.waitForText(activity, "Lower scroll · Page");
        back(activity);
        assertTrue(Ui.screen(activity).contains(en("studyOriginal")));
    }

    @Test
    public void recordsFilterShowEditDedicateDeleteAndReview() throws Exception {
        // One matter record without casts and one daily record two minutes old, so the type filter
        // has both kinds to separate.
        preferences("divinationRecords", matterRecord(21, null));
        preferences("dailyDivinationRecords", dailyRecord(System.currentTimeMillis() - 120_000, "Kind words at dinner"));
        Activity activity = divination();
        Ui.tap(activity, "Divination records");
        // The filter button shows the chosen type followed by "▾"; after picking daily its label
        // changes, which is why it is tapped again by the new label.
        Ui.tap(activity, "All types ▾");
        choose(en("daily"));
        assertFalse(Ui.screen(activity).contains("Third set of wooden wheels"));
        assertTrue(Ui.screen(activity).contains(en("daily") + "\n"));
        Ui.tap(activity, en("daily") + " ▾");
        choose("All types");
        Ui.tap(activity, "Third set of wooden wheels");
        assertFalse(Ui.screen(activity).contains("Should I change my work?"));
        Ui.tap(activity, "Show question");
        assertTrue(Ui.screen(activity).contains("Should I change my work?\nHide question"));
        Ui.tap(activity, "Hide question");
        assertFalse(Ui.screen(activity).contains("Should I change my work?"));
        Ui.tap(activity, "Edit record");
        AlertDialog edit = dialog();
        List<EditText> fields = new ArrayList<>();
        // Gathers the edit dialog's text fields in view order; as the assertions show, index 1
        // holds the reflection and index 2 the follow-up intention.
        for (View view : Ui.views(edit.getWindow().getDecorView())) if (view instanceof EditText) fields.add((EditText) view);
        assertEquals("Patience first", fields.get(1).getText().toString());
        fields.get(2).setText("Ask my teacher");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        assertTrue(Ui.screen(activity).contains("Follow-up intention\nAsk my teacher"));
        Ui.tap(activity, "Dedicate");
        Ui.waitForText(activity, "Choose a dedication");
        // The brief dedication's own button, below its option tile of the same name.
        List<View> complete = Ui.views(activity.getWindow().getDecorView()).stream().filter(view -> view instanceof TextView
                && "Complete dedication".contentEquals(((TextView) view).getText())).toList();
        complete.get(complete.size() - 1).performClick();
        Ui.settle();
        Ui.tap(activity, "Return");
        assertTrue(Ui.screen(activity).contains("Ask my teacher"));
        Ui.tap(activity, "Delete record");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(Ui.screen(activity).contains("Third set of wooden wheels"));
        Ui.tap(activity, en("review"));
        String review = Ui.screen(activity);
        // Deleting the matter record leaves the daily record, so the review counts one note and
        // shows its reflection.
        assertTrue(review, review.contains(en("reviewCount") + " · 1\nKind words at dinner"));
    }

    @Test
    public void quietTimerReminderBringsTheUserBackToDivination() {
        Application app = RuntimeEnvironment.getApplication();
        // With notification permission granted, the reminder receiver is able to post its
        // notification.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<PracticeActivity> controller = Robolectric.buildActivity(PracticeActivity.class).setup();
        Activity activity = controller.get();
        Ui.settle();
        Ui.tap(activity, "Ksitigarbha Divination");
        Ui.tap(activity, en("matter"));
        Ui.tap(activity, en("matterIntroStart"));
        Ui.tap(activity, "30 s");
        // Taken just before starting the timer; the alarm is expected 30 seconds later, within a
        // 2-second tolerance.
        long started = System.currentTimeMillis();
        Ui.tap(activity, "Start timer");
        assertTrue(Ui.screen(activity).contains("Pause timer"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(started + 30_000, alarm.triggerAtTime, 2_000);
        // The user leaves the app; the alarm goes off and the receiver posts the reminder.
        controller.pause().stop().destroy();
        alarms.fireAlarm(alarm);
        Ui.settle();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(804);
        assertNotNull(notification);
        assertEquals("Settle before practice", shadowOf(notification).getContentText());
        // A new activity built from the notification's content intent must land on the divination
        // home.
        Activity reopened = Robolectric.buildActivity(PracticeActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        Ui.settle();
        String screen = Ui.screen(reopened);
        assertTrue(screen, screen.contains("Ksitigarbha Divination\n" + en("intro")));
    }

    /**
     * A cast whose subtotal is the sum of its faces, so it stays consistent unless a test
     * overwrites the subtotal.
     */
    private static JSONObject cast(int round, int... faces) throws JSONException {
        return new JSONObject().put("round", round).put("faces", new JSONArray(faces))
                .put("subtotal", Arrays.stream(faces).sum());
    }

    /**
     * Passes only when total throws JSONException; a normal return fails the test with the
     * rejected casts.
     */
    private static void refused(JSONArray casts, int round, JSONArray previous) {
        try {
            DivinationContract.total(casts, round, previous);
            fail("accepted " + casts);
        } catch (JSONException expected) {
            // refused
        }
    }

    @Test
    public void wheelTotalsAddTheCastsAndSavedRecordsMustAgree() throws Exception {
        // Subtotals are 1+0+9+0+13+18 = 41, then 0, then 3+6+7+10+0+16 = 42, giving 83 over three
        // rounds.
        JSONArray casts = new JSONArray().put(cast(1, 1, 0, 9, 0, 13, 18)).put(cast(2, 0, 0, 0, 0, 0, 0))
                .put(cast(3, 3, 6, 7, 10, 0, 16));
        assertEquals(83, DivinationContract.total(casts, 3, new JSONArray()));
        // A face outside its wheel (wheel 2 holds 4..6), a wrong subtotal, a changed earlier cast.
        refused(new JSONArray().put(cast(1, 1, 3, 0, 0, 0, 0)), 1, new JSONArray());
        refused(new JSONArray().put(cast(1, 1, 7, 0, 0, 0, 0)), 1, new JSONArray());
        // The subtotal 2 disagrees with the faces, which sum to 1.
        refused(new JSONArray().put(cast(1, 1, 0, 0, 0, 0, 0).put("subtotal", 2)), 1, new JSONArray());
        // Round 1's first face changed from 1 to 2 while the previous casts still hold the
        // original.
        refused(new JSONArray().put(cast(1, 2, 0, 9, 0, 13, 18)).put(cast(2, 0, 0, 0, 0, 0, 0)), 2,
                new JSONArray().put(casts.get(0)));
        preferences("divinationRecords", matterRecord(83, casts));
        Activity activity = divination();
        Ui.tap(activity, "Divination records");
        assertTrue(Ui.screen(activity).contains("Total 83"));
        // A stored total of 84 no longer matches the casts' 83, so the records screen reports a
        // read failure instead of the list.
        preferences("divinationRecords", matterRecord(84, casts));
        // Leaving and reopening the records screen makes it load the changed preferences.
        back(activity);
        Ui.tap(activity, "Divination records");
        assertTrue(Ui.screen(activity).contains("Could not read or save local records."));
    }

    @Test
    public void reviewCoversTodayAndTheTwentyNineDaysBefore() throws Exception {
        // Start of the day 29 days ago in the device zone; with today that makes a 30-day window.
        long windowStart = LocalDate.now().minusDays(29).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long now = System.currentTimeMillis();
        // One note a minute inside the window, one a minute before it, one from now repeating the
        // first note's text, and one with an empty reflection.
        preferences("dailyDivinationRecords", dailyRecord(windowStart + 60_000, "Quiet morning walk"),
                dailyRecord(windowStart - 60_000, "Outside the window"), dailyRecord(now - 60_000, "Quiet morning walk"),
                dailyRecord(now - 120_000, ""));
        Activity activity = divination();
        Ui.tap(activity, "Divination records");
        Ui.tap(activity, en("review"));
        String review = Ui.screen(activity);
        // The count is 3, covering the empty note as well, while the repeated reflection is listed
        // only once and the note before the window not at all.
        assertTrue(review, review.contains(en("reviewCount") + " · 3\nQuiet morning walk\n"));
        assertFalse(review, review.contains("Outside the window") || review.indexOf("Quiet morning walk") != review.lastIndexOf("Quiet morning walk"));
        // Notes older than the window alone offer no review.
        preferences("dailyDivinationRecords", dailyRecord(windowStart - 60_000, "Outside the window"));
        back(activity);
        back(activity);
        Ui.tap(activity, "Divination records");
        String history = Ui.screen(activity);
        // The old record still appears in the history, but no review is offered.
        assertTrue(history, history.contains(en("body") + "\n"));
        assertNull(history, Ui.find(activity, en("review")));
    }

    @Test
    public void lookupTakesEntryNumbersInAnyDigitsAndNamesTheirKind() {
        Activity activity = divination();
        Ui.tap(activity, en("learn"));
        Ui.tap(activity, en("learnCourses"));
        Ui.tap(activity, en("studyLookup"));
        // Boundary cases: 160 to 171 fall in category 1 then 2, 172 to 189 in category 3, while
        // 190 and 0 match nothing; the full-width "１６１" must be read like 161.
        String[][] cases = {{"160", "tutorialCategory1"}, {"１６１", "tutorialCategory2"}, {"171", "tutorialCategory2"},
            {"172", "tutorialCategory3"}, {"189", "tutorialCategory3"}, {"190", null}, {"0", null}};
        for (String[] lookup : cases) {
            // The query is the first text field on screen and is overwritten on each pass.
            Ui.views(activity.getWindow().getDecorView()).stream().filter(view -> view instanceof EditText)
                    .map(view -> (EditText) view).findFirst().get().setText(lookup[0]);
            Ui.tap(activity, en("studyFind"));
            String screen = Ui.screen(activity);
            if (lookup[1] == null) assertTrue(screen, screen.contains(en("studyNoMatch")));
            else assertTrue(screen, screen.contains(en("tutorialCategory") + " · " + en(lookup[1]))
                    && screen.contains(en("studyLookup") + " · " + java.text.Normalizer.normalize(lookup[0], java.text.Normalizer.Form.NFKC)));
        }
    }

    @Test
    public void pausedQuietTimerDropsItsReminder() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Activity activity = divination();
        Ui.tap(activity, en("matter"));
        Ui.tap(activity, en("matterIntroStart"));
        Ui.tap(activity, "Start timer");
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Captured before pausing so its pending intent can still be delivered to the receiver by
        // hand.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Ui.tap(activity, "Pause timer");
        // Pausing must cancel the scheduled alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // An alarm already on its way finds no stored timer and stays silent.
        new PracticeTimedReminder().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        Ui.tap(activity, "Start timer");
        // Starting again schedules exactly one new alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }
}
