/*
 * Builds the home screen: it inflates the home layout, installs a custom action bar and fills a
 * list with five fixed entries whose clicks are forwarded to every registered OnItemClickListener.
 * Once the activity exists, it shows a disclaimer until Settings records acceptance, then loads
 * the SQLCipher libraries and installs the database if none is open. A developer panel with a text
 * and a progress bar is backed by three fields that survive recreation through the instance-state
 * Bundle. Long-pressing the title toggles developer mode on listed devices and refreshes the panel
 * and the version text, which combines the version name, a developer marker and the current
 * position in degrees, minutes and seconds.
 */
package com.raltario.android;

import android.app.ActionBar;
import android.app.Fragment;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class HomeFragment extends Fragment 
{
	static boolean initialised = false;
	/**
	 * Set in onCreateView; the developer setters use it without a null check, so they must only be
	 * called after the view exists.
	 */
	public View view;
	InformationAdapter adapter;
	
    public HomeFragment()
    {
    }
    
    /**
     * Receivers of home-list clicks, called in insertion order by the list listener set up in
     * onActivityCreated; duplicates are allowed and each copy is called.
     */
    List<OnItemClickListener> _listeners = new ArrayList<OnItemClickListener>(); 
    
	synchronized public void setOnItemClickListener(OnItemClickListener toAdd)
	{
		// Clearing first makes this a replacement, so only toAdd receives clicks afterwards.
		removeAllOnItemClickListeners();
		_listeners.add(toAdd);
	} 

	synchronized public void addOnItemClickListener(OnItemClickListener toAdd)
	{
		_listeners.add(toAdd);
	} 

	synchronized public void removeOnItemClickListener(OnItemClickListener toAdd)
	{
		// If the same listener was added twice, only its first entry is removed.
		_listeners.remove(toAdd);
	} 
	
	
	synchronized public void removeAllOnItemClickListeners()
	{
		_listeners.removeAll(_listeners);
	} 
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Restores the panel values saved by onSaveInstanceState; they reach the widgets later, in
        // onActivityCreated, because the view does not exist yet here.
        if (savedInstanceState != null)
        {
        	developertext = savedInstanceState.getString("developertext");
        	developerprogressmax = savedInstanceState.getInt("developerprogressmax");
        	developerprogress = savedInstanceState.getInt("developerprogress");
        }
    }    	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
    	view = inflater.inflate(R.layout.home, container, false);
    	
		// Replaces the action bar contents with the home layout, which UpdateVersion later writes
		// the version text into.
		MainActivity.actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		MainActivity.actionBar.setCustomView(R.layout.homeactionbar);

		ImageButton ibTitle = (ImageButton) MainActivity.actionBar.getCustomView().findViewById(R.id.title);
		ibTitle.setOnLongClickListener(new Button.OnLongClickListener() 
		{
		     @Override
		     public boolean onLongClick(View v) 
		     {
		    	UpdateDeveloperState(true);
		         return true;
		     }
		});
		
		// Rebuilds the options menu from activity_main, replacing whatever items it held; skipped
		// while the activity has no menu yet.
		if (MainActivity.menu != null)
		{
			MainActivity.menu.clear();
			MainActivity.activity.getMenuInflater().inflate(R.menu.activity_main, MainActivity.menu);
		}
		return view;
    }

    public void showDeveloperPanel()
    {
    	LinearLayout llDeveloper = (LinearLayout) view.findViewById(R.id.developerlayout);
    	llDeveloper.setVisibility(View.VISIBLE);
    }
    
    String developertext = "";
    public void setDeveloperText(String value)
    {
    	developertext = value;
    	TextView tvDeveloper = (TextView) view.findViewById(R.id.debugtext);
    	tvDeveloper.setText(value);
    }

    int developerprogressmax = 0;
    public void setDeveloperProgressMax(int value)
    {
    	developerprogressmax = value;
    	
    	ProgressBar pbDeveloper = (ProgressBar) view.findViewById(R.id.debugprogressbar);
    	pbDeveloper.setMax(value);
    }

    int developerprogress = 0;
    public void setDeveloperProgress(int value)
    {
    	developerprogress = value;
    	ProgressBar pbDeveloper = (ProgressBar) view.findViewById(R.id.debugprogressbar);
    	pbDeveloper.setProgress(value);
    }

    public void onActivityCreated(Bundle savedInstanceState) 
    {
       super.onActivityCreated(savedInstanceState);
       
       ListView homeList = (ListView)view.findViewById(R.id.homelist);
       ArrayList<InformationDetails> results = new ArrayList<InformationDetails>();
       
       results.add(new InformationDetails("Weeds", "Generate herbicide solutions for weeds in crops.", R.drawable.weed, R.color.red));
       results.add(new InformationDetails("Insects", "Generate insecticide solutions for insects in crops.", R.drawable.insect, R.color.blue));
       results.add(new InformationDetails("Diseases", "Generate fungicide solutions for diseases in crops.", R.drawable.disease, R.color.orange));
       results.add(new InformationDetails("Pesticides", "Labels, MSDSs and information for herbicides, insecticides and fungicides.", R.drawable.pesticideinformation, R.color.black));
       results.add(new InformationDetails("Weed identification", "Identify weeds using the features you know", R.drawable.weedid, R.color.black));
       
       adapter = new InformationAdapter(getActivity(), results);
       homeList.setAdapter(adapter);

       homeList.setOnItemClickListener
        (
            new OnItemClickListener() 
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
                {
               	 	// Passes each click to all registered listeners with the original arguments.
               	 	for (OnItemClickListener i : _listeners) 
               	 	{
               	 		i.onItemClick(parent, view, position, id);
               	 	}
                }
            }
        );  

        // Visibility is decided from the restored fields before they are pushed into the widgets,
        // because the setters below update only the fields and widgets, not visibility.
        UpdateDeveloperState(false);
        setDeveloperText(developertext);
        setDeveloperProgressMax(developerprogressmax);
        setDeveloperProgress(developerprogress);

    	// Settings must be loaded before acceptedDisclaimer is read.
    	Settings.Load();
    	if (!Settings.acceptedDisclaimer)
    	{
	    	MessageBox mbDisclaimer = new MessageBox
	    	(		
	    		"RaltaRio Disclaimer", 
	    		"The content of this application is for information purposes only. " +
	    		"Reasonable care has been taken in preparation, however the accuracy is not guaranteed or warranted. " +
	    		"All pesticides must be applied according to the legal requirements. " +
	    		"The identity of plants must be confirmed by an independent expert before action.", 
	    		"Decline", 
	    		"Accept", 
	    		"", 
	    		true, 
	    		false, 
	    		true
	    	);
	    	mbDisclaimer.setButtonEventListener
	    	(
	    		new EventClassListener()
				{
					@Override
					public boolean handleEventClassEvent(Object sender, EventObject e, int buttonClicked) 
					{
						// 1 = "Accept", 0 = "Decline"
						if (buttonClicked == 1)
						{
							Settings.acceptedDisclaimer = true;
							Settings.Save();
							// The SQLCipher native libraries are loaded before the database is
							// installed, and both happen only when no database is open yet.
							if (Database.database == null)
							{
								SQLiteDatabase.loadLibs(MainActivity.activity);
								InstallDatabase.Execute(false);
							}
						}
						if (buttonClicked == 0)
						{
							// Declining finishes the activity and ends the process, so the app
							// cannot be used without acceptance.
							MainActivity.activity.finish();
							System.exit(0);
						}
						return true;
					}
	    			
				}
	    	);
	    	mbDisclaimer.show(MainActivity.activity.getFragmentManager(), "disclaimer");
    	}
    	else
    	{
			// Disclaimer already accepted: load and install straight away, under the same guard as
			// after acceptance.
			if (Database.database == null)
			{
				SQLiteDatabase.loadLibs(MainActivity.activity);
				InstallDatabase.Execute(false);
			}
    	}
    }

    public String formatCoordinate(double value)
    {
		// The sign is dropped here and the caller adds the hemisphere; e.g. -27.5 gives d = 27, m
		// = 30, s = 0, formatted as 27°30'00.00", with the padding space of %5.2f replaced by 0.
		value = Math.abs(value);
		int d = (int)value;
		int m = (int) ((value - d) * 60);
		double s = ((((value - d) * 60) - m) * 60);
    	return 
    			String.valueOf(d) + 
    				"\u00b0" + 
    				String.format("%02d", m) + 
    				"'" + 
    				String.format("%5.2f", s).replace(' ', '0') + 
    				"\""
    			;
    }
    
    public void UpdateVersion()
    {
    	// The position is marked inaccurate when the signal was lost or GPS is off.
    	UpdateVersion(MainActivity.applicationVersionName, MainActivity.developer, MainActivity.latitude, MainActivity.longitude, MainActivity.signalLost || !MainActivity.gpsEnabled);
    }
    
    public void UpdateVersion(String version, boolean developer, double latitude, double longitude, boolean inaccurate)
    {
    	try
    	{
			String location;
			// A position of exactly 0,0 is treated as no fix and adds nothing; otherwise each
			// coordinate goes on its own line with N/S or E/W, plus ! when inaccurate, e.g.
			// latitude -27.5 becomes 27°30'00.00"S.
			if (latitude == 0 && longitude == 0)
				location = "";
			else
				location = "\r\n" + formatCoordinate(latitude) + (latitude < 0 ? "S": "N") + (inaccurate ? "!" : "") + "\r\n" + formatCoordinate(longitude) + (longitude < 0 ? "W" : "E") + (inaccurate ? "!" : "");

	    	// Any exception while finding or setting the version view is caught and ignored,
	    	// leaving the text as it was.
	    	TextView tvVersion = (TextView) MainActivity.actionBar.getCustomView().findViewById(R.id.version);
			tvVersion.setText
			(
				version + 
				(developer ? "*" : "") + 
				location
			);
    	}
    	catch(Exception ex)
		{
		}
    }
    
    // Android IDs of the devices that may toggle developer mode
    public static boolean IsDeveloperDevice()
    {
		// Any id not in the fixed list returns false.
		String deviceId = Secure.getString(MainActivity.activity.getContentResolver(), Secure.ANDROID_ID);  
 		return 
 			deviceId.equals("7541cbcda91ef73b") ||
 			deviceId.equals("fdc064ef6172ffba") ||
 			deviceId.equals("dd6026ddc79f9c37") ||
 			deviceId.equals("219cc92f3e522eff") ||
 			deviceId.equals("44490906565bad21") ||
 			deviceId.equals("f0711be715397bd4")
 		;
    }
    
    public void UpdateDeveloperState(boolean doApply)
    {
    	// Only a long press (doApply true) on a listed device flips the shared developer flag;
    	// other calls just refresh the display.
    	if (doApply)
    	{
    		if (IsDeveloperDevice())
    		{
    			MainActivity.developer = !MainActivity.developer;
    		}
    	}
    	
    	// Skipped before onCreateView has run.
    	if (view != null)
    	{
	    	LinearLayout llDeveloper = (LinearLayout) view.findViewById(R.id.developerlayout);
	    	// The panel is hidden when developer mode is off, or when the text is empty and both
	    	// progress values are zero.
	    	llDeveloper.setVisibility(
	    		(
		    		(MainActivity.developer == false) || 
		    		(developertext.isEmpty() && developerprogress == 0 && developerprogressmax == 0) 
	    		) ? View.GONE : View.VISIBLE
	    	);
	        UpdateVersion();
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) 
    {
    	super.onSaveInstanceState(savedInstanceState);
    	// These keys must match the ones read back in onCreate.
    	savedInstanceState.putString("developertext", developertext);
    	savedInstanceState.putInt("developerprogressmax", developerprogressmax);
    	savedInstanceState.putInt("developerprogress", developerprogress);
    }
}
