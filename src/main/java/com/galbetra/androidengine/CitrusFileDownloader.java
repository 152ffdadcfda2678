/*
 * Downloads one URL to a local file on an AsyncTask. In background mode it runs silently and
 * reports progress to JavaCallbacks; in foreground mode it runs behind layouts loaded into the
 * activity. In the foreground the constructor shows "loadingmenu" and waits for its download
 * button; startDownload then swaps in "loadingtimer", whose percent text and progress bar the task
 * drives through publishProgress. Before writing, the reported content length is checked against
 * free external storage. Failures set the static errorTitle and errorText that onCreateDialog
 * reads.
 */
package com.galbetra.androidengine;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class CitrusFileDownloader {
	private static final String TAG = "CitrusFileDownloader";

	/**
	 * Overwritten by the download task on failure and read when onCreateDialog builds the dialog,
	 * whose OK button finishes the activity.
	 */
	static String errorTitle = "ERROR";
	static String errorText = "An unknown error occurred.";

	private String fileURL = null;
	private String fileName = null;
	private TextView percentView = null;
	private ProgressBar progressBar = null;
	private boolean background = false;
	private CitrusAndroidActivity activity;
	/**
	 * In seconds; 0 means no limit. timeEnd holds the System.nanoTime deadline derived from it.
	 */
	private long timeLimit = 0;
	private long timeEnd = 0;
	/**
	 * Starts at 1 and is set to 0 when storage is short or the time limit is passed; other
	 * failures leave it at 1.
	 */
	public int success = 1;

	/**
	 * Construct the file downloader
	 */
	public CitrusFileDownloader(String _URL, String _fileName,
			boolean _background, int _timeLimit) {
		fileURL = _URL;
		fileName = _fileName;
		background = _background;
		timeLimit = _timeLimit;

		activity = CitrusAndroidActivity.i;

		if (background == false) {
			// On a return of 0 no button is wired, so nothing here starts the download.
			int r = activity.loadXMLView("loadingmenu");
			if (r == 0) {
				Log.v(TAG, "loadXMLView = 0");
			} else {
				View v = activity
						.findViewById(android.R.id.content);
				Button b = (Button) v.findViewWithTag("DOWNLOAD_BUTTON");
				if (b == null) {
					Log.v(TAG, "Button = null");
				} else {
					b.setOnClickListener(new Button.OnClickListener() {
						@Override
						public void onClick(View v) {
							startDownload();
						}
					});
				}
			}
		} else {
			// Background downloads start at once with no views, so percentView and progressBar
			// stay null and progress goes only to JavaCallbacks.
			startDownload();
		}
	}

	/**
	 * Start
	 */
	private void startDownload() {
		if (background == false) {
			int r = activity.loadXMLView("loadingtimer");
			if (r != 0) {
				View v = activity
						.findViewById(android.R.id.content);
				Button b = (Button) v.findViewWithTag("CANCEL_BUTTON");
				b.setOnClickListener(new Button.OnClickListener() {
					@Override
					public void onClick(View v) {
						cancelDownload();
					}
				});
				percentView = (TextView) v.findViewWithTag("LOADING_PERCENT");
				if (percentView != null)
					percentView.setText("0%");
				progressBar = (ProgressBar) v.findViewWithTag("LOADING_PROGRESS");
				if (progressBar != null)
					progressBar.setIndeterminate(true);
			}
		}
		// The argument is not read; the URL and file name come from the fields.
		new DownloadFileAsync().execute("");
	}

	/**
	 * Cancel
	 */
	private void cancelDownload() {
	}

	/**
	 * GetAvailableSpace
	 * 
	 * @return double, Available space in bytes minus a reserve
	 */
	public static double GetAvailableSpace() {
		// The reserve is 128 * 2304 = 294,912 bytes, so 1,000,000 free bytes give 705,088; the
		// result can be negative.
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory()
				.getPath());
		double sdAvailSize = (double) stat.getAvailableBlocks()
				* (double) stat.getBlockSize();
		sdAvailSize = sdAvailSize - (128d * 2304d);
		return sdAvailSize;
	}

	/**
	 * OnCreateDialog
	 */
	public static void onCreateDialog(int id, AlertDialog.Builder builder) {
		Log.d(TAG, "onCreateDialog");

		builder.setTitle(errorTitle)
				.setMessage(errorText)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								CitrusAndroidActivity.i.finish();
							}
						});
	}

	/**
	 * DownloadFileAsync
	 */
	class DownloadFileAsync extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... aurl) {
			int count;
			String returnValue = "ERROR";
			InputStream input = null;
			OutputStream output = null;

			try {
				URL url = new URL(fileURL);
				URLConnection connection = url.openConnection();
				connection.connect();

				// This is -1 when the server sends no length; such a download passes the space
				// check, and its progress stays at 0.
				int lengthOfFile = connection.getContentLength();
				if (background)
					JavaCallbacks.downloadSize(lengthOfFile);

				double a = lengthOfFile;
				double sdAvailSize = GetAvailableSpace();

				if (a > sdAvailSize) {
					success = 0;
					// Adds the reserve back, then one megabyte, and divides by 1024 twice for whole
					// megabytes. For 10,000,000 bytes: (10,294,912 + 1,048,576) / 1024 / 1024 = 10.
					a += 128d * 2304d;
					a = (a + (1024d * 1024d)) / 1024d;
					a = (int) (a / 1024d);
					errorTitle = "STORAGE FULL!";
					errorText = "Please clear " + a + " megabytes from your SD card or device storage, then try again";
					this.publishProgress("0", "SD CARD FULL!", "0");
				} else {
					// Aims at about 200 reads per file, with at least 1024 bytes per read. A
					// 10,000,000-byte file uses 50,000; a 20,000,000-byte file would use 100,000
					// but is capped at 65,536 when a time limit is set.
					int BUFFER_SIZE = Math.max(lengthOfFile/ 200, 1024);
					if (timeLimit > 0 && BUFFER_SIZE > (1024*64)) {
						BUFFER_SIZE = (1024*64);
					}
					input = new BufferedInputStream(
							url.openStream());
					output = new FileOutputStream(fileName);

					byte data[] = new byte[BUFFER_SIZE];
					long total = 0;
					
					if (timeLimit > 0) {
						// timeLimit is a long, so the conversion to nanoseconds runs in long
						// arithmetic: 30 becomes 30,000,000,000.
						timeEnd = System.nanoTime() + (timeLimit * 1000*1000*1000);
					}

					while ((count = input.read(data)) != -1) {
						total += count;
						// Progress in percent; 0 while the length is unknown (-1) or 0.
						int progress = lengthOfFile > 0 ? (int) ((total * 100) / lengthOfFile) : 0;
						// The values are the percent, the label and the bytes so far: 2,500,000 of
						// 10,000,000 gives "25", "25%" and "2500000".
						this.publishProgress("" + progress, "" + progress + "%", "" + total);
						output.write(data, 0, count);
						// The deadline is checked after each chunk is written. Passing it marks
						// failure and jumps to the catch, which sets the generic download error
						// texts.
						if (timeEnd > 0 && timeEnd < System.nanoTime()) {
							success = 0;
							output.close();
							throw new Exception();
						}
					}

					output.flush();

					output.close();
					input.close();

					returnValue = "OK";
				}
			} catch (Exception e) {
				errorTitle = "File not found!";
				errorText = "Failed to download the data file. Please try again later.";
				Log.v(TAG, "error = " + e.toString());
			} finally {
				// Reached on every path, including exceptions thrown before either stream exists.
				try {
					if (input != null)
						input.close();
					if (output != null)
						output.close();
				} catch (IOException e) {
				}
			}

			return returnValue;
		}

		/**
		 * Runs on the main thread. Index 0 feeds the bar, index 1 the text, and index 2 is the
		 * byte count sent to JavaCallbacks in background mode.
		 */
		protected void onProgressUpdate(String... progress) {
			if (progressBar != null) {
				progressBar.setProgress(Integer.parseInt(progress[0]));
				progressBar.setIndeterminate(false);
			}
			if (percentView != null)
				percentView.setText(progress[1]);
			if (background)
				JavaCallbacks.downloadProgress(Integer.parseInt(progress[2]));
		}

		@Override
		protected void onPostExecute(String returnValue) {
			// Anything other than "OK" counts as failure, including the storage-full path, which
			// never enters the catch and so keeps its own texts.
			if (returnValue.equals("OK")) {
				if (background) {
					JavaCallbacks.downloadFinished(0);
				} else {
					// Foreground success marks the engine ready before loading the zip, so
					// CitrusGLSurfaceView stops discarding touches.
					JavaCallbacks.ready = true;

					JavaCallbacks.instance.LoadZipFile();
					JavaCallbacks.DownloadFinished();
				}
			} else {
				if (background) {
					JavaCallbacks.downloadFinished(1);
				} else {
					CitrusAndroidActivity.i
							.showDialog(CitrusAndroidActivity.DIALOG_ZIP_ERROR);
				}
			}
		}
	}
}
