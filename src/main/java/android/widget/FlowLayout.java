/*
 * Measures and places children in wrapping rows. onMeasure walks the visible children in order and
 * adds up their widths until the next one would pass the padded width, then starts a new row below
 * the tallest child of the current row. onLayout repeats the same walk over the measured sizes to
 * set each child's bounds. Both walks must use the same wrap rule, or children land outside the
 * size that was measured for them.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, in the order they were added, and starts a new row when
 * the next child would pass the right edge. A row is as tall as its tallest child. Gone children
 * take no space; a child is never measured wider than the layout, so a long one fills a row.
 */
public class FlowLayout extends ViewGroup
{
    public FlowLayout(Context context)
    {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit everything goes on one row.
        int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The x > 0 test keeps a child that is wider than the row on the row it starts, so no
            // row is ever empty; with maxRowWidth 100 and widths 60 and 50, the rows are [60] and
            // [50].
            if (x > 0 && x + w > maxRowWidth)
            {
                // Wrap onto a new row
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += w;
            rowHeight = Math.max(rowHeight, h);
            // widest is the longest row's inner width, and it is used only when the width is not
            // EXACTLY.
            widest = Math.max(widest, x);
        }
        // Adds the last row, which the loop never closes.
        height += rowHeight;

        // Under AT_MOST the content width is capped at the given size; widest 80 with padding 10
        // and 10 gives 100, which an AT_MOST of 90 cuts to 90.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize : widest + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.AT_MOST)
            width = Math.min(width, widthSize);
        // resolveSize fits the padded row total to the height spec's mode.
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // The row width comes from the final bounds; it matches onMeasure's maxRowWidth when the
        // layout got the width it measured.
        int maxRowWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Same wrap test as in onMeasure, so children fall on the rows that were measured.
            if (x > 0 && x + w > maxRowWidth)
            {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + w, y + h);
            x += w;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
