package android.widget;

import android.content.Context;
import android.util.AttributeSet;

// SKELETON: to be written
public class IndexableListView extends ListView
{
    public IndexableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAlwaysShow()
    {
    }
}
