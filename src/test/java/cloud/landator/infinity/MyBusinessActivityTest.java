/*
 * Signs the owner in, opens MyBusinessActivity and checks that the first three rows show Approved,
 * Pending Approval and Rejected in that order, coloured green, blue and red.
 */
package cloud.landator.infinity;

import static cloud.landator.infinity.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyBusinessActivityTest {

    @Test
    public void listsOwnBusinessesWithTheirApprovalState() {
        TestSupport.signInOwner();
        MyBusinessActivity activity = Robolectric.buildActivity(MyBusinessActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.my_business_list);
        // At least three rows are awaited and any beyond the third are ignored; the list is laid
        // out by hand so getChildAt finds them.
        waitFor(() -> list.getAdapter().getItemCount() >= 3);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        String[] expected = {"Approved", "Pending Approval", "Rejected"};
        int[] colours = {R.color.green, R.color.blue, R.color.red};
        for (int i = 0; i < 3; i++) {
            TextView approval = list.getChildAt(i).findViewById(R.id.facility_approval);
            assertEquals(expected[i], approval.getText().toString());
            assertEquals(ContextCompat.getColor(activity, colours[i]), approval.getCurrentTextColor());
        }
    }
}
