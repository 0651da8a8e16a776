/*
 * Shows an audio playlist with a control bar (play, pause, previous, next, shuffle, repeat, seek
 * bar, time and title texts) and drives a bound AudioService that does the playing. The playlist
 * comes from one of two places. If the track resources are expandable, the
 * Audio608143_PlaylistManager service loads, expands and saves it and reports back through local
 * broadcasts. Otherwise it is built at once from four parallel resource arrays. The activity, the
 * service and the list adapter share the playlist, audioService and cacheService fields, and most
 * methods first check that this activity's playlist matches the service's before sending commands.
 * onCreate builds the views and asks for the playlist. onStart binds the service and registers the
 * broadcast receivers. onStop saves, unbinds and unregisters, so service updates reach the screen
 * only while it is started. Row context menus add per-track actions: ringtone and alarm sounds,
 * sharing, cache downloads and a track info dialog.
 */
package com.WelvoMex;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity for one audio playlist screen. It is the click listener for every control bar button,
 * and it takes the adapter's row-click and context-menu callbacks. Context menu entries carry the
 * action in their group id and the row position in their item id, and onContextItemSelected
 * decodes both.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class Audio608143 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ContextMenuListener
{
   // Background pass that brings each playlist item's cache record in line with the files on disk
   // and, when the audio service is bound, with what it is playing now. doInBackground returns a
   // Boolean that is true when any record may have changed, and onPostExecute then redraws the
   // list. The activity field has no constructor and is dereferenced without a null check, so it
   // must be assigned before execute is called.
   static final class CacheSyncTask extends AsyncTask
   {
      Audio608143 activity;

      @Override
      protected Object doInBackground(Object[] objects)
      {
         // Once set to true this flag stays true for the rest of the pass, so one adapter refresh
         // at the end covers all changed rows.
         boolean res = false;

         // Both the playlist and a bound cache service are required. Without either, the pass
         // returns false and the list is not refreshed.
         if (activity.playlist != null  &&  activity.cacheService != null)
         {
            // Both settings are read once per pass. When caching is disabled, every file-exists
            // check below is false, so pinned records are marked incomplete and downloaded records
            // are reset to NONE.
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean downloadEnabled = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               // An item can count as current only when the service plays this same playlist.
               // Otherwise the empty item is compared against, and each later use of isCurrentItem
               // is also guarded by isCurrentPlaylist.
               boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
               AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               int playlistSize = activity.playlist.size();
               // isCancelled is checked before every item, so a cancel from onStop ends the walk
               // between items. The size is read once, before the loop starts.
               for (int pos = 0;
                    pos < playlistSize  &&  !isCancelled();
                    ++pos)
               {
                  AudioItem playlistItem = activity.playlist.getItem(pos);
                  // Positions with no item are skipped without touching the cache.
                  if (playlistItem != null)
                  {
                     String uri = playlistItem.uri;
                     boolean isCurrentItem = playlistItem.isSameAs(currentItem);

                     if (activity.cacheService.hasItem(uri))
                     {
                        CacheItem item = activity.cacheService.getItem(uri);
                        // For pinned records only the file's presence is checked. A missing file
                        // clears the complete flag and sets res, and the record's state is left as
                        // it is.
                        if (item.pinned)
                        {
                           // Pinned item that has been deleted
                           boolean exists = cacheEnabled  &&  activity.cacheFileExists(item.fileName);

                           if (!exists)
                           {
                              activity.cacheService.setItemComplete(uri, false);
                              res = true;
                           }
                        }
                        else  if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // For a DOWNLOADED record, an existing file confirms the complete flag
                           // and a missing one resets the state to NONE. res is set in both cases,
                           // so every downloaded item in the list triggers a redraw.
                           boolean exists = cacheEnabled  &&  activity.cacheFileExists(item.fileName);

                           // Item has been deleted
                           if (exists)
                           {
                              activity.cacheService.setItemComplete(uri, true);
                           }
                           else
                           {
                              activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                           res = true;
                        }

                        // The play-state checks below use the state held by the item object read
                        // above, after the file checks.
                        CacheItem.CacheState state = item.state;

                        // A record left QUEUED is queued again only when auto-download is on and
                        // the item is cacheable and not a live stream. Live streams stay QUEUED
                        // without a new download.
                        if (downloadEnabled  &&  state == CacheItem.CacheState.QUEUED)
                        {
                           if (playlistItem.isCacheable()  &&  !playlistItem.type.isLiveStream())
                           {
                              // Queue the download again
                              activity.cacheService.download(playlistItem.uri);
                           }
                        }
                        else  if ((state == CacheItem.CacheState.PLAYING  ||
                                     state == CacheItem.CacheState.STREAMING)  &&
                                  (!isCurrentPlaylist  ||  !isCurrentItem))
                        {
                           // A record still marked PLAYING or STREAMING is set to STOPPED when it
                           // is not the service's current item. Example: the service moved from
                           // track 2 to track 3, so track 2 loses its playing mark here.
                           activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                           res = true;
                        }
                     }

                     // Now check if this is the current Item
                     if (isCurrentPlaylist  &&  isCurrentItem)
                     {
                        // The current item takes its state from the live service: STREAMING when
                        // it is playing from a stream, PLAYING when it is playing otherwise, and
                        // PAUSED when paused. A stopped current item keeps whatever state the
                        // earlier steps left.
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                           {
                              activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                           }
                           res = true;
                        }
                        else  if (activity.audioService.isPaused())
                        {
                           activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                           res = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // No audio service -- check all items in the current playlist
               int playlistSize = activity.playlist.size();
               // Without a bound audio service, only the pinned and downloaded file checks run. No
               // play-state marks are changed, because nothing says which item is current.
               for (int pos = 0;
                    pos < playlistSize  &&  !isCancelled();
                    ++pos)
               {
                  AudioItem playlistItem = activity.playlist.getItem(pos);
                  if (playlistItem != null)
                  {
                     String uri = playlistItem.uri;

                     if (activity.cacheService.hasItem(uri))
                     {
                        CacheItem item = activity.cacheService.getItem(uri);
                        if (item.pinned)
                        {
                           // Pinned item that has been deleted
                           boolean exists = cacheEnabled  &&  activity.cacheFileExists(item.fileName);

                           if (!exists)
                           {
                              activity.cacheService.setItemComplete(uri, false);
                              res = true;
                           }
                        }
                        else  if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           boolean exists = cacheEnabled  &&  activity.cacheFileExists(item.fileName);

                           // Item has been deleted
                           if (exists)
                           {
                              activity.cacheService.setItemComplete(uri, true);
                           }
                           else
                           {
                              activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                           }
                           res = true;
                        }
                     }
                  }
               }
            }
         }

         // The result is autoboxed into the Boolean that onPostExecute unboxes.
         return res;
      }

      @Override
      protected void onPostExecute(Object result)
      {
         // doInBackground returns a Boolean on every path, so this cast and unboxing hold.
         boolean needRefresh = (Boolean) result;

         // The task does not track which rows changed, so the whole adapter is redrawn. A
         // cancelled task skips the redraw.
         if (!isCancelled()  &&  needRefresh)
         {
            if (activity.recyclerView != null)
            {
               RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
         }
      }

      /**
       * AsyncTask calls this instead of onPostExecute after a cancel. Nothing is held that needs
       * releasing, so it does nothing.
       */
      @Override
      protected void onCancelled()
      {

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   // Receiver for the audio service's local broadcasts. It is registered in onStart and
   // unregistered in onStop, and as an inner class it updates the activity's views and fields
   // directly. It handles STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR, and
   // matches TRACK_CHANGED without acting on it.
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // If this update isn't the current playlist, ignore it
         if (!isPlaylistActive())
         {
            return;
         }

         if ("com.WelvoMex.broadcast.STATE_CHANGED".equals(action))
         {
            String playbackStateName = intent.getStringExtra("com.WelvoMex.extra.STATE");
            intent.getIntExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
            // Enum valueOf throws IllegalArgumentException for a name with no matching constant
            // and NullPointerException when the extra is missing, so the sender must always
            // include a valid state name.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);

            switch (playbackState)
            {
               // Preparing resets the seek bar and elapsed time to zero and shows the service's
               // now playing text. The pause button is shown at once, before playback actually
               // starts.
               case Preparing:
               {
                  if (audioService != null)
                  {
                     setTrackTitle(audioService.getNowPlayingText());
                  }

                  // Update buttons
                  updatePlayPauseButtons(true);
                  stopBlinking();

                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;
               }
               case Playing:
               {
                  // updatePlaybackUi reloads the duration, position and title from the service and
                  // restarts the once-a-second progress updater.
                  updatePlaybackUi();

                  // Update buttons
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               }
               // Paused shows the play button and makes the elapsed time blink until playback
               // resumes or stops.
               case Paused:
               {
                  // Update buttons
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               }
               case Stopped:
               {
                  // onStop clears seekBar, so a Stopped broadcast that arrives before any other
                  // refresh looks the view up again.
                  if (seekBar == null)
                  {
                     seekBar = (SeekBar) findViewById(R.id.seekbar);
                  }
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");

                  // Update buttons
                  updatePlayPauseButtons(false);
                  stopBlinking();

                  // Stopping blanks the title, unless the title already shows the no_track
                  // message, which is kept.
                  if (statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
                  {
                     setTrackTitle("");
                  }
                  break;
               }
            }

            // Update the adapter
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Every state change redraws all rows, so row indicators tied to the playback state
            // follow along.
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
         else  if ("com.WelvoMex.broadcast.POSITION_CHANGED".equals(action))
         {
            if (seekBar != null)
            {
               // The position is used both as seek bar progress and as formatted elapsed time. It
               // is in the same units as getDuration, which updatePlaybackUi uses as the seek bar
               // maximum.
               int position = intent.getIntExtra("com.WelvoMex.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }
         else  if ("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            String nowPlayingText = intent.getStringExtra("com.WelvoMex.extra.NOW_PLAYING_TEXT");
            // A missing or empty text shows the no_track message instead of a blank title.
            if (nowPlayingText == null  ||  nowPlayingText.length() == 0)
            {
               nowPlayingText = getString(R.string.no_track);
            }
            else  if (audioService != null  &&  audioService.getState() == AudioService.PlaybackState.Stopped)
            {
               // While the service is stopped, incoming text blanks the title, matching the
               // Stopped case. A title that already reads no_track is left as it is.
               if (statusText != null  &&  !statusText.equals(getString(R.string.no_track)))
               {
                  nowPlayingText = "";
               }
            }

            setTrackTitle(nowPlayingText);
         }
         else  if ("com.WelvoMex.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else  if ("com.WelvoMex.broadcast.ERROR".equals(action))
         {
            // Error messages replace the title. A broadcast without a message changes nothing.
            String errorMessage = intent.getStringExtra("com.WelvoMex.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   // Receiver for the playlist manager service's results. It is registered in onStart and
   // unregistered in onStop. LOADED and EXPANDED adopt the manager's static current playlist,
   // NOT_LOADED triggers an expand, and ERROR ends the refresh animation.
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.WelvoMex.Audio608143.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Worked out before the playlist field is replaced, so it compares the service against
            // the old playlist. It is also true when the service holds no playlist at all.
            boolean isCurrentPlaylist = audioService != null  &&
                                        (audioService.getPlaylist() == null  ||
                                         audioService.getPlaylist().matches(playlist));

            // The repeat and shuffle modes are captured before the swap, because getRepeatMode and
            // getShuffleMode can fall back to the playlist's own fields. Copying them onto the new
            // playlist keeps the user's choice across reloads.
            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

            // When the manager has no current playlist, the broadcast is ignored and the old
            // playlist stays.
            Playlist newPlaylist = Audio608143_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = oldRepeatMode;
               playlist.shuffleMode = oldShuffleMode;

               // The service sync runs before refreshList, so the current index copied from the
               // service is in place before the adapter redraws and before the autoplay check in
               // refreshList runs.
               syncServicePlaylist(playlist);
               refreshList();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());
               // The freshly loaded playlist, now carrying the user's modes, is sent straight back
               // to the manager to be saved.
               savePlaylist();

               if (isCurrentPlaylist)
               {
                  // Previous playlist is still current, so update the service with the new one
                  audioService.setPlaylist(playlist);
                  // queueIndex is reset to 0 each time a playlist is handed to the service, here
                  // and throughout this class.
                  audioService.queueIndex = 0;
               }

               updatePlaybackUi();

               // Update blinking text if necessary
               if (audioService != null  &&  isPlaylistActive()  &&  audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
            }
         }
         else  if ("com.WelvoMex.Audio608143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // No saved playlist, expand the playlist
            expandPlaylist();
         }
         else  if ("com.WelvoMex.Audio608143.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same steps as for a loaded playlist, except that nothing is saved here. The expand
            // request already asked the manager to save after expanding.
            boolean isCurrentPlaylist = audioService != null  &&
                                        (audioService.getPlaylist() == null  ||
                                         audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

            Playlist newPlaylist = Audio608143_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null)
            {
               playlist = newPlaylist;
               playlist.repeatMode = oldRepeatMode;
               playlist.shuffleMode = oldShuffleMode;

               syncServicePlaylist(playlist);
               refreshList();

               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (isCurrentPlaylist)
               {
                  // Previous playlist is still current, so update the service with the new one
                  audioService.setPlaylist(playlist);
                  audioService.queueIndex = 0;
               }
            }

            // The refresh animation stops even when the manager returned no playlist, so the
            // spinner cannot hang.
            stopRefreshAnimation();
         }
         else  if ("com.WelvoMex.Audio608143.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {

         }
         else  if ("com.WelvoMex.Audio608143.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // Only ERROR_EXPANDING is acted on: it ends the refresh animation. Other statuses and
            // a missing extra do nothing, and an unknown status name makes valueOf throw.
            String statusString = intent.getStringExtra("com.WelvoMex.PlaylistManager.extra.STATUS");
            if (statusString != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);
               switch (status)
               {
                  case ERROR_EXPANDING:
                  {
                     stopRefreshAnimation();
                     break;
                  }
               }
            }
         }
      }
   }

   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         if ("com.WelvoMex.SetRingtoneService.RINGTONE_SET".equals(action))
         {

         }
         else  if ("com.WelvoMex.SetRingtoneService.ERROR".equals(action))
         {

         }
      }
   }

   // -1 means the theme id has not been looked up yet. onCreate fills it once from AppInfo.
   int themeId = -1;

   // One checker shared by every instance of this activity. isParentReachable asks it about the
   // "material" key.
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   // Context-menu actions on a playlist row. The group id selects the action and the item id
   // carries the row position, as set up in onCreateItemContextMenu.
   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // The item id holds the track position, -1 if there is none
      int position = item.getItemId();
      // A menu item id of -1 carries no row, so the selection goes to the superclass. Group ids 1
      // to 4 and 6 match the entries added in onCreateItemContextMenu.
      if (position != -1)
      {
         switch (item.getGroupId())
         {
            case 1:       // Set ringtone
            {
               // Setting a sound needs two grants in a row. First comes the system write-settings
               // permission: without it, requestWriteSettingsPermission opens the settings screen
               // and onActivityResult continues the chain. Then comes the storage permission in
               // requestRingtonePermission. The row position waits in pendingTrackIndex between
               // the steps.
               if (ringtoneEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestRingtonePermission(RINGTONE_REQUEST_CODE, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                  }
               }
               break;
            }
            case 2:       // Set notification sound
            {
               if (notificationEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestRingtonePermission(NOTIFICATION_REQUEST_CODE, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                  }
               }
               break;
            }
            case 3:       // Set alarm sound
            {
               if (alarmEnabled)
               {
                  if (canWriteSettings())
                  {
                     requestRingtonePermission(ALARM_REQUEST_CODE, position);
                  }
                  else
                  {
                     requestWriteSettingsPermission(ALARM_REQUEST_CODE, position);
                  }
               }
               break;
            }
            case 4:     // Share now playing text
            {
               if (shareEnabled)
               {
                  // The intent stays null when there is no playlist or no item at the position. In
                  // that case only a toast shows and no share sheet opens.
                  Intent intent = null;

                  if (playlist != null)
                  {
                     AudioItem audioItem = playlist.getItem(position);

                     if (audioItem != null)
                     {
                        String text = describeTrack(audioItem);
                        // When the track description comes back empty, the text instead says the
                        // user is listening to the app by name.
                        if (text.length() == 0)
                        {
                           text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                     }
                     else
                     {
                        Toast.makeText(this,
                           getString(R.string.error_could_not_get_selected_item),
                           Toast.LENGTH_LONG)
                              .show();
                     }
                  }
                  else
                  {
                     Toast.makeText(this,
                        getString(R.string.error_no_playlist),
                        Toast.LENGTH_LONG)
                           .show();
                  }

                  if (intent != null)
                  {
                     startActivity(intent);
                  }
               }
               break;
            }
            case 6:        // Track info
            {
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null)
                  {
                     // The item must be stored before showDialog, because onPrepareDialog reads
                     // gettingTrackInfoItem to start the background metadata fetch.
                     gettingTrackInfoItem = selectedItem;
                     showDialog(DIALOG_TRACK_INFO_FETCH);
                  }
               }
               break;
            }
            case 11:       // Download now and play when done
            {
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);

                  if (selectedItem != null  &&  selectedItem.isCacheable()  &&  !selectedItem.type.isLiveStream())
                  {
                     // Each pending intent gets its own request code from IdGenerator, so two
                     // downloads started one after another do not share or overwrite one
                     // PendingIntent.
                     int requestCode = IdGenerator.next();
                     String title = selectedItem.title;
                     // The play intent is not sent now. It is wrapped in a PendingIntent that goes
                     // to the cache service along with the download request. It carries the track
                     // index, the playlist id, the manager's action prefix, the title and a
                     // pending LOAD intent for the saved playlist file.
                     Intent playIntent = new Intent("com.WelvoMex.audio.action.PLAY", null, this, AudioService.class);
                     playIntent.putExtra("com.WelvoMex.extra.TRACK_INDEX", position);
                     playIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);
                     if (playlist != null)
                     {
                        playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_ID", playlist.id);
                     }
                     playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio608143_PlaylistManager.getActionPrefix());
                     if (title != null  &&  !title.isEmpty())
                     {
                        playIntent.putExtra("com.WelvoMex.extra.TITLE", title);
                     }
                     Intent loadIntent = Audio608143_PlaylistManager.createLoadIntent(this, "Audio608143_playlist.json");
                     playIntent.putExtra("com.WelvoMex.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                     // Flags 0 create or reuse a PendingIntent for this request code without
                     // changing an existing one's extras.
                     PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                     // If no PendingIntent is available, nothing is downloaded and an error toast
                     // about the audio service shows.
                     if (playPendingIntent != null)
                     {
                        if (cacheService != null)
                        {
                           cacheService.startDownload(selectedItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                           // Fall back to normal download intents
                           Intent cacheIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD",null,getApplicationContext(), AudioCacheService.class);
                           // Without a bound cache service, the same request goes out as a
                           // DOWNLOAD intent. It carries the uri, AUTOPLAY set to true and the
                           // pending play intent.
                           cacheIntent.putExtra("com.WelvoMex.extra.FROM_URI",selectedItem.uri);
                           cacheIntent.putExtra("com.WelvoMex.extra.AUTOPLAY",true);
                           cacheIntent.putExtra("com.WelvoMex.extra.AUTOPLAY_INTENT", playPendingIntent);
                           startService(cacheIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                     }
                     else
                     {
                        Toast.makeText(this,
                           getResources().getString(R.string.error_unable_to_start_audio_service),
                           Toast.LENGTH_LONG)
                              .show();
                     }
                  }
               }
               break;
            }
            case 12:       // Queue a download
            {
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);

                  // Queuing uses the same eligibility rule as download-and-play: the item must be
                  // cacheable and not a live stream.
                  if (selectedItem != null  &&  selectedItem.isCacheable()  &&  !selectedItem.type.isLiveStream())
                  {
                     if (cacheService != null)
                     {
                        cacheService.download(selectedItem.uri);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("com.WelvoMex.AudioCache.action.DOWNLOAD",null,getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.WelvoMex.extra.FROM_URI",selectedItem.uri);
                        cacheIntent.putExtra("com.WelvoMex.extra.AUTOPLAY",false);
                        startService(cacheIntent);
                     }
                  }
               }
               break;
            }
            case 13:       // Cancel a download
            {
               // Cancelling needs the bound cache service. There is no intent fallback, so without
               // the service the selection is taken as handled but nothing happens.
               if (playlist != null  &&  cacheService != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);
                  if (selectedItem != null)
                  {
                     cacheService.cancelDownload(selectedItem.uri);
                  }
               }
               break;
            }
            // Both group 14 and group 15 play the selected row through playTrack.
            case 14:
            case 15:       // Play the track
            {
               playTrack(position);
               getEventName();
               getActivityTitleForAnalytics();
               break;
            }
            case 16:       // Pause the current track
            {
               // Pause acts only when the service plays this playlist and the row is its current
               // index. It also turns off auto-resume, so the pause is not undone by the service
               // on its own.
               if (audioService != null  &&  playlist != null  &&
                   playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position))
               {
                  audioService.queueIndex = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case 17:       // Stop the current track
            {
               if (audioService != null  &&  playlist != null  &&
                   playlist.matches(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position))
               {
                  audioService.queueIndex = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(intent);
               }
               break;
            }
            case 18:       // Rewind the track to the beginning
            {
               // Rewinding a row that is current in the service's playlist seeks to 0 and resets
               // the cached size. Any other row only has its cached size reset to 0. Example: a
               // long press on row 3 while row 1 plays calls setItemSize for row 3's uri only.
               // Nothing changes without a cache service, unless the row is current.
               boolean changed = false;

               if (audioService != null  &&  playlist != null)
               {
                  Playlist currentPlaylist = audioService.getPlaylist();
                  if (playlist.matches(currentPlaylist))
                  {
                     boolean isCurrentTrack = playlist.isCurrentIndex(position);

                     if (isCurrentTrack)
                     {
                        audioService.queueIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                           cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                     }
                     else  if (cacheService != null)
                     {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                     }
                  }
                  else  if (cacheService != null)
                  {
                     cacheService.setItemSize(playlist.getUri(position), 0);
                     changed = true;
                  }

                  // The adapter is redrawn only when something was changed above.
                  if (changed)
                  {
                     // Update the adapter contents
                     RecyclerView.Adapter adapter = recyclerView.getAdapter();
                     if (adapter != null)
                     {
                        adapter.notifyDataSetChanged();
                     }
                  }
               }

               break;
            }
            case 19:       // Delete the cached file
            {
               if (playlist != null)
               {
                  AudioItem selectedItem = playlist.getItem(position);

                  if (selectedItem != null)
                  {
                     if (cacheService != null)
                     {
                        // With a bound cache service the file is deleted directly. Otherwise a
                        // DELETE intent with the uri is sent to AudioCacheService.
                        cacheService.delete(selectedItem.uri);
                     }
                     else
                     {
                        // Fall back to normal delete intent
                        Intent cacheIntent = new Intent("com.WelvoMex.AudioCache.action.DELETE",null,getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.WelvoMex.extra.FROM_URI",selectedItem.uri);
                        startService(cacheIntent);
                     }
                  }
               }
               break;
            }

            default:
            {
               // Unknown groups go to the superclass, which decides whether the item was handled.
               return super.onContextItemSelected(item);
            }
         }

         // Every known group returns true, even when its guards stopped the action from running.
         return true;
      }

      return super.onContextItemSelected(item);
   }

   @Override
   protected boolean isParentReachable()
   {
      // Delegates to the shared static checker with this activity and the "material" key.
      return Audio608143.parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray()
   {
      // The parent activity class names come from a string array resource.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics() { return "Audio"; }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio608143_activity_title);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      // Handles the system's answer to the storage permission request. The request code picks the
      // sound type, and the row is taken from pendingTrackIndex. A denial or an empty result,
      // which means the request was cancelled, only clears the pending pair.
      switch (requestCode)
      {
         case RINGTONE_REQUEST_CODE:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }

            break;
         }
         case NOTIFICATION_REQUEST_CODE:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }

            break;
         }
         case ALARM_REQUEST_CODE:
         {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0  &&  grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }

            break;
         }
         default:
         {
            super.onRequestPermissionsResult(requestCode, permissions,grantResults);
            break;
         }
      }

      // The pending request is cleared after every result, including request codes this activity
      // does not own, so a stale row is never reused.
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
   }

   // Ids for the legacy managed dialogs. FETCH is the progress dialog shown while metadata loads,
   // and TRACK_INFO shows the result.
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_TRACK_INFO_FETCH = 3;

   // The request code and row index wait here across the permission dialogs and the settings
   // screen. -1 means nothing is pending. They are not written to the saved instance state, so a
   // recreated activity has nothing pending.
   private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   // Handle permission requests
   protected static final int RINGTONE_REQUEST_CODE = 1;
   // These codes are matched in both onRequestPermissionsResult and requestRingtonePermission to
   // pick the ringtone, notification or alarm type.
   protected static final int NOTIFICATION_REQUEST_CODE = 2;
   protected static final int ALARM_REQUEST_CODE = 3;

   // Replaced from PodcastPreferences each time the activity starts.
   private PlayerType playerType = PlayerType.STREAM;

   // Getting track info info
   AudioItem gettingTrackInfoItem;
   // The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
   // showTrackInfo clears it once results arrive.
   TrackInfoTask trackInfoTask;
   // Compared against a stream uri in isNewHtml. While it is null, any non-null uri counts as new,
   // so the stream metadata is fetched.
   volatile String lastBadHtml;
   // True while the info dialog is up. It is saved in the instance state and onCreate restores it,
   // and the dialog's OK and cancel handlers clear it.
   boolean showingTrackInfo;
   // The track info texts and scroll offset are kept in fields so the dialog can be filled again
   // in onPrepareDialog after a rotation.
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   int trackInfoScrollY;
   private View trackInfoView;

   // Toolbar stuff
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   private int toolbarColor;

   // The track that should be automatically started
   private int autoPlayTrack = -1;
   // Asks for the first track to be played when no specific row was requested. onCreate resets it
   // to false, and refreshList and onServiceConnected consume it.
   private boolean autoPlayPending;

   private static String getEventName()
   {
      // "Audio".toLowerCase() gives "audio", so the result is "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   // Builds the "listening to" share text for a track
   private String describeTrack(final AudioItem item)
   {
      // Stays empty when the item is null or has neither a title nor a uri. The listening_to
      // wrapper is still applied at the end.
      String trackDesc = "";

      if (item != null)
      {
         // Try title/album/artist/year
         String trackTitle = item.title;
         // A title starts the text, and any non-empty artist, album and year follow in brackets in
         // that order, joined by commas. Example: title "Intro", artist "Band", album "Live", no
         // year gives "Intro (Band, Live)".
         if (trackTitle != null  &&  trackTitle.length() > 0)
         {
            String trackArtist = item.artist;
            String trackAlbum = item.album;
            String trackYear = item.year;

            boolean hasArtist = trackArtist != null  &&  trackArtist.length() > 0;
            boolean hasAlbum = trackAlbum != null  &&  trackAlbum.length() > 0;
            boolean hasYear = trackYear != null  &&  trackYear.length() > 0;

            trackDesc = trackTitle;

            if (hasArtist  ||  hasAlbum  ||  hasYear)
            {
               trackDesc += " (";

               if (hasArtist)
               {
                  trackDesc += trackArtist;
                  if (hasAlbum)
                  {
                     trackDesc += ", " + trackAlbum;
                  }
                  if (hasYear)
                  {
                     trackDesc += ", " + trackYear;
                  }
               }
               else  if (hasAlbum)
               {
                  trackDesc += trackAlbum;
                  if (hasYear)
                  {
                     trackDesc += ", " + trackYear;
                  }
               }
               else  if (hasYear)
               {
                  trackDesc += trackYear;
               }

               trackDesc += ")";
            }

            // Remote items add their uri after one space, so the shared text includes where the
            // track can be found.
            if (item.isRemote())
            {
               if (trackDesc.length() > 0)
               {
                  trackDesc += " ";
               }
               trackDesc += item.uri;
            }
         }
         else
         {
            // Use uri if available
            if (item.uri != null  &&  item.uri.length() > 0)
            {
               trackDesc = item.uri;
            }
         }
      }

      // Every result, empty or not, goes through the listening_to format string.
      return getString(R.string.listening_to, trackDesc);
   }

   private void requestRingtonePermission(int requestCode, int position)
   {
      // The pending pair is stored first. The rationale dialog and the system prompt both return
      // later, and onRequestPermissionsResult reads pendingTrackIndex to know which row to set.
      pendingRequestCode = requestCode;
      pendingTrackIndex = position;

      int permissionCheck = ContextCompat.checkSelfPermission(this,
         Manifest.permission.WRITE_EXTERNAL_STORAGE);

      // When storage write is already granted, the sound is set at once and the pending pair is
      // cleared, with no dialogs shown.
      if (permissionCheck == PackageManager.PERMISSION_GRANTED)
      {
         // We already have permission to write to external storage, so set ringtone
         switch (requestCode)
         {
            case RINGTONE_REQUEST_CODE:
            {
               setRingtone(position, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case NOTIFICATION_REQUEST_CODE:
            {
               setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case ALARM_REQUEST_CODE:
            {
               setRingtone(position, RingtoneManager.TYPE_ALARM);
               break;
            }
         }

         pendingRequestCode = -1;
         pendingTrackIndex = -1;
      }
      else
      {
         // Should we show an explanation?
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // The platform says a rationale is due, so the message is shown in a dialog first. OK
            // sends the system prompt with the stored request code, and Cancel or Back clears the
            // pending pair.
            String message = getString(R.string.file_save_permission_request);

            showPermissionDialog(message,
               new DialogInterface.OnClickListener()
               {
                  @Override
                  public void onClick(DialogInterface dialog, int which)
                  {
                     switch (which)
                     {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                           // pendingRequestCode is read when the button is pressed, not when the
                           // dialog was built. Its value then is the code the permission result is
                           // matched against.
                           ActivityCompat.requestPermissions(Audio608143.this,
                              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              pendingRequestCode);
                           break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                           pendingRequestCode = -1;
                           pendingTrackIndex = -1;
                           break;
                        }
                     }
                  }
               },
               new DialogInterface.OnCancelListener()
               {
                  @Override
                  public void onCancel(DialogInterface dialog)
                  {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                  }
               });
         }
         else
         {
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
               new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
               requestCode);
         }
      }
   }

   // Asks the playlist manager service to load the saved playlist file. The answer comes back as a
   // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
   // maxAgeInMilliseconds is passed through unchanged: one day from onCreate and onRestart, or 0
   // when track info is being restored.
   private void loadPlaylist(long maxAgeInMilliseconds)
   {
      // Fire off the PlaylistManager to load the playlist
      Intent playlistIntent = new Intent("com.WelvoMex.Audio608143.PlaylistManager.action.LOAD",
                                            null, this, Audio608143_PlaylistManager.class);
      playlistIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608143_playlist.json");
      playlistIntent.putExtra("com.WelvoMex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

      startService(playlistIntent);
   }

   // Receives a track's stream metadata and opens the info dialog. The task fields are cleared at
   // once. The dialog work is posted to handler, which was created with the activity and so runs
   // on its main thread.
   void showTrackInfo(final AudioItem item, final StreamInfo info)
   {
      // Display information about this item
      trackInfoTask = null;
      gettingTrackInfoItem = null;

      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // Dismiss the progress dialog
               removeDialog(DIALOG_TRACK_INFO_FETCH);

               String infoText;
               String title;
               // Passing the shared empty StreamInfo, checked by identity, or null gives a dialog
               // with only the item's title and description.
               if (info != null  &&  info != StreamInfo.empty())
               {
                  String line = System.getProperty("line.separator");

                  if (info.getSongTitle().length() > 0)
                  {
                     // When the stream reports a current song, it appears two lines under the item
                     // title, for example "Station", a blank line, then "Song".
                     title = item.title + line + line + info.getSongTitle();
                  }
                  else
                  {
                     title = item.title;
                  }

                  int statusId;
                  // A non-zero online field picks the online status text, and zero picks offline.
                  statusId = info.online !=0 ? R.string.metadata_status_online
                                             : R.string.metadata_status_offline;

                  // The stream details become one text block: status, current and unique
                  // listeners, peak, maximum and bitrate, one per line.
                  infoText = getString(statusId) + line +
                     getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line +
                     getString(R.string.metadata_peak_listeners, info.peakListeners) + line +
                     getString(R.string.metadata_max_listeners, info.maxListeners) + line +
                     getString(R.string.metadata_bitrate, info.bitrate);
               }
               else
               {
                  infoText = "";
                  title = item.title;
               }

               trackInfoTitle = title;
               trackInfoShoutcast = infoText;
               // Artist, album and year are cleared here, so onPrepareDialog hides those sections
               // for stream info.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;

               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               isNewHtml(item.uri);
            }
         });
      }
   }

   // Builds a two-button alert. Both buttons share one listener, which tells them apart by the
   // which argument. The cancel listener covers Back and touches outside the dialog.
   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
   {
      AlertDialog.Builder builder;

      builder = new AlertDialog.Builder(this);
      builder.setMessage(message)
             .setPositiveButton(android.R.string.ok, listener)
             .setNegativeButton(android.R.string.cancel, listener)
             .setOnCancelListener(cancelListener);

      Dialog dialog = builder.create();
      dialog.show();
   }

   // The pause button shows only while the service is playing this activity's playlist. In every
   // other case the play button shows instead. Example: the service plays another playlist, so
   // this screen shows play even though isPlaying is true.
   private void updatePlayPauseButtons(boolean isPlaying)
   {
      final boolean isCurrentPlaylist = isPlaying  &&  isPlaylistActive();

      // The button fields are filled on first use, so this works even if onCreate found no buttons
      // yet.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         if (isCurrentPlaylist)
         {
            playButton.setVisibility(View.GONE);
         }
         else
         {
            playButton.setVisibility(View.VISIBLE);
         }
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         if (isCurrentPlaylist)
         {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else
         {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private boolean isNewHtml(String html)
   {
      // True for any non-null uri that differs from the last one recorded as bad. A null uri is
      // never new.
      return html != null  &&  !html.equals(lastBadHtml);
   }

   private boolean cacheFileExists(String fileName)
   {
      // The cache service turns a record's file name into a path. There is no file without a bound
      // service or with a null or empty name.
      return cacheService != null  &&  fileName != null  &&  fileName.length() > 0  &&
             new File(cacheService.getFilePath(fileName)).exists();
   }

   private void requestWriteSettingsPermission(int requestCode, int position)
   {
      // The pending pair is stored because the write-settings screen is a separate activity.
      // onActivityResult uses the pair to continue with the storage permission step.
      pendingRequestCode = requestCode;
      pendingTrackIndex = position;

      String message = getString(R.string.write_settings_permission_request);

      showPermissionDialog(message,
         new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE:
                  {
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     // The package uri opens the write-settings page for this package name. It
                     // must match the app's package id, or the wrong page or no page opens.
                     intent.setData(Uri.parse("package:com.WelvoMex"));

                     // Request code 50 is the value onActivityResult checks for on return from
                     // this screen.
                     startActivityForResult(intent, 50);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                  {
                     pendingRequestCode = -1;
                     pendingTrackIndex = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener()
         {
            @Override
            public void onCancel(DialogInterface dialog)
            {
               pendingRequestCode = -1;
               pendingTrackIndex = -1;
            }
         });
   }

   // One Toast is reused, so quick shuffle or repeat taps replace the text shown rather than queue
   // several toasts.
   private Toast toast = null;

   private void showToast(String text)
   {
      if (text != null  &&  text.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(text);
            toast.show();
         }
      }
   }

   // -1 means no custom toolbar color, and the toolbar theme's text color becomes primaryColor.
   // secondaryColor is primaryColor tinted through the same theme. Primary is applied to the
   // transport icons and time and title texts, secondary to the shuffle and repeat indicators.
   // updateShuffleIcon and updateRepeatIcon later recolor the indicators by mode.
   private void applyToolbarColor(int toolbarColor)
   {
      int theme;

      // If there's no custom toolbar color, use the primary text color
      if (toolbarColor == -1)
      {
         theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
         // If the theme attribute does not resolve, theme is 0 and primaryColor keeps its previous
         // value.
         if (theme != 0)
         {
            primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
         }
      }
      else
      {
         primaryColor = toolbarColor;
      }

      // Secondary color is the primary tinted by the toolbar theme
      secondaryColor = primaryColor;
      theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0)
      {
         secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
      }

      // Change the play/pause icons
      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null)
      {
         playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null)
      {
         pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      // Change the text
      TextView trackText = (TextView) findViewById(R.id.track_title);
      if (trackText != null)
      {
         trackText.setTextColor(primaryColor);
      }
      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null)
      {
         currentTime.setTextColor(primaryColor);
      }

      // Change the prev/next icons
      ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null)
      {
         prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null)
      {
         nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
      }

      // Change the indicators
      ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
         repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      // Change the time total color
      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null)
      {
         totalTime.setTextColor(primaryColor);
      }
   }

   // The display rotation recorded in onCreate. -1 means no display was found.
   private int displayRotation = -1;

   // serviceBound is true between onServiceConnected and unbinding or disconnection. bindRequested
   // stops a second bindService call while one is already pending. onStop clears both.
   private boolean serviceBound = false, bindRequested = false;
   // Feature switches for the context menu sound and share entries. onCreateItemContextMenu and
   // onContextItemSelected both check them. shareMenuEnabled controls the toolbar share item.
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   // Set the various sounds for this app
   private void setRingtone(int position, int type)
   {
      // Setting a sound needs the external storage
      if (isExternalStorageMounted())
      {
         // The checks run in order: storage mounted, playlist present, valid index, not a live
         // stream, and telephony for ringtones. Each failure shows its own toast and stops there.
         if (playlist != null)
         {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null)
            {
               if (!item.type.isLiveStream())
               {
                  // Devices with no phone radio cannot take a ringtone, but notification and alarm
                  // sounds are still allowed.
                  if (!hasTelephony()  &&  type == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     // Initiate creation of the ringtone
                     Intent setIntent = new Intent(this, SetRingtoneService.class);
                     // The item, the asset folder and the sound type go to SetRingtoneService,
                     // which does the work in the background. Its result actions are the ones
                     // SetRingtoneReceiver listens for.
                     setIntent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_ITEM", item);
                     setIntent.putExtra("com.WelvoMex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     setIntent.putExtra("com.WelvoMex.SetRingtoneService.RINGTONE_TYPE", type);

                     startService(setIntent);
                  }
               }
               else
               {
                  // The live-stream and no-storage toasts name the sound type through
                  // getSoundTypeName, for example an alarm sound for TYPE_ALARM.
                  String toastText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                  Toast.makeText(this,
                     toastText, Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this,
                  getString(R.string.error_could_not_get_selected_item),
                  Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this,
               getString(R.string.error_no_playlist),
               Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         String toastText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
         Toast.makeText(this,
            toastText, Toast.LENGTH_LONG).show();
      }
   }

   private String getSoundTypeName(int type)
   {
      // Ringtone is the default text. The RingtoneManager type picks the others, and any type
      // outside the three throws IllegalArgumentException. Every caller in this class passes one
      // of the three.
      int id = R.string.ringtone;
      switch (type)
      {
         case RingtoneManager.TYPE_ALARM:
         {
            id = R.string.alarm_sound;
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION:
         {
            id = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_RINGTONE:
         {
            break;
         }
         default:
         {
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
         }
      }

      return getString(id);
   }

   private boolean isPlaylistActive()
   {
      // The guard used throughout: the service is bound, a playlist exists, and the two playlists
      // match.
      return audioService != null  &&
             playlist != null  &&
             playlist.matches(audioService.getPlaylist());
   }

   private boolean canWriteSettings()
   {
      // From API 23 (M), writing system settings needs a separate user grant. Earlier versions
      // have no runtime check, so the answer is always true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      {
         return Settings.System.canWrite(this);
      }
      else
      {
         return true;
      }
   }

   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

      // A missing telephony manager counts as having telephony, so the ringtone option stays
      // available when the service cannot be found.
      return telephonyManager == null  ||  telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      // Returning from the write settings screen
      if (requestCode == 50)
      {
         // On return from the write-settings screen the grant is checked again, not taken from
         // resultCode. If it was granted and a request is pending, the chain goes on to the
         // storage permission step. Otherwise the pending request is dropped.
         if (canWriteSettings())
         {
            // Pending action will have to restart
            if (pendingRequestCode != -1  &&  pendingTrackIndex != -1)
            {
               requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
            }
         }
         else
         {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   private static boolean isExternalStorageMounted()
   {
      // Only the fully mounted state counts. A read-only mount fails this check.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Must be set here, because onStart registers all three receivers through this manager.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio608143_activity_title);

      // NO_ID leaves the inflated layout's own root id in place instead of giving it the stub's
      // id.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);

         View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(View.GONE);
         }
      }

      // All six control buttons use this activity as their click listener, and onClick routes by
      // view id.
      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setOnClickListener(this);
      }
      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null)
      {
         prevButton.setOnClickListener(this);
      }
      ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null)
      {
         nextButton.setOnClickListener(this);
      }
      ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null)
      {
         shuffleButton.setOnClickListener(this);
      }
      ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatButton != null)
      {
         repeatButton.setOnClickListener(this);
      }

      // The layout must contain R.id.recycler, since the result is used here and later without a
      // null check.
      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);
      if (themeId == -1)
      {
         themeId = AppInfo.getThemeId(this);
      }

      // True when a dialog was open or a metadata fetch was running before recreation. Either case
      // makes the playlist load with a maximum age of 0.
      boolean trackInfoPending = false;

      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         trackInfoPending = showingTrackInfo;
         // The key here must match the one in onSaveInstanceState exactly, or the last bad uri is
         // lost on rotation.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (gettingTrackInfoItem != null)
         {
            trackInfoPending = true;
         }
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // The saved status text is put back into the title view right away, before the service
         // reconnects.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         // Restores whether the refresh animation was pending, whether a refresh menu item is
         // needed, and whether the playlist is expandable.
         progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
         refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent startIntent = getIntent();
      // Launch extras are read only on first creation, so a rotation does not start the autoplay
      // track again.
      if (startIntent != null && savedInstanceState == null)
      {
         autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);

         startIntent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // If the manager is idle, an expandable playlist is loaded through it, with the result
      // arriving by broadcast. A fixed playlist is built here at once. If the manager is still
      // busy, for example after a rotation, no new request is made and its result is awaited.
      if (!Audio608143_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio608143_track_types, R.array.Audio608143_track_files);
         if (playlistExpandable)
         {
            // Try to get an existing playlist
            refreshNeeded = true;
            long maxAgeInMilliseconds = 86400000L;  // 1 day
            if (showingTrackInfo  ||  trackInfoPending)
            {
               maxAgeInMilliseconds = 0;
            }

            loadPlaylist(maxAgeInMilliseconds);
         }
         else
         {
            // Build the playlist straight from the resources
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            // The name, expand mode and id match what expandPlaylist builds, so both paths produce
            // a playlist with the same identity.
            builder.name = "Audio608143/playlist_14";
            builder = builder.addTracks( this, R.array.Audio608143_track_files,
                                             R.array.Audio608143_track_titles,
                                             R.array.Audio608143_track_descriptions,
                                             R.array.Audio608143_track_types);
            builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.id = this.getClass().getName();

            playlist = builder.build();

            refreshList();
         }
      }
      else
      {
         // Probably rotated
         if (savedInstanceState == null)
         {
            // These flags are computed here only on a fresh start. After recreation the values
            // restored from the bundle are kept.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio608143_track_types, R.array.Audio608143_track_files);
            refreshNeeded = playlistExpandable;
         }

         // Otherwise it's done, it'll be loaded when we start
         if (Audio608143_PlaylistManager.isExpanding(this))
         {
            startRefreshAnimation();
         }
      }

      // Since this is just playing music that's the default stream
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      // The current display rotation is kept in displayRotation.
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
      {
         displayRotation = display.getRotation();
      }

      // -1 applies the toolbar theme's default colors. onToolbarSwatchReady may later apply a
      // swatch color instead.
      applyToolbarColor(-1);
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      // Legacy managed dialogs are built once per id and reused until removeDialog.
      // onPrepareDialog fills in their contents each time they are shown.
      Dialog dialog = null;
      AlertDialog.Builder builder;

      switch (id)
      {
         case DIALOG_TRACK_INFO_FETCH:
         {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancelling the progress dialog stops the fetch and forgets the item.
                  // removeDialog makes the next fetch build a new dialog.
                  if (trackInfoTask != null)
                  {
                     trackInfoTask.cancel(true);
                     trackInfoTask = null;
                     gettingTrackInfoItem = null;

                     removeDialog(DIALOG_TRACK_INFO_FETCH);
                  }
               }
            });

            dialog = progress;
            break;
         }
         case DIALOG_TRACK_INFO:
         {
            // The inflated view is kept so onPrepareDialog can fill its fields and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            builder = new AlertDialog.Builder(this);
            builder.setView(trackInfoView);
            builder.setPositiveButton(android.R.string.ok,
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int id) {
                     // Clearing the flag on OK or cancel keeps a later rotation from reopening the
                     // dialog.
                     showingTrackInfo = false;
                  }
               });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  showingTrackInfo = false;
               }
            });

            dialog = builder.create();
            break;
         }
         default:
         {
            dialog = super.onCreateDialog(id);
            break;
         }
      }

      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      // The share action is forced onto the toolbar with its share icon, or removed when sharing
      // is disabled.
      if (shareMenuEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null)
            {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }
      // The refresh item exists only for playlists that can be refreshed. Its reference is kept so
      // the spinner can be started and stopped. A spinner requested before the menu existed is
      // started now.
      if (refreshNeeded)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);

         // Start the progress indicator if this item is still in progress
         if (progressWhenReady)
         {
            startRefreshAnimation();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onDestroy()
   {
      // The metadata task is cancelled and the blinker stopped. Dropping audioService makes later
      // calls to that service skip their work. Unbinding already happened in onStop.
      if (trackInfoTask != null)
      {
         trackInfoTask.cancel(true);
         trackInfoTask = null;
      }
      gettingTrackInfoItem = null;

      blinker.stop();
      audioService = null;

      super.onDestroy();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled;

      // Cases that leave handled false fall through to the superclass at the end.
      switch (item.getItemId())
      {
         case R.id.goto_current_track:
         {
            handled = true;
            Toast.makeText(this,
               getString(R.string.no_current_track),
               Toast.LENGTH_LONG).show();
            break;
         }
         case R.id.refresh:
         {
            handled = true;

            // Save list position and refresh
            saveListPosition();

            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case R.id.repeat_mode_off:
         {
            // Repeat changes need a playlist. Shuffle changes below are applied even without one,
            // updating the service and preferences.
            if (playlist != null)
            {
               handled = true;
               applyRepeatMode(Playlist.RepeatMode.OFF, null );
            }
            else
            {
               handled = false;
            }
            break;
         }
         case R.id.repeat_mode_single:
         {
            if (playlist != null)
            {
               handled = true;
               applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null );
            }
            else
            {
               handled = false;
            }

            break;
         }
         case R.id.repeat_mode_all:
         {
            if (playlist != null)
            {
               handled = true;
               applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null );
            }
            else
            {
               handled = false;
            }

            break;
         }
         case R.id.shuffle_mode_off:
         {
            handled = false;
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null );
            break;
         }
         case R.id.shuffle_mode_on:
         {
            handled = false;
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null );

            break;
         }
         case R.id.share:
         {
            handled = true;
            String text = "";

            // The share text prefers the service's current track: the now playing text plus the
            // uri for remote items. Example: playing remote "News" gives listening_to("News")
            // followed by a space and its uri. With no service track, the playlist's current row
            // is described. An empty result falls back to the app name.
            if (audioService != null  &&  audioService.hasTrack())
            {
               String title = audioService.getNowPlayingText();
               // The no_track message is not a real title, so it is not shared.
               if (title != null  &&  title.length() > 0  &&
                  !title.equals(getString(R.string.no_track)))
               {
                  text = getString(R.string.listening_to, title);
               }
               AudioItem currentItem = audioService.getCurrentItem();

               if (currentItem != null  &&  currentItem.isRemote())
               {
                  if (text.length() > 0)
                  {
                     text += " ";
                  }
                  text += currentItem.uri;
               }
            }
            else
            {
               if (playlist != null)
               {
                  if (playlist.getCurrentIndex() != -1)
                  {
                     text = describeTrack(playlist.getCurrentItem());
                  }
               }
            }

            if (text.length() == 0)
            {
               text = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               // Stop goes to the service through a start intent with its stop action. With no
               // service bound, only handled is set.
               Intent stopIntent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
               startService(stopIntent);
            }

            handled = true;
            break;
         }
         default:
         {
            handled = false;
            break;
         }
      }

      if (!handled)
      {
         handled = super.onOptionsItemSelected(item);
      }
      return handled;
   }

   @Override
   public void onPause()
   {
      super.onPause();

      // Remember scroll positions
      saveListPosition();

      // The flag is cleared on every pause. onRetainCustomNonConfigurationInstance sets it again
      // during a configuration change.
      retainingConfiguration = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      switch (id)
      {
         case DIALOG_TRACK_INFO:
         {
            // Nothing is filled when the dialog is not meant to be showing or its view has not
            // been inflated.
            if (!showingTrackInfo  ||  trackInfoView == null)
            {
               break;
            }

            TextView textView;
            int visibility;
            String text;
            View view;
            View line;

            // Track Info dialog
            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
               text = trackInfoTitle;
               // A missing or empty title shows the track_has_no_title text instead.
               if (text != null  &&  text.length() > 0)
               {
                  textView.setText(text);
               }
               else
               {
                  textView.setText(getString(R.string.track_has_no_title));
               }
            }

            view = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream info, description) works the same way. A
            // non-empty value shows its heading, divider and text. An empty or null value hides
            // all three.
            if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0)
            {
               visibility = View.VISIBLE;

               if (view != null)
               {
                  view.setVisibility(visibility);
               }
               if (line != null)
               {
                  line.setVisibility(visibility);
               }
               if (textView != null)
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(visibility);
               }
            }
            else
            {
               visibility = View.GONE;

               if (view != null)
               {
                  view.setVisibility(visibility);
               }
               if (line != null)
               {
                  line.setVisibility(visibility);
               }
               if (textView != null)
               {
                  textView.setVisibility(visibility);
               }
            }

            view = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0)
            {
               visibility = View.VISIBLE;

               if (view != null)
               {
                  view.setVisibility(visibility);
               }
               if (line != null)
               {
                  line.setVisibility(visibility);
               }
               if (textView != null)
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(visibility);
               }
            }
            else
            {
               visibility = View.GONE;

               if (view != null)
               {
                  view.setVisibility(visibility);
               }
               if (line != null)
               {
                  line.setVisibility(visibility);
               }
               if (textView != null)
               {
                  textView.setVisibility(visibility);
               }
            }

            view = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null  &&  trackInfoYear.length() > 0)
            {
               visibility = View.VISIBLE;

               if (view != null)
               {
                  view.setVisibility(visibility);
               }
               if (line != null)
               {
                  line.setVisibility(visibility);
               }
               if (textView != null)
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(visibility);
               }
            }
            else
            {
               visibility = View.GONE;

               if (view != null)
               {
                  view.setVisibility(visibility);
               }
               if (line != null)
               {
                  line.setVisibility(visibility);
               }
               if (textView != null)
               {
                  textView.setVisibility(visibility);
               }
            }

            view = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0)
            {
               visibility = View.VISIBLE;

               if (view != null)
               {
                  view.setVisibility(visibility);
               }
               if (line != null)
               {
                  line.setVisibility(visibility);
               }
               if (textView != null)
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(visibility);
               }
            }
            else
            {
               visibility = View.GONE;

               if (view != null)
               {
                  view.setVisibility(visibility);
               }
               if (line != null)
               {
                  line.setVisibility(visibility);
               }
               if (textView != null)
               {
                  textView.setVisibility(visibility);
               }
            }

            view = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0)
            {
               visibility = View.VISIBLE;

               if (view != null)
               {
                  view.setVisibility(visibility);
               }
               if (line != null)
               {
                  line.setVisibility(visibility);
               }
               if (textView != null)
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(visibility);
                  // The scroll is posted so it runs after the dialog has been laid out and the
                  // description's height is known. This restores the offset saved before rotation.
                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                  if (scrollView != null)
                  {
                     scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            }
            else
            {
               visibility = View.GONE;

               if (view != null)
               {
                  view.setVisibility(visibility);
               }
               if (line != null)
               {
                  line.setVisibility(visibility);
               }
               if (textView != null)
               {
                  textView.setVisibility(visibility);
               }
            }
            break;
         }
         case DIALOG_TRACK_INFO_FETCH:
         {
            // The fetch dialog starts the metadata work for gettingTrackInfoItem. When there is no
            // item, the dialog is removed in a posted runnable, after this prepare call returns.
            final AudioItem item = gettingTrackInfoItem;
            if (item == null)
            {
               if (handler != null)
               {
                  // Just quit showing the dialog
                  handler.post(new Runnable()
                  {
                     @Override
                     public void run()
                     {
                        removeDialog(DIALOG_TRACK_INFO_FETCH);
                     }
                  });
               }
               return;
            }

            // For live streams, metadata is fetched only when the uri is not the last one recorded
            // as bad. Otherwise basic info is shown at once.
            if (item.type.isLiveStream())
            {
               if (isNewHtml(item.uri))
               {
                  // Go get the stream metadata (in the background)
                  gettingTrackInfoItem = item;

                  Audio608143StreamInfoListener listener = new Audio608143StreamInfoListener(this, item);
                  MetadataFetchTask task = new MetadataFetchTask(listener);
                  trackInfoTask = task;
                  task.execute(item.uri);
               }
               else
               {
                  // There is no useful metadata, so show basic info only
                  showTrackInfo(item, StreamInfo.empty());
               }
            }
            else
            {
               gettingTrackInfoItem = item;
               final Audio608143TrackInfoCallback infoListener = new Audio608143TrackInfoCallback(this, item);

               // Start the background task
               if (item.isAsset())
               {
                  // Asset tracks are opened under the playlist's folder when one is set. Example:
                  // folder "music" and uri "a.mp3" open "music/a.mp3". If the asset cannot be
                  // opened, the task is dropped and basic info is posted instead.
                  AssetInfoTask task = new AssetInfoTask(infoListener);
                  trackInfoTask = task;

                  try
                  {
                     String trackName = item.uri;
                     String folder = playlist != null ? playlist.folder : null;
                     if (folder != null  &&  !"".equals(folder))
                     {
                        trackName = folder + "/" + item.uri;
                     }

                     AssetFileDescriptor assetDesc = this.getAssets().openFd(trackName);
                     task.execute(assetDesc);
                  }
                  catch (IOException iox)
                  {
                     iox.printStackTrace();

                     trackInfoTask = null;
                     gettingTrackInfoItem = null;

                     if (handler != null)
                     {
                        handler.post(new Audio608143BasicInfoRunnable(this, item));
                     }
                  }
               }
               else
               {
                  // Go get the audio metadata (in the background)
                  RemoteMetadataTask remoteTask = new RemoteMetadataTask(infoListener);
                  trackInfoTask = remoteTask;

                  remoteTask.execute(item.uri);
               }
            }
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null)
      {
         SubMenu shuffleMenu = shuffleItem.getSubMenu();
         if (shuffleMenu != null)
         {
            // Checks the submenu entry that matches the current shuffle mode each time the menu
            // opens.
            int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on;

            MenuItem shuffleModeItem = shuffleMenu.findItem(itemId);
            if (shuffleModeItem != null)
            {
               shuffleModeItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if (repeatItem != null)
      {
         SubMenu repeatMenu = repeatItem.getSubMenu();
         if (repeatMenu != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            // OFF is the default. Only ONE_TRACK and ALL_TRACKS pick a different entry.
            int itemId = R.id.repeat_mode_off;

            switch (mode)
            {
               case ONE_TRACK:
               {
                  itemId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS:
               {
                  itemId = R.id.repeat_mode_all;
                  break;
               }
            }

            MenuItem repeatModeItem = repeatMenu.findItem(itemId);
            if (repeatModeItem != null)
            {
               repeatModeItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   private PlaylistManagerReceiver playlistManagerReceiver;
   // Set during a configuration change and cleared on every pause.
   private boolean retainingConfiguration = false;

   // Bundle key for progressWhenReady. progressWhenReady is true when the spinner was requested
   // before the menu existed. refreshNeeded decides whether the refresh item is kept in the menu.
   protected static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
   private boolean progressWhenReady = false;
   private boolean refreshNeeded = false;
   private boolean playlistExpandable = false;

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Coming back from the background, an expandable playlist is synced with the manager's
      // stored status. EXPANDED asks for a new expand, and SAVED reloads with a one-day maximum
      // age. Any other status does nothing.
      if (playlistExpandable)
      {
         AdManager.refresh();

         PlaylistStatus status = Audio608143_PlaylistManager.readStatus(this);

         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else  if (status == PlaylistStatus.SAVED)
         {
            long maxAgeInMilliseconds = 86400000L;  // 1 day
            loadPlaylist(maxAgeInMilliseconds);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onResume()
   {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      // Marks that the activity is being recreated for a configuration change rather than
      // finishing.
      retainingConfiguration = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      // The item whose fetch is running is saved, so onCreate can tell a fetch was interrupted and
      // ask for a fresh playlist load.
      if (gettingTrackInfoItem != null)
      {
         outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
      }

      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live view only while the dialog is showing. When the
      // key is absent, onCreate restores 0.
      if (showingTrackInfo  &&  trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, progressWhenReady);
      outState.putBoolean("NeedRefreshAction", refreshNeeded);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   @Override
   public void onStart()
   {
      super.onStart();

      // The player type is read from preferences on every start.
      playerType = PodcastPreferences.getPlayerType(this);
      // Binding happens once per start. The START intent with BIND_AUTO_CREATE also creates the
      // service if it is not running, and onServiceConnected does the rest.
      if (!serviceBound  &&  !bindRequested)
      {
         bindRequested = true;
         Intent bindIntent = new Intent("com.WelvoMex.audio.action.START",
            null, this, AudioService.class);
         bindIntent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);

         // The bind intent carries the START action so binding can also create the service.
         bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

       // Receivers are created and registered only when not already present. onStop unregisters
       // them and sets them to null, so each start registers a fresh set exactly once.
       if (audioServiceReceiver == null)
       {
          IntentFilter filter = new IntentFilter("com.WelvoMex.broadcast.STATE_CHANGED");
          filter.addAction("com.WelvoMex.broadcast.NOW_PLAYING_TEXT_CHANGED");
          filter.addAction("com.WelvoMex.broadcast.POSITION_CHANGED");
          filter.addAction("com.WelvoMex.broadcast.TRACK_CHANGED");
          filter.addAction("com.WelvoMex.broadcast.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          audioServiceReceiver = this.new AudioServiceReceiver();
          if (audioServiceReceiver != null)
          {
             localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
          }
       }

       if (setRingtoneReceiver == null)
       {
          IntentFilter filter = new IntentFilter("com.WelvoMex.SetRingtoneService.RINGTONE_SET");
          filter.addAction("com.WelvoMex.SetRingtoneService.ERROR");
          filter.addCategory(Intent.CATEGORY_DEFAULT);
          setRingtoneReceiver = this.new SetRingtoneReceiver();
          if (setRingtoneReceiver != null)
          {
             localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
          }
       }

      if (playlistManagerReceiver == null)
      {
         IntentFilter intentFilter = new IntentFilter("com.WelvoMex.Audio608143.PlaylistManager.broadcast.PLAYLIST_LOADED");
         intentFilter.addAction("com.WelvoMex.Audio608143.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         intentFilter.addAction("com.WelvoMex.Audio608143.PlaylistManager.broadcast.PLAYLIST_SAVED");
         intentFilter.addAction("com.WelvoMex.Audio608143.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         intentFilter.addAction("com.WelvoMex.Audio608143.PlaylistManager.broadcast.ERROR");
         intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
         }
      }

      // Shows the idle state until the service connects, because audioService is null or stale at
      // this point.
      updatePlaybackUi();
   }

   @Override
   public void onStop()
   {
      super.onStop();

      // Save the playlist data if the manager isn't already saving or expanding it
      if (playlistExpandable  &&
         !Audio608143_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      // The cache sync pass is cancelled and dropped. Its isCancelled checks end the pass between
      // items.
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      if (serviceBound)
      {
         // Unbinding resets both flags, so the next onStart binds again.
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
      }

      // unregister since the activity is no longer visible
      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (setRingtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Clear UI references to avoid leaks
      trackTitleView = null;
      seekBar = null;

      stopRefreshAnimation();
   }

   @Override
   protected void onUserLeaveHint()
   {
      // Intentionally empty
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
   {
      // -1 means the swatch has no color, so the control bar background stays as it is. The text
      // color is applied either way, with -1 falling back to the theme colors.
      if (swatchColor != -1)
      {
         toolbarColor = swatchColor;

         LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
         if (controlsLayout != null)
         {
            controlsLayout.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColor(swatchTextColor);
   }

   // Created with the activity, so posted work runs on its main thread.
   private final Handler handler = new Handler();

   // Refreshes the seek bar and elapsed time, then posts itself again one second later for as long
   // as the service is playing. It stops when playback stops or seekBar has been cleared. A
   // position of -1 shows 0:00, and ProgressBar clamps the progress to its range.
   private Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getPosition();

               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   // The playlist this screen shows. After onServiceConnected it may be the service's own
   // instance, so changes made here also reach the service.
   private Playlist playlist;

   // Set in onServiceConnected and cleared only in onDestroy. A disconnect leaves the last
   // reference in place.
   private AudioService audioService;
   // Set through cacheConnection when the cache service is bound. The cache menu actions and
   // CacheSyncTask check it for null first.
   private AudioCacheService cacheService;
   private CacheMonitor cacheMonitor;

   private boolean cacheServiceBound;

   // View references are looked up on first use. trackTitleView and seekBar are cleared in onStop
   // and found again later.
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private SeekBar seekBar;

   private LocalBroadcastManager localBroadcastManager;
   private CacheSyncTask cacheSyncTask;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver setRingtoneReceiver;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   // Null until the options menu exists, or when the refresh item was removed from it.
   private MenuItem refreshMenuItem;

   private void expandPlaylist()
   {
      // Ask the playlist manager to expand the playlist from the resources
      Intent expandIntent = new Intent(      "com.WelvoMex.Audio608143.PlaylistManager.action.EXPAND",
                                             null, getApplicationContext(), Audio608143_PlaylistManager.class );


      // The manager is given an empty playlist with this screen's name, modes and id before the
      // service starts. The EXPAND intent then passes the resource ids of the four parallel track
      // arrays and the file name, and asks for a save afterwards.
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.name = "Audio608143/playlist_14";
      builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = getClass().getName();

      Audio608143_PlaylistManager.setCurrentPlaylist(builder.build());
      expandIntent.putExtra( "com.WelvoMex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio608143_track_files );
      expandIntent.putExtra( "com.WelvoMex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio608143_track_titles );
      expandIntent.putExtra( "com.WelvoMex.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio608143_track_descriptions );
      expandIntent.putExtra( "com.WelvoMex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio608143_track_types);
      expandIntent.putExtra( "com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608143_playlist.json" );
      expandIntent.putExtra( "com.WelvoMex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

      startService(expandIntent);

      // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
      startRefreshAnimation();
   }

   private void savePlaylist()
   {
      // Ask the playlist manager to save the current playlist
      Intent saveIntent = new Intent("com.WelvoMex.Audio608143.PlaylistManager.action.SAVE",
                                        null, this, Audio608143_PlaylistManager.class);
      saveIntent.putExtra("com.WelvoMex.PlaylistManager.extra.FILENAME", "Audio608143_playlist.json");
      // The manager's static current playlist is set right before the SAVE request is sent. The
      // PLAYLIST_SAVED reply is received but changes nothing.
      Audio608143_PlaylistManager.setCurrentPlaylist(playlist);

      startService(saveIntent);
   }

   private void refreshList()
   {
      if (recyclerView == null)
      {
         return;
      }

      // The adapter is created only once. Later calls hand the new playlist to the same adapter,
      // so row listeners and layout stay in place.
      if (recyclerView.getAdapter() == null)
      {
         PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio608143);
         recyclerView.setAdapter(adapter);
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      // New refresh means scroll position might be off
      restoreListPosition();

      // autoPlayTrack trumps auto play
      if (playlist != null  &&  audioService != null)
      {
         // A requested track beats a general autoplay, and either starts only if the service is
         // stopped, or paused on a different playlist. Example: autoPlayTrack 2 while the service
         // is paused on this same playlist plays nothing, and the request is still cleared.
         if (autoPlayTrack >= 0)
         {
            boolean newPlaylist = !playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()  ||
                (audioService.isPaused() && newPlaylist) )
            {
               playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else  if (autoPlayPending)
         {
            boolean newPlaylist = !playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped()  ||
                (audioService.isPaused() && newPlaylist) )
            {
               playTrack(0);
            }
         }
         else
         {
            // Without any autoplay request, the method returns here, leaving autoPlayPending
            // unchanged.
            return;
         }

         autoPlayPending = false;
      }
   }

   // Brings the service's playlist in line with a newly loaded one
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      if (audioService != null  &&  newPlaylist != null)
      {
         Playlist audioPlaylist = audioService.getPlaylist();
         if (audioPlaylist != null)
         {
            // When the service holds a different object with the same identity, its position
            // carries over. The service's own index is kept if it still points at the service's
            // current item. Otherwise that item is searched for by item, then by uri. Example: the
            // service plays uri X at index 4, the reloaded list has X at 6, so 6 becomes current.
            if (!audioPlaylist.equals(playlist))
            {
               if (!audioPlaylist.matches(newPlaylist))
               {
                  // A service playlist that does not match the new one is left alone, and the
                  // service is not switched.
                  return;
               }

               int current = audioPlaylist.getCurrentIndex();
               if (current == -1  ||
                  !AudioItem.areSame(audioPlaylist.getItem(current), audioService.getCurrentItem()))
               {
                  AudioItem audioItem = audioService.getCurrentItem();
                  if (audioItem != null)
                  {
                     current = newPlaylist.indexOf(audioItem);
                     if (current == -1)
                     {
                        current = newPlaylist.indexOfUri(audioItem.uri);
                     }
                  }
                  else
                  {
                     current = -1;
                  }
               }

               if (newPlaylist.isValidIndex(current))
               {
                  newPlaylist.setCurrentIndex(current);
               }
            }

            // Update the playback state with what the service knows
            newPlaylist.playbackState = audioService.getState();
         }

         // Reached whenever both objects are non-null and the early return was not taken,
         // including when the service had no playlist.
         audioService.setPlaylist(newPlaylist);
         audioService.queueIndex = 0;
      }
   }

   private android.content.SharedPreferences getPrefs()
   {
      // Named preferences file that stores REPEAT_MODE and PLAYLIST_MODE.
      return getSharedPreferences("com.WelvoMex.AudioActivity", Context.MODE_PRIVATE);
   }

   private Playlist.RepeatMode getRepeatMode()
   {
      // The saved preference wins. Because getString supplies OFF by default, the fallbacks below
      // run only when no preferences object is available.
      Playlist.RepeatMode mode = getSavedRepeatMode();
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.repeatMode;
         }
         else  if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            // First-time default
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = getSavedShuffleMode();
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.shuffleMode;
         }
         else  if (audioService != null)
         {
            mode = audioService.getShuffleMode();
         }
         else
         {
            // First-time default
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   private Playlist.RepeatMode getSavedRepeatMode()
   {
      Playlist.RepeatMode result = null;

      android.content.SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String modeName = prefs.getString("REPEAT_MODE",
            Playlist.RepeatMode.OFF.name());
         // valueOf throws if the stored text names no RepeatMode constant.
         result = Playlist.RepeatMode.valueOf(modeName);
      }

      return result;
   }

   private Playlist.ShuffleMode getSavedShuffleMode()
   {
      Playlist.ShuffleMode result = null;

      android.content.SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         String modeName = prefs.getString("PLAYLIST_MODE",
            Playlist.ShuffleMode.SEQUENTIAL.name());
         // Unset, the preference reads as SEQUENTIAL. valueOf throws on any name that is not a
         // ShuffleMode constant.
         result = Playlist.ShuffleMode.valueOf(modeName);
      }

      return result;
   }

   private void restoreListPosition()
   {
      int listIndex = 0;

      // Reads the activity's private preferences, a different store from getPrefs. Position 0 is
      // used when nothing was saved.
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null)
      {
         listIndex = prefs.getInt("listIndex", 0);

         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         // The first fully visible row is saved, with 0 when no row is fully visible. The
         // playlist's playback state name and current index are saved with it, and commit writes
         // them before returning.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         listIndex = listIndex != RecyclerView.NO_POSITION ? listIndex : 0;

         SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
               editor.putInt("listIndex", listIndex);
               if (playlist != null)
               {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   @Override
   public void onItemClick(final int index)
   {
      // Negative indexes, such as a row that is no longer in the adapter, are ignored.
      if (index < 0)
      {
         return;
      }

      // Start playing
      playTrack(index);

      getEventName();
      getActivityTitleForAnalytics();
   }

   private void playTrack(int position)
   {
      if (playlist != null)
      {
         // The current index is set before the adapter lookup, so the row is marked current even
         // when the lookup below fails and nothing plays.
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem current = null;
      if (adapter != null)
      {
         current = adapter.getItem(position);
      }
      if (current == null)
      {
         return;
      }

      // Update service settings
      if (audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.queueIndex = 0;
         audioService.setAutoResume(false);
         // The service gets this playlist first and is then sent a play intent for the same index.
         Intent intent = new Intent(audioService.getPlayAction(),
                                       null, this, audioService.getClass());
         intent.putExtra("com.WelvoMex.extra.TRACK_INDEX", position);

         // Start playing now
         startService(intent);

         // Refresh the time views and seek bar
         trackTitleView = null;

         // If the service is not bound yet, the same play intent is used to bind, and
         // onServiceConnected then updates the screen.
         if (!serviceBound)
         {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updatePlaybackUi();
         }
      }
   }

   private void updatePlaybackUi()
   {
      // The seek bar is looked up on every call, because onStop clears the field.
      seekBar = (SeekBar)findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         if (audioService != null  &&  isPlaylistActive())
         {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
               // The seek bar maximum is the track duration, so later progress values in the same
               // units map onto the bar directly.
               seekBar.setMax(audioService.getDuration());
               // The service's title is used when the title view is missing, no status is stored,
               // or the status still reads no_track. Error or custom text already shown is kept.
               if (trackTitleView == null  ||  statusText == null  ||
                   statusText.equals(getString(R.string.no_track)))
               {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               int position = audioService.getPosition();
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               int duration = audioService.getDuration();
               // A duration of -1 means the length is unknown and is shown as 0:00.
               if (duration != -1)
               {
                  setTotalTimeText(TimeFormatter.format(duration));
               }
               else
               {
                  setTotalTimeText("0:00");
               }

               // Each call while playing posts another round of progress updates, one second from
               // now.
               if (audioService.isPlaying())
               {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else
            {
               seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
               new SeekBar.OnSeekBarChangeListener()
               {
                  @Override
                  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                  {
                     // Only user drags seek, and only while this playlist is the active one. The
                     // elapsed-time text follows the drag in any case.
                     if (fromUser  &&  audioService != null)
                     {
                        if (isPlaylistActive())
                        {
                           audioService.seekTo(progress);
                        }

                        setCurrentTimeText(
                           TimeFormatter.format(progress));
                     }
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar)
                  {
                  }

                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar)
                  {
                  }
               });

            updatePlayPauseButtons(audioService.isPlaying());
         }
         else
         {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            // Inactive: the bar is disabled and every text reset to the idle state. All rows are
            // redrawn so no row still looks like it is playing.
            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         // Found on first use. The blinker and stopBlinking also rely on this field.
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }

   private String statusText;

   // Also remembers the text so it can be restored after a configuration change
   private void setTrackTitle(String text)
   {
      // The text is remembered before the view is touched. It is saved across recreation and
      // compared with no_track in several places.
      statusText = text;

      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(text);
      }
   }

   @Override
   public void onClick(View view)
   {
      if (view == null)
      {
         return;
      }

      switch(view.getId())
      {
         case R.id.play:
         {
            if (audioService != null)
            {
               // Hand the playlist to the service, then ask it to play
               audioService.setPlaylist(playlist);
               audioService.queueIndex = 0;
               Intent intent = new Intent(audioService.getPlayAction(),
                  null, this, audioService.getClass());
               // Play starts from the playlist's current index, or 0 when there is no playlist.
               intent.putExtra("com.WelvoMex.extra.TRACK_INDEX",
                  playlist != null  ?  playlist.getCurrentIndex()  :  0);
               intent.putExtra("com.WelvoMex.extra.PLAYER_TYPE", 0);

               // Start playing now
               startService(intent);

               getEventName();
               getActivityTitleForAnalytics();
            }
            break;
         }
         case R.id.pause:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         case R.id.stop:
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
               startService(intent);
            }
            break;
         }
         case R.id.prev:
         {
            // With an active playlist, previous and next go to the service. Otherwise they only
            // move this playlist's current index and redraw the rows, without starting playback.
            if (isPlaylistActive())
            {
               Intent intent = new Intent(audioService.getPrevAction(),
                  null, this, audioService.getClass());
               startService(intent);
            }
            else  if (playlist != null)
            {
               playlist.previous();

               // Update the adapter contents
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this,
                  getString(R.string.error_no_playlist),
                  Toast.LENGTH_LONG).show();
            }
            break;
         }
         case R.id.next:
         {
            if (isPlaylistActive())
            {
               Intent intent = new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass());
               startService(intent);
            }
            else  if (playlist != null)
            {
               playlist.next(Playlist.AdvanceReason.MANUAL);

               // Update the adapter contents
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null)
               {
                  adapter.notifyDataSetChanged();
               }
            }
            else
            {
               Toast.makeText(this,
                  getString(R.string.error_no_playlist),
                  Toast.LENGTH_LONG).show();
            }
            break;
         }
         case R.id.indicator_shuffle:
         {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on) );
            }
            else
            {
               applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off) );
            }
            break;
         }
         case R.id.indicator_repeat:
         {
            Playlist.RepeatMode currentRepeat = getRepeatMode();

            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A toast names
            // each new mode.
            switch (currentRepeat)
            {
               case OFF:
               {
                  applyRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                                   getString(R.string.repeating_current_song) );
                  break;
               }
               case ONE_TRACK:
               {
                  applyRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                                   getString(R.string.repeating_all_songs) );
                  break;
               }
               case ALL_TRACKS:
               {
                  applyRepeatMode( Playlist.RepeatMode.OFF,
                                   getString(R.string.repeat_is_off) );
                  break;
               }
            }

            break;
         }
      }
   }

   private void startRefreshAnimation()
   {
      // The refresh item's action view is expanded to show progress. If the menu does not exist
      // yet, the request is kept in progressWhenReady and onCreateOptionsMenu starts it.
      if (refreshMenuItem != null)
      {
         MenuItemCompat.expandActionView(refreshMenuItem);

         progressWhenReady = false;
      }
      else
      {
         // The menu isn't ready yet, start once it is created
         progressWhenReady = true;
      }
   }

   private void stopRefreshAnimation()
   {
      if (refreshMenuItem != null)
      {
         // The pending flag is cleared even when there is no menu item, so a later
         // onCreateOptionsMenu does not start a spinner that is no longer wanted.
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      progressWhenReady = false;
   }

   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
   {
      ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffle != null)
      {
         int color;

         // Sequential shows the shuffle icon in secondaryColor. Shuffle keeps the current icon and
         // uses primaryColor.
         switch (shuffleMode)
         {
            case SEQUENTIAL:
            {
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               color = secondaryColor;
               break;
            }
            case SHUFFLE:
            {
               color = primaryColor;
               break;
            }
            default:
            {
               shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
   {
      ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeat != null)
      {
         int color;

         // ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
         // with OFF in secondaryColor and ALL_TRACKS ending in primaryColor.
         switch (repeatMode)
         {
            case OFF:
            {
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               color = secondaryColor;
               break;
            }
            case ONE_TRACK:
            {
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = primaryColor;
               break;
            }
            case ALL_TRACKS:
            {
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = primaryColor;
               break;
            }
            default:
            {
               repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }

         repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
   {
      // The activity's playlist takes the mode, and its order is shuffled right away when SHUFFLE
      // is chosen.
      if (playlist != null)
      {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (audioService != null)
      {
         servicePlaylist = audioService.getPlaylist();
      }
      else
      {
         servicePlaylist = null;
      }

      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = shuffleMode;

         // Only reshuffle the service's playlist when it isn't the one just shuffled
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE  &&
             (playlist == null  ||  !servicePlaylist.hasSameOrder(playlist)))
         {
            servicePlaylist.shuffle();
         }
      }

      updateShuffleIcon(shuffleMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // Saved under PLAYLIST_MODE, which getSavedShuffleMode reads back.
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null  &&  message.length() > 0)
      {
         showToast(message);
      }
   }

   private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
   {
      // Applied to the service, to the local playlist and to preferences. Any of them that is
      // missing is skipped.
      if (audioService != null)
      {
         audioService.setRepeatMode(repeatMode);
      }
      if (playlist != null)
      {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            // Saved under REPEAT_MODE, which getSavedRepeatMode reads back.
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null  &&  message.length() > 0)
      {
         showToast(message);
      }
   }

   private ServiceConnection audioConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         // The service object is taken from the binder's serviceRef, and the UI is refreshed from
         // it right away.
         ServiceBinder binder = (ServiceBinder) service;
         audioService = (AudioService) binder.serviceRef.get();
         serviceBound = true;

         updatePlaybackUi();

         // Update blinking text if necessary
         if (audioService != null  &&  isPlaylistActive()  &&  audioService.getState() == AudioService.PlaybackState.Paused)
         {
            startBlinking();
         }

         // If service is working with a different playlist, update to match
         if (    playlist != null  &&
                 audioService != null )
         {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with a non-empty matching playlist keeps its own instance, which this
            // screen then adopts. A missing or empty service playlist is replaced with this one. A
            // non-empty playlist that does not match is left playing.
            if (servicePlaylist != null  &&  servicePlaylist.size() != 0)
            {
               if (playlist.matches(servicePlaylist))
               {
                  // Use the service's instance of the playlist
                  playlist = servicePlaylist;
                  audioService.queueIndex = 0;
                  audioService.setAutoResume(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            }
            else
            {
               // Copy our current playlist to the service
               audioService.setPlaylist(playlist);
               audioService.queueIndex = 0;
               audioService.setAutoResume(false);
            }

            // autoPlayTrack trumps auto play
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else  if (autoPlayPending)
            {
               // Always start the first item
               playTrack(0);

               autoPlayPending = false;
            }
         }

         // The mode icons are updated after connecting, because the repeat and shuffle fallbacks
         // can now read the service.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         // Only the bound flag is cleared. audioService keeps its last reference.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
         ServiceBinder binder = (ServiceBinder) service;
         // Takes the cache service from the binder. It then loads the shared cache file and
         // selects this screen's cache file as the current one, in that order.
         cacheService = (AudioCacheService) binder.serviceRef.get();
         cacheServiceBound = true;

         // Tell the service to load the cache files
         cacheService.loadCache("audio_cache.dat");
         cacheService.setCurrentCache("Audio608143_cache.dat");
      }

      @Override
      public void onServiceDisconnected(ComponentName name)
      {
         cacheServiceBound = false;
         // cacheService itself is left set when the connection is lost.
         cacheMonitor = null;
      }
   };

   // On each tick the elapsed-time view is switched between visible and invisible, with
   // blinkVisible alternating between ticks.
   private BlinkTimer blinker = new BlinkTimer(
      new Runnable()
      {
         @Override
         public void run()
         {
            if (currentTimeView != null)
            {
               currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
               blinkVisible = !blinkVisible;
            }
         }
      }
   );

   private boolean blinkVisible = false;

   private void startBlinking()
   {
      if (blinker != null)
      {
         blinker.start();
      }
   }

   private void stopBlinking()
   {
      // Stopping takes effect only when the time view has been found. The view is left visible
      // afterwards.
      if (blinker != null  &&  currentTimeView != null)
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      // Each entry's group id names the action and its item id carries the row position, which
      // onContextItemSelected decodes. Invalid rows get no menu at all.
      if (playlist != null  &&  playlist.isValidIndex(position))
      {
         String title;
         AudioItem audioItem = playlist.getItem(position);

         if (audioItem != null)
         {
            // Title will be audio item title
            title = audioItem.title;
            menu.setHeaderTitle(title);

            // Track info is offered only when the row has an item. Otherwise the header falls back
            // to the generic title.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
         }
         else
         {
            title = getString(R.string.audio_context_menu_title);
            menu.setHeaderTitle(title);
         }

         // If telephony isn't supported, don't show this menu item
         if (ringtoneEnabled  &&  hasTelephony())
         {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled)
         {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled)
         {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled)
         {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
         }
      }
   }
}
