/*
 * Takes over the list's touch stream. ACTION_DOWN picks the row under the finger, and a mostly
 * horizontal move past the touch slop switches into sliding. From then on, events move that row
 * instead of reaching ListView. On release the row snaps back and, past the threshold, the
 * listener gets the adapter position and the direction; removing the item is left to the listener.
 */
package com.talterel.clean.booster.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows the user swipes out sideways. A row dragged further than a third of the
 * list's width goes to the RemoveListener with its direction; a shorter drag springs back. Taps and
 * vertical scrolls stay the ListView's own.
 */
public class SlideCutListView extends ListView {

    public enum SwipeDirection {
        LEFT, RIGHT
    }

    public interface RemoveListener {
        void onSlideRemove(SwipeDirection direction, int position);
    }

    private RemoveListener removeListener;
    /**
     * How far a finger may wander before it counts as a drag, in pixels, from the platform's
     * scaled configuration.
     */
    private int touchSlop;
    private float downX;
    private float downY;
    /**
     * Adapter position of the touched row, recorded at ACTION_DOWN and reported at release.
     */
    private int slidePosition;
    private View slideView;
    private boolean sliding;

    public SlideCutListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SlideCutListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideCutListView(Context context) {
        this(context, null);
    }

    public void setRemoveListener(RemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            // pointToPosition returns INVALID_POSITION (-1) between rows or below the last one;
            // getChildAt then returns null, so no slide can start.
            slidePosition = pointToPosition((int) downX, (int) downY);
            // Child views are indexed from the first visible row: position 12 with row 10 at the
            // top is child 2.
            slideView = getChildAt(slidePosition - getFirstVisiblePosition());
            sliding = false;
        }
        float dx = ev.getX() - downX;
        // Both checks must hold: with a slop of 8, dx 20 and dy 5 starts a slide, while dx 20 and
        // dy 30 stays a scroll.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !sliding && slideView != null
                && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
            // From here on the row follows the finger: the list's press and scroll are cancelled.
            sliding = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        if (!sliding) {
            return super.onTouchEvent(ev);
        }
        slideView.setTranslationX(dx);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            sliding = false;
            // The row is put back before the listener runs, so the listener sees it at rest.
            slideView.setTranslationX(0);
            // Uses the integer third of the width: a 720-pixel list needs more than 240 pixels,
            // and dx -300 reports LEFT. A cancel never removes a row.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dx) > getWidth() / 3
                    && removeListener != null) {
                removeListener.onSlideRemove(dx > 0 ? SwipeDirection.RIGHT : SwipeDirection.LEFT, slidePosition);
            }
        }
        return true;
    }
}
