package com.raltario.android;

import android.app.DialogFragment;

// SKELETON: to be written
public class SubscriptionPurchaseDialog extends DialogFragment
{
    public static Long CheckSubscription(String key)
    {
        return 0L;
    }

    public static String GenerateLicense(String androidId, long expiryDay)
    {
        return "";
    }

    public void setOnClose(EventClassListener listener)
    {
    }

    public void setDummyData()
    {
    }
}
