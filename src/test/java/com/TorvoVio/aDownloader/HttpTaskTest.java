/*
 * Runs HTTP tasks end to end against WebStandIn: retry and finish-notice preferences are written
 * before the app launches, so the service reads them at start. pausedPart brings a download to a
 * paused, partial state that both resume tests build on, and the server's rate and range support
 * are switched between steps to choose how the resume is answered. Each test gets a fresh server
 * and app, both stopped afterwards.
 */
package com.TorvoVio.aDownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.web.WebStandIn;

/** HTTP tasks from the add-task dialog, served by the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest
{
	private WebStandIn mWeb;
	private TestApp mApp;

	@Before
	public void setUp() throws Exception
	{
		mWeb = new WebStandIn();
		// Two tries, one second apart, as the last test counts them, and a notice when a download
		// finishes.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_max_error_retry_key", "2").putString("pref_error_retry_interval_key", "1")
				.putBoolean("pref_notify_finished_open_key", true).commit();
		mApp = TestApp.launch();
	}

	@After
	public void tearDown()
	{
		mApp.stop();
		mWeb.stop();
	}

	private String status(String name)
	{
		return ((TextView) mApp.row(name).findViewById(R.id.torrent_status)).getText().toString();
	}

	/** Starts big.bin slowly and pauses it part way; returns the partial file. */
	private File pausedPart(byte[] content) throws Exception
	{
		// A fixed seed gives the same bytes on every run, so the finished file can be compared
		// byte for byte.
		new Random(7).nextBytes(content);
		mWeb.putFile("big.bin", content);
		// The slowed server leaves time to catch the download part way and pause it.
		mWeb.setRate(50000);
		mApp.addHttpTask(mWeb.url("/files/big.bin"), "big.bin");

		// progress shows in the list while it downloads
		TestTorrents.waitFor(() -> {
			// Strictly between 0 and 100 shows the pause lands before the end.
			int progress = ((ProgressBar) mApp.row("big.bin").findViewById(R.id.torrent_progress)).getProgress();
			return progress > 0 && progress < 100;
		});
		mApp.popupAction("big.bin", R.string.pause_torrent);
		TestTorrents.waitFor(() -> status("big.bin").equals(mApp.main().getString(R.string.status_paused)));
		// the partial file stops growing
		File saved = new File(DroiDownloader.mPrefDefaultDownloadPath, "big.bin");
		// Waits until the file length stops changing, so the partial size read next no longer
		// moves.
		TestTorrents.waitUntilStable(saved);
		assertTrue(saved.length() > 0 && saved.length() < content.length);
		mWeb.setRate(0);
		return saved;
	}

	@Test
	public void aFileIsDownloadedPausedResumedAndKept() throws Exception
	{
		byte[] content = new byte[200000];
		File saved = pausedPart(content);
		// The partial length taken before resuming is where the resumed range must start; with
		// 80000 bytes kept the request would ask bytes=80000-.
		long partial = saved.length();
		mApp.popupAction("big.bin", R.string.resume_torrent);
		TestTorrents.waitFor(() -> status("big.bin").equals(mApp.main().getString(R.string.status_finished)));
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
		// the resumed request asked only for the rest
		assertEquals("/files/big.bin bytes=" + partial + "-", mWeb.requests.get(mWeb.requests.size() - 1));
		// the row shows the whole size at once; "Notify when finished" notifies
		String size = MyUtils.fileSizeToString(content.length);
		assertEquals(size + " / " + size + " (100.0%)",
				((TextView) mApp.row("big.bin").findViewById(R.id.torrent_size)).getText().toString());
		android.app.NotificationManager notifications = (android.app.NotificationManager) mApp.main().getSystemService(
				android.content.Context.NOTIFICATION_SERVICE);
		assertEquals("big.bin downloaded, tap to open", shadowOf(shadowOf(notifications).getNotification(19)).getContentText());

		// under Downloaded, and again once the service starts anew
		mApp.main().getSupportActionBar().setSelectedNavigationItem(4);
		TestTorrents.waitFor(() -> mApp.listedNames().equals(Arrays.asList("big.bin")));
		// The app, its activity and its service are torn down and launched anew, so the Downloaded
		// list that follows comes from what was stored.
		mApp.stop();
		mApp.activity.pause().stop().destroy();
		mApp.service.destroy();
		mApp = TestApp.launch();
		mApp.main().getSupportActionBar().setSelectedNavigationItem(4);
		TestTorrents.waitFor(() -> mApp.listedNames().equals(Arrays.asList("big.bin")));
	}

	@Test
	public void aResumeThatTheServerAnswersWholeWritesTheFileAfresh() throws Exception
	{
		byte[] content = new byte[200000];
		File saved = pausedPart(content);
		// With ranges off the server sends the whole file; the byte-for-byte check shows it was
		// written from the start rather than appended to the part.
		mWeb.setRanges(false);
		mApp.popupAction("big.bin", R.string.resume_torrent);
		TestTorrents.waitFor(() -> status("big.bin").equals(mApp.main().getString(R.string.status_finished)));
		assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void aMissingFileEndsInErrorAfterItsRetries() throws Exception
	{
		mApp.addHttpTask(mWeb.url("/files/missing.bin"), "missing.bin");
		// After the second request the test waits 2500 ms, long enough for a third try one second
		// later to arrive, then checks that none did.
		TestTorrents.waitFor(() -> mWeb.requests.size() == 2);
		TestTorrents.idleFor(2500);
		// the 404 page is no download; pref_max_error_retry_key is 2: two tries, a second apart, then no more
		assertEquals(2, mWeb.requests.size());
		assertEquals(mApp.main().getString(R.string.download_error), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}
}
