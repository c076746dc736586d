package cloud.landator.infinity.recyclerview;

import android.view.View;

/** How a SimpleAdapter row is filled and what its taps do. */
public interface SimpleCallbacks {
    void bindView(View view, Object item, int position);

    void onViewClicked(View view, Object item, int position);

    void onViewLongClicked(View view, Object item, int position);
}
