/*
 * Opens the shared database in a background Initialise task. It first builds the database from the
 * SQL file when the file is missing or when overwrite asks for it. Screens call CheckDatabase to
 * test Database.database before they query it.
 */
package com.raltario.android;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Opens the application's database, building it from the shipped SQL file the first time.
 */
public class InstallDatabase
{
    static final String DATABASE_NAME = "raltario.db";
    static final String PASSWORD = "RaltaRio";

    /**
     * Opens the database off the UI thread while the wait symbol shows.
     * @param overwrite When true the database is built again from the SQL file even if it exists.
     */
    public static void Execute(final boolean overwrite)
    {
        new Initialise()
        {
            @Override
            protected String doInBackground(String... sUrl)
            {
                try
                {
                    File file = MainActivity.context.getDatabasePath(DATABASE_NAME);
                    if (overwrite || !file.exists())
                        CreateDatabaseFromSqlFile.Create(file, null).close();
                    Database.database = SQLiteDatabase.openOrCreateDatabase(file, PASSWORD, null);
                    // A file that is not a database fails here, not when it is opened
                    Database.database.rawQuery("SELECT COUNT(*) FROM [Names - Crops]", null).close();
                }
                catch (Exception e)
                {
                    // Built again from the SQL file on the next start
                    Database.database = null;
                    // Deleting the file means the next Execute finds no file and builds it again.
                    MainActivity.context.getDatabasePath(DATABASE_NAME).delete();
                }
                return null;
            }
        }.execute();
    }

    /**
     * @param silent When false the user is told if the database is not open.
     * @return True once the database is open.
     */
    public static boolean CheckDatabase(boolean silent)
    {
        if (Database.database != null)
            return true;
        if (!silent)
            MessageBox.show("Database", "The RaltaRio database is not available yet.\r\n\r\nPlease wait for it to be installed, or restart RaltaRio.");
        return false;
    }
}
