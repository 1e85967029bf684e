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
 * Owns the AudioCacheMap for currentFilename. It starts FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, and relays their results as local AudioCache broadcasts.
 * It stays in the foreground while downloads are counted.
 */
public class AudioCacheService
  extends Service
  implements ActionDialogHelper
{
  /**
   * Static, so it is shared by every service instance and lives as long as the process. Keyed by
   * cache file name and created lazily by putCacheMap. startSaving registers the map here before
   * it starts the saver, whose intent carries only the file name.
   */
  private static Map<String, AudioCacheMap> cacheMaps;
  LocalBroadcastManager broadcastManager;
  private ActionDialogHelper.StatusListener listener;
  /**
   * Incremented by startDownload and decremented by downloadFinished, which clamps it at zero.
   */
  private int activeDownloads;
  
  @Override // android.app.Service
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
    this.notificationManager = ((NotificationManager)getSystemService("notification"));
    // Notification channels exist only from API 26. Importance 2 is low, lockscreen visibility -1
    // is secret, and badges, lights and vibration are off.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel localNotificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), 2);
      localNotificationChannel.setLockscreenVisibility(-1);
      localNotificationChannel.setShowBadge(false);
      localNotificationChannel.enableLights(false);
      localNotificationChannel.enableVibration(false);
      this.notificationManager.createNotificationChannel(localNotificationChannel);
    }
    if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
      this.cacheMap = new AudioCacheMap(this.mapListener);
    }
    // itemListener is still null when the field initializer above runs, so it is attached here
    // once the instance is fully constructed.
    this.cacheMap.statusListener = this.itemListener;
    if (this.downloaderReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.DOWNLOADED");
      localIntentFilter.addAction("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.DOWNLOADING");
      localIntentFilter.addAction("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.PROGRESS");
      localIntentFilter.addAction("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.CANCELLED");
      localIntentFilter.addAction("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.ERROR");
      // Every broadcast this service relies on adds DEFAULT, and an intent matches a filter only
      // if the filter lists all of the intent's categories.
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.downloaderReceiver = new FileDownloaderReceiver();
      if (this.downloaderReceiver != null) {
        this.broadcastManager.registerReceiver(this.downloaderReceiver, localIntentFilter);
      }
    }
    if (this.saverReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.AudioCacheSaver.broadcast.SAVED");
      localIntentFilter.addAction("com.mivorio.dev483435.app1047550.AudioCacheSaver.broadcast.CANCELLED");
      localIntentFilter.addAction("com.mivorio.dev483435.app1047550.AudioCacheSaver.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.saverReceiver = new AudioCacheSaverReceiver();
      if (this.saverReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.saverReceiver, localIntentFilter);
        // An empty name lets startSaving's duplicate check pass for the first save.
        this.savingFilename = "";
      }
    }
    if (this.loaderReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.LOADED");
      localIntentFilter.addAction("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      localIntentFilter.addAction("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.CANCELLED");
      localIntentFilter.addAction("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.loaderReceiver = new AudioCacheLoaderReceiver();
      if (this.loaderReceiver != null)
      {
        this.broadcastManager.registerReceiver(this.loaderReceiver, localIntentFilter);
        this.loadingFilename = "";
      }
    }
    if (this.updaterReceiver == null)
    {
      IntentFilter localIntentFilter = new IntentFilter("com.mivorio.dev483435.app1047550.AudioCacheUpdater.broadcast.SAVED");
      localIntentFilter.addAction("com.mivorio.dev483435.app1047550.AudioCacheUpdater.broadcast.CANCELLED");
      localIntentFilter.addAction("com.mivorio.dev483435.app1047550.AudioCacheUpdater.broadcast.ERROR");
      localIntentFilter.addCategory("android.intent.category.DEFAULT");
      this.updaterReceiver = new AudioCacheUpdaterReceiver();
      if (this.updaterReceiver != null) {
        this.broadcastManager.registerReceiver(this.updaterReceiver, localIntentFilter);
      }
    }
  }
  
  @Override // android.app.Service
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // getAction is dereferenced without a check. Returning 2 (START_NOT_STICKY) means the system
    // never restarts the service with a null intent.
    String action = paramIntent.getAction();
    // START and SET_ITEM do nothing beyond having the service created and running.
    if (!action.equals("com.mivorio.dev483435.app1047550.AudioCache.action.START")) {
      if (action.equals("com.mivorio.dev483435.app1047550.AudioCache.action.SAVE_CACHE"))
      {
        String str = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        // An empty or missing name falls back to currentFilename. If both are empty, startSave
        // ignores the request.
        if (((str == null) || (str.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0)) {
          str = this.currentFilename;
        }
        // With ONLY_IF_CHANGED, the save runs only when a status change is newer than the last
        // confirmed save.
        if ((!paramIntent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.ONLY_IF_CHANGED", false)) || (hasChanged())) {
          startSave(str);
        }
      }
      else if (action.equals("com.mivorio.dev483435.app1047550.AudioCache.action.LOAD_CACHE"))
      {
        String str = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        if (((str == null) || (str.length() == 0)) && (this.currentFilename != null) && (this.currentFilename.length() > 0)) {
          str = this.currentFilename;
        }
        startLoading(str);
      }
      else if (!action.equals("com.mivorio.dev483435.app1047550.AudioCache.action.SET_ITEM"))
      {
        if (action.equals("com.mivorio.dev483435.app1047550.AudioCache.action.DOWNLOAD")) {
          startDownload(paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI"),
                  paramIntent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.OVERWRITE", false),
                  paramIntent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false),
                  (PendingIntent)paramIntent.getParcelableExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev483435.app1047550.AudioCache.action.DELETE")) {
          deleteCache(paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI"));
        }
      }
    }
    return 2;
  }
  
  /**
   * The third argument reports whether the file was deleted. True sends DELETED; false sends ERROR
   * with a readable message.
   */
  private AudioCacheMap.DeleteListener mapListener = (paramAnonymousString1, paramAnonymousString2, paramAnonymousBoolean) -> {
    if (paramAnonymousBoolean) {
      broadcastDeleted(paramAnonymousString1, paramAnonymousString2);
      return;
    }
    broadcastErrorMessage(paramAnonymousString1, getString(R.string.unable_to_delete_file, new Object[] { paramAnonymousString2 }));
  };
  
  /**
   * Built during construction, so it only sees mapListener because that field is declared above;
   * moving this line above mapListener would hand the map a null delete listener. itemListener is
   * declared below, which is why onCreate attaches it separately.
   */
  AudioCacheMap cacheMap = new AudioCacheMap(this.mapListener);
  
  /**
   * Every status change stamps lastChangeTime, so hasChanged() stays true until the next SAVED.
   * The change is rebroadcast locally and forwarded to any listener.
   */
  private ActionDialogHelper.StatusListener itemListener = (file, state) -> {
    lastChangeTime = System.currentTimeMillis();
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.STATUS_CHANGE");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.STATUS", state.name());
    localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FILE", file);
    this.broadcastManager.sendBroadcast(localIntent);
    if (this.listener != null) {
      this.listener.onStatusChange(file, state);
    }
  };
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  
  private void saveIfChanged() {
    if (hasChanged()) {
      System.currentTimeMillis();
      startSaving(currentFilename, cacheMap);
    }
  }
  
  private void startSave(String paramString) {
    startSaving(paramString, cacheMap);
  }
  
  /**
   * Only one save per file name at a time. A second request for the name in savingFilename is
   * dropped rather than queued; the saver receiver clears the name on SAVED, CANCELLED or ERROR.
   * Under the platform rule for startForegroundService, the started service must call
   * startForeground soon after.
   */
  private void startSaving(String paramString, AudioCacheMap paramAudioCacheMap) {
    if ((paramString != null) && (paramString.length() > 0) && (paramAudioCacheMap != null) && (!paramString.equals(this.savingFilename)))
    {
      Intent localIntent = new Intent(this, AudioCacheSaver.class);
      putCacheMap(paramString, paramAudioCacheMap);
      localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FILENAME", paramString);
      this.savingFilename = paramString;
      ContextCompat.startForegroundService(this, localIntent);
    }
  }
  
  /**
   * Skips a name that is already loading. Clearing a matching pendingFilename stops the saver
   * receiver from starting the same load again.
   */
  final void startLoading(String paramString) {
    if ((paramString != null) && (paramString.length() > 0) && (!paramString.equals(this.loadingFilename)))
    {
      Intent localIntent = new Intent(this, AudioCacheLoader.class);
      localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FILENAME", paramString);
      this.loadingFilename = paramString;
      startService(localIntent);
      if (paramString.equals(this.pendingFilename)) {
        this.pendingFilename = "";
      }
    }
  }
  
  /**
   * A null map removes the entry; a null or empty name is ignored.
   */
  public static void putCacheMap(String paramString, AudioCacheMap paramAudioCacheMap) {
    if ((paramString != null) && (paramString.length() > 0))
    {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<>();
      }
      if (cacheMaps != null)
      {
        if (paramAudioCacheMap != null)
        {
          cacheMaps.put(paramString, paramAudioCacheMap);
          return;
        }
        cacheMaps.remove(paramString);
      }
    }
  }
  
  public static AudioCacheMap getCacheMap(String paramString) {
    if ((paramString != null) && (paramString.length() > 0) && (cacheMaps != null)) {
      return (AudioCacheMap)cacheMaps.get(paramString);
    }
    return null;
  }
  
  /**
   * paramString must be non-null. Asks the loader to merge another cache file into the current one
   * and delete it. The request is skipped for the current file and for names recorded by
   * markNotFound.
   */
  public final void startLoad(String paramString) {
    if (paramString.length() > 0)
    {
      int i = paramString.length();
      boolean bool1 = false;
      if (i > 0) {
        SharedPreferences localSharedPreferences = getSharedPreferences("AudioCacheService", 0);
        if (localSharedPreferences != null) {
          bool1 = localSharedPreferences.getBoolean("notfound_" + paramString, false);
        }
      }
      if ((bool1) || (paramString.equals(this.currentFilename))) {
        return;
      }
      Intent localIntent = new Intent(this, AudioCacheLoader.class);
      localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FILENAME", paramString);
      localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.MERGE_AND_DELETE", true);
      startService(localIntent);
    }
  }
  
  /**
   * With no stored map, a fresh empty map is registered under the name and filled by a load.
   * Otherwise the stored map gets this service's listeners and, if paramBoolean is set, is merged
   * with the map being left.
   */
  private void switchTo(String paramString, boolean paramBoolean) {
    AudioCacheMap localAudioCacheMap = getCacheMap(paramString);
    if (localAudioCacheMap == null)
    {
      this.cacheMap = new AudioCacheMap(this.mapListener);
      this.cacheMap.statusListener = this.itemListener;
      putCacheMap(paramString, this.cacheMap);
      startLoading(paramString);
    }
    else
    {
      localAudioCacheMap.deleteListener = this.mapListener;
      localAudioCacheMap.statusListener = this.itemListener;
      if ((paramBoolean) && (this.cacheMap != null) && (localAudioCacheMap != this.cacheMap)) {
        localAudioCacheMap.merge(this.cacheMap);
      }
      this.cacheMap = localAudioCacheMap;
    }
    this.currentFilename = paramString;
  }
  
  /**
   * If no file was current yet, switches with a merge so earlier entries carry over. Otherwise the
   * current map is stored and saved under its old name before switching without a merge.
   */
  public final void setCurrentFile(String paramString) {
    if (paramString.length() > 0)
    {
      if (this.cacheMap != null)
      {
        if (paramString.equals(this.currentFilename)) {
          return;
        }
        if ((this.currentFilename == null) || (this.currentFilename.length() <= 0))
        {
          switchTo(paramString, true);
          return;
        }
        putCacheMap(this.currentFilename, this.cacheMap);
        startSave(this.currentFilename);
      }
      switchTo(paramString, false);
    }
  }
  
  private Set<String> queuedUrls;
  private String currentFilename = "";
  private long lastSaveTime;
  private long lastChangeTime;
  private String savingFilename;
  private String loadingFilename;
  private String pendingFilename = "";
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  
  /**
   * Both values are wall-clock milliseconds starting at 0, so nothing counts as changed until the
   * first status event.
   */
  private boolean hasChanged() {
    return this.lastChangeTime > this.lastSaveTime;
  }
  
  /**
   * queuedUrls is null whenever it is empty, which isQueued and unmarkQueued rely on.
   */
  private void markQueued(String paramString) {
    if (this.queuedUrls == null) {
      this.queuedUrls = new ArraySet<>();
    }
    this.queuedUrls.add(paramString);
  }
  
  final boolean isQueued(String paramString) {
    if ((this.queuedUrls != null) && (paramString != null)) {
      return this.queuedUrls.contains(paramString);
    }
    return false;
  }
  
  private void unmarkQueued(String paramString) {
    if (this.queuedUrls != null)
    {
      this.queuedUrls.remove(paramString);
      if (this.queuedUrls.isEmpty()) {
        this.queuedUrls = null;
      }
    }
  }
  
  // Leaves the foreground state and saves the cache once no download is running.
  private void downloadFinished() {
    this.activeDownloads -= 1;
    // Clamped because finish events can arrive for URIs that never raised the count.
    // stopForeground(true) also removes the notification.
    if (this.activeDownloads <= 0)
    {
      this.activeDownloads = 0;
      saveIfChanged();
      stopForeground(true);
    }
  }
  
  public final boolean download(String paramString) {
    return startDownload(paramString, false, false, null);
  }
  
  private NotificationCompat.Builder getNotificationBuilder() {
    if (this.notificationBuilder == null) {
      this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
    }
    return this.notificationBuilder;
  }
  
  /**
   * Returns true if the URI is already queued, is already cached with its file present, or a
   * download was started. Returns false for an empty URI, a null map or disabled caching.
   */
  public final boolean startDownload(String paramString, boolean paramBoolean1, boolean paramBoolean2, PendingIntent paramPendingIntent) {
    if (isQueued(paramString)) {
      return true;
    }
    Notification localNotification = getNotificationBuilder().setContentText("").build();
    this.activeDownloads += 1;
    startForeground(R.id.audio_download_notification, localNotification);
    if ((this.cacheMap != null) && (paramString != null) && (paramString.length() > 0))
    {
      // Unless paramBoolean1 is set, a cached entry whose file still exists is reported READY
      // without downloading. A missing file falls through to a new download.
      if ((!paramBoolean1) && (this.cacheMap.isCached(paramString)))
      {
        String str = this.cacheMap.getFilePath(paramString);
        if (new File(str).exists())
        {
          this.cacheMap.setState(paramString, CacheItem.CacheState.READY);
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.ALREADY_IN_CACHE");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", paramString);
          localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH", str);
          this.broadcastManager.sendBroadcast(localIntent);
          downloadFinished();
          return true;
        }
      }
      if (CacheSettings.isCacheEnabled())
      {
        this.cacheMap.setState(paramString, CacheItem.CacheState.QUEUED);
        new File(this.cacheMap.getDirectory()).mkdirs();
        String str = this.cacheMap.createFilePath(paramString);
        this.cacheMap.setPath(paramString, str);
        Intent localIntent = new Intent(this, FileDownloader.class);
        localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", paramString);
        localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH", this.cacheMap.getFilePath(paramString));
        localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.ACCEPT_HEADER", "audio/*");
        localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", paramBoolean2);
        // Tags the download with the cache file that is active now. FileDownloaderReceiver
        // compares this tag with currentFilename to decide whether the result goes into the
        // current map or to AudioCacheUpdater.
        localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TIMESTAMP", System.currentTimeMillis());
        if (paramPendingIntent != null) {
          localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT", paramPendingIntent);
        }
        // The downloader always gets OVERWRITE false, because paramBoolean1 only bypasses the
        // cache check above.
        localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.OVERWRITE", false);
        ArrayList<String> localArrayList = new ArrayList<>();
        localArrayList.add("text/html");
        localIntent.putStringArrayListExtra("com.mivorio.dev483435.app1047550.extra.UNACCEPTABLE_MIME_TYPES", localArrayList);
        startService(localIntent);
        markQueued(paramString);
        return true;
      }
    }
    downloadFinished();
    return false;
  }
  
  /**
   * Only QUEUED or DOWNLOADING entries are cancelled; the outcome arrives as a FileDownloader
   * CANCELLED broadcast.
   */
  public final void cancelDownload(String paramString) {
    if ((this.cacheMap != null) && (paramString != null) && (paramString.length() > 0))
    {
      CacheItem.CacheState localCacheState = this.cacheMap.getState(paramString);
      if ((localCacheState == CacheItem.CacheState.QUEUED) || (localCacheState == CacheItem.CacheState.DOWNLOADING))
      {
        Intent localIntent = new Intent("com.mivorio.dev483435.app1047550.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", paramString);
        localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TIMESTAMP", System.currentTimeMillis());
        localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
        startService(localIntent);
      }
    }
  }
  
  /**
   * Returns true for any cached entry, even when the path is empty or the background delete later
   * fails. If the file is already gone, the entry is reset without a DELETED broadcast.
   */
  public final boolean deleteCache(String paramString) {
    if ((this.cacheMap != null) && (paramString != null) && (paramString.length() > 0) && (CacheSettings.isCacheEnabled()) && (this.cacheMap.isCached(paramString)))
    {
      String str = this.cacheMap.getFilePath(paramString);
      if ((str != null) && (str.length() > 0))
      {
        if (new File(str).exists())
        {
          new FileDeleteTask(paramBoolean -> {
            if (paramBoolean)
            {
              this.cacheMap.setFlag(paramString, false);
              this.cacheMap.setState(paramString, CacheItem.CacheState.READY);
              broadcastDeleted(paramString, str);
              return;
            }
            broadcastErrorMessage(paramString, getString(R.string.unable_to_delete_file, new Object[] { str }));
          }).execute(new String[] { str });
        }
        else
        {
          this.cacheMap.setFlag(paramString, false);
          this.cacheMap.setState(paramString, CacheItem.CacheState.READY);
        }
      }
      return true;
    }
    return false;
  }
  
  /**
   * Once onDestroy has nulled cacheMap, these accessors return defaults instead of failing.
   */
  public final CacheItem getItem(String paramString) {
    if (this.cacheMap != null) {
      return this.cacheMap.getItem(paramString);
    }
    return CacheItem.empty();
  }
  
  public final boolean isComplete(String paramString)
  {
    if (this.cacheMap != null) {
      return this.cacheMap.isComplete(paramString);
    }
    return false;
  }
  
  public final boolean isCached(String paramString)
  {
    if (this.cacheMap != null) {
      return this.cacheMap.isCached(paramString);
    }
    return false;
  }
  
  public final void setFlag(String paramString, boolean paramBoolean) {
    if (this.cacheMap != null) {
      this.cacheMap.setFlag(paramString, paramBoolean);
    }
  }
  
  public final void setProgress2(String paramString, int paramInt) {
    if (this.cacheMap != null) {
      this.cacheMap.setProgress(paramString, paramInt);
    }
  }
  
  public final void setStatus(String paramString, CacheItem.CacheState paramCacheState) {
    if (this.cacheMap != null) {
      this.cacheMap.setState(paramString, paramCacheState);
    }
  }
  
  public final String getFilePath(String paramString) {
    if (this.cacheMap != null) {
      return this.cacheMap.getFilePath(paramString);
    }
    return "";
  }
  
  /**
   * Receivers go first, and savingFilename is cleared before saveIfChanged so an in-flight save of
   * the same file cannot block this final one. The save must come before cacheMap is nulled,
   * because startSaving needs a non-null map.
   */
  @Override // android.app.Service
  public void onDestroy()
  {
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
    saveIfChanged();
    // Maps in the static cacheMaps outlive this instance, so their listeners are cleared to stop
    // later changes calling into a destroyed service.
    if (this.cacheMap != null)
    {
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
  public void onTaskRemoved(Intent paramIntent) {
    super.onTaskRemoved(paramIntent);
  }
  
  @Override // android.app.Service
  public boolean onUnbind(Intent paramIntent) {
    // Returning true makes the platform call onRebind for later binds.
    return true;
  }
  
  @Override // android.app.Service
  public IBinder onBind(Intent paramIntent) {
    return new ServiceBinder<>(this);
  }
  
  final void broadcastDownloaded(String paramString1, String paramString2) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.DOWNLOADED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", paramString1);
    localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  final void broadcastLoaded(String paramString) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.LOADED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  final void broadcastCancelled(String paramString) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.CANCELLED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  final void broadcastDeleted(String paramString1, String paramString2) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.DELETED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", paramString1);
    localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH", paramString2);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  final void broadcastError() {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FILE", "");
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  final void broadcastErrorMessage(String paramString1, String paramString2) {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE", paramString2);
    localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FILE", paramString1);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  /**
   * Stored in private preferences as "notfound_<name>", which startLoad checks. apply writes
   * asynchronously.
   */
  private static void markNotFound(Context paramContext, String paramString) {
    if ((paramString != null) && (paramString.length() > 0))
    {
      SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("AudioCacheService", 0);
      if (localSharedPreferences != null)
      {
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        if (localEditor != null)
        {
          localEditor.putBoolean("notfound_" + paramString, true);
          localEditor.apply();
        }
      }
    }
  }
  
  /**
   * Handles loader results. With MERGE_AND_DELETE, the map loaded for str must already be in
   * cacheMaps under str, otherwise nothing happens. It is merged with the current map, becomes the
   * current map under currentFilename, its file is deleted, and the name is marked not found so
   * startLoad never reads it again.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String action = paramIntent.getAction();
      if ("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.LOADED".equals(action))
      {
        String str = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        if ((str != null) && (str.length() > 0))
        {
          if (paramIntent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.MERGE_AND_DELETE", false))
          {
            // Merge the loaded map into the current one, then delete its file.
            boolean bool = false;
            if (!str.equals(AudioCacheService.this.currentFilename))
            {
              AudioCacheMap localAudioCacheMap = getCacheMap(str);
              if (localAudioCacheMap != null)
              {
                localAudioCacheMap.deleteListener = AudioCacheService.this.mapListener;
                localAudioCacheMap.statusListener = AudioCacheService.this.itemListener;
                if ((localAudioCacheMap != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) {
                  localAudioCacheMap.merge(AudioCacheService.this.cacheMap);
                }
                AudioCacheService.this.cacheMap = localAudioCacheMap;
                putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);
                // getFileStreamPath resolves the bare name inside the app's private files
                // directory.
                File localFile = AudioCacheService.this.getFileStreamPath(str);
                String path = localFile.getAbsolutePath();
                if (localFile.exists()) {
                  new FileDeleteTask(new MergeDeleteCallback(AudioCacheService.this, path)).execute(new String[] { path });
                }
                markNotFound(AudioCacheService.this, str);
                if (cacheMaps != null) {
                  cacheMaps.remove(str);
                }
                bool = true;
              }
            }
            if (bool)
            {
              AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(str);
              return;
            }
          }
          else if (str.equals(AudioCacheService.this.currentFilename))
          {
            // Merging keeps items that were recorded in the placeholder map while the load was
            // running.
            switchTo(str, true);
            if (str.equals(AudioCacheService.this.pendingFilename)) {
              AudioCacheService.this.pendingFilename = "";
            }
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(str);
            AudioCacheService.this.loadingFilename = "";
          }
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.CANCELLED".equals(action))
      {
        String str = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        if ((str != null) && (str.equals(AudioCacheService.this.loadingFilename)))
        {
          broadcastCancelled(str);
          AudioCacheService.this.loadingFilename = "";
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
      {
        String str = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        // A missing merge source is only remembered, so startLoad skips it from now on; no error
        // is broadcast.
        if (paramIntent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.MERGE_AND_DELETE", false))
        {
          markNotFound(AudioCacheService.this, str);
          return;
        }
        if ((str != null) && (str.equals(AudioCacheService.this.loadingFilename)))
        {
          broadcastError();
          AudioCacheService.this.loadingFilename = "";
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.AudioCacheLoader.broadcast.ERROR".equals(action))
      {
        String str = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        // Errors while loading a merge source are silent; only the load tracked in loadingFilename
        // reports an error.
        if ((!paramIntent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.MERGE_AND_DELETE", false)) && (str != null) && (str.equals(AudioCacheService.this.loadingFilename)))
        {
          broadcastError();
          AudioCacheService.this.loadingFilename = "";
        }
      }
    }
  }
  
  /**
   * Any outcome for the save in flight clears savingFilename and starts a load deferred in
   * pendingFilename. Only SAVED moves lastSaveTime, so after CANCELLED or ERROR hasChanged() stays
   * true.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String action = paramIntent.getAction();
      if ("com.mivorio.dev483435.app1047550.AudioCacheSaver.broadcast.SAVED".equals(action))
      {
        String str = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        if ((str != null) && (str.equals(AudioCacheService.this.savingFilename)))
        {
          AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.SAVED");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FILENAME", str);
          AudioCacheService.this.broadcastManager.sendBroadcast(localIntent);
          AudioCacheService.this.savingFilename = "";
          if ((AudioCacheService.this.pendingFilename != null) && (AudioCacheService.this.pendingFilename.length() > 0))
          {
            startLoading(AudioCacheService.this.pendingFilename);
            AudioCacheService.this.pendingFilename = "";
          }
        }
      }
      else if ("com.mivorio.dev483435.app1047550.AudioCacheSaver.broadcast.CANCELLED".equals(action))
      {
        String str = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        if ((str != null) && (str.equals(AudioCacheService.this.savingFilename)))
        {
          broadcastCancelled(str);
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
        String str = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FILENAME");
        if ((str != null) && (str.equals(AudioCacheService.this.savingFilename)))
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
  
  /**
   * Completes downloads whose AUDIO_CACHE_FILENAME was not the current file. KEY holds the source
   * URI, and a URI still queued here counts as a finished download.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String action = paramIntent.getAction();
      if ("com.mivorio.dev483435.app1047550.AudioCacheUpdater.broadcast.SAVED".equals(action))
      {
        String str = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.KEY");
        if ((str != null) && (str.length() > 0))
        {
          String path = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.PATH");
          if (paramIntent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false))
          {
            PendingIntent localPendingIntent = (PendingIntent)paramIntent.getParcelableExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT");
            if (localPendingIntent != null) {
              try
              {
                localPendingIntent.send();
              }
              catch (PendingIntent.CanceledException localCanceledException) {}
            }
          }
          if (AudioCacheService.this.isQueued(str))
          {
            AudioCacheService.this.unmarkQueued(str);
            AudioCacheService.this.broadcastDownloaded(str, path);
            AudioCacheService.this.downloadFinished();
            return;
          }
          AudioCacheService.this.broadcastDownloaded(str, path);
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
      {
        String str = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.KEY");
        if ((str != null) && (str.length() > 0) && (AudioCacheService.this.isQueued(str)))
        {
          AudioCacheService.this.unmarkQueued(str);
          AudioCacheService.this.downloadFinished();
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.AudioCacheUpdater.broadcast.ERROR".equals(action))
      {
        String str = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.KEY");
        if ((str != null) && (str.length() > 0) && (AudioCacheService.this.isQueued(str)))
        {
          AudioCacheService.this.unmarkQueued(str);
          AudioCacheService.this.downloadFinished();
        }
      }
    }
  }
  
  /**
   * isCurrent says whether the event was tagged with the current cache file. Events for other
   * files still update the current map when it reports the URI as complete.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context paramContext, Intent paramIntent) {
      String action = paramIntent.getAction();
      String cacheFilename = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.AUDIO_CACHE_FILENAME");
      boolean isCurrent = (cacheFilename != null) && (cacheFilename.equals(currentFilename));
      if ("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.DOWNLOADING".equals(action))
      {
        String uri = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (cacheMap.isComplete(uri))))
        {
          String toPath = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH");
          cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADING);
          // Marks the URI so a later DOWNLOADED, CANCELLED or ERROR for it calls downloadFinished.
          markQueued(uri);
          Intent localIntent = new Intent();
          localIntent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.DOWNLOADING");
          localIntent.addCategory("android.intent.category.DEFAULT");
          localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI", uri);
          localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH", toPath);
          AudioCacheService.this.broadcastManager.sendBroadcast(localIntent);
        }
      }
      if ("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.DOWNLOADED".equals(action))
      {
        String uri = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0))
        {
          if ((isCurrent) || (cacheMap.isComplete(uri)))
          {
            String toPath = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH");
            cacheMap.setFlag(uri, true);
            cacheMap.setState(uri, CacheItem.CacheState.DOWNLOADED);
            if (paramIntent.getBooleanExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY", false))
            {
              PendingIntent localPendingIntent = (PendingIntent)paramIntent.getParcelableExtra("com.mivorio.dev483435.app1047550.extra.AUTOPLAY_INTENT");
              if (localPendingIntent != null) {
                try
                {
                  localPendingIntent.send();
                }
                catch (PendingIntent.CanceledException localCanceledException) {}
              }
            }
            // Computed before unmarkQueued, which removes the entry isQueued looks for; reversing
            // the two lines would never count a queued download as finished.
            boolean finished = (isCurrent) || (isQueued(uri));
            unmarkQueued(uri);
            broadcastDownloaded(uri, toPath);
            if (finished) {
              downloadFinished();
            }
          }
          // Runs even when the branch above already applied the result, so a URI complete in the
          // current map is also recorded in the tagged file.
          if (!isCurrent)
          {
            // The download belongs to another cache file: let the updater record it there.
            String toPath = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH");
            if ((cacheFilename != null) && (!cacheFilename.isEmpty()) && (toPath != null) && (!toPath.isEmpty()))
            {
              Intent localIntent = new Intent("com.mivorio.dev483435.app1047550.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
              if (paramIntent != null) {
                // Copies every downloader extra, including AUTOPLAY and AUTOPLAY_INTENT; the three
                // puts below override the copied values.
                localIntent.putExtras(paramIntent.getExtras());
              }
              localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.AUDIO_CACHE_FILENAME", cacheFilename);
              localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.KEY", uri);
              localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, localIntent);
            }
          }
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.PROGRESS".equals(action))
      {
        String uri = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (cacheMap.isComplete(uri))))
        {
          long progress = paramIntent.getLongExtra("com.mivorio.dev483435.app1047550.extra.PROGRESS_BYTES", 0L);
          long total = paramIntent.getLongExtra("com.mivorio.dev483435.app1047550.extra.TOTAL_BYTES", 0L);
          String toPath = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.TO_PATH");
          String name = "";
          if (toPath != null)
          {
            // Takes the last path segment, using '/' first and then '\\'; "/a/b/song.mp3" gives
            // "song.mp3", and a path with no separator is used whole.
            int k = toPath.lastIndexOf('/');
            if (k < 0) {
              k = toPath.lastIndexOf('\\');
            }
            name = k >= 0 ? toPath.substring(k + 1) : toPath;
          }
          // Missing byte counts default to 0, and a max of 0 with determinate mode shows no
          // progress bar. The update reuses the foreground notification id.
          Notification localNotification = getNotificationBuilder().setContentText(name).setProgress((int)total, (int)progress, false).build();
          notificationManager.notify(R.id.audio_download_notification, localNotification);
        }
        return;
      }
      if ("com.mivorio.dev483435.app1047550.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String uri = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (cacheMap.isComplete(uri))))
        {
          cacheMap.setState(uri, CacheItem.CacheState.CANCELLED);
          // Counted as finished only for the current file or a URI this service tracks; the zero
          // clamp absorbs extra finishes.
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
        String uri = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.FROM_URI");
        if ((uri != null) && (uri.length() > 0) && ((isCurrent) || (cacheMap.isComplete(uri))))
        {
          cacheMap.setState(uri, CacheItem.CacheState.ERROR);
          // A non-empty message is sent in the FILE extra; otherwise broadcastError sends FILE as
          // "".
          String errorMessage = paramIntent.getStringExtra("com.mivorio.dev483435.app1047550.extra.ERROR_MESSAGE");
          if ((errorMessage != null) && (errorMessage.length() > 0))
          {
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev483435.app1047550.AudioCache.broadcast.ERROR");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.mivorio.dev483435.app1047550.extra.FILE", errorMessage);
            AudioCacheService.this.broadcastManager.sendBroadcast(localIntent);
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
