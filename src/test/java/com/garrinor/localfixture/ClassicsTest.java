/*
 * Exercises the Classics tab of the practice screen under Robolectric with native graphics, so
 * text is really measured and paged. Tests move around by tapping labelled views and read the
 * reader's state from its progress line, matched as "title · Page n/m". They pick options in the
 * latest alert dialog and check stored settings and the reading place in the practice shared
 * preferences. Page turns and swipes advance by idling the main looper, and read-aloud goes
 * through the text-to-speech shadow. One test checks the pagination class directly with a fixed
 * paint and page size.
 */
package com.garrinor.localfixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The Classics tab: shelves, the reader, bookmarks and position, reading aloud (issue 7). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClassicsTest {
    private static final String DIVINATION = "Ksitigarbha Divination Sutra";
    private static final String WHEELS = "The wooden wheels and why they are given";
    private static final String BEFORE_CASTING = "Before casting: a quiet and honest mind";
    /**
     * Group 1 is the title, group 2 the current page and group 3 the page count, so "Upper scroll
     * · Page 2/9" gives 2 and 9.
     */
    private static final Pattern PROGRESS = Pattern.compile("(.+) · Page (\\d+)/(\\d+)");

    /**
     * Kept so a test can recreate the activity and then fetch the new instance.
     */
    private ActivityController<PracticeActivity> controller;
    private PracticeActivity activity;

    @Before
    public void signedOut() {
        // Clears any session left over from another test.
        ActiveRealSession.clear();
    }

    @Test
    public void browseShelfBookVolumeAndOpenAChapter() {
        classics();
        String shelf = Ui.screen(activity);
        // The shelf headings and books must appear in exactly this order on screen.
        assertTrue(shelf, shelf.contains("Ksitigarbha scriptures\nThe Sutra of Ksitigarbha's Fundamental Vows\n"
                + DIVINATION + "\nKsitigarbha Ten Wheels Sutra\nOther Mahāyāna Sutras\n"
                + "Avataṃsaka Sūtra (80 fascicles)\nSutra of Perfect Enlightenment"));
        Ui.tap(activity, DIVINATION);
        assertTrue(Ui.screen(activity).contains("Contents\nUpper scroll\nLower scroll"));
        Ui.tap(activity, "Content source");
        // The content-source dialog names the edition's catalogue number and its licence.
        String source = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(source, source.contains("Taishō No. 839") && source.contains("CC BY 4.0"));
        Ui.tap(activity, "Upper scroll");
        assertTrue(Ui.screen(activity).contains("Upper scroll\n" + WHEELS + "\n" + BEFORE_CASTING));
        Ui.tap(activity, WHEELS);
        assertEquals(1, page());
        assertTrue(Ui.screen(activity).contains(DIVINATION + "\n" + WHEELS + "\nIn an age of hardship"));
        assertTrue(progress(), progress().startsWith("Upper scroll · Page 1/"));

        // A book with no English edition opens its Chinese one, saying so.
        Ui.tap(activity, "Back");
        Ui.tap(activity, "Back");
        Ui.tap(activity, "Back");
        Ui.tap(activity, "Sutra of Perfect Enlightenment");
        assertTrue(Ui.screen(activity).contains("An English translation is not included."));
        Ui.tap(activity, "全一卷");
        Ui.tap(activity, "從根本處修起");
        assertTrue(Ui.screen(activity).contains("Chinese edition · English translation not included."));
    }

    @Test
    public void readTurnsPagesChangesAppearanceAndGoesOnToTheNextChapter() throws Exception {
        classics();
        openChapter(DIVINATION, "Upper scroll", WHEELS);
        // The values are fractions of the page width, so dragging from 0.8 to 0.2 is a
        // right-to-left swipe that turns forward one page.
        swipe(.8f, .6f, .2f, .2f);
        assertEquals(2, page());
        // A press and release near the right edge with no drag also turns forward.
        swipe(.9f, .9f);
        assertEquals(3, page());
        Ui.tap(activity, "Next page");
        animate();
        assertEquals(4, page());
        Ui.tap(activity, "Previous page");
        animate();
        // A touch near the left edge turns back: page 4 went to 3 with Previous and now to 2.
        swipe(.1f, .1f);
        assertEquals(2, page());

        int pages = pages();
        String place = position();
        choose("Appearance", "Theme", "Dark");
        // The Dark theme sets the reader's background to this exact colour.
        assertEquals(0xFF1E211F, ((ColorDrawable) reader().getBackground()).getColor());
        choose("Appearance", "Text size", "Extra large");
        assertTrue(pages() > pages);
        // The place read so far is kept.
        assertEquals(place, position());
        choose("Appearance", "Line spacing", "Open");
        // Theme, size and spacing are stored as integer indexes under reader.* keys.
        assertEquals(3, prefs().getInt("reader.theme", 0));
        assertEquals(3, prefs().getInt("reader.size", 0));
        assertEquals(2, prefs().getInt("reader.spacing", 0));

        // Turning past the chapter's last page opens the next chapter with its page count back at
        // 1. The 40-turn cap makes a reader that never gets there fail instead of looping forever.
        for (int turns = 0; turns < 40 && !pageText().contains(BEFORE_CASTING); turns++) {
            Ui.tap(activity, "Next page");
            animate();
        }
        assertTrue(pageText().contains(BEFORE_CASTING));
        assertEquals(1, page());

        choose("Contents", "About this edition");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("CC BY 4.0"));
        // Each label goes to the next dialog: first the volume, then the chapter within it.
        choose("Contents", "Lower scroll", "Reading the entries of the third wheels");
        assertTrue(progress(), progress().startsWith("Lower scroll · Page 1/"));
    }

    @Test
    public void bookmarkAddListOpenRemoveAndResumeReading() {
        classics();
        openChapter(DIVINATION, "Upper scroll", WHEELS);
        Ui.tap(activity, "Next page");
        animate();
        Ui.tap(activity, "Bookmark this page");
        assertEquals("Passage bookmarked", ShadowToast.getTextOfLatestToast());
        // After bookmarking, the same tool offers Remove bookmark.
        assertTrue(Ui.find(activity, "Remove bookmark") != null);

        Ui.tap(activity, "Back");
        Ui.tap(activity, "Classics");
        Ui.tap(activity, "Bookmarks");
        // The list shows the chapter title followed by the book title.
        assertTrue(Ui.screen(activity).contains("Bookmarks\n" + WHEELS + "\n" + DIVINATION));
        Ui.tap(activity, WHEELS);
        assertEquals(2, page());
        Ui.tap(activity, "Remove bookmark");
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast());
        Ui.tap(activity, "Back");
        // With its only bookmark removed, the list falls back to its placeholder text.
        Ui.waitForText(activity, "Your saved passages will appear here.");

        Ui.tap(activity, "Classics");
        Ui.tap(activity, DIVINATION);
        // Resume still reaches page 2 after the bookmark was removed, so the reading place is kept
        // apart from bookmarks.
        Ui.tap(activity, "Resume reading");
        assertEquals(2, page());
    }

    @Test
    public void readAloudWithTheSystemVoiceGoesOnIntoTheNextChapter() {
        // Registers a UK English voice with the shadow so system narration has a voice to use.
        ShadowTextToSpeech.addVoice(new Voice("en-gb", Locale.UK, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, new HashSet<>()));
        classics();
        openChapter(DIVINATION, "Upper scroll", WHEELS);
        Ui.tap(activity, "Read aloud");
        AlertDialog speech = ShadowAlertDialog.getLatestAlertDialog();
        press(speech, "Audio source");
        choose(null, "System narration");
        press(speech, "Play from here");
        // Until the engine reports that it is ready, the dialog shows a loading line.
        assertTrue(text(speech).contains("Loading voice…"));

        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
        List<String> spoken = voice(first);
        // The chapter is read paragraph by paragraph; at its end the next chapter opens and reads on.
        assertEquals(6, spoken.size());
        assertTrue(spoken.get(0).startsWith("In an age of hardship"));
        assertTrue(pageText().contains(BEFORE_CASTING));
        // A new engine instance reads the next chapter from its first paragraph.
        TextToSpeech next = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(first, next);
        assertTrue(voice(next).get(0).startsWith("Use the wheels with care."));
    }

    @Test
    public void pagesKeepTheirAnchorsWhenTheTextIsLaidOutAgain() {
        List<String> ids = List.of("a", "b", "c");
        List<String> paragraphs = new ArrayList<>();
        // Three paragraphs of one word repeated 60 times each, long enough to span several pages.
        for (String word : new String[] {"lotus ", "river ", "lantern "}) paragraphs.add(word.repeat(60).trim());
        // The same text at text sizes 16 and 28; the larger size must need more pages, and the
        // smaller more than two.
        PracticeReaderPagination small = pagination(ids, paragraphs, 16), large = pagination(ids, paragraphs, 28);
        assertTrue(large.size() > small.size() && small.size() > 2);
        int previous = 0;
        // Each small-layout page's anchor must map back to that page, and into the large layout on
        // pages that never go backwards.
        for (int page = 0; page < small.size(); page++) {
            PracticeReaderPagination.Anchor anchor = small.anchorAt(page);
            assertEquals(page, small.pageFor(anchor));
            // Anchors follow the text into the new layout in reading order.
            int moved = large.pageFor(anchor);
            assertTrue(moved >= previous);
            previous = moved;
        }
        for (int page = 0; page < large.size(); page++) assertEquals(page, large.pageFor(large.anchorAt(page)));
        // A turn back into a chapter lands on its last character; an unknown paragraph on the first page.
        assertEquals(small.size() - 1, small.pageFor(new PracticeReaderPagination.Anchor("c", paragraphs.get(2).length() - 1)));
        // An offset past the paragraph's end counts as its last character.
        assertEquals(small.size() - 1, small.pageFor(new PracticeReaderPagination.Anchor("c", 10_000)));
        assertEquals(0, small.pageFor(new PracticeReaderPagination.Anchor("gone", 40)));
    }

    @Test
    public void readingPositionSurvivesRecreationAndIsKeptPerBook() {
        classics();
        openChapter(DIVINATION, "Upper scroll", WHEELS);
        Ui.tap(activity, "Next page");
        animate();
        Ui.tap(activity, "Next page");
        animate();
        // recreate destroys and rebuilds the activity, so the new instance is fetched and settled
        // before the checks.
        controller.recreate();
        activity = controller.get();
        Ui.settle();
        assertEquals(3, page());
        assertTrue(pageText(), !pageText().contains(WHEELS));

        // Reading another book keeps this book's place.
        Ui.tap(activity, "Back");
        Ui.tap(activity, "Classics");
        openChapter("The Sutra of Ksitigarbha's Fundamental Vows", "Reading notes", "The daughter's vow");
        // This book's progress line is titled by chapter, here "Chapter 2".
        assertEquals("Chapter 2", progressMatch().group(1));
        Ui.tap(activity, "Back");
        Ui.tap(activity, "Classics");
        Ui.tap(activity, DIVINATION);
        Ui.tap(activity, "Resume reading");
        assertEquals(3, page());
        assertEquals("Upper scroll", progressMatch().group(1));
    }

    // ---- helpers ----

    private void classics() {
        // setup takes the activity through create, start and resume before the tab is tapped.
        controller = Robolectric.buildActivity(PracticeActivity.class).setup();
        activity = controller.get();
        Ui.settle();
        Ui.tap(activity, "Classics");
    }

    private void openChapter(String book, String volume, String chapter) {
        Ui.tap(activity, book);
        Ui.tap(activity, volume);
        Ui.tap(activity, chapter);
        // Returns once the progress line shows, which means the reader is open.
        Ui.waitFor(activity, () -> PROGRESS.matcher(Ui.screen(activity)).find());
    }

    /** Lets a page-turn animation run its course. */
    private static void animate() {
        // Moves the main looper 500 ms ahead so timed animations can finish.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Ui.settle();
    }

    /** A touch across the page at these fractions of its width: down, moves, up. */
    private void swipe(float... at) {
        View view = Ui.views(activity.getWindow().getDecorView()).stream()
                .filter(PracticePageTurnView.class::isInstance).findFirst().orElseThrow();
        long start = SystemClock.uptimeMillis();
        // Events are 20 ms apart at mid-height: the first value is the down, the last is the up,
        // and any values between are moves, so two values make a press and release.
        for (int i = 0; i < at.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == at.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + 20L * i, action,
                    view.getWidth() * at[i], view.getHeight() / 2f, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        animate();
    }

    private PracticeReaderView reader() {
        return (PracticeReaderView) Ui.views(activity.getWindow().getDecorView()).stream()
                .filter(PracticeReaderView.class::isInstance).findFirst().orElseThrow();
    }

    /** The text of the page being read. */
    private String pageText() {
        // The page text is the child view placed directly in the page-turn view inside the reader.
        View page = Ui.views(reader()).stream()
                .filter(view -> view.getParent() instanceof PracticePageTurnView).findFirst().orElseThrow();
        return ((TextView) page).getText().toString();
    }

    private Matcher progressMatch() {
        Matcher matcher = PROGRESS.matcher(Ui.screen(activity));
        if (!matcher.find()) fail("No reader progress:\n" + Ui.screen(activity));
        return matcher;
    }

    private String progress() {
        return progressMatch().group();
    }

    private int page() {
        return Integer.parseInt(progressMatch().group(2));
    }

    private int pages() {
        return Integer.parseInt(progressMatch().group(3));
    }

    /** Taps the reader tool (when given), then picks each label in the dialogs that follow. */
    private void choose(String tool, String... labels) {
        if (tool != null) Ui.tap(activity, tool);
        for (String label : labels) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ListView list = dialog.getListView();
            int index = -1;
            // Labels must match exactly; if a label appeared twice the later index would be used.
            for (int i = 0; i < list.getCount(); i++) if (label.contentEquals((CharSequence) list.getItemAtPosition(i))) index = i;
            if (index < 0) fail("No \"" + label + "\" in the dialog");
            shadowOf(dialog).clickOnItem(index);
            Ui.settle();
        }
    }

    private static String text(Dialog dialog) {
        // Joins the text of every TextView, buttons included, one per line, for assertions and
        // failure messages.
        StringBuilder out = new StringBuilder();
        for (View view : Ui.views(dialog.getWindow().getDecorView()))
            if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        return out.toString();
    }

    private static void press(Dialog dialog, String label) {
        // Clicks the first Button whose text equals the label exactly, then settles.
        for (View view : Ui.views(dialog.getWindow().getDecorView()))
            if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
                view.performClick();
                Ui.settle();
                return;
            }
        fail("No \"" + label + "\" in:\n" + text(dialog));
    }

    /** Lets the system voice come up, then everything it was given to say. */
    private static List<String> voice(TextToSpeech engine) {
        ShadowTextToSpeech shadow = Shadow.extract(engine);
        // Calling onInit with SUCCESS reports the engine ready, and settling then lets the app's
        // queued utterances reach the shadow's spoken list.
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Ui.settle();
        return shadow.getSpokenTextList();
    }

    private SharedPreferences prefs() {
        // The same preferences file that holds the reader's settings and stored place.
        return activity.getSharedPreferences("mingrize-practice-v1", Context.MODE_PRIVATE);
    }

    /** The stored reading place: paragraph and offset. */
    private String position() throws Exception {
        // The place is JSON kept under "local", in its "position" object, and this throws if no
        // position is stored; missing fields read as empty and 0, giving for example "p3@120".
        JSONObject position = new JSONObject(prefs().getString("local", "{}")).getJSONObject("position");
        return position.optString("paragraph") + "@" + position.optInt("offset");
    }

    private static PracticeReaderPagination pagination(List<String> ids, List<String> paragraphs, float size) {
        TextPaint paint = new TextPaint();
        paint.setTextSize(size);
        // A fixed 300 by 160 page with 1.3 spacing, so only the text size differs between the two
        // layouts.
        return new PracticeReaderPagination("Title", "Chapter", "", ids, paragraphs, paint, 300, 160, 1.3f, 20, 24);
    }
}
