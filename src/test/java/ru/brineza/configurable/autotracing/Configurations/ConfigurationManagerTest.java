/*
 * Checks the static core selection: 5400TP035_core gives the PAIS core and its configuration
 * singleton, reset makes a new autotracing system, and a core name that fails keeps the earlier
 * one. Then it routes one net between two placed AOP pins and reads back the keys written.
 */
package ru.brineza.configurable.autotracing.Configurations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;
import ru.brineza.configurable.autotracing.SpecificStructures.Network;
import ru.brineza.configurable.autotracing.SpecificStructures.Node;
import ru.brineza.configurable.autotracing.SpecificStructures.PortDummy;

public class ConfigurationManagerTest {

	@Test
	public void coreSelectionRoutesThroughItsSystem() {
		ConfigurationManager.setConfiguration("5400TP035_core");
		assertEquals(ConfigurationManager.Core.PAIS, ConfigurationManager.getCore());
		assertSame(PAISProjectConfiguration.getPAISProjectConfiguration(), ConfigurationManager.getCurrentConfiguration());
		IAutotracingSystem system = ConfigurationManager.getAutotracingSystem();
		// After the reset getAutotracingSystem returns a different instance.
		ConfigurationManager.resetConfiguration();
		assertNotSame(system, ConfigurationManager.getAutotracingSystem());
		// The failed call leaves the core name set before it.
		assertThrows(HardFunctionalException.class, () -> ConfigurationManager.setConfiguration("5400TP094_core"));
		assertEquals("5400TP035_core", ConfigurationManager.getCoreName());

		Node in = new Node("INPUT");
		in.setAddr("AOP_19");
		Node out = new Node("OUTPUT");
		out.setAddr("AOP_21");
		Network net = new Network("net");
		net.getPorts().add(new PortDummy("OUT", in));
		net.getPorts().add(new PortDummy("IN", out));
		assertTrue(ConfigurationManager.getAutotracingSystem().startAutotracing(Collections.singleton(net)));
		// through CB_1's own V3 line
		assertTrue(ConfigurationManager.getAutotracingSystem().writeResults().toString()
				.startsWith(String.join(System.lineSeparator(), "10002", "10012", "")));
		assertTrue(ConfigurationManager.getAutotracingSystem().getConfigurationKeys().containsAll(
				Arrays.asList("30000", "31001", "7F000")));
	}
}
