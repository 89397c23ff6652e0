/*
 * Shows each track of the playlist field as one TextView row, reading the title and current index
 * from the Playlist at bind time, and forwards taps and long presses with the row's adapter
 * position.
 */
package com.mivorio.dev137436.app215998;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, one track title each; the current track's row is activated. A tap goes
 * to the ItemClickListener; a long press opens the context menu, which the ItemMenuCallback fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemMenuCallback {
		void onCreateItemMenu(ContextMenu contextMenu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemMenuCallback menuCallback;
	/**
	 * Package-private and replaceable; assigning it directly skips the refresh that setPlaylist
	 * does.
	 */
	Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuCallback menuCallback, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuCallback = menuCallback;
		this.playlist = playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		// A null playlist gives no rows, so onBindViewHolder is only reached with a playlist set.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The playlist_row layout must have a TextView as its root, or this cast fails.
		return new ViewHolder((TextView)inflater.inflate(R.layout.playlist_row, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.titleView.setText(item != null ? item.title : "");
		// Activation is fixed at bind time, so a moved current index shows only after the rows are
		// rebound.
		holder.titleView.setActivated(position == playlist.getCurrentIndex());
	}

	final class ViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView titleView;

		ViewHolder(TextView titleView) {
			super(titleView);
			this.titleView = titleView;
			titleView.setOnClickListener(this);
			titleView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while data changes are
			// pending; it is passed on unchanged.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			menuCallback.onCreateItemMenu(menu, getAdapterPosition());
		}
	}
}
