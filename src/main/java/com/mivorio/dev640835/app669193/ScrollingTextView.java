/*
 * TextView that always claims to be focused and drops focus-loss events, so TextView behaviour
 * that depends on focus stays active whether or not the view really holds focus.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // Only focus gains reach TextView. A loss is swallowed, so the base class never handles
        // becoming unfocused.
        if (focused)
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // The same filtering applies to window focus: losing window focus is not passed on.
        if (focused)
            super.onWindowFocusChanged(focused);
    }
}
