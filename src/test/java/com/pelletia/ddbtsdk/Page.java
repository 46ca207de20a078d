package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertTrue;

import com.zenveDex.start.Engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What the page sees of uexDiaper: its callbacks, decoded, and the sensor connected. */
public final class Page {
	public static final String MAC = "C8:FD:19:00:00:01";

	private Page() {
	}

	/** The bytes of a raw resource. */
	static byte[] raw(Engine engine, int id) throws IOException {
		try (InputStream in = engine.app.getResources().openRawResource(id)) {
			return in.readAllBytes();
		}
	}

	public static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// The cast keeps the low 8 bits, so 0xFF becomes -1 and values from 0 to 255 can be
			// written as they read.
			out[i] = (byte) values[i];
		}
		return out;
	}

	/** A callback text with the plug-in's \\uXXXX escapes turned back into characters. */
	public static String decoded(String script) {
		// Only lowercase hex escapes are matched.
		Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(script);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			// quoteReplacement keeps a decoded '$' or '\' from being read as a group reference.
			m.appendReplacement(out, Matcher.quoteReplacement(
					String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		}
		return m.appendTail(out).toString();
	}

	/** Lets time pass until a decoded callback starts with prefix; fails after five seconds. */
	public static String await(Engine engine, String prefix) throws InterruptedException {
		// 250 steps of 20 ms, with time passing on each step.
		for (int waited = 0; waited < 5000; waited += 20) {
			for (String script : engine.callbacks) {
				if (decoded(script).startsWith(prefix)) {
					// Returns the decoded text, so prefixes are written unescaped.
					return decoded(script);
				}
			}
			engine.waitMs(20);
		}
		throw new AssertionError("no callback " + prefix + " in " + engine.callbacks);
	}

	/** The engine with uexDiaper started: its initSDK points callbacks at this page. */
	public static Engine started() throws Throwable {
		Engine engine = new Engine();
		engine.call("uexDiaper", "initSDK");
		// Drops initSDK's own callback, so each test sees only its own.
		engine.callbacks.clear();
		return engine;
	}

	/** The engine with uexDiaper started and connected to the sensor, its callbacks cleared. */
	public static Engine connected() throws Throwable {
		Engine engine = started();
		// Scanning first makes the sensor known. Otherwise connectDev answers '0' with -1.
		engine.call("uexDiaper", "scanDev", "1");
		await(engine, "javascript:uexDiaper.scanCallback('1'");
		engine.call("uexDiaper", "connectDev", MAC);
		await(engine, "javascript:uexDiaper.connectCallback('" + MAC + "','1',0);");
		await(engine, "javascript:uexDiaper.scanCallback('2'");
		// Connecting has written its UTC and version frames.
		assertTrue(engine.sensor.frames.size() >= 3);
		// Lets late callbacks land before they are cleared.
		engine.waitMs(100);
		engine.callbacks.clear();
		// Tests count frames from 0.
		engine.sensor.frames.clear();
		return engine;
	}
}
