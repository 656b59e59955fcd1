/*
 * Binds each playlist index to a row inflated from the given layout. getItemCount and binding read
 * the playlist directly, so setPlaylist swaps the whole list and redraws every row. The current
 * track's row is bold and activated. Each RowHolder passes taps and context-menu creation to the
 * listeners with its adapter position, and either listener may be null.
 */
package com.dev.app.georg.alrassi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist in a screen's row layout, the current track in bold. A tap plays
 * a row, a long press opens its context menu. A row layout with @id/row_saved shows there whether the
 * track's download is kept in the cache.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int layoutRes;
    /**
     * Null is allowed and means no rows are shown.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int layoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutRes = layoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new lists are not compared, so every row is rebound.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Gives null both when there is no playlist and when the position is out of range.
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With a null playlist the count is zero, so onBindViewHolder, which uses the playlist
        // without a null check, is not reached.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A current index of -1 matches no row, so no row is bold.
        boolean current = position == playlist.getCurrentTrackIndex();
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // The activated state lets the layout's state-list drawables highlight the current row.
        holder.itemView.setActivated(current);
        if (holder.saved != null) {
            // The indicator is recomputed from the cache on each bind, so it changes only when the
            // row is rebound.
            holder.saved.setVisibility(AudioCacheService.getDownloadedCache(item.uri) != null ? View.VISIBLE : View.GONE);
        }
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;
        final View saved;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            // Null when the layout has no row_saved view, and binding then skips the indicator.
            saved = row.findViewById(R.id.row_saved);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be -1 while the data is changing, and that value reaches
                // the listener unchanged.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
