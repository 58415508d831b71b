/*
 * A one-shot AsyncTask. doInBackground reads the first line of the server's reply and maps it to
 * true, false or null. onPostExecute, on the UI thread, writes validLicense only for a non-null
 * answer.
 */
package com.raltario.android;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asks the licence server whether this install is licensed and sets MainActivity.validLicense
 * from its answer, LICENSED or NOT_LICENSED. Without an answer validLicense stays as it is.
 */
public class Licensing extends AsyncTask<Integer, Void, Boolean>
{
    static final String LICENCE_URL = "http://www.cropguide.example/licence/check";

    @Override
    protected Boolean doInBackground(Integer... params)
    {
        try
        {
            URLConnection connection = new URL(LICENCE_URL).openConnection();
            // Uses the same timeout, MainActivity.readTimeout in milliseconds, for connecting and
            // for reading.
            connection.setConnectTimeout(MainActivity.readTimeout);
            connection.setReadTimeout(MainActivity.readTimeout);

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            String answer = reader.readLine();
            reader.close();

            // Any other line, including null from an empty reply, ends in null.
            if ("LICENSED".equals(answer)) return true;
            if ("NOT_LICENSED".equals(answer)) return false;
        }
        catch (Exception e)
        {
        }
        return null;
    }

    @Override
    protected void onPostExecute(Boolean licensed)
    {
        super.onPostExecute(licensed);

        if (licensed != null) MainActivity.validLicense = licensed;
    }
}
