package com.garveTo;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A <code>GridLayoutManager</code> which adjusts the number of columns to the width of the
 * attached <code>RecyclerView</code>.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * Constructor for a ColumnGridLayoutManager.
     *
     * @param context the <code>Context</code> to operate on
     * @param spanCount the number of columns
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        // The default that each computation starts from; a computed count does not replace it.
        this.spanCount  = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        // A weak reference keeps a detached RecyclerView collectable. It starts empty, so get() is
        // null before attach.
        this.recyclerViewRef  = new WeakReference<>(recyclerView);
        // The width is usually still 0 at attach time, in which case the listener recomputes after
        // layout.
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Once detached, computeSpanCount returns the default unchanged.
        this.recyclerViewRef  = new WeakReference<>(null);
    }
    
    protected final int computeSpanCount(int spanCountDefault) {
        
        // spanCountDefault must be positive, because it divides the screen width below.
        int spanCountResult  = spanCountDefault;
        
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCountResult;
        }
        
        // Width is 0 before the first layout; the listener recomputes once it is known.
        if (recyclerView.getWidth() == 0) {
            // Recalculate once the view has been laid out
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanRecalcListener(recyclerView));
            return spanCountResult;
        }
        
        Context context = recyclerView.getContext();
        
        if (DisplayUtils.isAdaptiveLayout(context)) {
            
            final int RECYCLER_VIEW_WIDTH                = recyclerView.getWidth();
            
            final int NUMBER_OF_SPANS_IN_RANGE             = 9;
            final int NUMBER_OF_SPANS_DEFAULT              = spanCountDefault;
            
            final int SPAN_COUNT_MIN             = NUMBER_OF_SPANS_DEFAULT;
            // Example: a screen width of 1080 with default 3 gives a best width of 360. For a view
            // width of 2160, candidates 3, 4, 5, 6 and 7 give 720, 540, 432, 360 and 308, with
            // differences 360, 180, 72, 0 and 52. The loop stops at 7 and the result is 6.
            final int SPAN_WIDTH_BEST            = DisplayUtils.getScreenWidth(context) / NUMBER_OF_SPANS_DEFAULT;
            int differenceAbsoluteBest           = Integer.MAX_VALUE;
            int differenceAbsolutePrevious       = Integer.MAX_VALUE;
            spanCountResult  = NUMBER_OF_SPANS_DEFAULT;
            
            // Pick the span count whose column width is closest to the preferred width
            for ( int i = 0;  i < NUMBER_OF_SPANS_IN_RANGE;  i++ ) {
                // Candidates run from the default up to default + 8.
                int spanCountCandidate             = SPAN_COUNT_MIN + i;
                int spanWidthCandidate             = RECYCLER_VIEW_WIDTH / spanCountCandidate;
                int spanWidthCandidateDifference   = Math.abs(spanWidthCandidate - SPAN_WIDTH_BEST);
                // A strict comparison keeps the smaller count on ties.
                boolean spanWidthDifferenceSmaller          = (spanWidthCandidateDifference < differenceAbsoluteBest);
                if ( spanWidthDifferenceSmaller) {
                    differenceAbsoluteBest      = spanWidthCandidateDifference;
                    spanCountResult             = spanCountCandidate;
                } else if (spanWidthCandidateDifference > differenceAbsolutePrevious) {
                    // The difference grows again, no better candidate follows
                    break;
                }
                differenceAbsolutePrevious  = spanWidthCandidateDifference;
            }
        
        }
        
        return spanCountResult;
    }

    /**
     * Listener that recalculates the span count once after the layout is complete.
     */
    protected final class SpanRecalcListener implements ViewTreeObserver.OnGlobalLayoutListener {
        
        private RecyclerView recyclerView;
        
        public SpanRecalcListener(RecyclerView recyclerView) {
            this.recyclerView  = recyclerView;
        }
        
        @Override public final void onGlobalLayout() {
            
            // Stop listening for layout making this a one-time execution
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ( (GridLayoutManager) recyclerView.getLayoutManager() ).setSpanCount( computeSpanCount(spanCount) );
        }
        
    }

}
