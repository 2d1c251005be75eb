/*
 * Drives RSS feeds through RssActivity and the background check, with one catalogue feed served by
 * WebStandIn. Started services are only recorded, so each test takes the last started intent and
 * calls AlarmService's onHandleIntent on it, which runs the check at once on the test thread. The
 * first test walks one feed through its whole life in the UI; the second stores three feeds
 * through the service's bound interface and follows the boot receiver, the alarm and the check to
 * what they start and notify. mRss is set only by the first test.
 */
package com.TorvoVio.aDownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.TorvoVio.aDownloader.rss.RssFeedSettings;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.web.WebStandIn;

/** RSS subscriptions on the feed the web stand-in serves, and the periodic check. */
@RunWith(RobolectricTestRunner.class)
public class RssTest
{
	private WebStandIn mWeb;
	private TestApp mApp;
	private RssActivity mRss;

	@Before
	public void setUp() throws Exception
	{
		mWeb = new WebStandIn();
		mApp = TestApp.launch();
	}

	@After
	public void tearDown()
	{
		mApp.stop();
		mWeb.stop();
	}


	private ListView feeds()
	{
		return ((RssIndexFragment) mRss.getSupportFragmentManager().findFragmentByTag("RssIndexFragment")).getListView();
	}

	private RssFeedSettings feed(int position)
	{
		return (RssFeedSettings) feeds().getAdapter().getItem(position);
	}

	/** Taps title in the bar that the feed row's more-actions button opens. */
	private void feedAction(int title)
	{
		// Lays the list out so its first row exists as a child view; feedAction always acts on
		// that first row.
		TestApp.layout(feeds());
		feeds().getChildAt(0).findViewById(R.id.more_actions).performClick();
		TestApp.clickText(shadowOf(mRss.getApplication()).getLatestPopupWindow().getContentView(), mRss.getString(title));
	}

	@Test
	public void aFeedIsAddedRefreshedDownloadedMarkedEditedAndRemoved() throws Exception
	{
		shadowOf(mApp.main()).clickMenuItem(12);
		mRss = Robolectric.buildActivity(RssActivity.class, shadowOf(mApp.main()).getNextStartedActivity()).setup().get();

		shadowOf(mRss).clickMenuItem(101);
		View add = TestApp.waitForDialog(mRss, "RssIndexFragment_AddRssFragment");
		((EditText) add.findViewById(R.id.rss_name_id)).setText("Catalogue");
		// The link is still empty here, so the add is refused and no feed is made.
		add.findViewById(R.id.add_rss_id).performClick();
		// an empty link is refused with its message
		assertEquals(mRss.getString(R.string.name_cannot_empty), ShadowToast.getTextOfLatestToast());
		((EditText) add.findViewById(R.id.rss_link_id)).setText(mWeb.url("/rss/catalogue.xml"));
		add.findViewById(R.id.add_rss_id).performClick();
		TestTorrents.waitFor(() -> feeds().getAdapter().getCount() == 1);

		// Refresh runs AlarmService's forced check, and the list shows its counts
		assertEquals(0, feed(0).getTotal());
		// The new feed has counted no items yet; menu item 102 then starts a service, and the last
		// one started carries the forced check action.
		shadowOf(mRss).clickMenuItem(102);
		java.util.List<Intent> started = shadowOf(mRss).getAllStartedServices();
		Intent check = started.get(started.size() - 1);
		assertEquals("com.TorvoVio.aDownloader.RSS_FORCE_CHECK", check.getAction());
		// Calling onHandleIntent directly runs the check on the test thread instead of on the
		// IntentService's worker.
		Robolectric.buildIntentService(AlarmService.class, check).create().get().onHandleIntent(check);
		TestTorrents.waitFor(() -> feed(0).getTotal() == 3 && feed(0).getNewCount() == 3);

		// refreshing shows its items, newest first, all new
		TestApp.layout(feeds());
		// Layout first so row 0 exists to pass as the clicked view; the tap opens the feed's
		// items.
		feeds().performItemClick(feeds().getChildAt(0), 0, 0);
		RssFragment items = (RssFragment) mRss.getSupportFragmentManager().findFragmentByTag("RssFragment");
		TestTorrents.waitFor(() -> items.getListAdapter() != null && items.getListAdapter().getCount() == 3);
		// The adapter's items here are plain title strings, newest first, so the Server item heads
		// the list.
		assertEquals("Ubuntu Server 12.04", items.getListAdapter().getItem(0));
		// Viewing the items leaves the new count at 3; only mark read clears it.
		TestTorrents.waitFor(() -> feeds().getAdapter().getCount() == 1 && feed(0).getNewCount() == 3);

		// an item downloads through the add-torrent dialog
		items.getListView().performItemClick(null, 2, 2);
		// Position 2 is the third and oldest item, the one the dialog names.
		View addTorrent = TestApp.waitForDialog(mRss, "AddTorrentFragment");
		assertEquals("Debian Netinstall 6", ((TextView) addTorrent.findViewById(R.id.download_name_id)).getText().toString());
		addTorrent.findViewById(R.id.download_id).performClick();
		TestTorrents.waitFor(() -> libTorrent.getInstance().getTotalDownloads() == 1);

		// back to the feeds; mark read clears the new count
		mRss.onBackPressed();
		TestTorrents.waitFor(() -> feeds().isShown());
		feedAction(R.string.mark_read);
		TestTorrents.waitFor(() -> feed(0).getNewCount() == 0);

		// edit, then remove
		feedAction(R.string.edit);
		// Edit reopens the same add dialog, and saving it renames the one feed in place.
		View edit = TestApp.waitForDialog(mRss, "RssIndexFragment_AddRssFragment");
		((EditText) edit.findViewById(R.id.rss_name_id)).setText("Distributions");
		edit.findViewById(R.id.add_rss_id).performClick();
		TestTorrents.waitFor(() -> feed(0).getName().equals("Distributions"));
		feedAction(R.string.remove);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestTorrents.waitFor(() -> feeds().getAdapter().getCount() == 0);

		// a feed made from a search engine's results for a keyword
		shadowOf(mRss).clickMenuItem(101);
		// A second feed built from a search engine instead of a typed link: spinner choice 1 and
		// keyword ubuntu produce the URL checked at the end.
		View engine = TestApp.waitForDialog(mRss, "RssIndexFragment_AddRssFragment");
		((EditText) engine.findViewById(R.id.rss_name_id)).setText("h33t Ubuntu");
		engine.findViewById(R.id.link_from_search_engines_id).performClick();
		((Spinner) engine.findViewById(R.id.spinner_search_engines_id)).setSelection(1);
		((EditText) engine.findViewById(R.id.rss_search_keyword_id)).setText("ubuntu");
		engine.findViewById(R.id.add_rss_id).performClick();
		TestTorrents.waitFor(() -> feeds().getAdapter().getCount() == 1);
		assertEquals("http://h33t.com/search/ubuntu/order_seeds", feed(0).getUrl());
	}

	@Test
	public void thePeriodicCheckAddsAutoDownloadItemsAndNotifiesTheOthers() throws Exception
	{
		// The binder from onBind is wrapped through the AIDL stub, so feeds can be saved without
		// the UI.
		IaDownloaderService service = IaDownloaderService.Stub.asInterface(mApp.service.get().onBind(new Intent()));
		// The three feeds share one URL and start with "NA" where the final loop expects a change;
		// only Auto passes 1 where the others pass 0, and their filter text is Ubuntu, none and
		// Fedora.
		service.saveRssFeedSetting(new RssFeedSettings("", "Auto", mWeb.url("/rss/catalogue.xml"), 0, 1, "", "NA", 0, 0, 0, "", "Ubuntu", 0));
		service.saveRssFeedSetting(new RssFeedSettings("", "Read", mWeb.url("/rss/catalogue.xml"), 0, 0, "", "NA", 0, 0, 0, "", null, 0));
		service.saveRssFeedSetting(new RssFeedSettings("", "None", mWeb.url("/rss/catalogue.xml"), 0, 0, "", "NA", 0, 0, 0, "", "Fedora", 0));
		// Saves land later, so the poll opens a database adapter through an anonymous subclass and
		// waits until three feeds are stored.
		TestTorrents.waitFor(() -> new com.TorvoVio.aDownloader.mydb.MyDbAdapter(mApp.main()) {
			boolean stored()
			{
				return open() && fetchRss() != null && fetchRss().size() == 3;
			}
		}.stored());

		// at boot the periodic check is scheduled; its alarm starts AlarmService
		Context app = RuntimeEnvironment.getApplication();
		// The periodic flag is turned on before the boot receiver runs, since the test expects an
		// alarm from it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_rss_periodic_check_key", true).commit();
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent is read back for its saved intent, which is handed to
		// AlarmReceiver by hand as if the alarm had fired.
		Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		new AlarmReceiver().onReceive(app, fired);
		java.util.List<Intent> started = shadowOf((android.app.Application) app).getAllStartedServices();
		Intent check = started.get(started.size() - 1);
		assertEquals(AlarmService.class.getName(), check.getComponent().getClassName());
		// background data is on, as every Android since 4.0 has it
		shadowOf((android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(true);
		Robolectric.buildIntentService(AlarmService.class, check).create().get().onHandleIntent(check);

		// the auto-download feed's items (its filter keeps Ubuntu's) go to the task list
		Intent addMultiples = shadowOf((android.app.Application) app).getNextStartedActivity();
		assertEquals("com.TorvoVio.aDownloader.AddMultiples", addMultiples.getAction());
		// Only the two Ubuntu items pass the Auto feed's filter, in the feed's own order.
		assertEquals(Arrays.asList("Ubuntu Server 12.04", "Ubuntu Desktop 12.04"),
				addMultiples.getStringArrayListExtra("com.TorvoVio.aDownloader.TorrentNames"));
		// The AddMultiples intent is delivered to the main activity by hand, and the named items
		// then appear in the task list.
		mApp.activity.newIntent(addMultiples);
		TestTorrents.waitFor(() -> mApp.listedNames().containsAll(Arrays.asList("Ubuntu Server 12.04", "Ubuntu Desktop 12.04")));
		// each is a torrent task in the engine, not an HTTP task of its .torrent file
		assertEquals(2, libTorrent.getInstance().getTotalDownloads());

		// a feed that its filter leaves empty is still checked
		com.TorvoVio.aDownloader.mydb.MyDbAdapter db = new com.TorvoVio.aDownloader.mydb.MyDbAdapter(app);
		db.open();
		// Every stored feed, the Fedora one with no matching item included, has its last_time
		// moved off "NA", so each was checked.
		for (com.TorvoVio.aDownloader.mydb.RssFeedDbItem feed : db.fetchRss())
			assertNotEquals(feed.rss_setting_title, "NA", feed.last_time);
		// the other feed's three items are announced
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(6));
		// The expected text is built from the same string resource with a count of 3.
		assertEquals(app.getString(R.string.service_newrssitems_count, 3),
				shadowOf(shadowOf(notifications).getNotification(6)).getContentText().toString());
	}
}
