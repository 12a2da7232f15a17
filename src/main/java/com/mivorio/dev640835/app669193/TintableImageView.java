package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that tints its drawable with a colour state list through a colour filter. The tint
 * comes from the tint attribute at construction or from setImageTint later, and
 * drawableStateChanged reapplies it so the colour follows the view's current state. The blending
 * mode is SRC_IN unless setImageTint supplies another.
 */
public class TintableImageView extends ImageView {
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context, attrs, defStyle);
    }

    private void applyTint() {
        if(this.tint != null) {
            // Picks the colour for the current drawable state; 0, fully transparent, is used when
            // no state in the list matches.
            this.setColorFilter(this.tint.getColorForState(this.getDrawableState(), 0), this.tintMode);
        }

    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        try {
            if(context != null) {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
                // A resource reference is resolved through AppCompatResources so colour-state-list
                // resources load on older platforms. Without a reference, the attribute's direct
                // colour value is used, and if there is none the tint stays null.
                int resourceId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                if(resourceId != 0) {
                    this.tint = AppCompatResources.getColorStateList(context, resourceId);
                } else {
                    this.tint = array.getColorStateList(R.styleable.TintableImageView_tint);
                }

                array.recycle();
                this.applyTint();
            }
        } catch (Resources.NotFoundException e) {
            // A missing tint resource leaves the image untinted
        }

    }

    /**
     * A null tint clears the filter, and the given mode is still stored for later use by
     * applyTint.
     */
    public final void setImageTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;
        if(this.tint != null) {
            super.setColorFilter(this.tint.getColorForState(this.getDrawableState(), 0), tintMode);
            this.invalidate();
        } else {
            super.clearColorFilter();
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists change colour with state, so a single-colour tint is not reapplied
        // on every state change.
        if(this.tint != null && this.tint.isStateful()) {
            this.applyTint();
        }

    }
}
