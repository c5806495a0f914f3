package com.talvotro.roro;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A layout manager for RecyclerView that adjusts its span count so that
 * the width of its columns comes close to the screen width divided by
 * the requested span count.
 *
 * Starting from the requested span count, up to nine span counts are
 * tried. The search stops as soon as the difference in column width
 * starts growing again, and the closest match found so far is used.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    /**
     * This field has no initializer, so the value stored by the overridden setSpanCount during the
     * super constructor is kept.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(final int windowSpanCount)
    {
        final int validTestSpans = 9;

        RecyclerView recycler = this.recyclerRef.get();
        if (recycler == null) {
            // Without an attached RecyclerView the requested count is returned unchanged.
            return windowSpanCount;
        }

        // The width is not known before the first layout pass, so try again then
        if (recycler.getWidth() == 0) {
            // The listener removes itself after its first call, so it recalculates only once per
            // zero-width attempt.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recycler));
            return windowSpanCount;
        }

        Context context = recycler.getContext();
        if (DisplayHelper.isLargeScreen(context)) {
            int windowWidth = recycler.getWidth();
            // The target width comes from the whole screen, while each candidate width comes from
            // the RecyclerView's own width. For example, a 1200 px screen with 3 spans gives a
            // target of 400. A 1000 px view then gives 333 (delta 67) at 3 spans and 250 (delta
            // 150) at 4, so the search stops and keeps 3.
            int targetColumnWidth = DisplayHelper.getScreenWidth(context) / windowSpanCount;
            int calculatedSpanCount = windowSpanCount;
            int minDelta = Integer.MAX_VALUE;
            int lastDelta = Integer.MAX_VALUE;
            // Span counts from windowSpanCount to windowSpanCount + 8 are tried.
            for (int testSpansCount = windowSpanCount; testSpansCount < windowSpanCount + validTestSpans; testSpansCount++) {
                int testColumnWidth = windowWidth / testSpansCount;
                int delta = Math.abs(testColumnWidth - targetColumnWidth);

                if (minDelta > delta) {
                    minDelta = delta;
                    calculatedSpanCount = testSpansCount;
                } else if (delta > lastDelta) {
                    return calculatedSpanCount;
                }
                lastDelta = delta;
            }
            return calculatedSpanCount;
        }
        return windowSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);

        // Starts from the last span count set, which may already be a calculated one rather than
        // the first request.
        setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);

        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     *  An onGlobalLayoutListener implementation used to resize the LayoutManager.
     *
     *  The listener waits for the RecyclerView to be laid out once and then
     *  recalculates the span count from its width.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // removeGlobalOnLayoutListener is the only option before API 16
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // This manager registered the listener; the view may hold another one by now.
            // Recalculate the span count now that the width is known
            setSpanCount(calculateSpanCount(spanCount));


        }
    }
}
