/*
 * Reads the largest bitmap size a hardware-accelerated canvas allows into TextureLimits' static
 * fields during its first draw, then stops drawing itself.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout{

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {

        super(context, attrs);

        // LinearLayout skips onDraw by default, so this enables one drawing pass.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The limits are read only from hardware canvases on API 14 and later; otherwise
        // TextureLimits stays unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {

            int maxTextureWidth  = canvas.getMaximumBitmapWidth();
            int maxTextureHeight = canvas.getMaximumBitmapHeight();

            TextureLimits.maxWidth = maxTextureWidth;
            TextureLimits.maxHeight = maxTextureHeight;
        }

        // After this pass onDraw is no longer called, so the limits are read once per instance.
        setWillNotDraw(true);
    }
}
