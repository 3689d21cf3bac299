/*
 * Extends GridLayoutManager so that, on large screens, the column count gives cells whose width is
 * closest to the screen width divided by the requested span count. The count is recomputed when
 * the layout manager is attached to a RecyclerView. If the view has not been measured yet, a
 * one-shot global layout listener reruns the computation after layout. The view is held weakly and
 * cleared on detach.
 */
package com.dravotra.djopusapakahitucinta.offline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    /**
     * Kept in step by setSpanCount, so each recomputation starts from the last count that was
     * applied, not from the constructor value.
     */
    protected int spanCount;

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);

        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    /**
     * Tries spanCount through spanCount + 8 and keeps the one whose cell width is nearest the
     * target. Example: view width 800, screen width 1200, spanCount 2 gives a target of 600. Trial
     * 2 gives 400 (difference 200), and trial 3 gives 266 (difference 334), which is worse, so 2
     * is returned. On screens that are not large, the input is returned unchanged.
     */
    protected final int computeSpanCount(int spanCount) {
        int newSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A width of 0 means the view has not been laid out yet. The input is returned for now,
        // and the listener recomputes once a width exists.
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return newSpanCount;
        }
        Context ctx = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(recyclerView.getContext())) {
            int totalSpace = recyclerView.getWidth();

            int targetCellSize = ScreenUtils.getScreenWidth(ctx) / spanCount;

            int diff = Integer.MAX_VALUE;
            int diffLowest = Integer.MAX_VALUE;

            int previousDiff = Integer.MAX_VALUE;

            // try up to 9 more columns, keeping the one whose cell size is closest to the target
            int span_count_bias = 9;
            for (int i = 0; i < span_count_bias; i++) {
                int trialSpanCount = spanCount + i;

                int cellSize = totalSpace / trialSpanCount;

                int diffCellSize = cellSize - targetCellSize;
                diff = Math.abs(diffCellSize);
                if (diff < diffLowest) {
                    newSpanCount = trialSpanCount;
                    diffLowest = diff;
                } else {
                    // Stops as soon as the difference starts rising, because later trials only
                    // make cells smaller.
                    if (diff > previousDiff) {
                        return newSpanCount;
                    }
                }
                previousDiff = diff;
            }
        }
        return newSpanCount;
    }

    /**
     * Uses the outer spanCount at layout time. Its setSpanCount call updates that field through
     * the override.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView view;

        public SpanCountLayoutListener(RecyclerView view) {
            this.view = view;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16. The listener is removed first,
            // so it runs once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager layoutManager = (GridLayoutManager) view.getLayoutManager();

            layoutManager.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }
}
