package ru.brineza.configurable.autotracing;

import java.io.File;

import lombok.SneakyThrows;

/**
 * Locates the data that ships with the main code (block pattern, internal keys, graphs, memory
 * map): it lies in the folder the classes are loaded from.
 */
public class Activator {
	private static final File ROOT = getRoot();

	@SneakyThrows
	private static File getRoot() {
		return new File(Activator.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/**
	 * @param path - path of the resource below the data folder, such as "/autotracing/PAIS/global.trc".
	 */
	public static File getFileWithPath(String path) {
		return new File(ROOT, path);
	}
}
