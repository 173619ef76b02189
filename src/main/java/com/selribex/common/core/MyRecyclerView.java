/*
 * A RecyclerView that calls an OnBottomReachedListener whenever a downward scroll leaves the last
 * item on screen. Every constructor registers the same scrollListener, and the listener can be set
 * or replaced at any time; with none set, scrolling does nothing extra.
 */
package com.selribex.common.core;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyRecyclerView extends RecyclerView
{
    public interface OnBottomReachedListener
    {
        void onBottomReached(RecyclerView rv);
    }

    private OnBottomReachedListener onBottomReachedListener;

    private OnScrollListener scrollListener = new OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            super.onScrolled(recyclerView, dx, dy);
            // Only downward scrolls count, so scrolling back up near the end never fires.
            if (dy > 0)
            {
                int visibleItemCount = getLayoutManager().getChildCount();
                int totalItemCount = getLayoutManager().getItemCount();
                // The cast needs a LinearLayoutManager, or a subclass of it, set before scrolling.
                int firstVisibleItem = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();

                // visible + first >= total means the last item is on screen: 10 visible rows
                // starting at position 40 of 50 give 50 >= 50. Each further downward scroll event
                // at the end fires again, so the listener can be called several times.
                if ((visibleItemCount + firstVisibleItem) >= totalItemCount)
                {
                    if (onBottomReachedListener != null)
                    {
                        onBottomReachedListener.onBottomReached(recyclerView);
                    }

                }
            }
        }
    };

    public MyRecyclerView(Context context, AttributeSet attrs, int styleId)
    {
        super(context, attrs, styleId);
        addOnScrollListener(scrollListener);
    }

    public OnBottomReachedListener getOnBottomReachedListener()
    {
        return onBottomReachedListener;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener)
    {
        this.onBottomReachedListener = onBottomReachedListener;
    }

    public MyRecyclerView(Context context)
    {
        super(context);
        addOnScrollListener(scrollListener);
    }

    public MyRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        addOnScrollListener(scrollListener);
    }


}
