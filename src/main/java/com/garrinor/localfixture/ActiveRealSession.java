/*
 * Keeps one access token, identity and locale in static fields guarded by the class lock, plus an
 * epoch counter. Callers capture the epoch with snapshot() and later pass it back to isCurrent()
 * or tokenFor(). Work started under one session can thus tell that the session was replaced or
 * cleared in the meantime and drop its result.
 */
package com.garrinor.localfixture;

/** Process-wide active session state; the epoch advances whenever the identity changes or the session is cleared. */
final class ActiveRealSession {
    private static String accessToken;
    private static String identity;
    private static String locale;
    private static long epoch;

    private ActiveRealSession() {
    }

    static synchronized void set(String token, String userId, String language) {
        if (userId == null || token == null) {
            throw new IllegalArgumentException("Active session requires identity and token.");
        }
        // Replacing only the token for the same identity keeps the epoch, so earlier snapshots
        // stay valid. The first set() after clear() sees a null identity and therefore always
        // advances.
        if (!userId.equals(identity)) {
            epoch++;
        }
        accessToken = token;
        identity = userId;
        locale = language;
    }

    static synchronized String accessToken() {
        return accessToken;
    }

    static synchronized String locale() {
        return locale;
    }

    static synchronized Snapshot snapshot() {
        return new Snapshot(accessToken, identity, locale, epoch);
    }

    /**
     * Example: a snapshot taken at epoch 3 for user A fails here after clear() moves the epoch to
     * 4. It still fails after A signs in again and set() moves it to 5.
     */
    static synchronized boolean isCurrent(long expectedEpoch, String expectedIdentity) {
        return accessToken != null && identity != null && epoch == expectedEpoch
            && identity.equals(expectedIdentity);
    }

    static synchronized String tokenFor(long expectedEpoch, String expectedIdentity) {
        return isCurrent(expectedEpoch, expectedIdentity) ? accessToken : null;
    }

    static synchronized void clear() {
        // Clearing an already empty session leaves the epoch unchanged.
        if (accessToken != null || identity != null || locale != null) {
            epoch++;
        }
        accessToken = null;
        identity = null;
        locale = null;
    }

    /**
     * Immutable copy of all four fields taken under the lock, so the values agree with each other
     * even if the session changes right after.
     */
    static final class Snapshot {
        final String accessToken;
        final String identity;
        final String locale;
        final long epoch;

        Snapshot(String accessToken, String identity, String locale, long epoch) {
            this.accessToken = accessToken;
            this.identity = identity;
            this.locale = locale;
            this.epoch = epoch;
        }

        boolean active() {
            return accessToken != null && identity != null;
        }
    }
}
