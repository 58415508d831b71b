package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

// SKELETON: to be written
public class FlowLayout extends ViewGroup
{
    public FlowLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    }
}
