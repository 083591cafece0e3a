/*
 * Tests RegExpValidator at its edges: a phone number one digit short or long, a wrong first digit,
 * a letter among the digits, spaces, Chinese characters and the empty string.
 */
package com.zalvavan.jiajiabang.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RegExpValidatorTest {

	@Test
	public void handsetIsElevenDigitsStartingWithOne() {
		assertTrue(RegExpValidator.IsHandset("13800138000"));
		assertFalse(RegExpValidator.IsHandset("1380013800"));
		assertFalse(RegExpValidator.IsHandset("138001380001"));
		assertFalse(RegExpValidator.IsHandset("23800138000"));
		assertFalse(RegExpValidator.IsHandset("1380013800a"));
		assertFalse(RegExpValidator.IsHandset(""));
	}

	@Test
	public void numOrLetterRefusesEverythingElse() {
		assertTrue(RegExpValidator.IsNumOrLetter("abc123XYZ"));
		assertFalse(RegExpValidator.IsNumOrLetter("abc 123"));
		// Chinese characters count as neither digits nor letters here.
		assertFalse(RegExpValidator.IsNumOrLetter("家家帮"));
		assertFalse(RegExpValidator.IsNumOrLetter(""));
	}
}
