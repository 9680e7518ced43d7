/*
 * An IntentService that loads, expands and saves one playlist kept in a static field. Results
 * therefore pass between separate intents, and other classes read them through getSharedPlaylist.
 * LOAD, EXPAND and SAVE run one at a time on the worker thread. CANCEL is caught in onStartCommand
 * on the main thread and flags the running Serializer or Builder, which the worker checks after
 * each step. Each phase records a PlaylistStatus in a volatile field and in private preferences,
 * and static helpers let other components read that status. Outcomes go out as local broadcasts
 * carrying a file name, playlist ID or status name.
 */
package com.mivorio.dev483435.app956671;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import unnamed.PlaylistStatus;

public class Podcast36750_PlaylistManager
  extends IntentService
{
  /**
   * Written on the main thread and read on the worker, hence volatile. It is only ever set to
   * true, so every later LOAD or EXPAND in the same service instance reports cancelled.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcaster;
  /**
   * Used both for loading and for saving. onDestroy consults status to avoid cancelling a save.
   */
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
    // Cancels a pending or running load at shutdown, but leaves the serializer alone while status
    // is SAVING so that a write can finish.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.state == Playlist.Serializer.State.PENDING) || (this.loader.state == Playlist.Serializer.State.RUNNING))) {
      this.loader.state = Playlist.Serializer.State.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.state == Playlist.Builder.State.PENDING) || (this.expander.state == Playlist.Builder.State.RUNNING))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here because onHandleIntent only sees intents after the current one
    // finishes. The intent is still queued by super, and onHandleIntent ignores it.
    if ((intent != null) && ("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.action.CANCEL".equals(intent.getAction())))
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
    return super.onStartCommand(intent, flags, startId);
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME");
      // Defaults to a day when absent. createLoadIntent passes 0, which disables the age check.
      long maxAge = intent.getLongExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      Playlist playlist;
      // A null or empty file name fails before any serializer is created.
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      playlist = loadPlaylist(fileName, maxAge);
      // Cancellation is checked after loading, so a playlist that did load is discarded. A
      // cancelled Builder left from an earlier EXPAND in this instance also counts as cancellation
      // here.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING), and that
      // status name goes out in this broadcast.
      if (playlist == null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.STATUS", this.status.name());
        broadcast.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(broadcast);
        return;
      }
      if (playlist != null)
      {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        // Published before the broadcast, so a receiver can read it through getSharedPlaylist at
        // once.
        sharedPlaylist = playlist;
        broadcast.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcaster.sendBroadcast(broadcast);
      }
      return;
    }
    if ("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Takes a local copy, so a concurrent setSharedPlaylist cannot change the source
      // mid-expansion.
      Playlist shared = sharedPlaylist;
      if (shared == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = shared.id;
      // All four IDs default to 0. The getStringArray calls below need real array resource IDs, so
      // callers must supply every one.
      int filesResId = intent.getIntExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding = false;
      // A null name passes this test. savePlaylist then rejects it and reports ERROR_SAVING.
      if (!"".equals(fileName)) {
        saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      }
      Playlist expanded = null;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, shared.id);
        return;
      }
      else if (shared != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The Builder starts with the source's ID and title, and the lines below copy the
          // remaining metadata across before the tracks from the four resource arrays are added.
          this.expander = new Playlist.Builder(shared.id, shared.title);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.description = shared.description;
            this.expander.link = shared.link;
            this.expander.imageUrl = shared.imageUrl;
            this.expander.author = shared.author;
            expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
      }
      // A cancel that arrived during building takes priority over any built result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is told about the expanded playlist before the broadcast, and it replaces
        // the shared playlist.
        AudioService.notifyPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          sharedPlaylist = expanded;
          broadcast.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcaster.sendBroadcast(broadcast);
        }
        if (saveAfterExpanding) {
          savePlaylist(expanded, fileName);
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
      // Saves whatever playlist is currently shared, which may be null. In that case savePlaylist
      // reports ERROR_SAVING.
      savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.action.CANCEL".equals(action))
    {
      // handled in onStartCommand
    }
  }
  
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.Serializer();
    if (this.loader != null)
    {
      try
      {
        long startTime = System.currentTimeMillis();
        // Loading fills the serializer's state and timestamp, which the checks below use.
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (this.loader.state != Playlist.Serializer.State.FAILED))
        {
          // The age is measured from when loading started. With maxAge 86,400,000 and a timestamp
          // 90,000,000 ms earlier, age exceeds maxAge, giving STALE and a null result. A timestamp
          // later than the start gives a negative age, which is also stale. A maxAge of 0 skips
          // the check.
          long age = startTime - this.loader.timestamp;
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Only this branch returns a playlist. Every other outcome leaves null and a status
            // explaining why.
            playlist = new Playlist(this.loader, this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(playlist);
          }
        }
        else if (this.loader.state == Playlist.Serializer.State.FAILED)
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader with a serializer for this playlist. Status is already SAVING, so
      // onDestroy will not cancel it.
      this.loader = new Playlist.Serializer(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(fileName);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // Reached for a null playlist, a null or empty name, or an IOException during the write.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * Keeps the in-memory status and the persisted copy in step. Broadcasts read the field, and the
   * static helpers read preferences.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }
  
  private void saveStatus(String key, PlaylistStatus status)
  {
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit writes synchronously, so getStatus in another component sees the new value at
        // once.
        editor.commit();
      }
    }
  }
  
  /**
   * Returns UNKNOWN when nothing has been stored. valueOf throws if the stored string is not a
   * PlaylistStatus constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  /**
   * The single playlist shared by all intents and by callers of the static accessors.
   */
  private static Playlist sharedPlaylist;
  
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }
  
  static Intent createLoadIntent(Context context, String fileName)
  {
    // The explicit 0 maximum age means the load ignores how old the saved playlist is.
    Intent intent = new Intent("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.action.LOAD", null, context, Podcast36750_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  private void broadcastSaved(String fileName)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME", fileName);
    this.broadcaster.sendBroadcast(intent);
  }
  
  /**
   * The status name is always included. The file name and playlist ID are added only when
   * non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev483435.app956671.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcaster.sendBroadcast(intent);
  }
  
  /**
   * Shared by the action and broadcast names. The extra keys use a different prefix, one without
   * the Podcast36750 segment.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev483435.app956671.Podcast36750.PlaylistManager.";
  }
}
