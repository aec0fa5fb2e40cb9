/*
 * Extends GridLayoutManager so that, on large screens, it may raise the column count until the
 * columns on the RecyclerView come close to the width a column would have across the full screen
 * at the base count. The base count is kept in spanCount by the overridden setSpanCount, while the
 * widened count is passed only to super.setSpanCount. The count is recomputed on attach, and if
 * the view has no width yet, a one-shot global layout listener repeats the computation after
 * layout.
 */
package com.mivorio.dev628657.app616871;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The base count from the last setSpanCount call; computeSpanCount always starts from it.
     */
    protected int spanCount;
    /**
     * A weak reference, so a view that is no longer used is not kept alive; an empty reference
     * makes computeSpanCount return the base count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * A one-shot listener: it removes itself on its first callback and then applies the
         * computed count.
         */
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener(android.view.ViewTreeObserver.OnGlobalLayoutListener) was introduced in version 16, use the deprecated one if it's below version 16
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The widened count goes to the grid alone; spanCount stays the base.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * For example, with a target column width of 400 and a view 2000 wide, counts 3, 4 and 5 give
     * differences of 266, 100 and 0, and 6 gives 67, which is larger than the last difference, so
     * 5 is returned. Ties keep the smaller count, and the result stays between spanCount and
     * spanCount + 8.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        } else {
            int rvWidth = recyclerView.getWidth();
            // A width of 0 means the view has not been laid out yet, so the base count is used for
            // now and the listener recomputes after layout.
            if (rvWidth == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
                return spanCount;
            } else {
                Context context = recyclerView.getContext();
                if (ScreenUtils.isLargeScreen(context)) {
                    int columnScreenWidth = ScreenUtils.getScreenWidth(context) / spanCount;
                    int columnCount = spanCount;
                    int minWidthDiff = Integer.MAX_VALUE;
                    int lastWidthDiff = minWidthDiff;
                    // Try up to nine larger column counts and stop once the column width moves away from the target
                    for (int i = 0; i < 9; i++) {
                        int tryColumnCount = spanCount + i;
                        int tryColumnWidth = rvWidth / tryColumnCount;
                        int tryWidthDiff = Math.abs(tryColumnWidth - columnScreenWidth);
                        if (tryWidthDiff < minWidthDiff) {
                            columnCount = tryColumnCount;
                            minWidthDiff = tryWidthDiff;
                        } else if (tryWidthDiff > lastWidthDiff) {
                            return columnCount;
                        }
                        lastWidthDiff = tryWidthDiff;
                    }
                    return columnCount;
                } else {
                    return spanCount;
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // The reference must be set before computeSpanCount runs, or the computation would see no
        // view and return the base count.
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference makes any later computation fall back to the base count.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // The given count is applied as it is; widening happens only on attach or in the deferred
        // listener.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
