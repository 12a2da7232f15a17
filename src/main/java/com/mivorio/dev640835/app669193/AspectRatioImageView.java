/*
 * Sizes an image view to follow its drawable's aspect ratio within the space the parent's measure
 * specs allow. Attributes read once in the constructor choose which dimensions to derive, and can
 * name an ancestor view whose size, multiplied by a ratio, caps the space further. onMeasure first
 * narrows the available width and height, then builds exact measure specs from the drawable's
 * intrinsic size and hands them to ImageView's own measuring. When no drawable is set, or a needed
 * intrinsic dimension is not positive, the incoming specs are passed through unchanged.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView subclass that does a better job of resizing the image
 * without cropping or distorting the image.  Normally, the ImageView
 * does a poor job of scaling the image without distorting it.  This
 * class uses the View's size constraints and the
 * image's intrinsic size to determine the correct size of the image
 * which then uses the normal scaling mechanism to match those
 * calculated sizes.
 * 
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 1 of the adjust attribute; when adjustHeight is also set, both dimensions come
     * from one shared scale factor.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * -1 when the attribute is absent, which turns off the ancestor lookup in onMeasure.
     */
    private final int parentViewId;
    /**
     * Fractions of the ancestor's width and height this view may use; both default to 1.0, and
     * when both are 1.0 the ancestor is not consulted even if parentViewId is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The array is recycled once read.
        final TypedArray array = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // The adjust attribute is a bit flag: 1 adjusts the width, 2 adjusts the height
        int adjustSetting = array.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        this.adjustWidth = ((adjustSetting & 1) == 1);
        this.adjustHeight = ((adjustSetting & 2) == 2);
        this.parentViewId = array.getResourceId(R.styleable.AspectRatioImageView_parentView, -1);
        this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Total horizontal and vertical padding, subtracted so scaling applies to the content area
        // and added back onto each desired size.
        int dw = getPaddingLeft() + getPaddingRight();
        int dh = getPaddingTop() + getPaddingBottom();
        double availableWidth = (MeasureSpec.getSize(widthMeasureSpec)) - dw;
        double availableHeight = (MeasureSpec.getSize(heightMeasureSpec)) - dh;

        // This block can only shrink the available space; e.g. ancestor width 400, widthRatio 0.5
        // and dw 20 give maxParentWidth 180, which replaces an availableWidth of 300 but not one
        // of 150.
        if ((parentViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Walk up the view hierarchy looking for the view from which to
            // get the constraints.
            View parent = (View) getParent();
            while (parent != null) {

                if (parent.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null) {
                        // A fixed layout width takes precedence; otherwise the ancestor's last
                        // measured width is used.
                        int parentWidth = (params != null) && (params.width > 0) ?
                                params.width : parent.getMeasuredWidth();
                        double maxParentWidth = (parentWidth * this.widthRatio) - dw;
                        int parentHeight = (params != null) && (params.height > 0) ?
                                params.height : parent.getMeasuredHeight();
                        double maxParentHeight = (parentHeight * this.heightRatio) - dh;
                        // A cap that is not positive, such as when size times ratio does not
                        // exceed the padding, is ignored.
                        availableHeight = (maxParentHeight > 0) &&
                                (availableHeight > maxParentHeight) ?
                                maxParentHeight : availableHeight;
                        availableWidth = (maxParentWidth > 0) &&
                                (availableWidth > maxParentWidth) ?
                                maxParentWidth : availableWidth;
                    }
                    break;
                }

                // Get the next parent view
                parent = (View) parent.getParent();
            }
        }

        Drawable drawable = getDrawable();
        int drawableWidth;
        int drawableHeight;
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                drawableWidth = drawable.getIntrinsicWidth();
                drawableHeight = drawable.getIntrinsicHeight();
                if ((drawableWidth > 0) && (drawableHeight > 0)) {
                    // Taking the smaller scale makes the image fit both ways; e.g. drawable
                    // 200x100, available 300x300, no padding: width scale 1.5, height scale 3, min
                    // 1.5, giving exactly 300x150. Adding 0.5 before the int cast rounds to the
                    // nearest pixel.
                    double scale = Math.abs(availableWidth / (double) drawableWidth);
                    double heightScaleValue = Math.abs(availableHeight / (double) drawableHeight);
                    scale = Math.min(scale, heightScaleValue);
                    desiredWidth = (int) ((drawableWidth * scale) + 0.5) + dw;
                    desiredHeight = (int) ((drawableHeight * scale) + 0.5) + dh;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth,
                                    MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(desiredHeight,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                drawableWidth = drawable.getIntrinsicWidth();
                drawableHeight = drawable.getIntrinsicHeight();

                if ((drawableWidth > 0)) {
                    // The incoming width spec is kept and only the height is derived; e.g.
                    // availableWidth 300, drawable 200x100 and dh 10 give scale 1.5 and
                    // desiredHeight 160.
                    double scale = availableWidth / (double) drawableWidth;
                    desiredHeight = (int) ((scale * drawableHeight) + 0.5) + dh;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(desiredHeight,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                drawableWidth = drawable.getIntrinsicWidth();
                drawableHeight = drawable.getIntrinsicHeight();

                if ((drawableHeight > 0)) {
                    // Mirror of the width case: the height spec is kept and the width follows from
                    // availableHeight.
                    double scale = availableHeight / (double) drawableHeight;
                    desiredWidth = (int) ((scale * drawableWidth) + 0.5) + dw;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(desiredWidth,
                            MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                // With neither adjust bit set, the view measures like a plain ImageView.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
