/*
 * Searches one torrent site and reports its hits to an ISearchCallback. search URL-encodes the
 * query into QUERYURL, then downloads the page on a background thread through Http, using the
 * proxy from SearchSettings when a host is set. It posts one Message to a Handler made on the
 * calling thread, and the Handler passes either a result list or a SearchException to the
 * callback. parseHtml cuts the page into one chunk per hit, and parseHtmlItem reads each chunk's
 * fields by walking a cursor through fixed markup markers in a set order.
 */
package com.TorvoVio.aDownloader.search.miscSearch;

import android.os.Handler;
import android.os.Message;

import com.TorvoVio.aDownloader.Http;
import com.TorvoVio.aDownloader.search.ISearchAdapter;
import com.TorvoVio.aDownloader.search.ISearchCallback;
import com.TorvoVio.aDownloader.search.SearchException;
import com.TorvoVio.aDownloader.search.SearchResult;
import com.TorvoVio.aDownloader.search.SearchSettings;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class h33tAdapter implements ISearchAdapter {

	private static final String TAG = "h33tAdapter";
	private static final String SORT_COMPOSITE = "H"; // Composite sort
	private static final String SORT_SEEDS = "S";
	/**
	 * The %s receives the already URL-encoded query, and the path asks the site for results
	 * ordered by seeds.
	 */
	private static final String  QUERYURL = "http://h33t.com/search/%s/order_seeds";

	private ISearchCallback callback;
	private SearchSettings settings;

	private int maxResults = 100; // Max number of queries we will return

	public h33tAdapter(ISearchCallback callback, SearchSettings settings) {
		this.callback = callback;
		this.settings = settings;
	}

	@Override
	public void search(final String query, final int siteidx) {
		// A null query returns at once, so the callback is never called for it.
		if (query == null)
			return;

		String url_utf = "";
		// UTF-8 is a charset every Java platform must support, so the catch below is not reached
		// in practice; spaces become "+".
		try {
			url_utf = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}

		final String url = String.format(QUERYURL, url_utf);

		// Handler() binds to the looper of the thread calling search, so that thread needs a
		// Looper, and both callbacks run on it rather than on the worker thread.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message.obtain leaves what at 0, so a successful run falls to the else branch;
				// every failure path sets what to -1 and puts a SearchException in obj.
				if (msg.what == -1)
					callback.onSearchError(h33tAdapter.this, (SearchException) msg.obj);
				else
					callback.onResultsRetrieved(h33tAdapter.this, (List<SearchResult>) msg.obj);
			}
		};

		Thread t = new Thread() {
			public void run() {
				Message msg = Message.obtain();

				try {
					URL iurl = null;
					try {
						iurl = new URL(url);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}

					// A malformed URL returns from run before sendMessage, so neither callback
					// method fires.
					if(iurl == null)
						return;

					Http mHttp = new Http(null, false);
					//设置自动解码
					mHttp.setAutoUngzip(true);

					mHttp.setUserAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
					// The proxy is applied only when a non-empty host is configured; port, type
					// and credentials are read only then.
					if(settings!=null && settings.getProxyHost()!=null && settings.getProxyHost().length()>0)
					{
						mHttp.setProxy(settings.getProxyHost(), settings.getProxyPort(), settings.getProxyType(),
								settings.getProxyUser(), settings.getProxyPassword());
					}

					String page = mHttp.downloadWebpage(iurl, true);

					// A null or empty page counts as a failure, and Http's last error text becomes
					// the error message.
					if (page != null && page.length() != 0){
						List<SearchResult> results = parseHtml(page);
						msg.obj = results;
					}
					else{
						msg.what = -1;
						msg.obj = new SearchException(mHttp.getLastErrorText());
					}
				} catch (ClientProtocolException e) {
					msg.what = -1;
					msg.obj = new SearchException(e.toString());
				} catch (IOException e) {
					msg.what = -1;
					msg.obj = new SearchException(e.toString());
				} catch (SearchException e) {
					msg.what = -1;
					msg.obj = e;
				} catch (Exception e) {
					// This also catches the plain Exception that parseHtml throws around any
					// parsing failure.
					msg.what = -1;
					msg.obj = new SearchException(e.toString());
				}
				handler.sendMessage(msg);
			}
		};
		t.start();
	}

	/**
	 * Splits the page at each "View details" title marker, taking up to maxResults hits. It throws
	 * a plain Exception wrapping any failure, including OutOfMemoryError.
	 */
	protected List<SearchResult> parseHtml(String page) throws Exception {
		try {
			List<SearchResult> results = new ArrayList<SearchResult>();

			String title = "title=\"View details:";
			int msgindex = page.indexOf(title);
			if (msgindex >= 0)
				msgindex += title.length();

			// On the first pass msgindex points just past the first marker; later passes start at
			// the next marker's first character. In both cases the search for the following marker
			// starts past the current one.
			while (msgindex >= 0 && results.size() < maxResults) {
				int nextMsgIndex = page.indexOf(title, msgindex+title.length());

				// Backs up from the marker to the anchor that opens this hit, so each chunk begins
				// with the details link.
				msgindex = page.lastIndexOf("<a href=\"", msgindex);

				if (nextMsgIndex >= 0) {
					// The chunk runs up to the start of the next marker. Its tail also holds the
					// next hit's opening anchor, which parseHtmlItem never reaches because it
					// reads fields in order.
					results.add(parseHtmlItem(page.substring(msgindex, nextMsgIndex)));
					msgindex = nextMsgIndex;
				} else {
					results.add(parseHtmlItem(page.substring(msgindex)));
					break;
				}
			}
			return results;
		} catch (OutOfMemoryError e) {
			throw new Exception(e);
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Each field is found by searching for a marker from where the last field ended. If a marker
	 * is missing, indexOf returns -1 and the next substring or parseInt usually throws, which
	 * parseHtml rethrows.
	 */
	private SearchResult parseHtmlItem(String page) {
		// Built per item with a day/month/four-digit-year pattern; the formatter is never shared
		// between calls.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		// Item order: details link, name, torrent file link, then the
		// date, size, uploader, seeders and leechers cells

		int s;
		int e;
		String subtitle;

		String title = "<a href=\"";
		s = page.indexOf(title, 0) + title.length();
		e = page.indexOf("\" title", s);
		String link = page.substring(s, e);

		title = "title=\"View details: ";
		s = page.indexOf(title, e) + title.length();
		e = page.indexOf("\">", s);
		String name = page.substring(s, e);

		title = "Torrent File\" href=\"";
		s = page.indexOf(title, e) + title.length();
		e = page.indexOf("\"><img", s);
		String torrentFile = page.substring(s, e);


		// The first centred "lista" cell after the torrent link holds the upload date.
		title = "\"center\" class=\"lista\">";
		s = page.indexOf(title, e) + title.length();
		e = page.indexOf("</td>", s);
		String subpart = page.substring(s, e);

		Date date = null;
		try {
			date = df.parse(subpart);
		} 
		catch (ParseException ex) {
			// A date cell that does not match the pattern gives a null date instead of failing the
			// whole item.
			date = null;
		}

		title = "\"center\" class=\"lista\">";
		// Searching from s, inside the date cell, still finds the next cell, because the date
		// cell's own marker lies before s.
		s = page.indexOf(title, s) + title.length();
		e = page.indexOf("</td>", s);
		String size = page.substring(s, e);

		// Uploaded By
		title = "\"center\" class=\"lista\">";
		// The uploader cell is stepped over only to move e past it; its text is not kept.
		s = page.indexOf(title, e) + title.length();
		e = page.indexOf("</td>", s);

		title = "\"center\" class=\"lista\">";
		s = page.indexOf(title, e) + title.length();
		title = "\">";
		// Seed and leech counts sit inside a nested tag, so the cursor skips to that tag's closing
		// quote-bracket and reads up to "</span>".
		s = page.indexOf(title, s) + title.length();
		e = page.indexOf("</span>", s);
		subpart = page.substring(s, e);
		// Non-numeric text throws NumberFormatException, which makes the whole search report an
		// error.
		int seeders = Integer.parseInt(subpart);

		title = "\"center\" class=\"lista\">";
		s = page.indexOf(title, e) + title.length();
		title = "\">";
		s = page.indexOf(title, s) + title.length();
		e = page.indexOf("</span>", s);
		subpart = page.substring(s, e);
		int leechers = Integer.parseInt(subpart);

		return new SearchResult(name, torrentFile, link, size, date, seeders, leechers);
	}

	@Override
	public String buildRssFeedFromSearch(String search) {
		String url_utf = "";
		try {
			url_utf = URLEncoder.encode(search, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
		}

		return String.format(QUERYURL, url_utf);
	}

	@Override
	public String buildWebUrlFromSearch(String search) {
		return buildRssFeedFromSearch(search);
	}

}
