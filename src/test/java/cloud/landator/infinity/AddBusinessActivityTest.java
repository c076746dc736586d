/*
 * Drives the add-business wizard end to end under Robolectric against the backend that TestSupport
 * starts. step() returns the fragment the navigation host is showing, so each test can check which
 * of the three pages (details, location, extras) is current after a click on next or submit. The
 * main test fills each page, checks that one missing field keeps the wizard in place, submits, and
 * then reads MyBusinessActivity's list for the new entry awaiting approval. Two shorter tests
 * cover a details page with no categories and an activity destroyed while its categories request
 * is held back.
 */
package cloud.landator.infinity;

import static cloud.landator.infinity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import cloud.landator.infinity.fragments.FragmentBusinessDetails;
import cloud.landator.infinity.fragments.FragmentExtras;
import cloud.landator.infinity.fragments.FragmentLocation;

import com.jaredrummler.materialspinner.MaterialSpinner;
import com.google.android.material.textfield.TextInputLayout;
import com.tayfuncesur.stepper.Stepper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AddBusinessActivityTest {
    private AddBusinessActivity activity;

    /**
     * Waits until the NavHostFragment's child manager has a primary navigation fragment, so a call
     * made right after setup does not get null, then returns it.
     */
    private Fragment step() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        waitFor(() -> host.getChildFragmentManager().getPrimaryNavigationFragment() != null);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private void type(int id, String text) {
        activity.<EditText>findViewById(id).setText(text);
    }

    /**
     * Clicks a time button, then confirms the latest dialog with its positive button, accepting
     * the picker's preset time; the cast fails if the click opened no TimePickerDialog.
     */
    private void pickTime(int button) {
        activity.findViewById(button).performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void wizardSendsThePendingBusiness() {
        TestSupport.signInOwner();
        activity = Robolectric.buildActivity(AddBusinessActivity.class).setup().get();
        assertTrue(step() instanceof FragmentBusinessDetails);
        waitFor(() -> activity.<MaterialSpinner>findViewById(R.id.type_button).getItems() != null);

        type(R.id.name_input, "Kisumu Bakery");
        type(R.id.number_of_employees_input, "4");
        type(R.id.contact_input, "0744000555");
        // Services is left empty here, so next must set the error on its layout and keep the
        // details page.
        activity.findViewById(R.id.next).performClick();
        assertEquals("Please specify services/goods sold",
                activity.<TextInputLayout>findViewById(R.id.services_parent).getError().toString());
        assertTrue(step() instanceof FragmentBusinessDetails);
        type(R.id.services_input, "Bread, cakes");
        activity.findViewById(R.id.next).performClick();
        assertTrue(step() instanceof FragmentLocation);
        // The Stepper counts from zero, so the location page is step 1.
        assertEquals(1, activity.<Stepper>findViewById(R.id.Stepper).getCurrentStep());

        // A down and an up event at the centre of the map fragment's view pick a point, which the
        // label shows to five decimals.
        View map = step().getChildFragmentManager().findFragmentById(R.id.location_map).requireView();
        waitFor(() -> map.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        assertEquals("Picked: -1.29210, 36.82190", activity.<TextView>findViewById(R.id.picked_location).getText().toString());
        type(R.id.town_input, "Kisumu");
        type(R.id.location_input, "Oginga Odinga Street");
        // County is still empty, so next must fail on that field alone.
        activity.findViewById(R.id.next).performClick();
        assertEquals("Please specify the county", activity.<TextInputLayout>findViewById(R.id.county_parent).getError().toString());
        assertTrue(step() instanceof FragmentLocation);
        type(R.id.county_input, "Kisumu");
        activity.findViewById(R.id.next).performClick();
        assertTrue(step() instanceof FragmentExtras);
        assertEquals(2, activity.<Stepper>findViewById(R.id.Stepper).getCurrentStep());

        // Only the opening time is set, so submit must leave the wizard on the extras page.
        pickTime(R.id.opening_weekday);
        activity.findViewById(R.id.submit).performClick();
        assertTrue(step() instanceof FragmentExtras);
        pickTime(R.id.closing_weekday);
        activity.findViewById(R.id.saturday_toggle).performClick();
        activity.findViewById(R.id.sunday_toggle).performClick();
        // Clearing the log first means the wait below is met only by this submit's request.
        TestSupport.LOG.clear();
        activity.findViewById(R.id.submit).performClick();
        waitFor(() -> TestSupport.LOG.contains("POST /businesses/new"));

        // The new business is expected as the fourth row, after the three listed before it.
        MyBusinessActivity mine = Robolectric.buildActivity(MyBusinessActivity.class).setup().get();
        RecyclerView list = mine.findViewById(R.id.my_business_list);
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // RecyclerView makes its child views only on layout, and there is no real window here, so
        // the list is measured and laid out by hand before getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        View added = list.getChildAt(3);
        assertEquals("Name: Kisumu Bakery", ((TextView) added.findViewById(R.id.facility_name)).getText().toString());
        assertEquals("Pending Approval", ((TextView) added.findViewById(R.id.facility_approval)).getText().toString());
    }

    @Test
    public void nextWithoutCategoriesStaysOnTheDetails() {
        // No sign-in happens here; the test waits for the No categories found toast before filling
        // every text field.
        TestSupport.server();
        activity = Robolectric.buildActivity(AddBusinessActivity.class).setup().get();
        assertTrue(step() instanceof FragmentBusinessDetails);
        waitFor(() -> "No categories found".equals(ShadowToast.getTextOfLatestToast()));
        type(R.id.name_input, "Kisumu Bakery");
        type(R.id.number_of_employees_input, "4");
        type(R.id.contact_input, "0744000555");
        type(R.id.services_input, "Bread, cakes");
        activity.findViewById(R.id.next).performClick();
        assertTrue(step() instanceof FragmentBusinessDetails);
    }

    @Test
    public void leavingBeforeTheCategoriesArriveIsSafe() {
        TestSupport.signInOwner();
        BackendServer server = TestSupport.server();
        TestSupport.LOG.clear();
        // The server answers one request at a time, so holding it keeps the categories back.
        synchronized (server) {
            ActivityController<AddBusinessActivity> controller = Robolectric.buildActivity(AddBusinessActivity.class).setup();
            activity = controller.get();
            assertTrue(step() instanceof FragmentBusinessDetails);
            // The activity is paused, stopped and destroyed while the server is still held, so the
            // categories reply can only arrive afterwards.
            controller.pause().stop().destroy();
        }
        // Once released, the server logs the categories request; the extra second of polling gives
        // its reply time to reach the destroyed activity, and the test asserts nothing beyond
        // getting through that second.
        waitFor(() -> TestSupport.LOG.contains("GET /categories"));
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }
}
