package com.raltario.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity
{
    /**
     * Screen ids passed to SwitchFragment, also used as ListFragment list types. WEEDID is 11,
     * after the solution screens.
     */
    public static final int HOME = 0;
    public static final int CROPWEEDLIST = 1;
    public static final int CROPINSECTLIST = 2;
    public static final int CROPDISEASELIST = 3;

    public static final int WEEDLIST = 4;
    public static final int INSECTLIST = 5;
    public static final int DISEASELIST = 6;

    public static final int PESTICIDELIST = 7;

    public static final int WEEDID = 11;
    public static final int HERBICIDESOLUTION = 8;
    public static final int INSECTICIDESOLUTION = 9;
    public static final int FUNGICIDESOLUTION = 10;

    /**
     * Row positions on the home menu, mapped to screens in InitialiseHome.
     */
    public static final int MAINMENU_HERBICIDE = 0;
    public static final int MAINMENU_INSECTICIDE = 1;
    public static final int MAINMENU_FUNGICIDE = 2;
    public static final int MAINMENU_PESTICIDESLIST = 3;
    public static final int MAINMENU_WEEDID = 4;

    /**
     * Set in onCreate to the latest activity instance and null before that. Static members above
     * read them.
     */
    public static Context context = null;
    public static Activity activity = null;

    public static Menu menu = null;

    public static ActionBar actionBar = null;

    public static StagesAdapter stagesAdapter = null;
    public static SelectedItemDetails stagesSelectedItem = null;

    public static int readTimeout = 30000;

    public static int applicationVersion = 0;
    public static String applicationVersionName = "";

    static boolean validLicense = true;

    public static Fragment homeFragment = null;
    
    public static Fragment cropweedFragment = null;
    public static Fragment cropinsectFragment = null;
    public static Fragment cropdiseaseFragment = null;

    public static Fragment weedFragment = null;
    public static Fragment insectFragment = null;
    public static Fragment diseaseFragment = null;
    public static Fragment pesticideFragment = null;
    public static Fragment herbicideSolutionsFragment = null;
    public static Fragment insecticideSolutionsFragment = null;
    public static Fragment fungicideSolutionsFragment = null;
    public static Fragment weedIdFragment = null;
    public static DialogFragment downloadsDialog = null;

    public static ArrayList<SelectedItemDetails> cropsSelectedList = new ArrayList<SelectedItemDetails>();
    public static ArrayList<SelectedItemDetails> cropsSavedEmptyItems = new ArrayList<SelectedItemDetails>();
    public static ArrayList<SelectedItemDetails> weedsSelectedList = new ArrayList<SelectedItemDetails>();
    public static ArrayList<SelectedItemDetails> insectsSelectedList = new ArrayList<SelectedItemDetails>();
    public static ArrayList<SelectedItemDetails> diseasesSelectedList = new ArrayList<SelectedItemDetails>();

    /**
     * Each query aliases the rowid as _id, the column name Android cursor adapters require.
     * Insects, diseases and pesticides supply a constant 0 for FamilyType to keep the columns the
     * same.
     */
    public static String cropsSqlDefault = "SELECT _ROWID_ as _id, SpeciesCode, HGName AS Name1, Genus || ' ' || Species AS Name2, FamilyType, CSIROName, DescFile FROM [Names - Crops] ORDER BY Name1";
    public static String weedsSqlDefault = "SELECT _ROWID_ as _id, SpeciesCode, HGName AS Name1, Genus || ' ' || Species AS Name2, FamilyType, CSIROName, DescFile FROM [Names - Weeds] ORDER BY Name1";
    public static String insectsSqlDefault = "SELECT _ROWID_ as _id, SpeciesCode, HGName AS Name1, Genus || ' ' || Species AS Name2, 0 AS FamilyType, CSIROName, DescFile FROM [Names - Insects] ORDER BY Name1";
    public static String diseasesSqlDefault = "SELECT _ROWID_ as _id, SpeciesCode, HGName AS Name1, Genus || ' ' || Species AS Name2, 0 AS FamilyType, CSIROName, DescFile FROM [Names - Diseases] ORDER BY Name1";
    public static String herbicidesSqlDefault = "SELECT _ROWID_ as _id, ChemCode AS SpeciesCode, HGName AS Name1, Active AS Name2, 0 AS FamilyType, CSIROName, '' AS DescFile, Type From [Names - Pesticide] WHERE type = 'H' ORDER BY Name1";
    /**
     * Type 'FI' rows appear in both the insecticide and fungicide lists.
     */
    public static String insecticidesSqlDefault = "SELECT _ROWID_ as _id, ChemCode AS SpeciesCode, HGName AS Name1, Active AS Name2, 0 AS FamilyType, CSIROName, '' AS DescFile, Type From [Names - Pesticide] WHERE type = 'I' OR type = 'FI' ORDER BY Name1";
    public static String fungicidesSqlDefault = "SELECT _ROWID_ as _id, ChemCode AS SpeciesCode, HGName AS Name1, Active AS Name2, 0 AS FamilyType, CSIROName, '' AS DescFile, Type From [Names - Pesticide] WHERE type = 'F' OR type = 'FI' ORDER BY Name1";

	/**
	 * While false, onCreate never starts the Licensing task.
	 */
	private boolean checkLicensing = false;
    Licensing licensing = null;

    static boolean initialised = false;

    public static boolean developer = false;

    /**
     * Number of outstanding ShowWait calls not yet matched by HideWait.
     */
    static int waitCount = 0;
    static ProgressDialog progressDialog = new ProgressDialog("", false);

    public static double longitude = 0;
    public static double latitude = 0;
    public static boolean gpsEnabled = false;
    /**
     * Stays true until the first fix arrives, so no position is reported before then.
     */
    public static boolean signalLost = true;
    static LocationListener gpsLocationListener = null;
    static LocationManager gpsLocationManager = null;

    /**
     * Manages the displaying or not of the wait symbol
     */

    public static void ShowWait()
    {
        // Reference counted, so nested ShowWait/HideWait pairs show one dialog. Only the 0→1 step
        // shows it, and it needs activity to be set by onCreate first.
        waitCount++;
        if (waitCount == 1) progressDialog.show(activity.getFragmentManager(), "waitdialog");
    }

    public static void HideWait()
    {
        // Guarded so that an extra HideWait does nothing instead of driving the count negative.
        // The dialog is dismissed only when the last holder releases it.
        if (waitCount > 0)
        {
            waitCount--;
            if (waitCount == 0) progressDialog.dismiss();
        }
    }

    /**
     * Enables and disables the GPS on the devices if available.
     * @param enable Enabled the GPS when true.
     */

    public static void EnableGps(boolean enable)
    {
        // Only enable=true with GPS currently off takes the first branch. Every other call,
        // including enable=true while GPS is already on, goes to the else branch and stops
        // updates.
        if (enable && !gpsEnabled)
        {
            try
            {
                // Register the listener with the Location Manager to receive location updates

                if (gpsLocationManager == null || gpsLocationListener == null)
                {
                    // The listener and manager are created once and reused on later enables, so
                    // removeUpdates always gets the same listener instance that was registered.
                    gpsLocationListener = new LocationListener()
                    {
                        @Override
                        public void onLocationChanged(Location location)
                        {
                            // A fix clears signalLost. The home fragment is then refreshed, so
                            // homeFragment must be a live HomeFragment whenever updates are
                            // active.
                            if (location != null)
                            {
                                longitude = location.getLongitude();
                                latitude = location.getLatitude();
                                signalLost = false;

                                ((HomeFragment)homeFragment).UpdateVersion();
                            }
                        }

                        @Override
                        public void onProviderDisabled(String s)
                        {
                        }

                        @Override
                        public void onProviderEnabled(String s)
                        {
                        }

                        @Override
                        public void onStatusChanged(String s, int i, Bundle bundle)
                        {
                            // AVAILABLE clears the flag; OUT_OF_SERVICE and
                            // TEMPORARILY_UNAVAILABLE set it.
                            signalLost = (i == LocationProvider.OUT_OF_SERVICE || i == LocationProvider.TEMPORARILY_UNAVAILABLE);

                            ((HomeFragment)homeFragment).UpdateVersion();
                        }
                    };

                    gpsLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                }

                // A minimum time of 0 ms and a minimum distance of 0 m ask for every fix the
                // provider produces. If this throws, for example without location permission, the
                // catch below leaves gpsEnabled false.
                gpsLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
                gpsEnabled = true;
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            // Assumes the manager and listener were built by an earlier enable.
            gpsLocationManager.removeUpdates(gpsLocationListener);
            gpsEnabled = false;
        }
    }

    /**
     * Called when the activity is created. Reads the application version and, when null is
     * passed as the savedInstanceState parameter, shows the home fragment.
     * @param savedInstanceState
     */

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);

        actionBar = getActionBar ();
        actionBar.setCustomView (R.layout.homeactionbar);

        setContentView (R.layout.activity_main);

        context = this;
        activity = this;

        // Get the application version from the manifest file

        try
        {
            PackageInfo pInfo = activity.getPackageManager ().getPackageInfo (activity.getPackageName (), 0);

            // If the lookup fails, the version stays at 0 with an empty name.
            applicationVersion = pInfo.versionCode;
            applicationVersionName = pInfo.versionName;
        }
        catch (Exception e)
        {
        }

        // A non-null bundle means the fragment manager is restoring its own fragments, so home is
        // not added a second time. onStart reconnects the restored fragments by tag.
        if (savedInstanceState == null)
        {
            // Instantiate the licensing thread

            if(checkLicensing)
            {
                licensing = new Licensing ();
                licensing.execute (0);
            }

            // Home is created here with its listener before it is switched in.
            InitialiseHome(true); // Initialise as a starting point

            ((HomeFragment)homeFragment).UpdateDeveloperState(false);

            SwitchFragments(homeFragment, "home");
        }
    }

    /**
     * Called when the application starts.
     */

    @Override
    public void onStart()
    {
        super.onStart();

        // Settings are loaded before the fragments are reconnected. Every Initialise call passes
        // false, so only fragments that already exist are rebound.
        Settings.Load ();

        InitialiseHome(false);

        InitialiseCropsWeeds(false);
        InitialiseCropsInsects(false);
        InitialiseCropsDiseases(false);
        InitialiseWeeds(false);
        InitialiseInsects(false);
        InitialiseDiseases(false);
        InitialisePesticides(false);
        InitialiseHerbicideSolutions(false);
        InitialiseInsecticideSolutions(false);
        InitialiseFungicideSolutions(false);
        InitialiseWeedId(false);

        InitialiseDownloadsDialog(false);
    }

    /**
     * Called when the application is restarted.
     */

    @Override
    protected void onRestart ()
    {
        super.onRestart ();
    }

    /**
     * Called when the application is resumed.
     */

    @Override
    public void onResume ()
    {
        super.onResume ();
    }

    /**
     * Called when the application is paused.
     */

    @Override
    protected void onPause ()
    {
        super.onPause ();
    }

    /**
     * Called when the application has stopped.
     */

    @Override
    protected void onStop ()
    {
        super.onStop ();

        // Changed settings are saved whenever the activity stops.
        Settings.Save(); // Save any settings that have changed
    }

    /**
     * The currently orientation of the screen.
     */

    int orientation = 0;

    /**
     * Listens for the keydown event. Used to handle screen orientation and
     * to exit the application.
     * @param keyCode Key code of key pressed.
     * @param event
     * @return
     */

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back closes the app only on the home screen. Elsewhere it falls through to the
                // default handling, which pops the fragment back stack.
                if (getFragmentManager ().findFragmentById (R.id.myfragment) instanceof HomeFragment)
                {
                    // Close the application

                    finish ();

                    return true; 
                }
                break;
            // Volume up switches between portrait lock and sensor rotation, and volume down
            // between landscape lock and sensor. Returning true consumes the key, so the volume
            // does not change.
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                {
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                }
                else
                {
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // The orientation field starts at 0, the value of
                // ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, so a first volume-down press requests
                // SENSOR. The field only tracks requests made here.
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                {
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                }
                else
                {
                    setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                }
                return true;
        }
        return super.onKeyDown (keyCode, event);
    }

    /**
     * Initialises the downloadsDialog Dialog.
     * @param initialise When true if an existing dialog is not found then one is created.
     */

    void InitialiseDownloadsDialog(boolean initialise)
    {
        // Find an existing dialog instance with the specified tag

        Fragment f = getFragmentManager().findFragmentByTag("downloadsdialog");
        // Reuses a dialog already restored under "downloadsdialog", and creates a new one only
        // when asked to.
        if(f != null) downloadsDialog = (DownloadsDialog)f;

        if(downloadsDialog == null && initialise)
        {
            downloadsDialog = new DownloadsDialog();
        }

    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Clear all items

        menu.clear ();

        // The menu is cleared and rebuilt on every prepare, chosen by the fragment currently in
        // R.id.myfragment. A fragment type not listed here gets an empty menu.
        Fragment currentFragment = getFragmentManager().findFragmentById (R.id.myfragment);

        if (currentFragment instanceof HomeFragment) // menu for HomeFragment
        {
            if (developer)
            {
                getMenuInflater ().inflate (R.menu.activity_main_developer, menu);

                menu.findItem(R.id.developer_togglegps).setTitle((gpsEnabled ? "Turn off GPS" : "Turn on GPS"));

                // Create subscription is hidden once a valid subscription exists, and reads
                // "Subscribe" only when none has been stored.
                menu.findItem(R.id.developer_createsubscription).setVisible(Settings.subscription != Settings.SUBSCRIPTION_VALID);
                menu.findItem(R.id.developer_createsubscription).setTitle((Settings.subscription == Settings.SUBSCRIPTION_EMPTY ? "Subscribe" : "Reset Subscription"));

                // Clear subscription is offered only when something has been stored.
                menu.findItem(R.id.developer_clearsubscription).setVisible(Settings.subscription != Settings.SUBSCRIPTION_EMPTY);
            }
            else
            {
                getMenuInflater ().inflate (R.menu.activity_main, menu);

                menu.findItem(R.id.togglegps).setTitle((gpsEnabled ? "Turn off GPS" : "Turn on GPS"));
            }
        }
        else if (currentFragment instanceof ListFragment) // menu for the lists
        {
            getMenuInflater ().inflate (R.menu.listmenu, menu);
            // Next keeps the listener the list gave it (the menu is rebuilt, e.g. after a rotation)
            menu.findItem (R.id.btnNext).setOnMenuItemClickListener (((ListFragment) currentFragment).btnNextClickListener);

            // listType holds one of the screen constants above, and the per-list display setting
            // is keyed by it.
            int listType = ((ListFragment) currentFragment).listType;

            // Change "check mark" for List Name display

            menu.findItem (R.id.listdisplay_defaultnames).setChecked (Settings.getListValue(listType) == Settings.LIST_DEFAULT);
            menu.findItem (R.id.listdisplay_allnames).setChecked (Settings.getListValue(listType) == Settings.LIST_ALL);
            menu.findItem (R.id.listdisplay_scientificnames).setChecked (Settings.getListValue(listType) == Settings.LIST_SCIENTIFIC);

            // Show menu items

            if(listType == PESTICIDELIST)
            {
                // The pesticide list's listener returns HOME, so its forward button is relabelled
                // and it has no "clear selected".
                menu.findItem (R.id.btnNext).setTitle("Home");
                menu.findItem (R.id.listdisplay_scientificnames).setTitle("Active(s)");
                menu.findItem (R.id.clearselected).setVisible (false);
            }
            else
            {
                menu.findItem (R.id.btnNext).setTitle("Next");
                menu.findItem (R.id.listdisplay_scientificnames).setTitle("Scientific names");
                menu.findItem (R.id.clearselected).setVisible (true);

                // Clear is enabled only while the list has at least one selected item.
                menu.findItem (R.id.clearselected).setEnabled (((ListFragment) getFragmentManager ().findFragmentById (R.id.myfragment)).selectedList.size () > 0);
            }
        }
        else if (currentFragment instanceof SolutionFragment) // menu for the solutions, Home as the solution screen set it
        {
            getMenuInflater ().inflate (R.menu.solutionmenu, menu);
            menu.findItem (R.id.btnHome).setOnMenuItemClickListener (((SolutionFragment) currentFragment).btnHomeClickListener);
        }
        else if (currentFragment instanceof IdFragment) // menu for IdFragment
        {
            getMenuInflater ().inflate (R.menu.idmenu, menu);
            // Home keeps the listener the weed identification screen gave it
            menu.findItem (R.id.btnHome).setOnMenuItemClickListener (((IdFragment) currentFragment).btnHomeClickListener);

            menu.findItem (R.id.idwizard).setVisible(developer);
        }
        else if (currentFragment instanceof SubscriptionPurchaseDialog)
        {
            if(developer)
            {
                getMenuInflater().inflate(R.menu.purchase_developer, menu);
            }
        }

        // Kept so onOptionsItemSelected can change the check marks of sibling items in the menu
        // prepared last.
        MainActivity.menu = menu;

        // Follow with the local menu

        return super.onPrepareOptionsMenu (menu);
    }

    /**
     * Handles the selected menu item.
     * @param item The menu item that was selected.
     * @return True/False
     */

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean result = false;

        if (item.getItemId () == R.id.about || item.getItemId () == R.id.developer_about) // Menu item "about" was selected
        {
            result = true;

            AboutDialog aboutdialog = new AboutDialog ();
            aboutdialog.show (getFragmentManager (), "aboutdialog");
        }
        else if (item.getItemId () == R.id.downloads || item.getItemId () == R.id.developer_downloads) // Menu item "downloads" was selected
        {
            result = true;

            InitialiseDownloadsDialog(true);
            downloadsDialog.show (getFragmentManager(), "downloadsdialog");
        }
        else if (item.getItemId () == R.id.developer_setdummydata) // Menu item "set dummy data" was selected
        {
            result = true;

            // Set some dummy data for testing the solutions screen

            SetDummyValues();
        }
        else if (item.getItemId () == R.id.developer_resetdownload) // Menu item "reset downloads" was selected
        {
            result = true;

            ResetDownloads();
        }
        else if (item.getItemId () == R.id.developer_createdatabase) // Menu item "create database" was selected
        {
            result = true;

            // Create the database from the SQL file

            CreateDatabaseFromSqlFile.Execute();
        }
        else if (item.getItemId () == R.id.listdisplay_defaultnames) // Menu item "default names" was selected
        {
            result = true;

            // The three display items are kept mutually exclusive by hand: both siblings are
            // unchecked and the chosen one is checked.
            menu.findItem(R.id.listdisplay_allnames).setChecked(false);
            menu.findItem(R.id.listdisplay_scientificnames).setChecked(false);
            item.setChecked(true);

            // Safe to cast because these items are only inflated when a ListFragment is current.
            // The choice is saved per list type.
            Settings.setAndSaveList(((ListFragment)getFragmentManager().findFragmentById(R.id.myfragment)).listType, Settings.LIST_DEFAULT);
        }
        else if (item.getItemId () == R.id.listdisplay_allnames) // Menu item "all names" was selected
        {
            result = true;

            menu.findItem(R.id.listdisplay_defaultnames).setChecked(false);
            menu.findItem(R.id.listdisplay_scientificnames).setChecked(false);
            item.setChecked(true);

            Settings.setAndSaveList(((ListFragment)getFragmentManager().findFragmentById(R.id.myfragment)).listType, Settings.LIST_ALL);
        }
        else if (item.getItemId () == R.id.listdisplay_scientificnames) // Menu item "scientific names" was selected
        {
            result = true;

            menu.findItem(R.id.listdisplay_defaultnames).setChecked(false);
            menu.findItem(R.id.listdisplay_allnames).setChecked(false);
            item.setChecked(true);

            Settings.setAndSaveList(((ListFragment)getFragmentManager().findFragmentById(R.id.myfragment)).listType, Settings.LIST_SCIENTIFIC);
        }
        else if (item.getItemId () == R.id.clearselected) // Menu item "clear all" was selected
        {
            result = true;
            
            ((ListFragment)getFragmentManager().findFragmentById(R.id.myfragment)).clearSelected();
        }
        else if (item.getItemId () == R.id.togglegps || item.getItemId () == R.id.developer_togglegps) // Menu item "toggle GPS" was selected
        {
            result = true;

            EnableGps(!gpsEnabled);
        }
        else if (item.getItemId () == R.id.idreset)
        {
            // Acts on the stored weedIdFragment rather than the current fragment. The id menu is
            // only shown while that fragment is current.
            result = true;

            ((IdFragment) weedIdFragment).Reset();
        }
        else if (item.getItemId () == R.id.idwizard)
        {
            result = true;

            ((IdFragment) weedIdFragment).Wizard();
        }
        else if (item.getItemId () == R.id.setdummydata)
        {
            result = true;

            ((SubscriptionPurchaseDialog)getFragmentManager().findFragmentById(R.id.myfragment)).setDummyData();
        }
        else if (item.getItemId () == R.id.updatesubscription || item.getItemId () == R.id.developer_updatesubscription) // Menu item "manual subscription" was selected
        {
        	result = true;
        	
            new SubscriptionManualDialog ().show (activity.getFragmentManager (), "");
        }
        else if (item.getItemId () == R.id.developer_createsubscription) // Menu item "subscribe" was selected
        {
            result = true;

            Time timeNow = new Time();
            timeNow.setToNow();;

            // Expiry is the same day and month one year ahead. toMillis(true) ignores daylight
            // saving, and toDays truncates to whole days since the epoch.
            timeNow.set(timeNow.monthDay, timeNow.month, timeNow.year + 1);

            // The generated license is tied to this device's ANDROID_ID together with that expiry
            // day count.
            Settings.setSubscription(SubscriptionPurchaseDialog.GenerateLicense(android.provider.Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID), TimeUnit.MILLISECONDS.toDays(timeNow.toMillis(true))));
        }
        else if (item.getItemId () == R.id.developer_clearsubscription) // Menu item "clear subscription" was selected
        {
            result = true;

            // An empty string is what clear subscription stores.
            Settings.setSubscription("");
        }
        else if (item.getItemId () == R.id.developer_generatesubscriptionkeys) // Menu item "generate subscription keys" was selected
        {
            result = true;

            new SubscriptionGenerateDialog ().show (activity.getFragmentManager (), "");
        }

        // Follow with the ancestor menu item

        if (result == false)
        {
            // Items not handled above are passed to the base class.
            result = super.onOptionsItemSelected (item);
        }

        return result;
    }

    /**
     * Activates the selected fragment
     * @param fragment Fragment to activate.
     */

    void SwitchFragments(Fragment fragment, String tag)
    {
        // Every switch replaces the single container and adds a back stack entry under the same
        // tag. That tag is what the Initialise methods look up with findFragmentByTag.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.myfragment, fragment, tag);
        // Each switch deepens the back stack, including switches back to HOME.
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Initialises the Home Fragment
     */

    void InitialiseHome(boolean initialise)
    {
        // The previous reference is kept so the listener is attached only when the fragment
        // instance changes. This makes repeated calls from onStart cheap.
        Fragment originalFragment = homeFragment;

        // Get the home fragment if it exists

        homeFragment = getFragmentManager().findFragmentByTag("home");

        // Create a new home fragment

        if(homeFragment == null && initialise) homeFragment = new HomeFragment();

        // Add new listeners only if changed allowing for this process to be called frequently

        if(homeFragment != null && homeFragment != originalFragment)
        {
            ((HomeFragment) homeFragment).setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Positions must match the MAINMENU constants, which are the row positions of
                    // the home menu. Unknown positions are ignored.
                    switch (position)
                    {
                        case MAINMENU_HERBICIDE:
                            SwitchFragment(CROPWEEDLIST);
                            break;
                        case MAINMENU_INSECTICIDE:
                            SwitchFragment(CROPINSECTLIST);
                            break;
                        case MAINMENU_FUNGICIDE:
                            SwitchFragment(CROPDISEASELIST);
                            break;
                        case MAINMENU_PESTICIDESLIST:
                            SwitchFragment(PESTICIDELIST);
                            break;
                        case MAINMENU_WEEDID:
                            SwitchFragment(WEEDID);
                            break;
                    }
                }
            });
        }
    }
    
    /**
     * Used to test the solution screen by generating a dummy list of selected items.
     */
    
    void SetDummyValues()
    {
        SelectedItemDetails testCrop = new SelectedItemDetails ("FCGH", "Wheat", "Tritcum aestivum", 5, "Wheat", "Tritaest");
        testCrop.stages.put (7, "3-4 Leaves");
        testCrop.stages.put (8, "5-8 Leaves");

        SelectedItemDetails testWeed = new SelectedItemDetails ("ZLOLR", "Ryegrass; Annual", "Lolium rigidum", 3, "Annual Ryegrass", "Lolirigi");
        testWeed.stages.put (8, "5-8 Leaves");

        SelectedItemDetails testInsect = new SelectedItemDetails ("WAP", "Aphids", "Aphididae species", 0, "Aphids", "Aphidspec");

        SelectedItemDetails testDisease = new SelectedItemDetails ("YPUCCGRAM", "Wheat Stem Rust", "Puccinia graminis f.sp. tritici", 0, "Stem Rust of Wheat of Triticale", "PUCCGRAM");

        cropsSelectedList.add (testCrop);
        weedsSelectedList.add (testWeed);
        insectsSelectedList.add (testInsect);
        diseasesSelectedList.add (testDisease);
    }
    
    /**
     * Resets the download state of every data set and saves the settings.
     */
    
    void ResetDownloads()
    {
        Settings.cropsDownload = 0;
        Settings.weedsDownload = 0;
        Settings.insectsDownload = 0;
        Settings.diseasesDownload = 0;
        Settings.herbicidesDownload = 0;
        Settings.insecticidesDownload = 0;
        Settings.fungicidesDownload = 0;

        Settings.Save();
    }

    /**
     * Initialises a generic List Fragment.
     * @param initialise When true if an existing fragment is not found then one is created.
     */

    void InitialiseCropsWeeds(boolean initialise)
    {
        // Shared pattern: reuse the fragment the manager holds under the tag, create one only when
        // initialise is true, and rebind the listener only for a new instance. Calls with false
        // never create anything.
        Fragment originalFragment = cropweedFragment;

        // Get the list fragment if it exists

        if (getFragmentManager ().findFragmentByTag ("cropsweeds")  != null) cropweedFragment = getFragmentManager ().findFragmentByTag ("cropsweeds");

        // Create a new list fragment

        if (cropweedFragment == null && initialise)
        {
            // The three queries are default names, other names joined on SpeciesCode (one row per
            // alternate name, with _id taken from the other-names table), and scientific name
            // first. All of them return the same column names so the list can bind any of them.
            cropweedFragment = new ListFragment ("Crops", "Press to select crop(s) then press Next. Press and hold for crop information.", R.drawable.crop, R.color.darkgreen, R.drawable.list_selector_crop, cropsSqlDefault,
                    "SELECT [Other Names - Crops]._ROWID_ as _id, [Names - Crops].SpeciesCode, [Other Names - Crops].Name AS Name1, Genus || ' ' || Species AS Name2, FamilyType, CSIROName, DescFile FROM [Names - Crops] INNER JOIN [Other Names - Crops] ON [Names - Crops].SpeciesCode = [Other Names - Crops].SpeciesCode ORDER BY Name1",
                    "SELECT _ROWID_ as _id, SpeciesCode, Genus || ' ' || Species AS Name1, HGName AS Name2, FamilyType, CSIROName, DescFile FROM [Names - Crops] ORDER BY Name1", false, CROPWEEDLIST);
        }

        // Add new listeners only if changed allowing for this method to be called frequently

        if(cropweedFragment != null && originalFragment != cropweedFragment)
        {
        	((ListFragment) cropweedFragment).setEventListener(new EventClassListener()
        	{
                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                {
                    MainActivity.this.SwitchFragment(WEEDLIST);

                    return true;
                }
            });
        }
    }

    /**
     * Initialises a generic List Fragment.
     * @param initialise When true if an existing fragment is not found then one is created.
     */

    void InitialiseCropsInsects(boolean initialise)
    {
        Fragment originalFragment = cropinsectFragment;

        // Get the list fragment if it exists

        if (getFragmentManager ().findFragmentByTag ("cropsinsects")  != null) cropinsectFragment = getFragmentManager ().findFragmentByTag ("cropsinsects");

        // Create a new list fragment

        if (cropinsectFragment == null && initialise)
        {
            cropinsectFragment = new ListFragment ("Crops", "Press to select crop(s) then press Next. Press and hold for crop information.", R.drawable.crop, R.color.darkgreen, R.drawable.list_selector_crop, cropsSqlDefault,
                    "SELECT [Other Names - Crops]._ROWID_ as _id, [Names - Crops].SpeciesCode, [Other Names - Crops].Name AS Name1, Genus || ' ' || Species AS Name2, FamilyType, CSIROName, DescFile FROM [Names - Crops] INNER JOIN [Other Names - Crops] ON [Names - Crops].SpeciesCode = [Other Names - Crops].SpeciesCode ORDER BY Name1",
                    "SELECT _ROWID_ as _id, SpeciesCode, Genus || ' ' || Species AS Name1, HGName AS Name2, FamilyType, CSIROName, DescFile FROM [Names - Crops] ORDER BY Name1", true, CROPINSECTLIST);
        }

        // Add new listeners only if changed allowing for this method to be called frequently

        if(cropinsectFragment != null && originalFragment != cropinsectFragment)
        {
        	((ListFragment) cropinsectFragment).setEventListener(new EventClassListener()
        	{
                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                {
                    MainActivity.this.SwitchFragment(INSECTLIST);

                    return true;
                }
            });
        }
    }

    /**
     * Initialises a generic List Fragment.
     * @param initialise When true if an existing fragment is not found then one is created.
     */

    void InitialiseCropsDiseases(boolean initialise)
    {
        Fragment originalFragment = cropdiseaseFragment;

        // Get the list fragment if it exists

        if (getFragmentManager ().findFragmentByTag ("cropsdiseases")  != null) cropdiseaseFragment = getFragmentManager ().findFragmentByTag ("cropsdiseases");

        // Create a new list fragment

        if (cropdiseaseFragment == null && initialise)
        {
            cropdiseaseFragment = new ListFragment ("Crops", "Press to select crop(s) then press Next. Press and hold for crop information.", R.drawable.crop, R.color.darkgreen, R.drawable.list_selector_crop, cropsSqlDefault,
                    "SELECT [Other Names - Crops]._ROWID_ as _id, [Names - Crops].SpeciesCode, [Other Names - Crops].Name AS Name1, Genus || ' ' || Species AS Name2, FamilyType, CSIROName, DescFile FROM [Names - Crops] INNER JOIN [Other Names - Crops] ON [Names - Crops].SpeciesCode = [Other Names - Crops].SpeciesCode ORDER BY Name1",
                    "SELECT _ROWID_ as _id, SpeciesCode, Genus || ' ' || Species AS Name1, HGName AS Name2, FamilyType, CSIROName, DescFile FROM [Names - Crops] ORDER BY Name1", true, CROPDISEASELIST);
        }

        // Add new listeners only if changed allowing for this method to be called frequently

        if(cropdiseaseFragment != null && originalFragment != cropdiseaseFragment)
        {
        	((ListFragment) cropdiseaseFragment).setEventListener(new EventClassListener()
        	{
                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                {
                    MainActivity.this.SwitchFragment(DISEASELIST);

                    return true;
                }
            });
        }
    }

    /**
     * Initialises a generic List Fragment.
     * @param initialise When true if an existing fragment is not found then one is created.
     */

    void InitialiseWeeds(boolean initialise)
    {
        Fragment originalFragment = weedFragment;

        // Get the list fragment if it exists

        if (getFragmentManager ().findFragmentByTag ("weeds")  != null) weedFragment = getFragmentManager ().findFragmentByTag ("weeds");

        // Create a new list fragment

        if (weedFragment == null && initialise)
        {
            weedFragment = new ListFragment ("Weeds", "Press to select weed(s) then press Next. Press and hold for weed information.", R.drawable.weed, R.color.red, R.drawable.list_selector_weed, weedsSqlDefault,
                    "SELECT [Other Names - Weeds]._ROWID_ as _id, [Names - Weeds].SpeciesCode, [Other Names - Weeds].Name AS Name1, Genus || ' ' || Species AS Name2, FamilyType, CSIROName, DescFile FROM [Names - Weeds] INNER JOIN [Other Names - Weeds] ON [Names - Weeds].SpeciesCode = [Other Names - Weeds].SpeciesCode ORDER BY Name1",
                    "SELECT _ROWID_ as _id, SpeciesCode, Genus || ' ' || Species AS Name1, HGName AS Name2, FamilyType, CSIROName, DescFile FROM [Names - Weeds] ORDER BY Name1", false, WEEDLIST);
        }

        // Add new listeners only if changed allowing for this method to be called frequently

        if(weedFragment != null && originalFragment != weedFragment)
        {
        	((ListFragment) weedFragment).setEventListener(new EventClassListener()
        	{
                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                {
                    MainActivity.this.SwitchFragment(HERBICIDESOLUTION);

                    return true;
                }
            });
        }
    }

    /**
     * Initialises a generic List Fragment.
     * @param initialise When true if an existing fragment is not found then one is created.
     */

    void InitialiseInsects(boolean initialise)
    {
        Fragment originalFragment = insectFragment;

        // Get the list fragment if it exists

        if (getFragmentManager ().findFragmentByTag ("insects")  != null) insectFragment = getFragmentManager ().findFragmentByTag ("insects");

        // Create a new list fragment

        if (insectFragment == null && initialise)
        {
            insectFragment = new ListFragment ("Insects", "Press to select insect(s) then press Next. Press and hold for insect information.", R.drawable.insect, R.color.blue, R.drawable.list_selector_insect, insectsSqlDefault,
                    "SELECT [Other Names - Insects]._ROWID_ as _id, [Names - Insects].SpeciesCode, [Other Names - Insects].Name AS Name1, Genus || ' ' || Species AS Name2, 0 AS FamilyType, CSIROName, DescFile FROM [Names - Insects] INNER JOIN [Other Names - Insects] ON [Names - Insects].SpeciesCode = [Other Names - Insects].SpeciesCode ORDER BY Name1",
                    "SELECT _ROWID_ as _id, SpeciesCode, Genus || ' ' || Species AS Name1, HGName AS Name2, 0 AS FamilyType, CSIROName, DescFile FROM [Names - Insects] ORDER BY Name1", false, INSECTLIST);
        }

        // Add new listeners only if changed allowing for this method to be called frequently

        if(insectFragment != null && originalFragment != insectFragment)
        {
            ((ListFragment) insectFragment).setEventListener(new EventClassListener()
            {
                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                {
                    MainActivity.this.SwitchFragment(INSECTICIDESOLUTION);
                    return true;
                }
            });
        }
    }

    /**
     * Initialises a generic List Fragment.
     * @param initialise When true if an existing fragment is not found then one is created.
     */

    void InitialiseDiseases(boolean initialise)
    {
        Fragment originalFragment = diseaseFragment;

        // Get the list fragment if it exists

        if (getFragmentManager ().findFragmentByTag ("diseases")  != null) diseaseFragment = getFragmentManager ().findFragmentByTag ("diseases");

        // Create a new list fragment

        if (diseaseFragment == null && initialise)
        {
            diseaseFragment = new ListFragment ("Diseases", "Press to select disease(s) then press Next. Press and hold for disease information.", R.drawable.disease, R.color.orange, R.drawable.list_selector_disease, diseasesSqlDefault,
                    "SELECT [Other Names - Diseases]._ROWID_ as _id, [Names - Diseases].SpeciesCode, [Other Names - Diseases].Name AS Name1, Genus || ' ' || Species AS Name2, 0 AS FamilyType, CSIROName, DescFile FROM [Names - Diseases] INNER JOIN [Other Names - Diseases] ON [Names - Diseases].SpeciesCode = [Other Names - Diseases].SpeciesCode ORDER BY Name1",
                    "SELECT _ROWID_ as _id, SpeciesCode, Genus || ' ' || Species AS Name1, HGName AS Name2, 0 AS FamilyType, CSIROName, DescFile FROM [Names - Diseases] ORDER BY Name1", false, DISEASELIST);
        }

        // Add new listeners only if changed allowing for this method to be called frequently

        if(diseaseFragment != null && originalFragment != diseaseFragment)
        {
            ((ListFragment) diseaseFragment).setEventListener(new EventClassListener()
            {
                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                {
                    MainActivity.this.SwitchFragment(FUNGICIDESOLUTION);
                    return true;
                }
            });
        }
    }

    /**
     * Initialises a generic List Fragment.
     * @param initialise When true if an existing fragment is not found then one is created.
     */

    void InitialisePesticides(boolean initialise)
    {
        Fragment originalFragment = pesticideFragment;

        // Get the list fragment if it exists

        if (getFragmentManager ().findFragmentByTag ("pesticides")  != null) pesticideFragment = getFragmentManager ().findFragmentByTag ("pesticides");

        // Create a new list fragment

        if (pesticideFragment == null && initialise)
        {
            pesticideFragment = new ListFragment ("Pesticides", "Press for pesticide information.", R.drawable.pesticideinformation, R.color.white, R.drawable.list_selector_pesticide,
                    "SELECT _ROWID_ as _id, ChemCode AS SpeciesCode, HGName AS Name1, Active AS Name2, 0 AS FamilyType, CSIROName, '' AS DescFile, Type From [Names - Pesticide] ORDER BY Name1",
                    "SELECT [Other Names - Pesticides]._ROWID_ as _id, [Names - Pesticide].ChemCode AS SpeciesCode, Name AS Name1, Active AS Name2, 0 AS FamilyType, CSIROName, '' AS DescFile, Type FROM [Names - Pesticide] INNER JOIN [Other Names - Pesticides] ON [Names - Pesticide].ChemCode = [Other Names - Pesticides].ChemCode ORDER BY Name1",
                    "SELECT _ROWID_ as _id, ChemCode AS SpeciesCode, Active AS Name1, HGName AS Name2, 0 AS FamilyType, CSIROName, '' AS DescFile, Type From [Names - Pesticide] ORDER BY Name1", false, PESTICIDELIST);
        }

        // Add new listeners only if changed allowing for this method to be called frequently

        if(pesticideFragment != null && originalFragment != pesticideFragment)
        {
            ((ListFragment) pesticideFragment).setEventListener(new EventClassListener()
            {
                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                {
                    MainActivity.this.SwitchFragment(HOME);
                    return true;
                }
            });
        }
    }

    /**
     * Initialises Solution Fragment.
     * @param initialise When true if an existing fragment is not found then one is created.
     */

    void InitialiseHerbicideSolutions(boolean initialise)
    {
        Fragment originalFragment = herbicideSolutionsFragment;

        // Get the list fragment if it exists

        if (getFragmentManager ().findFragmentByTag ("herbicidesolutions")  != null) herbicideSolutionsFragment = getFragmentManager ().findFragmentByTag ("herbicidesolutions");

        // Create a new list fragment

        if (herbicideSolutionsFragment == null && initialise)
        {
            herbicideSolutionsFragment = new SolutionFragment (SolutionFragment.HERBICIDE, "Herbicide solutions", "Select for product information.", "READ THE HERBICIDE LABEL BEFORE USE",
                    "There are no simple herbicide solutions to this problem. Split spraying may be necessary.\n\nTry generating another solution with just the one major crop and one major weed. If this provides a solution, then add the minor crops and weeds one at a time.\n\n" +
                            "The RaltaRio DVD is required for making mixtures and other solutions. This is avaliable by calling (00)55501234 or by visiting www.cropguide.example.", R.drawable.herbicide, R.color.red, R.drawable.list_selector_weed);
         }

        // Add new listeners only if changed allowing for this method to be called frequently

        if(herbicideSolutionsFragment != null && originalFragment != herbicideSolutionsFragment)
        {
            ((SolutionFragment) herbicideSolutionsFragment).setEventListener(new EventClassListener()
            {
                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                {
                    MainActivity.this.SwitchFragment(HOME);
                    return true;
                }
            });
        }
    }

    /**
     * Initialises Solution Fragment.
     * @param initialise When true if an existing fragment is not found then one is created.
     */

    void InitialiseInsecticideSolutions(boolean initialise)
    {
        Fragment originalFragment = insecticideSolutionsFragment;

        // Get the list fragment if it exists

        if (getFragmentManager ().findFragmentByTag ("insecticidesolutions")  != null) insecticideSolutionsFragment = getFragmentManager ().findFragmentByTag ("insecticidesolutions");

        // Create a new list fragment

        if (insecticideSolutionsFragment == null && initialise)
        {
            insecticideSolutionsFragment = new SolutionFragment (SolutionFragment.INSECTICIDE, "Insecticide solutions", "Select for product information.", "READ THE INSECTICIDE LABEL BEFORE USE",
                    "There are no simple insecticide solutions to this problem. Split spraying may be necessary.\n\nTry generating another solution with just the one major crop and one major insect. If this provides a solution, then add the minor crops and insects one at a time.\n\n" +
                            "The RaltaRio DVD is required for making mixtures and other solutions. This is avaliable by calling (00)55501234 or by visiting www.cropguide.example.", R.drawable.insecticide, R.color.blue, R.drawable.list_selector_insect);
        }

        // Add new listeners only if changed allowing for this method to be called frequently

        if(insecticideSolutionsFragment != null && originalFragment != insecticideSolutionsFragment)
        {
            ((SolutionFragment) insecticideSolutionsFragment).setEventListener(new EventClassListener()
            {
                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                {
                    MainActivity.this.SwitchFragment(HOME);
                    return true;
                }
            });
        }
    }

    /**
     * Initialises Solution Fragment.
     * @param initialise When true if an existing fragment is not found then one is created.
     */

    void InitialiseFungicideSolutions(boolean initialise)
    {
        Fragment originalFragment = fungicideSolutionsFragment;

        // Get the solution fragment if it exists

        if (getFragmentManager ().findFragmentByTag ("fungicidesolutions")  != null) fungicideSolutionsFragment = getFragmentManager ().findFragmentByTag ("fungicidesolutions");

        // Create a new solution fragment

        if (fungicideSolutionsFragment == null && initialise)
        {
            fungicideSolutionsFragment = new SolutionFragment (SolutionFragment.FUNGICIDE, "Fungicide solutions", "Select for product information.", "READ THE FUNGICIDE LABEL BEFORE USE",
                    "There are no simple fungicide solutions to this problem. Split spraying may be necessary.\n\nTry generating another solution with just the one major crop and one disease insect. If this provides a solution, then add the minor crops and diseases one at a time.\n\n" +
                            "The RaltaRio DVD is required for making mixtures and other solutions. This is avaliable by calling (00)55501234 or by visiting www.cropguide.example.", R.drawable.fungicide, R.color.orange, R.drawable.list_selector_disease);
        }

        // Add new listeners only if changed allowing for this method to be called frequently

        if(fungicideSolutionsFragment != null && originalFragment != fungicideSolutionsFragment)
        {
            ((SolutionFragment) fungicideSolutionsFragment).setEventListener(new EventClassListener()
            {
                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                {
                    MainActivity.this.SwitchFragment(HOME);
                    return true;
                }
            });
        }
    }

    /**
     * Initialises the Weed Id Fragment.
     * @param initialise When true if an existing fragment is not found then one is created.
     */

    void InitialiseWeedId(boolean initialise)
    {
        Fragment originalFragment = weedIdFragment;

        // Get the weed fragment if it exists

        if (getFragmentManager ().findFragmentByTag ("weedid")  != null) weedIdFragment = getFragmentManager ().findFragmentByTag ("weedid");

        // Create a new weed fragment

        if (weedIdFragment == null && initialise)
        {
            weedIdFragment = new IdFragment ();
        }

        // Add new listeners only if changed allowing for this method to be called frequently

        if(weedIdFragment != null && originalFragment != weedIdFragment)
        {
            ((IdFragment) weedIdFragment).setEventListener(new EventClassListener() // Close the weed identification list
            {
                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                {
                    MainActivity.this.SwitchFragment(HOME);

                    return true;
                }
            });
        }
    }

    /**
     * Checks that the application is correctly licensed.
     * @param access The current screen.
     * @return
     */

    @SuppressWarnings("deprecation")
	public boolean CheckLicense (int access)
    {
        boolean result = true;

        // validLicense starts true, so the message appears only after something clears it. access
        // 0 selects the solutions text and any other value selects the weed identification text.
        if (validLicense == false)
        {
            MessageBox.show ("Licensing", "The license for this application is invalid.\r\n\r\n" + (access == 0 ? "You cannot generate any solutions with an invalid license." : "You cannot run the weed identification module with an invalid license.") + "\r\n\r\nPlease download the application again or contact us by phone on (00) 5550 1234 or by e-mail at contactus@cropguide.example.");
            result = false;
        }

        return result;
    }

    /**
     * Switches to the fragment specified by id, one of the HOME ... WEEDID constants.
     * @param id ID of the screen to switch to.
     */

    public void SwitchFragment (int id)
    {
        // The crop lists and the pesticide list need a current subscription and an installed
        // database. The weed, insect and disease lists are reached from the crop lists and are not
        // checked again.
        switch (id)
        {
            case HOME:
                SwitchFragments (homeFragment, "home");
                break;
            case CROPWEEDLIST:
                CheckSubscription(new EventClassListener()
                {
                    public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                    {
                        if(InstallDatabase.CheckDatabase(false))
                        {
                            InitialiseCropsWeeds(true);
                            // Crops with no stages are parked before the herbicide crop list is
                            // shown, and restored again for the insect and disease paths below.
                            setSkipStages(cropsSelectedList, cropsSavedEmptyItems, false);
                            SwitchFragments(cropweedFragment, "cropsweeds");
                        }

                        return true;
                    }
                }, "You need to purchase a subscription before you can generate herbicide solutions and view weed information.");
                break;
            case CROPINSECTLIST:
                CheckSubscription(new EventClassListener()
                {
                    public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                    {
                        if(InstallDatabase.CheckDatabase(false))
                        {
                            InitialiseCropsInsects(true);
                            setSkipStages(cropsSelectedList, cropsSavedEmptyItems, true);
                            SwitchFragments(cropinsectFragment, "cropsinsects");
                        }

                        return true;
                    }
                }, "You need to purchase a subscription before you can generate insecticide solutions and view insect information.");
                break;
            case CROPDISEASELIST:
                CheckSubscription(new EventClassListener()
                {
                    public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                    {
                        if(InstallDatabase.CheckDatabase(false))
                        {
                            InitialiseCropsDiseases(true);
                            setSkipStages(cropsSelectedList, cropsSavedEmptyItems, true);
                            SwitchFragments(cropdiseaseFragment, "cropsdiseases");
                        }

                        return true;
                    }
                }, "You need to purchase a subscription before you can generate fungicide solutions and view disease information.");
                break;
            case WEEDLIST:
                InitialiseWeeds(true);
                SwitchFragments (weedFragment, "weeds");
                break;
            case INSECTLIST:
                InitialiseInsects(true);
                SwitchFragments (insectFragment, "insects");
                break;
            case DISEASELIST:
                InitialiseDiseases(true);
                SwitchFragments (diseaseFragment, "diseases");
                break;
            case PESTICIDELIST:
                CheckSubscription(new EventClassListener()
                {
                    public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                    {
                        if(InstallDatabase.CheckDatabase(false))
                        {
                            InitialisePesticides(true);
                            SwitchFragments (pesticideFragment, "pesticides");
                        }

                        return true;
                    }
                }, "You need to purchase a subscription before you can view pesticide information.");
                break;
            case HERBICIDESOLUTION:
                // Solutions need a valid license only. Access code 0 selects the solutions wording
                // in CheckLicense.
                if (CheckLicense (0))
                {
                    InitialiseHerbicideSolutions(true);
                    ((SolutionFragment) herbicideSolutionsFragment).solutions = null; // Cancel any existing solutions
                    SwitchFragments (herbicideSolutionsFragment, "herbicidesolutions");
                }
                break;
            case INSECTICIDESOLUTION:
                if (CheckLicense (0))
                {
                    InitialiseInsecticideSolutions(true);
                    ((SolutionFragment) insecticideSolutionsFragment).solutions = null; // Cancel any existing solutions
                    SwitchFragments (insecticideSolutionsFragment, "insecticidesolutions");
                }
                break;
            case FUNGICIDESOLUTION:
                if (CheckLicense (0))
                {
                    InitialiseFungicideSolutions(true);
                    ((SolutionFragment) fungicideSolutionsFragment).solutions = null; // Cancel any existing solutions
                    SwitchFragments (fungicideSolutionsFragment, "fungicidesolutions");
                }
                break;
            case WEEDID:
                // Weed ID checks the license with access 1 before the database.
                if (CheckLicense (1) && InstallDatabase.CheckDatabase(false))
                {
                	InitialiseWeedId(true);                	
                    SwitchFragments (weedIdFragment, "weedid");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Used to check the users subscription state.
     * @param code EventClassListener used if the user purchases a subscription.
     * @param title Header for the subscription request dialog.
     */

    void CheckSubscription(final EventClassListener code, String title)
    {
        String message = "";
        int daysTillExpire = Settings.getDaysTillExpire();

        // The checks run in this order. EMPTY shows the caller's title, INVALID asks for a new
        // purchase, VALID with negative days reports the expiry, and VALID with under 28 days
        // offers renewal. Any other case leaves message empty and runs code at once.
        if (Settings.subscription == Settings.SUBSCRIPTION_EMPTY)
        {
            message = title;
        }
        else if (Settings.subscription == Settings.SUBSCRIPTION_INVALID)
        {
            message = "Your subscription is invalid.\r\n\r\nPlease purchase a new subcription.";
        }
        else if (Settings.subscription == Settings.SUBSCRIPTION_VALID && daysTillExpire < 0)
        {
            message = "Your subscription expired " + (-daysTillExpire) + " days ago.\r\n\r\nDo you want to renew your subscription now?";
        }
        else if (Settings.subscription == Settings.SUBSCRIPTION_VALID && daysTillExpire < 28)
        {
            // The range is 0 to 27 days. At exactly 0 days the text reads "will expire in 0 days",
            // because the expired branch needs a negative value.
            message = "Your subscription will expire in " + daysTillExpire + " days.\r\n\r\nDo you want to renew your subscription now?";
        }

        // An empty message is the only signal that access is allowed; there is no separate flag.
        if(message.isEmpty()) // Run the code if the subscription is current
        {
            // Called synchronously with flags 0 and the activity as source. A null code is allowed
            // and simply does nothing.
            if(code != null) code.handleEventClassEvent(this, new EventObject(this), 0);
        }
        else
        {
            MessageBox msgBox = new MessageBox("Subscription", message, "Cancel", "Ok", "", true, false, true);

            msgBox.setButtonEventListener(new EventClassListener()
            {
                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                {
                    // Only flags 1 ("Ok") acts. Cancel and any other button run nothing, even when
                    // the subscription is still valid and only near expiry.
                    switch(flags)
                    {
                        case 1: // "Ok" pressed
                            // Show the purchase dialog

                            final SubscriptionPurchaseDialog purchaseDialog = new SubscriptionPurchaseDialog();

                            purchaseDialog.setOnClose(new EventClassListener()
                            {
                                public boolean handleEventClassEvent(Object source, EventObject event, int flags)
                                {
                                    // After a purchase, the code runs only if the dialog closed
                                    // with flags 1 and the subscription is VALID with more than 0
                                    // days left. This is stricter than the check above, which lets
                                    // 0 days through.
                                    if(flags == 1 && Settings.subscription == Settings.SUBSCRIPTION_VALID && Settings.getDaysTillExpire() > 0)
                                    {
                                        if(code != null) code.handleEventClassEvent(purchaseDialog, new EventObject(this), 0);
                                    }

                                    return true;
                                }
                            });

                            purchaseDialog.show(activity.getFragmentManager(), "");

                            break;
                    }

                    return true;
                }
            });

            msgBox.show (activity.getFragmentManager(), "");
        }
    }

    /**
     * We allow for Crops to be removed from the list when they have no stages. This method
     * processes this by either removing the items from the selected list or replacing them.
     */

    public void setSkipStages(ArrayList<SelectedItemDetails> selectedList, ArrayList<SelectedItemDetails> savedEmptyItems, boolean skipStages)
    {
        // When skipStages is false, crops with no stages are taken out of selectedList and parked
        // in savedEmptyItems. When it is true, they are put back. The two lists must be the same
        // pair on both calls, or parked crops are lost.
        if(!skipStages)
        {
            // The parking list is emptied first, so the duplicate check below only catches repeats
            // of a crisCode within selectedList itself. Anything parked by an earlier call and not
            // yet restored is dropped.
            savedEmptyItems.clear();

            for(int i = 0;i < selectedList.size(); i++)
            {
                // A crop counts as empty only when its stages map has no entries. Example: [A(2
                // stages), B(0), C(1)] leaves selectedList as [A, C] and savedEmptyItems as [B].
                if(selectedList.get(i).stages.size() == 0)
                {
                    boolean found = false;
                    for(int j = 0; j < savedEmptyItems.size(); j++)
                    {
                        if(savedEmptyItems.get(j).crisCode.equals(selectedList.get(i).crisCode))
                        {
                            found = true;
                            break;
                        }
                    }

                    // Items are matched by crisCode, not by reference, so two entries with the
                    // same code are parked once.
                    if(!found) savedEmptyItems.add(selectedList.get(i));
                    
                    // Remove the item from the list - it is kept in savedEmptyItems so it can be restored later
                    
                    selectedList.remove(i);
                    // Step back after the removal, because remove(i) shifts the next item into
                    // slot i. Without this, two adjacent empty crops would leave the second one in
                    // the list.
                    i--;                
                }
            }
        }
        else
        {
            // Restored crops are appended at the end, so the order changes. Parking [A, B, C] with
            // B empty and then restoring gives [A, C, B].
            for(int i = 0;i < savedEmptyItems.size(); i++)
            {
                boolean found = false;
                for(int j = 0; j < selectedList.size(); j++)
                {
                    // Only crops whose crisCode is not already selected are re-added, so a crop
                    // the user picked again in the meantime is not duplicated.
                    if(selectedList.get(j).crisCode.equals(savedEmptyItems.get(i).crisCode))
                    {
                        found = true;
                        break;
                    }
                }

                if(!found) selectedList.add(savedEmptyItems.get(i));
            }

            // Emptied after restoring so a later restore does not add the same crops again.
            savedEmptyItems.clear();
        }
    }

    /**
     * Removes any leftover temporary files (names starting with "TMP").
     * @param startDirectory The root directory possibly containing multiple folders.
     */

    void RemoveAnyTempFiles(String startDirectory)
    {
        try
        {
            File dir = new File(startDirectory);
 
            // Only return files whose names start with "TMP"

            FilenameFilter filter = new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    // The match is case-sensitive. A directory named TMP... also matches, and
                    // File.delete removes it only when it is empty.
                    return name.startsWith("TMP");
                }
            };
           
            // listFiles returns null when the path is not a readable directory. The resulting
            // exception is caught below and ends the search for that branch.
            for(File file : dir.listFiles(filter))
            {
                file.delete();
            }

            // Recurse into the sub-directories

            FilenameFilter directoryFilter = new FilenameFilter()
            {
                public boolean accept(File dir, String name)
                {
                    return new File(dir.getAbsolutePath(), name).isDirectory();
                }
            };

            // Recurses into every subdirectory, including any TMP directory that could not be
            // deleted. A failure inside one subdirectory stops only that call.
            for(File file : dir.listFiles(directoryFilter))
            {
                RemoveAnyTempFiles(file.toString());
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Called when the application is about to be destroyed.
     */

    @Override
    protected void onDestroy()
    {
        // Remove any temporary files from external storage

        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // External storage is cleaned only while it is mounted. Private storage is always
            // cleaned.
            RemoveAnyTempFiles(activity.getExternalFilesDir("").toString());
        }

        // Remove any temporary files from private storage

        RemoveAnyTempFiles(context.getDir("", Context.MODE_PRIVATE).getAbsolutePath());

        // Leaving the app (Back on the home screen) turns the GPS off; a turned screen keeps it

        if(isFinishing() && gpsEnabled)
        {
            EnableGps(false);
        }

        // Cleanup runs before the base class is destroyed, while context and activity still refer
        // to this instance.
        super.onDestroy();
    }
}
