/*
 * Checks that getStatusText shows a Tracker's last constructor argument, a count of seconds, as
 * zero-padded hours, minutes and seconds.
 */
package com.TorvoVio.aDownloader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TrackerTest
{
	@Test
	public void theNextAnnounceShowsAsHoursMinutesAndSeconds()
	{
		assertEquals("01:00:00", new Tracker("id", 0, "http://127.0.0.1/announce", 0, 0, 0, 3600).getStatusText(null));
		assertEquals("00:01:00", new Tracker("id", 0, "http://127.0.0.1/announce", 0, 0, 0, 60).getStatusText(null));
		// 3725 seconds is 1 hour (3600), plus 2 minutes (120), plus 5 seconds, which gives
		// 01:02:05.
		assertEquals("01:02:05", new Tracker("id", 0, "http://127.0.0.1/announce", 0, 0, 0, 3725).getStatusText(null));
	}
}
