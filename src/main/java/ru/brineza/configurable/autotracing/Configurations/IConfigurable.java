/*
 * Per-core resource lookup, covering resource files, the names of connection elements, a file per
 * element or graph name, and the AOP numbers listed as free.
 */
package ru.brineza.configurable.autotracing.Configurations;

import java.io.File;

public interface IConfigurable {

    public File getPathToBlockQuantity();
    
    public File getPathToVerification();

    public File getPathToBlockPattern(); // файл шаблона блоков

    public String[] getConnectionElementNames();
    
    public String[] getSimpleConnectionElementNames();
    
    public File getPathTo(String selector); // файл по имени элемента или графа

    public File getPathToInternalKeys();

    public File getMemoryMapRoot();

    public File getPathToGraphicMap();

    public Integer[] getFreeAOP();
}
