/*
 * Runs torrent searches with the search proxy preferences aimed at WebStandIn's port, so each
 * search goes to that one server and shows up in its request list. The disclaimer is accepted up
 * front so the search screen opens straight away. search delivers a query as the search box would,
 * building the activity once and passing later queries to the same instance.
 */
package com.TorvoVio.aDownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.TorvoVio.aDownloader.search.SearchHistoryProvider;
import com.TorvoVio.aDownloader.search.SearchResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.web.WebStandIn;

/** Torrent search on the sites the web stand-in serves, reached through the proxy preferences. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest
{
	private WebStandIn mWeb;
	private TestApp mApp;
	private SearchActivity mSearch;

	@Before
	public void setUp() throws Exception
	{
		mWeb = new WebStandIn();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_search_use_proxy_key", true).putString("pref_proxy_host_key", "127.0.0.1")
				.putString("pref_proxy_port_key", String.valueOf(mWeb.port())).putBoolean("pref_accept_disclaimer_key", true)
				.commit();
		mApp = TestApp.launch();
	}

	@After
	public void tearDown()
	{
		mApp.stop();
		mWeb.stop();
	}

	/** Submits query as the search box does. */
	private void search(String query)
	{
		Intent intent = new Intent(Intent.ACTION_SEARCH).setClass(mApp.main(), SearchActivity.class)
				.putExtra(SearchManager.QUERY, query);
		// The first query creates the activity; after that the same instance gets each query
		// through onNewIntent.
		if (mSearch == null)
			mSearch = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		else
			mSearch.onNewIntent(intent);
	}

	private ListView results()
	{
		return (ListView) mSearch.findViewById(R.id.search_list_id);
	}

	private List<String> titles()
	{
		List<String> titles = new ArrayList<String>();
		// results() is checked each round, so titles gives an empty list while the result list is
		// not in the layout.
		for (int i = 0; results() != null && i < results().getAdapter().getCount(); i++)
			titles.add(((SearchResult) results().getAdapter().getItem(i)).getTitle());
		return titles;
	}

	@Test
	public void searchesSortsAndDownloadsAResult() throws Exception
	{
		// Menu item 11 starts SearchActivity; the test then builds its own instance through
		// search.
		shadowOf(mApp.main()).clickMenuItem(11);
		assertEquals(SearchActivity.class.getName(), shadowOf(mApp.main()).getNextStartedActivity().getComponent().getClassName());

		search("ubuntu");
		TestTorrents.waitFor(() -> titles().size() == 2);
		assertEquals(Arrays.asList("Ubuntu Desktop 12.04", "Ubuntu Server 12.04"), titles());
		// the tip names the engine searched: the settings' default
		assertEquals("1337x", ((TextView) mSearch.findViewById(R.id.search_tip1)).getText().toString());

		// sorted by seeds (most first), by size, by name backwards
		shadowOf(mSearch).clickMenuItem(82);
		// After menu item 82 Desktop leads, after 85 Server leads, and 84 gives Server then
		// Desktop.
		assertEquals("Ubuntu Desktop 12.04", titles().get(0));
		shadowOf(mSearch).clickMenuItem(85);
		assertEquals("Ubuntu Server 12.04", titles().get(0));
		shadowOf(mSearch).clickMenuItem(84);
		assertEquals(Arrays.asList("Ubuntu Server 12.04", "Ubuntu Desktop 12.04"), titles());
		// a row that the sort refilled selects the result it now shows
		TestApp.layout(results());
		((android.widget.CheckBox) results().getChildAt(0).findViewById(R.id.result_check)).setChecked(true);
		// The check lands on row 0, which after the last sort shows Server, so the selection holds
		// the result the row now shows, not the one first drawn there.
		assertEquals("Ubuntu Server 12.04", ((SearchListAdapter) results().getAdapter()).getSelected().get(0).getTitle());

		// the other engine searches again, and its results carry dates
		mSearch.getSupportActionBar().setSelectedNavigationItem(1);
		// One request per search: switching engine makes the second, and the wait holds until the
		// first result carries a date.
		TestTorrents.waitFor(() -> mWeb.requests.size() == 2 && titles().size() == 2
				&& ((SearchResult) results().getAdapter().getItem(0)).getAddedDate() != null);
		assertEquals(2, mWeb.requests.size());
		TestApp.layout(results());
		// The expected text is 26/04/2012 in the default locale's short date format, so the check
		// holds under any locale.
		assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT).format(new java.text.SimpleDateFormat(
				"dd/MM/yyyy").parse("26/04/2012")), ((TextView) results().getChildAt(0).findViewById(R.id.result_date)).getText().toString());

		// a tap downloads the result's .torrent and opens the add-torrent dialog; queuing it adds the task
		results().performItemClick(results().getChildAt(0), 0, 0);
		// Row 0 under the second engine is Desktop, so the dialog is named after it.
		View addTorrent = TestApp.waitForDialog(mSearch, "AddTorrentFragment");
		assertEquals("Ubuntu Desktop 12.04", ((TextView) addTorrent.findViewById(R.id.download_name_id)).getText().toString());
		addTorrent.findViewById(R.id.download_id).performClick();
		TestTorrents.waitFor(() -> libTorrent.getInstance().getTotalDownloads() == 1);

		// no match: an empty result
		search("windows");
		// Waits for at least four requests in all rather than an exact count, then for the list to
		// be empty.
		TestTorrents.waitFor(() -> mWeb.requests.size() >= 4 && titles().isEmpty());

		// the recent queries are the suggestions
		Cursor recent = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://" + SearchHistoryProvider.AUTHORITY + "/suggestions"), null, null, null, "date ASC");
		List<String> queries = new ArrayList<String>();
		while (recent.moveToNext())
			queries.add(recent.getString(recent.getColumnIndex("query")));
		// Sorted by date ascending, the stored queries come back in the order they were searched.
		assertEquals(Arrays.asList("ubuntu", "windows"), queries);
	}

}
