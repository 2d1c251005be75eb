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

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebStandIn
{
	private final HttpServer mServer;
	private final Map<String, byte[]> mFiles = new ConcurrentHashMap<String, byte[]>();
	/** Each request: its path, then its Range header when it has one. */
	public final java.util.List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<String>();
	/** Bytes a second that a file is sent at; 0 sends at once. */
	private volatile int mRate = 0;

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

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String range = exchange.getRequestHeaders().getFirst("Range");
			requests.add(exchange.getRequestURI().getPath() + (range == null ? "" : " " + range));
			byte[] file = mFiles.get(exchange.getRequestURI().getPath());
			if (file == null)
				send(exchange, 404, null, new byte[0]);
			else
				sendFile(exchange, file);
		}
		finally
		{
			exchange.close();
		}
	}

	/** A file, or the part a Range header asks for (206 with Content-Range). */
	private void sendFile(HttpExchange exchange, byte[] file) throws IOException
	{
		exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
		if (m == null || !m.matches())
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
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length == 0)
			return;
		OutputStream out = exchange.getResponseBody();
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
