/*
 * Stand-in server's part: one request and its answer, with the JSON helpers the APIs share.
 * Not app code.
 */
package com.garrinor.stubs;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Call {
    final HttpExchange exchange;
    final String method;
    /** The path below the API's base, without a leading slash, e.g. "topics/insight". */
    final String path;
    final String[] parts;
    final Map<String, String> query = new LinkedHashMap<>();
    final byte[] body;

    Call(HttpExchange exchange, String base) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        String full = exchange.getRequestURI().getRawPath();
        String rest = full.startsWith(base) ? full.substring(base.length()) : full;
        while (rest.startsWith("/")) rest = rest.substring(1);
        while (rest.endsWith("/")) rest = rest.substring(0, rest.length() - 1);
        path = decode(rest);
        String[] raw = rest.isEmpty() ? new String[0] : rest.split("/");
        parts = new String[raw.length];
        for (int i = 0; i < raw.length; i++) parts[i] = decode(raw[i]);
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int equals = pair.indexOf('=');
                // A query is form-encoded: '+' is a space there, unlike in the path.
                query.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        body = exchange.getRequestBody().readAllBytes();
    }

    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** The bearer token, or null. */
    String bearer() {
        String value = header("Authorization");
        return value != null && value.startsWith("Bearer ") ? value.substring(7).trim() : null;
    }

    /** The request's JSON object; an absent or broken body is an HttpError 400. */
    JSONObject json() {
        try {
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw new HttpError(400, "INVALID_REQUEST", "The request body is not a JSON object.");
        }
    }

    boolean is(String verb, String pattern) {
        if (!method.equals(verb)) return false;
        String[] want = pattern.isEmpty() ? new String[0] : pattern.split("/");
        if (want.length != parts.length) return false;
        for (int i = 0; i < want.length; i++) {
            if (!want[i].equals("*") && !want[i].equals(parts[i])) return false;
        }
        return true;
    }

    void header(String name, String value) {
        exchange.getResponseHeaders().set(name, value);
    }

    void send(int status, Object json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.toString().getBytes(StandardCharsets.UTF_8);
        if (json != null) header("Content-Type", "application/json; charset=utf-8");
        send(status, bytes);
    }

    void send(int status, byte[] bytes) throws IOException {
        boolean empty = bytes.length == 0 || status == 304 || status == 204;
        exchange.sendResponseHeaders(status, empty ? -1 : bytes.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    /** An error answer: the status, code and message, thrown from deep in a handler. */
    static final class HttpError extends RuntimeException {
        final int status;
        final String code;
        final JSONObject extra = new JSONObject();

        HttpError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        HttpError with(String key, Object value) {
            put(extra, key, value);
            return this;
        }
    }

    static JSONObject object(Object... pairs) {
        JSONObject object = new JSONObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) put(object, (String) pairs[i], pairs[i + 1]);
        return object;
    }

    static JSONArray array(Object... values) {
        JSONArray array = new JSONArray();
        for (Object value : values) array.put(value);
        return array;
    }

    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }

    static JSONObject copy(JSONObject value) {
        try {
            return new JSONObject(value.toString());
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
    }
}
