/*
 * Starts the GetSuggestion service with a position near -1.28, 36.82 and checks the one
 * notification it posts: its title names Kilimanjaro Grill, and the PendingIntent behind a tap
 * opens MapsActivity with that Facility to plot.
 */
package cloud.landator.infinity;

import static cloud.landator.infinity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import cloud.landator.infinity.models.Facility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetSuggestionTest {

    @Test
    public void notifiesTheNearestBusinessAndOpensItOnTheMap() {
        TestSupport.signInOwner();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), GetSuggestion.class)
                .putExtra("my-latitude", -1.28).putExtra("my-longitude", 36.82);
        // create followed by startCommand with flags 0 and start id 1 runs it as a started
        // service; the test then polls until exactly one notification exists.
        Robolectric.buildService(GetSuggestion.class, start).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Kilimanjaro Grill is near you", shadowOf(notification).getContentTitle().toString());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MapsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("Kilimanjaro Grill", ((Facility) tap.getSerializableExtra("facility-to-plot")).getName());
    }
}
