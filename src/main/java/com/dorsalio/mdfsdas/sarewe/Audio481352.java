/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives a bound AudioService that does the actual playback. onStart binds the player and cache
 * services and registers local broadcast receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the service fields are usable only between those two calls and must be
 * null-checked. The playlist is either built at once from string-array resources or, when
 * expandable, requested from Audio481352_PlaylistManager with LOAD or EXPAND intents whose results
 * come back as broadcasts to PlaylistManagerReceiver. Player events reach AudioServiceReceiver and
 * update the seek bar, time labels and title, while shuffle and repeat modes are stored in shared
 * preferences. A per-row context menu offers track info dialogs, sharing, cache actions and
 * setting a track as ringtone, notification or alarm sound after permission checks.
 */
package com.dorsalio.mdfsdas.sarewe;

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

public class Audio481352 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.NavigationHelper sharedHelper = new AndromoActivity.NavigationHelper();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * A value of -1 means the default title id has not been looked up yet; onCreate fills it once,
     * and the share actions use it for the fallback "listening to" text when no track text can be
     * built.
     */
    int defaultTitleId = -1;

    private LocalBroadcastManager broadcastManager;

    /**
     * These three codes serve as permission request codes and also as context-menu group ids, so a
     * menu click, saveToStorage and onRequestPermissionsResult all map the same number to the same
     * ringtone type.
     */
    private static final int PERMISSION_REQUEST_FOR_RINGTONE_AUDIO481352 = 1;
    private static final int PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND_AUDIO481352 = 2;
    private static final int PERMISSION_REQUEST_FOR_ALARM_SOUND_AUDIO481352 = 3;

    /**
     * A value of -1 means no request is pending. requestWriteSettings and saveToStorage set it
     * together with pendingIndex, and both go back to -1 once the result is handled or the user
     * cancels.
     */
    private int permissionRequestCode = -1;
    private int pendingIndex = -1;    // index of the playlist item that triggered the permission request
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * showToast creates one Toast and reuses it, changing its text for each new message instead of
     * building a new toast every time.
     */
    private Toast toast = null;

    /**
     * Both colors are overwritten by applyThemeColors. The active color tints the buttons, time
     * labels and enabled indicators, and the inactive color tints the shuffle and repeat
     * indicators while they are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // playlist data
    private Playlist playlist;
    private AudioCacheApi cacheCallback;
    /**
     * The running lookup behind the track info dialog. The progress dialog's cancel listener and
     * onDestroy cancel it, and a finished lookup sets it back to null.
     */
    AsyncLoadTask metadataTask;

    /**
     * The uri of the last live stream whose status lookup failed. hasNewHtml compares against it
     * so that stream is not queried again, and it is saved under "LastBad7Html". It is volatile so
     * a write from another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open. It is saved across recreation, where it also
     * forces a playlist load with a maximum age of zero.
     */
    boolean showingTrackInfo;
    /**
     * These trackInfo fields hold the text shown in the track info dialog. applyTrackInfo or the
     * metadata callback fills them, onPrepareDialog reads them, and onSaveInstanceState keeps them
     * across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The scroll offset of the track info dialog, taken in onSaveInstanceState and restored by a
     * posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Non-null while a track info lookup is waiting or running. It is parceled into the saved
     * state, so after recreation the lookup restarts, and its presence also forces a fresh
     * playlist load.
     */
    AudioItem trackInfoItem;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog to fill the fields and by
     * onSaveInstanceState to read the scroll position.
     */
    private View trackInfoView;
    /**
     * Set when a refresh starts before the refresh menu item exists; onCreateOptionsMenu then
     * shows the progress view on that item.
     */
    private boolean startProgressWhenReady;
    /**
     * True for an expandable playlist. It decides whether onCreateOptionsMenu keeps the refresh
     * item and is saved under "NeedRefreshAction".
     */
    private boolean refreshNeeded;

    // service status
    private boolean serviceBound = false;
    /**
     * Binding is asynchronous, so this flag is set as soon as bindService is called. It stops
     * onStart from binding twice before onServiceConnected arrives, and it lets onStop unbind even
     * when the connection never completed.
     */
    private boolean serviceBindRequested = false;
    /**
     * Null until onServiceConnected and cleared in onDestroy, which is why every use below checks
     * it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Starts out as the result of bindService, so a failed bind is tried again on the next
     * onStart.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Started when the cache service connects and cancelled in onStop before the cache service is
     * unbound.
     */
    private CacheStatusTask cacheStatusTask;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * onServiceConnected or refreshList, whichever runs first with both a playlist and a service,
     * plays it once and resets the field to -1.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;

    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text put in the title line. It is kept even when the view is missing, is saved
     * across recreation, and lets updateControls tell whether the "no track" placeholder is
     * showing.
     */
    private String statusText;
    /**
     * Stays null when the menu has not been created yet or when the refresh item was removed.
     */
    private MenuItem refreshItem;

    // context menu settings
    private boolean contextRingtone = true;
    private boolean contextNotification = true;
    private boolean contextAlarm = true;
    private boolean contextShare = true;
    private boolean optionsShare = true;

    // blink fields
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    private int toolbarColor;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO_AUDIO481352 = 2;
    static final int DIALOG_GETTING_TRACK_INFO_AUDIO481352 = 3;

    /**
     * Connection to the player service. It syncs the two playlists, refreshes the controls and
     * runs any pending autoplay once the service is available.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service out of the binder's reference; the checks below still allow for
            // audioService being null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // apply current player state to UI
            updateControls();
            // When the service is paused on this activity's playlist, the current time starts
            // blinking, matching the Paused case in AudioServiceReceiver.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with a non-empty list is the owner. If that list is the same playlist,
                // the activity adopts the service's object so both share one current index and
                // state; if it is a different playlist, nothing is swapped. An empty or missing
                // list gets the activity's playlist instead.
                if (serviceList != null && serviceList.size() != 0) {
                    // adopt the service's playlist if it is the same as the activity's
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                        // The start offset is reset and autoplay turned off so that handing over
                        // the list carries no offset from earlier playback.
                        audioService.startOffset = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // no service list, so give the service the activity's playlist
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launching intent wins over autoPlayPending. Both are
                // cleared after use so a later reconnection does not start them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are refreshed here because getShuffleMode and getRepeatMode can fall
            // back to the service once it is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. It gives the list adapter the cache and starts a
     * CacheStatusTask to reconcile the item states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache files are set before the adapter and the status task receive the service.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfNotFound("Audio481352_cache.dat");
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            // A new task is made on each connection because an AsyncTask can be executed only
            // once. The activity field is set before execute because doInBackground reads it.
            cacheStatusTask = new CacheStatusTask();
            cacheStatusTask.activity = Audio481352.this;
            cacheStatusTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheCallback = null;
        }
    };

    // blink object
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing blinks until setCurrentTime has found and cached currentTimeText.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and the current time label to the service's position. It reposts itself
     * after 1000 ms only while the service reports playing, so it dies out on pause or stop, and
     * updateControls starts it again. A position of -1 shows "0:00".
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Works out the active and inactive colors and applies them to the control bar. A secColor of
     * -1 takes the text color of the toolbar theme. onCreate passes -1, and onToolbarSwatchReady
     * later passes the swatch text color.
     */
    private void applyThemeColors(int secColor) {
        // use the toolbar theme's color when no color is given
        if (secColor == -1)
            {
            int theme_toolbar_theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A theme id of 0 means the attribute is not set, so activeColor keeps its previous
            // value (at first the field initializer's).
            if (theme_toolbar_theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme_toolbar_theme));
            }
        } else {
            activeColor = secColor;
        }
        // Without a toolbar theme the inactive color equals the active one. With a theme,
        // getInactiveColor derives it from the active color.
        inactiveColor = activeColor;
        int theme_toolbar_theme2 = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme_toolbar_theme2 != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme_toolbar_theme2), activeColor);
        }

        // apply colors

        // play button
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // pause button
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // text
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // The shuffle and repeat indicators start with the inactive tint;
            // updateShuffleIndicator and updateRepeatIndicator set the tint that matches the
            // current mode.
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }

    }

    // hands a freshly loaded playlist to the service, keeping the service's current track where possible
    private void applyPlaylistToService(Playlist newPlaylist) {
        // A null service or null new list leaves the service untouched. When the service has a
        // list that is not equal to the activity's old list, the new list is used only if it is
        // the same playlist, and the service's current track is carried over into it first.
        if (audioService != null && newPlaylist != null)
            {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        // The service is playing some other playlist, so the freshly loaded list
                        // is not pushed to it.
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service list's index is reused as is while its item still matches the
                    // service's current track. Otherwise the current track is searched in the new
                    // list, first as an item and then by uri; -1 means it was not found.
                    if (index == -1 || !AudioItem.areEqual(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found or out of range leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's player state, such as Paused, so later
                // checks of playlist.playerState see the live state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Builds the share text for one item, formatted into R.string.listening_to. Title "T" with
     * artist "A" and year "Y" but no album gives "T (A, Y)"; a title alone stays "T"; a URL item
     * adds a space and its uri. Without a title the uri alone is used, and a null item formats an
     * empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String prefix = text + " (";
                    if (hasArtist) {
                        text = prefix + artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = prefix + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        // This branch is reached only when the year is present, because the
                        // enclosing condition required at least one of artist, album or year.
                        text = prefix;
                        if (hasYear) {
                            text = prefix + year;
                        }
                    }
                    text += ")";
                }
                if (audioItem.isUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    nowPlaying = text + audioItem.uri;
                } else {
                    nowPlaying = text;
                }
            } else {
                String uri = audioItem.uri;
                nowPlaying = "";
                if (uri != null) {
                    nowPlaying = "";
                    if (uri.length() > 0) {
                        nowPlaying = audioItem.uri;
                    }
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{nowPlaying});
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException; the callers here pass only RINGTONE, NOTIFICATION or ALARM.
     */
    private String getRingtoneTypeName(int type) {
        int resId = 0;
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return getString(resId);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL and any other mode reset
     * the drawable and tint it inactive. A missing indicator view does nothing.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, then persists it. When
     * both fields point at the same adopted object it was just shuffled above, so hasSameOrder is
     * true and it is not shuffled a second time. The toast appears only for a non-empty message;
     * the menu path passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist serviceList = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right after this sees the
                // new value.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The preference wins, with SEQUENTIAL as its default; valueOf throws IllegalArgumentException
     * for a stored name that is not a ShuffleMode. The playlist, service and SEQUENTIAL fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * OFF and any unknown mode show the plain repeat icon in the inactive tint. ONE_TRACK switches
     * to the repeat-one icon, and both ONE_TRACK and ALL_TRACKS end with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Sets the mode on the service, then on the activity's list, updates the indicator, persists
     * "REPEAT_MODE" and shows the message if there is one. When the service later adopts the
     * activity's list, the list field set here comes with it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null)
            {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
            {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
                mode = this.audioService.getRepeatMode();
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is requested and the
     * service holds this activity's playlist, so another playlist's playback still shows the play
     * button here. The button views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && this.isPlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service exists and holds the same playlist as this activity, whether playing,
     * paused or stopped. Nearly every service-driven UI update is gated on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The cache entry counts only if its file exists on disk under the service's cache path. A
     * null service or an empty uri gives false.
     */
    private boolean isCachedFileAvailable(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getItemPath(uri)).exists();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) plus the player state and
     * current index in this activity's own preferences. These are separate from the shared
     * preference file that holds the shuffle and repeat modes, and refreshList reads "listIndex"
     * back.
     */
    private void savePlayerState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio481352_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio481352.sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A color of -1 means no swatch, so the control bar keeps its background. The text color is
     * always applied, and a text color of -1 falls back to the toolbar theme inside
     * applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
    	if(color != -1) {
    		this.toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
    	}
        this.applyThemeColors(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The order of steps matters here. The control bar is inflated from its stub before the
     * buttons are looked up, the recycler view and layout manager exist before any refreshList
     * call, and the saved state is read before loading because it decides the maximum age of the
     * cached playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio481352_activity_title);

        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID (-1) leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (defaultTitleId == -1) {
            defaultTitleId = StringHelper.getDefaultTitleId(this);
        }
        boolean forceReload = false;
        if (savedInstanceState != null) {
            // forceReload becomes true when a track info dialog was open or a lookup was running
            // before recreation; either forces a fresh playlist load below.
            forceReload = (showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"));
            // Key names in this block must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            if ((trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                forceReload = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no track was requested. See the autoPlayTrack field.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading, typically a load started before the activity was
        // recreated, no second request is sent and the result still arrives through
        // PlaylistManagerReceiver.
        if(!Audio481352_PlaylistManager.isLoading(this)){
	        playlistExpandable = Playlist.isExpandable(this, R.array.Audio481352_track_types, R.array.Audio481352_track_files);
	        if (playlistExpandable) {
	            refreshNeeded = true;

	            long maxAgeMillis;
	            // A maximum age of 0 forces a fresh load when a track info dialog or lookup is
	            // being restored; otherwise a saved playlist up to 86400000 ms (24 hours) old is
	            // accepted.
	            if (showingTrackInfo || forceReload)
	                {
	                maxAgeMillis = 0L;
	            } else {
	                maxAgeMillis = 86400000L;
	            }
	            loadPlaylist(maxAgeMillis);
	        } else {
	            // A playlist that cannot be expanded is built synchronously from the four resource
	            // arrays, with the persisted shuffle and repeat modes, and shown right away.
	            final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
	            // This key must match the one used in expandPlaylist so both paths describe the
	            // same playlist.
	            builder.key = "Audio481352/playlist_885812_714959_481352";
	            final Playlist.PlaylistExpander playlistBuilder = builder.fromResources(this,
	            		R.array.Audio481352_track_files,
	            		R.array.Audio481352_track_titles,
	            		R.array.Audio481352_track_descriptions,
	                    R.array.Audio481352_track_types);
	            playlistBuilder.source = Playlist.Source.AUTOMATIC;
	            playlistBuilder.shuffleMode = getShuffleMode();
	            playlistBuilder.repeatMode = getRepeatMode();
	            playlistBuilder.ownerClassName = getClass().getName();
	            playlist = playlistBuilder.build();
	            refreshList();
	        }
        } else {
            // Without saved state, expandability is worked out again here; after recreation, the
            // saved flags restored above are kept.
            if(savedInstanceState == null){
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio481352_track_types, R.array.Audio481352_track_files);
            }
            // While the manager is still expanding, the refresh spinner is requested, and it is
            // applied once the menu exists.
            if(Audio481352_PlaylistManager.isExpanding(this)){
                updateRefreshAction();
            }
        }
        // The hardware volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // Uses the theme's text color until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced onto the toolbar with its icon; when it is
        // off, the item is removed.
        if (optionsShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for an expandable playlist. If a refresh started before the
        // menu was built, the spinner is applied now.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // update selected shuffle mode
        MenuItem shuffleRoot = menu.findItem(R.id.shuffle_mode);
        if (shuffleRoot != null) {
            SubMenu sub = shuffleRoot.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                MenuItem selMode = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selMode != null) {
                    selMode.setChecked(true);
                }
            }
        }
        // update selected repeat mode
        MenuItem repeatRoot = menu.findItem(R.id.repeat_mode);
        if (repeatRoot != null) {
            SubMenu sub = repeatRoot.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any unlisted mode check the "off" entry.
                int selStringId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selStringId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selStringId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selMode = sub.findItem(selStringId);
                if (selMode != null) {
                    selMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the two managed dialogs. The progress dialog's cancel cancels the running lookup,
     * clears trackInfoItem so it is not restored after recreation, and removes the dialog. The
     * info dialog's inflated view is kept for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO_AUDIO481352: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // Canceling does nothing when no lookup task is set.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            Audio481352.this.metadataTask = null;
                            trackInfoItem = null;
                            Audio481352.this.removeDialog(DIALOG_GETTING_TRACK_INFO_AUDIO481352);
                        }
                    }
                });
                return progressDialog;
            }
            case DIALOG_TRACK_INFO_AUDIO481352: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Clearing the flag on OK or cancel stops a later recreation from
                        // reopening the dialog or forcing a reload.
                        Audio481352.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio481352.this.showingTrackInfo = false;
                    }
                }).create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog it fills each section and
     * hides the heading, divider and text of any empty value. For the progress dialog it starts
     * the lookup; because restored managed dialogs are prepared again, the lookup restarts from
     * trackInfoItem after recreation.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO_AUDIO481352) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or null title shows the "track has no title" string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the dialog's layout is not finished
                            // when this runs, so a direct scrollTo would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio481352.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO_AUDIO481352) {
            // Three lookup paths: live streams use StreamInfoTask, assets use AssetInfoTask on an
            // opened file descriptor, and all other items use FileInfoTask on the uri.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A stream whose status page already failed, which lastBadHtml remembers, is not
                    // fetched again and shows empty info right away.
                    if (this.hasNewHtml(item.uri)) {
                        this.trackInfoItem = item;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo2 trackInfo) {
                                showTrackInfo(item, trackInfo);
                            }

                            @Override
                            public void onError(final String url) {
                                // remember the stream whose status page could not be read
                                lastBadHtml = url;
                                showTrackInfo(item, TrackInfo2.empty());
                            }
                        });
                        this.metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }
                this.trackInfoItem = item;
                // One listener for the asset and file tasks. A result is applied on the UI thread
                // through the handler, with the item's own title used when the metadata title is
                // empty and the stream status text cleared. A failure shows the dialog with empty
                // info.
                final TrackInfoListener trackInfoCallback = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackMetadata metadata) {
                        metadataTask = null;
                        trackInfoItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                Audio481352.this.removeDialog(DIALOG_GETTING_TRACK_INFO_AUDIO481352);
                                trackInfoTitle = metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
                                trackInfoArtist = metadata.artist;
                                trackInfoAlbum = metadata.album;
                                trackInfoYear = metadata.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                Audio481352.this.showDialog(DIALOG_TRACK_INFO_AUDIO481352);
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception ex) {
                        showTrackInfo(item, TrackInfo2.empty());
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                    this.metadataTask = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        // After a turn the restored lookup can come before the playlist,
                        // which its manager still holds.
                        final Playlist source = this.playlist != null ? this.playlist : Audio481352_PlaylistManager.getCurrentPlaylist();
                        final String folder = source != null ? source.assetFolder : null;
                        // Folder "a" with uri "b.mp3" opens "a/b.mp3"; a null or empty folder
                        // opens the uri as given.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, TrackInfo2.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                final FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                this.metadataTask = fileInfoTask;
                fileInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, only an error toast is posted.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(Audio481352.this, R.string.error_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        // The player state is saved before expanding so that refreshList can restore the scroll
        // position when the expanded list arrives.
        if (itemId == R.id.refresh) {
            this.savePlayerState();
            this.expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat entries act only once a playlist exists; otherwise the item goes to the
            // superclass.
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            } else {
                handled = false;
            }
        } else if (itemId == R.id.share) {
            String now_playing_text_extra = "";
            // The service's now-playing text is preferred, except for the "no track" placeholder,
            // and a URL track appends its uri. Without a service track, the text is built from the
            // activity's current item; if both give nothing, the app title is used.
            if (audioService != null && audioService.hasTrack()) {
                final String nowPlaying = this.audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                    now_playing_text_extra = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                }
                final AudioItem currentItem = this.audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (now_playing_text_extra.length() > 0) {
                        now_playing_text_extra += " ";
                    }
                    now_playing_text_extra += currentItem.uri;
                }
            } else {
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    now_playing_text_extra = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
            }
            String shareText = now_playing_text_extra;
            if (now_playing_text_extra.length() == 0) {
                shareText = this.getString(R.string.listening_to, new Object[]{StringHelper.getTitle(this, defaultTitleId)});
            }
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(intent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                // Stop is delivered as a startService intent with the service's own stop action
                // and class.
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
        } else {
            handled = false;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Play hands the activity's playlist to the service and sends the current index, or 0 without
     * a playlist. Previous and next go to the service while it holds this playlist; otherwise only
     * the list's current index moves and the rows redraw, without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast each time.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The bound and requested flags keep repeated onStart calls from binding twice. The receivers
     * are registered with LocalBroadcastManager, so only in-process broadcasts reach them.
     * updateControls here may still find no service and show "no track" until onServiceConnected
     * calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // Bind to Service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.dorsalio.mdfsdas.sarewe.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Storing the bindService result lets a failed bind be retried on the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // A receiver field is null only between onStop and the next onStart, so each receiver is
        // registered once per start.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dorsalio.mdfsdas.sarewe.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dorsalio.mdfsdas.sarewe.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dorsalio.mdfsdas.sarewe.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dorsalio.mdfsdas.sarewe.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dorsalio.mdfsdas.sarewe.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            	broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            	broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            	broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        // apply current player state to UI
        updateControls();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to the screen reloads from the manager's last status: EXPANDED re-expands, and
        // SAVED reloads a file up to 86400000 ms old. Other statuses leave the current list.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus previousPlaylistStatus = Audio481352_PlaylistManager.readStatus(this);
            if (previousPlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (previousPlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup and drops the service reference; unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The keys written here are read back in onCreate. "GettingTrackInfo" is written only while a
     * lookup is pending, and its presence forces a fresh load. The scroll offset is taken only
     * while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoSV = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoSV != null) {
                trackInfoScrollY = trackInfoSV.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // remember that the activity is being retained across a configuration change
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause lets refreshList restore the scroll position when the user
        // returns.
        savePlayerState();
        retainingConfig = false;
    }

    /**
     * The list is handed over through the manager's static current playlist before the SAVE intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent playlistServiceIntent = new Intent("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.action.SAVE", null, this, Audio481352_PlaylistManager.class);
        playlistServiceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", "Audio481352_playlist.json");
        Audio481352_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistServiceIntent);
    }

    /**
     * Teardown order matters: the playlist is saved unless a save is already running, the status
     * task is cancelled before the cache service it reads is unbound, receivers are unregistered,
     * and cached view references are dropped so the next updateControls and setTrackTitle look
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio481352_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbind from Service
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Clearing the adapter's cache keeps it from using an unbound service.
                adapter.setCache(null);
            }
        }

        if (audioServiceReceiver != null)
        {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
        	broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
        	broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        resetBlink();
        // A null title view makes the next updateControls replace the title with the service's
        // now-playing text.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // request code 50 returns from the system "modify system settings" screen
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // After the system settings screen, a granted write-settings permission resumes the saved
        // request through saveToStorage; without the permission the pending request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingIndex != -1) {
                    this.saveToStorage(this.permissionRequestCode, this.pendingIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Each request code maps to its ringtone type, as in saveToStorage.
            case PERMISSION_REQUEST_FOR_RINGTONE_AUDIO481352:
                // An empty grantResults array means the request was interrupted, so nothing is
                // set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND_AUDIO481352:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_FOR_ALARM_SOUND_AUDIO481352:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared whatever the outcome, including for codes handled by the
        // superclass.
        permissionRequestCode = -1;
        this.pendingIndex = -1;
    }

    /**
     * Mode 0 is MODE_PRIVATE. This shared file holds PLAYLIST_MODE and REPEAT_MODE and is separate
     * from the per-activity preferences used by savePlayerState.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.dorsalio.mdfsdas.sarewe.AudioActivity", 0);
    }

    private void setTrackTitle(final String statusText) {
        // statusText is stored even when the view is missing, so it can be saved and applied again
        // later.
        this.statusText = statusText;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(statusText);
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistServiceIntent = new Intent("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.action.LOAD", null, this, Audio481352_PlaylistManager.class);
        playlistServiceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", "Audio481352_playlist.json");
        playlistServiceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistServiceIntent);
    }

    /**
     * Gives the manager a builder-made playlist carrying the key, the persisted modes and the
     * owner class, plus the resource array ids to expand from, and asks it to save the result. The
     * application context keeps the intent independent of this activity. The spinner starts right
     * away.
     */
    private void expandPlaylist() {
        Intent playlistServiceIntent = new Intent("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio481352_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio481352/playlist_885812_714959_481352";
        playlistBuilder.source = Playlist.Source.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio481352_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        playlistServiceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILES_RES_ID", R.array.Audio481352_track_files);
        playlistServiceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio481352_track_titles);
        playlistServiceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio481352_track_descriptions);
        playlistServiceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio481352_track_types);
        playlistServiceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", "Audio481352_playlist.json");
        playlistServiceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistServiceIntent);
        updateRefreshAction();
    }

    /**
     * With a menu item, the progress view is shown now; without one, the request is remembered so
     * onCreateOptionsMenu shows it later.
     */
    private void updateRefreshAction() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startWhenReady = false;
        }
        startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The adapter is created once, with the cache service attached, and later calls only swap its
     * playlist. The saved scroll row is restored, then a pending autoplay runs once both a
     * playlist and a service are present.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio481352));
            ((AudioListAdapter) recyclerView.getAdapter()).setCache(cacheService);
        } else {
            final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // The requested track plays only when the service is stopped, or paused on a
                // different playlist. A service already playing, or paused on this same playlist,
                // keeps its track, yet autoPlayTrack is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!this.autoPlayPending) {
                return;
            } else {
                boolean samePlaylist = false;
                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                    samePlaylist = true;
                }
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The adapter's item at index gates the play request. Without a service or item nothing is sent,
     * but the playlist's index still moves.
     */
    private void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final AudioListAdapter audioListAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem;
        if (audioListAdapter != null) {
            audioItem = audioListAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && this.audioService != null) {
            // The service receives the activity's playlist object, so index changes made here are
            // shared with it.
            audioService.setPlaylist(this.playlist);
            this.audioService.startOffset = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TRACK_INDEX", index);
            this.startService(intent);
            // A null title view makes updateControls take the new track's now-playing text.
            this.trackTitleText = null;
            // If the service is not bound yet, the play intent is also used to bind it (flag 1 is
            // BIND_AUTO_CREATE), and onServiceConnected then refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, playerConnection, 1);
            } else {
                this.updateControls();
            }
        }
    }

    /**
     * When the service holds this playlist, the seek bar is enabled, set up from the service's
     * duration and position, and a progress updater is posted while playing. Otherwise everything
     * resets to "0:00", "no track" and the play button, the blink stops and the rows redraw.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when no title view is cached, nothing was shown
                    // yet, or the placeholder is showing, so an error message set by the ERROR
                    // broadcast can remain.
                    if (this.trackTitleText == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        time = "0:00";
                    }
                    this.setCurrentTime(time);
                    final int duration = this.audioService.getDuration();
                    String total;
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1) {
                        total = TimeFormatter.format(duration);
                    } else {
                        total = "0:00";
                    }
                    this.setTotalTime(total);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each call. The fromUser check ignores the updater's own
                // setProgress calls, and seeking reaches the service only while it holds this
                // playlist, although the time label follows the drag in both cases.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.resetBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stops the blink timer and forces the label visible, so a blink stopped mid-cycle cannot
     * leave the time hidden. Nothing happens before the label has been cached.
     */
    private void resetBlink() {
        if (this.blinkHandler != null && this.currentTimeText != null) {
            this.blinkHandler.stop();
            this.currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected reads back. The info entry appears only for a non-null item, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (contextRingtone && hasTelephony()) {
                menu.add(PERMISSION_REQUEST_FOR_RINGTONE_AUDIO481352, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotification) {
                menu.add(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND_AUDIO481352, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarm) {
                menu.add(PERMISSION_REQUEST_FOR_ALARM_SOUND_AUDIO481352, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the list position and the group id picks the action. An id of -1 or an
     * unknown group goes to the superclass; every handled group returns true, even when nothing
     * could be done.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case PERMISSION_REQUEST_FOR_ALARM_SOUND_AUDIO481352: {
                if (contextAlarm) {
                    // Sets the sound at once when system settings are writable; otherwise it first
                    // asks for that permission and resumes in onActivityResult.
                    if (canWriteSettings()) {
                        this.saveToStorage(PERMISSION_REQUEST_FOR_ALARM_SOUND_AUDIO481352, itemId);
                        return true;
                    }
                    this.requestWriteSettings(PERMISSION_REQUEST_FOR_ALARM_SOUND_AUDIO481352, itemId);
                }
                return true;
            }
            case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND_AUDIO481352: {
                if (contextNotification) {
                    if (canWriteSettings()) {
                        this.saveToStorage(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND_AUDIO481352, itemId);
                        return true;
                    }
                    this.requestWriteSettings(PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND_AUDIO481352, itemId);
                }
                return true;
            }
            case PERMISSION_REQUEST_FOR_RINGTONE_AUDIO481352: {
                if (contextRingtone) {
                    if (canWriteSettings()) {
                        this.saveToStorage(PERMISSION_REQUEST_FOR_RINGTONE_AUDIO481352, itemId);
                        return true;
                    }
                    this.requestWriteSettings(PERMISSION_REQUEST_FOR_RINGTONE_AUDIO481352, itemId);
                }
                return true;
            }
            case 4: {
                // Shares the text built for the chosen row, or shows a toast when there is no
                // playlist or no item.
                if (this.contextShare) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String now_playing_text_extra = this.buildNowPlayingText(item);
                            if (now_playing_text_extra.length() == 0) {
                                now_playing_text_extra = this.getString(R.string.listening_to, new Object[] { StringHelper.getTitle(this, this.defaultTitleId) });
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", now_playing_text_extra);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Setting trackInfoItem before showDialog matters: onPrepareDialog reads
                        // it to start the lookup.
                        this.trackInfoItem = item;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO_AUDIO481352);
                    }
                }
                return true;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Queues the download on the bound cache service, or without a binding
                        // sends a DOWNLOAD intent with autoplay off. Live streams and
                        // non-cacheable items are skipped.
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.dorsalio.mdfsdas.sarewe.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                        // Download followed by playback: a PLAY intent for this position is
                        // wrapped in a PendingIntent and given to the cache service, along with a
                        // pending load intent for the saved playlist file. Separate request codes
                        // from IdGenerator keep the two PendingIntents from matching one another.
                        final int requestCode = IdGenerator.next();
                        final Playlist list = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.dorsalio.mdfsdas.sarewe.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYLIST_MANAGER_PREFIX", Audio481352_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio481352_PlaylistManager.createLoadIntent(this, "Audio481352_playlist.json");
                        playIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadItem(item.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.dorsalio.mdfsdas.sarewe.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            }
            case 13: {
                // Cancels a running download; it needs both a playlist and a bound cache service.
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            }
            case 16: {
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; otherwise the click does nothing.
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.startOffset = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                    this.audioService.startOffset = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                return true;
            }
            case 15:
            case 14: {
                // Both groups play the row exactly as a tap on it does.
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    // Restart from the beginning. The current track seeks to 0 and its stored
                    // cache progress is cleared; for other rows only the stored progress is
                    // cleared, which needs the cache service. The rows redraw only when something
                    // changed.
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrent(itemId)) {
                        this.audioService.startOffset = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when the service is not bound.
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(item.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.dorsalio.mdfsdas.sarewe.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", item.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
        }
    }

    /**
     * Returns false for a null uri or for the stream that failed last. With lastBadHtml "u", a
     * call with "u" gives false and a call with "v" gives true.
     */
    private boolean hasNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * With real info, a current song is appended after a blank line, so "Station" and song "S"
     * give "Station", two line separators and then "S". The status text has five lines: online or
     * offline (status non-zero means online), current and unique listeners, peak, maximum and
     * bitrate. The comparison with TrackInfo2.empty() is by reference.
     */
    private void applyTrackInfo(final AudioItem item, final TrackInfo2 info) {
        String shoutcastText;
        if (info != null && info != TrackInfo2.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getCurrentSong().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getCurrentSong()
                    : item.title;
            shoutcastText =
                    getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are blanked so values from an earlier file lookup do not show for
        // a stream.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    // may be called from a background thread, so the dialog work is posted to the UI thread
    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // The task and item are cleared first so a save during the post does not restart the
        // lookup.
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio481352.this.removeDialog(DIALOG_GETTING_TRACK_INFO_AUDIO481352);
                    applyTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio481352.this.showDialog(DIALOG_TRACK_INFO_AUDIO481352);
                    Audio481352.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * setTotalTime and setCurrentTime look up their label once, cache it and do nothing when it is
     * missing.
     */
    private void setTotalTime(final String text) {
        if (this.totalTimeText == null) {
            this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeText != null) {
            this.totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(final String text) {
        if (this.currentTimeText == null) {
            this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeText != null) {
            this.currentTimeText.setText(text);
        }
    }

    /**
     * Before API 23 (M) there is no write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony; phone type 0 is PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Keeps the request and row, then asks for confirmation. The positive button (-1,
     * BUTTON_POSITIVE) opens this package's write-settings screen with request code 50, which
     * onActivityResult handles; the negative button or a cancel drops the request.
     */
    private void requestWriteSettings(final int requestCode, final int index) {
        this.permissionRequestCode = requestCode;
        this.pendingIndex = index;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.dorsalio.mdfsdas.sarewe"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        permissionRequestCode = -1;
                        pendingIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row, not a live stream,
     * and telephony when type 1 (TYPE_RINGTONE) is chosen. Only then does SetRingtoneService
     * receive the item, the asset folder and the type, and each failure shows its own toast.
     */
    private void setRingtone(final int index, final int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.AUDIO_FOLDER", this.playlist.assetFolder);
                        intent.putExtra("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE (0 is PERMISSION_GRANTED). Without
     * it, a rationale dialog or a direct request follows, and the answer arrives in
     * onRequestPermissionsResult with the same code. With it, the sound is set at once and the
     * pending state cleared.
     */
    private void saveToStorage(final int requestCode, final int index) {
        this.permissionRequestCode = requestCode;
        this.pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        switch (n) {
                            case -1: {
                                // Uses the field, which holds the requestCode stored above when
                                // the user confirms.
                                ActivityCompat.requestPermissions(Audio481352.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
                                return;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
        } else {
            switch (requestCode) {
                case PERMISSION_REQUEST_FOR_RINGTONE_AUDIO481352: {
                    this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_FOR_NOTIFICATION_SOUND_AUDIO481352: {
                    this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_FOR_ALARM_SOUND_AUDIO481352: {
                    this.setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a back press
     * or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(final String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.dorsalio.mdfsdas.sarewe.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorsalio.mdfsdas.sarewe.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist with the persisted modes, sync it to the service and refresh the list and
     * indicators. LOADED also saves the list and updates the controls, while EXPANDED stops the
     * spinner. NOT_LOADED falls back to expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
    	public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean applyToService = true;
                // Worked out before the playlist is replaced, so it compares against the old list.
                // It is true when the service exists and has no list or the same list; && binds
                // tighter than ||.
                if (Audio481352.this.audioService == null || Audio481352.this.audioService.getPlaylist() != null && !Audio481352.this.audioService.getPlaylist().isSamePlaylist(Audio481352.this.playlist)) {
                    applyToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio481352.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio481352.this.getShuffleMode();
                final Playlist currentPlaylist = Audio481352_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The persisted modes override whatever modes came with the loaded list.
                    Audio481352.this.playlist.repeatMode = repeatMode;
                    Audio481352.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    updateControls();
                    // blink the time display while the track is paused
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
                return;
            }
            if ("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved list, the playlist is built again from the resources.
                expandPlaylist();
                return;
            }
            if ("com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    applyToService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio481352_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                stopRefreshAction();
                return;
            }
            // Only ERROR broadcasts with a STATUS extra are inspected. ERROR_EXPANDING stops the
            // spinner, and valueOf throws for an unknown status name.
            if (!"com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorsalio.mdfsdas.sarewe.Audio481352.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
    	public void onReceive(Context context, Intent intent) {
    	}
	}

    /**
     * Updates the controls from player broadcasts. Every broadcast is ignored unless the service
     * holds this activity's playlist, so playback of another list leaves these controls alone.
     * State changes also redraw the rows so they can show the current item's state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio481352.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.dorsalio.mdfsdas.sarewe.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.STATE");
                intent.getIntExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYER_TYPE", 0);

                switch (AudioService.State.valueOf(state)) {
                    // Preparing shows the pause button and resets progress to zero before any
                    // position is known.
                    case Preparing: {
                        if (Audio481352.this.audioService != null) {
                            setTrackTitle(Audio481352.this.audioService.getNowPlayingText());
                        }
                        Audio481352.this.updatePlayPauseButtons(true);
                        Audio481352.this.resetBlink();
                        if (Audio481352.this.seekBar != null) {
                            Audio481352.this.seekBar.setProgress(0);
                        }
                        Audio481352.this.setCurrentTime("0:00");
                        break;
                    }
                    case Paused: {
                        Audio481352.this.updatePlayPauseButtons(false);
                        if (Audio481352.this.blinkHandler != null) {
                            Audio481352.this.blinkHandler.start();
                            break;
                        }
                        break;
                    }
                    case Playing: {
                        // updateControls reposts the progress updater, which had stopped itself
                        // while not playing.
                        Audio481352.this.updateControls();
                        Audio481352.this.updatePlayPauseButtons(true);
                        Audio481352.this.resetBlink();
                        break;
                    }
                    case Stopped: {
                        if (Audio481352.this.seekBar == null) {
                            Audio481352.this.seekBar = (SeekBar) Audio481352.this.findViewById(R.id.seekbar);
                        }
                        if (Audio481352.this.seekBar != null) {
                            Audio481352.this.seekBar.setProgress(0);
                        }
                        Audio481352.this.setCurrentTime("0:00");
                        Audio481352.this.updatePlayPauseButtons(false);
                        Audio481352.this.resetBlink();
                        // On stop the title is blanked unless it is null or already the
                        // placeholder.
                        if (Audio481352.this.statusText == null || Audio481352.this.statusText.equals(Audio481352.this.getString(R.string.no_track))) {
                            break;
                        }
                        Audio481352.this.setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio481352.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if ("com.dorsalio.mdfsdas.sarewe.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio481352.this.seekBar != null) {
                        // A missing SEEK_POSITION extra reads as 0.
                        final int seekPosition = intent.getIntExtra("com.dorsalio.mdfsdas.sarewe.extra.SEEK_POSITION", 0);
                        Audio481352.this.seekBar.setProgress(seekPosition);
                        Audio481352.this.setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    return;
                }
                if ("com.dorsalio.mdfsdas.sarewe.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the "no track" placeholder. A non-empty text that
                    // arrives while stopped, with a real title showing, blanks the title to match
                    // the Stopped case.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = Audio481352.this.getString(R.string.no_track);
                    } else if (Audio481352.this.audioService != null && Audio481352.this.audioService.getState() == AudioService.State.Stopped && Audio481352.this.statusText != null && !Audio481352.this.statusText.equals(Audio481352.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    Audio481352.this.setTrackTitle(nowPlayingText);
                    return;
                }
                if ("com.dorsalio.mdfsdas.sarewe.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                }
                if ("com.dorsalio.mdfsdas.sarewe.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // The error text stays in the title and in statusText until a later update
                        // replaces it.
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheStatusTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services.
         */
        Audio481352 activity;

        /**
         * Runs on a background thread and stops early when cancelled. Each cached item has its
         * downloaded flag checked against the readable file on disk. With a player service it also
         * requeues queued downloads, marks stale PLAYING or STREAMING rows as STOPPED and gives
         * the current track its live state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean canRead = NetworkUtils.canReadCache();
                boolean canDownload = NetworkUtils.canDownload();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, isCurrentItem is ignored, because
                    // every use below also requires isCurrentPlaylist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded item whose file is unreadable or gone loses its
                                    // flag. An item still in the DOWNLOADED state gets the flag
                                    // back when its file exists, or drops to NONE.
                                    if (!(canRead && activity.isCachedFileAvailable(uri))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
                                    if (canRead && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the CacheItem read before the updates
                                // above, so an item just reset to NONE is still seen as DOWNLOADED
                                // here and, being neither QUEUED nor PLAYING or STREAMING, is left
                                // alone.
                                CacheItem.Status state = cacheItem.state;
                                if (canDownload && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemState(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.Status.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.Status.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.Status.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (canRead && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (canRead && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The result only says whether any state changed; onPostExecute redraws the rows on
            // true.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
