package ru.brineza.netlist;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

/**
 * Stand-in for the netlist module of the CAD program (outside code, not this project's): the
 * unified netlist that the CAD program hands over as JSON, read by Gson.
 *
 * <pre>
 * {"modules": {"r1": {"type": "RES", "parameters": {"value": 10}, "keys": []}, ...},
 *  "netlist": {"net1": {"nodes": {"r1": ["P1"], "in1": ["OUT"]}}, ...}}
 * </pre>
 */
public class UnifierNetlistTransferObject {
	private Map<String, NodeDescription> netlist = new LinkedHashMap<>();
	private Map<String, ObjectDescription> modules = new LinkedHashMap<>();

	/**
	 * Key - name of the net.
	 */
	public Map<String, NodeDescription> getNetlist() {
		return netlist;
	}

	/**
	 * Key - name of the module instance.
	 */
	public Map<String, ObjectDescription> getModules() {
		return modules;
	}

	public static class NodeDescription {
		private Map<String, List<String>> nodes = new LinkedHashMap<>();

		/**
		 * Key - module of the net, value - names of its ports in the net.
		 */
		public Map<String, List<String>> getNodes() {
			return nodes;
		}
	}

	public static class ObjectDescription {
		private String type;
		private Map<String, FlexibleValue> parameters = new LinkedHashMap<>();
		private List<String> keys = new ArrayList<>();

		public String getType() {
			return type;
		}

		/**
		 * Values as the JSON gives them, so a number prints without quotes.
		 */
		public Map<String, JsonElement> getParameters() {
			Map<String, JsonElement> values = new LinkedHashMap<>();
			parameters.forEach((name, value) -> values.put(name, value.getValue()));
			return values;
		}

		/**
		 * Local keys added to the module's internal keys.
		 */
		public List<String> getKeys() {
			return keys;
		}
	}

	/**
	 * Keeps a parameter value of any JSON form.
	 */
	public static class ComplexDeserializer implements JsonDeserializer<FlexibleValue> {
		@Override
		public FlexibleValue deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
			return new FlexibleValue(json);
		}
	}
}
