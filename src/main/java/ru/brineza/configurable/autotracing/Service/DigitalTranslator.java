package ru.brineza.configurable.autotracing.Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;

/**
 * Translator of bit numbers into a configuration split into blocks
 */
public class DigitalTranslator {

    private final static Logger logger = LoggerFactory.getLogger(DigitalTranslator.class);
    /**
     * Upper limit on the number of set bits that createTrueConfiguration puts in one block.
     */
    private final static int SPLIT_CONSTANT = 300;
    /**
     * Key - row number as String, value - DigitalAddressLine of that row
     */
    private Map<String, DigitalAddressLine> addressMap = new HashMap<>();

    /**
     * Each line is row * 1000 + position. The position is mirrored to index 637 - position, so
     * "12005" sets index 632 of row "12". A bad number, or a position above 637 (out of the array
     * bounds), throws; a file that can't be read is logged as missing.
     */
    public DigitalTranslator(String pathToBitnum) {
        try (BufferedReader br = InputFactory.bufferedReader(pathToBitnum)) {
            String line;
            while ((line = br.readLine()) != null) {
                // each line holds row * 1000 + bit position
                String row = String.valueOf(Integer.valueOf(line) / 1000);
                int column = Integer.valueOf(line) % 1000;
                column = 637 - column;
                DigitalAddressLine dal = addressMap.get(row);
                if (dal == null) {
                    dal = new DigitalAddressLine(row);
                    addressMap.put(row, dal);
                }
                dal.addBitMemory(column);
            }
        } catch (IOException e) {
            logger.error("There is no file with path: {}", pathToBitnum);
        }
    }

    /**
     * Parses the same way from text split on "\n" only. Parse errors propagate here. An empty
     * builder yields one "" line, and that throws NumberFormatException.
     */
    public DigitalTranslator(StringBuilder config) {
        String configuration = config.toString();
        String[] split = configuration.split("\n");
        for (String line : split) {
            String row = String.valueOf(Integer.valueOf(line) / 1000);
            int column = Integer.valueOf(line) % 1000;
            column = 637 - column;
            DigitalAddressLine dal = addressMap.get(row);
            if (dal == null) {
                dal = new DigitalAddressLine(row);
                addressMap.put(row, dal);
            }
            dal.addBitMemory(column);
        }
    }


    /**
     * Algorithm of splitting is written here
     *
     * @return configuration split into blocks, prefixed with its MD5 checksum
     */
    public String createTrueConfiguration() {
        // Rows are emitted in HashMap iteration order. A new block opens when adding a row would
        // push the count over 300 and the block already holds a row; that row starts the new count.
        // For example, 200 then 150 ones gives 350, so the second row opens a block.
        int counter = 0;
        StringBuilder builder = new StringBuilder();
        builder.append("{\n");
        for (DigitalAddressLine dal : addressMap.values()) {
            counter += dal.getAmountOfOnes();
            if (counter > SPLIT_CONSTANT && counter > dal.getAmountOfOnes()) {
                builder.append("}\n");
                builder.append("{\n");
                counter = dal.getAmountOfOnes();
            }
            builder.append(dal.getAddressLine());
            builder.append("\n");
        }
        builder.append("}\n");
        StringBuilder afterHash = new StringBuilder();
        try {
            // The digest covers only the block text. The checksum line is prepended after hashing.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(builder.toString().getBytes("UTF-8"));
            byte[] result = md.digest();

            StringBuilder hexString = new StringBuilder();
            for (int i=0; i<result.length; i++) {
                hexString.append(String.format("%02x", 0xFF & result[i]));
            }
            afterHash.append("md5_checksum: ").append(hexString).append("\n");
        }catch (NoSuchAlgorithmException | UnsupportedEncodingException e){
            throw new HardFunctionalException("There is no MD5 algorithm",
                    "Алгоритм MD5 не может быть использован");
        }
        afterHash.append(builder);
        return afterHash.toString();
    }

    private static String getBinFromDex(String dex) {
        // Converts a decimal string to binary, e.g. "12" becomes "1100".
        return new BigInteger(dex, 10).toString(2);
    }


    public static class DigitalAddressLine {
        private final String row;
        /**
         * One flag per index 0..637, matching the mirrored positions.
         */
        private final boolean[] memoryLine = new boolean[638];

        public DigitalAddressLine(String row) {
            this.row = row;
        }

        public final void addBitMemory(int num) {
            memoryLine[num] = true;
        }

        public final void deleteBitMemory(int num) {
            memoryLine[num] = false;
        }

        /**
         * Produces 638 bit characters followed by the row number as 10 binary digits, least
         * significant first. Row 12 is padded to "0000001100" and appended as "0011000000". A row
         * above 1023 produces more than 10 digits.
         */
        public String getAddressLine() {
            StringBuilder builder = new StringBuilder();
            for (boolean bit : memoryLine) {
                if (bit) {
                    builder.append("1");
                } else {
                    builder.append("0");
                }
            }
            String bitCodeRow = getBinFromDex(row);
            int sizeBitCodeRow = bitCodeRow.length();
            if (sizeBitCodeRow != 10) {
                for (int i = 0; i < (10 - sizeBitCodeRow); i++) {
                    bitCodeRow = "0" + bitCodeRow;
                }
            }
            builder.append(new StringBuilder(bitCodeRow).reverse().toString());
            return builder.toString();
        }

        /**
         * Has the same layout as getAddressLine, but every one of the 638 bit characters is "0".
         */
        public String getEmptyMemoryLine() {
            StringBuilder builder = new StringBuilder();
            for (boolean bit : memoryLine) {
                builder.append("0");
            }
            String bitCodeRow = getBinFromDex(row);
            int sizeBitCodeRow = bitCodeRow.length();
            if (sizeBitCodeRow != 10) {
                for (int i = 0; i < (10 - sizeBitCodeRow); i++) {
                    bitCodeRow = "0" + bitCodeRow;
                }
            }
            builder.append(new StringBuilder(bitCodeRow).reverse().toString());
            return builder.toString();
        }

        public int getAmountOfOnes() {
            int counter = 0;
            for (boolean bit : memoryLine) {
                if (bit) {
                    counter++;
                }
            }
            return counter;
        }

        @Override
        public String toString() {
            return getAddressLine();
        }
    }
}
