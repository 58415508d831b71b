/*
 * Fills the about layout with lines of text read from shared static state: the database's Version
 * table, the device id, build fields, storage space and the subscription fields in Settings.
 * onCreateView stores the inflated view before any setText call, because setText looks up its ids
 * in that view. Close dismisses the dialog.
 */
package com.raltario.android;

import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;

/**
 * Facts about the application, its database, the device and the subscription. Each is read
 * again whenever the view is made, so nothing needs saving.
 */
public class AboutDialog extends DialogFragment
{
    /**
     * Set in onCreateView; setText works only after it is assigned.
     */
    View view;

    public AboutDialog()
    {
        // The style is set in the constructor so it applies before the dialog is created.
        this.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.about, container, false);

        setText(R.id.appName, getString(R.string.app_name));
        setText(R.id.appVersion, "Version " + MainActivity.applicationVersionName);

        // The shipped data's own version, date and expiry

        String version = "not installed", date = "", expiry = "";
        // With no open database the lines read "not installed" with an empty date and expiry.
        if (Database.database != null)
        {
            try
            {
                Cursor cursor = Database.database.rawQuery("SELECT Version, Date, Expiry FROM [Version]", null);
                // Only the first row is read; an empty table leaves "not installed".
                if (cursor.moveToFirst())
                {
                    version = cursor.getString(0);
                    date = cursor.getString(1);
                    expiry = cursor.getString(2);
                }
                cursor.close();
            }
            catch (Exception e)
            {
                // On a query error the date and expiry keep whatever was read before the error.
                version = "unknown";
            }
        }
        setText(R.id.databaseversion, "Database version: " + version);
        setText(R.id.databaseddate, "Database date: " + date);
        setText(R.id.databaseexpiry, "Database expiry: " + expiry);

        setText(R.id.androidId, "Device id: " + (SubscriptionPurchaseDialog.AndroidId().isEmpty() ? "none" : SubscriptionPurchaseDialog.AndroidId()));
        setText(R.id.androidName, "Device: " + Build.MANUFACTURER + " " + Build.MODEL);
        setText(R.id.osVersion, "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");

        setText(R.id.internalstorage, "Internal storage: " + Space(MainActivity.context.getFilesDir()));
        // Space is queried only on mounted external storage; otherwise the line reads "not
        // available".
        setText(R.id.externalstorage, "External storage: " + (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Space(MainActivity.context.getExternalFilesDir(null)) : "not available"));

        setText(R.id.subscriptionkey, "Subscription key: " + (Settings.subscriptionKey.isEmpty() ? "none" : Settings.subscriptionKey));
        String subscription;
        // Any other subscription state falls through to "none".
        if (Settings.subscription == Settings.SUBSCRIPTION_VALID)
            subscription = DateFormat.getDateInstance(DateFormat.LONG).format(Settings.expiryDate) + " (" + Settings.getDaysTillExpire() + " days)";
        else if (Settings.subscription == Settings.SUBSCRIPTION_INVALID)
            subscription = "the key is invalid";
        else
            subscription = "none";
        setText(R.id.subscriptionexpiry, "Subscription expiry: " + subscription);

        ((Button) view.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return view;
    }

    void setText(int id, String text)
    {
        ((TextView) view.findViewById(id)).setText(text);
    }

    /**
     * @return The free and total space of the storage holding directory, in MB.
     */
    static String Space(File directory)
    {
        if (directory == null) return "not available";
        // Divides by 1048576, which is 1024 × 1024 bytes; integer division truncates, so 1572864
        // bytes shows as 1 MB.
        return (directory.getUsableSpace() / 1048576) + " MB free of " + (directory.getTotalSpace() / 1048576) + " MB";
    }
}
