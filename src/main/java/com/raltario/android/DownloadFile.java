/*
 * Downloads one file into a local directory through a temp file and, for HTML pages, also fetches
 * the images that their `<img src="...">` tags link to. executeSynchronously drives the work. It
 * decides whether the main file must be fetched, calls downloadFile for it and for each linked
 * image, and records paired entries in tempFiles and newPaths. Only when nothing failed and
 * nothing was cancelled is each temp file renamed onto its final path. downloadFile reports status
 * through publishProgress, which onProgressUpdate routes to a progress dialog, and sets the
 * outcome flags. finalise deletes leftover temp files, dismisses the dialog and passes listeners a
 * result code built from those flags.
 */
package com.raltario.android;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

class DownloadFile extends AsyncTask<String, String, String> {
	/**
	 * Outcome flags that the result-code expressions in executeSynchronously and finalise read; of
	 * these, only failed is ever reset, by a later successful downloadFile call.
	 */
	boolean failed = false;
	boolean fileNotFoundOnServer = false;
	boolean internetError = false;
	boolean cancelled = false;
	/**
	 * Parallel lists where tempFiles.get(i) is renamed to newPaths.get(i), so each entry in one
	 * needs a matching entry at the same index in the other.
	 */
	ArrayList<String> newPaths = new ArrayList<String>();
	ArrayList<File> tempFiles = new ArrayList<File>();

	DownloadFile() {
	}

	private List<EventClassListener> _listeners = new ArrayList<EventClassListener>();

	public synchronized void addEventListener(EventClassListener listener) {
		_listeners.add(listener);
	}

	public synchronized void removeEventListener(EventClassListener listener) {
		_listeners.remove(listener);
	}

	protected void onPreExecute() {
		super.onPreExecute();
		// The tag "downloaddialog" is how onProgressUpdate and finalise find this dialog again.
		ProgressDialog pd = new ProgressDialog("", true);
		pd.show(MainActivity.activity.getFragmentManager(), "downloaddialog");
		final DownloadFile file = this;
		pd.addEventListener(new EventClassListener() {
			@Override
			public boolean handleEventClassEvent(Object source, EventObject event, int result) {
				// cancel(false) does not interrupt the worker thread, so the copy loop stops at
				// its next isCancelled check; setting cancelled as well makes later progress
				// updates be ignored and turns the result code into 3.
				file.cancel(false);
				file.cancelled = true;
				return true;
			}
		});
	 }

	@Override
    public void onProgressUpdate(String... progress) {
        super.onProgressUpdate(progress);
        // Runs on the UI thread; updates are dropped once cancelled or after the dialog has been
        // dismissed.
        ProgressDialog pd = (ProgressDialog)MainActivity.activity.getFragmentManager().findFragmentByTag("downloaddialog");
        if (!cancelled && pd != null) {
            // Progress messages are either {"Total", n} to set the maximum, {"Progress", n} to set
            // the bar, or a single string shown as text.
            if (progress[0].equals("Total"))
                pd.setMax(Integer.parseInt(progress[1]));
            else if (progress[0].equals("Progress"))
                pd.setProgress(Integer.parseInt(progress[1]));
            else
                pd.setText(progress[0]);
        }
    }

	/**
	 * Copies url into localFile (the temp file). It returns true when the copy completes, or when
	 * the server's content length equals serverFileSize, the current local size, where -1 or 0
	 * skip that comparison. Each stage first checks isCancelled, so a cancelled task skips the
	 * remaining stages and returns false without setting failed.
	 */
	boolean downloadFile(URL url, File localFile, String filename, long serverFileSize) {
        int fileLength = -1;
        InputStream input = null;
        OutputStream output = null;
        URLConnection connection = null;

		try {
			if (!this.isCancelled()) {
				this.publishProgress(new String[] {"Progress", "-1"});
				// An empty filename marks the main-file call from executeSynchronously; linked
				// files pass a "linked file n of m" label instead.
				if (filename.equals(""))
					this.publishProgress(new String[] {"Contacting the RaltaRio web server..."});
				connection = url.openConnection();
				connection.setConnectTimeout(MainActivity.readTimeout);
				connection.setReadTimeout(MainActivity.readTimeout);
				connection.connect();
			}

			if (!this.isCancelled()) {
				// getContentLength is -1 when the server sends no length, and that disables the
				// size comparison below.
				fileLength = connection.getContentLength();
				// Example: a local copy of 2048 bytes and a server length of 2048 count as a
				// match, so no data is transferred.
				if (fileLength != -1 && serverFileSize != 0) {
					if (fileLength == serverFileSize) {
						this.publishProgress(new String[] {"Server file matches local file."});
						// nothing was written, so the empty temp file must not replace the local file
						localFile.delete();
						return true;
					}
				}
			}

			if (!this.isCancelled()) {
				if (!filename.equals(""))
					this.publishProgress(new String[] {"Downloading " + filename + "..."});
				else
					this.publishProgress(new String[] {"Downloading..."});
	            // The data comes from a second stream opened by openStream, not from the
	            // connection used above for the length.
	            input = new BufferedInputStream(url.openStream());
	            output = new BufferedOutputStream(new FileOutputStream(localFile.toString()));
	        }

			if (!this.isCancelled()) {
	            this.publishProgress(new String[] {"Progress", "0"});
	            // Total can be -1 when the length is unknown.
	            this.publishProgress(new String[] {"Total", String.valueOf(fileLength)});
	            byte data[] = new byte[1024];
	            long total = 0;
	            int count;
	            // Cancellation is checked once per 1024-byte chunk; a cancelled copy leaves a
	            // partial temp file, which finalise deletes.
	            while ((count = input.read(data, 0, 1024)) != -1 && !this.isCancelled()) {
	                total += count;
	                output.write(data, 0, count);
	                // The 1 ms pause per chunk adds about one second for every 1 MB transferred.
	                Thread.sleep(1);
	                this.publishProgress(new String[] {"Progress", String.valueOf(total)});
	            }
			}

			// Streams are closed here on both the completed and the cancelled path before the
			// result is decided.
			if (output != null) {
	            output.flush();
	            output.close();
			}
			
			if (input != null)
	            input.close();
			if (!this.isCancelled()) {
				this.publishProgress(new String[] {"Progress", String.valueOf(fileLength)});
				failed = false;
				return true;
			}
			else
				return false;
		}
		catch(Exception e) {
			failed = true;
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			}
			catch (IOException closeException) {
			}
			// Network exceptions map to internetError (result code 2). A FileNotFoundException,
			// which can come from the remote stream or from opening the local file, maps to
			// fileNotFoundOnServer (code 4).
			if (e instanceof ConnectException || e instanceof SocketException || e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
				this.publishProgress(new String[] {"Cannot connect to the internet"});
				internetError = true;
			}
			else if (e instanceof FileNotFoundException) {
				this.publishProgress(new String[] {"File not found"});
				fileNotFoundOnServer = true;
			}
			else
				this.publishProgress(new String[] {"Failed"});
		}
		return false;
	}
	
	protected String doInBackground(String... sUrl) {
		// Parameters are webDirectory, webFilename, localDirectory, localFilename, then the two
		// overwrite flags as "true"/"false" strings.
		this.executeSynchronously(sUrl[0], sUrl[1], sUrl[2], sUrl[3], Boolean.parseBoolean(sUrl[4]), Boolean.parseBoolean(sUrl[5]));
		return null;
	}

	/**
	 * Returns 3 when cancelled, else 2 for an internet error, 4 for a file missing on the server,
	 * 1 for any other failure, 0 on success; this priority order matches finalise.
	 */
	public int executeSynchronously(String webDirectory, String webFilename, String localDirectory, String localFilename, boolean overwriteGivenFileIfExists, boolean overwriteGivenFileIfDifferent) {
        File output = null;

		try {
			File file = new File(localDirectory, "");
			if (!file.exists())
				file.mkdirs();

			file = new File(localDirectory + "/" + localFilename);
			boolean overwriteMainFile = false;
			// Example: with both flags false and the file already present, nothing is downloaded,
			// but an existing HTML page is still scanned for missing images.
			if (overwriteGivenFileIfExists || overwriteGivenFileIfDifferent || !file.exists())
				overwriteMainFile = true;

			if (overwriteMainFile) {
				// The temp file is created in the target directory itself, so the final renameTo
				// stays within one filesystem.
				output = File.createTempFile("TMP", "", new File(localDirectory, ""));
				tempFiles.add(output);
			}

			// A real size is passed only for redownload-if-different without forced overwrite; -1
			// tells downloadFile to skip the size comparison.
			long fileSize = -1;
			if (!overwriteGivenFileIfExists && overwriteGivenFileIfDifferent)
				if (file.exists())
					fileSize = file.length();
			
			// Short-circuit: when the main file is kept, downloadFile is not called and output
			// stays null.
			if (!overwriteMainFile || downloadFile(new URL(webDirectory + "/" + webFilename), output, "", fileSize)) {
				if (overwriteMainFile)
					newPaths.add(localDirectory + "/" + localFilename);
				if (localFilename.toLowerCase().endsWith("htm") || localFilename.toLowerCase().endsWith("html")) {
					// The fresh temp file is read when it exists. After a size match downloadFile
					// has deleted it, so the existing local page is scanned instead.
					BufferedReader br = new BufferedReader(new FileReader(overwriteMainFile && output.exists() ? output : file));
					ArrayList<String> srcFiles = new ArrayList<String>();
				    String line;
				    int i, j;
				    // collect the images linked from the page
				    lines:
				    while ((line = br.readLine()) != null) {
				    	// Searching from i + 1 finds each `<img src="` after the previous one, and
				    	// i + 10 skips those 10 characters to the start of the path.
				    	i = -1;
				    	while (true) {
					    	i = line.indexOf("<img src=\"", i + 1);
					    	// With no further match on this line, reading moves on to the next
					    	// line, unless cancelled, in which case the break below stops reading.
					    	if (i == -1) {
				    			if (this.cancelled)
				    				break;
				    			else
				    				continue lines;
					    	}
					    	j = line.indexOf("\"", i + 10);
					    	// A path is kept only when its closing quote is found, it resolves
					    	// inside localDirectory, and it is either absent locally or an
					    	// overwrite flag is set.
					    	if (j != -1 && isInsideDirectory(localDirectory, line.substring(i + 10, j)) && (overwriteGivenFileIfExists || overwriteGivenFileIfDifferent || !new File(localDirectory + "/" + line.substring(i + 10, j)).exists()))
				    			srcFiles.add(line.substring(i + 10, j));
				    	}
				    	// Reached only when cancelled.
				    	break;
				    }
				    br.close();
					for (j = 0; j < srcFiles.size(); j++) {
						// Each linked file gets its own temp file and target path, added together
						// so the two lists stay index-aligned.
						output = File.createTempFile("TMP", "", new File(localDirectory, ""));
						tempFiles.add(output);
						newPaths.add(localDirectory + "/" + srcFiles.get(j));
						String filedetails = "linked file " + String.valueOf(j + 1) + " of " + String.valueOf(srcFiles.size());
						String srcFile = srcFiles.get(j);
						// Paths starting with "http" are used as full URLs; others are resolved
						// against webDirectory.
						if (!srcFiles.get(j).toLowerCase().startsWith("http"))
							srcFile = webDirectory + "/" + srcFile;
						fileSize = -1;
						if (!overwriteGivenFileIfExists && overwriteGivenFileIfDifferent) {
							file = new File(localDirectory + "/" + srcFiles.get(j));
							if (file.exists())
								fileSize = file.length();
						}
						// The boolean result is ignored; failures show up through the outcome
						// flags.
						this.downloadFile(new URL(srcFile), output, filedetails, fileSize);
						if (this.cancelled)
							break;
					}
				}
			}

			// Files already renamed are no longer at their temp path, so finalise's delete passes
			// over them.
			if (!this.cancelled && !this.failed)
				for (int i = 0; i < tempFiles.size(); i++)
					tempFiles.get(i).renameTo(new File(newPaths.get(i)));
		}
		catch (Exception e) {
			failed = true;
		}
		
		// Example: with both internetError and failed set, the result is 2.
		return (cancelled ? 3 : (internetError ? 2 : (fileNotFoundOnServer ? 4 : (failed ? 1 : 0))));
	}

	/**
	 * Resolves both paths canonically, so "x.jpg" under "/a/b" gives "/a/b/x.jpg" (inside), while
	 * "../c" gives "/a/c", which lacks the "/a/b/" prefix and is rejected.
	 */
	private static boolean isInsideDirectory(String directory, String relativePath) throws IOException {
		String base = new File(directory, "").getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		String target = new File(directory + "/" + relativePath).getCanonicalPath();
		// The length check also rejects a path that resolves to the directory itself.
		return target.startsWith(prefix) && target.length() > prefix.length();
	}

	/**
	 * Runs on the UI thread after cancellation and takes the place of onPostExecute, so finalise
	 * must be called here too.
	 */
	protected void onCancelled() {
        super.onCancelled();
        cancelled = true;
        this.onProgressUpdate(new String[] {"Cancelled"});
        finalise();
	}

    @Override
    protected void onPostExecute(String result) {
        finalise();
        super.onPostExecute(result);
    }

    /**
     * Public so that callers running executeSynchronously on their own thread can clean up and
     * notify listeners afterwards.
     */
    public void finalise() {
        if (tempFiles != null) {
        	for (File file : tempFiles)
        		if (file.exists())
	        		file.delete();
        }
        ProgressDialog pd = (ProgressDialog)MainActivity.activity.getFragmentManager().findFragmentByTag("downloaddialog");
        if (pd != null)
        	pd.dismiss();
        Iterator<EventClassListener> i = _listeners.iterator();
        while (i.hasNext()) {
        	i.next().handleEventClassEvent(this, new EventObject(this), cancelled ? 3 : (internetError ? 2 : (fileNotFoundOnServer ? 4 : (failed ? 1 : 0))));
        }
    }
}
