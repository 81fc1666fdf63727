/*
 * Checks MemoryMap lookups on the getInstance map, then again after marshal writes memory_map.xml
 * under the configuration's memory map root and unmarshal reads it back. assertLookups holds the
 * expected answers for export, import and finding a key's block, with null for unknown blocks,
 * addresses and keys.
 */
package ru.brineza.configurable.autotracing.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import ru.brineza.configurable.autotracing.Configurations.ConfigurationManager;

public class MemoryMapTest {

	private static void assertLookups(MemoryMap map) {
		assertEquals(Arrays.asList("13000", "13001"), map.getTrueAddressForExport("MX_1", "000"));
		assertNull(map.getTrueAddressForExport("MX_1", "777"));
		assertNull(map.getTrueAddressForExport("MX_9", "000"));
		assertEquals("001", map.getInternalAddressForImport("MX_1", "13002"));
		assertEquals("TEST", map.getInternalAddressForImport("MX_1", "10000"));
		assertNull(map.getInternalAddressForImport("MX_9", "13002"));
		assertEquals(new AbstractMap.SimpleEntry<>("CB", "CB_2"), map.getBlockHoldingKey("11032"));
		assertEquals(Collections.singletonList(new AbstractMap.SimpleEntry<>("CB_2", "032")), map.getGlobalAndLocalInternalAddrs("11032"));
		assertNull(map.getGlobalAndLocalInternalAddrs("FFFF0"));
	}

	@Test
	public void memoryMapIsLookedUpAndCachedInXml() throws Exception {
		assertLookups(MemoryMap.getInstance());
		File xml = new File(ConfigurationManager.getCurrentConfiguration().getMemoryMapRoot() + "memory_map.xml");
		try {
			MemoryMap.marshal();
			assertTrue(xml.exists());
			assertLookups(MemoryMap.unmarshal());
		} finally {
			// Deleting in finally removes the XML even after a failed assertion, so the last
			// unmarshal finds no file and is expected to return null.
			xml.delete();
		}
		assertNull(MemoryMap.unmarshal());
	}
}
