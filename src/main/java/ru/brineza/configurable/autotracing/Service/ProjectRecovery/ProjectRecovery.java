package ru.brineza.configurable.autotracing.Service.ProjectRecovery;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Data.MemoryMap;
import ru.brineza.configurable.autotracing.Service.InputFactory;
import ru.brineza.configurable.autotracing.SpecificStructures.Node;

/**
 * Recovers the blocks that an existing configuration uses. The file holds one true key per line;
 * each key's block is found in the memory map: its directory is the block, its file the address.
 */
public class ProjectRecovery {
    private static final Logger logger = LoggerFactory.getLogger(ProjectRecovery.class);
    /**
     * Key - address of the block, so a block holding several keys is listed once.
     */
    private final Map<String, Node> activeBlocks = new TreeMap<>();

    public ProjectRecovery(String path) throws IOException {
        try (BufferedReader br = InputFactory.bufferedReader(path)) {
            String line;
            while ((line = br.readLine()) != null) {
                AbstractMap.SimpleEntry<String, String> block = MemoryMap.getInstance().getBlockHoldingKey(line);
                // A key that no block of the memory map holds names no block.
                if (block == null) {
                    logger.info("No block holds the key {}", line);
                    continue;
                }
                activeBlocks.computeIfAbsent(block.getValue(), addr -> new Node(block.getKey())).setAddr(block.getValue());
            }
        }
    }

    public Collection<Node> getActiveBlocks() {
        return activeBlocks.values();
    }
}
