package com.TorvoVio.aDownloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Makes .torrent files for the tests, and waits for what the app's threads report. */
public class TestTorrents
{
	/** A torrent "name" with the files (relative path to content), written to torrentFile; its info-hash. */
	public static String make(File torrentFile, String name, Map<String, byte[]> files) throws Exception
	{
		// The info-hash is computed from these same bytes, so it matches the file written below.
		byte[] torrent = stubs.web.WebStandIn.torrent(name, files);
		FileOutputStream out = new FileOutputStream(torrentFile);
		out.write(torrent);
		out.close();
		return stubs.web.WebStandIn.hash(torrent);
	}

	/**
	 * Takes pairs of path and text; an odd count throws ArrayIndexOutOfBoundsException. The
	 * LinkedHashMap keeps the argument order, which torrent() keeps as the order of files. A
	 * repeated path keeps its first place and its last text.
	 */
	public static Map<String, byte[]> content(String... pathsAndTexts)
	{
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		for (int i = 0; i < pathsAndTexts.length; i += 2)
			files.put(pathsAndTexts[i], pathsAndTexts[i + 1].getBytes());
		return files;
	}

	/** Lays the torrent's files into folder/name as a finished download would. */
	public static void lay(File folder, String name, Map<String, byte[]> files) throws IOException
	{
		for (Map.Entry<String, byte[]> file : files.entrySet())
		{
			// Keys are "/"-separated relative paths, as torrent() splits them; missing folders are
			// made first.
			File target = new File(folder, name + "/" + file.getKey());
			target.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(target);
			out.write(file.getValue());
			out.close();
		}
	}

	/** An IaDownloaderCbk that keeps every call it gets, as method name and arguments. */
	public static class Callback
	{
		/**
		 * Copy-on-write, as the app's threads add calls while the test thread reads them.
		 */
		public final List<Object[]> calls = new java.util.concurrent.CopyOnWriteArrayList<Object[]>();
		public final IaDownloaderCbk cbk = (IaDownloaderCbk) java.lang.reflect.Proxy.newProxyInstance(
				IaDownloaderCbk.class.getClassLoader(), new Class<?>[] { IaDownloaderCbk.class }, new Handler());

		private class Handler implements java.lang.reflect.InvocationHandler
		{
			private final android.os.Binder binder = new android.os.Binder();

			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
			{
				// asBinder is the IInterface method that binder code calls on a callback; it gets
				// a real Binder, not null, and is not recorded.
				if (method.getName().equals("asBinder"))
					return binder;
				// Index 0 is the method name, so argument n sits at index n + 1.
				Object[] call = new Object[(args == null ? 0 : args.length) + 1];
				call[0] = method.getName();
				if (args != null)
					System.arraycopy(args, 0, call, 1, args.length);
				calls.add(call);
				return null;
			}
		}

		/** The last call of method whose first argument is first (any, for null), or null. */
		public Object[] last(String method, Object first)
		{
			for (int i = calls.size() - 1; i >= 0; i--)
				if (calls.get(i)[0].equals(method) && (first == null || first.equals(calls.get(i)[1])))
					return calls.get(i);
			return null;
		}
	}

	/**
	 * Rethrows the interruption unchecked, so this can run inside a BooleanSupplier.
	 */
	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper, its clock going on with the real one, for ms. */
	public static void idleFor(long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Waits until file no longer grows: a download stopped. */
	public static void waitUntilStable(File file) throws InterruptedException
	{
		// The first check compares 0 with the length, so a missing or empty file passes at once.
		// After that, two lengths read at least 300 ms apart must agree.
		long[] sizes = { -1, 0 };
		waitFor(() -> {
			sizes[0] = sizes[1];
			sizes[1] = file.length();
			sleep(300);
			return sizes[0] == sizes[1];
		});
	}

	/**
	 * Runs the main looper until condition holds, its clock going on with the real one, so that
	 * delayed messages come when due; the app's own threads go on meanwhile.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// 20 s in all. Each round moves the looper's clock 20 ms and sleeps 20 ms, so the two
		// clocks stay roughly in step. The condition is checked before any idling.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
