package com.ixrotra.airbath1;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** What the tests share: the app's AsyncTasks and threads run for real, beside the main looper. */
final class TestSupport {
	private TestSupport() {
	}

	/** Runs the main looper until the condition holds, for at most about 20 s. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue("condition not met in time", condition.getAsBoolean());
	}
}
