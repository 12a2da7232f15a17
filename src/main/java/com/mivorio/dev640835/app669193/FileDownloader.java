/*
 * Downloads one URL per queued intent on the IntentService worker thread, saving it to a file or
 * directory path and broadcasting start, progress, completion, cancel and error intents keyed by
 * the source URI. onStartCommand runs on the main thread and handles cancel requests at once by
 * setting volatile flags shared with the worker and the current ProgressReporter, whose onProgress
 * hands the flag back to HttpDownloader. downloadFile resolves the target file, holds a Wi-Fi lock
 * during the transfer, and turns any IOException into an error broadcast and a null result.
 */
package com.mivorio.dev640835.app669193;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.mivorio.dev640835.app669193.FileDownloader.action.CANCEL";

	public static final String EXTRA_FROM_URI = "com.mivorio.dev640835.app669193.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev640835.app669193.extra.TO_PATH";
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev640835.app669193.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev640835.app669193.extra.TOTAL_BYTES";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev640835.app669193.extra.AUTOPLAY";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev640835.app669193.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev640835.app669193.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev640835.app669193.extra.OVERWRITE";
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev640835.app669193.extra.ERROR_MESSAGE";

	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev640835.app669193.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev640835.app669193.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev640835.app669193.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev640835.app669193.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev640835.app669193.FileDownloader.broadcast.ERROR";

	/**
	 * Written by onHandleIntent on the worker thread and read or set from onStartCommand and
	 * onDestroy on the main thread, so volatile keeps each write visible across threads;
	 * currentUri holds the URI of the request being handled, or the last one handled.
	 */
	private volatile String currentUri;
	private volatile boolean cancelled;

	/**
	 * Replaced by a fresh reporter for each download in downloadFile; onStartCommand and onDestroy
	 * set its cancelled flag so a running transfer sees the cancel.
	 */
	ProgressReporter progressListener;

	/** This constructor is required, and calls the super IntentService(String) constructor with
	 * the name for a worker thread. */
	public FileDownloader() {
		super("FileDownloader");
	}


	/** Handle the download request from onStartCommand(). This is called on a worker thread and
	 * the service is shutdown once this method returns. */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A CANCEL was handled in onStartCommand; it reaches the queue only to keep the start ids.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// A missing overwrite extra means overwrite, while a missing autoplay extra means no
		// autoplay.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (currentUri != null && toPath != null) {
			File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
			// Checked before the file result, so a cancel that arrives mid-download wins even when
			// downloadFile still returned a file.
			if (cancelled) {
				broadcastCancelled(currentUri);
			}
			else if (file != null) {
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				String from = currentUri;
				String absolutePath = file.getAbsolutePath();
				Intent downloadedIntent = new Intent();
				downloadedIntent.setAction(BROADCAST_DOWNLOADED);
				downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				downloadedIntent.putExtra(EXTRA_FROM_URI, from);
				downloadedIntent.putExtra(EXTRA_TO_PATH, absolutePath);
				downloadedIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
				sendBroadcast(downloadedIntent);
			}
		}
		else {
			// Reached when the URI or path extra is missing, so the error broadcast may carry a
			// null URI.
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in the queue so a cancel takes effect while a download is
			// still running on the worker thread.
			if (action != null && action.equals(ACTION_CANCEL)) {
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A cancel with no URI stops whatever is current; otherwise it must match exactly,
				// so cancelling "a" while "b" downloads is ignored, and an empty string never
				// matches.
				if(cancelUri == null ||
						(cancelUri.length() > 0  && cancelUri.equals(currentUri))) {
					cancelled = true;
					if (progressListener != null) {
						progressListener.cancelled = true;
					}
					broadcastCancelled(currentUri);
					// Stopping the service leads to onDestroy, which sets the same flags again.
					stopSelf();
				}
			}
		}
		// Every intent, cancels included, is passed on to be queued; onHandleIntent drops the
		// cancel ones.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The service can be destroyed mid-download, and the flag makes the reporter stop
		// broadcasting and report the cancel to HttpDownloader.
		cancelled = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if (from == null || to == null) {
			return null;
		}
		File toFile = new File(to);
		if (toFile.isDirectory()) {
			String guessedFilename = URLUtil.guessFileName(from, null, null);
			if (guessedFilename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, guessedFilename);
		}
		// With overwrite off, an existing file is returned without any network access and is then
		// reported as downloaded.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		final WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference-counted, so the single release in finally frees the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException e) {
					// A failed acquire is only logged and the download goes on without the lock.
					e.printStackTrace();
				}
			}

			// Notify receivers that the download has started
			Intent intent = new Intent();
			intent.setAction(BROADCAST_DOWNLOADING);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FROM_URI, from);
			intent.putExtra(EXTRA_TO_PATH, toFile.getAbsolutePath());
			sendBroadcast(intent);

			// Progress
			progressListener = new ProgressReporter(from);

			// Connect
			if (from == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection uc = HttpDownloader.connect(from, acceptHeader, null, 30000, 60000);
			// When connect returns null nothing is written, yet toFile is still returned and later
			// reported as downloaded.
			if (uc != null) {
				// Determine mime type and compare with unacceptable mime types
				if (unacceptableMimeTypes != null
						&& HttpDownloader.hasUnacceptableContentType(uc, unacceptableMimeTypes)) {
					// FileNotFoundException is an IOException, so this becomes an error broadcast
					// with this message.
					throw new FileNotFoundException("Unacceptable content-type.");
				}

				// Download file
				HttpDownloader.download(uc, toFile, progressListener);
			}

			return toFile;
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(from, e.getMessage());
			return null;
		} finally {
			// isHeld guards the case where acquire failed or was unsupported.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
	}

	private void broadcastCancelled(String from) {
		Intent updateIntent = new Intent();
		updateIntent.setAction(FileDownloader.BROADCAST_CANCELLED);
		updateIntent.putExtra(FileDownloader.EXTRA_FROM_URI, from);
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(updateIntent);
	}

	private void broadcastError(String from, String message) {
		Intent updateIntent = new Intent();
		updateIntent.setAction(FileDownloader.BROADCAST_ERROR);
		updateIntent.addCategory(Intent.CATEGORY_DEFAULT);
		updateIntent.putExtra(FileDownloader.EXTRA_FROM_URI, from);
		updateIntent.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(updateIntent);
	}

	/**
	 * Bridges HttpDownloader callbacks to progress broadcasts for one URI; totalBytes starts at
	 * zero for each new reporter.
	 */
	private final class ProgressReporter implements HttpDownloader.ProgressListener {
		private String uri;
		private long totalBytes;
		volatile boolean cancelled;

		ProgressReporter(String uri) {
			this.uri = uri;
		}

		@Override
		public final boolean onProgress(long downloadedBytes) {
			if (!cancelled) {
				Intent intent = new Intent();
				intent.setAction(FileDownloader.BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
				intent.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, downloadedBytes);
				intent.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
				sendBroadcast(intent);
			}
			return cancelled;
		}

		@Override
		public final void addTotalBytes(long bytes) {
			// Sums every reported size, so if it is never called the broadcast total stays 0.
			totalBytes += bytes;
		}
	}
}
