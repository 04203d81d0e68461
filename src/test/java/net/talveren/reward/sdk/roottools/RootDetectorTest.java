/*
 * Checks that RootDetector.hasSuBinary agrees with whether any listed folder path plus "su" exists
 * on the machine running the test.
 */
package net.talveren.reward.sdk.roottools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class RootDetectorTest {
	@Test
	public void suBinaryIsFoundWhereverOneOfTheFoldersHoldsIt() {
		// The expected value is read from the host's own files, so the test holds with or without
		// su present.
		boolean present = Arrays.stream(new String[] {"/sbin/", "/system/bin/", "/system/xbin/", "/system/sbin",
				"/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/", "/data/local/xbin/", "/data/local/bin/",
				"/vendor/bin"}).anyMatch(folder -> new File(folder + "su").exists());
		assertEquals(present, RootDetector.hasSuBinary());
	}
}
