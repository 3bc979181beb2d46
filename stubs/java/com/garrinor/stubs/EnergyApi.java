/*
 * Stand-in server's part: /api/real/v1/energy (energy-api.v1), the energy module's server. Topics
 * and labels come from stubs/data/energy-content.json; each account's permission, selection,
 * feedback, favourites, practices and idempotent writes are kept in memory. Not app code.
 */
package com.garrinor.stubs;

import static com.garrinor.stubs.Call.object;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EnergyApi extends Api {
    private static final String CONTENT = "energy-content.v1";
    private static final int MAX_REFLECTION = 500;
    private static final List<String> ACTIONS = Arrays.asList("VIEW_TOPICS", "SELECT_TOPIC", "GIVE_FEEDBACK",
            "FAVORITE_TOPIC", "START_PRACTICE", "UPDATE_STEP", "COMPLETE_PRACTICE", "ABORT_PRACTICE",
            "VIEW_TRAJECTORY", "CORRECT_RECORD", "DELETE_RECORD", "EXPORT_DATA");

    /** A feedback or a favourite: its value, revision (0 until first written) and time. */
    private static final class Mark {
        String value;
        int revision;
        Instant at;
    }

    private static final class Practice {
        final String id = UUID.randomUUID().toString();
        final String topicId;
        final boolean[] steps = new boolean[3];
        final Instant startedAt = StubServer.now();
        String status = "IN_PROGRESS", result, reflection, reflectionLocale, abortReason;
        Instant completedAt, abortedAt, updatedAt = startedAt;
        int revision = 1;

        Practice(String topicId) {
            this.topicId = topicId;
        }
    }

    /** A write answered once, kept under its Idempotency-Key. */
    private static final class Operation {
        final String request, kind, locale;
        final JSONObject result;

        Operation(String request, String kind, String locale, JSONObject result) {
            this.request = request;
            this.kind = kind;
            this.locale = locale;
            this.result = result;
        }
    }

    /** What the module keeps for one account. */
    private static final class State {
        String decision = "NOT_RECORDED";
        int permissionRevision;
        Instant permissionAt;
        String selected;
        int selectionRevision;
        Instant selectionAt;
        final Map<String, Mark> feedback = new HashMap<>();
        final Map<String, Mark> favorites = new HashMap<>();
        final Map<String, Practice> practices = new LinkedHashMap<>();
        final Map<String, Operation> operations = new HashMap<>();

        boolean granted() {
            return "GRANTED".equals(decision);
        }

        /** Withdrawal keeps nothing but the decision and the revisions it must not reuse. */
        void forget() {
            feedback.clear();
            favorites.clear();
            practices.clear();
            operations.clear();
            selected = null;
            selectionRevision++;
            selectionAt = StubServer.now();
        }
    }

    /** A write's answer: its result kind (for operations) and data. */
    private static final class Result {
        final String kind;
        final JSONObject data;

        Result(String kind, JSONObject data) {
            this.kind = kind;
            this.data = data;
        }
    }

    private final RealApi real;
    private final JSONObject content;
    private final Map<String, JSONObject> topics = new LinkedHashMap<>();
    private final Map<String, State> states = new HashMap<>();

    EnergyApi(RealApi real) throws IOException {
        super("/api/real/v1/energy");
        this.real = real;
        try {
            content = new JSONObject(new String(Files.readAllBytes(StubServer.data("energy-content.json")), StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw new IOException(error);
        }
        JSONArray list = content.optJSONArray("topics");
        for (int i = 0; i < list.length(); i++) topics.put(list.optJSONObject(i).optString("id"), list.optJSONObject(i));
    }

    @Override
    JSONObject error(Call call, Call.HttpError error) {
        JSONObject body = super.error(call, error);
        // The bootstrap's error list holds each code's message in both locales.
        JSONObject known = find(content.optJSONArray("errors"), "code", error.code);
        if (known != null) Call.put(body, "message", known.optString(RealApi.locale(call)));
        return body;
    }

    @Override
    void route(Call call) throws Exception {
        State state = states.computeIfAbsent(real.account(call).id, id -> new State());
        String zh = RealApi.locale(call);
        if (call.method.equals("GET")) {
            call.send(200, envelope(zh, read(call, state, zh)));
            return;
        }
        String key = call.header("Idempotency-Key");
        String request = call.method + " " + call.exchange.getRequestURI() + " " + new String(call.body, StandardCharsets.UTF_8);
        if (key != null) {
            if (key.length() < 8 || key.length() > 128) throw fault(400, "INVALID_IDEMPOTENCY_KEY");
            Operation done = state.operations.get(key);
            if (done != null && !done.request.equals(request)) throw fault(422, "IDEMPOTENCY_KEY_REUSED");
            if (done != null) {
                call.send(200, envelope(done.locale, done.result));
                return;
            }
        }
        Result result = write(call, state, zh);
        if (key != null) state.operations.put(key, new Operation(request, result.kind, zh, result.data));
        call.send(200, envelope(zh, result.data));
    }

    private Object read(Call call, State state, String zh) {
        if (call.is("GET", "bootstrap")) return bootstrap(state, zh);
        if (call.is("GET", "topics")) {
            JSONArray list = new JSONArray();
            for (String id : topics.keySet()) list.put(topicState(state, id, zh));
            return list;
        }
        if (call.is("GET", "topics/*")) return topicState(state, topicId(call.parts[1]), zh);
        if (call.is("GET", "topics/*/favorite")) return favorite(state, topicId(call.parts[1]), zh);
        if (call.is("GET", "permission")) return permission(state, zh);
        if (call.is("GET", "trajectory/export")) {
            allow(state, "EXPORT_DATA");
            JSONArray feedback = new JSONArray(), favorites = new JSONArray(), records = new JSONArray();
            for (String id : topics.keySet()) {
                if (state.feedback.containsKey(id)) feedback.put(feedback(state, id, zh));
                if (state.favorites.containsKey(id)) favorites.put(favorite(state, id, zh));
            }
            for (Practice practice : state.practices.values()) records.put(practice(practice, zh));
            return object("exportVersion", "energy-export.v1", "generatedAt", StubServer.now().toString(),
                    "permission", permission(state, zh), "selection", selection(state, zh),
                    "feedback", feedback, "favorites", favorites, "trajectory", records);
        }
        if (call.is("GET", "trajectory")) {
            allow(state, "VIEW_TRAJECTORY");
            int limit = number(call.query.getOrDefault("limit", "20"));
            int from = number(call.query.getOrDefault("cursor", "0"));
            if (limit < 1 || limit > 50) throw fault(400, "INVALID_REQUEST");
            // The records are the ended practices, the newest first; the cursor is the next one's place.
            List<Practice> ended = new ArrayList<>();
            for (Practice practice : state.practices.values()) if (!practice.status.equals("IN_PROGRESS")) ended.add(0, practice);
            JSONArray items = new JSONArray();
            for (int i = from; i < Math.min(ended.size(), from + limit); i++) items.put(practice(ended.get(i), zh));
            return object("items", items, "nextCursor", from + limit < ended.size() ? String.valueOf(from + limit) : null);
        }
        if (call.is("GET", "operations/*")) {
            Operation done = state.operations.get(call.parts[1]);
            if (done == null) throw notFound();
            return object("idempotencyKey", call.parts[1], "status", "COMPLETED", "httpStatus", 200,
                    "resultKind", done.kind, "result", done.result);
        }
        throw notFound();
    }

    private Result write(Call call, State state, String zh) {
        Instant now = StubServer.now();
        if (call.is("PUT", "permission")) {
            String decision = call.json().optString("decision");
            if (!decision.equals("GRANTED") && !decision.equals("WITHDRAWN")) throw fault(400, "INVALID_REQUEST");
            if (!decision.equals(state.decision)) {
                state.decision = decision;
                state.permissionRevision++;
                state.permissionAt = now;
                if (decision.equals("WITHDRAWN")) state.forget();
            }
            return new Result("PERMISSION", permission(state, zh));
        }
        if (call.is("PUT", "selection")) {
            allow(state, "SELECT_TOPIC");
            JSONObject body = content(call);
            String id = topicId(body.optString("topicId"));
            expect(body.opt("expectedRevision"), state.selectionRevision);
            state.selected = id;
            state.selectionRevision++;
            state.selectionAt = now;
            return new Result("SELECTION", selection(state, zh));
        }
        if (call.is("PUT", "topics/*/feedback")) {
            allow(state, "GIVE_FEEDBACK");
            String id = topicId(call.parts[1]);
            JSONObject body = content(call);
            if (find(content.optJSONArray("feedbackChoices"), "id", body.optString("selection")) == null) throw fault(400, "INVALID_REQUEST");
            Mark mark = state.feedback.computeIfAbsent(id, topic -> new Mark());
            expect(body.opt("expectedRevision"), mark.revision);
            mark.value = body.optString("selection");
            mark.revision++;
            mark.at = now;
            return new Result("FEEDBACK", feedback(state, id, zh));
        }
        if (call.is("PUT", "topics/*/favorite")) {
            allow(state, "FAVORITE_TOPIC");
            String id = topicId(call.parts[1]);
            JSONObject body = content(call);
            if (!(body.opt("favorite") instanceof Boolean)) throw fault(400, "INVALID_REQUEST");
            Mark mark = state.favorites.computeIfAbsent(id, topic -> new Mark());
            expect(body.opt("expectedRevision"), mark.revision);
            mark.value = String.valueOf(body.optBoolean("favorite"));
            mark.revision++;
            mark.at = now;
            return new Result("FAVORITE", favorite(state, id, zh));
        }
        if (call.is("POST", "practices")) {
            allow(state, "START_PRACTICE");
            JSONObject body = content(call);
            String id = topicId(body.optString("topicId"));
            if (!topics.get(id).optString("actionId").equals(body.optString("actionId"))) throw fault(400, "INVALID_REQUEST");
            if (!id.equals(state.selected)) throw fault(409, "ENERGY_TOPIC_NOT_SELECTED");
            if (current(state) != null) throw fault(409, "ENERGY_PRACTICE_IN_PROGRESS");
            Practice practice = new Practice(id);
            state.practices.put(practice.id, practice);
            return new Result("PRACTICE", practice(practice, zh));
        }
        if (call.is("PUT", "practices/*/steps/*")) {
            allow(state, "UPDATE_STEP");
            Practice practice = open(state, call.parts[1]);
            int step = Arrays.asList("step-1", "step-2", "step-3").indexOf(call.parts[3]);
            JSONObject body = call.json();
            if (step < 0) throw notFound();
            if (!(body.opt("completed") instanceof Boolean)) throw fault(400, "INVALID_REQUEST");
            expect(body.opt("expectedRevision"), practice.revision);
            practice.steps[step] = body.optBoolean("completed");
            return new Result("PRACTICE", practice(changed(practice, now), zh));
        }
        if (call.is("POST", "practices/*/complete")) {
            allow(state, "COMPLETE_PRACTICE");
            Practice practice = open(state, call.parts[1]);
            JSONObject body = call.json();
            String result = result(body);
            String reflection = reflection(body);
            expect(body.opt("expectedRevision"), practice.revision);
            practice.status = "COMPLETED";
            practice.completedAt = now;
            practice.result = result;
            practice.reflection = reflection;
            practice.reflectionLocale = reflection == null ? null : zh;
            return new Result("PRACTICE", practice(changed(practice, now), zh));
        }
        if (call.is("POST", "practices/*/abort")) {
            allow(state, "ABORT_PRACTICE");
            Practice practice = open(state, call.parts[1]);
            JSONObject body = call.json();
            if (find(content.optJSONArray("abortReasons"), "id", body.optString("reason")) == null) throw fault(400, "INVALID_REQUEST");
            expect(body.opt("expectedRevision"), practice.revision);
            practice.status = "ABORTED";
            practice.abortedAt = now;
            practice.abortReason = body.optString("reason");
            return new Result("PRACTICE", practice(changed(practice, now), zh));
        }
        if (call.is("PATCH", "trajectory/*")) {
            allow(state, "CORRECT_RECORD");
            Practice practice = record(state, call.parts[1]);
            JSONObject body = call.json();
            String result = result(body);
            String reflection = reflection(body);
            if (!practice.status.equals("COMPLETED")) throw fault(409, "ENERGY_RECORD_NOT_CORRECTABLE");
            expect(body.opt("expectedRevision"), practice.revision);
            practice.result = result;
            practice.reflection = reflection;
            practice.reflectionLocale = reflection == null ? null : zh;
            return new Result("PRACTICE", practice(changed(practice, now), zh));
        }
        if (call.is("DELETE", "trajectory/*")) {
            allow(state, "DELETE_RECORD");
            Practice practice = record(state, call.parts[1]);
            expect(call.query.containsKey("expectedRevision") ? number(call.query.get("expectedRevision")) : null, practice.revision);
            state.practices.remove(practice.id);
            return new Result("DELETED", object("id", practice.id, "deleted", true));
        }
        throw notFound();
    }

    private JSONObject bootstrap(State state, String zh) {
        JSONArray allowed = new JSONArray();
        for (String action : actions(state)) allowed.put(label("actions", action, zh));
        JSONArray errors = new JSONArray();
        JSONArray known = content.optJSONArray("errors");
        for (int i = 0; i < known.length(); i++) {
            errors.put(object("code", known.optJSONObject(i).optString("code"),
                    "httpStatus", known.optJSONObject(i).optInt("httpStatus"), "message", known.optJSONObject(i).optString(zh)));
        }
        Practice current = current(state);
        return object("mode", "GENERAL_EXPLORATION", "status", "AVAILABLE", "contentVersion", CONTENT,
                "personalizedDistribution", null, "defaultTopicId", topics.keySet().iterator().next(),
                "defaultTopicSource", "FIRST_AVAILABLE",
                "method", object("status", "NO_PERSONAL_METHOD", "usesBirthData", false, "usesModelCalculation", false,
                        "futureMethodGate", "OWNER_APPROVAL_REQUIRED", "limitation", text("limitation", zh)),
                "storage", object("purpose", "ENERGY_STORAGE", "policyVersion", "energy-storage.v1",
                        "retentionDays", 365, "freeTextWithoutPermission", false, "draftsWithoutPermission", false),
                "limits", object("maxReflectionCodePoints", MAX_REFLECTION, "idempotencyKeyMinLength", 8,
                        "idempotencyKeyMaxLength", 128, "trajectoryPageMax", 50),
                "feedbackChoices", labels("feedbackChoices", zh), "resultChoices", labels("resultChoices", zh),
                "abortReasons", labels("abortReasons", zh), "practiceStatuses", labels("practiceStatuses", zh),
                "permissionChoices", labels("permissionChoices", zh), "allowedActions", allowed, "errors", errors,
                "permission", permission(state, zh), "selectedTopic", selection(state, zh),
                "currentPractice", current == null ? null : practice(current, zh));
    }

    /** Without the storage permission the topics may only be read. */
    private static List<String> actions(State state) {
        return state.granted() ? ACTIONS : ACTIONS.subList(0, 1);
    }

    private static void allow(State state, String action) {
        if (!actions(state).contains(action)) throw fault(403, "ENERGY_PERMISSION_REQUIRED");
    }

    private JSONObject topic(String id, String zh) {
        JSONObject source = topics.get(id);
        JSONObject words = source.optJSONObject(zh);
        JSONArray steps = new JSONArray();
        for (int i = 0; i < 3; i++) {
            steps.put(object("id", "step-" + (i + 1), "text", words.optJSONArray("steps").optString(i), "sortOrder", i + 1));
        }
        return object("id", id, "sortOrder", new ArrayList<>(topics.keySet()).indexOf(id) + 1,
                "title", words.optString("title"), "role", words.optString("role"), "friction", words.optString("friction"),
                "contentVersion", CONTENT, "status", "AVAILABLE",
                "basis", object("sourceCategory", "GENERAL_CULTURAL_THEME", "methodStatus", "NO_PERSONAL_METHOD",
                        "explanation", words.optString("explanation"), "limitation", text("basisLimitation", zh)),
                "action", object("id", source.optString("actionId"), "title", words.optString("action"),
                        "estimatedMinutes", 5, "estimatedLabel", text("estimatedLabel", zh), "steps", steps));
    }

    private JSONObject topicState(State state, String id, String zh) {
        JSONObject topic = topic(id, zh);
        Call.put(topic, "feedback", state.feedback.containsKey(id) ? feedback(state, id, zh) : null);
        Mark favorite = state.favorites.get(id);
        Call.put(topic, "favorite", favorite != null && Boolean.parseBoolean(favorite.value));
        return topic;
    }

    private JSONObject feedback(State state, String id, String zh) {
        Mark mark = state.feedback.get(id);
        return object("topicId", id, "selection", mark.value, "selectionLabel", label("feedbackChoices", mark.value, zh).optString("label"),
                "contentVersion", CONTENT, "revision", mark.revision, "recordedAt", mark.at.toString());
    }

    private JSONObject favorite(State state, String id, String zh) {
        Mark mark = state.favorites.getOrDefault(id, new Mark());
        String active = String.valueOf(Boolean.parseBoolean(mark.value));
        return object("topicId", id, "active", Boolean.parseBoolean(active), "activeLabel", label("favorite", active, zh).optString("label"),
                "contentVersion", CONTENT, "revision", mark.revision, "updatedAt", mark.at == null ? null : mark.at.toString());
    }

    private JSONObject permission(State state, String zh) {
        return object("purpose", "ENERGY_STORAGE", "purposeLabel", text("purposeLabel", zh), "decision", state.decision,
                "decisionLabel", label("decisions", state.decision, zh).optString("label"), "policyVersion", "energy-storage.v1",
                "retentionDays", 365, "revision", state.permissionRevision,
                "updatedAt", state.permissionAt == null ? null : state.permissionAt.toString(),
                "allowedDecisions", labels("permissionChoices", zh));
    }

    private JSONObject selection(State state, String zh) {
        return object("topicId", state.selected, "topic", state.selected == null ? null : topic(state.selected, zh),
                "contentVersion", CONTENT, "revision", state.selectionRevision,
                "updatedAt", state.selectionAt == null ? null : state.selectionAt.toString());
    }

    private JSONObject practice(Practice practice, String zh) {
        JSONObject topic = topic(practice.topicId, zh);
        JSONArray steps = new JSONArray();
        JSONArray actionSteps = topic.optJSONObject("action").optJSONArray("steps");
        for (int i = 0; i < 3; i++) {
            JSONObject step = Call.copy(actionSteps.optJSONObject(i));
            Call.put(step, "completed", practice.steps[i]);
            steps.put(step);
        }
        return object("id", practice.id, "topicId", practice.topicId, "topic", topic,
                "actionId", topic.optJSONObject("action").optString("id"), "contentVersion", CONTENT,
                "status", practice.status, "statusLabel", label("practiceStatuses", practice.status, zh).optString("label"),
                "steps", steps, "result", practice.result,
                "resultLabel", practice.result == null ? null : label("resultChoices", practice.result, zh).optString("label"),
                "reflection", practice.reflection, "reflectionLocale", practice.reflectionLocale,
                "abortReason", practice.abortReason,
                "abortReasonLabel", practice.abortReason == null ? null : label("abortReasons", practice.abortReason, zh).optString("label"),
                "startedAt", practice.startedAt.toString(),
                "completedAt", practice.completedAt == null ? null : practice.completedAt.toString(),
                "abortedAt", practice.abortedAt == null ? null : practice.abortedAt.toString(),
                "revision", practice.revision, "updatedAt", practice.updatedAt.toString());
    }

    private static Practice changed(Practice practice, Instant now) {
        practice.revision++;
        practice.updatedAt = now;
        return practice;
    }

    private static Practice current(State state) {
        for (Practice practice : state.practices.values()) if (practice.status.equals("IN_PROGRESS")) return practice;
        return null;
    }

    /** A practice that is still in progress. */
    private static Practice open(State state, String id) {
        Practice practice = record(state, id);
        if (!practice.status.equals("IN_PROGRESS")) throw fault(409, "ENERGY_PRACTICE_CLOSED");
        return practice;
    }

    private static Practice record(State state, String id) {
        Practice practice = state.practices.get(id);
        if (practice == null) throw notFound();
        return practice;
    }

    private String topicId(String id) {
        if (!topics.containsKey(id)) throw notFound();
        return id;
    }

    /** A body that names the content version it was written against. */
    private static JSONObject content(Call call) {
        JSONObject body = call.json();
        if (!CONTENT.equals(body.optString("contentVersion"))) throw fault(409, "ENERGY_CONTENT_VERSION_MISMATCH");
        return body;
    }

    private String result(JSONObject body) {
        if (find(content.optJSONArray("resultChoices"), "id", body.optString("result")) == null) throw fault(400, "INVALID_REQUEST");
        return body.optString("result");
    }

    /** The reflection, or null when none is given; at most 500 code points. */
    private static String reflection(JSONObject body) {
        if (body.isNull("reflection")) return null;
        if (!(body.opt("reflection") instanceof String)) throw fault(400, "INVALID_REQUEST");
        String text = body.optString("reflection");
        if (text.codePointCount(0, text.length()) > MAX_REFLECTION) throw fault(400, "ENERGY_REFLECTION_TOO_LONG");
        return text.trim().isEmpty() ? null : text;
    }

    /** A write names the revision it saw; any other than the current one is stale. */
    private static void expect(Object expected, int current) {
        if (!(expected instanceof Number)) throw fault(400, "INVALID_REQUEST");
        if (((Number) expected).intValue() != current) {
            throw fault(409, "ENERGY_REVISION_CONFLICT").with("currentRevision", current);
        }
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException error) {
            throw fault(400, "INVALID_REQUEST");
        }
    }

    private static Call.HttpError fault(int status, String code) {
        return new Call.HttpError(status, code, code);
    }

    private String text(String name, String zh) {
        return content.optJSONObject("text").optJSONObject(name).optString(zh);
    }

    private JSONArray labels(String group, String zh) {
        JSONArray list = content.optJSONArray(group);
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) out.put(label(group, list.optJSONObject(i).optString("id"), zh));
        return out;
    }

    /** {id, label, sortOrder} for one entry of a group in the content file. */
    private JSONObject label(String group, String id, String zh) {
        JSONArray list = content.optJSONArray(group);
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optString("id").equals(id)) {
                return object("id", id, "label", list.optJSONObject(i).optString(zh), "sortOrder", i + 1);
            }
        }
        throw new IllegalStateException("No label " + group + "/" + id);
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.optJSONObject(i).optString(key).equals(value)) return list.optJSONObject(i);
        }
        return null;
    }

    private static JSONObject envelope(String locale, Object data) {
        return object("locale", locale, "meta", object("contractVersion", "energy-api.v1",
                "contentVersion", CONTENT, "requestId", UUID.randomUUID().toString()), "data", data);
    }
}
