package com.raltario.android;

import android.app.DialogFragment;

import java.util.ArrayList;

// SKELETON: to be written
public class InformationDialog extends DialogFragment
{
    public InformationDialog()
    {
    }

    public InformationDialog(String name1, String name2, int color, int icon, ArrayList<InformationDetails> items)
    {
    }
}
