/*
 * Downloads an RSS feed and builds a Channel. parse opens the URL and pull-parses the stream,
 * filling one Item at each closing item tag. The new channel is stored only after the whole
 * document has been read. getChannel returns null until a parse has succeeded.
 */
package com.TorvoVio.aDownloader.ifies;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fetches an RSS 2.0 feed and reads its channel: each item's title, link, enclosure and
 * publication date.
 */
public class RssParser {
	private final String mUrl;
	private Channel mChannel = null;

	public RssParser(String url) {
		mUrl = url;
	}

	public void parse() throws IOException, XmlPullParserException {
		InputStream in = new URL(mUrl).openStream();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// A null encoding lets the parser work it out from the document.
			parser.setInput(in, null);
			Channel channel = new Channel();
			String title = null, link = null, enclosure = null;
			Date date = null;
			boolean inItem = false;
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				// name is null for text events; equals is only called on it for tag events.
				String name = parser.getName();
				if (event == XmlPullParser.START_TAG) {
					if (name.equals("item")) {
						inItem = true;
						// These are reset so that a value from the previous item cannot carry over
						// to an item that lacks it.
						title = link = enclosure = null;
						date = null;
					} else if (name.equals("enclosure") && inItem) {
						enclosure = parser.getAttributeValue(null, "url");
					} else if (name.equals("title") && inItem) {
						// nextText moves the parser to the element's end tag.
						title = parser.nextText().trim();
					} else if (name.equals("link") && inItem) {
						link = parser.nextText().trim();
					} else if (name.equals("pubDate") && inItem) {
						date = parseDate(parser.nextText().trim());
					}
				} else if (event == XmlPullParser.END_TAG && name.equals("item")) {
					inItem = false;
					// The item is added even when fields are missing; those stay null.
					channel.addItem(new Item(title, link, enclosure, date));
				}
			}
			// On an exception the previous channel is kept.
			mChannel = channel;
		} finally {
			in.close();
		}
	}

	private static Date parseDate(String text) {
		try {
			// The feed's pubDate style of date, read with Locale.US so that English day and month
			// names parse on any device. Text that does not match gives null.
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text);
		} catch (ParseException e) {
			return null;
		}
	}

	public Channel getChannel() {
		return mChannel;
	}
}
