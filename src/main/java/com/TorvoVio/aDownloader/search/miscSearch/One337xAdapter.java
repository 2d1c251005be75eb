/*
 * Runs a torrent-site search for the search framework: search() URL-encodes the query, downloads
 * the result page on a worker thread and delivers either parsed results or an error to the
 * callback through a Handler. parseHtml cuts the page into per-result chunks, and parseHtmlItem
 * reads each chunk's details link, name, seeders, leechers and size from fixed markup. The static
 * downloadAndParseDetailsLink later fetches a details page and extracts the torrent link from it,
 * using the proxy settings of the most recently constructed adapter.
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

public class One337xAdapter implements ISearchAdapter{
	private static String TAG		= "One337xAdapter";

	/**
	 * Each constructor call overwrites this, so the static details lookup always uses the settings
	 * of the last adapter built.
	 */
	private static One337xAdapter mThis = null;   
	private ISearchCallback callback = null;   
	private SearchSettings settings = null; 
	private static String prefix = "http://1337x.org";
	private final static String QUERYURL = "http://1337x.org/search/%s/0/";
	private final static String SORT_SEEDS 		= "S";
	private final static String SORT_COMPOSITE 	= "H";

	private int maxResults = 100;

	public One337xAdapter(ISearchCallback callback, SearchSettings settings) { 
		this.callback = callback; 
		this.settings = settings;
		mThis = this;
	}

	@Override
	public void search(String query, int from) {  
		if (query != null) {  
			String finalizedQuery = "";
			try {
				finalizedQuery = URLEncoder.encode(query, "UTF-8");
			} catch (UnsupportedEncodingException ignore) {}
			
			final String url = String.format(QUERYURL, finalizedQuery) ;
			// A no-argument Handler binds to the Looper of the thread calling search, so the
			// callbacks run there rather than on the worker thread.
			Handler handle = new Handler(){
				@Override 
				public void handleMessage(Message msg) {
					// Message.obtain() leaves what at 0, so any message not marked -1 is treated
					// as a result list.
					if (msg.what == -1) { 
						callback.onSearchError(One337xAdapter.this, (SearchException) msg.obj); 
					} else { 
						callback.onResultsRetrieved(One337xAdapter.this, (List<SearchResult>) msg.obj); 
					} 
				} 
			};  
			Thread t = new Thread() { 
				public void run() {

					Message msg = Message.obtain(); 
					try {
			        	
						URL urlObject = null;
						try {
							urlObject = new URL(url);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}

    					// An unparsable URL ends the thread without sending a message, so the
    					// callback gets neither results nor an error.
    					if(urlObject == null){
    						return;
    					}
						
						Http mHttp = new Http(null, false);
				    	
						mHttp.setAutoUngzip(true);
		        		mHttp.setUserAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
						
		        		// A proxy is applied only when a non-empty host is configured.
		        		if(settings != null && settings.getProxyHost() != null && settings.getProxyHost().length() > 0){
		        			mHttp.setProxy(settings.getProxyHost(),settings.getProxyPort(), settings.getProxyType(), settings.getProxyUser(), settings.getProxyPassword());
		        		}
		        		
						String html = mHttp.downloadWebpage(urlObject, true);
						// An empty or missing page is reported with the HTTP helper's last error
						// text instead of being parsed.
						if(html == null || html.length() == 0){
		    	    		msg.what = -1; 
		    	    		msg.obj = new SearchException(mHttp.getLastErrorText());
						} else {  
							List<SearchResult> result = parseHtml(html);
							msg.obj = result; 
						}
					}catch(ClientProtocolException e){
						msg.what = -1; 
						msg.obj = new SearchException(e.toString()); 
					}catch(IOException e){
						msg.what = -1; 
						msg.obj = new SearchException(e.toString()); 
					} catch (SearchException e) {
						msg.what = -1; 
						msg.obj = e;
					} catch (Exception e) {
						msg.what = -1; 
						msg.obj = new SearchException(e.toString()); 
					} 

					// Sent from the worker thread, the message is queued to the Handler's thread.
					handle.sendMessage(msg); 
				} 
			}; 
			t.start(); 
		}  
	}

	
	/**
	 * Failures inside parsing, including OutOfMemoryError, are rethrown as a plain Exception,
	 * which the search thread turns into a SearchException error.
	 */
	protected  List<SearchResult> parseHtml(String html) throws Exception {
		try{

			List<SearchResult> result = new ArrayList<SearchResult>(); 
	
			String separator = "<div class=\"torrentName\">";
            int index = html.indexOf(separator);
			// With separators at 10 and 500, the first chunk runs from just past 10 up to 500, the
			// second from just past 500 to the end, and then index becomes -1. The loop also stops
			// once 100 results are collected.
			while(index >= 0 && result.size() < maxResults){
				int temp = html.indexOf(separator, index + separator.length());
				if(temp >= 0){
		            String s = html.substring(index + separator.length(),temp);
		            result.add(parseHtmlItem(s));
				}else{
					String s = html.substring(index + separator.length());
		            result.add(parseHtmlItem(s));
				}
				index = temp;
			}
			
			return result;
		} catch (OutOfMemoryError e) {
			throw new Exception(e);
		} catch(Exception e) {
			throw new Exception(e);			
		}
	} 
	
	public static boolean isOne337xAdapterLink(String link){
		return (link != null && link.startsWith(prefix));
	}
	
	/**
	 * The download is synchronous on the caller's thread. The result is "" when no adapter exists,
	 * the URL is malformed, the page is empty or no link is found.
	 */
	public static String downloadAndParseDetailsLink(String details_link){
		String torrentLink = "";
		
		if(mThis == null) 
			return "";
		
		URL urlObject = null;
		try {
			urlObject = new URL(details_link);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if(urlObject == null){
			return "";
		}
		
		Http mHttp = new Http(null, false);
    	
		mHttp.setAutoUngzip(true);
		mHttp.setUserAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
		
		if(mThis.settings != null && mThis.settings.getProxyHost() != null && mThis.settings.getProxyHost().length() > 0){
			mHttp.setProxy(mThis.settings.getProxyHost(),mThis.settings.getProxyPort(), mThis.settings.getProxyType(), mThis.settings.getProxyUser(), mThis.settings.getProxyPassword());
		}
		
		String html = mHttp.downloadWebpage(urlObject, true);
		if(html == null || html.length() == 0){
    		
		} else {  
			// the torrent link follows the magnet link
			int magnetStart = html.indexOf("<a href=\"magnet:") + "<a href=\"".length();
			int magnetEnd = html.indexOf("\"  onclick=", magnetStart);
			if(magnetEnd < 0){
				// Clamping to 0 makes the torrent-link search start from the beginning of the
				// page.
				magnetEnd = 0;
			}
			
			// If no "http:" anchor follows, the link stays empty.
			int torrentStart = html.indexOf("<a href=\"http:", magnetEnd) + "<a href=\"".length();
			int torrentEnd = html.indexOf("\"", torrentStart);
			// A missing http anchor gives -1 + 9 = 8, which is below 9, so the link stays "".
			if (torrentStart >= "<a href=\"".length() && torrentEnd >= 0)
				torrentLink = html.substring(torrentStart, torrentEnd);
		}

		return torrentLink;
	}

	private SearchResult parseHtmlItem(String html){
		//<a href="/torrent/536983/Arrow-S02E02-HDTV-x264-EVOLVE-ettv-eztv/" class="org">Arrow S02E02 HDTV x264-EVOLVE[ettv]-[eztv]</a></div></div></td><td class="coll-2">
		int detailsStart = html.indexOf("><a href=\"") + "><a href=\"".length();
		int detailsEnd = html.indexOf("\" class=\"org\">", detailsStart);
		String details_link = "";
		// If the link markup is absent, details_link stays empty and ends up as the prefix alone.
		if(detailsEnd > 0 && detailsEnd > detailsStart){
			details_link = html.substring(detailsStart, detailsEnd);
		}
		details_link = prefix + details_link;
		//Arrow S02E02 HDTV x264-EVOLVE[ettv]-[eztv]</a></div></div></td><td class="coll-2">
		int nameStart = detailsEnd + "\" class=\"org\">".length();
		int nameEnd = html.indexOf("</a>", nameStart);
		String name = html.substring(nameStart, nameEnd); 
		int seedersStart = html.indexOf("<span class=\"seed\">", nameEnd) + "<span class=\"seed\">".length();
		int seedersEnd = html.indexOf("</span>", seedersStart);
		String seeders = html.substring(seedersStart, seedersEnd); 
		// Non-numeric seeder or leecher text throws NumberFormatException, which fails the whole
		// parse.
		int seeds = Integer.parseInt(seeders);
		int leechersStart = html.indexOf("<span class=\"leech\">", seedersEnd) + "<span class=\"leech\">".length();
		int leechersEnd = html.indexOf("</span>", leechersStart);
		String leechers = html.substring(leechersStart, leechersEnd); 
		int leechs = Integer.parseInt(leechers);
		int sizeStart = html.indexOf("<span class=\"size\">", leechersEnd) + "<span class=\"size\">".length();
		int sizeEnd = html.indexOf("</span>", sizeStart);

	    // The size is kept as the page's text and is not converted to a number.
	    String size = html.substring(sizeStart, sizeEnd); 
	    
		SearchResult searchResult  = new SearchResult(name, details_link, details_link, size,null,seeds,leechs);
	    
		return searchResult;
	}  

	@Override
	public String buildRssFeedFromSearch(String query) {		
		String finalizedQuery = "";
		try {
			// The query is URL-encoded, so "arrow s02" becomes "arrow+s02" and the URL ends in
			// /search/arrow+s02/0/.
			finalizedQuery = URLEncoder.encode(query, "UTF-8");
		} catch (UnsupportedEncodingException ignore) {}
		
		String url = String.format(QUERYURL, finalizedQuery);
		return url;
	}

	@Override
	public String buildWebUrlFromSearch(String query) {
		// The web URL is the same search-page URL as the feed URL.
		return buildRssFeedFromSearch(query);
	}

}
