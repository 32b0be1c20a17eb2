/*
 * Stand-in for the support library's GridLayoutManager (android.support.v7), which no registry
 * here serves: it keeps the span count and lays out nothing.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Unchecked here; the library throws below one.
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
