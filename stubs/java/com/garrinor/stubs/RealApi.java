/*
 * Stand-in server's part: the account part of /api/real/v1 (bootstrap, sign-in, tokens, me, the
 * generation permission and generations). Sign-in is a plain stand-in: the accounts and token
 * lifetimes come from stubs/data/accounts.properties. Not app code.
 */
package com.garrinor.stubs;

import static com.garrinor.stubs.Call.array;
import static com.garrinor.stubs.Call.object;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

final class RealApi extends Api {
    /** A signed-in person, with the state the account part keeps for them. */
    static final class Account {
        final String id;
        final String email;
        final String password;
        final String displayName;
        final String locale;
        final String timeZone;
        String generationDecision = "NOT_RECORDED";
        int generationRevision;
        Instant generationUpdatedAt;

        Account(String email, String password, String displayName, String locale, String timeZone) {
            this.id = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
            this.email = email;
            this.password = password;
            this.displayName = displayName;
            this.locale = locale;
            this.timeZone = timeZone;
        }
    }

    private static final class Grant {
        final Account account;
        final Instant expiresAt;

        Grant(Account account, Instant expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final long accessSeconds;
    private final long refreshSeconds;

    RealApi() throws IOException {
        super("/api/real/v1");
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(StubServer.data("accounts.properties"))) {
            settings.load(reader);
        }
        for (int n = 1; settings.getProperty("account." + n + ".email") != null; n++) {
            String key = "account." + n + ".";
            Account account = new Account(settings.getProperty(key + "email"), settings.getProperty(key + "password"),
                    settings.getProperty(key + "displayName"), settings.getProperty(key + "locale"),
                    settings.getProperty(key + "timeZone"));
            accounts.put(account.email.toLowerCase(), account);
        }
        accessSeconds = Long.parseLong(settings.getProperty("access.lifetimeSeconds", "900"));
        refreshSeconds = Long.parseLong(settings.getProperty("refresh.lifetimeSeconds", "2592000"));
    }

    /** en or zh-CN, from Accept-Language. */
    static String locale(Call call) {
        String asked = call.header("Accept-Language");
        return asked != null && asked.trim().toLowerCase().startsWith("zh") ? "zh-CN" : "en";
    }

    /** Accept-Language, or without it the locale of the account whose token the call bears. */
    private synchronized String answerLocale(Call call) {
        Grant grant = call.bearer() == null ? null : accessTokens.get(call.bearer());
        return call.header("Accept-Language") == null && grant != null ? grant.account.locale : locale(call);
    }

    /** The account whose live access token the call bears; otherwise an HttpError 401. */
    synchronized Account account(Call call) {
        Grant grant = call.bearer() == null ? null : accessTokens.get(call.bearer());
        if (grant == null || !grant.expiresAt.isAfter(StubServer.now())) {
            throw new Call.HttpError(401, "UNAUTHENTICATED", "The session has ended. Sign in again.");
        }
        return grant.account;
    }

    @Override
    void route(Call call) throws Exception {
        String zh = answerLocale(call);
        if (call.is("GET", "bootstrap")) {
            call.send(200, envelope(zh, bootstrap(zh)));
        } else if (call.is("POST", "auth/login")) {
            JSONObject body = call.json();
            Account account = accounts.get(body.optString("email").trim().toLowerCase());
            if (account == null || !account.password.equals(body.optString("password"))) {
                throw new Call.HttpError(401, "INVALID_CREDENTIALS",
                        t(zh, "The email or password is not correct.", "邮箱或密码不正确。"));
            }
            call.send(200, envelope(zh, issue(account)));
        } else if (call.is("POST", "auth/refresh")) {
            Grant grant = refreshTokens.remove(call.json().optString("refreshToken"));
            if (grant == null || !grant.expiresAt.isAfter(StubServer.now())) {
                throw new Call.HttpError(401, "INVALID_REFRESH_TOKEN",
                        t(zh, "The session has ended. Sign in again.", "会话已结束，请重新登录。"));
            }
            call.send(200, envelope(zh, issue(grant.account)));
        } else if (call.is("POST", "auth/logout")) {
            Account account = account(call);
            String refresh = call.json().optString("refreshToken");
            Grant grant = refreshTokens.get(refresh);
            if (grant != null && grant.account == account) refreshTokens.remove(refresh);
            accessTokens.remove(call.bearer());
            call.send(204, new byte[0]);
        } else if (call.is("GET", "me")) {
            Account account = account(call);
            call.send(200, envelope(zh, object("id", account.id, "email", account.email,
                    "displayName", account.displayName, "locale", account.locale, "timeZone", account.timeZone,
                    "status", "ACTIVE", "statusDisplayName", t(zh, "Active", "正常"))));
        } else if (call.is("GET", "me/purpose-permissions/generation")) {
            call.send(200, envelope(zh, permission(account(call), zh)));
        } else if (call.is("PUT", "me/purpose-permissions/generation")) {
            Account account = account(call);
            String decision = call.json().optString("decision");
            if (!"GRANTED".equals(decision) && !"WITHDRAWN".equals(decision)) {
                throw new Call.HttpError(400, "INVALID_DECISION",
                        t(zh, "Choose whether generation may use your text.", "请选择是否允许生成使用你的文字。"));
            }
            if (!decision.equals(account.generationDecision)) {
                account.generationDecision = decision;
                account.generationRevision++;
                account.generationUpdatedAt = StubServer.now();
            }
            call.send(200, envelope(zh, permission(account, zh)));
        } else if (call.is("POST", "generations")) {
            Account account = account(call);
            if (!"GRANTED".equals(account.generationDecision)) {
                throw new Call.HttpError(403, "GENERATION_NOT_PERMITTED",
                        t(zh, "Generation is not permitted for this account.", "此账号未允许生成。"));
            }
            String text = call.json().optString("text").trim();
            if (text.isEmpty() || text.codePointCount(0, text.length()) > MAX_INPUT) {
                throw new Call.HttpError(400, "INVALID_INPUT",
                        t(zh, "Enter between 1 and " + MAX_INPUT + " characters.", "请输入 1 至 " + MAX_INPUT + " 个字符。"));
            }
            call.send(200, envelope(zh, object("id", UUID.randomUUID().toString(), "mode", "REAL",
                    "provider", "LOCAL", "model", GenerationModel.NAME, "locale", zh,
                    "output", GenerationModel.generate(text, zh), "status", "SUCCEEDED",
                    "statusDisplayName", t(zh, "Finished", "已完成"), "createdAt", StubServer.now().toString())));
        } else {
            throw notFound();
        }
    }

    private static final int MAX_INPUT = 2000;

    private JSONObject issue(Account account) {
        Instant now = StubServer.now();
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID() + "." + UUID.randomUUID();
        Instant accessEnds = now.plusSeconds(accessSeconds);
        Instant refreshEnds = now.plusSeconds(refreshSeconds);
        accessTokens.put(access, new Grant(account, accessEnds));
        refreshTokens.put(refresh, new Grant(account, refreshEnds));
        return object("tokenType", "Bearer", "accessToken", access, "refreshToken", refresh,
                "accessExpiresAt", accessEnds.toString(), "refreshExpiresAt", refreshEnds.toString());
    }

    private static JSONObject permission(Account account, String zh) {
        return object("purpose", "GENERATION", "locale", zh,
                "purposeDisplayName", t(zh, "Text generation", "文字生成"),
                "decision", account.generationDecision, "decisionDisplayName", decisionLabel(account.generationDecision, zh),
                "policyVersion", "real-generation.v1", "revision", account.generationRevision,
                "updatedAt", account.generationUpdatedAt == null ? null : account.generationUpdatedAt.toString(),
                "allowedDecisions", choices(zh));
    }

    private static String decisionLabel(String decision, String zh) {
        switch (decision) {
            case "GRANTED": return t(zh, "Allowed", "已允许");
            case "WITHDRAWN": return t(zh, "Not allowed: generation stays off", "未允许：生成保持关闭");
            default: return t(zh, "Not chosen yet", "尚未选择");
        }
    }

    private static JSONArray choices(String zh) {
        return array(option("GRANTED", decisionLabel("GRANTED", zh), 1), option("WITHDRAWN", decisionLabel("WITHDRAWN", zh), 2));
    }

    private static JSONObject bootstrap(String zh) {
        return object("contentVersion", "real-content.v1",
                "supportedLocales", array(option("en", "English", 1), option("zh-CN", "简体中文", 2)),
                "accountStatuses", array(option("ACTIVE", t(zh, "Active", "正常"), 1),
                        option("SUSPENDED", t(zh, "Suspended", "已暂停"), 2)),
                "generationPermission", object("purpose", "GENERATION",
                        "purposeLabel", t(zh, "May generation use the text you enter?", "是否允许生成使用你输入的文字？"),
                        "policyVersion", "real-generation.v1", "choices", choices(zh)),
                "generation", object("title", t(zh, "Reflect with the local model", "与本地模型一同省思"),
                        "inputLabel", t(zh, "What is on your mind?", "此刻在想什么？"),
                        "submitLabel", t(zh, "Generate", "生成"), "maxInputCodePoints", MAX_INPUT,
                        "states", array(option("QUEUED", t(zh, "Queued", "排队中"), 1),
                                option("SUCCEEDED", t(zh, "Finished", "已完成"), 2),
                                option("UNAVAILABLE", t(zh, "Generation is unavailable", "生成暂不可用"), 3))),
                "errors", array(
                        object("code", "INVALID_CREDENTIALS", "httpStatus", 401,
                                "message", t(zh, "The email or password is not correct.", "邮箱或密码不正确。")),
                        object("code", "UNAUTHENTICATED", "httpStatus", 401,
                                "message", t(zh, "The session has ended. Sign in again.", "会话已结束，请重新登录。")),
                        object("code", "GENERATION_NOT_PERMITTED", "httpStatus", 403,
                                "message", t(zh, "Generation is not permitted for this account.", "此账号未允许生成。"))));
    }

    private static JSONObject option(String id, String label, int sortOrder) {
        return object("id", id, "label", label, "sortOrder", sortOrder);
    }

    static String t(String locale, String en, String zh) {
        return "zh-CN".equals(locale) ? zh : en;
    }

    private static JSONObject envelope(String locale, JSONObject data) {
        return object("locale", locale, "meta", object("contractVersion", "real-api.v1",
                "contentVersion", "real-content.v1", "requestId", UUID.randomUUID().toString()), "data", data);
    }
}
