/*
 * Robolectric tests drive the Practice tab of PracticeActivity end to end: the guide pages, the
 * step-by-step ritual with its recitation counter and resumable draft, the contemplation and
 * movement timers, and the alarm and notification that each timer schedules. Each test clears the
 * session, opens the tab through practiceTab, then taps and types by visible label or content
 * description and asserts on the result with shows. Timer tests read the scheduled alarm from the
 * shadow AlarmManager, fire it or send its PendingIntent, and inspect the notifications that were
 * posted. Dialog helpers walk the dialog's own decor view, because a dialog's content is not
 * inside the activity's window.
 */
package com.garrinor.localfixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PracticeTabTest {
    @Before
    public void signedOut() {
        // Runs before every test, so a session left by one test cannot change what the next one
        // sees.
        ActiveRealSession.clear();
    }

    /** Launches the app (optionally from an intent) and taps the Practice tab. */
    private static PracticeActivity practiceTab() {
        // Builds a fresh activity on every call. Tests call this a second time to check state that
        // outlives the previous activity.
        PracticeActivity activity = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        Ui.settle();
        // Takes the first clickable view whose content description is exactly "Practice".
        // String.valueOf turns a null description into "null", so views without a description
        // never match.
        for (View view : Ui.views(activity.getWindow().getDecorView())) {
            if ("Practice".contentEquals(String.valueOf(view.getContentDescription())) && view.isClickable()) {
                view.performClick();
                Ui.settle();
                return activity;
            }
        }
        // Puts the whole screen into the failure message, so a missing or renamed tab can be
        // diagnosed from the test output alone.
        throw new AssertionError("No Practice tab:\n" + Ui.screen(activity));
    }

    /**
     * Reads the screen once, then checks every text against that same snapshot. The first missing
     * text fails the test, and the message quotes both that text and the full screen.
     */
    private static void shows(Activity activity, String... texts) {
        String screen = Ui.screen(activity);
        for (String text : texts) assertTrue("\"" + text + "\" missing from:\n" + screen, screen.contains(text));
    }

    /**
     * Collects the text of every TextView in tree order, one per line. Buttons are TextViews, so
     * their labels are included too. Used both for assertions on dialog content and for failure
     * messages.
     */
    private static String dialogText(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        for (View view : Ui.views(dialog.getWindow().getDecorView())) {
            if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        }
        return out.toString();
    }

    /**
     * Returns the first view in the dialog whose content description matches exactly, for example
     * the "Minutes" and "Seconds" NumberPickers or the viewer's "Close" control.
     */
    private static View inDialog(Dialog dialog, String description) {
        for (View view : Ui.views(dialog.getWindow().getDecorView())) {
            if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        }
        throw new AssertionError("No \"" + description + "\" in dialog:\n" + dialogText(dialog));
    }

    /** Taps the latest alert dialog's positive button. */
    private static void confirm() {
        // Acts on whichever alert dialog was shown most recently, so it must be called right after
        // the dialog it is meant to confirm has opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.settle();
    }

    /** Sets the timed practice to a few seconds through the duration dialog. */
    private static void chooseSeconds(Activity activity, String title, int seconds) {
        // The loop keeps overwriting, so the last TextView whose text starts with the title wins.
        // The row label also carries the current duration after the title, which is why it must be
        // matched by prefix and not by equality.
        View duration = null;
        for (View view : Ui.views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(title)) duration = view;
        }
        assertNotNull(Ui.screen(activity), duration);
        duration.performClick();
        Ui.settle();
        // The duration picker is an AlertDialog, so it is read back as the latest one right after
        // the tap that opened it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) inDialog(dialog, "Minutes")).setValue(0);
        ((NumberPicker) inDialog(dialog, "Seconds")).setValue(seconds);
        confirm();
        // The expected label is built by putting "0" in front of the seconds, so it only matches
        // values 0 to 9. For example, title "Contemplation duration" with seconds 2 expects
        // "Contemplation duration · 00:00:02".
        shows(activity, title + " · 00:00:0" + seconds);
    }

    private static ShadowAlarmManager alarms() {
        // The shadow of the application's AlarmManager, through which tests can list and fire
        // alarms without waiting for real time to pass.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    private static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static void grantNotifications() {
        // Until this runs, the application holds no notification permission; the reminder test
        // fires an alarm before this on purpose.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Lets the clock and the timer's ticks run until the screen shows text. */
    private static void tickUntil(Activity activity, String text) {
        // The 15 s limit is wall-clock time. Each round advances the main looper's virtual clock
        // by 250 ms and runs whatever has fallen due, so a timer set to a few seconds expires
        // after about a dozen rounds.
        long end = System.currentTimeMillis() + 15_000;
        while (!Ui.screen(activity).contains(text)) {
            assertTrue("Timed out:\n" + Ui.screen(activity), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Ui.settle();
        }
    }

    @Test
    public void guideListEntryDetailLessonsAndMovement() {
        // Walks the Original Vow entry page, then opens one section, the lesson list and the
        // movement guide. Each pair of back presses returns to the guide list before the next
        // entry is tapped.
        PracticeActivity activity = practiceTab();
        Ui.tap(activity, "Ksitigarbha’s Original Vow");
        shows(activity, "Overview", "What is this practice?", "Four essentials", "Heart mantra", "Repentance", "Formless abiding", "Dedication");
        Ui.tap(activity, "Repentance");
        shows(activity, "Acknowledge past harm honestly", "make a small amends today");
        // One back press leaves the Repentance section. The following check confirms it lands on
        // the entry page, not on the list.
        activity.onBackPressed();
        Ui.settle();
        shows(activity, "Four essentials");
        activity.onBackPressed();
        Ui.settle();
        Ui.tap(activity, "Six lessons for beginners");
        // Full lesson titles are looked up by their number prefix, so the loop only requires that
        // lines "1. " to "6. " exist, without fixing their wording.
        for (int lesson = 1; lesson <= 6; lesson++) assertNotNull(Ui.screen(activity), Ui.find(activity, lessonTitle(activity, lesson)));
        Ui.tap(activity, "6. Dedication and keeping on");
        shows(activity, "Missed days are part of practice too.");
        activity.onBackPressed();
        Ui.settle();
        activity.onBackPressed();
        Ui.settle();
        Ui.tap(activity, "Movement practice");
        shows(activity, "Principles", "Abiding comes first", "Let it unfold", "Breathe naturally", "Begin mindful movement");
    }

    private static String lessonTitle(Activity activity, int lesson) {
        // Returns the first line that starts with the number followed by ". ". Lesson 1 cannot
        // match "10. ", because that line does not start with "1. ".
        for (String line : Ui.screen(activity).split("\n")) if (line.startsWith(lesson + ". ")) return line;
        throw new AssertionError("No lesson " + lesson + ":\n" + Ui.screen(activity));
    }

    @Test
    public void ritualStepsWithCounterLeavesResumesAndFinishesIntoARecord() {
        PracticeActivity activity = practiceTab();
        Ui.tap(activity, "Begin traditional practice");
        shows(activity, "Pay respect", "Bow three times");
        Ui.tap(activity, "Continue");
        shows(activity, "Recite the name", "Namo Ksitigarbha Bodhisattva", "Use the counter if it helps");
        Ui.tap(activity, "Optional counter");
        Ui.tap(activity, "Count one recitation");
        Ui.tap(activity, "Count one recitation");
        // Two taps on the counter give a count of 2 out of a target of 108.
        shows(activity, "2 / 108");
        Ui.tap(activity, "Pause and leave");
        // After "Pause and leave", neither start button can be found, so the Practice start page
        // is no longer showing.
        assertNull(Ui.find(activity, "Begin traditional practice"));
        assertNull(Ui.find(activity, "Begin the daily ritual"));

        activity = practiceTab(); // the draft outlives the activity
        Ui.tap(activity, "Resume practice");
        shows(activity, "Recite the name", "2 / 108");
        // Besides the step and the count, the draft also restores whether the optional counter was
        // switched on.
        assertTrue(((CheckBox) Ui.find(activity, "Optional counter")).isChecked());
        Ui.tap(activity, "Continue");
        shows(activity, "Read the sutra", "Open Classics");
        Ui.tap(activity, "Return for dedication");
        shows(activity, "Dedication", "May the goodness of this bowing");
        Ui.tap(activity, "Conclude practice");
        shows(activity, "Practice concluded");
        Ui.tap(activity, "Save on this device");
        // Once the practice is saved, the tab offers a fresh start instead of "Resume practice".
        shows(activity, "Begin traditional practice");
        Ui.tap(activity, "Practice records");
        shows(activity, "Traditional Ksitigarbha practice");
    }

    @Test
    public void dailyRitualBeginsFromTheGuide() {
        PracticeActivity activity = practiceTab();
        Ui.tap(activity, "Ksitigarbha’s Original Vow");
        Ui.tap(activity, "Begin the complete practice");
        shows(activity, "Abiding", "Take three natural breaths");
        // The ritual begun from the guide starts at Abiding; the two Continue taps advance two
        // steps before dedication and conclusion.
        for (String next : new String[] {"Continue", "Continue", "Return for dedication", "Conclude practice"}) Ui.tap(activity, next);
        shows(activity, "Practice concluded", "Begin, live, and return to the Original Vow.");
        Ui.tap(activity, "Finish without saving");
        Ui.tap(activity, "Practice records");
        // Because the practice was finished without saving, the records list is still empty.
        shows(activity, "No saved practices yet.");
    }

    @Test
    public void contemplationTimerAlarmNotificationAndClosingNote() throws Exception {
        PracticeActivity activity = practiceTab();
        Ui.tap(activity, "Sacred image contemplation");
        // The image contemplation opens on portrait 2 of 2, so a single "Previous" tap reaches the
        // first portrait.
        shows(activity, "2 / 2");
        Ui.tap(activity, "Previous portrait");
        shows(activity, "1 / 2");
        Ui.tap(activity, "View full screen");
        // The full-screen viewer is a plain Dialog, not an AlertDialog, so it is fetched with
        // getLatestDialog and searched through its own window.
        Dialog viewer = ShadowDialog.getLatestDialog();
        assertTrue(viewer.isShowing());
        assertTrue(dialogText(viewer), dialogText(viewer).contains("1 / 2"));
        inDialog(viewer, "Close").performClick();
        Ui.settle();
        assertFalse(viewer.isShowing());
        // A 2-second duration lets the timer run out within a few tickUntil rounds later in the
        // test.
        chooseSeconds(activity, "Contemplation duration", 2);

        Ui.tap(activity, "Begin practice");
        shows(activity, "Contemplating", "Pause");
        Ui.tap(activity, "Pause");
        Ui.tap(activity, "Resume");
        shows(activity, "Pause");
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        // Pausing and resuming must leave exactly one alarm scheduled, not one for each start.
        assertEquals(1, scheduled.size());
        // Permission is granted before the alarm fires, so that the notification can be posted.
        grantNotifications();
        alarms().fireAlarm(scheduled.get(0));
        Ui.settle();
        assertEquals(1, notifications().size());
        Notification notice = notifications().get(0);
        assertEquals("Time is up", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sacred image contemplation", notice.extras.getString(Notification.EXTRA_TEXT));

        // The activity is finished first, so tapping the notification must start PracticeActivity
        // again. getNextStartedActivity captures that start intent, and the test builds the new
        // activity from it to check that it returns to the running timer.
        activity.finish();
        notice.contentIntent.send();
        Intent tapped = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        activity = Robolectric.buildActivity(PracticeActivity.class, tapped).setup().get();
        Ui.settle();
        shows(activity, "Contemplating");
        // The timer is resumed from the notification tap, and the looper is advanced until it
        // reaches its end.
        tickUntil(activity, "Time is up");
        Ui.tap(activity, "Rest in stillness");
        shows(activity, "Time practiced");
        // The optional reflection typed on the closing page must appear in the saved record opened
        // afterwards.
        Ui.type(activity, "A line of reflection (optional)", "The image stayed with me.");
        Ui.tap(activity, "Finish and save");
        shows(activity, "Saved to practice records.");
        Ui.tap(activity, "View record");
        shows(activity, "The image stayed with me.");
    }

    @Test
    public void movementChoosesSeatedPostureAndItsAlarmNamesMovement() {
        // Opens the movement guide and returns from it, picks the Seated posture and checks that
        // its preparation text changes, then runs a 3-second timer.
        PracticeActivity activity = practiceTab();
        Ui.tap(activity, "Mindful movement");
        Ui.tap(activity, "About mindful movement");
        shows(activity, "Abiding comes first", "Breathe naturally");
        Ui.tap(activity, "Back to preparation");
        Ui.tap(activity, "Seated");
        Ui.tap(activity, "Preparation");
        shows(activity, "Sit steadily.");
        Ui.tap(activity, "Back to preparation");
        chooseSeconds(activity, "Practice duration", 3);
        Ui.tap(activity, "Begin practice");
        shows(activity, "Practicing", "Seated");
        grantNotifications();
        // The only scheduled alarm belongs to this movement timer, so its notification text must
        // name Mindful movement and not the contemplation.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        Ui.settle();
        assertEquals("Mindful movement", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theFirstTimerAsksForNotificationsOnce() {
        PracticeActivity activity = practiceTab();
        Ui.tap(activity, "Sacred image contemplation");
        Ui.tap(activity, "Begin practice");
        // Starting the first timer records a permission request on the shadow activity. Nothing
        // answers it, so the permission stays denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked.requestedPermissions[0]);

        activity = practiceTab(); // denied; a later timer does not ask again
        Ui.tap(activity, "Mindful movement");
        Ui.tap(activity, "Begin practice");
        shows(activity, "Practicing");
        // The new activity has recorded no request at all, even though the permission was never
        // granted.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void reminderAlertsOnlyForTheCurrentRunOnceAndNotWithoutPermission() throws Exception {
        PracticeActivity activity = practiceTab();
        Ui.tap(activity, "Sacred image contemplation");
        Ui.tap(activity, "Begin practice");
        // Copies the intent of the first run's alarm before pausing, so it can be broadcast later
        // as a deadline that is no longer current.
        Intent first = new Intent(shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent());
        Ui.tap(activity, "Pause");
        // Pausing cancels the alarm, and resuming schedules a new one, which becomes the current
        // run's alarm.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        Ui.tap(activity, "Resume");
        ShadowAlarmManager.ScheduledAlarm current = alarms().getScheduledAlarms().get(0);

        alarms().fireAlarm(current); // permission not granted: nothing is posted, and nothing remembered
        Ui.settle();
        assertTrue(notifications().isEmpty());
        grantNotifications();
        RuntimeEnvironment.getApplication().sendBroadcast(first); // the paused run's deadline is stale
        Ui.settle();
        assertTrue(notifications().isEmpty());
        // The current alarm is sent twice, but only one notification results: the alert is posted
        // once per run.
        current.operation.send();
        current.operation.send();
        Ui.settle();
        assertEquals(1, notifications().size());
    }

    @Test
    public void aStaleReminderTapOpensTheAppAsUsual() {
        // The extras name a contemplation draft timer with an id that the test never created. The
        // activity must still open on its home content.
        Intent stale = new Intent(RuntimeEnvironment.getApplication(), PracticeActivity.class)
                .putExtra("practiceTimer", "contemplationDraft").putExtra("practiceTimerId", "gone");
        PracticeActivity activity = Robolectric.buildActivity(PracticeActivity.class, stale).setup().get();
        Ui.settle();
        shows(activity, "Daily scripture");
    }
}
