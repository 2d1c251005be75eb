/*
 * Stand-in for the outside web hosts that the app reaches: the search sites (1337x.org and
 * h33t.com, their result and details pages), the .torrent links, RSS feeds and plain files to
 * download. A small HTTP server on loopback serving a catalogue of its own; the app reaches the
 * fixed site hosts through its proxy preferences (host 127.0.0.1, this server's port), and other
 * URLs as http://127.0.0.1:PORT/...
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebStandIn
{
	public static final int PIECE_LENGTH = 16384;

	/** One torrent of the catalogue: what the sites list and what its .torrent holds. */
	public static class Entry
	{
		public final int id;
		public final String title;
		public final int seeds;
		public final int leechers;
		public final String date;
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

		Entry(int id, String title, int seeds, int leechers, String date, String... namesAndTexts)
		{
			this.id = id;
			this.title = title;
			this.seeds = seeds;
			this.leechers = leechers;
			this.date = date;
			for (int i = 0; i < namesAndTexts.length; i += 2)
				files.put(namesAndTexts[i], namesAndTexts[i + 1].getBytes());
		}

		public long size()
		{
			long size = 0;
			for (byte[] content : files.values())
				size += content.length;
			return size;
		}

		public String slug()
		{
			return title.replace(' ', '-');
		}
	}

	/** The catalogue that the sites and the feed list. */
	public static final List<Entry> CATALOGUE = Arrays.asList(
			new Entry(101, "Ubuntu Desktop 12.04", 120, 15, "26/04/2012", "README", "desktop image", "ubuntu.iso", "desktop bits"),
			new Entry(102, "Ubuntu Server 12.04", 60, 4, "27/04/2012", "ubuntu-server.iso", "server bits"),
			new Entry(103, "Debian Netinstall 6", 90, 8, "05/02/2011", "debian.iso", "netinstall bits"));

	private final HttpServer mServer;
	private final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();
	/** Each request: its path, then its Range header when it has one. */
	public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/** Bytes a second that a file is sent at; 0 sends at once. */
	private volatile int mRate = 0;
	/** Whether a Range header is honoured; a server that ignores it sends the whole file with 200. */
	private volatile boolean mRanges = true;

	/** Starts on a free loopback port. */
	public WebStandIn() throws IOException
	{
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::handle);
		mServer.setExecutor(Executors.newCachedThreadPool());
		mServer.start();
	}

	public int port()
	{
		return mServer.getAddress().getPort();
	}

	public String url(String path)
	{
		return "http://127.0.0.1:" + port() + path;
	}

	public void stop()
	{
		mServer.stop(0);
	}

	/** Serves content at /files/name. */
	public void putFile(String name, byte[] content)
	{
		mFiles.put("/files/" + name, content);
	}

	public void setRate(int bytesPerSecond)
	{
		mRate = bytesPerSecond;
	}

	public void setRanges(boolean honoured)
	{
		mRanges = honoured;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String range = exchange.getRequestHeaders().getFirst("Range");
			requests.add(exchange.getRequestURI().getPath() + (range == null ? "" : " " + range));
			String path = exchange.getRequestURI().getPath();
			String host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
			Matcher m;
			byte[] file = mFiles.get(path);
			if (file != null)
				sendFile(exchange, file);
			else if ((m = Pattern.compile("/search/([^/]+)/(0/|order_seeds)").matcher(path)).matches())
				send(exchange, 200, "text/html", (host.equals("h33t.com") ? h33tPage(m.group(1)) : page1337x(m.group(1))).getBytes("UTF-8"));
			else if ((m = Pattern.compile("/torrent/(\\d+)/.*").matcher(path)).matches() && entry(m.group(1)) != null)
				send(exchange, 200, "text/html", details1337x(entry(m.group(1))).getBytes("UTF-8"));
			else if ((m = Pattern.compile(".*/(\\d+)\\.torrent").matcher(path)).matches() && entry(m.group(1)) != null)
				send(exchange, 200, "application/x-bittorrent", torrent(entry(m.group(1)).title, entry(m.group(1)).files));
			else if (path.equals("/rss/catalogue.xml"))
				send(exchange, 200, "application/rss+xml", feed().getBytes("UTF-8"));
			else
				send(exchange, 404, "text/html", "<html><body>Not Found</body></html>".getBytes("UTF-8"));
		}
		finally
		{
			exchange.close();
		}
	}

	private static Entry entry(String id)
	{
		for (Entry entry : CATALOGUE)
			if (String.valueOf(entry.id).equals(id))
				return entry;
		return null;
	}

	/** The entries whose title holds every word of the query. */
	private static List<Entry> matching(String query)
	{
		List<Entry> found = new ArrayList<Entry>();
		for (Entry entry : CATALOGUE)
		{
			boolean all = true;
			for (String word : query.replace('+', ' ').toLowerCase().split("\\s+"))
				all &= entry.title.toLowerCase().contains(word);
			if (all)
				found.add(entry);
		}
		return found;
	}

	private static String size(Entry entry)
	{
		return entry.size() + " B";
	}

	/** 1337x's result page: one torrentName block an entry, with seeds, leechers and size. */
	private String page1337x(String query)
	{
		StringBuilder html = new StringBuilder("<html><body><table>");
		for (Entry entry : matching(query))
			html.append("<tr><td><div class=\"torrentName\"><span class=\"icon\"></span><a href=\"/torrent/")
					.append(entry.id).append('/').append(entry.slug()).append("/\" class=\"org\">").append(entry.title)
					.append("</a></div></td><td><span class=\"seed\">").append(entry.seeds)
					.append("</span></td><td><span class=\"leech\">").append(entry.leechers)
					.append("</span></td><td><span class=\"size\">").append(size(entry)).append("</span></td></tr>");
		return html.append("</table></body></html>").toString();
	}

	/** 1337x's details page: the magnet link, then the .torrent link. */
	private String details1337x(Entry entry) throws IOException
	{
		return "<html><body><h1>" + entry.title + "</h1><a href=\"magnet:?xt=urn:btih:" + infoHash(entry)
				+ "&dn=" + entry.slug() + "\"  onclick=\"return true;\">Magnet</a> <a href=\"http://1337x.org/download/"
				+ entry.id + ".torrent\">Torrent</a></body></html>";
	}

	/** h33t's result page: a row an entry, with its .torrent link, date, size, uploader, seeds, leechers. */
	private String h33tPage(String query)
	{
		StringBuilder html = new StringBuilder("<html><body><table>");
		for (Entry entry : matching(query))
		{
			String cell = "<td align=\"center\" class=\"lista\">";
			html.append("<tr><td><a href=\"http://h33t.com/details/").append(entry.id).append("\" title=\"View details: ")
					.append(entry.title).append("\">").append(entry.title).append("</a></td><td><a title=\"Torrent File\" href=\"")
					.append("http://h33t.com/download/").append(entry.id).append(".torrent\"><img src=\"dl.png\"></a></td>")
					.append(cell).append(entry.date).append("</td>").append(cell).append(size(entry)).append("</td>")
					.append(cell).append("uploader</td>").append(cell).append("<span class=\"seeds\">").append(entry.seeds)
					.append("</span></td>").append(cell).append("<span class=\"leech\">").append(entry.leechers)
					.append("</span></td></tr>");
		}
		return html.append("</table></body></html>").toString();
	}

	/** An RSS 2.0 feed of the catalogue, newest first; each enclosure is the entry's .torrent. */
	private String feed() throws IOException
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>Catalogue</title>");
		java.text.SimpleDateFormat in = new java.text.SimpleDateFormat("dd/MM/yyyy");
		java.text.SimpleDateFormat out = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US);
		for (Entry entry : CATALOGUE)
		{
			String date;
			try
			{
				date = out.format(in.parse(entry.date));
			}
			catch (java.text.ParseException e)
			{
				throw new IOException(e);
			}
			xml.append("<item><title>").append(entry.title).append("</title><link>").append(url("/torrent/" + entry.id))
					.append("</link><pubDate>").append(date).append("</pubDate><enclosure url=\"")
					.append(url("/torrents/" + entry.id + ".torrent")).append("\" type=\"application/x-bittorrent\" /></item>");
		}
		return xml.append("</channel></rss>").toString();
	}

	private static String infoHash(Entry entry) throws IOException
	{
		byte[] torrent = torrent(entry.title, entry.files);
		return hash(torrent);
	}

	/** The info-hash of a .torrent: the SHA-1 of its info dictionary, in hex. */
	public static String hash(byte[] torrent) throws IOException
	{
		String text = new String(torrent, "ISO-8859-1");
		// Finds the info dictionary by its key and hashes from there to the last byte but one.
		// This relies on info being the root's last key, which the sorted TreeMap in torrent
		// guarantees, so the dictionary ends just before the root's closing e. A real .torrent
		// with keys after info would not hash correctly here.
		int start = text.indexOf("4:infod") + "4:info".length();
		try
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(torrent, start, torrent.length - 1 - start);
			StringBuilder hex = new StringBuilder();
			for (byte b : sha1.digest())
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
	}

	/** A .torrent of a folder name holding files (relative path to content), bencoded. */
	public static byte[] torrent(String name, Map<String, byte[]> files) throws IOException
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		List<Object> fileList = new ArrayList<Object>();
		for (Map.Entry<String, byte[]> file : files.entrySet())
		{
			Map<String, Object> entry = new TreeMap<String, Object>();
			entry.put("length", (long) file.getValue().length);
			entry.put("path", Arrays.asList((Object[]) file.getKey().split("/")));
			fileList.add(entry);
			all.write(file.getValue());
		}
		byte[] data = all.toByteArray();
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		try
		{
			for (int offset = 0; offset < data.length; offset += PIECE_LENGTH)
			{
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				sha1.update(data, offset, Math.min(PIECE_LENGTH, data.length - offset));
				pieces.write(sha1.digest());
			}
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			throw new IOException(e);
		}
		Map<String, Object> info = new TreeMap<String, Object>();
		info.put("files", fileList);
		info.put("name", name);
		info.put("piece length", (long) PIECE_LENGTH);
		info.put("pieces", pieces.toByteArray());
		Map<String, Object> root = new TreeMap<String, Object>();
		// Every .torrent built here names the same loopback trackers, comment, creator and
		// creation date, unlike a site's real files, so its bytes depend only on the name and the
		// files.
		root.put("announce", "http://127.0.0.1:6969/announce");
		root.put("announce-list", Arrays.asList(Arrays.asList("http://127.0.0.1:6969/announce"),
				Arrays.asList("udp://127.0.0.1:6970")));
		root.put("comment", "made by the tests");
		root.put("created by", "TestTorrents");
		root.put("creation date", 1700000000L);
		root.put("info", info);
		return bencode(root);
	}

	@SuppressWarnings("unchecked")
	private static byte[] bencode(Object value) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (value instanceof Long)
			out.write(("i" + value + "e").getBytes());
		else if (value instanceof String || value instanceof byte[])
		{
			byte[] bytes = value instanceof String ? ((String) value).getBytes("UTF-8") : (byte[]) value;
			out.write((bytes.length + ":").getBytes());
			out.write(bytes);
		}
		else if (value instanceof List)
		{
			out.write('l');
			for (Object item : (List<Object>) value)
				out.write(bencode(item));
			out.write('e');
		}
		else
		{
			out.write('d');
			for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
			{
				out.write(bencode(entry.getKey()));
				out.write(bencode(entry.getValue()));
			}
			out.write('e');
		}
		return out.toByteArray();
	}

	/** A file, or the part a Range header asks for (206 with Content-Range). */
	private void sendFile(HttpExchange exchange, byte[] file) throws IOException
	{
		if (mRanges)
			exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
		String range = exchange.getRequestHeaders().getFirst("Range");
		// Only a single range of the form bytes=from- or bytes=from-to is served as 206. A suffix
		// range such as bytes=-500, or a list of ranges, does not match the pattern and gets the
		// whole file with 200, which HTTP allows a server to do.
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		if (m == null || !m.matches() || !mRanges)
		{
			send(exchange, 200, "application/octet-stream", file);
			return;
		}
		int from = Integer.parseInt(m.group(1));
		int to = m.group(2).isEmpty() ? file.length - 1 : Math.min(Integer.parseInt(m.group(2)), file.length - 1);
		if (from >= file.length)
		{
			exchange.getResponseHeaders().add("Content-Range", "bytes */" + file.length);
			send(exchange, 416, null, new byte[0]);
			return;
		}
		byte[] part = java.util.Arrays.copyOfRange(file, from, to + 1);
		exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
		send(exchange, 206, "application/octet-stream", part);
	}

	private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		if (type != null)
			exchange.getResponseHeaders().add("Content-Type", type);
		// For HttpServer, a length of -1 means no body follows, while 0 would start a chunked
		// body; that is why empty bodies return early below.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length == 0)
			return;
		OutputStream out = exchange.getResponseBody();
		// Pacing is not something a real host does: with a rate set, the body goes out in tenths
		// of that rate, one every 100 ms. For example, a rate of 1000 bytes a second sends
		// 100-byte chunks, 10 chunks a second.
		int chunk = mRate > 0 ? Math.max(1, mRate / 10) : body.length;
		for (int offset = 0; offset < body.length; offset += chunk)
		{
			out.write(body, offset, Math.min(chunk, body.length - offset));
			out.flush();
			if (mRate > 0)
				sleep(100);
		}
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}
}
