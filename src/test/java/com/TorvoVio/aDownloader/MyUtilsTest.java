/*
 * Checks MyUtils's string helpers on fixed inputs, as plain JUnit with no Android runner.
 */
package com.TorvoVio.aDownloader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MyUtilsTest
{
	@Test
	public void anHttpItemIsKnownByTheMd5OfItsUrl()
	{
		assertEquals("900150983cd24fb0d6963f7d28e17f72", MyUtils.toMd5("abc"));
		VideoItem item = new VideoItem("http://127.0.0.1:8080/a.iso", "a.iso");
		assertEquals(MyUtils.toMd5("http://127.0.0.1:8080/a.iso"), item.getHashId());
	}

	@Test
	public void savePathsAreBuiltFromCleanNamesAndParentFolders()
	{
		assertEquals("a_b_c.txt", MyUtils.cleanFileName("a/b:c.txt", "_"));
		// A trailing slash is ignored, and a bare name has no parent, giving "".
		assertEquals("/sdcard/Download", MyUtils.getTorrentParentFolder("/sdcard/Download/Ubuntu/"));
		assertEquals("/sdcard/Download", MyUtils.getTorrentParentFolder("/sdcard/Download/a.iso"));
		assertEquals("", MyUtils.getTorrentParentFolder("a.iso"));
	}

	@Test
	public void sizesReadFromSearchResults()
	{
		// Sizes count in powers of 1024: 1.5 GB is 1.5 * 1024 = 1536 MB; the comma in "12,345" is
		// dropped, and text with no number gives 0.
		assertEquals(1536L * 1024 * 1024, MyUtils.parseFileSize("1.5 GB"));
		assertEquals(700L * 1024 * 1024, MyUtils.parseFileSize("700 MB"));
		assertEquals(12345, MyUtils.parseFileSize("12,345"));
		assertEquals(0, MyUtils.parseFileSize("unknown"));
		// 1536 / 1024 = 1.5, shown with two decimals.
		assertEquals("1.50 KB", MyUtils.fileSizeToString(1536));
	}
}
