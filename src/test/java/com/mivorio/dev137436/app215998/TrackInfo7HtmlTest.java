/*
 * Tests PlaybackCallback.parse on HTML bodies. A well-formed body yields a StreamInfo with six
 * numbers and a song title; a body with too few fields fails with code -1 and a non-numeric field
 * with code -3, and both failures report the URL.
 */
package com.mivorio.dev137436.app215998;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfo7HtmlTest {
	private static final String URL = "http://localhost:8089/stream";

	private StreamInfo info;
	private String error;
	private int code;

	/**
	 * Clears the captured result first, so each assertion sees only what the latest parse passed
	 * to the listener.
	 */
	private void parse(String html) {
		info = null;
		error = null;
		code = 0;
		PlaybackCallback.parse(URL, html, new PlaybackCallback.Listener() {
			@Override
			public void onStreamInfo(StreamInfo streamInfo) {
				info = streamInfo;
			}

			@Override
			public void onFailure(String e, int c) {
				error = e;
				code = c;
			}
		});
	}

	@Test
	public void goodBodyGivesAllFieldsAndKeepsCommasInTheSongTitle() {
		// Six numbers come first and the song title is everything after the sixth comma, so the
		// title's own comma is kept.
		parse("<html><body>12,1,30,500,9,128,Artist - Song, Part 2</body></html>");
		assertNull(error);
		assertEquals(12, info.currentListeners);
		assertEquals(1, info.streamStatus);
		assertEquals(30, info.peakListeners);
		assertEquals(500, info.maxListeners);
		assertEquals(9, info.uniqueListeners);
		assertEquals(128, info.bitrate);
		assertEquals("Artist - Song, Part 2", info.getSongTitle());
	}

	@Test
	public void shortOrNonNumericBodiesFailWithTheirCodes() {
		// The empty string must also fail with code -1.
		String[] shortBodies = { "<html><body>12,1,30</body></html>", "<html><body>Not Found</body></html>", "" };
		for (String body : shortBodies) {
			parse(body);
			assertNull(body, info);
			assertEquals(body, -1, code);
			assertEquals(URL, error);
		}
		parse("<html><body>12,1,many,500,9,128,Song</body></html>");
		assertNull(info);
		assertEquals(-3, code);
		assertEquals(URL, error);
	}
}
