/*
 * Grid layout manager that, once attached to a RecyclerView, can raise the span count so that
 * columns stay close to the width they would have across the whole display at the requested count.
 * The requested count lives in the spanCount field through the setSpanCount override. The adapted
 * count goes straight to the superclass, so the requested count is never overwritten. If the view
 * has no width yet, a one-shot global layout listener repeats the computation after the first
 * layout.
 */
package com.rennelin.dennycaknanmp3terbaru;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its span count to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Removes itself on its first callback, so each registration recomputes the count only once.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;
        
        public SpanCountListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout()
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Set past the override, so that spanCount keeps the default.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    /**
     * Weak so that the manager does not keep a detached view alive; reset to empty on detach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
    /**
     * The requested count, as last passed to setSpanCount; every adaptive computation starts from
     * it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount)
    {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int defaultSpanCount)
    {
        RecyclerView recyclerView = this.recyclerRef.get();
        
        if (recyclerView == null)
        {
            return defaultSpanCount;   // no view attached
        }
        else
        {
            if (recyclerView.getWidth() == 0)
            {
                ViewTreeObserver vto = recyclerView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
                return defaultSpanCount;   // the view is not laid out yet
            }
            else
            {
                Context context = recyclerView.getContext();

                if (DisplayUtils.isAdaptiveGridEnabled(context))
                {
                    // Pick the span count whose column width is closest to the
                    // column width of the display at the default span count
                    
                    int recyclerWidth = recyclerView.getWidth();
                    int displayWidth = DisplayUtils.getDisplayWidth(context);
                    
                    // Target column width: the display width split into the requested number of
                    // columns.
                    int adaptiveColumnWidth = displayWidth / defaultSpanCount;
                    int bestSpanCount = defaultSpanCount;
                    int bestProximity = Integer.MAX_VALUE;
                    int lastProximity = Integer.MAX_VALUE;
                    
                    // Tries the requested count and up to eight more, stopping once the distance
                    // from the target starts to grow. For example, a display width of 1080 and a
                    // default of 2 give a target of 540; a 1920-wide view scores 420, 100 and 60
                    // for 2, 3 and 4 columns, then 156 for 5, which breaks the loop and returns 4.
                    for (int i = 0; i < 9; ++i)
                    {
                        int testSpanCount = defaultSpanCount + i;
                        int testProximity = Math.abs((recyclerWidth / testSpanCount) - adaptiveColumnWidth);
                        
                        if (testProximity < bestProximity)
                        {
                            bestSpanCount = testSpanCount;
                            bestProximity = testProximity;
                        }
                        else
                        {
                            // Only a rise above the previous try ends the search; a tie lets it
                            // continue.
                            if (testProximity > lastProximity)
                            {
                                break;
                            }
                        }
                        lastProximity = testProximity;
                    }
                    return bestSpanCount;
                }
                else
                {
                    // No changes.
                    return defaultSpanCount;
                }
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
        // The adapted count is set past the override, so that spanCount keeps the default and a
        // repeat attach starts from it, not from the adapted count.
        int newSpanCount = computeSpanCount(this.spanCount);
        super.setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Drops the view, so computeSpanCount falls back to the default until the next attach.
        this.recyclerRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
