/*
 * Checks Translator between hexadecimal keys and a binary configuration whose first line is an MD5
 * checksum of the rest. translate writes keys to a temp file, reads the result through
 * getTranslationResultsAndDeleteIt and deletes the file in finally, and md5 gives the digest the
 * checksum line must match.
 */
package ru.brineza.configurable.autotracing.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.Test;

import ru.brineza.configurable.autotracing.Exceptions.HardFunctionalException;

public class TranslatorTest {

	private static String translate(String keys) throws IOException {
		File file = File.createTempFile("keys", ".txt");
		Accessory.write(file.getPath(), keys);
		try {
			return new Translator(file.getPath()).getTranslationResultsAndDeleteIt().toString();
		} finally {
			file.delete();
		}
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		// Masking with 0xFF makes each byte 0 to 255, so %02x prints exactly two digits and keeps
		// leading zeros.
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", 0xFF & b));
		}
		return hex.toString();
	}

	@Test
	public void keysBecomeBinaryConfigurationAndBack() throws Exception {
		// the 32-bit line holds keys 11030 and 11037
		String result = translate("10001\n10003\n10000001110000010001000000000000\n");
		String[] split = result.split("\n", 2);
		assertEquals("md5_checksum: " + md5(split[1]), split[0]);
		// Lines are sorted before comparing, so only the set of lines is fixed, not their order.
		assertEquals(Arrays.asList("01010000000000000001000000000000", "10000001110000010001000000000000", "{", "}"),
				Arrays.asList(split[1].split(System.lineSeparator())).stream().sorted().collect(Collectors.toList()));
		// its own output reads back into the same lines
		assertEquals(result, translate(result));
		assertThrows(HardFunctionalException.class, () -> translate("1000\n"));
	}

	@Test
	public void manyKeysAreSplitIntoBlocks() throws Exception {
		StringBuilder keys = new StringBuilder();
		for (int global = 0x40; global < 0x45; global++) {
			for (int line = 0; line < 8; line++) {
				for (int key = 0; key < 8; key++) {
					keys.append(Integer.toHexString(global).toUpperCase()).append("0").append(line).append(key).append("\n");
				}
			}
		}
		// 320 keys in 40 full lines: a block closes after the line that passes 250 keys
		String result = translate(keys.toString());
		String[] blocks = result.split("\n", 2)[1].split("\\}" + System.lineSeparator() + "\\{");
		assertEquals(2, blocks.length);
		// 31 lines hold 248 keys and the 32nd brings 256, so the first block has 32 rows; one is
		// subtracted for the "{" line.
		assertEquals(32, blocks[0].split(System.lineSeparator()).length - 1);

		Translator translator = new Translator();
		for (String key : keys.toString().split("\n")) {
			translator.addHexToAddressMap(key);
		}
		// Keys added one by one, with the form call made before reading the result, must give the
		// same text as the file-based constructor.
		translator.formTranslationResultUsingCurrentConfiguration();
		assertEquals(result, translator.getTranslationResultsAndDeleteIt().toString());
	}

	@Test
	public void addressesAreTranslatedThroughTheMemoryMap() {
		assertEquals(Arrays.asList("13000", "13001"), Translator.getGeneralTrueAddress("MX_1000"));
		assertEquals(Collections.singletonList("7F010"), Translator.getGeneralTrueAddress("7F010"));
		// The PDC form joins block and local address with "$": "CB_1$032" gives "10032", while a
		// plain hex key passes through.
		assertEquals(Collections.singletonList("10032"), Translator.getGeneralTrueAddressPDC("CB_1$032"));
		assertEquals(Collections.singletonList("7F010"), Translator.getGeneralTrueAddressPDC("7F010"));
		assertThrows(HardFunctionalException.class, () -> Translator.getGeneralTrueAddressPDC("1$23"));
		// With "$", both "@xy" and the "$123" tail are dropped; without "$" the input comes back
		// whole.
		assertEquals("ABCD", Translator.getTrueGlobalAddress("AB@xyCD$123"));
		assertEquals("AB@xyCD", Translator.getTrueGlobalAddress("AB@xyCD"));
		assertEquals("ABCDE", Translator.getHexWithoutAtSign("AB@xyCDE"));
		Translator translator = new Translator();
		// The key is stored under "1000" as line key "10002", with the "@xy" part removed.
		translator.addHexToAddressMap("10@xy002");
		assertEquals(Collections.singletonList("10002"), translator.getTrueAddressMap().get("1000").getListOfLineKeys());
		assertEquals(Arrays.asList("11030", "11037"),
				Translator.getInternalAddressFromTrueAddress("10000001110000010001000000000000").getListOfLineKeys());
		assertThrows(IllegalStateException.class, () -> Translator.getInternalAddressFromTrueAddress("1000"));
	}
}
