/*
 * Shows a dialog of per-category download choices, with three tri-state boxes for each of seven
 * categories, totals their estimated size, and starts or aborts a background download. Each
 * category's boxes are packed into a 1/2/4 bitmask held in a static field. calcDownloadSize prices
 * those masks through the downloadSizes table, and UpdateDownloadCheckBoxes writes them back to
 * the boxes alongside the Settings masks. The download button confirms through a MessageBox, then
 * Download hands the masks to a static DownloadFiles task, and finishedDownload must be called
 * afterwards to unlock the boxes. Progress text, progress and the downloading flag survive
 * recreation through the saved-instance Bundle.
 */
package com.raltario.android;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TripleCheckBox;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class DownloadsDialog extends DialogFragment {

	/**
	 * Holds at most one listener, because setEventListener empties the list before adding.
	 */
	private List<EventClassListener> _listeners = new ArrayList<EventClassListener>();
	View view;
	Button btnDownload;
	ProgressBar downloadProgressBar;
	TextView downloadprogresstext;
	/**
	 * Last text passed to setText, saved and restored so the label survives recreation.
	 */
	String progressText="";
	/**
	 * Last value passed to setProgress, on the bar's 0..1000 scale; -1 means no progress has been
	 * shown, and it leaves the bar's visibility untouched.
	 */
	int progress=-1;
	/**
	 * Bitmask of the ticked boxes per category, in box order: 1 description, 2 diagram or label, 4
	 * photo or MSDS. These are static, so the choice outlives this fragment and a new instance
	 * restores it in UpdateDownloadCheckBoxes.
	 */
	public static int cropsDownloading;
	public static int weedsDownloading;
	public static int insectsDownloading;
	public static int diseasesDownloading;
	public static int herbicidesDownloading;
	public static int insecticidesDownloading;
	public static int fungicidesDownloading;
	/**
	 * True from Download until finishedDownload; it switches the download button between start and
	 * abort and keeps the boxes locked.
	 */
	boolean doingDownload=false;
	/**
	 * Static so that a recreated dialog can still cancel the task started by an earlier instance.
	 */
	static DownloadFiles downloadFiles;
	/**
	 * Category codes that double as indices into downloadSizes, so the table rows must stay in
	 * this order.
	 */
	public static final int CROP=0, WEED=1, INSECT=2, DISEASE=3, HERBICIDE=4, INSECTICIDE=5, FUNGICIDE=6;
	
	/**
	 * Byte sizes of one category's optional parts. The second and third figures are diagram and
	 * photo for the first four categories, and label and MSDS for the three pesticide categories.
	 */
	class downloadSize{
		downloadSize(int ItemType, double desc, double diagram, double photograph) {
			this.ItemType=ItemType;
			this.desc=desc;
			this.diagram=diagram;
			this.photograph=photograph;
		}

		private int ItemType;
		private double desc;
		private double diagram;
		private double photograph;
		

		/**
		 * Always counts the description when its bit is set. The other two figures count only for
		 * the flags that apply to this ItemType. An ItemType outside the switch counts only the
		 * description.
		 */
		public double calcSize(int Downloads) {
			// For a crop with the description and photo flags set, this returns 2199329 + 34029767
			// = 36229096 bytes.
			double size=0;
			if ((Downloads & Settings.DOWNLOAD_DESC)!=0) size=size+desc; 

			switch (ItemType) {
			case CROP: 
			case WEED: 
			case INSECT: if ((Downloads & Settings.DOWNLOAD_DIAGRAM)!=0) size=size+diagram; if ((Downloads & Settings.DOWNLOAD_PHOTO)!=0) size=size+photograph; break;
			// Diseases have a diagram size of 0 in the table, so their diagram flag adds nothing.
			case DISEASE: if ((Downloads & Settings.DOWNLOAD_DIAGRAM)!=0) size=size+diagram; if ((Downloads & Settings.DOWNLOAD_PHOTO)!=0) size=size+photograph; break;
			case HERBICIDE: 
			case INSECTICIDE:
			// The pesticide categories test the label and MSDS flags, but price them with the same
			// two fields.
			case FUNGICIDE: if ((Downloads & Settings.DOWNLOAD_LABEL)!=0) size=size+diagram; if ((Downloads & Settings.DOWNLOAD_MSDS)!=0) size=size+photograph; break;
			}
			return size;
		}
	}
	
	//Sizes in bytes
	private downloadSize[] downloadSizes = {
			new downloadSize(CROP, 2199329, 271213, 34029767), //Crops
			new downloadSize(WEED, 9171420, 875468, 142572821), //Weeds
			new downloadSize(INSECT, 571478, 139134, 22895049), //Insects
			new downloadSize(DISEASE, 852906, 0, 8467174), //Diseases
			new downloadSize(HERBICIDE, 3360249, 223174963, 53049793), //Herbicides
			new downloadSize(INSECTICIDE, 1475066, 85269173, 21391849), //Insecticides
			new downloadSize(FUNGICIDE, 1302476, 58233250, 22149399), //Fungicides
	};
	
	
	/**
	 * Set when Abort is pressed; keeps the button disabled on "Please wait..." until
	 * finishedDownload clears it.
	 */
	boolean cancelling=false;
    
    public DownloadsDialog() {
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Dialog);
    }
    
	/**
	 * Replaces any earlier listener, so only the most recently registered one is kept.
	 */
	public synchronized void setEventListener(EventClassListener listener) {
		_listeners.removeAll(_listeners);
		_listeners.add(listener);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Values are restored only on recreation; on first creation the field defaults stand. The
        // views don't exist yet, so onActivityCreated pushes these values onto them.
        if (savedInstanceState != null) {
            progressText = savedInstanceState.getString("progressText", "");
            progress = savedInstanceState.getInt("progress", -1);
            doingDownload = savedInstanceState.getBoolean("doingDownload", false);
        }

    }

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
	    
	    // Every later findViewById goes through this.view, so any method that touches the boxes
	    // needs onCreateView to have run first.
	    this.view = inflater.inflate(R.layout.downloads, container, false);

	    btnDownload = (Button) view.findViewById(R.id.btnDownload);
	    downloadProgressBar = (ProgressBar) view.findViewById(R.id.downloadProgressBar);
		downloadprogresstext = (TextView) view.findViewById(R.id.downloadprogresstext);
			    
	    return view;
	}


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        super.onSaveInstanceState(outState);   
        outState.putString("progressText", progressText);
        outState.putInt("progress", progress);
        outState.putBoolean("doingDownload", doingDownload);
    }
    
    
    /**
     * Copies the on-screen tick states of all seven box triples into the static masks, so
     * calcDownloadSize and Download work from what the user currently sees.
     */
    void UpdateDownloadingValues() {
		cropsDownloading = getDownloadingCheckBox(R.id.cropsDescription, R.id.cropsDiagrams, R.id.cropsPhotographs);
		weedsDownloading = getDownloadingCheckBox(R.id.weedsDescription, R.id.weedsDiagrams, R.id.weedsPhotographs);
		insectsDownloading = getDownloadingCheckBox(R.id.insectsDescription, R.id.insectsDiagrams, R.id.insectsPhotographs);
		diseasesDownloading = getDownloadingCheckBox(R.id.diseasesDescription, R.id.diseasesDiagrams, R.id.diseasesPhotographs);
		herbicidesDownloading = getDownloadingCheckBox(R.id.herbicidesDescription, R.id.herbicidesLabels, R.id.herbicidesMSDSs);
		insecticidesDownloading = getDownloadingCheckBox(R.id.insecticidesDescription, R.id.insecticidesLabels, R.id.insecticidesMSDSs);
		fungicidesDownloading = getDownloadingCheckBox(R.id.fungicidesDescription, R.id.fungicidesLabels, R.id.fungicidesMSDSs);
    }
    
    /**
     * True if any of the 21 boxes is checked. This, not the computed size, decides whether the
     * download button is enabled.
     */
    boolean itemSelected() {
    	return 
    		((TripleCheckBox)view.findViewById(R.id.cropsDescription)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.cropsDiagrams)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.cropsPhotographs)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.weedsDescription)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.weedsDiagrams)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.weedsPhotographs)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.insectsDescription)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.insectsDiagrams)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.insectsPhotographs)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.diseasesDescription)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.diseasesDiagrams)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.diseasesPhotographs)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.herbicidesDescription)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.herbicidesLabels)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.herbicidesMSDSs)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.insecticidesDescription)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.insecticidesLabels)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.insecticidesMSDSs)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.fungicidesDescription)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.fungicidesLabels)).isChecked() ||
    		((TripleCheckBox)view.findViewById(R.id.fungicidesMSDSs)).isChecked();
    		
    }
    
    /**
     * Sets every box from two masks. Its bit in the static downloading mask gives the ticked
     * state, and its bit in the matching Settings mask is passed as TripleCheckBox's second state.
     */
    public void UpdateDownloadCheckBoxes() {
		setDownloadCheckBox(R.id.cropsDescription, Settings.cropsDownload, cropsDownloading, Settings.DOWNLOAD_DESC);
		setDownloadCheckBox(R.id.cropsDiagrams, Settings.cropsDownload, cropsDownloading, Settings.DOWNLOAD_DIAGRAM);
		setDownloadCheckBox(R.id.cropsPhotographs, Settings.cropsDownload, cropsDownloading, Settings.DOWNLOAD_PHOTO);
		
		setDownloadCheckBox(R.id.weedsDescription, Settings.weedsDownload, weedsDownloading, Settings.DOWNLOAD_DESC);
		setDownloadCheckBox(R.id.weedsDiagrams, Settings.weedsDownload, weedsDownloading, Settings.DOWNLOAD_DIAGRAM);
		setDownloadCheckBox(R.id.weedsPhotographs, Settings.weedsDownload, weedsDownloading, Settings.DOWNLOAD_PHOTO);
		
		setDownloadCheckBox(R.id.insectsDescription, Settings.insectsDownload, insectsDownloading, Settings.DOWNLOAD_DESC);
		setDownloadCheckBox(R.id.insectsDiagrams, Settings.insectsDownload, insectsDownloading, Settings.DOWNLOAD_DIAGRAM);
		setDownloadCheckBox(R.id.insectsPhotographs, Settings.insectsDownload, insectsDownloading, Settings.DOWNLOAD_PHOTO);
		
		setDownloadCheckBox(R.id.diseasesDescription, Settings.diseasesDownload, diseasesDownloading, Settings.DOWNLOAD_DESC);
		setDownloadCheckBox(R.id.diseasesDiagrams, Settings.diseasesDownload, diseasesDownloading, Settings.DOWNLOAD_DIAGRAM);
		setDownloadCheckBox(R.id.diseasesPhotographs, Settings.diseasesDownload, diseasesDownloading, Settings.DOWNLOAD_PHOTO);
		
		setDownloadCheckBox(R.id.herbicidesDescription, Settings.herbicidesDownload, herbicidesDownloading, Settings.DOWNLOAD_DESC);
		setDownloadCheckBox(R.id.herbicidesLabels, Settings.herbicidesDownload, herbicidesDownloading, Settings.DOWNLOAD_LABEL);
		setDownloadCheckBox(R.id.herbicidesMSDSs, Settings.herbicidesDownload, herbicidesDownloading, Settings.DOWNLOAD_MSDS);
		
		setDownloadCheckBox(R.id.insecticidesDescription, Settings.insecticidesDownload, insecticidesDownloading, Settings.DOWNLOAD_DESC);
		setDownloadCheckBox(R.id.insecticidesLabels, Settings.insecticidesDownload, insecticidesDownloading, Settings.DOWNLOAD_LABEL);
		setDownloadCheckBox(R.id.insecticidesMSDSs, Settings.insecticidesDownload, insecticidesDownloading, Settings.DOWNLOAD_MSDS);
		
		setDownloadCheckBox(R.id.fungicidesDescription, Settings.fungicidesDownload, fungicidesDownloading, Settings.DOWNLOAD_DESC);
		setDownloadCheckBox(R.id.fungicidesLabels, Settings.fungicidesDownload, fungicidesDownloading, Settings.DOWNLOAD_LABEL);
		setDownloadCheckBox(R.id.fungicidesMSDSs, Settings.fungicidesDownload, fungicidesDownloading, Settings.DOWNLOAD_MSDS);
    }
    
    /**
     * Locks or unlocks all 21 boxes; a download run keeps them locked so the selection cannot
     * change during the run.
     */
    void setClickable(boolean clickable) {
		((TripleCheckBox)view.findViewById(R.id.cropsDescription)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.cropsDiagrams)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.cropsPhotographs)).setClickable(clickable);
		
		((TripleCheckBox)view.findViewById(R.id.weedsDescription)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.weedsDiagrams)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.weedsPhotographs)).setClickable(clickable);
		
		((TripleCheckBox)view.findViewById(R.id.insectsDescription)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.insectsDiagrams)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.insectsPhotographs)).setClickable(clickable);
		
		((TripleCheckBox)view.findViewById(R.id.diseasesDescription)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.diseasesDiagrams)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.diseasesPhotographs)).setClickable(clickable);
		
		((TripleCheckBox)view.findViewById(R.id.herbicidesDescription)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.herbicidesLabels)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.herbicidesMSDSs)).setClickable(clickable);
		
		((TripleCheckBox)view.findViewById(R.id.insecticidesDescription)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.insecticidesLabels)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.insecticidesMSDSs)).setClickable(clickable);
		
		((TripleCheckBox)view.findViewById(R.id.fungicidesDescription)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.fungicidesLabels)).setClickable(clickable);
		((TripleCheckBox)view.findViewById(R.id.fungicidesMSDSs)).setClickable(clickable);
    }
    
    /**
     * Refreshes the masks from the boxes, sums each category's priced parts and divides by 1024
     * twice to get MB. With only crop description and photo counted, 36229096 / 1048576 ≈ 34.55,
     * which the %,.1f format shows as 34.6.
     */
    double calcDownloadSize () {
    	UpdateDownloadingValues();
    	return (
    		downloadSizes[CROP].calcSize(cropsDownloading) +
    		downloadSizes[WEED].calcSize(weedsDownloading) +
    		downloadSizes[INSECT].calcSize(insectsDownloading) +
    		downloadSizes[DISEASE].calcSize(diseasesDownloading) +
    		downloadSizes[HERBICIDE].calcSize(herbicidesDownloading) +
    		downloadSizes[INSECTICIDE].calcSize(insecticidesDownloading) +
    		downloadSizes[FUNGICIDE].calcSize(fungicidesDownloading)
    	) / 1024 / 1024;
	}
	
    
	@Override 
	public void onActivityCreated (Bundle savedInstanceState) { 
		super.onActivityCreated(savedInstanceState);
		// The bar runs from 0 to 1000, so values passed to setProgress are on that scale.
		downloadProgressBar.setMax(1000);

		// The boxes come back from the static masks that onStop stored, so a reopened dialog shows
		// the previous selection.
		UpdateDownloadCheckBoxes();

		// Replays the saved text and progress onto the freshly inflated views.
		setText(progressText);
		setProgress(progress);

		btnDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// When no download is running the button asks for confirmation; during a download
				// the same button aborts.
				if (!doingDownload) {

					// %1$,.1f groups thousands and keeps one decimal, so 1234.56 becomes 1,234.6
					// in a locale that uses commas.
					MessageBox messageBox = new MessageBox("Download", "You are about to download approximately " + String.format("%1$,.1f", calcDownloadSize()) +  "MB of data and may incur download charges from your mobile or internet provider.\r\n\r\n" +
							"You can continue to use RaltaRio while the download is taking place.", "Cancel", "Ok", "", true, false, true);
					messageBox.setButtonEventListener(new EventClassListener() {
						@Override
						public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
							// 1 is the "Ok" button
							if (eventType == 1) {
								// The boxes are locked before Download reads the masks, so the
								// selection stays fixed for the whole run.
								setClickable(false);
								Download();
							}
							return true;
						}
					});
				    messageBox.show(MainActivity.activity.getFragmentManager(), "");
				} else {
					// Marks cancelling before asking the task to stop, and disables the button so
					// Abort cannot be pressed twice while the task winds down.
					cancelling=true;
				    btnDownload.setText("Please wait...");
					btnDownload.setEnabled(false);
					downloadFiles.cancel(false);
				}
			}
		});
		
		((Button)view.findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		((TripleCheckBox)view.findViewById(R.id.cropsDescription)).setStateChangedListener(new EventClassListener() {
			// Every box change re-prices the selection and re-evaluates the button; all 21 boxes
			// share this same handler.
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.cropsDiagrams)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.cropsPhotographs)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.weedsDescription)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.weedsDiagrams)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.weedsPhotographs)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.insectsDescription)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.insectsDiagrams)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.insectsPhotographs)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.diseasesDescription)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.diseasesDiagrams)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.diseasesPhotographs)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.herbicidesDescription)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.herbicidesLabels)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.herbicidesMSDSs)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.insecticidesDescription)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.insecticidesLabels)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.insecticidesMSDSs)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.fungicidesDescription)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.fungicidesLabels)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		((TripleCheckBox)view.findViewById(R.id.fungicidesMSDSs)).setStateChangedListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				updateDownloadButton();
				return true;
			}			
		});
		
		// Sets the button for the restored state, and keeps the boxes locked if a download was
		// running when the dialog was recreated.
		updateDownloadButton();
		setClickable(!doingDownload);
		
	}	
	
	/**
	 * During a download the button shows Abort, or a disabled "Please wait..." after a cancel
	 * request. Otherwise it shows the size and is enabled only when a box is ticked. A selection
	 * worth 0 MB, such as disease diagrams alone, drops the size suffix but still enables the
	 * button.
	 */
	void updateDownloadButton() {
		if (doingDownload) {
		    btnDownload.setText(cancelling ? "Please wait..." : "Abort");
			btnDownload.setEnabled(!cancelling);
		} else {
			double downloadSize=calcDownloadSize();
			btnDownload.setText("Download" + ((downloadSize==0) ? "" : " (" + String.format("%1$,.1f", downloadSize) +  " MB)"));
			btnDownload.setEnabled(itemSelected());
		}
	}
	
	
    @Override 
		public void onStop() {
      super.onStop();
			// Saves the tick states into the static masks so the next instance of the dialog
			// restores them.
			UpdateDownloadingValues();
    }
    
	@Override
	public void onStart() {
		super.onStart();
	}

	
	
	/**
	 * Packs three boxes into bits 1, 2 and 4 in argument order; for example, the first and third
	 * ticked gives 5.
	 */
	int getDownloadingCheckBox(int CheckBox1, int CheckBox2, int CheckBox3) {
		return (((TripleCheckBox) view.findViewById(CheckBox1)).isChecked() ? 1 : 0) | (((TripleCheckBox) view.findViewById(CheckBox2)).isChecked() ? 2 : 0) | (((TripleCheckBox) view.findViewById(CheckBox3)).isChecked() ? 4 : 0);
	}

	/**
	 * Both masks are tested with the same flag, so a box's bit position must agree between the
	 * downloading mask and the Settings mask.
	 */
	void setDownloadCheckBox(int CheckBox, int Downloadable, int Downloading, int CheckValue) {
		TripleCheckBox triCheckBox =  ((TripleCheckBox) view.findViewById(CheckBox));
		triCheckBox.setChecked((Downloading & CheckValue) != 0, (Downloadable & CheckValue) != 0);
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Stores the text for saving, then shows it. The label is made visible on the first non-empty
	 * text and is never hidden here again.
	 */
	public void setText(String text) {
		progressText=text;
		downloadprogresstext.setText(text);
		if (!text.isEmpty() && downloadprogresstext.getVisibility()!=View.VISIBLE) downloadprogresstext.setVisibility(View.VISIBLE);
	}

	/**
	 * A value of -1 still reaches the bar but does not make it visible.
	 */
	public void setProgress(int progress) {
		this.progress=progress;
		downloadProgressBar.setProgress(progress);
		if (progress!=-1 && downloadProgressBar.getVisibility()!=View.VISIBLE) downloadProgressBar.setVisibility(View.VISIBLE);
	}

	/**
	 * doingDownload is set first so updateDownloadButton shows Abort from now on. The masks are
	 * read once and passed to both the constructor and execute.
	 */
	void Download() {
    doingDownload=true;
  	UpdateDownloadingValues();
    btnDownload.setText("Abort");
		downloadFiles = new DownloadFiles(cropsDownloading, weedsDownloading, insectsDownloading, diseasesDownloading, herbicidesDownloading, insecticidesDownloading, fungicidesDownloading);
		
		// Each event from the task redraws the boxes from the static masks and Settings.
		downloadFiles.setEventListener(new EventClassListener() {
			public boolean handleEventClassEvent(Object source, EventObject event, int eventType) {
				UpdateDownloadCheckBoxes();
				return true;
			}			
		});
		
		downloadFiles.execute(cropsDownloading, weedsDownloading, insectsDownloading, diseasesDownloading, herbicidesDownloading, insecticidesDownloading, fungicidesDownloading);
	}

	/**
	 * Clears both flags, then redraws and unlocks the boxes and restores the Download label with
	 * the current size.
	 */
	public void finishedDownload() {
		cancelling=doingDownload=false;
		UpdateDownloadCheckBoxes();
		setClickable(true);
		updateDownloadButton();
	}

}
