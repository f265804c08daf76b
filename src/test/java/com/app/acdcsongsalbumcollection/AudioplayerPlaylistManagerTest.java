/*
 * Drives the playlist manager service through its load, expand, save and cancel actions in
 * Robolectric, checking the broadcasts, the stored status and the static current playlist. Action
 * and broadcast names are built from the manager's action prefix, and one receiver per test
 * collects the five playlist broadcasts. await idles the main looper to deliver queued broadcasts
 * and consumes the match, so the same name can be awaited again for a later event. Each test
 * clears the static current playlist first, and tearDown unregisters the receiver because the
 * broadcast manager outlives the test.
 */
package com.app.acdcsongsalbumcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
	/**
	 * The prefix ends in a separator character: actions and broadcasts append to it, and
	 * statusQueriesReadTheStoredStatus drops that last character to name the manager's
	 * preferences.
	 */
	private static final String PREFIX = AudioplayerPlaylistManager.getActionPrefix();
	/**
	 * A copy-on-write list lets await remove a match while it loops over the list.
	 */
	private final List<Intent> received = new CopyOnWriteArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		final IntentFilter filter = new IntentFilter();
		for (String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
				"PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + b);
		}
		// Intent matching needs each category of the intent in the filter, so this lets broadcasts
		// carrying the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		// The manager outlives each test.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	private ServiceController<AudioplayerPlaylistManager> start(Intent intent) {
		// Creates a new service and gives it a single command with start id 1.
		return Robolectric.buildService(AudioplayerPlaylistManager.class, intent).create().startCommand(0, 1);
	}

	private static Intent action(String name) {
		// Names the manager class explicitly, so the intent reaches it whatever the action.
		return new Intent(PREFIX + "action." + name, null, RuntimeEnvironment.getApplication(),
				AudioplayerPlaylistManager.class);
	}

	private static Intent expandIntent(String path) {
		// Passes the resource ids of the four parallel album arrays, the file to save to and a
		// request to save once expanded.
		return action("EXPAND")
				.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RESID, R.array.track_files)
				.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RESID, R.array.track_titles)
				.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RESID, R.array.track_descriptions)
				.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RESID, R.array.track_types)
				.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, path)
				.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_PLAYLIST_AFTER_EXPAND, true);
	}

	/** Waits for the broadcast of that name, then returns it. */
	private Intent await(String broadcast) throws InterruptedException {
		// Wall-clock deadline of ten seconds, checked every 10 ms.
		final long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent : received) {
				if ((PREFIX + "broadcast." + broadcast).equals(intent.getAction())) {
					// Consumed so a later await of the same name finds the next one, as
					// cancelStopsAnExpansion awaits ERROR twice.
					received.remove(intent);
					return intent;
				}
			}
			Thread.sleep(10);
		}
		// The failure message lists every broadcast that did arrive.
		fail("no " + broadcast + " broadcast; got " + received);
		return null;
	}

	private static String status(Intent broadcast) {
		// The status extra holds a PlaylistStatus name, e.g. "STALE".
		return broadcast.getStringExtra("com.app.acdcsongsalbumcollection.PlaylistManager.extra.STATUS");
	}

	private static Playlist base() {
		final Playlist base = new Playlist("album", "audio");
		// A set timestamp and track mode check that expansion and save keep the base playlist's
		// fields.
		base.timestamp = 1234L;
		base.trackMode = "repeat";
		return base;
	}

	@Test
	public void expandsTheAlbumArraysSavesAndLoadsTheSameTracks() throws Exception {
		final Playlist base = base();
		AudioplayerPlaylistManager.setCurrentPlaylist(base);
		start(expandIntent("playlist.txt"));
		assertEquals("album", await("PLAYLIST_EXPANDED").getStringExtra(
				"com.app.acdcsongsalbumcollection.PlaylistManager.extra.PLAYLIST_ID"));
		await("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(app));
		final Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
		final String[] titles = app.getResources().getStringArray(R.array.track_titles);
		assertEquals(titles.length, expanded.tracks.size());
		assertEquals(titles[1], expanded.tracks.get(1).title);
		assertEquals(app.getResources().getStringArray(R.array.track_files)[1], expanded.tracks.get(1).path);
		assertEquals("repeat", expanded.trackMode);
		assertEquals(1234L, expanded.timestamp);
		// The manager hands the same playlist to AudioService.
		assertEquals(expanded, AudioService.playlist);

		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		start(AudioplayerPlaylistManager.createLoadIntent(app, "playlist.txt"));
		await("PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
		final Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
		assertEquals(loaded, AudioService.playlist);
		assertEquals("album", loaded.id);
		assertEquals("repeat", loaded.trackMode);
		assertEquals(titles.length, loaded.tracks.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(expanded.tracks.get(i).title, loaded.tracks.get(i).title);
			assertEquals(expanded.tracks.get(i).path, loaded.tracks.get(i).path);
			assertEquals(expanded.tracks.get(i).description, loaded.tracks.get(i).description);
		}
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		final Playlist playlist = base();
		playlist.tracks.add(new AudioItem("One", "one.wav", "first", "audio/wav"));
		AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
		// An absolute path in the cache directory; the other tests use plain file names.
		final String path = new File(app.getCacheDir(), "saved.txt").getAbsolutePath();
		start(action("SAVE").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, path));
		await("PLAYLIST_SAVED");
		assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(app));

		// Reads the saved file back without the manager to check its first track.
		final Playlist.PlaylistFileTask task = new Playlist.PlaylistFileTask();
		task.load(app, path);
		assertEquals("one.wav", task.createPlaylist(app).tracks.get(0).path);
	}

	@Test
	public void loadReportsStaleAndMissingFiles() throws Exception {
		AudioplayerPlaylistManager.setCurrentPlaylist(base());
		start(action("SAVE").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "old.txt"));
		await("PLAYLIST_SAVED");
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		// Back-dates the file by two days, 2 × 86400000 ms.
		assertTrue(app.getFileStreamPath("old.txt").setLastModified(System.currentTimeMillis() - 2 * 86400000L));

		// Without a max age, a load allows one day.
		start(action("LOAD").putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, "old.txt"));
		assertEquals("STALE", status(await("PLAYLIST_NOT_LOADED")));
		assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());

		// The app's own load intent takes any age.
		start(AudioplayerPlaylistManager.createLoadIntent(app, "old.txt"));
		await("PLAYLIST_LOADED");

		// A missing file reports NOT_FOUND in the broadcast and stores it as the status.
		start(AudioplayerPlaylistManager.createLoadIntent(app, "missing.txt"));
		assertEquals("NOT_FOUND", status(await("PLAYLIST_NOT_LOADED")));
		assertEquals(PlaylistStatus.NOT_FOUND, AudioplayerPlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsAnExpansion() throws Exception {
		AudioplayerPlaylistManager.setCurrentPlaylist(base());
		// One service takes CANCEL, then EXPAND with an empty file name, then SAVE with none; the
		// expansion must end cancelled and the save must fail.
		final ServiceController<AudioplayerPlaylistManager> service = start(action("CANCEL"));
		service.withIntent(expandIntent("")).startCommand(0, 2);
		service.withIntent(action("SAVE")).startCommand(0, 3);
		assertEquals("CANCELLED_EXPANDING", status(await("ERROR")));
		// The next error is the save's: the cancelled expansion reports once.
		assertEquals("ERROR_SAVING", status(await("ERROR")));
		// The cancelled expansion added no tracks and wrote no playlist file.
		assertTrue(AudioplayerPlaylistManager.getCurrentPlaylist().tracks.isEmpty());
		assertFalse(app.getFileStreamPath("playlist.txt").exists());
	}

	@Test
	public void statusQueriesReadTheStoredStatus() {
		// With nothing stored the status reads UNKNOWN.
		assertEquals(PlaylistStatus.UNKNOWN, AudioplayerPlaylistManager.readStatus(app));
		final String[][] cases = {
				// status, isExpanding, isLoadingOrExpanding, isSavingOrExpanding
				{ "EXPANDING", "true", "true", "true" },
				{ "LOADING", "false", "true", "false" },
				{ "SAVING", "false", "false", "true" },
				{ "FRESH", "false", "false", "false" }, };
		for (String[] c : cases) {
			// Writes the STATUS entry straight into the manager's preferences, bypassing the
			// service.
			app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
					.putString("STATUS", c[0]).commit();
			assertEquals(PlaylistStatus.valueOf(c[0]), AudioplayerPlaylistManager.readStatus(app));
			assertEquals(c[0], Boolean.parseBoolean(c[1]), AudioplayerPlaylistManager.isExpanding(app));
			assertEquals(c[0], Boolean.parseBoolean(c[2]), AudioplayerPlaylistManager.isLoadingOrExpanding(app));
			assertEquals(c[0], Boolean.parseBoolean(c[3]), AudioplayerPlaylistManager.isSavingOrExpanding(app));
		}
	}

	@Test
	public void errorsAreBroadcastWithTheirStatus() throws Exception {
		// An empty file name fails through the ERROR broadcast.
		start(AudioplayerPlaylistManager.createLoadIntent(app, ""));
		assertEquals("ERROR_LOADING", status(await("ERROR")));

		try (FileWriter out = new FileWriter(app.getFileStreamPath("broken.txt"))) {
			// "tracks=many" makes the file unreadable; that failure comes as PLAYLIST_NOT_LOADED
			// carrying ERROR_LOADING, not as ERROR.
			out.write("id=x\ntracks=many\n");
		}
		start(AudioplayerPlaylistManager.createLoadIntent(app, "broken.txt"));
		assertEquals("ERROR_LOADING", status(await("PLAYLIST_NOT_LOADED")));

		// Nothing to expand: there is no current playlist.
		start(expandIntent("playlist.txt"));
		assertEquals("ERROR_EXPANDING", status(await("ERROR")));

		AudioplayerPlaylistManager.setCurrentPlaylist(base());
		// A save with no file name reports ERROR_SAVING.
		start(action("SAVE"));
		assertEquals("ERROR_SAVING", status(await("ERROR")));
	}
}
