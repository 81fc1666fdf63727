/*
 * Abstract base for routing systems that splits the work between subclasses, which supply
 * startAutotracing, fullReset and routeOneNetwork, and routeOneLink, which routes a single
 * port-to-port link. routeOneLink builds BlockReferences from both ports' node name, address, port
 * name and part, then asks the given ITraceable for a critical or an ordinary configuration path
 * based on the net's name. A found path can place the ending node by giving it an address, which
 * later links from that node then carry in their references. Histories are kept per key in
 * historiesMap and flattened for callers.
 */
package ru.brineza.configurable.autotracing;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Configurations.IAutotracingSystem;
import ru.brineza.configurable.autotracing.Data.BlockMap;
import ru.brineza.configurable.autotracing.Data.BlockMapRefactored;
import ru.brineza.configurable.autotracing.Exceptions.StepFailedException;
import ru.brineza.configurable.autotracing.Interfaces.DeikstraResponse;
import ru.brineza.configurable.autotracing.Interfaces.ITraceable;
import ru.brineza.configurable.autotracing.SpecificStructures.Network;
import ru.brineza.configurable.autotracing.SpecificStructures.PortDummy;

public abstract class AuxilaryAutotracing implements IAutotracingSystem {
	protected static final Logger logger = LoggerFactory.getLogger(AuxilaryAutotracing.class);
    /**
     * Fetched once per instance at construction time.
     */
    private final BlockMapRefactored blockPattern;
 
    private final CriticalPathes criticals;
    /**
     * Public, and returned as the same list by getConfigurationKeys, so callers and subclasses
     * modify one shared list.
     */
    public List<String> configurationKeys;
    /**
     * Sorted by key, which fixes the order of getHistoriesList.
     */
    protected Map<String, List<DeikstraResponse>> historiesMap;
    
    public AuxilaryAutotracing() {
    	this.blockPattern = BlockMapRefactored.getBlockPattern(); 
        this.criticals = new CriticalPathes();
        this.configurationKeys = new ArrayList<String> ();
        this.historiesMap = new TreeMap<> ();
    }

    @Override
    public abstract boolean startAutotracing(Set<Network> networks);

    @Override
    public List<DeikstraResponse> getHistoriesList() {
        // Concatenates lists in key order; for example {"a": [r1], "b": [r2, r3]} gives [r1, r2,
        // r3].
        List<DeikstraResponse> historiesList = new ArrayList<>();

        for (List<DeikstraResponse> response : historiesMap.values()) {
            historiesList.addAll(response);
        }
        return historiesList;
    }

    @Override
    public List<String> getConfigurationKeys() {
        return this.configurationKeys;
    }

    @Override
    public StringBuilder writeResults() {
        // In this class the builder is always empty.
        StringBuilder builder = new StringBuilder();

        return builder;
    }

    @Override
    public void recreationOfTheTraceScheme(){ }

    protected abstract void fullReset();

    protected abstract void routeOneNetwork(Network net, ITraceable tracer) throws StepFailedException;

    public DeikstraResponse routeOneLink(PortDummy startingPort, PortDummy endingPort, ITraceable graph, Network net) throws StepFailedException {
        // Built from the node's current address, which is null while the node is unplaced; the
        // ending reference below is built the same way.
        BlockMap.BlockReference startingReference = new BlockMap.BlockReference(startingPort.getNode().getName(),
                startingPort.getNode().getAddr(), startingPort.getName(), startingPort.getNode().getPart(), false);
        System.out.println("startingPort " + startingReference);
        BlockMap.BlockReference endingReference = new BlockMap.BlockReference(endingPort.getNode().getName(),
                endingPort.getNode().getAddr(), endingPort.getName(), endingPort.getNode().getPart(), false);
        System.out.println("endingPort " + endingReference);
        DeikstraResponse history;
        // Net names starting with "critical_" go to the critical path search; all others use the
        // ordinary search.
        if (criticals.isCriticalNetwork(net)) {

            System.out.println("Handling critical net: " + net.getName());

            history = graph.getCriticalConfigurationPath(startingReference, endingReference, net);
        }
        else {

            history = graph.getConfigurationPath(startingReference, endingReference, false, net);
        }
        // A null history means the search found no path; the exception carries an English and a
        // Russian message.
        if (history == null) {
            logger.error("Deikstra failed, can not find path from {} to {}", startingPort.getName(), endingPort.getName());
            logger.error("Can not find path from {} to {}", startingReference, endingReference);
            throw new StepFailedException("Can not find path from " + startingPort.getName() + " " + endingPort.getName(),
                    "Не найден путь от " + startingPort.getName() + " до " + endingPort.getName());
        }
        // an unplaced ending node takes the address reached by the path
        if (endingPort.getNode().getAddr() == null){

                // Written back to the shared Node, so any later routeOneLink call starting or
                // ending at this node's ports sees the address instead of null.
                endingPort.getNode().setAddr(history.getNextElementAddr());

        }
        return history;
    }

    private static class CriticalPathes {
        /**
         * The pattern must match the whole name, so "critical_clk" matches while "clk_critical"
         * does not; it is recompiled on every call.
         */
        public boolean isCriticalNetwork(Network net) {
            String name = net.getName();
            Pattern p = Pattern.compile("^critical_.*");
            Matcher m = p.matcher(name);
            return m.matches();
        }

    }

}
