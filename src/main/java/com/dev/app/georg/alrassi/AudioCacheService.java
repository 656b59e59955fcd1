package com.dev.app.georg.alrassi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains audio cache files and downloads audio files into the current cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

  // Interface with which StatusListeners can be notified of certain events.
  private StatusListener listener;
  // The currently used cache of audio files.
  AudioCacheMap cache;
  // Broadcast communication.
  LocalBroadcastManager broadcastManager;
  // Builds the notification that informs the user about the downloading status.
  private NotificationCompat.Builder notificationBuilder;
  /**
   * Obtained in onCreate; used there to create the channel on API 26 and later, and by the
   * PROGRESS handler to update the download notification.
   */
  private NotificationManager notificationManager;
  // Receives broadcasts about downloading files.
  private FileDownloaderReceiver downloaderReceiver;
  // The number of active downloads.
  private int activeDownloads;
  // Pending saving or loading activities.
  private AudioCacheSaverReceiver saverReceiver;
  /**
   * Each receiver field is non-null only while it is registered with broadcastManager.
   */
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Description of the cache file that the map in cache belongs to; empty until setCurrentFile or
   * a load sets it. Save and load requests with an empty FILENAME fall back to it, and each
   * download is tagged with it so the receivers can tell which file a result belongs to.
   */
  private String currentFilename = "";
  /**
   * A file to load once the running save ends; the saver receiver loads it and clears it, and
   * loadFile clears it when it starts that same file.
   */
  private String queuedFilename = "";
  /**
   * Guards loadFile against starting a second load of the same file; it is null before onCreate,
   * empty afterwards, and is reset when the load ends.
   */
  private String loadingFilename;
  /**
   * saveCache skips a filename equal to this, so only one save per name runs at a time; saver
   * results for any other name are ignored.
   */
  private String savingFilename;
  /**
   * URIs whose download was started here or reported as downloading. The set is created lazily and
   * set back to null when it empties, so every check must allow null.
   */
  private Set<String> pendingDownloads;
  // To track if there are unsaved changes.
  private long lastChangeTime;
  /**
   * isModified compares changes against this. Only a SAVED result for the running save moves it.
   */
  private long lastSaveTime;
  // When the running save started; changes made after it may be missing from that save.
  private long saveStartTime;

  // HashMap of caches associated with their respective file descriptions
  private static Map<String, AudioCacheMap> caches;

  // Callback method when AudioCacheMap has deleted a file.
  private AudioCacheMap.DeleteListener deleteCallback =
      new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String fileDesc, String filePath, boolean success) {
          // Turns the map's delete outcome into a DELETED broadcast, or into an ERROR broadcast
          // carrying a localized message that names the path.
          if (success) {
            broadcastDeleted(fileDesc, filePath);
          } else {
            broadcastFileError(fileDesc, getString(R.string.unable_to_delete_file, filePath));
          }
        }
      };

  // Callback method when AudioCacheMap changes status of a file.
  private StatusListener cacheListener =
      new StatusListener() {
        @Override
        public final void onStatusChanged(String fileDesc, CacheItem.CacheState status) {
          // Set flag for unsaved changes.
          lastChangeTime = System.currentTimeMillis();
          // Broadcast status changes.
          Intent intent = new Intent();
          intent.setAction("com.dev.app.georg.alrassi.AudioCache.broadcast.STATUS_CHANGE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          // The state travels as its enum constant name, so a receiver has to turn it back with
          // CacheState.valueOf.
          intent.putExtra("com.dev.app.georg.alrassi.extra.STATUS", status.name());
          intent.putExtra("com.dev.app.georg.alrassi.extra.FILE", fileDesc);
          broadcastManager.sendBroadcast(intent);

          // Notify the listener about changes.
          if (listener != null) {
            // Forwarded only after the broadcast has been sent, and only to the optional
            // StatusListener field.
            listener.onStatusChanged(fileDesc, status);
          }
        }
      };

  public AudioCacheService() {
    // The field initializers for both callbacks run before this body, so deleteCallback is already
    // set here. The map exists before onCreate, but it gets its status listener only in onCreate.
    cache = new AudioCacheMap(deleteCallback);
  }

  /**
   * Adds or replaces the map for a non-empty description, or removes that entry when cache is
   * null; a null or empty description does nothing. Because the table is static, a map stays
   * reachable after the service that registered it has been destroyed.
   */
  public static void registerCache(String description, AudioCacheMap cache) {
    // Safety first.
    if (description == null || description.length() <= 0) {
      return;
    }
    // Initialize cache list, if needed.
    if (caches == null) {
      // ConcurrentHashMap rejects null keys and values; the guard above and the remove branch
      // below keep nulls out of it.
      caches = new ConcurrentHashMap<>();
    }
    if (caches == null) {
      return;
    }
    // Add or remove a cache from the list
    if (cache != null) {
      caches.put(description, cache);
    } else {
      caches.remove(description);
    }
  }

  // Gets a cache associated with a description, if there is one.
  public static AudioCacheMap getCache(String description) {
    // Safety first.
    if (description != null && description.length() > 0 && caches != null) {
      return caches.get(description);
    }
    return null;
  }

  // The shared cache when it keeps a downloaded copy of the uri, else null.
  static AudioCacheMap getDownloadedCache(String uri) {
    // Returns null in two cases: when no shared map is registered, and when the registered one
    // does not report this uri as downloaded.
    AudioCacheMap cache = getCache(SetRingtoneService.SHARED_CACHE);
    return cache != null && cache.isDownloaded(uri) ? cache : null;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    broadcastManager = LocalBroadcastManager.getInstance(this);

    notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // Notification channels exist only from API 26 on. The id audio_cache must match the one used
    // in getNotificationBuilder, and the low importance, the hidden lock screen entry and the lack
    // of badge, lights and vibration keep download progress unobtrusive.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }

    // Sets the static directory field shared by all AudioCacheMap instances to audio_cache inside
    // the app's private files directory. It runs on every create, so the path is set before any
    // download in this instance.
    AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();
    // The constructor's map is kept unless it was cleared or is the EMPTY instance. The status
    // listener is attached only here because cacheListener sends through broadcastManager, which
    // was first obtained just above.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap(deleteCallback);
    }
    cache.statusListener = cacheListener;

    // Set up receiver for file downloading events.
    if (downloaderReceiver == null) {
      // A receiver is registered only while its field is null, so running this twice on one
      // instance cannot register it twice; onDestroy unregisters it and nulls the field again.
      IntentFilter downloadedFilter =
          new IntentFilter("com.dev.app.georg.alrassi.FileDownloader.broadcast.DOWNLOADED");
      downloadedFilter.addAction("com.dev.app.georg.alrassi.FileDownloader.broadcast.DOWNLOADING");
      downloadedFilter.addAction("com.dev.app.georg.alrassi.FileDownloader.broadcast.PROGRESS");
      downloadedFilter.addAction("com.dev.app.georg.alrassi.FileDownloader.broadcast.CANCELLED");
      downloadedFilter.addAction("com.dev.app.georg.alrassi.FileDownloader.broadcast.ERROR");
      downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
      }
    }

    // Set up receiver to get notified of pending saving activities.
    if (saverReceiver == null) {
      IntentFilter saverFilter =
          new IntentFilter("com.dev.app.georg.alrassi.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.dev.app.georg.alrassi.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.dev.app.georg.alrassi.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        broadcastManager.registerReceiver(saverReceiver, saverFilter);
        // Starting from empty means no save is treated as running.
        savingFilename = "";
      }
    }

    // Set up receiver to get notified of pending loading activities.
    if (loaderReceiver == null) {
      IntentFilter loaderFilter =
          new IntentFilter("com.dev.app.georg.alrassi.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.dev.app.georg.alrassi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter.addAction("com.dev.app.georg.alrassi.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.dev.app.georg.alrassi.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        loadingFilename = "";
      }
    }

    // Set up a receiver for other Audio Cache activities.
    if (updaterReceiver == null) {
      // Listens for AudioCacheUpdater results about downloads that finished for a cache file other
      // than the current one.
      IntentFilter updaterFilter =
          new IntentFilter("com.dev.app.georg.alrassi.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter.addAction("com.dev.app.georg.alrassi.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.dev.app.georg.alrassi.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Clean up broadcast receivers.
    if (downloaderReceiver != null) {
      broadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      broadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFilename = "";
    }
    if (loaderReceiver != null) {
      broadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFilename = "";
    }
    if (updaterReceiver != null) {
      broadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }

    // This runs after the receivers are gone, so the SAVED reply to this last save is never
    // handled. savingFilename was just reset, so this save starts even when a save of the same
    // file is still running.
    saveIfModified();
    if (cache != null) {
      // The map may stay in the static table after the service is gone, and both listeners point
      // back into this instance, so they are detached here.
      cache.statusListener = null;
      cache.deleteListener = null;
    }
    cache = null;

    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Each bind wraps this instance in a new binder, through which clients call the public methods
    // directly.
    return new ServiceBinder<AudioCacheService>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again later.
    return true;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  /**
   * An empty FILENAME falls back to currentFilename. ONLY_IF_CHANGED skips the save when nothing
   * changed since the start of the last save that reported SAVED. START_NOT_STICKY keeps the
   * system from recreating the service after it is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the action. START and SET_ITEM only make sure the service is running, which
    // also runs onCreate the first time; an unknown action does nothing.
    String action = intent.getAction();

    if (action.equals("com.dev.app.georg.alrassi.AudioCache.action.START")) {
      // Nothing to do.
    } else if (action.equals("com.dev.app.georg.alrassi.AudioCache.action.SAVE_CACHE")) {
      String filename = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FILENAME");
      if ((filename == null || filename.length() == 0)
          && currentFilename != null
          && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      boolean onlyIfChanged =
          intent.getBooleanExtra("com.dev.app.georg.alrassi.extra.ONLY_IF_CHANGED", false);
      // Example: lastChangeTime 1500 and lastSaveTime 1000 leads to a save, while equal values
      // skip it. Without ONLY_IF_CHANGED the save always starts.
      if (!onlyIfChanged || isModified()) {
        // If filename is still empty because there was no extra and no current file, saveCache
        // returns without doing anything.
        saveFile(filename);
      }
    } else if (action.equals("com.dev.app.georg.alrassi.AudioCache.action.LOAD_CACHE")) {
      String filename = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FILENAME");
      if ((filename == null || filename.length() == 0)
          && currentFilename != null
          && currentFilename.length() > 0) {
        filename = currentFilename;
      }
      // loadFile ignores an empty name and a file that is already loading.
      loadFile(filename);
    } else if (action.equals("com.dev.app.georg.alrassi.AudioCache.action.SET_ITEM")) {
      // Nothing to do.
    } else if (action.equals("com.dev.app.georg.alrassi.AudioCache.action.DOWNLOAD")) {
      String fromUri = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FROM_URI");
      boolean overwrite = intent.getBooleanExtra("com.dev.app.georg.alrassi.extra.OVERWRITE", false);
      boolean autoplay = intent.getBooleanExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY", false);
      PendingIntent autoplayIntent =
          intent.getParcelableExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY_INTENT");
      // The boolean result of download is dropped here; the sender learns the outcome only through
      // broadcasts.
      download(fromUri, overwrite, autoplay, autoplayIntent);
    } else if (action.equals("com.dev.app.georg.alrassi.AudioCache.action.DELETE")) {
      String fromUri = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FROM_URI");
      deleteCachedFile(fromUri);
    }

    return START_NOT_STICKY;
  }

  // Starts loading a cache file, unless it is already being loaded
  final void loadFile(String filename) {
    // Returns quietly for an empty name and for the file already loading, so repeated requests
    // start one AudioCacheLoader. The LOADED result switches maps only if the name then equals
    // currentFilename.
    if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.dev.app.georg.alrassi.extra.FILENAME", filename);
      // Set before the service is started, so a request for the same file that arrives while this
      // load runs is filtered out by the check above.
      loadingFilename = filename;
      startService(intent);

      // If this was the queued file, make sure to clear it
      if (filename.equals(queuedFilename)) {
        queuedFilename = "";
      }
    }
  }

  // Does whatever is necessary when a file starts or finishes loading
  private void switchCache(String description, boolean doSave) {

    // doSave true keeps the entries of the map in cache. If no map is registered for description,
    // the present map is registered under that name; otherwise the present map's entries are
    // merged into the registered one. With doSave false and no registered map, a fresh empty map
    // replaces cache.
    AudioCacheMap newCache = getCache(description);

    // Need to make a new cache, unless the temporary cache is kept with its entries
    if (newCache == null) {
      if (!doSave) {
        cache = new AudioCacheMap(deleteCallback);
      }
      cache.statusListener = cacheListener;
      // Registering before the load means that when LOADED arrives and switchCache runs again,
      // getCache finds this map and takes the else branch below.
      registerCache(description, cache);
      // The file on disk fills the map later. The call does nothing when this file is already
      // loading, which is the case when this is reached from the LOADED handler.
      loadFile(description);
    }
    // Cache already exists, so just switch
    else {
      // A registered map may carry callbacks from an earlier service instance or none at all, so
      // this instance's callbacks are attached before it becomes current.
      newCache.deleteListener = deleteCallback;
      newCache.statusListener = cacheListener;
      // Transfer cache files from temporary cache to new cache
      if (doSave && cache != null && newCache != cache) {
        // Skipped when both are the same map, which is what happens when LOADED arrives for a map
        // that the branch above registered.
        newCache.mergeFrom(cache);
      }
      cache = newCache;
    }

    // Set in both branches after the map change, so download results tagged with this name count
    // as current.
    currentFilename = description;
  }

  final void broadcastError() {
    // A generic error: FILE is empty and there is no ERROR_MESSAGE. It is used when no
    // file-specific message is available.
    Intent intent = new Intent();
    intent.setAction("com.dev.app.georg.alrassi.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dev.app.georg.alrassi.extra.FILE", "");
    broadcastManager.sendBroadcast(intent);
  }

  // Handles the changing of the current cache file
  public final void setCurrentFile(String description) {
    // description must not be null; an empty description is ignored.
    if (description.length() > 0) {
      // First, deal with the current cache file (save it if needed)
      // But only when a current file was already loaded, otherwise, ignore
      if (cache != null) {
        // When a map exists there are three cases. The same file returns at once. A named current
        // file is registered and saved, and then a fresh map is made for the new file. With no
        // current file yet, the existing map and its entries are adopted under the new
        // description.
        if (description.equals(currentFilename)) {
          return;
        } else if (currentFilename != null && currentFilename.length() > 0) {
          // The save runs in AudioCacheSaver after this method returns, while switchCache below
          // replaces cache at once; registering keeps the old map reachable under its own name.
          registerCache(currentFilename, cache);
          saveFile(currentFilename);
        } else {
          switchCache(description, true);
          return;
        }
      }
      // Also reached when cache is null, for example after onDestroy; doSave false then gives a
      // fresh map if none is registered.
      switchCache(description, false);
    }
  }

  private void saveFile(String filename) {
    saveCache(filename, cache);
  }

  private void saveCache(String filename, AudioCacheMap cache) {
    // Skips an empty name, a null map and a name whose save is still running.
    if (filename == null || filename.length() <= 0 || cache == null) {
      return;
    }

    if (filename.equals(savingFilename)) {
      return;
    }

    Intent intent = new Intent(this, AudioCacheSaver.class);
    // The map is registered under the filename before the saver is started.
    registerCache(filename, cache);
    intent.putExtra("com.dev.app.georg.alrassi.extra.FILENAME", filename);
    savingFilename = filename;
    // Example: a save starts at 2000, a change comes at 2100, and SAVED arrives at 2300.
    // lastSaveTime becomes 2000, so isModified stays true for the change made at 2100.
    saveStartTime = System.currentTimeMillis();
    // On API 26 and later, a service started this way must call startForeground shortly after it
    // starts.
    ContextCompat.startForegroundService(this, intent);
  }

  // Gets the cache item of a file
  public final CacheItem getItem(String fileDesc) {
    // Returns CacheItem.empty() rather than null when no map is current.
    return cache != null ? cache.getItem(fileDesc) : CacheItem.empty();
  }

  // Checks to see if a file is known to the current cache
  public final boolean isInCache(String fileDesc) {
    return cache != null && cache.contains(fileDesc);
  }

  // Changes the status of a cached file
  public final void setItemState(String fileDesc, CacheItem.CacheState state) {
    // Calls are dropped without a current map, which is the case after onDestroy.
    if (cache != null) {
      cache.setState(fileDesc, state);
    }
  }

  public final void setItemFlag(String fileDesc, boolean isMarked) {
    if (cache != null) {
      // isMarked is stored as the item's downloaded flag, which download, isCached and
      // deleteCachedFile read.
      cache.setDownloaded(fileDesc, isMarked);
    }
  }

  // Checks if a file is currently downloading
  final boolean isPendingDownload(String fromUri) {
    // Null-safe for both the lazily created set and the uri.
    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
  }

  // Starts downloading a file, if it isn't already in cache
  public final boolean downloadFile(String fromUri) {
    return download(fromUri, false, false, null);
  }

  // The actual downloading of files
  public final boolean download(
      String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    // A URI that is already pending returns true without starting a second download or counting it
    // again.
    if (isPendingDownload(fromUri)) {
      return true;
    }

    // Only handle downloads when a cache file is available and the download URI is valid
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      // If the file is already in cache (and overwriting is not enforced), get it from cache
      if (!overwrite && cache.isDownloaded(fromUri)) {
        // The downloaded flag alone is not enough: the local file must still exist. Otherwise the
        // code falls through and downloads the file again into a newly made path.
        String targetPath = cache.getLocalPath(fromUri);
        File file = new File(targetPath);
        if (file.exists()) {
          // Sets the item to READY and sends ALREADY_IN_CACHE with the path, so listeners can use
          // the file at once; no notification or count is involved.
          cache.setState(fromUri, CacheItem.CacheState.READY);
          Intent intent = new Intent();
          intent.setAction("com.dev.app.georg.alrassi.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", fromUri);
          intent.putExtra("com.dev.app.georg.alrassi.extra.TO_PATH", targetPath);
          broadcastManager.sendBroadcast(intent);
          return true;
        }
      }
      // Only download if the cache is enabled
      if (CacheSettings.isCacheEnabled()) {
        cache.setState(fromUri, CacheItem.CacheState.QUEUED);
        // Counted and shown only for a download that is started, so every count has its result.
        Notification notification = getNotificationBuilder().setContentText("").build();
        // Each started download adds one here. The receivers take it off again on DOWNLOADED,
        // CANCELLED or ERROR, and the service leaves the foreground when the count reaches zero.
        activeDownloads++;
        // All downloads share one notification id, so there is a single notification, which
        // PROGRESS broadcasts update in place.
        startForeground(R.id.audio_download_notification, notification);

        // Make sure directory exists to download files to
        File path = new File(cache.getDirectory());
        // The result of mkdirs is ignored; it is also false when the directory already exists.
        path.mkdirs();

        // Start downloading but first make up a local filename...
        String targetPath = cache.createLocalPath(fromUri);
        cache.setLocalPath(fromUri, targetPath);

        // Set up the download intent
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", fromUri);
        intent.putExtra("com.dev.app.georg.alrassi.extra.TO_PATH", cache.getLocalPath(fromUri));
        intent.putExtra("com.dev.app.georg.alrassi.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY", autoplay);
        // Tags the download with the file that is current now. By the time the result arrives
        // another file may be current, which the receiver checks through this extra.
        intent.putExtra("com.dev.app.georg.alrassi.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.dev.app.georg.alrassi.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.dev.app.georg.alrassi.extra.OVERWRITE", false);
        ArrayList<String> rejectedMimeTypes = new ArrayList<>();
        rejectedMimeTypes.add("text/html");
        intent.putStringArrayListExtra(
            "com.dev.app.georg.alrassi.extra.UNACCEPTABLE_MIME_TYPES", rejectedMimeTypes);

        // Start downloading it
        startService(intent);

        // Marked pending only after the start, so a repeated request for the same URI returns
        // early at the top.
        addPendingDownload(fromUri);
        return true;
      }
    }
    // false means nothing was started: there is no map, the URI is empty, or caching is disabled
    // and there is no usable local copy.
    return false;
  }

  private void addPendingDownload(String fromUri) {
    if (pendingDownloads == null) {
      // The set is created on first use; the receivers set it back to null when it empties.
      pendingDownloads = new ArraySet<>();
    }
    pendingDownloads.add(fromUri);
  }

  // Cancel downloading a specific file.
  public final void cancelDownload(String fromUri) {
    // Only cancel downloads when a cache file is available and the download URI is valid
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      // Only QUEUED or DOWNLOADING items get a cancel request. The pending set and the count are
      // changed later by the CANCELLED handler, not here.
      CacheItem.CacheState state = cache.getState(fromUri);
      if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
        Intent intent =
            new Intent(
                "com.dev.app.georg.alrassi.FileDownloader.action.CANCEL",
                null,
                getApplicationContext(),
                FileDownloader.class);
        intent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", fromUri);
        intent.putExtra("com.dev.app.georg.alrassi.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.dev.app.georg.alrassi.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
      }
    }
  }

  // Deletes a cached file
  public final boolean deleteCachedFile(final String fromUri) {

    // Returns true whenever these guards pass, even when the path is empty or the deletion later
    // fails; the real outcome arrives as a DELETED or ERROR broadcast.
    if (cache != null
        && fromUri != null
        && fromUri.length() > 0
        && CacheSettings.isCacheEnabled()
        && cache.isDownloaded(fromUri)) {
      final String targetPath = cache.getLocalPath(fromUri);
      if (targetPath != null && targetPath.length() > 0) {
        File file = new File(targetPath);
        if (file.exists()) {
          // The task may end after onDestroy has cleared cache, so it keeps the map it started with.
          final AudioCacheMap deleteCache = cache;
          FileDeleteTask deleteTask =
              new FileDeleteTask(
                  new FileDeleteTask.DeleteCallback() {
                    @Override
                    public final void onDeleted(boolean result) {
                      // Only a successful delete clears the downloaded flag and sets the item to
                      // READY; a failure leaves both as they were.
                      if (result) {
                        deleteCache.setDownloaded(fromUri, false);
                        deleteCache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastDeleted(fromUri, targetPath);
                      } else {
                        broadcastFileError(
                            fromUri, getString(R.string.unable_to_delete_file, targetPath));
                      }
                    }
                  });
          // The deletion runs in FileDeleteTask, and the callback above reports its result.
          deleteTask.execute(targetPath);
        } else {
          // A flag without a file on disk is cleared at once, with no broadcast.
          cache.setDownloaded(fromUri, false);
          cache.setState(fromUri, CacheItem.CacheState.READY);
        }
      }

      return true;
    }
    return false;
  }

  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.dev.app.georg.alrassi.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", fromUri);
    // Carries the same extras as ALREADY_IN_CACHE, so listeners can handle both the same way.
    intent.putExtra("com.dev.app.georg.alrassi.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction("com.dev.app.georg.alrassi.AudioCache.broadcast.DELETED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", fromUri);
    intent.putExtra("com.dev.app.georg.alrassi.extra.TO_PATH", toPath);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastFileError(String fileDesc, String errorMessage) {
    Intent intent = new Intent();
    intent.setAction("com.dev.app.georg.alrassi.AudioCache.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // FILE holds the uri or description, and ERROR_MESSAGE holds the text that broadcastError
    // leaves out.
    intent.putExtra("com.dev.app.georg.alrassi.extra.ERROR_MESSAGE", errorMessage);
    intent.putExtra("com.dev.app.georg.alrassi.extra.FILE", fileDesc);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.dev.app.georg.alrassi.AudioCache.broadcast.LOADED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dev.app.georg.alrassi.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.dev.app.georg.alrassi.AudioCache.broadcast.CANCELLED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.dev.app.georg.alrassi.extra.FILENAME", filename);
    broadcastManager.sendBroadcast(intent);
  }

  public final String getFilePath(String fileDesc) {
    // Returns an empty string, not null, when no map is current.
    return cache != null ? cache.getLocalPath(fileDesc) : "";
  }

  public final boolean isCached(String fileDesc) {
    return cache != null && cache.isDownloaded(fileDesc);
  }

  // Loads another cache file to merge it into the current one, unless it was not found before
  public final void preloadFile(String description) {
    // description must not be null. A file marked as not found in the AudioCacheService
    // preferences is never requested again, and the current file is skipped.
    if (description.length() > 0) {
      boolean notFound = false;
      if (description.length() > 0) {
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs != null) {
          notFound = prefs.getBoolean("notfound_" + description, false);
        }
      }
      if (!notFound && !description.equals(currentFilename)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.dev.app.georg.alrassi.extra.FILENAME", description);
        // With MERGE_AND_DELETE the loaded map takes the current entries and becomes the current
        // map under currentFilename, and its own file is deleted. Without it, the loaded file
        // would become the current file.
        intent.putExtra("com.dev.app.georg.alrassi.extra.MERGE_AND_DELETE", true);
        startService(intent);
      }
    }
  }

  private static void markNotFound(Context context, String description) {
    if (description != null && description.length() > 0) {
      // Writes notfound_ plus the description as true; apply() commits asynchronously. preloadFile
      // reads the same key.
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + description, true);
          editor.apply();
        }
      }
    }
  }

  // Updates the download progress of a cached file.
  public final void setItemProgress(String fileDesc, int percentComplete) {
    if (cache != null) {
      // Dropped when no map is current; percentComplete is passed on unchanged.
      cache.setProgress(fileDesc, percentComplete);
    }
  }

  // Keeps the playback position of a file, from which a later play starts.
  public final void setPosition(String fileDesc, int position) {
    if (cache != null) {
      cache.setPosition(fileDesc, position);
      // Marks the cache as modified directly, so a later saveIfModified or ONLY_IF_CHANGED save
      // writes the new position.
      lastChangeTime = System.currentTimeMillis();
    }
  }

  // Checks if current cache file needs to be saved
  private boolean isModified() {
    // Both times are wall-clock milliseconds and start at 0, so a new instance counts as
    // unmodified until its first change.
    return lastChangeTime > lastSaveTime;
  }

  private void saveIfModified() {
    // Write cache file if needed
    if (isModified()) {
      // Saves under currentFilename; when that is empty, saveCache does nothing and the changes
      // stay only in memory.
      saveCache(currentFilename, cache);
    }
  }

  private NotificationCompat.Builder getNotificationBuilder() {
    // Built once and then reused, so content text and progress set by one call remain in the next
    // build unless they are overwritten. The channel id matches the one created in onCreate.
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }

  /**
   * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
   * tagged with another cache file. KEY carries the uri and PATH the local path.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.dev.app.georg.alrassi.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String fromUri = intent.getStringExtra("com.dev.app.georg.alrassi.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          String toPath = intent.getStringExtra("com.dev.app.georg.alrassi.extra.PATH");
          boolean autoplay = intent.getBooleanExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY", false);
          if (autoplay) {
            PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try {
                // A cancelled PendingIntent is ignored, and the download still counts as finished.
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException exc) {
              }
            }
          }

          // Only a URI that is still pending lowers the count, so a duplicate report cannot lower
          // it twice. DOWNLOADED is broadcast in both branches.
          if (isPendingDownload(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(fromUri, toPath);

            activeDownloads--;
            // The count is floored at zero. Reaching zero saves pending changes and removes the
            // foreground notification; the true argument removes it as well.
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfModified();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(fromUri, toPath);
          }
        }
      } else if ("com.dev.app.georg.alrassi.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        // CANCELLED and ERROR only undo the pending entry and the count; nothing is broadcast for
        // them here.
        String fromUri = intent.getStringExtra("com.dev.app.georg.alrassi.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isPendingDownload(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfModified();
              stopForeground(true);
            }
          }
        }
      } else if ("com.dev.app.georg.alrassi.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.dev.app.georg.alrassi.extra.KEY");
        if (fromUri != null && fromUri.length() > 0) {
          if (isPendingDownload(fromUri)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;

              saveIfModified();
              stopForeground(true);
            }
          }
        }
      }
    }
  }

  /**
   * Acts only on results for the name in savingFilename, so results for earlier saves or for other
   * names are dropped. Each outcome clears savingFilename and then starts any queued load.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dev.app.georg.alrassi.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          // Only SAVED moves lastSaveTime, and it moves to when that save started, not to now.
          lastSaveTime = saveStartTime;
          Intent intent2 = new Intent();
          intent2.setAction("com.dev.app.georg.alrassi.AudioCache.broadcast.SAVED");
          intent2.addCategory(Intent.CATEGORY_DEFAULT);
          intent2.putExtra("com.dev.app.georg.alrassi.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(intent2);
          savingFilename = "";

          if (queuedFilename != null && queuedFilename.length() > 0) {
            // loadFile clears queuedFilename itself when it starts the file; the assignment that
            // follows also covers the case where loadFile ignored the name because it was already
            // loading.
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.dev.app.georg.alrassi.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastCancelled(filename);
          savingFilename = "";

          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      } else if ("com.dev.app.georg.alrassi.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FILENAME");
        if (filename != null && filename.equals(savingFilename)) {
          broadcastError();
          savingFilename = "";

          if (queuedFilename != null && queuedFilename.length() > 0) {
            loadFile(queuedFilename);
            queuedFilename = "";
          }
        }
      }
    }
  }

  /**
   * Handles AudioCacheLoader results, both for regular loads started by loadFile and for preloads
   * started with MERGE_AND_DELETE.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dev.app.georg.alrassi.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FILENAME");
        // A LOADED without a name is dropped.
        if (filename == null || filename.length() <= 0) {
          return;
        }

        boolean mergeAndDelete =
            intent.getBooleanExtra("com.dev.app.georg.alrassi.extra.MERGE_AND_DELETE", false);
        // Preload results for a file other than the current one: the map looked up in the static
        // table takes the current entries and becomes cache under currentFilename. Its file is
        // then deleted and marked as not found, so preloadFile never requests it again.
        if (mergeAndDelete) {
          if (filename.length() > 0 && !filename.equals(currentFilename)) {
            // If it's not the current cache, just merge and delete files
            // First get the cache and replace their callbacks.
            AudioCacheMap loadCache = getCache(filename);
            // If no map is registered under that name, nothing happens.
            if (loadCache != null) {
              loadCache.deleteListener = deleteCallback;
              loadCache.statusListener = cacheListener;
              // Transfer audio files from currently loaded cache
              if (loadCache != cache && cache != null) {
                loadCache.mergeFrom(cache);
              }
              cache = loadCache;
              // Registered under the current name, so saves of currentFilename write the merged
              // map.
              registerCache(currentFilename, cache);
              // Delete the merged cache file
              File file = getFileStreamPath(filename);
              final String targetPath = file.getAbsolutePath();
              if (file.exists()) {
                // The result of the delete is not acted upon.
                FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean result) {}
                      });
                deleteTask.execute(targetPath);
              }
              // Remember this so we don't load this cache again in the future
              markNotFound(AudioCacheService.this, filename);
              if (caches != null) {
                // Removed from the static table, so getCache no longer returns the merged map
                // under its old name.
                caches.remove(filename);
              }

              // Set flag for unsaved changes.
              lastChangeTime = System.currentTimeMillis();
              // Broadcast loaded status.
              broadcastLoaded(filename);
            }
          }

          // Any other case: Ignore this particular message (it's outdated)
        } else {
          // A regular load is applied only while its file is still current; if setCurrentFile has
          // moved on, the result is dropped. switchCache with doSave true merges entries gathered
          // during the load into the loaded map.
          if (filename.equals(currentFilename)) {
            switchCache(filename, true);
            if (filename.equals(queuedFilename)) {
              queuedFilename = "";
            }
            // Set flag for unsaved changes.
            lastChangeTime = System.currentTimeMillis();

            // Cache was loaded, so broadcast this
            broadcastLoaded(filename);
            // Cleared last, so the loadFile call inside switchCache still sees this file as
            // loading and does not start it again.
            loadingFilename = "";
          }
        }
      } else if ("com.dev.app.georg.alrassi.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FILENAME");
        // Only a cancel of the file that is loading is reported.
        if (filename != null && filename.equals(loadingFilename)) {
          broadcastCancelled(filename);
          loadingFilename = "";
        }
      } else if ("com.dev.app.georg.alrassi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FILENAME");

        boolean mergeAndDelete =
            intent.getBooleanExtra("com.dev.app.georg.alrassi.extra.MERGE_AND_DELETE", false);
        // A preload that found no file is marked so it is not requested again, and nothing is
        // broadcast. A regular load that found no file reports a generic error.
        if (mergeAndDelete) {
          // Remember this so we don't load this cache again in the future
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      } else if ("com.dev.app.georg.alrassi.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FILENAME");

        boolean mergeAndDelete =
            intent.getBooleanExtra("com.dev.app.georg.alrassi.extra.MERGE_AND_DELETE", false);
        // Errors from preloads are dropped without marking, so the file can be tried again.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(loadingFilename)) {
            broadcastError();
            loadingFilename = "";
          }
        }
      }
    }
  }

  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String downloadCacheFilename = intent.getStringExtra("com.dev.app.georg.alrassi.extra.AUDIO_CACHE_FILENAME");
      // A result applies when the download was tagged with the file that is current now, or when
      // the current map already knows the uri.
      boolean isCurrentFile = downloadCacheFilename != null && downloadCacheFilename.equals(currentFilename);

      if ("com.dev.app.georg.alrassi.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        String fromUri = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cache.contains(fromUri)) {
            String toPath = intent.getStringExtra("com.dev.app.georg.alrassi.extra.TO_PATH");

            cache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
            // A set keeps one copy, so a uri that download already added is unchanged.
            addPendingDownload(fromUri);

            broadcastDownloading(fromUri, toPath);
          }
        }
      }
      if ("com.dev.app.georg.alrassi.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        String fromUri = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cache.contains(fromUri)) {

            String toPath = intent.getStringExtra("com.dev.app.georg.alrassi.extra.TO_PATH");

            // The downloaded flag set here is what download, isCached and deleteCachedFile check
            // later.
            cache.setDownloaded(fromUri, true);
            cache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

            boolean autoplay = intent.getBooleanExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY", false);
            if (autoplay) {
              PendingIntent autoplayIntent =
                  intent.getParcelableExtra("com.dev.app.georg.alrassi.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException exc) {
                }
              }
            }

            // Taken before the uri leaves pendingDownloads, because isPendingDownload is false
            // afterwards.
            boolean lowersActiveCount = isCurrentFile || isPendingDownload(fromUri);
            if (pendingDownloads != null) {
              pendingDownloads.remove(fromUri);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }

            broadcastDownloaded(fromUri, toPath);

            if (lowersActiveCount) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;

                saveIfModified();
                stopForeground(true);
              }
            }
          }
          // A download tagged with another cache file is also handed to AudioCacheUpdater with all
          // the original extras plus the cache name, KEY and PATH. This happens even when the
          // current map has just been updated above, and the reply arrives at
          // AudioCacheUpdaterReceiver.
          if (!isCurrentFile) {
            String toPath = intent.getStringExtra("com.dev.app.georg.alrassi.extra.TO_PATH");
            if (downloadCacheFilename != null
                && !downloadCacheFilename.isEmpty()
                && fromUri != null
                && !fromUri.isEmpty()
                && toPath != null
                && !toPath.isEmpty()) {
              Intent intent2 =
                  new Intent(
                      "com.dev.app.georg.alrassi.AudioCacheUpdater.action.SET_DOWNLOADED",
                      null,
                      getApplicationContext(),
                      AudioCacheUpdater.class);
              if (intent != null) {
                intent2.putExtras(intent.getExtras());
              }
              intent2.putExtra("com.dev.app.georg.alrassi.extra.AUDIO_CACHE_FILENAME", downloadCacheFilename);
              intent2.putExtra("com.dev.app.georg.alrassi.extra.KEY", fromUri);
              intent2.putExtra("com.dev.app.georg.alrassi.extra.PATH", toPath);

              // Started as a foreground service, so it must call startForeground soon after it
              // starts on API 26 and later.
              ContextCompat.startForegroundService(AudioCacheService.this, intent2);
            }
          }
        }
      } else if ("com.dev.app.georg.alrassi.FileDownloader.broadcast.PROGRESS".equals(action)) {
        String fromUri = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cache.contains(fromUri)) {
            // Missing byte counts default to 0, and both are cast to int for setProgress.
            long progress = intent.getLongExtra("com.dev.app.georg.alrassi.extra.PROGRESS_BYTES", 0);
            long total = intent.getLongExtra("com.dev.app.georg.alrassi.extra.TOTAL_BYTES", 0);
            String filename = "";
            String toPath = intent.getStringExtra("com.dev.app.georg.alrassi.extra.TO_PATH");
            if (toPath != null) {
              // Example: a TO_PATH of /x/audio_cache/a.mp3 shows a.mp3. A backslash is looked for
              // only when there is no slash, and a path with neither separator is shown whole.
              int pos = toPath.lastIndexOf('/');

              if (pos < 0) {
                pos = toPath.lastIndexOf('\\');
              }
              if (pos >= 0) filename = toPath.substring(pos + 1);
              else filename = toPath;
            }
            Notification notification =
                getNotificationBuilder()
                    .setContentText(filename)
                    .setProgress((int) (total), (int) (progress), false)
                    .build();

            // Uses the same id as startForeground, so it replaces the foreground notification
            // instead of adding a second one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
      } else if ("com.dev.app.georg.alrassi.FileDownloader.broadcast.CANCELLED".equals(action)) {
        String fromUri = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cache.contains(fromUri)) {

            // The state is set even for a repeated cancel; only the count change below is guarded.
            cache.setState(fromUri, CacheItem.CacheState.CANCELLED);

            // Only downloads still pending lower the count, so each one is counted down once
            // although FileDownloader may report a cancel twice.
            if (isPendingDownload(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }

              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;

                saveIfModified();
                stopForeground(true);
              }
            }
          }
        }
      } else if ("com.dev.app.georg.alrassi.FileDownloader.broadcast.ERROR".equals(action)) {
        String fromUri = intent.getStringExtra("com.dev.app.georg.alrassi.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (isCurrentFile || cache.contains(fromUri)) {
            cache.setState(fromUri, CacheItem.CacheState.ERROR);

            String errorMessage = intent.getStringExtra("com.dev.app.georg.alrassi.extra.ERROR_MESSAGE");
            // A message from FileDownloader goes out as a file-specific error; without one, the
            // generic error is sent.
            if (errorMessage != null && errorMessage.length() > 0) {
              broadcastFileError(fromUri, errorMessage);
            } else {
              broadcastError();
            }

            // As with DOWNLOADED, an error for the current file lowers the count even when the uri
            // is no longer pending; the floor at zero keeps the count from going negative.
            if (isCurrentFile || isPendingDownload(fromUri)) {
              if (pendingDownloads != null) {
                pendingDownloads.remove(fromUri);
                if (pendingDownloads.isEmpty()) {
                  pendingDownloads = null;
                }
              }

              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;

                saveIfModified();
                stopForeground(true);
              }
            }
          }
        }
      }
    }

    /**
     * Relays the downloader's DOWNLOADING report as an AudioCache broadcast with the same uri and
     * path.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
      Intent intent = new Intent();
      intent.setAction("com.dev.app.georg.alrassi.AudioCache.broadcast.DOWNLOADING");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.dev.app.georg.alrassi.extra.FROM_URI", fromUri);
      intent.putExtra("com.dev.app.georg.alrassi.extra.TO_PATH", toPath);
      broadcastManager.sendBroadcast(intent);
    }
  }
}
