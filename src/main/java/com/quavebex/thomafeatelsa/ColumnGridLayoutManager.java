/*
 * Grid layout manager that can widen its span count so that columns come out near a reference
 * column width once it is attached to a measured RecyclerView. setSpanCount records the preferred
 * count, and attaching recomputes from it. While the view has no width yet, a one-shot global
 * layout listener retries the recompute after layout. Adjusted counts go straight to the
 * superclass, so the preferred count stays the base of every recompute.
 */
package com.quavebex.thomafeatelsa;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
	/**
	 * Held weakly so the manager does not keep a detached view alive; on detach it is replaced
	 * with an empty reference, so computeSpanCount falls back to the preferred count.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = 
			new WeakReference<RecyclerView>(null);
	protected int spanCount;
	
	public ColumnGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}
	
	/**
	 * Tries the preferred count and the next eight counts, stopping early once the distance from
	 * the target column width starts to grow. Example: a reference width of 720 and a preferred
	 * count of 2 give a target of 360. On a view 1080 wide, 2 gives 540 (off by 180), 3 gives 360
	 * (off by 0) and 4 gives 270 (off by 90, worse than before), so 3 is returned.
	 */
	protected final int computeSpanCount(int preferredSpanCount) {
		RecyclerView recyclerView = this.recyclerViewRef.get();
		if (recyclerView == null) return preferredSpanCount;
		// Each call made while the width is still zero registers another listener and keeps the
		// preferred count for now.
		if (recyclerView.getWidth() == 0) {
			// recyclerView not measured yet
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
					new GlobalLayoutListener(recyclerView));
			return preferredSpanCount;
		}
		Context context = recyclerView.getContext();
		if (DisplayUtils.shouldAdjustColumns(context)) {
			int recyclerWidth = recyclerView.getWidth();
			int preferredColumnWidth = DisplayUtils.getReferenceWidth(context) / preferredSpanCount;
			// try a few larger span counts and keep the one whose column width is closest
			int min = Integer.MAX_VALUE, bestSpanCount = preferredSpanCount;
			int previousDelta = Integer.MAX_VALUE;
			for (int k = 0; k < 9; k++) {
				int candidate = preferredSpanCount + k;
				int columnWidth = recyclerWidth / candidate;
				int delta = Math.abs(columnWidth - preferredColumnWidth);
				if (delta < min) {
					min = delta;
					bestSpanCount = candidate;
				} else if (delta > previousDelta) {
					return bestSpanCount;
				}
				previousDelta = delta;
			}
			return bestSpanCount;
		}
		return preferredSpanCount;
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		this.recyclerViewRef = new WeakReference<RecyclerView>(view);
		super.setSpanCount(this.computeSpanCount(this.spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, 
			RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int spanCount) {
		super.setSpanCount(spanCount);
		// Kept as the preferred count that each recompute starts from; adjusted counts are applied
		// through super so they do not replace it.
		this.spanCount = spanCount;
	}

	@SuppressWarnings("deprecation")
	protected final class GlobalLayoutListener implements
			ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView view;
		
		public GlobalLayoutListener(RecyclerView view) {
			this.view = view;
		}
		
		@Override
		public final void onGlobalLayout() {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				this.view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				this.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			ColumnGridLayoutManager.super.setSpanCount(
					ColumnGridLayoutManager.this.computeSpanCount(
							ColumnGridLayoutManager.this.spanCount));
		}
	}

}
