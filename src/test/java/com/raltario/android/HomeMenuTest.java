/*
 * Covers the home screen's options menu and action bar: the About dialog, GPS position under the
 * version, developer mode tied to the device id, and the volume and Back keys. menu rebuilds the
 * options menu before picking an item, because MainActivity.menu and its titles come from that
 * rebuild. version reads the action bar text that both GPS and developer mode write into.
 */
package com.raltario.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings.Secure;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

/** The home menu, About, GPS, developer mode and the keys. */
public class HomeMenuTest extends AppTest
{
    void menu(int id)
    {
        // Rebuilding first lets findItem see the current items and titles, such as the GPS
        // toggle's after it changes.
        activity.invalidateOptionsMenu();
        idle();
        activity.onOptionsItemSelected(MainActivity.menu.findItem(id));
        idle();
    }

    String version()
    {
        return text(MainActivity.actionBar.getCustomView(), R.id.version);
    }

    void longPressLogo()
    {
        MainActivity.actionBar.getCustomView().findViewById(R.id.title).performLongClick();
        idle();
    }

    @Test
    public void aboutShowsFactsOfThisRun()
    {
        launchAccepted();
        // The device id is set before About opens, and About shows it as given.
        Secure.putString(activity.getContentResolver(), Secure.ANDROID_ID, "1a2b3c4d5e6f7a8b");
        menu(R.id.about);
        View about = dialog("aboutdialog").getView();
        assertEquals("RaltaRio", text(about, R.id.appName));
        assertEquals("Version 1.0", text(about, R.id.appVersion));
        assertEquals("Database version: 2026.1 sample", text(about, R.id.databaseversion));
        assertEquals("Database date: 2026-11-30", text(about, R.id.databaseddate));
        assertEquals("Database expiry: 2027-11-30", text(about, R.id.databaseexpiry));
        assertEquals("Device id: 1a2b3c4d5e6f7a8b", text(about, R.id.androidId));
        // With no subscription, both key and expiry read none.
        assertEquals("Subscription key: none", text(about, R.id.subscriptionkey));
        assertEquals("Subscription expiry: none", text(about, R.id.subscriptionexpiry));
        assertEquals("contactus@cropguide.example", text(about, R.id.email));
        click(dialog("aboutdialog"), R.id.btnClose);
        assertNull(dialog("aboutdialog"));
    }

    @Test
    public void gpsShowsPositionUnderVersionUntilTurnedOff()
    {
        launchAccepted();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        menu(R.id.togglegps);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.5);
        fix.setLongitude(151.2525);
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        // Worked example: -33.5 is 33 degrees plus 0.5 * 60 = 30 minutes, south. 151.2525 is 151
        // degrees, 0.2525 * 60 = 15.15 minutes, and 0.15 * 60 = 9.00 seconds, east. Each part is
        // on its own CRLF line under the version.
        assertEquals("1.0\r\n33\u00b030'00.00\"S\r\n151\u00b015'09.00\"E", version());

        activity.invalidateOptionsMenu();
        idle();
        assertEquals("Turn off GPS", MainActivity.menu.findItem(R.id.togglegps).getTitle().toString());
        menu(R.id.togglegps);
        // Once GPS is off, a new fix is ignored and the old position stays in the text.
        assertFalse(MainActivity.gpsEnabled);
        fix.setLatitude(10);
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        assertTrue(version().contains("33\u00b030'00.00\"S"));

        // On again: a turned screen keeps it on, Back on the home screen turns it off
        menu(R.id.togglegps);
        // recreate acts as a turned screen; activity is reassigned because the controller now
        // holds a new instance.
        controller.recreate();
        activity = controller.get();
        idle();
        fix.setLatitude(-34.5);
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        assertTrue(version().contains("34\u00b030'00.00\"S"));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back on home, then destroying the activity, leaves GPS off, so a later fix no longer
        // changes the stored latitude.
        controller.pause().stop().destroy();
        assertFalse(MainActivity.gpsEnabled);
        fix.setLatitude(10);
        shadowOf(locationManager).simulateLocation(fix);
        idle();
        assertEquals(-34.5, MainActivity.latitude, 0);
    }

    @Test
    public void developerModeOnlyOnListedDevice()
    {
        launchAccepted();
        longPressLogo(); // AppTest's device id is not listed
        assertEquals("1.0", version());

        // With the listed id set, the long press turns developer mode on, shown by an asterisk
        // after the version.
        Secure.putString(activity.getContentResolver(), Secure.ANDROID_ID, "7541cbcda91ef73b");
        longPressLogo();
        assertEquals("1.0*", version());

        Settings.weedsDownload = Settings.fungicidesDownload = Settings.DOWNLOAD_DESC | Settings.DOWNLOAD_PHOTO;
        menu(R.id.developer_resetdownload);
        // Reset clears both kinds in memory and in the saved preferences. The read uses default
        // -1, so a missing key would fail.
        assertEquals(0, Settings.weedsDownload + Settings.fungicidesDownload);
        assertEquals(0, activity.getSharedPreferences("RaltaRio", 0).getInt("weedsDownload", -1));

        Settings.setSubscription("20999-MEUCIQDmadeupkey");
        menu(R.id.developer_clearsubscription);
        // Clearing leaves the SUBSCRIPTION_EMPTY state and an empty key.
        assertEquals(Settings.SUBSCRIPTION_EMPTY, Settings.subscription);
        assertEquals("", Settings.subscriptionKey);

        menu(R.id.developer_generatesubscriptionkeys);
        assertEquals("7541cbcda91ef73b", text(lastDialog("").getView(), R.id.deviceId));
        click(lastDialog(""), R.id.btnGenerate);
        // Generating for this id makes no key, and the dialog says so.
        assertTrue(text(lastDialog("").getView(), R.id.subscriptionKey).startsWith("No key was made"));
        click(lastDialog(""), R.id.btnCancel);

        subscribe(60);
        // With a subscription set, dummy data preselects FCGH in the crop list and ZLOLR in the
        // shared weeds selection.
        menu(R.id.developer_setdummydata);
        ((ListView) current().getView().findViewById(R.id.homelist)).performItemClick(null, MainActivity.MAINMENU_HERBICIDE, 0);
        idle();
        assertEquals("FCGH", ((ListFragment) current()).selectedList.get(0).crisCode);
        assertEquals("ZLOLR", MainActivity.weedsSelectedList.get(0).crisCode);
    }

    @Test
    public void volumeKeysToggleOrientationAndBackQuits()
    {
        launchAccepted();
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, 0);
        // Volume up switches between portrait and sensor, volume down between landscape and
        // sensor.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, event);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, event);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, event);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, event);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
        assertFalse(activity.isFinishing());
        // Back on the home screen finishes the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, event);
        assertTrue(activity.isFinishing());
    }
}
