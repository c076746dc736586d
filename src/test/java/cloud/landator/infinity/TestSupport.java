/*
 * Keeps one BackendServer per JVM, created on first use on a port the OS picks and left running
 * for every later test. Each server log line is appended to LOG so that tests can match requests
 * and events. signInOwner logs the seeded owner in over plain HTTP and stores the returned token
 * object through PrefManager. waitFor alternates idling Robolectric's main looper with polling a
 * condition, which is how tests wait for work that finishes off the main thread. shows searches a
 * view tree for an exact text.
 */
package cloud.landator.infinity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import cloud.landator.infinity.utils.PrefManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The backend replacement on a free port, shared by the tests, with the app pointed at it. */
final class TestSupport {
    static final String OWNER_EMAIL = "owner@infinity.test";
    static final String OWNER_PASSWORD = "secret1";
    /**
     * The server appends from its own threads while tests read and clear the list on the main
     * thread, so a copy-on-write list keeps reads and writes from clashing.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static BackendServer server;

    private TestSupport() {
    }

    /**
     * Being synchronized means that two concurrent first calls still create only one server.
     */
    static synchronized BackendServer server() {
        if (server == null) {
            try {
                // Port 0 lets the OS choose a free port, and port() later reports the port it
                // chose.
                server = new BackendServer(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // The sink is set before start, so no request's log line is lost.
            server.log = LOG::add;
            server.start();
        }
        // The steps below run on every call, not only the first, because Robolectric builds a
        // fresh application for each test.
        System.setProperty("infinity.base_url", "http://localhost:" + server.port() + "/");
        // The platform creates the manifest's providers at start; Robolectric leaves that to tests.
        Robolectric.setupContentProvider(PicassoProvider.class, "cloud.landator.infinity.com.squareup.picasso");
        return server;
    }

    /** Runs the main looper until the condition holds, as replies arrive from the server. */
    static void waitFor(BooleanSupplier condition) {
        // The condition is tested right after each idle, so a condition that already holds returns
        // without sleeping.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle runs every task queued on the main looper at that moment, including callbacks
            // posted from other threads since the last pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            try {
                // The 20 ms pause gives background threads time between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Whether the view tree below the root shows a text view with exactly this text. */
    static boolean shows(View root, String text) {
        // The root is tested before its children, and only a whole-text match counts. Button
        // extends TextView, so a button's label matches too.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Signs the seeded owner in at the server and saves the session as LoginActivity does. */
    static void signInOwner() {
        server();
        String body = post("auth/login", "email=" + OWNER_EMAIL + "&password=" + OWNER_PASSWORD);
        // The search string "token":{ has nine characters, so adding 8 lands on its "{". The
        // substring then runs to the first "}" after it, inclusive, which yields the whole token
        // object, for example {"type":"Bearer","token":"<hex>"}. That object has no nested braces,
        // so the first "}" closes it.
        String token = body.substring(body.indexOf("\"token\":{") + 8, body.indexOf('}', body.indexOf("\"token\":{")) + 1);
        new PrefManager(RuntimeEnvironment.getApplication()).saveToken(token);
    }

    static String post(String path, String form) {
        try {
            // Calling server() here also makes sure the server runs and the system property is set
            // before the request goes out.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server().port() + "/" + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            // HttpURLConnection's getInputStream throws IOException for status 400 and above, and
            // that becomes an AssertionError here. Failed logins still come back with status 200
            // and a false status field.
            return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
