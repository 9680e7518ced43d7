package com.mivorio.dev483435.app956671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

/**
 * IntentService that loads, expands and saves the shared playlist on its worker thread. It reports
 * each step through local broadcasts. It persists the current status so other components can query
 * it.
 */
public class Podcast36750_PlaylistManager
  extends IntentService
{
  /**
   * volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
   * worker.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  private volatile Playlist.Serializer loader;
  private volatile Playlist.Builder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Podcast36750_PlaylistManager()
  {
    super("Podcast36750_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled on destroy. Only pending or running loads and expansions
    // are.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.state == Playlist.Serializer.State.PENDING) || (this.loader.state == Playlist.Serializer.State.RUNNING))) {
      this.loader.state = Playlist.Serializer.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.state == Playlist.Builder.State.PENDING) || (this.expander.state == Playlist.Builder.State.RUNNING))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is acted on here because queued intents wait for the current one to finish. The
    // worker checks the flag and states set here.
    if ((paramIntent != null) && ("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.Serializer.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent still reaches onHandleIntent, where it does nothing.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null) {
      return;
    }
    String action = paramIntent.getAction();
    if ("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = paramIntent.getStringExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME");
      // Defaults to 86,400,000 ms (24 hours) when absent. createLoadIntent passes 0, which
      // disables the age check.
      long maxAge = paramIntent.getLongExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      Playlist localPlaylist;
      // A null or empty name ends in ERROR_LOADING before any loading starts.
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      localPlaylist = loadPlaylist(fileName, maxAge);
      // Cancellation is checked after loading. A cancelled load therefore reports
      // CANCELLED_LOADING even if it produced a playlist, and the shared playlist is left as it
      // was.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // The broadcast carries whatever status loadPlaylist left, e.g. STALE, NOT_FOUND or
      // ERROR_LOADING.
      if (localPlaylist == null)
      {
        Intent localIntent2 = new Intent();
        localIntent2.setAction("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        localIntent2.addCategory("android.intent.category.DEFAULT");
        localIntent2.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.STATUS", this.status.name());
        localIntent2.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(localIntent2);
        return;
      }
      if (localPlaylist != null)
      {
        Intent localIntent1 = new Intent();
        localIntent1.setAction("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.broadcast.PLAYLIST_LOADED");
        localIntent1.addCategory("android.intent.category.DEFAULT");
        // Replaced before broadcasting, so receivers calling getSharedPlaylist see the new
        // playlist.
        sharedPlaylist = localPlaylist;
        localIntent1.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME", fileName);
        localIntent1.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
        this.broadcaster.sendBroadcast(localIntent1);
      }
      return;
    }
    if ("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expands whatever LOAD, EXPAND or setSharedPlaylist stored last.
      Playlist localPlaylist1 = sharedPlaylist;
      if (localPlaylist1 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = localPlaylist1.id;
      // These IDs default to 0. getStringArray throws Resources.NotFoundException for an ID that
      // does not exist, so all four must be supplied.
      int filesResId = paramIntent.getIntExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = paramIntent.getIntExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = paramIntent.getIntExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = paramIntent.getIntExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = paramIntent.getStringExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME");
      boolean bool = false;
      // A null name passes this test, but savePlaylist then rejects it with ERROR_SAVING.
      if (!"".equals(fileName)) {
        bool = paramIntent.getBooleanExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      }
      Playlist localPlaylist2 = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, localPlaylist1.id);
        return;
      }
      else if (localPlaylist1 != null)
      {
        Resources localResources = getResources();
        if (localResources != null)
        {
          // Kept in the field so onStartCommand and onDestroy can cancel it during the build.
          this.expander = new Playlist.Builder(localPlaylist1.id, localPlaylist1.title);
          if (this.expander != null)
          {
            String[] arrayOfString1 = localResources.getStringArray(filesResId);
            String[] arrayOfString2 = localResources.getStringArray(titlesResId);
            String[] arrayOfString3 = localResources.getStringArray(descriptionsResId);
            String[] arrayOfString4 = localResources.getStringArray(trackTypesResId);
            this.expander.description = localPlaylist1.description;
            this.expander.link = localPlaylist1.link;
            this.expander.imageUrl = localPlaylist1.imageUrl;
            this.expander.author = localPlaylist1.author;
            localPlaylist2 = this.expander.addTracks(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
          }
        }
      }
      // Checked after building, so a cancel during addTracks or build overrides any result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (localPlaylist2 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.notifyPlaylistExpanded(localPlaylist2);
        if (localPlaylist2 != null)
        {
          Intent localIntent3 = new Intent();
          localIntent3.setAction("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          // Replaced before broadcasting, as in LOAD.
          sharedPlaylist = localPlaylist2;
          localIntent3.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          this.broadcaster.sendBroadcast(localIntent3);
        }
        if (bool) {
          savePlaylist(localPlaylist2, fileName);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves the current shared playlist. A null playlist or an empty name ends in ERROR_SAVING.
      savePlaylist(sharedPlaylist, paramIntent.getStringExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.action.CANCEL".equals(action))
    {
      // handled in onStartCommand
    }
  }
  
  /**
   * Returns a playlist only if it loads, is neither cancelled nor FAILED, and is fresh. Otherwise
   * returns null.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    Playlist localObject = null;
    // Kept in the field so a cancel can change its state while load runs.
    this.loader = new Playlist.Serializer();
    if (this.loader != null)
    {
      try
      {
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (this.loader.state != Playlist.Serializer.State.FAILED))
        {
          // Age is measured from the time taken before loading. Example: with maxAge 86,400,000, a
          // file saved 25 hours earlier is STALE. A timestamp in the future (negative age) is also
          // STALE. A maxAge of 0 or less skips the check.
          long l2 = l1 - this.loader.timestamp;
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            localObject = new Playlist(this.loader, this, (byte) 0);
            setStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(localObject);
          }
        }
        else if (this.loader.state == Playlist.Serializer.State.FAILED)
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return localObject;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader field now holds the saver, and onDestroy leaves it running while status is
      // SAVING.
      this.loader = new Playlist.Serializer(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached both on invalid arguments and after an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Each change is committed to preferences, so the static queries below can read it from other
   * components.
   */
  private void setStatus(PlaylistStatus paramStatus)
  {
    this.status = paramStatus;
    saveStatus("STATUS", paramStatus);
  }
  
  private void saveStatus(String paramString, PlaylistStatus paramStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramStatus.name());
        localEditor.commit();
      }
    }
  }
  
  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      // The stored string must name a PlaylistStatus constant, or valueOf throws
      // IllegalArgumentException.
      localStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return localStatus;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = getStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.LOADING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localStatus = getStatus(paramContextWrapper);
    return (localStatus == PlaylistStatus.SAVING) || (localStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Published by LOAD and EXPAND, and read by EXPAND and SAVE.
   */
  private static Playlist sharedPlaylist;
  
  static void setSharedPlaylist(Playlist paramPlaylist)
  {
    sharedPlaylist = paramPlaylist;
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }
  
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.action.LOAD", null, paramContext, Podcast36750_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME", paramString);
    // Zero disables the staleness check, so this load accepts a saved playlist of any age.
    localIntent.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  private void broadcastSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME", paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  /**
   * The status is always sent. File name and playlist ID are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  /**
   * Common prefix of the action and broadcast strings used above.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.";
  }
}
