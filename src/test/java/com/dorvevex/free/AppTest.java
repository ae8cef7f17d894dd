/*
 * Shared base for the Robolectric tests. It exposes the app's "DB" preferences and can run a small
 * local HTTP or HTTPS server that records the path and form fields of each request and answers
 * with a fixed body. Subclasses start a server with serve or servePlain before the code under test
 * posts, then read postedPath and posted. stopServer runs after each test to free the port. click
 * and waitFor drive the main looper, so dialog clicks and background work finish before assertions
 * run.
 */
package com.dorvevex.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the tests share: the app's preferences and an app server of their own on https://localhost:8443/ (app_server_ssl). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened under the same name and private mode (0) that the app uses, so values written by a
     * test are the ones the app reads.
     */
    protected final SharedPreferences preferences = app.getSharedPreferences("DB", 0);
    /**
     * Holds the decoded fields of request bodies; it is never cleared within a test, so later
     * requests overwrite earlier keys but never remove them.
     */
    protected final Map<String, String> posted = new HashMap<>();
    protected String postedPath;
    private HttpServer server;

    protected void serve(String answer) throws Exception {
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("localhost", 8443), 0);
        // The default SSL context takes its key and trust material from the standard javax.net.ssl
        // system properties.
        secure.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        serve(secure, answer);
    }

    /** On http://localhost:8080/ (app_server). */
    protected void servePlain(String answer) throws Exception {
        serve(HttpServer.create(new InetSocketAddress("localhost", 8080), 0), answer);
    }

    private void serve(HttpServer server, String answer) {
        // Only the latest server is kept, so stopServer stops just that one; tests that switch
        // servers call it first, as SettingsTest does.
        this.server = server;
        server.createContext("/", exchange -> {
            postedPath = exchange.getRequestURI().getPath();
            // Each field is split at its first =, so a=b=c gives key a and value b=c; a field with
            // no =, including an empty body, makes pair[1] throw and the handler ends without
            // answering.
            for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] pair = field.split("=", 2);
                posted.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // Sending the exact length gives the client a fixed-length body, and closing the
            // stream completes the exchange.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A zero delay stops at once without waiting for open exchanges.
            server.stop(0);
        }
    }

    protected Intent started() {
        // Takes the next recorded start, so each call consumes one intent; it returns null when
        // nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    protected static void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Dialog button listeners are delivered through a handler message, so the main looper is
        // idled to run them before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the app's threads work, until the condition holds or 5 seconds pass. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds with a 20 ms sleep make the 5 second limit; running out raises nothing, so
        // the caller's assertions report the failure.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle delivers work a background thread posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
