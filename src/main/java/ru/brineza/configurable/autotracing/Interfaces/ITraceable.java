package ru.brineza.configurable.autotracing.Interfaces;

import ru.brineza.configurable.autotracing.Data.BlockMap.BlockReference;
import ru.brineza.configurable.autotracing.SpecificStructures.Network;

/**
 * A routing graph of the chip.
 */
public interface ITraceable {

    /**
     * Shortest path from an element matching from to the nearest element matching to, over what the
     * network may use. With apply the path is taken at once, else at applyChanges.
     * Null when there is no path.
     */
    public DeikstraResponse getConfigurationPath(BlockReference from, BlockReference to, boolean apply, Network net);

    /**
     * Shortest path that may take what other networks hold; they are named in getBrokenNetworks.
     * Null when there is no path.
     */
    public DeikstraResponse getCriticalConfigurationPath(BlockReference from, BlockReference to, Network net);

    /**
     * Takes the paths found since the last call (apply) or drops them.
     */
    public void applyChanges(boolean apply);

    /**
     * A copy of the graph: with its taken paths and deletions (withChanges) or as read.
     */
    public ITraceable copySelf(boolean withChanges);

    /**
     * Keeps every route off the element with this address.
     */
    public void setElementAsUsed(String addr);

    /**
     * Deletes the chains (keys) of the element with this address, or those whose true key is key.
     */
    public void deleteChainByChainElementOrKey(String element, String key);
}
