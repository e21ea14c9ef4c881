/*
 * Shows a playlist of audio tracks with playback controls and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks downloads and a CacheSyncTask reconciles
 * cache entries with storage and the player. The playlist is either built at once from resource
 * arrays or, when those arrays call for expansion, loaded, expanded and saved by
 * Audio491430_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three receivers, and onStop
 * saves the playlist, cancels the sync, unbinds and unregisters, so the rest of the code works
 * within that pairing. Row context menus carry a track index through permission and settings round
 * trips, kept in pendingRequestCode and pendingRequestArg, to set ringtones, notification or alarm
 * sounds. Track details go through a progress dialog whose preparation starts a lookup task, then
 * a result dialog filled from fields that survive recreation.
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
 * The activity is its own listener for the control buttons and, through AudioListAdapter, for row
 * taps and row context menus, so onClick, onItemClick and onCreateItemContextMenu all land here
 * and share the same playlist and service fields.
 */
public class Audio491430 extends AndromoActivity implements
	View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
	// Dialog IDs
	static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog IDs for showDialog: DIALOG_GETTING_TRACK_INFO is a progress dialog whose
	 * onPrepareDialog starts the lookup, and DIALOG_TRACK_INFO shows the fields that lookup fills
	 * in.
	 */
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Permission request codes
	private static final int RINGTONE_REQUEST_CODE = 1;
	/**
	 * Codes 1 to 3 serve both as permission request codes and, through pendingRequestCode, as the
	 * choice between ringtone, notification and alarm sound; 50 marks the return from the system
	 * write-settings screen in onActivityResult.
	 */
	private static final int NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private static final int ALARM_SOUND_REQUEST_CODE = 3;
	private static final int SET_SYSTEM_SETTING_REQUEST_CODE = 50;

	// Context menu groups
	private static final int RINGTONE_SUBMENU_ID = 1;
	/**
	 * Group IDs of row context menu items, where each item's own ID is the track index.
	 * onContextItemSelected also handles groups 11 to 19 by literal number, so a new constant here
	 * must avoid those values.
	 */
	private static final int NOTIFICATION_SOUND_SUBMENU_ID = 2;
	private static final int ALARM_SOUND_SUBMENU_ID = 3;
	private static final int SHARE_SUBMENU_ID = 4;
	private static final int TRACK_INFO_SUBMENU_ID = 6;

	private static boolean sharedFlag = true;
	/**
	 * Static, so one helper serves every instance of this activity; isParentReachable delegates to
	 * it.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

	// App-specific variables
	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from bindService's return value in onStart and again when the connection arrives; onStop
	 * unbinds the cache only while it is set, then clears it.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The latest reconciliation task, created each time the cache service connects; onStop cancels
	 * it and clears the field.
	 */
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * The track info fields here are written by showTrackInfo or the metadata listener, read by
	 * onPrepareDialog, and carried across recreation by onSaveInstanceState and onCreate under
	 * matching keys.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. It is saved as a parcelable, so a recreated activity
	 * still knows a lookup was under way, and onCreate then passes a max age of 0 to the playlist
	 * load.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running lookup task, kept so cancelling the progress dialog or onDestroy can cancel it;
	 * each completion path sets it back to null.
	 */
	AsyncLoadTask pendingInfoTask;
	/**
	 * URL of the last live stream whose status page could not be read; isNewHtml makes
	 * onPrepareDialog skip a new StreamInfoTask for that URL. It is volatile so a write from a
	 * task callback is seen by whichever thread reads it next.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays say the playlist needs expansion by
	 * Audio491430_PlaylistManager; it decides whether onStop saves the playlist, whether onRestart
	 * reloads or expands it, and it survives recreation in the bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, asks for track 0 to be played once both the service and a playlist are present;
	 * onServiceConnected and refreshPlaylistAdapter clear it after acting, so the request runs
	 * once.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// App-specific instance variables
	private MenuItem refreshMenuItem;
	/**
	 * While the refresh menu item does not exist yet, a call to startRefreshAnimation sets this,
	 * and onCreateOptionsMenu starts the spinner once the item is built.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
	 * playlists and it survives recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog should show; its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;
	private AudioCacheApi cacheConnectionState;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * String resource ID of the title used in fallback share text; -1 means unset, and onCreate
	 * then fills it from StringHelper.
	 */
	int shareSourceId = -1;
	/**
	 * Request code and track index of a sound-setting request that spans a confirm dialog, a
	 * permission prompt or the settings screen. -1 in both means nothing is pending, and every
	 * completion or cancel resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestArg = -1;
	/**
	 * Replaced from PodcastPreferences on each onStart.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * One Toast reused by showToast, so rapid shuffle or repeat toggles replace its text instead
	 * of queueing new toasts.
	 */
	private Toast toast = null;
	/**
	 * Tints for active and inactive controls; applyThemeColors recomputes both from the toolbar
	 * theme or a swatch before the indicators use them.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean progressVisible = false;
	/**
	 * Created while the activity is constructed, which happens on the main thread, so runnables
	 * posted here touch dialogs and views on that thread even when a task callback posts them.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Display rotation read in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once handled by onServiceConnected or refreshPlaylistAdapter.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Receives the playback service once bound, refreshes the controls and aligns the service's
	 * playlist with this activity's.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder)
		{
			// The checks below still allow audioService to be null after this cast.
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			
			// Update user interface
			updateControls();
			
			// Restart progress blinking if playback is paused
			if( audioService != null && isPlayingThisPlaylist() )
			{
				// A paused track of this playlist makes the current-time label blink again, as a
				// Paused broadcast would.
				if( audioService.getState() == AudioService.State.Paused )
				{
					if( progressBlinker != null )
					{
						progressBlinker.start();
					}
				}
			}
			
			// Update service-specific state
			if( playlist != null && audioService != null )
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				// An empty service takes this playlist. A service holding the same playlist keeps
				// its own instance, which this activity and its adapter adopt, so both share one
				// current index and state. A service on a different playlist is left alone.
				if( servicePlaylist == null || servicePlaylist.size() == 0 )
				{
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
				}
				else if( playlist.isSamePlaylist(servicePlaylist) )
				{
					playlist = servicePlaylist;
					audioService.startOffset = 0;
					audioService.setAutoPlay(false);
					
					// Update view to use service playlist
					AudioListAdapter adapter =
							(AudioListAdapter) recyclerView.getAdapter();
					
					if( adapter != null )
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// autoPlayTrack wins over autoPlayPending; both are cleared here, so
				// refreshPlaylistAdapter will not start the same request again.
				if( autoPlayTrack >= 0 )
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if( autoPlayPending )
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			
			// Set initial shuffle indicator states
			updateShuffleIndicator( getSavedShuffleMode() );
			updateRepeatIndicator( getSavedRepeatMode() );
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// Only the flag changes; audioService keeps its last value until onDestroy clears it.
			serviceBound = false;
		}
	};
	
	/**
	 * Receives the cache service, attaches it to the list rows and starts a CacheSyncTask against
	 * the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName,
				IBinder iBinder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");

			// Load the cache for this activity
			audioCacheService.loadIfNotFound("Audio491430_cache.dat");

			// Show the cache in the rows, and reconcile the cache with storage and the player
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

			// With no adapter yet, refreshPlaylistAdapter attaches the cache later when it creates
			// one.
			if( adapter != null )
			{
				adapter.setCache(audioCacheService);
			}

			// activity must be set before execute, because doInBackground and onPostExecute read
			// every field through it.
			syncTask = new CacheSyncTask();
			syncTask.activity = Audio491430.this;
			syncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// cacheBound is cleared but audioCacheService is kept, so later calls still reach the
			// old reference.
			cacheBound = false;

			// Cache connection state no longer valid
			cacheConnectionState = null;
		}
	};
	
	/**
	 * Toggles the current-time label on each tick: progressVisible starts false, so the first tick
	 * hides the label, the next shows it, and so on. stopProgressBlinker stops the timer and
	 * forces the label visible.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if( timeCurrentView != null )
			{
				timeCurrentView.setVisibility(progressVisible ? View.VISIBLE :
					View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		};
	});

	// Updates the seek bar once per second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if( audioService != null )
			{
				if( seekBar != null )
				{
					int position = audioService.getCurrentPosition();
					
					// A position of -1 shows 0:00 on the label.
					if( position != (-1) )
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					// The updater reposts itself every 1000 ms only while the service reports
					// playing, so the chain ends by itself once playback pauses or stops;
					// updateControls starts it again.
					if( audioService.isPlaying() )
					{
						seekBar.postDelayed(Audio491430.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio491430_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data)
	{
		// Handles the return from the system write-settings screen opened by
		// requestWriteSettingsPermission.
		switch(requestCode)
		{
		case SET_SYSTEM_SETTING_REQUEST_CODE:
			// With the setting now allowed, the stored request moves on to the storage-permission
			// step, which stores the same code and index again; if it is still refused, the
			// request is dropped.
			if( canWriteSettings() )
			{
				if( pendingRequestCode != -1 &&
					pendingRequestArg != -1 )
				{
					checkPermissionAndSetRingtone
						(pendingRequestCode, pendingRequestArg);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
			break;
		}
		
		// Runs for every request code, including 50.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View view)
	{
		// Commands reach the service through startService with its own action strings; the bound
		// instance is used only to read those actions and its class.
		if( view != null )
		{
			switch( view.getId() )
			{
			case R.id.play:
				if( audioService != null )
				{
					// Play always hands this activity's playlist to the service and plays its
					// current index; with no playlist the index sent is 0.
					audioService.setPlaylist(playlist);
					audioService.startOffset = 0;
					
					int currentIndex = 0;

					if( playlist != null )
					{
						currentIndex = playlist.getCurrentIndex();
					}

					Intent serviceIntent =
							new Intent(audioService.getPlayAction(), null,
							Audio491430.this, audioService.getClass());

					serviceIntent.putExtra
							("com.dorsalio.mdfsdas.sarewe.extra.TRACK_INDEX", currentIndex);
					serviceIntent.putExtra
							("com.dorsalio.mdfsdas.sarewe.extra.PLAYER_TYPE", 0);
					startService(serviceIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if( audioService != null )
				{
					startService(new Intent
						(audioService.getPauseAction(), null, Audio491430.this,
						audioService.getClass()));
				}
				break;
			case R.id.stop:
				if( audioService != null )
				{
					startService(new Intent
						(audioService.getStopAction(), null, Audio491430.this,
						audioService.getClass()));
				}
				break;
			case R.id.prev:
				// When the service plays this playlist the command goes to it; otherwise only the
				// local cursor moves and the list repaints to mark the new current row, without
				// starting playback.
				if( isPlayingThisPlaylist() )
				{
					startService(new Intent
						(audioService.getPrevAction(), null, Audio491430.this,
						audioService.getClass()));
				}
				else if( playlist != null )
				{
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio491430.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if( isPlayingThisPlaylist() )
				{
					startService(new Intent
						(audioService.getNextAction(), null, Audio491430.this,
						audioService.getClass()));
				}
				else if( playlist != null )
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(Audio491430.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:				
				// The toggle reads the saved preference rather than the playlist, so it also works
				// before any playlist exists.
				if( getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each step with
				// a toast.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				
				switch(repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
				}
				break;
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the track index set by onCreateItemContextMenu, and the group ID picks
		// the action.
		int itemId = item.getItemId();

		// Any case below that ends in break falls to the return true after the switch, so only
		// unknown groups and items with ID -1 reach the base class.
		if( itemId != (-1) )
		{
			int groupId = item.getGroupId();
			
			switch(groupId)
			{
			// Writing system settings must be allowed first; the storage step then runs in
			// checkPermissionAndSetRingtone either now or after the settings screen returns
			// through onActivityResult.
			case RINGTONE_SUBMENU_ID:
				if( ringtoneMenuEnabled )
				{
					if( canWriteSettings() )
					{
						checkPermissionAndSetRingtone(RINGTONE_REQUEST_CODE,
							itemId);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_REQUEST_CODE,
							itemId);
					}
					
					return true;
				}
				break;
			case NOTIFICATION_SOUND_SUBMENU_ID:
				if( notificationMenuEnabled )
				{
					if( canWriteSettings() )
					{
						checkPermissionAndSetRingtone
							(NOTIFICATION_SOUND_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsPermission
							(NOTIFICATION_SOUND_REQUEST_CODE, itemId);
					}
					
					return true;
				}
				break;
			case ALARM_SOUND_SUBMENU_ID:
				if( alarmMenuEnabled )
				{
					if( canWriteSettings() )
					{
						checkPermissionAndSetRingtone
							(ALARM_SOUND_REQUEST_CODE, itemId);
					}
					else
					{
						requestWriteSettingsPermission
							(ALARM_SOUND_REQUEST_CODE, itemId);
					}
					
					return true;
				}
				break;
			// Builds plain-text share content for the chosen row; a missing playlist or item shows
			// an error toast instead of opening the chooser.
			case SHARE_SUBMENU_ID:
				if( shareMenuEnabled )
				{
					Intent shareIntent = null;
					int errorStringId = 0;
					
					if( playlist != null )
					{
						AudioItem audioItem = playlist.getItem(itemId);
						
						if( audioItem != null )
						{
							String playingText = buildNowPlayingText(audioItem);
							
							// An empty text falls back to listening_to with the title named by
							// shareSourceId.
							if( playingText.length() == 0 )
							{
								playingText = getString(R.string.listening_to,
									StringHelper.getTitle(this, shareSourceId));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
						}
						else
						{
							errorStringId = R.string.error_could_not_get_selected_item;
						}
					}
					else
					{
						errorStringId = R.string.error_no_playlist;
					}
					
					if( shareIntent != null )
					{
						startActivity(shareIntent);
					}
					else
					{
						Toast.makeText(this, errorStringId, Toast.LENGTH_LONG).show();
					}
					
					return true;
				}
				break;
			case TRACK_INFO_SUBMENU_ID:
				// Only stores the item and opens the progress dialog; onPrepareDialog starts the
				// lookup task that matches the item's type.
				if( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if( audioItem != null )
					{
						audioItem.type.isLiveStream();
						
						pendingInfoItem = audioItem;

						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Downloads a track and plays it when the download completes: the PLAY intent names
			// the track index, playlist ID, manager prefix, title and a PendingIntent that reloads
			// the playlist, and is itself wrapped in a PendingIntent handed to the cache.
			case 11: // play (from download)
				if( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if( audioItem != null && audioItem.isCacheable() && !(audioItem.type.isLiveStream()) )
					{
						// Every PendingIntent gets a new request code from IdGenerator, since
						// PendingIntents that differ only in their extras are otherwise matched as
						// one and the first one's extras are reused.
						int requestCode = IdGenerator.next();
						
						// Start service for current track index
						Playlist currentPlaylist = playlist;
						String itemTitle = audioItem.title;
						Intent serviceIntent =
								new Intent("com.dorsalio.mdfsdas.sarewe.audio.action.PLAY", null,
								Audio491430.this, AudioService.class);

						serviceIntent.putExtra
								("com.dorsalio.mdfsdas.sarewe.extra.TRACK_INDEX", itemId);
						serviceIntent.putExtra
								("com.dorsalio.mdfsdas.sarewe.extra.PLAYER_TYPE", 0);

						if( currentPlaylist != null )
						{
							serviceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}

						serviceIntent.putExtra
								("com.dorsalio.mdfsdas.sarewe.extra.PLAYLIST_MANAGER_PREFIX",
								Audio491430_PlaylistManager.getActionPrefix());

						if( itemTitle != null && !itemTitle.isEmpty() )
						{
							serviceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Audio491430_PlaylistManager.createLoadIntent
								(Audio491430.this,
								"Audio491430_playlist.json");

						serviceIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio491430.this, IdGenerator.next(),
								loadIntent, 0));
						
						PendingIntent pendingIntent =
								PendingIntent.getService(Audio491430.this,
								requestCode, serviceIntent, 0);
						
						if( pendingIntent != null )
						{
							// Download now and play when complete
							if( audioCacheService != null )
							{
								// With the cache bound the download starts directly; otherwise a
								// DOWNLOAD intent starts the cache service with the same autoplay
								// intent as an extra.
								audioCacheService.downloadItem(audioItem.uri,
									false, true, pendingIntent);
							}
							else
							{
								Intent downloadIntent =
										new Intent
										("com.dorsalio.mdfsdas.sarewe.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);

								downloadIntent.putExtra
										("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra
										("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY", true);
								downloadIntent.putExtra
										("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY_INTENT",
										pendingIntent);

								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(Audio491430.this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Non-cacheable items and live streams are not downloaded and fall through to the
			// generic return true; without a bound cache the DOWNLOAD intent asks for no autoplay.
			case 12: // download
				if( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if( audioItem != null && audioItem.isCacheable() && !(audioItem.type.isLiveStream()) )
					{
						// Download now
						if( audioCacheService != null )
						{
							audioCacheService.queueDownload(audioItem.uri);
						}

						// Download later
						else
						{
							Intent downloadIntent =
									new Intent
									("com.dorsalio.mdfsdas.sarewe.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);

							downloadIntent.putExtra
									("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra
									("com.dorsalio.mdfsdas.sarewe.extra.AUTOPLAY", false);

							startService(downloadIntent);
						}
						
						return true;
					}
				}
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case 13: // cancel
				if( playlist != null && audioCacheService != null )
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if( audioItem != null )
					{
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			case 14: // play
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; any other row does nothing.
			case 16: // pause (current)
				if( audioService != null && playlist != null )
				{
					boolean sameTrack = false;
					
					if( playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(itemId) )
					{
						sameTrack = true;
					}
					
					if( sameTrack )
					{
						audioService.startOffset = 0;
						audioService.setAutoPlay(false);

						startService(new Intent
								(audioService.getPauseAction(), null,
								Audio491430.this,audioService.getClass()));
						
						return true;
					}
				}
				break;
			case 17: // stop
				if( audioService != null && playlist != null )
				{
					boolean sameTrack = false;
					
					if( playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(itemId) )
					{
						sameTrack = true;
					}
					
					if( sameTrack )
					{
						audioService.startOffset = 0;
						audioService.setAutoPlay(false);

						startService(new Intent
								(audioService.getStopAction(), null,
								Audio491430.this, audioService.getClass()));
						
						return true;
					}
				}
				break;
			// The current track is rewound in the player and its cached progress set to 0; any
			// other track only has its cached progress set to 0, which needs a bound cache. The
			// list repaints when either was done.
			case 18: // rewind
				if( audioService != null && playlist != null )
				{
					boolean done = false;					
					boolean sameTrack = false;
					
					if( playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrent(itemId) )
					{
						sameTrack = true;
					}
					
					if( sameTrack )
					{
						audioService.startOffset = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						
						// Update cache offset
						if( audioCacheService != null )
						{
							audioCacheService.setItemProgress(playlist.getItemUri(itemId), 0);
						}
						
						done = true;
					}
					else if( audioCacheService != null )
					{
						audioCacheService.setItemProgress( playlist.getItemUri(itemId), 0);
						done = true;
					}
					
					if( done )
					{
						// Repaint the recycler view to reflect rewinding
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						
						if( adapter != null )
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19: // delete
				if( playlist != null )
				{
					AudioItem audioItem = playlist.getItem(itemId);
					
					if( audioItem != null )
					{
						if( audioCacheService != null )
						{
							audioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent
								("com.dorsalio.mdfsdas.sarewe.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							
							deleteIntent.putExtra("com.dorsalio.mdfsdas.sarewe.extra.FROM_URI",
								audioItem.uri);
							startService(deleteIntent);
						}
						
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			
			return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Initialize broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio491430_activity_title);

		// Find the audio ViewStub and manually inflate it
		ViewStub audioStub = (ViewStub) findViewById
			(R.id.music_controls);

		if( audioStub != null )
		{
			// The controls layout is inflated by hand; with inflated ID NO_ID the inflated root
			// keeps the ID from its own layout.
			audioStub.setLayoutResource(R.layout.music_controls);
			audioStub.setInflatedId(View.NO_ID);
			
			View inflated = audioStub.inflate();

			// Hide playback controls container if not inflated correctly
			if( inflated == null )
			{
				audioStub.setVisibility(View.GONE);
			}
		}
		
		// Buttons are kept in fields so updatePlayPauseButtons can toggle them; any control
		// missing from the layout is skipped.
		if( playButton == null )
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if( playButton != null )
		{
			playButton.setOnClickListener(Audio491430.this);
		}
		
		if( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if( pauseButton != null )
		{
			pauseButton.setOnClickListener(Audio491430.this);
		}
		
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		
		if( prevButton != null )
		{
			prevButton.setOnClickListener(Audio491430.this);
		}
		
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		
		if( nextButton != null )
		{
			nextButton.setOnClickListener(Audio491430.this);
		}
		
		ImageButton shuffleView = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		
		if( shuffleView != null )
		{
			shuffleView.setOnClickListener(Audio491430.this);
		}
		
		ImageButton repeatView =
				(ImageButton) findViewById(R.id.indicator_repeat);
		
		if( repeatView != null )
		{
			repeatView.setOnClickListener(Audio491430.this);
		}
		
		// Initialize recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because this and many later calls use
		// recyclerView without a null check.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Initialize activity state
		if( shareSourceId == -1 )
		{
			shareSourceId = StringHelper.getDefaultTitleId(this);
		}
		
		boolean trackInfoPending;
		
		// Keys read here match those written in onSaveInstanceState; a saved lookup item alone
		// also counts as track info in progress.
		if( savedInstanceState != null )
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			
			if( pendingInfoItem != null )
			{
				trackInfoPending = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// The scroll key exists only when the dialog was showing at save time, so 0 is the
			// default.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if( statusText != null )
			{
				setTrackTitle(statusText);
			}
			
			refreshSpinning =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}
		
		Intent intent = getIntent();
		
		// Only the auto-play track is taken from the launching intent.
		if( intent != null )
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		autoPlayPending = false;
		
		// Handle first load and orientation changes
		if( Audio491430_PlaylistManager.isLoadingOrExpanding(this) == false )
		{
			// When the manager is idle, an expandable playlist is loaded from its saved file, and
			// a fixed one is built right here from the four resource arrays with the saved modes
			// and shown at once.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio491430_track_types,
				R.array.Audio491430_track_files);

			if( playlistExpandable )
			{
				needRefreshAction = true;

				// The max age is 86400000 ms, one day, normally, and 0 while track info is shown
				// or pending.
				startPlaylistLoad(((showingTrackInfo == false) &&
					(trackInfoPending == false)) ?
					86400000L : 0L);
			}
			else
			{
				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);
				
				// Same key, source, modes and owner class name as expandPlaylist sets, so both
				// paths describe the playlist alike.
				playlistExpander.key = "Audio491430/playlist_885812_714959_491430";
				
				playlistExpander = playlistExpander.fromResources
						(this,
						R.array.Audio491430_track_files,
						R.array.Audio491430_track_titles,
						R.array.Audio491430_track_descriptions,
						R.array.Audio491430_track_types);
				playlistExpander.source = Playlist.Source.AUTOMATIC;
				playlistExpander.shuffleMode = getSavedShuffleMode();
				playlistExpander.repeatMode = getSavedRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				
				playlist = playlistExpander.build();
				
				// Populate adapter with static data
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// While the manager is still loading or expanding, the playlist arrives later by
			// broadcast; only a fresh start recomputes expandability, since a restored one came
			// from the bundle.
			if( savedInstanceState == null )
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio491430_track_types,
						R.array.Audio491430_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// If expand task is in progress, start animating refresh action
			if( Audio491430_PlaylistManager.isExpanding(this) )
			{
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		LinearLayout adLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		
		// onDelayedAdLoad repeats this load into the same layout.
		AdHelper.loadAd(this, adLayout);
		
		// Keep track of screen orientation
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		
		if( display != null )
		{
			lastRotation = display.getRotation();
		}
		
		// Apply color scheme to some widgets
		applyThemeColors((-1));
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
		case DIALOG_TRACK_INFO:
			// The view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll position.
			trackInfoView = LayoutInflater.from(this).inflate
				(R.layout.audio_track_info, null);
			
			return new AlertDialog.Builder(this)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick
						(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				})
				.create();
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels a running lookup and removes the dialog, so
			// the next showDialog builds a new one; with no task set nothing else is cleared.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					// Cancel the task
					if( pendingInfoTask != null )
					{
						pendingInfoTask.cancel(true);
						pendingInfoTask = null;
						pendingInfoItem = null;
						
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			
			return progressDialog;
		default:
			break;
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When sharing is on, the share item always shows as an action with its icon; otherwise it
		// is removed from the menu.
		if( shareMenuVisible )
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if( shareItem != null )
			{
				// Force displaying as action if item is in overflow menu
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if( shareItem != null )
			{
				// Force displaying as action if item is in overflow menu
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only when needRefreshAction is set; a spin requested before the
		// menu was built starts now.
		if( needRefreshAction )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if( refreshSpinning )
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adLayout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		
		AdHelper.loadAd(this, adLayout);
	}
	
	@Override
	protected void onDestroy()
	{
		// Cancels any running lookup and drops the references to the lookup item and the service
		// before the base teardown.
		if( pendingInfoTask != null )
		{
			pendingInfoTask.cancel(true);
			pendingInfoTask = null;
		}
		
		pendingInfoItem = null;
		audioService = null;

		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that leave result false also pass the item to the base class: the shuffle items
		// always do, the repeat items only when there is no playlist.
		boolean result = true;
		
		switch( item.getItemId() )
		{
		case R.id.goto_current_track:
			Toast.makeText(Audio491430.this, R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.repeat_mode_off:
			if( playlist != null )
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			}
			else
			{
				result = false;
			}
			break;
		case R.id.repeat_mode_single:
			if( playlist != null )
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			}
			else
			{
				result = false;
			}
			break;
		case R.id.repeat_mode_all:
			if( playlist != null )
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				result = false;
			}
			break;
		// Saves list position and state, then re-expands the playlist; PLAYLIST_EXPANDED later
		// replaces the shown playlist.
		case R.id.refresh:
			savePlaybackState();
			
			// Expand playlist again
			expandPlaylist();
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case R.id.share:
			// Determine what to include in shared text, if anything
			String playingText = "";
			
			// The service's track wins: listening_to around its now-playing text unless that
			// equals no_track, then a space and the URI for online items. Without a service track
			// the local current item is used, and an empty result falls back to the default title.
			if( audioService != null && audioService.hasTrack() )
			{
				String trackTitle = audioService.getNowPlayingText();
				
				if( trackTitle != null && trackTitle.length() > 0 &&
					(trackTitle.equals
					(getString(R.string.no_track)) == false) )
				{
					playingText = getString(R.string.listening_to, trackTitle);
				}
				
				AudioItem audioItem = audioService.getCurrentItem();

				if( audioItem != null && audioItem.isUrl() )
				{
					// Append space to now playing text if not empty
					if( playingText.length() > 0 )
					{
						playingText += " ";
					}

					playingText += audioItem.uri;
				}
			}
			else if( playlist != null && playlist.getCurrentIndex() != (-1) )
			{
				playingText = buildNowPlayingText(playlist.getCurrentItem());
			}

			if( playingText.length() == 0 )
			{
				playingText = getString(R.string.listening_to,
					StringHelper.getTitle(this, shareSourceId));
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
			
			startActivity(shareIntent);
			break;
		case R.id.stop:
			if( audioService != null )
			{
				startService(new Intent
						(audioService.getStopAction(), null,
						Audio491430.this, audioService.getClass()));
			}
			break;
		default:
			result = false;
			break;
		}
		
		if( result == false )
		{
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}
	
	@Override
	protected void onPause()
	{
		// Saves list position and player state each time the activity leaves the foreground.
		super.onPause();
		
		savePlaybackState();
		
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{		
		super.onPrepareDialog(id, dialog);
		
		if( id == DIALOG_TRACK_INFO )
		{
			final View mainView = trackInfoView;
			TextView textView;
			final ScrollView scrollView;
			View heading;
			View line;
			
			// Each optional section has a heading, a divider line and a text; a null or empty
			// value hides all three, so only filled fields show.
			if( showingTrackInfo && mainView != null )
			{
				textView = (TextView) mainView.findViewById
					(R.id.title_text);

				if( textView != null )
				{
					String titleText = trackInfoTitle;

					if( titleText == null || titleText.length() <= 0 )
					{
						titleText = getString(R.string.track_has_no_title);
					}

					textView.setText(titleText);
				}

				heading = mainView.findViewById(R.id.artist_heading);
				line = mainView.findViewById(R.id.artist_line);
				textView = (TextView) mainView.findViewById(R.id.artist_text);

				if( trackInfoArtist != null && trackInfoArtist.length() > 0 )
				{
					if( heading != null )
					{
						heading.setVisibility(View.VISIBLE);
					}

					if( line != null )
					{
						line.setVisibility(View.VISIBLE);
					}

					if( textView != null )
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( heading != null )
					{
						heading.setVisibility(View.GONE);
					}

					if( line != null )
					{
						line.setVisibility(View.GONE);
					}

					if( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = mainView.findViewById(R.id.album_heading);
				line = mainView.findViewById(R.id.album_line);
				textView = (TextView) mainView.findViewById(R.id.album_text);

				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
				{
					if( heading != null )
					{
						heading.setVisibility(View.VISIBLE);
					}

					if( line != null )
					{
						line.setVisibility(View.VISIBLE);
					}

					if( textView != null )
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( heading != null )
					{
						heading.setVisibility(View.GONE);
					}

					if( line != null )
					{
						line.setVisibility(View.GONE);
					}

					if( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = mainView.findViewById(R.id.year_heading);
				line = mainView.findViewById(R.id.year_line);
				textView = (TextView) mainView.findViewById(R.id.year_text);

				if( trackInfoYear != null && trackInfoYear.length() > 0 )
				{
					if( heading != null )
					{
						heading.setVisibility(View.VISIBLE);
					}

					if( line != null )
					{
						line.setVisibility(View.VISIBLE);
					}

					if( textView != null )
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( heading != null )
					{
						heading.setVisibility(View.GONE);
					}

					if( line != null )
					{
						line.setVisibility(View.GONE);
					}

					if( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = mainView.findViewById(R.id.shoutcast_heading);
				line = mainView.findViewById(R.id.shoutcast_line);
				textView = (TextView) mainView.findViewById(R.id.shoutcast_text);

				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
				{
					if( heading != null )
					{
						heading.setVisibility(View.VISIBLE);
					}

					if( line != null )
					{
						line.setVisibility(View.VISIBLE);
					}

					if( textView != null )
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if( heading != null )
					{
						heading.setVisibility(View.GONE);
					}

					if( line != null )
					{
						line.setVisibility(View.GONE);
					}

					if( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}

				heading = mainView.findViewById(R.id.description_heading);
				line = mainView.findViewById(R.id.description_line);
				textView = (TextView) mainView.findViewById(R.id.description_text);

				if( trackInfoDescription != null && trackInfoDescription.length() > 0 )
				{
					if( heading != null )
					{
						heading.setVisibility(View.VISIBLE);
					}

					if( line != null )
					{
						line.setVisibility(View.VISIBLE);
					}

					if( textView != null )
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						scrollView = (ScrollView) mainView.findViewById(R.id.scrollview);

						if( scrollView != null )
						{
							// The scroll is posted so it runs after the new text has been laid
							// out, when the restored offset can be reached.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if( heading != null )
					{
						heading.setVisibility(View.GONE);
					}

					if( line != null )
					{
						line.setVisibility(View.GONE);
					}

					if( textView != null )
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if( id == DIALOG_GETTING_TRACK_INFO )
		{
			// Starting the lookup here, rather than in onContextItemSelected, means it also runs
			// when a restored progress dialog is prepared again.
			final AudioItem infoItem = pendingInfoItem;
			
			if( infoItem != null )
			{
				// Handle live streams from the web
				if( infoItem.type.isLiveStream() )
				{
					// A live stream whose status page last failed skips the network task and shows
					// empty info at once.
					if( isNewHtml(infoItem.uri) )
					{
						pendingInfoItem = infoItem;
						
						StreamInfoTask task = new StreamInfoTask
						(
							new StreamInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(TrackInfo2 result)
								{
									// Show track info dialog
									showTrackInfo(infoItem, result);
								}

								@Override
								public void onError(String url)
								{
									// Remember the stream whose status page could not be read
									lastBadHtml = url;
									showTrackInfo(infoItem, TrackInfo2.empty());
								}
							}
						);
						
						pendingInfoTask = task;
						task.execute(new String[] { infoItem.uri });
					}
					else
					{
						// Skip task and show track info right away
						showTrackInfo(infoItem, TrackInfo2.empty());
					}
				}
				else
				{
					pendingInfoItem = infoItem;
					
					// Start asynchronous metadata extraction
					TrackInfoListener listener = new TrackInfoListener()
					{						
						// An extraction error is treated as missing metadata, so the dialog still
						// opens with empty artist, album and year.
						@Override
						public void onError(Exception ex)
						{
							onTrackInfo(null);
						}

						@Override
						public void onTrackInfo(final TrackMetadata result)
						{
							pendingInfoTask = null;
							pendingInfoItem = null;
							
							// The task fields are cleared first; the dialog work then runs on the
							// main thread through mainHandler.
							mainHandler.post(new Runnable()
							{
								@Override
								public final void run()
								{
									TrackMetadata metadata = result;
									
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									
									// Add metadata information to track info dialog
									trackInfoTitle = infoItem.title;
									// Null metadata gives an empty string for each field, which
									// onPrepareDialog then hides.
									trackInfoArtist = metadata != null ? metadata.artist : "";
									trackInfoAlbum = metadata != null ? metadata.album : "";
									trackInfoYear = metadata != null ? metadata.year : "";
									trackInfoShoutcast = "";
									trackInfoDescription = infoItem.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					};
					
					// Start correct metadata extraction task
					if( infoItem.isAsset() )
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						
						pendingInfoTask = task;
						
						// Start extraction task, will need to open asset file
						try
						{
							String path;
							// After a turn the restored lookup can come before the playlist,
							// which its manager still holds.
							Playlist source = (playlist != null) ? playlist : Audio491430_PlaylistManager.getCurrentPlaylist();
							String folder = (source != null) ? source.assetFolder : null;
							
							// An asset folder prefixes the URI: folder "music" and URI "a.mp3"
							// open "music/a.mp3"; a null or empty folder opens the URI as it is.
							if( folder != null && !"".equals(folder) )
							{
								path = folder + "/" + infoItem.uri;
							}
							else
							{
								path = infoItem.uri;
							}							
							
							task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the lookup ends here and the dialog
							// shows with empty info.
							e.printStackTrace();
							
							pendingInfoTask = null;
							pendingInfoItem = null;
							
							if( mainHandler != null )
							{
								mainHandler.post(new Runnable()
								{
									@Override
									public final void run()
									{
										showTrackInfo(infoItem, TrackInfo2.empty());
									}
								});
							}
						}
					}
					else
					{
						// Tracks that are not assets are read by their URI as a file path.
						FileInfoTask task = new FileInfoTask(listener);
						
						// Start extraction task, will need full or relative file path
						pendingInfoTask = task;
						task.execute(new String[] { infoItem.uri });
					}
				}
			}
			else
			{
				// With no item, the progress dialog is removed on the next main-thread pass.
				if( mainHandler != null )
				{
					mainHandler.post(new Runnable()
					{
						@Override
						public final void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}			
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item;
		SubMenu customSubmenu;
		MenuItem customItem;

		// Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
		// agrees with the indicators.
		item = menu.findItem(R.id.shuffle_mode);
		
		if( item != null )
		{
			customSubmenu = item.getSubMenu();
			
			if( customSubmenu != null )
			{
				customItem = customSubmenu.findItem
					(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
				
				if (customItem != null){customItem.setChecked(true);}
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		
		if( item != null )
		{
			customSubmenu = item.getSubMenu();
			
			if( customSubmenu != null )
			{			
				int repeatItemId = R.id.repeat_mode_off;
				
				switch( getSavedRepeatMode() )
				{
				case ONE_TRACK:
					repeatItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					repeatItemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				
				customItem = customSubmenu.findItem(repeatItemId);

				if( customItem != null )
				{
					customItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		// A granted storage permission completes the pending sound request for the stored track
		// index; a denial does nothing.
		switch(requestCode)
		{
		case RINGTONE_REQUEST_CODE:
			if( grantResults.length > 0 && grantResults[0] ==
				PackageManager.PERMISSION_GRANTED )
			{
				setAsSound(pendingRequestArg, android.media.RingtoneManager.TYPE_RINGTONE);
			}

			break;
			
		case NOTIFICATION_SOUND_REQUEST_CODE:
			if( grantResults.length > 0 && grantResults[0] ==
				PackageManager.PERMISSION_GRANTED )
			{
				setAsSound
					(pendingRequestArg,
					android.media.RingtoneManager.TYPE_NOTIFICATION);
			}
			
			break;
			
		case ALARM_SOUND_REQUEST_CODE:
			if( grantResults.length > 0 && grantResults[0] ==
				PackageManager.PERMISSION_GRANTED )
			{
				setAsSound(pendingRequestArg, android.media.RingtoneManager.TYPE_ALARM);
			}
			
			break;
			
		default:
			super.onRequestPermissionsResult
				(requestCode, permissions, grantResults);
			break;
		}
		
		// Pending values are cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// Reload or expand the playlist if it's expandable
		if( playlistExpandable )
		{
			AdHelper.reset();
			
			// Only expandable playlists are refreshed: an EXPANDED status expands again, a SAVED
			// one reloads with a one-day max age, and any other status leaves the playlist as is.
			PlaylistStatus playlistStatus =
				Audio491430_PlaylistManager.getStatus(this);
			
			if( playlistStatus == PlaylistStatus.EXPANDED )
			{
				// Expand playlist again
				expandPlaylist();
			}
			else if( playlistStatus == PlaylistStatus.SAVED )
			{
				startPlaylistLoad(86400000L);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;

		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		
		if( pendingInfoItem != null )
		{
			savedInstanceState.putParcelable
				("GettingTrackInfo", pendingInfoItem);
		}
		
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean
			("ShowingTrackInfo", this.showingTrackInfo);
		
		// The dialog's scroll offset is stored only while it is showing; otherwise the key is
		// absent and onCreate restores 0.
		if( showingTrackInfo && trackInfoView != null )
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if( scrollView != null )
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt
					("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean
			("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean
			("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean
			("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		playerMode = PodcastPreferences.getPlaybackMode(this);		
		
		// Bind AudioService for this activity
		if( (serviceBound == false) && (serviceBinding == false) )
		{
			// serviceBinding blocks a second bind while one is still in flight; onStop resets it.
			serviceBinding = true;
			
			Intent serviceIntent = new Intent
					("com.dorsalio.mdfsdas.sarewe.audio.action.START", null,
					Audio491430.this, AudioService.class);

			serviceIntent.putExtra
					("com.dorsalio.mdfsdas.sarewe.extra.PLAYER_TYPE", 0);
			
			// Bind service
			bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Bind AudioCacheService for this activity
		if( cacheBound == false )
		{
			// cacheBound takes bindService's return value, so a failed bind leaves it false and
			// onStop will not unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and sets the field back to null, keeping registration paired.
		if( audioServiceReceiver == null )
		{
			IntentFilter intentFilter =
					new IntentFilter("com.dorsalio.mdfsdas.sarewe.broadcast.STATE_CHANGED");
			
			intentFilter.addAction("com.dorsalio.mdfsdas.sarewe.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.dorsalio.mdfsdas.sarewe.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.dorsalio.mdfsdas.sarewe.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.dorsalio.mdfsdas.sarewe.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if( audioServiceReceiver != null )
			{
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if( setRingtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter
				("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if( setRingtoneReceiver != null )
			{
				broadcastManager.registerReceiver(setRingtoneReceiver,
					intentFilter);
			}
		}
		
		if( playlistManagerReceiver == null )
		{
			IntentFilter intentFilter =
					new IntentFilter("com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			intentFilter.addAction("com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if( playlistManagerReceiver != null )
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// Update user interface
		updateControls();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save playlist
		if( playlistExpandable &&
			(Audio491430_PlaylistManager.isSavingOrExpanding(this) == false) )
		{
			// The playlist is saved unless the manager is already saving or expanding it.
			savePlaylist();
		}
		
		// Cancelling stops the sync loop at its next isCancelled check and keeps onPostExecute
		// from repainting.
		if( syncTask != null )
		{
			syncTask.cancel(true);
			syncTask = null;
		}
		
		// Unbind playback service
		if( serviceBound || serviceBinding )
		{
			// A bind still in flight at stop is unbound too, and both flags are reset.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unbind cache service
		if( cacheBound )
		{
			unbindService(cacheConnection);
			cacheBound = false;
			// The adapter drops the cache reference once the service is unbound.
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if( adapter != null )
			{
				adapter.setCache(null);
			}
		}
		
		if( audioServiceReceiver != null )
		{
			// Unregister receiver for audio service
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if( setRingtoneReceiver != null )
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if( playlistManagerReceiver != null )
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Blinking stops with the label visible before the cached views are dropped;
		// updateControls and setTrackTitle look them up again.
		stopProgressBlinker();

		// Remove references to transient UI elements
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchPrimaryColor,
			int recommendedTextColor)
	{
		// Apply root toolbar color if a swatch is available
		if( swatchPrimaryColor != (-1) )
		{
			// -1 means no swatch, so the controls keep their background and only the text colors
			// change below.
			toolbarColor = swatchPrimaryColor;
			
			// Apply swatch color to audio controls
			LinearLayout audioLayout = (LinearLayout)
					findViewById(R.id.music_controls);
			
			if( audioLayout != null )
			{
				audioLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		// Apply recommended primary text color to necessary widgets
		applyThemeColors(recommendedTextColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	@Override
	public void onItemClick(int index)
	{
		// Negative indexes are ignored.
		if( index < 0 )
		{
			return;
		}
		
		playTrack(index);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		// Items are added only for valid indexes, each with the row index as its ID. The ringtone
		// item also needs a phone type other than NONE.
		if( playlist != null && playlist.isValidIndex(index) )
		{
			// Set a header with the name of the item
			AudioItem item = playlist.getItem(index);
			
			if( item != null )
			{
				menu.setHeaderTitle(item.title);
				
				// Set track info menu item
				menu.add(TRACK_INFO_SUBMENU_ID, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// Set ringtone menu option if enabled
			if( ringtoneMenuEnabled && isGsmPhone() )
			{
				menu.add(RINGTONE_SUBMENU_ID, index, 0, R.string.audio_context_menu_ringtone);
			}
			
			// Set notification sound menu option if enabled
			if( notificationMenuEnabled )
			{
				menu.add(NOTIFICATION_SOUND_SUBMENU_ID, index, 0, R.string.audio_context_menu_notification_sound);
			}
			
			// Set alarm menu option if enabled
			if( alarmMenuEnabled )
			{
				menu.add(ALARM_SOUND_SUBMENU_ID, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			// Set share menu option if enabled
			if( shareMenuEnabled )
			{
				menu.add(SHARE_SUBMENU_ID, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected void setContentView()
	{
		// Show main content layout
		setContentView(R.layout.audio_main);
	}
	
	// App-specific inner classes
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if( !"com.dorsalio.mdfsdas.sarewe.SetRingtoneService.RINGTONE_SET".equals(action) )
			{
				"com.dorsalio.mdfsdas.sarewe.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Applies Audio491430_PlaylistManager results: a loaded or expanded playlist replaces the
	 * local one and is merged into the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if( "com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
			{
				// Computed against the playlist held before replacement: the service takes the new
				// one only if it holds none or holds the same playlist as the old local one.
				boolean serviceTakesPlaylist = false;
				
				if( audioService != null )
				{
					Playlist servicePlaylist =
							audioService.getPlaylist();

					serviceTakesPlaylist = ((servicePlaylist == null) ||
							servicePlaylist.isSamePlaylist(playlist));
				}
				
				// Ensure that all dynamic playlist data is correct before merging
				Playlist.RepeatMode playlistRepeatMode =
						getSavedRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode =
						getSavedShuffleMode();
				Playlist currentPlaylist =
						Audio491430_PlaylistManager.getCurrentPlaylist();
				
				// Saved modes are applied before merging, so the service and adapter receive them
				// with the playlist.
				if( currentPlaylist != null )
				{
					playlist = currentPlaylist;
					
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					
					mergeLoadedPlaylist(playlist);
					
					// Populate adapter with static data
					refreshPlaylistAdapter();
					
					// Set initial shuffle indicator states
					updateShuffleIndicator( getSavedShuffleMode() );
					updateRepeatIndicator( getSavedRepeatMode() );
					
					// Save updated playlist
					savePlaylist();
					
					// serviceTakesPlaylist is true only when audioService was non-null above.
					if( serviceTakesPlaylist )
					{
						// Ensure audio service is using this playlist
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
					
					updateControls();
					
					// Restart progress blinking if playback is paused
					if( audioService != null &&
						isPlayingThisPlaylist() )
					{
						if( audioService.getState() ==
							AudioService.State.Paused )
						{
							if( progressBlinker != null )
							{
								progressBlinker.start();
							}
						}
					}
				}
			}
			else if( "com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
			{
				// Expand playlist again
				expandPlaylist();
			}
			else if( "com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
			{
				// Expansion mirrors the loaded case, except that no save follows, since
				// expandPlaylist asked the manager to save after expanding, and the spinner stops
				// at the end. PLAYLIST_NOT_LOADED, handled just above, starts that expansion.
				boolean serviceTakesPlaylist = false;
				
				if( audioService != null )
				{
					Playlist servicePlaylist =
							audioService.getPlaylist();

					serviceTakesPlaylist = ((servicePlaylist == null) ||
							servicePlaylist.isSamePlaylist(playlist));
				}

				// Ensure that all dynamic playlist data is correct before merging
				Playlist.RepeatMode playlistRepeatMode =
						getSavedRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode =
						getSavedShuffleMode();
				Playlist currentPlaylist =
						Audio491430_PlaylistManager.getCurrentPlaylist();
				
				if( currentPlaylist != null )
				{
					playlist = currentPlaylist;

					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;

					mergeLoadedPlaylist(playlist);
					
					// Populate adapter with static data
					refreshPlaylistAdapter();
					
					// Set initial shuffle indicator states
					updateShuffleIndicator( getSavedShuffleMode() );
					updateRepeatIndicator( getSavedRepeatMode() );
					
					if( serviceTakesPlaylist )
					{
						// Ensure audio service is using this playlist
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}
				
				// Stop refresh animation if it's visible
				stopRefreshAnimation();
			}
			else if( !"com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.broadcast.ERROR".equals(action) )
			{
				// PLAYLIST_SAVED needs no action; an ERROR broadcast carries a PlaylistStatus
				// name, and only ERROR_EXPANDING changes anything, by stopping the spinner. A name
				// outside the enum makes valueOf throw.
				String playlistStatus = intent.getStringExtra
					("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.STATUS");
				
				if( playlistStatus != null )
				{
					PlaylistStatus status =
							PlaylistStatus.valueOf(playlistStatus);
					
					switch(status)
					{
					case ERROR_EXPANDING:
						stopRefreshAnimation();
					case ERROR_LOADING:
					case ERROR_SAVING:
					default:
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	/**
	 * Follows the playback service's local broadcasts and updates the controls and list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Broadcasts about another playlist are ignored, so this screen changes only for its
			// own playback.
			if( isPlayingThisPlaylist() == false )
			{
				return;
			}
			
			if( "com.dorsalio.mdfsdas.sarewe.broadcast.STATE_CHANGED".equals(action) )
			{
				String stateName =
						intent.getStringExtra("com.dorsalio.mdfsdas.sarewe.extra.STATE");
				intent.getIntExtra("com.dorsalio.mdfsdas.sarewe.extra.PLAYER_TYPE", 0);
				
				// The state extra must name an AudioService.State value; valueOf throws on any
				// other name.
				switch(AudioService.State.valueOf(stateName))
				{
				// Preparing shows the pause button and resets progress; Stopped resets progress
				// and blanks the title unless it already reads no_track; Playing runs
				// updateControls, which also starts progressUpdater; Paused starts blinking.
				case Preparing:
					if( audioService != null )
					{						
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);
					stopProgressBlinker();
					
					if( seekBar != null )
					{
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopProgressBlinker();
					
					if( statusText != null &&
						(statusText.equals
						(getString(R.string.no_track)) == false) )
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					updateControls();
					
					updatePlayPauseButtons(true);
					stopProgressBlinker();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					
					if( progressBlinker != null )
					{
						progressBlinker.start();
					}
					break;
				default:
					break;
				}
				
				// Update list view
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				// Every state change repaints the list so row icons follow the player.
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if( "com.dorsalio.mdfsdas.sarewe.broadcast.POSITION_CHANGED".equals(action) )
			{
				if( seekBar != null )
				{
					int seekPosition =
							intent.getIntExtra
							("com.dorsalio.mdfsdas.sarewe.extra.SEEK_POSITION", 0);

					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if( "com.dorsalio.mdfsdas.sarewe.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
			{
				// Update title text for the track now playing
				String nowPlayingText =
						intent.getStringExtra
						("com.dorsalio.mdfsdas.sarewe.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes no_track; while the service is stopped any other text is
				// blanked unless the title already reads no_track.
				if( nowPlayingText == null || nowPlayingText.length() == 0 )
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if( audioService != null &&
					audioService.getState() == AudioService.State.Stopped &&
					statusText != null &&
					(statusText.equals
					(getString(R.string.no_track)) == false) )
				{
					nowPlayingText = "";
				}
				
				setTrackTitle(nowPlayingText);
			}
			else if( !"com.dorsalio.mdfsdas.sarewe.broadcast.TRACK_CHANGED".equals(action)
				&& "com.dorsalio.mdfsdas.sarewe.broadcast.ERROR".equals(action) )
			{
				// TRACK_CHANGED needs no action; only ERROR shows its message in the title area.
				String errorMessage =
						intent.getStringExtra
						("com.dorsalio.mdfsdas.sarewe.extra.ERROR_MESSAGE");
				
				if( errorMessage != null )
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	/**
	 * Reconciles the cache entry of every track with storage and the player on a background
	 * thread, then repaints the list in onPostExecute when any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio491430 activity;
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean updateAdapter = false;
			
			if( activity.playlist != null &&
				activity.audioCacheService != null )
			{
				// Read once per run, so a change during the loop is seen only by the next sync.
				boolean canReadCache = NetworkUtils.canReadCache();
				boolean canDownload = NetworkUtils.canDownload();
				
				if( activity.audioService != null )
				{				
					boolean playingThisPlaylist =
							activity.playlist.isSamePlaylist
							(activity.audioService.getPlaylist());
					// When the service plays another playlist, playingThisPlaylist alone keeps
					// every row from being treated as current; the empty item only gives matches
					// something to compare.
					AudioItem currentItem = playingThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int itemCount = activity.playlist.size();
					
					// The loop checks isCancelled before each track, so onStop ends it within one
					// item.
					for( int n = 0; n < itemCount; n++ )
					{
						if( isCancelled() )
						{
							break;
						}
						
						AudioItem item = activity.playlist.getItem(n);
						
						if( item == null )
						{
							continue;
						}
						
						String itemUrl = item.uri;
						boolean isCurrentItem = item.matches(currentItem);
						
						if( activity.audioCacheService.isCached(itemUrl) )
						{
							// Flag or unflag item based on whether the cached file is available
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
							
							// A downloaded flag whose file is gone, or whose cache cannot be read,
							// is removed; an entry in DOWNLOADED state without the flag gets it
							// when the file exists and drops to NONE otherwise.
							if( cacheItem.downloaded )
							{
								if( canReadCache == false ||
									activity.cachedFileExists(itemUrl) == false )
								{
									// Remove flag
									activity.audioCacheService.setItemFlag(itemUrl, false);
									updateAdapter = true;
								}
							}
							else if( cacheItem.state == CacheItem.Status.DOWNLOADED )
							{
								if( canReadCache &&
									activity.cachedFileExists(itemUrl) )
								{
									activity.audioCacheService.setItemFlag(itemUrl,
										true);
								}
								else
								{
									activity.audioCacheService.setItemState(itemUrl,
										CacheItem.Status.NONE);
								}
								
								updateAdapter = true;
							}
							
							// Queue or stop any items if download status has changed
							CacheItem.Status itemState = cacheItem.state;
							
							// A queued download restarts only when downloading is allowed and the
							// track is cacheable and not a live stream; a PLAYING or STREAMING
							// entry for a track that is not the service's current one becomes
							// STOPPED.
							if( canDownload &&
								itemState == CacheItem.Status.QUEUED )
							{
								if( item.isCacheable() &&
									(item.type.isLiveStream() == false) )
								{
									// Start download again
									activity.audioCacheService.queueDownload(item.uri);
								}
							}
							else if( itemState == CacheItem.Status.PLAYING ||
								itemState == CacheItem.Status.STREAMING )
							{						
								if( playingThisPlaylist == false ||
									isCurrentItem == false )
								{
									// Set as stopped
									activity.audioCacheService.setItemState(itemUrl, CacheItem.Status.STOPPED);
									updateAdapter = true;
								}
							}
						}
						
						// Update the current item
						if( playingThisPlaylist &&
							isCurrentItem )
						{
							// The service's current track gets STREAMING, PLAYING or PAUSED from
							// the player; when the player is neither playing nor paused its entry
							// is left as is.
							CacheItem.Status newState;
							
							if( activity.audioService.isPlaying() )
							{
								// Pick the playing or streaming state
								if( activity.audioService.isStreaming() )
								{
									newState = CacheItem.Status.STREAMING;
								}
								else
								{
									newState = CacheItem.Status.PLAYING;
								}
							}
							else if( activity.audioService.isPaused() )
							{
								// Pick the paused state
								newState = CacheItem.Status.PAUSED;
							}
							else
							{
								continue;
							}
							
							activity.audioCacheService.setItemState(itemUrl, newState);
							updateAdapter = true;
						}
					}
				}
				else
				{
					// Without the service only downloaded flags are reconciled; every other state
					// stays unchanged.
					int itemCount = activity.playlist.size();
					
					for( int n = 0; n < itemCount; n++ )
					{
						if( isCancelled() )
						{
							break;
						}
						
						AudioItem item = activity.playlist.getItem(n);
						
						if( item == null )
						{
							continue;
						}
						
						String itemUrl = item.uri;
						
						// Flag or unflag item based on whether the cached file is available
						if( activity.audioCacheService.isCached(itemUrl) )
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUrl);
							
							if( cacheItem.downloaded )
							{
								if( canReadCache &&
									activity.cachedFileExists(itemUrl) )
								{
									continue;
								}
								
								// Remove flag
								activity.audioCacheService.setItemFlag(itemUrl, false);
							}
							else if( cacheItem.state ==
								CacheItem.Status.DOWNLOADED )
							{
								if( canReadCache &&
									activity.cachedFileExists(itemUrl) )
								{
									activity.audioCacheService.setItemFlag(itemUrl,
										true);
								}
								else
								{
									activity.audioCacheService.setItemState(itemUrl,
										CacheItem.Status.NONE);
								}
							}
							else
							{
								// Any other states are left unchanged
								continue;
							}
							
							updateAdapter = true;
						}
					}
				}
			}
			else if( activity.playlist != null )
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			
			// Tells onPostExecute whether any entry changed.
			return Boolean.valueOf(updateAdapter);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			boolean updateAdapter = ((Boolean) result).booleanValue();
			
			// A cancelled task never repaints, even if entries changed before the cancel.
			if( isCancelled() == false && updateAdapter )
			{
				// Update adapter item icons
				if( activity.recyclerView != null )
				{
					RecyclerView.Adapter adapter =
							activity.recyclerView.getAdapter();
					
					if( adapter != null )
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * This builds the share text from the title, then artist, album and year in brackets, then
	 * the URL of an online track. For example, "Song", "A" and "B" give "Song (A, B)" inside the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		boolean hasArtist = false;
		boolean hasAlbum = false;
		boolean hasYear = false;
		
		// Derive extra description text if possible
		if( item != null )
		{
			nowPlayingText = item.title;
			
			// With an empty title only the URI is used, with no bracketed metadata; a null or
			// empty URI leaves the text empty before formatting.
			if( nowPlayingText != null && nowPlayingText.length() > 0 )
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				hasArtist = artist != null && artist.length() > 0;
				hasAlbum = album != null && album.length() > 0;
				hasYear = year != null && year.length() > 0;
				
				if( hasArtist || hasAlbum || hasYear )
				{
					nowPlayingText += " (";
					
					// Missing parts are skipped with their commas: album "B" and year "2001"
					// without an artist give "(B, 2001)", and a year alone gives "(2001)".
					if( hasArtist )
					{
						nowPlayingText += artist;
						
						if( hasAlbum )
						{
							nowPlayingText += ", " + album;
						}
						
						if( hasYear )
						{
							nowPlayingText += ", " + year;
						}
					}
					else if( hasAlbum )
					{
						nowPlayingText += album;
						
						if( hasYear )
						{
							nowPlayingText += ", " + year;
						}
					}
					else if( hasYear )
					{
						nowPlayingText += year;
					}
					
					nowPlayingText += ")";
				}
				
				// Online tracks get their URI after a space, following the bracketed part.
				if( item.isUrl() )
				{
					// Append space to now playing text if not empty
					if( nowPlayingText.length() > 0 )
					{
						nowPlayingText += " ";
					}

					nowPlayingText += item.uri;
				}
			}
			else
			{
				nowPlayingText = "";
				String url = item.uri;
				
				if( url != null && url.length() > 0 )
				{
					nowPlayingText = item.uri;
				}
			}
		}
		
		// Format string like the notification service would display it
		nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		
		return nowPlayingText;
	}
	
	private void checkPermissionAndSetRingtone(int requestCode, int itemId)
	{
		// The request is stored first, because the rationale dialog, the permission prompt and
		// onRequestPermissionsResult all finish it later from these fields.
		pendingRequestCode = requestCode;
		pendingRequestArg = itemId;
		
		if( ContextCompat.checkSelfPermission
			(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED )
		{
			// With a rationale to show, a confirm dialog asks first; OK requests the storage
			// permission under the stored code, and cancel or back clears the request.
			if( ActivityCompat.shouldShowRequestPermissionRationale
				(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) )
			{
				String message = getString(R.string.file_save_permission_request);
				
				showConfirmDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio491430.this, 
								new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Cancel
							pendingRequestCode = -1;
							pendingRequestArg = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRequestArg = -1;
					}
				});
				return;
			}
			
			// Without a rationale the permission is requested at once, and
			// onRequestPermissionsResult completes it.
			ActivityCompat.requestPermissions(this, new String[]
				{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				requestCode);
			return;
		}
		
		// With the permission already held, the sound is set now and the request cleared; an
		// unknown code is only cleared.
		switch(requestCode)
		{
		case RINGTONE_REQUEST_CODE:
			setAsSound(pendingRequestArg, android.media.RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_SOUND_REQUEST_CODE:
			setAsSound(pendingRequestArg, android.media.RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_SOUND_REQUEST_CODE:
			setAsSound(pendingRequestArg, android.media.RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		
		pendingRequestCode = -1;
		pendingRequestArg = -1;
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
	 * PlaylistManagerReceiver handles.
	 */
	private void startPlaylistLoad(long timeoutMilliseconds)
	{
		Intent loadIntent = new Intent("com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.action.LOAD",
				null,
				this, Audio491430_PlaylistManager.class);
		
		loadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME",
			"Audio491430_playlist.json");
		loadIntent.putExtra("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.MAX_AGE_MILLISECS",
			timeoutMilliseconds);
		
		startService(loadIntent);
	}
	
	/**
	 * Can be called from a task callback, so the shared task fields are cleared at once and all
	 * dialog and view work is posted to the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// Clear post-task association
		pendingInfoTask = null;
		pendingInfoItem = null;
		
		if( mainHandler != null )
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// Hide progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					// Status text lists online or offline, where a nonzero status means online,
					// then current and unique listeners, peak, maximum and bitrate, one per line.
					String shoutcast;
					
					// The identity check against TrackInfo2.empty() picks the plain branch, with
					// only the track title and no status text.
					if( trackInfo == null ||
						trackInfo == TrackInfo2.empty() )
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						
						// A current song follows two line separators: title "Radio" and song
						// "Tune" give "Radio", a blank line, then "Tune".
						if( trackInfo.getCurrentSong().length() > 0 )
						{
							trackInfoTitle = item.title + lineSeparator + lineSeparator + trackInfo.getCurrentSong();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						
						// Localize strings and update formatting
						shoutcast =
							getString((trackInfo.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline)) +
							lineSeparator +
							getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners),
							Integer.valueOf(trackInfo.uniqueListeners)) +
							lineSeparator +
							getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners)) +
							lineSeparator +
							getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners)) +
							lineSeparator +
							getString(R.string.metadata_bitrate, Integer.valueOf
							(trackInfo.bitrate));
					}
					
					// No album field for live stream
					trackInfoShoutcast = shoutcast;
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
	
	// GUI methods
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleView = (ImageButton)
				findViewById(R.id.indicator_shuffle);
		
		if( shuffleView != null )
		{
			// SHUFFLE keeps the current drawable and tints it with primaryColor; any other mode
			// resets the drawable and tints it with secondaryColor.
			switch(shuffleMode)
			{
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to the local and service playlists, updates the indicator, saves the
	 * preference and shows the message when there is one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String message)
	{	
		if( playlist != null )
		{
			// The local playlist is shuffled first, so hasSameOrder below compares the service
			// copy with its new order.
			playlist.shuffleMode = shuffleMode;
			
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
			{
				// Mix up track order
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		
		if( audioService != null )
		{
			servicePlaylist = audioService.getPlaylist();
		}

		// With no local playlist the service playlist is shuffled whenever SHUFFLE is chosen; with
		// one, only when hasSameOrder reports a different order.
		if( servicePlaylist != null )
		{
			servicePlaylist.shuffleMode = shuffleMode;
			
			// Shuffle the service playlist unless it is equivalent to the local one
			if( shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) )
			{
				servicePlaylist.shuffle();
			}
		}
		
		// Update indicator
		updateShuffleIndicator(shuffleMode);
		
		// Save shuffle mode preference
		SharedPreferences prefs = getModePreferences();
		
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if( editor != null )
			{
				// The enum name is stored so getSavedShuffleMode can read it back with valueOf;
				// commit writes synchronously.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if( message != null && message.length() > 0 )
		{
			showToast(message);
		}
	}
	
	/**
	 * ONE_TRACK uses the repeat-one drawable; ONE_TRACK and ALL_TRACKS end tinted with
	 * primaryColor and OFF with secondaryColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{		
		ImageView repeatView =
				(ImageView) findViewById(R.id.indicator_repeat);
		
		if( repeatView != null )
		{
			switch(repeatMode)
			{
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeUtils.getAttributeColor(this,
					R.attr.colorPrimary));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * The service, local playlist, indicator and REPEAT_MODE preference are updated in turn; a
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			String message)
	{
		if( audioService != null )
		{
			// Update shared repeat mode
			audioService.setRepeatMode(repeatMode);
		}
		
		// Update playlist repeat mode
		if( playlist != null )
		{
			playlist.repeatMode = repeatMode;
		}
		
		// Update repeat indicator
		updateRepeatIndicator(repeatMode);
		
		// Save repeat mode preference
		SharedPreferences prefs = getModePreferences();
		
		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if( editor != null )
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		// Display a message to confirm change
		if( message != null && message.length() > 0 )
		{
			showToast(message);
		}			
	}
	
	/**
	 * One listener serves both buttons, so callers switch on which to tell OK from cancel; back
	 * press reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}
	
	/**
	 * The pause button shows only when toPause is set and the service plays this playlist;
	 * otherwise play shows, so one of the two is visible whenever both exist.
	 */
	private void updatePlayPauseButtons(boolean toPause)
	{
		boolean playPauseMode = (toPause && isPlayingThisPlaylist());
		
		if( playButton == null )
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if( playButton != null )
		{
			if( playPauseMode )
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if( pauseButton == null )
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if( pauseButton != null )
		{
			if( playPauseMode )
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Checks whether the cached file of the given track exists on storage
	private boolean cachedFileExists(String itemUrl)
	{
		// This returns false when the cache service is unbound or the track URI is null or empty,
		// without touching storage.
		return audioCacheService != null && itemUrl != null && itemUrl.length() > 0 &&
			new File(audioCacheService.getItemPath(itemUrl)).exists();
	}
	
	/**
	 * A null URL counts as not new, so no stream task starts for it.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null && url.equals(lastBadHtml) == false);
	}
	
	/**
	 * The request is stored before the dialog so onActivityResult can resume it; OK opens the
	 * write-settings screen for this app's package with code 50, and cancel or back clears the
	 * request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int itemId)
	{
		String message;
		pendingRequestCode = requestCode;
		pendingRequestArg = itemId;

		// Show a permission request dialog with an explanation
		message = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					// Show the system settings screen
					Intent intent = new Intent
						(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						
					intent.setData(Uri.parse("package:com.dorsalio.mdfsdas.sarewe"));
					startActivityForResult
						(intent, SET_SYSTEM_SETTING_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					// Cancel
					pendingRequestCode = -1;
					pendingRequestArg = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRequestArg = -1;
			}
		});
	}
	
	/**
	 * The first call creates the toast; later calls change its text and show it again.
	 */
	private void showToast(String message)
	{
		if( message != null && message.length() > 0 )
		{
			if( toast == null )
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if( toast != null )
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The view is looked up on first use and kept.
	 */
	private void setTotalTimeText(String totalTimeText)
	{
		if( timeTotalView == null )
		{
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		
		if( timeTotalView != null )
		{
			timeTotalView.setText(totalTimeText);
		}
	}
	
	/**
	 * With -1 the primary color comes from the toolbar theme's text color when that theme
	 * attribute resolves, and otherwise keeps its value; secondaryColor is an inactive variant of
	 * it when the theme resolves, else equal to it.
	 */
	private void applyThemeColors(int recommendedTextColor)
	{
		int resourceId;
		
		if( recommendedTextColor == (-1) )
		{
			resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			
			if( resourceId != 0 )
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resourceId));
			}
		}
		else
		{
			primaryColor = recommendedTextColor;
		}
		
		secondaryColor = primaryColor;
		
		resourceId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		
		if( resourceId != 0 )
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resourceId),
				primaryColor);
		}
		
		// Transport buttons and time labels use primaryColor; shuffle and repeat start with
		// secondaryColor until their indicator update tints the active mode.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		
		if( imageView != null )
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.pause);
		
		if( imageView != null )
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView) findViewById(R.id.track_title);
		
		if( textView != null )
		{
			textView.setTextColor(primaryColor);
		}
		
		textView = (TextView) findViewById(R.id.time_current);
		
		if( textView != null )
		{
			textView.setTextColor(primaryColor);
		}
		
		imageView = (ImageView) findViewById(R.id.prev);
		
		if( imageView != null )
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView) findViewById(R.id.next);
		
		if( imageView != null )
		{
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = (ImageView)
				findViewById(R.id.indicator_shuffle);
		
		if( imageView != null )
		{
			imageView.setColorFilter
				(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView =
				(ImageView) findViewById(R.id.indicator_repeat);
		
		if( imageView != null )
		{
			imageView.setColorFilter
				(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		textView = (TextView) findViewById(R.id.time_total);

		if( textView != null )
		{
			textView.setTextColor(primaryColor);
		}
	}
	
	// Audio service methods
	private void setAsSound(int itemId, int soundType)
	{
		String storageState = Environment.getExternalStorageState();

		// External storage must be mounted, the index valid and the item not a live stream; a
		// ringtone also needs a phone type other than NONE. SetRingtoneService gets the item,
		// asset folder and sound type, and answers by broadcast.
		if( Environment.MEDIA_MOUNTED.equals(storageState) )
		{
			AudioItem item = null;

			if( playlist != null )
			{				
				if( playlist.isValidIndex(itemId) )
				{
					item = playlist.getItem(itemId);
				}

				if( item != null )
				{
					if( item.type.isLiveStream() )
					{
						// Not supported for live stream
						String errorMessage = getString
								(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType));

						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					else if( isGsmPhone() || (soundType != android.media.RingtoneManager.TYPE_RINGTONE) )
					{
						Intent intent = new Intent
								(Audio491430.this, SetRingtoneService.class);

						intent.putExtra
								("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra
								("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
						intent.putExtra
								("com.dorsalio.mdfsdas.sarewe.SetRingtoneService.RINGTONE_TYPE", soundType);

						startService(intent);
					}
					else
					{
						// Ringtones cannot be set on devices without telephony
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				// Display an error message
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// Unable to write to external storage
			String error = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setCurrentTimeText(String currentTimeText)
	{
		if( timeCurrentView == null )
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		
		if( timeCurrentView != null )
		{
			timeCurrentView.setText(currentTimeText);
		}
	}

	private void playTrack(int trackIndex)
	{
		// The local index moves even when nothing can be played.
		if( playlist != null )
		{
			// Update local playlist index
			playlist.setCurrentIndex(trackIndex);
		}

		AudioListAdapter adapter = (AudioListAdapter)
				recyclerView.getAdapter();
		AudioItem item = null;

		// The item comes from the adapter, so before the adapter exists no PLAY command is sent.
		if( adapter != null )
		{
			item = adapter.getItem(trackIndex);
		}

		if( item != null && audioService != null )
		{
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			audioService.setAutoPlay(false);

			Intent serviceIntent =
					new Intent(audioService.getPlayAction(), null,
					Audio491430.this, audioService.getClass());

			serviceIntent.putExtra
					("com.dorsalio.mdfsdas.sarewe.extra.TRACK_INDEX", trackIndex);

			startService(serviceIntent);

			// Clearing trackTitleView makes updateControls look it up again and take the title
			// from the service when it has a track.
			trackTitleView = null;

			// If not bound yet, the same PLAY intent is used to bind, and onServiceConnected then
			// updates the controls.
			if( serviceBound == false )
			{
				serviceBinding = true;
				
				bindService
					(serviceIntent, serviceConnection,
					Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateControls();
			}
		}
	}
	
	private static String getAnalyticsEventName()
	{
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Throws for any type other than the three RingtoneManager types, which are the only ones
	 * setAsSound receives here.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resourceId;
		
		switch(soundType)
		{
		case android.media.RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case android.media.RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case android.media.RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return getString(resourceId);
	}
	
	private SharedPreferences getModePreferences()
	{
		// Shuffle and repeat modes live in a preferences file with a fixed name, while the list
		// position uses getPreferences, whose file is tied to this activity class.
		return getSharedPreferences
			("com.dorsalio.mdfsdas.sarewe.AudioActivity", MODE_PRIVATE);
	}
	
	private void savePlaybackState()
	{
		// Save playlist index if views are available
		if( layoutManager != null )
		{
			// The first fully visible row is saved, or 0 when none is; the player state name and
			// current index are saved only with a playlist, and refreshPlaylistAdapter reads
			// listIndex back.
			int firstIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if( firstIndex == (-1) )
			{
				firstIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if( prefs != null )
			{
				SharedPreferences.Editor editor = prefs.edit();
				
				if( editor != null )
				{
					editor.putInt("listIndex", firstIndex);
					
					if( playlist != null )
					{						
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());						
					}

					editor.commit();
				}
			}
		}
	}
	
	private void setTrackTitle(String trackTitle)
	{
		// statusText is saved with the instance state and compared with no_track by the broadcast
		// handlers and updateControls.
		statusText = trackTitle;
		
		if( trackTitleView == null )
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if( trackTitleView != null )
		{
			trackTitleView.setText(trackTitle);
		}
	}
	
	private boolean isPlayingThisPlaylist()
	{
		// Most control updates and every service broadcast handler depend on this test.
		return (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	private boolean canWriteSettings()
	{
		// Before API 23 there is no runtime write-settings check, so the result stays true.
		boolean result = true;
		
		// Check for system settings write permission
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			if( Settings.System.canWrite(Audio491430.this) == false )
			{
				// Permission was denied
				result = false;
			}
		}
		
		return result;
	}
	
	private boolean isGsmPhone()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		
		// A missing telephony service counts as a phone; otherwise any phone type other than NONE
		// passes.
		return (telephonyManager == null ||
				(telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE));
	}
	
	/**
	 * refreshSpinning is cleared once the spinner shows and set while the menu item is still
	 * missing, so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation()
	{
		// Start animating item, or remember to do so once it is available
		if( refreshMenuItem != null )
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}
	
	/**
	 * Clearing refreshSpinning also cancels a spin still waiting for the menu.
	 */
	private void stopRefreshAnimation()
	{
		// Stop animating item
		if( refreshMenuItem != null )
		{
			refreshMenuItem.setActionView(null);
		}
		
		refreshSpinning = false;
	}
	
	/**
	 * Looks up the seek bar if needed, then zeroes it and the time label.
	 */
	private void resetProgress()
	{
		if( seekBar == null )
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if( seekBar != null )
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	private void updateControls()
	{
		// Update track title and progress slider
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		
		// The seek bar is looked up on every call, because onStop drops the reference.
		if( seekBar != null )
		{
			// Controls are live only when the service plays this playlist, and a new seek listener
			// replaces the old one each time; otherwise they reset to 0:00, the no_track title and
			// a disabled bar, and the list repaints.
			if( (audioService != null) && isPlayingThisPlaylist() )
			{
				seekBar.setEnabled(true);
				
				if( audioService.hasTrack() )
				{
					// The maximum is the duration, matching the units of getCurrentPosition used
					// for progress.
					seekBar.setMax(audioService.getDuration());

					if( trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)) )
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int currentTime = audioService.getCurrentPosition();
					
					if( currentTime != (-1) )
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}					
					
					int totalTime = audioService.getDuration();

					if( totalTime != -1 )
					{
						setTotalTimeText(TimeFormatter.format(totalTime));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// The updater starts only while playing; progressUpdater then reposts itself.
					if( audioService.isPlaying() )
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					// Reset progress
					seekBar.setProgress(0);					
				}
				
				// Add seekbar change listener
				seekBar.setOnSeekBarChangeListener
					(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void
						onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser)
					{
						// Display the new position on the progress text label
						if( fromUser && (audioService != null) )
						{
							// A user drag seeks the service only while it still plays this
							// playlist, and the label follows the drag either way.
							if( isPlayingThisPlaylist() )
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText
								(TimeFormatter.format(progress));
						}
					}
					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}
					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				
				stopProgressBlinker();
				
				// Update 'now playing' indicator
				RecyclerView.Adapter adapter =
						recyclerView.getAdapter();
				
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	/**
	 * Publishes an expander-built playlist with the saved modes to the manager, then asks it to
	 * expand from the four resource arrays and save to Audio491430_playlist.json; the answer
	 * arrives as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist()
	{
		Intent intent =
				new Intent("com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Audio491430_PlaylistManager.class);
		Playlist.PlaylistExpander
			expander = new Playlist.PlaylistExpander(this);

		expander.key = "Audio491430/playlist_885812_714959_491430";
		expander.source = Playlist.Source.AUTOMATIC;
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClassName = getClass().getName();

		Playlist expandedPlaylist = expander.build();
		
		Audio491430_PlaylistManager
			.setCurrentPlaylist(expandedPlaylist);
		
		intent.putExtra
			("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio491430_track_files);
		intent.putExtra
			("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio491430_track_titles);
		intent.putExtra
			("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio491430_track_descriptions);
		intent.putExtra
			("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio491430_track_types);
		intent.putExtra
			("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", "Audio491430_playlist.json");
		intent.putExtra
			("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		// Start refresh animation
		startRefreshAnimation();
	}
	
	/**
	 * Shows the current playlist in the list, restores the saved scroll position and runs any
	 * pending auto-play request.
	 */
	private void refreshPlaylistAdapter()
	{
		// Create a new adapter or refresh the existing one
		if( recyclerView == null )
		{
			return;
		}
		
		// The adapter is created once; later calls only give it the new playlist.
		if( recyclerView.getAdapter() == null )
		{
			recyclerView.setAdapter
				(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio491430));
		}
		else
		{
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			
			if( adapter != null )
			{ 
				adapter.setPlaylist(playlist);
			}
		}

		// A cache bound before the list existed is shown in its rows
		if( audioCacheService != null )
		{
			((AudioListAdapter) recyclerView.getAdapter()).setCache(audioCacheService);
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if( prefs != null )
		{
			// Scrolls to the row saved by savePlaybackState, or 0 if none.
			int listIndex = prefs.getInt("listIndex", 0);
			
			if( layoutManager != null )
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		
		// Start playing any pending track, but don't reset player if resource is not changed
		if( playlist != null && audioService != null )
		{
			if( autoPlayTrack >= 0 )
			{
				boolean sameSource = playlist.isSamePlaylist
					(audioService.getPlaylist());
				// Playback starts only if the service is stopped, or is paused on a different
				// playlist. This keeps a paused track of this playlist from being restarted.
				boolean canPlay =
					audioService.isStopped() ||
					(audioService.isPaused() && (sameSource == false));

				// Play or resume the specified track
				if( canPlay )
				{
					playTrack(autoPlayTrack);
				}

				// autoPlayTrack is cleared whether or not playback started, so the request never
				// repeats.
				autoPlayTrack = -1;
			}
			else
			{
				// Without autoPlayPending nothing more happens; with it, track 0 plays under the
				// same stopped-or-paused-elsewhere rule.
				if( autoPlayPending == false )
				{
					return;
				}
				
				boolean sameSource = playlist.isSamePlaylist
					(audioService.getPlaylist());
				boolean canPlay =
					audioService.isStopped() ||
					(audioService.isPaused() && (sameSource == false));
				
				if( canPlay )
				{
					playTrack(0);
				}
			}
			
			autoPlayPending = false;
		}
	}
	
	/**
	 * The stored name defaults to SEQUENTIAL, so whenever the preferences exist the result is set
	 * and the fallbacks below are not reached; a stored name outside the enum makes valueOf throw.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getModePreferences();
		
		if( prefs != null )
		{
			String mode = prefs.getString
				("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());

			result = Playlist.ShuffleMode.valueOf(mode);
		}
		
		if( result == null )
		{
			if( playlist != null )
			{
				result = playlist.shuffleMode;
			}
			else if( audioService != null )
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}
	
	/**
	 * Same rules as getSavedShuffleMode, with OFF as the default name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getModePreferences();
		
		if( prefs != null )
		{
			String mode = prefs.getString
				("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());

			result = Playlist.RepeatMode.valueOf(mode);
		}
		
		if( result == null )
		{
			if( playlist != null )
			{
				result = playlist.repeatMode;
			}
			else if( audioService != null )
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}

		return result;
	}
	
	/**
	 * Hands a loaded playlist to the service while keeping the service's current track. When the
	 * service's playlist differs from the local one yet has the same identity as the loaded one,
	 * the index carries over: the service's own index if it still points at its current item, else
	 * that item's position in the loaded playlist, matched first by item, then by URI.
	 */
	private void mergeLoadedPlaylist(Playlist loadedPlaylist)
	{
		if( audioService != null && loadedPlaylist != null )
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if( servicePlaylist != null )
			{
				Playlist.ensureInitialized();
				
				if( servicePlaylist.isEqualTo(playlist) == false )
				{
					// A service on a different playlist is left untouched; the method returns
					// without handing it the loaded one.
					if( servicePlaylist.isSamePlaylist(loadedPlaylist) == false )
					{
						return;
					}
					
					// Look for current index of the service playlist
					int index = servicePlaylist.getCurrentIndex();
					
					if( index == (-1) ||
						(AudioItem.areEqual
						(servicePlaylist.getItem(index),
						audioService.getCurrentItem()) == false) )
					{
						// Find index by current track
						AudioItem currentItem = audioService.getCurrentItem();
						
						if( currentItem != null )
						{
							index = loadedPlaylist.indexOf(currentItem);
							
							if( index == (-1) )
							{
								// Search for URL after failing to find identical match
								index = loadedPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					
					// Set current item from merged playlist
					if( loadedPlaylist.isValidIndex(index) )
					{
						// An index of -1 or out of range leaves the loaded playlist's index as it
						// was.
						loadedPlaylist.setCurrentIndex(index);
					}
				}

				// Set initial playback state
				loadedPlaylist.playerState = audioService.getState();
			}

			// A service with no playlist simply takes the loaded one.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startOffset = 0;
		}
	}
	
	private void savePlaylist()
	{
		Intent intent =
				new Intent
				("com.dorsalio.mdfsdas.sarewe.Audio491430.PlaylistManager.action.SAVE", null,
				Audio491430.this,
				Audio491430_PlaylistManager.class);
		
		intent.putExtra
			("com.dorsalio.mdfsdas.sarewe.PlaylistManager.extra.FILENAME", "Audio491430_playlist.json");
		
		// setCurrentPlaylist runs before the SAVE intent is sent, the same order expandPlaylist
		// uses.
		Audio491430_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	private void stopProgressBlinker()
	{
		// Nothing happens before the label has been looked up; otherwise blinking stops and the
		// label is left visible.
		if( progressBlinker != null && timeCurrentView != null )
		{
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
}
