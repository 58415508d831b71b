/*
 * One static handle that every screen shares.
 */
package com.raltario.android;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Holds the application's open database; null until InstallDatabase has opened it.
 */
public class Database
{
    public static SQLiteDatabase database = null;
}
