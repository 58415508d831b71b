package com.raltario.android;

import android.app.DialogFragment;

// SKELETON: to be written
public class SubscriptionManualDialog extends DialogFragment
{
}
