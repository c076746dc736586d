/*
 * Checks that ProfileActivity loads the signed-in owner's email and name and opens
 * MyBusinessActivity from its button, and that a session written straight into PrefManager, not
 * obtained by a login, sends the user back to LoginActivity.
 */
package cloud.landator.infinity;

import static cloud.landator.infinity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Test
    public void showsTheUserAndOpensTheirBusinesses() {
        TestSupport.signInOwner();
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        TextView email = activity.findViewById(R.id.profile_email);
        waitFor(() -> email.getText().length() > 0);
        assertEquals("Email: " + TestSupport.OWNER_EMAIL, email.getText().toString());
        assertEquals("Name: Demo Owner", activity.<TextView>findViewById(R.id.profile_name).getText().toString());
        activity.findViewById(R.id.my_businesses).performClick();
        assertEquals(MyBusinessActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownSessionReturnsToLogin() {
        TestSupport.server();
        // The JSON has the stored Token shape with type and token fields but was never issued by a
        // login, so the profile request is expected to fail and the screen to finish.
        new cloud.landator.infinity.utils.PrefManager(org.robolectric.RuntimeEnvironment.getApplication())
                .saveToken("{\"type\":\"Bearer\",\"token\":\"0000000000000000000000000000000000000000\"}");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        waitFor(activity::isFinishing);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
