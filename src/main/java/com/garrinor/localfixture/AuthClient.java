/*
 * Defines the client contract for the real service and two implementations. OpenApi sends JSON
 * over HttpURLConnection, checks the response envelope and payload, and builds the immutable value
 * classes nested here. ContractPending throws CONTRACT_UNAVAILABLE from every method except
 * logout. Factory.resolve chooses between them from application metadata. Login, invitation and
 * refresh each take two round trips: the token call, then a profile fetch made with the new access
 * token.
 */
package com.garrinor.localfixture;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

interface AuthClient {
    /**
     * code holds a server-supplied code, HTTP_<status>, or a client code such as
     * NETWORK_UNAVAILABLE, INVALID_RESPONSE, INVALID_REQUEST or CONTRACT_UNAVAILABLE. status is 0
     * when no HTTP status applies.
     */
    final class Failure extends Exception {
        final String code;
        final int status;
        Failure(String code, int status, String message) { super(message); this.code = code; this.status = status; }
    }

    /**
     * Built by bootstrap() without a token. locale is the locale echoed in the response envelope,
     * not the one requested. When OpenApi builds it, supportedLocales is non-empty, but
     * accountStatuses may be empty.
     */
    final class Bootstrap {
        final String locale;
        final String contentVersion;
        final List<OrderedOption> supportedLocales;
        final List<OrderedOption> accountStatuses;
        final BootstrapPermission permission;
        final BootstrapGeneration generation;

        Bootstrap(
            String locale,
            String contentVersion,
            List<OrderedOption> supportedLocales,
            List<OrderedOption> accountStatuses,
            BootstrapPermission permission,
            BootstrapGeneration generation
        ) {
            this.locale = locale;
            this.contentVersion = contentVersion;
            this.supportedLocales = supportedLocales;
            this.accountStatuses = accountStatuses;
            this.permission = permission;
            this.generation = generation;
        }
    }
    /**
     * options() guarantees that id and label are non-empty strings. sortOrder comes from any JSON
     * number through optInt, so 2.9 becomes 2. Lists keep the server's array order and are not
     * sorted by sortOrder here.
     */
    final class OrderedOption {
        final String id;
        final String label;
        final int sortOrder;

        OrderedOption(String id, String label, int sortOrder) {
            this.id = id;
            this.label = label;
            this.sortOrder = sortOrder;
        }
    }

    /**
     * When built by OpenApi, purpose is always GENERATION, policyVersion is real-generation.v1,
     * and choices is non-empty.
     */
    final class BootstrapPermission {
        final String purpose;
        final String purposeLabel;
        final String policyVersion;
        final List<OrderedOption> choices;

        BootstrapPermission(
            String purpose,
            String purposeLabel,
            String policyVersion,
            List<OrderedOption> choices
        ) {
            this.purpose = purpose;
            this.purposeLabel = purposeLabel;
            this.policyVersion = policyVersion;
            this.choices = choices;
        }
    }

    /**
     * When built by OpenApi, every text field is non-empty, maxInputCodePoints is at least 1, and
     * states is non-empty.
     */
    final class BootstrapGeneration {
        final String title;
        final String inputLabel;
        final String submitLabel;
        final int maxInputCodePoints;
        final List<OrderedOption> states;

        BootstrapGeneration(
            String title,
            String inputLabel,
            String submitLabel,
            int maxInputCodePoints,
            List<OrderedOption> states
        ) {
            this.title = title;
            this.inputLabel = inputLabel;
            this.submitLabel = submitLabel;
            this.maxInputCodePoints = maxInputCodePoints;
            this.states = states;
        }
    }
    /**
     * Taken from the me profile after the token call. That profile must report status ACTIVE, yet
     * only these three fields are kept.
     */
    final class Identity {
        final String email;
        final String locale;
        final String statusDisplayName;
        Identity(String email, String locale, String statusDisplayName) { this.email = email; this.locale = locale; this.statusDisplayName = statusDisplayName; }
    }
    /**
     * expiresAtEpochMillis is derived from accessExpiresAt. The refresh token's own expiry is
     * checked by hydrate() but not kept.
     */
    final class Session {
        final String accessToken;
        final String refreshToken;
        final long expiresAtEpochMillis;
        final Identity identity;
        Session(String accessToken, String refreshToken, long expiresAtEpochMillis, Identity identity) { this.accessToken = accessToken; this.refreshToken = refreshToken; this.expiresAtEpochMillis = expiresAtEpochMillis; this.identity = identity; }
    }
    /**
     * decision is one of NOT_RECORDED, GRANTED or WITHDRAWN when permission() builds it.
     */
    final class Permission {
        final String decision;
        final String decisionDisplayName;
        Permission(String decision, String decisionDisplayName) { this.decision = decision; this.decisionDisplayName = decisionDisplayName; }
    }
    final class Generation {
        final String output;
        final String statusDisplayName;
        Generation(String output, String statusDisplayName) { this.output = output; this.statusDisplayName = statusDisplayName; }
    }
    /**
     * OpenApi sends locale as the Accept-Language header, and a null locale sends no header.
     */
    Bootstrap bootstrap(String locale) throws Failure;

    Session acceptInvitation(String email, String password, String inviteCode, String displayName, String locale, String timeZone) throws Failure;
    Session login(String email, String password) throws Failure;
    Session refresh(String refreshToken) throws Failure;
    void logout(String accessToken, String refreshToken) throws Failure;
    Permission getGenerationPermission(String accessToken) throws Failure;
    Permission setGenerationPermission(String decision, String accessToken) throws Failure;
    Generation generate(String input, String accessToken) throws Failure;

    /**
     * Stateless chooser. Any missing, malformed or rejected configuration yields ContractPending
     * rather than an exception.
     */
    final class Factory {
        private Factory() {}
        static AuthClient resolve(Context context) {
            try {
                // Any exception here falls through to the catch below and returns ContractPending,
                // for example a URI.create failure on a malformed base URL.
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String baseUrl = info.metaData == null ? null : info.metaData.getString("com.garrinor.REAL_API_BASE_URL");
                if (baseUrl == null) return new ContractPending();
                URI uri = URI.create(baseUrl);
                // Plain HTTP is only accepted for debuggable builds talking to the emulator host or loopback.
                boolean debugLoopback = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 && "http".equals(uri.getScheme()) && ("10.0.2.2".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost()));
                // The base must end exactly with /api/real/v1. A trailing slash after v1 fails
                // this check, and so does plain HTTP to any other host.
                if (!("https".equals(uri.getScheme()) || debugLoopback) || !baseUrl.endsWith("/api/real/v1")) return new ContractPending();
                return new OpenApi(baseUrl);
            } catch (Exception ignored) { return new ContractPending(); }
        }
    }

    final class OpenApi implements AuthClient {
        private final String baseUrl;
        /**
         * Stripping one trailing slash keeps baseUrl + "/" + path from producing a double slash.
         */
        OpenApi(String baseUrl) { this.baseUrl = baseUrl.replaceAll("/$", ""); }

        private JSONObject request(String path, String method, String token, JSONObject body) throws Failure {
            return request(path, method, token, body, null);
        }

        /**
         * Every call goes through here. It sends the request, reads the body as UTF-8, and turns
         * non-2xx statuses and all I/O or parse errors into Failure. The connection is closed in
         * finally.
         */
        private JSONObject request(String path, String method, String token, JSONObject body, String acceptLanguage) throws Failure {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(baseUrl + "/" + path).openConnection();
                connection.setRequestMethod(method);
                // Both values are in milliseconds: 10 seconds to connect and 60 seconds to read,
                // which bounds slow generation responses.
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(60_000);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("X-GarriNor-Native", "1");
                if (acceptLanguage != null) connection.setRequestProperty("Accept-Language", acceptLanguage);
                if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
                // A body switches the connection to output mode before the response code is read.
                // The request is actually sent by getResponseCode().
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    OutputStream output = connection.getOutputStream();
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Non-2xx responses are read from the error stream, which may be null. A null
                // stream becomes empty text.
                InputStream input = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
                String text = input == null ? "" : new String(readAll(input), StandardCharsets.UTF_8);
                // An empty body gives null, so a 2xx with no body returns null and data() later
                // rejects it. A body that is not JSON throws here and reaches the generic catch,
                // which reports NETWORK_UNAVAILABLE.
                JSONObject response = text.isEmpty() ? null : new JSONObject(text);
                // Example: a 404 with no body gives code HTTP_404 and the message "Request failed
                // (HTTP 404).". A 401 whose JSON body holds code and message passes those through
                // with status 401.
                if (status < 200 || status >= 300) throw new Failure(response == null ? "HTTP_" + status : response.optString("code", "HTTP_" + status), status, response == null ? "Request failed (HTTP " + status + ")." : response.optString("message", "Request failed."));
                return response;
            } catch (Failure failure) { throw failure; }
            catch (Exception exception) { throw new Failure("NETWORK_UNAVAILABLE", 0, "The real service could not be reached."); }
            finally { if (connection != null) connection.disconnect(); }
        }

        /**
         * Copies the stream in 8 KB chunks until read() returns -1.
         */
        private static byte[] readAll(InputStream input) throws IOException {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] bytes = new byte[8192]; int count;
            while ((count = input.read(bytes)) != -1) output.write(bytes, 0, count);
            return output.toByteArray();
        }

        /**
         * Checks the shared envelope and returns its inner data object. The locale must be en or
         * zh-CN, and meta must hold contract version real-api.v1, content version real-content.v1
         * and a UUID requestId. Any miss throws INVALID_RESPONSE.
         */
        private JSONObject data(JSONObject response) throws Failure {
            JSONObject meta = response == null ? null : response.optJSONObject("meta");
            String locale = response == null ? "" : response.optString("locale", "");
            if (response == null || (!"en".equals(locale) && !"zh-CN".equals(locale)) || meta == null || !"real-api.v1".equals(meta.optString("contractVersion")) || !"real-content.v1".equals(meta.optString("contentVersion")) || !isUuid(meta.optString("requestId")) || response.optJSONObject("data") == null) {
                throw new Failure("INVALID_RESPONSE", 0, "The server returned invalid real-api.v1 JSON.");
            }
            return response.optJSONObject("data");
        }

        /**
         * True only for a present, non-null String value, and when required, a non-empty one.
         * Example: 5 gives false because it is not a String, and "" gives false only when required
         * is true.
         */
        private static boolean hasString(JSONObject source, String key, boolean required) {
            return source != null && source.has(key) && !source.isNull(key)
                && source.opt(key) instanceof String
                && (!required || !source.optString(key).isEmpty());
        }

        /**
         * Comparing against the round-tripped form rejects the short forms that UUID.fromString
         * accepts. Example: "1-2-3-4-5" parses, but toString gives
         * "00000001-0002-0003-0004-000000000005", so the result is false. Case is ignored.
         */
        private static boolean isUuid(String value) {
            try { return value != null && value.equalsIgnoreCase(UUID.fromString(value).toString()); }
            catch (Exception ignored) { return false; }
        }

        /**
         * Accepts only text that Instant.parse can read. Null or any other parse error gives
         * false.
         */
        private static boolean isTimestamp(String value) {
            try { Instant.parse(value); return true; } catch (Exception ignored) { return false; }
        }

        /**
         * A null array throws. An empty array returns an empty list, and each caller decides
         * whether empty is allowed. Any entry that is not an object, or lacks id, label or a
         * numeric sortOrder, fails the whole list.
         */
        private static List<OrderedOption> options(JSONArray values) throws Failure {
            if (values == null) throw new Failure("INVALID_RESPONSE", 0, "The server returned invalid ordered options.");
            List<OrderedOption> result = new ArrayList<>();
            for (int index = 0; index < values.length(); index++) {
                JSONObject item = values.optJSONObject(index);
                if (!hasString(item, "id", true) || !hasString(item, "label", true) || !(item.opt("sortOrder") instanceof Number)) throw new Failure("INVALID_RESPONSE", 0, "The server returned invalid ordered options.");
                result.add(new OrderedOption(item.optString("id"), item.optString("label"), item.optInt("sortOrder")));
            }
            return result;
        }

        /**
         * Unauthenticated, so no token is sent. All four option lists are parsed before the
         * completeness check, so a missing choices or states array fails inside options() first.
         */
        @Override public Bootstrap bootstrap(String locale) throws Failure {
            try {
                JSONObject top = request("bootstrap", "GET", null, null, locale);
                JSONObject bootstrap = data(top);
                JSONObject permission = bootstrap.optJSONObject("generationPermission");
                JSONObject generation = bootstrap.optJSONObject("generation");
                List<OrderedOption> locales = options(bootstrap.optJSONArray("supportedLocales"));
                List<OrderedOption> statuses = options(bootstrap.optJSONArray("accountStatuses"));
                List<OrderedOption> purposeChoices = options(permission == null ? null : permission.optJSONArray("choices"));
                List<OrderedOption> generationStates = options(generation == null ? null : generation.optJSONArray("states"));
                JSONArray errors = bootstrap.optJSONArray("errors");
                // The errors array must exist but may be empty. Unlike the other lists,
                // accountStatuses is not required to be non-empty.
                if (!"real-content.v1".equals(bootstrap.optString("contentVersion")) || locales.isEmpty() || permission == null || !"GENERATION".equals(permission.optString("purpose")) || !hasString(permission, "purposeLabel", true) || !"real-generation.v1".equals(permission.optString("policyVersion")) || purposeChoices.isEmpty() || generation == null || !hasString(generation, "title", true) || !hasString(generation, "inputLabel", true) || !hasString(generation, "submitLabel", true) || generation.optInt("maxInputCodePoints", 0) < 1 || generationStates.isEmpty() || errors == null) throw new Failure("INVALID_RESPONSE", 0, "The server returned an incomplete real-content.v1 bootstrap.");
                // Each error entry needs a non-empty code, an httpStatus of at least 1 and a
                // non-empty message. These entries are only validated and are not stored in
                // Bootstrap.
                for (int i = 0; i < errors.length(); i++) { JSONObject error = errors.optJSONObject(i); if (!hasString(error, "code", true) || error.optInt("httpStatus", 0) < 1 || !hasString(error, "message", true)) throw new Failure("INVALID_RESPONSE", 0, "The server returned invalid error content."); }
                return new Bootstrap(top.optString("locale"), bootstrap.optString("contentVersion"), locales, statuses, new BootstrapPermission(permission.optString("purpose"), permission.optString("purposeLabel"), permission.optString("policyVersion"), purposeChoices), new BootstrapGeneration(generation.optString("title"), generation.optString("inputLabel"), generation.optString("submitLabel"), generation.optInt("maxInputCodePoints"), generationStates));
            } catch (Failure failure) { throw failure; } catch (Exception exception) { throw new Failure("INVALID_RESPONSE", 0, "The server returned invalid real-content.v1 JSON."); }
        }

        /**
         * Shared by the GET and PUT permission calls. allowedDecisions, revision and updatedAt are
         * validated but not returned. revision defaults to -1, so a missing or negative value
         * fails. isNull is true for both an absent and a JSON-null updatedAt, so either one
         * passes, and any other value must be a timestamp.
         */
        private Permission permission(JSONObject response) throws Failure {
            JSONObject data = data(response);
            if (!"GENERATION".equals(data.optString("purpose")) ||
                    (!"en".equals(data.optString("locale")) && !"zh-CN".equals(data.optString("locale"))) ||
                    !hasString(data, "purposeDisplayName", true) ||
                    (!"NOT_RECORDED".equals(data.optString("decision")) && !"GRANTED".equals(data.optString("decision")) && !"WITHDRAWN".equals(data.optString("decision"))) ||
                    !hasString(data, "decisionDisplayName", true) ||
                    !"real-generation.v1".equals(data.optString("policyVersion")) ||
                    data.optInt("revision", -1) < 0 || (!data.isNull("updatedAt") && !isTimestamp(data.optString("updatedAt"))) ||
                    options(data.optJSONArray("allowedDecisions")).isEmpty()) throw new Failure("INVALID_RESPONSE", 0, "The server returned an invalid generation permission.");
            return new Permission(data.optString("decision"), data.optString("decisionDisplayName"));
        }

        /**
         * Validates the token pair, then calls me with the new access token. The Session is
         * returned only if both steps pass, and a Failure from the me request propagates
         * unchanged.
         */
        private Session hydrate(JSONObject response) throws Failure {
            JSONObject dataObject = data(response);
            String accessToken = dataObject.optString("accessToken");
            String refreshToken = dataObject.optString("refreshToken");
            String accessExpiresAt = dataObject.optString("accessExpiresAt");
            // tokenType must be exactly Bearer. refreshExpiresAt is only checked here, and only
            // the access expiry reaches the Session.
            if (!"Bearer".equals(dataObject.optString("tokenType")) || !hasString(dataObject, "accessToken", true) || !hasString(dataObject, "refreshToken", true) || !hasString(dataObject, "accessExpiresAt", true) || !hasString(dataObject, "refreshExpiresAt", true) || !isTimestamp(accessExpiresAt) || !isTimestamp(dataObject.optString("refreshExpiresAt"))) throw new Failure("INVALID_RESPONSE", 0, "The server returned an incomplete token pair.");
            JSONObject me = data(request("me", "GET", accessToken, null));
            // displayName must be a String but may be empty, while the other text fields must be
            // non-empty.
            if (!isUuid(me.optString("id")) || !hasString(me, "email", true) || !hasString(me, "displayName", false) || !hasString(me, "locale", true) || !hasString(me, "timeZone", true) || !"ACTIVE".equals(me.optString("status")) || !hasString(me, "statusDisplayName", true)) throw new Failure("INVALID_RESPONSE", 0, "The server returned an invalid active user.");
            try {
                // The getString calls cannot fail after the check above. The catch maps a failed
                // expiry conversion to its own message.
                return new Session(accessToken, refreshToken, Instant.parse(accessExpiresAt).toEpochMilli(), new Identity(me.getString("email"), me.getString("locale"), me.getString("statusDisplayName")));
            } catch (Exception exception) {
                throw new Failure("INVALID_RESPONSE", 0, "The server returned an invalid session expiry.");
            }
        }

        /**
         * Any exception that is not a Failure is reported as INVALID_REQUEST with status 0. The
         * same wrapping is used by the other body-building calls below.
         */
        @Override public Session acceptInvitation(String email, String password, String inviteCode, String displayName, String locale, String timeZone) throws Failure {
            try { return hydrate(request("auth/invitations/accept", "POST", null, new JSONObject().put("email", email).put("password", password).put("inviteCode", inviteCode).put("displayName", displayName).put("locale", locale).put("timeZone", timeZone))); }
            catch (Failure failure) { throw failure; } catch (Exception exception) { throw new Failure("INVALID_REQUEST", 0, "Invitation request could not be created."); }
        }
        @Override public Session login(String email, String password) throws Failure {
            try { return hydrate(request("auth/login", "POST", null, new JSONObject().put("email", email).put("password", password))); }
            catch (Failure failure) { throw failure; } catch (Exception exception) { throw new Failure("INVALID_REQUEST", 0, "Login request could not be created."); }
        }
        @Override public Session refresh(String refreshToken) throws Failure {
            try { return hydrate(request("auth/refresh", "POST", null, new JSONObject().put("refreshToken", refreshToken))); }
            catch (Failure failure) { throw failure; } catch (Exception exception) { throw new Failure("INVALID_REQUEST", 0, "Refresh request could not be created."); }
        }
        /**
         * The response body is not validated or used. Only a non-2xx status or a transport error
         * makes logout fail.
         */
        @Override public void logout(String token, String refreshToken) throws Failure {
            try { request("auth/logout", "POST", token, new JSONObject().put("refreshToken", refreshToken)); }
            catch (Failure failure) { throw failure; } catch (Exception exception) { throw new Failure("INVALID_REQUEST", 0, "Logout request could not be created."); }
        }
        /**
         * No try block is needed because no JSON body is built, and request() already converts its
         * own exceptions.
         */
        @Override public Permission getGenerationPermission(String token) throws Failure { return permission(request("me/purpose-permissions/generation", "GET", token, null)); }
        @Override public Permission setGenerationPermission(String decision, String token) throws Failure {
            try { return permission(request("me/purpose-permissions/generation", "PUT", token, new JSONObject().put("decision", decision))); }
            catch (Failure failure) { throw failure; } catch (Exception exception) { throw new Failure("INVALID_REQUEST", 0, "Permission request could not be created."); }
        }
        /**
         * Accepts only a finished result: mode REAL, provider LOCAL, status SUCCEEDED, and a
         * non-empty model, locale and output. createdAt must be a timestamp. Other fields such as
         * id and model are checked but not returned.
         */
        @Override public Generation generate(String input, String token) throws Failure {
            try { JSONObject data = data(request("generations", "POST", token, new JSONObject().put("text", input)));
                if (!isUuid(data.optString("id")) || !"REAL".equals(data.optString("mode")) || !"LOCAL".equals(data.optString("provider")) || !hasString(data, "model", true) || !hasString(data, "locale", true) || !hasString(data, "output", true) || !"SUCCEEDED".equals(data.optString("status")) || !hasString(data, "statusDisplayName", true) || !hasString(data, "createdAt", true) || !isTimestamp(data.optString("createdAt"))) throw new Failure("INVALID_RESPONSE", 0, "The server did not return a complete real local-model generation.");
                return new Generation(data.getString("output"), data.getString("statusDisplayName")); }
            catch (Failure failure) { throw failure; } catch (Exception exception) { throw new Failure("INVALID_RESPONSE", 0, "The real generation response was invalid."); }
        }
    }

    /**
     * Used when no valid base URL is configured. Every method throws CONTRACT_UNAVAILABLE, except
     * logout, which returns normally.
     */
    final class ContractPending implements AuthClient {
        /**
         * A new Failure is built for each call, so every throw carries a fresh stack trace.
         */
        private Failure pending() { return new Failure("CONTRACT_UNAVAILABLE", 0, "Configure com.garrinor.REAL_API_BASE_URL to connect the real-api.v1 service."); }
        @Override public Bootstrap bootstrap(String locale) throws Failure { throw pending(); }
        @Override public Session acceptInvitation(String email, String password, String inviteCode, String displayName, String locale, String timeZone) throws Failure { throw pending(); }
        @Override public Session login(String email, String password) throws Failure { throw pending(); }
        @Override public Session refresh(String refreshToken) throws Failure { throw pending(); }
        @Override public void logout(String accessToken, String refreshToken) {}
        @Override public Permission getGenerationPermission(String accessToken) throws Failure { throw pending(); }
        @Override public Permission setGenerationPermission(String decision, String accessToken) throws Failure { throw pending(); }
        @Override public Generation generate(String input, String accessToken) throws Failure { throw pending(); }
    }
}
