/*
 * Lists the ringtones, plays two by title and stops, reading the playing Ringtone from the
 * plug-in's static plugRingtone field by reflection. Playing a second title stops the first. An
 * unknown title answers ringtoneCallback(1,'') and leaves the current ringtone playing.
 */
package com.pelletia.ring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.Ringtone;

import com.pelletia.ddbtsdk.Page;
import com.zenveDex.start.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 20: the ringtones' titles, play of one by its title, stop. */
@RunWith(RobolectricTestRunner.class)
public class EUExSkyRingtoneTest {
	private static Ringtone playing() {
		return ReflectionHelpers.getStaticField(EUExSkyRingtone.class, "plugRingtone");
	}

	@Test
	public void listPlayAndStop() throws Throwable {
		Engine engine = new Engine();
		engine.call("uexSkyRingtone", "getRingtoneList");
		// The quote of a title would end the page's string: the list carries it as qjpencode.
		assertEquals("javascript:uexSkyRingtone.ringtoneCallback(0,'[\"Morning Dew\",\"Grandmaqjpencodes Chime\","
				+ "\"Night Owl\"]');", Page.await(engine, "javascript:uexSkyRingtone.ringtoneCallback(0,"));

		// The title is matched in its plain form with the quote, not in the qjpencode form that
		// the list shows.
		engine.call("uexSkyRingtone", "play", "Grandma's Chime");
		Ringtone first = playing();
		assertEquals("Grandma's Chime", first.getTitle(engine.app));
		assertTrue(first.isPlaying());
		engine.call("uexSkyRingtone", "play", "Night Owl");
		assertFalse(first.isPlaying());
		assertTrue(playing().isPlaying());
		engine.call("uexSkyRingtone", "play", "nope");
		// Index 1, because the list's callback is entry 0 and the two plays sent no callback.
		assertEquals("javascript:uexSkyRingtone.ringtoneCallback(1,'');", engine.callbacks.get(1));
		assertTrue(playing().isPlaying());
		engine.call("uexSkyRingtone", "stop");
		assertFalse(playing().isPlaying());
	}
}
