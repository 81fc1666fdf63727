/*
 * Exercises the autotracing at several levels: a whole JSON netlist through Autotracing, RES/CAP
 * placement through AuxilaryAutotracingPAIS, and direct searches on the global graph, including
 * critical paths and an existing configuration read by ProjectRecovery. The placed, net and pin
 * helpers build the nodes, two-port networks and AOP pin references. The graph tests depend on
 * call order: a search with apply false leaves its traces pending, so applyChanges must run before
 * the next search to drop or commit them.
 */
package ru.brineza.configurable.autotracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import ru.brineza.configurable.autotracing.Data.BlockMap.BlockReference;
import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;
import ru.brineza.configurable.autotracing.Interfaces.DeikstraResponse;
import ru.brineza.configurable.autotracing.Interfaces.ITraceable;
import ru.brineza.configurable.autotracing.LowLevel.GlobalGraphRefactored;
import ru.brineza.configurable.autotracing.PAIS.AuxilaryAutotracingPAIS;
import ru.brineza.configurable.autotracing.Service.Accessory;
import ru.brineza.configurable.autotracing.Service.ProjectRecovery.ProjectRecovery;
import ru.brineza.configurable.autotracing.Service.Translator;
import ru.brineza.configurable.autotracing.SpecificStructures.Network;
import ru.brineza.configurable.autotracing.SpecificStructures.Node;
import ru.brineza.configurable.autotracing.SpecificStructures.PortDummy;

public class AutotracingTest {

	@Test
	public void sampleNetlistIsRoutedAndTranslated() throws Exception {
		Autotracing autotracing = new Autotracing();
		assertTrue(autotracing.invokeAutotracing(new String(Files.readAllBytes(new File("stubs/sample-netlist.json").toPath()),
				StandardCharsets.UTF_8)));
		// The results are one key per line, so splitting on the line separator gives the key list.
		List<String> keys = Arrays.asList(autotracing.getResults().split(System.lineSeparator()));
		// c_out first took CB_1 H2-V1 (10010); critical_fb took that line, so c_out went round
		// through the multiplexer (13000, 13001).
		assertTrue(keys.containsAll(Arrays.asList("10020", "11000", "13000", "13001", "22001", "22002", "7F000", "7F010", "7F011")));
		assertFalse(keys.contains("10010"));
		// Each key is four upper-case hex digits followed by a digit from 0 to 7.
		assertTrue(keys.stream().allMatch(key -> key.matches("[0-9A-F]{4}[0-7]")));
		File file = File.createTempFile("keys", ".txt");
		Accessory.write(file.getPath(), autotracing.getResults());
		// Writes the keys to a temporary file and reads them back with Translator; summing the
		// keys over every line of the true address map must give the same count as the result
		// list.
		assertEquals(keys.size(), new Translator(file.getPath()).getTrueAddressMap().values().stream()
				.mapToInt(line -> line.getListOfLineKeys().size()).sum());
		file.delete();
	}

	/**
	 * The test fails if both runs together take longer than 30 seconds.
	 */
	@Test(timeout = 30000)
	public void unroutableNetlistGivesFalse() {
		// both nets end on AOP_25
		assertFalse(new Autotracing().invokeAutotracing("{\"modules\": {"
				+ "\"i1\": {\"type\": \"INPUT\", \"parameters\": {\"inout\": 19}},"
				+ "\"i2\": {\"type\": \"INPUT\", \"parameters\": {\"inout\": 21}},"
				+ "\"o1\": {\"type\": \"OUTPUT\", \"parameters\": {\"inout\": 25}},"
				+ "\"o2\": {\"type\": \"OUTPUT\", \"parameters\": {\"inout\": 25}}},"
				+ "\"netlist\": {\"a\": {\"nodes\": {\"i1\": [\"OUT\"], \"o1\": [\"IN\"]}},"
				+ "\"b\": {\"nodes\": {\"i2\": [\"OUT\"], \"o2\": [\"IN\"]}}}}"));
		// no net has a placed node to start from
		assertFalse(new Autotracing().invokeAutotracing("{\"modules\": {\"r1\": {\"type\": \"RES\"}, \"c1\": {\"type\": \"CAP\"}},"
				+ "\"netlist\": {\"rc\": {\"nodes\": {\"r1\": [\"P1\"], \"c1\": [\"C1\"]}}}}"));
	}

	/**
	 * Builds a node that already has an address, which Network.getStartingPort needs to pick a
	 * port to start from.
	 */
	private static Node placed(String name, String addr) {
		Node node = new Node(name);
		node.setAddr(addr);
		return node;
	}

	/**
	 * Ports are added in argument order, so with a placed first node the first port is the
	 * starting port.
	 */
	private static Network net(String name, Node first, String firstPort, Node second, String secondPort) {
		Network network = new Network(name);
		network.getPorts().add(new PortDummy(firstPort, first));
		network.getPorts().add(new PortDummy(secondPort, second));
		return network;
	}

	@Test
	public void resAndCapTakeThePartOfTheReachedPort() {
		// These four nodes have no address, so the autotracing has to choose their element and
		// part.
		Node resLeft = new Node("RES");
		Node resRight = new Node("RES");
		Node capLeft = new Node("CAP");
		Node capRight = new Node("CAP");
		// LinkedHashSet keeps n1 to n4 in order, which the expected addresses below depend on: the
		// first RES takes _R1, the next one _R2.
		Set<Network> nets = new LinkedHashSet<>(Arrays.asList(
				net("n1", placed("INPUT", "AOP_19"), "OUT", resLeft, "P1"),
				net("n2", placed("INPUT", "AOP_23"), "OUT", resRight, "P3"),
				net("n3", placed("OUTPUT", "AOP_21"), "IN", capLeft, "C2"),
				net("n4", placed("OUTPUT", "AOP_25"), "IN", capRight, "C4")));
		AuxilaryAutotracingPAIS auxilaryAutotracing = new AuxilaryAutotracingPAIS();
		assertTrue(auxilaryAutotracing.startAutotracing(nets));
		// _R1 reached at PO from a left port: part 2; RS1_R1 is then taken, so the next RES goes
		// to _R2, reached at PQ from a right port: part 5. The same for CAP with PX and PV.
		assertEquals("RS1_R1 2", resLeft.getAddr() + " " + resLeft.getPart());
		assertEquals("RS1_R2 5", resRight.getAddr() + " " + resRight.getPart());
		assertEquals("CP1_C1 2", capLeft.getAddr() + " " + capLeft.getPart());
		assertEquals("CP1_C2 5", capRight.getAddr() + " " + capRight.getPart());
		// A second run on the same nets, whose nodes now have addresses, throws
		// HardFunctionalException.
		assertThrows(HardFunctionalException.class, () -> auxilaryAutotracing.startAutotracing(nets));
	}

	/**
	 * A reference to one AOP pin at address AOP_n with part 1.
	 */
	private static BlockReference pin(String name, int aop, String port) {
		return new BlockReference(name, "AOP_" + aop, port, (byte) 1, false);
	}

	@Test
	public void criticalPathTakesWhatAnotherNetworkHolds() {
		// The name is only logged; the graph files come from the current configuration.
		ITraceable graph = GlobalGraphRefactored.GlobalFactory.createGlobalGraph("test");
		Network held = new Network("held");
		Network critical = new Network("critical_fb");
		BlockReference cap = new BlockReference("CAP", "CP1_C1", "C1", (byte) 2, false);
		// With apply true, held owns the traces of this path at once.
		assertEquals(Arrays.asList("CB_1010", "CB_2010"), graph.getConfigurationPath(pin("OUTPUT", 21, "IN"), cap, true, held).getKeysList());
		// A plain search goes round the line that held has.
		DeikstraResponse plain = graph.getConfigurationPath(pin("INPUT", 23, "OUT"), pin("OUTPUT", 25, "IN"), false, critical);
		assertEquals(Arrays.asList("CB_1021", "MX_1000", "CB_2001"), plain.getKeysList());
		assertTrue(plain.getBrokenNetworks().isEmpty());
		// Drops the pending detour so the critical search starts from the same state.
		graph.applyChanges(false);
		// A step onto another network's trace costs 1001 instead of 1000, so the two-key path
		// costs at most 2002 and beats the 3000 of the detour; take removes held's traces between
		// elements from the owners and reports held as broken.
		DeikstraResponse taken = graph.getCriticalConfigurationPath(pin("INPUT", 23, "OUT"), pin("OUTPUT", 25, "IN"), critical);
		assertEquals(Arrays.asList("CB_1020", "CB_2000"), taken.getKeysList());
		assertEquals(Collections.singleton(held), taken.getBrokenNetworks());
		// Commits critical's pending traces.
		graph.applyChanges(true);
		// held keeps its ends and is routed again around the taken line.
		assertEquals(Arrays.asList("CB_1011", "MX_1000", "CB_2011"), graph.getConfigurationPath(pin("OUTPUT", 21, "IN"), cap, true, held).getKeysList());
		// copySelf(true) copies the owners, so the committed traces of both networks block this
		// route and the search returns null.
		assertNull(graph.copySelf(true).getConfigurationPath(pin("INPUT", 19, "OUT"), pin("OUTPUT", 25, "IN"), false, held));
		// copySelf(false) starts with no owners or deletions, so the same route takes two keys.
		assertEquals(2, graph.copySelf(false).getConfigurationPath(pin("INPUT", 19, "OUT"), pin("OUTPUT", 25, "IN"), false, held).getKeysList().size());
	}

	@Test
	public void existingConfigurationKeepsRoutesOff() throws Exception {
		File config = File.createTempFile("config", ".txt");
		// Writes three true keys, one per line.
		Accessory.write(config.getPath(), "10000\n11000\nFFFF0\n");
		// Blocks are keyed by address in a TreeMap, so CB_1 comes before CB_2.
		List<Node> blocks = new ArrayList<>(new ProjectRecovery(config.getPath()).getActiveBlocks());
		config.delete();
		assertEquals("CB CB_1 CB CB_2", blocks.get(0).getName() + " " + blocks.get(0).getAddr() + " "
				+ blocks.get(1).getName() + " " + blocks.get(1).getAddr());
		ITraceable graph = GlobalGraphRefactored.GlobalFactory.createGlobalGraph("test");
		Network net = new Network("net");
		// With a null element no address can match, so only chains whose true address contains
		// 11000 are deleted, and the search goes round through MX_1.
		graph.deleteChainByChainElementOrKey(null, "11000");
		assertEquals(Arrays.asList("CB_1021", "MX_1000", "CB_2001"),
				graph.getConfigurationPath(pin("INPUT", 23, "OUT"), pin("OUTPUT", 25, "IN"), false, net).getKeysList());
		// Clears the pending path so it does not hold traces in the next search.
		graph.applyChanges(false);
		// Marks every trace of CB_1 as used by the configuration; isUsable never accepts such a
		// trace, so the search finds no path.
		graph.setElementAsUsed(blocks.get(0).getAddr());
		assertNull(graph.getConfigurationPath(pin("INPUT", 23, "OUT"), pin("OUTPUT", 25, "IN"), false, net));
	}
}
