/*
 * An Android screen that loads a bundled JSON schema, builds a BirthChartState over an HTTP
 * client, and rebuilds its whole view tree from that state after every action. Button clicks go
 * through execute, which copies field text into draft strings, runs the action on one background
 * thread, then re-renders on the UI thread. render reads the model's phase, purposes, places,
 * profile, resources, chart and pending request. The draft strings carry the user's input across
 * renders, because each render recreates every field. onDestroy stops re-rendering, deactivates
 * the model and shuts the worker down.
 */
package com.garrinor.localfixture;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class BirthChartActivity extends Activity {
    /**
     * Lets button actions throw checked exceptions, which execute catches and turns into a
     * message.
     */
    private interface Work { void run() throws Exception; }
    /**
     * A single thread makes actions run in click order, never two at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout body;
    private BirthChartState model;
    private EditText query;
    private EditText date;
    private EditText time;
    private EditText rangeStart;
    private EditText rangeEnd;
    /**
     * An empty placeID means no birthplace is chosen, and that blocks Save.
     */
    private String placeID = "";
    private String placeName = "";
    private String precision = "WITHHELD";
    /**
     * A null offset is sent as JSON null in the save payload.
     */
    private String offset = null;
    private boolean destroyed;
    /**
     * Holds the profile version last copied into the drafts, so a saved profile fills the fields
     * once per version and later renders keep the user's edits.
     */
    private String loadedVersion = "";
    private String uiLocale = "en";
    /**
     * Field text lives here between renders, because render throws away the EditText views.
     */
    private String draftDate = "", draftTime = "", draftStart = "", draftEnd = "", draftQuery = "";

    private String t(String key) { return BirthChartUI.text(key, uiLocale); }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        String candidate = getIntent().getStringExtra("uiLocale");
        // Only the two Chinese locales are accepted; any other value, including a missing extra,
        // leaves English.
        if ("zh-CN".equals(candidate) || "zh-TW".equals(candidate)) uiLocale = candidate;
        ScrollView root = new ScrollView(this); body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL);
        if (candidate != null) root.setBackgroundColor(PracticeColors.PAPER);
        SafeInsets.apply(body, 24, 32, 24, 24); root.addView(body); setContentView(root);
        try (InputStream input = getAssets().open("birth-chart-schemas.json")) {
            // Reads the asset in 4096-byte chunks until read returns -1; the bytes are decoded as
            // UTF-8 below.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(); byte[] chunk = new byte[4096]; for (int count; (count = input.read(chunk)) != -1;) bytes.write(chunk,0,count);
            // The transport follows AuthClient.Factory: REAL_API_BASE_URL, with plain http to loopback only in debuggable builds.
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA); ActiveRealSession.Snapshot session = ActiveRealSession.snapshot();
            model = new BirthChartState(new BirthChartClient(new BirthChartSchema(bytes.toString("UTF-8")), BirthChartClient.http(info.metaData.getString("com.garrinor.REAL_API_BASE_URL"), (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0), true));
            // The session's token, identity and locale are passed on, with AVAILABLE only while
            // the session is active.
            model.activate(session.accessToken, session.identity, session.locale, session.active() ? "AVAILABLE" : "UNAVAILABLE");
            // The first render shows the initial state; refresh then runs on the worker and
            // renders again. Any exception while reading the asset or building the client leaves
            // only the not-connected line.
            render(); execute(model::refresh);
        } catch (Exception exception) { text(t("This module is not connected.")); }
    }
    /**
     * A null value shows as an empty row.
     */
    private void text(String value) { TextView row = new TextView(this); row.setText(value == null ? "" : value); row.setPadding(0,8,0,8); body.addView(row); }
    private void heading(String value) { TextView row = new TextView(this); row.setText(value); row.setTextSize(20); row.setPadding(0,20,0,8); body.addView(row); }
    private EditText field(String hint, String value) { EditText input = new EditText(this); input.setHint(hint); input.setContentDescription(hint); input.setText(value); input.setMinHeight(48); body.addView(input); return input; }
    /**
     * Every click, enabled or not at creation, is routed through execute, so it runs on the
     * worker.
     */
    private Button button(String label, Work action, boolean disabled) { Button row = new Button(this); row.setText(label); row.setEnabled(!disabled); row.setOnClickListener(v -> execute(action)); body.addView(row); return row; }
    private void execute(Work action) {
        // Drafts are captured on the UI thread before queuing, so an action such as search reads
        // the text typed just before the click.
        captureDraft();
        // The single-thread worker runs clicks one at a time. Each starts with no message; a failure
        // only sets a generic one when none is set already, and there is no re-render after onDestroy.
        worker.execute(() -> { try { model.message = ""; action.run(); } catch (Exception exception) { if (model.message.isEmpty()) model.message = t("The request could not be verified."); } runOnUiThread(() -> { if (!destroyed) render(); }); });
    }
    /**
     * Each field is null unless the last render created it; for example, the time field exists
     * only for EXACT precision.
     */
    private void captureDraft() {
        if (date != null) draftDate = date.getText().toString(); if (time != null) draftTime = time.getText().toString();
        if (rangeStart != null) draftStart = rangeStart.getText().toString(); if (rangeEnd != null) draftEnd = rangeEnd.getText().toString();
        if (query != null) draftQuery = query.getText().toString();
    }
    /**
     * Resetting loadedVersion lets a current saved profile be copied into the drafts again on the
     * next render.
     */
    private void clearDraft() { draftDate=draftTime=draftStart=draftEnd=draftQuery=""; loadedVersion=""; placeID=placeName=""; offset=null; precision="WITHHELD"; }
    private void render() {
        // Dropping old field references stops captureDraft from reading views that this render no
        // longer shows.
        body.removeAllViews(); query = null; date = null; time = null; rangeStart = null; rangeEnd = null;
        heading(t("Birth information & chart")); text(t("Source candidate · not approved for public use")); text(t(model.phase));
        if (model.phase.equals("unavailable")) { clearDraft(); text(t("This module is not connected.")); return; }
        // Without a BIRTH_STORAGE grant, the drafts are wiped on every render, so typed birth data
        // does not survive a re-render.
        boolean locked = model.locked(); if (!BirthChartState.granted(model.purposes, "BIRTH_STORAGE")) clearDraft();
        if (model.purposes != null) { heading(t("Permissions")); text(t("Service status labels await the Java contract.")); for (BirthChartDTO.Purpose item : model.purposes.items) {
            // Each purpose gets GRANTED and WITHDRAWN buttons; the one matching the current
            // decision is disabled, and the write sends the item's revision as expectedRevision.
            text(item.policyText); for (String decision : new String[]{"GRANTED","WITHDRAWN"}) button(t(decision), () -> model.write("PURPOSE_SET", new JSONObject().put("decision", decision).put("policyVersion", item.policyVersion).put("expectedRevision", item.revision), item.purpose), locked || item.decision.equals(decision));
        } }
        // A null cursor asks for the first page of results.
        query = field(t("Search birthplace"), draftQuery); button(t("Search"), () -> model.search(draftQuery, null), locked);
        // Picking a place resets offset, since any earlier offset choice came from another place's
        // profile.
        if (model.places != null) { for (BirthChartDTO.Place item : model.places.items) { button(item.name, () -> { placeID=item.id; placeName=item.name; offset=null; }, locked); text(item.zoneId); for (String limit : item.limitations) text(limit); }
            // The cursor is copied to a local so the More button asks for the page after the one
            // shown.
            if (model.places.hasMore && model.places.nextCursor != null) { String cursor = model.places.nextCursor; button(t("More"), () -> model.search(draftQuery, cursor), locked); } }
        // Copies the profile into the drafts only when it is the current version and not yet
        // loaded. For example, with current version "v2" and loadedVersion "", the fields are
        // filled and loadedVersion becomes "v2"; later renders skip this, so edits remain.
        if (model.profile != null && model.profile.birthProfileVersion.equals(model.currentProfileVersion) && !model.profile.birthProfileVersion.equals(loadedVersion)) { BirthChartDTO.BirthProfile profile = model.profile; loadedVersion = profile.birthProfileVersion; draftDate = profile.input.localDate; draftTime = profile.input.localTime == null ? "" : profile.input.localTime; precision = profile.input.timePrecision; placeID = profile.input.birthplaceId; placeName = profile.normalization.zoneId; draftStart = profile.input.timeRange == null ? "" : profile.input.timeRange.start; draftEnd = profile.input.timeRange == null ? "" : profile.input.timeRange.end; offset = profile.input.offsetChoice; }
        text(placeName.isEmpty() ? t("Select a birthplace from search results.") : placeName); date = field(t("Date YYYY-MM-DD"), draftDate); text(t(precision));
        // Changing precision clears the time, the range and the offset, so values from another
        // precision are not sent.
        for (String level : new String[]{"EXACT","APPROXIMATE","UNKNOWN","WITHHELD"}) button(t(level), () -> { precision=level; offset=null; draftTime=draftStart=draftEnd=""; }, locked);
        // EXACT shows one time field, APPROXIMATE shows two range fields, and UNKNOWN or WITHHELD
        // show none.
        if (precision.equals("EXACT")) time = field(t("Civil time HH:mm:ss"), draftTime); if (precision.equals("APPROXIMATE")) { rangeStart = field(t("Range start YYYY-MM-DDTHH:mm:ss"), draftStart); rangeEnd = field(t("Range end YYYY-MM-DDTHH:mm:ss"), draftEnd); }
        if (model.profile != null) { BirthChartDTO.BirthProfile profile = model.profile; heading(t(profile.birthProfileVersion.equals(model.currentProfileVersion) ? "Saved birth information" : "Birth version")); text(profile.input.localDate); text(t("Service status labels await the Java contract.")); text(profile.normalization.zoneId); for (String item : profile.normalization.limitations) text(item);
            // Offset candidates appear only when the current profile needs an offset choice; the
            // chosen offset is sent with the next save.
            if (profile.normalization.status.equals("OFFSET_CHOICE_REQUIRED") && profile.birthProfileVersion.equals(model.currentProfileVersion)) for (BirthChartDTO.OffsetCandidate candidate : profile.normalization.candidates) button(candidate.offset + " · " + candidate.instant, () -> offset = candidate.offset, locked); }
        boolean saveBlocked = locked || placeID.isEmpty() || !BirthChartState.granted(model.purposes, "BIRTH_STORAGE");
        // localTime is sent only for EXACT and timeRange only for APPROXIMATE, both otherwise JSON
        // null; offsetChoice is sent only for EXACT with a chosen offset. Save also starts
        // disabled while the date draft is empty.
        Button save = button(t("Save birth information"), () -> { JSONObject input = new JSONObject().put("calendar","GREGORIAN").put("localDate", draftDate).put("timePrecision", precision).put("localTime", precision.equals("EXACT") ? draftTime : JSONObject.NULL).put("timeRange", precision.equals("APPROXIMATE") ? new JSONObject().put("start", draftStart).put("end", draftEnd) : JSONObject.NULL).put("birthplaceId", placeID); model.write("BIRTH_REPLACE", input.put("offsetChoice", precision.equals("EXACT") && offset != null ? offset : JSONObject.NULL), null); }, saveBlocked || draftDate.isEmpty());
        // Typing a date re-renders nothing, so the field itself enables Save once it holds text.
        date.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {} @Override public void onTextChanged(CharSequence s, int a, int b, int c) {} @Override public void afterTextChanged(Editable s) { save.setEnabled(!saveBlocked && s.length() > 0); } });
        // Calculate needs the current profile and both BIRTH_STORAGE and CHART_CALCULATION grants,
        // and sends the purposes' inputRevision as the expected input revision.
        button(t("Calculate"), () -> model.write("CHART_CALCULATE", new JSONObject().put("birthProfileVersion", model.profile.birthProfileVersion).put("expectedInputRevision", model.purposes.inputRevision).put("calculationPolicyVersion", "ziping-zi-zheng-civil.v1"), null), locked || model.profile == null || !model.profile.birthProfileVersion.equals(model.currentProfileVersion) || !BirthChartState.granted(model.purposes, "BIRTH_STORAGE") || !BirthChartState.granted(model.purposes, "CHART_CALCULATION"));
        // Each resource reopens its history entry, marked as a chart when its kind is "chart".
        button(t("Refresh current information"), model::refresh, locked); if (!model.resources.isEmpty()) { heading(t("Server resources received in this session")); for (BirthChartState.Resource item : model.resources) button(t(item.kind.equals("chart") ? "Chart snapshot" : "Birth version") + " · " + item.createdAt, () -> model.history(item.id, item.kind.equals("chart")), locked); }
        // The reconcile button is never disabled, even while locked; the message row comes last.
        if (model.chart != null) chartBody(model.chart); if (model.pending != null) button(t("Check original request"), model::reconcile, false); text(model.message);
    }
    /**
     * A missing pillar shows as a dash.
     */
    private void pillar(String label, BirthChartDTO.Pillar value) { text(label + " · " + (value == null ? "—" : value.name)); }
    private void chartBody(BirthChartDTO.ChartSnapshot chart) { heading(t("Chart")); text(t("Service status labels await the Java contract."));
        heading(t("Common facts")); pillar(t("Year"), chart.common.year); pillar(t("Month"), chart.common.month); pillar(t("Day"), chart.common.day); pillar(t("Hour"), chart.common.hour);
        // Candidates are numbered from 1, and an interval without an offset shows none.
        int index = 0; for (BirthChartDTO.ChartCandidate candidate : chart.candidates) { heading(t("Candidate") + " " + (++index)); pillar(t("Year"), candidate.facts.year); pillar(t("Month"), candidate.facts.month); pillar(t("Day"), candidate.facts.day); pillar(t("Hour"), candidate.facts.hour); for (BirthChartDTO.ChartInterval i : candidate.intervals) text(i.start + " – " + i.end + " " + (i.offset == null ? "" : i.offset)); }
        if (!chart.missingInputs.isEmpty()) { heading(t("Missing inputs")); for (String item : chart.missingInputs) text(item); }
        if (!chart.limitations.isEmpty()) { heading(t("Limitations")); for (String item : chart.limitations) text(item); }
        if (!chart.nonexistentIntervals.isEmpty()) { heading(t("Unavailable civil intervals")); for (BirthChartDTO.ChartInterval item : chart.nonexistentIntervals) text(item.start + " – " + item.end); }
        // Provenance details appear only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) { heading(t("Developer provenance")); text(chart.availability); text(chart.methodValidation); text(chart.stale ? "stale" : "current"); text(chart.reasonCode); if (model.profile != null) text(model.profile.normalization.status); text(chart.id); text(chart.birthProfileVersion); text(chart.calculationPolicyVersion); text(chart.algorithmVersion); text(chart.tzdbVersion); text(chart.sourceVersions.directoryVersion); text(chart.sourceVersions.birthNormalizationTzdbVersion); text(chart.sourceVersions.timeRuleVersion); text(chart.sourceVersions.librarySha256); }
    }
    /**
     * destroyed is set first so queued render callbacks skip, and shutdownNow interrupts any
     * running action before the activity is torn down.
     */
    @Override protected void onDestroy() { destroyed = true; BirthChartState target = model; if (target != null) target.deactivate(); worker.shutdownNow(); super.onDestroy(); }
}
