/*
 * Tests RegisterActivity against the TestSupport backend: submit() fills name, phone, email and
 * password and clicks register. A new account signs in and opens SelectCategoryActivity, an email
 * the owner already uses brings the server's message into the errors view, and a phone number the
 * form rejects is marked on its field with no server text shown.
 */
package cloud.landator.infinity;

import static cloud.landator.infinity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    @Before
    public void startServer() {
        TestSupport.server();
    }

    private RegisterActivity submit(String name, String phone, String email, String password) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        activity.<EditText>findViewById(R.id.name_input).setText(name);
        activity.<EditText>findViewById(R.id.phone_input).setText(phone);
        activity.<EditText>findViewById(R.id.email_input).setText(email);
        activity.<EditText>findViewById(R.id.password_input).setText(password);
        activity.findViewById(R.id.register_button).performClick();
        return activity;
    }

    @Test
    public void registerSignsInAndOpensCategories() {
        RegisterActivity activity = submit("Wanjiku", "0722000111", "wanjiku@infinity.test", "secret2");
        waitFor(activity::isFinishing);
        assertEquals(SelectCategoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void takenEmailIsReportedByTheServer() {
        // The +254 form of the number passes the form's check, so the request reaches the server
        // and fails on the email alone.
        RegisterActivity activity = submit("Someone", "+254722000222", TestSupport.OWNER_EMAIL, "secret3");
        TextView errors = activity.findViewById(R.id.register_errors);
        waitFor(() -> errors.getText().length() > 0);
        assertEquals("The email has already been taken.\n", errors.getText().toString());
    }

    @Test
    public void phoneOutsideKenyanFormatsIsRefused() {
        // 12345 is refused on the phone field, and the empty errors view shows no server reply was
        // displayed.
        RegisterActivity activity = submit("Someone", "12345", "someone@infinity.test", "secret3");
        assertEquals("Provide a valid phone number",
                activity.<TextInputLayout>findViewById(R.id.phone_parent).getError().toString());
        assertTrue(activity.<TextView>findViewById(R.id.register_errors).getText().length() == 0);
    }
}
