/*
 * Turns a directory of per-block key files into key lists and resolves a block node into full
 * memory addresses. One instance is cached per absolute internal-keys path of the current
 * configuration. Building it walks that directory and parses every regular file into a DataFile
 * whose name has the form name_part. getInternalKeysForNode joins a node's extra keys, the file's
 * always-closed keys and the keys chosen by its parameter values, prefixes the node address and
 * translates each result. FilledDataFile goes the other way: from a list of closed keys it picks,
 * per parameter, the value whose keys are all present.
 */
package ru.brineza.configurable.autotracing.Data;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Configurations.ConfigurationManager;
import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;
import ru.brineza.configurable.autotracing.Exceptions.InvalidStructureError;
import ru.brineza.configurable.autotracing.Service.InputFactory;
import ru.brineza.configurable.autotracing.Service.Translator;
import ru.brineza.configurable.autotracing.SpecificStructures.Node;

public class ConfigurationMap {
	private final List<DataFile> dataFilesList = new ArrayList<>();
	
	private static final Logger logger = LoggerFactory.getLogger(ConfigurationMap.class);
	/**
	 * Keyed by absolute path, so switching configuration to another internal-keys directory builds
	 * and keeps a separate instance.
	 */
	private static Map<String, ConfigurationMap> projectConfigurations = new TreeMap<String, ConfigurationMap>();
	
	private ConfigurationMap() {
		createDataFilesByPath(ConfigurationManager.getCurrentConfiguration().getPathToInternalKeys().getAbsolutePath());
	}
	
	/**
	 * Looks up the instance for the current path and, on a miss, builds it (walking and parsing
	 * the whole directory) before storing and returning it.
	 */
	public static ConfigurationMap getConfiguratonMap() {
		String path = ConfigurationManager.getCurrentConfiguration().getPathToInternalKeys().getAbsolutePath();
		if (projectConfigurations.get(path) == null) {
			ConfigurationMap instance = new ConfigurationMap();
			projectConfigurations.put(path, instance);
		}
		return projectConfigurations.get(path);
	}

	public List<DataFile> getDataFiles() {
		return this.dataFilesList;
	}
	
	/**
	 * Files.walk descends into subdirectories too, so files at any depth become data files; an I/O
	 * failure during the walk becomes an InvalidStructureError.
	 */
	private void createDataFilesByPath(String path) {
		try (Stream<Path> walk = Files.walk(Paths.get(path))) {
			walk.filter(Files::isRegularFile).forEach(this::createDataFileFromFilePath);
		} catch (IOException ioe) {
			projectConfigurations.remove(path);
			logger.error("Internal map files are corrupted.", ioe);
			throw new InvalidStructureError("Your internal map files are corrupted. Reinstall would be solution.",
						"Повреждены файлы карты памяти. Свяжитесь в службу поддержки.");
		}
	}

	private void createDataFileFromFilePath(Path path) {
		DataFile dataFile = new DataFile(path);
		dataFilesList.add(dataFile);
	}
	
	/**
	 * Checks whether a data file with the given block name was loaded.
	 * @param name - name of the data file, built from the node name and its part.
	 */
	private boolean checkExistingDataFile(String name) {
		for (DataFile dataFile : this.dataFilesList) {
			if (dataFile.getBlockName().equals(name)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Unlike checkExistingDataFile, a missing block here is an error rather than false, so callers
	 * check existence first.
	 */
	private List<String> getAlwaysClosedKeysForBlockWithName(String name) {
		for (DataFile dataFile : this.dataFilesList) {
			if (dataFile.getBlockName().equals(name)) {
				return dataFile.getAlwaysClosedKeys();
			}	
		}
		logger.error("Possibly there is no dataFile with name {}", name);
		throw new HardFunctionalException("Structure is not correct. Please contact support team",
				"Ошибка при проверке внутреннней структуры данных. Свяжитесь со службой поддержки");
	}


	/**
	 * An unknown block yields an empty list, while an unknown value for a known parameter still
	 * throws inside DataFile.
	 */
	private List<String> getKeysUsingNodeAndParameterAndValue(String name, String nameParameter, String valueParameter) {
		for (DataFile dataFile : this.dataFilesList) {
			if (dataFile.getBlockName().equals(name)) {
				return dataFile.getKeysFromNameAndValue(nameParameter, valueParameter);
			}
		}
		return new ArrayList<>();
	}
	
	/**
	 * Core method. That is one within others are used to change block to real ports connections.
	 * @param node - block
	 * @return List<String> - real memory addreses of the block.
	 */
	public List<String> getInternalKeysForNode(Node node) {
		// Must match DataFile.getBlockName, e.g. node "pump" with part 1 looks for file
		// "pump_1.txt".
		String fullName = node.getName() + "_" + node.getPart();
		// A node without a data file contributes no addresses at all, not even its extra keys.
		if (!checkExistingDataFile(fullName)) {
			logger.info("There is no data file with name: {}", fullName);
			return new ArrayList<>();
		}
		List<String> configurationKeys = new ArrayList<>();
		configurationKeys.addAll(node.getAddKeys());
		configurationKeys.addAll(getAlwaysClosedKeysForBlockWithName(fullName));
		// Each parameter/value pair of the node adds its keys; a parameter the file does not
		// declare adds nothing.
		node.getParameters().forEach((parameter, value) -> configurationKeys.addAll(getKeysUsingNodeAndParameterAndValue(fullName, parameter, value)));

		for (String key : configurationKeys) {
			// Only logs; keys of other lengths still go through the prefix and translation below.
			if (key.length() != 3) {
				logger.error("Possible ERROR: key is {} in node {} with address {}", key, node.getName(), node.getAddr());
			}
		}

		// Replaces each key in place with the node address plus the local key, e.g. "B12" + "A01"
		// gives "B12A01".
		configurationKeys.replaceAll((String localAdr) -> node.getAddr() + localAdr);
		//So now we have list of full addresses for a manager (it can be a block)
		return configurationKeys.stream().map(Translator::getGeneralTrueAddress).flatMap(x -> x.stream()).collect(Collectors.toList());
	}
	
	public static class DataFile {
		private final String name;
		private final Map<String, String> defaultParameters = new TreeMap<>();
		private final List<String> alwaysClosedKeys = new ArrayList<>();
		private final Map<String, Map<String, List<String>>> parametersToValuesMapping = new TreeMap<>();
		
		public DataFile(Path path) { 		
			// Takes everything before the first match of ".txt" as the block name, e.g.
			// "pump_1.txt" gives "pump_1".
			this.name = path.getFileName().toString().split(".txt")[0]; 
			readFile(path);
		}
		
		private void readFile(Path path) {
	        try (BufferedReader br = InputFactory.bufferedReader(path.toString())) {
	        	String strLine;

	            while((strLine = br.readLine())!= null){
	            	// Checks run in order, so a line with "*" is skipped even if it also holds "'"
	            	// or "#", and a line with both "'" and "#" is parsed as a parameter line.
	            	if (strLine.contains("*")) {
	            		continue;
	            	} else if (strLine.contains("'")) {
	            		String[] parameterLine = strLine.split("'");
	            		// LOGIC: "param'name1:key1 key2; name2:key1 key2"
	            		String[] allValues = parameterLine[1].split("; "); //(name1:key1 key2, name2:key1 key2)

						// A leading "!" marks the parameter as having a default; it is stripped so
						// the stored name has no "!". Each value must contain a colon or
						// splitParam[1] fails.
						boolean important = parameterLine[0].startsWith("!");
	            		if (important) {
	            			parameterLine[0] = parameterLine[0].substring(1);
						}

						Map<String, List<String>> parameterAndKey = new HashMap<>();
						for (String oneParam : allValues) {
	            			String[] splitParam = oneParam.split(":");
	            			String[] arrayKey = splitParam[1].split(" ");
	            			parameterAndKey.put(splitParam[0], Arrays.asList(arrayKey));
	            			//If parameter starts with '!' its first value becomes the default one
							if (important) {
								// Only the first value listed wins, e.g. "!mode'on:A01 A02;
								// off:-1" sets default mode=on and maps on to [A01, A02] and off
								// to [-1].
								if (defaultParameters.get(parameterLine[0]) == null) {
									defaultParameters.put(parameterLine[0], splitParam[0]);
								}
							}
						}
	            		// A second line for the same parameter replaces its whole value map,
	            		// though an earlier default stays.
	            		parametersToValuesMapping.put(parameterLine[0], parameterAndKey);
 					} else if (strLine.contains("#")) {
	            		// The first token is dropped and every later space-separated token is
	            		// stored as a key closed regardless of parameters.
	            		String[] mainKey = strLine.split(" ");
	            		for (int i = 1; i < mainKey.length; i++) {
	            			if (mainKey[i].length() != 5 && mainKey[i].length() != 3) {
								logger.error("Possible ERROR: (always)key is {} in block {}", mainKey[i], name);
							}
	            			alwaysClosedKeys.add(mainKey[i]);
						}
	            		//So we can get all closed keys (State and OnOff, anything)
	            	} else {
	            		logger.error("Error in line: {}", strLine);
	            		throw new HardFunctionalException("Error in line " + strLine,
	            				"Ошибка в строке " + strLine);
	            	}
	            }
	        } catch (IOException e) {
	        	logger.error("No file {}", path);
	        	throw new HardFunctionalException("No file " + path.toString(),
	        			"Не найден файл " + path.toString());
	        }
		}

		public Map<String, Map<String, List<String>>> getParametersToValuesMapping() {
			return this.parametersToValuesMapping;
		}
		
		/**
		 * Unknown parameter gives an empty list, but a known parameter with an unknown value
		 * throws; "-1" entries are dropped, so "off:-1" yields [].
		 */
		public List<String> getKeysFromNameAndValue(String nameParameter, String valueParameter) {
			if (parametersToValuesMapping.get(nameParameter) == null) {
				return new ArrayList<>();
			}
			Map<String, List<String>> parametersOfKeysMap = new HashMap<>(parametersToValuesMapping.get(nameParameter));
			if (parametersOfKeysMap.isEmpty()) {
				return new ArrayList<>();
			}
			List<String> listKeys = new ArrayList<>();
			List<String> keysForParam = parametersOfKeysMap.get(valueParameter);
			if (keysForParam == null) {
				logger.error("Parameter can not be extracted. Parameter {} with value {}", nameParameter, valueParameter);
				throw new HardFunctionalException("Parameter can not be extracted. Please contact support team.",
						"Параметр не может быть извлечён. Свяжитесь со службой поддержки");
			}
			for (String oneKey : keysForParam) {
				if (!oneKey.equals("-1")) {
					listKeys.add(oneKey);
				}
			}
			return listKeys;
		}
		
		public List<String> getAlwaysClosedKeys() {
			return alwaysClosedKeys;
		}
		
		public String getBlockName() {
			return this.name;
		}
	}
	
	public static class FilledDataFile {
		private final DataFile data;
		private final List<String> keys;
		private final Map<String, String> paramsWithValues = new TreeMap<>();
		
		/**
		 * The key list is copied, and fillMap runs at once, so paramsWithValues is complete when
		 * construction returns.
		 */
		public FilledDataFile(DataFile data, List<String> keys) {
			this.data =  data;
			this.keys = new ArrayList<>(keys);
			this.fillMap();
		}
		
		public DataFile getDataFile() {
			return this.data;
		}
		
		private void fillMap() {
			// No keys means no block can be found, so every parameter stays unset.
			if (keys.isEmpty()) {
				return;
			}
			// Only the first key locates the block; all keys are then converted against that
			// block's address, so they should belong to the same block.
			AbstractMap.SimpleEntry<String, String> entry = MemoryMap.getInstance().getBlockHoldingKey(keys.get(0));
			String addr = entry.getValue();

			List<String> internalKeys = keys.stream().map(key -> MemoryMap.getInstance().getInternalAddressForImport(addr, key))
					.collect(Collectors.toList());

			System.out.println("Internal keys: " + internalKeys);
			Map<String, Map<String, List<String>>> parametersToValuesMapping = data.getParametersToValuesMapping();
			System.out.println(parametersToValuesMapping);
			parametersToValuesMapping.forEach((param, vmap) -> {
				vmap.forEach((name, valueKeys) -> {
					System.out.println(name + " " + valueKeys);

					// Re-read for every value, so a choice made earlier in this loop is seen by
					// later values of the same parameter.
					String currentActiveChoice = getParamsWithValues().get(param);


					//This if is to provide the case with -1 with not picking currentActiveChoice
					// criteria of choice is just the number of keys which corresponds to the pattern
					if (valueKeys.size() == 1 && valueKeys.get(0).equals("-1") && currentActiveChoice == null) {
						getParamsWithValues().put(param, name);
					}

					// With internal keys [A01, A02] and mode {on:[A01, A02], off:[-1]}, either
					// iteration order ends with on: if off is taken first, on later replaces it
					// because off has 0 real keys and 0 < 2.
					if (internalKeys.containsAll(valueKeys)) {
						if (currentActiveChoice == null) {
							getParamsWithValues().put(param, name);
						} else {
							//A value is already chosen: keep the one with more keys
							System.out.println(parametersToValuesMapping.get(param).get(currentActiveChoice).stream()
									.filter(key -> !key.equals("-1")).collect(Collectors.toList()));
							System.out.println(parametersToValuesMapping.get(param).get(currentActiveChoice).stream()
									.filter(key -> !key.equals("-1")).collect(Collectors.toList()).size());
							// The current choice is counted without "-1" entries, while the
							// candidate is counted as listed; ties keep the earlier choice.
							if (parametersToValuesMapping.get(param).get(currentActiveChoice).stream()
									.filter(key -> !key.equals("-1")).collect(Collectors.toList()).size() < valueKeys.size()) {

								getParamsWithValues().put(param, name);
							}
						}
					}
				});
			});
		}

		public Map<String, String> getParamsWithValues() {
			return paramsWithValues;
		}
		
		@Override
		public String toString() {
			return getDataFile().name;
		}
	}
}
