/*
 * Lazy singleton whose protected constructor stores the ConfigurationMap returned by
 * ConfigurationMap.getConfiguratonMap in a static field. Because that field is static and assigned
 * in the constructor, every construction, subclass constructions included, replaces it.
 */
package ru.brineza.configurable.autotracing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Data.ConfigurationMap;

public class ExportInternalKeys {
    protected static ExportInternalKeys instance;
    protected static final Logger logger = LoggerFactory.getLogger(ExportInternalKeys.class);

    protected static ConfigurationMap instanceConfiguratonMap;

    protected ExportInternalKeys() {
        instanceConfiguratonMap = ConfigurationMap.getConfiguratonMap();
    }

    public static ExportInternalKeys getExportInternalKeys(){
        if(instance == null){
            instance = new ExportInternalKeys();
        }

        return instance;
    }
}
