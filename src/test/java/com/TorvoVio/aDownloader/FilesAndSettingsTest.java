/*
 * Drives the file browser and the settings screens through a launched TestApp, building each
 * activity from the intent the main screen started, so it is reached the way a menu tap reaches
 * it. Each test fills mApp, and the @After method stops it. Settings screens open straight on one
 * preference fragment, and every change goes through that preference's own change listener before
 * it is written, so a refused value never reaches the shared preferences. The result sent back to
 * the main activity makes it reload the settings, which the test then watches for in the download
 * service and the alarm manager.
 */
package com.TorvoVio.aDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The file browser and the settings screens, opened from the task list's menu. */
@RunWith(RobolectricTestRunner.class)
public class FilesAndSettingsTest
{
	private TestApp mApp;

	@After
	public void stop()
	{
		mApp.stop();
	}

	/**
	 * Reads the name of each row's item; the adapter's items are cast to File, so any other item
	 * type fails here.
	 */
	private static List<String> names(ListView list)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(((File) list.getAdapter().getItem(i)).getName());
		return names;
	}

	@Test
	public void theBrowserListsOpensRemovesAndAddsATorrent() throws Exception
	{
		// The files are made under external storage before the app launches, so the first listing
		// of docs already holds notes, a.txt and album.torrent.
		File docs = new File(Environment.getExternalStorageDirectory(), "Download/docs");
		new File(docs, "notes").mkdirs();
		FileOutputStream out = new FileOutputStream(new File(docs, "a.txt"));
		out.write("hello".getBytes());
		out.close();
		TestTorrents.make(new File(docs, "album.torrent"), "Album", TestTorrents.content("01.mp3", "first track"));
		mApp = TestApp.launch();

		// Menu item 13 starts an activity; the next line builds that started intent as a
		// FilesActivity and runs it through setup.
		shadowOf(mApp.main()).clickMenuItem(13);
		FilesActivity files = Robolectric.buildActivity(FilesActivity.class, shadowOf(mApp.main()).getNextStartedActivity()).setup().get();
		// the preset folder Download, then into docs
		files.getSupportActionBar().setSelectedNavigationItem(3);
		ListView list = (ListView) files.findViewById(R.id.browse_file_list_id);
		// The listing fills in after the click, so the test polls with waitFor instead of
		// asserting at once.
		TestTorrents.waitFor(() -> names(list).contains("docs"));
		// the action bar's dropdown reports its choice late
		TestTorrents.idleFor(500);
		list.performItemClick(null, names(list).indexOf("docs"), names(list).indexOf("docs"));
		TestTorrents.waitFor(() -> names(list).equals(Arrays.asList("notes", "a.txt", "album.torrent")));
		assertTrue(((TextView) files.findViewById(R.id.browse_free)).getText().toString().startsWith(files.getString(R.string.free_space)));

		// a file opens through ACTION_VIEW
		list.performItemClick(null, 1, 1);
		// Position 1 is a.txt in the list above, so the started intent is the one for that file.
		Intent view = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());

		// removed after the confirmation
		final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 1, 1);
		// getMenuInfo is overridden so the fragment reads position 1, a.txt, as the long-pressed
		// row; a bare RoboMenuItem carries no menu info.
		RoboMenuItem remove = new RoboMenuItem(41)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				return info;
			}
		};
		files.getSupportFragmentManager().findFragmentByTag("FileBrowserFragment").onContextItemSelected(remove);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestTorrents.waitFor(() -> names(list).equals(Arrays.asList("notes", "album.torrent")));
		assertFalse(new File(docs, "a.txt").exists());

		// a tapped .torrent opens the add-torrent dialog, and queues
		list.performItemClick(null, 1, 1);
		// With a.txt gone, position 1 is now album.torrent, so the tap opened the add-torrent
		// dialog, and its download button queues the torrent.
		TestApp.waitForDialog(files, "AddTorrentFragment").findViewById(R.id.download_id).performClick();
		TestTorrents.waitFor(() -> libTorrent.getInstance().getTotalDownloads() == 1);
	}

	/**
	 * EXTRA_SHOW_FRAGMENT names a nested class of SettingsActivityHC, so the activity opens on
	 * that one screen instead of its header list.
	 */
	private static PreferenceActivity header(String fragment)
	{
		Intent intent = new Intent().putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
				"com.TorvoVio.aDownloader.SettingsActivityHC$" + fragment);
		return Robolectric.buildActivity(SettingsActivityHC.class, intent).setup().get();
	}

	private static Preference preference(PreferenceActivity settings, String key)
	{
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
		return fragment.findPreference(key);
	}

	/** Sets a preference as its editor does: the change listener may refuse it. */
	private static boolean change(Preference preference, String value)
	{
		// The listener runs first, as the editor's does; when it returns false nothing is written
		// and the caller sees false.
		if (!preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value))
			return false;
		preference.getSharedPreferences().edit().putString(preference.getKey(), value).commit();
		return true;
	}

	@Test
	public void everySettingsScreenOpensAndChangesReachTheApp() throws Exception
	{
		mApp = TestApp.launch();
		shadowOf(mApp.main()).clickMenuItem(DroiDownloader.MENU_SETTINGS_ID);
		// The screen is started for a result; its intent is kept so the same request can be
		// answered later and reused to reopen settings.
		Intent settingsIntent = shadowOf(mApp.main()).getNextStartedActivityForResult().intent;
		assertEquals(SettingsActivityHC.class.getName(), settingsIntent.getComponent().getClassName());
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivityHC.class, settingsIntent).setup().get();
		// Eight headers, one for each screen in the table below.
		assertEquals(8, settings.getListView().getAdapter().getCount());

		String[][] screens = { { "GeneralFragment", "pref_ui_theme_key" }, { "HttpFragment", "pref_max_error_retry_key" },
				{ "LoggingFragment", "pref_enable_logging" }, { "NetworkFragment", "pref_torrent_port_key" },
				{ "PowerCtrlFragment", "pref_battery_limit_key" }, { "RssFragment", "pref_rss_check_interval_key" },
				{ "SecurityFragment", "pref_ip_filtering_url_key" }, { "TransferFragment", "pref_download_limit_key" } };
		for (String[] screen : screens)
			assertNotNull(screen[0], preference(header(screen[0]), screen[1]));

		// invalid values are refused with their message
		PreferenceActivity network = header("NetworkFragment");
		assertFalse(change(preference(network, "pref_torrent_port_key"), "0"));
		assertEquals(network.getString(R.string.value_not_valid), ShadowToast.getTextOfLatestToast());
		PreferenceActivity security = header("SecurityFragment");
		assertFalse(change(preference(security, "pref_ip_filtering_url_key"), "ftp://127.0.0.1/list"));
		assertEquals(security.getString(R.string.url_not_valid), ShadowToast.getTextOfLatestToast());

		// a new download limit reaches the engine once the launcher reloads the settings
		PreferenceActivity transfer = header("TransferFragment");
		// An empty limit is refused with the same message as the port; getString on either
		// activity reads the same resource.
		assertFalse(change(preference(transfer, "pref_download_limit_key"), ""));
		assertEquals(network.getString(R.string.value_not_valid), ShadowToast.getTextOfLatestToast());
		assertTrue(change(preference(transfer, "pref_download_limit_key"), "64"));
		assertTrue(change(preference(header("GeneralFragment"), "pref_ui_theme_key"), "2"));
		// The periodic check flag is written straight into the shared preferences, with no change
		// listener in the way.
		preference(header("RssFragment"), "pref_rss_periodic_check_key").getSharedPreferences().edit()
				.putBoolean("pref_rss_periodic_check_key", true).commit();
		shadowOf(mApp.main()).receiveResult(settingsIntent, android.app.Activity.RESULT_OK, null);
		// The limit was stored as the text 64; the service holds it as 64 * 1024 = 65536.
		TestTorrents.waitFor(() -> DroiDownloaderService.mPrefDownloadLimit == 64 * 1024);
		// and the periodic RSS check is scheduled
		TestTorrents.waitFor(() -> shadowOf((android.app.AlarmManager) mApp.main().getSystemService(
				android.content.Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);

		// the light theme shows on the next screen
		PreferenceActivity again = Robolectric.buildActivity(SettingsActivityHC.class, settingsIntent).setup().get();
		// The theme value "2" set earlier is what should give this light style.
		assertEquals(Integer.valueOf(R.style.Theme_Sherlock_Light_ForceOverflow), shadowOf(again).callGetThemeResId());
	}
}
