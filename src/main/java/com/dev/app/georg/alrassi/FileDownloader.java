/*
 * Downloads one file per start request on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's own extras. onHandleIntent reads the source
 * URI and target path, downloadFile holds a Wi-Fi lock around Fetcher.fetch, and ProgressListener
 * turns fetch callbacks into PROGRESS broadcasts. A CANCEL request is acted on at once in
 * onStartCommand on the main thread. It sets the volatile cancelled flag shared with the worker
 * and the listener, then stops the service. The outcomes broadcast are DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR and CANCELLED.
 */
package com.dev.app.georg.alrassi;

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

public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;

    /**
     * These describe the running download. They are written on the worker thread and read by
     * onStartCommand to match cancel requests, and volatile makes those writes visible across
     * threads.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Set for each fetch. Cancel paths raise its own flag so that the running fetch sees the stop
     * through onProgress.
     */
    ProgressListener listener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Raises both cancel flags so that a fetch still running on the worker stops at its next
        // progress callback.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; it is no download request.
        if ("com.dev.app.georg.alrassi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.dev.app.georg.alrassi.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.dev.app.georg.alrassi.extra.TO_PATH");
        String accept = intent.getStringExtra("com.dev.app.georg.alrassi.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.dev.app.georg.alrassi.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing file is replaced unless the request turns
        // this off.
        boolean overwrite = intent.getBooleanExtra("com.dev.app.georg.alrassi.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File out = downloadFile(fromUri, toPath, accept, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancel raised during the fetch turns even a returned
        // file into a CANCELLED broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }
        // A null result means downloadFile has already sent an ERROR broadcast.
        if (out != null) {
            broadcastDownloaded(fromUri, out.getAbsolutePath(), intent);
        }
    }

    /**
     * Resolves the target file and fetches into it. It returns that file, or null after
     * broadcasting an error for an IOException, while other exceptions propagate to the caller.
     */
    private File downloadFile(String fromUri, String toPath, String accept, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory target gets a file name guessed from the URI. For example, a URI ending in
        // /docs/report.pdf gives report.pdf inside that directory.
        if (file.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // With overwrite off, an existing file counts as done: there is no fetch and no
        // DOWNLOADING or PROGRESS broadcast, yet onHandleIntent still reports DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }
        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // The lock is not reference counted, so the one release in finally frees it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String toFullPath = file.getAbsolutePath();
            broadcastDownloading(fromUri, toFullPath, intent);
            // The listener gets its own copy of the request so that progress broadcasts carry the
            // same extras as the other broadcasts.
            listener = new ProgressListener(fromUri, new Intent(intent));
            Fetcher.fetch(fromUri, file, accept, unacceptableMimeTypes, listener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // Runs on success and on failure alike, so the lock never outlives the fetch.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued. This lets a cancel take effect while an
     * earlier download is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.dev.app.georg.alrassi.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.dev.app.georg.alrassi.extra.TIMESTAMP", 0L);
                // A cancel matches by time unless either stamp is 0. With the running download
                // stamped 400, a request stamped 500 or 400 cancels it, and one stamped 300 does
                // not.
                boolean cancelThis = timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp;
                // A cancel request without a URI cancels whatever download is running
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && cancelThis) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // Reports the running URI, not the requested one, together with the cancel
                    // request's extras.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each broadcast starts from the request's extras and then overwrites the URI and path keys.
     * Receivers can therefore tie it to the request that caused it.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dev.app.georg.alrassi.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dev.app.georg.alrassi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dev.app.georg.alrassi.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dev.app.georg.alrassi.extra.PROGRESS_BYTES", progressBytes);
        broadcast.putExtra("com.dev.app.georg.alrassi.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dev.app.georg.alrassi.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dev.app.georg.alrassi.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String error, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dev.app.georg.alrassi.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.dev.app.georg.alrassi.extra.ERROR_MESSAGE", error);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dev.app.georg.alrassi.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Bridges Fetcher's progress callbacks to PROGRESS broadcasts. Its cancelled flag is raised
     * from the main thread and checked on every callback.
     */
    private final class ProgressListener implements Fetcher.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent sourceIntent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent sourceIntent) {
            this.fromUri = fromUri;
            this.sourceIntent = sourceIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Worked values: a 100 MiB total gives 5,242,880 bytes (5 MiB). A 10 MiB total gives
         * 524,288, which is raised to 2,097,152. Before setTotalBytes the total is 0, so the
         * threshold is 2 MiB.
         */
        @Override
        public final int getUpdateThreshold() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }
    }
}
