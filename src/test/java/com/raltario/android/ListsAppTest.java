/*
 * Helpers that drive the list screens as a user would. home opens a home row, tap and tapSelected
 * pick rows, stages ticks stage boxes and next presses Next. rows and bar read back what is shown.
 * Each action ends with idle so the resulting fragment or dialog is in place before the next
 * lookup through current or dialog.
 */
package com.raltario.android;

import android.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Steps a user takes on the lists: home rows, taps on list rows, stages, Next.
 */
public abstract class ListsAppTest extends AppTest
{
    /**
     * Taps a home row, starting the app with its database the first time. The home screen reloads
     * the settings, so the subscription is set again each time.
     */
    protected Fragment home(int row)
    {
        // activity is null only before the first launch of a test, so later calls reuse the
        // running app.
        if (activity == null)
            launchAccepted();
        subscribe(60);
        ListView home = (ListView) current().getView().findViewById(R.id.homelist);
        home.performItemClick(null, row, row);
        idle();
        return current();
    }

    /** Taps the row of the current list whose first name is name1. */
    protected void tap(String name1)
    {
        ListView list = ((ListFragment) current()).listView;
        for (int i = 0; i < list.getCount(); i++)
            if (((ListItem) list.getItemAtPosition(i)).name1.equals(name1))
            {
                // Clicks the first row whose name1 matches; no match fails the test rather than
                // tapping nothing.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError(name1 + " is not listed");
    }

    /** Taps a row of the selected list. */
    protected void tapSelected(int position)
    {
        ListView selected = (ListView) current().getView().findViewById(R.id.selectedList);
        selected.performItemClick(null, position, position);
        idle();
    }

    /** The stages dialog's check box for stage index i. */
    protected CheckBox stage(int i)
    {
        ListView list = (ListView) dialog("stagesdialog").getView().findViewById(R.id.list);
        // Row i's view comes straight from the adapter, so this works for rows not laid out on
        // screen.
        return (CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.selected);
    }

    /** Toggles the stages given in the stages dialog and presses Ok. */
    protected void stages(int... indexes)
    {
        for (int i : indexes)
            stage(i).performClick();
        click(dialog("stagesdialog"), R.id.btnOk);
    }

    protected void next()
    {
        // Next is an options menu action, so it is triggered through MainActivity.menu.
        MainActivity.menu.performIdentifierAction(R.id.btnNext, 0);
        idle();
    }

    /** The rows of the list with id shown by the current screen, one line each. */
    protected String rows(int id)
    {
        ListView list = (ListView) current().getView().findViewById(id);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            // The main list (R.id.list) shows its first name in name1, and other lists show it in
            // name, so the text view id depends on which list is read.
            s.append(s.length() == 0 ? "" : "\n").append(((TextView) row.findViewById(id == R.id.list ? R.id.name1 : R.id.name)).getText());
        }
        return s.toString();
    }

    protected String bar(int id)
    {
        // Reads a text view by id from the action bar's custom view.
        return text(MainActivity.actionBar.getCustomView(), id);
    }
}
