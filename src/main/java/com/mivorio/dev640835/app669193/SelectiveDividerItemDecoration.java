/*
 * RecyclerView decoration for linear lists that draws the theme's listDivider before an item only
 * when that item's ViewHolder implements DividerFilter and returns true; any other holder gets
 * dividesByDefault, which is false. getItemOffsets reserves room: edge padding before the first
 * content item and after the last, plus divider thickness and spacing before each divided item.
 * onDraw then paints each divider in the part of that gap right next to the child. The orientation
 * set at construction decides whether offsets and dividers run along the vertical or the
 * horizontal axis.
 */
package com.mivorio.dev640835.app669193;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    public interface DividerFilter {
        boolean shouldDivide();
    }

    private Drawable divider;
    private int edgePadding;
    private boolean hasHeader;
    private int orientation;
    private int dividerSpacing;
    private boolean dividesByDefault = false;

    /**
     * Only LinearLayoutManager.HORIZONTAL or VERTICAL is accepted; any other value throws. Spacing
     * and edge padding both come from material_padding, and hasHeader is set to true, so position
     * 1 counts as the first content item.
     */
    public SelectiveDividerItemDecoration(Context ctx, AttributeSet attrs, int orientation) {
        final int[] styleAttrs = new int[] { android.R.attr.listDivider };
        TypedArray a = ctx.obtainStyledAttributes(attrs, styleAttrs);
        this.divider = a.getDrawable(0);
        a.recycle();
        if(orientation == LinearLayoutManager.HORIZONTAL || orientation == LinearLayoutManager.VERTICAL) {
            this.orientation = orientation;
            this.hasHeader = true;
            this.dividerSpacing = ctx.getResources().getDimensionPixelOffset(R.dimen.material_padding);
            this.edgePadding = this.dividerSpacing;
        } else {
            throw new IllegalArgumentException("invalid orientation");
        }
    }

    /**
     * The decision comes from the child's ViewHolder, so each adapter view type chooses for itself
     * by implementing DividerFilter.
     */
    private boolean shouldDivide(View child, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(child);
        boolean result;
        if(holder instanceof SelectiveDividerItemDecoration.DividerFilter) {
            SelectiveDividerItemDecoration.DividerFilter filter = (SelectiveDividerItemDecoration.DividerFilter)holder;
            result = filter.shouldDivide();
        } else {
            result = this.dividesByDefault;
        }

        return result;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Uses the adapter layout position and the adapter's total count, so head and foot padding
        // go to the true first and last items, not the first and last views on screen.
        int childIdx = parent.getChildLayoutPosition(view);
        int countChild = parent.getAdapter().getItemCount();
        int headOffset = 0;
        int footOffset = 0;
        // With a header, position 1 gets head padding and the last position gets foot padding.
        // Because of else-if, a list of 2 items, where position 1 is both first and last, gets
        // only the head padding.
        if(childIdx == (this.hasHeader?1:0)) {
            headOffset = this.edgePadding;
        } else if(childIdx == countChild-1) {
            footOffset = this.edgePadding;
        }

        // Position 0 never gets a divider. For example, if material_padding were 16px and the
        // divider 2px tall, a divided item at position 1 in a vertical list gets a top offset of
        // 16+16+2=34.
        if(childIdx > 0 && this.shouldDivide(view, parent)) {
            headOffset += this.dividerSpacing;
            if(this.orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, this.divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, headOffset + this.divider.getIntrinsicHeight(), 0, footOffset);
            } else {
                outRect.set(this.divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(headOffset + this.divider.getIntrinsicWidth(), 0, footOffset, 0);
            }
        } else if(this.orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, headOffset, 0, footOffset);
        } else {
            outRect.set(headOffset, 0, footOffset, 0);
        }


    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int size;
        int childCount;
        View child;
        RecyclerView.LayoutParams params;
        int start;
        int end;
        // Children are drawn from their laid-out edges, so each divider sits directly against the
        // child and the spacing added in getItemOffsets stays above it.
        if(this.orientation == LinearLayoutManager.VERTICAL) {
            start = parent.getPaddingLeft();
            end = parent.getWidth() - parent.getPaddingRight();
            childCount = parent.getChildCount();
            size = this.divider.getIntrinsicHeight();
            // Starts at child index 1, an index among the attached views rather than an adapter
            // position, so the first visible view never gets a divider drawn above it, even when
            // it asks for one.
            for(int i = 1; i < childCount; ++i) {
                child = parent.getChildAt(i);
                if(this.shouldDivide(child, parent)) {
                    params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    // Adding 0.5 before truncation rounds the translation, so the divider moves
                    // with a child that is being animated.
                    int translationY = (int)(child.getTranslationY() + 0.5F);
                    // The divider ends at the child's top minus its top margin and extends size
                    // pixels up, into the gap that getItemOffsets leaves before the child.
                    int bottom = child.getTop() - params.topMargin + translationY;
                    this.divider.setBounds(start, bottom - size, end, bottom);
                    this.divider.draw(c);
                }
            }
        } else {
            start = parent.getPaddingTop();
            end = parent.getHeight() - parent.getPaddingBottom();
            childCount = parent.getChildCount();
            size = this.divider.getIntrinsicWidth();
            for(int i = 1; i < childCount; ++i) {
                child = parent.getChildAt(i);
                if(this.shouldDivide(child, parent)) {
                    params = (RecyclerView.LayoutParams)child.getLayoutParams();
                    int translationX = (int)(child.getTranslationX() + 0.5F);
                    // Horizontal case: the divider spans the parent's padded height and ends at
                    // the child's left edge minus its left margin, covering size pixels to the
                    // left.
                    int left = child.getLeft() - params.leftMargin + translationX;
                    this.divider.setBounds(left - size, start, left, end);
                    this.divider.draw(c);
                }
            }
        }


    }
}
