/*
 * Opens files for reading through Files.newBufferedReader, which decodes UTF-8; the String
 * overload only wraps the path in a File.
 */
package ru.brineza.configurable.autotracing.Service;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Opens the shipped data and user files for reading, in UTF-8.
 */
public class InputFactory {

    /**
     * Throws even when reached by reflection, so no instance can exist.
     */
    private InputFactory() {
        throw new AssertionError();
    }

    public static BufferedReader bufferedReader(String path) throws IOException {
        return bufferedReader(new File(path));
    }

    public static BufferedReader bufferedReader(File file) throws IOException {
        return Files.newBufferedReader(file.toPath());
    }
}
