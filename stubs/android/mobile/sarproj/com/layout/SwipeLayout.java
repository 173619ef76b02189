// Stand-in for sarproj's SwipeLayout: a FrameLayout whose first child is the hidden side and last child the
// surface. A horizontal drag slides the surface (translationX) towards the side away from the hidden view, by up
// to the hidden view's width; on release it settles open past half way, else closed. close() slides it back.
package mobile.sarproj.com.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    private static final long SETTLE_MS = 200;

    private final int touchSlop;
    private float downX;
    private float downY;
    private float downTranslation;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void close() {
        View surface = surface();
        if (surface != null) {
            surface.animate().translationX(0f).setDuration(SETTLE_MS).start();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (surface() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - downX);
                if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return dragging;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = surface();
        if (surface == null) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        } else if (!dragging && action == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!dragging) {
            super.onTouchEvent(ev); // taps still reach this layout's own click listener
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            surface.setTranslationX(clamp(downTranslation + ev.getX() - downX));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            float open = openTranslation();
            boolean opened = open != 0f && surface.getTranslationX() / open > 0.5f;
            surface.animate().translationX(opened ? open : 0f).setDuration(SETTLE_MS).start();
            dragging = false;
        }
        return true;
    }

    private void startGesture(MotionEvent ev) {
        View surface = surface();
        surface.animate().cancel();
        downX = ev.getX();
        downY = ev.getY();
        downTranslation = surface.getTranslationX();
        dragging = false;
    }

    /** The surface is the last child; without a hidden child underneath there is nothing to swipe. */
    private View surface() {
        return getChildCount() >= 2 ? getChildAt(getChildCount() - 1) : null;
    }

    /** Fully open: the hidden view's width, to the left when it sits right of centre, else to the right. */
    private float openTranslation() {
        View hidden = getChildAt(0);
        float width = hidden.getWidth();
        boolean onRight = hidden.getLeft() + hidden.getWidth() / 2f > getWidth() / 2f;
        return onRight ? -width : width;
    }

    private float clamp(float translation) {
        float open = openTranslation();
        return open < 0f ? Math.max(open, Math.min(0f, translation)) : Math.min(open, Math.max(0f, translation));
    }
}
