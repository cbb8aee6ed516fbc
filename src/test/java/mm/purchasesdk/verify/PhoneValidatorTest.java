/*
 * Checks isValid against one good number and each way to miss: first digit not 1, ten or twelve
 * digits, a letter, empty text and null.
 */
package mm.purchasesdk.verify;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneValidatorTest {

	@Test
	public void acceptsOnlyElevenDigitsStartingWithOne() {
		assertTrue(PhoneValidator.isValid("13800138000"));
		assertFalse(PhoneValidator.isValid("23800138000"));
		assertFalse(PhoneValidator.isValid("1380013800"));
		assertFalse(PhoneValidator.isValid("138001380001"));
		assertFalse(PhoneValidator.isValid("1380013800a"));
		assertFalse(PhoneValidator.isValid(""));
		assertFalse(PhoneValidator.isValid(null));
	}
}
