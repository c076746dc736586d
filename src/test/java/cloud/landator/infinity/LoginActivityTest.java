/*
 * Tests LoginActivity against the backend that TestSupport.server() starts before each test.
 * submit() fills the email and password fields and clicks login; the tests then check the saved
 * session and the screen that opens, the server's error text, field errors that appear with no
 * request made, the saved-session shortcut, and the notice shown when a request fails without a
 * message.
 */
package cloud.landator.infinity;

import static cloud.landator.infinity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.sun.net.httpserver.HttpServer;

import cloud.landator.infinity.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startServer() {
        TestSupport.server();
    }

    private LoginActivity submit(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.<EditText>findViewById(R.id.email_input).setText(email);
        activity.<EditText>findViewById(R.id.password_input).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    @Test
    public void showsLoginForm() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(activity.<TextInputLayout>findViewById(R.id.email_parent));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void loginSavesSessionAndOpensCategories() {
        LoginActivity activity = submit(TestSupport.OWNER_EMAIL, TestSupport.OWNER_PASSWORD);
        // Success finishes the activity after starting SelectCategoryActivity; the saved token is
        // the JSON of a Token, so its text contains the Bearer type.
        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectCategoryActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(new PrefManager(activity).getToken().contains("Bearer"));
    }

    @Test
    public void wrongPasswordShowsServerErrors() {
        LoginActivity activity = submit(TestSupport.OWNER_EMAIL, "wrong-one");
        TextView errors = activity.findViewById(R.id.login_errors);
        waitFor(() -> errors.getText().length() > 0);
        // The errors view ends with a newline even when it holds a single error.
        assertEquals("Wrong email or password\n", errors.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void invalidEmailIsRefusedBeforeTheServer() {
        // The asserts follow the click with no wait, so both field errors are set before any
        // request is made.
        LoginActivity activity = submit("not-an-email", "");
        assertEquals("Provide a valid email", activity.<TextInputLayout>findViewById(R.id.email_parent).getError().toString());
        assertEquals("Provide your password", activity.<TextInputLayout>findViewById(R.id.password_parent).getError().toString());
    }

    @Test
    public void savedSessionSkipsTheForm() {
        TestSupport.signInOwner();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No wait is needed: with a saved session the activity is already finishing when setup
        // returns, having started SelectCategoryActivity.
        assertTrue(activity.isFinishing());
        assertEquals(SelectCategoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failureWithoutAMessageShowsTheNetworkNotice() throws IOException {
        // A gzip reply with no bytes fails in the client with an EOFException that has no message.
        HttpServer empty = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Port 0 lets the system choose a free port; every path answers 200 with a gzip header
        // and, since the length is -1, no body at all.
        empty.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        // Sets the infinity.base_url property to this server's address before the login is
        // submitted.
        System.setProperty("infinity.base_url", "http://localhost:" + empty.getAddress().getPort() + "/");
        try {
            LoginActivity activity = submit(TestSupport.OWNER_EMAIL, TestSupport.OWNER_PASSWORD);
            waitFor(() -> TestSupport.shows(activity.getWindow().getDecorView(), "Check your network connection and try again"));
        } finally {
            empty.stop(0);
            TestSupport.server();
        }
    }
}
