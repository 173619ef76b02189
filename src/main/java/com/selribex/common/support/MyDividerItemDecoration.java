/*
 * Draws a horizontal divider drawable under the rows of a vertical RecyclerView list.
 * getItemOffsets reserves a strip at the bottom of each row as tall as the drawable, and onDraw
 * paints the drawable into that strip. Both methods apply the same rule: the first row is skipped
 * unless showFirst is set, and the last row unless showLast is set. A change to either flag takes
 * effect on the next layout and draw pass.
 */
package com.selribex.common.support;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class MyDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Its intrinsic height sets both the bottom offset reserved per row and the thickness that is
     * drawn.
     */
    private Drawable divider;
    private final Rect bounds = new Rect();
    private boolean showFirst = true;
    private boolean showLast = false;

    public boolean isShowFirst() {
        return showFirst;
    }

    public boolean isShowLast() {
        return showLast;
    }

    public void setShowFirst(boolean showFirst) {
        this.showFirst = showFirst;
    }

    public void setShowLast(boolean showLast) {
        this.showLast = showLast;
    }

    public MyDividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        c.save();
        final int left;
        final int right;
        // When the list clips to padding, the divider spans only the padded content width and the
        // canvas is clipped, so dividers never paint over the padding.
        if(parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            c.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
        }else {
            left = 0;
            right = parent.getWidth();
        }
        final int childCount = parent.getChildCount();
        // Skips rows whose adapter position gets no offset in getItemOffsets, following showFirst
        // and showLast.
        for(int i=0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);
            if((position == state.getItemCount() - 1 && !showLast) || (position == 0 && !showFirst))
                continue;
            parent.getDecoratedBoundsWithMargins(child, bounds);
            // The drawable sits at the bottom edge of the decorated bounds, shifted by
            // translationY so it follows rows during animations; with bounds.bottom 300 and a 2px
            // drawable it covers 298 to 300.
            final int bottom = (bounds.bottom + Math.round(child.getTranslationY()));
            final int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
        c.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The last-row test comes first, so a single row with showLast false gets no space even
        // when showFirst is true.
        if(parent.getChildAdapterPosition(view) == state.getItemCount() -1 && !showLast)
            outRect.setEmpty();
        else if(parent.getChildAdapterPosition(view) == 0 && !showFirst)
            outRect.setEmpty();
        else
            outRect.set(0,0,0,divider.getIntrinsicHeight());
    }
}
