/*
 * Builds and caches, per memory-map root directory, an in-memory view of every map text file under
 * that root, and saves or loads that view as memory_map.xml through JAXB. getInstance looks the
 * root up in a static cache. On a miss it unmarshals memory_map.xml if that file exists; otherwise
 * the private constructor walks the directory and buildMemoryFile parses each file into a
 * MemoryFile and records which directory and file own each true address. The lookup methods then
 * translate between internal and true addresses, and the nested adapters and Adapted* holders
 * convert the TreeMap fields to XML shapes.
 */
package ru.brineza.configurable.autotracing.Data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Configurations.ConfigurationManager;
import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;
import ru.brineza.configurable.autotracing.Exceptions.InvalidStructureError;

//Хранение всех map во внутреннем представлении
@XmlRootElement(name = "memoryFile")
public class MemoryMap {
    /**
     * Flattens each key -> (directory, file base name) pair into a three-field entry and rebuilds
     * the pair on reading. On reading, a repeated first value keeps the last entry.
     */
    public static class KeyOwnersAdaptor extends XmlAdapter<AdaptedTripleMap, TreeMap<String,
            AbstractMap.SimpleEntry<String, String>>> {

        @Override
        public AdaptedTripleMap marshal(TreeMap<String, AbstractMap.SimpleEntry<String, String>> map) {
            AdaptedTripleMap amap = new AdaptedTripleMap();
            map.forEach((key, value) -> {
                AdaptedTripleEntry adaptedEntry = new AdaptedTripleEntry();
                adaptedEntry.first = key;
                adaptedEntry.second = value.getKey();
                adaptedEntry.third = value.getValue();
                amap.entries.add(adaptedEntry);
            });
            return amap;
        }

        @Override
        public TreeMap<String, AbstractMap.SimpleEntry<String, String>> unmarshal(AdaptedTripleMap map) {
            TreeMap<String, AbstractMap.SimpleEntry<String, String>> rmap = new TreeMap<>();
            for (AdaptedTripleEntry entry : map.entries) {
                rmap.put(entry.first, new AbstractMap.SimpleEntry<>(entry.second, entry.third));
            }
            return rmap;
        }
    }

    /**
     * Each MemoryFile becomes one string holding one line per dependency, written as internal +
     * "/" + the list's toString. For example, internal I1 with [A1, A2] gives "I1/[A1, A2]".
     */
    public static class MemoryFileAdapter extends XmlAdapter<AdaptedMap, TreeMap<String, MemoryFile>> {
        // Converter for internal presentation of memorymap
        @Override
        public AdaptedMap marshal(TreeMap<String, MemoryFile> map) {

            TreeMap<String, String> rmap = new TreeMap<>();
            map.forEach((key, value) -> {
                StringBuilder builder = new StringBuilder();
                // converts all value dependencies into one entry
                value.dependencyMap.forEach((k, v) -> {
                    // The "[a, b]" form written here by List.toString is exactly what unmarshal
                    // strips and splits, so the two methods must change together.
                    builder.append(k + "/" + v);
                    builder.append("\n");
                });
                rmap.put(key, builder.toString());
            });
            AdaptedMap amap = new AdaptedMap();
            rmap.forEach((key, value) -> {
                AdaptedEntry adaptedEntry = new AdaptedEntry();
                adaptedEntry.key = key;
                adaptedEntry.value = value;
                amap.entries.add(adaptedEntry);
            });
            return amap;
        }

        @Override
        public TreeMap<String, MemoryFile> unmarshal (AdaptedMap map){
            TreeMap<String, MemoryFile> rmap = new TreeMap<>();
            // converts each "internal/[A1, A2]" line of an entry back into a dependency
            map.entries.forEach(entry -> {
                MemoryFile mfe = new MemoryFile();
                for (String line : entry.value.split("\n")) {
                    // An empty MemoryFile marshals to "", and splitting that yields one empty
                    // string, which this check skips.
                    if (!line.isEmpty()) {
                        // Trace for "I1/[A1, A2]": slash is 2, the key is "I1", and substring(4,
                        // length-1) drops "/[" and "]" to give "A1, A2", which splits into [A1,
                        // A2]. The first "/" is taken as the separator, and a true address
                        // containing ", " would be split apart.
                        final int slash = line.indexOf("/");
                        mfe.addDependency(line.substring(0, slash),
                                Arrays.asList(line.substring(slash + 2, line.length() - 1).split(", ")));
                    }
                }
                rmap.put(entry.key, mfe);
            });
            return rmap;
        }

    }

    private static final Logger logger = LoggerFactory.getLogger(MemoryMap.class);

    // Static contexts for support of many projects in the same location
    private static Map<String, MemoryMap> projectMemories = new TreeMap<>();

    @XmlElement(name = "fullImportMap")
    @XmlJavaTypeAdapter(MemoryFileAdapter.class)
    private TreeMap<String, MemoryFile> fullImportMap;

    @XmlElement(name = "fullExportMap")
    @XmlJavaTypeAdapter(MemoryFileAdapter.class)
    private TreeMap<String, MemoryFile> fullExportMap;

    @XmlElement(name = "keyOwnersMap")
    @XmlJavaTypeAdapter(KeyOwnersAdaptor.class)
    private TreeMap<String, AbstractMap.SimpleEntry<String, String>> keyOwnersMap;

    /**
     * Only getInstance calls this, after a cache miss with no XML file present.
     */
    private MemoryMap() {
        buildMap(ConfigurationManager.getCurrentConfiguration().getMemoryMapRoot().getAbsolutePath());
    }

    public static MemoryMap getInstance() {
        final String path = ConfigurationManager.getCurrentConfiguration().getMemoryMapRoot().getAbsolutePath();
        if (projectMemories.get(path) == null) {
            // The XML path is the root File's string form followed directly by "memory_map.xml".
            // marshal and unmarshal build the same expression, so all three point at one file.
            File xml = new File(ConfigurationManager.getCurrentConfiguration().getMemoryMapRoot() + "memory_map.xml");
            if (xml.exists() && !xml.isDirectory()) {
                System.out.println("XML file was found.");
                try {
                    projectMemories.put(path, unmarshal());
                } catch (JAXBException | IOException jaxbe) {
                    jaxbe.printStackTrace();
                    // Both JAXB and I/O failures are rethrown as HardFunctionalException carrying
                    // English and Russian messages.
                    throw new HardFunctionalException("JAXB isn't working fine",
                            "Возникли проблемы с работой модуля JAXB");
                }
            } else {
                projectMemories.put(path, new MemoryMap());
            }
        }
        return projectMemories.get(path);
    }

    //Построение внутреннего представления map из директории
    private void buildMap(final String path) {
        // All three maps are recreated before the walk, so a build always starts empty.
        fullImportMap = new TreeMap<>();
        fullExportMap = new TreeMap<>();
        keyOwnersMap = new TreeMap<>();
        // Files.walk is recursive and includes the root itself. Try-with-resources closes the
        // directory stream.
        try (Stream<Path> walk = Files.walk(Paths.get(path))) {
            walk.filter(Files::isRegularFile).forEach(this::buildMemoryFile);

        } catch (IOException ioe) {

            // Removes any cached MemoryMap for this root before the error is raised.
            projectMemories.remove(path);
            logger.error("Internal map files are corrupted.", ioe);
            throw new InvalidStructureError("Your internal map files are corrupted. Reinstall would be solution.",
                    "Повреждены файлы карты памяти. Пожалуйста, свяжитесь со службой поддержки");
        }
    }

    //Построение одной структуры внутреннего представления
    private void buildMemoryFile(Path path) {
        MemoryFile mfe = new MemoryFile();

        final String nameFile = path.getFileName().toString();
        // The extension is the text after the last dot. A name without a dot gives an empty
        // Optional and is treated as a map file.
        final Optional<String> extension = Optional.ofNullable(nameFile)
                .filter(f -> f.contains("."))
                .map(f -> f.substring(nameFile.lastIndexOf(".") + 1));
        //If it is xml, we ignore it
        if (extension.isPresent() && extension.get().equals("xml")) {
            return;
        }
        // split takes a regex, so "." matches any character. Element 0 is the text before the
        // first match, for example "blockA.txt" becomes "blockA". That base name is the
        // fullExportMap key.
        final String[] nameFileArray = nameFile.split(".txt");
        fullExportMap.put(nameFileArray[0], mfe);
        try (InputStream in = Files.newInputStream(path)) {
            // The name of the directory holding the file becomes the first half of each owner
            // pair.
            final String dirName = path.getParent().getFileName().toString();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line must be "TRUE INTERNAL" separated by a space, where the true part
                    // may be a comma list. For example, "A1,A2 I1" maps I1 to [A1, A2] and records
                    // (dir, blockA) as the owner of both A1 and A2. A line without a space makes
                    // split[1] throw ArrayIndexOutOfBoundsException, which the IOException handler
                    // does not catch.
                    String[] split = line.split(" ");
                    final String trueAddress = split[0];
                    final String internalAddress = split[1];
                    final List<String> listTrueAddress = new ArrayList<>();
                    for (String oneTrueAddress : trueAddress.split(",")) {
                        listTrueAddress.add(oneTrueAddress);
                        // keyOwnersMap spans all files, so a true address listed in several files
                        // ends up owned by the file parsed last.
                        keyOwnersMap.put(oneTrueAddress,
                                new AbstractMap.SimpleEntry<>(
                                        dirName,
                                        nameFileArray[0]));
                    }
                    mfe.addDependency(internalAddress, listTrueAddress);
                }
            }
        } catch (IOException ioe) {
            // The root path is recomputed here because this method receives only the file's path.
            final String memoryPath = ConfigurationManager.getCurrentConfiguration().getMemoryMapRoot().getAbsolutePath();
            projectMemories.remove(memoryPath);
            logger.error("Map is corrupted", ioe);
            throw new InvalidStructureError("Map is corrupted",
                    "Повреждены файлы карты памяти. Пожалуйста, свяжитесь со службой поддержки");
        }
    }

    //Получение true-адресов
    public List<String> getTrueAddressForExport(String globalAdr, String internalAddress) {
        // globalAdr is a file base name. The result is null for an unknown file, and also null
        // when the internal address is absent.
        final MemoryFile mfe = fullExportMap.get(globalAdr);
        if (mfe == null) {
            return null;
        }
        return mfe.getDependency(internalAddress);
    }

    //Получение внутреннего адреса
    public String getInternalAddressForImport(String parameter, String trueAddress) {
        // The file is looked up in fullExportMap by base name and then reverse-searched. The
        // result is null for an unknown file and "TEST" when the file holds no matching true
        // address.
        final MemoryFile mfi = fullExportMap.get(parameter);
        if (mfi != null) {
            return mfi.getImportDependency(trueAddress);
        }
        return null;
    }

    public AbstractMap.SimpleEntry<String, String> getBlockHoldingKey(String key) {
        return keyOwnersMap.get(key);
    }

    /**
     * Returns a one-element list holding (owning file base name, internal address of the key), or
     * null for an unknown key. The owner pair's value, the file name, is used, not the directory.
     */
    public List<AbstractMap.SimpleEntry<String, String>> getGlobalAndLocalInternalAddrs(String key) {
        final AbstractMap.SimpleEntry<String, String> globalBlock = getBlockHoldingKey(key);
        if (globalBlock == null) {
            return null;
        }
        final String global = globalBlock.getValue();

        // keyOwnersMap and fullExportMap are filled together in buildMemoryFile, so an owner found
        // there has a MemoryFile here.
        final String listLocal = fullExportMap.get(global).getImportDependency(key);
        List<AbstractMap.SimpleEntry<String, String>> result = new ArrayList<>();
        result.add(new AbstractMap.SimpleEntry<>(global, listLocal));
        return result;
    }

    /**
     * The list fields are package-private but annotated, so JAXB still maps them as repeated
     * "entry" and "tripled_entry" elements.
     */
    public static class AdaptedMap {
        @XmlElement(name = "entry")
        List<AdaptedEntry> entries = new ArrayList<>();
    }

    public static class AdaptedEntry {
        @XmlElement(name = "key")
        public String key;

        @XmlElement(name = "value")
        public String value;
    }

    public static class AdaptedTripleMap {
        @XmlElement(name = "tripled_entry")
        List<AdaptedTripleEntry> entries = new ArrayList<>();
    }

    public static class AdaptedTripleEntry {
        @XmlElement(name = "first")
        public String first;

        @XmlElement(name = "second")
        public String second;

        @XmlElement(name = "third")
        public String third;
    }

    /**
     * getInstance may first build or load the map for the current root, and its result is written
     * as indented XML to the path used by getInstance.
     */
    public static void marshal() throws JAXBException, IOException {
        JAXBContext context = JAXBContext.newInstance(MemoryMap.class);
        final Marshaller m = context.createMarshaller();
        m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        System.out.println(ConfigurationManager.getCurrentConfiguration().getMemoryMapRoot());
        m.marshal(getInstance(), new File(ConfigurationManager.getCurrentConfiguration().getMemoryMapRoot() + "memory_map.xml"));
    }

    /**
     * Parsing goes through a StAX reader with DTDs and external entities switched off. The method
     * returns null when the file is absent, and an XMLStreamException is wrapped in JAXBException
     * so callers handle a single type.
     */
    public static MemoryMap unmarshal() throws JAXBException, IOException {
        JAXBContext context = JAXBContext.newInstance(MemoryMap.class);
        File xml = new File(ConfigurationManager.getCurrentConfiguration().getMemoryMapRoot() + "memory_map.xml");
        if (xml.exists() && !xml.isDirectory()) {
            // DTDs and external entities are not processed
            XMLInputFactory xif = XMLInputFactory.newFactory();
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            try (FileReader fileReader = new FileReader(xml)) {
                XMLStreamReader xsr = xif.createXMLStreamReader(fileReader);
                return (MemoryMap) context.createUnmarshaller()
                                .unmarshal(xsr);
            } catch (XMLStreamException xse) {
                throw new JAXBException(xse);
            }
        }
        return null;
    }
}
