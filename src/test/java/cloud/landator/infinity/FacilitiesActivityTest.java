/*
 * Checks FacilitiesActivity in the two modes picked by the is-search extra: a category list that
 * uses the device location, and a text search. open() builds the activity from an intent and
 * clears TestSupport.LOG after setup, and loaded() waits for the adapter to fill, then lays the
 * list out by hand so its rows exist as child views. The tests read those rows, the ad pager's
 * visibility, and the service or activity the screen starts.
 */
package cloud.landator.infinity;

import static cloud.landator.infinity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cloud.landator.infinity.models.Facility;
import cloud.landator.infinity.models.FacilityName;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacilitiesActivityTest {

    @Before
    public void signIn() {
        TestSupport.signInOwner();
    }

    private FacilitiesActivity open(Intent intent) {
        FacilitiesActivity activity = Robolectric.buildActivity(FacilitiesActivity.class, intent).setup().get();
        TestSupport.LOG.clear();
        return activity;
    }

    private RecyclerView loaded(FacilitiesActivity activity) {
        RecyclerView list = activity.findViewById(R.id.facilities_list);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    @Test
    public void categoryListsItsBusinessesNearestFirstAndSuggestsOne() {
        // Grants fine location and feeds the GPS provider one fix at -0.1, 34.75 with a current
        // timestamp, so the category list can be ordered by distance from that point.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-0.1);
        here.setLongitude(34.75);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);
        // Only the name and the id 1 are set; the other seven arguments are null.
        FacilityName restaurants = new FacilityName("Restaurants", 1, null, null, null, null, null, null, null);
        FacilitiesActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), FacilitiesActivity.class)
                .putExtra("is-search", false).putExtra("selected-name", restaurants));
        RecyclerView list = loaded(activity);

        // Two businesses come back for this category, nearest first, its distance printed to two
        // decimals.
        assertEquals(2, list.getAdapter().getItemCount());
        View nearest = list.getChildAt(0);
        assertEquals("Name: Lakeside Fish Kitchen", ((TextView) nearest.findViewById(R.id.facility_name)).getText().toString());
        assertEquals("Distance: 2.20 KM", ((TextView) nearest.findViewById(R.id.facility_distance)).getText().toString());
        // The ad pager is visible when there are results; the empty search below expects it GONE.
        assertEquals(View.VISIBLE, activity.<ViewPager>findViewById(R.id.ad_view_pager).getVisibility());

        // The same fix reaches the GetSuggestion service through its my-latitude extra.
        Intent suggestion = shadowOf(activity).getNextStartedService();
        assertEquals(GetSuggestion.class.getName(), suggestion.getComponent().getClassName());
        assertEquals(-0.1, suggestion.getDoubleExtra("my-latitude", 0), 1e-9);

        // Tapping a row opens MapsActivity with that Facility as the facility-to-plot extra.
        nearest.performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("Lakeside Fish Kitchen", ((Facility) map.getSerializableExtra("facility-to-plot")).getName());
    }

    @Test
    public void searchListsMatchesWithoutALocation() {
        FacilitiesActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), FacilitiesActivity.class)
                .putExtra("is-search", true).putExtra("search-term", "paint"));
        RecyclerView list = loaded(activity);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Name: Mombasa Tools", ((TextView) list.getChildAt(0).findViewById(R.id.facility_name)).getText().toString());
        // No location is granted in this test, and the search starts no suggestion service.
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void searchWithoutMatchesShowsAnEmptyList() {
        FacilitiesActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), FacilitiesActivity.class)
                .putExtra("is-search", true).putExtra("search-term", "submarine"));
        // An empty result shows the No businesses found text with zero rows in the adapter.
        waitFor(() -> TestSupport.shows(activity.getWindow().getDecorView(), "No businesses found"));
        assertEquals(0, activity.<RecyclerView>findViewById(R.id.facilities_list).getAdapter().getItemCount());
        assertEquals(View.GONE, activity.<ViewPager>findViewById(R.id.ad_view_pager).getVisibility());
    }
}
