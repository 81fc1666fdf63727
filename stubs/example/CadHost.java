package example;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ru.brineza.configurable.autotracing.Autotracing;
import ru.brineza.configurable.autotracing.Service.Accessory;
import ru.brineza.configurable.autotracing.Service.Translator;

/**
 * Example of the CAD program's part (the CAD program itself is not rebuilt): reads the netlist
 * JSON file named on the command line, autotraces it, writes the keys to a file (the second
 * argument, target/keys.txt by default) and prints the binary configuration made of them.
 */
public class CadHost {
	public static void main(String[] args) throws IOException {
		String keysFile = args.length > 1 ? args[1] : "target/keys.txt";
		Autotracing autotracing = new Autotracing();
		boolean routed = autotracing.invokeAutotracing(Accessory.readFile(args[0], StandardCharsets.UTF_8));
		System.out.println(routed);
		if (!routed) {
			System.exit(1);
		}
		String keys = autotracing.getResults();
		System.out.println(keys);
		Accessory.cleanFile(keysFile);
		Accessory.write(keysFile, keys);
		System.out.println(new Translator(keysFile).getTranslationResultsAndDeleteIt());
		System.exit(0);
	}
}
