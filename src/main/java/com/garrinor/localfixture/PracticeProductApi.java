/*
 * Wraps the JSON HTTP calls to a product API and a scripture API whose base URLs come from the
 * app's manifest metadata. The constructor validates both bases, and the scripture base falls back
 * to the product base when its own value is missing or rejected. Each public method builds a path,
 * a query and optionally a JSON POST body, then calls request. request checks the response
 * envelope's locale and contract version and returns its data object, or throws Failure for a
 * non-200 status. Some methods retry another endpoint after any exception, and searchKnowledge
 * also checks every returned passage and narrows its text to the match.
 */
package com.garrinor.localfixture;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PracticeProductApi {
    /**
     * Thrown for every non-200 response; optString leaves code and nextCastAvailableAt as empty
     * strings when the body lacks those keys, including the empty body used when no error stream
     * exists.
     */
    static final class Failure extends IOException {
        final int status;
        final String code;
        final String nextCastAvailableAt;
        Failure(int status, JSONObject body) {
            this.status = status; code = body.optString("code"); nextCastAvailableAt = body.optString("nextCastAvailableAt");
        }
    }
    private final String base;
    private final String scriptureBase;

    /**
     * If the package lookup fails or there is no metadata, both bases stay empty, configured()
     * returns false and every request throws before connecting.
     */
    PracticeProductApi(Context context) {
        String validProduct = ""; String validScripture = "";
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            if (meta != null) {
                // The debuggable flag only decides whether validBase may accept a plain http
                // emulator or loopback host.
                boolean debuggable = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                validProduct = validBase(meta.getString("com.garrinor.PRODUCT_API_BASE_URL", ""), debuggable);
                validScripture = validBase(meta.getString("com.garrinor.SCRIPTURE_API_BASE_URL", ""), debuggable);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        base = validProduct;
        // A rejected or absent scripture URL reuses the product base, so scripture calls still
        // work with a single configured server.
        scriptureBase = validScripture.isEmpty() ? validProduct : validScripture;
    }

    // Plain http is only accepted for local hosts in debuggable builds.
    private static String validBase(String configured, boolean debuggable) {
        try {
            URI uri = URI.create(configured);
            String host = uri.getHost();
            boolean localDebug = debuggable
                && ("10.0.2.2".equals(host) || "127.0.0.1".equals(host));
            if (host != null && uri.getUserInfo() == null && uri.getQuery() == null
                    && uri.getFragment() == null && uri.getPath().endsWith("/api/product/v1")
                    && ("https".equals(uri.getScheme())
                    || (localDebug && "http".equals(uri.getScheme())))) {
                return uri.toString();
            }
        } catch (IllegalArgumentException ignored) {
        }
        return "";
    }

    boolean configured() { return !base.isEmpty(); }

    String scriptureBase() { return scriptureBase; }

    JSONObject content(String locale) throws Exception {
        return request(base, "/divination/content?locale=" + encode(locale), locale, null);
    }
    /**
     * Tries the knowledge wheel on the scripture base first and accepts it only if
     * DivinationContract.entry returns normally and the scripture language equals the requested
     * locale.
     */
    JSONObject result(int id, String version, String locale) throws Exception {
        String suffix = "?locale=" + encode(locale) + "&version=" + encode(version);
        try {
            JSONObject result = request(scriptureBase,
                "/practice-knowledge/wheel" + suffix + "&id=" + id, locale, null)
                .getJSONObject("result");
            DivinationContract.entry(result, id, version);
            if (!locale.equals(result.getJSONObject("scripture").getString("textLocale")))
                throw new JSONException("Invalid wheel language");
            return result;
        } catch (Exception knowledgeUnavailable) {
            return request(base, "/divination/results/" + id + suffix, locale, null);
        }
    }
    JSONObject cast(String version, String session, int round, String locale,
                    String questionCommitment) throws Exception {
        JSONObject body = new JSONObject().put("contentVersion", version)
            .put("sessionId", session).put("round", round).put("locale", locale);
        // A null commitment is left out of the body rather than sent as a JSON null.
        if (questionCommitment != null) body.put("questionCommitment", questionCommitment);
        return request(base, "/divination/casts", locale, body);
    }
    JSONObject divinationReportReading(String version, int result, String locale)
            throws Exception {
        return request(base, "/divination/report-readings/" + result + "?locale=" + encode(locale)
            + "&version=" + encode(version), locale, null);
    }
    JSONObject divinationReport(String version, String session, String locale, String nonce,
                                String question, boolean external) throws Exception {
        JSONObject body = new JSONObject().put("contentVersion", version)
            .put("sessionId", session).put("locale", locale)
            .put("nonce", nonce).put("question", question).put("allowExternalModel", external);
        return request(base, "/divination/reports", locale, body);
    }
    /**
     * The first attempt asks for ten entries; after any exception the same query is sent again
     * without count and its result or error is returned.
     */
    JSONObject dailyScripture(String locale, String timeZone) throws Exception {
        String suffix = "/daily-scripture/rotation?locale=" + encode(locale)
            + "&timeZone=" + encode(timeZone);
        try {
            return request(scriptureBase, suffix + "&count=10", locale, null);
        } catch (Exception ignored) {
            return request(scriptureBase, suffix, locale, null);
        }
    }
    /**
     * Returns at most five passage objects; each has been checked against the request and narrowed
     * to the part that matched.
     */
    JSONArray searchKnowledge(String locale, String query, String scriptureId,
                              String theme) throws Exception {
        JSONObject body = new JSONObject().put("locale", locale).put("query", query)
            .put("limit", 5);
        if (scriptureId != null) body.put("scriptureId", scriptureId);
        if (theme != null) body.put("theme", theme);
        JSONObject response = request(scriptureBase, "/practice-knowledge/search",
            locale, body);
        String version = response.getString("contentVersion");
        String coverage = response.getString("mode");
        JSONArray source = response.getJSONArray("items");
        // The version must be eight digits, -r and a revision from 1 to 999999 with no leading
        // zero; more than the five requested items is also rejected.
        if (!version.matches("[0-9]{8}-r[1-9][0-9]{0,5}")
                || (!"HYBRID".equals(coverage) && !"EXACT_ONLY".equals(coverage))
                || source.length() > 5) throw new JSONException("Invalid knowledge response");
        JSONArray passages = new JSONArray();
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.getJSONObject(index);
            JSONObject evidence = item.getJSONObject("evidence");
            JSONObject passage = evidence.getJSONObject("passage");
            String itemText = passage.getString("text");
            // Each passage must cover its whole text (offset 0, length equal to its UTF-16 length)
            // in the requested locale and version, and must honour the scripture and theme filters
            // sent in the request.
            if (!validSourceId(passage.getString("scriptureId")) || !validSourceId(passage.getString("chapterId"))
                    || !validSourceId(passage.getString("paragraphId"))
                    || !locale.equals(passage.getString("textLocale")) || !version.equals(passage.getString("contentVersion"))
                    || itemText.trim().isEmpty() || passage.getInt("offsetUtf16") != 0
                    || passage.getInt("lengthUtf16") != itemText.length()
                    || scriptureId != null && !scriptureId.equals(passage.getString("scriptureId"))
                    || theme != null && !hasTheme(evidence.getJSONArray("themes"), theme))
                throw new JSONException("Invalid knowledge anchor");
            String itemMatch = item.getString("match");
            int offset; int length;
            switch (itemMatch) {
                // indexOf is case-sensitive; for text "abc def" and query "def" the offset is 4
                // and the length 3, and a query not found gives -1.
                case "EXACT" -> { offset = itemText.indexOf(query); length = query.length(); }
                case "SEMANTIC" -> {
                    JSONObject range = item.getJSONObject("semanticRange");
                    offset = range.getInt("offsetUtf16"); length = range.getInt("lengthUtf16");
                    // The range must fit inside the text: with text length 10, offset 7 and length
                    // 4 fail because 7 > 10 - 4.
                    if (offset < 0 || length < 1 || offset > itemText.length() - length)
                        throw new JSONException("Invalid knowledge range");
                }
                default -> throw new JSONException("Invalid knowledge match type");
            }
            // When an EXACT query is not found the passage is kept whole; otherwise the response's
            // own object is changed in place before being added.
            if (offset >= 0) passage.put("text", itemText.substring(offset, offset + length))
                .put("offsetUtf16", offset).put("lengthUtf16", length);
            passages.put(passage);
        }
        return passages;
    }

    private static boolean hasTheme(JSONArray source, String expected) throws JSONException {
        for (int index = 0; index < source.length(); index++) {
            if (expected.equals(source.getJSONObject(index).getString("themeId"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts lowercase letters and digits in segments joined by single hyphens, 1 to 128
     * characters in total, with the lookahead enforcing the length.
     */
    private static boolean validSourceId(String value) {
        return value.matches("(?=.{1,128}$)[a-z0-9]+(?:-[a-z0-9]+)*");
    }

    /**
     * query must be non-null; an empty query and a null scriptureId are left out of the URL.
     */
    JSONObject passageThemes(String locale, String scriptureId, String query) throws Exception {
        String suffix = "/practice-passages/themes?locale=" + encode(locale);
        if (scriptureId != null) suffix += "&scriptureId=" + encode(scriptureId);
        if (!query.isEmpty()) suffix += "&q=" + encode(query);
        return request(scriptureBase, suffix, locale, null);
    }

    JSONObject randomPassage(String locale, String scriptureId, String theme,
                             String excludeParagraphId) throws Exception {
        String suffix = "/practice-passages?mode=random&locale=" + encode(locale);
        if (scriptureId != null) suffix += "&scriptureId=" + encode(scriptureId);
        if (theme != null) suffix += "&theme=" + encode(theme);
        // An id that fails the same pattern as validSourceId is dropped silently instead of
        // causing an error.
        if (excludeParagraphId != null && excludeParagraphId.matches(
                "(?=.{1,128}$)[a-z0-9]+(?:-[a-z0-9]+)*")) {
            suffix += "&excludeParagraphId=" + encode(excludeParagraphId);
        }
        return request(scriptureBase, suffix, locale, null);
    }

    JSONObject chapterAudio(String scriptureId, String chapterId, String paragraphId,
                            String locale, boolean persistedSegments) throws Exception {
        // The flag only switches the path segment; each id is encoded as its own path segment.
        String kind = persistedSegments ? "audio-segments" : "audio";
        return request(scriptureBase, "/practice-content/" + kind + "/" + encode(scriptureId)
            + "/" + encode(chapterId) + "/" + encode(paragraphId) + "?locale="
            + encode(locale), locale, null);
    }

    /**
     * Percent-encodes each value so characters such as / or & cannot change the path or query
     * structure.
     */
    private static String encode(String value) {
        return Uri.encode(value);
    }

    private JSONObject request(String apiBase, String suffix, String locale, JSONObject body)
            throws Exception {
        // Checked first, so an unconfigured base fails without opening a connection.
        if (apiBase.isEmpty()) throw new IOException("Practice product endpoint is unavailable");
        HttpURLConnection connection = PracticeActivity.connection(apiBase + suffix);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept-Language", locale);
        try {
            // Without a body no method is set, so the connection keeps its default GET.
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The length is fixed from the UTF-8 bytes, not from the string length, because
                // they differ for non-ASCII text.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            int status = connection.getResponseCode();
            // Only 200 counts as success; every other status reads the error stream so its body
            // can fill Failure.
            try (InputStream input = status == 200 ? connection.getInputStream()
                    : connection.getErrorStream()) {
                if (input == null) throw new Failure(status, new JSONObject());
                JSONObject envelope = new JSONObject(new String(
                    PracticeActivity.readBytes(input, 512 * 1024), StandardCharsets.UTF_8));
                if (status != 200) throw new Failure(status, envelope);
                // The envelope must echo the requested locale and the exact contract version, or
                // the call fails even with status 200.
                if (!locale.equals(envelope.getString("locale")) || !"real-api.v1".equals(
                        envelope.getJSONObject("meta").getString("contractVersion"))) {
                    throw new IOException("Invalid practice API envelope");
                }
                return envelope.getJSONObject("data");
            }
        } finally {
            // Runs on success and on every exception, including Failure.
            connection.disconnect();
        }
    }
}
