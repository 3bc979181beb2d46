/*
 * Robolectric walk-throughs of PracticeActivity: practice in the moment, vows and dedications, the
 * practice records pages and the You tab. They also cover rules for the records filters, skipped
 * steps, stale timer alarms and traditional dedication texts. A test starts either from an empty
 * store or from a local JSON document that launchWith writes into the "mingrize-practice-v1"
 * preferences. It then drives the screen only by visible labels, using Ui and the helpers press,
 * pressButton, fill and choose, each of which settles the looper after acting. List and confirm
 * dialogs are reached through ShadowAlertDialog's latest dialog. The timer's alarm is read back
 * from the shadow AlarmManager and handed to PracticeTimedReminder by hand.
 */
package com.garrinor.localfixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Practice in the moment, vow and dedication, the records pages and the You tab (issue 9). */
@RunWith(RobolectricTestRunner.class)
public class ReflectionVowRecordsTest {
    /**
     * The same situation label serves as the topic chosen in the walk-through and as the topic of
     * the seeded situation record.
     */
    private static final String TOPIC = "A deadline is pressing";

    @Before
    public void signedOut() {
        // Robolectric gives each test a fresh application and preferences, so only the static
        // session needs clearing here.
        ActiveRealSession.clear();
    }

    // ---- jobs ----

    @Test
    public void practiceInTheMomentRunsFromIntakeThroughDraftAndReminderToARecord() {
        // Granting the notification permission lets the reminder post a notification that the
        // shadow NotificationManager can record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<PracticeActivity> controller = Robolectric.buildActivity(PracticeActivity.class).setup();
        PracticeActivity activity = controller.get();
        Ui.settle();
        Ui.tap(activity, "Practice in the moment");
        Ui.tap(activity, "Work and career");
        Ui.tap(activity, "Choose a specific situation");
        Ui.tap(activity, TOPIC);
        Ui.tap(activity, "Continue");
        // Settling: a one-second timer runs out.
        shows(activity, "Settle with recitation", "01:00", "Start timer");
        Ui.tap(activity, "Duration · 01:00");
        AlertDialog duration = ShadowAlertDialog.getLatestAlertDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        // The duration dialog's pickers are collected in view order.
        for (View view : Ui.views(duration.getWindow().getDecorView())) if (view instanceof NumberPicker) pickers.add((NumberPicker) view);
        // Setting the second and third pickers to 0 and 1 gives the one-second duration, so
        // runClockUntil finishes well inside its ten-second limit.
        pickers.get(1).setValue(0);
        pickers.get(2).setValue(1);
        duration.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.tap(activity, "Start timer");
        runClockUntil(activity, "Time is up");
        Ui.tap(activity, "Continue");
        shows(activity, "Understand the web of conditions");
        Ui.tap(activity, "Begin practice");
        Ui.tap(activity, "Myself");
        Ui.type(activity, "What conditions can you see? (optional)", "I left it late.");
        Ui.tap(activity, "Start timer");
        shows(activity, "Pause timer");
        Ui.tap(activity, "Leave practice");
        // choose answers the leave dialog, and keeping a draft returns the screen to the situation
        // intake.
        choose("Keep a draft and leave");
        shows(activity, "What are you facing right now?");

        // The drafts list, from the records page, resumes where the draft was left (timer paused).
        Ui.tap(activity, "You");
        Ui.tap(activity, "Practice records");
        Ui.tap(activity, "Practice in the moment drafts");
        Ui.tap(activity, TOPIC + " · Practice the web of conditions");
        Ui.tap(activity, "Resume practice");
        // The resumed draft shows the optional text typed before leaving, and its timer waits
        // paused until Resume timer is tapped.
        shows(activity, "Practice the web of conditions", "I left it late.", "Resume timer");
        Ui.tap(activity, "Resume timer");

        // In the background the alarm fires; its notification reopens the draft at its step.
        controller.pause().stop();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // Cancelling everything first means the notification at index 0 is the one this broadcast
        // posts.
        notifications.cancelAll();
        // The receiver is called directly with the intent that the scheduled alarm holds, in place
        // of waiting for the alarm to fire.
        new PracticeTimedReminder().onReceive(activity, alarmIntent(activity));
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Practice in the moment", reminder.extras.getString(Notification.EXTRA_TEXT));
        // The activity is rebuilt from the notification's content intent, as if the user had
        // tapped the notification.
        PracticeActivity reopened = Robolectric.buildActivity(PracticeActivity.class,
                shadowOf(reminder.contentIntent).getSavedIntent()).setup().get();
        Ui.settle();
        // Pause timer on the reopened screen means the timer is running again at the draft's step.
        shows(reopened, "Practice the web of conditions", "I left it late.", "Pause timer");

        Ui.tap(reopened, "Continue");
        Ui.tap(reopened, "Begin practice");
        Ui.type(reopened, "Your reflection (optional)", "It may change tomorrow.");
        Ui.tap(reopened, "Continue");
        shows(reopened, "May the good from this practice reach all beings.");
        Ui.tap(reopened, "Complete dedication");
        // The summary lists each step with its status before anything is saved.
        shows(reopened, "Practice ended", "Settle with recitation · Completed", "Practice contemplating emptiness · Completed",
                "Dedication · Completed");
        Ui.type(reopened, "Note an insight (optional)", "Start earlier.");
        Ui.tap(reopened, "Finish and save");
        shows(reopened, "Saved to practice records");
        Ui.tap(reopened, "View practice record");
        // The record detail shows each section as a label, a line break, then the text entered at
        // that step.
        shows(reopened, "Practice completed", "Practice topic\n" + TOPIC, "Myself\nI left it late.",
                "Contemplating emptiness\nIt may change tomorrow.", "My reflection\nStart earlier.");
    }

    @Test
    public void vowIsMadePractisedDedicatedEndedCopiedStoppedAndFound() {
        PracticeActivity activity = launch();
        Ui.tap(activity, "Vow & Dedication");
        press(activity, "Make a vow");
        fill(activity, "Give your vow a name *", "Patience at home");
        fill(activity, "Write your vow *", "May I listen before I answer.");
        Ui.tap(activity, "Confirm vow");
        shows(activity, "Vow details", "Patience at home", "In practice", "Stop this vow");
        // Ending a vow needs a dedication first.
        lacks(activity, "End this vow");
        press(activity, "Record a practice");
        fill(activity, "What I did (optional)", "Listened to my brother.");
        Ui.tap(activity, "Save record");
        // The saved practice appears in the vow's list as its text followed by " · " and more
        // text.
        shows(activity, "Listened to my brother. · ");
        press(activity, "Dedicate");
        fill(activity, "A reflection (optional)", "Easier than I thought.");
        Ui.tap(activity, "Continue to dedication");
        // No verified traditional text in the bundled pack: recommended or one's own only.
        shows(activity, "Recommended", "My dedication", "May the good from this practice be dedicated to all beings.");
        lacks(activity, "Traditional");
        Ui.tap(activity, "My dedication");
        fill(activity, "My dedication", "May my family be at ease.");
        // pressButton is used because a tile with the same label also sits on this screen.
        pressButton(activity, "Complete dedication");
        shows(activity, "This dedication is complete");
        Ui.tap(activity, "End this vow");
        // Ending the vow moves it to the ended group and returns to the vow list.
        shows(activity, "My vows", "Ended (1)", "Patience at home");

        // An ended vow is read-only; it can be copied into a new one, which is then stopped.
        press(activity, "Patience at home");
        // The ended vow's detail offers no way to record practice.
        lacks(activity, "Record a practice");
        // Copying prefills a new vow with the ended vow's name and text.
        press(activity, "Copy to a new vow");
        shows(activity, "Patience at home", "May I listen before I answer.");
        Ui.tap(activity, "Confirm vow");
        Ui.tap(activity, "Stop this vow");
        // Stopping asks for confirmation, and the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.settle();
        shows(activity, "Stopped (1)", "Ended (1)");

        // A standalone dedication, in the complete style with a reflection.
        Ui.tap(activity, "Dedicate without a vow");
        // press picks the dedication style, and pressButton below submits the form.
        press(activity, "Complete dedication");
        fill(activity, "Reflection (optional)", "A quiet day.");
        pressButton(activity, "Complete dedication");
        Ui.tap(activity, "Return");
        shows(activity, "Independent dedications");

        // A vow from the library, then "My vows" filtered and searched.
        activity.onBackPressed();
        Ui.settle();
        press(activity, "Choose a vow from the library");
        press(activity, "Act with honesty at work");
        Ui.tap(activity, "Confirm vow");
        activity.onBackPressed();
        Ui.settle();
        Ui.tap(activity, "View all");
        shows(activity, "In practice (1)", "Act with honesty at work", "Patience at home");
        // The In practice filter leaves out the stopped and ended vows.
        Ui.tap(activity, "In practice (1)");
        lacks(activity, "Patience at home");
        Ui.tap(activity, "All");
        // The search matches the vow text as well, since "listen" appears only in the first vow's
        // body and not in its title.
        fill(activity, "Search vows", "listen");
        shows(activity, "Patience at home");
        lacks(activity, "Act with honesty at work");
        fill(activity, "Search vows", "nothing of the kind");
        // A search with no match shows a message in place of an empty list.
        shows(activity, "No matching vows.");
    }

    @Test
    public void recordsFilterOpenEditLinkAndDelete() {
        // Records and a vow are seeded so that the filters have two days and two record types to
        // choose from.
        PracticeActivity activity = launchWith(seededRecords());
        Ui.tap(activity, "You");
        Ui.tap(activity, "Practice records");
        shows(activity, "March 2, 2026", "March 1, 2026", "Ksitigarbha’s Original Vow", "Vow & Dedication · Vow");
        Ui.tap(activity, "All types ▾");
        // Choosing a type replaces the button's label with that type, which is why the next tap
        // uses the new label.
        choose("Practice in the moment");
        lacks(activity, "Ksitigarbha’s Original Vow");
        Ui.tap(activity, "Practice in the moment ▾");
        choose("All types");
        Ui.tap(activity, "All dates ▾");
        choose("March 1, 2026");
        shows(activity, "Ksitigarbha’s Original Vow");
        // The date filter keeps only the ritual record's day, which hides the situation record.
        lacks(activity, TOPIC);
        Ui.tap(activity, "March 1, 2026 ▾");
        choose("All dates");

        // Link the situation record to the vow on the vow's trace page, then open it from there.
        Ui.tap(activity, "Follow a vow");
        press(activity, "Patience at home");
        shows(activity, "No follow-up recorded yet.");
        Ui.tap(activity, "Link practice records");
        // Linking here ties the seeded situation record to the vow, after which the trace page
        // lists it.
        Ui.tap(activity, "Link");
        Ui.tap(activity, "Done");
        lacks(activity, "No follow-up recorded yet.");
        press(activity, TOPIC);
        shows(activity, "Settle with recitation · Completed", "My reflection\nStart earlier.");

        Ui.tap(activity, "Edit record");
        // The edit dialog's text fields are taken in view order. Field 0 is the topic and field 2
        // the intention or action, as the labels checked afterwards show.
        AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        for (View view : Ui.views(edit.getWindow().getDecorView())) if (view instanceof EditText) fields.add((EditText) view);
        fields.get(0).setText("A report due on Friday");
        fields.get(2).setText("Ask for help sooner.");
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.settle();
        shows(activity, "Practice topic\nA report due on Friday", "My intention or action\nAsk for help sooner.");

        activity.onBackPressed();
        Ui.settle();
        // Back returns to the trace page, which now lists the record under its new topic.
        shows(activity, "Follow-up records", "A report due on Friday");
        press(activity, "A report due on Friday");
        Ui.tap(activity, "Delete record");
        // Deleting asks for confirmation, and afterwards the screen falls back to the records
        // list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.settle();
        shows(activity, "Practice records", "Ksitigarbha’s Original Vow");
        lacks(activity, "A report due on Friday");
    }

    @Test
    public void youTabOpensAccountProfileRecordsBookmarksAndPreferences() throws Exception {
        // The bookmark points at the first paragraph of the first chapter of the bundled English
        // book, so the Bookmarks page should list that chapter's title.
        JSONObject chapter = item(bundledPack().getJSONArray("items"), "ksitigarbha-fundamental-vows", "en")
                .getJSONArray("chapters").getJSONObject(0);
        JSONObject mark = new JSONObject().put("book", "ksitigarbha-fundamental-vows").put("locale", "en")
                .put("chapter", chapter.getString("id"))
                .put("paragraph", chapter.getJSONArray("paragraphs").getJSONObject(0).getString("id"));
        PracticeActivity activity = launchWith(new JSONObject().put("bookmarks", new JSONArray().put(mark)));
        Ui.tap(activity, "You");
        Ui.tap(activity, "Sign in / Sign up");
        // Sign in / Sign up opens RealActivity, and the profile entry opens BirthChartActivity.
        assertStarted(activity, RealActivity.class);
        Ui.tap(activity, "Manage your profile");
        assertStarted(activity, BirthChartActivity.class);
        Ui.tap(activity, "Practice records");
        shows(activity, "Revisit your practice and remember your intentions.");
        activity.onBackPressed();
        Ui.settle();
        Ui.tap(activity, "Bookmarks");
        shows(activity, chapter.getString("title"));
        activity.onBackPressed();
        Ui.settle();

        Ui.tap(activity, "Notifications");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Notifications opens the system's per-app notification settings and names this package in
        // the standard extra.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(activity.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        Ui.tap(activity, "Privacy");
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://lumora.example/privacy", privacy.getDataString());
        Ui.tap(activity, "More settings");
        Ui.tap(activity, "Previous readings and records");
        assertStarted(activity, EnergyActivity.class);

        // The text size is measured on one label before and after the change, and must grow.
        float size = ((TextView) Ui.find(activity, "Preferences")).getTextSize();
        Ui.tap(activity, "Reading settings");
        choose("Larger text");
        assertTrue(((TextView) Ui.find(activity, "Preferences")).getTextSize() > size);
        shows(activity, "Larger text");

        // The language changes every screen, and the choice outlives the activity.
        Ui.tap(activity, "Language");
        // Changing the language re-labels the whole app at once, including the tabs.
        choose("繁體中文");
        shows(activity, "我的\n", "偏好設定", "修持記錄", "今日");
        Ui.tap(activity, "登入 / 註冊");
        // The chosen language is passed to RealActivity as the uiLocale extra.
        assertEquals("zh-TW", shadowOf(activity).getNextStartedActivity().getStringExtra("uiLocale"));
        Ui.tap(activity, "修持");
        shows(activity, "修持導覽");
        // A new activity starts in the chosen language, so the choice is kept beyond this
        // activity.
        PracticeActivity again = launch();
        shows(again, "今日", "經典");
        Ui.tap(again, "我的");
        Ui.tap(again, "語言");
        choose("简体中文");
        shows(again, "偏好设置", "修持记录");
        // The language entry's own label now follows the simplified script.
        Ui.tap(again, "语言");
        choose("English");
        shows(again, "Preferences", "Practice records");
    }

    // ---- rules ----

    @Test
    public void archiveTypeChoiceClearsTheDateAndOffersOnlyItsOwnDates() throws Exception {
        PracticeActivity activity = launchWith(seededRecords());
        Ui.tap(activity, "You");
        Ui.tap(activity, "Practice records");
        Ui.tap(activity, "All dates ▾");
        choose("March 2, 2026");
        Ui.tap(activity, "All types ▾");
        // Picking a type resets the date filter to all dates, even though a date was chosen
        // before.
        choose("Practice in the moment");
        shows(activity, "All dates ▾", TOPIC);
        lacks(activity, "Vow & Dedication · Vow");
        Ui.tap(activity, "All dates ▾");
        // Only the situation record's day is offered, because the ritual record falls on another
        // day.
        assertEquals("[All dates, March 2, 2026]",
                Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
    }

    @Test
    public void skippingATheoryPageSkipsItsPracticeAndNothingPractisedIsSavedAsEndedEarly() {
        PracticeActivity activity = launch();
        Ui.tap(activity, "Practice in the moment");
        // Every step is skipped, including the theory pages.
        Ui.tap(activity, "Skip and settle");
        Ui.tap(activity, "Skip this step");
        // Skipping settling moves to the web-of-conditions theory page.
        shows(activity, "Understand the web of conditions");
        Ui.tap(activity, "Skip this step");
        // Skipping that theory page skips its practice as well, which lands on the emptiness
        // theory page.
        shows(activity, "Understand emptiness");
        Ui.tap(activity, "Skip this step");
        Ui.tap(activity, "Skip this step");
        shows(activity, "Confirm the situation · Skipped", "Practice the web of conditions · Skipped",
                "Practice contemplating emptiness · Skipped", "Dedication · Skipped");
        // With nothing practised, the record is saved as ended early.
        Ui.tap(activity, "Finish and save");
        Ui.tap(activity, "View practice record");
        shows(activity, "Ended early");
    }

    @Test
    public void pausedTimerLeavesItsAlarmStaleAndAResumedDraftBacksOutToItsDetail() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<PracticeActivity> controller = Robolectric.buildActivity(PracticeActivity.class).setup();
        PracticeActivity activity = controller.get();
        Ui.settle();
        Ui.tap(activity, "Practice in the moment");
        Ui.tap(activity, "Feelings and distress");
        Ui.tap(activity, "Continue");
        Ui.tap(activity, "Start timer");
        // The alarm's intent is captured while the timer runs, before pausing makes it stale.
        Intent alarm = alarmIntent(activity);
        Ui.tap(activity, "Pause timer");
        // After the pause, delivering that earlier alarm posts nothing.
        new PracticeTimedReminder().onReceive(activity, alarm);
        assertTrue(shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        Ui.tap(activity, "Leave practice");
        choose("Keep a draft and leave");
        Ui.tap(activity, "You");
        Ui.tap(activity, "Practice records");
        Ui.tap(activity, "Practice in the moment drafts");
        Ui.tap(activity, "Feelings and distress · Settle with recitation");
        Ui.tap(activity, "Resume practice");
        // The resumed step survives a recreation, and back from it returns to the draft.
        controller.recreate();
        activity = controller.get();
        Ui.settle();
        shows(activity, "Settle with recitation", "Resume timer");
        activity.onBackPressed();
        Ui.settle();
        // Back from the resumed step returns to the draft's detail page rather than to the records
        // list.
        shows(activity, "Practice draft", "Resume practice");
        Ui.tap(activity, "Delete draft");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.settle();
        // The confirmed delete leaves the drafts list empty.
        shows(activity, "There are no drafts yet.");
    }

    @Test
    public void traditionalDedicationOnlyWithATextVerifiedInTheCurrentLanguage() throws Exception {
        // A newer verified pack, as the content refresh keeps it, verifies the traditional text in en only.
        JSONObject pack = bundledPack().put("version", "29991231-r1");
        JSONArray items = pack.getJSONArray("items");
        // Only the en item of the traditional practice is marked as verified. The zh-CN item stays
        // as bundled.
        item(items, "traditional-ksitigarbha-practice", "en").getJSONObject("source").put("reviewStatus", "SOURCE_VERIFIED");
        byte[] raw = pack.toString().getBytes(StandardCharsets.UTF_8);
        StringBuilder digest = new StringBuilder();
        // Each byte is written as two lowercase hex digits, so the 32-byte SHA-256 of the exact
        // bytes written below becomes a 64-character string.
        for (byte item : MessageDigest.getInstance("SHA-256").digest(raw)) digest.append(String.format("%02x", item & 0xff));
        Context app = RuntimeEnvironment.getApplication();
        // The file holds the digest as a writeUTF string, then a second writeUTF string, then the
        // raw pack bytes, in the order DataOutputStream writes them. The activity's reader must
        // find that same order.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(app.getFilesDir(), "practice-verified-v2.bin")))) {
            out.writeUTF(digest.toString());
            out.writeUTF("");
            out.write(raw);
        }
        PracticeActivity activity = launch();
        Ui.tap(activity, "Vow & Dedication");
        Ui.tap(activity, "View all");
        Ui.tap(activity, "Dedicate without a vow");
        press(activity, "Complete dedication");
        // Recommended is re-tapped until the traditional option appears, since the stored verified
        // pack may be applied after the dedication screen first draws.
        Ui.waitFor(activity, () -> {
            Ui.tap(activity, "Recommended");
            return Ui.screen(activity).contains("Traditional");
        });
        Ui.tap(activity, "Traditional");
        JSONObject traditional = item(items, "traditional-ksitigarbha-practice", "en");
        // The expected text is the first line of the dedicate step of the verified en item, shown
        // together with its source title.
        String dedication = steps(traditional, "dedicate").getJSONArray("lines").getString(0);
        String source = traditional.getJSONObject("source").getString("title");
        shows(activity, dedication, source);
        pressButton(activity, "Complete dedication");
        // The standalone dedication is read back from the stored local JSON. A missing key there
        // makes this fail on an empty object.
        JSONObject saved = new JSONObject(app.getSharedPreferences("mingrize-practice-v1", Context.MODE_PRIVATE).getString("local", "{}"))
                .getJSONArray("standaloneDedications").getJSONObject(0);
        // The saved text begins with the traditional line and keeps its source.
        assertTrue(saved.getString("text").startsWith(dedication));
        assertEquals(source, saved.getString("source"));

        // In zh-CN the same pack has no verified text, so only the recommended and own texts remain.
        Ui.tap(activity, "Return");
        // Two back presses leave the dedication pages, so that the You tab and language choice can
        // be reached.
        activity.onBackPressed();
        Ui.settle();
        activity.onBackPressed();
        Ui.settle();
        Ui.tap(activity, "You");
        Ui.tap(activity, "Language");
        choose("简体中文");
        Ui.tap(activity, "今日");
        Ui.tap(activity, "发愿回向");
        Ui.tap(activity, "查看全部");
        Ui.tap(activity, "直接回向");
        press(activity, "完整回向");
        shows(activity, "推荐回向", "我的回向");
        // The zh-CN item was not marked verified, so the traditional option is absent in this
        // language.
        lacks(activity, "传统回向");
    }

    // ---- helpers ----

    private static PracticeActivity launch() {
        // Settling after setup lets whatever the activity posts while starting finish before the
        // test looks at the screen.
        PracticeActivity activity = Robolectric.buildActivity(PracticeActivity.class).setup().get();
        Ui.settle();
        return activity;
    }

    private static PracticeActivity launchWith(JSONObject local) {
        // commit writes synchronously, so the activity created next reads the seeded document
        // during startup.
        RuntimeEnvironment.getApplication().getSharedPreferences("mingrize-practice-v1", Context.MODE_PRIVATE).edit()
                .putString("local", local.toString()).commit();
        return launch();
    }

    /**
     * Epoch milliseconds for the given day of a fixed month at hour:00 in the default zone. The
     * screen therefore shows the same calendar days whatever the zone is.
     */
    private static long at(int day, int hour) {
        return LocalDate.of(2026, 3, day).atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** A saved situation record and a ritual record on two days, and a vow made before the first. */
    private static JSONObject seededRecords() {
        try {
            JSONObject situation = new JSONObject().put("id", "s1").put("item", "practice-in-the-moment").put("topic", TOPIC)
                    .put("at", at(2, 10)).put("elapsed", 300).put("note", "Start earlier.").put("endedEarly", false)
                    .put("situationParts", new JSONObject().put("settle", new JSONObject().put("status", "completed")));
            JSONObject ritual = new JSONObject().put("id", "r1").put("item", "daily-original-vow-practice").put("at", at(1, 9));
            // The vow has no actions or dedications yet, so its trace page starts with no
            // follow-up.
            JSONObject vow = new JSONObject().put("id", "v1").put("title", "Patience at home")
                    .put("text", "May I listen before I answer.").put("date", at(2, 8))
                    .put("actions", new JSONArray()).put("dedications", new JSONArray());
            return new JSONObject().put("records", new JSONArray().put(situation).put(ritual))
                    .put("vowIntentions", new JSONArray().put(vow));
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    /**
     * Reads the pack from the source assets, which is the same file the app bundles.
     */
    private static JSONObject bundledPack() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/practice-content.json")), StandardCharsets.UTF_8));
    }

    /**
     * Returns the first entry that matches both id and locale. Entries that are not objects are
     * skipped, and a missing match fails the test.
     */
    private static JSONObject item(JSONArray items, String id, String locale) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && id.equals(item.optString("id")) && locale.equals(item.optString("locale"))) return item;
        }
        throw new AssertionError("No " + id + " in " + locale);
    }

    /**
     * Finds a step by its id within one item and fails the test if there is none.
     */
    private static JSONObject steps(JSONObject item, String id) throws Exception {
        JSONArray steps = item.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) if (id.equals(steps.getJSONObject(i).optString("id"))) return steps.getJSONObject(i);
        throw new AssertionError("No step " + id);
    }

    /** The broadcast the situation timer's scheduled alarm would send. */
    private static Intent alarmIntent(Activity activity) {
        // peekNextScheduledAlarm must find an alarm, so this works only while a timer has been
        // started and its alarm is scheduled.
        return shadowOf(shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm().operation).getSavedIntent();
    }

    /** Lets the main looper and the clock run until the screen shows text (the timers use wall time). */
    private static void runClockUntil(Activity activity, String text) {
        // A real-time limit of ten seconds is used. Each round idles 250 ms of looper time and
        // then sleeps 50 ms, because the timers read wall time and Robolectric's clock alone would
        // never end them.
        long end = System.currentTimeMillis() + 10_000;
        while (!Ui.screen(activity).contains(text)) {
            if (System.currentTimeMillis() > end) fail("No \"" + text + "\":\n" + Ui.screen(activity));
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void shows(Activity activity, String... texts) {
        // The screen is read once, so every text is checked against the same snapshot, and the
        // failure message shows that snapshot.
        String screen = Ui.screen(activity);
        for (String text : texts) assertTrue("\"" + text + "\" missing from:\n" + screen, screen.contains(text));
    }

    private static void lacks(Activity activity, String text) {
        // The failure message includes the whole screen text to show where the label appeared.
        assertFalse("\"" + text + "\" shown:\n" + Ui.screen(activity), Ui.screen(activity).contains(text));
    }

    private static void assertStarted(Activity activity, Class<?> type) {
        // Pops the next started intent, so each call checks only the activity started by the
        // latest tap.
        assertEquals(type.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Picks an item of the latest list dialog by its label. */
    private static void choose(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Labels are matched exactly with contentEquals. When nothing matches, the test fails and
        // lists the dialog's items.
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (label.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                Ui.settle();
                return;
            }
        }
        fail("No \"" + label + "\" in " + Arrays.toString(items));
    }

    /** Taps the first view labelled so (text or description) that is, or sits in, something clickable. */
    private static void press(Activity activity, String label) {
        for (View view : Ui.views(activity.getWindow().getDecorView())) {
            CharSequence description = view.getContentDescription();
            // A view matches when either its content description or its text equals the label. A
            // null description counts as empty.
            if (!label.contentEquals(description == null ? "" : description)
                    && !(view instanceof TextView && label.contentEquals(((TextView) view).getText()))) continue;
            View target = view;
            while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
            if (target.isClickable()) {
                target.performClick();
                Ui.settle();
                return;
            }
        }
        fail("No \"" + label + "\" to press:\n" + Ui.screen(activity));
    }

    /** Taps the button (not a tile of the same name) labelled so. */
    private static void pressButton(Activity activity, String label) {
        for (View view : Ui.views(activity.getWindow().getDecorView())) {
            // Only Button instances count, so a tile showing the same text is ignored.
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                view.performClick();
                Ui.settle();
                return;
            }
        }
        fail("No button \"" + label + "\":\n" + Ui.screen(activity));
    }

    /** Types into the field that a label names (setLabelFor), or else the field with that hint. */
    private static void fill(Activity activity, String label, String value) {
        for (View view : Ui.views(activity.getWindow().getDecorView())) {
            // A TextView with setLabelFor and the matching text leads to its labelled field.
            // Without one, Ui.type looks for a field whose hint is the label.
            if (view instanceof TextView && view.getLabelFor() != View.NO_ID && label.contentEquals(((TextView) view).getText())) {
                ((EditText) activity.findViewById(view.getLabelFor())).setText(value);
                return;
            }
        }
        Ui.type(activity, label, value);
    }
}
