/*
 * Stand-in server's part: /api/product/v1, the product and scripture API (Today's scripture, read
 * a passage, knowledge search, content packs, matter divination and its reflection report, chapter
 * audio), and the /media/ recordings its audio answers point to. Not app code. It serves from the
 * practice pack that the app bundles, read from disk at each request (-Dstubs.product.pack, by
 * default src/main/assets/practice-content.json), so that its anchors match the app's pack; a test
 * may put another pack there, or make the catalog offer another digest (-Dstubs.product.packDigest).
 * Its own data lie in stubs/data: practice-themes.json, divination-content.json and
 * practice-audio.json with the recordings. The report's text comes from DivinationReportModel.
 */
package com.garrinor.stubs;

import static com.garrinor.stubs.Call.array;
import static com.garrinor.stubs.Call.object;
import static com.garrinor.stubs.Call.put;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each request by matching its method and path in route, which parses the pack file
 * afresh, and most routes check the locale and wrap their answer in the same envelope. Scripture
 * answers are built by selecting paragraphs through places and turning spans of them into anchors,
 * a path that daily quotes, themes, search, divination content and entries all share. Divination
 * is the part that keeps state: the sessions map on this instance holds each session's receipts.
 * Casts must therefore come as rounds 1, 2 and 3, at least thirty seconds apart and within thirty
 * minutes of the first, and a repeated round gets its stored receipt back. report accepts only a
 * finished session whose question hashes to the commitment sent with round 1, and keeps one report
 * per nonce.
 */
final class ProductApi extends Api {
    private static final List<String> LOCALES = Arrays.asList("en", "zh-CN", "zh-TW");
    private static final String DIVINATION = "ksitigarbha-divination-sutra";
    private static final int CAST_SPACING_SECONDS = 30;
    private static final long SESSION_SECONDS = 30 * 60;
    private static final String REPORT_VERSION = "divination-reflection-report.v1";
    private static final Set<String> STOP_WORDS = new HashSet<>(Arrays.asList(
            "the", "and", "for", "with", "what", "how", "who", "why", "when", "are", "was", "you", "your",
            "this", "that", "from", "can", "does", "should"));

    /** One matter divination: its casts, in round order, and the answers already given. */
    private static final class Session {
        final String version;
        final Instant expiresAt;
        final String commitment;
        final JSONArray casts = new JSONArray();
        final List<JSONObject> receipts = new ArrayList<>();
        final Map<String, JSONObject> reports = new HashMap<>();
        Instant lastCastAt;
        int total;

        Session(String version, Instant expiresAt, String commitment) {
            this.version = version;
            this.expiresAt = expiresAt;
            this.commitment = commitment;
        }
    }

    /** A paragraph of one scripture edition. */
    private record Place(JSONObject edition, JSONObject chapter, JSONObject paragraph) {
        String text() {
            return paragraph.optString("text");
        }

        JSONArray themes() {
            JSONArray themes = paragraph.optJSONArray("themes");
            return themes == null ? new JSONArray() : themes;
        }

        boolean hasTheme(String id) {
            for (int i = 0; i < themes().length(); i++) if (id.equals(themes().optString(i))) return true;
            return false;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();

    ProductApi() {
        super("/api/product/v1");
    }

    static Path packPath() {
        return Path.of(System.getProperty("stubs.product.pack", "src/main/assets/practice-content.json"));
    }

    @Override
    void route(Call call) throws Exception {
        JSONObject pack = new JSONObject(Files.readString(packPath()));
        Map<String, String> query = call.query;
        if (call.is("GET", "practice-content/catalog")) {
            catalog(call);
        } else if (call.is("GET", "practice-content/packs/*")) {
            byte[] bytes = Files.readAllBytes(packPath());
            if (!call.parts[2].equals(pack.optString("version"))) throw notFound();
            call.header("Content-Type", "application/json");
            call.send(200, bytes);
        } else if (call.is("GET", "daily-scripture/rotation")) {
            String locale = locale(query.get("locale"));
            call.send(200, envelope(locale, daily(pack, locale, query)));
        } else if (call.is("GET", "practice-passages/themes")) {
            String locale = locale(query.get("locale"));
            call.send(200, envelope(locale, themes(pack, locale, query.get("scriptureId"),
                    query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT))));
        } else if (call.is("GET", "practice-passages")) {
            String locale = locale(query.get("locale"));
            if (!"random".equals(query.get("mode"))) throw new Call.HttpError(400, "INVALID_MODE", "Only mode=random is served.");
            List<Place> pool = places(pack, locale, query.get("scriptureId"), query.get("theme"), true);
            pool.removeIf(place -> place.paragraph.optString("id").equals(query.get("excludeParagraphId")));
            JSONArray items = new JSONArray();
            if (!pool.isEmpty()) {
                Place place = pool.get(random.nextInt(pool.size()));
                items.put(anchor(pack, place, 0, place.text().length()));
            }
            call.send(200, envelope(locale, object("contentVersion", pack.optString("version"), "items", items)));
        } else if (call.is("POST", "practice-knowledge/search")) {
            JSONObject body = call.json();
            String locale = locale(body.optString("locale"));
            String text = body.optString("query").trim();
            int limit = body.optInt("limit", 5);
            if (text.isEmpty() || text.length() > 120) throw new Call.HttpError(400, "INVALID_QUERY", "Enter 1 to 120 characters.");
            if (limit < 1 || limit > 5) throw new Call.HttpError(400, "INVALID_LIMIT", "The limit is 1 to 5.");
            call.send(200, envelope(locale, search(pack, locale, text, limit,
                    body.optString("scriptureId", null), body.optString("theme", null))));
        } else if (call.is("GET", "practice-knowledge/wheel")) {
            String locale = locale(query.get("locale"));
            int id = total(query.get("id"));
            call.send(200, envelope(locale, object("result", entry(pack, locale, id, version(pack, query.get("version"))))));
        } else if (call.is("GET", "practice-content/audio/*/*/*") || call.is("GET", "practice-content/audio-segments/*/*/*")) {
            String locale = locale(query.get("locale"));
            call.send(200, envelope(locale, audio(pack, locale, call.parts[2], call.parts[3], call.parts[4],
                    "audio-segments".equals(call.parts[1]))));
        } else if (call.is("GET", "media/practice-audio/*/*/*/*/*") || call.is("GET", "media/practice-audio-segments/*/*/*/*/*/*")) {
            media(call, pack);
        } else if (call.is("GET", "divination/content")) {
            String locale = locale(query.get("locale"));
            call.send(200, envelope(locale, divinationContent(pack, locale)));
        } else if (call.is("POST", "divination/casts")) {
            JSONObject body = call.json();
            String locale = locale(body.optString("locale"));
            call.send(200, envelope(locale, cast(pack, body, locale)));
        } else if (call.is("GET", "divination/results/*")) {
            String locale = locale(query.get("locale"));
            call.send(200, envelope(locale, entry(pack, locale, total(call.parts[2]),
                    version(pack, query.get("version")))));
        } else if (call.is("GET", "divination/report-readings/*")) {
            String locale = reportLocale(query.get("locale"));
            int total = total(call.parts[2]);
            JSONObject entry = entry(pack, locale, total, version(pack, query.get("version")));
            call.send(200, envelope(locale, object("id", total, "version", REPORT_VERSION,
                    "contentVersion", entry.optString("contentVersion"), "meaning", DivinationReportModel.reading(entry))));
        } else if (call.is("POST", "divination/reports")) {
            JSONObject body = call.json();
            String locale = reportLocale(body.optString("locale"));
            call.send(200, envelope(locale, report(pack, body, locale)));
        } else {
            throw notFound();
        }
    }

    private static JSONObject envelope(String locale, JSONObject data) {
        return object("locale", locale, "meta", object("contractVersion", "real-api.v1"), "data", data);
    }

    private static String locale(String value) {
        if (!LOCALES.contains(value)) throw new Call.HttpError(400, "INVALID_LOCALE", "The locale is en, zh-CN or zh-TW.");
        return value;
    }

    private static String reportLocale(String value) {
        if (!"zh-CN".equals(value)) throw new Call.HttpError(400, "UNSUPPORTED_LOCALE", "Reflection reports are written in zh-CN.");
        return value;
    }

    /** A total of the three casts, 0 to 189, as an entry's id; anything else names no entry. */
    private static int total(String value) {
        try {
            int total = Integer.parseInt(value);
            if (total >= 0 && total <= 189) return total;
        } catch (NumberFormatException ignored) {
        }
        throw notFound();
    }

    /** The value of a [en, zh-CN, zh-TW] array in stubs/data for the locale. */
    private static String text(JSONObject value, String key, String locale) throws JSONException {
        return value.getJSONArray(key).getString(LOCALES.indexOf(locale));
    }

    private static JSONObject data(String name) throws IOException, JSONException {
        return new JSONObject(Files.readString(StubServer.data(name)));
    }

    /** Scripture paragraphs of one locale, in pack order; themed only keeps the practice passages. */
    private static List<Place> places(JSONObject pack, String locale, String scriptureId, String theme, boolean themed)
            throws JSONException {
        List<Place> places = new ArrayList<>();
        JSONArray items = pack.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject edition = items.getJSONObject(i);
            if (!"SCRIPTURE".equals(edition.optString("kind")) || !locale.equals(edition.optString("locale"))
                    || scriptureId != null && !scriptureId.equals(edition.optString("id"))) continue;
            JSONArray chapters = edition.optJSONArray("chapters");
            for (int c = 0; chapters != null && c < chapters.length(); c++) {
                JSONArray paragraphs = chapters.getJSONObject(c).getJSONArray("paragraphs");
                for (int p = 0; p < paragraphs.length(); p++) {
                    Place place = new Place(edition, chapters.getJSONObject(c), paragraphs.getJSONObject(p));
                    if ((!themed || place.themes().length() > 0) && (theme == null || place.hasTheme(theme))) places.add(place);
                }
            }
        }
        return places;
    }

    private static Place place(JSONObject pack, String scriptureId, String locale, String paragraphId)
            throws JSONException {
        for (Place place : places(pack, locale, scriptureId, null, false)) {
            if (place.paragraph.optString("id").equals(paragraphId)) return place;
        }
        return null;
    }

    /** A scripture anchor: the span [offset, offset + length) of the paragraph, as the app's reader opens it. */
    private static JSONObject anchor(JSONObject pack, Place place, int offset, int length) {
        JSONObject source = place.edition.optJSONObject("source");
        return object("scriptureId", place.edition.optString("id"), "scriptureTitle", place.edition.optString("title"),
                "chapterId", place.chapter.optString("id"), "chapterTitle", place.chapter.optString("title"),
                "paragraphId", place.paragraph.optString("id"), "textLocale", place.edition.optString("locale"),
                "contentVersion", pack.optString("version"), "text", place.text().substring(offset, offset + length),
                "offsetUtf16", offset, "lengthUtf16", length,
                "source", object("title", source == null ? "" : source.optString("title"),
                        "edition", source == null ? "" : source.optString("edition")));
    }

    /** [start, end) of each sentence: up to 。！？ or a line break, or . ! ? before a space or the end. */
    private static List<int[]> sentences(String text) {
        List<int[]> spans = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean last = i + 1 == text.length();
            if (!last && "。！？\n".indexOf(c) < 0 && (".!?".indexOf(c) < 0 || text.charAt(i + 1) != ' ')) continue;
            int end = c == '\n' ? i : i + 1;
            while (start < end && Character.isWhitespace(text.charAt(start))) start++;
            if (start < end) spans.add(new int[] {start, end});
            start = i + 1;
        }
        return spans;
    }

    /** The day's quotes for the time zone's date: sentences of the practice passages, count further on each day. */
    private static JSONObject daily(JSONObject pack, String locale, Map<String, String> query) throws JSONException {
        ZoneId zone;
        try {
            zone = ZoneId.of(query.getOrDefault("timeZone", ""));
        } catch (DateTimeException error) {
            throw new Call.HttpError(400, "INVALID_TIME_ZONE", "Unknown time zone.");
        }
        int count;
        try {
            count = Integer.parseInt(query.getOrDefault("count", "5"));
        } catch (NumberFormatException error) {
            count = 0;
        }
        if (count < 1 || count > 10) throw new Call.HttpError(400, "INVALID_COUNT", "The count is 1 to 10.");
        LocalDate date = LocalDate.ofInstant(StubServer.now(), zone);
        List<JSONObject> quotes = new ArrayList<>();
        for (Place place : places(pack, locale, null, null, true)) {
            for (int[] span : sentences(place.text())) quotes.add(anchor(pack, place, span[0], span[1] - span[0]));
        }
        JSONArray items = new JSONArray();
        for (int i = 0; i < Math.min(count, quotes.size()); i++) {
            JSONObject quote = quotes.get(Math.floorMod(date.toEpochDay() * count + i, quotes.size()));
            put(quote, "requestedLocale", locale);
            put(quote, "date", date.toString());
            items.put(quote);
        }
        return object("date", date.toString(), "timeZone", zone.getId(), "items", items);
    }

    /** Themes that have practice passages in scope; q keeps those whose title, description or passages hold it. */
    private static JSONObject themes(JSONObject pack, String locale, String scriptureId, String q)
            throws IOException, JSONException {
        JSONObject data = data("practice-themes.json");
        List<Place> scope = places(pack, locale, scriptureId, null, true);
        JSONArray items = new JSONArray();
        JSONArray groups = new JSONArray();
        Set<String> used = new HashSet<>();
        JSONArray themes = data.getJSONArray("themes");
        for (int i = 0; i < themes.length(); i++) {
            JSONObject theme = themes.getJSONObject(i);
            String id = theme.getString("id");
            String title = text(theme, "title", locale);
            String description = text(theme, "description", locale);
            boolean found = false;
            boolean matched = (title + "\n" + description).toLowerCase(Locale.ROOT).contains(q);
            for (Place place : scope) {
                if (!place.hasTheme(id)) continue;
                found = true;
                matched |= place.text().toLowerCase(Locale.ROOT).contains(q);
            }
            if (!found || !matched) continue;
            items.put(object("id", id, "title", title, "description", description, "groupId", theme.getString("groupId")));
            used.add(theme.getString("groupId"));
        }
        JSONArray all = data.getJSONArray("groups");
        for (int i = 0; i < all.length(); i++) {
            JSONObject group = all.getJSONObject(i);
            if (used.contains(group.getString("id"))) groups.put(object("id", group.getString("id"),
                    "title", text(group, "title", locale), "description", text(group, "description", locale)));
        }
        return object("contentVersion", pack.optString("version"), "groups", groups, "items", items);
    }

    /**
     * Paragraphs holding the query exactly come first (EXACT); then, by the number of the query's
     * terms it shares, the best sentence of other paragraphs (SEMANTIC, with its range).
     */
    static JSONObject search(JSONObject pack, String locale, String query, int limit, String scriptureId, String theme)
            throws IOException, JSONException {
        JSONArray themes = data("practice-themes.json").getJSONArray("themes");
        List<String> terms = terms(query);
        List<JSONObject> exact = new ArrayList<>();
        List<JSONObject> near = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (Place place : places(pack, locale, scriptureId, theme, false)) {
            String text = place.text();
            JSONArray labels = new JSONArray();
            for (int i = 0; i < themes.length(); i++) {
                JSONObject value = themes.getJSONObject(i);
                if (place.hasTheme(value.getString("id"))) labels.put(object("themeId", value.getString("id"),
                        "title", text(value, "title", locale)));
            }
            JSONObject evidence = object("passage", anchor(pack, place, 0, text.length()), "themes", labels);
            if (text.contains(query)) {
                exact.add(object("match", "EXACT", "evidence", evidence));
                continue;
            }
            int best = 0;
            int[] range = null;
            for (int[] span : sentences(text)) {
                String sentence = text.substring(span[0], span[1]).toLowerCase(Locale.ROOT);
                int score = 0;
                for (String term : terms) if (sentence.contains(term)) score++;
                if (score > best) {
                    best = score;
                    range = span;
                }
            }
            if (range == null) continue;
            int at = 0;
            while (at < scores.size() && scores.get(at) >= best) at++;
            scores.add(at, best);
            near.add(at, object("match", "SEMANTIC", "evidence", evidence,
                    "semanticRange", object("offsetUtf16", range[0], "lengthUtf16", range[1] - range[0])));
        }
        exact.addAll(near);
        return object("contentVersion", pack.optString("version"), "mode", "HYBRID",
                "items", new JSONArray(exact.subList(0, Math.min(limit, exact.size()))));
    }

    /** The query's words of three letters or more (common ones left out) and its pairs of neighbouring Han characters. */
    private static List<String> terms(String query) {
        Set<String> terms = new LinkedHashSet<>();
        String lower = query.toLowerCase(Locale.ROOT);
        for (String word : lower.split("[^\\p{L}\\p{N}]+")) {
            if (word.length() >= 3 && !han(word.charAt(0)) && !STOP_WORDS.contains(word)) terms.add(word);
        }
        for (int i = 0; i + 1 < lower.length(); i++) {
            if (han(lower.charAt(i)) && han(lower.charAt(i + 1))) terms.add(lower.substring(i, i + 2));
        }
        return new ArrayList<>(terms);
    }

    private static boolean han(char value) {
        return Character.UnicodeScript.of(value) == Character.UnicodeScript.HAN;
    }

    private static void catalog(Call call) throws Exception {
        byte[] bytes = Files.readAllBytes(packPath());
        JSONObject pack = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        String version = pack.optString("version");
        String digest = System.getProperty("stubs.product.packDigest", sha256(bytes));
        String etag = "\"" + digest + "\"";
        call.header("ETag", etag);
        if (etag.equals(call.header("If-None-Match"))) {
            call.send(304, new byte[0]);
            return;
        }
        call.send(200, object("schemaVersion", pack.optInt("schemaVersion"), "currentVersion", version,
                "packs", array(object("version", version, "path", "/api/product/v1/practice-content/packs/" + version,
                        "sha256", digest, "bytes", bytes.length))));
    }

    static String sha256(byte[] value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte item : MessageDigest.getInstance("SHA-256").digest(value)) hex.append(String.format("%02x", item & 0xff));
        return hex.toString();
    }

    // ---- Chapter audio ----

    /** The server's recording for the chapter in the locale (zh-CN audio also serves zh-TW text), or null. */
    private static JSONObject recording(String book, String chapter, String locale)
            throws IOException, JSONException {
        JSONArray recordings = data("practice-audio.json").getJSONArray("recordings");
        for (int i = 0; i < recordings.length(); i++) {
            JSONObject recording = recordings.getJSONObject(i);
            String audioLocale = recording.getString("audioLocale");
            if (recording.getString("scriptureId").equals(book) && recording.getString("chapterId").equals(chapter)
                    && (audioLocale.equals(locale) || "zh-TW".equals(locale) && "zh-CN".equals(audioLocale))) return recording;
        }
        return null;
    }

    /**
     * The chapter's recording as one file or as parts (here one part), where its cues name this
     * pack's paragraphs in order; the parts must cover every paragraph.
     */
    private static JSONObject audio(JSONObject pack, String locale, String version, String book, String chapterId,
            boolean segmented) throws Exception {
        JSONObject recording = recording(book, chapterId, locale);
        Call.HttpError none = new Call.HttpError(404, "AUDIO_NOT_FOUND", "This chapter has no recording.");
        if (recording == null || !version.equals(pack.optString("version"))) throw none;
        List<String> paragraphs = new ArrayList<>();
        for (Place place : places(pack, locale, book, null, false)) {
            if (place.chapter.optString("id").equals(chapterId)) paragraphs.add(place.paragraph.optString("id"));
        }
        JSONArray cues = recording.getJSONArray("cues");
        int previous = -1;
        for (int i = 0; i < cues.length(); i++) {
            int index = paragraphs.indexOf(cues.getJSONObject(i).getString("paragraphId"));
            if (index <= previous || segmented && index != previous + 1) throw none;
            previous = index;
        }
        if (segmented && previous + 1 != paragraphs.size()) throw none;
        byte[] file = Files.readAllBytes(StubServer.data(recording.getString("file")));
        String audioLocale = recording.getString("audioLocale");
        String prefix = version + "/" + recording.getString("audioVersion") + "/" + book + "/" + chapterId + "/";
        JSONObject answer = object("contentVersion", version, "scriptureId", book, "chapterId", chapterId,
                "textLocale", locale, "audioLocale", audioLocale, "audioVersion", recording.getString("audioVersion"),
                "voiceId", recording.getString("voiceId"), "contentType", "audio/mpeg");
        JSONObject part = segmented ? object("partId", "part-001", "paragraphCount", cues.length(),
                "firstParagraph", cues.getJSONObject(0).getString("paragraphId"),
                "lastParagraph", cues.getJSONObject(cues.length() - 1).getString("paragraphId")) : answer;
        put(part, "url", segmented ? "/media/practice-audio-segments/" + prefix + "part-001/" + audioLocale + ".mp3"
                : "/media/practice-audio/" + prefix + audioLocale + ".mp3");
        put(part, "bytes", file.length);
        put(part, "durationMs", durationMs(file));
        put(part, "sha256", sha256(file));
        put(part, "cues", cues);
        if (segmented) {
            put(answer, "parts", array(part));
            put(answer, "totalDurationMs", durationMs(file));
            put(answer, "totalBytes", file.length);
        }
        return answer;
    }

    /** /media/practice-audio[-segments]/{version}/{audioVersion}/{book}/{chapter}[/part-001]/{locale}.mp3 */
    private static void media(Call call, JSONObject pack) throws Exception {
        String[] parts = call.parts;
        boolean segmented = parts.length == 8;
        String name = parts[parts.length - 1];
        JSONObject recording = recording(parts[4], parts[5], name.replaceFirst("\\.mp3$", ""));
        if (recording == null || !parts[2].equals(pack.optString("version"))
                || !parts[3].equals(recording.getString("audioVersion"))
                || !name.equals(recording.getString("audioLocale") + ".mp3")
                || segmented && !"part-001".equals(parts[6])) throw notFound();
        call.header("Content-Type", "audio/mpeg");
        call.send(200, Files.readAllBytes(StubServer.data(recording.getString("file"))));
    }

    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    /** The length of an MPEG layer III file, counted from its frame headers (after any ID3v2 tag). */
    static int durationMs(byte[] mp3) {
        int at = mp3.length > 10 && mp3[0] == 'I' && mp3[1] == 'D' && mp3[2] == '3'
                ? 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | (mp3[9] & 0x7f)) : 0;
        long samples = 0;
        int rate = 0;
        while (at + 4 <= mp3.length) {
            int header = (mp3[at] & 0xff) << 24 | (mp3[at + 1] & 0xff) << 16 | (mp3[at + 2] & 0xff) << 8 | (mp3[at + 3] & 0xff);
            // Version 3 is MPEG-1, 2 MPEG-2, 0 MPEG-2.5; layer 1 is layer III.
            int version = header >>> 19 & 3, layer = header >>> 17 & 3, bitrate = header >>> 12 & 15, rateIndex = header >>> 10 & 3;
            if (header >>> 21 != 0x7ff || version == 1 || layer != 1 || bitrate == 0 || bitrate == 15 || rateIndex == 3) break;
            rate = new int[] {44100, 48000, 32000}[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int perFrame = version == 3 ? 1152 : 576;
            samples += perFrame;
            at += perFrame / 8 * (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[bitrate] * 1000 / rate + (header >>> 9 & 1);
        }
        return rate == 0 ? 0 : (int) (samples * 1000 / rate);
    }

    // ---- Matter divination ----

    /** The divination content follows the pack: 20261201-r1 gives 20261201-v1. */
    private static String divinationVersion(JSONObject pack) {
        return pack.optString("version").replace("-r", "-v");
    }

    private static String version(JSONObject pack, String asked) {
        if (!divinationVersion(pack).equals(asked)) {
            throw new Call.HttpError(404, "DIVINATION_VERSION_UNKNOWN", "This divination content version is not served.");
        }
        return asked;
    }

    /** The divination sutra edition in the locale, else the zh-CN one. */
    private static String sutraLocale(JSONObject pack, String locale) throws JSONException {
        return places(pack, locale, DIVINATION, null, false).isEmpty() ? "zh-CN" : locale;
    }

    private static JSONObject divinationContent(JSONObject pack, String locale) throws IOException, JSONException {
        JSONObject data = data("divination-content.json");
        JSONObject content = object("contentVersion", divinationVersion(pack), "scriptureVersion", pack.optString("version"));
        for (String key : new String[] {"title", "subtitle", "introduction", "questionNotice", "simulationNotice"}) {
            put(content, key, text(data, key, locale));
        }
        for (String section : new String[] {"ritual", "wheelTypes", "reflection", "questionCategories"}) {
            JSONArray source = data.getJSONArray(section);
            JSONArray items = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                JSONObject item = source.getJSONObject(i);
                JSONObject value = object("id", item.getString("id"), "title", text(item, "title", locale));
                if (item.has("text")) {
                    Place place = place(pack, DIVINATION, sutraLocale(pack, locale), item.getString("anchor"));
                    put(value, "text", text(item, "text", locale));
                    put(value, "sourceAnchors", place == null ? new JSONArray() : array(anchor(pack, place, 0, place.text().length())));
                }
                items.put(value);
            }
            put(content, section, items);
        }
        JSONArray faces = new JSONArray();
        for (int wheel = 0; wheel < 6; wheel++) faces.put(array(3 * wheel + 1, 3 * wheel + 2, 3 * wheel + 3, 0));
        put(content, "rules", object("castCount", 3, "wheelType", 3, "blankValue", 0, "minTotal", 0, "maxTotal", 189,
                "minSecondsBetweenCasts", CAST_SPACING_SECONDS, "wheelFaces", faces));
        // Reflection reports are written in zh-CN only, by a stand-in rather than an external model.
        if ("zh-CN".equals(locale)) put(content, "reflectionReports", object("externalModel", false));
        return content;
    }

    /**
     * A cast of round 1 to 3: the server draws the six faces (each wheel's three numbers or blank)
     * and keeps the session; on round three the answer carries the entry for the total.
     */
    private JSONObject cast(JSONObject pack, JSONObject body, String locale) throws JSONException {
        String version = body.optString("contentVersion");
        String id = body.optString("sessionId");
        int round = body.optInt("round");
        if (!divinationVersion(pack).equals(version)) {
            throw new Call.HttpError(409, "DIVINATION_VERSION_MISMATCH", "The divination content has changed. Start again.");
        }
        if (!id.matches("[0-9a-f-]{8,64}")) throw new Call.HttpError(400, "INVALID_SESSION", "The session id is not valid.");
        Instant now = StubServer.now();
        Session session = sessions.get(id);
        if (session == null) {
            String commitment = body.optString("questionCommitment", null);
            if (round != 1) throw new Call.HttpError(404, "DIVINATION_SESSION_NOT_FOUND", "No such divination session.");
            if (commitment != null && !commitment.matches("[0-9a-f]{64}")) {
                throw new Call.HttpError(400, "INVALID_COMMITMENT", "The question commitment is not a SHA-256 digest.");
            }
            session = new Session(version, now.plusSeconds(SESSION_SECONDS), commitment);
            sessions.put(id, session);
        }
        // A round already cast answers with the receipt it was given, so a lost answer can be asked for again.
        if (round >= 1 && round <= session.receipts.size() && session.version.equals(version)) {
            return session.receipts.get(round - 1);
        }
        if (round != session.receipts.size() + 1 || !session.version.equals(version)) {
            throw new Call.HttpError(409, "DIVINATION_ROUND_CONFLICT", "Cast round " + (session.receipts.size() + 1) + " next.");
        }
        if (!now.isBefore(session.expiresAt)) {
            throw new Call.HttpError(410, "DIVINATION_SESSION_EXPIRED", "This divination session has expired.");
        }
        Instant next = session.lastCastAt == null ? now : session.lastCastAt.plusSeconds(CAST_SPACING_SECONDS);
        if (now.isBefore(next)) {
            throw new Call.HttpError(429, "DIVINATION_CAST_TOO_SOON", "Wait quietly before the next cast.")
                    .with("nextCastAvailableAt", next.toString());
        }
        JSONArray faces = new JSONArray();
        int subtotal = 0;
        for (int wheel = 0; wheel < 6; wheel++) {
            int face = random.nextInt(4);
            int value = face == 3 ? 0 : 3 * wheel + face + 1;
            faces.put(value);
            subtotal += value;
        }
        session.casts.put(object("round", round, "faces", faces, "subtotal", subtotal));
        session.lastCastAt = now;
        session.total += subtotal;
        JSONObject receipt = object("sessionId", id, "contentVersion", version, "round", round,
                "expiresAt", session.expiresAt.toString(), "casts", new JSONArray(session.casts.toString()),
                "nextCastAvailableAt", round == 3 ? null : now.plusSeconds(CAST_SPACING_SECONDS).toString(),
                "result", round == 3 ? object("total", session.total, "entry", entry(pack, locale, session.total, version)) : null);
        session.receipts.add(receipt);
        return receipt;
    }

    /**
     * The entry for a total: line total of the sutra's entries paragraph (0: the paragraph for no
     * entry), with the pack's reading note as interpretation and commentary.
     */
    private static JSONObject entry(JSONObject pack, String locale, int total, String version)
            throws JSONException {
        String sutra = sutraLocale(pack, locale);
        JSONObject notes = null;
        JSONArray items = pack.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (DIVINATION.equals(item.optString("id")) && sutra.equals(item.optString("locale"))) {
                notes = item.optJSONObject("divinationEntries");
            }
        }
        Call.HttpError none = new Call.HttpError(404, "DIVINATION_ENTRY_NOT_FOUND", "No entry for this total.");
        if (notes == null) throw none;
        Place place = place(pack, DIVINATION, sutra, notes.getString(total == 0 ? "blankParagraphId" : "entriesParagraphId"));
        if (place == null) throw none;
        String[] lines = place.text().split("\n", -1);
        if (total > lines.length || total > notes.getJSONArray("notes").length()) throw none;
        int offset = 0;
        for (int i = 0; i < total - 1; i++) offset += lines[i].length() + 1;
        int length = total == 0 ? place.text().length() : lines[total - 1].length();
        String note = total == 0 ? notes.getString("blankNote") : notes.getJSONArray("notes").getString(total - 1);
        JSONObject layer = object("label", notes.getString(total == 0 ? "blankLabel" : "label"), "text", note,
                "sources", new JSONArray());
        return object("id", total, "contentVersion", version, "kind", total == 0 ? "ALL_BLANK" : "NUMBERED",
                "scripture", anchor(pack, place, offset, length),
                "interpretation", object("status", "CANDIDATE", "text", note),
                "commentary", object("version", notes.getString("commentaryVersion"),
                        "reflectionNote", notes.getString("reflectionNote"), "plainLanguage", null,
                        "general", total == 0 ? null : layer, "blankContext", total == 0 ? layer : null));
    }

    /**
     * The reflection report of a finished session: only for the question whose commitment came
     * with the first cast, while the session lasts; the same nonce gets the same report.
     */
    private JSONObject report(JSONObject pack, JSONObject body, String locale) throws Exception {
        String id = body.optString("sessionId");
        Session session = sessions.get(id);
        if (session == null) throw new Call.HttpError(404, "DIVINATION_SESSION_NOT_FOUND", "No such divination session.");
        if (!session.version.equals(body.optString("contentVersion")) || session.receipts.size() < 3) {
            throw new Call.HttpError(409, "DIVINATION_NOT_COMPLETE", "Cast three times before asking for a report.");
        }
        if (!StubServer.now().isBefore(session.expiresAt)) {
            throw new Call.HttpError(410, "DIVINATION_SESSION_EXPIRED", "This divination session has expired.");
        }
        String question = body.optString("question");
        String nonce = body.optString("nonce");
        String preimage = String.join("\n", "example.divination.question.v1", id, nonce, question);
        if (session.commitment == null || !session.commitment.equals(sha256(preimage.getBytes(StandardCharsets.UTF_8)))) {
            throw new Call.HttpError(403, "DIVINATION_QUESTION_MISMATCH", "The question is not the one committed to at the first cast.");
        }
        JSONObject known = session.reports.get(nonce);
        if (known != null) return known;
        JSONObject entry = entry(pack, locale, session.total, session.version);
        JSONArray related = new JSONArray();
        JSONArray found = search(pack, locale, question, 2, null, null).getJSONArray("items");
        for (int i = 0; i < found.length(); i++) {
            related.put(object("evidence", object("passage", found.getJSONObject(i).getJSONObject("evidence").getJSONObject("passage"))));
        }
        JSONObject report = object("id", UUID.randomUUID().toString(), "sessionId", id, "contentVersion", session.version,
                "status", session.total == 0 ? "ALL_BLANK" : question.codePointCount(0, question.length()) < 4 ? "NEEDS_CONTEXT" : "APPLICABLE",
                "mode", "SCRIPTURE_GUIDED", "model", DivinationReportModel.NAME,
                "reading", object("id", session.total, "version", REPORT_VERSION, "meaning", DivinationReportModel.reading(entry)),
                "guidance", DivinationReportModel.guidance(question, entry), "relatedPassages", related);
        session.reports.put(nonce, report);
        return report;
    }
}
