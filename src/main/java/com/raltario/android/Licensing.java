package com.raltario.android;

import android.os.AsyncTask;

// SKELETON: to be written
public class Licensing extends AsyncTask<Integer, Void, Boolean>
{
    @Override
    protected Boolean doInBackground(Integer... params)
    {
        return false;
    }
}
