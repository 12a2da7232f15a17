package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

/**
 * LinearLayout panel whose fade animation can hide it through animationListener.
 */
public class SlidingPanel extends LinearLayout {
    //Attributes
    private int animationDuration = 300;
    private boolean hidden = false; //The panel is considered visible by default

    private Animation fadeAnimation = null;
    //Constructor
    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        //Get a TypedArray holding the values defined in the styles,attrs xml
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);

        //Use the animationDuration attribute
        animationDuration = a.getInt(R.styleable.SlidingPanel_animationDuration, 300);

        a.recycle(); // Recycle the TypedArray for reuse

        // Loaded once per panel and reused.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    //Hides the panel once an animation using this listener is over
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // Sets GONE, not INVISIBLE, so the panel stops taking layout space after it fades.
            SlidingPanel.this.setVisibility(View.GONE);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
        @Override
        public void onAnimationStart(Animation animation) {
        }
    };

    /**
     * Carries the panel's visibility across state save and restore.
     */
    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Called by CREATOR.
         */
        private SavedState(Parcel in) {
            super(in);
            // The read order must match writeToParcel: parent state first, then visibility.
            this.visibility = in.readInt();
        }

        /**
         * Write the view's state to the Parcel.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * Parcelable requires a static CREATOR to rebuild this state.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
