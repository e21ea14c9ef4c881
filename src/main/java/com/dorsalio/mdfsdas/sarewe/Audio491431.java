/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, while a
 * bound AudioCacheService records which tracks are downloaded. onStart binds both services and
 * registers local broadcast receivers. The connection callbacks merge the activity's playlist with
 * the service's, and the receivers update the seek bar, play/pause buttons, title and list as the
 * service reports state, position and text changes. The playlist is either built straight from
 * resource arrays in onCreate or, when it can be expanded, loaded, expanded and saved by
 * Audio491431_PlaylistManager, which is started with intents, answers with broadcasts and hands
 * the playlist back through its static current-playlist slot. Shuffle and repeat modes live in
 * shared preferences and are put back onto every playlist that arrives, and onStop undoes every
 * binding and registration that onStart makes.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.Manifest;
import android.app.AlertDialog;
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
 * Main Activity for the "Audio" feature.
 *
 * <p>So that the audio will keep playing in the background, this activity binds to
 * the {@link AudioService}.</p>
 *
 * @see AudioListAdapter
 * @see AudioService
 */
public class Audio491431 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    //***************************************************************************************
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Runs only between onStart and onStop, because those two methods register and unregister
         * this receiver. It turns each broadcast from the audio service into changes to the seek
         * bar, the time labels, the play/pause buttons and the track title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // The guard runs before the action is looked at. While the service is playing some
            // other playlist, or no service is bound, every broadcast is dropped, including error
            // and now-playing text, so another playlist's events never reach these controls.
            if (!isPlayingPlaylist())
                return;

            if ("com.dorsalio.mdfsdas.sarewe.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.STATE");
                intent.getIntExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYER_TYPE", 0);
                // The sender must put the name of an AudioService.State constant in the STATE
                // extra, because Enum.valueOf throws for null and for any other string.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state)
                {
                    // A new track is loading. The title is read from the service, the pause button
                    // is shown, and position and time drop to zero until POSITION_CHANGED
                    // broadcasts start coming in.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // onStop sets seekBar to null, so the view may need to be found again here
                    // before it is reset. The title is cleared only when it is not already the "no
                    // track" text, so that message stays on screen.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }

                    // refreshPlaybackUi reads the duration, position and title again and starts
                    // the once-a-second progress updates. stopBlinking makes sure the time label
                    // is visible.
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    // While paused, the play button is shown and blinkTimer keeps toggling the
                    // time label. The Preparing, Stopped and Playing cases each call stopBlinking
                    // to end it.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }

                    default:
                        break;
                }

                // After every state change the whole list is redrawn, so that each row's playing
                // or paused marker follows the new state. recyclerView is set in onCreate, before
                // this receiver can be registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek position is in the same unit as the seek bar's maximum, which
            // refreshPlaybackUi takes from getDuration. The value sets the bar directly and is
            // formatted for the current-time label.
            if ("com.dorsalio.mdfsdas.sarewe.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.dorsalio.mdfsdas.sarewe.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.dorsalio.mdfsdas.sarewe.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the "no track" string. A real text is blanked
                // out while the service is stopped, unless the title already shows "no track".
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped))
                {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);

                return;
            }

            // A non-null error message replaces the track title. A null message leaves the title
            // unchanged.
            if ("com.dorsalio.mdfsdas.sarewe.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    //*********************************************************************************************
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground and onPostExecute read the playlist,
         * the services and the list through it. cacheConnection sets it right after creating the
         * task.
         */
        Audio491431 activity;

        /**
         * Brings each cache record into line with the files on disk and with the player: download
         * flags and states are corrected, queued items are queued again, and the item being played
         * gets its playback state. The Boolean result tells onPostExecute whether any record was
         * changed and the list needs redrawing.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // With no playlist, or no bound cache service, there is nothing to check and the task
            // reports no change.
            if (playlist == null)
                return new Boolean(changed);

            AudioCacheService cacheService = activity.audioCacheService;
            if (cacheService == null)
                return new Boolean(changed);

            // Check if anything ought to be downloaded
            boolean shouldDownloadItems = NetworkUtils.canReadCache();
            // When canReadCache returns false, the file-existence checks below are skipped. Every
            // downloaded flag found is then cleared and every DOWNLOADED state is reset to NONE.
            // allowQueuing only decides whether QUEUED items are handed back to the download
            // queue.
            boolean allowQueuing = NetworkUtils.canDownload();

            // With a player bound, playback states are synced as well. Without one, the else
            // branch below only corrects the download flags and DOWNLOADED states.
            if (activity.audioService != null)
            {
                // When the service holds another playlist, playingItem is AudioItem.empty(), and
                // the playback-state steps below also need isPlayingPlaylist, so no item of this
                // list is marked as playing.
                boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem playingItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int count = playlist.size();
                changed = false;
                // isCancelled is checked before each item. The cancel(true) in onStop therefore
                // ends the loop at the next item, and onPostExecute then skips the redraw.
                for (int i = 0; (i < count) && !isCancelled(); i++)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String url = audioItem.uri;
                    boolean isPlayingItem = audioItem.matches(playingItem);

                    if (cacheService.isCached(url))
                    {
                        CacheItem cacheItem = cacheService.getCacheItem(url);
                        // A record flagged as downloaded whose file can't be confirmed has its
                        // flag cleared, so the row no longer offers the file as local.
                        if (cacheItem.downloaded)
                        {
                            // Make sure it really exists
                            if (!(shouldDownloadItems && activity.cachedFileExists(url)))
                            {
                                cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                        {
                            // Make sure actually exists
                            if (shouldDownloadItems && activity.cachedFileExists(url))
                            {
                                // The state says DOWNLOADED but the flag is not set. The flag is
                                // set when the file really exists, and otherwise the state falls
                                // back to NONE. Both paths count as a change.
                                cacheService.setItemFlag(url, true);
                            }
                            else
                            {
                                cacheService.setItemState(url, CacheItem.Status.NONE);
                            }
                            changed = true;
                        }

                        CacheItem.Status playState = cacheItem.state;
                        // A QUEUED record is handed to queueDownload again only when downloads are
                        // allowed and the item is cacheable and not a live stream.
                        if (allowQueuing && (playState == CacheItem.Status.QUEUED))
                        {
                            // Queuing
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                cacheService.queueDownload(audioItem.uri);
                        }
                        else if (((playState == CacheItem.Status.PLAYING) ||
                                (playState == CacheItem.Status.STREAMING)) &&
                                (!isPlayingPlaylist || !isPlayingItem))
                        {
                            // A record still marked PLAYING or STREAMING is set to STOPPED unless
                            // the service is playing exactly this item from this playlist. This
                            // clears markers left over from an earlier session.
                            cacheService.setItemState(url, CacheItem.Status.STOPPED);
                            changed = true;
                        }
                    }

                    // For the item the service is playing from this playlist, the state is set to
                    // STREAMING or PLAYING from the service's mode, or to PAUSED. This happens
                    // even when the URL had no cache record before. A stopped player leaves the
                    // state unchanged.
                    if (isPlayingPlaylist && isPlayingItem)
                    {
                        if (activity.audioService.isPlaying())
                        {
                            if (activity.audioService.isStreaming())
                            {
                                // Streaming audio
                                cacheService.setItemState(url, CacheItem.Status.STREAMING);
                                changed = true;
                            }
                            else
                            {
                                // Playing downloaded audio
                                cacheService.setItemState(url, CacheItem.Status.PLAYING);
                                changed = true;
                            }
                        }
                        else if (activity.audioService.isPaused())
                        {
                            // Paused
                            cacheService.setItemState(url, CacheItem.Status.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else
            {
                // No player is bound, so only the download flag and DOWNLOADED-state checks from
                // the branch above are repeated. Playing and queued states are left alone.
                int count = playlist.size();
                changed = false;
                for (int i = 0; (i < count) && !isCancelled(); i++)
                {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null)
                        continue;

                    String url = audioItem.uri;
                    if (cacheService.isCached(url))
                    {
                        CacheItem cacheItem = cacheService.getCacheItem(url);
                        if (cacheItem.downloaded)
                        {
                            // Make sure it really exists
                            if (!(shouldDownloadItems && activity.cachedFileExists(url)))
                            {
                                cacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.Status.DOWNLOADED)
                        {
                            // Make sure actually exists
                            if (shouldDownloadItems && activity.cachedFileExists(url))
                            {
                                cacheService.setItemFlag(url, true);
                            }
                            else
                            {
                                cacheService.setItemState(url, CacheItem.Status.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /**
         * Runs on the main thread once doInBackground has finished. The adapter is refreshed only
         * if the task was not cancelled and at least one record changed.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    //***************************************************************************************
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    //***************************************************************************************
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    //***************************************************************************************
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's broadcasts. For LOADED and EXPANDED the new playlist is
         * read from Audio491431_PlaylistManager's static current playlist, not from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced. It is true only when a
                // service is bound and its playlist is either null or the same playlist as this
                // activity's. It is false when no service is bound, or when the service holds a
                // different playlist.
                boolean playlistChanged = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save current play mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The modes are read from preferences before the swap, so the saved shuffle and
                // repeat choices win over whatever the loaded playlist file carried.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the loaded playlist
                Playlist loadedPlaylist = Audio491431_PlaylistManager.getCurrentPlaylist();
                // If the manager has no playlist, nothing is updated.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the playlist to the service while keeping the service's current track
                    // selected, as far as that track can be found in the new list.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Writes the loaded playlist back through the manager, which also makes this
                    // object the manager's current playlist.
                    savePlaylist();

                    if (playlistChanged)
                    {
                        // audioService cannot be null here, because playlistChanged is only true
                        // when a service is bound. Resetting startOffset starts the new playlist
                        // at the beginning of its track.
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }

                    // Redraws the seek bar, times and title for the new playlist. In the paused
                    // case below the blinking time is restarted.
                    refreshPlaybackUi();

                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        AudioService.State state = audioService.getState();
                        if ((state == AudioService.State.Paused) && (blinkTimer != null))
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same as the LOADED case, except that no save is started, because the EXPAND
                // request already asked for SAVE_AFTER_EXPANDING, and the playback controls are
                // not redrawn.
                boolean playlistChanged = !((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist)));

                // Save current play mode
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the expanded playlist
                Playlist loadedPlaylist = Audio491431_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playlistChanged)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }

                // The refresh spinner is stopped even when the manager returned no playlist, so a
                // failed expansion doesn't leave it spinning.
                stopRefreshAnimation();
            }
            else if ("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws for
                // any other non-null string. Only an expansion error changes the UI, by stopping
                // the spinner. Load and save errors are left alone.
                String status = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    switch (PlaylistStatus.valueOf(status))
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //*******************************************************************************************
    // From AudioListAdapter.ItemClickListener
    @Override
    public final void onItemClick(int index)
    {
        // Called by AudioListAdapter when a row is tapped. Negative indexes are ignored, and any
        // other index starts that track through playTrackAt.
        if (index < 0)
            return;

        playTrackAt(index);

        String eventName = getEventName();
        String screenName = getActivityTitleForAnalytics();
    }

    //*******************************************************************************************
    // From AudioListAdapter.ContextMenuListener
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Builds the long-press menu for one row. Each entry's item id is the row index and its
        // group id is the action, so onContextItemSelected reads both back. An invalid index or a
        // missing playlist gives an empty menu with no header.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item, because the header and the
                // lookup both need it.
                menu.add(RECYCLER_CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony radio; hasTelephony is false only for
            // PHONE_TYPE_NONE devices.
            if (ringtoneEnabled && hasTelephony())
                menu.add(RECYCLER_CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(RECYCLER_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(RECYCLER_CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(RECYCLER_CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    //*******************************************************************************************
    @Override
    protected boolean isParentReachable()
    {
        // Decided by the shared static themeHelper, with "material" as the theme name.
        return themeHelper.isParentReachable(this, "material");
    }

    //*******************************************************************************************
    // From AndromoActivity
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio491431_activity_title);
    }

    //*******************************************************************************************
    // From AndromoActivity
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    //*********************************************************************************************
    // From AndromoActivity
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    //*********************************************************************************************
    // From AndromoActivity
    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent activity classes come from the activity_000_classes string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //*******************************************************************************************
    // From AndromoActivity
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    //*******************************************************************************************
    // From AndromoActivity
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    //*******************************************************************************************
    // From AndromoActivity
    @Override
    protected void setContentView()
    {
        // audio_main holds the music_controls ViewStub and the recycler that onCreate looks up
        // right after this layout is set.
        setContentView(R.layout.audio_main);
    }

    //*******************************************************************************************
    // From AndromoActivity
    @Override
    protected void onUserLeaveHint()
    {
    }

    //*******************************************************************************************
    // From AndromoActivity
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int textColor)
    {
        // A palette color of -1 means none was found, so the toolbar color and the controls'
        // background keep their current values.
        if (paletteColor != -1)
        {
            toolbarColor = paletteColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // This always runs, so the text color is applied even when there was no palette
        // color.
        applyThemeColors(textColor);
    }

    //*******************************************************************************************
    // From AndromoActivity to restore dialog
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Android calls this each time a managed dialog is shown, including when dialogs are
        // restored after the activity is recreated. For track info it fills the inflated view from
        // the trackInfo fields. For the progress dialog it starts the lookup task.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Only refilled while the dialog is meant to be open and onCreateDialog has
                // inflated trackInfoView. After OK or cancel, showingTrackInfo is false and
                // nothing is written.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty or null title is shown as the track_has_no_title string, so
                        // this row is never blank.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Artist, album, year, stream info and description each have a heading, a
                    // divider line and a text view. All three are made visible when the value is
                    // non-empty and set to GONE otherwise. Missing views are skipped one by one.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);

                        if (line != null)
                            line.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so that it runs after layout, when the
                            // description's height is known. trackInfoScrollY comes from
                            // onSaveInstanceState, or is 0 for a fresh dialog.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                            heading.setVisibility(View.GONE);

                        if (line != null)
                            line.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            // pendingTrackInfoItem is set by the track-info menu entry just before showDialog, or
            // restored from the saved bundle after recreation. This is how the lookup starts again
            // after a rotation.
            case DIALOG_GETTING_TRACK_INFO:
            {
                // Update play data
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A live stream is looked up only when its URI differs from lastBadHtml. A
                        // matching URI, or a null URI, skips the task and shows the dialog with
                        // empty stream info straight away.
                        if (isDifferentFromLastHtml(audioItem.uri))
                        {
                            pendingTrackInfoItem = audioItem;

                            StreamInfoTask.Listener infoCallback = new Audio491431_StreamInfoListener(this, audioItem);

                            trackInfoTask = new StreamInfoTask(infoCallback);
                            // The task is kept in trackInfoTask so that the progress dialog's
                            // cancel listener and onDestroy can cancel it.
                            trackInfoTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            // showTrackInfo treats TrackInfo2.empty() as having no stream data, so
                            // only the title and description are filled in.
                            showTrackInfo(audioItem, TrackInfo2.empty());
                        }
                    }
                    else
                    {
                        // Track Info callback...
                        pendingTrackInfoItem = audioItem;
                        // Audio491431_TrackInfoCallback shows the track's artist, album and year.
                        TrackInfoListener infoCallback = new Audio491431_TrackInfoCallback(this, audioItem);

                        // Start task depending on track type
                        if (audioItem.isAsset())
                        {
                            // Assets are opened through an AssetFileDescriptor, so the path must
                            // be resolved against the playlist's asset folder first.
                            trackInfoTask = new AssetInfoTask(infoCallback);

                            try
                            {
                                String assetPath = audioItem.uri;
                                // After a turn the restored lookup can come before the
                                // playlist, which its manager still holds.
                                Playlist source = (playlist != null) ? playlist : Audio491431_PlaylistManager.getCurrentPlaylist();
                                // Example: assetFolder "music" and uri "intro.mp3" give the path
                                // "music/intro.mp3". A null or empty folder leaves the uri
                                // unchanged.
                                String assetFolder = (source != null) ? source.assetFolder : null;
                                if ((assetFolder != null) && !"".equals(assetFolder))
                                    assetPath = assetFolder + "/" + assetPath;

                                // openFd throws IOException when the asset can't be opened, for
                                // example when it is missing. The catch below handles that.
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                trackInfoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                // Clearing both fields means onSaveInstanceState won't save a
                                // failed lookup, and a later rotation won't start it again.
                                e.printStackTrace();

                                // Dismiss the getting track info dialog
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (uiHandler != null)
                                {
                                    // Audio491431_TrackErrorRunnable removes the "getting track info" dialog and says so.
                                    uiHandler.post(new Audio491431_TrackErrorRunnable(this));
                                }
                            }
                        }
                        else
                        {
                            // Any other track is looked up by passing its uri string to
                            // FileInfoTask.
                            trackInfoTask = new FileInfoTask(infoCallback);
                            trackInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pendingTrackInfoItem = null;

                            // Remove "getting track info" dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    //********************************************************
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Called once per dialog id until removeDialog. After that the dialog is reused and only
        // onPrepareDialog runs again.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Build track info view
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so that onPrepareDialog can fill the child views and
                // onSaveInstanceState can read the scroll offset. It is inflated without a parent
                // because the AlertDialog gives it its window.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Using the builder because it allows adding the custom view
                return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag stops onPrepareDialog from refilling the view, and
                            // stops onCreate from asking for a zero-age playlist load after the
                            // next recreation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                // Indeterminate because the lookup tasks report no progress. The dialog only shows
                // a waiting message.
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the dialog stops the lookup and clears the pending item, so
                        // it is neither saved nor restarted. removeDialog throws away the cached
                        // dialog so the next request builds a new one. When no task is running,
                        // the dialog simply closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return gettingTrackInfoDialog;
            }
        }

        // Any other dialog id goes to the superclass.
        return super.onCreateDialog(id);
    }

    //**********************************************************************************************
    // View/layout.
    View trackInfoView;

    // Bundled data for saving state
    int trackInfoScrollY;

    // State.
    protected RecyclerView recyclerView;
    /**
     * Used to scroll back to the saved row in refreshPlaylistView and to find the first fully
     * visible row in savePlaybackPosition.
     */
    protected LinearLayoutManager layoutManager;

    // Track Info dialog data
    String trackInfoTitle;
    /**
     * Each trackInfo field is saved to and restored from the instance-state bundle under its own
     * key, so onPrepareDialog can rebuild the dialog after recreation. showTrackInfo always sets
     * artist, album and year to empty strings.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The track info we need to get
    AudioItem pendingTrackInfoItem;

    // Task in progress
    AsyncLoadTask trackInfoTask;

    // Last bad HTML
    volatile String lastBadHtml;

    // State
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart registers
     * a receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * One Toast is created on first use and reused for every status message, with its text
     * replaced each time.
     */
    private Toast statusToast = null;

    // Context menu options.
    private boolean ringtoneEnabled = true;
    /**
     * Each flag decides whether one context menu entry is added and acted on. shareMenuEnabled
     * decides whether the toolbar share item is kept.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // Playlist
    private boolean playlistExpandable;
    /**
     * Checked in refreshPlaylistView and in the playback connection. While it is true and no
     * autoPlayTrack is set, the first track, index 0, is played once the service is ready.
     */
    private boolean pendingRefresh;

    // Constants.
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups.
    private static final int RECYCLER_CONTEXT_MENU_GROUP_RINGTONE = 1;
    /**
     * In onContextItemSelected a menu item's group id picks the action and its item id carries the
     * track index.
     */
    private static final int RECYCLER_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int RECYCLER_CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int RECYCLER_CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int RECYCLER_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int RECYCLER_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int RECYCLER_CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int RECYCLER_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int RECYCLER_CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int RECYCLER_CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int RECYCLER_CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int RECYCLER_CONTEXT_MENU_GROUP_STOP = 17;
    private static final int RECYCLER_CONTEXT_MENU_GROUP_RESET_PLAYBACK_POSITION = 18;
    private static final int RECYCLER_CONTEXT_MENU_GROUP_REMOVE_DOWNLOAD = 19;

    // Music player.
    private AudioService audioService;
    /**
     * Non-null exactly while it is registered with broadcastManager. See onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // State.
    private int toolbarColor;
    /**
     * These start values are replaced by applyThemeColors when the theme has a toolbar_theme
     * attribute or a palette text color arrives. iconColor is then derived from accentColor.
     */
    private int accentColor = -0x20000001;
    private int iconColor = -0x20000001;

    private boolean retainingInstance;

    /**
     * Cached view. onStop sets it to null, and the callers then find it again with findViewById.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Mirrors the text last passed to setTrackTitle, even if no view was found then. Several
     * methods compare it with the "no track" string to decide whether to overwrite the title. It
     * is also saved across recreation.
     */
    private String statusText;

    /**
     * Non-null only when the options menu was built with needRefresh. startRefreshAnimation and
     * stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;

    // State.
    private boolean progressStarted;
    /**
     * progressStarted records a spinner request made before the menu existed, so that
     * onCreateOptionsMenu can start it later. needRefresh keeps the refresh item in the menu and
     * is true for expandable playlists. Both are saved across recreation.
     */
    private boolean needRefresh;

    // Resource id of the default title used for sharing.
    int defaultTitleId = -1;

    // Audio playback
    private Playlist playlist;

    // Audio cache
    private AudioCacheApi pendingLoader;

    /**
     * True from showTrackInfo until the dialog's OK or cancel. It is saved, and it forces a
     * zero-age playlist load in onCreate.
     */
    boolean showingTrackInfo;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlaybackMode streamType = PlaybackMode.STREAM;

    //*******************************************************************************************
    private void refreshPlaylistView()
    {
        // Shows the current playlist in the list, scrolls back to the saved row and, when both a
        // playlist and a service exist, may start playback. It returns before any of this when
        // recyclerView is null.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // The first call creates the adapter. Later calls pass the new playlist to the
            // existing adapter, and the cache service is attached in either case.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio491431));
        }
        else
        {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        ((AudioListAdapter) recyclerView.getAdapter()).setCache(audioCacheService);

        // Recall list index
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The row index was written by savePlaybackPosition into this activity's own
            // preferences. It defaults to row 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Play track
        if ((playlist != null) && (audioService != null))
        {
            // autoPlayTrack comes from the launching intent and is used once. It plays when the
            // service is stopped, or paused on another playlist, so a paused track from this
            // playlist is not replaced.
            if (autoPlayTrack >= 0)
            {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                {
                    // Play requested track
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without an autoplay request, and with pendingRefresh false, the method returns
                // here and leaves playback alone.
                if (!pendingRefresh)
                    return;

                boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
                    playTrackAt(0);
            }

            pendingRefresh = false;
        }
    }

    //*********************************************************************************
    private SharedPreferences getPrefs()
    {
        // Holds the REPEAT_MODE and PLAYLIST_MODE strings. The saved list row is kept separately,
        // in getPreferences.
        return getSharedPreferences("com.dorsalio.mdfsdas.sarewe.AudioActivity", Context.MODE_PRIVATE);
    }

    //*********************************************************************************
    private Playlist.RepeatMode loadRepeatMode()
    {
        // Reads the stored name, with OFF's name as the default, and passes it to valueOf, which
        // throws for a name that is not a RepeatMode. The fallback chain of playlist, then
        // service, then OFF runs only when no preferences object is returned.
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null)
        {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    //*********************************************************************************
    private Playlist.ShuffleMode loadShuffleMode()
    {
        // Same as loadRepeatMode, for the shuffle mode stored under PLAYLIST_MODE with SEQUENTIAL
        // as the default.
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null)
        {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    //*******************************************************************************************
    private void refreshPlaybackUi()
    {
        // Set up the seek bar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Without a seek bar in the layout, nothing at all is refreshed, not even the title or
        // buttons.
        if (seekBar != null)
        {
            // The seek bar is live only while the service plays this activity's playlist.
            // Otherwise the else branch resets everything to "no track".
            if ((audioService != null) && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's maximum is the track duration, so the progress values from
                    // getCurrentPosition and POSITION_CHANGED line up with it.
                    seekBar.setMax(audioService.getDuration());
                    // The service's text is written only when no title view is cached yet, no
                    // title is set, or the title reads "no track". A title already shown is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int position = audioService.getCurrentPosition();
                    String currentTimeText;
                    // A position of -1 means the service has none to report, so the bar and label
                    // show zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeText = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }
                    setCurrentTimeText(currentTimeText);

                    int totalTime = audioService.getDuration();
                    setTotalTimeText((totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00");

                    // progressUpdater posts itself again every second for as long as the service
                    // reports playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener only acts on user drags. The label follows the drag whenever a
                // service exists, but seekTo is sent only while this playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingPlaylist())
                                    audioService.seekTo(progress);

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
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
                // No service, or another playlist: the bar is disabled, times show 0:00, the title
                // shows "no track", and the list is redrawn to drop any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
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

    //*******************************************************************************************
    private void stopBlinking()
    {
        // Makes the time label visible again, because blinkTimer may have stopped while the label
        // was hidden.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    //*******************************************************************************************
    private String buildNowPlayingText(final AudioItem audioItem)
    {
        // Builds "listening to" text for sharing. It starts from the title with any artist, album
        // and year in brackets, appends the URI for URL items, and uses the bare URI when there is
        // no title. A null item gives the format string with an empty argument.
        String nowPlayingText = "";
        if (audioItem != null)
        {
            String audioTitle = audioItem.title;
            if ((audioTitle != null) && (audioTitle.length() > 0))
            {
                String audioArtist = audioItem.artist;
                String audioAlbum = audioItem.album;
                String audioYear = audioItem.year;

                boolean hasArtist = (audioArtist != null) && (audioArtist.length() > 0);
                boolean hasAlbum = (audioAlbum != null) && (audioAlbum.length() > 0);
                boolean hasYear = (audioYear != null) && (audioYear.length() > 0);

                // Include just track title if no additional metadata present
                nowPlayingText = audioTitle;

                // Include additional metadata in parentheses
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Example: title "Intro", artist "Band", album "Live" and no year give "Intro
                    // (Band, Live)". With only a year, the result is "Intro (" plus the year plus
                    // ")".
                    String titleInfoString = audioTitle + " (";
                    if (hasArtist)
                    {
                        titleInfoString += audioArtist;
                        if (hasAlbum)
                            titleInfoString += ", " + audioAlbum;
                        if (hasYear)
                            titleInfoString += ", " + audioYear;
                    }
                    else if (hasAlbum)
                    {
                        titleInfoString += audioAlbum;
                        if (hasYear)
                            titleInfoString += ", " + audioYear;
                    }
                    else if (hasYear)
                    {
                        titleInfoString += audioYear;
                    }

                    titleInfoString += ")";

                    nowPlayingText = titleInfoString;
                }

                // URL items always get a space and their URI appended, because nowPlayingText
                // already holds the non-empty title at this point.
                if (audioItem.isUrl())
                    nowPlayingText = ((nowPlayingText.length() > 0) ? (nowPlayingText + " ") : nowPlayingText) + audioItem.uri;
            }
            else
            {
                String audioUri = audioItem.uri;
                if ((audioUri != null) && (audioUri.length() > 0))
                    nowPlayingText = audioItem.uri;
            }
        }

        // The text is always passed through the listening_to format string, so the result carries
        // that string's own wording even when nowPlayingText is empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    //*******************************************************************************************
    /**
     * Hands the given playlist to the audio service, keeping the current track selected
     * when the service is already playing an equivalent playlist.
     *
     * @param newPlaylist The playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing when no service is bound or the new playlist is null. When the service has
        // no playlist yet, the new one is handed over without any index matching.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                // The comparison is with the activity's current playlist field, not newPlaylist.
                // When they are equal, no index is carried over. When the service holds a playlist
                // that is not the same playlist as newPlaylist, the method returns and the service
                // keeps its own.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // The service's index is kept when the item at that index is still its current
                    // item. Otherwise the current item is searched for in newPlaylist, first as an
                    // item and then by URI, giving -1 when it is absent. Example: the service's
                    // item sits at index 5 of the new list, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newPlaylist's own current index as
                    // it is.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // Copying the player state lets savePlaybackPosition store the service's real
                // state name with the playlist.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            // Every hand-over to the service resets startOffset, so a start position kept for the old
            // list does not carry over.
            audioService.startOffset = 0;
        }
    }

    //*******************************************************************************************
    private void expandPlaylist()
    {
        // Start expanding the playlist
        final Intent intent = new Intent("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio491431_PlaylistManager.class);

        // Build the playlist
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same key and settings as the resource-built playlist in onCreate, but without
        // fromResources. The resource ids go to the manager in the intent extras below instead.
        playlistExpander.key = "Audio491431/playlist_885812_714959_491431";

        // Set playlist type to AUTOMATIC
        playlistExpander.source = Playlist.Source.AUTOMATIC;

        playlistExpander.shuffleMode = loadShuffleMode();
        playlistExpander.repeatMode = loadRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();

        // The empty expander result is put in the manager's static slot before the service starts.
        // That slot is also where the PLAYLIST_EXPANDED handler reads the result back.
        Audio491431_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        // Set playlist array resource identifiers
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILES_RES_ID", R.array.Audio491431_track_files);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio491431_track_titles);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio491431_track_descriptions);
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio491431_track_types);

        // Pass in filename for app-relative local files
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", "Audio491431_playlist.json");

        // Specify we want the results saved
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The manager is asked to expand and then save. The spinner started here is stopped by
        // PLAYLIST_EXPANDED, by an ERROR_EXPANDING status, or by onStop.
        startService(intent);

        startRefreshAnimation();
    }

    //*******************************************************************************************
    private void savePlaylist()
    {
        // Save the playlist
        final Intent intent = new Intent("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.action.SAVE", null,
                this, Audio491431_PlaylistManager.class);

        // Pass in filename for app-relative local files
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", "Audio491431_playlist.json");

        // The manager saves whatever playlist is in its static slot, so this activity's playlist
        // is put there before the SAVE intent is sent.
        Audio491431_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    //*******************************************************************************************
    private void loadPlaylist(long maxAge)
    {
        // Load the playlist
        Intent intent = new Intent("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.action.LOAD", null,
                this, Audio491431_PlaylistManager.class);
        // maxAge is in milliseconds: 86,400,000 from onCreate and onRestart, or 0 when a track
        // info dialog is showing or pending. The manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, and the latter starts an expansion.
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", "Audio491431_playlist.json");
        intent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    //*******************************************************************************************
    private void setTrackAsSoundWithPermission(int type, int index)
    {
        // The request is remembered because it may finish later, in onRequestPermissionsResult or
        // in onActivityResult. The type (1 to 3) doubles as the permission request code.
        this.playRingtoneType = type;
        this.playRingtoneIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, the user sees an explanation first.
            // Only its positive button asks for the permission, and the negative button, cancel or
            // any other choice clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio491431.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio491431.this.playRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio491431.this.playRingtoneType = -1;
                                        Audio491431.this.playRingtoneIndex = -1;
                                        break;

                                    default:
                                        Audio491431.this.playRingtoneType = -1;
                                        Audio491431.this.playRingtoneIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio491431.this.playRingtoneType = -1;
                                Audio491431.this.playRingtoneIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // With storage permission already granted, the track is set right away. The permission
            // type is mapped to the matching RingtoneManager type, and the pending request is
            // cleared.
            switch (type)
            {
                case PERMISSION_RINGTONE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION_SOUND:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM_SOUND:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            this.playRingtoneType = -1;
            this.playRingtoneIndex = -1;
        }
    }

    //*******************************************************************************************
    private void setTrackAsSound(int index, int type)
    {
        // Checked first, because the track can't be set without mounted external storage. The
        // toast names the sound type through getSoundTypeName.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
                item = playlist.getItem(index);
            if (item != null)
            {
                // Live streams and ringtones on devices without telephony are refused with a
                // toast, before any service is started.
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist's asset folder and the
                // RingtoneManager type, and does the work outside this activity.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                setRingtoneIntent.putExtra("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.RINGTONE_TYPE", type);

                startService(setRingtoneIntent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    //*******************************************************************************************
    private boolean hasTelephony()
    {
        // Defaults to true when no TelephonyManager is returned. Only PHONE_TYPE_NONE, as on
        // devices without a phone radio, gives false.
        boolean result = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }

        return result;
    }

    //*******************************************************************************************
    private boolean canWriteSettings()
    {
        boolean result = true;
        // Below API 23 there is no per-app write-settings switch, so writing is taken as allowed.
        if (Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);

        return result;
    }

    //*******************************************************************************************
    private String getSoundTypeName(int type)
    {
        // Maps the three RingtoneManager types to their display names and throws for any other
        // value. The callers here only pass TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
        int stringId = -1;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    //*******************************************************************************************
    private void requestWriteSettingsForSound(int type, int index)
    {
        // Remembers the request, then asks before opening the system screen that grants this
        // package write-settings access. The answer comes back in onActivityResult under
        // REQUEST_CODE_WRITE_SETTINGS (50).
        playRingtoneType = type;
        playRingtoneIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.dorsalio.mdfsdas.sarewe"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                playRingtoneType = -1;
                                playRingtoneIndex = -1;
                                break;

                            default:
                                playRingtoneType = -1;
                                playRingtoneIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        playRingtoneType = -1;
                        playRingtoneIndex = -1;
                    }
                });
    }

    //********************************************************
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same click listener serves both buttons, and its which argument tells
        // BUTTON_POSITIVE from BUTTON_NEGATIVE. Back or an outside touch goes to cancelListener
        // instead.
        new AlertDialog.Builder(this).setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //********************************************************
    private void showStatusToast(String message)
    {
        // Null or empty messages are ignored. Otherwise the shared toast gets the new text and is
        // shown again.
        if ((message != null) && (message.length() > 0))
        {
            if (statusToast == null)
            {
                // Create the status toast
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null)
            {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    //**********************************************************************************************
    private void setCurrentTimeText(String currentTimeText)
    {
        // The view is found on first use and cached, and it is found again after onStop clears the
        // cache.
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(currentTimeText);
    }

    //**********************************************************************************************
    private void setTotalTimeText(String totalTimeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(totalTimeText);
    }

    //*******************************************************************************************
    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view can be found, so later comparisons against
        // "no track" see the latest value.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    //************************************************************
    private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode)
    {
        // SHUFFLE keeps the current drawable and tints it with the accent color. SEQUENTIAL and
        // any other mode reset the shuffle drawable and tint it with the inactive icon color.
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;

                case SHUFFLE:
                    color = accentColor;
                    break;

                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //*******************************************************************************************
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Shuffles the activity's playlist first. The service's playlist is shuffled on its own
        // only when its order differs from the activity's, so when both hold the same order they
        // don't get two different shuffles.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        // Update UI
        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The mode is stored under PLAYLIST_MODE with a synchronous commit, so
                // loadShuffleMode reads the new value right away, and the next toggle flips from
                // it.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showStatusToast(message);
        }
    }

    //****************************************************************
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain repeat icon in the inactive color. ONE_TRACK shows the repeat-one
        // icon and ALL_TRACKS the plain icon, both tinted with the accent color by the final
        // setColorFilter.
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;

                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;

                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //***********************************************************************************************
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // The mode goes to the service and the local playlist, then the icon is updated and the
        // mode is committed under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update UI
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showStatusToast(message);
        }
    }

    //*******************************************************************************************
    private boolean isDifferentFromLastHtml(String uri)
    {
        // A null URI gives false, so a live stream without a URI skips the stream lookup and goes
        // straight to showTrackInfo.
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    //*******************************************************************************************
    private boolean cachedFileExists(String path)
    {
        // The path on disk comes from the cache service's getItemPath for the item URL. With no
        // bound service, or an empty path, the result is false without touching the file system.
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getItemPath(path)).exists();
    }

    //*******************************************************************************************
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 info)
    {
        // Clears the lookup state at once, then posts the dialog switch through uiHandler, so the
        // progress dialog is removed and the info dialog shown on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove "getting track info" dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Update track info
                    String infoString = "";
                    String audioTitle = audioItem.title;
                    // A reference comparison with TrackInfo2.empty(): only that value counts as
                    // "no stream data", and any other instance has its fields formatted.
                    if ((info != null) && (info != TrackInfo2.empty()))
                    {
                        String eol = System.getProperty("line.separator");
                        // When the stream reports a current song, it follows the item title after
                        // two line separators, such as "Intro", a blank line, then the song.
                        audioTitle = (info.getCurrentSong().length() > 0) ? audioItem.title + eol + eol + info.getCurrentSong() :
                                audioItem.title;
                        // A nonzero status counts as online.
                        infoString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // These fields feed onPrepareDialog. Blank artist, album and year hide those
                    // sections, and the scroll position starts at the top.
                    trackInfoTitle = audioTitle;
                    trackInfoShoutcast = infoString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    //*******************************************************************************************
    private void playTrackAt(int index)
    {
        // Update play state
        if (playlist != null)
        {
            // The current index is set even when no service is bound, so the list can mark the
            // track. The item is taken from the adapter, and a null item or a missing service
            // stops here.
            playlist.setCurrentIndex(index);
        }

        // Update the list adapter selection
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;

        // Start playing
        if ((audioItem != null) && (audioService != null))
        {
            // The service gets the activity's playlist from its start, with autoplay off. The
            // actual start comes from the play intent carrying TRACK_INDEX.
            audioService.setPlaylist(playlist);
            audioService.startOffset = 0;
            audioService.setAutoPlay(false);

            // Kick off playback
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing the cached title view makes setTrackTitle find it again.
            trackTitleView = null;
            // When not yet bound, it binds with the same play intent and returns.
            // onServiceConnected then refreshes the UI.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackUi();
        }
    }

    //*******************************************************************************************
    /**
     * ServiceConnection implemented for {@link AudioService} local binding.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // serviceRef.get() may return null, so every later step checks audioService.
        // refreshPlaybackUi runs first, so the controls show the service's state before the
        // playlists are merged.
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if ((audioService != null) && isPlayingPlaylist())
            {
                AudioService.State state = audioService.getState();
                if ((state == AudioService.State.Paused) && (blinkTimer != null))
                    blinkTimer.start();
            }

            if ((playlist != null) && (audioService != null))
            {
                // Use the service's playlist when it is the same as ours,
                // otherwise load the service with the current playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces the activity's
                // object, so both share one current index and order. A null or empty one is loaded
                // with the activity's playlist. A different non-empty playlist is left alone.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Load the service with the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                }

                // A requested track wins over pendingRefresh. Either one plays at most once,
                // because both are cleared here.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // The icons are refreshed from preferences after the merge, since the adopted service
            // playlist may carry other modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, and
            // bindRequested stays as it was until onStop.
            serviceBound = false;
        }
    };
    /**
     * bindRequested is set as soon as bindService is called, so onStart and playTrackAt don't bind
     * twice before onServiceConnected sets serviceBound. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    //**********************************************************************************************
    /**
     * ServiceConnection implemented for {@link AudioCacheService} local binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // Sets up the cache service with its two data file names, attaches it to the list, and
            // starts a new CacheSyncTask on every connection, which onStop cancels.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNotFound("Audio491431_cache.dat");
            if (recyclerView.getAdapter() != null)
                ((AudioListAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio491431.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the bound flag and the pending loader. audioCacheService keeps its reference.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    //**********************************************************************************************
    private AudioCacheService audioCacheService;
    /**
     * Also set from bindService's return value in onStart, so a failed bind leaves it false and
     * the bind is tried again on the next start.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheTask;

    //**********************************************************************************************
    /**
     * Timer used to make the track time blink when the audio is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        // Each tick toggles the current-time label. blinkVisible starts false, so the first tick
        // hides the label and the next one shows it again.
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;

    //**********************************************************************************************
    /**
     * Handler for posting UI update commands to the main UI's message queue.
     */
    private final Handler uiHandler = new Handler();

    //**********************************************************************************************
    /**
     * Pending request to use a track as a ringtone, notification or alarm sound.
     */
    private int playRingtoneType = -1;
    /**
     * -1 in both fields means no request is waiting to set a track as ringtone, notification or
     * alarm sound.
     */
    private int playRingtoneIndex = -1;

    //***************************************************************************************
    /**
     * Display rotation recorded when the activity was created.
     *
     * @see android.view.Display#getRotation
     */
    private int displayRotation = -1;

    /**
     * Track to play automatically at startup or when the playlist is refreshed.
     */
    private int autoPlayTrack = -1;

    //***************************************************************************************
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Used both as permission request codes and as the pending type. They must stay different from
     * REQUEST_CODE_WRITE_SETTINGS (50) and match the cases in onRequestPermissionsResult.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_ALARM_SOUND = 3;

    //***************************************************************************************
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this activity shares one helper.
     */
    private static AndromoActivity.NavigationHelper themeHelper = new AndromoActivity.NavigationHelper();

    //**********************************************************************************************
    // From AndromoActivity
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // super.onCreate must run first, because setContentView is called through it and the view
        // lookups below depend on the layout.
        super.onCreate(savedInstanceState);

        // Initialize broadcast manager used to communicate with services
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set Activity title
        setToolbarTitle(R.string.Audio491431_activity_title);

        // Set up control buttons
        ViewStub vsMusicControls = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub is swapped for the music_controls layout. Setting NO_ID means the inflated
        // view keeps the ids from that layout. If inflation returns null, the stub is hidden.
        if (vsMusicControls != null)
        {
            vsMusicControls.setLayoutResource(R.layout.music_controls);
            vsMusicControls.setInflatedId(View.NO_ID);
            View view = vsMusicControls.inflate();
            if (view == null)
                vsMusicControls.setVisibility(View.GONE);
        }

        // Play, pause, prev, next, shuffle and repeat all send clicks to onClick, which tells them
        // apart by view id.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // Get recyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows never change the recycler's own size, so this lets the list skip re-measuring
        // itself on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not looked up yet. The id is fetched once and later used as the share text's
        // fallback title.
        if (defaultTitleId == -1)
            defaultTitleId = StringHelper.getDefaultTitleId(this);

        boolean trackInfoPending = false;
        // Restores the dialog, title and refresh-menu state that onSaveInstanceState stored under
        // these keys.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup counts as pending, which forces a zero-age playlist load below.
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle Intent
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing. Otherwise refreshPlaylistView or the service
            // connection plays that track once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist
        pendingRefresh = false;
        // When the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the playlist to this activity's receiver.
        if (!Audio491431_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check if this playlist is appropriate for expansion
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio491431_track_types,
                    R.array.Audio491431_track_files);
            // Expandable playlists go through the manager and arrive later by broadcast. The else
            // branch builds the playlist at once from the four resource arrays.
            if (playlistExpandable)
            {
                needRefresh = true;

                // 1000 × 60 × 60 × 24 = 86,400,000 milliseconds.
                long playlistSaveAge = 1000 * 60 * 60 * 24; // 1 day delta between refreshes
                if (showingTrackInfo || trackInfoPending)
                    playlistSaveAge = 0;

                // Starting PlaylistManager service will notify and load the playlist
                loadPlaylist(playlistSaveAge);
            }
            else
            {
                // The playlist is built here, without a manager round trip, and shown immediately.
                // The list exists by now, so refreshPlaylistView can attach it.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.key = "Audio491431/playlist_885812_714959_491431";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio491431_track_files,
                        R.array.Audio491431_track_titles,
                        R.array.Audio491431_track_descriptions,
                        R.array.Audio491431_track_types);
                playlistExpander.source = Playlist.Source.AUTOMATIC;
                playlistExpander.shuffleMode = loadShuffleMode();
                playlistExpander.repeatMode = loadRepeatMode();
                playlistExpander.ownerClassName = getClass().getName();

                playlist = playlistExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // On a fresh launch while the manager is busy, the expandable flag is worked out here.
            // A recreated activity keeps the flag restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio491431_track_types, R.array.Audio491431_track_files);
                needRefresh = playlistExpandable;
            }

            // The options menu usually doesn't exist yet, so startRefreshAnimation only sets
            // progressStarted for onCreateOptionsMenu to pick up.
            if (Audio491431_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Recall display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation at creation is stored in displayRotation.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to take the accent from the toolbar theme, since no palette
        // color is known yet.
        applyThemeColors(-1);
    }

    //**********************************************************************************************
    /**
     * Sets the colors the icons use.
     *
     * @param color The color to use. If -1 is given, it gets this from any toolbar theme.
     */
    private void applyThemeColors(final int color)
    {
        // Use color derived from existing theme if available
        if (color == -1)
        {
            // With -1, the accent becomes the toolbar theme's text color when the theme defines
            // toolbar_theme, and otherwise keeps its previous value.
            int paletteResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (paletteResId != 0)
            {
                Context palette = ThemeUtils.getThemedContext(this, paletteResId);
                accentColor = ThemeUtils.getTextColor(palette);
            }
        }
        else
        {
            accentColor = color;
        }

        // The tinted icons
        iconColor = accentColor;

        // iconColor starts equal to the accent and is replaced by the theme's inactive variant of
        // it when a toolbar theme exists. The shuffle and repeat icons use this color.
        int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrResId != 0)
        {
            Context palette = ThemeUtils.getThemedContext(this, attrResId);
            iconColor = ThemeUtils.getInactiveColor(palette, accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        final TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(accentColor);

        final TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(accentColor);

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
                prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
                nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
                repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(accentColor);
    }

    //********************************************************
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;

        // Get menu inflater
        MenuInflater inflater = getMenuInflater();

        // Populate menu
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing on, the share item is always shown in the toolbar with the share icon. With
        // sharing off, it is removed from the menu.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed starts now that refreshMenuItem is set.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If pending refresh, cause UI to update it...
            if (progressStarted)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Do super-class handling
        result = super.onCreateOptionsMenu(inflater, menu, false);

        // The result of the superclass's three-argument onCreateOptionsMenu decides whether the
        // menu is shown.
        return result;
    }

    //********************************************************
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    //********************************************************
    private void startRefreshAnimation()
    {
        // Without a menu item, the request is kept in progressStarted. onCreateOptionsMenu then
        // starts the spinner, and the flag survives recreation through the saved bundle.
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressStarted = false;
        }
        else
        {
            progressStarted = true;
        }
    }

    //********************************************************
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    //********************************************************
    private void stopRefreshAnimation()
    {
        // progressStarted is cleared too, so a pending request doesn't start the spinner later.
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);

        progressStarted = false;
    }

    //********************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The repeat entries need a playlist and return true. The shuffle entries leave result
        // false, so the item is also passed to super.onOptionsItemSelected.
        boolean result = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    applyRepeatMode(newRepeatMode, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    applyRepeatMode(newRepeatMode, null);
                    result = true;
                }

                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    applyRepeatMode(newRepeatMode, null);
                    result = true;
                }

                break;
            }

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                applyShuffleMode(newShuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                applyShuffleMode(newShuffleMode, null);
                break;
            }

            case R.id.goto_current_track:
            {
                // This entry only shows the no_current_track toast and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            case R.id.refresh:
            {
                // Preserve current play state
                savePlaybackPosition();

                // The list position is saved first, then the manager rebuilds the playlist. The
                // new playlist arrives through PLAYLIST_EXPANDED.
                expandPlaylist();

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();

                result = true;
                break;
            }

            case R.id.share:
            {
                // Default status is no track
                String status = "";

                // Get using the audio service
                if ((audioService != null) && audioService.hasTrack())
                {
                    // Track title
                    String title = audioService.getNowPlayingText();
                    // The service's text is used unless it is empty or equal to "no track". For
                    // URL items the URI is appended after a space.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        status = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isUrl())
                        status = ((status.length() > 0) ? (status + " ") : status) + audioItem.uri;
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // Get status from current track
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Strings for sharing
                if (status.length() == 0)
                    status = getString(R.string.listening_to, StringHelper.getTitle(this, defaultTitleId));

                // The share text goes to a plain-text ACTION_SEND chooser. With no track, it falls
                // back to listening_to with the default title.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);

                result = true;
                break;
            }

            case R.id.stop:
            {
                // Stop is sent as a service start with the service's stop action, so it works even
                // while the service is running unbound.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));

                result = true;
                break;
            }

            default:
                break;
        }

        if (!result)
            result = super.onOptionsItemSelected(item);

        return result;
    }

    //********************************************************
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The radio item checked for shuffle is SEQUENTIAL's "off" entry, and any other mode
        // checks "on". For repeat, ONE_TRACK and ALL_TRACKS map to their entries and everything
        // else to "off".
        boolean result = false;

        // Set up the shuffle menu
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeMenuItem = shuffleSubMenu.findItem(shuffleModeId);
                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        // Set up the repeat menu
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeId;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem modeMenuItem = repeatSubMenu.findItem(repeatModeId);
                if (modeMenuItem != null)
                    modeMenuItem.setChecked(true);
            }
        }

        // Do base processing
        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    //**********************************************************************************************
    @Override
    public void onClick(View view)
    {
        // Clicks without a view are ignored. The view id picks one control.
        if (view == null)
            return;

        final int viewId = view.getId();

        if (viewId == R.id.play)
        {
            // Fire the intent to the service
            if (audioService != null)
            {
                // Play always hands the activity's playlist to the service first, then starts it
                // at the playlist's current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;

                // Kick off playback
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                String eventName = getEventName();
                String screenName = getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.prev)
        {
            // While this playlist plays, prev and next go to the service. Otherwise only the local
            // playlist's index moves and the list is redrawn, with no playback started.
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Flips between SEQUENTIAL and SHUFFLE based on the stored mode and shows a toast for
            // the new state.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new mode.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    //*********************************************************************************
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;

        AudioItem audioItem;

        // The item id is the track index set in onCreateItemContextMenu. An id of -1 is left to
        // the superclass.
        final int trackIndex = item.getItemId();
        // The switch below treats the group id as the action and trackIndex as the row index.
        if (trackIndex != -1)
        {
            Intent intent;
            String eventName;
            String screenName;

            switch (item.getGroupId())
            {
                // Both play and resume restart the track through playTrackAt, so a resumed track
                // starts from the startOffset of 0 that playTrackAt sets.
                case RECYCLER_CONTEXT_MENU_GROUP_PLAY:
                case RECYCLER_CONTEXT_MENU_GROUP_RESUME:
                {
                    playTrackAt(trackIndex);

                    eventName = getEventName();
                    screenName = getActivityTitleForAnalytics();

                    result = true;
                    break;
                }

                case RECYCLER_CONTEXT_MENU_GROUP_RINGTONE:
                {
                    // Setting a sound takes two permissions in order: write-settings first (on API
                    // 23 and above), then storage through setTrackAsSoundWithPermission.
                    // onActivityResult continues the chain after the settings screen.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            setTrackAsSoundWithPermission(PERMISSION_RINGTONE, trackIndex);
                        else
                            requestWriteSettingsForSound(PERMISSION_RINGTONE, trackIndex);
                    }

                    result = true;
                    break;
                }

                case RECYCLER_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setTrackAsSoundWithPermission(PERMISSION_NOTIFICATION_SOUND, trackIndex);
                        else
                            requestWriteSettingsForSound(PERMISSION_NOTIFICATION_SOUND, trackIndex);
                    }

                    result = true;
                    break;
                }

                case RECYCLER_CONTEXT_MENU_GROUP_ALARM_SOUND:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setTrackAsSoundWithPermission(PERMISSION_ALARM_SOUND, trackIndex);
                        else
                            requestWriteSettingsForSound(PERMISSION_ALARM_SOUND, trackIndex);
                    }

                    result = true;
                    break;
                }

                case RECYCLER_CONTEXT_MENU_GROUP_TRACK_INFO:
                {
                    // Only the progress dialog is shown here. Its onPrepareDialog reads
                    // pendingTrackInfoItem and starts the right lookup task.
                    if ((playlist != null) && (audioItem = playlist.getItem(trackIndex)) != null)
                    {
                        audioItem.type.isLiveStream();

                        // Update state
                        pendingTrackInfoItem = audioItem;

                        // Show progress dialog while we're loading the track info
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    result = true;
                    break;
                }

                case RECYCLER_CONTEXT_MENU_GROUP_SHARE:
                {
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                // Per-track share text built by buildNowPlayingText, which always
                                // returns the formatted listening_to string.
                                String status = buildNowPlayingText(audioItem);
                                if (status.length() == 0)
                                    status = getString(R.string.listening_to, StringHelper.getTitle(this, defaultTitleId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, status);
                            }
                            else
                            {
                                intent = null;
                                Toast.makeText(Audio491431.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            intent = null;
                            Toast.makeText(Audio491431.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }

                    result = true;
                    break;
                }

                case RECYCLER_CONTEXT_MENU_GROUP_DOWNLOAD:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        // Only cacheable items that are not live streams are downloaded. A bound
                        // cache service queues them directly, and otherwise a DOWNLOAD intent with
                        // autoplay off starts it.
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                // Download to a location determined by the service
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                intent = new Intent("com.dorsalio.mdfsdas.sarewe.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", audioItem.uri);

                                // We don't want the service to autoplay the result here
                                intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    result = true;
                    break;
                }

                case RECYCLER_CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                {
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // A fresh request code per PendingIntent keeps Android from treating
                            // two requests with equal intents as one and reusing the first.
                            int requestCode = IdGenerator.next();

                            // Download and play, if successful...
                            Playlist playlistCopy = playlist;
                            String audioTitle = audioItem.title;

                            // Play the requested item upon successful download
                            Intent serviceIntent = new Intent("com.dorsalio.mdfsdas.sarewe.audio.action.PLAY",
                                    null, Audio491431.this, AudioService.class);
                            // Once the download finishes, this PLAY intent gives the service the
                            // track index, playlist id, manager action prefix and optional title,
                            // plus a PendingIntent that reloads the saved playlist file.
                            serviceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null)
                                serviceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYLIST_ID", playlistCopy.id);
                            serviceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio491431_PlaylistManager.getActionPrefix());
                            if ((audioTitle != null) && !audioTitle.isEmpty())
                                serviceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TITLE", audioTitle);

                            Intent loadIntent = Audio491431_PlaylistManager.createLoadIntent(this, "Audio491431_playlist.json");
                            serviceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent serviceCallback = PendingIntent.getService(this,
                                    requestCode, serviceIntent, 0);
                            // With no PendingIntent, the download is not started and true is
                            // returned early, after a toast.
                            if (serviceCallback != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // Download and play...
                                    audioCacheService.downloadItem(audioItem.uri, false, true, serviceCallback);
                                }
                                else
                                {
                                    intent = new Intent("com.dorsalio.mdfsdas.sarewe.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", audioItem.uri);

                                    // We *do* want to autoplay the result here
                                    intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY", true);

                                    // Pass this intent to the service after download and play...
                                    intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY_INTENT", serviceCallback);

                                    startService(intent);
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            eventName = getEventName();
                            screenName = getActivityTitleForAnalytics();
                        }
                    }

                    result = true;
                    break;
                }

                case RECYCLER_CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                {
                    result = true;
                    // Cancelling needs both a playlist and a bound cache service. Otherwise the
                    // entry is still consumed and nothing happens.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }

                    break;
                }

                case RECYCLER_CONTEXT_MENU_GROUP_REMOVE_DOWNLOAD:
                {
                    // Deletion goes to the bound cache service or, when none is bound, to a DELETE
                    // intent that starts the service.
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                // Queue a deletion task to the AudioCacheService associated
                                // with this activity
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                // Start the AudioCacheService if necessary, and
                                // queue a deletion task to it...
                                intent = new Intent("com.dorsalio.mdfsdas.sarewe.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    result = true;
                    break;
                }

                case RECYCLER_CONTEXT_MENU_GROUP_RESET_PLAYBACK_POSITION:
                {
                    // For the track the service is playing from this playlist, playback seeks to 0
                    // and the cache stores position 0. For any other track, only the stored
                    // position is reset, which needs the cache service. The list is redrawn only
                    // if something was reset.
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean success = false;

                        // Reset current playback position to top if for current track...
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex))
                        {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                // Store the zero position
                                audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            }
                            success = true;
                        }
                        else if (audioCacheService != null)
                        {
                            // Store the zero position
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                            success = true;
                        }

                        if (success)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    result = true;
                    break;
                }

                case RECYCLER_CONTEXT_MENU_GROUP_PAUSE:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        // Pause and stop act only on the track that the service is currently
                        // playing from this playlist, and clear startOffset and autoplay first.
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(trackIndex);
                        if (isCurrentItem)
                        {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    result = true;
                    break;
                }

                case RECYCLER_CONTEXT_MENU_GROUP_STOP:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrent(trackIndex);
                        if (isCurrentItem)
                        {
                            audioService.startOffset = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    result = true;
                    break;
                }

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    //**********************************************************************************************
    private static String getEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    //********************************************************
    @Override
    protected void onStart()
    {
        // Binds to both services and registers the three receivers once per start, matching the
        // teardown in onStop. The final refreshPlaybackUi usually runs before the service connects
        // and shows "no track" until onServiceConnected redraws.
        super.onStart();

        streamType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested)
        {
            // Marked before bindService returns, because the connection callback comes later. This
            // keeps a second bind from being made in the meantime.
            bindRequested = true;

            Intent playIntent = new Intent("com.dorsalio.mdfsdas.sarewe.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYER_TYPE", 0);
            this.bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorsalio.mdfsdas.sarewe.broadcast.STATE_CHANGED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorsalio.mdfsdas.sarewe.Audio491431.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlaybackUi();
    }

    //**********************************************************************************************
    private void savePlaybackPosition()
    {
        // Stores the first fully visible row, or 0 when none is fully visible, together with the
        // player state name and current index. It is called from onPause and before a refresh.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor preferenceEditor = prefs.edit();
                if (preferenceEditor != null)
                {
                    preferenceEditor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        preferenceEditor.putString("playerState", playlist.playerState.name());
                        preferenceEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    preferenceEditor.commit();
                }
            }
        }
    }

    //**********************************************************************************************
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Back from the write-settings screen: when the permission is now granted and a request is
        // waiting, the storage-permission step runs. Otherwise the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((playRingtoneType != -1) && (playRingtoneIndex != -1))
                    setTrackAsSoundWithPermission(playRingtoneType, playRingtoneIndex);
            }
            else
            {
                playRingtoneType = -1;
                playRingtoneIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //**********************************************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request codes are the PERMISSION_ types. grantResults may be empty when the request
        // was interrupted, and then nothing is set. Whatever happens, the pending request is
        // cleared afterwards.
        switch (requestCode)
        {
            case PERMISSION_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(playRingtoneIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case PERMISSION_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(playRingtoneIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case PERMISSION_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsSound(playRingtoneIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        playRingtoneType = -1;
        playRingtoneIndex = -1;
    }

    //**********************************************************************************************
    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the list position on every pause, so refreshPlaylistView can scroll back after
        // recreation or relaunch.
        savePlaybackPosition();
        retainingInstance = false;
    }

    //**********************************************************************************************
    @Override
    protected void onResume()
    {
        super.onResume();
    }

    //**********************************************************************************************
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //**********************************************************************************************
    private boolean isPlayingPlaylist()
    {
        // True only when a service and a playlist exist and the service holds the same playlist.
        // Nearly every UI update checks this first.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    //**********************************************************************************************
    private void updatePlayPauseButtons(boolean playMode)
    {
        // The pause button shows only when playMode is true and this playlist is the one playing.
        // Otherwise play shows, so exactly one of the two buttons found is visible.
        boolean isPlayingPlaylist = playMode && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlayingPlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlayingPlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    //**********************************************************************************************
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // After onStop clears seekBar, or while no service is bound, the chain of updates ends
            // here.
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            // Update the progress bar
            int currentPosition = audioService.getCurrentPosition();
            // With -1 the bar is set to -1 and the label shows 0:00.
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            // The update is posted again only while the service reports playing, so pausing or
            // stopping ends the loop until refreshPlaybackUi starts it again.
            if (audioService.isPlaying())
            {
                // Repeat the call to update the progress...
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    //************************************************************************
    // From AndromoActivity
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    //**********************************************************************************************
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the dialog, title and refresh-menu state under the keys that onCreate reads back.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the open dialog at save time. When the dialog isn't
        // showing, no offset key is written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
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

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    //**********************************************************************************************
    @Override
    protected void onRestart()
    {
        // Expandable playlists are brought up to date on restart according to the manager's stored
        // status. EXPANDED triggers a new expansion and SAVED a load of up to a day's age, and any
        // other status does nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            long playlistSaveAge = 1000 * 60 * 60 * 24;    // once a day at most

            AdHelper.reset();

            // Load the playlist
            PlaylistStatus playlistStatus = Audio491431_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(playlistSaveAge);
            }
        }
    }

    //**********************************************************************************************
    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is busy, cancels the cache sync, unbinds
        // both services, unregisters every receiver and clears cached views. The next onStart
        // rebuilds all of this.
        super.onStop();

        // Save playlist if it's expandable
        if (playlistExpandable)
        {
            if (!Audio491431_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Stop the cache syncing
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // unbindService is also called when the bind was only requested, since bindService
            // registered the connection when it was called.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // The adapter drops the cache service once it is unbound.
            if (recyclerView.getAdapter() != null)
                ((AudioListAdapter) recyclerView.getAdapter()).setCache(null);
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        stopBlinking();

        // Views are set to null so that the next start finds them again, and progressUpdater stops
        // at its null check.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    //**********************************************************************************************
    @Override
    protected void onDestroy()
    {
        // The lookup task is cancelled and the pending item cleared before super.onDestroy, so no
        // task result reaches a destroyed activity's dialogs.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }
}
