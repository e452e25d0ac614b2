/*
 * Grid layout manager that treats the requested span count as a minimum and, on large screens,
 * raises it so each column's width comes close to a target worked out from a reference width. It
 * holds its RecyclerView weakly while attached. It recomputes the count on attach, or after the
 * next global layout when the view's width is still zero.
 */
package com.calrirex.best_phone_ringtones;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager never keeps a detached view alive; the reference is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView rv;

        public SpanCountUpdater(RecyclerView rv) {
            this.rv = rv;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Removes itself before recomputing, so each registered listener runs once; the older
            // method name is used below API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                rv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls the grid's own setSpanCount, bypassing the override so the requested minimum
            // kept in spanCount stays the same.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only the requested count is stored; the computed one goes to super.setSpanCount, so
        // every recomputation starts from the requested count as the minimum.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns minimumSpanCount unchanged when detached, not yet laid out, or not on a large
     * screen; it must be positive because it is used as a divisor.
     */
    protected final int computeSpanCount(int minimumSpanCount) {
        RecyclerView rv = this.recyclerViewRef.get();
        if (rv == null) {
            return minimumSpanCount;
        }
        else if (rv.getWidth() == 0) {
            // Not laid out yet: recompute once the width is known
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            return minimumSpanCount;
        }

        Context ctx = rv.getContext();
        if (DisplayUtils.isLargeScreen(ctx)) {
            int width = rv.getWidth();

            int targetWidth = DisplayUtils.getReferenceWidth(ctx) / minimumSpanCount;

            // Try up to 9 span counts and keep the one whose column width is closest
            // to the target; stop as soon as the difference starts growing again
            int smallestDifference = Integer.MAX_VALUE;
            int previousDifference = Integer.MAX_VALUE;
            int bestSpanCount = minimumSpanCount;
            int difference;
            for (int i = minimumSpanCount; i < minimumSpanCount + 9; i++) {
                // Example: with a reference width of 1200, minimum 2 and view width 1800, the
                // target is 600; i=2 gives 900 (difference 300), i=3 gives 600 (difference 0,
                // kept), i=4 gives 450 (difference 150, more than 0), so the loop stops and
                // returns 3.
                difference = Math.abs(width / i - targetWidth);

                if (difference < smallestDifference) {
                    bestSpanCount = i;
                    smallestDifference = difference;
                }
                else if (difference > previousDifference) {
                    break;
                }
                previousDifference = difference;
            }

            return bestSpanCount;
        }

        return minimumSpanCount;
    }
}
