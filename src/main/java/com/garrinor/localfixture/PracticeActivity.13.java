package com.garrinor.localfixture;

import android.app.Activity;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PracticeActivity extends Activity {
    private static final String CACHED_PACK_FILE = "practice-verified.json";

    private static final int CACHE_MAX_BYTES = 16 * 1024 * 1024;

    private enum RoutineStep { PREPARE, SETTLE, EXPAND, DEDICATE, NOTICE, CAUSES, RESPOND, VOW, REFLECT, RELEASE, QUIET }

    /**
     * There is a single thread, so background tasks run one at a time in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * This is volatile so that a read on another thread sees the latest pack published from the UI
     * thread.
     */
    private volatile JSONObject pack;

    private JSONObject local;

    private PracticeDivination divination;

    private String page = "";

    private String query = "";

    private String bundledPackDigest;

    private boolean foreground;

    private final Map<String, Long> archiveTimes = new HashMap<>();

    private String activeArchiveId;

    private long activeArchiveSince;

    private long activeArchiveUntil;

    private LinearLayout content;

    private PracticeReaderView reader;

    private PracticeSituationReflection reflection;

    private Runnable removeSystemBack;

    private LinearLayout dailyCard;

    private String routineId;

    private String routineKind;

    private int routineStep;

    private long movementDeadline;

    private Runnable routineTick;

    // Reads the old JSON cache and, if it still verifies, rewrites it in the current format.
    private CachedPracticePack migrateLegacyPack(String installedVersion) {
        try (
                var stream = openFileInput(CACHED_PACK_FILE);
                var reader = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8))
        ) {
            String digest = "";
            String etag = "";
            byte[] raw = null;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "sha256" -> {
                        digest = reader.nextString();
                        // A cache holding the bundled pack is never migrated. The method returns
                        // before reading the rest of the object.
                        if (digest.equals(bundledPackDigest)) return null;
                    }
                    case "etag" -> {
                        if (reader.peek() == JsonToken.NULL) {
                            reader.nextNull();
                        } else {
                            etag = reader.nextString();
                        }
                    }
                    case "raw" -> raw = reader.nextString().getBytes(StandardCharsets.UTF_8);
                    default -> reader.skipValue();
                }
            }
            reader.endObject();
            if (raw == null || raw.length > CACHE_MAX_BYTES) return null;
            var cached = readCachedPack(raw, digest, etag, installedVersion);
            if (cached != null) {
                // A failed rewrite does not stop the verified pack from being returned.
                try { writeVerifiedPack(raw, digest, etag); } catch (IOException ignored) {}
            }
            return cached;
        } catch (Exception ignored) {
            return null;
        }
    }

    private CachedPracticePack readCachedPack(
            byte[] raw,
            String digest,
            String etag,
            String installedVersion
    ) throws Exception {
        // The stored digest must equal the lowercase hex SHA-256 of the raw bytes.
        if (!sha256(raw).equals(digest)) return null;
        // For the bundled pack, the content is left null and no decoding is done.
        if (digest.equals(bundledPackDigest)) return new CachedPracticePack(digest, etag, null);
        var cached = decodePack(raw);
        // Because of &&, the version has already matched the validPack pattern when olderPack
        // runs.
        if (validPack(cached) && !olderPack(cached.optString("version"), installedVersion)) {
            return new CachedPracticePack(digest, etag, cached);
        }
        return null;
    }

    private void writeVerifiedPack(byte[] raw, String digest, String etag) throws IOException {
        var file = verifiedPackFile();
        var output = file.startWrite();
        try {
            var data = new DataOutputStream(output);
            data.writeUTF(digest);
            data.writeUTF(etag == null ? "" : etag);
            // No length prefix is written for the pack: the digest and etag come first as
            // modified-UTF-8 strings, and the raw bytes run to the end of the file. A null etag is
            // stored as an empty string.
            data.write(raw);
            file.finishWrite(output);
        } catch (IOException e) {
            file.failWrite(output);
            throw e;
        }
    }

    private static JSONObject decodePack(byte[] raw) throws IOException, JSONException {
        try (var reader = new JsonReader(new InputStreamReader(new ByteArrayInputStream(raw), StandardCharsets.UTF_8))) {
            var value = (JSONObject) readPackValue(reader);
            // Trailing content after the first value rejects the whole pack.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw new IOException("Unexpected data after practice pack");
            return value;
        }
    }

    private static Object readPackValue(JsonReader reader) throws IOException, JSONException {
        return switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                var object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) object.put(reader.nextName(), readPackValue(reader));
                reader.endObject();
                yield object;
            }
            case BEGIN_ARRAY -> {
                var array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) array.put(readPackValue(reader));
                reader.endArray();
                yield array;
            }
            case STRING -> reader.nextString();
            case NUMBER -> {
                // Integers stay exact as Long; everything else becomes Double.
                var raw = reader.nextString();
                Object number;
                try {
                    // Integers outside the long range fail here and fall back to Double, which
                    // loses precision.
                    number = Long.valueOf(raw);
                } catch (NumberFormatException ignored) {
                    number = Double.valueOf(raw);
                }
                yield number;
            }
            case BOOLEAN -> reader.nextBoolean();
            case NULL -> {
                reader.nextNull();
                yield JSONObject.NULL;
            }
            default -> throw new IOException("Unexpected practice pack token");
        };
    }

    private void publishPack(JSONObject value) {
        runOnUiThread(() -> {
            // The pack is delivered on the UI thread and dropped once the activity is finishing.
            // The screen is re-rendered only when no reader or page is open.
            if (isFinishing() || isDestroyed()) return;
            pack = value;
            if (reader == null && page.isEmpty()) render();
        });
    }

    private static boolean olderPack(String version, String installedVersion) {
        // An empty installed version makes every pack count as not older. Any other installed
        // version must have the same shape, or substring or parseInt throws.
        if (installedVersion.isEmpty()) return false;
        // Versions have the form of eight digits, "-r", then a revision. The first eight
        // characters compare as text, and characters from index 10 on compare as an integer. With
        // equal prefixes, r12 against r3 compares 12 with 3, so r12 is newer even though it sorts
        // first as text.
        var dateDelta = version.substring(0, 8).compareTo(installedVersion.substring(0, 8));
        if (dateDelta != 0) return dateDelta < 0;
        return Integer.parseInt(version.substring(10))
                < Integer.parseInt(installedVersion.substring(10));
    }

    private boolean validPack(JSONObject value) {
        if (value.optInt("schemaVersion") != 1
                || !value.optString("version").matches("[0-9]{8}-r[1-9][0-9]{0,5}")) return false;
        var items = array(value, "items");
        for (int index = 0; index < items.length(); index++) {
            var item = items.optJSONObject(index);
            if (item == null || !"daily-original-vow-practice".equals(item.optString("id"))
                    || !"zh-CN".equals(item.optString("locale"))) continue;
            // Only the first matching item decides the result, and it must have exactly four
            // steps.
            return array(item, "steps").length() == 4;
        }
        return false;
    }

    static HttpURLConnection connection(String value) throws Exception {
        var connection = (HttpURLConnection) new URL(value).openConnection();
        // Redirects are not followed. A 3xx response reaches the caller as it is.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(10_000);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    static byte[] readBytes(InputStream input, int maxBytes) throws IOException {
        var output = new ByteArrayOutputStream();
        var buffer = new byte[8 * 1024];
        while (true) {
            var count = input.read(buffer);
            if (count == -1) return output.toByteArray();
            // A stream of exactly maxBytes is accepted. Only a read that would go past it throws.
            if (output.size() + count > maxBytes) throw new IOException("Content too large");
            output.write(buffer, 0, count);
        }
    }

    private static String sha256(byte[] value) throws Exception {
        var hex = new StringBuilder(64);
        for (var item : MessageDigest.getInstance("SHA-256").digest(value)) {
            hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return hex.toString();
    }

    static JSONObject find(JSONArray values, String id) {
        return find(values, "id", id);
    }

    private static JSONObject find(JSONArray values, String key, String value) {
        for (int index = 0; index < values.length(); index++) {
            var item = values.optJSONObject(index);
            // Entries that are not objects are skipped, and the first match wins.
            if (item != null && value.equals(item.optString(key))) return item;
        }
        return null;
    }

    static JSONArray array(JSONObject value, String key) {
        var result = value.optJSONArray(key);
        // A missing or non-array value gives a new empty array that is not attached to value, so
        // changes to it are not kept.
        return result == null ? new JSONArray() : result;
    }

    private static JSONObject object(String value) {
        try {
            return new JSONObject(value);
        } catch (JSONException ignored) {
            // Malformed JSON gives an empty object instead of an error.
            return new JSONObject();
        }
    }

    static JSONObject copy(JSONObject value) {
        // This copies by a round trip through text, so nested objects are not shared with the
        // original.
        return object(value.toString());
    }

    static void put(JSONObject value, String key, Object item) {
        try {
            value.put(key, item);
        } catch (JSONException e) {
            // JSONException is rethrown unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    // Adds the time spent on the active routine page and restarts the clock, capped at the movement deadline.
    private void syncArchiveClock() {
        var now = SystemClock.elapsedRealtime();
        if (activeArchiveId != null && this.archiveTimes.containsKey(activeArchiveId)) {
            // Time counts only until the deadline and never goes negative. With since 1000, until
            // 4000 and now 6000, this adds 3000 ms.
            var visible = Math.max(0, Math.min(now, activeArchiveUntil) - activeArchiveSince);
            this.archiveTimes.put(activeArchiveId, this.archiveTimes.get(activeArchiveId) + visible);
        }
        activeArchiveId = null;
        // In the background, the open interval is closed and no new one starts.
        if (!foreground) return;
        String pageId = "routine".equals(page) ? routineId : null;
        long limit = Long.MAX_VALUE;
        if (pageId != null && "mindful-movement".equals(routineKind)
                && routineStep == RoutineStep.SETTLE.ordinal()) {
            limit = movementDeadline;
        }
        // Only ids already present in archiveTimes are timed. A deadline that has already passed
        // starts no clock.
        if (limit > now && pageId != null && this.archiveTimes.containsKey(pageId)) {
            activeArchiveId = pageId;
            activeArchiveSince = now;
            activeArchiveUntil = limit;
        }
    }

    private void recordArchiveTime(String artifactId, JSONObject result) {
        syncArchiveClock();
        // The sync comes first so an interval that is still open is included. Whole seconds are
        // truncated, so 2999 ms is stored as 2.
        var elapsedMs = this.archiveTimes.get(artifactId);
        if (elapsedMs != null) put(result, "elapsed", elapsedMs / 1_000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        foreground = true;
        reflection.resume("situation".equals(page));
        if (isTimedPage(page) && local.optJSONObject(timedKey("movement".equals(page))) != null
                && !local.optJSONObject(timedKey("movement".equals(page))).optBoolean("finished")) render();
        // This runs after foreground is set, so a clock for the current routine page starts again.
        syncArchiveClock();
        if (dailyCard != null) {
            loadDailyScripture();
            fillDailyCard();
        }
    }

    @Override
    protected void onPause() {
        // This must be cleared before syncing, so the clock closes the open interval without
        // starting a new one.
        foreground = false;
        reflection.pause();
        syncArchiveClock();
        stopDailyRotation();
        if (reader != null) {
            reader.savePosition();
            reader.stopSpeech();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        stopDailyRotation();
        if (routineTick != null) getWindow().getDecorView().removeCallbacks(routineTick);
        if (divination != null) divination.close();
        if (reflection != null) reflection.destroy();
        if (reader != null) reader.release();
        if (removeSystemBack != null) removeSystemBack.run();
        // Queued work is dropped and the running task is interrupted.
        worker.shutdownNow();
        super.onDestroy();
    }

    private static final class KnowledgeLookup {
        boolean failed;
        JSONArray items;
        final String query;
        final String locale;
        final String book;
        final String theme;

        KnowledgeLookup(String query, String locale, String book, String theme) {
            this.query = query;
            this.locale = locale;
            this.book = book;
            this.theme = theme;
        }
    }

    private record PassageScope(String book, String theme, String method) {
        PassageScope(String book, String theme) {
            this(book, theme, null);
        }
    }

    private record CachedPracticePack(
            String digest,
            String etag,
            JSONObject content
    ) {
    }

    private record VowTraceRow(String key, String id, String title, String summary, long date) {
    }
}
