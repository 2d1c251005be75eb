package com.TorvoVio.aDownloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/** Makes .torrent files for the tests, and waits for what the app's threads report. */
public class TestTorrents
{
	public static final int PIECE_LENGTH = 16384;

	/** A multi-file torrent "name" with the files (relative path to content) and its info-hash. */
	public static String make(File torrentFile, String name, Map<String, byte[]> files) throws Exception
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		List<Object> fileList = new java.util.ArrayList<Object>();
		for (Map.Entry<String, byte[]> file : files.entrySet())
		{
			Map<String, Object> entry = new TreeMap<String, Object>();
			entry.put("length", (long) file.getValue().length);
			entry.put("path", java.util.Arrays.asList((Object[]) file.getKey().split("/")));
			fileList.add(entry);
			all.write(file.getValue());
		}
		byte[] data = all.toByteArray();
		ByteArrayOutputStream pieces = new ByteArrayOutputStream();
		for (int offset = 0; offset < data.length; offset += PIECE_LENGTH)
		{
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(data, offset, Math.min(PIECE_LENGTH, data.length - offset));
			pieces.write(sha1.digest());
		}
		Map<String, Object> info = new TreeMap<String, Object>();
		info.put("files", fileList);
		info.put("name", name);
		info.put("piece length", (long) PIECE_LENGTH);
		info.put("pieces", pieces.toByteArray());
		Map<String, Object> root = new TreeMap<String, Object>();
		root.put("announce", "http://127.0.0.1:6969/announce");
		root.put("announce-list", java.util.Arrays.asList(java.util.Arrays.asList("http://127.0.0.1:6969/announce"),
				java.util.Arrays.asList("udp://127.0.0.1:6970")));
		root.put("comment", "made by the tests");
		root.put("created by", "TestTorrents");
		root.put("creation date", 1700000000L);
		root.put("info", info);
		FileOutputStream out = new FileOutputStream(torrentFile);
		out.write(bencode(root));
		out.close();
		StringBuilder hash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(bencode(info)))
			hash.append(String.format("%02x", b & 0xff));
		return hash.toString();
	}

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
			File target = new File(folder, name + "/" + file.getKey());
			target.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(target);
			out.write(file.getValue());
			out.close();
		}
	}

	@SuppressWarnings("unchecked")
	static byte[] bencode(Object value) throws IOException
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

	/** An IaDownloaderCbk that keeps every call it gets, as method name and arguments. */
	public static class Callback
	{
		public final List<Object[]> calls = new java.util.concurrent.CopyOnWriteArrayList<Object[]>();
		public final IaDownloaderCbk cbk = (IaDownloaderCbk) java.lang.reflect.Proxy.newProxyInstance(
				IaDownloaderCbk.class.getClassLoader(), new Class<?>[] { IaDownloaderCbk.class }, new Handler());

		private class Handler implements java.lang.reflect.InvocationHandler
		{
			private final android.os.Binder binder = new android.os.Binder();

			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
			{
				if (method.getName().equals("asBinder"))
					return binder;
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

	/**
	 * Runs the main looper until condition holds, its clock going on with the real one, so that
	 * delayed messages come when due; the app's own threads go on meanwhile.
	 */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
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
