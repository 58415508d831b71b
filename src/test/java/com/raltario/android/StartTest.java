/*
 * Checks that after launch the disclaimer dialog shows its title and an Accept button, that the
 * home list has five rows with weed identification at position 4, and that the action bar shows
 * the version.
 */
package com.raltario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;

import org.junit.Test;

public class StartTest extends AppTest
{
    @Test
    public void cleanInstallShowsDisclaimerAndHomeRows()
    {
        launch();
        MessageBox disclaimer = (MessageBox) dialog("disclaimer");
        assertNotNull(disclaimer);
        assertEquals("RaltaRio Disclaimer", text(disclaimer.getView(), R.id.title));
        assertEquals("Accept", text(disclaimer.getView(), R.id.button1));
        ListView home = (ListView) current().getView().findViewById(R.id.homelist);
        assertEquals(5, home.getAdapter().getCount());
        assertEquals("Weed identification", ((InformationDetails) home.getAdapter().getItem(4)).name);
        assertEquals("1.0", text(MainActivity.actionBar.getCustomView(), R.id.version));
    }
}
