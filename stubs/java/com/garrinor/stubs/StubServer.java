/*
 * Stand-in server: not app code. One HTTP server on 127.0.0.1:8787 (the JDK's own), serving
 * /api/real/v1 (account, energy, birth chart) and /api/product/v1 (with the /media/ it points to)
 * for the app under Robolectric.
 * Started once per test JVM by HostSetup, by the start command, or alone:
 *   mvn -q test-compile exec:java
 * Its data lies in stubs/data (-Dstubs.data=... to move it). Its clock is the host's, moved by the
 * system property stubs.clock.offsetMillis so that a test need not wait.
 */
package com.garrinor.stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final int PORT = Integer.getInteger("stubs.port", 8787);
    private static HttpServer server;

    private StubServer() {}

    public static synchronized void start() throws IOException {
        if (server != null) return;
        HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        RealApi real = new RealApi();
        created.createContext("/api/real/v1/", real);
        created.createContext("/api/real/v1/energy/", new EnergyApi(real));
        BirthApi birth = new BirthApi(real);
        for (String path : new String[] {"me/kernel-permissions", "me/birth-profile", "birthplaces",
                "me/chart-calculations", "me/chart-snapshots", "me/operations"}) {
            created.createContext("/api/real/v1/" + path, birth);
        }
        ProductApi product = new ProductApi();
        created.createContext("/api/product/v1/", product);
        created.createContext("/media/", product);
        created.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        server = created;
    }

    /** The server's clock: the host's, moved by stubs.clock.offsetMillis. */
    static Instant now() {
        return Instant.now().plusMillis(Long.getLong("stubs.clock.offsetMillis", 0));
    }

    static Path data(String name) {
        return Path.of(System.getProperty("stubs.data", "stubs/data"), name);
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }
}
