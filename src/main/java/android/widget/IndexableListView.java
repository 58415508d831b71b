/*
 * Shows a fast-scroll index that the base ListView builds from a SectionIndexer adapter, with an
 * option to keep it visible all the time.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A ListView with a fast-scroll index built from its adapter's sections (the adapter implements
 * SectionIndexer).
 */
public class IndexableListView extends ListView
{
    public IndexableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Keeps the fast-scroll index showing, not only while the list is being scrolled.
     */
    public void setAlwaysShow()
    {
        setFastScrollAlwaysVisible(true);
    }
}
