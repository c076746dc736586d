/*
 * Runs a password reset through ForgotPasswordActivity and ChangePasswordActivity against the test
 * backend. A user is registered by a direct post, the forgot screen is given that phone number,
 * and the code the backend logs as an SMS is typed into the change screen with a new password;
 * direct login posts then show that only the new password works. later() advances the main looper
 * on each poll of waitFor, since both screens act on a step delayed after a reply.
 */
package cloud.landator.infinity;

import static cloud.landator.infinity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import cloud.landator.infinity.utils.PrefManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordResetTest {

    @Test
    public void codeFromForgotPasswordChangesThePassword() {
        TestSupport.post("auth/register", "name=Otieno&email=otieno@infinity.test&password=oldpass1&phone=0733000444");
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        // The number is typed without the leading zero used at registration, and the lookup is
        // still expected to find that user.
        forgot.<EditText>findViewById(R.id.phone_input).setText("733000444");
        TestSupport.LOG.clear();
        forgot.findViewById(R.id.next_button).performClick();
        // peekNextStartedActivity leaves the intent in place, so the next line can take it with
        // getNextStartedActivity.
        waitFor(() -> later() && shadowOf(forgot).peekNextStartedActivity() != null);
        assertEquals(ChangePasswordActivity.class.getName(),
                shadowOf(forgot).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new PrefManager(forgot).getUser().length() > 0);

        String sms = TestSupport.LOG.stream().filter(l -> l.startsWith("SMS to")).findFirst().get();
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        // The code is the last six characters of the logged SMS line; a line ending in 482913
        // gives 482913.
        change.<EditText>findViewById(R.id.otp_input).setText(sms.substring(sms.length() - 6));
        change.<EditText>findViewById(R.id.new_password_input).setText("newpass1");
        change.<EditText>findViewById(R.id.confirm_password_input).setText("newpass1");
        change.findViewById(R.id.continue_button).performClick();
        waitFor(() -> later() && change.isFinishing());

        // Login replies are told apart by their status field: true for the new password, false for
        // the old one.
        assertTrue(TestSupport.post("auth/login", "email=otieno@infinity.test&password=newpass1").contains("\"status\":true"));
        assertTrue(TestSupport.post("auth/login", "email=otieno@infinity.test&password=oldpass1").contains("\"status\":false"));
    }

    /** Lets the screens' delayed steps (one second after a reply) run. */
    private static boolean later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return true;
    }

    @Test
    public void unknownNumberIsRefused() {
        TestSupport.server();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        forgot.<EditText>findViewById(R.id.phone_input).setText("799999999");
        forgot.findViewById(R.id.next_button).performClick();
        waitFor(() -> TestSupport.LOG.stream().anyMatch(l -> l.equals("POST /auth/forgot-password")));
        // Two seconds runs past the one-second delay, so any navigation would already have
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(null, shadowOf(forgot).getNextStartedActivity());
    }

    @Test
    public void mismatchedPasswordsAreRefused() {
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        change.<EditText>findViewById(R.id.otp_input).setText("123456");
        change.<EditText>findViewById(R.id.new_password_input).setText("newpass1");
        change.<EditText>findViewById(R.id.confirm_password_input).setText("newpass2");
        // The mismatch is caught on the form; this test starts no server.
        change.findViewById(R.id.continue_button).performClick();
        assertEquals("These passwords need to match",
                change.<TextInputLayout>findViewById(R.id.confirm_password_parent).getError().toString());
    }
}
