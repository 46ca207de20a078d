/*
 * Checks the three ways a custom dialog closes and what each tells the page. A button press
 * answers dialogCallback(id,1,1). The timeout answers dialogCallback(id,0). dismissDialog closes
 * the dialog with no callback, even after its timeout has passed. A second showDialog with a live
 * id closes the old dialog, and only the new timer answers.
 */
package com.pelletia.ddbtsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.zenveDex.R;
import com.zenveDex.start.Engine;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 7: showDialog / dismissDialog with their callbacks. */
@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {
	/**
	 * Moves the main looper's clock on by the given seconds so that due timeouts fire, then runs
	 * what they queued.
	 */
	private static void pass(Engine engine, int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		engine.runAndroid();
	}

	@Test
	public void theButtonTheTimeoutAndDismissEachCloseTheDialog() throws Throwable {
		Engine engine = Page.started();
		engine.call("uexDiaper", "showDialog", "Title", "Message", "OK", "5", "1", "d1");
		Dialog d1 = ShadowDialog.getLatestDialog();
		assertTrue(d1.isShowing());
		assertEquals("Title", ((TextView) d1.findViewById(R.id.uexskyupdate_id_title)).getText().toString());
		assertEquals("Message", ((TextView) d1.findViewById(R.id.uexskyupdate_id_message)).getText().toString());
		// With these arguments, the logo's background is created from R.drawable.girl.
		assertEquals(R.drawable.girl, shadowOf(d1.findViewById(R.id.uexskyupdate_id_msg_logo).getBackground())
				.getCreatedFromResId());
		TextView button = (TextView) d1.findViewById(R.id.uexskyupdate_id_sure1);
		assertEquals("OK", button.getText().toString());
		button.performClick();
		engine.runAndroid();
		assertFalse(d1.isShowing());

		// An empty title is accepted, and the two-second timeout closes this dialog.
		engine.call("uexDiaper", "showDialog", "", "Left alone", "OK", "2", "0", "d2");
		pass(engine, 2);
		engine.call("uexDiaper", "showDialog", "Title", "Dismissed", "OK", "2", "2", "d3");
		Dialog d3 = ShadowDialog.getLatestDialog();
		engine.call("uexDiaper", "dismissDialog", "d3");
		assertFalse(d3.isShowing());
		// Three seconds is past d3's two-second timeout, so the list below shows that a dismissed
		// dialog's timer no longer answers.
		pass(engine, 3);

		assertEquals(Arrays.asList("javascript:uexDiaper.dialogCallback('d1',1,1);",
				"javascript:uexDiaper.dialogCallback('d2',0);"), engine.callbacks);
	}

	@Test
	public void aDialogWithTheSameIdReplacesTheOldOne() throws Throwable {
		Engine engine = Page.started();
		engine.call("uexDiaper", "showDialog", "Old", "Old", "OK", "2", "2", "d4");
		Dialog old = ShadowDialog.getLatestDialog();
		engine.call("uexDiaper", "showDialog", "New", "New", "OK", "4", "2", "d4");
		assertFalse(old.isShowing());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// At three seconds the old two-second timer has passed without answering. The new
		// four-second timer answers only after one more second.
		pass(engine, 3);
		assertEquals(Collections.emptyList(), engine.callbacks);
		pass(engine, 1);
		assertEquals(Collections.singletonList("javascript:uexDiaper.dialogCallback('d4',0);"), engine.callbacks);
	}
}
