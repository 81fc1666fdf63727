/*
 * Lazily created singleton IConfigurable for the 5400TP035 core. It serves fixed cell and library
 * names, connection element name lists and the free AOP numbers, and resolves resource files
 * through Activator.getFileWithPath. getPathTo maps an element or graph name to its graph file.
 * Array getters return the internal arrays themselves, so a caller that modifies one changes it
 * for every user of the singleton.
 */
package ru.brineza.configurable.autotracing.Configurations;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Activator;

public class PAISProjectConfiguration implements IConfigurable{
	private static final Logger logger = LoggerFactory.getLogger(PAISProjectConfiguration.class);
	private static PAISProjectConfiguration configuration;
	public final int KEY_RESISTANCE = 600;
	private final String FILTER_ELEMENT_NAME = "SWCell";
	private final String MAIN_CELL_NAME = "5400TP035";
	private final String MAIN_CELL_AUTOTRACING = "5400TP035_autotracing";
	private final String MAIN_LIBRARY_NAME = "5400TP035";
	private final static String SCHEMATIC_CORE = "5400TP035_core";
	/**
	 * Contains the CB and CB_SPM names in addition to the four multiplexers of the simple list.
	 */
	private final String[] CONNECTION_ELEMENT_NAME = { "CB", "CB_SPM", "MUX6in1", "MUX3in1", "MUX2in1", "MUX1in1" };
	private final String[] SIMPLE_CONNECTION_ELEMENT_NAME = { "MUX6in1", "MUX3in1", "MUX2in1", "MUX1in1" };
	/**
	 * Twenty-four numbers, kept in the listed order rather than sorted.
	 */
	private final Integer[] FREEAOP = { 19, 21, 23, 25, 27, 29, 31, 33, 35, 38, 40, 42, 44, 46, 48, 2, 4, 6, 52, 53, 54, 55, 56, 57, };

	private PAISProjectConfiguration() {
	}

	/**
	 * Created on the first call and returned unchanged afterwards.
	 */
	public static PAISProjectConfiguration getPAISProjectConfiguration() {
		if (configuration == null)
			configuration = new PAISProjectConfiguration();
		return configuration;
	}

	public String getSchematicCore() {
		return SCHEMATIC_CORE;
	}

	public String[] getConnectionElementNames() {
		return CONNECTION_ELEMENT_NAME;
	}

	public String getMainCellAutotracing() {
		return MAIN_CELL_AUTOTRACING;
	}

	public String[] getSimpleConnectionElementNames() {
		return SIMPLE_CONNECTION_ELEMENT_NAME;
	}

	public File getPathToGraphicMap() {
		// Always throws for this core.
		throw new UnsupportedOperationException("Feature is not finished for 5400TP035");
	}

	public Integer[] getFreeAOP() {
		return FREEAOP;
	}

	public String getFilterElementName() {
		return FILTER_ELEMENT_NAME;
	}

	public String getMainCellName() {
		return MAIN_CELL_NAME;
	}

	public String getMainLibraryName() {
		return MAIN_LIBRARY_NAME;
	}

	/**
	 * Instance field initializers, so these paths are resolved when the singleton is first
	 * created, and Activator must be able to resolve paths by then.
	 */
	private final File PATH_TO_BLOCK_PATTERN = Activator.getFileWithPath("/accessory/PAIS/BlockPattern.acc");
	private final File PATH_TO_INTERNAL_KEYS = Activator.getFileWithPath("/autotracing/PAIS/internal_keys/");

	private final File PATH_TO_VERIFICATION = Activator.getFileWithPath("/accessory/PAIS/Verification.xml");
	private final File PATH_TO_BLOCK_QUANTITY = Activator.getFileWithPath("/accessory/PAIS/BlockQuantity.xml");

	public final File PATH_TO_DIGITAL_WHITE_LIST = Activator.getFileWithPath("/accessory/PAIS/DigitalWhiteList.xml"); 

	public File getPathToBlockPattern() {
		return PATH_TO_BLOCK_PATTERN;
	}

	public File getPathToInternalKeys() {
		return PATH_TO_INTERNAL_KEYS;
	}

	public File getPathToIDigitalWhiteList() {
		return PATH_TO_DIGITAL_WHITE_LIST;
	}

	/**
	 * Names are matched exactly; an unknown name such as "MUX5in1" is logged and yields null, so
	 * callers must check the result.
	 */
	public File getPathTo(String pathTo) {
		switch (pathTo) {
			case "CB":
				return Activator.getFileWithPath("/autotracing/PAIS/CBGraph.trc");
			case "CB_SPM":
				return Activator.getFileWithPath("/autotracing/PAIS/CB_SPMGraph.trc");
			case "global graph":
				return Activator.getFileWithPath("/autotracing/PAIS/global.trc");
			case "MUX1in1":
				return Activator.getFileWithPath("/autotracing/PAIS/MUX1in1.trc");
			case "MUX2in1":
				return Activator.getFileWithPath("/autotracing/PAIS/MUX2in1.trc");
			case "MUX3in1":
				return Activator.getFileWithPath("/autotracing/PAIS/MUX3in1.trc");
			case "MUX4in1":
				return Activator.getFileWithPath("/autotracing/PAIS/MUX4in1.trc");
			case "MUX6in1":
				return Activator.getFileWithPath("/autotracing/PAIS/MUX6in1.trc");
			default:
				logger.error("There is no file with name: {}", pathTo);
				return null;
		}
	}

	public File getPathToVerification() {
		return PATH_TO_VERIFICATION;
	}

	public File getPathToBlockQuantity() {

		return PATH_TO_BLOCK_QUANTITY;

	}

	/**
	 * Static, so it is resolved when the class initializes, before any instance exists.
	 */
	private final static File memoryMapRoot = Activator.getFileWithPath("/MEMORY_MAP/PAIS/");

	public File getMemoryMapRoot() {
		return memoryMapRoot;
	}

}
