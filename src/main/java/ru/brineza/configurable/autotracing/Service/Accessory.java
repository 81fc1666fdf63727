/*
 * Static helpers that append to or empty text files, read a whole file into a string, show a
 * message or ask for a text file through Swing dialogs, start an external program in a chosen
 * directory, and classify the host operating system. The only shared state is the timers map
 * behind timeStart, which keeps one last timestamp per caller-chosen key. Separate loops or
 * threads therefore need distinct keys. Write and cleanFile log and print their I/O errors instead
 * of rethrowing them.
 */
package ru.brineza.configurable.autotracing.Service;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Exceptions.FunctionalException;

public class Accessory {
    public enum OSType {
        Windows, MacOS, Linux, Other
    }
    private final static Logger logger = LoggerFactory.getLogger(Accessory.class);


    /**
     * Throwing here stops instantiation of this utility class, even through reflection.
     */
    private Accessory() {
        throw new AssertionError();
    }

    public static void write(String fileName, String text) {
        // The true flag opens the file in append mode, so repeated calls add to its text; a
        // missing file is created.
        try (FileWriter fw = new FileWriter(fileName, true)) {
            fw.write(text);

        } catch (IOException ioe) {
            logger.error(ioe.getMessage(), ioe);
            System.out.println("IOException: " + ioe.getMessage());
        }
    }

    public static void showMessage(String s) {
        JOptionPane.showMessageDialog(null, s);
    }

    public static void cleanFile(String fileName) {
        try {
            // Opening a PrintWriter on the name truncates the file to zero length, creating it if
            // absent, so closing it at once leaves the file empty.
            PrintWriter pw = new PrintWriter(fileName);
            pw.close();
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
            System.out.println(ex.getMessage());
        }
    }

    /**
     * Maps each key to a one-element array that holds its last timestamp in milliseconds; 0 marks
     * a key that was never started.
     */
    private static Map<Integer, Long[]> timers = new HashMap<>();

    /**
     *
     * @param num iteration num of thread or things that timer included
     *
     * @return deltaTime
     */
    public static long timeStart( int num) {
        // The first call for a key stores the current time and returns 0. Each later call returns
        // the milliseconds since the previous call and restarts the timer, so calls at 1000 ms and
        // 1250 ms return 0 then 250.
        Long[] timeStart = timers.get(num);
        if (timeStart == null) {
            timers.put(num, new Long[1]);
            timeStart = timers.get(num);
            timeStart[0] = (long) 0;
        }
        if (timeStart[0] != 0 || timeStart[0] > 300000) {
            long deltaTime = System.currentTimeMillis() - timeStart[0];
            timeStart[0] = System.currentTimeMillis();
            return deltaTime;
        } else {
            timeStart[0] = System.currentTimeMillis();
            return 0;
        }
    }

    public static String getPathFromUser(String dialogName) {
        String pathToFile;
        JFileChooser chooser = new JFileChooser();
        // Browsing starts at the parent of the working directory.
        File dir = new File("../");
        chooser.setCurrentDirectory(dir);
        chooser.setDialogTitle(dialogName);
        chooser.setAcceptAllFileFilterUsed(false);

        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            pathToFile = chooser.getSelectedFile().getAbsolutePath();
            // This is a substring test on the whole absolute path, so any path that contains
            // ".txt" anywhere passes, not only names ending in it.
            if (!(pathToFile.contains(".txt"))) {
                System.out.println("Wrong File ");
                System.out.println(pathToFile);
                return null;
            }
        } else {
            System.out.println("No Selection ");
            return null;
        }
        return pathToFile;
    }

    public static String readFile(String path, Charset encoding)
            throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return new String(encoded, encoding);
    }

    public static Process executeApplication(String place, String[] commands) throws InterruptedException, FunctionalException {
        ProcessBuilder pb = new ProcessBuilder(commands);
        System.out.println(pb.command());
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        File file = new File(place);
        pb.directory(file);
        // inheritIO connects the child's stdin, stdout and stderr to this JVM's streams, which
        // also covers the output redirect set above.
        pb.inheritIO();
        try {
            return pb.start();
        } catch (IOException e) {
            System.out.println(e.getMessage());
            logger.error("No execution file was found for command: {}. directory: {}", commands, place);
            // Each part is followed by a space, so {"run","a"} becomes "run a ".
            String command = "";
            for (String part : commands) {
                command += part;
                command += " ";
            }
            throw new FunctionalException("No execution file was found for command: " + command + ". directory: " + place,
                    "Не найден исполняемый файл для команды: " + command+". Директория: "+place);
        }

    }


    public static OSType getOperatingSystemType() {
        OSType detectedOS = null;
        if (detectedOS == null) {
            // A missing property falls back to "generic", which maps to Other. Mac is tested first
            // because "darwin" contains "win" and would otherwise match Windows.
            String osName = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
            if ((osName.indexOf("mac") >= 0) || (osName.indexOf("darwin") >= 0)) {
                detectedOS = OSType.MacOS;
            } else if (osName.indexOf("win") >= 0) {
                detectedOS = OSType.Windows;
            } else if (osName.indexOf("nux") >= 0) {
                detectedOS = OSType.Linux;
            } else {
                detectedOS = OSType.Other;
            }
        }
        return detectedOS;
    }
}
