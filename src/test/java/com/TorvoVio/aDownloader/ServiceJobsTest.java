/*
 * Runs the download service in Robolectric and checks four background jobs: holding downloads to
 * the charger, loading an IP filter, fetching that filter from a URL, and restoring tasks after a
 * shutdown. Each test writes preferences and the files mWeb serves, launches the app with TestApp,
 * and then drives the service through its binder, broadcasts and menu items. Results arrive on the
 * service's own threads, so every check polls with TestTorrents.waitFor on a recording callback,
 * toasts, files on storage or the task list.
 */
package com.TorvoVio.aDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.web.WebStandIn;

/** The service's own jobs: download conditions, the IP filter, saving and shutting down. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest
{
	/**
	 * A comment line followed by three name:start-end lines. The loading test expects a count of 3
	 * from it, and the URL test compares the saved file to it. The text is plain ASCII, so its
	 * length in chars equals its length in bytes.
	 */
	private static final String RANGES = "# ranges\nFirst range:1.2.3.0-1.2.3.255\nSecond range:10.0.0.1-10.0.0.9\n"
			+ "Third range:192.168.0.0-192.168.0.255\n";

	private WebStandIn mWeb;
	/**
	 * Set by each test's TestApp.launch call; tearDown stops its engine before stopping mWeb.
	 */
	private TestApp mApp;

	@Before
	public void setUp() throws Exception
	{
		mWeb = new WebStandIn();
	}

	@After
	public void tearDown()
	{
		mApp.stop();
		mWeb.stop();
	}

	private static Context app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Binds straight to the service's onBind binder rather than through the activity, so it works
	 * only after mApp has been launched.
	 */
	private TestTorrents.Callback listen() throws Exception
	{
		TestTorrents.Callback callback = new TestTorrents.Callback();
		IaDownloaderService.Stub.asInterface(mApp.service.get().onBind(new Intent())).registerCallback(callback.cbk);
		return callback;
	}

	@Test
	public void downloadsWaitForTheCharger() throws Exception
	{
		// Written before launch so the service reads the charging-only rule when it starts.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_download_charging_only_key", true).commit();
		byte[] content = new byte[150000];
		new Random(3).nextBytes(content);
		mWeb.putFile("big.bin", content);
		mWeb.setRate(50000);
		mApp = TestApp.launch();
		TestTorrents.Callback callback = listen();
		// a screen whose process died throws from each call until it is dropped; the others still hear
		java.util.concurrent.atomic.AtomicInteger deadCalls = new java.util.concurrent.atomic.AtomicInteger();
		android.os.Binder deadBinder = new android.os.Binder();
		// The proxy returns one fixed Binder for asBinder, so the service can register and later
		// unregister it by that binder. Every other method throws RemoteException, as a dead
		// caller would.
		IaDownloaderCbk dead = (IaDownloaderCbk) java.lang.reflect.Proxy.newProxyInstance(IaDownloaderCbk.class.getClassLoader(),
				new Class<?>[] { IaDownloaderCbk.class }, (proxy, method, args) -> {
					if (method.getName().equals("asBinder"))
						return deadBinder;
					deadCalls.incrementAndGet();
					throw new android.os.RemoteException();
				});
		IaDownloaderService service = IaDownloaderService.Stub.asInterface(mApp.service.get().onBind(new Intent()));
		service.registerCallback(dead);
		// At least one call reaching it shows the service tried the dead callback before it is
		// removed.
		TestTorrents.waitFor(() -> deadCalls.get() > 0);
		service.unregisterCallback(dead);
		// The charger is plugged in before the task is added, so the download can start under the
		// charging-only rule.
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		mApp.addHttpTask(mWeb.url("/files/big.bin"), "big.bin");
		File saved = new File(DroiDownloader.mPrefDefaultDownloadPath, "big.bin");
		TestTorrents.waitFor(() -> saved.length() > 0);

		// unplugged: the running download pauses, and the screens hear why
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		TestTorrents.waitFor(() -> callback.last("onDownloadPausedOnConditions", 1) != null);
		assertEquals(app().getString(R.string.charging_restricted), callback.last("onDownloadPausedOnConditions", 1)[2]);
		// The file stops growing and is still short of 150000 bytes, which shows the transfer
		// really stopped rather than finished.
		TestTorrents.waitUntilStable(saved);
		assertTrue(saved.length() < content.length);

		// plugged in again: it resumes and finishes
		mWeb.setRate(0);
		app().sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		TestTorrents.waitFor(() -> callback.last("onDownloadPausedOnConditions", 0) != null);
		TestTorrents.waitFor(() -> callback.last("onDownloadFinished", null) != null);
		assertTrue(Arrays.equals(content, Files.readAllBytes(saved.toPath())));
	}

	@Test
	public void anIpFilterFileReachesTheEngineRangeByRange() throws Exception
	{
		mApp = TestApp.launch();
		TestTorrents.Callback callback = listen();
		File filter = new File(Environment.getExternalStorageDirectory(), "ipfilter.dat");
		FileOutputStream out = new FileOutputStream(filter);
		out.write("# not ranges\nThis is no range list:abc-def\n".getBytes());
		out.close();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_enable_ip_filtering_key", true)
				.putString("pref_ip_filtering_path_key", filter.getPath()).commit();
		IaDownloaderService service = IaDownloaderService.Stub.asInterface(mApp.service.get().onBind(new Intent()));

		// a file that is not a range list is refused with its message
		service.reloadPreferences();
		TestTorrents.waitFor(() -> app().getString(R.string.ip_filter_data_not_valid).equals(ShadowToast.getTextOfLatestToast()));

		TestTorrents.idleFor(1000);
		out = new FileOutputStream(filter);
		out.write(RANGES.getBytes());
		out.close();
		service.reloadPreferences();
		TestTorrents.waitFor(() -> callback.last("onLoadIpFilterProgress", 100) != null);
		// The report at 100 must carry 3 in its third argument, one for each range line of RANGES;
		// the leading comment line adds none.
		assertEquals(3, callback.last("onLoadIpFilterProgress", 100)[2]);
	}

	@Test
	public void theFilterIsUpdatedFromItsUrl() throws Exception
	{
		// The filter is served gzip-compressed, so the test also shows that the service unpacks it
		// before saving.
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(gz);
		zip.write(RANGES.getBytes());
		zip.close();
		mWeb.putFile("ipfilter.gz", gz.toByteArray());
		File filter = new File(Environment.getExternalStorageDirectory(), "ipfilter.dat");
		// The online-filter preferences go in before launch, so the fetch happens as the service
		// starts, with no reloadPreferences call.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_use_online_filter_key", true)
				.putString("pref_ip_filtering_url_key", mWeb.url("/files/ipfilter.gz"))
				.putString("pref_ip_filtering_path_key", filter.getPath()).commit();
		mApp = TestApp.launch();
		// The length check keeps the read from catching a half-written file, and the byte
		// comparison then checks the content.
		TestTorrents.waitFor(() -> filter.exists() && filter.length() == RANGES.length());
		assertEquals(RANGES, new String(Files.readAllBytes(filter.toPath())));
	}

	@Test
	public void afterShutdownTheTasksComeBack() throws Exception
	{
		mWeb.putFile("small.bin", "small file".getBytes());
		mApp = TestApp.launch();
		mApp.addHttpTask(mWeb.url("/files/small.bin"), "small.bin");
		File torrent = new File(Environment.getExternalStorageDirectory(), "album.torrent");
		String hash = TestTorrents.make(torrent, "Album", TestTorrents.content("01.mp3", "first track"));
		TestTorrents.Callback callback = listen();
		IaDownloaderService service = IaDownloaderService.Stub.asInterface(mApp.service.get().onBind(new Intent()));
		service.parseTorrent(torrent.getPath());
		mApp.waitForDialog("AddTorrentFragment").findViewById(R.id.download_id).performClick();
		TestTorrents.waitFor(() -> mApp.listedNames().containsAll(Arrays.asList("small.bin", "Album")));
		mApp.popupAction("Album", R.string.pause_torrent);
		// Shutdown starts only once the service has reported 8 in the sixth argument for this hash
		// after the pause.
		TestTorrents.waitFor(() -> callback.last("onDownloadProcess", hash) != null
				&& Integer.valueOf(8).equals(callback.last("onDownloadProcess", hash)[5]));

		// Save and shut down: the service ends the process, which the test stands for
		SecurityManager before = System.getSecurityManager();
		// The shutdown ends the process with an exit call. checkExit turns that call into a
		// SecurityException that carries the status, so the test survives and can check it. The
		// empty checkPermission lets everything else through.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission perm)
			{
			}
		});
		try
		{
			shadowOf(mApp.main()).clickMenuItem(DroiDownloader.MENU_SHUTDOWN_ID);
			// This wait never succeeds, so leaving the try block depends on the exit exception.
			TestTorrents.waitFor(() -> false);
		}
		catch (SecurityException exited)
		{
			assertEquals("exit 0", exited.getMessage());
		}
		finally
		{
			System.setSecurityManager(before);
		}

		// A second launch in the same JVM acts as a restarted app. Both tasks must be read back
		// from what the shutdown saved, and Album must still show as paused.
		mApp = TestApp.launch();
		TestTorrents.waitFor(() -> mApp.listedNames().containsAll(Arrays.asList("small.bin", "Album")));
		TestTorrents.waitFor(() -> app().getString(R.string.status_paused).equals(
				((android.widget.TextView) mApp.row("Album").findViewById(R.id.torrent_status)).getText().toString()));
	}
}
