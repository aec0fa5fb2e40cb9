/*
 * Adapts a Playlist to a RecyclerView: getItemCount and onBindViewHolder read tracks straight from
 * the playlist given to the constructor or setPlaylist. Each RowHolder passes taps and
 * context-menu requests, with its adapter position, to the listeners given to the constructor,
 * either of which may be null.
 */
package com.mivorio.dev628657.app616871;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Lists the tracks of a playlist, one row each, with the current track's row marked. Row taps
 * and row context menus go to the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    /**
     * Nested and apart from the package's top-level ItemClickListener, so callers implement this
     * one.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    private final int currentRowColor;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayoutResId) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
        // Looked up once and applied to whichever row holds the current track.
        currentRowColor = context.getResources().getColor(R.color.row_current);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the current-track mark to the new playlist's index.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // With no playlist getItemCount is 0, so no row is bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // Rows are recycled, so a row not showing the current track is reset to transparent, or it
        // would keep the mark from a track it showed before.
        holder.itemView.setBackgroundColor(playlist.isCurrent(position) ? currentRowColor : Color.TRANSPARENT);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            // Set once per holder; the position is looked up when the event comes, so a recycled
            // row reports the track it shows now.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is pending,
            // and that value is passed on as is.
            if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
