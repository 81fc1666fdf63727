package ru.brineza.configurable.autotracing.SpecificStructures;

import java.util.ArrayList;
import java.util.List;

/**
 * A net of the netlist: its name and its ports in the order they were added.
 */
public class Network {
	private final String name;
	private final List<PortDummy> ports = new ArrayList<>();

	public Network(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<PortDummy> getPorts() {
		return ports;
	}

	/**
	 * The first port whose node is already placed; null while no node of the net has an address.
	 */
	public PortDummy getStartingPort() {
		for (PortDummy port : ports) {
			if (port.getNode().getAddr() != null) {
				return port;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return name + " " + ports;
	}
}
