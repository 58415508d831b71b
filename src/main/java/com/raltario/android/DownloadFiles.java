/*
 * Runs a batch download of reference files on a background thread, one list for each category and
 * each selected subtype bit. doInBackground counts the selected bits, then calls DownloadList for
 * each category in a fixed order, stopping at the first that fails. DownloadList queries the
 * database for each row's file name and fetches it with DownloadFile.executeSynchronously.
 * Progress goes through publishProgress as string arrays whose first element picks the action in
 * onProgressUpdate: a toast, dialog text, a progress fraction, or marking a finished subtype in
 * Settings and notifying the single listener. onPostExecute, also reached from onCancelled,
 * reports success and tells the downloads dialog the batch has ended.
 */
package com.raltario.android;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import net.sqlcipher.CrossProcessCursorWrapper;

public class DownloadFiles extends AsyncTask<Integer, String, Integer> {
	boolean failed = false;
	/**
	 * Bitmasks, one per category, of subtypes still pending; onProgressUpdate case 3 clears each
	 * bit as its list finishes.
	 */
	int cropsDownloading;
	int weedsDownloading;
	int insectsDownloading;
	int diseasesDownloading;
	int herbicidesDownloading;
	int insecticidesDownloading;
	int fungicidesDownloading;
	/**
	 * count is the total number of selected subtype bits across all categories; position is how
	 * many lists have finished. Together they scale the overall progress bar.
	 */
	int count;
	int position;

	private List<EventClassListener> _listeners = new ArrayList<EventClassListener>();

	public synchronized void setEventListener(EventClassListener listener) {
		// Removing the list's own contents empties it, so at most one listener is kept.
		_listeners.removeAll(_listeners);
		_listeners.add(listener);
	}

	DownloadFiles(int cropsGiven, int weedsGiven, int insectsGiven, int diseasesGiven, int herbicidesGiven, int insecticidesGiven, int fungicidesGiven) {
		cropsDownloading = cropsGiven;
		weedsDownloading = weedsGiven;
		insectsDownloading = insectsGiven;
		diseasesDownloading = diseasesGiven;
		herbicidesDownloading = herbicidesGiven;
		insecticidesDownloading = insecticidesGiven;
		fungicidesDownloading = fungicidesGiven;
	}

	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate (String... values) {
		super.onProgressUpdate(values);
		// A non-numeric first element would throw NumberFormatException on the UI thread.
		switch (Integer.parseInt(values[0])) {
		case  0: {	// toast, values: [0,"message"]
			// Toasts appear only while the downloads dialog is hidden.
			if (!MainActivity.downloadsDialog.isVisible())
				Toast.makeText(MainActivity.context, values[1], Toast.LENGTH_SHORT).show();
			break;
		}
		case 1: {	// dialog text, values: [1,"message"]
            ((DownloadsDialog) MainActivity.downloadsDialog).setText(values[1]);
            break;
		}
		case 2: {	// dialog progress bar, values: [2,"0.0 to 1.0"]
			// The value is a 0 to 1 fraction scaled to 0 to 1000, so 0.375 becomes 375; -1 is
			// skipped.
			float progress = Float.valueOf(values[1]);
			if (progress != -1)
				((DownloadsDialog) MainActivity.downloadsDialog).setProgress(Math.round(1000 * progress));
			break;
		}
		case 3: {	// mark subtype as downloaded and notify listeners, values: [3,type,subtype]
			int type = Integer.valueOf(values[1]);
			int subtype = Integer.valueOf(values[2]);
			switch (type) {
			case DownloadsDialog.CROP:
				// OR records the subtype as downloaded in Settings, and that mask is later passed
				// as the redownload mask. XOR clears the finished bit, for example 0b101 ^ 0b001 =
				// 0b100.
				Settings.cropsDownload |= subtype;
				cropsDownloading = cropsDownloading ^ subtype;
				break;
			case DownloadsDialog.WEED:
				Settings.weedsDownload |= subtype;
				weedsDownloading = weedsDownloading ^ subtype;
				break;
			case DownloadsDialog.INSECT:
				Settings.insectsDownload |= subtype;
				insectsDownloading = insectsDownloading ^ subtype;
				break;
			case DownloadsDialog.DISEASE:
				Settings.diseasesDownload |= subtype;
				diseasesDownloading = diseasesDownloading ^ subtype;
				break;
			case DownloadsDialog.HERBICIDE:
				Settings.herbicidesDownload |= subtype;
				herbicidesDownloading = herbicidesDownloading ^ subtype;
				break;
			case DownloadsDialog.INSECTICIDE:
				Settings.insecticidesDownload |= subtype;
				insecticidesDownloading = insecticidesDownloading ^ subtype;
				break;
			case DownloadsDialog.FUNGICIDE:
				Settings.fungicidesDownload |= subtype;
				fungicidesDownloading = fungicidesDownloading ^ subtype;
				break;
			}
			// Saving after every finished subtype keeps earlier completions even if a later list
			// fails.
			Settings.Save();
            Iterator<EventClassListener> i = _listeners.iterator();
            while (i.hasNext())
				i.next().handleEventClassEvent(this, new EventObject(this), 0);
			break;
		}
		}
	}

	protected Integer doInBackground(Integer... downloading) {
		boolean success;
		// These locals shadow the fields; the work uses the task parameters, not the constructor
		// values.
		int cropsDownloading = downloading[0];
		int weedsDownloading = downloading[1];
		int insectsDownloading = downloading[2];
		int diseasesDownloading = downloading[3];
		int herbicidesDownloading = downloading[4];
		int insecticidesDownloading = downloading[5];
		int fungicidesDownloading = downloading[6];
		count = numberOfBits(cropsDownloading) + numberOfBits(weedsDownloading) +numberOfBits(insectsDownloading) +numberOfBits(diseasesDownloading) +numberOfBits(herbicidesDownloading) +numberOfBits(insecticidesDownloading) +numberOfBits(fungicidesDownloading);
		position = 0;

		// Short-circuit &&: the first category that fails or is cancelled stops all later
		// categories.
		if (DownloadList(DownloadsDialog.CROP, cropsDownloading, Settings.cropsDownload, "crop")
				&& DownloadList(DownloadsDialog.WEED, weedsDownloading, Settings.weedsDownload, "weed")
				&& DownloadList(DownloadsDialog.INSECT, insectsDownloading, Settings.insectsDownload, "insect")
				&& DownloadList(DownloadsDialog.DISEASE, diseasesDownloading, Settings.diseasesDownload, "disease")
				&& DownloadList(DownloadsDialog.HERBICIDE, herbicidesDownloading, Settings.herbicidesDownload, "herbicide")
				&& DownloadList(DownloadsDialog.INSECTICIDE, insecticidesDownloading, Settings.insecticidesDownload, "insecticide")
				&& DownloadList(DownloadsDialog.FUNGICIDE, fungicidesDownloading, Settings.fungicidesDownload, "fungicide"))
			success = true;
		else
			success = false;

		return success ? 0 : 1;
	}

	/**
	 * Counts set bits by summing them in 2-, 4- and 8-bit groups, then the multiply gathers the
	 * byte sums into the top byte. Example: 11 (0b1011) gives 6, then 3, then 3.
	 */
	int numberOfBits(int n)
	{
	    n = n - ((n >>> 1) & 0x55555555);
	    n = (n & 0x33333333) + ((n >>> 2) & 0x33333333);
	    return ((n + (n >>> 4)) & 0xf0f0f0f) * 0x1010101 >>> 24;
	}

	boolean DownloadList(int ListType, int ListSubtype, int ListSubtypeRedownload, String species) {
		// i takes the three subtype bits 1, 2 and 4; only those set in ListSubtype are downloaded.
		for (int i = 1; i < 8; i = i * 2) {
			if ((ListSubtype & i) != 0) {
				Cursor cursor = null;
				try {
					String sql = "SELECT MsdsFileName, LabelFileName FROM [Names - Pesticide] INNER JOIN [Products - Pesticide] ON [Names - Pesticide].ChemCode = [Products - Pesticide].ChemCode WHERE ";
					String sqlDefault = "";
					switch (ListType) {
					case DownloadsDialog.CROP:
						sqlDefault = MainActivity.cropsSqlDefault;
						break;
					case DownloadsDialog.WEED:
						sqlDefault = MainActivity.weedsSqlDefault;
						break;
					case DownloadsDialog.INSECT:
						sqlDefault = MainActivity.insectsSqlDefault;
						break;
					case DownloadsDialog.DISEASE:
						sqlDefault = MainActivity.diseasesSqlDefault;
						break;
					case DownloadsDialog.HERBICIDE:
						// Chemical description lists reuse the default query. Label and MSDS lists
						// query the pesticide tables by Type, keep rows with a non-null file
						// column, and order them by name.
						if (i == Settings.DOWNLOAD_DESC)
							sqlDefault = MainActivity.herbicidesSqlDefault;
						else
							sqlDefault = sql + "Type = 'H' AND " + (i == Settings.DOWNLOAD_LABEL ? "LabelFileName" : "MsdsFilename") + " IS NOT NULL ORDER BY HGName, ProdName";
						break;
					case DownloadsDialog.INSECTICIDE:
						if (i == Settings.DOWNLOAD_DESC)
							sqlDefault = MainActivity.insecticidesSqlDefault;
						else
							sqlDefault = sql + "(Type = 'I' OR Type = 'FI')AND " + (i == Settings.DOWNLOAD_LABEL ? "LabelFileName" : "MsdsFilename") + " IS NOT NULL ORDER BY HGName, ProdName";
						break;
					case DownloadsDialog.FUNGICIDE:
						if (i == Settings.DOWNLOAD_DESC)
							sqlDefault = MainActivity.fungicidesSqlDefault;
						else
							sqlDefault = sql + "(Type = 'F' OR Type = 'FI')AND " + (i == Settings.DOWNLOAD_LABEL ? "LabelFileName" : "MsdsFilename") + " IS NOT NULL ORDER BY HGName, ProdName";
						break;
					}
					cursor = Database.database.rawQuery(sqlDefault, null);
					// An empty result publishes nothing, leaves the subtype unmarked and does not
					// advance position.
					if (cursor.getCount() > 0) {
						String listSubTypeStr;
						// Depends on category constant ordering: types below HERBICIDE are species
						// lists (description, diagram, photograph), the rest are chemical lists
						// (information, label, MSDS).
						if (ListType < DownloadsDialog.HERBICIDE)
							listSubTypeStr = i == Settings.DOWNLOAD_DESC ? "description" : i == Settings.DOWNLOAD_DIAGRAM ? "diagram" : "photograph";
						else
							listSubTypeStr = i == Settings.DOWNLOAD_DESC ? "information" : i == Settings.DOWNLOAD_LABEL ? "label" : "MSDS";
						publishProgress(new String[] {"1", "Downloading " + species + " " + listSubTypeStr  + "s..."});
						publishProgress(new String[] {"2", "0"});
						cursor.moveToFirst();
						do {
							String filename;
							// Species rows and all descriptions take their file name from
							// SelectedItemDetails built over the cursor; label and MSDS rows read
							// the column directly.
							if (ListType < DownloadsDialog.HERBICIDE || i == Settings.DOWNLOAD_DESC) {
								SelectedItemDetails itemDetails = new SelectedItemDetails((CrossProcessCursorWrapper)cursor);
								filename = i == Settings.DOWNLOAD_DESC ? itemDetails.descriptionFileName : i == Settings.DOWNLOAD_DIAGRAM ? itemDetails.diagramFileName : itemDetails.photographFileName;
							}
							else
								filename = cursor.getString(cursor.getColumnIndex(i == Settings.DOWNLOAD_LABEL ? "LabelFileName" : "MsdsFileName"));
							// A name without '.' makes substring(0, -1) throw, which the catch
							// below turns into a failure of the whole category.
							String ext = filename.substring(filename.lastIndexOf('.') + 1);
							filename = filename.substring(0, filename.lastIndexOf('.'));
							String subdirectory, web;
							boolean external;
							if (ListType < DownloadsDialog.HERBICIDE) {
								subdirectory = i == Settings.DOWNLOAD_DESC ? "descriptions" : i == Settings.DOWNLOAD_DIAGRAM ? "diagrams" : "photographs";
								web = i == Settings.DOWNLOAD_DESC ? "http://www.weedref.example/Descriptions" : i == Settings.DOWNLOAD_DIAGRAM ? "http://www.weedref.example/Descriptions" : "http://www.weedref.example/Photos";
							}
							else {
								subdirectory = i == Settings.DOWNLOAD_DESC ? "descriptions" : i == Settings.DOWNLOAD_LABEL ? "labels" : "msdss";
								web = i == Settings.DOWNLOAD_DESC ? "http://www.weedref.example/Descriptions" : i == Settings.DOWNLOAD_LABEL ? "http://www.weedref.example/Labels" : "http://www.weedref.example/MSDS";
							}
							// Checked for every file, so the target directory follows whether
							// external storage is mounted at that moment.
							external = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
							String directory = external ? MainActivity.activity.getExternalFilesDir(subdirectory).toString() : MainActivity.context.getDir(subdirectory, Context.MODE_PRIVATE).getAbsolutePath();

							DownloadFile downloadFile = new DownloadFile();
							// The local name equals the server name. Overwrite is never forced;
							// when this subtype's bit is in the redownload mask, existing files
							// are compared by size and re-fetched if they differ, otherwise only
							// missing files are fetched.
							int returnValue = downloadFile.executeSynchronously(web, filename + "." + ext, directory, filename + "." + ext, false, ((ListSubtypeRedownload & i) != 0));
							// executeSynchronously runs on this thread rather than as its own
							// task, so its cleanup of leftover temp files and its listener call
							// happen here.
							downloadFile.finalise();
							if (this.isCancelled())
								break;
							// Code 4 (file missing on the server) is tolerated and the next row
							// continues; any other nonzero code ends this category.
							if (returnValue != 0 && returnValue != 4) {
								if (returnValue == 2) {
									publishProgress(new String[] {"0", "Internet connection error"});
									publishProgress(new String[] {"1", "Internet connection error while downloading " + species + " " + listSubTypeStr  + "s."});
								} else {
									publishProgress(new String[] {"0", "Failed to download " + species + " " + listSubTypeStr  + "s"});
									publishProgress(new String[] {"1", "Failed to download " + species + " " + listSubTypeStr  + "s."});
								}
								failed = true;
								break;
							}
							else
								publishProgress(new String[] {"2", String.valueOf(((cursor.getPosition() + 1f)/cursor.getCount() + position) / count)});
						} while (cursor.moveToNext());
						// Closes the cursor before leaving the bit loop, since the shared close
						// below is skipped by the break.
						if (failed || this.isCancelled()) {
							cursor.close();
							break;
						}
						// Action 3 is handled on the UI thread, which updates Settings and the
						// pending masks.
						publishProgress(new String[] {"3", String.valueOf(ListType), String.valueOf(i)});
						publishProgress(new String[] {"0", "Finished downloading " + species + " " + listSubTypeStr  + "s"});
						position++;	//for dialog progress update
					}
					cursor.close();
				}
				catch (Exception e) {
					if (cursor != null)
						cursor.close();
					publishProgress(new String[] {"0", "Download failed"});
					publishProgress(new String[] {"1", "Download failed."});
					failed = true;
					break;
				}
			}
		}
		return !failed && !this.isCancelled();
	}

	@Override
	protected void onCancelled(Integer result) {
		super.onCancelled();
		// Called directly because this callback already runs on the UI thread.
		this.onProgressUpdate(new String[] {"1", "Download cancelled."});
        // Routing through onPostExecute means the downloads dialog is told the batch ended on
        // cancellation as well.
        onPostExecute(result);
	}

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // Success messages are sent only when no list failed and the task was not cancelled.
        if (!failed && !this.isCancelled()) {
        	publishProgress(new String[] {"0", "Download finished successfully"});
        	publishProgress(new String[] {"1", "Download finished successfully."});
        	publishProgress(new String[] {"2", "1000"});
        }
        ((DownloadsDialog) MainActivity.downloadsDialog).finishedDownload();
    }
}
