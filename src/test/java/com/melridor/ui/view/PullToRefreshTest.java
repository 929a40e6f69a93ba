/*
 * Inflates the health fragment's layout into a plain Activity and checks that, after layout, the
 * PullToRefresh view is scrolled down by exactly its header's height, which leaves the header out
 * of sight until pulled.
 */
package com.melridor.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.melridor.run.general.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

    /** The health page's pull-to-refresh, inflated through R, hides its header once laid out. */
    @Test
    public void layoutHidesTheHeaderUntilPulled() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(R.layout.fragment_health);
        // Idling runs the layout pass; before it the header has no measured height.
        shadowOf(Looper.getMainLooper()).idle();
        PullToRefresh refresh = (PullToRefresh) activity.findViewById(R.id.pulltorefresh);
        View header = activity.findViewById(R.id.tv_health_progress_status);
        assertTrue(header.getHeight() > 0);
        // A scrollY equal to the header height places the header just above the visible area.
        assertEquals(header.getHeight(), refresh.getScrollY());
    }
}
