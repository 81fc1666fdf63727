/*
 * Contract for a routing system: startAutotracing routes a set of networks, reporting success or
 * throwing StepFailedException, after which the path histories, configuration keys and result text
 * can be read.
 */
package ru.brineza.configurable.autotracing.Configurations;

import java.util.List;
import java.util.Set;

import ru.brineza.configurable.autotracing.Exceptions.StepFailedException;
import ru.brineza.configurable.autotracing.Interfaces.DeikstraResponse;
import ru.brineza.configurable.autotracing.SpecificStructures.Network;

public interface IAutotracingSystem  {
    public boolean startAutotracing(Set<Network> networks) throws StepFailedException;

    public List<DeikstraResponse> getHistoriesList();

    public List<String> getConfigurationKeys();

    public StringBuilder writeResults();

    public void recreationOfTheTraceScheme();

}
