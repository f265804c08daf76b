/*
 * onCreate registers one local receiver for the playlist and cache broadcasts, starts and binds
 * AudioCacheService, and asks the playlist service to load the playlist file. The receiver either
 * builds the album playlist when none loaded, or redraws the track rows and the status line. Rows
 * come from the current playlist of AudioplayerPlaylistManager and show each track's cache status
 * once the cache service is bound. Tapping a title downloads the track; tapping info starts a
 * lookup, and the track info dialog shows the info fields.
 */
package com.app.acdcsongsalbumcollection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: shows the album's tracks, downloads a chosen one into the audio cache and looks
 * up a track's info.
 */
public class AudioplayerActivity extends Activity {

	/** The app's playlist file, in its files directory. */
	static final String PLAYLIST_FILE = "playlist.txt";
	/** The audio cache's file, in the app's files directory. */
	static final String CACHE_FILE = "audio_cache.txt";
	/** Setting: the address that a track's file name is appended to. */
	static final String PREF_AUDIO_SERVER = "audio_server";
	/** Setting: the address of the track lookup. */
	static final String PREF_LOOKUP_SERVER = "lookup_server";
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOOKUP_PROGRESS = 3;

	/** The message of the last failed lookup. */
	String lookupErrorText;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoNotes;
	String infoPath;
	boolean infoDialogShown;

	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	private TextView statusView;
	private AudioCacheService cacheService;
	private GracenoteLookupTask lookupTask;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast assumes AudioCacheService returns a ServiceBinder from onBind.
			cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
			// The cache file is selected before the rows are refreshed, so their statuses come
			// from it; rows bound before the connection show an empty status.
			cacheService.switchToFile(CACHE_FILE);
			refreshTreeViewList();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String prefix = AudioplayerPlaylistManager.getActionPrefix();
			// The not-loaded broadcast covers stale, missing and unreadable files alike, and each
			// of these builds the playlist anew from the album arrays. Every other broadcast,
			// cache ones included, only redraws.
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandAlbum();
			} else {
				refreshTreeViewList();
				updateUI();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audioplayer);
		statusView = findViewById(R.id.status);
		final RecyclerView trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackList.setAdapter(adapter);

		final String prefix = AudioplayerPlaylistManager.getActionPrefix();
		final IntentFilter filter = new IntentFilter();
		for (String broadcast : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
				"PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			// Each playlist broadcast is the action prefix, then broadcast., then its name, which
			// is the form in which the playlist service sends them.
			filter.addAction(prefix + "broadcast." + broadcast);
		}
		for (String broadcast : new String[] { AudioCacheService.broadcastDownloading,
				AudioCacheService.broadcastDownloaded, AudioCacheService.broadcastAlreadyInCache,
				AudioCacheService.broadcastDeleted, AudioCacheService.broadcastCancelled,
				AudioCacheService.broadcastError }) {
			filter.addAction(broadcast);
		}
		// Every category of an incoming intent must be in the filter, and the senders add
		// CATEGORY_DEFAULT, so without this line none of them would match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

		// Started as well as bound, so the cache service keeps running after onDestroy unbinds it.
		startService(new Intent(this, AudioCacheService.class).setAction(AudioCacheService.actionStart));
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// A playlist file of any age loads; otherwise the not-loaded broadcast leads to
		// expandAlbum.
		startService(AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		refreshTreeViewList();
		updateUI();
	}

	@Override
	protected void onDestroy() {
		if (lookupTask != null) {
			lookupTask.cancel(true);
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * With no saved playlist, sets a base playlist and expands it from the album's arrays,
	 * saving it for the next start.
	 */
	private void expandAlbum() {
		final Playlist base = new Playlist("album", "audio");
		base.timestamp = System.currentTimeMillis();
		// Set before the expand starts, because the playlist service takes the current playlist as
		// the source it expands.
		AudioplayerPlaylistManager.setCurrentPlaylist(base);
		startService(new Intent(AudioplayerPlaylistManager.getActionPrefix() + "action.EXPAND", null, this,
				AudioplayerPlaylistManager.class)
				.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RESID, R.array.track_files)
				.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RESID, R.array.track_titles)
				.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RESID, R.array.track_descriptions)
				.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RESID, R.array.track_types)
				.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
				.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_PLAYLIST_AFTER_EXPAND, true));
	}

	private String setting(String key, int defaultResId) {
		return PreferenceManager.getDefaultSharedPreferences(this).getString(key, getString(defaultResId));
	}

	/** The address of a track's file on the audio server. */
	String trackUrl(AudioItem item) {
		// Plain concatenation, so the setting must carry any separator the file name lacks. The
		// result is also the cache key that onBindViewHolder reads the status under.
		return setting(PREF_AUDIO_SERVER, R.string.default_audio_server) + item.path;
	}

	/** Downloads the chosen track into the audio cache. */
	void chooseTrack(AudioItem item) {
		if (cacheService != null) {
			cacheService.download(trackUrl(item));
		}
	}

	/** Shows the progress dialog and looks the track up. */
	void showTrackInfo(AudioItem item) {
		showDialog(DIALOG_LOOKUP_PROGRESS);
		// The lookup address comes from the setting or the string resource, and only the title is
		// sent; the callback is built with this activity and the item.
		lookupTask = new GracenoteLookupTask(setting(PREF_LOOKUP_SERVER, R.string.default_lookup_server),
				item.title, new AudioplayerActivity$16(this, item));
		lookupTask.execute();
	}

	/**
	 * A null result and a result without a match each post their work with runOnUiThread; only a
	 * match goes on to fetch the full track info.
	 */
	void gotTrackResult(AudioItem item, LookupResult result) {
		if (result == null) {
			runOnUiThread(new AudioplayerActivity$19(this));
		} else if (!result.hasMatch()) {
			runOnUiThread(new AudioplayerActivity$18(this, item));
		} else {
			result.fetchTrackInfo(new AudioplayerActivity$17(this, item));
		}
	}

	void stopLookupProgress() {
		// Only drops the reference; it neither cancels the task nor dismisses the progress dialog.
		lookupTask = null;
	}

	/** Shows the current playlist's tracks, each with its cache status. */
	void refreshTreeViewList() {
		// The adapter reads only this copy, which changes only here, on the main thread, followed
		// by a full notify.
		tracks.clear();
		final Playlist playlist = AudioplayerPlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
		}
		adapter.notifyDataSetChanged();
	}

	/** The status line: the last lookup error, or the playlist's status. */
	void updateUI() {
		// A lookup error, once set, hides the playlist status until it is cleared. The status
		// comes from the persisted value, so it shows the last one written even when the playlist
		// service has stopped.
		statusView.setText(lookupErrorText != null ? lookupErrorText
				: getString(R.string.playlist_status, AudioplayerPlaylistManager.readStatus(this).name(),
						tracks.size()));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_LOOKUP_PROGRESS) {
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.looking_up_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		if (id == DIALOG_TRACK_INFO) {
			final Dialog info = new AlertDialog.Builder(this).setTitle(R.string.track_info)
					.setMessage("").setPositiveButton(android.R.string.ok, null).create();
			info.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					infoDialogShown = false;
					// Created anew, and so prepared with the current info, when next shown.
					removeDialog(DIALOG_TRACK_INFO);
				}
			});
			return info;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every show, so the message uses the info fields as they are at that moment; they
		// must be filled before showDialog(DIALOG_TRACK_INFO).
		if (id == DIALOG_TRACK_INFO) {
			((AlertDialog) dialog).setMessage(getString(R.string.track_info_text, infoTitle, infoArtist,
					infoAlbum, infoGenre, infoNotes, infoPath));
		}
		super.onPrepareDialog(id, dialog);
	}

	private final class TrackHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView status;
		final View info;

		TrackHolder(View row) {
			super(row);
			title = row.findViewById(R.id.track_title);
			status = row.findViewById(R.id.track_status);
			info = row.findViewById(R.id.track_info);
		}
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			final AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			// A URI the cache does not know shows the status of the empty item that getCacheItem
			// returns.
			holder.status.setText(cacheService != null
					? cacheService.getCacheItem(trackUrl(item)).status.name() : "");
			// Listeners are set on every bind, because a recycled holder would otherwise act on
			// its previous item.
			holder.title.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					chooseTrack(item);
				}
			});
			holder.info.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTrackInfo(item);
				}
			});
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}
}
