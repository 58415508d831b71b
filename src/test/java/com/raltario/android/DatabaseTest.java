/*
 * Checks how the app's database is installed, reopened, rebuilt and refused. Each test drives
 * MainActivity through AppTest's launch helpers, changes rows or files, and then checks what the
 * app shows. Tests read rows back through the static Database.database handle. crops and
 * tapHomeRow are the shared probes: one counts crops straight from the database, the other opens a
 * screen from the home list.
 */
package com.raltario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class DatabaseTest extends AppTest
{
    /**
     * Counts rows of the crops names table straight from the open database, so Database.database
     * must be open. The cursor is closed before the count is returned.
     */
    int crops()
    {
        Cursor cursor = Database.database.rawQuery("SELECT COUNT(*) FROM [Names - Crops]", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    void tapHomeRow(int position)
    {
        // Clicks the home list's own child view at that position, so the row must already be laid
        // out. idle then lets the resulting screen change run before the caller looks at
        // current().
        ListView rows = (ListView) current().getView().findViewById(R.id.homelist);
        rows.performItemClick(rows.getChildAt(position), position, position);
        idle();
    }

    @Test
    public void acceptInstallsTheDataThatTheCropListShows()
    {
        launchAccepted();
        assertNotNull(Database.database);
        // A subscription is set before the herbicide row is tapped, as every test that opens the
        // crop lists does.
        subscribe(60);
        tapHomeRow(MainActivity.MAINMENU_HERBICIDE);
        ListView list = (ListView) current().getView().findViewById(R.id.list);
        // Three installed crops, with Barley at row 0 and Wheat at row 2.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Barley", ((ListItem) list.getAdapter().getItem(0)).name1);
        assertEquals("Wheat", ((ListItem) list.getAdapter().getItem(2)).name1);
    }

    @Test
    public void secondStartOpensTheSameDatabaseWithoutAsking()
    {
        launchAccepted();
        Database.database.execSQL("INSERT INTO [Names - Crops] VALUES ('XOATS', 'Oats', 'Avena', 'sativa', 5, 'Oats', 'Avensati')");
        // The activity is torn down and the static handle closed and set to null, so the second
        // launch has to open the file again. Four crops afterwards means three installed rows plus
        // the inserted Oats row, so the file kept its data.
        controller.pause().stop().destroy();
        Database.database.close();
        Database.database = null;

        launch();
        assertNull(dialog("disclaimer"));
        assertEquals(4, crops());
    }

    @Test
    public void createDatabaseRebuildsItWithTheDeveloperPanel()
    {
        launchAccepted();
        // The crops table is emptied and developer mode turned on first, so a count of three
        // afterwards can only come from the rebuild.
        Database.database.execSQL("DELETE FROM [Names - Crops]");
        MainActivity.developer = true;
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.developer_createdatabase));
        idle();

        assertEquals(3, crops());
        View home = current().getView();
        assertEquals(View.VISIBLE, home.findViewById(R.id.developerlayout).getVisibility());
        assertEquals("Database created from raltario.sql.", text(home, R.id.debugtext));
        android.widget.ProgressBar bar = (android.widget.ProgressBar) home.findViewById(R.id.debugprogressbar);
        // A positive max with progress equal to it shows the rebuild reported running to its end.
        assertTrue(bar.getMax() > 0);
        assertEquals(bar.getMax(), bar.getProgress());
    }

    @Test
    public void unopenableDatabaseLeavesTheListsClosedWithAMessage() throws Exception
    {
        // Saves the disclaimer as accepted so launch goes straight to opening the database. Plain
        // text is then written where the database file belongs, so that open fails.
        RuntimeEnvironment.getApplication().getSharedPreferences("RaltaRio", 0).edit().putBoolean("acceptedDisclaimer", true).commit();
        File file = RuntimeEnvironment.getApplication().getDatabasePath(InstallDatabase.DATABASE_NAME);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            out.write("not a database".getBytes());
        }
        launch();
        // The failed open leaves the handle null. Tapping the herbicide row then keeps the home
        // screen and shows a box titled Database, CheckDatabase(true) still returns false, and the
        // unreadable file no longer exists.
        assertNull(Database.database);
        subscribe(60);
        tapHomeRow(MainActivity.MAINMENU_HERBICIDE);

        assertFalse(InstallDatabase.CheckDatabase(true));
        assertTrue(current() instanceof HomeFragment);
        MessageBox message = (MessageBox) lastDialog("");
        assertEquals("Database", text(message.getView(), R.id.title));
        assertFalse(file.exists());
    }
}
