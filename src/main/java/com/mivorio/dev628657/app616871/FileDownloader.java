package com.mivorio.dev628657.app616871;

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

/**
 * {@link IntentService} which downloads a file from the Internet. Sends local broadcasts for
 * various events, including incremental progress.
 *
 */

public class FileDownloader extends IntentService
{
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    ProgressReporter progressReporter;

    /**
     * These fields are volatile because onStartCommand runs on the main thread while
     * onHandleIntent runs on the IntentService worker thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Provides a simple progress reporting mechanism. The total bytes are stored and used to
     * compute the buffer size. The {@link #onProgress(long)} method broadcasts the PROGRESS
     * ACTION via the local broadcast manager.
     *
     */
    final class ProgressReporter implements DownloadHelper.ProgressListener
    {
        boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;

        /**
         * Initializes the reporter.
         *
         * @param fromUri The source URI that is being downloaded.
         * @param sourceIntent The source intent, if any, that was used to initiate the download.
         */
        ProgressReporter(String fromUri, Intent sourceIntent)
        {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        /**
         * Returns the recommended buffer size to use for a download operation.
         *
         * @return A buffer size at least 2MB but larger for bigger downloads.
         */
        @Override
        public final int getBufferSize()
        {
            // Uses 5% of the total, but never less than 2 MiB. For example, 100,000,000 bytes
            // gives 5,000,000, while 10,000,000 bytes gives 2,097,152. Before setTotalBytes is
            // called, totalBytes is 0, so the result is 2 MiB. The double-to-int cast clamps at
            // Integer.MAX_VALUE rather than wrapping.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        /**
         * Called when a progress update is received.
         *
         * @param downloadedBytes The total number of bytes that have been downloaded thus far.
         * @return True if the download should be cancelled, false otherwise.
         */
        @Override
        public final boolean onProgress(long downloadedBytes)
        {
            // Once cancelled, no more progress is sent, but the flag is still returned so the
            // caller stops.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev628657.app616871.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Source extras go in first, so the FROM_URI and byte-count extras put afterwards
                // win over same-named keys.
                if (sourceIntent != null)
                    progressIntent.putExtras(sourceIntent.getExtras());
                progressIntent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", fromUri);
                progressIntent.putExtra("com.mivorio.dev628657.app616871.extra.PROGRESS_BYTES", downloadedBytes);
                progressIntent.putExtra("com.mivorio.dev628657.app616871.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }

            return cancelled;
        }

        /**
         * Called when the total number of bytes to download is available.
         *
         * @param totalBytes The total number of bytes that will be downloaded.
         */
        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Downloads a file from the Internet.
     *
     * @param from The URI of the file to download.
     * @param to The destination to which the file will be written. If it is an existing directory,
     *           then the filename will be determined from the URL and the file stored in the
     *           directory.
     * @param acceptHeader Optional Accept header to include with the request. This can be null.
     * @param unacceptableMimeTypes An optional collection of MIME types that are not acceptable and
     *                              will result in an exception being thrown. This can be null.
     * @param overwrite Whether to overwrite the {@code to} file if it exists.
     * @param sourceIntent The source intent, if any, that can be included in broadcasts.
     * @return The file that was written, or null if the download failed.
     */
    private File downloadFile(String from, String to, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent sourceIntent)
    {
        if (from == null || to == null)
            return null;

        File targetFile = new File(to);

        if (targetFile.isDirectory()) {
            // No content disposition or MIME type is passed, so the name comes only from the URL.
            String fileName = URLUtil.guessFileName(from, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            targetFile = new File(targetFile, fileName);
        }

        // An existing file is returned untouched, with no DOWNLOADING broadcast. onHandleIntent
        // still reports it as DOWNLOADED.
        if (!overwrite && targetFile.exists())
            return targetFile;

        // Keep the Wi-Fi radio awake while the file is downloaded
        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "AppMaker-FileDownloader");

        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however many times acquire ran.
                wifiLock.setReferenceCounted(false);

                try {
                    // A failed acquire is only logged, and the download goes on without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            try {
                String toPath = targetFile.getAbsolutePath();

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev628657.app616871.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null)
                    downloadingIntent.putExtras(sourceIntent.getExtras());
                downloadingIntent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", from);
                downloadingIntent.putExtra("com.mivorio.dev628657.app616871.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadingIntent);

                // The reporter is stored in the field so that onDestroy and a CANCEL in
                // onStartCommand can set its flag while the download runs.
                progressReporter = new ProgressReporter(from, new Intent(sourceIntent));
                ProgressReporter reporter = progressReporter;
                // A cancel that came before this reporter existed only set the service flag.
                if (cancelled)
                    reporter.cancelled = true;

                if (from == null)
                    throw new IllegalArgumentException("spec cannot be null");

                HttpURLConnection connection =
                        DownloadHelper.openConnection(from, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // FileNotFoundException is an IOException, so it is caught below and reported
                    // as an ERROR broadcast with this message.
                    if (unacceptableMimeTypes != null
                            && DownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    DownloadHelper.download(connection, targetFile, reporter);
                }

                return targetFile;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(from, e.getMessage(), sourceIntent);
            }
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    /** Broadcasts the CANCELLED ACTION. */
    private void broadcastCancelled(String fromUri, Intent sourceIntent)
    {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev628657.app616871.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            cancelledIntent.putExtras(sourceIntent.getExtras());
        cancelledIntent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /** Broadcasts the ERROR ACTION. */
    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev628657.app616871.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            errorIntent.putExtras(sourceIntent.getExtras());
        errorIntent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.mivorio.dev628657.app616871.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Setting both flags makes a running download stop at its next progress callback.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    /**
     * Downloads the specified file. All ACTION broadcasts will include the extras from the
     * source intent.
     *
     * The following extras are read from the intent:
     *
     * <ul>
     * <li>FROM_URI: The URI of the file to download.</li>
     * <li>TIMESTAMP: The time at which the download was requested.</li>
     * <li>TO_PATH: The destination to which the file will be written. If it is an existing
     *     directory, then the filename will be determined from the URL and the file stored in
     *     the directory.</li>
     * <li>ACCEPT_HEADER: An optional Accept header to include with the request.</li>
     * <li>UNACCEPTABLE_MIME_TYPES: An optional list of MIME types that are not acceptable and
     *     will result in a FileNotFoundException.</li>
     * <li>OVERWRITE: Whether to overwrite the target file if it already exists.</li>
     * </ul>
     *
     * @param intent The intent to handle.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL was already handled in onStartCommand; it is no download request.
        if ("com.mivorio.dev628657.app616871.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;

        // A cancel ends only the download it was meant for; the queued ones start uncancelled.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FROM_URI");
        // A timestamp of 0 means none was given, and it never blocks a cancel.
        timestamp = intent.getLongExtra("com.mivorio.dev628657.app616871.extra.TIMESTAMP", 0);
        String to = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra("com.mivorio.dev628657.app616871.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, an existing target is overwritten.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628657.app616871.extra.OVERWRITE", true);

        // Without both a source and a target, only an ERROR broadcast is sent.
        if (fromUri == null || to == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File downloadedFile =
                downloadFile(fromUri, to, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence: a download cancelled after a file was returned is not
        // reported as DOWNLOADED.
        if (cancelled)
            broadcastCancelled(fromUri, intent);
        else if (downloadedFile != null) {
            String toPath = downloadedFile.getAbsolutePath();
            Intent finishedIntent = new Intent();
            finishedIntent.setAction("com.mivorio.dev628657.app616871.FileDownloader.broadcast.DOWNLOADED");
            finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                finishedIntent.putExtras(intent.getExtras());
            finishedIntent.putExtra("com.mivorio.dev628657.app616871.extra.FROM_URI", fromUri);
            finishedIntent.putExtra("com.mivorio.dev628657.app616871.extra.TO_PATH", toPath);
            broadcastManager.sendBroadcast(finishedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is checked here on the main thread, because onHandleIntent handles intents
            // one at a time and would only reach it after the current download.
            if (action != null && action.equals("com.mivorio.dev628657.app616871.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app616871.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev628657.app616871.extra.TIMESTAMP", 0);
                // This is false only when both timestamps are nonzero and the cancel is older than
                // the current request. For example, with a current request at 2000, a cancel at
                // 1500 is ignored, while a cancel at 0 or 2500 is accepted.
                boolean tsOk = (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) ?
                        false : true;

                // Cancel if no URI is given, or if the URI matches the current download and the
                // request is not older than it
                if (fromUri == null
                        || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && tsOk)) {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                    broadcastCancelled(this.fromUri, intent);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
