/*
 * Checks ColumnGridLayoutManager's span count under Robolectric screen qualifiers, and checks that
 * DetachingRecyclerView lets go of its adapter and children once it is removed from its parent.
 * attach places a grid that asks for 3 spans in a FrameLayout of fixed pixel width. It then runs
 * the main looper so that layout happens and the manager can recount its spans.
 */
package com.talvotro.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	/**
	 * JUnit builds a new test instance for each test, so every test gets its own activity that has
	 * already been set up.
	 */
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** Attaches a grid of 3 requested spans, of the given width, to the activity's window and lays it out. */
	DetachingRecyclerView attach(int width)
	{
		DetachingRecyclerView view = new DetachingRecyclerView(activity);
		view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
		FrameLayout content = new FrameLayout(activity);
		content.addView(view, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
		activity.setContentView(content);
		// Layout is posted to the main looper, so without this idle the span count would still be
		// the requested 3.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	int spans(int width)
	{
		return ((ColumnGridLayoutManager) attach(width).getLayoutManager()).getSpanCount();
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-large-land-mdpi")
	public void aLargeScreenRecalculatesTheSpanCountFromTheViewsWidth()
	{
		// On a large mdpi screen the count follows the view's width: 1000 px keeps 3, while 2400
		// px gives 6.
		assertEquals(3, spans(1000));
		assertEquals(6, spans(2400));
	}

	@Test
	@Config(qualifiers = "w1200dp-h800dp-normal-land-mdpi")
	public void aNormalScreenKeepsTheRequestedCount()
	{
		// With the normal size qualifier, even 2400 px leaves the requested 3.
		assertEquals(3, spans(2400));
	}

	@Test
	public void aManagerReplacedBeforeTheFirstLayoutKeepsItsCount()
	{
		DetachingRecyclerView view = new DetachingRecyclerView(activity);
		view.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
		activity.setContentView(view);
		// The replacement is set before the looper runs, so the first layout pass uses it, and the
		// old manager must not change its count of 1.
		GridLayoutManager replacement = new GridLayoutManager(activity, 1);
		view.setLayoutManager(replacement);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, replacement.getSpanCount());
	}

	@Test
	public void detachingDropsTheAdapterAndItsViews()
	{
		DetachingRecyclerView view = attach(500);
		view.setAdapter(new RecyclerView.Adapter() {});
		view.addView(new View(activity));
		((ViewGroup) view.getParent()).removeView(view);
		assertNull(view.getAdapter());
		assertEquals(0, view.getChildCount());
	}
}
