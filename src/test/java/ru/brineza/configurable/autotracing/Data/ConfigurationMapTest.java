/*
 * Checks ConfigurationMap in both directions: getInternalKeysForNode turns a node's parameter
 * value into internal keys, and FilledDataFile turns a key list back into parameter values. Nodes
 * come from res, which builds a RES node for part 2 at RS1_R1, and both tests use the shared map
 * from getConfiguratonMap.
 */
package ru.brineza.configurable.autotracing.Data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;
import ru.brineza.configurable.autotracing.PAIS.ExportInternalKeysPAIS;
import ru.brineza.configurable.autotracing.SpecificStructures.Node;

public class ConfigurationMapTest {

	/**
	 * Returns a fresh node on every call, so setPart and getAddKeys changes made in one case never
	 * reach the next.
	 */
	private static Node res(String value) {
		Node node = new Node("RES");
		node.setPart((byte) 2);
		node.setAddr("RS1_R1");
		node.getParameters().put("value", value);
		return node;
	}

	@Test
	public void internalKeysOfANode() {
		assertSame(ExportInternalKeysPAIS.getExportInternalKeys(), ExportInternalKeysPAIS.getExportInternalKeys());
		ConfigurationMap map = ConfigurationMap.getConfiguratonMap();
		// always-closed key, then the keys of the parameter's value
		assertEquals(Arrays.asList("20000", "20001", "20002"), map.getInternalKeysForNode(res("20")));
		assertEquals(Arrays.asList("20000"), map.getInternalKeysForNode(res("0")));
		// Value "30" is expected to throw HardFunctionalException, whereas an unknown part below
		// gives an empty list instead.
		assertThrows(HardFunctionalException.class, () -> map.getInternalKeysForNode(res("30")));
		Node unknownPart = res("20");
		unknownPart.setPart((byte) 7);
		assertTrue(map.getInternalKeysForNode(unknownPart).isEmpty());
		Node added = res("0");
		added.getAddKeys().add("010");
		// The added local key "010" is expected back as "20010", ahead of the always-closed
		// "20000".
		assertEquals(Arrays.asList("20010", "20000"), map.getInternalKeysForNode(added));
	}

	@Test
	public void filledDataFilePicksValuesBackFromKeys() {
		ConfigurationMap.DataFile res2 = ConfigurationMap.getConfiguratonMap().getDataFiles().stream()
				.filter(file -> file.getBlockName().equals("RES_2")).findFirst().get();
		// Reverse of the first test: three keys read back as "20", two as "10", and the
		// always-closed key alone as "0".
		assertEquals(Collections.singletonMap("value", "20"),
				new ConfigurationMap.FilledDataFile(res2, Arrays.asList("20000", "20001", "20002")).getParamsWithValues());
		assertEquals(Collections.singletonMap("value", "10"),
				new ConfigurationMap.FilledDataFile(res2, Arrays.asList("20000", "20001")).getParamsWithValues());
		assertEquals(Collections.singletonMap("value", "0"),
				new ConfigurationMap.FilledDataFile(res2, Arrays.asList("20000")).getParamsWithValues());
	}
}
