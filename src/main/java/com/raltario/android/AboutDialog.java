package com.raltario.android;

import android.app.DialogFragment;

// SKELETON: to be written
public class AboutDialog extends DialogFragment
{
}
