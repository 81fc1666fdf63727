/*
 * Checks that DigitalTranslator turns a list of bit numbers, read from a file path or taken from a
 * StringBuilder, into a configuration text whose first line is an MD5 checksum of the rest, with
 * rows grouped into brace-delimited blocks.
 */
package ru.brineza.configurable.autotracing.Service;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class DigitalTranslatorTest {

	@Test
	public void bitNumbersBecomeRowsInBlocks() throws Exception {
		File file = File.createTempFile("bits", ".txt");
		Accessory.write(file.getPath(), "12005\n12637\n");
		String configuration = new DigitalTranslator(file.getPath()).createTrueConfiguration();
		String[] lines = configuration.split("\n");
		file.delete();
		assertEquals(4, lines.length);
		// %032x pads the digest to 32 hex digits; the digest covers only the text after the first
		// newline.
		assertEquals("md5_checksum: " + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5")
				.digest(configuration.split("\n", 2)[1].getBytes(StandardCharsets.UTF_8)))), lines[0]);
		// position 637 is index 0 and position 5 is index 632; row 12 ends as 10 bits, low bit first
		StringBuilder row = new StringBuilder("1");
		for (int i = 1; i < 638; i++) {
			row.append(i == 632 ? "1" : "0");
		}
		assertEquals(row.append("0011000000").toString(), lines[2]);

		StringBuilder bits = new StringBuilder();
		for (int i = 0; i < 400; i++) {
			// Numbers 1000 to 1199 and 2000 to 2199 each appear twice across the 400 iterations.
			bits.append(1000 + i % 200).append("\n").append(2000 + i % 200).append("\n");
		}
		// two rows of 200 ones: the second row opens a new block
		configuration = new DigitalTranslator(bits).createTrueConfiguration();
		assertEquals(2, configuration.split("\\}\n\\{").length);
	}
}
