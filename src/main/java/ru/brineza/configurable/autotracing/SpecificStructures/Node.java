package ru.brineza.configurable.autotracing.SpecificStructures;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A module of the netlist: its type name, the element address it is placed on (null until
 * placed), the part of the block map it uses, its parameters, added keys and ports.
 */
public class Node {
	private final String name;
	private String addr;
	/**
	 * 1 until a RES/CAP link fixes the part 2..5, as the block map's default part is 1.
	 */
	private byte part = 1;
	private final Map<String, String> parameters = new TreeMap<>();
	private final List<String> addKeys = new ArrayList<>();
	private final List<PortDummy> ports = new ArrayList<>();

	public Node(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getAddr() {
		return addr;
	}

	public void setAddr(String addr) {
		this.addr = addr;
	}

	public byte getPart() {
		return part;
	}

	public void setPart(byte part) {
		this.part = part;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public List<String> getAddKeys() {
		return addKeys;
	}

	public List<PortDummy> getPorts() {
		return ports;
	}
}
