package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.raltario.android.EventClassListener;

// SKELETON: to be written
public class TripleCheckBox extends ImageView
{
    public TripleCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setChecked(boolean checked, boolean downloaded)
    {
    }

    public boolean isChecked()
    {
        return false;
    }

    public void setStateChangedListener(EventClassListener listener)
    {
    }
}
