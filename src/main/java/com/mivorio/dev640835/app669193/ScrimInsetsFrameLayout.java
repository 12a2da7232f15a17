/*
 * Frame layout that records the system window insets it receives and paints the insetForeground
 * drawable over the four border strips they describe, on top of its children. fitSystemWindows
 * stores a copy of the insets, enables drawing when a drawable exists and schedules a redraw. draw
 * then paints the top, bottom, left and right strips. The drawable's callback is set on window
 * attach and cleared on detach, so the drawable can invalidate this view only while it is
 * attached.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect insets;
    private Rect tempBounds;
    private ScrimInsetsFrameLayout.InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.tempBounds = new Rect();
        this.init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.tempBounds = new Rect();
        this.init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Reads only insetForeground; with no value the drawable stays null and draw paints no
        // scrim.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if(a != null) {
            this.scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            a.recycle();
            this.setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        // Nothing is painted until fitSystemWindows has supplied insets.
        if(this.insets != null && this.scrimDrawable != null) {
            int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips at the visible edges when the content
            // is scrolled; save and restoreToCount undo the shift for later drawing.
            canvas.translate((float)this.getScrollX(), (float)this.getScrollY());
            // The top and bottom strips span the full width and own the corners. For example, at
            // 1080x1920 with insets top 63, bottom 126, left 0 and right 0, the strips are top
            // (0,0,1080,63), bottom (0,1794,1080,1920), and the sides zero-width between y 63 and
            // 1794.
            this.tempBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            this.tempBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            this.tempBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            this.tempBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.tempBounds);
            this.scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }

    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copies the rect so later changes to the caller's object do not alter the stored insets.
        this.insets = new Rect(insets);
        this.setWillNotDraw(this.scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // super is not called, so the insets are not turned into padding. Returning true reports
        // them as handled by this view.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(this);
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }

    }

    public void setOnInsetsCallback(ScrimInsetsFrameLayout.InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
