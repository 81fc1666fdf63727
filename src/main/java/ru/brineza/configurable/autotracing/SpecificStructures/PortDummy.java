package ru.brineza.configurable.autotracing.SpecificStructures;

/**
 * A port of a netlist node, by the port name that the block map knows.
 */
public class PortDummy {
	private final String name;
	private final Node node;

	public PortDummy(String name, Node node) {
		this.name = name;
		this.node = node;
	}

	public String getName() {
		return name;
	}

	public Node getNode() {
		return node;
	}

	@Override
	public String toString() {
		return node.getName() + "." + name;
	}
}
