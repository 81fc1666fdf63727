/*
 * Translates memory key addresses between two forms. One form is a five-character key: a
 * two-character global address, one local digit, one line digit and one bit index. The other is a
 * 32-character binary line that packs eight bit flags with the reversed binary of the line, local
 * and global parts. The file-reading constructor feeds each key or binary line into addressMap,
 * where keys sharing their first four characters merge into one AddressLine, then writes the
 * merged lines as brace-delimited blocks into translationResults. getTranslationResultsAndDeleteIt
 * prefixes those results with an MD5 checksum and clears them, while static helpers resolve keys
 * to export addresses through the shared MemoryMap singleton by configured core name.
 */
package ru.brineza.configurable.autotracing.Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Configurations.ConfigurationManager;
import ru.brineza.configurable.autotracing.Data.Constants;
import ru.brineza.configurable.autotracing.Data.MemoryMap;
import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;

public class Translator {
    private static final  Logger logger = LoggerFactory.getLogger(Translator.class);
    /**
     * Shared singleton used by the static address-resolution methods below; every Translator
     * instance sees the same map.
     */
    protected static MemoryMap memoryMap = MemoryMap.getInstance();
    /**
     * Keyed by global+local+line characters ("1A37" for key "1A372"); each entry collects the bit
     * indexes of all keys with that prefix, so a duplicate key sets the same flag again.
     */
    private Map<String, AddressLine> addressMap = new HashMap<>();
    /**
     * A block is closed once the running count of keys written into it passes this value.
     */
    private static final int SPLIT_CONSTANT = 250;
    private StringBuilder translationResults = new StringBuilder();
    public Translator() {

    }

    /**
     * Constructor for translate file via path
     *
     * @param pathToBits path to file for translate
     */
    public Translator(String pathToBits) {
        try(BufferedReader br = InputFactory.bufferedReader(pathToBits)) {
            String line;
            while ((line = br.readLine()) != null) {
                // Braces and the checksum header are the framing that the output methods write, so
                // they carry no address data.
                if (line.equals("{") || line.equals("}") || line.contains("checksum")) {
                    continue;
                }
                // Only lines of exactly five characters take the key path; every other line must
                // be a 32-character binary line, or AddressLine throws HardFunctionalException.
                if (line.length() == 5) {
                    addHexToAddressMap(line);
                } else {
                    addBinToAddressMap(line);
                }
            }
            StringBuilder builder = new StringBuilder();
            builder.append("{").append(System.lineSeparator());
            int counter = 0;
            // Lines come out in HashMap iteration order, not input order. The counter tracks keys,
            // not lines: with 248 keys written, a line holding 8 more brings it to 256, so the
            // block is closed, a new one opened, and 6 carried into the next block's count.
            for (AddressLine addrLine : getTrueAddressMap().values()) {
                builder.append(addrLine.getAddressLine()).append(System.lineSeparator());
                counter += addrLine.getListOfLineKeys().size();
                if (counter > SPLIT_CONSTANT) {
                    counter -= SPLIT_CONSTANT;
                    builder.append("}").append(System.lineSeparator());
                    builder.append("{").append(System.lineSeparator());
                }
            }
            builder.append("}");
            translationResults.append(builder);
        } catch (IOException error) {
            // On a read failure only a message is shown and translationResults stays empty, so a
            // later call returns just the checksum of empty text.
            Accessory.showMessage("File for translation was not found");
        }
    }

    /**
     * This is a method for forming current translation results without re-translating
     * */
    public void formTranslationResultUsingCurrentConfiguration(){
        StringBuilder builder = new StringBuilder();
        builder.append("{").append(System.lineSeparator());
        int counter = 0;
        for (AddressLine addrLine : getTrueAddressMap().values()) {
            builder.append(addrLine.getAddressLine()).append(System.lineSeparator());
            counter += addrLine.getListOfLineKeys().size();
            if (counter > SPLIT_CONSTANT) {
                counter = 0;
                builder.append("}").append(System.lineSeparator());
                builder.append("{").append(System.lineSeparator());
            }
        }
        builder.append("}");
        translationResults = builder;
    }
    /**
     * Method for getting saved translation results, prefixed with their MD5 checksum,
     * and clearing them in Translator class
     * */
    public StringBuilder getTranslationResultsAndDeleteIt(){
        // Copying before resetting the field means a second call returns only a checksum header
        // over empty text.
        StringBuilder builder = new StringBuilder(translationResults);
        translationResults = new StringBuilder();
        StringBuilder afterHash = new StringBuilder();
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(builder.toString().getBytes("UTF-8"));
            byte[] result = md.digest();
            StringBuilder hexString = new StringBuilder();
            for(int i = 0; i < result.length; i++) {
                // Masking with 0xFF avoids sign extension of negative bytes and %02x keeps leading
                // zeros, so the 16-byte digest always becomes 32 lowercase hex digits.
                hexString.append(String.format("%02x", 0xFF & result[i]));
            }
            // The header ends with "\n" while the body uses the platform line separator; the
            // constructor skips any line containing "checksum", so this header is ignored when the
            // text is read back.
            afterHash.append("md5_checksum: ").append(hexString).append("\n");
        } catch (NoSuchAlgorithmException e) {
            throw new HardFunctionalException("There is no MD5 algorithm",
                    "\u0410\u043b\u0433\u043e\u0440\u0438\u0442\u043c MD5 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d");
        } catch (UnsupportedEncodingException e) {
            throw new HardFunctionalException("There is no MD5 algorithm",
                    "\u0410\u043b\u0433\u043e\u0440\u0438\u0442\u043c MD5 \u043d\u0435 \u043c\u043e\u0436\u0435\u0442 \u0431\u044b\u0442\u044c \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d");
        }
        afterHash.append(builder);
        return afterHash;
    }
    public static MemoryMap getMemoryMap() {
        return memoryMap;
    }

    /**
     * Sets one flag on the AddressLine for the key's first four characters, creating that line on
     * first use. The fifth character is parsed as a decimal integer, so a non-digit throws
     * NumberFormatException and 8 or 9 reach addBitMemory's out-of-range case.
     */
    public final void addHexToAddressMap(String nhex) {
        String hex = getHexWithoutAtSign(nhex);
        if (hex.length() != 5) {
            logger.error("hex length != 5, instead of that: {}, before @: {}" , hex, nhex);
            throw new IllegalStateException("Illegal key address in translator");
        }
        String globalAddr = hex.substring(0, 2);
        String localAddr = hex.substring(2, 3);
        String numLine = hex.substring(3, 4);
        String key = hex.substring(4, 5);
        String mapAddr = globalAddr + localAddr + numLine;
        AddressLine addrLine = addressMap.get(mapAddr);
        if (addrLine == null) {
            addrLine = new AddressLine(globalAddr, localAddr, numLine);
            addressMap.put(mapAddr, addrLine);
        }
        addrLine.addBitMemory(Integer.valueOf(key));
    }

    public final void addBinToAddressMap(String bin) {
        // Decodes the binary line, then re-merges each of its keys through the same split as
        // addHexToAddressMap, so a binary line and a key with the same address share one
        // AddressLine. Each generated key is also printed to standard output.
        AddressLine hexLine = new AddressLine(bin);
        List<String> hexList = hexLine.getListOfLineKeys();
        for (String hex : hexList) {
            System.out.println(hex);
            String globalAddr = hex.substring(0, 2);
            String localAddr = hex.substring(2, 3);
            String numLine = hex.substring(3, 4);
            String key = hex.substring(4, 5);
            String mapAddr = globalAddr + localAddr + numLine;
            AddressLine addrLine = addressMap.get(mapAddr);
            if (addrLine == null) {
                addrLine = new AddressLine(globalAddr, localAddr, numLine);
                addressMap.put(mapAddr, addrLine);
            }
            addrLine.addBitMemory(Integer.valueOf(key));
        }
    }
    /**
     * Removes the first '@' and the two characters after it: "1A3@xy72" becomes "1A372".
     */
    public static String getHexWithoutAtSign(String hex) {
        if (hex.contains("@")) {
            String firstPart = hex.substring(0, hex.indexOf("@"));
            String secondPart = hex.substring(hex.indexOf("@") + 3);
            return firstPart + secondPart;
        }
        return hex;
    }

    public final Map<String, AddressLine> getTrueAddressMap() {
        return addressMap;
    }

    /**
     * Rejects anything but 32 characters with IllegalStateException before AddressLine's own
     * length check can raise HardFunctionalException.
     */
    public static AddressLine getInternalAddressFromTrueAddress(String bin) {
        if (bin.length() != 32) {
            logger.error("bin length != 32, instead of that: {}", bin);
            throw new IllegalStateException("Illegal key address in translator");
        }
        return new AddressLine(bin);
    }

    private static String getBinFromHex(String hex, int cutBit) {
        // Zero-pads to four bits per hex digit, pads further to cutBit, and keeps only the low
        // cutBit bits. For "7" and cutBit 3, "111" becomes "0111" and is cut to "111"; for "1A"
        // and 8, "11010" becomes "00011010".
        String toReturn = new BigInteger(hex, 16).toString(2);
        String bin = String.format("%" + hex.length() * 4 + "s", toReturn).replace(' ', '0');
        int sizeBits = bin.length();
        for (int i = 0; i < (cutBit - sizeBits); i++) {
            bin = "0" + bin;
        }
        return bin.substring(bin.length() - cutBit);
    }

    private static String getHexFromBin(String bin) {
        // The padding spaces are removed again, so the result has no leading zeros: "00000101"
        // gives "5".
        String toReturn = new BigInteger(bin, 2).toString(16);
        return String.format("%" + bin.length() * 4 + "s", toReturn).replaceAll(" ", "");
    }

    public static String getTrueGlobalAddress(String globalAddress) {
        // The mediator is compared with its backslashes removed; an address without it is returned
        // unchanged, otherwise only the part before it is kept and stripped of its '@' segment.
        if (!globalAddress.contains(Constants.getMediator().replaceAll("\\\\", ""))) {
            return globalAddress;
        }
        String result = globalAddress.substring(0, globalAddress.indexOf(Constants.getMediator().replaceAll("\\\\", "")));
        return getHexWithoutAtSign(result);
    }

    public static List<String> getGeneralTrueAddress(String key) {
        if (ConfigurationManager.getCoreName().equals(ConfigurationManager.Core.PAIS.getName())) {
            return getGeneralTrueAddressPAIS(key);
        } else {
            return getGeneralTrueAddressPDC(key);
        }
    }

    public static List<String> getGeneralTrueAddressPAIS(String key) {
        // The last three characters are the local part and the rest the global part: "1A372"
        // splits into "1A" and "372". A key shorter than three characters makes substring throw.
        String globalAddr = key.substring(0, key.length() - 3);
        String localAddr = key.substring(key.length() - 3);
        List<String> trueAddress = memoryMap.getTrueAddressForExport(globalAddr, localAddr);
        if (trueAddress == null) {
            List<String> gAdr = memoryMap.getTrueAddressForExport(globalAddr, localAddr);
            if (gAdr != null) {
                return gAdr;
            }
            // With no export mapping, the global and local parts are returned joined again as a
            // single-element list.
            List<String> globalAndLocal = new ArrayList<>();
            globalAndLocal.add(globalAddr + localAddr);
            return globalAndLocal;
        } else {
            return trueAddress;
        }
    }

    public static List<String> getGeneralTrueAddressPDC(String key) {
        String addr;
        // Here the mediator value is used as a regular expression and every match is removed,
        // whereas getTrueGlobalAddress matches it literally with backslashes stripped.
        if (key.contains("$")) {
            addr = key.replaceAll(Constants.getMediator(), "");
        } else {
            addr = key;
        }
        // After removal the address needs at least five characters, leaving at least two for the
        // global part.
        if (addr.length() < 5) {
            logger.error("addr length < 5, addr: {}", addr);
            throw new HardFunctionalException("Address of key is too small (length should be 5)",
                    "\u0410\u0434\u0440\u0435\u0441 \u043a\u043b\u044e\u0447\u0430 \u0441\u043b\u0438\u0448\u043a\u043e\u043c \u043a\u043e\u0440\u043e\u0442\u043a\u0438\u0439 (\u0434\u043b\u0438\u043d\u0430 \u0434\u043e\u043b\u0436\u043d\u0430 \u0431\u044b\u0442\u044c 5)");
        }
        String globalAddr = addr.substring(0, addr.length() - 3);
        String localAddr = addr.substring(addr.length() - 3);
        List<String> trueAddress = memoryMap.getTrueAddressForExport(globalAddr, localAddr);
        if (trueAddress == null) {
            List<String> gAdr = memoryMap.getTrueAddressForExport(globalAddr, localAddr);
            if (gAdr != null) {
                return gAdr;
            }
            // Unlike the PAIS rule, a missing mapping is logged before falling back to the joined
            // address.
            logger.error("Possible error in address: {} : {}" , globalAddr, localAddr);
            List<String> globalAndLocal = new ArrayList<>();
            globalAndLocal.add(globalAddr + localAddr);
            return globalAndLocal;
        } else {
            return trueAddress;
        }
    }

    public static class AddressLine {
        private final String globalAddr;
        private final String localAddr;
        private final String lineNumber;
        /**
         * Flag i stands for the key ending in digit i and maps to character i of the binary line.
         */
        private final boolean[] memoryLine = new boolean[8];

        public AddressLine(String globalAddr, String localAddr, String lineNumber) {
            this.globalAddr = globalAddr;
            this.localAddr = localAddr;
            this.lineNumber = lineNumber;
        }
        /**
         * Positions 0-7 are the flags, 8-10 the line number, 11-14 the local address and 15-22 the
         * global address. Each field is stored least significant bit first, hence the reversal
         * before conversion. Positions 23-31 are not read.
         */
        public AddressLine(String addressLine) {
            if (addressLine.length() != 32) {
                logger.error("addressLine length != 32, instead of that: {}", addressLine);
                throw new HardFunctionalException("Illegal value in translator.",
                        "\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u0435 \u043a\u043b\u044e\u0447\u0430 \u0432 \u0442\u0440\u0430\u043d\u0441\u043b\u044f\u0442\u043e\u0440\u0435");
            }
            String globalAddress = getHexFromBin(reverse(addressLine.substring(15, 23)));
            // getHexFromBin drops leading zeros, so the global part is padded back to the two
            // characters the key layout needs; the local and line parts always fit in one hex
            // digit.
            if (globalAddress.length() < 2){
                int sizeGlobalAddr = globalAddress.length();
                for (int i = 0; i < (2 - sizeGlobalAddr); i++){
                    globalAddress = "0" + globalAddress;
                }
            }
            this.globalAddr = globalAddress;
            this.localAddr = getHexFromBin(reverse(addressLine.substring(11, 15)));
            this.lineNumber = getHexFromBin(reverse(addressLine.substring(8, 11)));
            String line = addressLine.substring(0, 8);
            char[] bitArray = line.toCharArray();
            for (int i = 0; i < bitArray.length; i++) {
                if (bitArray[i] == '1') {
                    addBitMemory(i);
                }
            }
        }
        private String reverse(String str) {
            return new StringBuilder(str).reverse().toString();
        }

        /**
         * Indexes 8 and above are logged and the array write then throws
         * ArrayIndexOutOfBoundsException; negative indexes throw without logging.
         */
        public final void addBitMemory(int num) {
            if (num>7){
                logger.error("POSSIBLE WRONG ADDRESS: global {}, local {}, lineNumber {}, num {}"
                        ,globalAddr, localAddr, lineNumber, num);
            }
            memoryLine[num] = true;
        }

        public final void deleteBitMemory(int num) {
            memoryLine[num] = false;
        }

        /**
         * Inverse of the binary constructor, ending with nine zeros for 32 characters in all. For
         * line "1A37" with flag 2: "00100000" + "111" + "1100" + "01011000" + "000000000".
         */
        public String getAddressLine() {
            StringBuilder strBuilder = new StringBuilder();
            for (boolean bit : memoryLine) {
                if (bit) {
                    strBuilder.append("1");
                } else {
                    strBuilder.append("0");
                }
            }
            strBuilder.append(new StringBuilder(getBinFromHex(lineNumber, 3)).reverse());
            strBuilder.append(new StringBuilder(getBinFromHex(localAddr, 4)).reverse());
            strBuilder.append(new StringBuilder(getBinFromHex(globalAddr, 8)).reverse());
            strBuilder.append("000000000");
            return strBuilder.toString();
        }

        /**
         * Same address fields as getAddressLine, but with all eight flags written as zero.
         */
        public String getEmptyMemoryLine() {
            StringBuilder strBuilder = new StringBuilder();
            for (boolean bit : memoryLine) {
                strBuilder.append("0");
            }
            strBuilder.append(new StringBuilder(getBinFromHex(lineNumber, 3)).reverse());
            strBuilder.append(new StringBuilder(getBinFromHex(localAddr, 4)).reverse());
            strBuilder.append(new StringBuilder(getBinFromHex(globalAddr, 8)).reverse());
            strBuilder.append("000000000");
            return strBuilder.toString();
        }

        /**
         * Rebuilds one five-character key per set flag, such as "1A372" for flag 2 of line "1A37";
         * with no flag set the list is empty, so the block counters add nothing for that line.
         */
        public List<String> getListOfLineKeys() {
            List<String> keysList = new ArrayList<>();
            for (int i = 0; i < memoryLine.length; i++) {
                if (memoryLine[i]) {
                    String address = globalAddr + localAddr + lineNumber;
                    address += String.valueOf(i);
                    keysList.add(address);
                }
            }
            return keysList;

        }

        @Override
        public String toString() {
            return getAddressLine();
        }
    }

}
