/*
 * Stand-in for SQLCipher's net.sqlcipher.CrossProcessCursorWrapper: the cursor that the
 * net.sqlcipher.database.SQLiteDatabase stand-in returns, wrapping android.database.sqlite's own.
 */
package net.sqlcipher;

import android.database.CrossProcessCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.CursorWrapper;
import android.database.DatabaseUtils;

public class CrossProcessCursorWrapper extends CursorWrapper implements CrossProcessCursor
{
    public CrossProcessCursorWrapper(Cursor cursor)
    {
        super(cursor);
    }

    @Override
    public CursorWindow getWindow()
    {
        return null;
    }

    @Override
    public void fillWindow(int position, CursorWindow window)
    {
        DatabaseUtils.cursorFillWindow(this, position, window);
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition)
    {
        return true;
    }
}
