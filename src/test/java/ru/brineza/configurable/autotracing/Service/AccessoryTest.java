/*
 * Checks Accessory's static helpers: appending writes, cleaning and UTF-8 reading of a temp file,
 * starting an external program in a working directory, OS detection, and a timer keyed by number.
 * The process test assumes a Linux host with "true" on the path.
 */
package ru.brineza.configurable.autotracing.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import ru.brineza.configurable.autotracing.Exceptions.FunctionalException;

public class AccessoryTest {

	@Test
	public void fileHelpersWriteCleanAndRead() throws Exception {
		File file = File.createTempFile("accessory", ".txt");
		Accessory.write(file.getPath(), "a\n");
		Accessory.write(file.getPath(), "б\n");
		assertEquals("a\nб\n", Accessory.readFile(file.getPath(), StandardCharsets.UTF_8));
		Accessory.cleanFile(file.getPath());
		assertEquals("", Accessory.readFile(file.getPath(), StandardCharsets.UTF_8));
		file.delete();
	}

	@Test
	public void applicationsAreStartedOrRefused() throws Exception {
		assertEquals(0, Accessory.executeApplication(".", new String[] { "true" }).waitFor());
		// A program that cannot be started surfaces as FunctionalException.
		assertThrows(FunctionalException.class, () -> Accessory.executeApplication(".", new String[] { "no-such-program" }));
		assertEquals(Accessory.OSType.Linux, Accessory.getOperatingSystemType());
	}

	@Test
	public void timerGivesTheTimeSinceItsLastCall() throws Exception {
		// The first call for key 7 gives 0; the next gives the time since that call, at least 20
		// after the 20 ms sleep.
		assertEquals(0, Accessory.timeStart(7));
		Thread.sleep(20);
		assertTrue(Accessory.timeStart(7) >= 20);
	}
}
