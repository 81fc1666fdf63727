package ru.brineza.configurable.autotracing.Data;

/**
 * Some constants that are used in processes.
 */
public class Constants {

    /**
     * Splitter that is used in registers, as KEY.ADR for example.
     */
    private static final String SPLITTER = "\\.";

    /**
     * The value is a regex, not literal text: "\\." matches a literal dot, so
     * String.split("KEY.ADR") with it gives "KEY" and "ADR".
     */
    public static String getSplitter() {
		return SPLITTER;
	}
    
    /**
     * Available invisible NodeInsts.
     */
    private static final String[] AVAILABLE_INVISIBLE_NODEINSTS_IN_SCHEME = {"Wire_Pin", "Facet-Center", "vsource",
            "vsin", "vpulse", "vpwl", "isource", "ipulse", "bsource", "SPI_source", "extern"};

    /**
     * Ports that shouldn't be traced between pages.
     */
    public static final String[] PORTS_THAT_SHOULDNT_BE_TRACED = new String[0];
    /**
     * Name of key from registers (this used for defining if NodeInst is key).
     */
    public static final String KEY_NAME = "key";
    /**
     * Name of parameter that defines value (here = adr) of register in the adress map table.
     */
    public static final String KEY_ADRESS_PARAMETER = "adr";

    /**
     * Throws so that even a reflective call cannot create an instance; the class holds only static
     * members.
     */
    private Constants() {
        throw new AssertionError("Constructor is not required here.");
    }

    private static final String FPGA_SCHEME_NAME = "FPGA";

    private static final String DEFAULT_NAME_BLOCK_IN_VERIFICATION = "All";

    public static String getKey() {
        return KEY_NAME;
    }

    /**
     * @return Name of the FPGA scheme.
     */
    public static String getFpgaSchemeName() {
        return FPGA_SCHEME_NAME;
    }

    /**
     * @return Default name for blocks that are in verification.
     */
    public static String getDefaultNameBlockInVerification() {
        return DEFAULT_NAME_BLOCK_IN_VERIFICATION;
    }

    /**
     * Returns the array itself, not a copy, so callers must not write into it or every later
     * caller sees the change.
     */
    public static String[] getAvailableInvisibleNodeInstsInScheme() {
        return AVAILABLE_INVISIBLE_NODEINSTS_IN_SCHEME;
    }

    public static String getNameParameterUniq() {
        return NAME_PARAMETER_UNIQ;
    }

    public static String getNameParameterGAdr() {
        return NAME_PARAMETER_GADR;
    }

    private static final String NAME_PARAMETER_UNIQ = "uniq";
    private static final String NAME_PARAMETER_GADR = "gAdr";

    /**
     * A regex like SPLITTER: "\\$" matches a literal '$'; an unescaped "$" would match only the
     * end of input.
     */
    private static final String MEDIATOR = "\\$";

    public static String getMediator() {
        return MEDIATOR;
    }

    /**
     * Head and tails of the pin names.
     */
    public static final String PIN_PATTERN_HEAD = "mAd";
    private static final String PIN_PATTERN_TAIL_FIRST = "_1";
    private static final String PIN_PATTERN_TAIL_SECOND = "_2";

    public static String getPinPatternHead() {
        return PIN_PATTERN_HEAD;
    }

    public static String getPinPatternTailFirst() {
        return PIN_PATTERN_TAIL_FIRST;
    }

    public static String getPinPatternTailSecond() {
        return PIN_PATTERN_TAIL_SECOND;
    }

    /**
     * First memory port used for a key.
     */
    private static final String FIRST_MEMORY_PORT_FOR_KEY = "M1";

    public static String getFirstMemoryPortForKey() {
        return FIRST_MEMORY_PORT_FOR_KEY;
    }
}
