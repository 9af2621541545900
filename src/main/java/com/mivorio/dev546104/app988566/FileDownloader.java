/*
 * Downloads one file per start intent on the IntentService worker thread and reports each stage as
 * a local broadcast: DOWNLOADING before the transfer, PROGRESS through ProgressReporter, then
 * DOWNLOADED, ERROR or CANCELLED. onHandleIntent reads the extras, records the running URI and
 * timestamp in fields, and calls downloadFile, which resolves the target file, holds a Wi-Fi lock
 * and hands the transfer to DownloadTask. Cancel intents are matched in onStartCommand on the main
 * thread against those fields, and the volatile flags they set make the reporter's onProgress
 * answer true. onCreate must set broadcastManager before any broadcast is sent.
 */
package com.mivorio.dev546104.app988566;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service that downloads a file with {@link DownloadTask} and reports the outcome through local broadcasts.
 * <p/>
 * The start intent includes the following Intent extras:
 * <ul>
 * <li>extra.FROM_URI: URI to download from</li>
 * <li>extra.TIMESTAMP: Optional timestamp used to distinguish starts of different downloads with the same URI</li>
 * <li>extra.TO_PATH: File or directory to download to.  If a directory, a filename guessed from the URI will be used</li>
 * <li>extra.ACCEPT_HEADER: Optional filter for allowed MIME types</li>
 * <li>extra.UNACCEPTABLE_MIME_TYPES: Optional list of MIME types to reject</li>
 * <li>extra.OVERWRITE: Whether an existing file is downloaded again (default true)</li>
 * </ul>
 * <p/>
 * When the download completes, a Broadcast Intent will be generated with broadcast.DOWNLOADED which includes:
 * <ul>
 * <li>extra.FROM_URI: Copy of URI that was downloaded</li>
 * <li>extra.TO_PATH: File that was downloaded</li>
 * </ul>
 * <p/>
 * If an error occurs, a Broadcast Intent will be generated with broadcast.ERROR which includes:
 * <ul>
 * <li>extra.FROM_URI: Copy of URI that was not downloaded</li>
 * <li>extra.ERROR_MESSAGE: Description of error</li>
 * </ul>
 */
public class FileDownloader extends IntentService {
    /**
     * Set by a matching cancel or by onDestroy, and read after downloadFile returns so that a
     * stopped run sends CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Reporter of the current transfer, replaced at each new download; the main thread reaches the
     * transfer only through this field's cancelled flag.
     */
    ProgressReporter progressReporter;

    LocalBroadcastManager broadcastManager;

    // Transient state used for cancellation
    private volatile String fromUri;
    /**
     * Zero when the start intent carried no timestamp; the worker thread writes this and
     * onStartCommand reads it, hence volatile.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written file, or the existing file untouched when overwrite is false (the caller
     * still reports DOWNLOADED); returns null if either path is null or an IOException occurs, the
     * latter after sending ERROR.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        File outputFile = null;

        if (fromUri != null && toPath != null) {
            outputFile = new File(toPath);
            // A directory target gets a name guessed from the URI, e.g. /sdcard/dl plus a URI
            // ending in /a.pdf gives /sdcard/dl/a.pdf.
            if (outputFile.isDirectory()) {
                String filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    // onHandleIntent does not catch this, so no broadcast is sent for this case.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                outputFile = new File(outputFile, filename);
            }
            if (overwrite || !outputFile.exists()) {
                WifiManager.WifiLock wifiLock = null;
                try {
                    wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so the one release in finally frees the lock
                        // however many acquires ran.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String outputPath = outputFile.getAbsolutePath();
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev546104.app988566.FileDownloader.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The start intent's extras go first so receivers can match the broadcast to
                    // their request; TO_PATH is then set to the resolved absolute path.
                    if (sourceIntent != null) {
                        broadcast.putExtras(sourceIntent.getExtras());
                    }
                    broadcast.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.mivorio.dev546104.app988566.extra.TO_PATH", outputPath);
                    broadcastManager.sendBroadcast(broadcast);

                    progressReporter = new ProgressReporter(fromUri, new Intent(sourceIntent));
                    DownloadTask.start(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressReporter);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(fromUri, e.getMessage(), sourceIntent);
                    outputFile = null;
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return outputFile;
    }

    /**
     * Copies every extra of sourceIntent, then overwrites FROM_URI; from onStartCommand this is
     * the running download's URI, which is null if nothing has started.
     */
    private void sendCancelled(String fromUri, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev546104.app988566.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent);
        }
        broadcast.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void sendError(String fromUri, String message, Intent sourceIntent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev546104.app988566.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            broadcast.putExtras(sourceIntent);
        }
        broadcast.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev546104.app988566.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Makes the running transfer's next onProgress return true.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download.
        if ("com.mivorio.dev546104.app988566.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Kept in fields, not locals, so a cancel on the main thread can be compared against this
        // download.
        fromUri = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev546104.app988566.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev546104.app988566.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app988566.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File destinationFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            if (cancelled) {
                sendCancelled(fromUri, intent);
            } else if (destinationFile != null) {
                String destinationPath = destinationFile.getAbsolutePath();
                Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev546104.app988566.FileDownloader.broadcast.DOWNLOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcast.putExtras(intent.getExtras());
                }
                broadcast.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.mivorio.dev546104.app988566.extra.TO_PATH", destinationPath);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else {
            // Reached when FROM_URI or TO_PATH is missing, so FROM_URI in this broadcast may be
            // null.
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev546104.app988566.FileDownloader.action.CANCEL")) {
                    String pendingFromUri = intent.getStringExtra("com.mivorio.dev546104.app988566.extra.FROM_URI");
                    long pendingTimestamp = intent.getLongExtra("com.mivorio.dev546104.app988566.extra.TIMESTAMP", 0);
                    boolean currentTransmission = true;
                    // Timestamps count only when both are non-zero: with a download started at
                    // 1000, a cancel stamped 900 targets an earlier start and is ignored, while
                    // 1000 or 1200 matches.
                    if (pendingTimestamp != 0 && timestamp != 0) {
                        currentTransmission = pendingTimestamp >= timestamp;
                    }

                    // A cancel without a URI cancels whatever is running
                    if (pendingFromUri == null || pendingFromUri.length() > 0 && pendingFromUri.equals(fromUri) && currentTransmission) {
                        // Since && binds tighter than ||, a null URI cancels on its own, an empty
                        // URI never matches, and otherwise both URI and timestamp must match.
                        cancelled = true;
                        if (progressReporter != null)
                            progressReporter.cancelled = true;
                        sendCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, cancel ones included, is still passed on and queued; onHandleIntent skips
        // the cancel ones.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback DownloadTask drives during the transfer: it supplies the total, asks for a chunk
     * size and learns on each progress report whether to stop; as an inner class it sends through
     * the service's broadcastManager.
     */
    final class ProgressReporter implements DownloadTask.TaskCallback {
        /**
         * Written on the main thread by a cancel or onDestroy and read on the worker thread in
         * onProgress.
         */
        volatile boolean cancelled;

        private long totalBytes;

        private String fromUri;
        private Intent sourceIntent;

        ProgressReporter(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total but at least 2 MiB: 100 MiB gives 5 MiB, 10 MiB gives 2 MiB, as does
            // 0 before setTotalBytes; the double-to-int cast saturates at Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No PROGRESS is sent once cancelled; the returned flag tells the task a cancel was
            // requested.
            if (!cancelled) {
                sendProgress(progressBytes, totalBytes);
            }
            return cancelled;
        }

        private void sendProgress(long progressBytes, long totalBytes) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev546104.app988566.FileDownloader.broadcast.PROGRESS");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null) {
                broadcast.putExtras(sourceIntent.getExtras());
            }
            broadcast.putExtra("com.mivorio.dev546104.app988566.extra.FROM_URI", fromUri);
            broadcast.putExtra("com.mivorio.dev546104.app988566.extra.PROGRESS_BYTES", progressBytes);
            broadcast.putExtra("com.mivorio.dev546104.app988566.extra.TOTAL_BYTES", totalBytes);
            broadcastManager.sendBroadcast(broadcast);
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }
    }
}
