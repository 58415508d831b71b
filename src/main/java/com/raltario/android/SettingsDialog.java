/*
 * Shows a settings dialog. In it the user picks which variant of each species and pesticide list
 * to show, and which files of each list to download: descriptions, diagrams or photographs for
 * species; descriptions, labels or MSDSs for pesticides. OK copies the radio choices into
 * Settings, saves them and notifies the single registered listener. Download reads the checkboxes
 * into static per-list bit masks and starts DownloadFiles, which walks each list's rows and
 * fetches one file per row and bit, reporting back through coded progress messages. Each finished
 * list and bit is OR-ed into Settings and saved. The status text, bar value and download flag
 * survive recreation through the instance state.
 */
package com.raltario.android;

import android.app.DialogFragment;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import net.sqlcipher.CrossProcessCursorWrapper;

public class SettingsDialog extends DialogFragment
{
	/**
	 * Listeners told, with event id 0, when OK saves the list settings; setEventListener keeps at
	 * most one entry in it.
	 */
	private List<EventClassListener> _listeners = new ArrayList<EventClassListener>();
	public synchronized void setEventListener(EventClassListener listener) 
	{
		// This method is synchronized, so only one thread can execute it at a time.
		//force there to only be one listener
		_listeners.removeAll(_listeners);
        _listeners.add(listener);
    }
	
	/**
	 * Params are the seven per-list bit masks in the order crops, weeds, insects, diseases,
	 * herbicides, insecticides, fungicides. Each progress value is a string array whose first
	 * entry is a code. The result is 0 on success and 1 otherwise.
	 */
	private class DownloadFiles extends AsyncTask<Integer, String, Integer> {
		
		/**
		 * Set once any file or query fails. It makes DownloadList return false, so the remaining
		 * lists are skipped, and it suppresses the success message in onPostExecute.
		 */
		boolean failed = false;
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
		
		/**
		 * Runs on the UI thread for each publishProgress call; values[0] selects the action and
		 * the later entries carry its data. Dialog updates go through MainActivity.downloadsDialog
		 * rather than the enclosing instance.
		 */
		@Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            switch (Integer.parseInt(values[0]))
            {
            //show a toast
            case 0:
            	Toast.makeText(MainActivity.context, values[1], Toast.LENGTH_SHORT).show();
            	break;
            //change text string
            case 1:
        		((SettingsDialog)MainActivity.downloadsDialog).setText(values[1]);
            	break;
            //change progress, given as a fraction
            case 2:
        		// The fraction is scaled to the bar's maximum of 1000, e.g. 0.375 becomes 375; a
        		// value of -1 leaves the bar untouched.
        		float value = Float.valueOf(values[1]);
            	if (value != -1)
            		((SettingsDialog)MainActivity.downloadsDialog).setProgress(Math.round(value * 1000));
            	break;
            // values[1] is the list type and values[2] the single bit that just finished.
            case 3:
            	int ListType = Integer.valueOf(values[1]);
            	int ListSubtype = Integer.valueOf(values[2]);
            	
				//record what exactly was downloaded, so that if the Download fails and has to be run again,
				//files which have already been downloaded do not need to download again.
				switch (ListType)
				{
				case DownloadsDialog.CROP:
					// OR-ing keeps earlier bits, e.g. a crops mask of 1 with bit 4 finished
					// becomes 5.
					Settings.cropsDownload |= ListSubtype;
					break;
				case DownloadsDialog.WEED:
					Settings.weedsDownload |= ListSubtype;
					break;
				case DownloadsDialog.INSECT:
					Settings.insectsDownload |= ListSubtype;
					break;
				case DownloadsDialog.DISEASE:
					Settings.diseasesDownload |= ListSubtype;
					break;
				case DownloadsDialog.HERBICIDE:
					Settings.herbicidesDownload |= ListSubtype;
					break;
				case DownloadsDialog.INSECTICIDE:
					Settings.insecticidesDownload |= ListSubtype;
					break;
				case DownloadsDialog.FUNGICIDE:
					Settings.fungicidesDownload |= ListSubtype;
					break;
				}
				// Saved at once rather than when the task ends, and the checkboxes refreshed so
				// the new bit shows as checked and disabled.
				Settings.Save();
				UpdateDownloadCheckBoxes();
				break;
            }
        }
		
		//counts the set bits in value
		int numberOfBits(int value)
		{
		    // Adds the bits in pairs, then in nibbles, then in bytes, and the multiply sums the
		    // four byte counts into the top byte. For example, 7 gives pairs 6, then nibbles 3,
		    // and 3 * 0x01010101 shifted right by 24 gives 3.
		    int pairs = value - ((value >> 1) & 0x55555555);
		    int nibbles = (pairs & 0x33333333) + ((pairs >> 2) & 0x33333333);
		    return ((((nibbles >> 4) + nibbles) & 0x0f0f0f0f) * 0x01010101) >> 24;
		}
		
		/**
		 * count is the total number of list-and-bit pairs requested and position is how many have
		 * completed; together they scale the progress fraction.
		 */
		int count;
		int position;
		
		@Override
        protected Integer doInBackground(Integer... downloading) {
			// The parameter order must match the execute call in Download.
			int cropsDownloading = downloading[0];
			int weedsDownloading = downloading[1];
			int insectsDownloading = downloading[2];
			int diseasesDownloading = downloading[3];
			int herbicidesDownloading = downloading[4];
			int insecticidesDownloading = downloading[5];
			int fungicidesDownloading = downloading[6];
			
			// e.g. crops 5 and herbicides 1 with every other mask 0 gives count 2 + 1 = 3.
			count = numberOfBits(cropsDownloading) + numberOfBits(weedsDownloading) + numberOfBits(insectsDownloading) + numberOfBits(diseasesDownloading) + numberOfBits(herbicidesDownloading) + numberOfBits(insecticidesDownloading) + numberOfBits(fungicidesDownloading);
			position = 0;

			// && stops at the first list that returns false, so a failure or cancel skips every
			// later list.
			boolean result =
					DownloadList(DownloadsDialog.CROP, cropsDownloading, "crop")
					&& DownloadList(DownloadsDialog.WEED, weedsDownloading, "weed")
					&& DownloadList(DownloadsDialog.INSECT, insectsDownloading, "insect")
					&& DownloadList(DownloadsDialog.DISEASE, diseasesDownloading, "disease")
					&& DownloadList(DownloadsDialog.HERBICIDE, herbicidesDownloading, "herbicide")
					&& DownloadList(DownloadsDialog.INSECTICIDE, insecticidesDownloading, "insecticide")
					&& DownloadList(DownloadsDialog.FUNGICIDE, fungicidesDownloading, "fungicide")
					;
	
			return (result ? 0 : 1);
        }
		
		/**
		 * Downloads every file of each bit set in ListSubtype for one list, each file fetched
		 * synchronously on this background thread. A zero mask goes straight to the return. It
		 * returns false when a failure happened or the task was cancelled.
		 */
		boolean DownloadList(int ListType, int ListSubtype, String species)
		{
			if (ListSubtype != 0)
			{
				Cursor cursor = null;
				try {
					String sql = "";
					//convert the list identifying int into the sql for that list
					
					switch (ListType)
					{
					case DownloadsDialog.CROP:
						sql = MainActivity.cropsSqlDefault;
						break;
					case DownloadsDialog.WEED:
						sql = MainActivity.weedsSqlDefault;
						break;
					case DownloadsDialog.INSECT:
						sql = MainActivity.insectsSqlDefault;
						break;
					case DownloadsDialog.DISEASE:
						sql = MainActivity.diseasesSqlDefault;
						break;
					case DownloadsDialog.HERBICIDE:
						sql = MainActivity.herbicidesSqlDefault;
						break;
					case DownloadsDialog.INSECTICIDE:
						sql = MainActivity.insecticidesSqlDefault;
						break;
					case DownloadsDialog.FUNGICIDE:
						sql = MainActivity.fungicidesSqlDefault;
						break;
					}
					
					// All rows of the list's default query are walked; an empty result downloads
					// nothing for this list and leaves position unchanged.
					cursor = Database.database.rawQuery(sql, null);
					if (cursor.getCount() > 0)
					{
						//go through each of the three download type bits (1, 2 and 4)
						for (int j=1; j < 8; j *= 2)
							if ((ListSubtype & j) != 0)
							{
								String listSubTypeStr;
								// Relies on the four species types being numbered below HERBICIDE
								// and the three pesticide types at or above it; the same split
								// picks the base address further down.
								if (ListType < DownloadsDialog.HERBICIDE)
								{
									if (j == Settings.DOWNLOAD_DESC)
										listSubTypeStr = "description";
									else if (j == Settings.DOWNLOAD_DIAGRAM)
										listSubTypeStr = "diagram";
									else
										listSubTypeStr = "photograph";
								}
								else
								{
									if (j == Settings.DOWNLOAD_DESC)
										listSubTypeStr = "description";
									else if (j == Settings.DOWNLOAD_LABEL)
										listSubTypeStr = "label";
									else
										listSubTypeStr = "MSDS";
								}
								
								// Shown in the status text before the rows are walked, e.g.
								// "Downloading weed photographs".
								publishProgress("1", "Downloading " + species + " " + listSubTypeStr + "s");
								
								// The cursor is rewound for each bit, since the previous bit's
								// loop left it past the last row.
								cursor.moveToFirst();
								
								do {
									SelectedItemDetails det =
											new SelectedItemDetails((CrossProcessCursorWrapper)cursor);
									
									String filename;
									// The file name depends on j alone: DOWNLOAD_DESC takes the
									// description name, DOWNLOAD_DIAGRAM the diagram name, and any
									// other bit the photograph name.
									if (j == Settings.DOWNLOAD_DESC)
										filename = det.descriptionFileName;
									else if (j == Settings.DOWNLOAD_DIAGRAM)
										filename = det.diagramFileName;
									else
										filename = det.photographFileName;
									
									//seperate the filename into name and extension
									String extension = filename.substring(filename.lastIndexOf('.') + 1);
									// A name with no '.' makes substring(0, -1) throw, which the
									// catch below reports as "Download failed".
									filename = filename.substring(0, filename.lastIndexOf('.'));
									
									// Files go under the app's external "information" directory; a
									// null from getExternalFilesDir throws here and also ends in
									// the catch.
									String downloadPath = MainActivity.activity.getExternalFilesDir("information").toString();
									
									String url;
									if (ListType < DownloadsDialog.HERBICIDE)
									{
										if (j == Settings.DOWNLOAD_DESC)
											url = "http://www.downloads.example/Descriptions";
										else if (j == Settings.DOWNLOAD_DIAGRAM)
											url = "http://www.downloads.example/Descriptions";
										else
											url = "http://www.downloads.example/Photos";
									}
									else
									{
										if (j == Settings.DOWNLOAD_DESC)
											url = "http://www.downloads.example/Descriptions";
										else if (j == Settings.DOWNLOAD_LABEL)
											url = "http://www.downloads.example/Labels";
										else
											url = "http://www.downloads.example/MSDSs";
									}
									
									// After each successful row the bar gets (position + rows done
									// / rows) / count. For example, position 1, 5 of 10 rows done
									// and count 4 gives (1 + 0.5) / 4 = 0.375.
									DownloadFile downloadFile = new DownloadFile();
									// Blocks until this file is handled; the name and extension
									// are rejoined so the same name serves for the remote file and
									// the saved copy.
									int downloadResult = downloadFile.executeSynchronously(
											url, filename + "." + extension, downloadPath, filename + "." + extension, false, true);
									
									// Checked only after each file returns, so Abort takes effect
									// at the next file boundary, and the unfinished bit is not
									// recorded.
									if (isCancelled())
										break;

									//results 0 and 4 both count as success
									if (downloadResult == 0 || downloadResult == 4)
										publishProgress("2", String.valueOf((position + (float)(cursor.getPosition()+1) / cursor.getCount()) / count));
									else
									{
										// The message goes both to a toast and to the status text,
										// and failed stops this bit, the remaining bits and the
										// later lists.
										publishProgress("0", "Failed to download " + species + " " + listSubTypeStr + "s");
										publishProgress("1", "Failed to download " + species + " " + listSubTypeStr + "s");
										failed = true;
										break;
									}
								} while (cursor.moveToNext());

								// The earlier break only left the row loop; these also leave the
								// bit loop, so a failed or cancelled bit is never recorded.
								if (failed)
									break;
								if (isCancelled())
									break;
								
								// Code 3 tells the UI thread to OR j into the list's Settings mask
								// and save it.
								publishProgress("3", String.valueOf(ListType), String.valueOf(j));

								publishProgress("0", "Finished downloading " + species + " " + listSubTypeStr + "s");

								// Advanced only after a bit completes, so the next bit's fractions
								// start from a whole step.
								position++;
							}
					}
					cursor.close();
				}
				catch (Exception e)
				{
					// Any exception, such as a failing cursor cast or a bad file name, closes the
					// cursor and marks the whole run failed.
					if (cursor != null)
						cursor.close();
					publishProgress("0", "Download failed");
					publishProgress("1", "Download failed");
					failed = true;
				}
			}
			return !failed && !isCancelled();
		}

		/**
		 * Runs on the UI thread in place of onPostExecute once cancel was called. It sets the
		 * status text directly, then calls onPostExecute itself so the dialog still gets
		 * finishedDownload.
		 */
		@Override
	    protected void onCancelled(Integer result)
		{
			super.onCancelled();
			onProgressUpdate("1", "Download cancelled");
			
			onPostExecute(result);
		}

		@Override
	    protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Skipped after a failure or cancel, which have already set their own messages.
			if (!failed && !isCancelled())
			{
				publishProgress("0", "Download finished successfully");
				publishProgress("1", "Download finished successfully");
			}

			((SettingsDialog)MainActivity.downloadsDialog).finishedDownload();
	    }
	}
	
	/**
	 * Root of the inflated layout. Every checkbox, radio group and button is looked up through it,
	 * so onCreateView must have set it before any of those methods run.
	 */
	View view;
	
	Button btnDownload;
	ProgressBar downloadProgressBar;
	TextView downloadprogresstext;
	
	/**
	 * Last status text and bar value, kept for recreation; -1 means no progress yet and keeps the
	 * bar hidden.
	 */
	String progressText = "";
	int progress = -1;
	
	/**
	 * Bits checked but not yet downloaded, per list. They are static, so they persist across
	 * dialog instances. UpdateDownloadingValues writes them; UpdateDownloadCheckBoxes and Download
	 * read them.
	 */
	public static int cropsDownloading;
	public static int weedsDownloading;
	public static int insectsDownloading;
	public static int diseasesDownloading;
	public static int herbicidesDownloading;
	public static int insecticidesDownloading;
	public static int fungicidesDownloading;
	/**
	 * True from Download until finishedDownload; it decides whether the download button starts a
	 * run or aborts one.
	 */
	boolean doingDownload = false;
	
	/**
	 * Static so the Abort button of a recreated dialog still reaches the task started earlier.
	 */
	static DownloadFiles downloadFiles;
	
	public SettingsDialog()
	{
		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Only non-null when the dialog is recreated; the defaults match the field initializers.
		if (savedInstanceState != null)
	    {
			progressText = savedInstanceState.getString("progressText", "");
	        progress = savedInstanceState.getInt("progress", -1);
	        doingDownload = savedInstanceState.getBoolean("doingDownload", false);
	    }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.settings, container, false);

		btnDownload = (Button)view.findViewById(R.id.btnDownload);
		downloadProgressBar = (ProgressBar)view.findViewById(R.id.downloadProgressBar);
		downloadprogresstext = (TextView)view.findViewById(R.id.downloadprogresstext);

		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("progressText", progressText);
		outState.putInt("progress", progress);
		outState.putBoolean("doingDownload", doingDownload);
	}

	/**
	 * Rebuilds the static pending masks from the checkboxes; for the three pesticide lists the
	 * label and MSDS boxes fill bits 2 and 4.
	 */
	void UpdateDownloadingValues() {
		cropsDownloading = getDownloadingCheckBox(Settings.cropsDownload, R.id.cropsDescription, R.id.cropsDiagrams, R.id.cropsPhotographs);
		weedsDownloading = getDownloadingCheckBox(Settings.weedsDownload, R.id.weedsDescription, R.id.weedsDiagrams, R.id.weedsPhotographs);
		insectsDownloading = getDownloadingCheckBox(Settings.insectsDownload, R.id.insectsDescription, R.id.insectsDiagrams, R.id.insectsPhotographs);
		diseasesDownloading = getDownloadingCheckBox(Settings.diseasesDownload, R.id.diseasesDescription, R.id.diseasesDiagrams, R.id.diseasesPhotographs);
		herbicidesDownloading = getDownloadingCheckBox(Settings.herbicidesDownload, R.id.herbicidesDescription, R.id.herbicidesLabels, R.id.herbicidesMSDSs);
		insecticidesDownloading = getDownloadingCheckBox(Settings.insecticidesDownload, R.id.insecticidesDescription, R.id.insecticidesLabels, R.id.insecticidesMSDSs);
		fungicidesDownloading = getDownloadingCheckBox(Settings.fungicidesDownload, R.id.fungicidesDescription, R.id.fungicidesLabels, R.id.fungicidesMSDSs);
	}

	/**
	 * Redraws all 21 checkboxes from the saved downloaded masks plus the pending masks.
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

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// For each radio group, any stored value other than LIST_DEFAULT or LIST_ALL selects the
		// third button.
		super.onActivityCreated(savedInstanceState);
		
		// Matches the 1000 scale used by onProgressUpdate for progress fractions.
		downloadProgressBar.setMax(1000);
		
		((RadioGroup)view.findViewById(R.id.cropsList)).check(
				Settings.cropsList == Settings.LIST_DEFAULT ? R.id.cropsDefault :
					Settings.cropsList == Settings.LIST_ALL ? R.id.cropsAll : R.id.cropsScientific);
		((RadioGroup)view.findViewById(R.id.weedsList)).check(
				Settings.weedsList == Settings.LIST_DEFAULT ? R.id.weedsDefault :
					Settings.weedsList == Settings.LIST_ALL ? R.id.weedsAll : R.id.weedsScientific);
		((RadioGroup)view.findViewById(R.id.insectsList)).check(
				Settings.insectsList == Settings.LIST_DEFAULT ? R.id.insectsDefault :
					Settings.insectsList == Settings.LIST_ALL ? R.id.insectsAll : R.id.insectsScientific);
		((RadioGroup)view.findViewById(R.id.diseasesList)).check(
				Settings.diseasesList == Settings.LIST_DEFAULT ? R.id.diseasesDefault :
					Settings.diseasesList == Settings.LIST_ALL ? R.id.diseasesAll : R.id.diseasesScientific);
		((RadioGroup)view.findViewById(R.id.pesticidesList)).check(
				Settings.pesticidesList == Settings.LIST_DEFAULT ? R.id.pesticidesDefault :
					Settings.pesticidesList == Settings.LIST_ALL ? R.id.pesticidesAll : R.id.pesticidesActive);

		//set up the download checkboxes to reflect the current downloaded items
		UpdateDownloadCheckBoxes();
		
		((Button)view.findViewById(R.id.btnOk)).setOnClickListener(new View.OnClickListener() {
            // Copies each radio group's choice into Settings; a group with nothing checked leaves
            // its setting unchanged. List changes are saved only by this button.
            public void onClick(View v) {
				int checkedRadioId = ((RadioGroup)view.findViewById(R.id.cropsList)).getCheckedRadioButtonId();
				if (checkedRadioId == R.id.cropsDefault) Settings.cropsList = Settings.LIST_DEFAULT;
				else if (checkedRadioId == R.id.cropsAll) Settings.cropsList = Settings.LIST_ALL;
				else if (checkedRadioId == R.id.cropsScientific) Settings.cropsList = Settings.LIST_SCIENTIFIC;

				checkedRadioId = ((RadioGroup)view.findViewById(R.id.weedsList)).getCheckedRadioButtonId();
				if (checkedRadioId == R.id.weedsDefault) Settings.weedsList = Settings.LIST_DEFAULT;
				else if (checkedRadioId == R.id.weedsAll) Settings.weedsList = Settings.LIST_ALL;
				else if (checkedRadioId == R.id.weedsScientific) Settings.weedsList = Settings.LIST_SCIENTIFIC;

				checkedRadioId = ((RadioGroup)view.findViewById(R.id.insectsList)).getCheckedRadioButtonId();
				if (checkedRadioId == R.id.insectsDefault) Settings.insectsList = Settings.LIST_DEFAULT;
				else if (checkedRadioId == R.id.insectsAll) Settings.insectsList = Settings.LIST_ALL;
				else if (checkedRadioId == R.id.insectsScientific) Settings.insectsList = Settings.LIST_SCIENTIFIC;

				checkedRadioId = ((RadioGroup)view.findViewById(R.id.diseasesList)).getCheckedRadioButtonId();
				if (checkedRadioId == R.id.diseasesDefault) Settings.diseasesList = Settings.LIST_DEFAULT;
				else if (checkedRadioId == R.id.diseasesAll) Settings.diseasesList = Settings.LIST_ALL;
				else if (checkedRadioId == R.id.diseasesScientific) Settings.diseasesList = Settings.LIST_SCIENTIFIC;

				checkedRadioId = ((RadioGroup)view.findViewById(R.id.pesticidesList)).getCheckedRadioButtonId();
				if (checkedRadioId == R.id.pesticidesDefault) Settings.pesticidesList = Settings.LIST_DEFAULT;
				else if (checkedRadioId == R.id.pesticidesAll) Settings.pesticidesList = Settings.LIST_ALL;
				else if (checkedRadioId == R.id.pesticidesActive) Settings.pesticidesList = Settings.LIST_ACTIVE;

    			// In the event call, this is the click listener, not the dialog.
    			Settings.Save();
				//notify the listeners that the list settings changed
				for (EventClassListener hl : _listeners)
		            hl.handleEventClassEvent(this, new EventObject(this), 0);

				SettingsDialog.this.dismiss();
            }
        });
		
		((Button)view.findViewById(R.id.btnlistsdefault)).setOnClickListener(new View.OnClickListener() {
            // Only moves the radios back to default; the change is saved only if OK is pressed
            // afterwards.
            public void onClick(View v) {
				((RadioGroup)view.findViewById(R.id.cropsList)).check(R.id.cropsDefault);
				((RadioGroup)view.findViewById(R.id.weedsList)).check(R.id.weedsDefault);
				((RadioGroup)view.findViewById(R.id.insectsList)).check(R.id.insectsDefault);
				((RadioGroup)view.findViewById(R.id.diseasesList)).check(R.id.diseasesDefault);
				((RadioGroup)view.findViewById(R.id.pesticidesList)).check(R.id.pesticidesDefault);
            }
        });

		((Button)view.findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Leaves radio changes unsaved, but downloaded bits were already saved as each
				// finished.
				SettingsDialog.this.dismiss();
            }
        });
		
	    // Replays the state restored in onCreate; empty text and -1 progress leave both views
	    // hidden.
	    setText(progressText);
	    setProgress(progress);
	    if (doingDownload)
	    	btnDownload.setText("Abort");
	    
	    btnDownload.setOnClickListener(new View.OnClickListener() {
            // cancel(false) does not interrupt the file in progress; the task notices at its next
            // isCancelled check.
            public void onClick(View v){
            	// The checkboxes stop responding to clicks for the length of the run;
            	// finishedDownload restores them.
            	if (!doingDownload)
            	{
	            	//disable the download checkboxes while downloading
					setClickable(false);
	            	Download();
            	}
            	else
            		downloadFiles.cancel(false);
            }
        });
	}
	
	/**
	 * Each checkbox is cast to Button, its superclass, only to toggle clickability; enabled state
	 * is left to setDownloadCheckBox.
	 */
	void setClickable(boolean clickable)
	{
		((Button)view.findViewById(R.id.cropsDescription)).setClickable(clickable);
		((Button)view.findViewById(R.id.cropsDiagrams)).setClickable(clickable);
		((Button)view.findViewById(R.id.cropsPhotographs)).setClickable(clickable);
		((Button)view.findViewById(R.id.weedsDescription)).setClickable(clickable);
		((Button)view.findViewById(R.id.weedsDiagrams)).setClickable(clickable);
		((Button)view.findViewById(R.id.weedsPhotographs)).setClickable(clickable);
		((Button)view.findViewById(R.id.insectsDescription)).setClickable(clickable);
		((Button)view.findViewById(R.id.insectsDiagrams)).setClickable(clickable);
		((Button)view.findViewById(R.id.insectsPhotographs)).setClickable(clickable);
		((Button)view.findViewById(R.id.diseasesDescription)).setClickable(clickable);
		((Button)view.findViewById(R.id.diseasesDiagrams)).setClickable(clickable);
		((Button)view.findViewById(R.id.diseasesPhotographs)).setClickable(clickable);
		((Button)view.findViewById(R.id.herbicidesDescription)).setClickable(clickable);
		((Button)view.findViewById(R.id.herbicidesLabels)).setClickable(clickable);
		((Button)view.findViewById(R.id.herbicidesMSDSs)).setClickable(clickable);
		((Button)view.findViewById(R.id.insecticidesDescription)).setClickable(clickable);
		((Button)view.findViewById(R.id.insecticidesLabels)).setClickable(clickable);
		((Button)view.findViewById(R.id.insecticidesMSDSs)).setClickable(clickable);
		((Button)view.findViewById(R.id.fungicidesDescription)).setClickable(clickable);
		((Button)view.findViewById(R.id.fungicidesLabels)).setClickable(clickable);
		((Button)view.findViewById(R.id.fungicidesMSDSs)).setClickable(clickable);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Stores the current checkbox choices in the static pending masks, so a later
		// UpdateDownloadCheckBoxes keeps them checked.
		UpdateDownloadingValues();
	}
	
	//returns the checked download bits that are not already downloaded
	int getDownloadingCheckBox(int DownloadStateVar, int DescriptionCheckBoxID, int DiagramCheckBoxID, int PhotographCheckBoxID)
	{
		// Checked boxes give bits 1, 2 and 4, the bits the download loop walks. XOR with the
		// downloaded mask clears bits that are already downloaded when their boxes are checked, as
		// setDownloadCheckBox makes them. For example, boxes 1 and 4 checked with bit 1 downloaded
		// gives 5 ^ 1 = 4.
		return ((((CheckBox)view.findViewById(DescriptionCheckBoxID)).isChecked() ? 1 : 0)
		| (((CheckBox)view.findViewById(DiagramCheckBoxID)).isChecked() ? 2 : 0)
		| (((CheckBox)view.findViewById(PhotographCheckBoxID)).isChecked() ? 4 : 0))
		^ DownloadStateVar;
	}

	void setDownloadCheckBox(int DescriptionCheckBoxID, int DownloadStateVar, int DownloadingVar, int FilePathConstant)
	{
		CheckBox cb = ((CheckBox)view.findViewById(DescriptionCheckBoxID));
		// A box is checked when its bit is downloaded or pending, and disabled once downloaded.
		// With downloaded 1 and pending 4: bit 4 is checked and enabled, bit 1 is checked and
		// disabled, and bit 2 is unchecked and enabled.
		cb.setChecked(((DownloadStateVar | DownloadingVar) & FilePathConstant) != 0);
		cb.setEnabled((DownloadStateVar & FilePathConstant) == 0);
	}

	public void setText(String text) {
		progressText = text;
		downloadprogresstext.setText(text);
		// The view is only ever made visible here, never hidden; empty text keeps a hidden view
		// hidden.
		if (!text.isEmpty() && downloadprogresstext.getVisibility() != View.VISIBLE)
			downloadprogresstext.setVisibility(View.VISIBLE);
	}
	
	public void setProgress(int percent) {
		progress = percent;
		// The value is out of the bar's maximum of 1000. A value of -1 is still passed to the bar
		// but does not make it visible.
		downloadProgressBar.setProgress(percent);
		if (percent != -1 && downloadProgressBar.getVisibility() != View.VISIBLE)
			downloadProgressBar.setVisibility(View.VISIBLE);
	}
	
	void Download()
	{
		// The flag is set and the masks read from the checkboxes before the task is created, since
		// execute passes their values at that moment.
		doingDownload = true;
		
		UpdateDownloadingValues();
		btnDownload.setText("Abort");
		downloadFiles = new DownloadFiles();
		downloadFiles.execute(cropsDownloading, weedsDownloading, insectsDownloading, diseasesDownloading, herbicidesDownloading, insecticidesDownloading, fungicidesDownloading);
	}
	
	public void finishedDownload()
	{
		// Called from onPostExecute, also after a cancel. It refreshes the checkboxes so newly
		// recorded bits show as checked and disabled, then makes them clickable again.
		doingDownload = false;
        btnDownload.setText("Download");
		UpdateDownloadCheckBoxes();
		setClickable(true);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
