/*
 * Rebuilds the database as an AsyncTask. onPreExecute closes and clears Database.database and
 * shows the developer panel. doInBackground calls Create, which splits the asset into statements
 * and runs them in one transaction while it publishes progress. onPostExecute shows the result.
 * InstallDatabase also calls Create directly without a task. Database.database stays null for the
 * whole run, so CheckDatabase reports it unavailable until the new handle is assigned.
 */
package com.raltario.android;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Builds the database from the SQL file in the assets. Run from the developer menu it rebuilds
 * the open database, reporting in the home screen's developer panel.
 */
public class CreateDatabaseFromSqlFile extends AsyncTask<Void, Integer, String>
{
    static final String SQL_FILE = "raltario.sql";

    public static void Execute()
    {
        new CreateDatabaseFromSqlFile().execute();
    }

    /**
     * Replaces file with a database made from the SQL file, one statement a line group ending
     * in ";". Progress goes to task when one is given.
     */
    static SQLiteDatabase Create(File file, CreateDatabaseFromSqlFile task) throws IOException
    {
        ArrayList<String> statements = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(MainActivity.context.getAssets().open(SQL_FILE), "UTF-8"));
        String line, statement = "";
        while ((line = reader.readLine()) != null)
        {
            // Blank lines and lines that start with "--" are dropped; a comment that follows code
            // on the same line stays in the statement.
            if (line.trim().isEmpty() || line.trim().startsWith("--")) continue;
            statement += line + "\n";
            // A statement ends at a line ending in ";", so "CREATE TABLE T (" followed by "A
            // INT);" makes one statement; text after the last ";" is never run.
            if (line.trim().endsWith(";"))
            {
                statements.add(statement);
                statement = "";
            }
        }
        reader.close();

        // mkdirs makes the database directory on first use, and the delete makes the new database
        // start from an empty file.
        file.getParentFile().mkdirs();
        file.delete();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, InstallDatabase.PASSWORD, null);
        // All statements run in one transaction; a failing statement throws before
        // setTransactionSuccessful, so endTransaction rolls back every statement.
        database.beginTransaction();
        try
        {
            for (int i = 0; i < statements.size(); i++)
            {
                database.execSQL(statements.get(i));
                // Publishes (total, done), so after the 50th of 200 statements onProgressUpdate
                // sets the maximum to 200 and the progress to 50.
                if (task != null) task.publishProgress(statements.size(), i + 1);
            }
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
        return database;
    }

    HomeFragment home()
    {
        return (HomeFragment) MainActivity.homeFragment;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        if (Database.database != null) Database.database.close();
        Database.database = null;
        home().setDeveloperText("Creating the database from " + SQL_FILE + "...");
        home().showDeveloperPanel();
    }

    @Override
    protected String doInBackground(Void... params)
    {
        try
        {
            // If Create throws, Database.database stays null as onPreExecute left it, and the
            // message carries the exception text.
            Database.database = Create(MainActivity.context.getDatabasePath(InstallDatabase.DATABASE_NAME), this);
            return "Database created from " + SQL_FILE + ".";
        }
        catch (Exception e)
        {
            return "Failed to create the database: " + e.getMessage();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        home().setDeveloperProgressMax(values[0]);
        home().setDeveloperProgress(values[1]);
    }

    @Override
    protected void onPostExecute(String result)
    {
        home().setDeveloperText(result);
    }
}
