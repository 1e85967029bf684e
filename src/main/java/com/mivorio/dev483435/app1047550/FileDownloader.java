package com.mivorio.dev483435.app1047550;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    
    LocalBroadcastManager broadcaster;
    /**
     * These three are shared between the main thread (onStartCommand, onDestroy) and the worker
     * thread running onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set on the main thread once onStartCommand has broadcast a cancel.
     */
    private volatile boolean cancelBroadcast;
    
    public FileDownloader() {
        super("FileDownloader");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread, so a cancel is handled here even while onHandleIntent is busy with
     * a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    final String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    final long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel stamped earlier than the current download belongs to an older
                    // request and is ignored. A 0 on either side skips the check. Example:
                    // download stamped 200; a cancel stamped 150 is ignored, 200 or 250 cancels.
                    final boolean cancelTimestampOk = ((cancelTimestamp == 0) || (timestamp == 0) || (cancelTimestamp >= timestamp));
                    // A cancel without a URI cancels whatever is currently downloading
                    if ((cancelFromUri == null) || ((cancelFromUri.length() > 0) && cancelFromUri.equals(fromUri) && cancelTimestampOk)) {
                        // Reached only for a null URI or a matching non-empty one, so an empty URI
                        // cancels nothing. The live listener is flagged too, so the transfer in
                        // progress sees the cancel.
                        cancelBroadcast = true;
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                        // Reports the running download's URI, not the one in the cancel request.
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
    
        // Every intent, cancel ones included, goes on to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startid);
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // Defaults to 0 when absent, which lets any cancel for this URI through.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwriting is the default.
        final boolean allowOverwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        
        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            final File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, allowOverwrite, intent);
            // A cancel takes precedence over a finished file. A null file means an error was
            // already broadcast, so nothing more is sent.
            if (cancelled) {
                if (!cancelBroadcast) {
                    broadcastCancelled(fromUri, intent);
                }
            } else if (outputFile != null) {
                String outputPath = outputFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    // Request extras are copied first so receivers can match the broadcast to
                    // their request. The URI and the resolved path are put afterwards and override
                    // them.
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, outputPath);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }
    }
    
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean allowOverwrite, Intent broadcastIntent) {
        if ((fromUri == null) || (toPath == null)) {
            return null;
        }

        File outputFile = new File(toPath);
        // A directory target gets a file name guessed from the URL.
        if (outputFile.isDirectory()) {
            String fromFilename = URLUtil.guessFileName(fromUri, null, null);
            if (fromFilename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            outputFile = new File(outputFile, fromFilename);
        }
        
        // An existing file counts as done. No request is made and no DOWNLOADING broadcast is
        // sent, and DOWNLOADED follows.
        if (!allowOverwrite && outputFile.exists()) {
            return outputFile;
        }
        
        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Keeps Wi-Fi active for the transfer.
        WifiManager.WifiLock lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
        
        try {
            if (lock != null) {
                // Not reference counted, so the single release in finally fully undoes the
                // acquire.
                lock.setReferenceCounted(false);
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            
            String toFilePath = outputFile.getAbsolutePath();
            
            Intent outputIntent = new Intent();
            outputIntent.setAction(BROADCAST_DOWNLOADING);
            outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (broadcastIntent != null) {
                outputIntent.putExtras(broadcastIntent.getExtras());
            }
            outputIntent.putExtra(EXTRA_FROM_URI, fromUri);
            outputIntent.putExtra(EXTRA_TO_PATH, toFilePath);
            broadcaster.sendBroadcast(outputIntent);

            // Kept in a field so onStartCommand and onDestroy can flag it. Progress broadcasts
            // carry a copy of the request extras.
            progressListener = new DownloadProgressListener(fromUri, new Intent(broadcastIntent));
            DownloadProgressListener listener = progressListener;
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null) {
                if ((unacceptableMimeTypes != null) && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so this lands in the catch below
                    // and is sent as an ERROR broadcast.
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.saveToFile(connection, outputFile, listener);
            }
            return outputFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), broadcastIntent);
        } finally {
            // Releases only a lock that is actually held.
            if ((lock != null) && lock.isHeld()) {
                lock.release();
            }
        }
        
        return null;
    }

    volatile DownloadProgressListener progressListener;

    /**
     * Turns byte counts into PROGRESS broadcasts and hands the cancel flag back to the caller.
     */
    private final class DownloadProgressListener implements HttpUtils.ProgressListener {

        private String fromUri;
        private Intent intent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, never below 2097152 bytes. For example, a total of
            // 100000000 gives 5000000, while 10000000 gives 500000, which is raised to 2097152. An
            // unknown total of 0 gives 2097152. Past Integer.MAX_VALUE the double-to-int cast
            // saturates.
            final long tb = totalBytes;
            int cs = (int)(tb * 0.05);
            if (cs < 2097152) cs = 2097152;
            return cs;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long bytes) {
            // Broadcasting stops once cancelled. The flag itself is returned to the caller.
            if (!cancelled) {
                broadcastProgress(fromUri, bytes, totalBytes, intent);
            }
            return cancelled;
        }
    }

    /**
     * Each broadcast helper copies the request extras first and then sets its own, so its own
     * values take precedence.
     */
    private void broadcastCancelled(String fromUri, Intent broadcastIntent) {
        Intent outputIntent = new Intent();
        outputIntent.setAction(BROADCAST_CANCELLED);
        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastIntent != null) {
            outputIntent.putExtras(broadcastIntent.getExtras());
        }
        outputIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(outputIntent);
    }
    
    private void broadcastError(String fromUri, String errorMessage, Intent broadcastIntent) {
        Intent outputIntent = new Intent();
        outputIntent.setAction(BROADCAST_ERROR);
        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastIntent != null) {
            outputIntent.putExtras(broadcastIntent.getExtras());
        }
        outputIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outputIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(outputIntent);
    }
    
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent broadcastIntent) {
        Intent outputIntent = new Intent();
        outputIntent.setAction(BROADCAST_PROGRESS);
        outputIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (broadcastIntent != null) {
            outputIntent.putExtras(broadcastIntent.getExtras());
        }
        outputIntent.putExtra(EXTRA_FROM_URI, fromUri);
        outputIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        outputIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(outputIntent);
    }
    
    //<editor-fold desc="Intent Constants">
    
    /**
     * The {@link Intent} action to cancel an ongoing download.
     */
    public static final String ACTION_CANCEL =
        "com.mivorio.dev483435.app1047550.FileDownloader.action.CANCEL";
    
    /**
     * The {@link Intent} action broadcasted when progress is made downloading a file.
     */
    public static final String BROADCAST_PROGRESS =
        "com.mivorio.dev483435.app1047550.FileDownloader.broadcast.PROGRESS";
    
    /**
     * The {@link Intent} action broadcasted when downloading a file is cancelled.
     */
    public static final String BROADCAST_CANCELLED =
        "com.mivorio.dev483435.app1047550.FileDownloader.broadcast.CANCELLED";
    
    /**
     * The {@link Intent} action broadcasted when an error downloading a file occurs.
     */
    public static final String BROADCAST_ERROR =
        "com.mivorio.dev483435.app1047550.FileDownloader.broadcast.ERROR";
    
    /**
     * The {@link Intent} action broadcasted when a file starts downloading.
     */
    public static final String BROADCAST_DOWNLOADING =
        "com.mivorio.dev483435.app1047550.FileDownloader.broadcast.DOWNLOADING";

    /**
     * The {@link Intent} action broadcasted when a file is finished downloading.
     */
    public static final String BROADCAST_DOWNLOADED =
        "com.mivorio.dev483435.app1047550.FileDownloader.broadcast.DOWNLOADED";

    /**
     * The {@link Intent} action must contain this extra for downloading files.
     */
    public static final String EXTRA_FROM_URI =
        "com.mivorio.dev483435.app1047550.extra.FROM_URI";
    
    /**
     * The {@link Intent} action must contain this extra for downloading files.
     */
    public static final String EXTRA_TO_PATH =
        "com.mivorio.dev483435.app1047550.extra.TO_PATH";

    /**
     * The {@link Intent} action for downloading files can contain this extra.
     */
    public static final String EXTRA_ACCEPT_HEADER =
        "com.mivorio.dev483435.app1047550.extra.ACCEPT_HEADER";

    /**
     * The {@link Intent} action for downloading files can contain this extra.
     * Each mime-type in this list will be cause an exception if it is received in the
     * content-type header.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev483435.app1047550.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * The {@link Intent} action for downloading files can contain this extra to determine
     * if an existing file should be overwritten or not.
     */
    public static final String EXTRA_OVERWRITE =
        "com.mivorio.dev483435.app1047550.extra.OVERWRITE";

    /**
     * The {@link Intent} action for cancelling a download mus contain this extra along with
     * {@link #EXTRA_FROM_URI}. The timestamp should match the time specified with the same
     * extra for the action. If there is an intervening download from the same URL the cancel
     * action will be ignored.
     */
    public static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev483435.app1047550.extra.TIMESTAMP";

    /**
     * Broadcasted intents must contain this extra with {@link #BROADCAST_PROGRESS}.
     */
    public static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev483435.app1047550.extra.PROGRESS_BYTES";

    /**
     * Broadcasted intents must contain this extra with {@link #BROADCAST_PROGRESS}.
     */
    public static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev483435.app1047550.extra.TOTAL_BYTES";

    /**
     * Broadcasted intents must contain this extra with {@link #BROADCAST_ERROR}.
     */
    public static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE";

    //</editor-fold>
}
