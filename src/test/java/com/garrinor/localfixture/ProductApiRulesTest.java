/*
 * Robolectric tests of three product API rules: a divination session that expires on the server, a
 * passage whose pack version differs from the phone's, and the checks that decoding a chapter
 * recording applies. The two screen tests drive PracticeActivity through ProductApiJobsTest.start,
 * press and waitFor and Ui.tap. They steer the local server only through JVM-wide system
 * properties. The recording test calls PracticeChapterAudio.decode directly on JSON built by
 * recording. plainServer wipes the stored session and those properties so that no clock offset or
 * replacement pack carries into another test.
 */
package com.garrinor.localfixture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The rules the product API's jobs rest on (issue 6): expiry, pack versions, casts, recordings. */
@RunWith(RobolectricTestRunner.class)
public class ProductApiRulesTest {
    /**
     * Running both before and after each test matters because system properties are shared by the
     * whole JVM, so a test that fails midway still hands the next one a plain server.
     */
    @Before
    @After
    public void plainServer() {
        ActiveRealSession.clear();
        System.clearProperty("stubs.clock.offsetMillis");
        System.clearProperty("stubs.product.pack");
        System.clearProperty("stubs.product.packDigest");
    }

    @Test
    public void anExpiredDivinationSessionOffersAFreshStart() {
        PracticeActivity activity = ProductApiJobsTest.start("en");
        Ui.tap(activity, "Ksitigarbha Divination");
        Ui.tap(activity, "Ask about a matter");
        Ui.tap(activity, "Start");
        Ui.tap(activity, "Continue to reverence");
        ProductApiJobsTest.waitFor(activity, "Continue to your question");
        Ui.tap(activity, "Continue to your question");
        Ui.tap(activity, "Review my question");
        Ui.tap(activity, "Continue to recitation");
        Ui.tap(activity, "Continue to the wheels");
        ProductApiJobsTest.press(activity, "Cast");
        ProductApiJobsTest.waitFor(activity, "Completed 1 / 3");
        // The server's half hour passes while the phone waits out its 30 seconds.
        System.setProperty("stubs.clock.offsetMillis", String.valueOf(31 * 60_000L));
        // The offset property moves only the server's clock, while idling the main looper is what
        // moves the phone's clock, so both must pass before the second Cast.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        ProductApiJobsTest.press(activity, "Cast");
        // The expiry is reported only when the second cast reaches the server, not while the
        // screen sits idle.
        ProductApiJobsTest.waitFor(activity, "This session has expired. Please start again.");
        Ui.tap(activity, "Start again");
        // Starting again goes back to the first settling screen of a new session, not to the wheel
        // where the expired one stopped.
        assertTrue(Ui.screen(activity).contains("Settle before practice"));
    }

    @Test
    public void aPassageFromAnotherPackVersionDoesNotOpen() throws Exception {
        // The replacement pack is the bundled one read from the source assets, so its version is
        // the only field that differs.
        JSONObject pack = new JSONObject(new String(Files.readAllBytes(Path.of("src/main/assets/practice-content.json")),
                StandardCharsets.UTF_8));
        File newer = File.createTempFile("practice-content-r2", ".json");
        newer.deleteOnExit();
        // JSONObject.put returns the same object, so the file holds the whole bundled pack with
        // its version replaced.
        Files.writeString(newer.toPath(), pack.put("version", "20261201-r2").toString());
        System.setProperty("stubs.product.pack", newer.getPath());
        // The newer pack is offered with a digest it does not have, so the phone keeps its own.
        System.setProperty("stubs.product.packDigest", "0".repeat(64));
        PracticeActivity activity = ProductApiJobsTest.start("en");
        Ui.tap(activity, "Read a passage");
        Ui.tap(activity, "Random passage");
        ProductApiJobsTest.waitFor(activity, "Unable to open the passage.");
    }

    /**
     * Builds the JSON for one recording of the vows/one chapter with zh-TW text. Cue i runs from
     * i*500 to i*500+400 ms, so the cues p1, p2 give 0–400 and 500–900. The url is root-relative.
     */
    private static JSONObject recording(String audioLocale, String... cues) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < cues.length; i++) {
            list.put(new JSONObject().put("paragraphId", cues[i]).put("startMs", i * 500).put("endMs", i * 500 + 400));
        }
        return new JSONObject().put("contentVersion", "20261201-r1").put("scriptureId", "vows").put("chapterId", "one")
                .put("textLocale", "zh-TW").put("audioLocale", audioLocale).put("contentType", "audio/mpeg")
                .put("audioVersion", "20261201-a1").put("voiceId", "espeak-ng-cmn").put("bytes", 900)
                .put("durationMs", 1000).put("sha256", "a".repeat(64)).put("cues", list)
                .put("url", "/media/practice-audio/20261201-r1/20261201-a1/vows/one/" + audioLocale + ".mp3");
    }

    @Test
    public void recordingsNeedTheirLocaleAndParagraphsInOrder() throws Exception {
        // Because the recording's url starts with a slash, resolving it against this base replaces
        // the whole /api/product/v1 path, which yields the /media/... address that the first
        // assertion expects.
        URI base = URI.create("http://127.0.0.1/api/product/v1");
        List<String> ids = Arrays.asList("p1", "p2");
        List<String> texts = Arrays.asList("第一段。", "第二段。");
        PracticeChapterAudio audio = PracticeChapterAudio.decode(recording("zh-CN", "p1", "p2"), base, "20261201-r1",
                "vows", "one", "zh-TW", ids, texts, false);
        assertEquals(URI.create("http://127.0.0.1/media/practice-audio/20261201-r1/20261201-a1/vows/one/zh-CN.mp3"),
                audio.parts().get(0).url());
        // fromParagraph(1) starts at the second paragraph, p2, and reports that index back.
        assertEquals(1, audio.fromParagraph(1).paragraph());
        // The same recording with en audio is refused for zh-TW text, while the zh-CN audio above
        // is accepted.
        assertThrows(JSONException.class, () -> PracticeChapterAudio.decode(recording("en", "p1", "p2"), base,
                "20261201-r1", "vows", "one", "zh-TW", ids, texts, false));
        // Cues that name the right paragraphs but in reverse order are refused as well.
        assertThrows(JSONException.class, () -> PracticeChapterAudio.decode(recording("zh-CN", "p2", "p1"), base,
                "20261201-r1", "vows", "one", "zh-TW", ids, texts, false));
    }
}
