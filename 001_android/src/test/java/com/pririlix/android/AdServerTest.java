/*
 * Base class for tests that run the ad code against a MockWebServer posing as the ad server.
 * Before each test it installs a dispatcher, turns on HTTPS with proxy tunnelling, points the
 * JVM's https proxy properties at the server and sets a fixed ANDROID_ID. After each test it
 * clears the proxy properties. Clients first send a CONNECT, which the dispatcher answers by
 * upgrading the socket to TLS without using up a queued response, so each queued response goes to
 * a real request inside the tunnel. requestCount and takeRequestUrl both skip CONNECT records, and
 * await pumps the Robolectric main looper so posted callbacks can run.
 */
package com.pririlix.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.QueueDispatcher;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

/**
 * MockWebServer plays the ad server over HTTPS, reached through the JVM's proxy settings as a
 * tunnel; the build makes its key and has the JVM trust it.
 */
public abstract class AdServerTest {
    /**
     * The user_id value the tests expect once pointProxyAtServer has set ANDROID_ID to abc.
     */
    static final String SHA1_OF_ANDROID_ID = "a9993e364706816aba3e25717850c26c9cd0d89d";

    @Rule
    public final MockWebServer server = new MockWebServer();
    /**
     * Incremented on the server's dispatch thread and read on the test thread, so it has to be
     * atomic.
     */
    private final AtomicInteger requests = new AtomicInteger();

    @Before
    public void pointProxyAtServer() throws Exception {
        server.setDispatcher(new QueueDispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // A CONNECT only opens the tunnel. Answering it with peek leaves the enqueued
                // responses for the requests that travel inside the tunnel.
                if ("CONNECT".equals(request.getMethod())) {
                    return peek();
                }
                requests.incrementAndGet();
                return super.dispatch(request);
            }

            @Override
            public MockResponse peek() {
                // UPGRADE_TO_SSL_AT_END makes the server start TLS on the same socket after this
                // reply, which is the handshake a client begins after its CONNECT succeeds.
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        // The true argument makes the server expect a CONNECT before TLS, matching the proxy
        // properties set below.
        server.useHttps(SSLContext.getDefault().getSocketFactory(), true);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(server.getPort()));
        // A fixed ANDROID_ID makes the user_id query parameter predictable.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "abc");
    }

    @After
    public void clearProxy() {
        // Cleared so that later tests in the same JVM do not route HTTPS through a server that has
        // already shut down.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** Requests past the tunnels that carry them. */
    int requestCount() {
        return requests.get();
    }

    HttpUrl takeRequestUrl() throws InterruptedException {
        RecordedRequest request;
        // Loops past CONNECT records. Each wait lasts up to 10 seconds, and a null result (a
        // timeout) fails the test.
        do {
            request = server.takeRequest(10, TimeUnit.SECONDS);
            assertTrue("no request", request != null);
        } while ("CONNECT".equals(request.getMethod()));
        // The TLS version is set only for requests read after the upgrade, which proves the
        // request came through the tunnel.
        assertTrue("not over TLS", request.getTlsVersion() != null);
        // The record holds only the path and query, so they are appended to OPERA_ENDPOINT to give
        // a URL whose query can be parsed.
        return HttpUrl.parse(OperaMediaService.OPERA_ENDPOINT + request.getPath());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 1000 rounds of idle plus a 10 ms sleep, about ten seconds in all. The
        // condition is checked once more afterwards, so a success in the last round still passes.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
