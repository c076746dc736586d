/*
 * Drives the category home screen under Robolectric against the in-memory backend that TestSupport
 * starts, with the seeded owner signed in before each test. openHome builds and resumes the
 * activity, then runs the main looper until the advert pager is visible. The tests cover the
 * listed categories and adverts, what a click on each advert does, logout from one and from two
 * activities, and whether destroying the activity ends the thread behind the advert slider.
 * Several checks match the request lines the server writes to TestSupport.LOG, so that log is
 * cleared just before the action whose lines a test waits for.
 */
package cloud.landator.infinity;

import static cloud.landator.infinity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cloud.landator.infinity.models.Facility;
import cloud.landator.infinity.models.FacilityName;
import cloud.landator.infinity.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SelectCategoryActivityTest {
    private SelectCategoryActivity activity;
    private ViewPager pager;

    @Before
    public void openHome() {
        // A live token is saved before the activity exists, because the server answers 401 to
        // every request outside the auth routes that lacks a known token.
        TestSupport.signInOwner();
        activity = Robolectric.buildActivity(SelectCategoryActivity.class).setup().get();
        pager = activity.findViewById(R.id.ad_view_pager);
        // setup() returns with the activity resumed, but the pager turns visible only after later
        // main-looper work. waitFor idles the looper until then and fails after 10 s.
        waitFor(() -> pager.getVisibility() == View.VISIBLE);
    }

    private void clickAdvert(int position) {
        // The request line "POST /promos/click" does not contain "clicked", and the server logs
        // "Advert <id> clicked N times" only after counting the click. With the log cleared first,
        // the wait ends only once this click has been counted.
        TestSupport.LOG.clear();
        ((View) pager.getAdapter().instantiateItem(pager, position)).findViewById(R.id.advert_image).performClick();
        waitFor(() -> TestSupport.LOG.stream().anyMatch(l -> l.contains("clicked")));
    }

    @Test
    public void listsCategoriesAndOpensOne() {
        RecyclerView list = activity.findViewById(R.id.facility_names);
        // A RecyclerView creates no row views until it is measured and laid out; the 1000 by 2000
        // box leaves room for the rows, so getChildAt(0) is the first row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The counts and the names below are what the test expects the server's seed data to
        // yield.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(2, pager.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("Restaurants", ((TextView) first.findViewById(R.id.facility_name)).getText().toString());
        first.performClick();
        // Robolectric records started intents instead of launching them; getNextStartedActivity
        // takes the oldest recorded one, or null if there is none.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacilitiesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Restaurants", ((FacilityName) next.getSerializableExtra("selected-name")).getName());
    }

    @Test
    public void advertOfPromoTypeOneIsOnlyLogged() {
        clickAdvert(0);
        // Position 0 is expected to hold the advert of promo type 1, whose click only reaches the
        // server. Null here means that no activity was started by the time the click was logged.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void otherAdvertOpensTheMap() {
        clickAdvert(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), next.getComponent().getClassName());
        // The server builds each advert from its business's fields, so the Facility's name is the
        // business's name.
        assertEquals("Mombasa Tools", ((Facility) next.getSerializableExtra("facility-to-plot")).getName());
    }

    @Test
    public void logoutEndsTheSession() {
        TestSupport.LOG.clear();
        shadowOf(activity).clickMenuItem(R.id.options_logout);
        // getLatestDialog is the last dialog shown; it must already be dismissed when the menu
        // click returns.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The saved token must be empty right after the click, before any reply from the server
        // has been handled.
        assertEquals("", new PrefManager(activity).getToken());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The server logs each request as "METHOD path", so this waits until the logout request
        // has actually arrived.
        waitFor(() -> TestSupport.LOG.contains("POST /auth/logout"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutOfASessionEndedElsewhereIsReported() {
        SelectCategoryActivity other = Robolectric.buildActivity(SelectCategoryActivity.class).setup().get();
        TestSupport.LOG.clear();
        shadowOf(activity).clickMenuItem(R.id.options_logout);
        // The server drops a token only when a logout request arrives. Waiting for that line makes
        // sure the second activity's logout comes after the session has already ended.
        waitFor(() -> TestSupport.LOG.contains("POST /auth/logout"));
        shadowOf(other).clickMenuItem(R.id.options_logout);
        waitFor(() -> TestSupport.shows(other.getWindow().getDecorView(), "Unable to log out"));
    }

    private static Set<Thread> timers() {
        // java.util.Timer names an unnamed thread "Timer-" plus a counter, so this gathers every
        // such thread in the JVM, including threads from other tests.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void leavingHomeStopsTheAdvertTimer() throws InterruptedException {
        // Timer threads that already exist are removed from the set, so only threads started by
        // the activity built next are checked.
        Set<Thread> others = timers();
        ActivityController<SelectCategoryActivity> home = Robolectric.buildActivity(SelectCategoryActivity.class).setup();
        waitFor(() -> timers().size() > others.size());
        Set<Thread> slider = timers();
        slider.removeAll(others);
        // This runs onPause, onStop and onDestroy in order, as leaving the screen would.
        home.pause().stop().destroy();
        for (Thread timer : slider) {
            // join waits up to 5 s. The thread of a cancelled Timer ends on its own, so a thread
            // still alive after that fails the test.
            timer.join(5000);
            assertFalse(timer.isAlive());
        }
    }
}
