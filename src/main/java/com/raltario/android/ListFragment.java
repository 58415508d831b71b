/*
 * Shows one database-backed list, chosen by listType as crops, weeds, insects, diseases or
 * pesticides, in an indexed list view, and lets the user build a selection of items, with growth
 * stages picked in a dialog where the item has them. The constructor stores the titles, colours
 * and up to three SQL queries, and onCreate restores them from the saved bundle. onCreateView
 * wires the action bar, the menu and the click handlers, and onActivityCreated loads rows through
 * updateLists before setAdapters binds both lists. The selection is a list held in MainActivity's
 * static fields, so it outlives this fragment and is edited in place by showPopup and the stages
 * dialog handler. Pressing the Next menu item notifies the single registered listener.
 */
package com.raltario.android;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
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
import android.widget.IndexableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

@SuppressLint("ValidFragment")
public class ListFragment extends Fragment {

	/**
	 * Static and overwritten by each onCreateView; the selected-list adapters rebuilt after each
	 * selection change use it as their context.
	 */
	public static Activity thisActivity = null;
	
	private List<EventClassListener> _listeners = new ArrayList<EventClassListener>();  
	/**
	 * Clears any earlier listener before adding, so at most one listener ever receives the Next
	 * event.
	 */
	public synchronized void setEventListener(EventClassListener listener) {  
		_listeners.removeAll(_listeners);
		_listeners.add(listener);  
	} 

    public static final boolean disableIfNoneSelected = false;
    
    public ListFragment() {
	}

    /**
     * Leaves sqlAll and sqlScientific null, so updateLists always falls back to sqlDefault
     * whatever the list setting is.
     */
    public ListFragment(String title, String instructions, int icon, int color, int list_selector, String sqlDefault, boolean skipStages, int listType) {
        this(title, instructions, icon, color, list_selector, sqlDefault, null, null, skipStages, listType);
    }

    /**
     * A fragment recreated by the framework goes through the no-argument constructor instead,
     * which is why every value set here is also written in onSaveInstanceState and read back in
     * onCreate.
     */
    public ListFragment(String title, String instructions, int icon, int color, int list_selector, String sqlDefault, String sqlAll, String sqlScientific, boolean skipStages, int listType) {
        this();

        this.title = title;
        this.instructions = instructions;
        this.icon = icon;
        this.color = color;
        this.list_selector = list_selector;
        this.sqlDefault = sqlDefault;
        this.sqlAll = sqlAll;
        this.sqlScientific = sqlScientific;
        this.skipStages = skipStages;
        this.listType = listType;
    }

    @Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a recreated fragment has a bundle; its keys match those written in
        // onSaveInstanceState, and a fresh fragment keeps its constructor values.
        if(savedInstanceState != null) {
        	sqlDefault = savedInstanceState.getString("sqlDefault");
        	sqlAll = savedInstanceState.getString("sqlAll");
        	sqlScientific = savedInstanceState.getString("sqlScientific");
        	title = savedInstanceState.getString("title");
        	instructions = savedInstanceState.getString("instructions");
        	icon = savedInstanceState.getInt("icon");
        	color = savedInstanceState.getInt("color");
        	list_selector = savedInstanceState.getInt("list_selector");
        	skipStages = savedInstanceState.getBoolean("skipStages");
        	listType = savedInstanceState.getInt("listType");
        }
    }

    MenuItem btnNext;
    MenuItem.OnMenuItemClickListener btnNextClickListener; // MainActivity sets it again on a rebuilt menu
    /**
     * Taken from MainActivity for the three crop types and null for every other type.
     */
    ArrayList<SelectedItemDetails> savedEmptyItems;
    
	/**
	 * Values of listType; the three crop types share one selection and query setting and differ
	 * only in the header text.
	 */
	public static final int CROPWEED = 1, CROPINSECT = 2, CROPDISEASE = 3, WEED = 4, INSECT = 5, DISEASE = 6, PESTICIDE = 7;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        super.onCreateView(inflater, container, savedInstanceState);
        
    	// thisActivity is static and set on every creation, so a list rebuilt from saved state
    	// builds its adapters on the live activity.
    	thisActivity = getActivity();
        
        view = inflater.inflate(R.layout.list, container, false);
        
    	// PESTICIDE matches no case, so selectedList stays null for that type; below, it is only
    	// read when selectOnPress is true or for the weed, insect and disease types.
    	switch(listType) {
        	case CROPWEED:
           	case CROPINSECT:
            case CROPDISEASE:
        		selectedList = MainActivity.cropsSelectedList;
        		savedEmptyItems = MainActivity.cropsSavedEmptyItems;
        		break;
        	case WEED:
        		selectedList = MainActivity.weedsSelectedList;
        		savedEmptyItems = null;
        		break;
        	case INSECT:
        		selectedList = MainActivity.insectsSelectedList;
        		savedEmptyItems = null;
        		break;
        	case DISEASE:
        		selectedList = MainActivity.diseasesSelectedList;
        		savedEmptyItems = null;
        		break;
        }
    	
    	// Pesticide rows open an information dialog when pressed instead of toggling a selection.
    	final boolean selectOnPress = listType == PESTICIDE ? false : true;
 	
    	// The shared options menu is emptied and refilled from the list menu each time the view is
    	// built, so btnNext is always the item of the current menu.
    	MainActivity.menu.clear();
    	MainActivity.activity.getMenuInflater().inflate(R.menu.listmenu, MainActivity.menu);
    	
        btnNext = MainActivity.menu.findItem(R.id.btnNext);
        
        btnNext.setOnMenuItemClickListener(btnNextClickListener = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
	        	// Stops when the crop selection or this list's selection is empty. The
	        	// noun drops the title's last letter, e.g. "Weeds" gives "weed".
	        	if ((listType == WEED || listType == INSECT || listType == DISEASE) && (MainActivity.cropsSelectedList.size() == 0 || selectedList.size() == 0)) {
	        		MessageBox.show("Solutions", "You need to select at least one crop and one " + title.toLowerCase().substring(0, title.length() - 1) + " before you can generate a solution.");
	        		return true;
	        	}
				// The anonymous click listener itself is passed as the source, with action code 0;
				// only the one listener kept by setEventListener is called.
				for (EventClassListener hl : _listeners) {
					hl.handleEventClassEvent(this, new EventObject(this), 0);
		        }  
				return true;
			}       	
        });
        
        selectedTitleLayout = (RelativeLayout) view.findViewById(R.id.selectedTitleLayout);

    	// For selecting lists the header of selected items shows only when something is already
    	// selected; for pesticides the Next item is retitled "Home" instead.
    	if(selectOnPress) {
    		btnNext.setEnabled(true);
        	selectedTitleLayout.setVisibility(selectedList.size() > 0 ? View.VISIBLE : View.GONE);
    	} else {
    		btnNext.setTitle("Home");
    	}

    	// Replaces the standard action bar title with a custom layout, whose title, colour,
    	// instructions and icon come from the constructor values.
    	MainActivity.actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    	MainActivity.actionBar.setCustomView(R.layout.listactionbar);
    	
        ((TextView) MainActivity.actionBar.getCustomView().findViewById(R.id.title)).setText(title);
        ((TextView) MainActivity.actionBar.getCustomView().findViewById(R.id.title)).setTextColor(getResources().getColor(color));
        ((TextView) MainActivity.actionBar.getCustomView().findViewById(R.id.instructions)).setText(instructions);
        ((ImageView) MainActivity.actionBar.getCustomView().findViewById(R.id.icon)).setImageResource(icon);
        
        listView = (IndexableListView) view.findViewById(R.id.list);
        listView.setFastScrollEnabled(true);
            	
        listView.setAlwaysShow();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selectOnPress) SelectItem((ListItem)listView.getItemAtPosition(position));
                else {
                    final SelectedItemDetails selectedItem = new SelectedItemDetails((ListItem)listView.getItemAtPosition(position));
                    // A list colour of white is passed to the dialog as black; any other colour
                    // passes unchanged.
                    SolutionFragment.showInformationDialog(selectedItem.crisCode, selectedItem.name1, selectedItem.name2, selectedItem.descriptionFileName, color == R.color.white ? R.color.black : color);
                }
			}
        });
        
        // selectedListView is assigned only in this branch, so every later use of it relies on the
        // list type being a selecting one.
        if(selectOnPress) {
        	selectedListView = (ListView) view.findViewById(R.id.selectedList);
	        selectedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {			
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Tapping a selected entry calls showPopup with empty names: an item without
					// stages is removed, and one with stages reopens the stages dialog.
					showPopup(view, selectedList.get(position));
				}
	        });
	        
	        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returns what showInformationDialog returns, so the long press counts as
                    // handled only when a dialog was shown; for diseases the diagram is hidden.
                    return showInformationDialog(new SelectedItemDetails((ListItem) listView.getItemAtPosition(position)), listType==DISEASE, color, icon);
				}
	        });
	        
	        selectedListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    return showInformationDialog(selectedList.get(position), listType==DISEASE, color, icon);
				}
	        });
	        
	        // The header text follows listType: CROPWEED gives "Selected crops and stages", INSECT
	        // gives "Selected insects", and any type not named falls through to "diseases".
	        Button selectedTitle = (Button) view.findViewById(R.id.selectedTitle);

	        // Set the correct default title
            selectedTitle.setText("Selected " + (listType == CROPWEED ? "crops and stages" : (listType == CROPINSECT ? "crops" : (listType == CROPDISEASE ? "crops" : (listType == WEED ? "weeds and stages" : (listType == INSECT ? "insects" : "diseases"))))));
	        selectedTitle.setTextColor(getResources().getColor(color));
	        selectedTitle.setBackgroundResource(list_selector);
	        selectedTitle.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Toggles the selected list between hidden and shown and sets the arrow to
					// match, down while collapsed and up while expanded; the image is found in the
					// fragment's view field, not in the clicked view v.
					boolean visible = selectedListView.getVisibility() == View.VISIBLE;
					selectedListView.setVisibility(visible ? View.GONE : View.VISIBLE);
	                ((ImageView) view.findViewById(R.id.selectedImage)).setImageResource(visible ? R.drawable.down : R.drawable.up);
				}
	        });
        } else {
        	selectedTitleLayout.setVisibility(View.GONE);
        }
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);

        // On a first creation with no cached rows, the rows load in Initialise's doInBackground
        // and the adapters are bound in onPostExecute. Otherwise the rows come from the bundle or
        // from the list already held, and the query reruns only if neither gives a list.
        if(savedInstanceState == null && list == null) {
        	new Initialise() {
				@Override
				protected String doInBackground(String... sUrl) {
					// forceUpdate makes the query run; setAdapters is false because the adapters
					// are bound in onPostExecute instead.
					updateLists(true, false);
					return null;
                }
				@Override
                protected void onPostExecute(String result) {
					setAdapters();
					super.onPostExecute(result);
				}
			}.execute();
        } else {
        	// onSaveInstanceState stored the list as a byte array through Serializer, so it is
        	// cast back after deserializing.
        	if(savedInstanceState != null) list = (ArrayList<ListItem>)Serializer.deserializeObject((byte[])savedInstanceState.getSerializable("list"));
        	updateLists(list == null, false);
        	setAdapters();
        }        
    }
    
    /**
     * Pesticide lists give the row adapter four fixed selector drawables, and every other type
     * gives its own selector with zeros; only non-pesticide types get a selected-list adapter.
     */
    void setAdapters() {
        
        listView.setAdapter(new ListAdapter(MainActivity.context, R.id.list, list, R.layout.listrow, listType == PESTICIDE ? R.drawable.list_selector_weed : list_selector, listType == PESTICIDE ? R.drawable.list_selector_insect : 0, listType == PESTICIDE ? R.drawable.list_selector_insectdisease : 0, listType == PESTICIDE ? R.drawable.list_selector_disease : 0));

        if(listType != PESTICIDE) {
	        SelectedItemAdapter selectedItemAdapter = new SelectedItemAdapter(MainActivity.activity, selectedList, list_selector, skipStages, false);
	    	ListView selectedListView = (ListView) view.findViewById(R.id.selectedList);
	    	selectedListView.setAdapter(selectedItemAdapter);
        }
    }
    
    /**
     * Empties the shared selection in place, so the list held by MainActivity is cleared too, then
     * rebinds the adapter and hides the header.
     */
    public void clearSelected() {
    	selectedList.clear();
    	SelectedItemAdapter selectedItemAdapter = new SelectedItemAdapter(thisActivity, selectedList, list_selector, skipStages, false);
    	selectedListView.setAdapter(selectedItemAdapter);
    	selectedTitleLayout.setVisibility(selectedList.size() > 0 ? View.VISIBLE : View.GONE);
    	btnNext.setEnabled(true);
    }
    
    /**
     * Requeries only when no rows are cached or forceUpdate is set, then refreshes the names on
     * selected items; the adapters are rebound only when setAdapters is true.
     */
    public void updateLists(boolean forceUpdate, boolean setAdapters){
    	/////////////////////////////////////////////////////////////////////////////////////
    	// List
    	/////////////////////////////////////////////////////////////////////////////////////
    	int sqlType = 0;
    	
    	// All three crop types read the same crops setting.
    	switch(listType) {
    		case CROPWEED:
	    	case CROPINSECT:
	        case CROPDISEASE:	 
	        	sqlType = Settings.cropsList; break;
	        case WEED:
	        	sqlType = Settings.weedsList; break;
	        case INSECT:
	        	sqlType = Settings.insectsList; break;
	        case DISEASE:
	        	sqlType = Settings.diseasesList; break;
	        case PESTICIDE:
	        	sqlType = Settings.pesticidesList; break;
    	}
    	
        // LIST_ALL picks sqlAll and LIST_SCIENTIFIC picks sqlScientific, each only when it is
        // non-null; any other case uses sqlDefault. For example, a fragment built with the
        // eight-argument constructor always uses sqlDefault.
        String sql = sqlType == Settings.LIST_ALL && sqlAll != null ? sqlAll : sqlType == Settings.LIST_SCIENTIFIC && sqlScientific != null ? sqlScientific : sqlDefault;
        
        if(list == null || forceUpdate) {
        	list = new ArrayList<ListItem>();
	    	Cursor cursor = Database.database.rawQuery(sql, null);
	    	// Rows are kept in cursor order; an empty result leaves an empty but non-null list, so
	    	// later calls without forceUpdate do not requery.
	    	if (cursor.getCount() > 0)	        	
	        	while (cursor.moveToNext()) list.add(new ListItem(cursor));
	    	cursor.close();
        }
	    	
	    /////////////////////////////////////////////////////////////////////////////////////
	    // Selected List
	    /////////////////////////////////////////////////////////////////////////////////////   
        if(listType != PESTICIDE) {
        	// Update selected list with new/changed names (in case they changed since they were selected)
    		for (SelectedItemDetails selectedItem : selectedList)
    			for(int i = 0; i < list.size(); i++)
    				if(list.get(i).speciesCode.equals(selectedItem.crisCode)) {
    					// Matches the row's speciesCode to the selected item's crisCode and stops
    					// at the first match; a selected item with no matching row keeps its old
    					// names.
    					selectedItem.name1 = list.get(i).name1;
            			selectedItem.name2 = list.get(i).name2;
            			break;
    				}
        }
        if(setAdapters) setAdapters();
    }
    
    @Override
    public void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	outState.putString("sqlDefault", sqlDefault);
    	outState.putString("sqlAll", sqlAll);
    	outState.putString("sqlScientific", sqlScientific);
    	outState.putString("title", title);
    	outState.putString("instructions", instructions);
    	outState.putInt("icon", icon);
    	outState.putInt("color", color);
    	outState.putInt("list_selector", list_selector);
    	outState.putBoolean("skipStages", skipStages);
    	outState.putInt("listType", listType);
    	// The rows go in as serialized bytes and are read back in onActivityCreated, not in
    	// onCreate.
    	outState.putSerializable("list", Serializer.serializeObject(list));           
    }
    
    String title, instructions;
    IndexableListView listView;
    int icon, color, list_selector;
    String sqlDefault, sqlAll, sqlScientific;
    ListView selectedListView;
    /**
     * Refers to a list held in MainActivity's static fields, so additions and removals here are
     * seen by every fragment sharing that list.
     */
    public ArrayList<SelectedItemDetails> selectedList;
    RelativeLayout selectedTitleLayout;
    public boolean skipStages;
    public int listType;
    ProgressDialog progressDialog;
    /**
     * Rows of the current query; null until the first load.
     */
    ArrayList<ListItem> list;
    View view;
    
    /**
     * Reuses an already selected entry with the same code, so its chosen stages are edited rather
     * than a fresh copy, and passes the row's current names on for the stages dialog.
     */
    void SelectItem(ListItem item) {
        SelectedItemDetails itemDetailsOriginal = new SelectedItemDetails(item);
        SelectedItemDetails itemDetails = null;
        String speciesCode = item.speciesCode;
        for (int k=0;k<selectedList.size();k++)
            if (selectedList.get(k).crisCode.equals(speciesCode)) {
                itemDetails = selectedList.get(k);
                break;
            }
        if (itemDetails == null) itemDetails = itemDetailsOriginal;
        showPopup(view, itemDetails, itemDetailsOriginal.name1, itemDetailsOriginal.name2);
    }

    /**
     * Static and independent of any fragment. It returns false without showing anything when the
     * item has no information for the current storage state, so the long press is not consumed.
     */
    public static boolean showInformationDialog(SelectedItemDetails itemDetails, boolean hideDiagram, int color, int icon) {

        // Tests only whether external storage is mounted.
        boolean haveExternalStoragePermission = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        String photoPath = "";
        String diagramPath = "";
        String descriptionsPath = "";

        if (itemDetails.hasInformation(!haveExternalStoragePermission)) {

            // With storage mounted all three folders are external; otherwise diagrams and
            // descriptions use private app folders and the photograph path stays empty.
            if (haveExternalStoragePermission) {
                photoPath = MainActivity.activity.getExternalFilesDir("photographs").toString();
                diagramPath = MainActivity.activity.getExternalFilesDir("diagrams").toString();
                descriptionsPath = MainActivity.activity.getExternalFilesDir("descriptions").toString();
            } else {
                diagramPath = MainActivity.context.getDir("diagrams", Context.MODE_PRIVATE).getAbsolutePath();
                descriptionsPath = MainActivity.context.getDir("descriptions", Context.MODE_PRIVATE).getAbsolutePath();
            }

            ArrayList<InformationDetails> items = new ArrayList<InformationDetails>();

            if (itemDetails.photographFileName != null && !itemDetails.photographFileName.isEmpty()) {
                // Without mounted storage the photograph entry is still added, but with an empty
                // file name and a message in place of the image.
                items.add(new InformationDetails("Photograph", (haveExternalStoragePermission ? "" : "You need external storage installed on your device to download and view photographs"), icon, R.color.black, "http://www.plantguide.example/Photos", photoPath, (haveExternalStoragePermission ? itemDetails.photographFileName : "")));
            }

            // Omitted when hideDiagram is set, which the long-press handlers do for diseases.
            if (itemDetails.diagramFileName != null && !itemDetails.diagramFileName.isEmpty() && !hideDiagram) {
                items.add(new InformationDetails("Diagram", "", R.drawable.diagram, R.color.black, "http://www.plantguide.example/Descriptions", diagramPath, itemDetails.diagramFileName));
            }

            if (itemDetails.descriptionFileName != null && !itemDetails.descriptionFileName.isEmpty()) {
                items.add(new InformationDetails("Description", "", R.drawable.description, R.color.black, "http://www.plantguide.example/Descriptions", descriptionsPath, itemDetails.descriptionFileName));
            }

            InformationDialog informationDialog = new InformationDialog(itemDetails.name1, itemDetails.name2, color, icon, items);
            informationDialog.show(MainActivity.activity.getFragmentManager(), "informationDialog");
            return true;
        }
        return false;
    }

    public void showPopup(View view, SelectedItemDetails itemDetails) {
        showPopup(view, itemDetails, "", "");
    }

    /**
     * An item without a family type, or any item when skipStages is set, is toggled directly:
     * removed if its code is already selected, added otherwise. Any other item opens a stages
     * dialog that lists its family's stage names in stage order.
     */
    public void showPopup(View view, SelectedItemDetails itemDetails, String name1, String name2) {
        if (itemDetails.familyType == 0 || skipStages) {

            int index = -1;
            for (int k = 0; k < selectedList.size(); k++)
                if (selectedList.get(k).crisCode.equals(itemDetails.crisCode)) {
                    index = k;
                    break;
                }
            if (index == -1)
                selectedList.add(itemDetails);
            else
                selectedList.remove(index);
            SelectedItemAdapter selectedItemAdapter = new SelectedItemAdapter(thisActivity, selectedList, list_selector, skipStages, false);
            selectedListView.setAdapter(selectedItemAdapter);
            btnNext.setEnabled(true);
            selectedTitleLayout.setVisibility(selectedList.size() > 0 ? View.VISIBLE : View.GONE);
        } else {
            // Stages
            Cursor cursor = Database.database.rawQuery("SELECT Name FROM [Stage Names] WHERE FamilyType = " + String.valueOf(itemDetails.familyType) + " ORDER BY Stage", null);
            ArrayList<String> stageNames = new ArrayList<String>();
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // adds no names.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                stageNames.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
            // The dialog edits a clone kept in the static stageItem; the selection changes only
            // when the dialog's event handler writes that clone back.
            stageItem = itemDetails.Clone();
            // Non-empty names, which come from SelectItem, override the clone's so the dialog
            // shows the row's current names; the two-argument showPopup passes empty strings and
            // keeps the selected item's names.
            if (!name1.isEmpty()) stageItem.name1 = name1;
            if (!name2.isEmpty()) stageItem.name2 = name2;

            MainActivity.stagesSelectedItem = itemDetails; // This must be a reference to the item in the selected list so it can be updated
            MainActivity.stagesAdapter = new StagesAdapter(getActivity(), stageItem, stageNames, list_selector);
            StagesDialog stagesDialog = new StagesDialog(color);
            AttachStagesDialogEvent(stagesDialog);
            stagesDialog.show(getFragmentManager(), "stagesdialog");
        }
    }
    
    @Override
    public void onStart(){
        super.onStart();
        // A stages dialog left open across a recreation is found by its tag and reconnected to
        // this fragment's lists.
        Fragment fragment = getFragmentManager().findFragmentByTag("stagesdialog");
    	AttachStagesDialogEvent(fragment);
    }
    
    /**
     * Does nothing for a null fragment. The handler replaces the entry that has stageItem's code,
     * or removes it when no stages are left, and appends stageItem when it is new and has stages.
     * For example, an unselected item given stages 1 and 2 is appended, and clearing both later
     * removes it.
     */
    void AttachStagesDialogEvent(Fragment fragment) {
        if (fragment != null) {
        	StagesDialog stagesDialog = (StagesDialog) fragment;
	        stagesDialog.addEventListener(new EventClassListener() {			
				@Override
				public boolean handleEventClassEvent(Object source, EventObject e, int actionCode) {
	                boolean updated = false;
	                for(int k=0;k<selectedList.size();k++) 
	                	if(selectedList.get(k).crisCode.equals(stageItem.crisCode)) {
	                		if(stageItem.stages.size()== 0)
	                			selectedList.remove(k);
	                		else
	                			selectedList.set(k, stageItem);
	                		updated = true;
	                		break;
	                	}
	                if(!updated && stageItem.stages.size() > 0) selectedList.add(stageItem);
	    	        SelectedItemAdapter selectedItemAdapter = new SelectedItemAdapter(thisActivity, selectedList, list_selector, skipStages, false);
	    	    	selectedListView.setAdapter(selectedItemAdapter);
	    	    	selectedTitleLayout.setVisibility(selectedList.size() > 0 ? View.VISIBLE : View.GONE);
	    	    	btnNext.setEnabled(true);
	    	    	return true;
				}
	        });
        }
    }
    
    /**
     * Static, so the clone edited by an open stages dialog survives the fragment being recreated.
     */
    static SelectedItemDetails stageItem;
}
