package ru.brineza.configurable.autotracing.Interfaces;

import java.util.List;
import java.util.Set;

import ru.brineza.configurable.autotracing.SpecificStructures.Network;

/**
 * One path found by the graph search.
 */
public interface DeikstraResponse {

    /**
     * Keys closed along the path: element address plus local key.
     */
    public List<String> getKeysList();

    /**
     * Address of the element where the path arrived.
     */
    public String getNextElementAddr();

    /**
     * Port of that element where the path arrived.
     */
    public String getNextElementPort();

    /**
     * Networks whose routes this path broke; they must be routed again.
     */
    public Set<Network> getBrokenNetworks();
}
