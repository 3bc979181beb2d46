/*
 * Wraps calls to an energy service below a base ending in "/api/real/v1". Each call sends a bearer
 * token, and optionally a locale, an idempotency key and a JSON body; it returns a checked
 * Envelope or throws a Failure. request performs the HTTP exchange and passes each 2xx body to
 * validate. writeWithReadback recovers a write's outcome after a status-0 failure by reading
 * "/operations/{key}". PendingWrites holds at most one write per fingerprint, so a retry reuses
 * the same idempotency key. A static ReadObserver, shared by all instances, is told about GET
 * requests and responses by category.
 */
package com.garrinor.localfixture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class EnergyClient {
    static final String CONTRACT_VERSION = "energy-api.v1";
    static final String CONTENT_VERSION = "energy-content.v1";
    private final String baseUrl;

    /**
     * Status 0 marks a failure with no HTTP status: bad configuration, a network error, an invalid
     * response or a blocked pending write. writeWithReadback depends on that value to decide
     * whether a lookup is worthwhile.
     */
    static final class Failure extends Exception {
        final String code;
        final int status;
        Failure(String code, int status, String message) {
            super(message);
            this.code = code;
            this.status = status;
        }
    }

    /**
     * Holds the locale and data of a response that passed validate. The accessors throw
     * INVALID_RESPONSE when data is not the JSON shape the caller expects.
     */
    static final class Envelope {
        final String locale;
        final Object data;
        Envelope(String locale, Object data) {
            this.locale = locale;
            this.data = data;
        }
        JSONObject object() throws Failure {
            if (!(data instanceof JSONObject)) {
                throw invalid();
            }
            return (JSONObject) data;
        }
        JSONArray array() throws Failure {
            if (!(data instanceof JSONArray)) {
                throw invalid();
            }
            return (JSONArray) data;
        }
        /**
         * A JSON null in data (JSONObject.NULL) becomes a Java null, while any other value must be
         * an object.
         */
        JSONObject nullableObject() throws Failure {
            if (data == JSONObject.NULL) {
                return null;
            }
            return object();
        }
    }

    /**
     * The base must end exactly with "/api/real/v1", so a trailing slash is rejected. For example,
     * "X/api/real/v1" gives a baseUrl of "X/api/real/v1/energy".
     */
    EnergyClient(String serviceBase) throws Failure {
        if (serviceBase == null || !serviceBase.endsWith("/api/real/v1")) {
            throw new Failure("CONTRACT_UNAVAILABLE", 0, "Energy service is not configured.");
        }
        baseUrl = serviceBase + "/energy";
    }

    Envelope get(String path, String token, String locale) throws Failure {
        return request(path, "GET", token, locale, null, null);
    }

    Envelope write(String path, String method, String token, String locale,
                   JSONObject body, String idempotencyKey) throws Failure {
        return request(path, method, token, locale, body, idempotencyKey);
    }

    /**
     * Lets writeWithReadback fetch a token separately for the write and for the later lookup.
     */
    interface TokenProvider {
        String token() throws Failure;
    }

    interface ReadObserver {
        void request(String category, String locale);
        void response(String category, String locale);
    }
    /**
     * The observer is static and volatile, so one observer set through observeReads applies to
     * every client; null turns notification off.
     */
    private static volatile ReadObserver readObserver;
    static void observeReads(ReadObserver observer) {
        readObserver = observer;
    }
    /**
     * Prefixes are tested in order, so "/operations/abc" maps to OPERATIONS. A path without a
     * leading slash falls to OTHER, even though request still adds the slash when it builds the
     * URL.
     */
    private static String category(String path) {
        if (path.startsWith("/bootstrap")) return "BOOTSTRAP";
        if (path.startsWith("/topics")) return "TOPICS";
        if (path.startsWith("/trajectory")) return "TRAJECTORY";
        if (path.startsWith("/practices")) return "PRACTICES";
        if (path.startsWith("/permission")) return "PERMISSION";
        if (path.startsWith("/operations")) return "OPERATIONS";
        return "OTHER";
    }
    Envelope writeWithReadback(String path, String method, String token, String locale,
                               JSONObject body, String key) throws Failure {
        // Wraps the fixed token so both the write and the lookup use it.
        return writeWithReadback(path, method, () -> token, locale, body, key);
    }
    Envelope writeWithReadback(String path, String method, TokenProvider tokens,
                               String locale, JSONObject body, String key) throws Failure {
        try {
            return write(path, method, tokens.token(), locale, body, key);
        } catch (Failure failure) {
            // A response with an HTTP status is a definite answer from the server, so only
            // status-0 failures lead to a lookup.
            if (failure.status != 0) throw failure;
            // A transport failure may hide a completed write; look it up by its idempotency key.
            // A failed lookup says nothing of the write, so the original failure is rethrown.
            Envelope operation;
            JSONObject operationObject;
            try {
                operation = get("/operations/" + key, tokens.token(), locale);
                operationObject = operation.object();
            } catch (Failure lookup) {
                throw failure;
            }
            // The readback counts only when every check passes: the key matches, the status is
            // COMPLETED, httpStatus is a Number from 200 to 299, resultKind is a known kind, and
            // result is an object. For example, httpStatus 201 passes, but the string "200" fails
            // because it is not a Number.
            if (!key.equals(operationObject.optString("idempotencyKey"))
                    || !"COMPLETED".equals(operationObject.optString("status"))
                    || !(operationObject.opt("httpStatus") instanceof Number)
                    || operationObject.optInt("httpStatus") < 200
                    || operationObject.optInt("httpStatus") > 299
                    || !OPERATION_RESULT_KINDS.contains(operationObject.optString("resultKind"))
                    || !(operationObject.opt("result") instanceof JSONObject)) {
                throw failure;
            }
            // The stored result becomes the data, tagged with the lookup's locale; get has already
            // matched that locale to the one requested.
            return new Envelope(operation.locale, operationObject.optJSONObject("result"));
        }
    }
    static final class PendingWrite {
        final String fingerprint;
        final String key;
        final String path;
        final String method;
        final String locale;
        final JSONObject body;
        PendingWrite(String fingerprint, String key, String path, String method,
                     String locale, JSONObject body) {
            this.fingerprint = fingerprint;
            this.key = key;
            this.path = path;
            this.method = method;
            this.locale = locale;
            this.body = body;
        }
    }
    /**
     * A synchronized map allows only one pending write at a time. A different fingerprint is
     * refused while any entry exists.
     */
    static final class PendingWrites {
        private final Map<String, PendingWrite> values = new HashMap<>();
        synchronized PendingWrite begin(String fingerprint, String path, String method,
                                        String locale, JSONObject body) throws Failure {
            PendingWrite existing = values.get(fingerprint);
            // A repeat with the same fingerprint returns the stored entry, so the retry sends the
            // same Idempotency-Key and body.
            if (existing != null) return existing;
            if (!values.isEmpty()) {
                throw new Failure("PENDING_WRITE", 0, "Retry or discard the pending energy change first.");
            }
            try {
                PendingWrite pending = new PendingWrite(fingerprint, newIdempotencyKey(), path,
                        method, locale, body == null ? null : new JSONObject(body.toString()));
                values.put(fingerprint, pending);
                return pending;
            } catch (Exception ignored) {
                throw new Failure("INVALID_REQUEST", 0, "The energy request could not be retained for retry.");
            }
        }
        /**
         * Removing the entry frees the single slot for the next begin; an unknown fingerprint is a
         * no-op.
         */
        synchronized void confirmed(String fingerprint) {
            values.remove(fingerprint);
        }
        synchronized void definitiveFailure(String fingerprint) {
            values.remove(fingerprint);
        }
        synchronized void clear() {
            values.clear();
        }
    }
    static String newIdempotencyKey() {
        return UUID.randomUUID().toString();
    }

    private Envelope request(String path, String method, String token, String locale,
                             JSONObject body, String idempotencyKey) throws Failure {
        HttpURLConnection connection = null;
        try {
            String category = category(path);
            ReadObserver observer = readObserver;
            // Only GET requests are reported to the observer; writes are not.
            if ("GET".equals(method) && observer != null) {
                observer.request(category, locale);
            }
            // A leading slash is added if missing, so "topics" and "/topics" reach the same URL.
            URL url = new URL(baseUrl + (path.startsWith("/") ? path : "/" + path));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            // Timeouts are 10 s to connect and 60 s to read. A timeout lands in the generic catch
            // and becomes NETWORK_UNAVAILABLE.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(60_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-GarriNor-Native", "1");
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (locale != null) {
                connection.setRequestProperty("Accept-Language", locale);
            }
            if (idempotencyKey != null) {
                connection.setRequestProperty("Idempotency-Key", idempotencyKey);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Writing the body at this point makes the method switch to sending the request
                // before getResponseCode is read.
                connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String text = stream == null ? "" : new String(readAll(stream), StandardCharsets.UTF_8);
            // A body that is not JSON throws here and is reported as NETWORK_UNAVAILABLE, for
            // error statuses as well.
            JSONObject response = text.isEmpty() ? null : new JSONObject(text);
            if (status < 200 || status >= 300) {
                // For example, a 503 with an empty body gives code HTTP_503 and the message
                // "Request failed (HTTP 503)."
                String code = response == null ? "HTTP_" + status
                        : response.optString("code", "HTTP_" + status);
                String message = response == null
                        ? "Request failed (HTTP " + status + ")."
                        : response.optString("message", "Request failed.");
                throw new Failure(code, status, message);
            }
            Envelope envelope = validate(response);
            // When a locale was requested, the response must come back in that exact locale.
            if (locale != null && !locale.equals(envelope.locale)) {
                throw invalid();
            }
            ReadObserver responseObserver = readObserver;
            if ("GET".equals(method) && responseObserver != null) {
                responseObserver.response(category, envelope.locale);
            }
            return envelope;
        } catch (Failure failure) {
            // Failure is rethrown unchanged so the generic catch below does not relabel it as a
            // network error.
            throw failure;
        } catch (Exception error) {
            throw new Failure("NETWORK_UNAVAILABLE", 0,
                    "The energy service could not be reached.");
        } finally {
            // The connection is disconnected on every path, including failures.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * These are the result kinds that writeWithReadback accepts from an operation record.
     */
    private static final Set<String> OPERATION_RESULT_KINDS = new HashSet<>(Arrays.asList(
            "SELECTION", "FEEDBACK", "FAVORITE", "PRACTICE", "DELETED", "CLEARED",
            "REDACTED"));

    private static Envelope validate(JSONObject response) throws Failure {
        JSONObject meta = response == null ? null : response.optJSONObject("meta");
        String locale = response == null ? "" : response.optString("locale", "");
        Object data = response == null ? null : response.opt("data");
        // The checks are a locale of en or zh-CN, a meta object with both versions, a UUID
        // requestId, and present data. An empty 2xx body gives a null response and fails here.
        if (!("en".equals(locale) || "zh-CN".equals(locale)) || meta == null
                || !CONTRACT_VERSION.equals(meta.optString("contractVersion"))
                || !CONTENT_VERSION.equals(meta.optString("contentVersion"))
                || !isUuid(meta.optString("requestId")) || data == null) {
            throw new Failure("INVALID_RESPONSE", 0,
                    "The server returned invalid energy-api.v1 JSON.");
        }
        return new Envelope(locale, data);
    }

    /**
     * Applies the same checks as request to a response obtained some other way, including the
     * optional locale match.
     */
    static Envelope validateForLocale(JSONObject response, String expectedLocale) throws Failure {
        Envelope envelope = validate(response);
        if (expectedLocale != null && !expectedLocale.equals(envelope.locale)) throw invalid();
        return envelope;
    }

    private static Failure invalid() {
        return new Failure("INVALID_RESPONSE", 0,
                "The server returned invalid energy-api.v1 data.");
    }

    /**
     * The value must come back unchanged after a UUID round trip, ignoring case. Short forms such
     * as "1-1-1-1-1" parse but do not round-trip, so they are rejected.
     */
    private static boolean isUuid(String value) {
        try {
            return value != null && value.equalsIgnoreCase(UUID.fromString(value).toString());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static byte[] readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The stream is read to its end in 8 KB chunks, with no size limit.
        for (int read; (read = stream.read(buffer)) != -1;) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
