/*
 * Robolectric tests run each product API job through PracticeActivity: the rotating quote card,
 * passage reading, knowledge search with its local fallback, content pack refresh with digest
 * checking, the three-cast divination with save and dedication, a Chinese reflection report, and
 * chapter audio in the reader. The server side is steered by the stubs.* system properties for the
 * clock offset, the pack file and the pack digest, and plainServer clears them together with the
 * session. start writes the chosen language into the "mingrize-practice-v1" preferences before
 * each launch. waitFor and press advance the main looper and tap buttons; castThreeTimes combines
 * both with clock offsets to take a divination through its three timed casts.
 */
package com.garrinor.localfixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import com.garrinor.stubs.MediaPlayerStandIn;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The jobs of the product API (issue 6), each through PracticeActivity and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProductApiJobsTest {
    @Before
    @After
    public void plainServer() {
        ActiveRealSession.clear();
        System.clearProperty("stubs.clock.offsetMillis");
        System.clearProperty("stubs.product.pack");
        System.clearProperty("stubs.product.packDigest");
    }

    /**
     * Callers pass the language codes "en" and "zh-CN".
     */
    static PracticeActivity start(String language) {
        // commit() writes synchronously, so the language is stored before the activity reads its
        // preferences during setup.
        RuntimeEnvironment.getApplication().getSharedPreferences("mingrize-practice-v1", Context.MODE_PRIVATE)
                .edit().putString("language", language).commit();
        return Robolectric.buildActivity(PracticeActivity.class).setup().get();
    }

    /** Lets the main looper's clock run in steps until the screen shows text. */
    static void waitFor(Activity activity, String text) {
        // Makes at most 300 steps of 50 ms of looper time, which is up to 15 s of simulated time,
        // checking the screen after each step. If the text is still missing, the test fails with
        // the whole screen.
        for (int i = 0; i < 300 && !Ui.screen(activity).contains(text); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Ui.settle();
        }
        if (!Ui.screen(activity).contains(text)) fail("No \"" + text + "\" on screen:\n" + Ui.screen(activity));
    }

    /** Taps the last button labelled so (a label can also name a step above it). */
    static void press(Activity activity, String label) {
        // Only Button instances whose text matches exactly are considered. The loop overwrites, so
        // the last matching button in tree order is tapped.
        Button button = null;
        for (View view : Ui.views(activity.getWindow().getDecorView())) {
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) button = (Button) view;
        }
        if (button == null) fail("No button \"" + label + "\" on screen:\n" + Ui.screen(activity));
        button.performClick();
        Ui.settle();
    }

    private static String quote(Activity activity) {
        // Climbs two parents up from "Read in context" and takes that group's first child as the
        // quote text. A change to this nesting would break the casts here.
        return ((TextView) ((ViewGroup) Ui.find(activity, "Read in context").getParent().getParent()).getChildAt(0))
                .getText().toString();
    }

    @Test
    public void todayCardTurnsPausesStepsAndOpensThePassage() {
        PracticeActivity activity = start("en");
        // The card starts at quote 1 of 10.
        waitFor(activity, "1/10");
        String first = quote(activity);
        // 15 s of looper time moves the rotation one step, to quote 2 of 10, with a different
        // quote.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(Ui.screen(activity).contains("2/10"));
        assertNotEquals(first, quote(activity));
        Ui.tap(activity, "Pause quote rotation");
        // While rotation is paused, even 30 s leaves the card on quote 2.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertTrue(Ui.screen(activity).contains("2/10"));
        // Next goes to 3/10, and two Previous taps bring it back to 1/10, which must show the
        // first quote again.
        Ui.tap(activity, "Next quote");
        Ui.tap(activity, "Previous quote");
        Ui.tap(activity, "Previous quote");
        assertTrue(Ui.screen(activity).contains("1/10"));
        assertEquals(first, quote(activity));
        Ui.tap(activity, "Read in context");
        // Opening the passage must show the quote's own text in a reader that offers "Read aloud".
        waitFor(activity, first);
        assertTrue(Ui.screen(activity).contains("Read aloud"));
    }

    @Test
    public void readPassagesAtRandomByThemeAndBookThenSaveWithANote() {
        PracticeActivity activity = start("en");
        Ui.tap(activity, "Read a passage");
        Ui.tap(activity, "Random passage");
        // After each request the test waits for the "Another passage" button, then compares the
        // whole screen; a second random draw must differ from the first.
        waitFor(activity, "Another passage");
        String first = Ui.screen(activity);
        Ui.tap(activity, "Another passage");
        waitFor(activity, "Another passage");
        assertNotEquals(first, Ui.screen(activity));
        Ui.tap(activity, "Choose a theme");
        waitFor(activity, "Gratitude to parents");
        Ui.tap(activity, "Gratitude to parents");
        // Theme results are labelled with the sutra title followed by " · ". Waiting on that
        // prefix catches any section of the sutra.
        waitFor(activity, "The Sutra of Ksitigarbha's Fundamental Vows · ");
        Ui.tap(activity, "Choose a classic");
        Ui.tap(activity, "Ksitigarbha Ten Wheels Sutra");
        Ui.tap(activity, "Read");
        waitFor(activity, "Ksitigarbha Ten Wheels Sutra · ");
        Ui.type(activity, "Your reflection", "Real help can be humble.");
        Ui.tap(activity, "Save on this device");
        // The newline requires the confirmation to appear on the line right after the "Reading
        // complete" heading.
        assertTrue(Ui.screen(activity), Ui.screen(activity).contains("Reading complete\nSaved to practice records."));
        Ui.tap(activity, "View record");
        assertTrue(Ui.screen(activity), Ui.screen(activity).contains("Real help can be humble."));
    }

    @Test
    public void aReminderTappedWhileAPassageLoadsLeavesThePassagePageReadyOnReturn() throws Exception {
        // Stores one situation draft, id "d1" at step "preparation", as JSON in the "local"
        // preference. The timer intent below refers to it by that id.
        JSONObject draft = new JSONObject().put("id", "d1").put("flowVersion", 2).put("step", "preparation");
        RuntimeEnvironment.getApplication().getSharedPreferences("mingrize-practice-v1", Context.MODE_PRIVATE).edit()
                .putString("local", new JSONObject().put("situationDrafts", new JSONArray().put(draft)).toString()).commit();
        ActivityController<PracticeActivity> controller = Robolectric.buildActivity(PracticeActivity.class).setup();
        PracticeActivity activity = controller.get();
        Ui.tap(activity, "Read a passage");
        Ui.click(activity, "Random passage");
        // The draft's reminder opens the situation page before the passage's answer arrives.
        controller.newIntent(new Intent(activity, PracticeActivity.class)
                .putExtra("practiceTimer", "situationDraft").putExtra("practiceTimerId", "d1"));
        // The passage answer is handled while the situation page is on top. The two back presses
        // must still reach a passage page that has filled in.
        Ui.drainWorker(activity);
        Ui.settle();
        activity.onBackPressed();
        Ui.settle();
        activity.onBackPressed();
        waitFor(activity, "Another passage");
    }

    @Test
    public void knowledgeSearchFindsPassagesAndFallsBackToTheLocalSearch() {
        PracticeActivity activity = start("en");
        Ui.tap(activity, "Classics");
        // The query "humble shape" must find the Ten Wheels section titled "Ksitigarbha arrives",
        // and opening it must show its text.
        Ui.type(activity, "Search scriptures or ask a question", "humble shape");
        Ui.tap(activity, "Search");
        waitFor(activity, "Ksitigarbha Ten Wheels Sutra · Ksitigarbha arrives");
        Ui.tap(activity, "Ksitigarbha Ten Wheels Sutra · Ksitigarbha arrives");
        waitFor(activity, "His plain monk's robe");

        // The same search with the product API unreachable (its base on a port nobody serves).
        ApplicationInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo;
        // The metadata is changed on the shadow package info, and the test relies on the next
        // activity reading the new base at start. The first activity is left as it was.
        info.metaData.putString("com.garrinor.PRODUCT_API_BASE_URL", "http://127.0.0.1:9/api/product/v1");
        PracticeActivity offline = start("en");
        Ui.tap(offline, "Classics");
        Ui.type(offline, "Search scriptures or ask a question", "humble shape");
        Ui.tap(offline, "Search");
        waitFor(offline, "Online search is temporarily unavailable.");
        // In the local fallback, the section title appears on one line and the book title on the
        // next.
        assertTrue(Ui.screen(offline), Ui.screen(offline).contains("Ksitigarbha arrives\nKsitigarbha Ten Wheels Sutra"));
    }

    @Test
    public void contentRefreshTakesANewerPackAndRefusesAWrongDigest() throws Exception {
        // Reads the bundled content pack from the source tree, with the path taken relative to the
        // working directory.
        JSONObject pack = new JSONObject(new String(Files.readAllBytes(Path.of("src/main/assets/practice-content.json")),
                StandardCharsets.UTF_8));
        // A new version plus a retitled English Ten Wheels item make it visible on the Classics
        // screen whether the refresh was taken or not.
        pack.put("version", "20261201-r2");
        for (int i = 0; i < pack.getJSONArray("items").length(); i++) {
            JSONObject item = pack.getJSONArray("items").getJSONObject(i);
            if ("ksitigarbha-ten-wheels".equals(item.optString("id")) && "en".equals(item.optString("locale"))) {
                item.put("title", "Ten Wheels, revised");
            }
        }
        File newer = File.createTempFile("practice-content-r2", ".json");
        newer.deleteOnExit();
        Files.writeString(newer.toPath(), pack.toString());
        // Points the server at the modified pack file.
        System.setProperty("stubs.product.pack", newer.getPath());

        // With this digest property set, the pack must be refused: the old title stays, and no
        // verified cache file is written to the files directory.
        System.setProperty("stubs.product.packDigest", "0".repeat(64));
        PracticeActivity refused = start("en");
        waitFor(refused, "1/10");
        Ui.tap(refused, "Classics");
        assertTrue(Ui.screen(refused).contains("Ksitigarbha Ten Wheels Sutra"));
        assertFalse(new File(refused.getFilesDir(), "practice-verified-v2.bin").exists());

        // Without the digest override, the new pack is accepted, and its title replaces the old
        // one.
        System.clearProperty("stubs.product.packDigest");
        PracticeActivity refreshed = start("en");
        Ui.tap(refreshed, "Classics");
        waitFor(refreshed, "Ten Wheels, revised");
        // Cached: the next start uses it before (and without) the catalog.
        System.clearProperty("stubs.product.pack");
        PracticeActivity again = start("en");
        Ui.tap(again, "Classics");
        waitFor(again, "Ten Wheels, revised");
    }

    /** Casts three times; the second cast is tried while the server still counts its wait, and waits again. */
    private static void castThreeTimes(Activity activity, String cast, String wait, String view) {
        // First cast, then 31 s of looper time. The offset property is still unset, and the second
        // cast again expects the wait text.
        press(activity, cast);
        waitFor(activity, wait);
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        press(activity, cast);
        waitFor(activity, wait);
        for (int round = 2; round <= 3; round++) {
            // Round 2 sets the offset to 31 000 ms and round 3 to 62 000 ms, each followed by 65 s
            // of looper time. Only the third cast expects the view label instead of the wait text.
            System.setProperty("stubs.clock.offsetMillis", String.valueOf(31_000L * (round - 1)));
            ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
            press(activity, cast);
            waitFor(activity, round == 3 ? view : wait);
        }
        // Callers then wait for the result page that this tap opens.
        Ui.tap(activity, view);
    }

    @Test
    public void matterDivinationCastsThriceThenSavesAndDedicates() {
        PracticeActivity activity = start("en");
        Ui.tap(activity, "Ksitigarbha Divination");
        // Takes the matter divination step by step to the wheels, typing an optional question
        // along the way.
        Ui.tap(activity, "Ask about a matter");
        Ui.tap(activity, "Start");
        Ui.tap(activity, "Continue to reverence");
        waitFor(activity, "Bow and make an offering");
        Ui.tap(activity, "Continue to your question");
        Ui.type(activity, "Question (optional)", "Should I take the new post at work?");
        Ui.tap(activity, "Review my question");
        Ui.tap(activity, "Continue to recitation");
        Ui.tap(activity, "Continue to the wheels");
        castThreeTimes(activity, "Cast", "Wait quietly", "View result");
        // The result page must show both the reading note and the explanation of the wheel result.
        waitFor(activity, "Reading note");
        assertTrue(Ui.screen(activity), Ui.screen(activity).contains("Wheel result explanation"));
        Ui.type(activity, "Your reflection (optional)", "Ask plainly, act kindly.");
        Ui.tap(activity, "Save on this device");
        assertTrue(Ui.screen(activity).contains("Saved on this device."));
        Ui.tap(activity, "Continue to dedication");
        // press is used here, because the label may also name a step shown above the button.
        press(activity, "Complete dedication");
        Ui.tap(activity, "Return");
        assertTrue(Ui.screen(activity), Ui.screen(activity).contains("Divination practice complete"));
        Ui.tap(activity, "Divination records");
        // The saved record is opened by its entry for the third set of wheels. It must include
        // both the completed dedication and the reflection.
        Ui.tap(activity, "Third set of wooden wheels");
        String record = Ui.screen(activity);
        assertTrue(record, record.contains("Dedication completed.") && record.contains("Ask plainly, act kindly."));
    }

    @Test
    public void reflectionReportInChineseAfterConsent() {
        // The same divination flow as above, driven through the zh-CN labels.
        PracticeActivity activity = start("zh-CN");
        Ui.tap(activity, "地藏占察");
        Ui.tap(activity, "占察一件事");
        Ui.tap(activity, "开始");
        Ui.tap(activity, "继续礼敬");
        waitFor(activity, "继续发问");
        Ui.tap(activity, "继续发问");
        Ui.type(activity, "所问事项（选填）", "工作上要不要接受新的职位？");
        Ui.tap(activity, "确认所问");
        Ui.tap(activity, "继续称名祈请");
        Ui.tap(activity, "继续占轮");
        castThreeTimes(activity, "掷轮", "静候", "查看轮相");
        waitFor(activity, "轮相白话");
        Ui.tap(activity, "生成反观报告");
        // The consent dialog must quote the typed question before the report is generated; the
        // positive button gives consent.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(consent).getMessage().toString().contains("工作上要不要接受新的职位？"));
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity, "占察反观报告");
        // The report echoes the question, wrapped in Chinese corner quotes.
        assertTrue(Ui.screen(activity), Ui.screen(activity).contains("所问：「工作上要不要接受新的职位？」"));
    }

    @Test
    public void readerPlaysTheChapterRecording() throws Exception {
        MediaPlayerStandIn.register(RuntimeEnvironment.getApplication());
        PracticeActivity activity = start("zh-CN");
        Ui.tap(activity, "经典");
        Ui.tap(activity, "地藏菩萨本愿经");
        Ui.tap(activity, "导读");
        Ui.tap(activity, "导读：本愿的缘起");
        waitFor(activity, "朗读");
        Ui.tap(activity, "朗读");
        Dialog speech = ShadowDialog.getLatestDialog();
        // Finds the button by its exact label inside the speech dialog. get() throws if no such
        // button exists.
        Ui.views(speech.getWindow().getDecorView()).stream()
                .filter(view -> view instanceof Button && "从当前段朗读".contentEquals(((Button) view).getText()))
                .findFirst().get().performClick();
        // Polls for up to 100 steps of 50 ms, which is 5 s of looper time, for the playing status.
        for (int i = 0; i < 100 && !text(speech).contains("正在朗读"); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Ui.settle();
        }
        // Requires both the label of the prerecorded chapter audio and the playing status.
        assertTrue(text(speech), text(speech).contains("预制章节音频") && text(speech).contains("正在朗读"));
    }

    private static String text(Dialog dialog) {
        // Collects every TextView's text in the dialog, one per line, for the checks on the speech
        // dialog.
        StringBuilder out = new StringBuilder();
        for (View view : Ui.views(dialog.getWindow().getDecorView())) {
            if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        }
        return out.toString();
    }
}
