/*
 * Resolves a few file-system locations once, when the class is loaded: two config files obtained
 * through Activator, the absolute current working directory, and that directory's canonical
 * parent.
 */
package ru.brineza.configurable.autotracing.Data;

import java.io.File;
import java.io.IOException;

import ru.brineza.configurable.autotracing.Activator;

public final class LinksHolder {

    private LinksHolder() {
        throw new AssertionError("Constructor is not required here");
    }


    public static final File ANALOG_CONFIG_PATH = Activator.getFileWithPath("/../config/analog_config.txt");

    public static final File DIGITAL_CONFIG_PATH = Activator.getFileWithPath("/../config/digital_config.txt");

    private static final String PATH = new File("").getAbsoluteFile().getAbsolutePath();

    private static String WORKING_DIRECTORY = "WorkingDirectory";

    public static String getPath() {
        return PATH;
    }

    private static final String PARENT_PATH = setStaticPath();

    public static String getParentPath() {
        return PARENT_PATH;
    }

    /**
     * Resolving ".." through getCanonicalFile collapses the relative segment into a real parent
     * path. On IOException the trace is printed and null is returned, because "assert false" only
     * throws when assertions are enabled.
     */
    private static String setStaticPath() {
        try {
            return new File("..").getCanonicalFile().getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            assert false;
        }
        return null;
    }
}
