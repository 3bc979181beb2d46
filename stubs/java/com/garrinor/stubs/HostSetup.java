/*
 * Host's part: what the phone has and Robolectric lacks, installed once per test JVM before any
 * test (a surefire RunListener, so from the host's class loader): the stand-in server, the
 * Android keystore stand-in, and Android's own HTTP stack (android-all's okhttp), which sends
 * PATCH where the JDK's HttpURLConnection refuses it. Never called by app code.
 */
package com.garrinor.stubs;

import java.net.URL;
import java.security.Security;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public final class HostSetup extends RunListener {
    private static boolean installed;

    @Override
    public void testRunStarted(Description description) throws Exception {
        install();
    }

    public static synchronized void install() throws Exception {
        if (installed) return;
        installed = true;
        Security.addProvider(new AndroidKeyStoreStandIn());
        URL.setURLStreamHandlerFactory(protocol ->
                "http".equals(protocol) ? new com.android.okhttp.HttpHandler() : null);
        StubServer.start();
    }
}
