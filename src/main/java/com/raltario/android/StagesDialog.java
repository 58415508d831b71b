package com.raltario.android;

import android.app.DialogFragment;

// SKELETON: to be written
public class StagesDialog extends DialogFragment
{
    public StagesDialog()
    {
    }

    public StagesDialog(int color)
    {
    }

    public synchronized void addEventListener(EventClassListener listener)
    {
    }
}
