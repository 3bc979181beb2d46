/*
 * Drives a sign-in screen that restores a session from a stored refresh token, signs in with email
 * and password, loads localized content for a generation form, and renews the session shortly
 * before it expires. Network calls run one at a time on a single background executor, and their
 * results are posted back to the main thread to update views. Each sign-in attempt, logout and
 * expiry bumps an integer epoch. Every background task captures the epoch first, so work that
 * finishes after a newer action is discarded. Session tokens are held in fields, in the vault and
 * in ActiveRealSession, and clear() resets the in-memory copies together.
 */
package com.garrinor.localfixture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RealActivity extends Activity {
    /**
     * Single thread, so bootstrap, login, refresh, generate and logout calls run serially in the
     * order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler; renewal runnables are posted here, so their first staleness check runs
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AuthClient client;
    private SecureRefreshTokenVault vault;
    /**
     * The pending renewal callback, kept so it can be removed before rescheduling or in clear().
     */
    private Runnable renewal;
    private EditText email;
    private EditText password;
    private EditText input;
    private LinearLayout loginPanel;
    private LinearLayout sessionPanel;
    private LinearLayout contentPanel;
    private LinearLayout jobPanel;
    private TextView identity;
    private Spinner locale;
    private TextView generationTitle;
    private TextView jobTitle;
    private RadioGroup permissionChoices;
    private Button generateButton;
    private TextView result;
    private TextView status;
    private AuthClient.Bootstrap content;
    /**
     * True while applyContent resets the spinner, so the selection listener ignores the selection
     * that this reset triggers.
     */
    private boolean applyingContent;
    private String uiLanguage;
    /**
     * Generation counter for sign-in state; a background result is applied only if the epoch it
     * captured still matches.
     */
    private int epoch;
    private String accessToken;
    private String refreshToken;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String requested = getIntent().getStringExtra("uiLocale");
        // Accepts only the three supported tags from the intent. Otherwise it falls back to zh-CN
        // when the device language is Chinese and to en for anything else, e.g. a device set to fr
        // gets en.
        uiLanguage = "zh-CN".equals(requested) || "zh-TW".equals(requested) || "en".equals(requested)
                ? requested
                : Locale.getDefault().getLanguage().equals("zh") ? "zh-CN" : "en";
        client = AuthClient.Factory.resolve(this);
        vault = new SecureRefreshTokenVault(this);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        SafeInsets.apply(root, 28, 40, 28, 28);
        // The background depends only on whether the intent carried a uiLocale extra at all, even
        // an unsupported one.
        root.setBackgroundColor(requested == null ? Color.rgb(239, 244, 237) : PracticeColors.PAPER);
        scroll.addView(root);
        setContentView(scroll);
        TextView title = text("mingrize", 30);
        title.setContentDescription("mingrize");
        root.addView(title);
        root.addView(text(copy("Private account access", "私密账号访问", "私密帳號存取"), 14));
        loginPanel = panel();
        email = field(copy("Email", "邮箱", "電子郵件"), false);
        password = field(copy("Password", "密码", "密碼"), true);
        loginPanel.addView(email);
        loginPanel.addView(password);
        loginPanel.addView(button(copy("Sign in", "登录", "登入"), this::login));
        loginPanel.addView(text(copy("Accounts are invitation-only.", "账号采用邀请制。", "帳號採邀請制。"), 12));
        root.addView(loginPanel);
        sessionPanel = panel();
        identity = text("", 13);
        sessionPanel.addView(identity);
        Button enterEnergy = button("mingrize", () -> EnergyActivity.open(this, uiLanguage));
        enterEnergy.setContentDescription(copy("Open mingrize", "打开 mingrize", "開啟 mingrize"));
        sessionPanel.addView(enterEnergy);
        sessionPanel.addView(button(
                copy("Birth information & chart", "出生资料与命盘", "出生資料與命盤"),
                () -> startActivity(new Intent(this, BirthChartActivity.class)
                        .putExtra("uiLocale", uiLanguage))
        ));
        sessionPanel.addView(button(copy("Sign out", "退出登录", "登出"), this::logout));
        contentPanel = panel();
        locale = new Spinner(this);
        contentPanel.addView(locale);
        generationTitle = text("", 24);
        contentPanel.addView(generationTitle);
        input = field("", false);
        input.setMinLines(5);
        contentPanel.addView(input);
        permissionChoices = new RadioGroup(this);
        contentPanel.addView(permissionChoices);
        generateButton = button("", this::generate);
        contentPanel.addView(generateButton);
        // contentPanel is nested inside sessionPanel, so it only shows while signed in, even when
        // its own visibility is VISIBLE.
        sessionPanel.addView(contentPanel);
        root.addView(sessionPanel);
        jobPanel = panel();
        jobTitle = text("", 20);
        result = text("", 17);
        jobPanel.addView(jobTitle);
        jobPanel.addView(result);
        root.addView(jobPanel);
        status = text(copy("Loading…", "正在读取…", "正在讀取…"), 14);
        status.setTextColor(Color.rgb(150, 58, 45));
        root.addView(status);
        locale.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores calls made during applyContent, calls before any content exists, and
                // positions outside the current locale list.
                if (applyingContent || content == null || position < 0 || position >= content.supportedLocales.size())
                    return;
                String selected = content.supportedLocales.get(position).id;
                // Reloads only when the user picks a locale other than the one already shown.
                if (!selected.equals(content.locale))
                    loadContent(selected);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        // All panels start hidden; start() decides which one to reveal once bootstrap finishes.
        loginPanel.setVisibility(View.GONE);
        sessionPanel.setVisibility(View.GONE);
        jobPanel.setVisibility(View.GONE);
        start();
    }

    private LinearLayout panel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(0, 18, 0, 18);
        return panel;
    }

    private TextView text(String value, int sp) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        // Uses the same uiLocale-extra rule as the root background.
        view.setTextColor(getIntent().getStringExtra("uiLocale") == null
                ? Color.rgb(33, 51, 46) : PracticeColors.INK);
        view.setPadding(0, 12, 0, 12);
        return view;
    }

    private EditText field(String hint, boolean secret) {
        EditText field = new EditText(this);
        field.setHint(hint);
        if (secret) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return field;
    }

    private Button button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    private String initialLocale() {
        // Content is requested only in en or zh-CN, so a zh-TW interface still asks for zh-CN
        // content.
        return "en".equals(uiLanguage) ? "en" : "zh-CN";
    }

    /**
     * Chooses a string by uiLanguage; any value other than the two Chinese tags yields English.
     */
    private String copy(String english, String simplified, String traditional) {
        if ("zh-TW".equals(uiLanguage)) return traditional;
        if ("zh-CN".equals(uiLanguage)) return simplified;
        return english;
    }

    private List<String> labels(List<AuthClient.OrderedOption> options) {
        List<String> labels = new ArrayList<>();
        for (AuthClient.OrderedOption option : options) labels.add(option.label);
        return labels;
    }

    /**
     * Restores state at launch by fetching bootstrap content first. If the vault holds a refresh
     * token, it exchanges the token for a session and refetches content when the account's locale
     * differs. Without a saved token it shows the login panel with content. Any failure wipes
     * tokens and the vault, then shows the error with the login panel hidden, because it calls
     * showSignedOut(false).
     */
    private void start() {
        // Captures the new epoch, so a login or logout started meanwhile causes this task's
        // results to be dropped.
        int e = ++epoch;
        worker.execute(() -> {
            try {
                AuthClient.Bootstrap bootstrap = client.bootstrap(initialLocale());
                String saved = vault.load();
                if (saved == null) {
                    AuthClient.Bootstrap initial = bootstrap;
                    if (e == epoch) runOnUiThread(() -> {
                        applyContent(initial);
                        showSignedOut(true);
                        status.setText("");
                    });
                    return;
                }
                AuthClient.Session session = client.refresh(saved);
                // A second bootstrap happens only when the locales differ, e.g. an account locale
                // of en after an initial zh-CN fetch.
                if (!session.identity.locale.equals(bootstrap.locale))
                    bootstrap = client.bootstrap(session.identity.locale);
                if (e == epoch) apply(e, session, bootstrap);
            } catch (Exception error) {
                if (e == epoch) runOnUiThread(() -> {
                    // A failed refresh or unreadable vault data also wipes the stored token, so
                    // the next launch starts signed out instead of retrying.
                    clear();
                    vault.clear();
                    showSignedOut(false);
                    status.setText(error.getMessage());
                });
            }
        });
    }

    /**
     * Fetches content for a locale chosen in the spinner and leaves the session untouched. The
     * form stays hidden until the content arrives. On failure content becomes null, so generate()
     * refuses to run.
     */
    private void loadContent(String selectedLocale) {
        contentPanel.setVisibility(View.GONE);
        status.setText(copy("Loading…", "正在读取…", "正在讀取…"));
        worker.execute(() -> {
            try {
                AuthClient.Bootstrap bootstrap = client.bootstrap(selectedLocale);
                runOnUiThread(() -> {
                    applyContent(bootstrap);
                    status.setText("");
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    content = null;
                    contentPanel.setVisibility(View.GONE);
                    status.setText(error.getMessage());
                });
            }
        });
    }

    private void applyContent(AuthClient.Bootstrap bootstrap) {
        content = bootstrap;
        // setAdapter and setSelection can fire onItemSelected; the flag makes the listener return,
        // so no reload loop starts.
        applyingContent = true;
        locale.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                labels(bootstrap.supportedLocales)));
        int index = 0;
        // Finds the entry matching bootstrap.locale. If none matches, index stays 0 and the first
        // locale is shown; with duplicate ids, the last match wins.
        for (int i = 0; i < bootstrap.supportedLocales.size(); i++) {
            if (bootstrap.locale.equals(bootstrap.supportedLocales.get(i).id)) index = i;
        }
        locale.setSelection(index, false);
        applyingContent = false;
        generationTitle.setText(bootstrap.generation.title);
        input.setHint(bootstrap.generation.inputLabel);
        permissionChoices.removeAllViews();
        for (AuthClient.OrderedOption option : bootstrap.permission.choices) {
            RadioButton choice = new RadioButton(this);
            choice.setText(option.label);
            // The option id is stored as the tag, so selectedDecision() returns the id rather than
            // the visible label.
            choice.setTag(option.id);
            permissionChoices.addView(choice);
        }
        generateButton.setText(bootstrap.generation.submitLabel);
        contentPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Ignores the tap when either field is blank; the email is trimmed, but the password is sent
     * exactly as typed.
     */
    private void login() {
        String mail = email.getText().toString().trim();
        String secret = password.getText().toString();
        if (mail.isEmpty() || secret.isEmpty()) return;
        int e = ++epoch;
        worker.execute(() -> {
            try {
                AuthClient.Session session = client.login(mail, secret);
                AuthClient.Bootstrap bootstrap = client.bootstrap(session.identity.locale);
                if (e == epoch) apply(e, session, bootstrap);
            } catch (Exception error) {
                if (e == epoch) runOnUiThread(() -> {
                    clear();
                    // The login panel stays visible only if content was loaded earlier, so the
                    // user can retry.
                    showSignedOut(content != null);
                    status.setText(error.getMessage());
                });
            }
        });
    }

    /**
     * Runs on the worker thread. It persists the refresh token and updates the token fields and
     * ActiveRealSession before posting the view changes, then schedules renewal. A vault failure
     * throws before any state changes, and the caller's catch signs the user out. It holds the
     * same lock as logout() and checks epoch e again there and on the UI thread, so a sign-out
     * tapped meanwhile is not undone.
     */
    private synchronized void apply(int e, AuthClient.Session session, AuthClient.Bootstrap bootstrap) throws Exception {
        if (e != epoch) return;
        vault.save(session.refreshToken);
        accessToken = session.accessToken;
        refreshToken = session.refreshToken;
        ActiveRealSession.set(session.accessToken, session.identity.email, session.identity.locale);
        runOnUiThread(() -> {
            if (e != epoch) return;
            applyContent(bootstrap);
            identity.setText(session.identity.email + "\n" + session.identity.statusDisplayName);
            loginPanel.setVisibility(View.GONE);
            sessionPanel.setVisibility(View.VISIBLE);
            jobPanel.setVisibility(View.GONE);
            status.setText("");
        });
        scheduleRenewal(session.expiresAtEpochMillis);
    }

    /**
     * Replaces any pending renewal with a new one built from the current ActiveRealSession
     * snapshot and refresh token; nothing is scheduled when no session is active.
     */
    private void scheduleRenewal(long expiresAtEpochMillis) {
        if (renewal != null) {
            handler.removeCallbacks(renewal);
        }
        final ActiveRealSession.Snapshot localSession = ActiveRealSession.snapshot();
        final String scheduledToken = refreshToken;
        if (!localSession.active() || scheduledToken == null) {
            return;
        }
        // Captures the activity epoch, session epoch and identity at scheduling time; current()
        // later requires all three to be unchanged.
        final RenewalGuard guard = new RenewalGuard(
                epoch,
                localSession.epoch,
                localSession.identity
        );
        // Renew one minute before expiry, but never sooner than one second from now.
        long defaultDelay = Math.max(
                expiresAtEpochMillis - System.currentTimeMillis() - 60_000L,
                1000L
        );
        // An armed harness overrides the computed delay once. Otherwise an expiry 10 minutes away
        // gives 540000 ms, and an expiry 30 seconds away clamps to 1000 ms.
        final long delay = RenewalTestHarness.consumeDelay(defaultDelay);
        // The same staleness check repeats before dispatch, before and after the network refresh,
        // and again on the UI thread. Logout, login or another renewal can change epoch or
        // refreshToken at any of those points.
        renewal = () -> {
            if (
                !guard.current(epoch) ||
                !scheduledToken.equals(refreshToken)
            ) {
                RenewalTestHarness.dropped();
                return;
            }
            worker.execute(() -> {
                try {
                    if (
                        !guard.current(epoch) ||
                        !scheduledToken.equals(refreshToken)
                    ) {
                        RenewalTestHarness.dropped();
                        return;
                    }
                    RenewalTestHarness.starting(ActiveRealSession.snapshot());
                    // Uses the token captured at scheduling time, so if a newer token is stored
                    // meanwhile, the checks after this call drop the result.
                    AuthClient.Session session = client.refresh(scheduledToken);
                    if (
                        !guard.current(epoch) ||
                        !scheduledToken.equals(refreshToken)
                    ) {
                        RenewalTestHarness.dropped();
                        return;
                    }
                    RenewalTestHarness.refreshed();
                    if (
                        !guard.current(epoch) ||
                        !scheduledToken.equals(refreshToken)
                    ) {
                        RenewalTestHarness.dropped();
                        return;
                    }
                    // A refreshed session for an email other than the guarded identity signs the
                    // user out instead of switching accounts.
                    if (!guard.identity.equals(session.identity.email)) {
                        expireIfCurrent(guard, "Sign in again to continue.");
                        return;
                    }
                    // Reuses the loaded content when its locale already matches the session, which
                    // avoids an extra bootstrap call.
                    AuthClient.Bootstrap current = content;
                    AuthClient.Bootstrap bootstrap = current != null &&
                            session.identity.locale.equals(current.locale)
                            ? current
                            : client.bootstrap(session.identity.locale);
                    applyRenewalIfCurrent(guard, scheduledToken, session, bootstrap);
                } catch (Exception error) {
                    // Any refresh or bootstrap failure ends the session, but only if the guard is
                    // still current.
                    expireIfCurrent(guard, error.getMessage());
                }
            });
        };
        handler.postDelayed(renewal, delay);
    }

    /**
     * Commits a renewed session on the UI thread after one last staleness check, then schedules
     * the next renewal from the new expiry, so renewals form a chain.
     */
    private void applyRenewalIfCurrent(
            RenewalGuard guard,
            String scheduledToken,
            AuthClient.Session session,
            AuthClient.Bootstrap bootstrap
    ) {
        runOnUiThread(() -> {
            if (
                !guard.current(epoch) ||
                !scheduledToken.equals(refreshToken)
            ) {
                RenewalTestHarness.dropped();
                return;
            }
            try {
                vault.save(session.refreshToken);
                accessToken = session.accessToken;
                refreshToken = session.refreshToken;
                ActiveRealSession.set(
                        session.accessToken,
                        session.identity.email,
                        session.identity.locale
                );
                applyContent(bootstrap);
                identity.setText(session.identity.email + "\n" + session.identity.statusDisplayName);
                loginPanel.setVisibility(View.GONE);
                sessionPanel.setVisibility(View.VISIBLE);
                jobPanel.setVisibility(View.GONE);
                status.setText("");
                RenewalTestHarness.applied(ActiveRealSession.snapshot());
                scheduleRenewal(session.expiresAtEpochMillis);
            } catch (Exception error) {
                // Bumping the epoch invalidates every in-flight task before the user is signed out
                // after a failed save.
                epoch += 1;
                clear();
                vault.clear();
                showSignedOut(content != null);
                status.setText(error.getMessage() == null ? "" : error.getMessage());
            }
        });
    }

    /**
     * Schedules renewal as if expiry were two minutes away, which would compute a 60000 ms delay.
     * It is allowed only while the harness is armed, so the harness delay replaces that value.
     */
    void scheduleRenewalForTest() {
        if (!RenewalTestHarness.armed())
            throw new IllegalStateException("Renewal harness is not armed.");
        scheduleRenewal(System.currentTimeMillis() + 120_000L);
    }

    private void expireIfCurrent(RenewalGuard guard, String message) {
        runOnUiThread(() -> {
            // Only a current guard may end the session; a stale guard means a newer action already
            // owns the state, so nothing is cleared.
            if (!guard.current(epoch)) return;
            epoch += 1;
            clear();
            vault.clear();
            showSignedOut(content != null);
            status.setText(message == null ? "" : message);
        });
    }

    static final class RenewalGuard {
        final int activityEpoch;
        final long sessionEpoch;
        final String identity;

        RenewalGuard(int activityEpoch, long sessionEpoch, String identity) {
            this.activityEpoch = activityEpoch;
            this.sessionEpoch = sessionEpoch;
            this.identity = identity;
        }

        /**
         * True only when the activity epoch is unchanged and ActiveRealSession still reports the
         * same session epoch and identity; a null identity never counts as current.
         */
        boolean current(int currentActivityEpoch) {
            return activityEpoch == currentActivityEpoch &&
                    identity != null &&
                    ActiveRealSession.isCurrent(sessionEpoch, identity);
        }
    }

    interface RenewalTestObserver {
        void starting(ActiveRealSession.Snapshot snapshot);
        void refreshed();
        void dropped();
        void applied(ActiveRealSession.Snapshot snapshot);
    }

    /**
     * Static one-shot override for the renewal delay, plus an optional observer notified at each
     * renewal stage. The state is shared process-wide and guarded by the class lock.
     */
    static final class RenewalTestHarness {
        private static long oneShotDelay = -1L;
        private static RenewalTestObserver observer;

        private RenewalTestHarness() {}

        static synchronized void armOnce(
                long delayMs,
                RenewalTestObserver observer
        ) {
            // Delays below 1 ms are rejected, because any value under 1 means unarmed.
            if (delayMs < 1L || observer == null)
                throw new IllegalArgumentException(
                        "Renewal harness requires delay and observer."
                );
            oneShotDelay = delayMs;
            RenewalTestHarness.observer = observer;
        }

        static synchronized boolean armed() {
            return oneShotDelay > 0L;
        }

        static synchronized void clear() {
            oneShotDelay = -1L;
            observer = null;
        }

        /**
         * Returns the armed delay once and disarms it, so later calls fall back to the computed
         * delay. The observer stays set until clear().
         */
        static synchronized long consumeDelay(long defaultDelay) {
            long value = oneShotDelay;
            if (value < 1L) return defaultDelay;
            oneShotDelay = -1L;
            return value;
        }

        static void starting(ActiveRealSession.Snapshot snapshot) {
            // Reads the observer under the lock but calls it outside, so observer callbacks never
            // hold the class lock.
            RenewalTestObserver value = observer();
            if (value != null) value.starting(snapshot);
        }

        static void refreshed() {
            RenewalTestObserver value = observer();
            if (value != null) value.refreshed();
        }

        static void dropped() {
            RenewalTestObserver value = observer();
            if (value != null) value.dropped();
        }

        static void applied(ActiveRealSession.Snapshot snapshot) {
            RenewalTestObserver value = observer();
            if (value != null) value.applied(snapshot);
        }

        private static synchronized RenewalTestObserver observer() {
            return observer;
        }
    }

    /**
     * Signs out locally first by bumping the epoch and wiping tokens, then asks the server to end
     * the session with copies of the tokens. Server errors are ignored because local state is
     * already cleared.
     */
    private synchronized void logout() {
        epoch += 1;
        // Copies are needed because clear() nulls the fields before the background call runs.
        String access = accessToken;
        String refresh = refreshToken;
        clear();
        vault.clear();
        showSignedOut(content != null);
        worker.execute(() -> {
            try {
                if (access != null && refresh != null) client.logout(access, refresh);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Returns the tag (option id) of the checked radio button, or null when none is checked.
     */
    private String selectedDecision() {
        int id = permissionChoices.getCheckedRadioButtonId();
        if (id == -1) return null;
        View selected = permissionChoices.findViewById(id);
        if (selected == null) return null;
        return String.valueOf(selected.getTag());
    }

    /**
     * Maps a state id to its localized label from the loaded content; returns an empty string when
     * content is missing or no option matches.
     */
    private String stateLabel(String id) {
        if (content != null) {
            for (AuthClient.OrderedOption option : content.generation.states) {
                if (id.equals(option.id)) return option.label;
            }
        }
        return "";
    }

    /**
     * Requires text, a chosen permission and loaded content. It first records the permission
     * decision and stops with the server's display name unless the decision is GRANTED. It then
     * runs the generation and shows its status and output.
     */
    private void generate() {
        String source = input.getText().toString().trim();
        String decision = selectedDecision();
        if (source.isEmpty() || decision == null || content == null) return;
        // Reads the epoch without bumping it, so generating does not cancel sign-in work, while a
        // logout or expiry during the job discards its result.
        int e = epoch;
        jobPanel.setVisibility(View.VISIBLE);
        jobTitle.setText("Queued");
        result.setText("");
        status.setText("");
        worker.execute(() -> {
            try {
                AuthClient.Permission permission =
                        client.setGenerationPermission(decision, accessToken);
                if (e != epoch) return;
                if (!"GRANTED".equals(permission.decision)) {
                    runOnUiThread(() -> {
                        jobPanel.setVisibility(View.GONE);
                        status.setText(permission.decisionDisplayName);
                    });
                    return;
                }
                runOnUiThread(() -> jobTitle.setText("Generating"));
                AuthClient.Generation job = client.generate(source, accessToken);
                if (e != epoch) return;
                runOnUiThread(() -> {
                    jobTitle.setText(job.statusDisplayName);
                    result.setText(job.output);
                });
            } catch (Exception error) {
                if (e != epoch) return;
                // A 401 ends the session. Any other error keeps the session and shows the
                // unavailable state label.
                if (error instanceof AuthClient.Failure
                        && ((AuthClient.Failure) error).status == 401) {
                    expire(error.getMessage());
                } else {
                    runOnUiThread(() -> {
                        jobTitle.setText(stateLabel("UNAVAILABLE"));
                        result.setText("");
                        status.setText(error.getMessage());
                    });
                }
            }
        });
    }

    /**
     * Unlike expireIfCurrent, this ends the session unconditionally on the UI thread.
     */
    private void expire(String message) {
        runOnUiThread(() -> {
            epoch += 1;
            clear();
            vault.clear();
            showSignedOut(content != null);
            status.setText(message == null ? "" : message);
        });
    }

    /**
     * Resets in-memory tokens, the shared session and any pending renewal. It does not touch the
     * vault, so callers clear the vault separately when the stored token must go too.
     */
    private void clear() {
        accessToken = null;
        refreshToken = null;
        ActiveRealSession.clear();
        if (renewal != null) handler.removeCallbacks(renewal);
        renewal = null;
        result.setText("");
        jobPanel.setVisibility(View.GONE);
    }

    /**
     * With no content loaded, the login panel stays hidden as well, leaving only the status line.
     */
    private void showSignedOut(boolean hasContent) {
        loginPanel.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        sessionPanel.setVisibility(View.GONE);
        jobPanel.setVisibility(View.GONE);
    }

    @Override protected void onResume() {
        super.onResume();
        // If ActiveRealSession was cleared while this activity still holds a token, sign out here
        // so the two agree.
        if (sessionPanel != null && accessToken != null
                && ActiveRealSession.accessToken() == null) {
            expire(copy(
                    "Sign in again to continue.",
                    "请重新登录后继续。",
                    "請重新登入後繼續。"
            ));
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // A pending renewal would otherwise run against the shut-down worker.
        if (renewal != null) handler.removeCallbacks(renewal);
        // shutdownNow interrupts the running task and drops queued ones.
        worker.shutdownNow();
    }
}
