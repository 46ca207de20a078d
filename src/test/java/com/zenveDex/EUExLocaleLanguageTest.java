package com.zenveDex;

import static org.junit.Assert.assertEquals;

import com.zenveDex.start.Engine;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EUExLocaleLanguageTest {
	@Test
	public void getAnswersLanguageAndCountry() throws Throwable {
		assertEquals("en-US", new Engine().call("uexLocaleLanguage", "get"));
	}

	@Test
	@Config(qualifiers = "fr")
	public void getEndsWithTheHyphenWhenTheLocaleHasNoCountry() throws Throwable {
		assertEquals(Locale.FRENCH.getLanguage() + "-", new Engine().call("uexLocaleLanguage", "get"));
	}
}
