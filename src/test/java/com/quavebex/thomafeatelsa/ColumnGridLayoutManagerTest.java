/*
 * Checks the span count that a ColumnGridLayoutManager built for 3 columns reports on Robolectric
 * screens of set width. The manager is set either before or after the RecyclerView is first shown,
 * and the count is read after the view is detached and attached again.
 */
package com.quavebex.thomafeatelsa;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A visible activity whose content is a RecyclerView with the given layout manager, set before
     * or after the view is laid out.
     */
    private static int spanCount(boolean beforeLayout) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        RecyclerView recyclerView = new RecyclerView(controller.get());
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(controller.get(), 3);
        if (beforeLayout)
            recyclerView.setLayoutManager(layoutManager);
        controller.get().setContentView(recyclerView);
        controller.start().resume().visible();
        AndroidHost.idle();
        // Set after the first layout, the manager gets onAttachedToWindow from setLayoutManager
        // itself, because the stub RecyclerView forwards it when the view is already attached.
        if (!beforeLayout)
            recyclerView.setLayoutManager(layoutManager);
        // Attached again, the view starts over from the preferred count
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w720dp-xhdpi")
    public void aWideScreenGetsMoreColumns() {
        // At 720dp, twice the 360dp width at which the test below expects 3, both orders of
        // setting the manager must give 6.
        assertEquals(6, spanCount(false));
        assertEquals(6, spanCount(true));
    }

    @Test
    @Config(qualifiers = "w360dp-xhdpi")
    public void theReferenceWidthKeepsTheSpanCount() {
        assertEquals(3, spanCount(true));
    }
}
