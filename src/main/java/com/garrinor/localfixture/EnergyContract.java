/*
 * Checks energy API JSON from a server against fixed rules and turns it into value objects with
 * final fields, and builds the JSON bodies for outgoing energy requests after checking their
 * arguments. Parsing methods such as bootstrap, practice and export read a JSONObject and run each
 * field through the private checks (text, number, version, time, uuid) and the constant id sets.
 * They either return a filled object or throw an INVALID_RESPONSE failure at the first mismatch.
 * Parsers call one another: bootstrap uses permission, selection and practice; selection and
 * practice use topic; topics goes through topicState, which wraps topic. Request builders such as
 * selection(String, int) and complete check their inputs against the same sets and throw
 * INVALID_REQUEST instead. Apart from the constant sets there is no shared state, so calls need no
 * particular order.
 */
package com.garrinor.localfixture;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class EnergyContract {

    /**
     * Known topic ids. Parsers reject any topicId, defaultTopicId or selected topic outside this
     * set, and request builders refuse to send one.
     */
    private static final Set<String> TOPIC_IDS = set(
            "insight", "creation", "resourcefulness", "resolve", "agency");
    /**
     * Feedback ids. The bootstrap feedbackChoices list must hold exactly these four, and every
     * feedback value parsed or sent must be one of them.
     */
    private static final Set<String> FEEDBACK_VALUES =
            set("FITS", "PARTLY", "DOES_NOT_FIT", "NOT_SURE");
    private static final Set<String> RESULTS =
            set("HELPFUL", "MIXED", "NOT_HELPFUL");
    private static final Set<String> ABORT_REASONS =
            set("USER_STOPPED", "NOT_A_FIT", "NO_TIME", "OTHER");
    private static final Set<String> PRACTICE_STATUSES =
            set("IN_PROGRESS", "COMPLETED", "ABORTED");
    /**
     * Ids of the three steps that each parsed action and practice must carry; step requests accept
     * only these.
     */
    private static final Set<String> STEPS = set("step-1", "step-2", "step-3");
    /**
     * Upper bound for the bootstrap allowedActions list. The server may send any duplicate-free
     * subset, whereas the other label lists must match their set exactly.
     */
    private static final Set<String> ALLOWED_ACTION_IDS = set(
            "VIEW_TOPICS", "SELECT_TOPIC", "GIVE_FEEDBACK", "FAVORITE_TOPIC",
            "START_PRACTICE", "UPDATE_STEP", "COMPLETE_PRACTICE",
            "ABORT_PRACTICE", "VIEW_TRAJECTORY", "CORRECT_RECORD",
            "DELETE_RECORD", "EXPORT_DATA");
    private static final Set<String> PERMISSION_CHOICES =
            set("GRANTED", "WITHDRAWN");
    /**
     * Decisions a parsed permission may report. PERMISSION_CHOICES, used for outgoing decisions
     * and for the allowedDecisions list, leaves out NOT_RECORDED.
     */
    private static final Set<String> PERMISSION_DECISIONS =
            set("NOT_RECORDED", "GRANTED", "WITHDRAWN");

    /**
     * Holds only static members, so the constructor is private and is never called here.
     */
    private EnergyContract() {
    }

    /**
     * Parses the start-up document in this order: top-level mode and status, the method, storage
     * and limits blocks, the six label lists, the error catalogue, then the nested permission,
     * selection and optional current practice. Any failed check throws INVALID_RESPONSE, so a
     * returned Bootstrap has passed every one of them.
     */
    static Bootstrap bootstrap(JSONObject root) throws EnergyClient.Failure {
        // isNull is true both for an explicit JSON null and for a missing key, so
        // personalizedDistribution may be absent or null but may not carry a value.
        require(root != null
                && "GENERAL_EXPLORATION".equals(root.optString("mode"))
                && "AVAILABLE".equals(root.optString("status"))
                && version(root)
                && root.isNull("personalizedDistribution")
                && TOPIC_IDS.contains(root.optString("defaultTopicId"))
                && "FIRST_AVAILABLE".equals(
                root.optString("defaultTopicSource")));
        JSONObject method = requireObject(root, "method");
        JSONObject storage = requireObject(root, "storage");
        JSONObject limits = requireObject(root, "limits");
        // optBoolean with a default of true makes a missing usesBirthData or usesModelCalculation
        // flag count as true, so only an explicit false passes.
        require("NO_PERSONAL_METHOD".equals(method.optString("status"))
                && !method.optBoolean("usesBirthData", true)
                && !method.optBoolean("usesModelCalculation", true)
                && "OWNER_APPROVAL_REQUIRED".equals(
                method.optString("futureMethodGate"))
                && text(method, "limitation"));
        // The storage flags likewise must be explicitly false, and retentionDays must be a JSON
        // number of at least 1.
        require("ENERGY_STORAGE".equals(storage.optString("purpose"))
                && "energy-storage.v1".equals(storage.optString("policyVersion"))
                && number(storage, "retentionDays") >= 1
                && !storage.optBoolean("freeTextWithoutPermission", true)
                && !storage.optBoolean("draftsWithoutPermission", true));
        // The limits are exact values, not ranges: a server sending maxReflectionCodePoints 1000
        // is rejected. This is why the Bootstrap below can pass the constant 500 and complete can
        // test against 500.
        require(number(limits, "maxReflectionCodePoints") == 500
                && number(limits, "idempotencyKeyMinLength") == 8
                && number(limits, "idempotencyKeyMaxLength") == 128
                && number(limits, "trajectoryPageMax") == 50);
        // Each expected length equals the size of the matching id set, so together with requireIds
        // a repeated id fails. For example, FITS, FITS, PARTLY, NOT_SURE has four entries but only
        // three distinct ids, which do not equal the four-id set.
        List<OrderedLabel> feedbackChoices = labels(
                requireArray(root, "feedbackChoices"), 4);
        List<OrderedLabel> resultChoices = labels(
                requireArray(root, "resultChoices"), 3);
        List<OrderedLabel> abortReasons = labels(
                requireArray(root, "abortReasons"), 4);
        List<OrderedLabel> practiceStatuses = labels(
                requireArray(root, "practiceStatuses"), 3);
        // -1 skips the length check. allowedActions is checked by requireSubset instead, so it may
        // be empty or partial.
        List<OrderedLabel> allowedActions = labels(
                requireArray(root, "allowedActions"), -1);
        List<OrderedLabel> permissionChoices = labels(
                requireArray(root, "permissionChoices"), 2);
        requireIds(feedbackChoices, FEEDBACK_VALUES);
        requireIds(resultChoices, RESULTS);
        requireIds(abortReasons, ABORT_REASONS);
        requireIds(practiceStatuses, PRACTICE_STATUSES);
        requireSubset(allowedActions, ALLOWED_ACTION_IDS);
        requireIds(permissionChoices, PERMISSION_CHOICES);
        // The error catalogue may be empty. Each entry present must be an object with non-empty
        // code and message strings; the entries are only checked and are not kept in the result.
        JSONArray errors = requireArray(root, "errors");
        for (int index = 0; index < errors.length(); index++) {
            JSONObject error = requireObject(errors, index);
            require(text(error, "code") && text(error, "message"));
        }
        // retentionDays is read after number() proved it is a number of at least 1.
        // currentPractice becomes null when the key is missing or null; otherwise it must parse as
        // a full practice.
        return new Bootstrap(
                root.optString("defaultTopicId"),
                method.optString("limitation"),
                storage.optInt("retentionDays"),
                500,
                allowedActions,
                permissionChoices,
                feedbackChoices,
                resultChoices,
                abortReasons,
                practiceStatuses,
                permission(requireObject(root, "permission")),
                selection(requireObject(root, "selectedTopic")),
                root.isNull("currentPractice")
                        ? null
                        : practice(requireObject(root, "currentPractice")));
    }

    /**
     * Parses the topic list element by element through topicState. Any bad element fails the whole
     * list, and an empty array is rejected after the loop.
     */
    static List<TopicState> topics(JSONArray array) throws EnergyClient.Failure {
        List<TopicState> result = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            result.add(topicState(requireObject(array, index)));
        }
        require(!result.isEmpty());
        return result;
    }

    /**
     * Checks one topic with its basis and action, then copies the fields into a Topic. The action
     * must be estimated at exactly five minutes and carry exactly three steps, each with an id in
     * STEPS; sortOrder only has to be a JSON number, and array order is kept as received.
     */
    static Topic topic(JSONObject item) throws EnergyClient.Failure {
        // The instanceof Number check rejects a numeric string for sortOrder, which optInt alone
        // would accept.
        require(item != null && TOPIC_IDS.contains(item.optString("id"))
                && item.opt("sortOrder") instanceof Number
                && text(item, "title")
                && text(item, "role")
                && text(item, "friction")
                && version(item)
                && "AVAILABLE".equals(item.optString("status")));
        JSONObject basis = requireObject(item, "basis");
        require("GENERAL_CULTURAL_THEME".equals(
                basis.optString("sourceCategory"))
                && "NO_PERSONAL_METHOD".equals(
                basis.optString("methodStatus"))
                && text(basis, "explanation")
                && text(basis, "limitation"));
        JSONObject action = requireObject(item, "action");
        require(text(action, "id") && text(action, "title")
                && number(action, "estimatedMinutes") == 5
                && text(action, "estimatedLabel"));
        JSONArray actionSteps = requireArray(action, "steps");
        require(actionSteps.length() == 3);
        List<ActionStep> steps = new ArrayList<>();
        for (int index = 0; index < actionSteps.length(); index++) {
            JSONObject step = requireObject(actionSteps, index);
            require(STEPS.contains(step.optString("id"))
                    && text(step, "text")
                    && step.opt("sortOrder") instanceof Number);
            steps.add(new ActionStep(
                    step.optString("id"),
                    step.optString("text"),
                    step.optInt("sortOrder")));
        }
        // The estimated minutes are passed as the constant 5 because the check above allows no
        // other value.
        return new Topic(
                item.optString("id"),
                item.optInt("sortOrder"),
                item.optString("title"),
                item.optString("role"),
                item.optString("friction"),
                new Basis(
                        basis.optString("explanation"),
                        basis.optString("limitation")),
                new Action(
                        action.optString("id"),
                        action.optString("title"),
                        5,
                        action.optString("estimatedLabel"),
                        steps),
                item.optString("contentVersion"),
                item.optString("status"));
    }

    /**
     * The topic part is parsed first, so a bad topic fails before feedback or favorite are
     * examined. feedback may be missing or null. favorite must be a real JSON boolean, because
     * optBoolean alone would read a missing key as false.
     */
    static TopicState topicState(JSONObject item) throws EnergyClient.Failure {
        Topic base = topic(item);
        Feedback feedback = item.isNull("feedback")
                ? null
                : feedback(requireObject(item, "feedback"));
        require(item.opt("favorite") instanceof Boolean);
        return new TopicState(base, feedback, item.optBoolean("favorite"));
    }

    /**
     * Parses a permission record. decision must be one of the three PERMISSION_DECISIONS, and
     * allowedDecisions must be exactly the two outgoing choices. updatedAt may be missing or null,
     * but otherwise must parse as an Instant.
     */
    static Permission permission(JSONObject item) throws EnergyClient.Failure {
        require(item != null && "ENERGY_STORAGE".equals(item.optString("purpose"))
                && text(item, "purposeLabel")
                && PERMISSION_DECISIONS.contains(item.optString("decision"))
                && text(item, "decisionLabel")
                && "energy-storage.v1".equals(
                item.optString("policyVersion"))
                && number(item, "retentionDays") >= 1
                && number(item, "revision") >= 0);
        List<OrderedLabel> choices = labels(
                requireArray(item, "allowedDecisions"), 2);
        requireIds(choices, PERMISSION_CHOICES);
        return new Permission(
                item.optString("purposeLabel"),
                item.optString("decision"),
                item.optString("decisionLabel"),
                choices,
                item.optString("policyVersion"),
                item.optInt("retentionDays"),
                item.optInt("revision"),
                nullableTime(item, "updatedAt"));
    }

    /**
     * Parses the selected-topic record. Its revision may start at 0, unlike feedback and practice
     * revisions, which must be at least 1.
     */
    static Selection selection(JSONObject item) throws EnergyClient.Failure {
        require(item != null && version(item) && number(item, "revision") >= 0);
        String topicId = nullableString(item, "topicId");
        Topic topic = item.isNull("topic")
                ? null
                : topic(requireObject(item, "topic"));
        // Either nothing is selected, or a known id together with its matching topic.
        require((topicId == null && topic == null)
                || (topicId != null && TOPIC_IDS.contains(topicId)
                && topic != null && topicId.equals(topic.id)));
        return new Selection(
                topicId,
                topic,
                item.optInt("revision"),
                nullableTime(item, "updatedAt"));
    }

    /**
     * recordedAt is required here, unlike the nullable updatedAt of permissions, selections and
     * favorites, and revision must be at least 1.
     */
    static Feedback feedback(JSONObject item) throws EnergyClient.Failure {
        require(item != null && TOPIC_IDS.contains(item.optString("topicId"))
                && FEEDBACK_VALUES.contains(item.optString("selection"))
                && text(item, "selectionLabel")
                && version(item)
                && number(item, "revision") >= 1
                && time(item, "recordedAt"));
        return new Feedback(
                item.optString("topicId"),
                item.optString("selection"),
                item.optString("selectionLabel"),
                item.optInt("revision"),
                item.optString("recordedAt"));
    }

    /**
     * active must be a JSON boolean, so a record where it is missing or is a string is rejected
     * rather than read as false.
     */
    static Favorite favorite(JSONObject item) throws EnergyClient.Failure {
        require(item != null && TOPIC_IDS.contains(item.optString("topicId"))
                && item.opt("active") instanceof Boolean
                && text(item, "activeLabel")
                && version(item)
                && number(item, "revision") >= 0);
        return new Favorite(
                item.optString("topicId"),
                item.optBoolean("active"),
                item.optString("activeLabel"),
                item.optInt("revision"),
                nullableTime(item, "updatedAt"));
    }

    /**
     * Parses a practice record: header fields, the embedded topic, exactly three steps with
     * completion flags, and the optional outcome fields. The embedded topic must have the same id
     * as topicId. resultLabel, reflection, reflectionLocale and abortReasonLabel are only checked
     * to be strings when present.
     */
    static Practice practice(JSONObject item) throws EnergyClient.Failure {
        // uuid() accepts only the canonical text form, so an id that UUID.fromString would parse
        // but prints differently is rejected.
        require(item != null && uuid(item.optString("id"))
                && TOPIC_IDS.contains(item.optString("topicId"))
                && text(item, "actionId")
                && version(item)
                && PRACTICE_STATUSES.contains(item.optString("status"))
                && text(item, "statusLabel")
                && time(item, "startedAt")
                && number(item, "revision") >= 1
                && time(item, "updatedAt"));
        Topic topic = topic(requireObject(item, "topic"));
        require(topic.id.equals(item.optString("topicId")));
        JSONArray rawSteps = requireArray(item, "steps");
        require(rawSteps.length() == 3);
        List<PracticeStep> steps = new ArrayList<>();
        for (int index = 0; index < rawSteps.length(); index++) {
            JSONObject step = requireObject(rawSteps, index);
            require(STEPS.contains(step.optString("id"))
                    && text(step, "text")
                    && step.opt("sortOrder") instanceof Number
                    && step.opt("completed") instanceof Boolean);
            steps.add(new PracticeStep(
                    step.optString("id"),
                    step.optString("text"),
                    step.optInt("sortOrder"),
                    step.optBoolean("completed")));
        }
        // result and abortReason may be missing or null, but a non-null value must come from its
        // id set.
        String result = nullableString(item, "result");
        String abortReason = nullableString(item, "abortReason");
        require(result == null || RESULTS.contains(result));
        require(abortReason == null || ABORT_REASONS.contains(abortReason));
        return new Practice(
                item.optString("id"),
                item.optString("topicId"),
                topic,
                item.optString("actionId"),
                item.optString("status"),
                item.optString("statusLabel"),
                steps,
                result,
                nullableString(item, "resultLabel"),
                nullableString(item, "reflection"),
                nullableString(item, "reflectionLocale"),
                abortReason,
                nullableString(item, "abortReasonLabel"),
                item.optString("startedAt"),
                nullableTime(item, "completedAt"),
                nullableTime(item, "abortedAt"),
                item.optInt("revision"),
                item.optString("updatedAt"));
    }

    /**
     * Parses one page of practice history. An empty items array is allowed. nextCursor is null
     * when missing or JSON null, and otherwise must be a string; a null item fails inside
     * requireArray.
     */
    static Trajectory trajectory(JSONObject item)
            throws EnergyClient.Failure {
        JSONArray rawItems = requireArray(item, "items");
        List<Practice> items = new ArrayList<>();
        for (int index = 0; index < rawItems.length(); index++) {
            items.add(practice(requireObject(rawItems, index)));
        }
        return new Trajectory(items, nullableString(item, "nextCursor"));
    }

    /**
     * Parses a full export. The feedback, favorites and trajectory arrays may be empty, but each
     * element goes through the same parser used for single records, so one bad entry rejects the
     * whole export.
     */
    static ExportData export(JSONObject root) throws EnergyClient.Failure {
        require(root != null && "energy-export.v1".equals(
                root.optString("exportVersion"))
                && time(root, "generatedAt"));
        List<Feedback> feedback = new ArrayList<>();
        JSONArray rawFeedback = requireArray(root, "feedback");
        for (int index = 0; index < rawFeedback.length(); index++) {
            feedback.add(feedback(requireObject(rawFeedback, index)));
        }
        List<Favorite> favorites = new ArrayList<>();
        JSONArray rawFavorites = requireArray(root, "favorites");
        for (int index = 0; index < rawFavorites.length(); index++) {
            favorites.add(favorite(requireObject(rawFavorites, index)));
        }
        List<Practice> trajectory = new ArrayList<>();
        JSONArray rawTrajectory = requireArray(root, "trajectory");
        for (int index = 0; index < rawTrajectory.length(); index++) {
            trajectory.add(practice(requireObject(rawTrajectory, index)));
        }
        return new ExportData(
                root.optString("generatedAt"),
                permission(requireObject(root, "permission")),
                selection(requireObject(root, "selection")),
                feedback,
                favorites,
                trajectory);
    }

    /**
     * Confirms a trajectory-wide deletion reply. The instanceof check comes first, so the string
     * "true", which optBoolean would accept, fails.
     */
    static void deleted(JSONObject root) throws EnergyClient.Failure {
        require(root != null && root.opt("deleted") instanceof Boolean
                && root.optBoolean("deleted")
                && "PRACTICE_TRAJECTORY".equals(root.optString("scope")));
    }

    /**
     * Confirms deletion of one record. The id must be a canonical UUID, and deleted must be a JSON
     * boolean set to true.
     */
    static void deletedRecord(JSONObject root)
            throws EnergyClient.Failure {
        require(root != null && uuid(root.optString("id"))
                && root.opt("deleted") instanceof Boolean
                && root.optBoolean("deleted"));
    }

    /**
     * Request builders from here on check their arguments with request(), so bad input throws
     * INVALID_REQUEST rather than INVALID_RESPONSE. NOT_RECORDED, which a parsed permission can
     * report, cannot be sent.
     */
    static JSONObject permission(String decision)
            throws EnergyClient.Failure {
        request(PERMISSION_CHOICES.contains(decision));
        return make("decision", decision);
    }

    /**
     * Sends the caller's last known revision as expectedRevision, together with the fixed content
     * version. 0 is allowed, matching the minimum a parsed selection may carry.
     */
    static JSONObject selection(String topicId, int revision)
            throws EnergyClient.Failure {
        request(TOPIC_IDS.contains(topicId) && revision >= 0);
        return make("topicId", topicId,
                "contentVersion", "energy-content.v1",
                "expectedRevision", revision);
    }

    /**
     * expectedRevision may be 0 here, although a parsed feedback record always has a revision of
     * at least 1.
     */
    static JSONObject feedback(String value, int revision)
            throws EnergyClient.Failure {
        request(FEEDBACK_VALUES.contains(value) && revision >= 0);
        return make("selection", value,
                "contentVersion", "energy-content.v1",
                "expectedRevision", revision);
    }

    /**
     * Only the revision is checked. active is sent as a JSON boolean under the key favorite.
     */
    static JSONObject favorite(boolean active, int revision)
            throws EnergyClient.Failure {
        request(revision >= 0);
        return make("favorite", active,
                "contentVersion", "energy-content.v1",
                "expectedRevision", revision);
    }

    /**
     * Starting a practice sends no expected revision. actionId only has to be non-empty and is not
     * compared with the topic's action here.
     */
    static JSONObject practiceStart(String topicId, String actionId)
            throws EnergyClient.Failure {
        request(TOPIC_IDS.contains(topicId)
                && actionId != null && !actionId.isEmpty());
        return make("topicId", topicId, "actionId", actionId,
                "contentVersion", "energy-content.v1");
    }

    /**
     * stepId is checked but not written into the body, which holds only the completion flag and
     * the revision. The revision must be at least 1, the same minimum as a parsed practice.
     */
    static JSONObject step(String stepId, boolean completed, int revision)
            throws EnergyClient.Failure {
        request(STEPS.contains(stepId) && revision >= 1);
        return make("completed", completed, "expectedRevision", revision);
    }

    /**
     * The reflection limit counts code points, not chars. A reflection of 500 characters outside
     * the Basic Multilingual Plane is 1000 chars long but 500 code points, so it passes, while 501
     * such characters fail. A null reflection counts as 0.
     */
    static JSONObject complete(String result, String reflection,
            int revision) throws EnergyClient.Failure {
        request(RESULTS.contains(result) && revision >= 1
                && codePoints(reflection) <= 500);
        // blankNull turns a null or whitespace-only reflection into JSONObject.NULL, so the key is
        // still written, with an explicit JSON null. Putting a Java null would drop the key
        // instead.
        return make("result", result,
                "reflection", blankNull(reflection),
                "expectedRevision", revision);
    }

    static JSONObject abort(String reason, int revision)
            throws EnergyClient.Failure {
        request(ABORT_REASONS.contains(reason) && revision >= 1);
        return make("reason", reason, "expectedRevision", revision);
    }

    /**
     * A correction uses the same body and checks as a completion, so any change to complete
     * applies to both.
     */
    static JSONObject correction(String result, String reflection,
            int revision) throws EnergyClient.Failure {
        return complete(result, reflection, revision);
    }

    /**
     * Reads a list of objects with id, label and sortOrder; an expectedSize below 0 skips the
     * length check. Ids are not matched here; callers pair this method with requireIds or
     * requireSubset.
     */
    private static List<OrderedLabel> labels(JSONArray array,
            int expectedSize) throws EnergyClient.Failure {
        if (expectedSize >= 0) {
            require(array.length() == expectedSize);
        }
        List<OrderedLabel> result = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = requireObject(array, index);
            require(text(item, "id")
                    && text(item, "label")
                    && item.opt("sortOrder") instanceof Number);
            result.add(new OrderedLabel(
                    item.optString("id"),
                    item.optString("label"),
                    item.optInt("sortOrder")));
        }
        return result;
    }

    /**
     * Set equality ignores order and sortOrder. Together with the length check in labels, it
     * forces each expected id to appear exactly once.
     */
    private static void requireIds(List<OrderedLabel> labels,
            Set<String> expected) throws EnergyClient.Failure {
        Set<String> actual = new HashSet<>();
        for (OrderedLabel label : labels) {
            actual.add(label.id);
        }
        require(actual.equals(expected));
    }

    /**
     * Each id must be allowed, and comparing the distinct count with the list size rejects
     * duplicates. For example, VIEW_TOPICS listed twice gives a set of 1 against a list of 2. An
     * empty list passes.
     */
    private static void requireSubset(List<OrderedLabel> labels,
            Set<String> allowed) throws EnergyClient.Failure {
        Set<String> actual = new HashSet<>();
        for (OrderedLabel label : labels) {
            require(allowed.contains(label.id));
            actual.add(label.id);
        }
        require(actual.size() == labels.size());
    }

    /**
     * optJSONObject returns null both for a missing key and for a non-object value, so both fail
     * the same way. A null root is treated like a missing key.
     */
    private static JSONObject requireObject(JSONObject root, String name)
            throws EnergyClient.Failure {
        JSONObject value = root == null ? null : root.optJSONObject(name);
        require(value != null);
        return value;
    }

    /**
     * An out-of-range index, a null array or a non-object element all fail the same way.
     */
    private static JSONObject requireObject(JSONArray array, int index)
            throws EnergyClient.Failure {
        JSONObject value = array == null ? null : array.optJSONObject(index);
        require(value != null);
        return value;
    }

    /**
     * A missing key, a null root or a non-array value fails.
     */
    private static JSONArray requireArray(JSONObject root, String name)
            throws EnergyClient.Failure {
        JSONArray value = root == null ? null : root.optJSONArray(name);
        require(value != null);
        return value;
    }

    /**
     * The Number check keeps out strings such as "500", which optInt would otherwise parse. A null
     * root fails the check rather than throwing NullPointerException.
     */
    private static int number(JSONObject root, String name)
            throws EnergyClient.Failure {
        require(root != null && root.opt(name) instanceof Number);
        return root.optInt(name, -1);
    }

    /**
     * A missing contentVersion reads as an empty string and returns false.
     */
    private static boolean version(JSONObject item) {
        return "energy-content.v1".equals(item.optString("contentVersion"));
    }

    /**
     * Requires a real JSON string with at least one character. A number or boolean fails even
     * though optString would render it as text; a whitespace-only string passes.
     */
    private static boolean text(JSONObject item, String name) {
        return item.opt(name) instanceof String
                && !item.optString(name).isEmpty();
    }

    /**
     * Any text that Instant.parse rejects returns false instead of throwing. This includes a
     * missing key, which is read as an empty string.
     */
    private static boolean time(JSONObject item, String name) {
        try {
            Instant.parse(item.optString(name));
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Returns null for a missing key or JSON null. Otherwise the text must parse as an Instant and
     * is returned unchanged, as a string.
     */
    private static String nullableTime(JSONObject item, String name)
            throws EnergyClient.Failure {
        if (item.isNull(name)) {
            return null;
        }
        require(time(item, name));
        return item.optString(name);
    }

    /**
     * A missing key or JSON null gives null. Any other non-string value, such as a number, fails
     * rather than being converted.
     */
    private static String nullableString(JSONObject item, String name)
            throws EnergyClient.Failure {
        if (item.isNull(name)) {
            return null;
        }
        require(item.opt(name) instanceof String);
        return item.optString(name);
    }

    /**
     * UUID.fromString accepts short groups, so "1-2-3-4-5" parses, but its toString is
     * 00000001-0002-0003-0004-000000000005. The case-insensitive comparison therefore admits only
     * the canonical 36-character form, in upper or lower case; unparseable text returns false.
     */
    private static boolean uuid(String value) {
        try {
            return value.equalsIgnoreCase(UUID.fromString(value).toString());
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * The trim is used only to decide whether the value is blank; a non-blank value is sent
     * untrimmed.
     */
    private static Object blankNull(String value) {
        return value == null || value.trim().isEmpty()
                ? JSONObject.NULL
                : value;
    }

    /**
     * Null counts as zero, so a missing reflection always passes the length limit.
     */
    private static int codePoints(String value) {
        return value == null
                ? 0
                : value.codePointCount(0, value.length());
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Takes alternating keys and values. An odd count, a non-String key, or a value that
     * JSONObject.put refuses all end up as INVALID_REQUEST rather than an unchecked exception.
     */
    private static JSONObject make(Object... entries)
            throws EnergyClient.Failure {
        try {
            JSONObject object = new JSONObject();
            for (int index = 0; index < entries.length; index += 2) {
                object.put((String) entries[index], entries[index + 1]);
            }
            return object;
        } catch (Exception error) {
            throw invalidRequest();
        }
    }

    /**
     * Used by the parsers: a false condition means the server data did not match the expected
     * shape.
     */
    private static void require(boolean condition) throws EnergyClient.Failure {
        if (!condition) throw invalid();
    }

    /**
     * Used by the request builders: a false condition means the caller's arguments are out of
     * range.
     */
    private static void request(boolean condition) throws EnergyClient.Failure {
        if (!condition) throw invalidRequest();
    }

    private static EnergyClient.Failure invalid() {
        return new EnergyClient.Failure(
                "INVALID_RESPONSE",
                0,
                "The server returned invalid energy-api.v1 data.");
    }

    private static EnergyClient.Failure invalidRequest() {
        return new EnergyClient.Failure(
                "INVALID_REQUEST",
                0,
                "The energy request is invalid.");
    }

    /**
     * One entry of a server-supplied choice list, kept in array order: an id, a display label and
     * a sort key.
     */
    static final class OrderedLabel {
        final String id;
        final String label;
        final int sortOrder;

        OrderedLabel(String id, String label, int sortOrder) {
            this.id = id;
            this.label = label;
            this.sortOrder = sortOrder;
        }
    }

    /**
     * Result of bootstrap. Each label list has passed its id check, and currentPractice is null
     * when the server sent none.
     */
    static final class Bootstrap {
        final String defaultTopicId;
        final String limitation;
        final int retentionDays;
        /**
         * Always 500 as built by bootstrap, the same limit that complete enforces.
         */
        final int maxReflectionCodePoints;
        final List<OrderedLabel> allowedActions;
        final List<OrderedLabel> permissionChoices;
        final List<OrderedLabel> feedbackChoices;
        final List<OrderedLabel> resultChoices;
        final List<OrderedLabel> abortReasons;
        final List<OrderedLabel> practiceStatuses;
        final Permission permission;
        final Selection selectedTopic;
        final Practice currentPractice;

        Bootstrap(String defaultTopicId,
                String limitation,
                int retentionDays,
                int maxReflectionCodePoints,
                List<OrderedLabel> allowedActions,
                List<OrderedLabel> permissionChoices,
                List<OrderedLabel> feedbackChoices,
                List<OrderedLabel> resultChoices,
                List<OrderedLabel> abortReasons,
                List<OrderedLabel> practiceStatuses,
                Permission permission,
                Selection selectedTopic,
                Practice currentPractice) {
            this.defaultTopicId = defaultTopicId;
            this.limitation = limitation;
            this.retentionDays = retentionDays;
            this.maxReflectionCodePoints = maxReflectionCodePoints;
            this.allowedActions = allowedActions;
            this.permissionChoices = permissionChoices;
            this.feedbackChoices = feedbackChoices;
            this.resultChoices = resultChoices;
            this.abortReasons = abortReasons;
            this.practiceStatuses = practiceStatuses;
            this.permission = permission;
            this.selectedTopic = selectedTopic;
            this.currentPractice = currentPractice;
        }
    }

    static final class Basis {
        final String explanation;
        final String limitation;

        Basis(String explanation, String limitation) {
            this.explanation = explanation;
            this.limitation = limitation;
        }
    }

    /**
     * Not final, so PracticeStep can extend it with a completion flag.
     */
    static class ActionStep {
        final String id;
        final String text;
        final int sortOrder;

        ActionStep(String id, String text, int sortOrder) {
            this.id = id;
            this.text = text;
            this.sortOrder = sortOrder;
        }
    }

    static final class Action {
        final String id;
        final String title;
        final int estimatedMinutes;
        final String estimatedLabel;
        final List<ActionStep> steps;

        Action(String id,
                String title,
                int estimatedMinutes,
                String estimatedLabel,
                List<ActionStep> steps) {
            this.id = id;
            this.title = title;
            this.estimatedMinutes = estimatedMinutes;
            this.estimatedLabel = estimatedLabel;
            this.steps = steps;
        }
    }

    /**
     * Not final, because TopicState extends it with feedback and a favorite flag.
     */
    static class Topic {
        final String id;
        final int sortOrder;
        final String title;
        final String role;
        final String friction;
        final Basis basis;
        final Action action;
        final String contentVersion;
        final String status;

        Topic(String id,
                int sortOrder,
                String title,
                String role,
                String friction,
                Basis basis,
                Action action,
                String contentVersion,
                String status) {
            this.id = id;
            this.sortOrder = sortOrder;
            this.title = title;
            this.role = role;
            this.friction = friction;
            this.basis = basis;
            this.action = action;
            this.contentVersion = contentVersion;
            this.status = status;
        }
    }

    /**
     * Copies every field of an already parsed Topic instead of wrapping it, so a TopicState can be
     * used wherever a Topic is expected.
     */
    static final class TopicState extends Topic {
        /**
         * Null when the server sent no feedback for this topic.
         */
        final Feedback feedback;
        final boolean favorite;

        TopicState(Topic base, Feedback feedback, boolean favorite) {
            super(base.id,
                    base.sortOrder,
                    base.title,
                    base.role,
                    base.friction,
                    base.basis,
                    base.action,
                    base.contentVersion,
                    base.status);
            this.feedback = feedback;
            this.favorite = favorite;
        }
    }

    static final class Permission {
        final String purposeLabel;
        final String decision;
        final String decisionLabel;
        final List<OrderedLabel> allowedDecisions;
        final String policyVersion;
        final int retentionDays;
        final int revision;
        final String updatedAt;

        Permission(String purposeLabel,
                String decision,
                String decisionLabel,
                List<OrderedLabel> allowedDecisions,
                String policyVersion,
                int retentionDays,
                int revision,
                String updatedAt) {
            this.purposeLabel = purposeLabel;
            this.decision = decision;
            this.decisionLabel = decisionLabel;
            this.allowedDecisions = allowedDecisions;
            this.policyVersion = policyVersion;
            this.retentionDays = retentionDays;
            this.revision = revision;
            this.updatedAt = updatedAt;
        }

        /**
         * True only for the exact decision GRANTED; NOT_RECORDED and WITHDRAWN both count as not
         * granted.
         */
        boolean granted() {
            return "GRANTED".equals(decision);
        }
    }

    /**
     * As built by selection(), topicId and topic are either both null or both set with matching
     * ids.
     */
    static final class Selection {
        final String topicId;
        final Topic topic;
        final int revision;
        final String updatedAt;

        Selection(String topicId, Topic topic, int revision, String updatedAt) {
            this.topicId = topicId;
            this.topic = topic;
            this.revision = revision;
            this.updatedAt = updatedAt;
        }
    }

    static final class Feedback {
        final String topicId;
        final String selection;
        final String selectionLabel;
        final int revision;
        final String recordedAt;

        Feedback(String topicId,
                String selection,
                String selectionLabel,
                int revision,
                String recordedAt) {
            this.topicId = topicId;
            this.selection = selection;
            this.selectionLabel = selectionLabel;
            this.revision = revision;
            this.recordedAt = recordedAt;
        }
    }

    static final class Favorite {
        final String topicId;
        final boolean active;
        final String activeLabel;
        final int revision;
        final String updatedAt;

        Favorite(String topicId,
                boolean active,
                String activeLabel,
                int revision,
                String updatedAt) {
            this.topicId = topicId;
            this.active = active;
            this.activeLabel = activeLabel;
            this.revision = revision;
            this.updatedAt = updatedAt;
        }
    }

    static final class PracticeStep extends ActionStep {
        final boolean completed;

        PracticeStep(String id,
                String text,
                int sortOrder,
                boolean completed) {
            super(id, text, sortOrder);
            this.completed = completed;
        }
    }

    /**
     * Timestamps stay as the checked ISO text. completedAt, abortedAt, result, abortReason, the
     * reflection fields and the optional labels may be null.
     */
    static final class Practice {
        final String id;
        final String topicId;
        final Topic topic;
        final String actionId;
        final String status;
        final String statusLabel;
        final List<PracticeStep> steps;
        final String result;
        final String resultLabel;
        final String reflection;
        final String reflectionLocale;
        final String abortReason;
        final String abortReasonLabel;
        final String startedAt;
        final String completedAt;
        final String abortedAt;
        final int revision;
        final String updatedAt;

        Practice(String id,
                String topicId,
                Topic topic,
                String actionId,
                String status,
                String statusLabel,
                List<PracticeStep> steps,
                String result,
                String resultLabel,
                String reflection,
                String reflectionLocale,
                String abortReason,
                String abortReasonLabel,
                String startedAt,
                String completedAt,
                String abortedAt,
                int revision,
                String updatedAt) {
            this.id = id;
            this.topicId = topicId;
            this.topic = topic;
            this.actionId = actionId;
            this.status = status;
            this.statusLabel = statusLabel;
            this.steps = steps;
            this.result = result;
            this.resultLabel = resultLabel;
            this.reflection = reflection;
            this.reflectionLocale = reflectionLocale;
            this.abortReason = abortReason;
            this.abortReasonLabel = abortReasonLabel;
            this.startedAt = startedAt;
            this.completedAt = completedAt;
            this.abortedAt = abortedAt;
            this.revision = revision;
            this.updatedAt = updatedAt;
        }
    }

    /**
     * nextCursor is null when the server sent none.
     */
    static final class Trajectory {
        final List<Practice> items;
        final String nextCursor;

        Trajectory(List<Practice> items, String nextCursor) {
            this.items = items;
            this.nextCursor = nextCursor;
        }
    }

    /**
     * The feedback, favorites and trajectory lists keep the server's order and may be empty.
     */
    static final class ExportData {
        final String generatedAt;
        final Permission permission;
        final Selection selection;
        final List<Feedback> feedback;
        final List<Favorite> favorites;
        final List<Practice> trajectory;

        ExportData(String generatedAt,
                Permission permission,
                Selection selection,
                List<Feedback> feedback,
                List<Favorite> favorites,
                List<Practice> trajectory) {
            this.generatedAt = generatedAt;
            this.permission = permission;
            this.selection = selection;
            this.feedback = feedback;
            this.favorites = favorites;
            this.trajectory = trajectory;
        }
    }
}
