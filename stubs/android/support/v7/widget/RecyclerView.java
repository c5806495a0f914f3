/*
 * Stand-in for the Android support library's RecyclerView, which no reachable registry serves.
 * It keeps its adapter and layout manager and tells the layout manager when the view is attached
 * to and detached from a window. Laying out child views is a renderer's part and is not rebuilt:
 * each child simply fills the view.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {

	private Adapter adapter;
	private LayoutManager layoutManager;
	private final Recycler recycler = new Recycler();

	public RecyclerView(Context context) {
		super(context);
	}

	public RecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setLayoutManager(LayoutManager layout) {
		// Passing the current manager detaches and reattaches it; the library returns early then,
		// and throws for a manager another RecyclerView holds.
		if (layoutManager != null && isAttachedToWindow()) {
			layoutManager.onDetachedFromWindow(this, recycler);
		}
		layoutManager = layout;
		if (layoutManager != null && isAttachedToWindow()) {
			layoutManager.onAttachedToWindow(this);
		}
	}

	public LayoutManager getLayoutManager() {
		return layoutManager;
	}

	public void setAdapter(Adapter adapter) {
		swapAdapter(adapter, true);
	}

	public Adapter getAdapter() {
		return adapter;
	}

	/** Replaces the adapter; with removeAndRecycleExistingViews the current views are dropped. */
	public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
		if (removeAndRecycleExistingViews) {
			removeAllViews();
		}
		this.adapter = adapter;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (layoutManager != null) {
			layoutManager.onAttachedToWindow(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (layoutManager != null) {
			layoutManager.onDetachedFromWindow(this, recycler);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	public abstract static class Adapter {
	}

	public final class Recycler {
	}

	/** Its window hooks are for subclasses; the base has nothing to do in them. */
	public abstract static class LayoutManager {

		public void onAttachedToWindow(RecyclerView view) {
		}

		public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
		}
	}
}
