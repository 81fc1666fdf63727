package ru.brineza.configurable.autotracing.Data;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Configurations.ConfigurationManager;
import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;
import ru.brineza.configurable.autotracing.Service.InputFactory;

/**
 * The structure which stores blocks, which we are getting from the block pattern.
 * 
 * Works as follows:
 * 
 * 	BlockMapRefactored -> [TracingBlock1 -> [portMapping1, portMapping2...]
 * 							, TracingBlock2 -> ...]
 * TracingBlock - class representing all information about equipment instance (prototype or instance name).
 * 		We can know everything about this instance: true name, part, prototype, mapping of ports.
 * portMapping - mapping between trueName of port and generic name of port.
 */
public class BlockMapRefactored {
	private static final Logger logger = LoggerFactory.getLogger(BlockMapRefactored.class);

	/**
	 * Holds one parsed block map per absolute file path, so each pattern file is read at most
	 * once.
	 */
	private static Map<String, BlockMapRefactored> patternMap = new TreeMap<String, BlockMapRefactored>();
	
	/**
	 * Getting a representation of a blockpattern that is used in a configuration profile.
	 * Or creates it.
	 * @return a BlockMapRefactored, which represents the whole blockmap.
	 */
	public static BlockMapRefactored getBlockPattern() {
		// The path is resolved on every call, so switching the current configuration selects or
		// builds another map.
		String path = ConfigurationManager.getCurrentConfiguration().getPathToBlockPattern().getAbsolutePath();
		//Creating it or getting stored value;
		if (patternMap.get(path) == null) {
			BlockMapRefactored blockPattern = new BlockMapRefactored(path);
			patternMap.put(path, blockPattern);
		}
		return patternMap.get(path);
	}
	
	private Map<String, TracingBlock> blockMap = new TreeMap<String, TracingBlock>();
	
	/**
	 * Private constructor which is used only in class builder via path of the BlockMapRefactored
	 * @param path - path to a file to parse and transform.
	 */
	private BlockMapRefactored(String path) {
		File file = new File(path);
		importAll(file);
	}
	
	/**
	 * Any line that importOneLine rejects aborts the whole load. No partial map is kept.
	 */
	private void importAll(File file) {
		try (BufferedReader br = InputFactory.bufferedReader(file)) {
			String line;
			while ((line = br.readLine()) != null) {
				importOneLine(line);
			}
		} catch (IOException ex) {
			logger.error("Block map file doesn't exist.", ex);
			throw new HardFunctionalException("Block map file doesn't exist. Contact support team.",
					"Не найден файл конфигурации. Свяжитесь со службой поддержки.");
		}
	}
	
	/**
	 * Each line has space-separated fields: name, prototype, tracing port, true port, and an
	 * optional part. Only single spaces separate fields, so an empty line or a double space
	 * changes the field count and the line is rejected.
	 */
	private void importOneLine(String line) {
		String[] split = line.split(" ");
		if (split.length != 4 && split.length != 5) {
			logger.error("Illegal structure of block map.");
			throw new HardFunctionalException("Illegal structure of block map. Contact support team.",
					"Некорректная структура файла конфигурации. Свяжитесь со службой поддержки.");
		}
		
		byte part;
		if (split.length == 5) {
			// Byte.valueOf throws on text that is not a number or is outside -128..127.
			part = Byte.valueOf(split[4]);
		} else {
			part = 1;
		}
		// The key joins name and part, for example "K12" and part 2 give "K12/2".
		String code = getCode(split[0], part);
		
		// Only the first line for a key sets the prototype. Later lines with the same name and
		// part only add ports.
		blockMap.computeIfAbsent(code, k -> new TracingBlock(split[0], split[1], part));
		TracingBlock block = blockMap.get(code);
		// A repeated tracing port overwrites the earlier true port.
		block.addReference(split[2], split[3]);
		
		block.addReverseReference(split[2], split[3]);
	}
	
	private static String getCode(String name, byte part) {
		return name + "/" + part;
	}
	
	public TracingBlock getTracingBlock(String name, byte part) {
		return blockMap.get(getCode(name, part));
	}
	
	public Map<String, TracingBlock> getTracingBlocks() {
		return this.blockMap;
	}
	
	public class TracingBlock {
		private final String code;
		private final String name;
		private final String prototype;
		private final byte part;
		
		private final Map<String, String> portMap = new TreeMap<String, String>();
		private final Map<String, String> reversePortMap = new TreeMap<String, String>();
		
		public TracingBlock(String name, String prototype, byte part) {
			this.name = name;
			this.prototype = prototype;
			this.part = part;
			this.code = getCode(this.name, this.part);
		}
		
		public String getName() {
			return this.name;
		}
		
		public String getPrototype() {
			return this.prototype;
		}
		
		public String getPart() {
			return String.valueOf(this.part);
		}
		
		
		/**
		 * The forward map goes from tracing port to true port. The reverse map goes from true port
		 * to tracing port.
		 */
		private void addReference(String tracingName, String trueName) {
			portMap.put(tracingName, trueName);
		}
		
		private void addReverseReference(String tracingName, String trueName) {
			reversePortMap.put(trueName, tracingName);
		}
		
		public String getReference(String tracingName) {
			return portMap.get(tracingName);
		}
		
		/**
		 * Reverse keys are used as anchored regular expressions. The first matching key in sorted
		 * TreeMap order wins.
		 */
		public String getReverseReference(String trueName) {
			for (String name : reversePortMap.keySet()) {
				Pattern pat = Pattern.compile("^" + name + "$");
				if (pat.matcher(trueName).matches()) {
					return reversePortMap.get(name);
				}
			}
			return null;
		}
		
		/**
		 * Checks that every given real port has a reverse reference in this block.
		 * @param ports [Collection of String]
		 * @return [boolean]
		 */
		public boolean realPortsExist(Collection<String> ports) {
			// An empty collection yields true.
			return ports.stream().noneMatch((String port) -> this.getReverseReference(port) == null);
		}
	}
}
