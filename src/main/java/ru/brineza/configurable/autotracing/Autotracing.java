/*
 * Parses a JSON netlist, turns every module into a Node and every net into a Network, and routes
 * the resulting network set with a new AuxilaryAutotracingPAIS. Modules are processed before nets
 * because each net looks up its nodes by module key in nodesMap. Every port becomes one PortDummy
 * object, held in both its node's port list and its network's port list. getResults reads the
 * router created here, so it depends on a prior invokeAutotracing call.
 */
package ru.brineza.configurable.autotracing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.PAIS.AuxilaryAutotracingPAIS;
import ru.brineza.configurable.autotracing.SpecificStructures.Network;
import ru.brineza.configurable.autotracing.SpecificStructures.Node;
import ru.brineza.configurable.autotracing.SpecificStructures.PortDummy;
import ru.brineza.netlist.FlexibleValue;
import ru.brineza.netlist.UnifierNetlistTransferObject;

public class Autotracing {
	private static final Logger logger = LoggerFactory.getLogger(Autotracing.class);
	private AuxilaryAutotracingPAIS auxilaryAutotracing;
	
	public Autotracing() {}
	
	public boolean invokeAutotracing(String source) {
		// FlexibleValue fields need the custom deserializer; plain Gson would not know how to
		// build them.
		Gson gson = new GsonBuilder().registerTypeAdapter(FlexibleValue.class, new UnifierNetlistTransferObject.ComplexDeserializer()).create();
		System.out.println(source);
		UnifierNetlistTransferObject transferObject = gson.fromJson(source, UnifierNetlistTransferObject.class);
		Map<String,UnifierNetlistTransferObject.NodeDescription> nets = transferObject.getNetlist();
		// TreeMap copies make nets and modules iterate in sorted key order, so node and network
		// construction is repeatable across runs.
		Map<String,UnifierNetlistTransferObject.NodeDescription> sortedNets = new TreeMap<>(nets);
		Map<String, UnifierNetlistTransferObject.ObjectDescription> modules = transferObject.getModules();
		Map<String, UnifierNetlistTransferObject.ObjectDescription> sortedModules = new TreeMap<>(modules);
		auxilaryAutotracing = new AuxilaryAutotracingPAIS();
		// Networks are ordered and deduplicated by name alone; two Network objects with equal
		// names count as one element.
		Set<Network> networks = new TreeSet<Network>(new Comparator<Network>() {
			@Override
			public int compare(Network first, Network second) {
				return first.getName().compareTo(second.getName());
			}
		});
		Map<String,Node> nodesMap = new TreeMap<>();
		sortedModules.forEach((k,v) -> {
			Node node = new Node(v.getType());
			// an "inout" module is bound directly to its AOP pin
			if (v.getParameters().get("inout") != null){
				// The parameter value must be a JsonElement or the cast fails; for example an
				// inout value of "7" gives address "AOP_7", and the other parameters of such a
				// module are not copied.
				node.setAddr("AOP_" + ((JsonElement) v.getParameters().get("inout")).getAsString());
			}
			else {
				v.getParameters().forEach((nameParam, valueParam) -> {
					// Parameter names and values are stored as their toString forms.
					node.getParameters().put(nameParam.toString(), valueParam.toString());
				});
			}
			node.getAddKeys().addAll(v.getKeys());
			nodesMap.put(k,node);
		});
		sortedNets.forEach((k,v) -> {
			Network network = new Network(k);
			Map<String, List<String>> nodeAndPortMap = v.getNodes();
			nodeAndPortMap.forEach((node, ports) -> {
				System.out.println(node);
				// Every node name in a net must be a module key; parent is used without a null
				// check.
				Node parent = nodesMap.get(node);
				for (String port : ports) {
					PortDummy portDummy = new PortDummy(port, parent);
					parent.getPorts().add(portDummy);
					network.getPorts().add(portDummy);
				}
				// This runs once per node entry, but the name-ordered set keeps a single copy; a
				// net with no node entries never reaches the set.
				networks.add(network);
			});
		});
		// The return value follows the router's result, and results are printed only on success.
		if (auxilaryAutotracing.startAutotracing(networks)) {
			System.out.println(auxilaryAutotracing.writeResults());
			
			return true;
		}

		return false;
		}
		
	/**
	 * Call only after invokeAutotracing, which creates auxilaryAutotracing.
	 */
	public String getResults() {
		return auxilaryAutotracing.writeResults().toString();
		
	}
}
