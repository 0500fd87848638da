/*
 * Round-trips a string of digits and Persian text through TEA: the cipher text differs from the
 * text, the same key gives it back, and a key one letter off does not.
 */
package com.lannedor.market.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TEATest {

	@Test
	public void decryptsWhatItEncryptedWithTheSameKeyOnly() {
		String text = "6037991234567890 کارت";
		String cipher = TEA.doEncrypt("card-key", text);
		assertNotEquals(text, cipher);
		assertEquals(text, TEA.doDecrypt("card-key", cipher));
		assertNotEquals(text, TEA.doDecrypt("card-kez", cipher));
	}
}
