/*
 * Runs the launcher activity in Robolectric against an HTTP server started as a separate Java
 * process from stubs/StubServer.java, which serves the audio files and the track lookup. Before
 * each test both server preferences point at it and the static current playlist is cleared;
 * start() then runs the cache service and hands its binder to the activity's bind. tearDown
 * destroys the activity and every service ServiceDriver ran, so no service state reaches the next
 * test. Tests cover playlist expansion and reload, downloading a chosen track, grid columns by
 * orientation, the info dialog and lookup errors.
 */
package com.app.acdcsongsalbumcollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The launcher activity, its services run as the system would, against the stand-in server of
 * stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
	private static Process stubServer;
	private static String server;
	private Application app;
	private ActivityController<AudioplayerActivity> controller;

	@BeforeClass
	public static void startStubServer() throws Exception {
		// Port argument 0 lets the server choose a free port; its error output goes to the test's
		// own output.
		stubServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java", "0")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		final String line = new BufferedReader(new InputStreamReader(stubServer.getInputStream())).readLine();
		server = "http://localhost:" + line.substring(line.lastIndexOf(' ') + 1);
	}

	@AfterClass
	public static void stopStubServer() {
		stubServer.destroy();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The current playlist is static, so it is cleared or an earlier test's playlist would
		// show.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		// commit writes at once, so the activity reads both addresses when it is created.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(AudioplayerActivity.PREF_AUDIO_SERVER, server + "/audio/")
				.putString(AudioplayerActivity.PREF_LOOKUP_SERVER, server + "/lookup").commit();
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
		ServiceDriver.destroyAll();
	}

	/** Starts the launcher with the cache service running and bound, and waits for its tracks. */
	private AudioplayerActivity start() {
		// The cache service must be running and its binder registered before setup, or the
		// activity's bindService would not reach this instance.
		app.startService(new Intent(app, AudioCacheService.class).setAction(AudioCacheService.actionStart));
		ServiceDriver.runStartedServices(app);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
				ServiceDriver.service(AudioCacheService.class).onBind(null));
		controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
		final AudioplayerActivity activity = controller.get();
		// Robolectric records the bind as a start too; the bound service takes no command for it.
		final List<Intent> started = new ArrayList<>();
		// Drains every recorded start; the ones without an action are the bind records and are
		// dropped.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getAction() != null) {
				started.add(intent);
			}
		}
		for (Intent intent : started) {
			// Starts the activity's own service requests again so that they run like any other
			// start.
			app.startService(intent);
		}
		// Ready once the list shows the album's three tracks.
		ServiceDriver.await(() -> list(activity).getChildCount() == 3, 10000);
		return activity;
	}

	private static RecyclerView list(AudioplayerActivity activity) {
		return activity.findViewById(R.id.track_list);
	}

	private static TextView rowView(AudioplayerActivity activity, int position, int id) {
		// Only laid-out positions have a view holder; the tests use rows 0 to 2, which start() has
		// waited for.
		return list(activity).findViewHolderForAdapterPosition(position).itemView.findViewById(id);
	}

	@Test
	public void firstStartExpandsTheAlbumAndSavesItSecondStartLoadsIt() {
		AudioplayerActivity activity = start();
		// With no playlist file yet, the first start expands the album arrays and then saves the
		// file.
		ServiceDriver.await(() -> AudioplayerPlaylistManager.readStatus(app) == PlaylistStatus.SAVED, 10000);
		assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
		assertEquals("First Track", rowView(activity, 0, R.id.track_title).getText().toString());

		controller.destroy();
		// Clearing the static playlist makes the second start load the saved file, which leaves
		// the status FRESH.
		AudioplayerPlaylistManager.setCurrentPlaylist(null);
		activity = start();
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
		assertEquals("Third Track", rowView(activity, 2, R.id.track_title).getText().toString());
	}

	@Test
	public void choosingATrackDownloadsIt() {
		final AudioplayerActivity activity = start();
		rowView(activity, 1, R.id.track_title).performClick();
		ServiceDriver.await(() -> "DOWNLOADED".equals(rowView(activity, 1, R.id.track_status).getText().toString()),
				10000);
		// The cache keys a track by its full URL on the audio server.
		final String path = ServiceDriver.service(AudioCacheService.class).getFilePath(server + "/audio/track2.wav");
		// The downloaded file must be as long as the served file.
		assertEquals(new File("stubs/audio/track2.wav").length(), new File(path).length());
		// Choosing one row leaves the others READY.
		assertEquals("READY", rowView(activity, 0, R.id.track_status).getText().toString());
	}

	@Test
	public void portraitKeepsTheColumnCount() {
		final AudioplayerActivity activity = start();
		assertEquals(2, ((GridLayoutManager) list(activity).getLayoutManager()).getSpanCount());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land")
	public void landscapePicksTheColumnsNearestThePortraitWidth() {
		final AudioplayerActivity activity = start();
		final RecyclerView list = list(activity);
		// The landscape column count is applied after the first layout, so the test waits for it
		// to leave 2.
		ServiceDriver.await(() -> ((GridLayoutManager) list.getLayoutManager()).getSpanCount() != 2, 10000);
		// Portrait columns are 360 / 2 = 180 wide; 640 / 4 = 160 comes nearest.
		assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
		// Attached again, the grid starts from the desired 2 columns, not from the 4 it picked.
		final ViewGroup parent = (ViewGroup) list.getParent();
		// Detaching and attaching again, then running the main looper, checks the count is worked
		// out afresh and comes out the same.
		parent.removeView(list);
		parent.addView(list);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
	}

	private AlertDialog awaitInfoDialog(AudioplayerActivity activity, int position) {
		rowView(activity, position, R.id.track_info).performClick();
		// The dialog shows at once, before the lookup answers; infoDialogShown is set only once
		// its content has arrived.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ServiceDriver.await(() -> activity.infoDialogShown, 10000);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	@Test
	public void aTitleInTheCatalogShowsItsInfo() {
		final AudioplayerActivity activity = start();
		final AlertDialog dialog = awaitInfoDialog(activity, 0);
		final String message = shadowOf(dialog).getMessage().toString();
		assertTrue(message, message.contains("Placeholder Band"));
		assertTrue(message, message.contains("Sample Album"));
		assertTrue(message, message.contains("Rock"));
		assertEquals("Rock", activity.infoGenre);

		// A second lookup in the same activity shows the second title's info.
		dialog.dismiss();
		// Runs the dismissal on the main looper before the second lookup starts.
		shadowOf(Looper.getMainLooper()).idle();
		final String second = shadowOf(awaitInfoDialog(activity, 1)).getMessage().toString();
		assertTrue(second, second.contains("Second Track"));
		assertTrue(second, second.contains("Blues"));
	}

	@Test
	public void aTitleNotInTheCatalogShowsTheItemsOwnInfo() {
		final AudioplayerActivity activity = start();
		final AlertDialog dialog = awaitInfoDialog(activity, 2);
		assertEquals("Third Track", activity.infoTitle);
		assertEquals("track3.wav", activity.infoPath);
		// A title missing from the catalog shows the item's own title and file with an empty
		// artist.
		assertEquals("", activity.infoArtist);
		assertTrue(shadowOf(dialog).getMessage().toString().contains("track3.wav"));
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		// Dismissing the dialog clears infoDialogShown.
		assertFalse(activity.infoDialogShown);
	}

	@Test
	public void anUnreachableServerToastsAndKeepsTheMessage() throws Exception {
		final int closedPort;
		// Binding port 0 and closing the socket leaves a port that has just been free, so the
		// lookup is expected to find nothing listening there.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(AudioplayerActivity.PREF_LOOKUP_SERVER, "http://localhost:" + closedPort + "/lookup").commit();
		final AudioplayerActivity activity = start();
		rowView(activity, 0, R.id.track_info).performClick();
		ServiceDriver.await(() -> ShadowToast.getLatestToast() != null, 10000);
		// A failed lookup toasts this message, keeps the error text and shows no dialog.
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertNotNull(activity.lookupErrorText);
		assertFalse(activity.infoDialogShown);
	}

	@Test
	public void onlyErrorCodesMinusThreeAndMinusOneAreKept() {
		final AudioplayerActivity activity = start();
		final AudioItem item = new AudioItem("Title", "file.wav", "", "");
		// Calls the activity's item callback directly with chosen codes, without any lookup.
		final GracenoteLookupTask.ItemCallback callback = new AudioplayerActivity$16(activity, item);
		callback.onError("kept", GracenoteLookupTask.ERROR_UNREADABLE_ANSWER);
		// Code -2 must leave the kept text unchanged.
		callback.onError("dropped", -2);
		assertEquals("kept", activity.lookupErrorText);
		callback.onError("kept too", GracenoteLookupTask.ERROR_NO_ANSWER);
		// A later kept code replaces the text again.
		assertNotEquals("kept", activity.lookupErrorText);
	}
}
