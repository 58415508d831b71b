/*
 * An image-based check box holding two flags: checked, which taps flip, and downloaded, which only
 * setChecked sets. updateImage picks one of four drawables from the pair after every change.
 * performClick tells the listener only after the image and the base click handling are done.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.raltario.android.EventClassListener;
import com.raltario.android.R;

import java.util.EventObject;

/**
 * A check box with a third look for "already downloaded": unchecked, checked, intermediate
 * (downloaded, not chosen) and intermediatechecked (downloaded and chosen again). A tap toggles
 * only the checked part; while not clickable a tap changes nothing.
 */
public class TripleCheckBox extends ImageView
{
    private boolean checked = false;
    private boolean downloaded = false;
    private EventClassListener stateChangedListener;

    public TripleCheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setClickable(true);
        // Shows the unchecked image until setChecked is called.
        updateImage();
    }

    public void setChecked(boolean checked, boolean downloaded)
    {
        this.checked = checked;
        this.downloaded = downloaded;
        updateImage();
    }

    public boolean isChecked()
    {
        return checked;
    }

    /**
     * Replaces the listener set before. It is told of the user's taps only (event type 1 when the
     * box is now checked, 0 when not), not of setChecked.
     */
    public void setStateChangedListener(EventClassListener listener)
    {
        stateChangedListener = listener;
    }

    @Override
    public boolean performClick()
    {
        // Returns false, so a caller sees that no click was handled.
        if (!isClickable())
            return false;
        checked = !checked;
        updateImage();
        // Runs any OnClickListener after the flip, so it already sees the new isChecked.
        super.performClick();
        if (stateChangedListener != null)
            stateChangedListener.handleEventClassEvent(this, new EventObject(this), checked ? 1 : 0);
        return true;
    }

    private void updateImage()
    {
        setImageResource(downloaded ? (checked ? R.drawable.intermediatechecked : R.drawable.intermediate) : (checked ? R.drawable.checked : R.drawable.unchecked));
    }
}
