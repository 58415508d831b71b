/*
 * Base class for Robolectric tests that drive MainActivity as a user would. freshProcess resets
 * each static that holds app state before every test and fixes ANDROID_ID, and closeDatabase
 * closes whatever a test opened. The helpers launch the activity, click dialog buttons by id and
 * then drain the main looper, so fragment transactions and posted work have run before a test
 * checks the screen. subscribe sets the subscription statics directly instead of going through a
 * key.
 */
package com.raltario.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app as a user does. The app keeps its state in static fields, so each test begins
 * with them as a new process has them; background tasks run on the calling thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshProcess()
    {
        // The background half of AsyncTask work, such as the purchase request, runs inline on the
        // calling thread instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A device has an ANDROID_ID; this made-up one is not a developer device
        android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "1a2b3c4d5e6f7a8b");
        // Cached fragments are nulled; otherwise a test would reuse instances from the previous
        // test's activity.
        MainActivity.homeFragment = MainActivity.cropweedFragment = MainActivity.cropinsectFragment = MainActivity.cropdiseaseFragment = null;
        MainActivity.weedFragment = MainActivity.insectFragment = MainActivity.diseaseFragment = MainActivity.pesticideFragment = null;
        MainActivity.herbicideSolutionsFragment = MainActivity.insecticideSolutionsFragment = MainActivity.fungicideSolutionsFragment = null;
        MainActivity.weedIdFragment = null;
        MainActivity.downloadsDialog = null;
        MainActivity.menu = null;
        // New lists rather than cleared ones, so nothing a test kept a reference to leaks into the
        // next.
        MainActivity.cropsSelectedList = new ArrayList<SelectedItemDetails>();
        MainActivity.cropsSavedEmptyItems = new ArrayList<SelectedItemDetails>();
        MainActivity.weedsSelectedList = new ArrayList<SelectedItemDetails>();
        MainActivity.insectsSelectedList = new ArrayList<SelectedItemDetails>();
        MainActivity.diseasesSelectedList = new ArrayList<SelectedItemDetails>();
        MainActivity.validLicense = true;
        MainActivity.developer = false;
        MainActivity.waitCount = 0;
        MainActivity.progressDialog = new ProgressDialog("", false);
        MainActivity.latitude = MainActivity.longitude = 0;
        MainActivity.gpsEnabled = false;
        MainActivity.signalLost = true;
        MainActivity.gpsLocationListener = null;
        MainActivity.gpsLocationManager = null;
        // Nulled after closeDatabase closed it, so the next launch opens its own.
        Database.database = null;
        // Download counters back to zero so no test starts with downloads in progress.
        DownloadsDialog.cropsDownloading = DownloadsDialog.weedsDownloading = DownloadsDialog.insectsDownloading = DownloadsDialog.diseasesDownloading = 0;
        DownloadsDialog.herbicidesDownloading = DownloadsDialog.insecticidesDownloading = DownloadsDialog.fungicidesDownloading = 0;
    }

    @After
    public void closeDatabase()
    {
        // The handle is static and outlives the test's activity, so it is closed here after each
        // test.
        if (Database.database != null) Database.database.close();
    }

    /** Launches MainActivity as the launcher does. */
    protected MainActivity launch()
    {
        // setup takes the activity through create, start and resume; idle then runs what those
        // steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches the app and accepts the disclaimer, which installs the database. */
    protected MainActivity launchAccepted()
    {
        launch();
        // click idles afterwards, so the acceptance and what it starts have run before this
        // returns.
        click(dialog("disclaimer"), R.id.button1);
        return activity;
    }

    /** Stands in for a current subscription, as ../shared/PROJECT.md settles: no key is made. */
    protected void subscribe(int days)
    {
        Settings.subscription = Settings.SUBSCRIPTION_VALID;
        // days × 86400000L is a long product: 30 days give 2,592,000,000 ms, above the int maximum
        // of 2,147,483,647, which an int literal would overflow.
        Settings.expiryDate = new Date(System.currentTimeMillis() + days * 86400000L);
    }

    protected void idle()
    {
        // Runs every task already due on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment current()
    {
        // The fragment now in the main container.
        return activity.getFragmentManager().findFragmentById(R.id.myfragment);
    }

    protected DialogFragment dialog(String tag)
    {
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The dialog shown last under tag (MessageBox.show uses the empty tag). */
    protected DialogFragment lastDialog(String tag)
    {
        DialogFragment found = null;
        // Later matches replace earlier ones and dismissed fragments fail isAdded, so the most
        // recently added dialog with the tag is returned, or null if none is showing.
        for (Fragment f : activity.getFragmentManager().getFragments())
            if (f instanceof DialogFragment && tag.equals(f.getTag()) && f.isAdded()) found = (DialogFragment) f;
        return found;
    }

    protected String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected void click(DialogFragment dialog, int id)
    {
        ((Button) dialog.getView().findViewById(id)).performClick();
        // Idles after the click so the handler's posted work and any dismiss have taken effect.
        idle();
    }
}
