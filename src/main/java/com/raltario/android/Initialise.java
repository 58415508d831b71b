/*
 * The base AsyncTask that shows the wait symbol before the background work and hides it
 * afterwards. A subclass that overrides onPreExecute or onPostExecute must call super to keep
 * this.
 */
package com.raltario.android;

import android.os.AsyncTask;

/**
 * Background work of the screens, with the wait symbol shown while it runs. The fragments
 * override doInBackground and onPostExecute, and some call them directly.
 */
public class Initialise extends AsyncTask<String, Void, String>
{
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        MainActivity.ShowWait();
    }

    @Override
    protected String doInBackground(String... sUrl)
    {
        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        MainActivity.HideWait();
    }
}
