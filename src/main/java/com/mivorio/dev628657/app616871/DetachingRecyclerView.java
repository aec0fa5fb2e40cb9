package com.mivorio.dev628657.app616871;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Simple extension of the RecyclerView that releases its adapter when it is detached from the
 * window.
 *
 */

public class DetachingRecyclerView extends RecyclerView
{
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public DetachingRecyclerView(Context context, AttributeSet attributeSet, int defaultStyle)
    {
        super(context, attributeSet, defaultStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Runs after the superclass detach has finished. Passing true also removes and recycles
        // the current item views, so the adapter and its views are let go together.
        swapAdapter(null, true);
    }
}
