package com.melmelor.toupview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * The host's main loop for the tests: ToupView's threads and the camera's listening thread post
 * to it, and it runs what they posted.
 */
public class Host {
	public static void idleUntil(BooleanSupplier done) {
		// Up to 500 rounds of 10 ms, about 5 s. The condition is checked before each sleep, so
		// work already done returns at once.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			// Runs what the threads posted since the last round.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more, since the last round may have been the one that finished.
		assertTrue("timed out", done.getAsBoolean());
	}
}
