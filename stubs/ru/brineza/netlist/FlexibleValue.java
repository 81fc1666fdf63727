package ru.brineza.netlist;

import com.google.gson.JsonElement;

/**
 * Stand-in for the netlist module of the CAD program (outside code, not this project's): a module
 * parameter value of any JSON form, as the netlist gives it.
 */
public class FlexibleValue {
	private final JsonElement value;

	public FlexibleValue(JsonElement value) {
		this.value = value;
	}

	public JsonElement getValue() {
		return value;
	}
}
