/*
 * Read-only Java model of the birth chart JSON documents. Each nested class copies one JSON
 * object's fields in its constructor and builds the matching nested class for child objects and
 * arrays, so constructing an envelope parses its whole tree in one call. Required keys are read
 * with getString, getJSONObject, getJSONArray or get, and these throw JSONException when the key
 * is absent. Optional keys are checked with isNull first and become Java null when they are absent
 * or JSON null. Integer fields go through BirthChartIntegerJSON.integer, and arrays go through the
 * shared list helper, which returns unmodifiable lists.
 */
package com.garrinor.localfixture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state of its own and only groups the types. The nested types have no access modifier,
 * so they can be built only from this package.
 */
final class BirthChartDTO {
    /**
     * Three required strings; a missing key fails the whole construction rather than leaving a
     * field null. Inside BirthChartDTO this name hides java.lang.Error, so code here that means
     * the JVM error type must write it out in full.
     */
    static final class Error {
        final String locale;
        final String code;
        final String message;

        Error(JSONObject json) throws org.json.JSONException {
            this.locale = json.getString("locale");
            this.code = json.getString("code");
            this.message = json.getString("message");
        }
    }

    /**
     * Envelope shape shared by the other *Envelope classes: a locale string plus a required data
     * object and a required meta object. If data or meta is missing, the constructor throws and no
     * partial envelope is returned.
     */
    static final class BirthProfileEnvelope {
        final String locale;
        final BirthProfile data;
        final BirthProfileEnvelopeMeta meta;

        BirthProfileEnvelope(JSONObject json) throws org.json.JSONException {
            this.locale = json.getString("locale");
            this.data = new BirthProfile(json.getJSONObject("data"));
            this.meta = new BirthProfileEnvelopeMeta(json.getJSONObject("meta"));
        }
    }

    /**
     * Same two required strings as every other *EnvelopeMeta class. The types are separate, but
     * their parsing is identical.
     */
    static final class BirthProfileEnvelopeMeta {
        final String requestId;
        final String contractVersion;

        BirthProfileEnvelopeMeta(JSONObject json) throws org.json.JSONException {
            this.requestId = json.getString("requestId");
            this.contractVersion = json.getString("contractVersion");
        }
    }

    static final class BirthProfile {
        final String birthProfileVersion;
        final Long revision;
        final BirthWrite input;
        final String directoryVersion;
        final Normalization normalization;
        final String createdAt;

        BirthProfile(JSONObject json) throws org.json.JSONException {
            this.birthProfileVersion = json.getString("birthProfileVersion");
            // revision must be a JSON integer: get throws if the key is absent, and integer
            // rejects doubles, strings and JSON null with INVALID_EXACT_INTEGER. The returned long
            // is boxed into the Long field, so revision is never null after construction.
            this.revision = BirthChartIntegerJSON.integer(json.get("revision"));
            this.input = new BirthWrite(json.getJSONObject("input"));
            this.directoryVersion = json.getString("directoryVersion");
            this.normalization = new Normalization(json.getJSONObject("normalization"));
            this.createdAt = json.getString("createdAt");
        }
    }

    static final class BirthWrite {
        final String calendar;
        final String localDate;
        final String timePrecision;
        final String localTime;
        final BirthRange timeRange;
        final String birthplaceId;
        final String offsetChoice;

        BirthWrite(JSONObject json) throws org.json.JSONException {
            this.calendar = json.getString("calendar");
            this.localDate = json.getString("localDate");
            this.timePrecision = json.getString("timePrecision");
            // localTime, timeRange and offsetChoice are optional. isNull is true both for a
            // missing key and for JSON null, so either case yields Java null. A present timeRange
            // must still be a JSON object, or getJSONObject throws.
            this.localTime = json.isNull("localTime") ? null : json.getString("localTime");
            this.timeRange = json.isNull("timeRange") ? null : new BirthRange(json.getJSONObject("timeRange"));
            this.birthplaceId = json.getString("birthplaceId");
            this.offsetChoice = json.isNull("offsetChoice") ? null : json.getString("offsetChoice");
        }
    }

    /**
     * Both ends are required and kept as raw strings; nothing compares start with end.
     */
    static final class BirthRange {
        final String start;
        final String end;

        BirthRange(JSONObject json) throws org.json.JSONException {
            this.start = json.getString("start");
            this.end = json.getString("end");
        }
    }

    static final class Normalization {
        final String status;
        final String zoneId;
        final String tzdbVersion;
        final List<OffsetCandidate> candidates;
        final OffsetCandidate selected;
        final List<String> limitations;

        Normalization(JSONObject json) throws org.json.JSONException {
            this.status = json.getString("status");
            this.zoneId = json.getString("zoneId");
            this.tzdbVersion = json.getString("tzdbVersion");
            // Each candidates element is cast straight to JSONObject. A non-object element
            // therefore raises ClassCastException from the lambda rather than JSONException. An
            // empty array gives an empty list.
            this.candidates = list(json.getJSONArray("candidates"), value -> new OffsetCandidate((JSONObject) value));
            // selected is optional and parsed on its own; nothing here checks that it equals one
            // of the candidates.
            this.selected = json.isNull("selected") ? null : new OffsetCandidate(json.getJSONObject("selected"));
            // limitations elements are cast to String, so a number or a JSON null inside the array
            // fails with ClassCastException.
            this.limitations = list(json.getJSONArray("limitations"), value -> (String) value);
        }
    }

    static final class OffsetCandidate {
        final String offset;
        final String instant;

        OffsetCandidate(JSONObject json) throws org.json.JSONException {
            this.offset = json.getString("offset");
            this.instant = json.getString("instant");
        }
    }

    /**
     * Same envelope shape as BirthProfileEnvelope, wrapping one page of places.
     */
    static final class PlacePageEnvelope {
        final String locale;
        final PlacePage data;
        final PlacePageEnvelopeMeta meta;

        PlacePageEnvelope(JSONObject json) throws org.json.JSONException {
            this.locale = json.getString("locale");
            this.data = new PlacePage(json.getJSONObject("data"));
            this.meta = new PlacePageEnvelopeMeta(json.getJSONObject("meta"));
        }
    }

    static final class PlacePageEnvelopeMeta {
        final String requestId;
        final String contractVersion;

        PlacePageEnvelopeMeta(JSONObject json) throws org.json.JSONException {
            this.requestId = json.getString("requestId");
            this.contractVersion = json.getString("contractVersion");
        }
    }

    static final class PlacePage {
        final List<Place> items;
        final String nextCursor;
        final Boolean hasMore;

        PlacePage(JSONObject json) throws org.json.JSONException {
            this.items = list(json.getJSONArray("items"), value -> new Place((JSONObject) value));
            // nextCursor is null when it is absent or JSON null. hasMore is read separately and is
            // required, so the two values are not checked against each other.
            this.nextCursor = json.isNull("nextCursor") ? null : json.getString("nextCursor");
            this.hasMore = json.getBoolean("hasMore");
        }
    }

    /**
     * All scalar fields are required strings. evaluationRange must be a JSON object and
     * limitations must be an array of strings.
     */
    static final class Place {
        final String id;
        final String name;
        final String countryCode;
        final String zoneId;
        final String directoryVersion;
        final String timeZoneSource;
        final String tzdbVersion;
        final String normalizationCapability;
        final PlaceEvaluationRange evaluationRange;
        final List<String> limitations;

        Place(JSONObject json) throws org.json.JSONException {
            this.id = json.getString("id");
            this.name = json.getString("name");
            this.countryCode = json.getString("countryCode");
            this.zoneId = json.getString("zoneId");
            this.directoryVersion = json.getString("directoryVersion");
            this.timeZoneSource = json.getString("timeZoneSource");
            this.tzdbVersion = json.getString("tzdbVersion");
            this.normalizationCapability = json.getString("normalizationCapability");
            this.evaluationRange = new PlaceEvaluationRange(json.getJSONObject("evaluationRange"));
            this.limitations = list(json.getJSONArray("limitations"), value -> (String) value);
        }
    }

    /**
     * from and through are stored as given, with no date parsing and no check that from precedes
     * through.
     */
    static final class PlaceEvaluationRange {
        final String from;
        final String through;

        PlaceEvaluationRange(JSONObject json) throws org.json.JSONException {
            this.from = json.getString("from");
            this.through = json.getString("through");
        }
    }

    static final class BirthView {
        final String inputRevision;
        final BirthProfile profile;

        /**
         * inputRevision is text here, whereas BirthProfile.revision is an integer. profile may be
         * missing or JSON null, leaving only inputRevision set.
         */
        BirthView(JSONObject json) throws org.json.JSONException {
            this.inputRevision = json.getString("inputRevision");
            this.profile = json.isNull("profile") ? null : new BirthProfile(json.getJSONObject("profile"));
        }
    }

    static final class BirthViewEnvelope {
        final String locale;
        final BirthView data;
        final BirthViewEnvelopeMeta meta;

        BirthViewEnvelope(JSONObject json) throws org.json.JSONException {
            this.locale = json.getString("locale");
            this.data = new BirthView(json.getJSONObject("data"));
            this.meta = new BirthViewEnvelopeMeta(json.getJSONObject("meta"));
        }
    }

    static final class BirthViewEnvelopeMeta {
        final String requestId;
        final String contractVersion;

        BirthViewEnvelopeMeta(JSONObject json) throws org.json.JSONException {
            this.requestId = json.getString("requestId");
            this.contractVersion = json.getString("contractVersion");
        }
    }

    static final class ChartRequest {
        final String birthProfileVersion;
        final String expectedInputRevision;
        final String calculationPolicyVersion;

        /**
         * expectedInputRevision is kept as a string, matching the text form of
         * BirthView.inputRevision and ChartSnapshot.inputRevision rather than the numeric
         * revision.
         */
        ChartRequest(JSONObject json) throws org.json.JSONException {
            this.birthProfileVersion = json.getString("birthProfileVersion");
            this.expectedInputRevision = json.getString("expectedInputRevision");
            this.calculationPolicyVersion = json.getString("calculationPolicyVersion");
        }
    }

    static final class Operation {
        final String key;
        final Long httpStatus;
        final String availability;
        final OperationRef resultRef;
        final String command;

        Operation(JSONObject json) throws org.json.JSONException {
            this.key = json.getString("key");
            // httpStatus goes through the exact-integer reader, so a value such as 202.5 or the
            // string "202" is rejected. The number is not range-checked.
            this.httpStatus = BirthChartIntegerJSON.integer(json.get("httpStatus"));
            this.availability = json.getString("availability");
            // resultRef is null when it is absent or JSON null. availability and command stay raw
            // strings with no check against a set of allowed values.
            this.resultRef = json.isNull("resultRef") ? null : new OperationRef(json.getJSONObject("resultRef"));
            this.command = json.getString("command");
        }
    }

    static final class OperationRef {
        final String type;
        final String id;
        final String href;

        /**
         * All three parts of the reference are required strings; href is not parsed or resolved.
         */
        OperationRef(JSONObject json) throws org.json.JSONException {
            this.type = json.getString("type");
            this.id = json.getString("id");
            this.href = json.getString("href");
        }
    }

    static final class OperationEnvelope {
        final String locale;
        final Operation data;
        final OperationEnvelopeMeta meta;

        /**
         * Same envelope shape as the others, wrapping one Operation.
         */
        OperationEnvelope(JSONObject json) throws org.json.JSONException {
            this.locale = json.getString("locale");
            this.data = new Operation(json.getJSONObject("data"));
            this.meta = new OperationEnvelopeMeta(json.getJSONObject("meta"));
        }
    }

    static final class OperationEnvelopeMeta {
        final String requestId;
        final String contractVersion;

        OperationEnvelopeMeta(JSONObject json) throws org.json.JSONException {
            this.requestId = json.getString("requestId");
            this.contractVersion = json.getString("contractVersion");
        }
    }

    static final class ChartSnapshotEnvelope {
        final String locale;
        final ChartSnapshot data;
        final ChartSnapshotEnvelopeMeta meta;

        /**
         * Same envelope shape as the others, wrapping one ChartSnapshot.
         */
        ChartSnapshotEnvelope(JSONObject json) throws org.json.JSONException {
            this.locale = json.getString("locale");
            this.data = new ChartSnapshot(json.getJSONObject("data"));
            this.meta = new ChartSnapshotEnvelopeMeta(json.getJSONObject("meta"));
        }
    }

    static final class ChartSnapshotEnvelopeMeta {
        final String requestId;
        final String contractVersion;

        ChartSnapshotEnvelopeMeta(JSONObject json) throws org.json.JSONException {
            this.requestId = json.getString("requestId");
            this.contractVersion = json.getString("contractVersion");
        }
    }

    static final class ChartSnapshot {
        final String id;
        final String birthProfileVersion;
        final String inputRevision;
        final String calculationPolicyVersion;
        final String algorithmVersion;
        final String tzdbVersion;
        final String methodValidation;
        final String availability;
        final List<ChartCandidate> candidates;
        final CommonPillars common;
        final List<String> missingInputs;
        final List<String> limitations;
        final Boolean stale;
        final String reasonCode;
        final String createdAt;
        final List<ChartInterval> nonexistentIntervals;
        final ChartSnapshotSourceVersions sourceVersions;

        /**
         * Most fields are required, so a snapshot missing any of them fails as a whole. Only
         * reasonCode may be null.
         */
        ChartSnapshot(JSONObject json) throws org.json.JSONException {
            this.id = json.getString("id");
            this.birthProfileVersion = json.getString("birthProfileVersion");
            this.inputRevision = json.getString("inputRevision");
            this.calculationPolicyVersion = json.getString("calculationPolicyVersion");
            this.algorithmVersion = json.getString("algorithmVersion");
            this.tzdbVersion = json.getString("tzdbVersion");
            this.methodValidation = json.getString("methodValidation");
            this.availability = json.getString("availability");
            // Each candidate requires all four pillars through ChartFacts, while common below
            // allows any pillar to be null.
            this.candidates = list(json.getJSONArray("candidates"), value -> new ChartCandidate((JSONObject) value));
            this.common = new CommonPillars(json.getJSONObject("common"));
            // missingInputs and limitations are both arrays of strings; either may be empty but
            // must be present.
            this.missingInputs = list(json.getJSONArray("missingInputs"), value -> (String) value);
            this.limitations = list(json.getJSONArray("limitations"), value -> (String) value);
            // stale must be present and is boxed from a primitive boolean, so it is never null.
            // reasonCode next to it is the one optional scalar in a snapshot.
            this.stale = json.getBoolean("stale");
            this.reasonCode = json.isNull("reasonCode") ? null : json.getString("reasonCode");
            this.createdAt = json.getString("createdAt");
            // Uses the same ChartInterval type as the candidate intervals. Elements must be
            // objects, or the cast throws ClassCastException.
            this.nonexistentIntervals = list(json.getJSONArray("nonexistentIntervals"),
                    value -> new ChartInterval((JSONObject) value));
            this.sourceVersions = new ChartSnapshotSourceVersions(json.getJSONObject("sourceVersions"));
        }
    }

    static final class ChartCandidate {
        final ChartFacts facts;
        final List<ChartInterval> intervals;

        /**
         * facts and intervals are both required; intervals may be an empty array.
         */
        ChartCandidate(JSONObject json) throws org.json.JSONException {
            this.facts = new ChartFacts(json.getJSONObject("facts"));
            this.intervals = list(json.getJSONArray("intervals"), value -> new ChartInterval((JSONObject) value));
        }
    }

    static final class ChartFacts {
        final Pillar year;
        final Pillar month;
        final Pillar day;
        final Pillar hour;

        /**
         * Unlike CommonPillars, all four pillars are required here. A JSON null year makes
         * getJSONObject throw instead of producing null.
         */
        ChartFacts(JSONObject json) throws org.json.JSONException {
            this.year = new Pillar(json.getJSONObject("year"));
            this.month = new Pillar(json.getJSONObject("month"));
            this.day = new Pillar(json.getJSONObject("day"));
            this.hour = new Pillar(json.getJSONObject("hour"));
        }
    }

    static final class CommonPillars {
        final Pillar year;
        final Pillar month;
        final Pillar day;
        final Pillar hour;

        /**
         * Same four keys as ChartFacts, but each may be missing or JSON null, which gives a null
         * field. Callers must therefore null-check every pillar.
         */
        CommonPillars(JSONObject json) throws org.json.JSONException {
            this.year = json.isNull("year") ? null : new Pillar(json.getJSONObject("year"));
            this.month = json.isNull("month") ? null : new Pillar(json.getJSONObject("month"));
            this.day = json.isNull("day") ? null : new Pillar(json.getJSONObject("day"));
            this.hour = json.isNull("hour") ? null : new Pillar(json.getJSONObject("hour"));
        }
    }

    static final class Pillar {
        final String name;
        final Long stemIndex;
        final Long branchIndex;

        /**
         * stemIndex and branchIndex are exact integers with no range check. name is kept as given
         * and is not checked against the indices.
         */
        Pillar(JSONObject json) throws org.json.JSONException {
            this.name = json.getString("name");
            this.stemIndex = BirthChartIntegerJSON.integer(json.get("stemIndex"));
            this.branchIndex = BirthChartIntegerJSON.integer(json.get("branchIndex"));
        }
    }

    static final class ChartInterval {
        final String start;
        final String end;
        final String offset;

        ChartInterval(JSONObject json) throws org.json.JSONException {
            this.start = json.getString("start");
            this.end = json.getString("end");
            // offset is optional, while start and end are required.
            this.offset = json.isNull("offset") ? null : json.getString("offset");
        }
    }

    static final class ChartSnapshotSourceVersions {
        final String directoryVersion;
        final String birthNormalizationTzdbVersion;
        final String timeRuleVersion;
        final String librarySha256;

        /**
         * All four versions are required strings. librarySha256 is stored as given, with its
         * length and hex format unchecked.
         */
        ChartSnapshotSourceVersions(JSONObject json) throws org.json.JSONException {
            this.directoryVersion = json.getString("directoryVersion");
            this.birthNormalizationTzdbVersion = json.getString("birthNormalizationTzdbVersion");
            this.timeRuleVersion = json.getString("timeRuleVersion");
            this.librarySha256 = json.getString("librarySha256");
        }
    }

    static final class PurposeWrite {
        final String decision;
        final String policyVersion;
        final Long expectedRevision;

        /**
         * expectedRevision is numeric and goes through the exact-integer reader, unlike the string
         * expectedInputRevision in ChartRequest.
         */
        PurposeWrite(JSONObject json) throws org.json.JSONException {
            this.decision = json.getString("decision");
            this.policyVersion = json.getString("policyVersion");
            this.expectedRevision = BirthChartIntegerJSON.integer(json.get("expectedRevision"));
        }
    }

    static final class Purpose {
        final String purpose;
        final String policyVersion;
        final String policyText;
        final String decision;
        final Long revision;
        final String id;

        Purpose(JSONObject json) throws org.json.JSONException {
            this.purpose = json.getString("purpose");
            this.policyVersion = json.getString("policyVersion");
            this.policyText = json.getString("policyText");
            this.decision = json.getString("decision");
            // revision is required and must be an exact integer. id is optional and becomes null
            // when it is absent or JSON null.
            this.revision = BirthChartIntegerJSON.integer(json.get("revision"));
            this.id = json.isNull("id") ? null : json.getString("id");
        }
    }

    static final class Purposes {
        final List<Purpose> items;
        final String reviewStatus;
        final Boolean publicEligible;
        final String inputRevision;
        final Long birthRevision;
        final String birthEtag;

        Purposes(JSONObject json) throws org.json.JSONException {
            // Each items element must be a JSON object for the cast to succeed. Each element is
            // parsed as a full Purpose, so one bad item fails the whole list.
            this.items = list(json.getJSONArray("items"), value -> new Purpose((JSONObject) value));
            this.reviewStatus = json.getString("reviewStatus");
            this.publicEligible = json.getBoolean("publicEligible");
            this.inputRevision = json.getString("inputRevision");
            // birthRevision is an exact integer, while inputRevision above is text. birthEtag may
            // be missing or null.
            this.birthRevision = BirthChartIntegerJSON.integer(json.get("birthRevision"));
            this.birthEtag = json.isNull("birthEtag") ? null : json.getString("birthEtag");
        }
    }

    static final class PurposesEnvelope {
        final String locale;
        final Purposes data;
        final PurposesEnvelopeMeta meta;

        /**
         * Same envelope shape as the others, wrapping the Purposes list.
         */
        PurposesEnvelope(JSONObject json) throws org.json.JSONException {
            this.locale = json.getString("locale");
            this.data = new Purposes(json.getJSONObject("data"));
            this.meta = new PurposesEnvelopeMeta(json.getJSONObject("meta"));
        }
    }

    static final class PurposesEnvelopeMeta {
        final String requestId;
        final String contractVersion;

        PurposesEnvelopeMeta(JSONObject json) throws org.json.JSONException {
            this.requestId = json.getString("requestId");
            this.contractVersion = json.getString("contractVersion");
        }
    }

    static final class PurposeEnvelope {
        final String locale;
        final Purpose data;
        final PurposeEnvelopeMeta meta;

        /**
         * Same envelope shape as the others, wrapping a single Purpose.
         */
        PurposeEnvelope(JSONObject json) throws org.json.JSONException {
            this.locale = json.getString("locale");
            this.data = new Purpose(json.getJSONObject("data"));
            this.meta = new PurposeEnvelopeMeta(json.getJSONObject("meta"));
        }
    }

    static final class PurposeEnvelopeMeta {
        final String requestId;
        final String contractVersion;

        PurposeEnvelopeMeta(JSONObject json) throws org.json.JSONException {
            this.requestId = json.getString("requestId");
            this.contractVersion = json.getString("contractVersion");
        }
    }

    /**
     * Element converter used by list. It receives the raw value from JSONArray.get and may throw
     * JSONException, which list lets propagate.
     */
    interface Parser<T> {
        T read(Object value) throws org.json.JSONException;
    }

    /**
     * Converts elements in array order and stops at the first element the parser rejects, so no
     * partial list is returned. The result is an unmodifiable view of a fresh ArrayList that
     * nothing else holds. For example, ["a","b"] with value -> (String) value gives [a, b].
     */
    static <T> List<T> list(JSONArray source, Parser<T> parser) throws org.json.JSONException {
        ArrayList<T> out = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) out.add(parser.read(source.get(index)));
        return Collections.unmodifiableList(out);
    }
}
