/*
 * Lays out and draws dividers between items in a vertical or horizontal RecyclerView list, and
 * gives each item only the dividers and spacing it asks for. getItemOffsets reserves space before
 * each item. The first content item and the last item get edge padding, and a decorated item also
 * gets the divider spacing plus the divider's thickness. onDraw then paints the divider into that
 * reserved space at the leading edge of each decorated child. Both methods go through
 * shouldDecorate, so a holder that implements DividerFilter decides for its own item, and every
 * other holder falls back to the defaultDivider flag.
 */
package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends
        RecyclerView.ItemDecoration
{
    /**
     * The divider drawable comes from the theme's listDivider attribute; index 0 in the TypedArray
     * refers to this single entry.
     */
    private static final int[] ATTRS = new int[]
            {
                    android.R.attr.listDivider
            };

    // Turns on/off default dividers
    private boolean defaultDivider = false;

    /**
     * Loaded once in the constructor and reused for every item; its intrinsic size sets the
     * divider thickness in both the offsets and the drawing.
     */
    private Drawable divider;
    private int orientation;
    /**
     * The constructor always sets this to true, so position 0 is treated as a header and position
     * 1 gets the leading edge padding.
     */
    private boolean hasHeader;
    /**
     * Gap in pixels added before each decorated item on top of the divider thickness, read from
     * the material_padding dimension.
     */
    private int dividerSpacing;
    /**
     * Padding before the first content item and after the last item; it starts out equal to
     * dividerSpacing.
     */
    private int edgePadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation)
    {
        final TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager constants are accepted, so later code only has to
        // branch on vertical versus horizontal.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL)
        {
            throw new IllegalArgumentException("invalid orientation");
        }

        this.orientation = orientation;

        hasHeader = true;

        dividerSpacing = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);

        edgePadding = dividerSpacing;
    }

    private boolean shouldDecorate(View view, RecyclerView parent)
    {
        // The holder is looked up on every call, so the answer follows whatever holder is
        // currently bound to this view.
        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        boolean decorate = defaultDivider;
        // A DividerFilter holder overrides the default either way; with defaultDivider false, a
        // holder that returns true still gets a divider.
        if (holder instanceof DividerFilter)
        {
            decorate = ((DividerFilter)holder).isSelectable();
        }
        return decorate;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        // This is the layout position, so it matches where the view sits in the current layout
        // rather than in pending adapter data.
        final int position = parent.getChildLayoutPosition(view);
        final int itemCount = parent.getAdapter().getItemCount();

        int padding = 0;
        int extra = 0;

        // the first item after the optional header gets the leading edge padding
        if (position == (hasHeader ? 1 : 0))
        {
            padding = edgePadding;
        }
        else if (position == itemCount - 1 )
        {
            // The last item gets trailing padding only when it is not also the first content item;
            // with a header and two items, position 1 takes the leading padding and no trailing
            // padding.
            extra = edgePadding;
        }

        // Position 0 never gets a divider, whatever its holder says. Example, vertical with
        // spacing 16, edge padding 16 and a divider 2 high: decorated position 1 gets a top offset
        // of 16 + 16 + 2 = 34 and a bottom offset of 0.
        if (position > 0 && shouldDecorate(view, parent))
        {
            padding += dividerSpacing;
            if (orientation == LinearLayoutManager.VERTICAL)
            {
                outRect.set(0, padding + divider.getIntrinsicHeight(), 0, extra);
            }
            else
            {
                outRect.set(padding + divider.getIntrinsicWidth(), 0, extra, 0);
            }
        }
        else
        {
            // An undecorated item gets only its edge padding, so a middle item gets an empty rect.
            if (orientation == LinearLayoutManager.VERTICAL)
                outRect.set(0, padding, 0, extra);
            else
                outRect.set(padding, 0, extra, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL)
        {
            // The divider spans the parent's width minus its left and right padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // Child indices count the views currently laid out; as in getItemOffsets, it is the
            // layout position that keeps position 0 free of a divider.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();

                    // The bottom edge sits just above the child's top margin and follows
                    // translationY, rounded to the nearest pixel, so the divider moves with
                    // animating items.
                    final int dividerBottom = (int) (child.getTranslationY() + 0.5f) + child.getTop() - params.topMargin;
                    final int top = dividerBottom - height;
                    final int bottom = top + height;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) > 0 && shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // The horizontal case mirrors the vertical one: the divider's right edge
                    // follows the child's left margin and translationX.
                    final int dividerRight = (int) (child.getTranslationX() + 0.5f) + child.getLeft() - params.leftMargin;
                    final int left = dividerRight - width;
                    final int right = left + width;

                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }

    /**
     * Implement this interface to filter out certain ViewHolders from getting a
     * divider.
     */
    public interface DividerFilter
    {
        /**
         * Return true to get a divider and its spacing before this item, or false to suppress it
         * regardless of defaultDivider.
         */
        boolean isSelectable();
    }
}
