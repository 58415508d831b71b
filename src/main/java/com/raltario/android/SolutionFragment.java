/*
 * Shows the pesticide solutions (herbicide, insecticide or fungicide, chosen by solutionType) that
 * fit the crops and pests selected in MainActivity. onCreateView inflates the layout, points the
 * fragment at MainActivity's shared selection lists and sets up the action bar, menu and click
 * handlers. onActivityCreated then loads or builds the solution list through GenerateSolution,
 * which puts together one SQL query from ProcessList clauses, and fills the adapter and the
 * summary texts. Display settings and selection snapshots go into the Bundle as Serializer byte
 * arrays and come back in onCreate; solutions come back in onActivityCreated.
 */
package com.raltario.android;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class SolutionFragment extends Fragment {
	
	/**
	 * solutionType takes one of these values. It picks which MainActivity pest list is used, which
	 * query GenerateSolution runs, how rates are trimmed and the wording of the title buttons.
	 */
	public static final int HERBICIDE = 1;
	public static final int INSECTICIDE = 2;
	public static final int FUNGICIDE = 3;
	/**
	 * Set by the eight-argument constructor and put back from the Bundle in onCreate, since only
	 * saved state survives recreation through the no-argument constructor.
	 */
	int solutionType;
    String title;
    String instructions;
    String warningMessage;
    String noSolutionsMessage;
	int icon;
	int color;
	int rowBackground;
	
	private List<EventClassListener> _listeners = new ArrayList<EventClassListener>();
	/**
	 * Clears the list before adding, so at most one listener is registered at a time and it
	 * receives the home-button event.
	 */
	public synchronized void setEventListener(EventClassListener listener){
		   _listeners.removeAll(_listeners);
		   _listeners.add(listener);
	  }

	/**
	 * Stays null until it is restored from the Bundle or built by GenerateSolution;
	 * onActivityCreated checks for null to decide whether to query again.
	 */
	ArrayList<SolutionItem> solutions = null;
	/**
	 * onDestroyView fills these with shallow copies of MainActivity's lists, and
	 * onSaveInstanceState writes them out. onCreateView later sets cropsSelectedList back to
	 * MainActivity's own list.
	 */
	public ArrayList<SelectedItemDetails> cropsSelectedList;
    public ArrayList<SelectedItemDetails> weedsSelectedList;
    public ArrayList<SelectedItemDetails> insectsSelectedList;
    public ArrayList<SelectedItemDetails> diseasesSelectedList;
    public ListView listView;
    public ArrayList<SelectedItemDetails> cropsSavedEmptyItems;
    ListView selectedListView;
    View view;
    MenuItem.OnMenuItemClickListener btnHomeClickListener; // MainActivity sets it again on a rebuilt menu
        
    /**
     * The framework recreates a Fragment through its public no-argument constructor, so after
     * recreation the fields come only from the Bundle read in onCreate.
     */
    public SolutionFragment() {
    }
    
	/**
	 * Fragments with extra constructors trigger the ValidFragment lint check, which is suppressed
	 * here; the values survive recreation only because onSaveInstanceState stores them.
	 */
	@SuppressLint("ValidFragment")
	public SolutionFragment(int solutionType, String title, String instructions, String warningMessage, String noSolutionsMessage, int icon, int color, int rowBackground) {
		this();
		this.solutionType = solutionType;
		this.title = title;
		this.instructions = instructions;
		this.warningMessage = warningMessage;
		this.noSolutionsMessage = noSolutionsMessage;
		this.icon = icon;
		this.color = color;		
		this.rowBackground = rowBackground;		
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putInt("solutionType", solutionType);
	    outState.putString("instructions", instructions);
	    outState.putString("title", title);
	    outState.putString("warningMessage", warningMessage);
	    outState.putString("noSolutionsMessage", noSolutionsMessage);
	    outState.putInt("icon", icon);
	    outState.putInt("color", color);
	    outState.putInt("rowBackground", rowBackground);
	    
	    // Each list is stored as the byte array Serializer produces. onCreate and
	    // onActivityCreated cast getSerializable back to byte[] before deserializing.
	    outState.putSerializable("solutions", Serializer.serializeObject(solutions));
	    
		outState.putSerializable("cropsSelectedList", Serializer.serializeObject(cropsSelectedList));
		outState.putSerializable("cropsSavedEmptyItems", Serializer.serializeObject(cropsSavedEmptyItems));
		outState.putSerializable("weedsSelectedList", Serializer.serializeObject(weedsSelectedList));
		outState.putSerializable("insectsSelectedList", Serializer.serializeObject(insectsSelectedList));
		outState.putSerializable("diseasesSelectedList", Serializer.serializeObject(diseasesSelectedList));		
	}
    
	/**
	 * Gives both selected-item lists fresh adapters built from the current lists. It needs view to
	 * be inflated and pestsSelectedList to be set, so it only works after onCreateView. The crop
	 * list always uses the crop selector drawable, the pest list uses rowBackground, and both get
	 * solutionType != HERBICIDE as a flag.
	 */
	public void updateLists() {
		((ListView) view.findViewById(R.id.selectedCropList)).setAdapter(new SelectedItemAdapter(getActivity(), cropsSelectedList, R.drawable.list_selector_crop, solutionType != HERBICIDE, false));
		((ListView) view.findViewById(R.id.selectedPestList)).setAdapter(new SelectedItemAdapter(getActivity(), pestsSelectedList, rowBackground, solutionType != HERBICIDE, false));
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// Restores only on recreation; otherwise the constructor values stay. solutions is left
		// for onActivityCreated to restore.
		if (savedInstanceState != null) {
		    solutionType = savedInstanceState.getInt("solutionType");
		    instructions = savedInstanceState.getString("instructions");
		    title = savedInstanceState.getString("title");
		    warningMessage = savedInstanceState.getString("warningMessage");
		    noSolutionsMessage = savedInstanceState.getString("noSolutionsMessage");
			icon = savedInstanceState.getInt("icon");
			color = savedInstanceState.getInt("color");		
			rowBackground = savedInstanceState.getInt("rowBackground");		
			
		    cropsSelectedList = (ArrayList<SelectedItemDetails>) Serializer.deserializeObject((byte[]) savedInstanceState.getSerializable("cropsSelectedList"));
		    cropsSavedEmptyItems = (ArrayList<SelectedItemDetails>) Serializer.deserializeObject((byte[]) savedInstanceState.getSerializable("cropsSavedEmptyItems"));
		    weedsSelectedList = (ArrayList<SelectedItemDetails>) Serializer.deserializeObject((byte[]) savedInstanceState.getSerializable("weedsSelectedList"));
		    insectsSelectedList = (ArrayList<SelectedItemDetails>) Serializer.deserializeObject((byte[]) savedInstanceState.getSerializable("insectsSelectedList"));
		    diseasesSelectedList = (ArrayList<SelectedItemDetails>) Serializer.deserializeObject((byte[]) savedInstanceState.getSerializable("diseasesSelectedList"));
		}
	}
	
	/**
	 * Points at whichever MainActivity pest list matches solutionType. It is set in onCreateView
	 * and stays null if solutionType is none of the three constants.
	 */
	private ArrayList<SelectedItemDetails> pestsSelectedList;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {       
        super.onCreateView(inflater, container, savedInstanceState);		
		
	    view = inflater.inflate(R.layout.solution, container, false);
	    ((TextView) view.findViewById(R.id.nosolution)).setText(noSolutionsMessage);

	    // Uses MainActivity's live lists rather than copies, which overrides anything onCreate
	    // restored into cropsSelectedList.
	    cropsSelectedList = MainActivity.cropsSelectedList;
	    switch (solutionType) {
	    case HERBICIDE: pestsSelectedList = MainActivity.weedsSelectedList; break;
	    case INSECTICIDE: pestsSelectedList = MainActivity.insectsSelectedList; break;
	    case FUNGICIDE: pestsSelectedList = MainActivity.diseasesSelectedList; break;	 
	    }
		listView = (ListView) view.findViewById(R.id.list);		
	
		// Replaces the action bar content with the custom solution layout. Its numberOfSolutions
		// text is filled in later, in onPostExecute.
		MainActivity.actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		MainActivity.actionBar.setCustomView(R.layout.solutionactionbar);
		((TextView)MainActivity.actionBar.getCustomView().findViewById(R.id.title)).setText(title);
		((TextView)MainActivity.actionBar.getCustomView().findViewById(R.id.title)).setTextColor(getResources().getColor(color));
		((TextView)MainActivity.actionBar.getCustomView().findViewById(R.id.instructions)).setText(instructions);		
		((ImageView)MainActivity.actionBar.getCustomView().findViewById(R.id.icon)).setImageResource(icon);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {				
				// The row item is the SolutionItem bound by SolutionAdapater; its dialog uses this
				// fragment's colour.
				showInformationDialog((SolutionItem)listView.getItemAtPosition(position), color);					
			}
		});	
		
	    // Rebuilds the shared menu from solutionmenu. The home listener is also kept in
	    // btnHomeClickListener so it can be attached again.
	    MainActivity.menu.clear();
		MainActivity.activity.getMenuInflater().inflate(R.menu.solutionmenu, MainActivity.menu);
		MenuItem btnHome = MainActivity.menu.findItem(R.id.btnHome);
    	btnHome.setOnMenuItemClickListener(btnHomeClickListener = new MenuItem.OnMenuItemClickListener(){
            public boolean onMenuItemClick(MenuItem item) {  
				// Each listener gets the menu listener itself as the event source and 0 as the
				// extra argument.
				for (EventClassListener l : _listeners) 		        	  
	 	        	  l.handleEventClassEvent(this, new EventObject(this), 0);				
                return true;
            }
    	});							
		
		final ListView selectedCropListView = (ListView) view.findViewById(R.id.selectedCropList);
		selectedCropListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Crop entries always use dark green and the crop icon. Pest entries below use
				// this fragment's colour and icon, and pass true for the flag only for fungicides.
				ListFragment.showInformationDialog(cropsSelectedList.get(position), false, R.color.darkgreen, R.drawable.crop);
			}
		});	
		
		final ListView selectedPestListView = (ListView) view.findViewById(R.id.selectedPestList);
		selectedPestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				ListFragment.showInformationDialog(pestsSelectedList.get(position), solutionType == FUNGICIDE, color, icon);
			}
		});		
		
	    final Button selectedCropTitle = (Button) view.findViewById(R.id.selectedCropTitle);  		
	    selectedCropTitle.setTextColor(getResources().getColor(R.color.darkgreen));	    
	    selectedCropTitle.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) { 	
	        	// The view used below is the fragment's inflated layout, not a click parameter.
	        	// Hiding the list shows the down arrow; showing it shows the up arrow.
	        	Boolean visible = selectedCropListView.getVisibility() == View.VISIBLE;
	        	selectedCropListView.setVisibility(visible ? View.GONE : View.VISIBLE);
	        	((ImageView)view.findViewById(R.id.selectedCropImage)).setImageResource(visible ? R.drawable.down : R.drawable.up);
	        }
	    });		

	    final Button selectedPestTitle = (Button) view.findViewById(R.id.selectedPestTitle);    
	    selectedPestTitle.setTextColor(getResources().getColor(color));
	    selectedPestTitle.setBackgroundResource(rowBackground);	    
	    selectedPestTitle.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Same toggle as the crop section, acting on the pest list and its arrow image.
	        	Boolean visible = selectedPestListView.getVisibility() == View.VISIBLE;
	        	selectedPestListView.setVisibility(visible ? View.GONE : View.VISIBLE);
	        	((ImageView)view.findViewById(R.id.selectedPestImage)).setImageResource(visible ? R.drawable.down : R.drawable.up);	        		        	
	        }
	    });			 		
		
		return view;
	}	
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState)  {
        super.onActivityCreated(savedInstanceState);
        // Copied to a final local so the anonymous Initialise subclass can read it.
        final Bundle savedState = savedInstanceState;

        Initialise initialise = new Initialise() {

        	@Override
        	protected String doInBackground(String... sUrl) {
        		// Saved state takes priority. Otherwise the query runs only when no solutions
        		// exist yet, so a fragment that still holds its list keeps it.
        		if (savedState != null) {
        			solutions = (ArrayList<SolutionItem>) Serializer.deserializeObject((byte[]) savedState.getSerializable("solutions"));
        		} else if (solutions == null) {
        			GenerateSolution(MainActivity.cropsSelectedList, solutionType == HERBICIDE ? MainActivity.weedsSelectedList : 
 	        					 	                                   solutionType == INSECTICIDE ? MainActivity.insectsSelectedList :
 	        					 	                                   MainActivity.diseasesSelectedList);
        			
        		}
        		return null;
        	}

        	@Override
        	protected void onPostExecute (String result) {
        		// Binds the solutions, then writes the count with a plural, for example "1
        		// solution" or "4 solutions"; the no-solution message is shown only at 0.
        		listView.setAdapter(new SolutionAdapater(MainActivity.activity, solutions, R.layout.solutiondetails, 
        						                         warningMessage, rowBackground, solutionType));
    			int numberOfSolutions = listView.getCount();			
    			((TextView)MainActivity.actionBar.getCustomView().findViewById(R.id.numberOfSolutions)).setText(String.valueOf(numberOfSolutions) + " solution" + (numberOfSolutions == 1 ? "" : "s"));	
    			((TextView) view.findViewById(R.id.nosolution)).setVisibility(numberOfSolutions == 0 ? View.VISIBLE : View.GONE);		
    			
    			updateLists();
    			
    			// Totals the stage maps of all crops and pests. For example, two crops with 2 and
    			// 1 stages give 3, so the herbicide title reads "Selected crops and stages".
    			int numberOfCropStages = 0;
    			for (SelectedItemDetails crop : cropsSelectedList)
    				numberOfCropStages += crop.stages.size();
    			
    			int numberOfPestStages = 0;
    			for (SelectedItemDetails pest : pestsSelectedList)
    				numberOfPestStages += pest.stages.size();
    			
				((Button)view.findViewById(R.id.selectedCropTitle)).setText("Selected crop" + (cropsSelectedList.size() > 1 ? "s" : "") + (solutionType == HERBICIDE ? " and stage" + (numberOfCropStages > 1 ? "s" : "") : ""));
				((Button)view.findViewById(R.id.selectedPestTitle)).setText("Selected " + (solutionType == HERBICIDE ? "weed" : 
					                                                                     solutionType == INSECTICIDE ? "insect" :
					                                                                     "disease") + 
					                                                                     (pestsSelectedList.size() > 1 ? "s" : "") + (solutionType == HERBICIDE ? " and stage" + (numberOfPestStages > 1 ? "s" : "") : ""));		
        		
        		super.onPostExecute(result);
        	}
        };
        
        // Only the first build, with no Bundle and no solutions, runs through execute. In every
        // other case the result is already at hand, so both steps run directly on this thread.
        if (savedInstanceState == null && solutions == null)
        	initialise.execute();
        else {
        	initialise.doInBackground();
        	initialise.onPostExecute("");
        }
    }	
	
	/**
	 * Builds one query that keeps a chemical only if it matches every crop/pest combination.
	 * HAVING COUNT(*) must equal the product of the counts. Herbicides count stages: 2 crop stages
	 * and 3 weed stages need 6 joined rows. Other types count species. Each surviving row is then
	 * trimmed to usable rates.
	 */
	void GenerateSolution(ArrayList<SelectedItemDetails> cropsSelectedList, ArrayList<SelectedItemDetails> pestsSelectedList) {

		String sqlCrops = ProcessList(cropsSelectedList, "C", solutionType == HERBICIDE);
	    String sqlPests = ProcessList(pestsSelectedList, "D", solutionType == HERBICIDE);	    
	    // Comment rows are matched on the species codes of both lists without stages, or kept when
	    // ComNum is positive. They are joined per chemical with newlines.
	    String sqlComments = ProcessList(cropsSelectedList, "E", false) + " OR " + ProcessList(pestsSelectedList, "E", false);    
	    String sql;	    

	    if (solutionType == HERBICIDE) {
		    int numCrops = 0, numPests = 0;
		    for (int i = 0; i < cropsSelectedList.size(); i++)
		    	numCrops += cropsSelectedList.get(i).stages.size();
		    for (int i=0; i < pestsSelectedList.size(); i++)
		    	numPests += pestsSelectedList.get(i).stages.size();
	    			
		    // A weed row suits a crop row when the crop's trial rate is at least the weed's
		    // positive trial rate, or the same holds for label rates. Per chemical, MIN/MAX
		    // collect the weed range and the lowest crop limits.
		    sql = "SELECT E._ROWID_ as _id, D.ChemCode AS ChemCode, MIN(D.LABEL)AS MinLabel, MAX(D.LABEL)AS MaxLabel, MIN(D.TRIAL)AS MinTrial, MAX(D.TRIAL) AS MaxTrial," + 
	    	 "MIN(C.LABEL)AS MinCropLabel,MIN(C.TRIAL)AS MinCropTrial, [HGName 1] AS HGName1, [HGName 2] AS HGName2, CSIROName, Active, Rainfastness, Withholding, Application, Cost, " + 
	         "(SELECT DISTINCT group_concat([Comment], char(10)) FROM [Comments - Pesticide] AS E WHERE (ComNum > 0 OR " + sqlComments + ") AND E.ChemCode=D.ChemCode GROUP BY E.ChemCode) AS Comments " + 
             "FROM [Data - Crops] AS C, [Data - Weeds] AS D, [Names - Pesticide] AS E " +
	         "WHERE (((C.TRIAL>=D.TRIAL)AND(D.TRIAL>0))OR((C.LABEL>=D.LABEL)AND(D.LABEL>0))) AND (C.ChemCode = D.ChemCode)AND(" + sqlCrops + ")AND(" + sqlPests + ") " + 
		     "AND D.ChemCode = E.ChemCode " +
	         "GROUP BY D.CHEMCODE HAVING COUNT(*)=" + String.valueOf(numCrops * numPests);
	    } else {
	    	// The non-herbicide query joins [Data - Insects] to itself, with C filtered by crop
	    	// codes and D by pest codes. Label ranges come from the MinLabel/MaxLabel columns
	    	// instead of single values.
	    	sql = "SELECT E._ROWID_ as _id, D.ChemCode AS ChemCode, MIN(D.MaxLabel)AS MinMaxLabel, MAX(D.MinLabel) AS MinLabel, " + 
	    	 "MIN(C.MaxLabel) AS MinCropLabel, MAX(D.MaxLabel)AS MaxLabel, MIN(C.Trial) AS MinCropTrial, MAX(D.Trial)AS MaxTrial, MIN(D.Trial) AS MinTrial, " +
	         "[HGName 1] AS HGName1, [HGName 2] AS HGName2, CSIROName, Active, Rainfastness, Withholding, Application, Cost, " + 
	         "(SELECT DISTINCT group_concat([Comment], char(10)) FROM [Comments - Pesticide] AS E WHERE (ComNum > 0 OR " + sqlComments + ") AND E.ChemCode=D.ChemCode GROUP BY E.ChemCode) AS Comments " + 
             "FROM [Data - Insects] AS C, [Data - Insects] AS D, [Names - Pesticide] AS E " + 
	         "WHERE (((C.MAXLABEL>=D.MINLABEL)AND(D.MAXLABEL>0))OR((C.TRIAL>=D.TRIAL)AND(D.TRIAL>0))) AND (C.ChemCode = D.ChemCode)AND(" + sqlCrops + ")AND(" + sqlPests + ")" + 
	         "AND D.ChemCode = E.ChemCode " +
             "GROUP BY D.ChemCode HAVING COUNT(*)=" + String.valueOf(cropsSelectedList.size() * pestsSelectedList.size());    
	    }

	    solutions = new ArrayList<SolutionItem>();
	    
		Cursor cursor = Database.database.rawQuery(sql, null);
		
		// The cursor starts before the first row, so each pass steps forward once and the loop
		// ends on the last row. An empty result never enters the loop.
		while (cursor.getCount() > 0 && !cursor.isLast()) {	    
			cursor.moveToNext();
			
			int minTrial = cursor.getInt(cursor.getColumnIndex("MinTrial"));
			int maxTrial = cursor.getInt(cursor.getColumnIndex("MaxTrial"));
			int minLabel = cursor.getInt(cursor.getColumnIndex("MinLabel"));
			int maxLabel = cursor.getInt(cursor.getColumnIndex("MaxLabel"));
			int minCropTrial = cursor.getInt(cursor.getColumnIndex("MinCropTrial"));
			int minCropLabel = cursor.getInt(cursor.getColumnIndex("MinCropLabel"));
			
			if (solutionType == HERBICIDE) {
				// A herbicide rate is kept only if it exists and does not exceed the lowest crop
				// limit. For example, minTrial 2, maxTrial 5, minCropTrial 4 gives 0. The label
				// becomes a single rate, so minLabel copies maxLabel.
				maxTrial = (minTrial != 0 && maxTrial <= minCropTrial) ? maxTrial : 0;
				maxLabel = (minLabel != 0 && maxLabel <= minCropLabel) ? maxLabel : 0;
				minLabel = maxLabel;
			} else {
				// If any pest has a zero label maximum, the label range is dropped. Otherwise the
				// maximum is capped at the crop limit. For example, MinLabel 3, MaxLabel 8,
				// MinCropLabel 5 gives range 3–5, while MinCropLabel 2 falls below 3 and clears
				// both.
				if (cursor.getInt(cursor.getColumnIndex("MinMaxLabel")) == 0)
					minLabel = maxLabel = 0;
				else {
					maxLabel = minCropLabel <= maxLabel ? minCropLabel : maxLabel;
					if (minLabel > maxLabel)
						minLabel = maxLabel = 0;
				}
				maxTrial = (minTrial != 0 && maxTrial <= minCropTrial) ? maxTrial : 0;
			}

		    // A row becomes a solution only if a trial or label rate survives. Each cost is that
		    // rate times Cost divided by 100000.
		    if(maxTrial > 0 || maxLabel > 0) {
			    float ProdCost = cursor.getFloat(cursor.getColumnIndex("Cost"));

			    solutions.add(new SolutionItem(cursor, minLabel, maxLabel, maxTrial, 
						        minLabel * ProdCost / 100000.0F, maxLabel * ProdCost / 100000.0F, maxTrial * ProdCost / 100000.0F));
			}
	    }
	    
	    cursor.close();		    
	}

	@Override
	public void onDestroyView() {
		// Shallow copies keep the selection as it was when the view went away, for
		// onSaveInstanceState to write.
		cropsSelectedList = (ArrayList<SelectedItemDetails>) MainActivity.cropsSelectedList.clone();			    
		cropsSavedEmptyItems = (ArrayList<SelectedItemDetails>) MainActivity.cropsSavedEmptyItems.clone();
		weedsSelectedList = (ArrayList<SelectedItemDetails>) MainActivity.weedsSelectedList.clone();	    
		insectsSelectedList = (ArrayList<SelectedItemDetails>) MainActivity.insectsSelectedList.clone();
		diseasesSelectedList = (ArrayList<SelectedItemDetails>) MainActivity.diseasesSelectedList.clone();		
		super.onDestroyView();
	}
	/**
	 * Unpacks the SolutionItem fields for the public overload.
	 */
	private static void showInformationDialog(SolutionItem solutionDetails, int color) {
		showInformationDialog(solutionDetails.chemCode, solutionDetails.name1, solutionDetails.name2, solutionDetails.descriptionFileName, color);
	}

	public static void showInformationDialog(String chemCode, String name1, String name2, String descriptionFileName, int color) {
		ArrayList<InformationDetails> items = new ArrayList<InformationDetails>();
		// Without mounted external storage, the description goes to a private app directory, and
		// label/MSDS entries get an explanatory subtitle with empty paths.
		boolean hasExternalStorage = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

		// The Information entry is always added first, whatever the product rows hold.
		items.add(new InformationDetails("Information", "", R.drawable.pesticidedescription, R.color.black, "http://www.downloads.example/Descriptions", 
			hasExternalStorage ? MainActivity.activity.getExternalFilesDir("information").toString() : MainActivity.context.getDir("information", Context.MODE_PRIVATE).getAbsolutePath(),
			descriptionFileName));	
		
		// The chemical code is bound as a parameter. Only products with at least one label or MSDS
		// file name are returned.
		Cursor cursor = Database.database.rawQuery("SELECT ProdName, MsdsFileName, LabelFileName " +
				                             "FROM [Products - Pesticide] " +
				                             "WHERE ChemCode = ? AND (MsdsFileName IS NOT NULL OR LabelFileName IS NOT NULL)", new String[] { String.valueOf(chemCode) });	
		
		while (cursor.getCount() > 0 && !cursor.isLast()) {	    
			cursor.moveToNext();
			// A product can add up to two entries, one label and one MSDS. An empty ProdName falls
			// back to "Label" or "MSDS" as the entry title.
			if (cursor.getString(cursor.getColumnIndex("LabelFileName")) != null)
				items.add(new InformationDetails(cursor.getString(cursor.getColumnIndex("ProdName")).equals("") ? "Label" : 
					                                  cursor.getString(cursor.getColumnIndex("ProdName")),
										hasExternalStorage ? "Label" : "You need external storage installed on your device to download and view pesticide labels",
										R.drawable.label, R.color.black, "http://www.downloads.example/Labels",
										hasExternalStorage ? MainActivity.activity.getExternalFilesDir("labels").toString() : "",
										hasExternalStorage ? cursor.getString(cursor.getColumnIndex("LabelFileName")) : ""));	
			if (cursor.getString(cursor.getColumnIndex("MsdsFileName")) != null)
				items.add(new InformationDetails(cursor.getString(cursor.getColumnIndex("ProdName")).equals("") ? "MSDS" : 
					                                  cursor.getString(cursor.getColumnIndex("ProdName")),
										hasExternalStorage ? "MSDS" : "You need external storage installed on your device to download and view MSDSs",
										R.drawable.msds, R.color.black, "http://www.downloads.example/Msds",
										hasExternalStorage ? MainActivity.activity.getExternalFilesDir("msdss").toString() : "",
										hasExternalStorage ? cursor.getString(cursor.getColumnIndex("MsdsFileName")) : ""));	
		}
		
		cursor.close();
		
		if (items.size() == 0)
			MessageBox.show("PDF viewer", "There are no MSDSs or labels for " + name1);
		else {
			// The dialog is shown through the activity's FragmentManager under a fixed tag.
			InformationDialog informationDialog = new InformationDialog(name1, name2, color, 0, items);			
			informationDialog.show(MainActivity.activity.getFragmentManager(), "pesticideInformationDialog");			
		}
	}		
	
	/**
	 * Joins one condition per species with OR. With stages on, each species gets its own stage
	 * group. For example, alias D, code A1 and stage keys {0, 2} give D.SpeciesCode='A1'
	 * AND(D.Stage=1 OR D.Stage=3), since stage keys count from zero and the table counts from one.
	 */
	private String ProcessList(ArrayList<SelectedItemDetails> selected, String TableAlias, boolean IncludeStages) {
		String SqlSpecies = "";

		for (int i = 0; i < selected.size(); i++) {
			SelectedItemDetails species = selected.get(i);
			String sqlStages;
			// quotes are doubled so the code can't break out of the SQL literal
			String sqlSpecie = TableAlias + ".SpeciesCode='" + String.valueOf(species.crisCode).replace("'", "''") + "'";			
			if (IncludeStages && species.stages.size() > 0) {
				sqlStages = "";
				for (int stageNumber : species.stages.keySet())
					sqlStages += (sqlStages == "" ? "" : " OR ") + TableAlias + ".Stage=" + String.valueOf(stageNumber + 1);
				sqlSpecie += " AND(" + sqlStages + ")";				
			}        
			// The bare "OR " works because every earlier clause ends in a quote or a bracket.
			SqlSpecies += (SqlSpecies.isEmpty() ? "" : "OR ") + sqlSpecie;						
		}
		return SqlSpecies;
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
    }		
}
