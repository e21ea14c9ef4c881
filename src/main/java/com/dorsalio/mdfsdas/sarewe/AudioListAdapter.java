/*
 * Binds a Playlist's items to row views and keeps each row in step with two sources: the player
 * state mirrored into the playlist, and the download state read from the bound AudioCacheApi. The
 * cache is optional. Until setCache gives one, rows show no download word and their menus offer no
 * download items. Once it is set, every cache STATUS_CHANGE broadcast redraws all rows. Clicks and
 * context menus read the holder's adapter position when they happen. The screen's listeners then
 * get that position, and the screen matches a menu item back to its row through the item id.
 */
package com.dorsalio.mdfsdas.sarewe;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist, from the screen's row layout (ids row_state, row_title,
 * row_description, row_download). The current row is marked with the player's state, and each row
 * tells its track's download state, redrawn as the cache changes it; a row's context menu holds
 * the cache and player items that fit the row (groups 11-19, the row index as item id), then the
 * screen's own items.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheApi cache;
    /**
     * Any status change redraws every row, not just the one whose file changed. The receiver is
     * registered only while a cache is set.
     */
    private final BroadcastReceiver cacheStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notifyDataSetChanged();
        }
    };

    public AudioListAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The cache whose states the rows and their menus show; set when the screen binds it, and null
     * when it unbinds, which stops the redraws on its status changes.
     */
    public void setCache(AudioCacheApi cache) {
        this.cache = cache;
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        // Unregistering before registering means repeated setCache calls never register the
        // receiver twice. Passing null leaves it unregistered.
        broadcasts.unregisterReceiver(cacheStatusReceiver);
        if (cache != null) {
            IntentFilter filter = new IntentFilter("com.dorsalio.mdfsdas.sarewe.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcasts.registerReceiver(cacheStatusReceiver, filter);
        }
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Without a playlist, or for an index outside it, this gives null, which the row binder
        // shows as empty title and description.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item == null ? "" : item.title);
        holder.description.setText(item == null ? "" : item.description);
        boolean current = playlist.isCurrent(position);
        holder.itemView.setActivated(current);
        // The icon shows the play glyph while playing and the pause glyph otherwise. It is visible
        // only on the current row when the player is not Stopped, so a current row that is
        // Preparing shows the pause glyph.
        holder.state.setImageResource(playlist.playerState == AudioService.State.Playing
                ? R.drawable.ic_play_black_24dp : R.drawable.ic_pause_black_24dp);
        holder.state.setVisibility(current && playlist.playerState != AudioService.State.Stopped
                ? View.VISIBLE : View.INVISIBLE);
        // With no cache bound, or no item, the row is drawn as an uncached track.
        CacheItem cached = cache != null && item != null ? cache.getCacheItem(item.uri) : CacheItem.empty();
        // The downloaded flag wins over the status: an entry with downloaded true and state QUEUED
        // reads "downloaded". Any status other than DOWNLOADING or QUEUED gives a blank label.
        int word = cached.downloaded ? R.string.audio_row_downloaded
                : cached.state == CacheItem.Status.DOWNLOADING ? R.string.audio_row_downloading
                : cached.state == CacheItem.Status.QUEUED ? R.string.audio_row_queued : 0;
        holder.download.setText(word == 0 ? "" : context.getString(word));
    }

    private void addRowItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // The entry is read only if the cache reports the URI as cached; otherwise the row counts
        // as state NONE and not downloaded.
        CacheItem cached = cache != null && cache.isCached(item.uri) ? cache.getCacheItem(item.uri) : null;
        CacheItem.Status state = cached == null ? CacheItem.Status.NONE : cached.state;
        boolean downloading = state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING;
        boolean downloaded = cached != null && cached.downloaded;
        // The two download items appear only with a bound cache, for a URL track that is neither
        // downloaded nor queued or downloading.
        if (cache != null && item.isCacheable() && !item.type.isLiveStream() && !downloaded && !downloading) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        boolean current = playlist.isCurrent(position);
        // Rows other than the current one are treated as Stopped, so they offer plain play (group
        // 14). For example, the current row while Paused gets 15 (play), 17 (stop) and 18 (reset
        // position); while Playing it gets 16, 17 and 18.
        AudioService.State playerState = current ? playlist.playerState : AudioService.State.Stopped;
        if (playerState != AudioService.State.Playing) {
            menu.add(playerState == AudioService.State.Paused ? 15 : 14, position, 0,
                    R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        if (playerState == AudioService.State.Playing || playerState == AudioService.State.Paused) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (current) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
        if (downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Looks up a row's four views once, when the row is inflated, and wires its click and
     * context-menu callbacks.
     */
    class RowHolder extends RecyclerView.ViewHolder {

        final ImageView state;
        final TextView title;
        final TextView description;
        final TextView download;

        RowHolder(View row) {
            super(row);
            state = row.findViewById(R.id.row_state);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            download = row.findViewById(R.id.row_download);
            // The position is read at click time rather than bind time, so it follows rows that
            // have moved since they were bound.
            row.setOnClickListener(v -> clickListener.onItemClick(getAdapterPosition()));
            row.setOnCreateContextMenuListener((menu, v, info) -> {
                int position = getAdapterPosition();
                // The adapter's own items go in first, then the screen adds its items to the same
                // menu.
                addRowItems(menu, position);
                menuListener.onCreateItemContextMenu(menu, position);
            });
        }
    }
}
