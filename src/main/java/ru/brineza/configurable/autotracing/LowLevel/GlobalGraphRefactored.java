package ru.brineza.configurable.autotracing.LowLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Configurations.ConfigurationManager;
import ru.brineza.configurable.autotracing.Configurations.IConfigurable;
import ru.brineza.configurable.autotracing.Data.BlockMap.BlockReference;
import ru.brineza.configurable.autotracing.Data.Constants;
import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;
import ru.brineza.configurable.autotracing.Interfaces.DeikstraResponse;
import ru.brineza.configurable.autotracing.Interfaces.ITraceable;
import ru.brineza.configurable.autotracing.Service.InputFactory;
import ru.brineza.configurable.autotracing.Service.Translator;
import ru.brineza.configurable.autotracing.SpecificStructures.Network;

/**
 * Routing graph of the chip.
 *
 * The global graph file holds one trace (a piece of metal) per line: the ports it joins, each as
 * kind.address.port, for example "AOP.AOP_19.IO CB.CB_1.H1". The graph file of a connection
 * element kind holds one chain per line: two ports of the element and the local key that joins
 * them, for example "H1 V1 000". A port that no trace names is a trace of its own.
 *
 * Dijkstra runs over the traces, a closed key being one step. A trace is held by one network at
 * a time. A trace that holds a port of another element kind (AOP, RES, CAP...) is only the start
 * or the end of a path.
 */
public class GlobalGraphRefactored implements ITraceable {
	private static final Logger logger = LoggerFactory.getLogger(GlobalGraphRefactored.class);
	/**
	 * Owner of the traces that an existing configuration uses.
	 */
	private static final Object USED = "used by the configuration";
	/**
	 * Cost of one key; taking a trace of another network costs one more, so a critical path
	 * takes no more of them than it must.
	 */
	private static final long KEY_COST = 1000;

	private final List<Trace> traces;
	/**
	 * Key - element address, value - its traces.
	 */
	private final Map<String, List<Trace>> elements;
	private final Map<Trace, Object> owners;
	private final Map<Trace, Network> pending = new HashMap<>();
	private final Set<Chain> deleted;

	private GlobalGraphRefactored(List<Trace> traces, Map<String, List<Trace>> elements,
			Map<Trace, Object> owners, Set<Chain> deleted) {
		this.traces = traces;
		this.elements = elements;
		this.owners = owners;
		this.deleted = deleted;
	}

	@Override
	public DeikstraResponse getConfigurationPath(BlockReference from, BlockReference to, boolean apply, Network net) {
		return search(from, to, net, false, apply);
	}

	@Override
	public DeikstraResponse getCriticalConfigurationPath(BlockReference from, BlockReference to, Network net) {
		return search(from, to, net, true, false);
	}

	@Override
	public void applyChanges(boolean apply) {
		if (apply) {
			owners.putAll(pending);
		}
		pending.clear();
	}

	@Override
	public ITraceable copySelf(boolean withChanges) {
		if (withChanges) {
			return new GlobalGraphRefactored(traces, elements, new HashMap<>(owners), new HashSet<>(deleted));
		}
		return new GlobalGraphRefactored(traces, elements, new HashMap<>(), new HashSet<>());
	}

	@Override
	public void setElementAsUsed(String addr) {
		elements.getOrDefault(addr, new ArrayList<>()).forEach(trace -> owners.put(trace, USED));
	}

	@Override
	public void deleteChainByChainElementOrKey(String element, String key) {
		// each chain stands in the lists of both its traces
		traces.stream().flatMap(trace -> trace.chains.stream()).distinct()
				.filter(chain -> chain.addr.equals(element) || Translator.getGeneralTrueAddress(chain.addr + chain.key).contains(key))
				.forEach(deleted::add);
	}

	private Object getOwner(Trace trace) {
		return pending.containsKey(trace) ? pending.get(trace) : owners.get(trace);
	}

	/**
	 * A critical network may also take the traces between elements that other networks hold.
	 */
	private boolean isUsable(Trace trace, Network net, boolean critical) {
		Object owner = getOwner(trace);
		return owner == null || owner == net || (critical && owner instanceof Network && !trace.terminal);
	}

	private static boolean matches(Vertex vertex, BlockReference reference) {
		return reference.getNamePattern().matcher(vertex.kind).matches()
				&& (reference.getAddrPattern() == null || reference.getAddrPattern().matcher(vertex.addr).matches())
				&& reference.getPortPattern().matcher(vertex.port).matches();
	}

	/**
	 * The port of the trace where a path to reference ends. A node not yet placed takes only an
	 * element that nothing holds.
	 */
	private Vertex getEnd(Trace trace, BlockReference reference) {
		for (Vertex vertex : trace.ports) {
			if (matches(vertex, reference) && (reference.getAddrPattern() != null
					|| elements.get(vertex.addr).stream().allMatch(other -> getOwner(other) == null))) {
				return vertex;
			}
		}
		return null;
	}

	private DeikstraResponse search(BlockReference from, BlockReference to, Network net, boolean critical, boolean apply) {
		Map<Trace, Long> distances = new HashMap<>();
		Map<Trace, Chain> previous = new HashMap<>();
		TreeSet<Trace> queue = new TreeSet<>(Comparator.comparing((Trace trace) -> distances.get(trace)).thenComparing(trace -> trace.id));
		Set<Trace> starts = new HashSet<>();
		for (Trace trace : traces) {
			if (isUsable(trace, net, false) && trace.ports.stream().anyMatch(vertex -> matches(vertex, from))) {
				starts.add(trace);
				distances.put(trace, 0L);
				queue.add(trace);
			}
		}
		while (!queue.isEmpty()) {
			Trace trace = queue.pollFirst();
			Vertex end = getEnd(trace, to);
			if (end != null) {
				return take(trace, end, previous, net, apply);
			}
			if (trace.terminal && !starts.contains(trace)) {
				continue;
			}
			for (Chain chain : trace.chains) {
				Trace next = chain.getOther(trace);
				if (deleted.contains(chain) || !isUsable(next, net, critical)) {
					continue;
				}
				Object owner = getOwner(next);
				long distance = distances.get(trace) + KEY_COST + (owner instanceof Network && owner != net ? 1 : 0);
				if (distances.containsKey(next)) {
					if (distances.get(next) <= distance) {
						continue;
					}
					queue.remove(next);
				}
				distances.put(next, distance);
				previous.put(next, chain);
				queue.add(next);
			}
		}
		return null;
	}

	/**
	 * The network takes every trace of the path. A network that held one of them loses the
	 * traces between its elements and is reported broken.
	 */
	private DeikstraResponse take(Trace last, Vertex end, Map<Trace, Chain> previous, Network net, boolean apply) {
		List<String> keys = new LinkedList<>();
		Set<Network> broken = new LinkedHashSet<>();
		for (Trace trace = last; trace != null; ) {
			Object owner = getOwner(trace);
			if (owner instanceof Network && owner != net) {
				logger.info("Network {} is broken by {}", ((Network) owner).getName(), net.getName());
				broken.add((Network) owner);
				owners.entrySet().removeIf(held -> held.getValue() == owner && !held.getKey().terminal);
			}
			if (apply) {
				owners.put(trace, net);
			} else {
				pending.put(trace, net);
			}
			Chain chain = previous.get(trace);
			if (chain != null) {
				keys.add(0, chain.addr + chain.key);
				trace = chain.getOther(trace);
			} else {
				trace = null;
			}
		}
		return new Response(keys, end, broken);
	}

	private static class Trace {
		private final int id;
		private final List<Vertex> ports = new ArrayList<>();
		private final List<Chain> chains = new ArrayList<>();
		/**
		 * Holds a port of an element that is not a connection element.
		 */
		private boolean terminal;

		private Trace(int id) {
			this.id = id;
		}
	}

	private static class Vertex {
		private final String kind;
		private final String addr;
		private final String port;

		private Vertex(String kind, String addr, String port) {
			this.kind = kind;
			this.addr = addr;
			this.port = port;
		}
	}

	/**
	 * A key of a connection element between two of its traces.
	 */
	private static class Chain {
		private final String addr;
		private final String key;
		private final Trace first;
		private final Trace second;

		private Chain(String addr, String key, Trace first, Trace second) {
			this.addr = addr;
			this.key = key;
			this.first = first;
			this.second = second;
		}

		private Trace getOther(Trace trace) {
			return trace == first ? second : first;
		}
	}

	private static class Response implements DeikstraResponse {
		private final List<String> keys;
		private final Vertex end;
		private final Set<Network> broken;

		private Response(List<String> keys, Vertex end, Set<Network> broken) {
			this.keys = keys;
			this.end = end;
			this.broken = broken;
		}

		@Override
		public List<String> getKeysList() {
			return keys;
		}

		@Override
		public String getNextElementAddr() {
			return end.addr;
		}

		@Override
		public String getNextElementPort() {
			return end.port;
		}

		@Override
		public Set<Network> getBrokenNetworks() {
			return broken;
		}
	}

	public static class GlobalFactory {
		/**
		 * Reads the global graph and the graph file of each connection element kind it uses.
		 */
		public static GlobalGraphRefactored createGlobalGraph(String name) {
			logger.info("Creating global graph {}", name);
			IConfigurable configuration = ConfigurationManager.getCurrentConfiguration();
			List<String> connectionKinds = Arrays.asList(configuration.getConnectionElementNames());
			List<Trace> traces = new ArrayList<>();
			Map<String, List<Trace>> elements = new TreeMap<>();
			Map<String, Trace> ports = new HashMap<>();
			Map<String, String> kinds = new TreeMap<>();
			for (String line : readLines(configuration.getPathTo("global graph"))) {
				Trace trace = new Trace(traces.size());
				traces.add(trace);
				for (String port : line.split(" ")) {
					String[] split = port.split(Constants.getSplitter());
					addPort(trace, split[0], split[1], split[2], connectionKinds, elements);
					ports.put(split[1] + "." + split[2], trace);
					kinds.put(split[1], split[0]);
				}
			}
			Map<String, List<String>> kindGraphs = new HashMap<>();
			kinds.forEach((addr, kind) -> {
				if (!connectionKinds.contains(kind)) {
					return;
				}
				for (String line : kindGraphs.computeIfAbsent(kind, k -> readLines(configuration.getPathTo(k)))) {
					String[] split = line.split(" ");
					Trace[] ends = new Trace[2];
					for (int i = 0; i < 2; i++) {
						String port = split[i];
						ends[i] = ports.computeIfAbsent(addr + "." + port, p -> {
							Trace trace = new Trace(traces.size());
							traces.add(trace);
							addPort(trace, kind, addr, port, connectionKinds, elements);
							return trace;
						});
					}
					Chain chain = new Chain(addr, split[2], ends[0], ends[1]);
					ends[0].chains.add(chain);
					ends[1].chains.add(chain);
				}
			});
			return new GlobalGraphRefactored(traces, elements, new HashMap<>(), new HashSet<>());
		}

		private static void addPort(Trace trace, String kind, String addr, String port, List<String> connectionKinds,
				Map<String, List<Trace>> elements) {
			trace.ports.add(new Vertex(kind, addr, port));
			trace.terminal |= !connectionKinds.contains(kind);
			elements.computeIfAbsent(addr, a -> new ArrayList<>()).add(trace);
		}

		/**
		 * Lines starting with "*" are comments.
		 */
		private static List<String> readLines(File file) {
			List<String> lines = new ArrayList<>();
			try (BufferedReader br = InputFactory.bufferedReader(file)) {
				String line;
				while ((line = br.readLine()) != null) {
					if (!line.isEmpty() && !line.startsWith("*")) {
						lines.add(line);
					}
				}
			} catch (IOException ex) {
				logger.error("Graph file {} doesn't exist.", file, ex);
				throw new HardFunctionalException("Graph file " + file + " doesn't exist. Contact support team.",
						"Не найден файл графа " + file + ". Свяжитесь со службой поддержки.");
			}
			return lines;
		}
	}
}
