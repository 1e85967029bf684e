/*
 * A RecyclerView adapter that turns each track of a screen's playlist into one row and forwards
 * taps and long presses to the screen. Each row shows one icon, picked first from the current
 * track's player state and otherwise from the download cache's entry for the track's address. The
 * long-press menu draws on the same cache entry as the icon, so the entries it offers match what
 * the row shows.
 */
package com.mivorio.dev483435.app1047550;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in a screen's row layout: title, description, and an icon for the
 * track that plays and for the download cache's state. A tap and a long press go to the screen;
 * the long-press menu of a track that can be downloaded also gets the cache's entries, which the
 * screen's onContextItemSelected handles by their group.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	/** The context-menu groups of the cache's entries; the item id is the track's position. */
	static final int GROUP_DOWNLOAD_AND_PLAY = 11, GROUP_DOWNLOAD = 12, GROUP_CANCEL_DOWNLOAD = 13, GROUP_PLAY_DOWNLOADED = 15, GROUP_DELETE_DOWNLOAD = 19;

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int layoutResId;
	/**
	 * May be null; getItem and getItemCount then act as if the list were empty.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int layoutResId)
	{
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.layoutResId = layoutResId;
	}

	public void setPlaylist(Playlist playlist)
	{
		// The new list may differ in every row, including which row is current, so every row is
		// redrawn.
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * Null for a null playlist or a position outside the list, since Playlist.getItem checks the
	 * range.
	 */
	public Object getItem(int position) { return playlist != null ? playlist.getItem(position) : null; }

	@Override
	public int getItemCount() { return playlist != null ? playlist.size() : 0; }

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) { return new RowHolder(inflater.inflate(layoutResId, parent, false)); }

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// Rows are bound only while getItemCount is above zero, so the playlist is set here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
		boolean current = playlist.isCurrentIndex(position);
		// Marks the current row as activated so the row layout can style it, whatever the player
		// state.
		holder.itemView.setActivated(current);
		int icon = 0;
		// The player icon outranks the cache icon: a current track that is paused and also
		// downloaded shows row_paused. With no icon (0), the view is hidden.
		if (current && playlist.playerState == AudioService.PlaybackState.Playing) icon = R.drawable.row_playing;
		else if (current && playlist.playerState == AudioService.PlaybackState.Paused) icon = R.drawable.row_paused;
		else
		{
			CacheItem cached = cacheItem(item);
			if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING) icon = R.drawable.row_downloading;
			else if (cached.cached) icon = R.drawable.row_downloaded;
		}
		holder.state.setImageResource(icon);
		holder.state.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
	}

	private static CacheItem cacheItem(AudioItem item)
	{
		// With no current cache map, the empty item (NONE, not cached) is used, so the row gets no
		// cache icon and no cache menu entries.
		AudioCacheMap cache = AudioCacheMap.current();
		return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title, description;
		final ImageView state;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.title_text);
			description = (TextView) row.findViewById(R.id.description_text);
			state = (ImageView) row.findViewById(R.id.state_icon);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			// The screen adds its own entries first; the cache's entries come after them.
			if (menuListener != null) menuListener.onCreateContextMenu(menu, position);
			AudioItem item = playlist != null ? playlist.getItem(position) : null;
			// Cache entries are offered only for downloadable tracks and only while the cache is
			// enabled.
			if (item == null || !item.isDownloadable() || !CacheSettings.isCacheEnabled()) return;
			CacheItem cached = cacheItem(item);
			// A queued or downloading track can only be cancelled; a cached one can be played or
			// deleted; any other can be downloaded, with or without playing. The item id carries
			// the position, so the handler can find the track.
			if (cached.state == CacheItem.CacheState.QUEUED || cached.state == CacheItem.CacheState.DOWNLOADING)
				menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			else if (cached.cached)
			{
				menu.add(GROUP_PLAY_DOWNLOADED, position, Menu.NONE, R.string.audio_context_menu_play_downloaded);
				menu.add(GROUP_DELETE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_delete_download);
			}
			else
			{
				menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
				menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
			}
		}
	}
}
