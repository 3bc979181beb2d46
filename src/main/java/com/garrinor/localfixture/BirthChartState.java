/*
 * Holds the client-side state of one birth-chart session and runs the network calls that fill it.
 * activate and deactivate bump an epoch counter. Each call captures a Scope through begin, so
 * results arriving after the session changed are dropped. Reads (refresh, search, history) publish
 * their fields under the lock after the call returns. write records a Pending request first, which
 * keeps writes locked until the request succeeds, is rejected, or reconcile resolves it. phase is
 * one of unavailable, loading, ready, failed or unknown; unknown means a write's outcome is not
 * known.
 */
package com.garrinor.localfixture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.json.JSONObject;

final class BirthChartState {
    /**
     * True only after activate with status AVAILABLE, an approved client runtime and a non-null
     * token; begin refuses every call otherwise.
     */
    private boolean available;
    private String token;
    private String identity;
    private String locale = "en";
    private long epoch;
    /**
     * Bumped by every search and by activate and deactivate, so only the latest search may publish
     * its page.
     */
    private long searchEpoch;
    final BirthChartClient client;
    /**
     * Holds the birth versions and chart snapshots seen in this session, unique by kind and id.
     * history only opens ids listed here.
     */
    final List<Resource> resources = new ArrayList<>();
    String currentProfileVersion;
    BirthChartDTO.Purposes purposes;
    BirthChartDTO.BirthProfile profile;
    BirthChartDTO.ChartSnapshot chart;
    BirthChartDTO.PlacePage places;
    BirthChartClient.Pending pending;
    String phase = "unavailable";
    String message = "";

    BirthChartState(BirthChartClient client) { this.client = client; }
    private void remember(String kind, String id, String createdAt) {
        if (resources.stream().noneMatch(resource -> resource.kind.equals(kind) && resource.id.equals(id)))
            resources.add(new Resource(kind, id, createdAt));
    }
    synchronized void activate(String nextToken, String nextIdentity, String nextLocale, String status) {
        epoch++;
        searchEpoch++;
        // A pending write survives re-activation for the same identity, so reconcile can still
        // resolve it; a different identity drops it.
        if (!Objects.equals(identity, nextIdentity)) pending = null;
        clear();
        token = nextToken;
        identity = nextIdentity;
        locale = nextLocale;
        available = "AVAILABLE".equals(status) && client.runtimeApproved && nextToken != null;
    }
    synchronized void deactivate() {
        epoch++;
        searchEpoch++;
        available = false;
        token = null;
        identity = null;
        pending = null;
        clear();
    }
    private void clear() {
        profile = null;
        currentProfileVersion = null;
        chart = null;
        purposes = null;
        places = null;
        resources.clear();
        phase = "unavailable";
        message = "";
    }
    /**
     * Writes are refused while unavailable, while a write is pending, or while any call is
     * loading.
     */
    synchronized boolean locked() { return !available || pending != null || phase.equals("loading"); }
    /**
     * The Scope fixes epoch, token and locale at the start, so the network call keeps using them
     * even if activate runs meanwhile.
     */
    private synchronized Scope begin() throws BirthChartClient.Failure {
        if (!available) throw new BirthChartClient.Failure("CAPABILITY_UNAVAILABLE", 0, "");
        phase = "loading";
        return new Scope(epoch, token, locale);
    }
    // Results started under an older epoch are ignored.
    private synchronized boolean current(Scope scope) { return scope.epoch == epoch; }
    private synchronized void failed(Scope scope, Exception error) {
        if (!current(scope)) return;
        String nextMessage;
        if (error instanceof BirthChartClient.Failure) {
            BirthChartClient.Failure failure = (BirthChartClient.Failure) error;
            // These statuses, and an invalid response, discard all loaded data. A 401 also
            // deactivates, which drops the token and any pending write. phase ends as unknown only
            // if a pending write survives.
            if (Arrays.asList(401, 403, 404, 410, 503).contains(failure.status) || failure.code.equals("INVALID_RESPONSE")) clear();
            if (failure.status == 401) deactivate();
            nextMessage = failure.getMessage();
        }
        else {
            clear();
            nextMessage = BirthChartUI.text("The request could not be verified.", locale);
        }
        message = nextMessage;
        phase = pending == null ? "failed" : "unknown";
    }
    void refresh() throws Exception {
        Scope scope = begin();
        try {
            BirthChartDTO.Purposes nextPurposes = client.purposes(scope.token, scope.locale).data;
            // The response must hold exactly two items with distinct purposes. Two BIRTH_STORAGE
            // items form a set of size 1 and fail.
            if (nextPurposes.items.size() != 2 || new HashSet<>(Arrays.asList(nextPurposes.items.get(0).purpose,
                    nextPurposes.items.get(1).purpose)).size() != 2) throw new BirthChartClient.Failure("INVALID_RESPONSE", 0, "");
            BirthChartDTO.BirthView birthView = granted(nextPurposes, "BIRTH_STORAGE")
                ? client.current(scope.token, scope.locale).data : null;
            synchronized (this) {
                if (!current(scope)) return;
                // The birth view must agree with the purposes: the same inputRevision, and a
                // birthEtag of birth:7 in double quotes for profile revision 7, or null with no
                // profile. The throw is caught below and handled by failed.
                if (birthView != null && (!birthView.inputRevision.equals(nextPurposes.inputRevision)
                        || !Objects.equals(nextPurposes.birthEtag,
                        birthView.profile == null ? null : "\"birth:" + birthView.profile.revision + "\"")))
                    throw new BirthChartClient.Failure("INVALID_RESPONSE", 0, "");
                purposes = nextPurposes;
                profile = birthView == null ? null : birthView.profile;
                currentProfileVersion = profile == null ? null : profile.birthProfileVersion;
                // Without storage consent no history or chart is kept. With storage but no
                // calculation consent, only chart entries are dropped.
                if (!granted(nextPurposes, "BIRTH_STORAGE")) {
                    resources.clear();
                    chart = null;
                } else if (!granted(nextPurposes, "CHART_CALCULATION")) {
                    chart = null;
                    resources.removeIf(resource -> resource.kind.equals("chart"));
                }
                if (profile != null) remember("birth", profile.birthProfileVersion, profile.createdAt);
                phase = pending == null ? "ready" : "unknown";
            }
        } catch (Exception error) { failed(scope, error); throw error; }
    }
    static boolean granted(BirthChartDTO.Purposes value, String purpose) {
        return value != null && value.items.stream().anyMatch(item -> item.purpose.equals(purpose) && item.decision.equals("GRANTED"));
    }
    void search(String query, String cursor) throws Exception {
        Scope scope = begin();
        final long generation;
        // Each search takes a new generation, so a later search makes an earlier one stale even
        // while both are in flight.
        synchronized (this) { generation = ++searchEpoch; }
        try {
            BirthChartDTO.PlacePage nextPlaces = client.places(query, cursor, scope.token, scope.locale).data;
            synchronized (this) {
                if (!current(scope) || generation != searchEpoch) return;
                places = nextPlaces;
                phase = pending == null ? "ready" : "unknown";
            }
        } catch (Exception error) { failed(scope, error); throw error; }
    }
    void history(String id, boolean isChart) throws Exception {
        // The id is checked before begin, so an unknown id fails with INVALID_REQUEST and leaves
        // phase untouched.
        synchronized (this) {
            if (resources.stream().noneMatch(resource -> resource.id.equals(id)
                    && resource.kind.equals(isChart ? "chart" : "birth")))
                throw new BirthChartClient.Failure("INVALID_REQUEST", 0, "");
        }
        Scope scope = begin();
        // The old profile and chart are dropped before the fetch, so neither shows while the
        // selected entry loads.
        synchronized (this) {
            profile = null;
            chart = null;
        }
        try {
            // Only one of the two is fetched, chosen by isChart; the other stays null.
            BirthChartDTO.ChartSnapshot nextChart = isChart ? client.chart(id, scope.token, scope.locale).data : null;
            BirthChartDTO.BirthProfile nextProfile = isChart ? null : client.version(id, scope.token, scope.locale).data;
            synchronized (this) {
                if (!current(scope)) return;
                chart = nextChart;
                profile = nextProfile;
                phase = pending == null ? "ready" : "unknown";
            }
        } catch (Exception error) { failed(scope, error); throw error; }
    }
    void write(String command, JSONObject input, String purpose) throws Exception {
        BirthChartClient.Pending nextPending;
        Scope scope;
        // The lock check, the permission check and recording the pending request happen under one
        // lock, so two concurrent writes cannot both pass locked().
        synchronized (this) {
            if (locked()) throw new BirthChartClient.Failure("WRITE_LOCKED", 0, "");
            // purposes must be loaded. Every command except PURPOSE_SET needs BIRTH_STORAGE, and
            // CHART_CALCULATE also needs CHART_CALCULATION.
            if (purposes == null || (!command.equals("PURPOSE_SET") && !granted(purposes, "BIRTH_STORAGE"))
                    || command.equals("CHART_CALCULATE") && !granted(purposes, "CHART_CALCULATION"))
                throw new BirthChartClient.Failure("PERMISSION_REQUIRED", 0, "");
            nextPending = client.pending(command, input, token, locale, purposes.birthEtag, purpose);
            pending = nextPending;
            scope = begin();
        }
        boolean reconcile = false;
        try {
            JSONObject response = client.send(nextPending.request, nextPending.schema);
            synchronized (this) {
                if (!current(scope)) return;
                // A calculation publishes its snapshot directly. Other commands drop the shown
                // profile and chart, and PURPOSE_SET also forgets history, leaving refresh to
                // reload.
                if (command.equals("CHART_CALCULATE")) {
                    chart = new BirthChartDTO.ChartSnapshotEnvelope(response).data;
                    remember("chart", chart.id, chart.createdAt);
                } else {
                    profile = null;
                    chart = null;
                    if (command.equals("PURPOSE_SET")) resources.clear();
                }
                pending = null;
            }
            // An exception thrown by refresh here also reaches the catch below.
            refresh();
        } catch (Exception error) {
            synchronized (this) {
                // A stale failure is rethrown without touching state.
                if (!current(scope)) throw error;
                if (error instanceof BirthChartClient.Failure) {
                    BirthChartClient.Failure failure = (BirthChartClient.Failure) error;
                    // A status from 1 to 499 means the server rejected the write, so pending is
                    // dropped. Status 0, or 500 and above, keeps it, so phase becomes unknown and
                    // reconcile can ask for the outcome. A 409 or 412 triggers a refresh after
                    // failed.
                    if (failure.status > 0 && failure.status < 500) {
                        pending = null;
                        clear();
                        reconcile = failure.status == 409 || failure.status == 412;
                    }
                }
                failed(scope, error);
            }
            if (reconcile) refresh();
            throw error;
        }
    }
    void reconcile() throws Exception {
        BirthChartClient.Pending operationTarget;
        synchronized (this) { operationTarget = pending; }
        // Without a pending write there is nothing to resolve.
        if (operationTarget == null) return;
        Scope scope = begin();
        try {
            BirthChartDTO.Operation operation = client.operation(operationTarget, scope.token).data;
            // If the operation lookup reports anything but AVAILABLE, the pending write is
            // abandoned and the state cleared.
            if (!operation.availability.equals("AVAILABLE")) {
                synchronized (this) {
                    if (!current(scope)) return;
                    pending = null;
                    clear();
                    message = BirthChartUI.text("Service status labels await the Java contract.", locale);
                    phase = "failed";
                }
                return;
            }
            // The result is read from the operation's path. It uses the envelope schema matching
            // the command and the locale stored with the pending request, not the current locale.
            String path = client.originalPath(operation, operationTarget);
            JSONObject raw = client.get(path, operationTarget.command.equals("BIRTH_REPLACE") ? "BirthProfileEnvelope"
                    : operationTarget.command.equals("CHART_CALCULATE") ? "ChartSnapshotEnvelope" : "PurposeEnvelope",
                    scope.token, operationTarget.locale);
            // For PURPOSE_SET, the fetched purpose id must equal the operation's resultRef id.
            if (operationTarget.command.equals("PURPOSE_SET")
                    && !Objects.equals(new BirthChartDTO.PurposeEnvelope(raw).data.id, operation.resultRef.id))
                throw new BirthChartClient.Failure("INVALID_RESPONSE", 0, "");
            synchronized (this) {
                if (!current(scope)) return;
                pending = null;
                // State is cleared before the result is applied. After PURPOSE_SET nothing is
                // applied, so purposes stay null until refresh runs.
                clear();
                if (operationTarget.command.equals("BIRTH_REPLACE")) {
                    profile = new BirthChartDTO.BirthProfileEnvelope(raw).data;
                    remember("birth", profile.birthProfileVersion, profile.createdAt);
                }
                if (operationTarget.command.equals("CHART_CALCULATE")) {
                    chart = new BirthChartDTO.ChartSnapshotEnvelope(raw).data;
                    remember("chart", chart.id, chart.createdAt);
                }
                phase = "ready";
            }
        } catch (Exception error) { failed(scope, error); throw error; }
    }
    /**
     * Immutable history entry whose kind is birth or chart, as set by remember.
     */
    static final class Resource {
        final String kind;
        final String id;
        final String createdAt;
        Resource(String kind, String id, String createdAt) {
            this.kind = kind; this.id = id; this.createdAt = createdAt;
        }
    }
    /**
     * Values captured by begin for one call; epoch decides whether its result is stale.
     */
    private static final class Scope {
        final long epoch; final String token; final String locale;
        Scope(long epoch, String token, String locale) { this.epoch = epoch; this.token = token; this.locale = locale; }
    }
}
