/*
 * Stores, for one parsed map file, a sorted mapping from an internal address to the list of true
 * addresses it stands for. MemoryMap fills it through the package-private methods and reads it in
 * both directions.
 */
package ru.brineza.configurable.autotracing.Data;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Объекты данного типа создаются при парсинге файла map
public class MemoryFile {
    private static final Logger logger = LoggerFactory.getLogger(MemoryFile.class);
    final Map<String, List<String>> dependencyMap = new TreeMap<>();

    //Добавление зависимости
    void addDependency(String keyAddress, List<String> valueAddress) {
        // A repeated internal address replaces the list stored for it earlier.
        dependencyMap.put(keyAddress, valueAddress);
    }

    //Получение true-адресов по внутреннему адресу
    public List<String> getDependency(String keyAddress) {
        return dependencyMap.get(keyAddress);
    }

    //Получение внутреннего адреса, которому соответствует заданный true-адрес
    public String getImportDependency(String keyAddress) {
        // Reverse lookup is a linear scan over every list. Keys are visited in TreeMap order, so
        // the first internal address in sorted order whose list holds the address wins.
        for (String internalAddress : dependencyMap.keySet()) {
            for (String trueAddress : dependencyMap.get(internalAddress)) {
                if (trueAddress.equals(keyAddress)) {
                    return internalAddress;
                }
            }
        }
        // When no list contains the address, the literal "TEST" is returned rather than null.
        return "TEST";
    }

    @Override
    public String toString() {
        return dependencyMap.toString();
    }

}
