/*
 * Builds, entirely in code, a three-tab screen that reads topics, a current practice and a history
 * of practice records from a remote API. It lets the user set a permission decision, give
 * feedback, favorite topics, work through a practice step by step, and correct, delete or export
 * records. Every network job goes through execute: it runs on one background thread, refuses new
 * jobs while busy, and collects the job's UI updates so they are applied on the main thread only
 * if the signed-in session is unchanged. Writes go through writeResolved and a pending-write
 * register; a status-0 failure leaves the write unresolved, locks the controls and keeps Retry
 * aimed at that write. Locale switches are queued behind a generation counter, so a late reply to
 * an older request is not drawn.
 */
package com.garrinor.localfixture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class EnergyActivity extends Activity {
    /**
     * Opens with no interface locale, so legacyCopy falls back to English and the default dark
     * palette is kept.
     */
    static void open(Context context) {
        open(context, null);
    }

    /**
     * The value travels as the uiLocale extra. Any non-null value switches onCreate to the
     * PracticeColors palette, but only zh-CN and zh-TW change the legacyCopy text.
     */
    static void open(Context context, String interfaceLocale) {
        Intent intent = new Intent(context, EnergyActivity.class);
        intent.putExtra("uiLocale", interfaceLocale);
        context.startActivity(intent);
    }

    /**
     * Body of a background job: it runs on the worker thread and may throw, and any exception is
     * handled by the catch branch in execute.
     */
    private interface Work { void run() throws Exception; }

    /**
     * Palette fields are not final because onCreate may replace them, and it does so before any
     * view is built.
     */
    private int INK = Color.rgb(239,229,205);
    private int MUTED = Color.rgb(183,164,126);
    private int NIGHT = Color.rgb(13,16,15);
    private int RED = Color.rgb(157,49,35);
    private int PANEL = Color.rgb(28,30,27);
    /**
     * All network work runs on this single thread; execute refuses new jobs while busy is set, and
     * onDestroy shuts the thread down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LinearLayout root, body;
    private TextView status;
    private Button retry, discardPending;
    private EnergyClient client;
    private EnergyContract.Bootstrap bootstrap;
    private EnergyContract.Practice practice;
    private EnergyContract.Trajectory trajectory;
    private List<EnergyContract.TopicState> topics;
    /**
     * screen names the view that renderCurrent redraws. locale is the data locale sent with every
     * request and read by ui(). interfaceLocale only drives legacyCopy and the palette.
     */
    private String topicId, locale, screen = "explore", sessionIdentity, interfaceLocale;
    /**
     * Unsent practice input belongs to draftPracticeId and unsent correction input to
     * correctionRecordId; a non-null correctionRecordId on its own already counts as an unsaved
     * draft.
     */
    private String draftPracticeId, draftReflection = "", draftResult, correctionRecordId, correctionResult, correctionReflection = "";
    /**
     * busy gates execute. unresolvedWrite is true while a write's outcome is unknown after a
     * status-0 failure; it locks the controls and makes reloadLocale return early.
     */
    private boolean busy, destroyed, unresolvedWrite;
    /**
     * These hold the first permission choice and its locale until the write settles. A retry
     * therefore resends that same choice, and pressing a different choice meanwhile is ignored.
     */
    private String pendingPermissionDecision, pendingPermissionLocale;
    /**
     * -1 means no captured session. load copies the epoch and identity from the active session,
     * and SessionGuard and requestToken check against them.
     */
    private long sessionEpoch = -1L;
    private final LocaleRequests localeRequests = new LocaleRequests();
    private final LocaleTouchProbe localeTouchProbe = new LocaleTouchProbe();
    /**
     * Step states the user changed but the server has not confirmed, keyed by step id. The map is
     * concurrent because putStep removes entries on the worker thread while showPractice reads
     * them on the main thread.
     */
    private final Map<String, Boolean> draftSteps = new ConcurrentHashMap<>();
    private final EnergyClient.PendingWrites pendingWrites = new EnergyClient.PendingWrites();
    /**
     * While work.run executes, stagingUi marks the worker thread, so ui() appends to stagedUi
     * instead of posting; execute later applies the whole list in one main-thread pass.
     */
    private final List<Runnable> stagedUi = new ArrayList<>();
    private final ThreadLocal<Boolean> stagingUi = new ThreadLocal<>();
    /**
     * Retry runs this action. Write methods aim it at themselves, and execute resets it to load
     * after success or after any failure that carries a nonzero status.
     */
    private Runnable retryAction = this::load;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        interfaceLocale = getIntent().getStringExtra("uiLocale");
        // Android 13 and later deliver back through the dispatcher; older versions reach
        // attemptFinish through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::attemptFinish);
        }
        if (interfaceLocale != null) {
            // Alternate palette when opened with an interface locale.
            INK = PracticeColors.INK;
            MUTED = PracticeColors.MUTED;
            NIGHT = PracticeColors.PAPER;
            RED = PracticeColors.CARD;
            PANEL = PracticeColors.CARD;
        }
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(NIGHT);
        root = column();
        SafeInsets.apply(root, 38, 46, 38, 42);
        scroll.addView(root);
        setContentView(scroll);
        LinearLayout nav = row();
        // Back goes through attemptFinish, so an unsaved draft asks for confirmation before the
        // activity closes.
        Button back = button("‹", this::attemptFinish);
        back.setContentDescription(legacyCopy("Back", "返回", "返回"));
        nav.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView title = text("mingrize", 24, INK);
        title.setContentDescription("mingrize");
        title.setGravity(Gravity.CENTER);
        nav.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        Button english = button("EN", () -> reloadLocale("en"));
        english.setContentDescription("locale-en");
        nav.addView(english, weight());
        // Unlike EN, the Chinese button also records its click in the touch probe and publishes it
        // before requesting the reload.
        Button chinese = button("中文", () -> {
            localeTouchProbe.click();
            publishLocaleTouch();
            reloadLocale("zh-CN");
        });
        // Returning false leaves the touch unconsumed, so the button still receives its click
        // after the probe notes the motion.
        chinese.setOnTouchListener((view, event) -> {
            localeTouchProbe.motion(event.getActionMasked());
            publishLocaleTouch();
            return false;
        });
        chinese.setContentDescription("locale-zh-CN");
        nav.addView(chinese, weight());
        root.addView(nav);
        LinearLayout tabs = row();
        // Tabs go through navigate, which asks before dropping a draft when the target differs
        // from the current screen.
        tabs.addView(button(legacyCopy("Explore", "探索", "探索"), () -> navigate("explore")), weight());
        tabs.addView(button(legacyCopy("Practice", "练习", "練習"), () -> navigate("practice")), weight());
        tabs.addView(button(legacyCopy("My story", "我的故事", "我的故事"), () -> navigate("story")), weight());
        root.addView(tabs);
        body = column();
        root.addView(body);
        status = text("", 14, MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        root.addView(status);
        retry = button(legacyCopy("Retry", "重试", "重試"), this::retry);
        root.addView(retry);
        // ui() reads locale, which is still null here, so this label is always built in English.
        discardPending = button(ui("Discard pending change", "丢弃待确认更改"), this::discardPendingWrite);
        discardPending.setVisibility(View.GONE);
        root.addView(discardPending);
        load();
    }

    /**
     * Starts from the active session, copying its epoch and identity for guards and tokens. locale
     * is seeded only when unset. The completion counts as current only if no locale request
     * arrived meanwhile. Example: generation 2 is captured, then a zh-CN press raises it to 3;
     * this reply's render is skipped and drainPendingLocale starts the zh-CN load instead.
     */
    private void load() {
        retryAction = this::load;
        ActiveRealSession.Snapshot session = ActiveRealSession.snapshot();
        // With no active session, all cached data is dropped; retryAction was just set to load, so
        // Retry checks the session again.
        if (!session.active()) {
            clearSensitiveMemory();
            fail(legacyCopy("Sign in again to continue.", "请重新登录后继续。", "請重新登入後繼續。"));
            return;
        }
        sessionEpoch = session.epoch;
        sessionIdentity = session.identity;
        if (locale == null) locale = session.locale;
        final int generation = localeRequests.generation();
        execute(() -> {
            // A fresh client is built on each load from the manifest base URL, which
            // realApiBaseUrl returns as null when no metadata exists.
            client = new EnergyClient(realApiBaseUrl());
            fetchState();
        }, new Completion() {
            @Override public boolean isCurrent() { return localeRequests.isCurrent(generation); }
            @Override public void render() { renderCurrent(); }
        });
    }

    /**
     * Bootstrap is read first because its allowed actions and permission decide the other reads.
     * Topics need VIEW_TOPICS. Trajectory needs a granted permission plus VIEW_TRAJECTORY,
     * otherwise it is set to an empty one. The server's locale replaces the requested one, so
     * later requests use what the server answered. This runs on the worker thread and assigns the
     * shared fields directly.
     */
    private void fetchState() throws Exception {
        EnergyClient.Envelope boot = client.get("/bootstrap", requestToken(), locale);
        locale = boot.locale;
        bootstrap = EnergyContract.bootstrap(boot.object());
        topics = can("VIEW_TOPICS")
                ? EnergyContract.topics(client.get("/topics", requestToken(), locale).array())
                : new ArrayList<>();
        practice = bootstrap.currentPractice;
        // The draft survives only when the server's current practice has the same id as
        // draftPracticeId.
        adoptDraft(practice);
        trajectory = bootstrap.permission.granted() && can("VIEW_TRAJECTORY")
                ? EnergyContract.trajectory(client.get("/trajectory?limit=20", requestToken(), locale).object())
                : new EnergyContract.Trajectory(java.util.Collections.emptyList(), null);
    }

    /**
     * Returns silently until a bootstrap has loaded. Clearing topicId means a later renderCurrent
     * on this screen stays on explore.
     */
    private void showExplore() {
        if (bootstrap == null) return;
        screen = "explore";
        topicId = null;
        body.removeAllViews();
        body.addView(text(bootstrap.limitation, 14, MUTED));
        body.addView(text(bootstrap.permission.purposeLabel, 13, MUTED));
        body.addView(text(bootstrap.permission.decisionLabel, 15, INK));
        for (final EnergyContract.OrderedLabel choice : bootstrap.permission.allowedDecisions) {
            // Only decisions other than the current one get a button.
            if (choice.id.equals(bootstrap.permission.decision)) continue;
            body.addView(button(choice.label, () -> {
                // Withdrawal is the only choice that needs confirmation, and the dialog shows the
                // permission's purpose label. Other choices are sent at once.
                if ("WITHDRAWN".equals(choice.id)) {
                    new AlertDialog.Builder(this).setMessage(bootstrap.permission.purposeLabel)
                        .setNegativeButton(ui("Cancel", "取消"), null)
                        .setPositiveButton(choice.label, (dialog, which) -> updatePermission(choice.id)).show();
                } else updatePermission(choice.id);
            }));
        }
        for (final EnergyContract.TopicState topic : topics) {
            // Each topic button carries its id as content description and opens the cached topic
            // state without another request.
            Button button = button(topic.title + "\n" + topic.role, () -> showTopic(topic));
            button.setContentDescription(topic.id);
            button.setGravity(Gravity.START);
            body.addView(button);
        }
        // Explore is drawn after a successful job, so any earlier error text and the Retry button
        // are cleared here.
        status.setText("");
        retry.setVisibility(View.GONE);
    }

    /**
     * Shows the topic and its action steps. If permission is not granted, it stops after the
     * decision label. Feedback, favorite and start-practice controls each appear only when the
     * matching allowed action is present.
     */
    private void showTopic(final EnergyContract.TopicState topic) {
        screen = "topic";
        topicId = topic.id;
        body.removeAllViews();
        body.addView(text(topic.title, 32, INK));
        body.addView(text(topic.role, 19, INK));
        body.addView(text(topic.friction, 16, MUTED));
        body.addView(text(topic.basis.explanation, 16, INK));
        body.addView(text(topic.basis.limitation, 13, MUTED));
        body.addView(text(topic.action.estimatedLabel, 13, MUTED));
        body.addView(text(topic.action.title, 22, INK));
        for (EnergyContract.ActionStep step : topic.action.steps) body.addView(text(step.text, 16, INK));
        if (!bootstrap.permission.granted()) { body.addView(text(bootstrap.permission.decisionLabel, 14, MUTED)); return; }
        if (can("GIVE_FEEDBACK")) {
            LinearLayout row = row();
            for (final EnergyContract.OrderedLabel feedback : bootstrap.feedbackChoices) {
                row.addView(button(feedback.label, () -> putFeedback(topic, feedback.id)), weight());
            }
            body.addView(row);
        }
        if (can("FAVORITE_TOPIC")) {
            Button favorite = button(actionLabel("FAVORITE_TOPIC"), () -> toggleFavorite(topic));
            favorite.setContentDescription(actionLabel("FAVORITE_TOPIC"));
            body.addView(favorite);
        }
        if (can("START_PRACTICE")) body.addView(button(actionLabel("START_PRACTICE"), () -> startPractice(topic)));
    }

    private void updatePermission(final String choice) {
        if (pendingPermissionDecision == null) {
            pendingPermissionDecision = choice;
            pendingPermissionLocale = locale;
        }
        final String permissionDecision = pendingPermissionDecision;
        final String permissionLocale = pendingPermissionLocale;
        retryAction = () -> updatePermission(permissionDecision);
        execute(() -> {
            // Calls client.write directly instead of writeResolved, so the pending-write register
            // is not involved; an unknown outcome is resolved here by a read-back instead.
            try {
                bootstrapPermission(EnergyContract.permission(client.write("/permission", "PUT", requestToken(), permissionLocale, EnergyContract.permission(permissionDecision), null).object()));
            } catch (EnergyClient.Failure error) {
                // A nonzero status means the server answered, so the sticky choice is dropped and
                // the error goes to execute. Status 0 leaves the outcome unknown, so the current
                // decision is read back.
                if (error.status != 0) {
                    clearPendingPermission();
                    throw error;
                }
                try {
                    EnergyContract.Permission current = EnergyContract.permission(client.get("/permission", requestToken(), permissionLocale).object());
                    // If the read-back disagrees, the write may still be in flight, so the
                    // controls are locked as unresolved and the original transport error is
                    // reported.
                    if (!permissionDecision.equals(current.decision)) {
                        unresolvedWrite = true;
                        throw error;
                    }
                    bootstrapPermission(current);
                } catch (EnergyClient.Failure confirmation) {
                    unresolvedWrite = true;
                    throw error;
                }
            }
            clearPendingPermission();
            unresolvedWrite = false;
            // Withdrawal drops drafts, practice, history and topics before refetching, so nothing
            // read under the old permission stays cached.
            if ("WITHDRAWN".equals(permissionDecision)) {
                clearPrivateModuleMemory();
            }
            // The refetch runs on the worker, and showExplore is staged; it is drawn only if the
            // session is still current when the job ends.
            fetchState(); ui(this::showExplore);
        });
    }

    /**
     * Replaces bootstrap with a copy that differs only in its permission. Every other field is
     * passed in constructor order, so a new Bootstrap field must also be threaded here and in
     * startPractice.
     */
    private void bootstrapPermission(EnergyContract.Permission permission) {
        bootstrap = new EnergyContract.Bootstrap(bootstrap.defaultTopicId, bootstrap.limitation,
                bootstrap.retentionDays, bootstrap.maxReflectionCodePoints, bootstrap.allowedActions,
                bootstrap.permissionChoices, bootstrap.feedbackChoices, bootstrap.resultChoices,
                bootstrap.abortReasons, bootstrap.practiceStatuses, permission,
                bootstrap.selectedTopic, bootstrap.currentPractice);
    }

    private void putFeedback(final EnergyContract.TopicState topic, final String feedback) {
        // The expected revision is 0 when the topic has no feedback yet. Example: topic t1 with
        // feedback revision 3 and choice HELPFUL gives the key feedback:t1:HELPFUL:3.
        final int expected = topic.feedback == null ? 0 : topic.feedback.revision;
        retryAction = () -> putFeedback(topic, feedback);
        execute(() -> {
            EnergyContract.Feedback written = EnergyContract.feedback(writeResolved("feedback:" + topic.id + ":" + feedback + ":" + expected, "/topics/" + topic.id + "/feedback", "PUT", EnergyContract.feedback(feedback, expected)).object());
            refreshTopic(topic.id);
            ui(() -> status.setText(written.selectionLabel));
        });
    }

    /**
     * Reads the favorite fresh and flips it. retryAction is set on the worker to putFavorite with
     * the flipped value and the revision already read. After a status-0 failure, Retry therefore
     * resends the same write instead of reading and flipping again.
     */
    private void toggleFavorite(final EnergyContract.TopicState topic) {
        execute(() -> {
            EnergyContract.Favorite current = EnergyContract.favorite(client.get("/topics/" + topic.id + "/favorite", requestToken(), locale).object());
            final boolean next = !current.active;
            final int expected = current.revision;
            retryAction = () -> putFavorite(topic.id, next, expected);
            EnergyContract.Favorite written = EnergyContract.favorite(writeResolved("favorite:" + topic.id + ":" + next + ":" + expected, "/topics/" + topic.id + "/favorite", "PUT", EnergyContract.favorite(next, expected)).object());
            refreshTopic(topic.id);
            ui(() -> status.setText(written.activeLabel));
        });
    }

    /**
     * Retry path for a favorite write; it uses the same key shape, so a repeat of the same flip
     * and revision matches the earlier pending write.
     */
    private void putFavorite(final String id, final boolean next, final int expected) {
        retryAction = () -> putFavorite(id, next, expected);
        execute(() -> {
            EnergyContract.Favorite written = EnergyContract.favorite(writeResolved("favorite:" + id + ":" + next + ":" + expected, "/topics/" + id + "/favorite", "PUT", EnergyContract.favorite(next, expected)).object());
            refreshTopic(id);
            ui(() -> status.setText(written.activeLabel));
        });
    }

    /**
     * Replaces the first cached topic with that id. If none matches, the list is unchanged but the
     * fetched topic is still shown. Inside a job the showTopic call is staged, not posted.
     */
    private void refreshTopic(String id) throws Exception {
        final EnergyContract.TopicState updated = EnergyContract.topicState(client.get("/topics/" + id, requestToken(), locale).object());
        for (int i = 0; i < topics.size(); i++) if (topics.get(i).id.equals(id)) { topics.set(i, updated); break; }
        ui(() -> showTopic(updated));
    }

    /**
     * If the server's selected topic differs, the topic is selected first, sending the selection
     * revision as expected, and then the practice start is posted. Without SELECT_TOPIC a status-0
     * failure is thrown; execute treats that like a transport failure and keeps this retry.
     */
    private void startPractice(final EnergyContract.TopicState topic) {
        retryAction = () -> startPractice(topic);
        execute(() -> {
        if (bootstrap.selectedTopic.topicId == null || !bootstrap.selectedTopic.topicId.equals(topic.id)) {
            if (!can("SELECT_TOPIC")) throw new EnergyClient.Failure("INVALID_REQUEST", 0, "Topic selection is not allowed.");
            EnergyContract.Selection selection = EnergyContract.selection(writeResolved("selection:" + topic.id + ":" + bootstrap.selectedTopic.revision, "/selection", "PUT", EnergyContract.selection(topic.id, bootstrap.selectedTopic.revision)).object());
            // The new selection is stored in a rebuilt bootstrap, so a later start for the same
            // topic skips the selection write.
            bootstrap = new EnergyContract.Bootstrap(bootstrap.defaultTopicId, bootstrap.limitation,
                    bootstrap.retentionDays, bootstrap.maxReflectionCodePoints, bootstrap.allowedActions,
                    bootstrap.permissionChoices, bootstrap.feedbackChoices, bootstrap.resultChoices,
                    bootstrap.abortReasons, bootstrap.practiceStatuses, bootstrap.permission, selection,
                    bootstrap.currentPractice);
        }
        // The key is made only of topic and action ids. Example: practice-start:t1:a4, so
        // repeating a start for the same action reuses that key.
        practice = EnergyContract.practice(writeResolved("practice-start:" + topic.id + ":" +
                topic.action.id, "/practices", "POST",
                EnergyContract.practiceStart(topic.id, topic.action.id)).object());
        // The draft is cleared and then tied to the new practice id, so the adoptDraft call in
        // showPractice keeps the fresh, empty draft.
        clearDraft();
        draftPracticeId = practice.id;
        ui(this::showPractice);
        });
    }

    private void showPractice() {
        if (bootstrap == null) return;
        screen = "practice";
        topicId = null;
        final EnergyContract.Practice current = practice;
        // With no practice, the selected topic, or the default one when none is selected, is shown
        // through showTopic, which switches screen to topic. If that topic is not cached, the body
        // stays empty.
        if (current == null) {
            body.removeAllViews();
            EnergyContract.TopicState topic = findTopic(bootstrap.selectedTopic.topicId == null ? bootstrap.defaultTopicId : bootstrap.selectedTopic.topicId);
            if (topic != null) showTopic(topic);
            return;
        }
        adoptDraft(current);
        body.removeAllViews();
        body.addView(text(current.topic.title, 30, INK));
        body.addView(text(current.statusLabel, 15, MUTED));
        body.addView(text(current.topic.action.title, 22, INK));
        body.addView(text(current.topic.action.estimatedLabel, 13, MUTED));
        for (final EnergyContract.PracticeStep step : current.steps) {
            CheckBox box = new CheckBox(this);
            box.setText(step.text);
            box.setTextColor(INK);
            // A pending local change wins over the server's completed flag, so an unconfirmed tick
            // survives redraws.
            box.setChecked(draftSteps.containsKey(step.id) ? draftSteps.get(step.id) : step.completed);
            // Steps can be changed only while the practice is IN_PROGRESS and UPDATE_STEP is
            // allowed.
            box.setEnabled("IN_PROGRESS".equals(current.status) && can("UPDATE_STEP"));
            box.setOnClickListener(v -> {
                // The draft is recorded before the write, so if putStep fails the box keeps the
                // user's state and the screen counts as having unsaved changes.
                draftSteps.put(step.id, box.isChecked());
                putStep(step.id, box.isChecked());
            });
            body.addView(box);
        }
        // A practice that is no longer in progress is read-only: only its result, reflection and
        // abort reason are shown.
        if (!"IN_PROGRESS".equals(current.status)) {
            if (current.resultLabel != null) body.addView(text(current.resultLabel, 17, INK));
            if (current.reflection != null) body.addView(text(current.reflection, 16, INK));
            if (current.abortReasonLabel != null) body.addView(text(current.abortReasonLabel, 17, INK));
            return;
        }
        RadioGroup results = new RadioGroup(this);
        for (EnergyContract.OrderedLabel option : bootstrap.resultChoices) {
            RadioButton radio = new RadioButton(this);
            radio.setText(option.label);
            radio.setTextColor(INK);
            radio.setTag(option.id);
            results.addView(radio);
            // Re-checks the radio matching the stored draft result, so a redraw keeps the
            // selection.
            if (option.id.equals(draftResult)) radio.setChecked(true);
        }
        // The draft stores the option id taken from the radio's tag, not its label.
        results.setOnCheckedChangeListener((group, id) -> draftResult = selected(group));
        body.addView(results);
        final EditText reflection = input();
        reflection.setHint(ui("Reflection", "复盘"));
        reflection.setMaxLines(6);
        reflection.setText(draftReflection);
        reflection.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence text, int start, int removed, int added) {
                draftReflection = text.toString();
            }
            @Override public void beforeTextChanged(CharSequence text, int start, int removed, int added) {}
            @Override public void afterTextChanged(Editable value) {}
        });
        body.addView(reflection);
        // The lambda reads draftResult and draftReflection when pressed, not when built. With no
        // result chosen, completePractice returns without a request.
        if (can("COMPLETE_PRACTICE")) body.addView(button(actionLabel("COMPLETE_PRACTICE"), () -> completePractice(draftResult, draftReflection)));
        if (can("ABORT_PRACTICE")) for (final EnergyContract.OrderedLabel reason : bootstrap.abortReasons) body.addView(button(reason.label, () -> abortPractice(reason.id)));
    }

    /**
     * Revision and practice id are read on the main thread at click time. Example key:
     * step:p7:s2:true:5. On success the server's practice replaces the cached one and this step's
     * draft is dropped, so the box follows the server again.
     */
    private void putStep(final String id, final boolean completed) {
        final int expected = practice.revision;
        final String practiceId = practice.id;
        retryAction = () -> putStep(id, completed);
        execute(() -> {
            practice = EnergyContract.practice(writeResolved("step:" + practiceId + ":" + id + ":" + completed + ":" + expected, "/practices/" + practiceId + "/steps/" + id, "PUT", EnergyContract.step(id, completed, expected)).object());
            draftSteps.remove(id);
            ui(this::showPractice);
        });
    }

    private void completePractice(final String result, final String reflection) {
        // No request without a chosen result.
        if (result == null) return;
        final int expected = practice.revision;
        final String practiceId = practice.id;
        retryAction = () -> completePractice(result, reflection);
        execute(() -> {
            // The key ends with the hex hash of the reflection text, so editing the reflection
            // after a failed attempt produces a different key.
            practice = EnergyContract.practice(writeResolved("complete:" + practiceId + ":" + result + ":" + expected + ":" + Integer.toHexString(reflection.hashCode()), "/practices/" + practiceId + "/complete", "POST", EnergyContract.complete(result, reflection, expected)).object());
            // The history is reloaded because a finished practice changes it; the render is staged
            // like any other.
            clearDraft(); reloadTrajectory(); ui(this::showPractice);
        });
    }

    /**
     * Same revision handling as putStep. Example key: abort:p7:TOO_LONG:5.
     */
    private void abortPractice(final String reason) {
        final int expected = practice.revision;
        final String practiceId = practice.id;
        retryAction = () -> abortPractice(reason);
        execute(() -> {
            practice = EnergyContract.practice(writeResolved("abort:" + practiceId + ":" + reason + ":" + expected, "/practices/" + practiceId + "/abort", "POST", EnergyContract.abort(reason, expected)).object());
            clearDraft(); reloadTrajectory(); ui(this::showPractice);
        });
    }

    /**
     * Returns silently until a bootstrap has loaded. Without granted permission only the decision
     * label is shown; otherwise each history record becomes a panel, followed by cached favorite
     * topics and an export button when allowed.
     */
    private void showStory() {
        if (bootstrap == null) return;
        screen = "story";
        topicId = null;
        body.removeAllViews();
        if (!bootstrap.permission.granted()) { body.addView(text(bootstrap.permission.decisionLabel, 16, MUTED)); return; }
        for (final EnergyContract.Practice record : trajectory.items) {
            LinearLayout item = column();
            item.setPadding(18, 18, 18, 18);
            item.setBackgroundColor(PANEL);
            item.addView(text(record.topic.title, 23, INK));
            item.addView(text(record.statusLabel, 14, MUTED));
            if (record.resultLabel != null) item.addView(text(record.resultLabel, 16, INK));
            if (record.reflection != null) item.addView(text(record.reflection, 16, INK));
            if (record.abortReasonLabel != null) item.addView(text(record.abortReasonLabel, 16, INK));
            // Correction is offered only for COMPLETED records; deletion, when allowed, is offered
            // for every record.
            if ("COMPLETED".equals(record.status) && can("CORRECT_RECORD")) item.addView(button(actionLabel("CORRECT_RECORD"), () -> showCorrection(record)));
            if (can("DELETE_RECORD")) item.addView(button(actionLabel("DELETE_RECORD"), () -> confirmDelete(record)));
            body.addView(item);
        }
        for (EnergyContract.TopicState topic : topics) if (topic.favorite) body.addView(button("★ " + topic.title, () -> showTopic(topic)));
        if (can("EXPORT_DATA")) body.addView(button(actionLabel("EXPORT_DATA"), this::export));
    }

    /**
     * Reopening the same record keeps the in-progress correction. Switching records resets it,
     * seeded from the record's stored result and reflection.
     */
    private void showCorrection(final EnergyContract.Practice record) {
        screen = "correction";
        topicId = null;
        if (!record.id.equals(correctionRecordId)) {
            clearCorrectionDraft();
            correctionRecordId = record.id;
            correctionResult = record.result;
            correctionReflection = record.reflection == null ? "" : record.reflection;
        }
        body.removeAllViews();
        body.addView(text(record.topic.title, 28, INK));
        RadioGroup results = new RadioGroup(this);
        for (EnergyContract.OrderedLabel option : bootstrap.resultChoices) {
            RadioButton radio = new RadioButton(this);
            radio.setText(option.label);
            radio.setTextColor(INK);
            radio.setTag(option.id);
            results.addView(radio);
            if (option.id.equals(correctionResult)) radio.setChecked(true);
        }
        results.setOnCheckedChangeListener((group, id) -> correctionResult = selected(group));
        body.addView(results);
        final EditText reflection = input();
        reflection.setHint(ui("Reflection", "复盘"));
        reflection.setText(correctionReflection);
        reflection.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence text, int start, int removed, int added) {
                correctionReflection = text.toString();
            }
            @Override public void beforeTextChanged(CharSequence text, int start, int removed, int added) {}
            @Override public void afterTextChanged(Editable editable) {}
        });
        body.addView(reflection);
        // The lambda reads correctionResult and correctionReflection when pressed, so edits made
        // after building are sent.
        body.addView(button(actionLabel("CORRECT_RECORD"), () -> correct(record, correctionResult, correctionReflection)));
    }

    /**
     * Uses the record's revision as expected. A null reflection hashes as empty text in the key,
     * but the body receives it as passed. On success the history is reloaded and the correction
     * draft cleared before story is drawn; on failure the draft stays.
     */
    private void correct(final EnergyContract.Practice record, final String result, final String reflection) {
        if (result == null) return;
        retryAction = () -> correct(record, result, reflection);
        execute(() -> {
        EnergyContract.practice(writeResolved("correct:" + record.id + ":" + result + ":" +
                        record.revision + ":" +
                        Integer.toHexString((reflection == null ? "" : reflection).hashCode()),
                "/trajectory/" + record.id, "PATCH",
                EnergyContract.correction(result, reflection, record.revision)).object());
        reloadTrajectory(); clearCorrectionDraft(); ui(this::showStory);
        });
    }

    /**
     * The dialog text is fixed English whatever locale is active.
     */
    private void confirmDelete(final EnergyContract.Practice record) {
        new AlertDialog.Builder(this).setMessage("Delete this record?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (dialog, which) -> deleteRecord(record)).show();
    }

    /**
     * The expected revision goes in the query string and no body is sent. Example: record r3 at
     * revision 2 gives key delete:r3:2 and path /trajectory/r3?expectedRevision=2.
     */
    private void deleteRecord(final EnergyContract.Practice record) {
        retryAction = () -> deleteRecord(record);
        execute(() -> {
        EnergyContract.deletedRecord(writeResolved("delete:" + record.id + ":" + record.revision,
                "/trajectory/" + record.id + "?expectedRevision=" + record.revision, "DELETE", null).object());
        reloadTrajectory(); ui(this::showStory);
        });
    }

    /**
     * The export is passed through EnergyContract.export before anything is shared, so if that
     * call throws, the job fails and no chooser opens. The JSON is indented by two spaces and sent
     * as the text extra.
     */
    private void export() {
        execute(() -> {
            final JSONObject exported = client.get("/trajectory/export", requestToken(), locale).object();
            EnergyContract.export(exported);
            final String value = exported.toString(2);
            ui(() -> {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("application/json");
                share.putExtra(Intent.EXTRA_TEXT, value);
                startActivity(Intent.createChooser(share, ui("Export", "导出")));
            });
        });
    }

    /**
     * Unlike fetchState, this read does not check permission or VIEW_TRAJECTORY first.
     */
    private void reloadTrajectory() throws Exception {
        trajectory = EnergyContract.trajectory(client.get("/trajectory?limit=20", requestToken(), locale).object());
    }

    private void publishLocaleTouch() {
        // status is null until onCreate builds it, and the touch listener may fire before then.
        if (status != null) status.setContentDescription(localeTouchProbe.description());
    }

    /**
     * Ignored while a write is unresolved. Repeated presses keep only the latest locale. If a job
     * is running, the request waits, and drainPendingLocale starts it when that job's result is
     * posted.
     */
    private void reloadLocale(String value) {
        if (unresolvedWrite) return;
        final int generation = localeRequests.request(value);
        status.setContentDescription("energy-locale;listener=entered;requested=" + value
                + ";generation=" + generation + ";" + localeTouchProbe.description());
        if (!busy) startPendingLocaleReload();
    }

    /**
     * locale is set before the job so its requests ask for the new one. The completion is current
     * only if no newer request came and the server's locale equals the requested one. Example:
     * zh-CN is requested but bootstrap answers en; locale becomes en, the check fails, and nothing
     * is drawn.
     */
    private void startPendingLocaleReload() {
        final LocaleRequest request = localeRequests.take();
        if (request == null) return;
        locale = request.locale;
        retryAction = () -> reloadLocale(request.locale);
        execute(() -> {
            fetchState();
            // Written on the worker and read in render on the main thread, hence the volatile
            // field.
            request.responseLocale = locale;
        }, new Completion() {
            @Override public boolean isCurrent() {
                return localeRequests.isCurrent(request.generation) && request.locale.equals(locale);
            }
            @Override public void render() {
                renderCurrent();
                status.setContentDescription("energy-locale;listener=entered;requested="
                        + request.locale + ";generation=" + request.generation
                        + ";response=" + request.responseLocale + ";session=current;client="
                        + (client == null ? "missing" : "ready") + ";screen=" + screen
                        + ";render=committed;" + localeTouchProbe.description());
            }
        });
    }

    /**
     * Redraws whatever screen names, falling back to story when the corrected record has gone and
     * to explore when the open topic is no longer cached.
     */
    private void renderCurrent() {
        if ("practice".equals(screen)) showPractice();
        else if ("correction".equals(screen) && correctionRecordId != null) {
            EnergyContract.Practice current = findRecord(correctionRecordId);
            if (current != null) showCorrection(current);
            else showStory();
        }
        else if ("story".equals(screen)) showStory();
        else if ("topic".equals(screen) && topicId != null) {
            EnergyContract.TopicState current = findTopic(topicId);
            if (current != null) showTopic(current);
            else showExplore();
        }
        else showExplore();
    }

    /**
     * Moving to the same screen never prompts; moving elsewhere prompts only when hasUnsavedDraft
     * holds.
     */
    private void navigate(final String next) {
        Runnable navigate = () -> { screen = next; renderCurrent(); };
        if (hasUnsavedDraft() && !next.equals(screen)) confirmDiscard(navigate);
        else navigate.run();
    }

    private void attemptFinish() {
        if (hasUnsavedDraft()) confirmDiscard(this::finish);
        else finish();
    }

    /**
     * Used on versions where the back dispatcher callback from onCreate is not registered.
     */
    @Override
    public void onBackPressed() { attemptFinish(); }

    /**
     * Accepting clears both kinds of draft before running the action, so the next render starts
     * clean.
     */
    private void confirmDiscard(final Runnable discard) {
        new AlertDialog.Builder(this)
                .setMessage(ui("Discard unsaved changes?", "丢弃未保存的内容？"))
                .setNegativeButton(ui("Continue editing", "继续编辑"), null)
                .setPositiveButton(ui("Discard", "丢弃"), (dialog, which) -> {
                    clearDraft();
                    clearCorrectionDraft();
                    discard.run();
                }).show();
    }

    /**
     * A null practice or a new id clears the draft. Example: draft for p7, server now returns p8,
     * so the draft is cleared and draftPracticeId becomes p8.
     */
    private void adoptDraft(EnergyContract.Practice value) {
        String id = value == null ? null : value.id;
        if (id != null && id.equals(draftPracticeId)) return;
        clearDraft();
        draftPracticeId = id;
    }

    private boolean hasUnsavedDraft() {
        // An open correction counts even if nothing in it changed.
        if (correctionRecordId != null) return true;
        if (draftPracticeId == null) return false;
        // A practice draft counts once a result is chosen, the reflection has non-blank text, or a
        // step change awaits confirmation.
        return draftResult != null || !draftReflection.trim().isEmpty() || !draftSteps.isEmpty();
    }

    private void clearDraft() {
        draftPracticeId = null;
        draftReflection = "";
        draftResult = null;
        draftSteps.clear();
    }

    private void clearCorrectionDraft() {
        correctionRecordId = null;
        correctionResult = null;
        correctionReflection = "";
    }

    private void clearPendingPermission() {
        pendingPermissionDecision = null;
        pendingPermissionLocale = null;
    }

    /**
     * Drops per-user data and pending writes but keeps bootstrap, client and session identity, so
     * a refetch can follow at once.
     */
    private void clearPrivateModuleMemory() {
        clearDraft();
        clearCorrectionDraft();
        clearPendingPermission();
        pendingWrites.clear();
        unresolvedWrite = false;
        practice = null;
        trajectory = new EnergyContract.Trajectory(java.util.Collections.emptyList(), null);
        topics = new ArrayList<>();
        topicId = null;
    }

    /**
     * Also drops bootstrap, client and session. localeRequests.clear raises the generation, so
     * in-flight locale replies no longer count as current.
     */
    private void clearSensitiveMemory() {
        clearPrivateModuleMemory();
        localeRequests.clear();
        bootstrap = null;
        client = null;
        sessionIdentity = null;
        sessionEpoch = -1L;
    }

    /**
     * Reads the intent's interface locale, not the data locale; any other value, including null,
     * gives English.
     */
    private String legacyCopy(String english, String simplified, String traditional) {
        if ("zh-TW".equals(interfaceLocale)) return traditional;
        if ("zh-CN".equals(interfaceLocale)) return simplified;
        return english;
    }

    /**
     * Reads the data locale, so only zh-CN gets Chinese; zh-TW and every other value get English.
     */
    private String ui(String english, String chinese) {
        return "zh-CN".equals(locale) ? chinese : english;
    }

    private void retry() {
        // The action is read before the button is hidden, and the action may replace retryAction
        // when it runs.
        Runnable action = retryAction;
        retry.setVisibility(View.GONE);
        action.run();
    }

    /**
     * Drops the local record of the unknown write and the sticky permission choice, unlocks
     * controls and reloads, so the screen shows what the server now holds.
     */
    private void discardPendingWrite() {
        pendingWrites.clear();
        clearPendingPermission();
        unresolvedWrite = false;
        setInteractionLocked(false);
        discardPending.setVisibility(View.GONE);
        load();
    }

    private EnergyContract.TopicState findTopic(String id) {
        // Null before the first fetch; callers fall back to another screen.
        if (topics == null) return null;
        for (EnergyContract.TopicState topic : topics) if (topic.id.equals(id)) return topic;
        return null;
    }

    private EnergyContract.Practice findRecord(String id) {
        if (trajectory == null) return null;
        for (EnergyContract.Practice item : trajectory.items) if (item.id.equals(id)) return item;
        return null;
    }

    /**
     * False until a bootstrap loads, which hides every action-gated control.
     */
    private boolean can(String action) {
        if (bootstrap == null) return false;
        for (EnergyContract.OrderedLabel item : bootstrap.allowedActions) if (action.equals(item.id)) return true;
        return false;
    }

    private String actionLabel(String action) {
        // Falls back to the action id when no bootstrap or matching entry exists.
        if (bootstrap != null) for (EnergyContract.OrderedLabel item : bootstrap.allowedActions) if (action.equals(item.id)) return item.label;
        return action;
    }

    private String selected(RadioGroup group) {
        int id = group.getCheckedRadioButtonId();
        // -1 means no radio is checked.
        if (id == -1) return null;
        View radio = group.findViewById(id);
        if (radio == null) return null;
        return String.valueOf(radio.getTag());
    }

    /**
     * Reads the base URL from manifest meta-data and returns null when there is none. A lookup
     * failure for the package throws into the job's error branch.
     */
    private String realApiBaseUrl() throws Exception {
        ApplicationInfo application = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        if (application.metaData == null) return null;
        return application.metaData.getString("com.garrinor.REAL_API_BASE_URL");
    }

    /**
     * Registers the write before sending and sends the path, method, locale, body and key held by
     * the returned pending write. requestToken is passed as a method reference, so the token is
     * fetched at send time. Success confirms the write. A nonzero status marks it definitively
     * failed. Status 0 leaves it registered and sets unresolvedWrite before rethrowing.
     */
    private EnergyClient.Envelope writeResolved(final String reportedKey, final String path,
                                                final String method, final JSONObject body)
            throws EnergyClient.Failure {
        EnergyClient.PendingWrite write = pendingWrites.begin(
                reportedKey, path, method, locale, body);
        boolean transportUnknown = false;
        try {
            EnergyClient.Envelope response = client.writeWithReadback(
                    write.path, write.method, this::requestToken, write.locale,
                    write.body, write.key);
            pendingWrites.confirmed(reportedKey);
            unresolvedWrite = false;
            return response;
        } catch (EnergyClient.Failure error) {
            if (error.status != 0) pendingWrites.definitiveFailure(reportedKey);
            else transportUnknown = true;
            unresolvedWrite = transportUnknown;
            throw error;
        }
    }

    private void execute(final Work work) { execute(work, null); }

    /**
     * Runs work on the worker and reports back on the main thread. It does nothing while busy or
     * after destroy. The guard holds the session seen at start: if the session changes before or
     * after the work, all results are dropped and the screen asks for sign-in.
     */
    private void execute(final Work work, final Completion completion) {
        if (busy || destroyed) return;
        busy = true;
        retry.setEnabled(false);
        status.setText("Loading…");
        // Captured on the main thread before the job, so a session swap during the work is
        // detected afterward.
        final SessionGuard guard = new SessionGuard(sessionEpoch, sessionIdentity);
        worker.execute(() -> {
            try {
                if (!guard.current()) {
                    throw new EnergyClient.Failure("SESSION_REPLACED", 0,
                            "Sign in again to continue.");
                }
                // Leftovers from an earlier job must not render with this one.
                stagedUi.clear();
                stagingUi.set(true);
                try {
                    work.run();
                } finally {
                    // Removing the flag in finally keeps a thrown job from leaving the thread in
                    // staging mode.
                    stagingUi.remove();
                }
                if (!guard.current()) {
                    discardStaleSessionResult();
                    return;
                }
                // Success points Retry back at load, replacing any write retry set by the job.
                retryAction = this::load;
                final List<Runnable> staged = new ArrayList<>(stagedUi);
                stagedUi.clear();
                postUi(guard, () -> {
                    // Without a completion the staged renders always run; with one, they run only
                    // if it still reports current.
                    boolean currentCompletion = completion == null ||
                            completion.isCurrent();
                    busy = false;
                    setInteractionLocked(false);
                    retry.setEnabled(true);
                    discardPending.setVisibility(View.GONE);
                    status.setText("");
                    if (currentCompletion) {
                        for (Runnable render : staged) render.run();
                        if (completion != null) completion.render();
                    }
                    // Runs after busy is cleared so a waiting locale reload can start.
                    drainPendingLocale();
                });
            } catch (Exception error) {
                stagingUi.remove();
                stagedUi.clear();
                if (!guard.current()) {
                    discardStaleSessionResult();
                    return;
                }
                // A 401 ends the session everywhere: the shared session, the stored refresh token
                // and this screen's memory are all cleared.
                boolean staleSession = error instanceof EnergyClient.Failure
                        && ((EnergyClient.Failure) error).status == 401;
                if (staleSession) {
                    ActiveRealSession.clear();
                    new SecureRefreshTokenVault(this).clear();
                    clearSensitiveMemory();
                    runOnUiThread(this::rejectStaleSessionOnUi);
                    return;
                }
                boolean transportOnly = error instanceof EnergyClient.Failure
                        && ((EnergyClient.Failure) error).status == 0;
                // On a revision conflict the state is refetched so the next attempt sends fresh
                // revisions. Any refetch error is swallowed so the original error is shown.
                if (error instanceof EnergyClient.Failure && "ENERGY_REVISION_CONFLICT".equals(((EnergyClient.Failure) error).code) && client != null) {
                    try { fetchState(); } catch (Exception ignored) {}
                }
                // After a status-0 failure Retry keeps the job's own action, so it resends the
                // same write; any other failure points it back at load.
                if (!transportOnly) retryAction = this::load;
                postUi(guard, () -> {
                    busy = false;
                    // An unresolved write locks every control except Retry and Discard, and shows
                    // Discard so the user can give up on the write.
                    setInteractionLocked(unresolvedWrite);
                    fail(error.getMessage());
                    discardPending.setVisibility(unresolvedWrite ? View.VISIBLE : View.GONE);
                    drainPendingLocale();
                });
            }
        });
    }

    private void drainPendingLocale() {
        if (localeRequests.hasPending()) startPendingLocaleReload();
    }

    private void fail(String message) {
        status.setText(message == null ? "" : message);
        retry.setEnabled(true);
        retry.setVisibility(View.VISIBLE);
    }

    /**
     * Gives the token for the session captured by load; if it no longer matches, a status-0
     * SESSION_REPLACED failure is thrown.
     */
    private String requestToken() throws EnergyClient.Failure {
        String token = ActiveRealSession.tokenFor(sessionEpoch, sessionIdentity);
        if (token == null) throw new EnergyClient.Failure("SESSION_REPLACED", 0,
                "Sign in again to continue.");
        return token;
    }

    /**
     * Runs on the worker, so memory is cleared here and again on the main thread in
     * rejectStaleSessionOnUi.
     */
    private void discardStaleSessionResult() {
        stagedUi.clear();
        clearSensitiveMemory();
        runOnUiThread(this::rejectStaleSessionOnUi);
    }

    private void rejectStaleSessionOnUi() {
        // Skipped after onDestroy, which has already cleared memory.
        if (destroyed) return;
        clearSensitiveMemory();
        body.removeAllViews();
        busy = false;
        setInteractionLocked(false);
        discardPending.setVisibility(View.GONE);
        fail("Sign in again to continue.");
    }

    /**
     * On the worker inside a job the action is staged; anywhere else it is posted with a guard for
     * the session current at that moment.
     */
    private void ui(Runnable action) {
        if (Boolean.TRUE.equals(stagingUi.get())) {
            stagedUi.add(action);
            return;
        }
        postUi(action);
    }

    private void postUi(Runnable action) {
        postUi(new SessionGuard(sessionEpoch, sessionIdentity), action);
    }

    /**
     * The action runs only if the session still matches when it reaches the main thread; otherwise
     * the screen switches to sign-in.
     */
    private void postUi(final SessionGuard guard, final Runnable action) {
        runOnUiThread(() -> { if (!destroyed) guard.commit(action, this::rejectStaleSessionOnUi); });
    }

    /**
     * Retry and Discard are re-enabled afterward, so they stay usable as the way out of a locked
     * screen.
     */
    private void setInteractionLocked(boolean locked) {
        setInteractionLocked(root, locked);
        retry.setEnabled(true);
        discardPending.setEnabled(true);
    }

    private void setInteractionLocked(View view, boolean locked) {
        // Because && binds tighter than ||, any non-checkbox control is enabled whenever unlocked,
        // while a checkbox also needs an in-progress practice and UPDATE_STEP.
        if (view instanceof EditText || view instanceof RadioButton ||
                view instanceof CheckBox || view instanceof Button) {
            // Step boxes come back only where showPractice enables them.
            view.setEnabled(!locked && (!(view instanceof CheckBox) || practice != null
                    && "IN_PROGRESS".equals(practice.status) && can("UPDATE_STEP")));
        }
        // Walks the whole view tree from root, which covers nav, tabs, body and the status
        // controls.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int child = 0; child < group.getChildCount(); child++) {
                setInteractionLocked(group.getChildAt(child), locked);
            }
        }
    }

    private LinearLayout column() { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.VERTICAL); return item; }
    private LinearLayout row() { LinearLayout item = new LinearLayout(this); item.setOrientation(LinearLayout.HORIZONTAL); return item; }
    private LinearLayout.LayoutParams weight() { return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); }
    private TextView text(String value, int size, int color) { TextView item = new TextView(this); item.setText(value); item.setTextSize(size); item.setTextColor(color); item.setPadding(0, 13, 0, 13); return item; }
    private EditText input() { EditText item = new EditText(this); item.setTextColor(INK); item.setHintTextColor(MUTED); item.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); return item; }
    /**
     * Every button gets the same colors and a minimum height of 48 pixels, and runs its action on
     * click.
     */
    private Button button(String value, final Runnable action) { Button item = new Button(this); item.setText(value); item.setTextColor(INK); item.setBackgroundColor(RED); item.setMinHeight(48); item.setAllCaps(false); item.setOnClickListener(v -> action.run()); return item; }

    /**
     * Lets a job decide on the main thread whether its result is still wanted and draw it last.
     */
    private interface Completion {
        boolean isCurrent();
        void render();
    }

    /**
     * Snapshot of a session's epoch and identity; it answers whether the shared active session is
     * still that same one.
     */
    static final class SessionGuard {
        final long epoch;
        final String identity;

        SessionGuard(long epoch, String identity) {
            this.epoch = epoch;
            this.identity = identity;
        }

        boolean commit(Runnable action) {
            return commit(action, () -> {});
        }

        boolean commit(Runnable action, Runnable rejected) {
            if (!current()) {
                rejected.run();
                return false;
            }
            action.run();
            return true;
        }

        /**
         * A null identity is never current, so a guard built before load captured a session
         * rejects everything.
         */
        boolean current() {
            return identity != null && ActiveRealSession.isCurrent(epoch, identity);
        }

        /**
         * Same rule as requestToken, but uses the guard's own snapshot instead of the activity
         * fields.
         */
        String token() throws EnergyClient.Failure {
            String value = ActiveRealSession.tokenFor(epoch, identity);
            if (value == null) throw new EnergyClient.Failure("SESSION_REPLACED", 0,
                    "Sign in again to continue.");
            return value;
        }
    }

    /**
     * Once set, the touch flags are never reset, so the description reports whether each event has
     * ever happened.
     */
    static final class LocaleTouchProbe {
        private boolean down;
        private boolean up;
        private boolean clicked;
        void motion(int action) {
            if (action == MotionEvent.ACTION_DOWN) down = true;
            else if (action == MotionEvent.ACTION_UP) up = true;
        }
        void click() { clicked = true; }
        String description() {
            return "touch-down=" + down + ";touch-up=" + up + ";click=" + clicked;
        }
    }

    /**
     * Keeps only the latest requested locale. Example: request en gives generation 1, request
     * zh-CN gives 2, and take returns generation 2 with zh-CN, so a job holding generation 1 is no
     * longer current.
     */
    static final class LocaleRequests {
        private int generation;
        private String pending;

        synchronized int request(String locale) {
            pending = locale;
            return ++generation;
        }

        synchronized LocaleRequest take() {
            if (pending == null) return null;
            LocaleRequest request = new LocaleRequest(generation, pending);
            pending = null;
            return request;
        }

        synchronized boolean isCurrent(int expectedGeneration) {
            return expectedGeneration == generation;
        }

        synchronized int generation() {
            return generation;
        }

        synchronized boolean hasPending() {
            return pending != null;
        }

        /**
         * Raising the generation invalidates every outstanding job without giving it a new locale.
         */
        synchronized void clear() {
            pending = null;
            generation += 1;
        }
    }

    /**
     * Generation and locale of one taken request, plus the locale the server actually returned.
     */
    static final class LocaleRequest {
        final int generation;
        final String locale;
        volatile String responseLocale;

        LocaleRequest(int generation, String locale) {
            this.generation = generation;
            this.locale = locale;
        }
    }
    /**
     * destroyed is set first so posted UI work bails out. shutdownNow then interrupts the worker
     * after memory is cleared.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        clearSensitiveMemory();
        worker.shutdownNow();
        super.onDestroy();
    }
}
