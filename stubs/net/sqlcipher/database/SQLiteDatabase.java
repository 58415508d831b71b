/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (net.zetetic:android-database-sqlcipher).
 * The real AAR is served (checked: net.zetetic:android-database-sqlcipher:4.5.4), but its native
 * library jni/<abi>/libsqlcipher.so is linked against Android's bionic libc and liblog.so and does
 * not load in the JVM that hosts the app here, so this stand-in hands each call the app makes on
 * to android.database.sqlite. It does no encryption: the password is ignored.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import net.sqlcipher.CrossProcessCursorWrapper;

/**
 * Wraps one android.database.sqlite database and passes each call straight to it; unlike
 * SQLCipher, openOrCreateDatabase also ignores the factory argument, so the file is a plain,
 * unencrypted SQLite database.
 */
public class SQLiteDatabase
{
    /** Unused here; kept so calls keep SQLCipher's signatures. */
    public interface CursorFactory
    {
    }

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database)
    {
        this.database = database;
    }

    /** SQLCipher loads its native libraries here; android.database.sqlite needs none. */
    public static void loadLibs(Context context)
    {
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory)
    {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        return new CrossProcessCursorWrapper(database.rawQuery(sql, selectionArgs));
    }

    public void execSQL(String sql)
    {
        database.execSQL(sql);
    }

    public void beginTransaction()
    {
        database.beginTransaction();
    }

    public void setTransactionSuccessful()
    {
        database.setTransactionSuccessful();
    }

    public void endTransaction()
    {
        database.endTransaction();
    }

    public void close()
    {
        database.close();
    }
}
