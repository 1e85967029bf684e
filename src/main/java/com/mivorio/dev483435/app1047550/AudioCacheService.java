/*
 * Keeps a map of downloaded audio for one named cache file at a time, and drives separate worker
 * services (downloader, saver, loader, updater) through local broadcasts. onStartCommand turns
 * action intents into calls to startSave, startLoading, startDownload or deleteCache. The
 * receivers registered in onCreate take the workers' results, update the current map and send
 * matching AudioCache broadcasts. Shared state ties these together: currentFilename and cacheMap
 * name the active cache, savingFilename and loadingFilename mark requests in flight, queuedUrls
 * and activeDownloads decide when foreground mode ends, and lastChangeTime against lastSaveTime
 * decides whether a save is needed. The static cacheMaps table holds maps by filename so that they
 * outlive a switch of file.
 */
package com.mivorio.dev483435.app1047550;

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
 * Clients may start it with action intents or bind to it, in which case onBind hands them a
 * ServiceBinder wrapping this instance.
 */
public class AudioCacheService
  extends Service
  implements ActionDialogHelper
{
  /**
   * Static table of filename to map, shared by every instance. It is created lazily as a
   * ConcurrentHashMap in putCacheMap. startSaving stores the map here before starting
   * AudioCacheSaver, whose intent carries only the filename.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  LocalBroadcastManager broadcastManager;
  /**
   * Optional second receiver of status changes. itemListener forwards to it after broadcasting,
   * and only when it is non-null.
   */
  private ActionDialogHelper.StatusListener listener;
  /**
   * Counts startDownload calls not yet matched by downloadFinished. While it is above zero the
   * service stays in the foreground with the download notification.
   */
  private int activeDownloads;
  
  @Override // android.app.Service
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    // "notification" is the NOTIFICATION_SERVICE name. The manager is kept for the progress
    // updates in FileDownloaderReceiver.
    this.notificationManager = ((NotificationManager)getSystemService("notification"));
    // Notification channels exist only from API 26, so older devices post to the builder's
    // "audio_cache" id without one.
    if (Build.VERSION.SDK_INT >= 26) {
      // Importance 2 is IMPORTANCE_LOW, so progress updates make no sound. The lock-screen
      // visibility -1 below is VISIBILITY_SECRET.
      NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
      channel.setLockscreenVisibility(-1);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      this.notificationManager.createNotificationChannel(channel);
    }
    // The field initializer has normally already built a map at this point. This check only
    // replaces a null map or the shared EMPTY instance.
    if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
      this.cacheMap = new AudioCacheMap(this.mapListener);
    }
    // Attaching itemListener makes every state change send STATUS_CHANGE and move lastChangeTime
    // forward, which is what later marks the cache as needing a save.
    this.cacheMap.statusListener = this.itemListener;
    // Each receiver is registered only while its field is null, and onDestroy unregisters it and
    // nulls the field, so a receiver is never registered twice.
    if (this.downloaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.DOWNLOADING");
      filter.addAction("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
      }
    }
    if (this.saverReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.AudioCacheSaver.broadcast.SAVED");
      filter.addAction("com.mivorio.dev483435.app1047550.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev483435.app1047550.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.saverReceiver, filter);
        // An empty savingFilename means no save is in flight, so the first startSaving is not
        // rejected by its equality check.
        this.savingFilename = "";
      }
    }
    if (this.loaderReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.LOADED");
      filter.addAction("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
        // An empty loadingFilename means no load is in flight, so the first startLoading goes
        // ahead.
        this.loadingFilename = "";
      }
    }
    if (this.updaterReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev483435.app1047550.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction("com.mivorio.dev483435.app1047550.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction("com.mivorio.dev483435.app1047550.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
      }
    }
  }
  
  @Override // android.app.Service
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    String action = intent.getAction();
    // START only keeps the service running and does nothing else. SET_ITEM is ignored as well,
    // through the negated check below.
    if (!action.equals("com.mivorio.dev483435.app1047550.AudioCache.action.START")) {
      if (action.equals("com.mivorio.dev483435.app1047550.AudioCache.action.SAVE_CACHE"))
      {
        String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        // A missing or empty FILENAME extra falls back to the current cache file. If both are
        // empty, startSave ignores the request.
        if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0)) {
          filename = this.currentFilename;
        }
        // With ONLY_IF_CHANGED set, the save is skipped unless a status change came after the last
        // confirmed save.
        if ((!intent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.ONLY_IF_CHANGED", false)) || (hasChanged())) {
          startSave(filename);
        }
      }
      else if (action.equals("com.mivorio.dev483435.app1047550.AudioCache.action.LOAD_CACHE"))
      {
        String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        if (((filename == null) || (filename.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0)) {
          filename = this.currentFilename;
        }
        startLoading(filename);
      }
      else if (!action.equals("com.mivorio.dev483435.app1047550.AudioCache.action.SET_ITEM"))
      {
        if (action.equals("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD")) {
          startDownload(intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI"),
                  intent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.OVERWRITE", false),
                  intent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false),
                  (PendingIntent)intent.getParcelableExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE")) {
          // The FROM_URI extra is the cache key. deleteCache reports its result only through the
          // DELETED and ERROR broadcasts.
          deleteCache(intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI"));
        }
      }
    }
    // 2 is START_NOT_STICKY: the system does not restart the service with a null intent after
    // killing it.
    return 2;
  }
  
  /**
   * Called by AudioCacheMap when it deletes a cached file. Success sends DELETED with the URI and
   * path, failure sends ERROR with a formatted message.
   */
  private AudioCacheMap.DeleteListener mapListener = (uri, path, deleted) -> {
    if (deleted) {
      broadcastDeleted(uri, path);
      return;
    }
    broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, new Object[] { path }));
  };
  
  /**
   * Field initializers run in textual order, so mapListener must stay declared above this line.
   * Otherwise the map would be built with a null listener.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
  
  /**
   * Every state change of any entry stamps lastChangeTime. This keeps hasChanged true until the
   * saver next reports SAVED.
   */
  private ActionDialogHelper.StatusListener itemListener = (file, state) -> {
    lastChangeTime = System.currentTimeMillis();
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.STATUS_CHANGE");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev483435.app1047550.extra.STATUS", state.name());
    intent.putExtra("com.mivorio.dev483435.app1047550.extra.FILE", file);
    this.broadcastManager.sendBroadcast(intent);
    if (this.listener != null) {
      this.listener.onStatusChange(file, state);
    }
  };
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  
  /**
   * Saves the current file only when a status change is newer than the last confirmed save. It is
   * called when downloads stop and on destroy.
   */
  private void saveIfChanged() {
    if (hasChanged()) {
      System.currentTimeMillis();
      startSaving(currentFilename, cacheMap);
    }
  }
  
  private void startSave(String filename) {
    startSaving(filename, cacheMap);
  }
  
  private void startSaving(String filename, AudioCacheMap map) {
    // A request for the name already being saved is dropped until the saver reports SAVED,
    // CANCELLED or ERROR, which reset savingFilename. Empty names and a null map are ignored too.
    if ((filename != null) && (filename.length() > 0) && (map != null) && (!filename.equals(this.savingFilename)))
    {
      Intent intent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(filename, map);
      intent.putExtra("com.mivorio.dev483435.app1047550.extra.FILENAME", filename);
      this.savingFilename = filename;
      // The saver is started as a foreground service, so it can keep running when the app is in
      // the background.
      ContextCompat.startForegroundService(this, intent);
    }
  }
  
  /**
   * A request for the name already being loaded is dropped, and loadingFilename is cleared by the
   * loader receiver's results. If the name was waiting in pendingFilename, it is consumed here.
   */
  final void startLoading(String filename) {
    if ((filename != null) && (filename.length() > 0) && (!filename.equals(this.loadingFilename)))
    {
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev483435.app1047550.extra.FILENAME", filename);
      this.loadingFilename = filename;
      startService(intent);
      if (filename.equals(this.pendingFilename)) {
        this.pendingFilename = "";
      }
    }
  }
  
  /**
   * A null map removes the entry, and a null or empty filename is ignored.
   */
  public static void putCacheMap(String filename, AudioCacheMap map) {
    if ((filename != null) && (filename.length() > 0))
    {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null)
      {
        if (map != null)
        {
          cacheMaps.put(filename, map);
          return;
        }
        cacheMaps.remove(filename);
      }
    }
  }
  
  /**
   * Returns null for an empty name, before any map was stored, or when nothing is stored under the
   * name.
   */
  public static AudioCacheMap getCacheMap(String filename) {
    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
      return (AudioCacheMap)cacheMaps.get(filename);
    }
    return null;
  }
  
  /**
   * filename must be non-null. Asks the loader to merge another cache file into the current one
   * and delete it. The request is skipped for the current file and for names recorded by
   * markNotFound.
   */
  public final void startLoad(String filename) {
    if (filename.length() > 0)
    {
      int length = filename.length();
      boolean notFound = false;
      if (length > 0) {
        // Preferences file "AudioCacheService" in mode 0 (MODE_PRIVATE). markNotFound writes the
        // same "notfound_" keys.
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", 0);
        if (prefs != null) {
          notFound = prefs.getBoolean("notfound_" + filename, false);
        }
      }
      if ((notFound) || (filename.equals(this.currentFilename))) {
        return;
      }
      Intent intent = new Intent(this, AudioCacheLoader.class);
      intent.putExtra("com.mivorio.dev483435.app1047550.extra.FILENAME", filename);
      // MERGE_AND_DELETE sends the loader's answer down the merge branch of
      // AudioCacheLoaderReceiver. loadingFilename is not set here, so this request neither blocks
      // nor is blocked by startLoading.
      intent.putExtra("com.mivorio.dev483435.app1047550.extra.MERGE_AND_DELETE", true);
      startService(intent);
    }
  }
  
  /**
   * With no stored map, a fresh empty map is registered under the name and filled by a load.
   * Otherwise the stored map gets this service's listeners and, if merge is set, is merged
   * with the map being left.
   */
  private void switchTo(String filename, boolean merge) {
    AudioCacheMap map = getCacheMap(filename);
    if (map == null)
    {
      this.cacheMap = new AudioCacheMap(this.mapListener);
      this.cacheMap.statusListener = this.itemListener;
      putCacheMap(filename, this.cacheMap);
      // The empty map stands in until the loader answers. On LOADED for the current name the
      // receiver calls switchTo(filename, true) again, which takes the map then stored under the
      // name and merges the present one into it.
      startLoading(filename);
    }
    else
    {
      map.deleteListener = this.mapListener;
      map.statusListener = this.itemListener;
      if ((merge) && (this.cacheMap != null) && (map != this.cacheMap)) {
        // merge is called on the stored map with the map being left as its argument.
        map.merge(this.cacheMap);
      }
      this.cacheMap = map;
    }
    // currentFilename changes only after the map is in place, so the receivers' isCurrent checks
    // never pair the new name with the old map.
    this.currentFilename = filename;
  }
  
  /**
   * Example: going from "" to "a" calls switchTo("a", true), which keeps entries gathered while no
   * file was set. Going from "a" to "b" stores and saves the map under "a", then calls
   * switchTo("b", false) without merging. With a null map the save is skipped. filename must be
   * non-null.
   */
  public final void setCurrentFile(String filename) {
    if (filename.length() > 0)
    {
      if (this.cacheMap != null)
      {
        if (filename.equals(this.currentFilename)) {
          return;
        }
        if ((this.currentFilename == null) || (this.currentFilename.length() <= 0))
        {
          switchTo(filename, true);
          return;
        }
        putCacheMap(this.currentFilename, this.cacheMap);
        startSave(this.currentFilename);
      }
      switchTo(filename, false);
    }
  }
  
  /**
   * URIs with a download this service is tracking. The set is created on first use and dropped
   * again when it empties.
   */
  private Set<String> queuedUrls;
  private String currentFilename = "";
  /**
   * Set when the saver reports SAVED. With lastChangeTime it forms the dirty check: a change at
   * 1000 and a save at 1200 give false, and a further change at 1300 gives true.
   */
  private long lastSaveTime;
  /**
   * Stamped by every status change and by every completed load or merge-load.
   */
  private long lastChangeTime;
  /**
   * Name of the save in flight, or "" when idle. The saver's results are matched against it.
   */
  private String savingFilename;
  /**
   * Name of the load started by startLoading, or "" when idle. The loader's non-merge results are
   * matched against it.
   */
  private String loadingFilename;
  /**
   * Name to load once the current save ends. Each saver outcome starts it and then clears it.
   */
  private String pendingFilename = "";
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  
  private boolean hasChanged() {
    return this.lastChangeTime > this.lastSaveTime;
  }
  
  private void markQueued(String uri) {
    if (this.queuedUrls == null) {
      this.queuedUrls = new ArraySet<>();
    }
    this.queuedUrls.add(uri);
  }
  
  final boolean isQueued(String uri) {
    // A null URI is never queued, and before any download the set is null, so both give false.
    if ((this.queuedUrls != null) && (uri != null)) {
      return this.queuedUrls.contains(uri);
    }
    return false;
  }
  
  private void unmarkQueued(String uri) {
    if (this.queuedUrls != null)
    {
      this.queuedUrls.remove(uri);
      // Setting the set back to null lets isQueued short-circuit when nothing is running.
      if (this.queuedUrls.isEmpty()) {
        this.queuedUrls = null;
      }
    }
  }
  
  // Leaves the foreground state and saves the cache once no download is running.
  private void downloadFinished() {
    // Example: with two downloads the counter is 2. The first finish leaves 1 and the notification
    // stays. The second leaves 0, which saves if needed and removes the notification. Clamping at
    // 0 absorbs surplus calls, such as those from results for URIs that were never counted.
    this.activeDownloads -= 1;
    if (this.activeDownloads <= 0)
    {
      this.activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }
  
  public final boolean download(String uri) {
    return startDownload(uri, false, false, null);
  }
  
  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return this.notificationBuilder;
  }
  
  public final boolean startDownload(String uri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
    // A repeat request for a URI already in flight returns true without touching the counter or
    // the notification.
    if (isQueued(uri)) {
      return true;
    }
    Notification notification = getNotificationBuilder().setContentText("").build();
    // The counter and the foreground notification are raised before the checks. Every early exit
    // below therefore calls downloadFinished, and the queued path leaves the matching call to a
    // later downloader or updater result.
    this.activeDownloads += 1;
    // The same notification id is reused for the progress updates posted in
    // FileDownloaderReceiver.
    startForeground(R.id.audio_download_notification, notification);
    if ((this.cacheMap != null) && (uri != null) && (uri.length() > 0))
    {
      // Unless forceDownload is set, a cached entry whose file still exists is reported READY
      // without downloading. A missing file falls through to a new download.
      if ((!forceDownload) && (this.cacheMap.isCached(uri)))
      {
        String path = this.cacheMap.getFilePath(uri);
        if (new File(path).exists())
        {
          this.cacheMap.setState(uri, CacheItem.CacheState.READY);
          Intent intent = new Intent();
          intent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.ALREADY_IN_CACHE");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", uri);
          intent.putExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH", path);
          this.broadcastManager.sendBroadcast(intent);
          downloadFinished();
          return true;
        }
      }
      // With caching disabled, or with no map or an empty URI, the method undoes the counter and
      // returns false.
      if (CacheSettings.isCacheEnabled())
      {
        this.cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
        // The directory is created first so that the downloader can write to the path built next.
        new File(this.cacheMap.getDirectory()).mkdirs();
        String path = this.cacheMap.createFilePath(uri);
        // The path is stored in the map before the intent is built, so getFilePath below returns
        // it and later deletes can find it.
        this.cacheMap.setPath(uri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH", this.cacheMap.getFilePath(uri));
        // The downloader is asked for audio content, and text/html is listed below as
        // unacceptable.
        intent.putExtra("com.mivorio.dev483435.app1047550.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that is current at start. FileDownloaderReceiver
        // compares this tag with currentFilename to decide whether the result belongs to the
        // current map or goes to the updater.
        intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        intent.putExtra("com.mivorio.dev483435.app1047550.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        // The downloader always gets OVERWRITE false, because forceDownload only bypasses the
        // cache check above.
        intent.putExtra("com.mivorio.dev483435.app1047550.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.mivorio.dev483435.app1047550.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The URI is marked only after the downloader is started, and it stays queued until a
        // DOWNLOADED, CANCELLED or ERROR result removes it.
        markQueued(uri);
        return true;
      }
    }
    downloadFinished();
    return false;
  }
  
  public final void cancelDownload(String uri) {
    if ((this.cacheMap != null) && (uri != null) && (uri.length() > 0))
    {
      CacheItem.CacheState state = this.cacheMap.getState(uri);
      // Only entries still waiting or downloading are cancelled. The outcome comes back as the
      // downloader's CANCELLED broadcast, which ends the foreground count.
      if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING))
      {
        Intent intent = new Intent("com.mivorio.dev483435.app1047550.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", uri);
        intent.putExtra("com.mivorio.dev483435.app1047550.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.mivorio.dev483435.app1047550.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        startService(intent);
      }
    }
  }
  
  public final boolean deleteCache(String uri) {
    // Returns true whenever the entry is cached and caching is enabled, even if the path is empty
    // or the delete later fails. The real outcome comes only by broadcast.
    if ((this.cacheMap != null) && (uri != null) && (uri.length() > 0) && (CacheSettings.isCacheEnabled()) && (this.cacheMap.isCached(uri)))
    {
      String path = this.cacheMap.getFilePath(uri);
      if ((path != null) && (path.length() > 0))
      {
        if (new File(path).exists())
        {
          // The deletion runs asynchronously. The callback reads cacheMap when it runs, so it
          // updates whichever map is current at that time.
          new FileDeleteTask(deleted -> {
            if (deleted)
            {
              this.cacheMap.setFlag(uri, false);
              this.cacheMap.setState(uri, CacheItem.CacheState.READY);
              broadcastDeleted(uri, path);
              return;
            }
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, new Object[] { path }));
          }).execute(new String[] { path });
        }
        else
        {
          // If the file is already gone, the entry is reset without any DELETED broadcast.
          this.cacheMap.setFlag(uri, false);
          this.cacheMap.setState(uri, CacheItem.CacheState.READY);
        }
      }
      return true;
    }
    return false;
  }
  
  public final CacheItem getItem(String uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.getItem(uri);
    }
    // Without a map, callers get CacheItem.empty() rather than null.
    return CacheItem.empty();
  }
  
  public final boolean isComplete(String uri)
  {
    if (this.cacheMap != null) {
      return this.cacheMap.isComplete(uri);
    }
    return false;
  }
  
  public final boolean isCached(String uri)
  {
    if (this.cacheMap != null) {
      return this.cacheMap.isCached(uri);
    }
    return false;
  }
  
  public final void setFlag(String uri, boolean cached) {
    if (this.cacheMap != null) {
      this.cacheMap.setFlag(uri, cached);
    }
  }
  
  public final void setProgress2(String uri, int progress) {
    if (this.cacheMap != null) {
      this.cacheMap.setProgress(uri, progress);
    }
  }
  
  public final void setStatus(String uri, CacheItem.CacheState state) {
    if (this.cacheMap != null) {
      this.cacheMap.setState(uri, state);
    }
  }
  
  public final String getFilePath(String uri) {
    if (this.cacheMap != null) {
      return this.cacheMap.getFilePath(uri);
    }
    // Without a map, callers get "" rather than null.
    return "";
  }
  
  @Override // android.app.Service
  public void onDestroy()
  {
    // Receivers are removed first, so no worker result can reach the service while it tears down.
    if (this.downloaderReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
      this.downloaderReceiver = null;
    }
    if (this.saverReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.saverReceiver);
      this.saverReceiver = null;
      this.savingFilename = "";
    }
    if (this.loaderReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.loaderReceiver);
      this.loaderReceiver = null;
      this.loadingFilename = "";
    }
    if (this.updaterReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.updaterReceiver);
      this.updaterReceiver = null;
    }
    // The save must start before cacheMap is nulled, since startSaving needs the map.
    saveIfChanged();
    if (this.cacheMap != null)
    {
      // Detaching the listeners stops maps still held in the static cacheMaps from calling back
      // into this instance.
      this.cacheMap.statusListener = null;
      this.cacheMap.deleteListener = null;
    }
    this.cacheMap = null;
    super.onDestroy();
  }
  
  @Override // android.app.Service
  public void onLowMemory() {
    super.onLowMemory();
  }
  
  @Override // android.app.Service
  public void onTaskRemoved(Intent intent) {
    super.onTaskRemoved(intent);
  }
  
  @Override // android.app.Service
  public boolean onUnbind(Intent intent) {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }
  
  @Override // android.app.Service
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }
  
  final void broadcastDownloaded(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.DOWNLOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH", path);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.LOADED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev483435.app1047550.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.CANCELLED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev483435.app1047550.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  final void broadcastDeleted(String uri, String path) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.DELETED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", uri);
    intent.putExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH", path);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Sends ERROR with an empty FILE extra and no message, unlike broadcastErrorMessage.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev483435.app1047550.extra.FILE", "");
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Same ERROR action as broadcastError, but it also carries the URI and a readable message.
   */
  final void broadcastErrorMessage(String uri, String message) {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE", message);
    intent.putExtra("com.mivorio.dev483435.app1047550.extra.FILE", uri);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * The flag is persisted with apply, which writes in the background. startLoad checks it so that
   * a merged or missing file is never requested again.
   */
  private static void markNotFound(Context context, String filename) {
    if ((filename != null) && (filename.length() > 0))
    {
      SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", 0);
      if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
        {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }
  
  /**
   * Handles loader results. With MERGE_AND_DELETE, the map loaded for filename must already be in
   * cacheMaps under filename, otherwise nothing happens. It is merged with the current map, becomes the
   * current map under currentFilename, its file is deleted, and the name is marked not found so
   * startLoad never reads it again.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        if ((filename != null) && (filename.length() > 0))
        {
          if (intent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.MERGE_AND_DELETE", false))
          {
            // Merge the loaded map into the current one, then delete its file.
            boolean merged = false;
            // A merge answer for the current file itself is ignored.
            if (!filename.equals(AudioCacheService.this.currentFilename))
            {
              AudioCacheMap map = getCacheMap(filename);
              if (map != null)
              {
                map.deleteListener = AudioCacheService.this.mapListener;
                map.statusListener = AudioCacheService.this.itemListener;
                // The loaded map receives the current map's entries, and then it becomes the
                // current map.
                if ((map != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                  map.merge(AudioCacheService.this.cacheMap);
                }
                AudioCacheService.this.cacheMap = map;
                // It is stored under currentFilename, not under the loaded name, so the merged
                // result replaces the current file's entry.
                putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                // The loaded cache file is resolved in the app's private files directory.
                File file = AudioCacheService.this.getFileStreamPath(filename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                  // MergeDeleteCallback takes no action on the result, so a failed delete goes
                  // unreported.
                  new FileDeleteTask(new MergeDeleteCallback(AudioCacheService.this, path)).execute(new String[] { path });
                }
                // The name is marked even if its file was already missing, so startLoad skips it
                // from now on.
                markNotFound(AudioCacheService.this, filename);
                if (cacheMaps != null) {
                  cacheMaps.remove(filename);
                }
                merged = true;
              }
            }
            // If nothing was merged, no LOADED broadcast is sent.
            if (merged)
            {
              // Marking a change makes the next saveIfChanged write the merged map under the
              // current name.
              AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              return;
            }
          }
          else if (filename.equals(AudioCacheService.this.currentFilename))
          {
            // switchTo picks up the map now stored under the name and merges the entries gathered
            // while loading into it.
            switchTo(filename, true);
            if (filename.equals(AudioCacheService.this.pendingFilename)) {
              AudioCacheService.this.pendingFilename = "";
            }
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            AudioCacheService.this.loadingFilename = "";
          }
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        // Only the load started by startLoading is reported. Cancelled merge loads are ignored.
        if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
        {
          broadcastCancelled(filename);
          AudioCacheService.this.loadingFilename = "";
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        // A missing file for a merge request is recorded so that startLoad never asks for it
        // again. No error is broadcast.
        if (intent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.MERGE_AND_DELETE", false))
        {
          markNotFound(AudioCacheService.this, filename);
          return;
        }
        if ((filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
        {
          broadcastError();
          AudioCacheService.this.loadingFilename = "";
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        // Errors in merge loads are silent, and only a failed startLoading load is reported.
        if ((!intent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.MERGE_AND_DELETE", false)) && (filename != null) && (filename.equals(AudioCacheService.this.loadingFilename)))
        {
          broadcastError();
          AudioCacheService.this.loadingFilename = "";
        }
      }
    }
  }
  
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev483435.app1047550.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        // A result for any other name is ignored, and savingFilename stays set.
        if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename)))
        {
          // Stamped when the result arrives, so hasChanged turns false until the next status
          // change.
          AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.SAVED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.dev483435.app1047550.extra.FILENAME", filename);
          AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
          AudioCacheService.this.savingFilename = "";
          // A name waiting for this save to finish is loaded now. The CANCELLED and ERROR branches
          // below do the same.
          if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0))
          {
            startLoading(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          }
        }
      }
      else if ("com.mivorio.dev483435.app1047550.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename)))
        {
          broadcastCancelled(filename);
          AudioCacheService.this.savingFilename = "";
          if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0))
          {
            startLoading(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          }
        }
      }
      else if ("com.mivorio.dev483435.app1047550.AudioCacheSaver.broadcast.ERROR".equals(action))
      {
        String filename = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        if ((filename != null) && (filename.equals(AudioCacheService.this.savingFilename)))
        {
          broadcastError();
          AudioCacheService.this.savingFilename = "";
          if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0))
          {
            startLoading(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          }
        }
      }
    }
  }
  
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev483435.app1047550.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        // KEY holds the downloaded URI and PATH holds its file, as set when FileDownloaderReceiver
        // started the updater.
        String uri = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.KEY");
        if ((uri != null) && (uri.length() > 0))
        {
          String path = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.PATH");
          if (intent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false))
          {
            PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
              try
              {
                autoplayIntent.send();
              }
              catch (PendingIntent.CanceledException ignored) {}
            }
          }
          // For a URI this service tracked, this result is what ends its foreground count. For
          // others it only broadcasts DOWNLOADED.
          if (AudioCacheService.this.isQueued(uri))
          {
            AudioCacheService.this.unmarkQueued(uri);
            AudioCacheService.this.broadcastDownloaded(uri, path);
            AudioCacheService.this.downloadFinished();
            return;
          }
          AudioCacheService.this.broadcastDownloaded(uri, path);
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.KEY");
        // A cancelled or failed update still releases a tracked URI and ends its foreground count.
        if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.isQueued(uri)))
        {
          AudioCacheService.this.unmarkQueued(uri);
          AudioCacheService.this.downloadFinished();
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.KEY");
        if ((uri != null) && (uri.length() > 0) && (AudioCacheService.this.isQueued(uri)))
        {
          AudioCacheService.this.unmarkQueued(uri);
          AudioCacheService.this.downloadFinished();
        }
      }
    }
  }
  
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String cacheFilename = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.AUDIO_CACHE_FILENAME");
      // isCurrent is true when the download was started for the cache file that is current now.
      // Otherwise a result is applied only if the current map also holds the URI as complete.
      boolean isCurrent = (cacheFilename != null) && (cacheFilename.equals(currentFilename));
      if ("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (cacheMap.isComplete(uri))))
        {
          String toPath = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH");
          cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
          // Marking the URI queued makes startDownload treat a repeat request as already running.
          markQueued(uri);
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.DOWNLOADING");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", uri);
          broadcast.putExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH", toPath);
          AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
        }
      }
      if ("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          if ((isCurrent) || (cacheMap.isComplete(uri)))
          {
            String toPath = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH");
            // Marks the entry as cached before the DOWNLOADED state change is broadcast.
            cacheMap.setFlag(uri, true);
            cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
            if (intent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false))
            {
              PendingIntent autoplayIntent = (PendingIntent)intent.getParcelableExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT");
              if (autoplayIntent != null) {
                try
                {
                  autoplayIntent.send();
                }
                catch (PendingIntent.CanceledException ignored) {}
              }
            }
            // Evaluated before unmarkQueued, because unmarking changes what isQueued returns.
            boolean finished = (isCurrent) || (isQueued(uri));
            unmarkQueued(uri);
            broadcastDownloaded(uri, toPath);
            if (finished) {
              downloadFinished();
            }
          }
          // The download was tagged with another cache file, so the updater records it in that
          // file. This also happens when the current map already handled it above.
          if (!isCurrent)
          {
            // The download belongs to another cache file: let the updater record it there.
            String toPath = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH");
            if ((cacheFilename != null) && (!cacheFilename.isEmpty()) && (toPath != null) && (!toPath.isEmpty()))
            {
              Intent updaterIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                // All of the downloader's extras are copied, and the updater-specific ones are
                // then set on top.
                updaterIntent.putExtras(intent.getExtras());
              }
              updaterIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUDIO_CACHE_FILENAME", cacheFilename);
              updaterIntent.putExtra("com.mivorio.dev483435.app1047550.extra.KEY", uri);
              updaterIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
            }
          }
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (cacheMap.isComplete(uri))))
        {
          long progress = intent.getLongExtra("com.mivorio.dev483435.app1047550.extra.PROGRESS_BYTES", 0L);
          long total = intent.getLongExtra("com.mivorio.dev483435.app1047550.extra.TOTAL_BYTES", 0L);
          String toPath = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH");
          String name = "";
          if (toPath != null)
          {
            // Takes the text after the last separator. Example: "/cache/abc.mp3" gives "abc.mp3",
            // and a path without a separator is used whole.
            int separator = toPath.lastIndexOf('/');
            if (separator < 0) {
              separator = toPath.lastIndexOf('\\');
            }
            name = separator >= 0 ? toPath.substring(separator + 1) : toPath;
          }
          // The long byte counts are narrowed to int for the notification's progress bar.
          Notification notification = getNotificationBuilder().setContentText(name).setProgress((int)total, (int)progress, false).build();
          notificationManager.notify(R.id.audio_download_notification, notification);
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (cacheMap.isComplete(uri))))
        {
          cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
          // The foreground count ends only for current-file downloads or tracked URIs. The ERROR
          // branch below uses the same rule.
          if ((isCurrent) || (isQueued(uri)))
          {
            unmarkQueued(uri);
            downloadFinished();
          }
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.ERROR".equals(action))
      {
        String uri = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (cacheMap.isComplete(uri))))
        {
          cacheMap.setState(uri, CacheItem.CacheState.ERROR);
          String errorMessage = intent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
          // With a message from the downloader it is sent in a new ERROR broadcast. Without one,
          // the plain broadcastError is used.
          if ((errorMessage != null) && (errorMessage.length() > 0))
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.ERROR");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.mivorio.dev483435.app1047550.extra.FILE", errorMessage);
            AudioCacheService.this.broadcastManager.sendBroadcast(broadcast);
          }
          else
          {
            AudioCacheService.this.broadcastError();
          }
          if ((isCurrent) || (isQueued(uri)))
          {
            unmarkQueued(uri);
            downloadFinished();
          }
        }
      }
    }
  }
}
