/*
 * Robolectric tests that pin the behaviour of a char ring buffer (capacity, overwrite when full,
 * wraparound, end matching, removal until empty), a bit-flag check and a periodic task run on the
 * main looper's paused clock.
 */
package com.mivorio.dev137436.app215998;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.NoSuchElementException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Test
	public void ringBufferBitFlagsAndPeriodicTask() {
		// A buffer watching a stream for an end marker.
		CharRingBuffer buffer = new CharRingBuffer(5);
		assertEquals(8, buffer.remainingCapacity());
		// The 19 chars overflow the 8 slots, so only the last eight, exactly "</title>", remain.
		for (char c : "<title>Song</title>".toCharArray()) {
			buffer.addLast(c);
		}
		assertTrue(buffer.endsWith("</title>"));
		assertTrue(buffer.endsWith("</title>".toCharArray()));
		assertFalse(buffer.endsWith("<title>"));

		// 9 passes the check and 23 fails it.
		assertTrue(BitFlags.isFlagSet(8 | 1));
		assertFalse(BitFlags.isFlagSet(7 | 16));

		final int[] runs = new int[1];
		PeriodicTask task = new PeriodicTask(new Runnable() {
			public void run() {
				runs[0]++;
			}
		});
		task.handler.post(task.repeater);
		// The posted repeater runs three times in one second of looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(3, runs[0]);
		task.task = null;
		// With task set to null, two more seconds add no run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(3, runs[0]);
	}

	@Test
	public void ringBufferWrapsAndOverwrites() {
		CharRingBuffer buffer = new CharRingBuffer(2);
		// An empty buffer peeks as char 0 instead of throwing.
		assertEquals(0, buffer.peekFirst());
		assertEquals(0, buffer.peekLast());
		for (char c : "abcdef".toCharArray()) {
			buffer.addLast(c);
		}
		// Capacity 4: the two oldest chars were overwritten and the content wraps the array end.
		assertEquals(0, buffer.remainingCapacity());
		assertEquals("cdef", buffer.toString());
		assertEquals('c', buffer.peekFirst());
		assertEquals('f', buffer.peekLast());
		// Adding at the front when full overwrites the last char.
		buffer.addFirst('b');
		assertEquals("bcde", buffer.toString());
		assertEquals('b', buffer.removeFirst());
		assertEquals('c', buffer.removeFirst());
		// After two removals the buffer holds "de" with room to spare, so x is prepended without
		// overwriting.
		buffer.addFirst('x');
		assertEquals("xde", buffer.toString());
		assertTrue(buffer.endsWith("de"));
		assertTrue(buffer.endsWith(""));
		assertFalse(buffer.endsWith("xxde"));
		buffer.removeFirst();
		buffer.removeFirst();
		buffer.removeFirst();
		try {
			// Three removals emptied "xde"; a fourth must throw NoSuchElementException.
			buffer.removeFirst();
			throw new AssertionError("removed from an empty buffer");
		} catch (NoSuchElementException expected) {
		}
	}
}
