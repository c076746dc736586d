/*
 * Opens MapsActivity with one Facility in the facility-to-plot extra and works through its marker
 * info window. The @Before method waits until the map fragment's view shows the name; choose()
 * then taps the info window and picks from the list dialog it opens, where entry 0 leads to the
 * sheet tagged rate and entry 1 to the sheet tagged report. The tests read the text the views show
 * and the backend's log line for a report.
 */
package cloud.landator.infinity;

import static cloud.landator.infinity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.recyclerview.widget.RecyclerView;

import cloud.landator.infinity.fragments.FragmentRateBusiness;
import cloud.landator.infinity.fragments.FragmentReportBusiness;
import cloud.landator.infinity.models.Facility;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.list.DialogListExtKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapsActivityTest {
    private static final String GRILL = "b0000000-0000-4000-8000-000000000001";
    private MapsActivity activity;
    private View map;

    @Before
    public void plotTheGrill() {
        TestSupport.signInOwner();
        Facility grill = new Facility();
        grill.setUuid(GRILL);
        grill.setName("Kilimanjaro Grill");
        grill.setLatitude(-1.2833);
        grill.setLongitude(36.8167);
        // The distance is set here rather than computed, and the info window prints it to two
        // decimals as 1.50 KM.
        grill.setDistance(1.5);
        activity = Robolectric.buildActivity(MapsActivity.class, new Intent(RuntimeEnvironment.getApplication(), MapsActivity.class)
                .putExtra("facility-to-plot", grill)).setup().get();
        map = activity.getSupportFragmentManager().findFragmentById(R.id.map).requireView();
        waitFor(() -> TestSupport.shows(map, "Name: Kilimanjaro Grill"));
    }

    /** Taps the info window and picks an entry of the offered list. */
    private void choose(int entry) {
        ((View) map.findViewById(R.id.info_name).getParent()).performClick();
        // The list dialog's RecyclerView is laid out by hand so its rows exist as children before
        // one is clicked.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = DialogListExtKt.getRecyclerView(dialog);
        items.measure(0, 0);
        items.layout(0, 0, 1000, 1000);
        items.getChildAt(entry).performClick();
        // Idling the main looper lets the sheet opened by the click be added before the test looks
        // it up by tag.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoWindowShowsTheBusiness() {
        assertTrue(TestSupport.shows(map, "Distance: 1.50 KM"));
    }

    @Test
    public void ratingReachesTheServer() {
        choose(0);
        FragmentRateBusiness sheet = (FragmentRateBusiness) activity.getSupportFragmentManager().findFragmentByTag("rate");
        View view = sheet.requireView();
        // A rating of 4 and a description are set before submit; the thank-you text names the
        // business.
        view.<AppCompatRatingBar>findViewById(R.id.rating_input).setRating(4);
        view.<EditText>findViewById(R.id.description_input).setText("Great nyama choma");
        view.findViewById(R.id.submit).performClick();
        waitFor(() -> TestSupport.shows(activity.getWindow().getDecorView(), "Thank you for rating Kilimanjaro Grill"));
    }

    @Test
    public void reportNeedsADescription() {
        choose(1);
        FragmentReportBusiness sheet = (FragmentReportBusiness) activity.getSupportFragmentManager().findFragmentByTag("report");
        View view = sheet.requireView();
        TestSupport.LOG.clear();
        // An empty description is refused with a toast, and the sheet stays added.
        view.findViewById(R.id.submit).performClick();
        assertEquals("Write something", ShadowToast.getTextOfLatestToast());
        assertTrue(sheet.isAdded());
        view.<EditText>findViewById(R.id.description_input).setText("Closed for months");
        view.findViewById(R.id.submit).performClick();
        waitFor(() -> TestSupport.shows(activity.getWindow().getDecorView(), "Kilimanjaro Grill was reported, thank you"));
        // The backend logs the report with the business name and the description, checked after
        // the thank-you text appears.
        assertTrue(TestSupport.LOG.contains("Report on Kilimanjaro Grill: Closed for months"));
    }
}
