/*
 * Builds a subscription key from a typed device id and expiry date, using the same day count that
 * CheckSubscription in SubscriptionPurchaseDialog turns back into milliseconds. The date is parsed
 * as a UTC calendar day, converted to whole days since 1970 and passed with the id to
 * SubscriptionPurchaseDialog.GenerateLicense. An empty result or a parse failure puts an
 * explanatory text where the key would be shown. The fields keep their text through recreation by
 * themselves, while the result text is saved under "key" and put back through setKey.
 */
package com.raltario.android;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Developer dialog: makes the subscription key for a device id and an expiry date.
 */
public class SubscriptionGenerateDialog extends DialogFragment
{
    /**
     * Set in onCreateView before any setKey call; setKey and the click handlers find their widgets
     * through it.
     */
    View view;

    /**
     * The text shown under the fields, kept across recreation.
     */
    String key = "";

    public SubscriptionGenerateDialog()
    {
        this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    /**
     * A new formatter per call, fixed to UTC and strict, so a day that does not exist in its month
     * fails to parse instead of rolling over, and the parsed midnight is an exact multiple of a
     * day in milliseconds.
     */
    static SimpleDateFormat DateFormat()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.subscriptiongenerate, container, false);

        // This device and a year from today to start with
        if (savedInstanceState == null)
        {
            // The local calendar plus one year, then formatted in UTC by DateFormat below.
            Calendar expiry = Calendar.getInstance();
            expiry.add(Calendar.YEAR, 1);
            ((EditText) view.findViewById(R.id.deviceId)).setText(SubscriptionPurchaseDialog.AndroidId());
            ((EditText) view.findViewById(R.id.expirydate)).setText(DateFormat().format(expiry.getTime()));
        }
        else
            key = savedInstanceState.getString("key");
        // Runs in both branches, so the result text shows whatever key holds, "" on a first start.
        setKey(key);

        ((Button) view.findViewById(R.id.btnGenerate)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                String deviceId = ((EditText) view.findViewById(R.id.deviceId)).getText().toString().trim();
                try
                {
                    // toDays floors milliseconds to whole days; the UTC midnight from DateFormat
                    // gives an exact count, e.g. a day ten days after the epoch parses to
                    // 864,000,000 ms and so to 10. An empty or malformed field throws into the
                    // catch below.
                    long expiryDay = TimeUnit.MILLISECONDS.toDays(DateFormat().parse(((EditText) view.findViewById(R.id.expirydate)).getText().toString().trim()).getTime());
                    String license = SubscriptionPurchaseDialog.GenerateLicense(deviceId, expiryDay);
                    setKey(license.isEmpty() ? "No key was made: the vendor's private key is not part of this application." : license);
                }
                catch (Exception e)
                {
                    // ParseException and any other failure while parsing or making the key end
                    // here with the same hint.
                    setKey("Enter the expiry date as year-month-day, for example 2030-12-31.");
                }
            }
        });

        ((Button) view.findViewById(R.id.btnClear)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                ((EditText) view.findViewById(R.id.deviceId)).setText("");
                ((EditText) view.findViewById(R.id.expirydate)).setText("");
                // Going through setKey also empties the saved key, so a recreated dialog shows
                // nothing either.
                setKey("");
            }
        });

        ((Button) view.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return view;
    }

    void setKey(String value)
    {
        // key is what onSaveInstanceState stores, so it is updated together with the view; this
        // must only be called once view has been inflated.
        key = value;
        ((TextView) view.findViewById(R.id.subscriptionKey)).setText(value);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString("key", key);
    }
}
