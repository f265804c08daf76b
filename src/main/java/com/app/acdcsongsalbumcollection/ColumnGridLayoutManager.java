package com.app.acdcsongsalbumcollection;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid that, in landscape, picks the column count whose column width comes closest to the
 * portrait column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Mirrors the last value passed to setSpanCount and serves as the desired count for
     * recalculation.
     */
    protected int spanCount;
    /**
     * A weak reference, so a detached RecyclerView can be collected. It is empty until the manager
     * is attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }


    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            View recyclerView = this.recyclerView;
            // removeOnGlobalLayoutListener exists only from API 16. The listener removes itself so
            // it runs once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(
                    ColumnGridLayoutManager.this
                    .calculateSpanCount(ColumnGridLayoutManager.this.spanCount)
            );
        }
    }


    /* Calculates the best number of columns to split the grid into
         based on the desired column width. */
    protected final int calculateSpanCount(int spanCount) {

        // If the RecyclerView containing the GridLayout doesn't yet
        // have a width, the number of columns cannot be calculated.
        // In this case, the number of columns is left as desired and
        // recalculated once the recycler view has been laid out
        // and its width is available.
        final RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return spanCount;
        }
        else if(recyclerView.getWidth() == 0){
            // With no width yet, the count is recalculated after the next layout pass.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if(DisplayUtils.isLandscape(context)) {
            // Landscape mode.
            final int width = recyclerView.getWidth();

            // Desired width of a column in the grid.
            final int columnWidthShortestDp = DisplayUtils.getPortraitWidth(context) / spanCount;

            int newSpanCount = spanCount;
            int lastDeltaFirstColumnWidth = Integer.MAX_VALUE;
            int bestSpanCount = newSpanCount;
            int bestDeltaFirstColumnWidth = Integer.MAX_VALUE;

            // Tries up to 8 more columns than desired and keeps the count
            // whose column width comes closest to the desired width.
            while(newSpanCount < spanCount + 9) {
                int proposedFirstColumnWidth = width / newSpanCount;
                int deltaFirstColumnWidth = Math.abs(proposedFirstColumnWidth - columnWidthShortestDp);
                if(deltaFirstColumnWidth < bestDeltaFirstColumnWidth){
                    bestDeltaFirstColumnWidth = deltaFirstColumnWidth;
                    bestSpanCount = newSpanCount;
                }
                else if(deltaFirstColumnWidth > lastDeltaFirstColumnWidth){
                    break;
                }
                lastDeltaFirstColumnWidth = deltaFirstColumnWidth;
                newSpanCount++;
            }
            return bestSpanCount;
        }

        // Portrait mode.
        // In portrait the desired count is kept unchanged.
        return spanCount;
    }


    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // Recalculated on attach because the width and orientation may have changed.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount){
        super.setSpanCount(spanCount);

        // Stored after the super call. Calculated counts are set through super alone, so
        // calculateSpanCount always starts from the desired count.
        this.spanCount = spanCount;
    }



}
