/*
 * Checks, through a fresh Engine under Robolectric, that the locale plug-in's get returns language
 * and country joined by a hyphen.
 */
package com.zenveDex;

import static org.junit.Assert.assertEquals;

import com.zenveDex.start.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EUExLocaleLanguageTest {
	@Test
	public void getAnswersLanguageAndCountry() throws Throwable {
		assertEquals("en-US", new Engine().call("uexLocaleLanguage", "get"));
	}
}
