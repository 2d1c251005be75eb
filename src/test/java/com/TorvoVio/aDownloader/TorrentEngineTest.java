/*
 * Drives DroiDownloaderService under Robolectric through the binder that onBind returns, using a
 * proxy callback that records every call it gets. The test first checks what a .torrent parses to,
 * then queues, pauses and resumes that torrent, and finally lays its content on disk, checking the
 * state code in the torrent's latest onDownloadProcess report after each step. The engine answers
 * from its own threads, so each service call is followed by TestTorrents.waitFor, which runs the
 * main looper until the recorded calls show the expected value.
 */
package com.TorvoVio.aDownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** DroiDownloaderService on the engine stand-in, reached through its AIDL interface. */
@RunWith(RobolectricTestRunner.class)
public class TorrentEngineTest
{
	private ServiceController<DroiDownloaderService> mController;

	@After
	public void shutdown()
	{
		// getInstance is static, so an engine left running by the test is shut down here; the null
		// check skips the call when none is running.
		if (libTorrent.getInstance() != null)
			libTorrent.getInstance().shutdown(0);
	}

	private static Object state(TestTorrents.Callback callback, String hash)
	{
		// call[0] holds the method name, so call[5] is the report's fifth argument, where the
		// state code sits.
		Object[] call = callback.last("onDownloadProcess", hash);
		return call == null ? null : call[5];
	}

	@Test
	public void aTorrentIsParsedQueuedPausedResumedAndSeeds() throws Exception
	{
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File torrent = new File(dir, "album.torrent");
		Map<String, byte[]> files = TestTorrents.content("cd1/01.mp3", "first track", "02.mp3", "second track");
		String hash = TestTorrents.make(torrent, "Album", files);

		mController = Robolectric.buildService(DroiDownloaderService.class).create();
		IaDownloaderService service = IaDownloaderService.Stub.asInterface(mController.get().onBind(new Intent()));
		final TestTorrents.Callback callback = new TestTorrents.Callback();
		service.registerCallback(callback.cbk);

		service.parseTorrent(torrent.getPath());
		// parseTorrent only starts the work; the result comes later through onParseTorrentReady,
		// so the test waits for that call before reading it.
		TestTorrents.waitFor(() -> callback.last("onParseTorrentReady", null) != null);
		Object[] parsed = callback.last("onParseTorrentReady", null);
		assertEquals(torrent.getPath(), parsed[1]);
		assertEquals(hash, parsed[2]);
		assertEquals("Album", parsed[3]);
		// Each file name is prefixed with the torrent name, and files keep the order they were
		// given in content, which uses a LinkedHashMap.
		assertArrayEquals(new String[] { "Album/cd1/01.mp3", "Album/02.mp3" }, (String[]) parsed[5]);
		// The sizes are the byte lengths of the texts: "first track" is 11 bytes and "second
		// track" is 12.
		assertArrayEquals(new long[] { 11, 12 }, (long[]) parsed[6]);

		File folder = new File(dir, "downloads");
		// The int array holds one entry for each of the two files, in the order the parse listed
		// them.
		service.queueTorrentDownload(torrent.getPath(), hash, "Album", new int[] { 1, 1 }, folder + "/Album");
		TestTorrents.waitFor(() -> Integer.valueOf(3).equals(state(callback, hash)));

		service.pauseTorrent(hash);
		TestTorrents.waitFor(() -> Integer.valueOf(8).equals(state(callback, hash)));
		service.resumeTorrent(hash);
		TestTorrents.waitFor(() -> Integer.valueOf(3).equals(state(callback, hash)));

		// the content lies complete in the save folder: finished, then seeding
		TestTorrents.lay(folder, "Album", files);
		// lay writes the files under folder/Album, with the same bytes as the .torrent's pieces,
		// so the engine can find them and move the torrent on to state 5.
		TestTorrents.waitFor(() -> Integer.valueOf(5).equals(state(callback, hash)));
		// The report's eighth argument must then be exactly 1.0; the zero delta allows no
		// rounding.
		assertEquals(1.0f, (Float) callback.last("onDownloadProcess", hash)[8], 0.0f);
	}
}
