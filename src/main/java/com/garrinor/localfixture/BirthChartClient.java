/*
 * Builds authenticated JSON requests for a birth-profile and chart API, sends them through a
 * pluggable transport, and accepts a response only after checking its headers, status, schema,
 * locale, contract version and resource references. Reads go through request, send and get. A
 * write is first staged as a Pending that carries a fresh idempotency key. A caller can then look
 * that write up with operation and resolve its result path with originalPath. Problems found in
 * request and send surface as a Failure with a code, and the http factory supplies the network
 * transport over HttpURLConnection.
 */
package com.garrinor.localfixture;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

final class BirthChartClient {
    /**
     * Every successful envelope's meta.contractVersion must equal this string exactly, or send
     * rejects the response.
     */
    static final String CONTRACT = "kernel-domain-api.v1-candidate.20261005-r3b";
    /**
     * Separates request building from I/O: http supplies the network version, and any other
     * implementation can return prepared Responses.
     */
    interface Transport { Response send(Request request) throws Exception; }
    /**
     * code is a machine-readable reason, either the server's error code or a local one such as
     * INVALID_REQUEST; status is the HTTP status, or 0 when the failure was raised locally.
     */
    static final class Failure extends Exception { final String code; final int status; Failure(String c,int s,String m){super(m);code=c;status=s;} }
    final BirthChartSchema schema;
    final Transport transport;
    /**
     * When false, request refuses to build anything, so no call reaches the transport.
     */
    final boolean runtimeApproved;
    BirthChartClient(BirthChartSchema schema, Transport transport, boolean runtimeApproved) { this.schema = schema; this.transport = transport; this.runtimeApproved = runtimeApproved; }

    static Transport http(String origin, boolean localDevelopment) throws Exception {
        URI configured = new URI(origin);
        // Plain http is only accepted for local development hosts (loopback and the emulator's host alias).
        if (!"/api/real/v1".equals(configured.getPath()) || configured.getUserInfo() != null || configured.getQuery() != null || configured.getFragment() != null || ("https".equals(configured.getScheme()) ? false : !localDevelopment || !"http".equals(configured.getScheme()) || !Arrays.asList("127.0.0.1", "10.0.2.2").contains(configured.getHost()))) {
            throw new IllegalArgumentException("INVALID_ENDPOINT");
        }
        // Request paths are appended to the unparsed origin string, so /me/birth-profile becomes
        // the origin plus that suffix.
        return request -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(origin + request.path).openConnection();
            try {
                // Redirects are not followed, so a 3xx comes back as a plain status, and send
                // handles it as a non-2xx response.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod(request.method);
                for (Map.Entry<String, String> header : request.headers.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
                if (request.body != null) {
                    connection.setDoOutput(true);
                    byte[] body = request.body.getBytes(StandardCharsets.UTF_8);
                    // Fixed-length streaming declares the UTF-8 byte count, not the character
                    // count, as the body length.
                    connection.setFixedLengthStreamingMode(body.length);
                    try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                }
                int status = connection.getResponseCode();
                // Error statuses read from the error stream, which may be null; in that case the
                // text stays empty and send's JSON parsing fails.
                InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                String text = "";
                if (source != null) {
                    try (ByteArrayOutputStream buffer = new ByteArrayOutputStream(); InputStream input = source) {
                        byte[] chunk = new byte[4096];
                        int count;
                        while ((count = input.read(chunk)) != -1) {
                            buffer.write(chunk, 0, count);
                            // The check runs after each chunk, so reading stops once more than
                            // 1,048,576 bytes are buffered; the IOException reaches send as a
                            // transport failure.
                            if (buffer.size() > 1024 * 1024) throw new IOException("RESPONSE_LIMIT");
                        }
                        text = buffer.toString("UTF-8");
                    }
                }
                // Only these three headers are kept: send compares Content-Language with the
                // requested locale, requires no-store in Cache-Control, and matches ETag against
                // revisions.
                return new Response(status, text, connection.getHeaderField("Content-Language"), connection.getHeaderField("Cache-Control"), connection.getHeaderField("ETag"));
            } finally {
                // disconnect runs even when reading fails or the size limit is hit.
                connection.disconnect();
            }
        };
    }

    /**
     * A missing token or any locale other than en or zh-CN is reported as UNAUTHENTICATED with
     * status 401, without contacting the server. A write key must be 8 to 128 letters, digits,
     * dots, underscores or hyphens. If-Match must look like "birth:42" with its quotes and no
     * leading zero, and it cannot be combined with createOnly. createOnly instead sends
     * If-None-Match: *, which asks the server to accept the write only if no resource exists yet.
     */
    Request request(String path, String method, String token, String locale, String body, String writeKey, String ifMatch, boolean createOnly) throws Failure {
        if (!runtimeApproved) throw new Failure("CAPABILITY_UNAVAILABLE", 0, "");
        if (token == null || token.isEmpty() || !Arrays.asList("en", "zh-CN").contains(locale)) throw new Failure("UNAUTHENTICATED", 401, "");
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept-Language", locale);
        headers.put("X-GarriNor-Native", "1");
        if (body != null) headers.put("Content-Type", "application/json");
        if (writeKey != null) {
            if (!writeKey.matches("[A-Za-z0-9._-]{8,128}")) throw new Failure("INVALID_REQUEST", 0, "");
            headers.put("Idempotency-Key", writeKey);
        }
        if (ifMatch != null) {
            if (createOnly || !ifMatch.matches("\"birth:[1-9][0-9]*\"")) throw new Failure("INVALID_REQUEST", 0, "");
            headers.put("If-Match", ifMatch);
        }
        if (createOnly) headers.put("If-None-Match", "*");
        return new Request(path, method, body, headers);
    }

    /**
     * An Idempotency-Key marks a write, so the outgoing body is first checked against the request
     * schema paired with the expected response schema. Any mismatch, or a response schema with no
     * pairing, becomes INVALID_REQUEST and nothing is sent.
     */
    JSONObject send(Request request, String schemaName) throws Failure {
        boolean writeAttempt = request.headers.containsKey("Idempotency-Key");
        try {
            if (writeAttempt) {
                String requestSchema = schemaName.equals("BirthViewEnvelope") ? "BirthWrite" : schemaName.equals("ChartSnapshotEnvelope") ? "ChartRequest" : schemaName.equals("PurposesEnvelope") ? "PurposeWrite" : null;
                if (requestSchema == null || request.body == null) throw new org.json.JSONException("INVALID_WRITE_BODY");
                schema.validate(requestSchema, new JSONObject(BirthChartIntegerJSON.normalize(request.body)));
            }
        } catch (Exception ignored) {
            throw new Failure("INVALID_REQUEST", 0, "");
        }
        Response response;
        try {
            response = transport.send(request);
        } catch (Exception ignored) {
            // For a write, a transport exception does not show whether the server applied the
            // change, so the outcome is reported as unknown rather than as a network error.
            throw new Failure(writeAttempt ? "WRITE_OUTCOME_UNKNOWN" : "NETWORK_UNAVAILABLE", 0, "");
        }
        try {
            // Both success and error responses must echo the requested locale in Content-Language
            // and forbid caching.
            if (!Objects.equals(response.locale, request.headers.get("Accept-Language")) || response.cache == null || !response.cache.contains("no-store")) throw new org.json.JSONException("HEADERS");
            JSONObject body = new JSONObject(BirthChartIntegerJSON.normalize(response.body));
            // A non-2xx body must be a valid Error object in the same locale. Its code, status and
            // message become the Failure, except that a 5xx after a write is reported as
            // WRITE_OUTCOME_UNKNOWN.
            if (response.status < 200 || response.status >= 300) {
                schema.validate("Error", body);
                if (!body.getString("locale").equals(response.locale)) throw new org.json.JSONException("LOCALE");
                if (writeAttempt && response.status >= 500) throw new Failure("WRITE_OUTCOME_UNKNOWN", 0, "");
                throw new Failure(body.getString("code"), response.status, body.getString("message"));
            }
            // A POST must answer 201 and any other method 200; for example, a 204 to a PUT is
            // rejected.
            int successStatus = request.method.equals("POST") ? 201 : 200;
            if (response.status != successStatus) throw new org.json.JSONException("STATUS");
            schema.validate(schemaName, body);
            if (!body.getString("locale").equals(response.locale) || !body.getJSONObject("meta").getString("contractVersion").equals(CONTRACT)) throw new org.json.JSONException("VERSION");
            if (schemaName.equals("BirthViewEnvelope")) {
                JSONObject data = body.getJSONObject("data");
                // The ETag must be "birth:" plus the profile revision, in quotes: revision 7
                // requires "birth:7". When profile is null, the ETag must be absent.
                if (!Objects.equals(data.isNull("profile") ? null : "\"birth:" + data.getJSONObject("profile").getLong("revision") + "\"", response.etag)) throw new org.json.JSONException("ETAG");
            }
            // A fetched version must carry the matching ETag, and its birthProfileVersion must
            // equal the id requested in the path.
            if (schemaName.equals("BirthProfileEnvelope") && (!Objects.equals("\"birth:" + body.getJSONObject("data").getLong("revision") + "\"", response.etag) || !request.path.equals("/me/birth-profile/versions/" + body.getJSONObject("data").getString("birthProfileVersion")))) throw new org.json.JSONException("BIRTH_REF");
            // Only GET is checked, because a POST to chart-calculations has no snapshot id in its
            // path.
            if (schemaName.equals("ChartSnapshotEnvelope") && request.method.equals("GET") && !request.path.equals("/me/chart-snapshots/" + body.getJSONObject("data").getString("id"))) throw new org.json.JSONException("CHART_REF");
            return body;
        } catch (Failure failure) {
            throw failure;
        } catch (Exception ignored) {
            throw new Failure(writeAttempt ? "WRITE_OUTCOME_UNKNOWN" : "INVALID_RESPONSE", 0, "");
        }
    }

    JSONObject get(String path, String schema, String token, String locale) throws Failure { return send(request(path, "GET", token, locale, null, null, null, false), schema); }

    BirthChartDTO.BirthViewEnvelope current(String t, String l) throws Exception { return new BirthChartDTO.BirthViewEnvelope(get("/me/birth-profile", "BirthViewEnvelope", t, l)); }
    BirthChartDTO.PurposesEnvelope purposes(String t, String l) throws Exception { return new BirthChartDTO.PurposesEnvelope(get("/me/kernel-permissions", "PurposesEnvelope", t, l)); }
    BirthChartDTO.PlacePageEnvelope places(String query, String cursor, String t, String l) throws Exception {
        if (query == null || query.trim().isEmpty() || query.codePointCount(0, query.length()) > 80) throw new Failure("INVALID_REQUEST", 0, "");
        // The query must be non-blank and at most 80 code points. It and the optional cursor are
        // URL-encoded, and the page size is fixed at 20.
        return new BirthChartDTO.PlacePageEnvelope(get("/birthplaces?q=" + URLEncoder.encode(query, "UTF-8") + "&limit=20" + (cursor == null ? "" : "&cursor=" + URLEncoder.encode(cursor, "UTF-8")), "PlacePageEnvelope", t, l));
    }
    /**
     * UUID.fromString throws IllegalArgumentException for a malformed id before any request is
     * built, so only UUID text reaches the path.
     */
    BirthChartDTO.ChartSnapshotEnvelope chart(String id, String t, String l) throws Exception { UUID.fromString(id); return new BirthChartDTO.ChartSnapshotEnvelope(get("/me/chart-snapshots/" + id, "ChartSnapshotEnvelope", t, l)); }
    BirthChartDTO.BirthProfileEnvelope version(String id, String t, String l) throws Exception { UUID.fromString(id); return new BirthChartDTO.BirthProfileEnvelope(get("/me/birth-profile/versions/" + id, "BirthProfileEnvelope", t, l)); }

    static final class Reply<T> { final T value; final String etag; Reply(T v,String e){value=v;etag=e;} }
    /**
     * key is also the Idempotency-Key, command is the write kind, schema is the expected response
     * schema, and request is the built Request carrying that key.
     */
    static final class Pending {
        final String key;
        final String command;
        final String locale;
        final String purpose;
        final String schema;
        final Request request;
        Pending(String key, String command, String locale, String purpose, String schema, Request request) { this.key = key; this.command = command; this.locale = locale; this.purpose = purpose; this.schema = schema; this.request = request; }
    }

    /**
     * BIRTH_REPLACE is a PUT and CHART_CALCULATE a POST. PURPOSE_SET is a PUT only for purpose
     * BIRTH_STORAGE or CHART_CALCULATION, and any other kind is INVALID_REQUEST. For
     * BIRTH_REPLACE, a non-null etag becomes If-Match, while a null etag makes the write
     * create-only; other kinds send neither header.
     */
    Pending pending(String kind, JSONObject body, String token, String locale, String etag, String purpose) throws Exception {
        String path; String requestSchema; String responseSchema; String method = "PUT";
        if (kind.equals("BIRTH_REPLACE")) { path = "/me/birth-profile"; requestSchema = "BirthWrite"; responseSchema = "BirthViewEnvelope"; }
        else if (kind.equals("CHART_CALCULATE")) { path = "/me/chart-calculations"; requestSchema = "ChartRequest"; responseSchema = "ChartSnapshotEnvelope"; method = "POST"; }
        else if (kind.equals("PURPOSE_SET") && Arrays.asList("BIRTH_STORAGE", "CHART_CALCULATION").contains(purpose)) { path = "/me/kernel-permissions/" + purpose; requestSchema = "PurposeWrite"; responseSchema = "PurposesEnvelope"; }
        else throw new Failure("INVALID_REQUEST", 0, "");
        schema.validate(requestSchema, body);
        // Each call draws a new random key, so two Pendings built from the same body are separate
        // writes to the server.
        String key = "birth-" + UUID.randomUUID().toString();
        return new Pending(key, kind, locale, purpose, responseSchema, request(path, method, token, locale, body.toString(), key, kind.equals("BIRTH_REPLACE") ? etag : null, kind.equals("BIRTH_REPLACE") && etag == null));
    }

    BirthChartDTO.OperationEnvelope operation(Pending pending, String token) throws Exception {
        // The operation is looked up by key and command in the locale of the write, and the reply
        // must name the same key and command.
        BirthChartDTO.OperationEnvelope envelope = new BirthChartDTO.OperationEnvelope(get("/me/operations/" + pending.key + "?command=" + pending.command, "OperationEnvelope", token, pending.locale));
        if (!envelope.data.key.equals(pending.key) || !envelope.data.command.equals(pending.command)) throw new Failure("INVALID_RESPONSE", 0, "");
        return envelope;
    }

    String originalPath(BirthChartDTO.Operation operation, Pending pending) throws Failure {
        // Any availability other than AVAILABLE, or a missing result reference, is thrown as a
        // Failure whose code is that availability value.
        if (!operation.availability.equals("AVAILABLE") || operation.resultRef == null) throw new Failure(operation.availability, 0, "");
        String path; String type;
        if (pending.command.equals("BIRTH_REPLACE")) { path = "/me/birth-profile/versions/" + operation.resultRef.id; type = "BIRTH_PROFILE"; }
        else if (pending.command.equals("CHART_CALCULATE")) { path = "/me/chart-snapshots/" + operation.resultRef.id; type = "CHART_SNAPSHOT"; }
        else { path = "/me/kernel-permissions/" + pending.purpose; type = "PURPOSE"; }
        // The reference type must fit the command, and href must equal the API prefix plus the
        // computed path. The path without the prefix is returned, in the form get expects.
        if (!operation.resultRef.type.equals(type) || !operation.resultRef.href.equals("/api/real/v1" + path)) throw new Failure("INVALID_RESPONSE", 0, "");
        return path;
    }

    /**
     * Headers are copied into an unmodifiable map, so later changes to the caller's map do not
     * reach the request.
     */
    static final class Request { final String path; final String method; final String body; final Map<String, String> headers; Request(String p,String m,String b,Map<String,String>h){path=p;method=m;body=b;headers=Collections.unmodifiableMap(new LinkedHashMap<>(h));} }
    static final class Response { final int status; final String body; final String locale; final String cache; final String etag; Response(int s,String b,String l,String c,String e){status=s;body=b;locale=l;cache=c;etag=e;} }
}
