/*
 * Makes a WebView act as a nested-scrolling child, so a scrolling parent can take part of each
 * vertical drag. The NestedScrollingChild methods all delegate to a NestedScrollingChildHelper.
 * onTouchEvent starts a nested scroll on touch down, splits each move between parent and page, and
 * stops it when a pointer lifts or the gesture is cancelled. lastY and nestedOffset carry
 * coordinates from one event to the next, since the view itself may move on screen during a drag.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    public static final String TAG = NestedScrollWebView.class.getSimpleName();

    /**
     * lastY is the previous touch y, kept in the view's shifting frame; nestedOffset sums how far
     * parent scrolling moved this view during the current gesture.
     */
    private int lastY;
    /**
     * Reused output arrays, where index 1 holds the vertical values the parent fills in.
     */
    private final int[] scrollConsumed = new int[2];
    private final int[] scrollOffset = new int[2];
    private int nestedOffset;
    private NestedScrollingChildHelper childHelper;

    public NestedScrollWebView(Context context) {
        super(context);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The helper must exist before setNestedScrollingEnabled, which delegates to it.
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        boolean returnValue = false;
        // A copy taken before the original is offset, so moves hand super a separate event
        // adjusted by this gesture's own parent shifts.
        final MotionEvent vtev = MotionEvent.obtain(event);
        final int action = MotionEventCompat.getActionMasked(event);
        // A new gesture starts with no parent shift.
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffset = 0;
        }
        final int y = (int) event.getY();
        // Moves the event by the accumulated parent shift, so positions stay consistent while the
        // view moves.
        event.offsetLocation(0, nestedOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive means the finger moved up, scrolling content down. Example: lastY 500,
                // y 480 gives 20; if the parent pre-consumes 8, 12 remains for the page.
                int deltaY = lastY - y;
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffset += scrollOffset[1];
                }
                int oldY = getScrollY();
                // Subtracting the parent's shift keeps the next delta from counting the view's own
                // movement as finger movement.
                lastY = y - scrollOffset[1];
                // Example: at scrollY 0 a deltaY of -20 clamps to 0, so dyConsumed is 0 and -20 is
                // passed to the parent as unconsumed.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    lastY -= scrollOffset[1];
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffset += scrollOffset[1];
                }
                returnValue = super.onTouchEvent(vtev);
                vtev.recycle();
                break;
            // Extra pointers, lift and cancel all end the nested scroll before the WebView handles
            // the event.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
        }
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
