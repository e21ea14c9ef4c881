/*
 * Plays the tracks of one Playlist through a single MediaPlayer, which is released and recreated
 * for each track. Actions arrive through onStartCommand. A PLAY for a playlist the service does
 * not hold is parked in the pending fields while its PendingIntent asks a manager to load the
 * list; onPlaylistLoaded then finishes the play on the main thread. startTrack chooses the data
 * source, prepares it asynchronously, and onPrepared starts playback. Every state change goes
 * through setState, which copies the state into the playlist, broadcasts it, runs the position
 * ticker while playing and updates the foreground notification; stop ends the service.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays one playlist at a time in the background with MediaPlayer: asset, file and URL tracks.
 * Screens bind to it (ServiceBinder) and send it the actions below; it answers with local
 * broadcasts and shows what plays in a foreground notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared; Stopped is also what fail sets.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    static final String PREFIX = "com.dorsalio.mdfsdas.sarewe.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final int NOTIFICATION_ID = 1;
    static final String CHANNEL_ID = "player";
    /**
     * While playing, the position is broadcast once every this many ms.
     */
    private static final int POSITION_INTERVAL_MS = 1000;
    /** The cache file every screen makes current in AudioCacheService; its downloads play offline. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** Where the next track starts, in ms; used once. */
    public int startOffset;

    /**
     * Posts land on the main thread, where onStartCommand also runs, so the ticker and the
     * pending-play handling see the same fields without locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /** The current track plays from its URL, not from an asset, a file or its download. */
    private boolean streaming;
    private State state = State.Stopped;
    /**
     * It is consumed by play, which reads it and sets it back to true.
     */
    private boolean autoPlay = true;
    private String nowPlayingText = "";
    /** A PLAY that waits for its playlist to be loaded by its manager. */
    private String pendingPlaylistId;
    /**
     * -1 here means the current track, as play reads it.
     */
    private int pendingIndex = -1;
    private PendingIntent pendingLoad;

    /**
     * The ticker reposts itself only while Playing. setState removes it before any repost, so at
     * most one chain of ticks runs.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                broadcastPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The channel has to exist before setState's startForeground builds a notification on
        // CHANNEL_ID.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.player_channel), NotificationManager.IMPORTANCE_LOW));
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent with no action, or an unknown action, does nothing.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            // PREV moves back when the playlist allows it. Otherwise a playing or paused track
            // restarts from 0.
            if (playlist != null && playlist.previous()) {
                startTrack(playlist.getCurrentItem());
            } else if (hasTrack()) {
                seekTo(0);
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, NEXT does nothing and the current track goes on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(playlist.getCurrentItem());
            }
        }
        // The system does not recreate the service after killing it; playback restarts only on a
        // new command or bind.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        // The static is cleared only if it still points at this instance, so a newer instance
        // keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** A manager loaded a playlist: a PLAY waiting for it plays now. Any thread. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once into a local, so the rest of the method uses one
        // instance even if onDestroy clears the field meanwhile.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a load whose id matches the waiting PLAY is played; other loads are
                    // ignored. Clearing the id makes a second delivery of the same list do
                    // nothing.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /** A manager expanded a playlist: a PLAY waiting for it plays the expanded one now. */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The service waits only when the intent carries both an id and a load intent and the held
        // list has a different id. For example, id "a" while the service holds "a" plays at once
        // from the held list.
        if (playlistId != null && load != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingLoad = load;
            String title = intent.getStringExtra(EXTRA_TITLE);
            // The playlist's title stands in as the now-playing text while the list loads.
            setNowPlayingText(title != null ? title : "");
            requestPlaylist();
            return;
        }
        play(index);
    }

    private void requestPlaylist() {
        try {
            pendingLoad.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlaylistId = null;
            // If the load intent was cancelled, the waiting play is dropped and screens get the
            // no-playlist error.
            broadcastError(getString(R.string.player_error_no_playlist));
        }
    }

    /** Plays the track at index (-1: the current one, else the first); resumes it if paused. */
    private void play(int index) {
        // Because the flag resets here, setAutoPlay(false) affects only this one call: the paused
        // track at the same index starts over instead of resuming.
        boolean resume = autoPlay;
        autoPlay = true;
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.player_error_no_playlist));
            return;
        }
        if (index == -1) {
            // With index -1 the current track plays, or track 0 when there is none yet.
            index = playlist.getCurrentIndex() == -1 ? 0 : playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.player_error_no_playlist));
            return;
        }
        // A resume needs all three: the player paused, the same index, and the same track at that
        // index. Anything else starts the track afresh.
        if (resume && state == State.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areEqual(currentItem, playlist.getItem(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack(playlist.getItem(index));
    }

    private void startTrack(AudioItem item) {
        // The old player is released before the new one is made, so no two players hold audio at
        // once.
        releasePlayer();
        currentItem = item;
        streaming = false;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Screens get the new text, then TRACK_CHANGED, then Preparing, in that order.
        broadcaster.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.assetFolder;
                // An asset is looked up under the playlist's asset folder when one is set: folder
                // "music" and uri "a.mp3" give "music/a.mp3".
                String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else {
                AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILE);
                // The downloaded copy is used only if the cache marks the URI downloaded and the
                // file exists. Otherwise the URI itself is opened, and only a URL, STREAM or RSS
                // item counts as streaming.
                String path = cache != null && cache.isDownloaded(item.uri) ? cache.getPath(item.uri) : "";
                boolean downloaded = path.length() > 0 && new File(path).isFile();
                streaming = item.isUrl() && !downloaded;
                player.setDataSource(downloaded ? path : item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows on the player's
            // callbacks.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A missing asset, or a source MediaPlayer rejects, ends in Stopped with an error
            // broadcast instead of reaching onPrepared.
            fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The offset is applied at most once and cleared even when it was 0, so later tracks start
        // at the beginning.
        if (startOffset > 0) {
            mp.seekTo(startOffset);
        }
        startOffset = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At the end of a track the playlist decides whether another follows. If not, the service
        // stops itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(AudioItem item) {
        releasePlayer();
        setState(State.Stopped);
        broadcastError(getString(R.string.player_error_track, item.title != null ? item.title : item.uri));
    }

    private void pause() {
        // A pause while Preparing, Paused or Stopped is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // A screen still bound to the service keeps it alive after stopSelf, until it unbinds.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied into the playlist so that the list's rows can draw the player
            // state without asking the service.
            playlist.playerState = newState;
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);
        // The pending tick is dropped on every change, and the ticker is reposted below only for
        // Playing.
        handler.removeCallbacks(positionTicker);
        if (newState == State.Stopped) {
            // Stopped takes the notification down and skips startForeground.
            stopForeground(true);
            return;
        }
        if (newState == State.Playing) {
            handler.post(positionTicker);
        }
        // Preparing, Playing and Paused all repost the notification, so its icon, text and ongoing
        // flag follow the state.
        startForeground(NOTIFICATION_ID, notification());
    }

    /** What plays: the track's text under the playlist's name; a tap opens the playlist's screen. */
    private Notification notification() {
        // Without a playlist name, the app's name is the title.
        String title = playlist != null && playlist.name != null ? playlist.name : getString(R.string.app_name);
        // A paused notification is not ongoing, so the user can swipe it away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == State.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(title)
                .setContentText(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != State.Paused);
        if (playlist != null && playlist.ownerClassName != null) {
            // NEW_TASK is set because the screen is started from the service, outside any task.
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with UPDATE_CURRENT reuses one PendingIntent and gives it the latest
            // owner screen.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent broadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list the actions refer to from now on; the track that plays goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set list takes on the current player state at once, so its rows show what
            // the player is doing.
            playlist.playerState = state;
        }
    }

    /** Whether the next PLAY of the paused track resumes it (true) or starts it again; used once. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** A track is loaded in the player (playing or paused). */
    public boolean hasTrack() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        // A track that streamed counts as streaming only until the player stops.
        return streaming && state != State.Stopped;
    }

    /** ms into the track; -1 with no track. */
    public int getCurrentPosition() {
        // While Preparing, or with no player, this is -1 as well.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms; -1 when unknown (no track, or a live stream). */
    public int getDuration() {
        // A STREAM track reports -1 even while it plays.
        return hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        // The requested position is broadcast at once instead of waiting for the next tick.
        if (hasTrack()) {
            player.seekTo(ms);
            Intent intent = broadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcaster.sendBroadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, it reports sequential order and repeat off.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Screens build their PLAY, PAUSE, STOP, PREV and NEXT intents from these action strings.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
