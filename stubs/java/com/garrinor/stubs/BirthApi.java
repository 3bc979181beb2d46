/*
 * Stand-in server's part: the birth information and chart part of /api/real/v1 (the two
 * data-use purposes, the birth profile and its versions, the birthplace directory, chart
 * calculations and snapshots, and the lookup of a write by its Idempotency-Key). The directory is
 * stubs/data/birthplaces.tsv; the birth time becomes an instant with java.time, and the four
 * pillars come from the served library cn.6tail:lunar. Not app code.
 */
package com.garrinor.stubs;

import static com.garrinor.stubs.Call.array;
import static com.garrinor.stubs.Call.object;
import static com.garrinor.stubs.RealApi.t;

import com.nlf.calendar.EightChar;
import com.nlf.calendar.Solar;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.time.zone.ZoneRulesProvider;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

final class BirthApi extends Api {
    static final String CONTRACT = "kernel-domain-api.v1-candidate.20261005-r3b";
    static final String POLICY = "ziping-zi-zheng-civil.v1";
    static final String TIME_RULE = "civil-clock.zi-zheng.r1";
    static final String BIRTH = "BIRTH_STORAGE";
    static final String CHART = "CHART_CALCULATION";
    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss")
            .withResolverStyle(ResolverStyle.STRICT);
    private static final LocalDate FIRST = LocalDate.of(1900, 1, 1);
    private static final LocalDate LAST = LocalDate.of(2099, 12, 31);

    /** One directory entry. */
    private static final class Place {
        final String id, countryCode, name, nameZh;
        final ZoneId zone;

        Place(String[] row) {
            id = row[0];
            countryCode = row[1];
            zone = ZoneId.of(row[2]);
            name = row[3];
            nameZh = row[4];
        }
    }

    private static final class Purpose {
        final String purpose, policyVersion, en, zh;
        String decision = "NOT_RECORDED";
        long revision;
        String id;

        Purpose(String purpose, String policyVersion, String en, String zh) {
            this.purpose = purpose;
            this.policyVersion = policyVersion;
            this.en = en;
            this.zh = zh;
        }
    }

    /** One saved version of the birth information. */
    private static final class Profile {
        final String version = UUID.randomUUID().toString();
        final String createdAt = StubServer.now().truncatedTo(ChronoUnit.SECONDS).toString();
        long revision;
        JSONObject input;
        JSONObject normalization;
        Place place;
    }

    /** A write's outcome, kept under its Idempotency-Key for replay and lookup. */
    private static final class Outcome {
        final String command, fingerprint;
        int status;
        JSONObject body;
        String etag, refType, refId, href;

        Outcome(String command, String fingerprint) {
            this.command = command;
            this.fingerprint = fingerprint;
        }
    }

    /** What the server keeps for one account. */
    private static final class Person {
        final Map<String, Purpose> purposes = new LinkedHashMap<>();
        final Map<String, Profile> versions = new HashMap<>();
        final Map<String, JSONObject> charts = new HashMap<>();
        final Map<String, Outcome> operations = new HashMap<>();
        long inputRevision = 1;
        long lastRevision;
        Profile current;

        Person() {
            purposes.put(BIRTH, new Purpose(BIRTH, "birth-storage.v1",
                    "Keep my birth date, time and place on the server so that I can see them again.",
                    "在服务器上保存我的出生日期、时间与地点，以便再次查看。"));
            purposes.put(CHART, new Purpose(CHART, "chart-calculation.v1",
                    "Use my saved birth information to calculate the four pillars of my chart.",
                    "使用我保存的出生信息计算命盘的四柱。"));
        }

        String inputRevision() {
            return "input:" + inputRevision;
        }

        boolean granted(String purpose) {
            return purposes.get(purpose).decision.equals("GRANTED");
        }
    }

    private interface Write {
        void run(Outcome outcome) throws Exception;
    }

    private final RealApi real;
    private final Map<String, Person> people = new HashMap<>();
    private final List<Place> places = new ArrayList<>();
    private final String directoryVersion;
    private final String tzdbVersion = ZoneRulesProvider.getVersions("UTC").lastKey();
    private final String algorithmVersion;
    private final String librarySha256;

    BirthApi(RealApi real) throws IOException {
        super("/api/real/v1");
        this.real = real;
        String version = "";
        for (String line : Files.readAllLines(StubServer.data("birthplaces.tsv"), StandardCharsets.UTF_8)) {
            if (line.startsWith("# directoryVersion\t")) version = line.split("\t")[1];
            else if (!line.startsWith("#") && !line.isBlank()) places.add(new Place(line.split("\t")));
        }
        directoryVersion = version;
        Properties library = new Properties();
        try (InputStream in = EightChar.class.getResourceAsStream("/META-INF/maven/cn.6tail/lunar/pom.properties")) {
            library.load(in);
        }
        algorithmVersion = "cn.6tail:lunar:" + library.getProperty("version");
        try {
            Path jar = Path.of(EightChar.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            librarySha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(jar)));
        } catch (Exception error) {
            throw new IOException(error);
        }
    }

    @Override
    JSONObject error(Call call, Call.HttpError error) {
        return object("locale", RealApi.locale(call), "code", error.code, "message", error.getMessage());
    }

    @Override
    void route(Call call) throws Exception {
        String zh = RealApi.locale(call);
        call.header("Content-Language", zh);
        call.header("Cache-Control", "no-store");
        Person person = people.computeIfAbsent(real.account(call).id, id -> new Person());
        if (call.is("GET", "me/kernel-permissions")) {
            send(call, 200, purposes(person, zh), null);
        } else if (call.is("GET", "me/kernel-permissions/*")) {
            send(call, 200, purpose(purposeOf(person, call.parts[2], zh), zh), null);
        } else if (call.is("PUT", "me/kernel-permissions/*")) {
            Purpose purpose = purposeOf(person, call.parts[2], zh);
            write(call, person, "PURPOSE_SET", zh, outcome -> decide(person, purpose, call.json(), zh, outcome));
        } else if (call.is("GET", "me/birth-profile")) {
            require(person, BIRTH, zh);
            send(call, 200, view(person), person.current == null ? null : etag(person.current));
        } else if (call.is("PUT", "me/birth-profile")) {
            write(call, person, "BIRTH_REPLACE", zh, outcome -> replace(call, person, zh, outcome));
        } else if (call.is("GET", "me/birth-profile/versions/*")) {
            require(person, BIRTH, zh);
            Profile profile = person.versions.get(call.parts[3]);
            if (profile == null) throw notFound();
            send(call, 200, profile(profile), etag(profile));
        } else if (call.is("GET", "birthplaces")) {
            send(call, 200, search(call, zh), null);
        } else if (call.is("POST", "me/chart-calculations")) {
            write(call, person, "CHART_CALCULATE", zh, outcome -> calculate(person, call.json(), zh, outcome));
        } else if (call.is("GET", "me/chart-snapshots/*")) {
            JSONObject chart = person.charts.get(call.parts[2]);
            if (chart == null) throw notFound();
            send(call, 200, snapshot(person, chart), null);
        } else if (call.is("GET", "me/operations/*")) {
            send(call, 200, operation(person, call.parts[2], call.query.get("command"), zh), null);
        } else {
            throw notFound();
        }
    }

    private static JSONObject envelope(String locale, JSONObject data) {
        return object("locale", locale, "data", data,
                "meta", object("requestId", UUID.randomUUID().toString(), "contractVersion", CONTRACT));
    }

    private static void send(Call call, int status, JSONObject data, String etag) throws IOException {
        if (etag != null) call.header("ETag", etag);
        call.send(status, envelope(RealApi.locale(call), data));
    }

    private static String etag(Profile profile) {
        return "\"birth:" + profile.revision + "\"";
    }

    private static Call.HttpError bad(String code, String zh, String en, String zhText) {
        return new Call.HttpError(400, code, t(zh, en, zhText));
    }

    private static Call.HttpError stale(String zh) {
        return new Call.HttpError(409, "STALE_REVISION", t(zh, "This information changed elsewhere. It has been reloaded.",
                "此信息已在别处更改，已重新载入。"));
    }

    private static void require(Person person, String purpose, String zh) {
        if (!person.granted(purpose)) {
            throw new Call.HttpError(403, purpose + "_REQUIRED", purpose.equals(BIRTH)
                    ? t(zh, "Allow storing birth information first.", "请先允许保存出生信息。")
                    : t(zh, "Allow chart calculation first.", "请先允许计算命盘。"));
        }
    }

    // Writes: an Idempotency-Key is required; the same key with the same request replays the kept
    // answer, and with another request is refused. Every outcome below 500 is kept for lookup.
    private void write(Call call, Person person, String command, String zh, Write work) throws Exception {
        String key = call.header("Idempotency-Key");
        if (key == null || !key.matches("[A-Za-z0-9._-]{8,128}")) {
            throw bad("IDEMPOTENCY_KEY_REQUIRED", zh, "Each change needs an Idempotency-Key.", "每次更改都需要幂等键。");
        }
        String fingerprint = String.join("\n", call.method, call.path, zh, String.valueOf(call.header("If-Match")),
                String.valueOf(call.header("If-None-Match")), new String(call.body, StandardCharsets.UTF_8));
        Outcome kept = person.operations.get(key);
        if (kept != null && !kept.fingerprint.equals(fingerprint)) {
            throw new Call.HttpError(422, "IDEMPOTENCY_KEY_REUSED", t(zh, "This key was used for another change.", "此键已用于另一项更改。"));
        }
        if (kept == null) {
            kept = new Outcome(command, fingerprint);
            try {
                work.run(kept);
            } catch (Call.HttpError error) {
                if (error.status >= 500) throw error;
                kept.status = error.status;
                kept.body = error(call, error);
            }
            person.operations.put(key, kept);
        }
        if (kept.etag != null) call.header("ETag", kept.etag);
        call.send(kept.status, kept.body);
    }

    private JSONObject operation(Person person, String key, String command, String zh) {
        if (!"BIRTH_REPLACE".equals(command) && !"CHART_CALCULATE".equals(command) && !"PURPOSE_SET".equals(command)) {
            throw bad("INVALID_COMMAND", zh, "Name the command of the original request.", "请说明原请求的命令。");
        }
        Outcome kept = person.operations.get(key);
        if (kept == null || !kept.command.equals(command)) {
            return object("key", key, "httpStatus", 404, "availability", "NOT_FOUND", "resultRef", null, "command", command);
        }
        String availability = kept.status >= 400 ? "REJECTED" : exists(person, kept) ? "AVAILABLE" : "ERASED";
        return object("key", key, "httpStatus", kept.status, "availability", availability, "command", command,
                "resultRef", kept.refId == null ? null : object("type", kept.refType, "id", kept.refId, "href", kept.href));
    }

    private static boolean exists(Person person, Outcome kept) {
        switch (kept.refType) {
            case "BIRTH_PROFILE": return person.versions.containsKey(kept.refId);
            case "CHART_SNAPSHOT": return person.charts.containsKey(kept.refId);
            default: return person.purposes.values().stream().anyMatch(p -> kept.refId.equals(p.id));
        }
    }

    // Purposes ---------------------------------------------------------------------------------

    private static Purpose purposeOf(Person person, String name, String zh) {
        Purpose purpose = person.purposes.get(name);
        if (purpose == null) throw new Call.HttpError(404, "NOT_FOUND", t(zh, "No such purpose.", "没有这项用途。"));
        return purpose;
    }

    private static JSONObject purpose(Purpose purpose, String zh) {
        return object("purpose", purpose.purpose, "policyVersion", purpose.policyVersion,
                "policyText", t(zh, purpose.en, purpose.zh), "decision", purpose.decision,
                "revision", purpose.revision, "id", purpose.id);
    }

    private static JSONObject purposes(Person person, String zh) {
        JSONArray items = new JSONArray();
        for (Purpose purpose : person.purposes.values()) items.put(purpose(purpose, zh));
        return object("items", items, "reviewStatus", "SOURCE_CANDIDATE", "publicEligible", false,
                "inputRevision", person.inputRevision(), "birthRevision", person.current == null ? 0 : person.current.revision,
                "birthEtag", person.current == null ? null : etag(person.current));
    }

    // A decision needs the purpose's current policy and revision. Withdrawing storage erases the
    // birth information, its versions and charts; withdrawing calculation erases the charts.
    private static void decide(Person person, Purpose purpose, JSONObject body, String zh, Outcome outcome) {
        String decision = body.optString("decision");
        if (!decision.equals("GRANTED") && !decision.equals("WITHDRAWN")) {
            throw bad("INVALID_DECISION", zh, "Choose to allow or withdraw.", "请选择允许或撤回。");
        }
        if (!purpose.policyVersion.equals(body.optString("policyVersion"))) {
            throw new Call.HttpError(409, "POLICY_CHANGED", t(zh, "The policy text has changed. Read it again.", "用途说明已更新，请重新阅读。"));
        }
        if (!exact(body.opt("expectedRevision"), purpose.revision)) throw stale(zh);
        if (!decision.equals(purpose.decision)) {
            purpose.decision = decision;
            purpose.revision++;
            purpose.id = UUID.randomUUID().toString();
            person.inputRevision++;
            if (decision.equals("WITHDRAWN")) {
                person.charts.clear();
                if (purpose.purpose.equals(BIRTH)) {
                    person.current = null;
                    person.versions.clear();
                }
            }
        }
        outcome.status = 200;
        outcome.body = envelope(zh, purposes(person, zh));
        outcome.refType = "PURPOSE";
        outcome.refId = purpose.id;
        outcome.href = "/api/real/v1/me/kernel-permissions/" + purpose.purpose;
    }

    private static boolean exact(Object value, long expected) {
        return (value instanceof Integer || value instanceof Long) && ((Number) value).longValue() == expected;
    }

    // Birth information ------------------------------------------------------------------------

    private JSONObject view(Person person) {
        return object("inputRevision", person.inputRevision(), "profile", person.current == null ? null : profile(person.current));
    }

    private JSONObject profile(Profile profile) {
        return object("birthProfileVersion", profile.version, "revision", profile.revision, "input", Call.copy(profile.input),
                "directoryVersion", directoryVersion, "normalization", Call.copy(profile.normalization), "createdAt", profile.createdAt);
    }

    // A replace needs If-Match with the current ETag, or If-None-Match: * while there is none.
    private void replace(Call call, Person person, String zh, Outcome outcome) {
        require(person, BIRTH, zh);
        String ifMatch = call.header("If-Match");
        String ifNoneMatch = call.header("If-None-Match");
        if (ifMatch == null && !"*".equals(ifNoneMatch)) {
            throw new Call.HttpError(428, "PRECONDITION_REQUIRED", t(zh, "Send the revision you are replacing.", "请附上要替换的版本。"));
        }
        if (ifMatch != null ? person.current == null || !ifMatch.equals(etag(person.current)) : person.current != null) {
            throw stale(zh);
        }
        Profile profile = normalize(call.json(), zh);
        profile.revision = ++person.lastRevision;
        person.current = profile;
        person.versions.put(profile.version, profile);
        person.inputRevision++;
        outcome.status = 200;
        outcome.body = envelope(zh, view(person));
        outcome.etag = etag(profile);
        outcome.refType = "BIRTH_PROFILE";
        outcome.refId = profile.version;
        outcome.href = "/api/real/v1/me/birth-profile/versions/" + profile.version;
    }

    // The local birth time becomes an instant in the place's zone: one offset resolves it, two (a
    // time the clocks pass twice) need an offsetChoice, none (a skipped time) is nonexistent.
    private Profile normalize(JSONObject body, String zh) {
        Call.HttpError invalid = bad("INVALID_BIRTH_INPUT", zh, "Check the birth date, time and place.", "请检查出生日期、时间与地点。");
        Place place = places.stream().filter(p -> p.id.equals(body.optString("birthplaceId"))).findFirst()
                .orElseThrow(() -> bad("UNKNOWN_BIRTHPLACE", zh, "Choose a birthplace from the search results.", "请从搜索结果中选择出生地。"));
        String precision = body.optString("timePrecision");
        String time = body.isNull("localTime") ? null : body.optString("localTime");
        JSONObject range = body.optJSONObject("timeRange");
        String choice = body.isNull("offsetChoice") ? null : body.optString("offsetChoice");
        if (!List.of("EXACT", "APPROXIMATE", "UNKNOWN", "WITHHELD").contains(precision) || !"GREGORIAN".equals(body.optString("calendar"))
                || precision.equals("EXACT") == (time == null) || precision.equals("APPROXIMATE") == body.isNull("timeRange")
                || choice != null && !precision.equals("EXACT")) throw invalid;
        LocalDate date;
        LocalTime clock = null;
        LocalDateTime start = null, end = null;
        try {
            date = LocalDate.parse(body.optString("localDate"));
            if (time != null) clock = LocalTime.parse(time, DateTimeFormatter.ofPattern("HH:mm:ss").withResolverStyle(ResolverStyle.STRICT));
            if (precision.equals("APPROXIMATE")) {
                start = LocalDateTime.parse(range.optString("start"), LOCAL);
                end = LocalDateTime.parse(range.optString("end"), LOCAL);
            }
        } catch (RuntimeException error) {
            throw invalid;
        }
        if (date.isBefore(FIRST) || date.isAfter(LAST)) throw invalid;
        if (start != null && (!start.toLocalDate().equals(date) || !start.isBefore(end) || end.isAfter(start.plusDays(1)))) {
            throw bad("INVALID_TIME_RANGE", zh, "The range starts on the birth date and spans at most a day.", "时间范围须从出生日期开始，且不超过一天。");
        }
        String status;
        JSONArray candidates = new JSONArray();
        JSONObject selected = null;
        JSONArray limitations = new JSONArray();
        if (precision.equals("EXACT")) {
            LocalDateTime local = date.atTime(clock);
            List<ZoneOffset> offsets = place.zone.getRules().getValidOffsets(local);
            for (ZoneOffset offset : offsets) {
                JSONObject candidate = object("offset", offset.getId(),
                        "instant", local.atOffset(offset).toInstant().toString());
                candidates.put(candidate);
                if (offsets.size() == 1 || offset.getId().equals(choice)) selected = candidate;
            }
            if (choice != null && (selected == null || !selected.optString("offset").equals(choice))) {
                throw bad("INVALID_OFFSET_CHOICE", zh, "Choose one of the offsets offered for this time.", "请从此时间提供的时差中选择一个。");
            }
            if (offsets.isEmpty()) {
                status = "NONEXISTENT";
                limitations.put(t(zh, "The clocks skipped this time here; it never occurred.", "当地时钟跳过了这一时刻，它并不存在。"));
            } else if (selected == null) {
                status = "OFFSET_CHOICE_REQUIRED";
                limitations.put(t(zh, "The clocks passed this time twice here; choose which offset applies.", "当地时钟两次经过这一时刻，请选择适用的时差。"));
            } else {
                status = "RESOLVED";
            }
        } else {
            status = precision.equals("APPROXIMATE") ? "TIME_RANGE" : precision.equals("UNKNOWN") ? "DATE_ONLY" : "TIME_WITHHELD";
        }
        Profile profile = new Profile();
        profile.place = place;
        profile.input = object("calendar", "GREGORIAN", "localDate", date.toString(), "timePrecision", precision,
                "localTime", time, "timeRange", start == null ? null : object("start", LOCAL.format(start), "end", LOCAL.format(end)),
                "birthplaceId", place.id, "offsetChoice", choice);
        profile.normalization = object("status", status, "zoneId", place.zone.getId(), "tzdbVersion", tzdbVersion,
                "candidates", candidates, "selected", selected, "limitations", limitations);
        return profile;
    }

    // Birthplaces ------------------------------------------------------------------------------

    // Matches either name, in English name order; the cursor is the last id shown, encoded.
    private JSONObject search(Call call, String zh) {
        Map<String, String> form = call.query;
        String query = form.getOrDefault("q", "").trim().toLowerCase();
        if (query.isEmpty() || query.codePointCount(0, query.length()) > 80) {
            throw bad("INVALID_QUERY", zh, "Enter up to 80 characters to search.", "请输入不超过 80 个字符进行搜索。");
        }
        int limit;
        try {
            limit = Integer.parseInt(form.getOrDefault("limit", "20"));
        } catch (NumberFormatException error) {
            limit = 0;
        }
        if (limit < 1 || limit > 50) throw bad("INVALID_LIMIT", zh, "Ask for 1 to 50 places.", "每页可取 1 至 50 个地点。");
        List<Place> found = new ArrayList<>();
        for (Place place : places) {
            if (place.name.toLowerCase().contains(query) || place.nameZh.contains(query)) found.add(place);
        }
        found.sort((a, b) -> a.name.compareTo(b.name));
        int from = 0;
        String cursor = form.get("cursor");
        if (cursor != null) {
            String after;
            try {
                after = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException error) {
                after = "";
            }
            from = -1;
            for (int i = 0; i < found.size(); i++) if (found.get(i).id.equals(after)) from = i + 1;
            if (from < 0) throw bad("INVALID_CURSOR", zh, "Search again from the start.", "请重新开始搜索。");
        }
        JSONArray items = new JSONArray();
        int to = Math.min(found.size(), from + limit);
        for (Place place : found.subList(from, to)) items.put(place(place, zh));
        boolean more = to < found.size();
        return object("items", items, "hasMore", more, "nextCursor", more
                ? Base64.getUrlEncoder().withoutPadding().encodeToString(found.get(to - 1).id.getBytes(StandardCharsets.UTF_8)) : null);
    }

    private JSONObject place(Place place, String zh) {
        ZoneRules rules = place.zone.getRules();
        JSONArray limitations = new JSONArray();
        ZoneOffsetTransition change = rules.nextTransition(FIRST.atStartOfDay(ZoneOffset.UTC).toInstant());
        if (change != null && change.getInstant().isBefore(LAST.atStartOfDay(ZoneOffset.UTC).toInstant())) {
            limitations.put(t(zh, "The clocks here have changed at times; a birth time near a change may need an offset choice.",
                    "此地时钟曾有调整；接近调整时刻的出生时间可能需要选择时差。"));
        }
        return object("id", place.id, "name", t(zh, place.name, place.nameZh), "countryCode", place.countryCode,
                "zoneId", place.zone.getId(), "directoryVersion", directoryVersion, "timeZoneSource", "IANA_TZDB",
                "tzdbVersion", tzdbVersion, "normalizationCapability", "CIVIL_TIME_TO_INSTANT",
                "evaluationRange", object("from", FIRST.toString(), "through", LAST.toString()), "limitations", limitations);
    }

    // Charts -----------------------------------------------------------------------------------

    private void calculate(Person person, JSONObject body, String zh, Outcome outcome) {
        require(person, BIRTH, zh);
        require(person, CHART, zh);
        if (!POLICY.equals(body.optString("calculationPolicyVersion"))) {
            throw bad("UNSUPPORTED_POLICY", zh, "This calculation policy is not offered.", "不提供此计算规则。");
        }
        if (person.current == null || !person.current.version.equals(body.optString("birthProfileVersion"))
                || !person.inputRevision().equals(body.optString("expectedInputRevision"))) {
            throw new Call.HttpError(409, "STALE_INPUT", t(zh, "The birth information changed. Calculate again from the current one.",
                    "出生信息已更改，请按当前信息重新计算。"));
        }
        JSONObject chart = chart(person.current, zh);
        Call.put(chart, "inputRevision", person.inputRevision());
        person.charts.put(chart.optString("id"), chart);
        outcome.status = 201;
        outcome.body = envelope(zh, snapshot(person, chart));
        outcome.refType = "CHART_SNAPSHOT";
        outcome.refId = chart.optString("id");
        outcome.href = "/api/real/v1/me/chart-snapshots/" + outcome.refId;
    }

    /** A kept chart as served now: stale once the inputs it was made from have changed. */
    private static JSONObject snapshot(Person person, JSONObject chart) {
        JSONObject out = Call.copy(chart);
        boolean stale = !person.inputRevision().equals(chart.optString("inputRevision"));
        Call.put(out, "stale", stale);
        Call.put(out, "reasonCode", stale ? "INPUT_CHANGED" : null);
        return out;
    }

    /** A civil interval [start, end) at one offset, with the pillars it has. */
    private static final class Span {
        final LocalDateTime start;
        LocalDateTime end;
        final ZoneOffset offset;
        final List<String> facts;

        Span(LocalDateTime start, LocalDateTime end, ZoneOffset offset, List<String> facts) {
            this.start = start;
            this.end = end;
            this.offset = offset;
            this.facts = facts;
        }
    }

    private JSONObject chart(Profile profile, String zh) {
        JSONObject input = profile.input;
        String precision = input.optString("timePrecision");
        ZoneRules rules = profile.place.zone.getRules();
        List<Span> spans = new ArrayList<>();
        List<LocalDateTime[]> gaps = new ArrayList<>();
        JSONArray missing = new JSONArray();
        JSONArray limitations = array(t(zh, "Civil clock time is used, without a solar-time correction; the day changes at midnight.",
                "采用当地民用时钟时间，不作真太阳时校正；日柱以子正（午夜）换日。"));
        if (precision.equals("EXACT")) {
            LocalDateTime local = LocalDate.parse(input.optString("localDate")).atTime(LocalTime.parse(input.optString("localTime")));
            List<ZoneOffset> offsets = rules.getValidOffsets(local);
            if (offsets.isEmpty()) {
                ZoneOffsetTransition gap = rules.getTransition(local);
                gaps.add(new LocalDateTime[] {gap.getDateTimeBefore(), gap.getDateTimeAfter()});
                limitations.put(t(zh, "The clocks skipped this time here; no pillars exist for it.", "当地时钟跳过了这一时刻，无法排出四柱。"));
            }
            for (ZoneOffset offset : offsets) {
                if (input.isNull("offsetChoice") || offset.getId().equals(input.optString("offsetChoice"))) {
                    spans.add(new Span(local, local, offset, facts(local, offset)));
                }
            }
            if (offsets.size() == 2 && input.isNull("offsetChoice")) {
                missing.put("offsetChoice");
                limitations.put(t(zh, "The time occurred twice; a candidate is shown for each offset.", "此时刻出现两次；按每个时差各列一个候选。"));
            }
        } else {
            LocalDateTime start, end;
            if (precision.equals("APPROXIMATE")) {
                start = LocalDateTime.parse(input.optJSONObject("timeRange").optString("start"));
                end = LocalDateTime.parse(input.optJSONObject("timeRange").optString("end"));
            } else {
                start = LocalDate.parse(input.optString("localDate")).atStartOfDay();
                end = start.plusDays(1);
            }
            walk(rules, start, end, spans, gaps);
            missing.put("localTime");
            limitations.put(precision.equals("WITHHELD")
                    ? t(zh, "The birth time was withheld; only the pillars that do not depend on it are shown.", "出生时间未提供；只列出不受时间影响的柱。")
                    : t(zh, "The birth time is not exact; there is one candidate for each possible hour.", "出生时间不确切；每个可能的时辰各列一个候选。"));
        }
        // Candidates: the spans grouped by their pillars, in order of first appearance.
        Map<List<String>, JSONArray> groups = new LinkedHashMap<>();
        for (Span span : spans) {
            groups.computeIfAbsent(span.facts, key -> new JSONArray()).put(object("start", LOCAL.format(span.start),
                    "end", LOCAL.format(span.end), "offset", span.offset.getId()));
        }
        JSONArray candidates = new JSONArray();
        if (!precision.equals("WITHHELD")) {
            for (Map.Entry<List<String>, JSONArray> group : groups.entrySet()) {
                candidates.put(object("facts", pillars(group.getKey(), true), "intervals", group.getValue()));
            }
        }
        // The common pillars are those every possible time shares.
        List<String> common = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            String shared = groups.isEmpty() ? null : groups.keySet().iterator().next().get(i);
            for (List<String> facts : groups.keySet()) if (!facts.get(i).equals(shared)) shared = null;
            common.add(shared);
        }
        JSONArray nonexistent = new JSONArray();
        for (LocalDateTime[] gap : gaps) {
            nonexistent.put(object("start", LOCAL.format(gap[0]), "end", LOCAL.format(gap[1]), "offset", null));
        }
        return object("id", UUID.randomUUID().toString(), "birthProfileVersion", profile.version,
                "calculationPolicyVersion", POLICY, "algorithmVersion", algorithmVersion, "tzdbVersion", tzdbVersion,
                "methodValidation", "UNREVIEWED",
                "availability", candidates.length() > 0 ? "AVAILABLE" : groups.isEmpty() ? "UNAVAILABLE" : "PARTIAL",
                "candidates", candidates, "common", pillars(common, false), "missingInputs", missing,
                "limitations", limitations, "createdAt", StubServer.now().truncatedTo(ChronoUnit.SECONDS).toString(),
                "nonexistentIntervals", nonexistent,
                "sourceVersions", object("directoryVersion", directoryVersion,
                        "birthNormalizationTzdbVersion", profile.normalization.optString("tzdbVersion"),
                        "timeRuleVersion", TIME_RULE, "librarySha256", librarySha256));
    }

    // Walks [start, end) in pieces that break on every hour and every clock change: a piece with
    // no valid offset is a skipped (nonexistent) interval, one with two is walked at each offset,
    // and a piece whose pillars change inside it (a solar term) is split where they change.
    private static void walk(ZoneRules rules, LocalDateTime start, LocalDateTime end, List<Span> spans, List<LocalDateTime[]> gaps) {
        TreeSet<LocalDateTime> marks = new TreeSet<>();
        for (LocalDateTime t = start.truncatedTo(ChronoUnit.HOURS); t.isBefore(end); t = t.plusHours(1)) marks.add(t);
        ZoneOffsetTransition change = rules.nextTransition(start.minusDays(2).toInstant(ZoneOffset.UTC));
        while (change != null && change.getDateTimeBefore().minusDays(1).isBefore(end)) {
            marks.add(change.getDateTimeBefore());
            marks.add(change.getDateTimeAfter());
            change = rules.nextTransition(change.getInstant());
        }
        marks.add(end);
        LocalDateTime from = start;
        for (LocalDateTime to : marks.tailSet(start, false).headSet(end, true)) {
            List<ZoneOffset> offsets = rules.getValidOffsets(from);
            if (offsets.isEmpty()) gaps.add(new LocalDateTime[] {from, to});
            for (ZoneOffset offset : offsets) split(from, to, offset, spans);
            from = to;
        }
        for (int i = gaps.size() - 1; i > 0; i--) {
            if (gaps.get(i - 1)[1].equals(gaps.get(i)[0])) gaps.get(i - 1)[1] = gaps.remove(i)[1];
        }
        // Adjacent spans with the same pillars and offset join into one interval.
        for (int i = spans.size() - 1; i > 0; i--) {
            for (int j = i - 1; j >= 0; j--) {
                Span a = spans.get(j), b = spans.get(i);
                if (a.end.equals(b.start) && a.offset.equals(b.offset) && a.facts.equals(b.facts)) {
                    a.end = b.end;
                    spans.remove(i);
                    break;
                }
            }
        }
    }

    private static void split(LocalDateTime from, LocalDateTime to, ZoneOffset offset, List<Span> spans) {
        List<String> first = facts(from, offset);
        if (first.equals(facts(to.minusSeconds(1), offset))) {
            spans.add(new Span(from, to, offset, first));
            return;
        }
        long low = 0, high = Duration.between(from, to).getSeconds() - 1;
        while (high - low > 1) {
            long middle = (low + high) / 2;
            if (first.equals(facts(from.plusSeconds(middle), offset))) low = middle; else high = middle;
        }
        spans.add(new Span(from, from.plusSeconds(high), offset, first));
        split(from.plusSeconds(high), to, offset, spans);
    }

    // The year and month pillars turn at solar terms, which the library reckons in China Standard
    // Time (UTC+8), so they are read at the birth instant there; the day and hour pillars follow
    // the civil clock, the day changing at midnight (the library's sect 2).
    private static List<String> facts(LocalDateTime civil, ZoneOffset offset) {
        LocalDateTime terms = civil.atOffset(offset).atZoneSameInstant(ZoneOffset.ofHours(8)).toLocalDateTime();
        EightChar year = Solar.fromYmdHms(terms.getYear(), terms.getMonthValue(), terms.getDayOfMonth(),
                terms.getHour(), terms.getMinute(), terms.getSecond()).getLunar().getEightChar();
        EightChar day = Solar.fromYmdHms(civil.getYear(), civil.getMonthValue(), civil.getDayOfMonth(),
                civil.getHour(), civil.getMinute(), civil.getSecond()).getLunar().getEightChar();
        day.setSect(2);
        return List.of(year.getYear(), year.getMonth(), day.getDay(), day.getTime());
    }

    private static JSONObject pillars(List<String> names, boolean all) {
        JSONObject out = new JSONObject();
        String[] keys = {"year", "month", "day", "hour"};
        for (int i = 0; i < 4; i++) {
            String name = names.get(i);
            if (name != null || all) Call.put(out, keys[i], object("name", name,
                    "stemIndex", STEMS.indexOf(name.charAt(0)), "branchIndex", BRANCHES.indexOf(name.charAt(1))));
            else Call.put(out, keys[i], null);
        }
        return out;
    }
}
