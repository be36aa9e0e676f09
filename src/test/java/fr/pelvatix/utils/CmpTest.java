/*
 * Exercises the fluent chain Cmp.test(a).is(op).to(b). It covers the usual comparison operators on
 * numbers and strings, and === and !== as reference identity, since new String("x") is a different
 * object from "x". It also checks that null ranks below any value and that an unknown operator, or
 * a chain that skips is, gives false.
 */
package fr.pelvatix.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CmpTest {

	@Test
	void operateurs() {
		assertTrue(Cmp.test(2).is("==").to(2));
		assertTrue(Cmp.test(2).is("!=").to(3));
		assertTrue(Cmp.test(3).is(">=").to(3));
		assertTrue(Cmp.test(2).is("<=").to(3));
		assertTrue(Cmp.test("b").is(">").to("a"));
		assertTrue(Cmp.test("a").is("<").to("b"));
		assertFalse(Cmp.test(3).is("<").to(2));
		String s = "x";
		assertTrue(Cmp.test(s).is("===").to(s));
		assertTrue(Cmp.test(new String("x")).is("!==").to(s));
	}

	@Test
	void nullEstPlusPetitQueToutesLesValeurs() {
		assertTrue(Cmp.test(null).is("<").to(5));
		assertTrue(Cmp.test(5).is(">").to(null));
		assertTrue(Cmp.test(null).is("==").to(null));
	}

	@Test
	void operateurInconnuOuAbsentDonneFaux() {
		assertFalse(Cmp.test(1).is("=~").to(1));
		assertFalse(Cmp.test(1).to(1));
	}
}
