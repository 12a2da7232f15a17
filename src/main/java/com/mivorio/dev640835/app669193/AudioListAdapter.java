/*
 * Binds a Playlist to RecyclerView rows and marks the current track's row as activated. While its
 * RecyclerView is attached to a window, it stays bound to AudioCacheService and keeps it in
 * cacheService. That service is used to look up a downloadable track's CacheItem each time a
 * context menu is built. Listeners receive the holder's adapter position at the time of the event,
 * not at bind time, so rows that move after binding still report their current index.
 */
package com.mivorio.dev640835.app669193;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's playlist. A tap hands the track's index to the screen; a long
 * press opens the track's context menu: the screen's own entries, then, for a track that can be
 * downloaded, the cache entries that fit its state in the download cache (groups 11 to 19, the
 * track's index as item id), which the screen's onContextItemSelected handles.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Looks the row's two text views up once per inflated row, so rebinding does not search the
     * view tree again.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * Null means an empty list: getItemCount returns 0 and getItem returns null.
     */
    private Playlist playlist;
    /**
     * Non-null only between connection and detach or disconnect. While it is null, the menu looks
     * tracks up in CacheItem.empty() instead.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is this app's LocalBinder, and its service reference is read once per
            // connection.
            cacheService = (AudioCacheService) ((LocalBinder) service).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /**
     * notifyDataSetChanged rebinds every row, which also moves the activated mark to the new
     * playlist's current track.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * The cache is bound while the list is on screen: from the list's attaching to its window
     * to its detaching, as when its screen closes.
     */
    private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View v) {
            context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onViewDetachedFromWindow(View v) {
            context.unbindService(cacheConnection);
            // Cleared here as well because onServiceDisconnected is not called for an unbind the
            // client asks for itself.
            cacheService = null;
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The listener only reports later changes, so a RecyclerView that is already on screen
        // when the adapter is set binds directly.
        recyclerView.addOnAttachStateChangeListener(windowListener);
        if (ViewCompat.isAttachedToWindow(recyclerView))
            windowListener.onViewAttachedToWindow(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnAttachStateChangeListener(windowListener);
        // Mirrors the attach case: a view that stays on screen after losing this adapter would
        // never report a detach to this listener, so it unbinds now.
        if (ViewCompat.isAttachedToWindow(recyclerView))
            windowListener.onViewDetachedFromWindow(recyclerView);
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackHolder holder, int position) {
        // Called only when getItemCount is above zero, so the playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row without a description collapses to the title's
        // height.
        holder.description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read when the tap happens. While the row is being removed it is
                // RecyclerView.NO_POSITION (-1), and that value is passed on as it is.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int index = holder.getAdapterPosition();
                // The screen's entries go first, so the cache entries appear below them.
                menuListener.onCreateTrackMenu(menu, index);
                addCacheEntries(menu, index);
            }
        });
    }

    private void addCacheEntries(ContextMenu menu, int index) {
        AudioItem item = playlist.getItem(index);
        // Nothing is added for a missing index, for any type other than REMOTE, or for a live
        // stream.
        if (item == null || !item.isDownloadable() || item.type.isLiveStream())
            return;
        // With no bound service the lookup falls back to CacheItem.empty().
        CacheItem cached = cacheService != null ? cacheService.getItem(item.uri) : CacheItem.empty();
        // A queued or running download offers only cancel (group 13).
        if (cached.status == CacheItem.Status.QUEUED || cached.status == CacheItem.Status.DOWNLOADING) {
            menu.add(13, index, Menu.NONE, R.string.cache_cancel_download);
        } else if (!cached.downloaded) {
            menu.add(11, index, Menu.NONE, R.string.cache_download_and_play);
            menu.add(12, index, Menu.NONE, R.string.cache_download);
        } else {
            // For a downloaded track, exactly one of pause (16), resume (15) or play (14) is
            // chosen from its cache status, then stop, rewind and delete are added as they apply.
            if (cached.status == CacheItem.Status.PLAYING) {
                menu.add(16, index, Menu.NONE, R.string.pause);
            } else if (cached.status == CacheItem.Status.PAUSED) {
                menu.add(15, index, Menu.NONE, R.string.cache_resume);
            } else {
                menu.add(14, index, Menu.NONE, R.string.play);
            }
            // Stop (17) appears only while the cached track is playing or paused.
            if (cached.status == CacheItem.Status.PLAYING || cached.status == CacheItem.Status.PAUSED)
                menu.add(17, index, Menu.NONE, R.string.stop);
            // Rewind (18) also appears for a stopped track with a kept position, for example
            // playbackPosition 42000 left by an earlier pause.
            if (cached.playbackPosition > 0 || cached.status == CacheItem.Status.PLAYING || cached.status == CacheItem.Status.PAUSED)
                menu.add(18, index, Menu.NONE, R.string.cache_rewind);
            // Delete (19) is offered for every downloaded track that is not queued or downloading.
            menu.add(19, index, Menu.NONE, R.string.cache_delete);
        }
    }
}
