/*
 * Exercises the Downloads dialog. Ticking data sets updates the size on the download button, and
 * confirming fetches files from a local WebServer into external storage and records what was
 * fetched in Settings. Both abort and a stopped server leave nothing recorded. Every test starts
 * the server and launches with the disclaimer accepted, then opens the dialog from the options
 * menu. box, tap and look act on one TripleCheckBox by id, and downloadOk accepts the size warning
 * that comes before any fetch.
 */
package com.raltario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TripleCheckBox;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import standin.WebServer;

/** Menu Downloads: choosing data sets, fetching them from the stand-in, abort and failure. */
public class DownloadsTest extends AppTest
{
    /**
     * The server is started before the launch, so every test begins on the home screen with
     * downloads able to connect; the failure test stops it again itself.
     */
    @Before
    public void startStandIn() throws Exception
    {
        WebServer.start();
        launchAccepted();
    }

    @After
    public void stopStandIn()
    {
        WebServer.stop();
    }

    private DownloadsDialog openDownloads()
    {
        // Goes through the real menu item, then looks the dialog up by its fragment tag once idle
        // has let it be added.
        activity.onOptionsItemSelected(MainActivity.menu.findItem(R.id.downloads));
        idle();
        return (DownloadsDialog) dialog("downloadsdialog");
    }

    private TripleCheckBox box(DownloadsDialog downloads, int id)
    {
        return (TripleCheckBox) downloads.getView().findViewById(id);
    }

    private void tap(DownloadsDialog downloads, int id)
    {
        box(downloads, id).performClick();
    }

    private int look(DownloadsDialog downloads, int id)
    {
        // Tells a box's state by the drawable resource it was created from: unchecked, checked,
        // intermediate or intermediatechecked.
        return shadowOf(box(downloads, id).getDrawable()).getCreatedFromResId();
    }

    private void downloadOk(DownloadsDialog downloads)
    {
        // The size check in the warning text fits the crop descriptions plus weeds photographs
        // that every caller ticks. Any other choice would fail here.
        click(downloads, R.id.btnDownload);
        MessageBox warning = (MessageBox) lastDialog("");
        assertTrue(text(warning.getView(), R.id.information).startsWith("You are about to download approximately 138.1MB"));
        click(warning, R.id.button1);
    }

    @Test
    public void choosingSetsSizesAndEnablesTheDownload()
    {
        DownloadsDialog downloads = openDownloads();
        Button download = (Button) downloads.getView().findViewById(R.id.btnDownload);
        assertFalse(download.isEnabled());
        assertEquals(R.drawable.unchecked, look(downloads, R.id.cropsDescription));

        tap(downloads, R.id.cropsDescription);
        tap(downloads, R.id.weedsPhotographs);
        // 2199329 + 142572821 bytes
        assertEquals("Download (138.1 MB)", download.getText().toString());
        assertTrue(download.isEnabled());
        assertEquals(R.drawable.checked, look(downloads, R.id.cropsDescription));

        tap(downloads, R.id.cropsDescription);
        tap(downloads, R.id.weedsPhotographs);
        // With both unticked the size leaves the label and the button is disabled again.
        assertEquals("Download", download.getText().toString());
        assertFalse(download.isEnabled());

        // Disease photographs alone: 8467174 bytes
        tap(downloads, R.id.diseasesPhotographs);
        // 8467174 / 1048576 is about 8.07, shown with one decimal as 8.1.
        assertEquals("Download (8.1 MB)", download.getText().toString());
    }

    @Test
    public void downloadFetchesTheSetsAndMarksThem()
    {
        // Storage must read as mounted, since the files are expected under getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DownloadsDialog downloads = openDownloads();
        tap(downloads, R.id.cropsDescription);
        tap(downloads, R.id.weedsPhotographs);
        downloadOk(downloads);

        File descriptions = activity.getExternalFilesDir("descriptions");
        for (String name : new String[] { "hg_Wheat.htm", "hg_Wheat.png", "hg_Barley.htm", "hg_Canola.htm" })
            assertTrue(name, new File(descriptions, name).isFile());
        for (String name : new String[] { "Lolirigi.pdf", "Avenfatu.pdf", "Raphraph.pdf", "Echiplan.pdf", "Emexaust.pdf" })
            assertTrue(name, new File(activity.getExternalFilesDir("photographs"), name).isFile());
        // Only the ticked kinds are fetched: crop diagrams were not chosen, so no diagram file is
        // written.
        assertFalse(new File(activity.getExternalFilesDir("diagrams"), "hg_Wheat_Diagram.htm").exists());

        assertEquals("Download finished successfully.", text(downloads.getView(), R.id.downloadprogresstext));
        ProgressBar bar = (ProgressBar) downloads.getView().findViewById(R.id.downloadProgressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(1000, bar.getProgress());
        // Settings holds one bit-flag value per kind, DOWNLOAD_DESC or DOWNLOAD_PHOTO here, and a
        // kind never fetched stays 0.
        assertEquals(Settings.DOWNLOAD_DESC, Settings.cropsDownload);
        assertEquals(Settings.DOWNLOAD_PHOTO, Settings.weedsDownload);
        assertEquals(0, Settings.insectsDownload);
        // A fetched set shows intermediatechecked, which differs from checked (chosen but not
        // fetched) and unchecked.
        assertEquals(R.drawable.intermediatechecked, look(downloads, R.id.cropsDescription));
        assertEquals(R.drawable.unchecked, look(downloads, R.id.cropsDiagrams));

        click(downloads, R.id.btnClose);
        // Reopening shows the marks come from Settings, not from the old dialog's views. Tapping a
        // fetched box then moves it to intermediate, not unchecked.
        downloads = openDownloads();
        assertEquals(R.drawable.intermediatechecked, look(downloads, R.id.weedsPhotographs));
        assertEquals(R.drawable.unchecked, look(downloads, R.id.weedsDescription));
        tap(downloads, R.id.weedsPhotographs);
        assertEquals(R.drawable.intermediate, look(downloads, R.id.weedsPhotographs));
    }

    @Test
    public void abortDuringADownloadCancelsIt() throws Exception
    {
        DownloadsDialog downloads = openDownloads();
        tap(downloads, R.id.cropsDescription);
        tap(downloads, R.id.weedsPhotographs);
        // Built before confirming, so the fetch's request reaches HeldDownload's proxy and waits
        // there. awaitRequest returns once the app is mid-download, and idle lets the dialog show
        // that state.
        HeldDownload held = new HeldDownload();
        downloadOk(downloads);
        held.awaitRequest();
        idle();

        Button button = (Button) downloads.getView().findViewById(R.id.btnDownload);
        assertEquals("Abort", button.getText().toString());
        // Boxes are locked while fetching: the tap leaves this one ticked.
        tap(downloads, R.id.weedsPhotographs);
        assertTrue("locked while downloading", box(downloads, R.id.weedsPhotographs).isChecked());
        // Abort shows Please wait and disables the button until the task ends. finish drops the
        // held connection so the task can end.
        click(downloads, R.id.btnDownload);
        assertEquals("Please wait...", button.getText().toString());
        assertFalse(button.isEnabled());

        held.finish();
        idle();
        assertEquals("Download cancelled.", text(downloads.getView(), R.id.downloadprogresstext));
        // The cancelled run records nothing for crops, makes the boxes clickable again and
        // restores the size label for the sets still ticked.
        assertEquals(0, Settings.cropsDownload);
        assertTrue(box(downloads, R.id.cropsDescription).isClickable());
        assertEquals("Download (138.1 MB)", button.getText().toString());
        tap(downloads, R.id.weedsPhotographs);
        assertFalse(box(downloads, R.id.weedsPhotographs).isChecked());
    }

    @Test
    public void standInStoppedShowsTheConnectionErrorAndMarksNothing()
    {
        // With the server down the first set, crop descriptions, fails and the message names it.
        // Neither kind is recorded, and the box stays checked and clickable for another try.
        WebServer.stop();
        DownloadsDialog downloads = openDownloads();
        tap(downloads, R.id.cropsDescription);
        tap(downloads, R.id.weedsPhotographs);
        downloadOk(downloads);

        assertEquals("Internet connection error while downloading crop descriptions.", text(downloads.getView(), R.id.downloadprogresstext));
        assertEquals(0, Settings.cropsDownload);
        assertEquals(0, Settings.weedsDownload);
        assertEquals(R.drawable.checked, look(downloads, R.id.cropsDescription));
        assertTrue(box(downloads, R.id.cropsDescription).isClickable());
    }
}
