/*
 * Checks the information dialogs opened from crop and product rows. Tapping a row fetches a file
 * from a local WebServer into app storage, then shows it in the browser dialog or hands a PDF to
 * another app. Other tests cover what happens when the file, the connection, external storage or a
 * viewer is missing. Tests reach a list through ListsAppTest's home and tap, open a dialog with
 * hold or a tap, and pick rows with open. They check results with page, message and the files on
 * disk, using HeldDownload when they must act mid-fetch.
 */
package com.raltario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.WebServer;

/** The information dialog of crops and products: rows, files fetched from the stand-in, shown. */
public class InformationTest extends ListsAppTest
{
    @Before
    public void startStandIn() throws Exception
    {
        // Each test starts with the server up and storage mounted; a test that needs storage
        // unmounted changes the state itself.
        WebServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // startActivity fails, as on a device, unless an installed app takes the intent
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    @After
    public void stopStandIn()
    {
        WebServer.stop();
    }

    /** Presses and holds the row of the current list whose first name is name1. */
    private DialogFragment hold(String name1)
    {
        ListView list = ((ListFragment) current()).listView;
        for (int i = 0; i < list.getCount(); i++)
            if (((ListItem) list.getItemAtPosition(i)).name1.equals(name1))
            {
                // Calls the long-click listener directly with a null view, so the dialog comes
                // from the position alone. The result is null when no informationDialog appeared.
                list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
                idle();
                return dialog("informationDialog");
            }
        throw new AssertionError(name1 + " is not listed");
    }

    /** The dialog's rows as shown: name, and description when there is one. */
    private String rows(DialogFragment information)
    {
        ListView list = (ListView) information.getView().findViewById(R.id.list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
        {
            // Builds each row view fresh from the adapter, so rows off screen count too. A
            // description is added only when it is visible.
            View row = list.getAdapter().getView(i, null, list);
            TextView description = (TextView) row.findViewById(R.id.description);
            s.append(s.length() == 0 ? "" : "\n").append(text(row, R.id.name))
                .append(description.getVisibility() == View.VISIBLE ? " - " + description.getText() : "");
        }
        return s.toString();
    }

    private void open(DialogFragment information, int row)
    {
        ((ListView) information.getView().findViewById(R.id.list)).performItemClick(null, row, row);
        idle();
    }

    /** The file the browser view shows, or null when it is not open. */
    private File page()
    {
        DialogFragment browser = dialog("browser");
        if (browser == null)
            return null;
        // Takes the path of the last URL the WebView loaded, so a file URL compares equal to a
        // File.
        return new File(Uri.parse(shadowOf((WebView) browser.getView().findViewById(R.id.my_webview)).getLastLoadedUrl()).getPath());
    }

    private String message()
    {
        DialogFragment box = lastDialog("");
        // Shows the newest dialog as title: information. Null means no message box is open, which
        // the tests read as no message.
        return box == null ? null : text(box.getView(), R.id.title) + ": " + text(box.getView(), R.id.information);
    }

    @Test
    public void wheatDescriptionIsFetchedOnceThenShownFromTheDevice()
    {
        home(MainActivity.MAINMENU_HERBICIDE);
        DialogFragment information = hold("Wheat");
        assertEquals("Wheat", text(information.getView(), R.id.title));
        assertEquals("Triticum aestivum", text(information.getView(), R.id.subtitle));
        // Rows come as photograph, diagram, description, so row 2 opens the description.
        assertEquals("Photograph\nDiagram\nDescription", rows(information));

        open(information, 2);
        File descriptions = activity.getExternalFilesDir("descriptions");
        assertEquals(new File(descriptions, "hg_Wheat.htm"), page());
        // The page's image is fetched along with it.
        assertTrue("the linked image", new File(descriptions, "hg_Wheat.png").isFile());
        assertEquals("Wheat (Triticum aestivum)", text(dialog("browser").getView(), R.id.title));
        click(dialog("browser"), R.id.btnBack);
        assertNull(page());

        // Shown from the device: no fetch, so no connection is needed
        WebServer.stop();
        // With the server stopped the open still works, so the page comes from the saved file and
        // no error appears.
        open(information, 2);
        assertEquals(new File(descriptions, "hg_Wheat.htm"), page());
        assertNull(message());
    }

    @Test
    public void pesticideLabelIsFetchedAndHandedToAPdfViewer() throws Exception
    {
        // Registers an activity that takes ACTION_VIEW for application/pdf. With checkActivities
        // on, startActivity succeeds only because of it.
        ComponentName viewer = new ComponentName("com.example.pdfviewer", "com.example.pdfviewer.ViewerActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
        pdfs.addCategory(Intent.CATEGORY_DEFAULT);
        pdfs.addDataType("application/pdf");
        packages.addIntentFilterForActivity(viewer, pdfs);

        home(MainActivity.MAINMENU_PESTICIDESLIST);
        tap("Glyphosate 450");
        DialogFragment information = dialog("pesticideInformationDialog");
        assertEquals("Glyphosate 450", text(information.getView(), R.id.title));
        assertEquals("glyphosate 450 g/L", text(information.getView(), R.id.subtitle));
        assertEquals(View.GONE, information.getView().findViewById(R.id.icon).getVisibility());
        // Row 0 is Information, row 1 the label, row 2 the MSDS, and the icon is hidden for
        // products.
        assertEquals("Information\nKnockout 450 - Label\nKnockout 450 - MSDS", rows(information));

        open(information, 1);
        File label = new File(activity.getExternalFilesDir("labels"), "knockout450_label.pdf");
        // The saved label begins with the PDF signature.
        assertTrue(new String(java.nio.file.Files.readAllBytes(label.toPath())).startsWith("%PDF"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        assertEquals(Uri.fromFile(label), started.getData());
        assertNull(message());
    }

    @Test
    public void missingFileOrNoConnectionOpensNothing()
    {
        home(MainActivity.MAINMENU_HERBICIDE);
        // The plant guide stand-in has no photograph of barley
        DialogFragment information = hold("Barley");
        open(information, 0);
        // The message names the row, and no viewer is started. button0 closes the box before the
        // next open.
        assertEquals("Photograph: File not found", message());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("no file or temporary file is left", 0, activity.getExternalFilesDir("photographs").list().length);
        click(lastDialog(""), R.id.button0);

        WebServer.stop();
        open(information, 2);
        // With no connection, the description row reports it, no page opens and no file is
        // written.
        assertEquals("Description: Cannot connect to the internet", message());
        assertNull(page());
        assertFalse(new File(activity.getExternalFilesDir("descriptions"), "hg_Barley.htm").exists());
    }

    @Test
    public void herbicideSolutionTappedShowsTheProductDialog()
    {
        home(MainActivity.MAINMENU_HERBICIDE);
        tap("Wheat");
        // Stage indexes 7 and 8 for Wheat and 8 for the oat; the solutions list then holds
        // SolutionItems, found here by chemical code.
        stages(7, 8);
        next();
        tap("Oat; Wild");
        stages(8);
        next();
        ListView solutions = (ListView) current().getView().findViewById(R.id.list);
        for (int i = 0; i < solutions.getCount(); i++)
            if (((SolutionItem) solutions.getItemAtPosition(i)).chemCode.equals("H2"))
                solutions.performItemClick(null, i, i);
        idle();

        DialogFragment information = dialog("pesticideInformationDialog");
        assertEquals("Diclofop-methyl 375", text(information.getView(), R.id.title));
        assertEquals("Information\nHoegrass 375 - Label\nHoegrass 375 - MSDS", rows(information));
        open(information, 0);
        // The Information row's page is saved under the information folder.
        assertEquals(new File(activity.getExternalFilesDir("information"), "hg_Diclofopmethyl_375.htm"), page());
    }

    @Test
    public void withoutExternalStorageFilesStayPrivateAndPdfRowsExplain()
    {
        // With storage unmounted, each PDF row carries the explanation in place of a description,
        // and tapping one shows it as a message. HTML pages go to the private getDir folders
        // instead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        home(MainActivity.MAINMENU_PESTICIDESLIST);
        tap("Glyphosate 450");
        DialogFragment information = dialog("pesticideInformationDialog");
        assertEquals("Information\n"
            + "Knockout 450 - You need external storage installed on your device to download and view pesticide labels\n"
            + "Knockout 450 - You need external storage installed on your device to download and view MSDSs", rows(information));
        open(information, 1);
        assertEquals("Knockout 450: You need external storage installed on your device to download and view pesticide labels", message());
        assertNull(shadowOf(activity).getNextStartedActivity());
        click(lastDialog(""), R.id.button0);
        open(information, 0);
        assertEquals(new File(activity.getDir("information", 0), "hg_Glyphosate_450.htm"), page());
        click(dialog("browser"), R.id.btnBack);
        information.dismiss();
        next();

        // Home reloads the saved settings, so the stand-in subscription is set again
        subscribe(60);
        home(MainActivity.MAINMENU_HERBICIDE);
        information = hold("Wheat");
        // Among crop rows only the photograph needs external storage; the diagram still opens from
        // the private folder with its image.
        assertEquals("Photograph - You need external storage installed on your device to download and view photographs\nDiagram\nDescription", rows(information));
        open(information, 1);
        assertEquals(new File(activity.getDir("diagrams", 0), "hg_Wheat_Diagram.htm"), page());
        assertTrue(new File(activity.getDir("diagrams", 0), "hg_Wheat_Diagram.png").isFile());
    }

    @Test
    public void pdfWithNoViewerAppAndCancelledFetchOpenNothing() throws Exception
    {
        home(MainActivity.MAINMENU_PESTICIDESLIST);
        tap("Glyphosate 450");
        DialogFragment information = dialog("pesticideInformationDialog");
        open(information, 2);
        // No viewer is registered in this test, so the MSDS is saved but nothing is started and a
        // PDF viewer message is shown instead.
        assertTrue(new File(activity.getExternalFilesDir("msdss"), "knockout450_msds.pdf").isFile());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("PDF viewer: No application to view PDF files is installed. Install a PDF viewer to see knockout450_msds.pdf.", message());
        click(lastDialog(""), R.id.button0);

        // The held request keeps the Information fetch open so Cancel hits it mid-transfer.
        // Afterwards the download dialog is gone, no page opens and the information folder is
        // empty.
        HeldDownload held = new HeldDownload();
        open(information, 0);
        held.awaitRequest();
        idle();
        click(dialog("downloaddialog"), R.id.btnCancel);
        held.finish();
        idle();
        assertEquals("Information: Cancelled", message());
        assertNull(dialog("downloaddialog"));
        assertNull(page());
        assertEquals(0, activity.getExternalFilesDir("information").list().length);
    }

    @Test
    public void fetchProgressBarOutlastsATurnedScreen() throws Exception
    {
        home(MainActivity.MAINMENU_PESTICIDESLIST);
        tap("Glyphosate 450");
        HeldDownload held = new HeldDownload();
        ((ListView) dialog("pesticideInformationDialog").getView().findViewById(R.id.list)).performItemClick(null, 0, 0);
        held.awaitRequest();
        idle();
        // As the fetch reports its size and first bytes
        ProgressDialog fetching = (ProgressDialog) dialog("downloaddialog");
        // Sets size and progress by hand as a fetch would report them. This checks that recreate
        // carries both over and shows the bar in place of the spinner.
        fetching.setMax(2000);
        fetching.setProgress(500);
        controller.recreate();
        activity = controller.get();
        idle();
        View view = dialog("downloaddialog").getView();
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(2000, bar.getMax());
        assertEquals(500, bar.getProgress());
        assertEquals(View.GONE, view.findViewById(R.id.spinner).getVisibility());
        // Releases the held request so the background task ends before the test does.
        held.finish();
        idle();
    }

    @Test
    public void dialogsKeepTheirContentsWhenRecreated()
    {
        home(MainActivity.MAINMENU_HERBICIDE);
        // Opens Canola's description, row 2, and recreates; both the information dialog and the
        // browser dialog must come back with their contents.
        open(hold("Canola"), 2);
        controller.recreate();
        activity = controller.get();
        idle();
        DialogFragment information = dialog("informationDialog");
        assertEquals("Canola", text(information.getView(), R.id.title));
        assertEquals("Photograph\nDiagram\nDescription", rows(information));
        assertEquals(new File(activity.getExternalFilesDir("descriptions"), "hg_Canola.htm"), page());
        assertEquals("Canola (Brassica napus)", text(dialog("browser").getView(), R.id.title));
    }
}
