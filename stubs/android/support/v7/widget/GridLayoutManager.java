/*
 * Stand-in for the Android support library's GridLayoutManager, which no reachable registry
 * serves. It keeps the span count; laying out the grid is a renderer's part and is not rebuilt.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {

	private int spanCount;

	/** Stores the count through setSpanCount, so a subclass's override sees it. */
	public GridLayoutManager(Context context, int spanCount) {
		setSpanCount(spanCount);
	}

	public void setSpanCount(int spanCount) {
		// Accepts a count below 1, unlike the library, which throws IllegalArgumentException.
		this.spanCount = spanCount;
	}

	public int getSpanCount() {
		return spanCount;
	}
}
