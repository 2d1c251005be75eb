/*
 * Static helpers used across the app for storage paths and free space, the file-system type, URL
 * and size checks, text and number formatting, lookups by extension, and file copy, unzip and
 * delete. Nothing here keeps state between calls apart from the fixed extension tables. The copy
 * helpers all go through copyStream, which closes both streams it is given, so callers hand over
 * the streams they open.
 */
package com.TorvoVio.aDownloader;

import android.content.Context;
import android.os.Environment;
import android.text.Html;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/**
 * Static helpers for paths, file sizes, ids and file operations shared by the service and the
 * screens.
 */
public class MyUtils {
	private final static String TAG = "MyUtils";

	// file system types reported by GetFsType
	public static final int FS_TYPE_UNKNOWN = 0;
	public static final int FS_TYPE_FAT = 1;
	public static final int FS_TYPE_FUSE = 2;
	public static final int FS_TYPE_OTHER = 3;

	/**
	 * Extensions, compared without case, that isMediaFiles counts as audio or video.
	 */
	private static final String[] MEDIA_EXTS = { "mp3", "wav", "ogg", "flac", "aac", "m4a", "wma", "mp4", "m4v",
			"avi", "mkv", "mov", "wmv", "flv", "3gp", "mpg", "mpeg", "webm", "rmvb", "ts" };
	private static final String[][] MIME_TYPES = { { "mp3", "audio/mpeg" }, { "wav", "audio/x-wav" },
			{ "ogg", "audio/ogg" }, { "flac", "audio/flac" }, { "aac", "audio/aac" }, { "m4a", "audio/mp4" },
			{ "wma", "audio/x-ms-wma" }, { "mp4", "video/mp4" }, { "m4v", "video/mp4" }, { "avi", "video/x-msvideo" },
			{ "mkv", "video/x-matroska" }, { "mov", "video/quicktime" }, { "wmv", "video/x-ms-wmv" },
			{ "flv", "video/x-flv" }, { "3gp", "video/3gpp" }, { "mpg", "video/mpeg" }, { "mpeg", "video/mpeg" },
			{ "webm", "video/webm" }, { "rmvb", "application/vnd.rn-realmedia-vbr" }, { "ts", "video/mp2t" },
			{ "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" }, { "png", "image/png" }, { "gif", "image/gif" },
			{ "txt", "text/plain" }, { "htm", "text/html" }, { "html", "text/html" }, { "pdf", "application/pdf" },
			{ "zip", "application/zip" }, { "apk", "application/vnd.android.package-archive" },
			{ "torrent", "application/x-bittorrent" } };

	/**
	 * withSlash adds a trailing slash only when the path lacks one, so callers can append a
	 * relative name directly.
	 */
	public static String getExternalDir(boolean withSlash) {
		String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (withSlash && !dir.endsWith("/"))
			dir += "/";
		return dir;
	}

	public static String getDefaultSavePath() {
		return getExternalDir(true) + "Download/";
	}

	/** The folder on external storage that holds the databases and the torrent data. */
	public static String getDefaultDataBasePath(Context context) {
		return getExternalDir(true) + "Android/data/" + context.getPackageName() + "/";
	}

	public static long getFreeSpace() {
		return getFreeSpace(getExternalDir(false));
	}

	/** Free bytes on the volume of path, or of its nearest existing parent. */
	public static long getFreeSpace(String path) {
		// A null path falls back to the external storage root. The loop climbs to the nearest
		// existing ancestor, so a save folder not yet created still reports its volume's space; if
		// no ancestor exists the result is 0.
		File file = new File(path == null ? getExternalDir(false) : path).getAbsoluteFile();
		while (file != null && !file.exists())
			file = file.getParentFile();
		return file == null ? 0 : file.getUsableSpace();
	}

	/** The type of the file system that holds path, read from /proc/mounts. */
	public static int GetFsType(String path) {
		String type = null;
		// The longest mount point that is a prefix of path wins: for a path under
		// /storage/emulated/0, a mount at /storage/emulated beats the root mount / because it is
		// longer.
		int longest = -1;
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Each /proc/mounts line holds device, mount point, type and options separated by
				// spaces; lines with fewer than three fields are skipped.
				String[] fields = line.split(" ");
				if (fields.length > 2 && path.startsWith(fields[1]) && fields[1].length() > longest) {
					longest = fields[1].length();
					type = fields[2];
				}
			}
			reader.close();
		} catch (IOException e) {
			// An unreadable mounts file and a path with no matching mount both report unknown.
			return FS_TYPE_UNKNOWN;
		}
		if (type == null)
			return FS_TYPE_UNKNOWN;
		if (type.equals("vfat") || type.equals("msdos"))
			return FS_TYPE_FAT;
		// fuse-based mounts and sdcardfs are grouped as one kind.
		if (type.startsWith("fuse") || type.equals("sdcardfs"))
			return FS_TYPE_FUSE;
		return FS_TYPE_OTHER;
	}

	public static boolean isHttpURL(String url) {
		return url != null && (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"));
	}

	/** The id of an HTTP item: the MD5 of its URL in lower-case hex. */
	public static String toMd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			// Masking with 0xff stops negative bytes printing sign-extended, so each byte gives
			// exactly two hex digits and a digest gives 32 characters.
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		} catch (Exception e) {
			// On any failure the input itself is returned as the id.
			return text;
		}
	}

	/** name with each character that a file name cannot hold replaced by replacement. */
	public static String cleanFileName(String name, String replacement) {
		// Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe and
		// control characters 0 to 31 are each replaced separately, so "a:b?" with "_" becomes
		// "a_b_"; surrounding spaces are then trimmed.
		return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", replacement).trim();
	}

	/** The folder that holds path: all of it before its last "/". */
	public static String getTorrentParentFolder(String path) {
		if (path == null)
			return null;
		// Trailing slashes go first, keeping a lone "/": "/a/b/" becomes "/a/b" and yields "/a";
		// "/a" yields "/"; a name with no slash yields an empty string.
		while (path.length() > 1 && path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		int pos = path.lastIndexOf('/');
		return pos < 0 ? "" : (pos == 0 ? "/" : path.substring(0, pos));
	}

	public static String fileSizeToString(long size) {
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		double value = size;
		int unit = 0;
		// Divides by 1024 until the value is below 1024 or the unit is TB: 1536 gives "1.50 KB".
		// Below 1024 the exact integer is kept, as in "500 B".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return (unit == 0 ? String.valueOf(size) : floatToStr((float) value, 2)) + " " + units[unit];
	}

	public static String floatToStr(float value, int decimals) {
		return String.format("%." + decimals + "f", value);
	}

	/** seconds as [d ]hh:mm:ss; hours are left out below one hour unless alwaysHours. */
	public static String secondsToHMS(long seconds, boolean alwaysHours, boolean withDays) {
		// Without withDays the hours keep counting past 24. With it, 90061 seconds split into 1
		// day and 3661 seconds, giving "1d 01:01:01"; 75 seconds without alwaysHours give "01:15".
		long days = withDays ? seconds / 86400 : 0;
		seconds -= days * 86400;
		long hours = seconds / 3600, minutes = (seconds % 3600) / 60, secs = seconds % 60;
		String hms = (hours > 0 || alwaysHours) ? String.format("%02d:%02d:%02d", hours, minutes, secs)
				: String.format("%02d:%02d", minutes, secs);
		return days > 0 ? days + "d " + hms : hms;
	}

	public static String htmlToStr(String html) {
		return html == null ? null : Html.fromHtml(html).toString();
	}

	public static String getMimeTypeForExt(String ext) {
		for (String[] type : MIME_TYPES)
			if (type[0].equalsIgnoreCase(ext))
				return type[1];
		return "*/*";
	}

	public static boolean isMediaFiles(String fileName) {
		// The extension is whatever follows the last dot, so "clip.MKV" is media and a name with
		// no dot is not.
		int pos = fileName.lastIndexOf('.');
		if (pos < 0)
			return false;
		String ext = fileName.substring(pos + 1);
		for (String media : MEDIA_EXTS)
			if (media.equalsIgnoreCase(ext))
				return true;
		return false;
	}

	/** path itself when nothing stands there, else the name with " (n)" before its extension. */
	public static String uniqueFileName(String path) {
		if (!new File(path).exists())
			return path;
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		// When no dot follows the last slash, or the only dot starts the name as in "/x/.hidden",
		// the counter goes at the end instead: "/x/.hidden (1)".
		if (dot <= slash + 1)
			dot = path.length();
		// Tries n = 1, 2 and so on until a name is free: if "/d/a.mp4" is taken it gives "/d/a
		// (1).mp4", then "/d/a (2).mp4".
		for (int n = 1;; n++) {
			String candidate = path.substring(0, dot) + " (" + n + ")" + path.substring(dot);
			if (!new File(candidate).exists())
				return candidate;
		}
	}

	/** The index-th token of text split at separator, or "" when there are fewer. */
	public static String getToken(String text, String separator, int index) {
		// The separator is quoted so it matches literally rather than as a regex, and limit -1
		// keeps trailing empty tokens: "a|b||" split at "|" has four tokens, and the one at index
		// 3 is "".
		String[] tokens = text.split(java.util.regex.Pattern.quote(separator), -1);
		return index < tokens.length ? tokens[index].trim() : "";
	}

	public static String readStringFile(String path) {
		try {
			FileInputStream in = new FileInputStream(path);
			// The buffer is sized from the file's current length and filled until full or end of
			// stream; only the bytes actually read are decoded as UTF-8.
			byte[] data = new byte[(int) new File(path).length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0)
					break;
				read += n;
			}
			in.close();
			return new String(data, 0, read, "UTF-8");
		} catch (IOException e) {
			// Any read failure, including a missing file, yields an empty string.
			return "";
		}
	}

	/** Bytes in a size such as "1.5 GB", "700 MB" or "12345"; 0 when it can't be read. */
	public static long parseFileSize(String size) {
		if (size == null)
			return 0;
		// find takes the first number anywhere in the text, followed by an optional K, M, G or T,
		// an optional i and an optional B, ignoring case.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("([0-9.,]+)\\s*([KMGT]?)i?B?",
				java.util.regex.Pattern.CASE_INSENSITIVE).matcher(size.trim());
		if (!m.find())
			return 0;
		try {
			// Commas are dropped as thousands separators, so "1,024" is 1024.
			double value = Double.parseDouble(m.group(1).replace(",", ""));
			// The unit's place in "KMGT" plus one gives the power of 1024: "1.5 GB" gives power 3
			// and 1.5 × 1024³ = 1610612736 bytes; "700 MB" gives 734003200.
			int power = m.group(2).isEmpty() ? 0 : "KMGT".indexOf(m.group(2).toUpperCase()) + 1;
			return (long) (value * Math.pow(1024, power));
		} catch (NumberFormatException e) {
			// A match such as "1.2.3" fails to parse and counts as 0.
			return 0;
		}
	}

	public static boolean unGzipFile(String gzipPath, String outputPath) {
		try {
			InputStream in = new GZIPInputStream(new FileInputStream(gzipPath));
			OutputStream out = new FileOutputStream(outputPath);
			copyStream(in, out);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean copyFile(File source, String target) {
		try {
			copyStream(new FileInputStream(source), new FileOutputStream(target));
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static void copyDirectory(File source, File target) throws IOException {
		if (source.isDirectory()) {
			// The target folder is created along with its parents when missing; if that fails, the
			// whole copy aborts with an IOException.
			if (!target.exists() && !target.mkdirs())
				throw new IOException("cannot create " + target);
			String[] children = source.list();
			// Recurses into each child under the same name in target; a null listing is treated as
			// empty.
			for (int i = 0; children != null && i < children.length; i++)
				copyDirectory(new File(source, children[i]), new File(target, children[i]));
		} else {
			copyStream(new FileInputStream(source), new FileOutputStream(target));
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			// Both streams are closed here even when copying fails, so callers must not reuse
			// them.
			in.close();
			out.close();
		}
	}

	public static void DeleteRecursive(String path) {
		File file = new File(path);
		// listFiles is null for a plain file or a missing path, so the loop only descends into
		// folders. Children go first so each folder is empty when its own delete runs.
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			DeleteRecursive(children[i].getPath());
		file.delete();
	}

	public static long generateRandomNumber(long min, long max) {
		// nextDouble lies in [0, 1), so the truncated offset runs from 0 to max - min and both
		// bounds can occur: min 1 and max 6 give 1 to 6.
		return min + (long) (new Random().nextDouble() * (max - min + 1));
	}

	public static boolean isASCII(String text) {
		// Any character above 0x7f makes the text non-ASCII; an empty string counts as ASCII.
		for (int i = 0; i < text.length(); i++)
			if (text.charAt(i) > 0x7f)
				return false;
		return true;
	}
}
